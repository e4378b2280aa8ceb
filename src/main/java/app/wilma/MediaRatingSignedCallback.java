/*
 * Builds the form for one meal rating once ApiSigner supplies a time. The form holds the server,
 * session, rating, link type, Base64 content, meal ID and a menu field chosen by link type, plus
 * an id for one type. The finished form is signed with the role's form key, the session, the
 * server and the nonce given at construction. The resulting apikey is appended and the form is
 * posted asynchronously to ratingCallback's path, with MediaRatingResponseHandler receiving this
 * object for the reply. A failure to obtain the time reports an error map with code 700.
 */
package app.wilma;

import android.util.Base64;

import app.sync.ApiSigner;

import com.google.gson.Gson;

import okhttp3.FormBody;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signs and posts one meal rating once a time is known.
 */
class MediaRatingSignedCallback implements ApiSigner.TimeCallback {
    final RatingCallback ratingCallback;
    final String nonce;
    /**
     * The nonce is fixed for this callback and goes into the signature only, never into the form.
     */
    MediaRatingSignedCallback(RatingCallback ratingCallback, String nonce) {
        this.ratingCallback = ratingCallback;
        this.nonce = nonce;
    }
    @Override
    public void onError(Exception e) {
        HashMap<String, String> errors;
        if (e instanceof IOException) {
            errors = new HashMap<>();
            errors.put("IOException", e.getMessage());
            errors.put("stacktrace", new Gson().toJson(e.getStackTrace()));
        } else {
            // serialized, result not used
            new Gson().toJson(e.getStackTrace());
            e.fillInStackTrace();
            e.printStackTrace();
            errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
        }
        // IOExceptions include a serialized stack trace. Other exceptions carry only their
        // message, which may be null.
        ratingCallback.callback.onError(errors, 700);
    }
    @Override
    public void onTime(Date date) {

        ApiSigner authenticateApiRequest = new ApiSigner();
        FormBody.Builder apiFormParameters = new FormBody.Builder();
        apiFormParameters.add("wilmaserver", ratingCallback.wilmaServer);
        apiFormParameters.add("wilmasession", ratingCallback.wilmaSession);
        // The rating is sent as its String.valueOf text.
        apiFormParameters.add("rating", String.valueOf(ratingCallback.rating));
        apiFormParameters.add("type", ratingCallback.mediaLink.getType());
        // Android Base64.DEFAULT wraps long output and ends with a newline, so "abc" is sent as
        // "YWJj\n".
        apiFormParameters.add("content", android.util.Base64.encodeToString(ratingCallback.content.getBytes(StandardCharsets.UTF_8), android.util.Base64.DEFAULT));
        // The meal plan's title is the value sent as mealID.
        apiFormParameters.add("mealID", ratingCallback.mealPlan.getTitle());
        // values read, results not used
        ratingCallback.mediaLink.getType();
        ratingCallback.mediaLink.getUrl();
        // How the menu field is filled depends on the link type. It must be set before signing so
        // the signature covers it.
        if (ratingCallback.mediaLink.getType().equals("basic")) {
            // Group 1 is the text between "app.example/" and the last "/menu". For
            // ".../app.example/x/menu" it is "x". With no match, no menu field is sent.
            Pattern p = Pattern.compile("app.example\\/(.*)\\/menu");
            Matcher m = p.matcher(ratingCallback.mediaLink.getUrl());
            if (m.find()) {
                apiFormParameters.add("menu", m.group(1));
            }
        } else if (ratingCallback.mediaLink.getType().equals("aromav2")) {
            // For this type the whole URL is the menu value, and the named item's id is sent
            // alongside it.
            apiFormParameters.add("menu", ratingCallback.mediaLink.getUrl());
            // namedItem is read only for this link type.
            apiFormParameters.add("id", ratingCallback.namedItem.getId());
        } else {
            // Every other type, including unknown ones, sends the full URL unchanged.
            apiFormParameters.add("menu", ratingCallback.mediaLink.getUrl());
        }

        // Signed after every other field is in the form. apikey is added afterwards and is not
        // covered.
        String apikey = authenticateApiRequest.signRequest(date, ratingCallback.formRole.getFormKey(), ratingCallback.wilmaSession, ratingCallback.wilmaServer, this.nonce, apiFormParameters.build());

        apiFormParameters.add("apikey", apikey);

        // A new service is built for each rating from the source builder, and the reply is handled
        // in the enqueued callback, not here.
        ratingCallback.client.new ServiceFactory()
                .create(WilmaClient2.WilmaService.class, ratingCallback.source.build())
                .post(ratingCallback.path, apiFormParameters.build())
                .enqueue(new MediaRatingResponseHandler(this));
    }
}

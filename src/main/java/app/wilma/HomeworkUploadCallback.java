/*
 * Signs and sends the homework edit once NtpTimeTask, started by SignedHomeworkUpload.onResponse,
 * supplies the time. onTime collects the form fields from the SignedHomeworkUpload and has
 * ApiSigner compute an apikey over them with the time, session, server and signPath. It then
 * appends the key, posts the form and hands the reply to HomeworkResponseHandler. A failure to get
 * the time is reported to the homework callback with code 700.
 */
package app.wilma;

import com.google.gson.Gson;

import app.sync.ApiSigner;

import android.util.Base64;

import okhttp3.FormBody;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

class HomeworkUploadCallback implements ApiSigner.TimeCallback {
    final SignedHomeworkUpload request;
    /**
     * The base URL delivered to SignedHomeworkUpload.onResponse; it feeds the signature, while the
     * post itself goes to request.endpoint.
     */
    final String signPath;

    HomeworkUploadCallback(final SignedHomeworkUpload request, final String signPath) {
        this.request = request;
        this.signPath = signPath;
    }

    @Override
    public void onError(final Exception exception) {
        HashMap<String, String> errors;
        if (exception instanceof IOException) {
            errors = new HashMap<>();
            errors.put("IOException", exception.getMessage());
            errors.put("stacktrace", new Gson().toJson(exception.getStackTrace()));

        } else {
            new Gson().toJson(exception.getStackTrace());
            exception.fillInStackTrace();
            exception.printStackTrace();

            errors = new HashMap<>();
            errors.put("Exception", exception.getMessage());
        }
        this.request.callback.onError(errors, 700);
    }

    @Override
    public void onTime(final Date date) {
        final ApiSigner signer = new ApiSigner();

        final FormBody.Builder paramsBuilder = new FormBody.Builder();

        paramsBuilder.add("wilmaserver", this.request.server);
        paramsBuilder.add("wilmasession", this.request.session);

        // Android's DEFAULT flag wraps the encoded text with newlines, and those are part of the
        // signed field value.
        paramsBuilder.add("content", Base64.encodeToString(this.request.content.
                getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));

        paramsBuilder.add("groupID", String.valueOf(this.request.course.getId()));

        if (this.request.isPublic) {
            // Only the field's presence carries the flag; when isPublic is false the field is left
            // out.
            paramsBuilder.add("public", "");
        }

        for (final String attachment : this.request.attachments) {
            paramsBuilder.add("attachment[]", attachment);
        }

        paramsBuilder.add("homeworkID", this.request.homework.getId());

        // actual signing logic
        final String formKey = this.request.role.getFormKey();
        // Every data field must be added before this build, because the signature covers exactly
        // the form as it stands here; apikey is appended afterwards and is not itself signed.
        final String apiKey = signer.signRequest(date, formKey,
                this.request.session, this.request.server,
                this.signPath, paramsBuilder.build());
        paramsBuilder.add("apikey", apiKey);
        // end signing logic

        this.request.client.new ServiceFactory()
                .create(WilmaClient2.WilmaService.class, this.request.builder.build())
                .post(this.request.endpoint, paramsBuilder.build())
                .enqueue(new HomeworkResponseHandler(this));
    }
}

/*
 * Builds and posts the signed form that updates a meal rating, once the time source reports the
 * current date. It reads server, session, score, text, rating id, form role, client builder and
 * path from its RatingRequest2 parent. The reply is handled by RatingUpdateResponseHandler. A time
 * failure is turned into an error map for the parent's ApiCallback.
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

class RatingRequestCallback implements ApiSigner.TimeCallback
{
   final RatingRequest2 parent;
   /**
    * token is the string from the parent's onResponse and is used only for signing.
    */
   final String token;

   RatingRequestCallback(RatingRequest2 parent, String token)
   {
      this.parent = parent;
      this.token = token;
   }

   @Override
   public void onError(Exception e)
   {
      HashMap<String, String> data;
      if (e instanceof IOException)
      {
         data = new HashMap<>();
         data.put("IOException", e.getMessage());
         data.put("stacktrace", new Gson().toJson(e.getStackTrace()));
      }
      else
      {
         new Gson().toJson(e.getStackTrace());
         e.fillInStackTrace();
         e.printStackTrace();
         data = new HashMap<>();
         data.put("Exception", e.getMessage());
      }
      // No HTTP status exists for a time failure, so code 700 is passed.
      parent.callback.onError(data, 700);
   }

   @Override
   public void onTime(Date now)
   {
      ApiSigner signer = new ApiSigner();
      FormBody.Builder form = new FormBody.Builder();
      form.add("wilmaserver", parent.server);
      form.add("wilmasession", parent.session);
      form.add("rating", String.valueOf(parent.rating));
      // Text is UTF-8 encoded and then Base64-encoded with DEFAULT flags, which wraps lines at 76
      // characters and ends with a newline. For example, "Hi" becomes "SGk=\n".
      form.add("content", Base64.encodeToString(parent.content.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
      form.add("ratingID", parent.mealRating.getRatingId());
      // The signature gets a snapshot of the five fields above, so any field meant to be in that
      // snapshot has to be added first.
      form.add("apikey", signer.signRequest(now, parent.formRole.getFormKey(), parent.session, parent.server, token, form.build()));

      parent.client.new ServiceFactory()
              .create(WilmaClient2.WilmaService.class, parent.endpoint.build())
              .post(parent.path, form.build())
              .enqueue(new RatingUpdateResponseHandler(this));
   }
}

/*
 * Builds and posts the signed form that creates a meal rating, once the time source supplies the
 * current date. All request data comes from the SessionRequest, and the reply goes to
 * ReviewResponseHandler. A time failure becomes an error map for the request's ApiCallback with
 * code 700.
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

class SessionRequestCallback implements ApiSigner.TimeCallback
{
   final SessionRequest request;
   /**
    * token is the string from SessionRequest.onResponse; it goes into the signature but not into
    * the form.
    */
   final String token;

   SessionRequestCallback(SessionRequest request, String token)
   {
      this.request = request;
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
      // No HTTP status exists for a time failure, so the fixed code 700 is passed.
      request.callback.onError(data, 700);
   }

   @Override
   public void onTime(Date now)
   {
      ApiSigner signer = new ApiSigner();
      FormBody.Builder form = new FormBody.Builder();
      form.add("wilmaserver", request.server);
      form.add("wilmasession", request.session);
      form.add("rating", String.valueOf(request.rating));
      // The holder must carry a restaurant when onTime runs; its id goes out as a decimal string.
      form.add("restaurantId", String.valueOf(request.restaurantHolder.getRestaurant().getId()));
      // The text is UTF-8 bytes in Base64 with DEFAULT flags, so it ends with a newline and wraps
      // at 76 characters. For example, "Hi" becomes "SGk=\n".
      form.add("content", Base64.encodeToString(request.content.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
      form.add("mealID", request.mealId);
      // The signature receives a snapshot of the six fields above, along with time, form key,
      // session, server and token.
      form.add("apikey", signer.signRequest(now, request.formRole.getFormKey(), request.session, request.server, token, form.build()));

      // The reply is handled asynchronously by ReviewResponseHandler.
      request.client.new ServiceFactory()
              .create(WilmaClient2.WilmaService.class, request.endpoint.build())
              .post(request.path, form.build())
              .enqueue(new ReviewResponseHandler(this));
   }
}

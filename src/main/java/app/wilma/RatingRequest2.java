/*
 * First stage of updating an existing meal rating. It holds everything the signed request needs.
 * When its onResponse fires, the returned string becomes the signing token for a
 * RatingRequestCallback, which an NtpTimeTask runs to build and post the form. Errors from the
 * earlier step go straight to the ApiCallback.
 */
package app.wilma;

import app.model2.FormRole;
import app.model2.MealRating;

import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;

class RatingRequest2 implements WilmaClient2.RequestCallback
{
   final WilmaClient2 client;
   final WilmaClient2.ApiCallback callback;
   final String server;
   final String session;
   /**
    * rating is sent as its decimal string, and content is Base64-encoded later in
    * RatingRequestCallback.
    */
   final int rating;
   final String content;
   final MealRating mealRating;
   final FormRole formRole;
   final OkHttpClient.Builder endpoint;
   final String path;

   RatingRequest2(WilmaClient2 client, WilmaClient2.ApiCallback callback, String server, String session, int rating,
                  String content, MealRating mealRating, FormRole formRole, OkHttpClient.Builder endpoint, String path)
   {
      this.client = client;
      this.callback = callback;
      this.server = server;
      this.session = session;
      this.rating = rating;
      this.content = content;
      this.mealRating = mealRating;
      this.formRole = formRole;
      this.endpoint = endpoint;
      this.path = path;
   }

   @Override
   public void onError(HashMap<String, String> errors, int code)
   {
      callback.onError(errors, code);
   }

   @Override
   public void onResponse(String response, int code)
   {
      // The HTTP code is dropped; only the response string is carried forward as the token.
      NtpTimeTask ntp = new NtpTimeTask(new RatingRequestCallback(this, response));
      // The form is built only in RatingRequestCallback.onTime, after the time source reports the
      // current date.
      ntp.execute();
   }
}

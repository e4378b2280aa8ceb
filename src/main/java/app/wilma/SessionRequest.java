/*
 * First stage of posting a new meal rating for a restaurant. It holds the score, text, meal id,
 * restaurant holder, form role, client builder and path. When its onResponse supplies a token, it
 * starts an NtpTimeTask with a SessionRequestCallback that signs and sends the form. Errors from
 * the earlier step are forwarded unchanged to the ApiCallback.
 */
package app.wilma;

import app.model.menu.RestaurantHolder;

import app.model2.FormRole;

import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;

class SessionRequest implements WilmaClient2.RequestCallback
{
   final WilmaClient2 client;
   final WilmaClient2.ApiCallback callback;
   final String server;
   final String session;
   final int rating;
   /**
    * Only the restaurant's id from this holder is sent with the form.
    */
   final RestaurantHolder restaurantHolder;
   final String content;
   final String mealId;
   final FormRole formRole;
   final OkHttpClient.Builder endpoint;
   final String path;

   SessionRequest(WilmaClient2 client, WilmaClient2.ApiCallback callback, String server, String session, int rating,
                  RestaurantHolder restaurantHolder, String content, String mealId, FormRole formRole,
                  OkHttpClient.Builder endpoint, String path)
   {
      this.client = client;
      this.callback = callback;
      this.server = server;
      this.session = session;
      this.rating = rating;
      this.restaurantHolder = restaurantHolder;
      this.content = content;
      this.mealId = mealId;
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
   public void onResponse(String token, int code)
   {
      // The response code is discarded; the token string is all the next stage needs, and the form
      // is built only after the time arrives.
      NtpTimeTask ntp = new NtpTimeTask(new SessionRequestCallback(this, token));
      ntp.execute();
   }
}

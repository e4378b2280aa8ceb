/*
 * Starts the push-registration chain. When the awaited task succeeds, its string is stored with
 * the server, session, form role, endpoint and path. These are then handed to client.sendToken
 * through a TokenRequestCallback.
 */
package app.wilma;

import app.model2.FormRole;

import okhttp3.OkHttpClient;

import com.google.android.gms.tasks.OnSuccessListener;

class TokenRequest implements OnSuccessListener<String>
{
   final WilmaClient2 client;
   final WilmaClient2.ReviewListener listener;
   final String server;
   final String session;
   final FormRole formRole;
   final OkHttpClient.Builder endpoint;
   final String path;

   TokenRequest(WilmaClient2 client, WilmaClient2.ReviewListener listener, String server, String session,
                FormRole formRole, OkHttpClient.Builder endpoint, String path)
   {
      this.client = client;
      this.listener = listener;
      this.server = server;
      this.session = session;
      this.formRole = formRole;
      this.endpoint = endpoint;
      this.path = path;
   }

   @Override
   public void onSuccess(String token)
   {
      // The token is kept in the callback, where PushRegistrationCallback later sends it as the
      // "pushId" form field.
      client.sendToken(new TokenRequestCallback(this, token));
   }
}

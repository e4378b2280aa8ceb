/*
 * Builds and sends the signed push-registration form once a time source has delivered the current
 * date. It is created by TokenRequestCallback and reads server, session, form role, endpoint and
 * path from the TokenRequest two levels up. The HTTP reply is handed to
 * PushRegistrationResponseHandler, and time failures become an error map for the same listener.
 */
package app.wilma;

import app.sync.ApiSigner;

import com.google.gson.Gson;

import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class PushRegistrationCallback implements ApiSigner.TimeCallback
{
   final TokenRequestCallback parent;
   /**
    * pushId holds the string returned by the sendToken step. It goes into the signature, while the
    * form's "pushId" field takes the parent's token.
    */
   final String pushId;

   PushRegistrationCallback(TokenRequestCallback parent, String pushId)
   {
      this.parent = parent;
      this.pushId = pushId;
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
      // No HTTP status exists when the time lookup fails, so code 700 is used.
      parent.parent.listener.onError(data, 700);
   }

   @Override
   public void onTime(Date now)
   {
      ApiSigner signer = new ApiSigner();
      FormBody.Builder form = new FormBody.Builder();
      form.add("wilmaserver", parent.parent.server);
      form.add("wilmasession", parent.parent.session);
      // form.build() at this point holds only server and session; signRequest also receives the
      // time, form key, session, server and pushId.
      form.add("apikey", signer.signRequest(now, parent.parent.formRole.getFormKey(), parent.parent.session, parent.parent.server, pushId, form.build()));
      // the push token is added after signing
      form.add("pushId", parent.token);

      // enqueue returns at once; the reply arrives later in PushRegistrationResponseHandler.
      parent.parent.client.new ServiceFactory()
              .create(WilmaClient2.WilmaService.class, parent.parent.endpoint.build())
              .post(parent.parent.path, form.build())
              .enqueue(new PushRegistrationResponseHandler(this));
   }
}

/*
 * Sends the signed request that deletes a meal rating, once a time source supplies the current
 * date. Server, session, rating, role, client builder and post path all come from the
 * UnsignedRequest parent. A time error and the eventual reply both reach the parent's ApiCallback,
 * the reply through RatingDeleteResponseHandler.
 */
package app.wilma;

import app.sync.ApiSigner;

import com.google.gson.Gson;

import okhttp3.FormBody;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

class RatingDeleteCallback implements ApiSigner.TimeCallback
{
   final UnsignedRequest parent;
   /**
    * token goes only into the signature and is never sent as a form field.
    */
   final String token;

   RatingDeleteCallback(UnsignedRequest parent, String token)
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
      form.add("ratingID", parent.rating.getRatingId());
      // signRequest gets a snapshot holding just the three fields above. A new field must be added
      // before this line to be part of the form it receives.
      form.add("apikey", signer.signRequest(now, parent.role.getFormKey(), parent.session, parent.server, token, form.build()));

      parent.client.new ServiceFactory()
              .create(WilmaClient2.WilmaService.class, parent.builder.build())
              .post(parent.endpoint, form.build())
              .enqueue(new RatingDeleteResponseHandler(this));
   }
}

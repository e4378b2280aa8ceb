/*
 * Middle link of push registration. When sendToken answers, an NtpTimeTask runs a
 * PushRegistrationCallback that gets the returned string for signing. Errors go to the
 * ReviewListener.
 */
package app.wilma;

import app.sync.NtpTimeTask;

import java.util.HashMap;

class TokenRequestCallback implements WilmaClient2.RequestCallback
{
   final TokenRequest parent;
   final String token;

   TokenRequestCallback(TokenRequest parent, String token)
   {
      this.parent = parent;
      this.token = token;
   }

   @Override
   public void onError(HashMap<String, String> errors, int code)
   {
      parent.listener.onError(errors, code);
   }

   @Override
   public void onResponse(String response, int code)
   {
      // The HTTP code is ignored; the reply string becomes pushId for the signature.
      new NtpTimeTask(new PushRegistrationCallback(this, response)).execute();
   }
}

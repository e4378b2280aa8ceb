/*
 * Final step of the login chain. It takes the message loaded for LoginSessionCallback and forwards
 * it to the DataListener two parents up, together with the server and index. Errors go to the same
 * listener, and the other events are ignored.
 */
package app.wilma;

import app.model2.LoginResponse;
import app.model2.Message3;

import java.util.HashMap;
import java.util.List;

class LoginRetryCallback implements WilmaClient2.ListCallback
{
   final LoginSessionCallback parent;

   LoginRetryCallback(LoginSessionCallback parent)
   {
      this.parent = parent;
   }

   @Override
   public void onError(HashMap<String, String> error, int code)
   {
      parent.parent.listener.onError(error, code);
   }

   @Override
   public void onText(String text)
   {

   }

   @Override
   public void onMessage(Message3 message, int code)
   {
      // The code argument is ignored; the status of the original login response is reported
      // instead.
      parent.parent.listener.onMessageContentLoaded(parent.parent.server, message, parent.parent.index, parent.response.code());
   }

   @Override
   public void onLoginResponse(LoginResponse loginResponse)
   {

   }

   @Override
   public void onList(List<Message3> messageList, int code)
   {

   }
}

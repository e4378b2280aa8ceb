package app.wilma;

import retrofit2.Response;

import app.model2.LoginResponse;
import app.model2.Message3;

import java.util.HashMap;
import java.util.List;

/**
 * Receives the message list after login. Only onList and onError act; the other events are
 * ignored.
 */
class LoginSessionCallback implements WilmaClient2.ListCallback
{
   final LoginResponseHandler2 parent;
   final Response response;

   LoginSessionCallback(LoginResponseHandler2 parent, Response response)
   {
      this.parent = parent;
      this.response = response;
   }

   @Override
   public void onError(HashMap<String, String> errors, int code)
   {
      parent.listener.onError(errors, code);
   }

   @Override
   public void onText(String text)
   {

   }

   @Override
   public void onMessage(Message3 message, int code)
   {

   }

   @Override
   public void onLoginResponse(LoginResponse login)
   {

   }

   @Override
   public void onList(List<Message3> messageList, int code)
   {
      // Only the first message is loaded; an empty list is reported through onError.
      if (messageList.isEmpty())
      {
         parent.listener.onError(new HashMap<String, String>(), code);
         return;
      }
      parent.client.loadMessage(new LoginRetryCallback(this), parent.username, parent.password, messageList.get(0));
   }
}

/*
 * Handles the reply to a login HTTP call and, on success, starts the session chain. On success it
 * calls client.login with a LoginSessionCallback, which loads the first listed message through
 * LoginRetryCallback. The constructor stores the credentials, server and index so those later
 * callbacks can reach them through their parent field. Transport errors, non-2xx statuses and
 * exceptions while reading all end in listener.onError with an error map and a code.
 */
package app.wilma;

import json.JsonObjectWrapper;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.util.HashMap;

import org.json.JSONException;

class LoginResponseHandler2 implements Callback<ResponseBody>
{
   final WilmaClient2 client;
   final WilmaClient2.DataListener listener;
   final String server;
   /**
    * index is not read here; LoginRetryCallback passes it back to the listener together with the
    * loaded message.
    */
   final int index;
   final String username;
   final String password;

   LoginResponseHandler2(WilmaClient2 client, WilmaClient2.DataListener listener, String server,
                         int index, String username, String password)
   {
      this.client = client;
      this.listener = listener;
      this.server = server;
      this.index = index;
      this.username = username;
      this.password = password;
   }

   @Override
   public void onFailure(Call<ResponseBody> call, Throwable throwable)
   {
      HashMap<String, String> data;
      // An IOException also gets its stack trace serialized into the map under "stacktrace"; other
      // throwables report only their message.
      if (throwable instanceof java.io.IOException)
      {
         data = new HashMap<>();
         data.put("IOException", throwable.getMessage());
         data.put("stacktrace", new Gson().toJson(throwable.getStackTrace()));
      }
      else
      {
         new Gson().toJson(throwable.getStackTrace());
         throwable.fillInStackTrace();
         data = new HashMap<>();
         data.put("Exception", throwable.getMessage());
      }
      // No HTTP status exists for a transport failure, so the fixed code 700 is passed instead.
      listener.onError(data, 700);
   }

   @Override
   public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
   {
      // try-with-resources closes the body even when a later step throws. The body is read once
      // into result before the status is checked, because a ResponseBody can be consumed only
      // once.
      try (ResponseBody body = client.readBody(response))
      {
         String result = body.string();
         if (response.isSuccessful())
         {
            new Gson().toJson(call.request().url().url());
            // The login response is kept inside LoginSessionCallback so that its status code can
            // be reported later with the loaded message.
            client.login(new LoginSessionCallback(this, response), username, password);
         }
         else if (client.isJson(result))
         {
            // For a non-2xx status with a JSON body, only the LoginResult and error keys are
            // copied. An object with neither key yields an empty map, which is still reported with
            // the real status.
            JsonObjectWrapper json = new JsonObjectWrapper(result);
            HashMap<String, String> errors = new HashMap<>();
            int errorCode = response.code();
            if (json.has("LoginResult"))
            {
               errors.put("LoginResult", json.getString("LoginResult"));
            }
            if (json.has("error"))
            {
               errors.put("error_json", json.get("error").toString());
            }
            listener.onError(errors, errorCode);
         }
         else
         {
            // A non-JSON error body is reduced to its status. For example, a 502 becomes
            // error_wilma "Got response 502".
            int errorCode = response.code();
            HashMap<String, String> errors = new HashMap<>();
            errors.put("error_wilma", "Got response " + errorCode);
            listener.onError(errors, errorCode);
         }
      }
      catch (JSONException e)
      {
         // A JSONException raised while the JSON error body is being read is reported under the
         // "JSONException" key with code 700.
         e.fillInStackTrace();
         HashMap<String, String> error = new HashMap<>();
         error.put("JSONException", e.getMessage());
         listener.onError(error, 700);
      }
      catch (Exception e)
      {
         // Any other failure, including an IOException from body.string(), is reported with code
         // 700.
         HashMap<String, String> data = new HashMap<>();
         data.put("Exception", e.getMessage());
         listener.onError(data, 700);
         e.fillInStackTrace();
      }
   }
}

/*
 * Interprets the server's reply to push registration and reports it to the DataListener reached
 * through three parent links. A JSON body with a 2xx status is parsed by Gson into a LoadingState
 * and delivered through onLoadingStateChanged. A JSON body with an error status is turned into an
 * error map by client.fillErrors and sent with that status. A non-JSON body, transport errors and
 * parsing failures are reported with code 700.
 */
package app.wilma;

import json.JsonObjectWrapper;

import loading.LoadingState;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

class PushRegistrationResponseHandler implements Callback
{
   final PushRegistrationCallback parent;

   PushRegistrationResponseHandler(PushRegistrationCallback parent)
   {
      this.parent = parent;
   }

   @Override
   public void onFailure(Call call, Throwable throwable)
   {
      HashMap<String, String> data;
      // An IOException carries its serialized stack trace; other throwables instead print theirs
      // to standard error.
      if (throwable instanceof IOException)
      {
         data = new HashMap<>();
         data.put("IOException", throwable.getMessage());
         data.put("stacktrace", new Gson().toJson(throwable.getStackTrace()));
      }
      else
      {
         new Gson().toJson(throwable.getStackTrace());
         throwable.fillInStackTrace();
         throwable.printStackTrace();
         data = new HashMap<>();
         data.put("Exception", throwable.getMessage());
      }
      parent.parent.parent.listener.onError(data, 700);
   }

   @Override
   public void onResponse(Call call, Response response)
   {
      try
      {
         // The body is closed automatically and read exactly once into result, since it can't be
         // consumed twice.
         try (ResponseBody body = parent.parent.parent.client.readBody(response))
         {
            String result = body.string();
            // Status is tested before content. A failing status with JSON is an API error, while
            // JSON with a 2xx status falls through to the next branch.
            if (!response.isSuccessful() && parent.parent.parent.client.isJson(result))
            {
               JsonObjectWrapper json = new JsonObjectWrapper(result);
               HashMap<String, String> errors = new HashMap<>();
               int errorCode = response.code();
               parent.parent.parent.client.fillErrors(json, errors);

               parent.parent.parent.listener.onError(errors, errorCode);
            }
            else if (parent.parent.parent.client.isJson(result))
            {
               // Gson maps JSON fields onto LoadingState by name, and fields without a match are
               // skipped.
               LoadingState loadingState = new Gson().fromJson(result, LoadingState.class);
               parent.parent.parent.listener.onLoadingStateChanged(loadingState);
            }
            else
            {
               // A non-JSON body, whatever its status, is reported with code 700 and the raw body
               // appended to the message.
               HashMap<String, String> error = new HashMap<>();
               error.put("JSON Parse Error", "Can't parse json from Server Response!: " + result);
               parent.parent.parent.listener.onError(error, 700);
            }
         }
      }
      catch (JSONException e)
      {
         e.fillInStackTrace();
         e.printStackTrace();
         HashMap<String, String> error = new HashMap<>();
         error.put("JSONException", e.getMessage());
         parent.parent.parent.listener.onError(error, 700);
      }
      catch (Exception e)
      {
         // Any other exception, such as an IOException from body.string(), is reported with code
         // 700.
         final HashMap<String, String> data = new HashMap<>();
         data.put("Exception", e.getMessage());
         e.printStackTrace();
         e.fillInStackTrace();
         parent.parent.parent.listener.onError(data, 700);
      }
   }
}

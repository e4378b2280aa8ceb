/*
 * Interprets the reply to a rating-delete request and reports the outcome to the ApiCallback two
 * parent links up. A JSON body with a 2xx status counts as success and yields onRatingDeleted with
 * the status code. A JSON body with an error status becomes an error map through
 * client.fillErrors. A non-JSON body, transport errors and exceptions are reported with code 700.
 */
package app.wilma;

import json.JsonObjectWrapper;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

class RatingDeleteResponseHandler implements Callback
{
   final RatingDeleteCallback parent;

   RatingDeleteResponseHandler(RatingDeleteCallback parent)
   {
      this.parent = parent;
   }

   @Override
   public void onFailure(Call call, Throwable throwable)
   {
      HashMap<String, String> data;
      // An IOException keeps its serialized stack trace in the map; other throwables print theirs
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
      parent.parent.callback.onError(data, 700);
   }

   @Override
   public void onResponse(Call call, Response response)
   {
      try
      {
         // The body is closed by try-with-resources and read once into result, since it can only
         // be consumed once.
         try (ResponseBody body = parent.parent.client.readBody(response))
         {
            String result = body.string();
            // The status is checked first, so a JSON error object on a failing status never
            // reaches the success branch.
            if (!response.isSuccessful() && parent.parent.client.isJson(result))
            {
               JsonObjectWrapper json = new JsonObjectWrapper(result);
               HashMap<String, String> errors = new HashMap<>();
               int errorCode = response.code();
               parent.parent.client.fillErrors(json, errors);

               parent.parent.callback.onError(errors, errorCode);
            }
            else if (parent.parent.client.isJson(result))
            {
               // parsing validates the response body
               JsonObjectWrapper json = new JsonObjectWrapper(result);

               // Only the status code, for example 200, is passed on; nothing from the body's
               // content is reported.
               parent.parent.callback.onRatingDeleted(response.code());
            }
            else
            {
               // A non-JSON body, whatever its status, is reported with code 700 and the raw text
               // embedded in the message.
               HashMap<String, String> error = new HashMap<>();
               error.put("JSON Parse Error", "Can't parse json from Server Response!: " + result);
               parent.parent.callback.onError(error, 700);
            }
         }
      }
      catch (JSONException e)
      {
         // A body that isJson accepted but JsonObjectWrapper or fillErrors can't read ends here
         // with code 700.
         e.fillInStackTrace();
         e.printStackTrace();
         HashMap<String, String> error = new HashMap<>();
         error.put("JSONException", e.getMessage());
         parent.parent.callback.onError(error, 700);
      }
      catch (Exception e)
      {
         // Any other exception, such as an IOException from body.string(), is reported with code
         // 700.
         final HashMap<String, String> data = new HashMap<>();
         data.put("Exception", e.getMessage());
         e.printStackTrace();
         e.fillInStackTrace();
         parent.parent.callback.onError(data, 700);
      }
   }
}

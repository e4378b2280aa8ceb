/*
 * Handles the asynchronous reply to a rating update for the request callback held in parent.
 * Transport failures and unreadable replies report code 700 to the caller's callback. A JSON reply
 * yields either the parsed review through onRatingUpdated or the server's errors, both with the
 * real HTTP status. The client reached through parent.parent reads the body, checks for JSON and
 * fills the error map.
 */
package app.wilma;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import json.JsonObjectWrapper;

import app.model2.MealRating;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Reads the server's reply to a rating update into a MealRating.
 */
class RatingUpdateResponseHandler implements Callback
{
   /**
    * Its own parent holds the client and the caller's callback used throughout.
    */
   final RatingRequestCallback parent;

   RatingUpdateResponseHandler(RatingRequestCallback parent)
   {
      this.parent = parent;
   }

   @Override
   public void onFailure(Call call, Throwable throwable)
   {
      HashMap<String, String> data;
      // Only IOExceptions carry a serialized stack trace. Other throwables are printed and send
      // only their message, which may be null.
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
      // 700 is outside the HTTP status range, which marks a failure that has no server status.
      parent.parent.callback.onError(data, 700);
   }

   /**
    * A non-success JSON reply reports the server's errors with the HTTP status. A success JSON
    * reply yields the "review" member. Anything not JSON reports 700 with the raw body, whatever
    * the status.
    */
   @Override
   public void onResponse(Call call, Response response)
   {
      // try-with-resources closes the body on every path, and string() reads it once into res.
      try (ResponseBody body = parent.parent.client.readBody(response))
      {
         String res = body.string();
         // A failed status with a JSON body is the server's own error report.
         if(!response.isSuccessful() && parent.parent.client.isJson(res)) {
            JsonObjectWrapper json = new JsonObjectWrapper(res);
            HashMap<String, String> errors = new HashMap<>();
            int errorCode = response.code();
            // fillErrors turns the parsed body into the error map, which is passed on with the
            // real status.
            parent.parent.client.fillErrors(json, errors);
            parent.parent.callback.onError(errors, errorCode);
         } else if(parent.parent.client.isJson(res)) {
            JsonObjectWrapper json = new JsonObjectWrapper(res);
            // Date fields in the review are read with this pattern: a 24-hour clock with seconds
            // included.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();
            // The nested "review" member, not the whole reply, becomes the MealRating.
            MealRating rating = gson.fromJson(json.get("review").toString(), MealRating.class);
            // The callback gets the actual HTTP code of the reply, not a fixed value.
            parent.parent.callback.onRatingUpdated(rating, response.code());
         } else {
            HashMap<String, String> error = new HashMap<>();
            // The raw reply is included whole, whether the status was a success or not.
            error.put("JSON Parse Error", "Can't parse json from Server Response!: " + res);
            parent.parent.callback.onError(error, 700);
         }
      }
      catch (JSONException e)
      {
         // A body that passes isJson but fails to parse ends here with code 700.
         e.fillInStackTrace();
         e.printStackTrace();
         HashMap<String, String> error = new HashMap<>();
         error.put("JSONException", e.getMessage());
         parent.parent.callback.onError(error, 700);
      }
      catch (Exception e)
      {
         // Other exceptions, including one from reading the body, also report 700.
         final HashMap<String, String> data = new HashMap<>();
         data.put("Exception", e.getMessage());
         e.printStackTrace();
         e.fillInStackTrace();
         parent.parent.callback.onError(data, 700);
      }
   }
}

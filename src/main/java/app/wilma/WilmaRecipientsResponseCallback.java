/*
 * Turns the reply to the recipients post into one listener call. onFailure handles transport
 * failures, and onResponse reads the body once through the client, then branches on success status
 * and isJson. A JSON error body is sent with the server's status code, and every locally caught
 * failure with code 700. A JSON success body has its recipients object mapped to GuardianDetails
 * by WilmaJsonMapper.
 */
package app.wilma;

import app.chat.WilmaJsonMapper;
import app.model2.GuardianDetails;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

import org.json.JSONObject;

class WilmaRecipientsResponseCallback implements Callback {

    final WilmaRecipientsSignedCallback signedCallback;

    WilmaRecipientsResponseCallback(WilmaRecipientsSignedCallback signedCallback) {
        this.signedCallback = signedCallback;
    }

    @Override
    public void onFailure(Call call, Throwable e) {
        String key;
        String value;
        // An IOException adds its stack trace as JSON under stacktrace; other throwables send only
        // their message.
        if (e instanceof IOException) {
            key = "IOException";
            value = e.getMessage();
            HashMap<String, String> errors = new HashMap<>();
            errors.put(key, value);
            errors.put("stacktrace", new Gson().toJson(e.getStackTrace()));
            signedCallback.handler.listener.onError(errors, 700);
        } else {
            new Gson().toJson(e.getStackTrace());
            e.fillInStackTrace();
            e.printStackTrace();
            key = "Exception";
            value = e.getMessage();
            HashMap<String, String> errors = new HashMap<>();
            errors.put(key, value);
            signedCallback.handler.listener.onError(errors, 700);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // try-with-resources closes the body whether a branch returns normally or throws.
        try (ResponseBody responseBody = signedCallback.handler.client.readBody(response)) {
            String json = responseBody.string();

            // Server errors keep the response's own code from response.code(). Only a body that is
            // not valid JSON falls through to code 700.
            if (!response.isSuccessful() && signedCallback.handler.client.isJson(json)) {
                // Error response with a JSON body
                JSONObject wrapper = new JSONObject(json);
                int serverErrorCode = response.code();
                HashMap<String, String> serverErrors = new HashMap<>();
                // fillErrors gets the parsed body and the empty map, and the map is then sent as
                // is, so a 404 whose body isJson accepts reaches onError with code 404.
                signedCallback.handler.client.fillErrors(wrapper, serverErrors);

                signedCallback.handler.listener.onError(serverErrors, serverErrorCode);
            } else if (signedCallback.handler.client.isJson(json)) {
                JSONObject wrapper = new JSONObject(json);
                WilmaJsonMapper mapper = new WilmaJsonMapper();
                // Only the nested recipients object is serialised again and handed to the mapper;
                // if it is missing, getJSONObject throws and the JSONException branch reports code
                // 700.
                GuardianDetails details = mapper.parseGuardianAccess(new json.JsonObjectWrapper(wrapper.getJSONObject("recipients").toString()));
                signedCallback.handler.listener.onGuardianDetailsLoaded(details, response.code());
            } else {
                HashMap<String, String> errors = new HashMap<>();
                errors.put("JSON Parse Error", "Can't parse json from Server Response!: " + json);
                signedCallback.handler.listener.onError(errors, 700);
            }
        } catch (JSONException e) {
            e.fillInStackTrace();
            e.printStackTrace();
            HashMap<String, String> errors = new HashMap<>();
            errors.put("JSONException", e.getMessage());
            signedCallback.handler.listener.onError(errors, 700);
        } catch (Exception e) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", e.getMessage());
            e.printStackTrace();
            e.fillInStackTrace();
            signedCallback.handler.listener.onError(errors, 700);
        }
    }
}

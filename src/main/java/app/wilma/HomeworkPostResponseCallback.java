package app.wilma;

import com.google.gson.GsonBuilder;
import com.google.gson.Gson;

import ev.Call;
import ev.Callback;
import ev.Response;

import gr.g0_2;

import app.homework3.Homework;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

import tu.b_2;

/**
 * Final stage of posting homework. It builds a Homework from the reply and passes it to the
 * listener.
 */
class HomeworkPostResponseCallback implements Callback {

    final HomeworkPostSignedCallback signedCallback;

    HomeworkPostResponseCallback(HomeworkPostSignedCallback signedCallback) {
        this.signedCallback = signedCallback;
    }

    @Override
    public void M1(Call call, Throwable e) {
        String key;
        String value;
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
    public void m0(Call call, Response response) {
        // try-with-resources closes the body on every path, including both catches.
        try (g0_2 responseBody = signedCallback.handler.client.getResponseBody(response)) {
            String json = responseBody.l();

            // Server errors keep the response's own code from response.b(). Only a body that is
            // not valid JSON falls through to code 700.
            if (!response.f() && signedCallback.handler.client.isValidJson(json)) {
                // Error response with a JSON body
                b_2 wrapper = new b_2(json);
                int serverErrorCode = response.b();
                HashMap<String, String> serverErrors = new HashMap<>();
                signedCallback.handler.client.parseErrors(wrapper, serverErrors);

                signedCallback.handler.listener.onError(serverErrors, serverErrorCode);
            } else if (signedCallback.handler.client.isValidJson(json)) {
                // Date values are handled by HomeworkDateDeserializer, paired here with
                // Date.class. A date that fails to parse becomes null instead of failing the
                // result.
                GsonBuilder b = new GsonBuilder();
                b.c(Date.class, new HomeworkDateDeserializer(this));
                b_2 parser = new b_2(json);
                // Only the "homework" entry is turned into a Homework. Anything thrown while
                // reading it lands in the catches below as code 700.
                Homework homework = b.b().h(parser
                        .f("homework")
                        .toString(), Homework.class);

                signedCallback.handler.listener.onHomeworkPosted(homework, response.b());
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

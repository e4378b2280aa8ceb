/*
 * Background task that gets the current time from an NTP host through TrueTime and reports it on
 * the main thread through ApiSigner.TimeCallback. doInBackground returns either the Date or the
 * IOException it caught, and onPostExecute routes the result by type to onTime or onError.
 * Anything else becomes a generic error, and the params passed to execute are ignored.
 */
package app.sync;

import android.os.AsyncTask;

import com.instacart.library.truetime.TrueTime;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;

public class NtpTimeTask extends AsyncTask<String, Void, Object> {
    ApiSigner.TimeCallback callback;

    public NtpTimeTask(ApiSigner.TimeCallback callback) {
        this.callback=callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            TrueTime.build()
                    .withNtpHost("time.google.com")
                    .initialize();
            return TrueTime.now();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // UnknownHostException is a subclass of IOException, so both branches return the
            // exception; only this one also prints it.
            return e;
        } catch (IOException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The callback runs inside try, so an exception thrown by onTime or onError is printed
        // instead of propagating on the main thread.
        try {
            if(result instanceof Date){
                callback.onTime((Date) result);
            }else if(result instanceof Exception){
                callback.onError((Exception) result);
            }else {
                callback.onError(new Exception("No response from time server!"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(result);
    }

}

/*
 * Holds the inputs for a session request and acts as one callback in its chain. On success it
 * starts an NTP time fetch whose result goes to WilmaSignedRequestCallback, which signs and posts
 * the request; errors go unchanged to the listener.
 */
package app.wilma;

import okhttp3.OkHttpClient;

import app.sync.NtpTimeTask;

import app.model2.FormRole;

import java.util.HashMap;

class WilmaSessionStep implements WilmaClient2.RequestCallback {

    final WilmaClient2.DataListener listener;
    final FormRole role;

    final WilmaClient2 wilmaClient;
    final String wilmaServer;
    final String wilmaSession;
    final String iid;
    /**
     * Kept as a builder and built only when the signed request is sent.
     */
    final OkHttpClient.Builder endpoint;
    /**
     * Target of the post; it can differ from the urlPath that is signed.
     */
    final String path;

    WilmaSessionStep(WilmaClient2 wilmaClient, WilmaClient2.DataListener listener, String wilmaServer, String wilmaSession, String iid, FormRole role, OkHttpClient.Builder endpoint, String path){
        this.wilmaClient = wilmaClient;
        this.listener = listener;
        this.wilmaServer = wilmaServer;
        this.wilmaSession = wilmaSession;
        this.iid = iid;
        this.role = role;
        this.endpoint = endpoint;
        this.path = path;
    }

    /*
     * Fetches the current time first; the request is signed with it.
     */
    @Override
    public void onResponse(String urlPath, int statusCode) {
        // urlPath becomes the path included in the signature; statusCode is not used.
        new NtpTimeTask(new WilmaSignedRequestCallback(this, urlPath)).execute();
    }

    @Override
    public void onError(HashMap<String, String> parameters, int errorcode) {
        // The listener receives the caller's own map and code unchanged.
        listener.onError(parameters, errorcode);
    }
}

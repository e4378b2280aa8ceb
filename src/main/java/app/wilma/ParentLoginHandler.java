/*
 * Starts the request that posts a child's username with the parent's stored password, in two
 * stages: onResponse passes the token and this handler to a ParentLoginSignedCallback run by an
 * NtpTimeTask. That callback later reads the child, the SchoolAccount, the builder and the path
 * from here. Token-stage errors reach the listener with their code unchanged.
 */
package app.wilma;

import account2.SchoolAccount;

import app.model2.ChildAccount;

import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;

class ParentLoginHandler implements WilmaClient2.RequestCallback {

    final WilmaClient2 client;
    final WilmaClient2.ChildKeysListener listener;
    final ChildAccount child;
    final SchoolAccount account;
    final OkHttpClient.Builder builder;
    final String path;

    ParentLoginHandler(WilmaClient2 client, WilmaClient2.ChildKeysListener listener, ChildAccount child, SchoolAccount account, OkHttpClient.Builder builder, String path) {
        this.client = client;
        this.listener = listener;
        this.child = child;
        this.account = account;
        this.builder = builder;
        this.path = path;
    }

    @Override
    public void onError(HashMap<String, String> map, int code) {
        listener.onError(map, code);
    }

    @Override
    public void onResponse(String token, int code) {
        new NtpTimeTask(new ParentLoginSignedCallback(this, token)).execute();
    }
}

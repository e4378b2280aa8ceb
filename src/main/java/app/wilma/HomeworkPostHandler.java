/*
 * Starts a homework post in two stages: onResponse passes the token and this handler to a
 * HomeworkPostSignedCallback run by an NtpTimeTask. That callback later reads the server, session,
 * content, course, visibility flag, attachments and form role from here to build the signed form.
 * A token-stage error goes to the listener unchanged.
 */
package app.wilma;

import app.model2.Course;
import app.model2.FormRole;

import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.List;

class HomeworkPostHandler implements WilmaClient2.RequestCallback {

    final WilmaClient2 client;
    final WilmaClient2.HomeworkCallback listener;
    final String wilmaServer;
    final String wilmaSession;
    final String content;
    final Course course;
    final boolean isPublic;
    /**
     * Raw list: HomeworkPostSignedCallback casts each element to String, so any other element type
     * fails when the form is built.
     */
    final List attachments;
    final FormRole formRole;
    final OkHttpClient.Builder builder;
    final String path;

    HomeworkPostHandler(WilmaClient2 client, WilmaClient2.HomeworkCallback listener, String wilmaServer, String wilmaSession, String content, Course course, boolean isPublic, List attachments, FormRole formRole, OkHttpClient.Builder builder, String path) {
        this.client = client;
        this.listener = listener;
        this.wilmaServer = wilmaServer;
        this.wilmaSession = wilmaSession;
        this.content = content;
        this.course = course;
        this.isPublic = isPublic;
        this.attachments = attachments;
        this.formRole = formRole;
        this.builder = builder;
        this.path = path;
    }

    @Override
    public void onError(HashMap<String, String> map, int code) {
        listener.onError(map, code);
    }

    @Override
    public void onResponse(String token, int code) {
        new NtpTimeTask(new HomeworkPostSignedCallback(this, token)).execute();
    }
}

/*
 * Carries one homework edit from the request to the signed post. When the client calls onResponse
 * with a base URL, a HomeworkUploadCallback is built with that URL as its sign path and run
 * through NtpTimeTask, so the form is signed against network time. Errors reported before that go
 * straight to the homework callback with the code given.
 */
package app.wilma;

import app.homework3.Homework;
import app.model2.Course;
import app.model2.FormRole;
import app.sync.NtpTimeTask;

import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.List;

class SignedHomeworkUpload implements WilmaClient2.RequestCallback {
    final WilmaClient2 client;
    final WilmaClient2.HomeworkCallback callback;
    final String server;
    final String session;

    final String content;
    final Course course;
    final boolean isPublic;
    /**
     * Each entry becomes its own "attachment[]" form field; an empty list sends none.
     */
    final List<String> attachments;
    final Homework homework;

    final FormRole role;
    /**
     * HomeworkUploadCallback.onTime builds this into a fresh client at each post.
     */
    final OkHttpClient.Builder builder;
    final String endpoint;


    SignedHomeworkUpload(final WilmaClient2 client, final WilmaClient2.HomeworkCallback callback,
                         final String server, final String session,
                         final String content, final Course course, final boolean isPublic,
                         final List<String> attachments, final Homework homework,
                         final FormRole role, final OkHttpClient.Builder builder, final String endpoint) {
        this.client = client;
        this.callback = callback;
        this.server = server;
        this.session = session;

        this.content = content;
        this.course = course;
        this.isPublic = isPublic;
        this.attachments = attachments;
        this.homework = homework;

        this.role = role;
        this.builder = builder;
        this.endpoint = endpoint;
    }


    @Override
    public void onError(final HashMap<String, String> errors, final int code) {
        this.callback.onError(errors, code);
    }

    @Override
    public void onResponse(final String baseUrl, final int index) {
        final HomeworkUploadCallback upload = new HomeworkUploadCallback(this, baseUrl);
        new NtpTimeTask(upload).execute();
    }
}

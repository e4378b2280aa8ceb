/*
 * Robolectric tests of the feature-request list and its editor, run as a teacher against the
 * backend. list forces an exact 480 by 2000 measure and layout so the RecyclerView holds row
 * views, which body reads by on-screen index. editText returns the first EditText in a dialog's
 * view tree. The first test adds a request, edits it (an empty edit is rejected first) and deletes
 * it, checking the rows and the empty view between steps. The second test checks that the editor
 * refuses empty text without finishing.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.lorvavo.alrara.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import testing.AppRunner;
import testing.SignedIn;

/** Job 71: the user's feature requests: add one, edit it, delete it, against the backend. */
@RunWith(AppRunner.class)
public class FeatureRequestsTest {

    private static RecyclerView list(Activity a) {
        RecyclerView list = a.findViewById(R.id.featureRequestsView);
        // Without this pass the RecyclerView may hold no child views, and getChildAt would return
        // null; callers run it again before each read so adapter changes show up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String body(RecyclerView list, int row) {
        // row is a child index on screen rather than an adapter position; the two agree for the
        // few rows these tests create.
        return ((TextView) list.getChildAt(row).findViewById(R.id.shortMessageBody)).getText().toString();
    }

    private static EditText editText(View v) {
        // Depth-first in child order; returns the first EditText found, or null when the tree has
        // none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void aRequestIsAddedEditedAndDeleted() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            s.useBackend();
            ActivityController<FeatureRequests> controller = Robolectric.buildActivity(FeatureRequests.class).setup();
            FeatureRequests requests = controller.get();
            SignedIn.await(() -> requests.findViewById(R.id.fab).isEnabled() ? true : null);
            // The account starts with no requests, so the empty view is showing.
            assertEquals(View.VISIBLE, requests.findViewById(R.id.no_feature_requests).getVisibility());

            requests.findViewById(R.id.fab).performClick();
            // The fab starts the editor for a result, and the editor is built from that recorded
            // intent.
            Intent add = shadowOf(requests).getNextStartedActivityForResult().intent;
            RequestFeatureActivity editor = Robolectric.buildActivity(RequestFeatureActivity.class, add).setup().get();
            ((EditText) editor.findViewById(R.id.content_et)).setText("Dark theme for the timetable widget");
            editor.findViewById(R.id.add).performClick();
            // Sending runs asynchronously, and the editor finishing is taken as the sign that it
            // has been sent.
            SignedIn.await(() -> editor.isFinishing() ? true : null);
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
            // Robolectric does not pass results between activities, so the editor's result is
            // handed to the list by hand with the same request intent.
            shadowOf(requests).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
            // The list reloads after the result while progressBar5 shows, so rows are read only
            // once it is hidden.
            SignedIn.await(() -> requests.findViewById(R.id.progressBar5).getVisibility() != View.VISIBLE ? true : null);
            assertEquals(1, list(requests).getAdapter().getItemCount());
            assertEquals("Dark theme for the timetable widget", body(list(requests), 0).trim());

            list(requests).getChildAt(0).findViewById(R.id.edit).performClick();
            AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText text = editText(edit.getWindow().getDecorView());
            // The same dialog is used again below, so the positive button must leave it open and
            // only set an error when the text is empty.
            text.setText("");
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(requests.getString(R.string.feature_empty), text.getError().toString());
            text.setText("Dark theme for both widgets");
            edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The edit is saved asynchronously, so the first row's text is polled until it shows
            // the new body.
            SignedIn.await(() -> body(list(requests), 0).trim().equals("Dark theme for both widgets") ? true : null);

            list(requests).getChildAt(0).findViewById(R.id.delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonDone).performClick();
            // Both conditions are awaited together, so the empty view is checked only after the
            // reload has finished.
            SignedIn.await(() -> list(requests).getAdapter().getItemCount() == 0
                    && requests.findViewById(R.id.progressBar5).getVisibility() != View.VISIBLE ? true : null);
            assertEquals(View.VISIBLE, requests.findViewById(R.id.no_feature_requests).getVisibility());
        }
    }

    @Test
    public void anEmptyRequestIsNotSent() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // No backend is switched on, because the empty check happens in the editor before any
            // request.
            RequestFeatureActivity editor = Robolectric.buildActivity(RequestFeatureActivity.class).setup().get();
            editor.findViewById(R.id.add).performClick();
            assertEquals(editor.getString(R.string.feature_empty), ((EditText) editor.findViewById(R.id.content_et)).getError().toString());
            // The add button stays enabled and the editor stays open, so the user can type and try
            // again.
            assertTrue(editor.findViewById(R.id.add).isEnabled());
            assertFalse(editor.isFinishing());
        }
    }
}

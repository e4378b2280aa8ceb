/*
 * Adds homework through the real screens. The student opens the homework page and taps its add
 * button, and AddHomeworkActivity is built from the intent that tap starts. The first test types
 * text, picks a course from the pop-up list and checks the homework handed back as the result. The
 * second test taps add with no text. listIn digs the course ListView out of the pop-up's views.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import app.homework2.HomeworksJobTest;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import testing.AppRunner;
import testing.SignedIn;

/** Job 48: adding a homework entry for a course from the homework page's add button. */
@RunWith(AppRunner.class)
public class AddHomeworkJobTest {

    @Test
    public void addHomeworkForACourse() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = HomeworksJobTest.openHomework(s);
            // The add button is used only once it exists and the progress bar is no longer
            // visible, meaning the page has finished loading.
            SignedIn.await(() -> main.findViewById(R.id.addButton) != null && main.findViewById(R.id.wilmaObservationsProgressbar).getVisibility() != android.view.View.VISIBLE ? true : null);
            main.findViewById(R.id.addButton).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            AddHomeworkActivity add = Robolectric.buildActivity(AddHomeworkActivity.class, opened).setup().get();
            ((EditText) add.findViewById(R.id.content_et)).setText("Exercises 7-9 on page 50");
            add.findViewById(R.id.editText).performClick(); // the course list pops up
            // Running the main looper lets the pop-up show before its content view is read.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            android.widget.ListView courses = listIn(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
            // Clicks the first course, at position 0; the field then shows that course's full
            // text.
            courses.performItemClick(null, 0, 0);
            assertEquals("Mathematics 7A MA7A", ((TextView) add.findViewById(R.id.editText)).getText().toString());
            add.findViewById(R.id.add).performClick();
            SignedIn.await(() -> add.isFinishing() ? true : null);
            // the backend's answer: the shared entry for the picked course
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(add).getResultCode());
            // The homework in the result carries the picked course, whose caption is the short
            // code.
            app.homework3.Homework saved = (app.homework3.Homework) shadowOf(add).getResultIntent().getSerializableExtra("homework");
            assertEquals("MA7A", saved.getCourse().getCaption());
        }
    }

    @Test
    public void emptyTextIsMarkedAndNothingIsSent() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = HomeworksJobTest.openHomework(s);
            SignedIn.await(() -> main.findViewById(R.id.addButton) != null && main.findViewById(R.id.wilmaObservationsProgressbar).getVisibility() != android.view.View.VISIBLE ? true : null);
            main.findViewById(R.id.addButton).performClick();
            AddHomeworkActivity add = Robolectric.buildActivity(AddHomeworkActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            add.findViewById(R.id.add).performClick();
            // With no text, the box gets the hw_empty error, and the screen stays open with the
            // field still editable.
            assertEquals(add.getString(R.string.hw_empty), String.valueOf(((EditText) add.findViewById(R.id.content_et)).getError()));
            assertFalse(add.isFinishing());
            assertTrue(add.findViewById(R.id.content_et).isEnabled());
        }
    }

    /**
     * Searches a view tree depth-first for the first ListView, checking the view itself before its
     * children; returns null when none is found.
     */
    static android.widget.ListView listIn(android.view.View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView l = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}

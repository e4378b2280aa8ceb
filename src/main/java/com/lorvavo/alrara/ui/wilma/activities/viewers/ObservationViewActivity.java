/*
 * Shows one lesson event taken from the starting intent's "observation" extra, and finishes at
 * once when that extra is absent. onCreate sets the transitions and theme, colors the bars and
 * close icon from the event's background color, then fills the detail views through
 * bindObservation. A clarify menu action appears only for events that require clearance and opens
 * ExcuseDialogFragment, whose onSaved reports CLARIFIED_RESULT_CODE instead of RESULT_OK. A
 * receiver registered in onCreate and removed in onDestroy turns new-message broadcasts into a
 * snackbar that opens MessageViewer.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.transition.Slide;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;

import app.base.SignInActivity2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.dialog.AppUtils;
import app.dialog.ReceiverRegistry;

import app.messages2.ExcuseDialogFragment;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model2.LessonEvent;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

import app.chat.ThemeUtils;

public class ObservationViewActivity extends SignInActivity2 implements ExcuseDialogFragment.ExcuseListener {
    /**
     * Result code set by onSaved; onCreate sets RESULT_OK first, so closing any other way reports
     * RESULT_OK.
     */
    public static int CLARIFIED_RESULT_CODE = 98322;
    /**
     * Read from the intent in onCreate; stays null without the extra, which onCreateOptionsMenu
     * checks.
     */
    private LessonEvent observation;
    private BroadcastReceiver newMessageReceiver;
    private ReceiverRegistry receiverRegistry;

    // Picks black or white text depending on the perceived brightness of the background
    private int contrastColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // The weighted sum is divided as an int before widening, so the fraction is dropped. Mid
        // grey (128,128,128) gives 128000/1000 = 128, at least 120, so black; pure red (255,0,0)
        // gives 76245/1000 = 76, so white.
        double yiq = (r * 299 + g * 587 + b * 114) / 1000;
        return (yiq >= 120) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Registry and receiver are created together, so onDestroy's null checks show whether
     * registration happened; only the NEW_MESSAGE action is received.
     */
    private void registerNewMessageReceiver() {
        receiverRegistry = new ReceiverRegistry(this);
        newMessageReceiver = new BroadcastReceiver() {

            private void openMessage(Intent intent, View view) {
                Intent intent2 = new Intent(ObservationViewActivity.this, MessageViewer.class);
                intent2.putExtra("message", intent.getSerializableExtra("message"));
                intent2.putExtra("position", intent.getStringExtra("position"));
                intent2.putExtra("wilmaCookies", intent.getStringExtra("wilmaCookies"));
                intent2.putExtra("wilmaServer", intent.getStringExtra("wilmaServer"));
                intent2.putExtra("me", intent.getSerializableExtra("me"));
                startActivity(intent2);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a "message" extra are ignored; otherwise the snackbar action
                // passes this same broadcast intent to openMessage, which copies its extras into
                // the MessageViewer intent.
                if (intent.hasExtra("message")) {
                    AppUtils.showSnackbarWithAction(findViewById(android.R.id.content), getString(R.string.wilma_new_message_owc),
                            getString(R.string.wilma_open_message), view -> openMessage(intent, view), 5600);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(
                "com.example.alrara.wilma.NEW_MESSAGE");
        receiverRegistry.register(newMessageReceiver, intentFilter);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    public void setupTransitions() {
        Slide slide = new Slide();
        // getAbsoluteGravity resolves the gravity against the current layout direction, so the
        // slide edge follows left-to-right or right-to-left layouts.
        slide.setSlideEdge(GravityCompat.getAbsoluteGravity(8388613,
                getResources().getConfiguration().getLayoutDirection()));
        slide.setDuration(400);
        slide.setInterpolator(new AccelerateDecelerateInterpolator());
        // One Slide serves both exit and enter; onCreate calls this before setContentView.
        getWindow().setExitTransition(slide);
        getWindow().setEnterTransition(slide);
    }

    @SuppressLint("SetTextI18n")
    public void bindObservation(LessonEvent course) {
        TextView newsContent = findViewById(R.id.newsContent);
        TextView coursetext = findViewById(R.id.coursetext);
        TextView teacherText = findViewById(R.id.teacherText);
        TextView timestampText = findViewById(R.id.timestampText);
        TextView examResultText = findViewById(R.id.examResultText);
        if (ThemeUtils.isDarkMode(this)) {
            newsContent.setTextColor(Color.WHITE);
            coursetext.setTextColor(Color.WHITE);
            teacherText.setTextColor(Color.WHITE);
            timestampText.setTextColor(Color.WHITE);
            examResultText.setTextColor(Color.WHITE);
            ThemeUtils.tintImageWhite(findViewById(R.id.newsContentIcon));
            ThemeUtils.tintImageWhite(findViewById(R.id.coursetextIcon));
            ThemeUtils.tintImageWhite(findViewById(R.id.teacherTextIcon));
            ThemeUtils.tintImageWhite(findViewById(R.id.timestampIcon));
            ThemeUtils.tintImageWhite(findViewById(R.id.durationIcon));
        }
        if (course.getObservationInfo() != null) {
            CharSequence describe = Html.fromHtml(course.getObservationInfo());
            newsContent.setText(describe);
        } else {
            findViewById(R.id.info).setVisibility(View.GONE);
        }
        if (course.getCourse() != null) {
            // Prefix precedence is course code, then caption, then short caption, each followed by
            // a space: code "MA1" with name "Math" gives "MA1 Math", and with none of the three
            // only the name shows.
            String texta = "";
            if (course.getCourse().getCourseCode() != null) texta = course.getCourse().getCourseCode() + " ";
            else if (course.getCourse().getCaption() != null) texta = course.getCourse().getCaption() + " ";
            else if (course.getCourse().getShortCaption() != null) texta = course.getCourse().getShortCaption() + " ";
            coursetext.setText(texta + course.getCourse().getName());
        } else {
            findViewById(R.id.course).setVisibility(View.GONE);
        }
        // Unlike info and course, teacher and timestamp have no null branch, so this binding
        // expects the event to carry both.
        teacherText.setText(course.getTeacher().getTeacherName());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        timestampText.setText(sdf.format(course.getTimestamp()));
        examResultText.setText(getString(R.string.wilma_observation_length, String.valueOf(course.getDuration())));
    }

    @Override
    public void onSaved() {
        // Lets the starting screen tell a saved clarification from a plain close.
        setResult(CLARIFIED_RESULT_CODE);
        onBackPressed();
    }

    @Override
    public void onCancel() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // RESULT_OK is the default result until onSaved replaces it.
        super.onCreate(savedInstanceState);
        setupTransitions();
        ThemeUtils.applyTheme(this);
        setResult(RESULT_OK);
        setContentView(R.layout.activity_observation_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        CollapsingToolbarLayout toolBarLayout = findViewById(R.id.toolbar_layout);
        Intent starterIntent = getIntent();
        // Without the extra the activity finishes, but the receiver is still registered below and
        // removed again in onDestroy.
        if (starterIntent.getExtras() != null && starterIntent.hasExtra("observation")) {
            observation = (LessonEvent) starterIntent.
                    getSerializableExtra("observation");
            // Attaches the event as JSON to crash reports from this screen.
            FirebaseCrashlytics.getInstance().setCustomKey("observation", new Gson().toJson(observation));
            setTitle(observation.getTypeName());
            // The color string must be one Color.parseColor accepts, such as #RRGGBB; it fills
            // toolbar, collapsing layout, scrim and status bar, while title text and the close
            // icon use its contrastColor.
            if (observation.getBackgroundColor() != null) {
                toolBarLayout.setBackgroundColor(Color.parseColor(observation.getBackgroundColor()));
                toolbar.setBackgroundColor(Color.parseColor(observation.getBackgroundColor()));
                toolbar.setTitleTextColor(contrastColor(Color.parseColor(observation.getBackgroundColor())));
                // Set navigation icon
                Drawable drawable = getResources().getDrawable(R.drawable.ic_close);
                // SRC_IN keeps the icon's shape but replaces its color with the contrast color.
                drawable.setColorFilter(new PorterDuffColorFilter(contrastColor(Color.parseColor(observation.getBackgroundColor())), PorterDuff.Mode.SRC_IN));
                toolbar.setNavigationIcon(drawable);
                toolBarLayout.setCollapsedTitleTextColor(contrastColor(Color.parseColor(observation.getBackgroundColor())));
                toolBarLayout.setExpandedTitleColor(contrastColor(Color.parseColor(observation.getBackgroundColor())));
                toolBarLayout.setContentScrimColor(Color.parseColor(observation.getBackgroundColor()));
            }
            Window window = this.getWindow();
            // Needed for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (observation.getBackgroundColor() != null)
                window.setStatusBarColor(Color.parseColor(observation.getBackgroundColor()));
            bindObservation(observation);
        } else {
            finish();
        }
        registerNewMessageReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_observations_viewer, menu);
        // With no observation the item keeps the visibility it has in the menu resource.
        MenuItem clarifyItem = menu.findItem(R.id.clarify);
        if (observation != null) {
            clarifyItem.setVisible(observation.isRequiresClearance());
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregisters only when both objects exist and the registry still reports the receiver as
        // registered.
        if (newMessageReceiver != null && receiverRegistry != null && receiverRegistry.isRegistered(newMessageReceiver)) {
            receiverRegistry.unregister(newMessageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clarify) {
            List<LessonEvent> lessonEventList = new ArrayList<>();
            lessonEventList.add(observation);
            // The dialog takes a list, so the single observation is wrapped. It reports back
            // through onSaved or onCancel.
            ExcuseDialogFragment fragment = ExcuseDialogFragment.newInstance(lessonEventList);
            fragment.show(getSupportFragmentManager(), fragment.getTag());
        }
        return super.onOptionsItemSelected(item);
    }
}

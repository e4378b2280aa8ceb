package com.lorvavo.alrara.ui.wilma.activities.viewers;

import account.AccountRepository;

import account2.SchoolAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.SignInActivity2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import app.dialog.SheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.model2.Lesson;
import app.model2.LoginResponse;
import app.model2.Quote;
import app.model5.Info;

import app.schedule.DayAdapter;
import app.schedule.DayLessons;

import app.teacher.TeacherDetail;
import app.teacher.TeacherResponse;

import mfa.MfaDialog;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthState;

import password.PasswordDialog;

import roles.RoleStore;

import app.session.SessionDialogs;

import app.chat.QuoteProvider;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import app.wilma.WilmaClient2;

/**
 * Shows one teacher's week, grouped by day, each lesson with its rooms. The teacher comes from the
 * "teacher" intent extra (an Info from the teachers list: code = teacher id, label = name,
 * detail = caption).
 */
public class TeacherSchedule extends SignInActivity2 implements WilmaClient2.TeachersCallback, DayAdapter.DayClickListener {

    /** Filled in place by onTeacherResponse; the adapter holds this same list. */
    private final List<DayLessons> scheduleDays = new ArrayList<>();
    private ProgressBar progressBar;
    private RecyclerView scheduleRecycler;
    private View noLessonsView;
    private DayAdapter scheduleAdapter;
    private AccountRepository accountManager;
    private Info teacher;
    private WilmaClient2 wilmaClient;

    /** An empty week swaps the list for the empty-state view with a random quote. */
    private void updateEmptyState() {
        boolean empty = scheduleAdapter.getItemCount() == 0;
        scheduleRecycler.setVisibility(empty ? View.GONE : View.VISIBLE);
        noLessonsView.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            showQuote();
        }
    }

    private void showQuote() {
        TextView quote = findViewById(R.id.quote);
        TextView quoteWriter = findViewById(R.id.quotewriter);
        Quote quoteModel = QuoteProvider.randomQuote(this);
        quote.setText(quoteModel.getText());
        quoteWriter.setText(getString(R.string.wilma_quote_maker, quoteModel.getAuthor()));
    }

    /** Loads the week with the server URL and session of the merged current profile. */
    private void loadTeacher() {
        progressBar.setVisibility(View.VISIBLE);
        wilmaClient.getTeacherSchedule(teacher, this, accountManager.getMergedCurrentProfile().getWilmaServerUrl(), accountManager.getMergedCurrentProfile().getCookies());
    }

    /**
     * Checks the session of the current account, stores the new session and reloads. A failure
     * shows the retry dialog; dismissing it closes the activity.
     */
    private void startSignIn() {
        final SheetDialog sheetDialog = new SheetDialog.Builder(this).setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        sheetDialog.show();
        sheetDialog.getProgressBar().setIndeterminate(true);
        sheetDialog.setCancelable(false);
        final SchoolAccount account = accountManager.getCurrentAccount();
        accountManager.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookie, LoginResponse loginResponse, int totalProfiles) {
                sheetDialog.getDialog().dismiss();
                WilmaFormUtils.writeFormFields(loginResponse, accountManager, new RoleStore(TeacherSchedule.this));
                accountManager.putUserData(AuthenticatorService.allKeys[5], cookie, account);
                loadTeacher();
            }

            @Override
            public void onError(HashMap<String, String> data, int totalProfiles) {
                sheetDialog.getDialog().dismiss();
                SessionDialogs.showCancelableRetryDialog(TeacherSchedule.this, data, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        startSignIn();
                    }

                    @Override
                    public void onSuccess() {
                        loadTeacher();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountManager.setPassword2(password, account);
                        startSignIn();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(accountManager.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                finish();
                            }

                            @Override
                            public void onSuccess() {
                                loadTeacher();
                            }
                        }, account);
                    }

                    @Override
                    public void onDismiss() {
                        finish();
                    }
                });
            }

            @Override
            public void onLoginStatus(String profileNumber, String name, int i) {
            }
        });
    }

    /**
     * Groups the lessons by date, days ascending and each day's lessons by start time, which
     * DayAdapter needs for the day's time span.
     */
    @Override
    public void onTeacherResponse(TeacherResponse response, int code) {
        if (isFinishing() || isDestroyed()) return;
        progressBar.setVisibility(View.GONE);
        scheduleDays.clear();
        LinkedHashMap<Date, List<TeacherDetail>> byDate = new LinkedHashMap<>();
        for (TeacherDetail lesson : response.getTeacherLessons()) {
            if (lesson.getDate() == null || lesson.getStart() == null || lesson.getEnd() == null) continue;
            List<TeacherDetail> lessons = byDate.get(lesson.getDate());
            if (lessons == null) {
                lessons = new ArrayList<>();
                byDate.put(lesson.getDate(), lessons);
            }
            lessons.add(lesson);
        }
        for (java.util.Map.Entry<Date, List<TeacherDetail>> day : byDate.entrySet()) {
            Collections.sort(day.getValue(), (a, b) -> a.getStart().compareTo(b.getStart()));
            scheduleDays.add(new DayLessons(day.getValue(), day.getKey()));
        }
        Collections.sort(scheduleDays, (a, b) -> a.getDate().compareTo(b.getDate()));
        // Fires the observer, which shows the list or the empty state.
        scheduleAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTeachersLoaded(List<Info> teachers, int code) {
    }

    /**
     * Retry reloads without signing in again; success and a new password run a full sign-in; a
     * missing schedule asks for the password. Dismissing the dialog closes the activity.
     */
    @Override
    public void onLoadError(HashMap<String, String> data, int code) {
        if (isFinishing() || isDestroyed()) return;
        progressBar.setVisibility(View.GONE);
        noLessonsView.setVisibility(View.GONE);
        scheduleRecycler.setVisibility(View.GONE);
        SessionDialogs.showCancelableRetryDialog(this, data, new SessionDialogs.DismissableSessionCallback() {
            @Override
            public void onRetry(View view) {
                loadTeacher();
            }

            @Override
            public void onSuccess() {
                startSignIn();
            }

            @Override
            public void onPasswordEntered(String password) {
                accountManager.setPassword2(password, accountManager.getCurrentAccount());
                startSignIn();
            }

            @Override
            public void onRedirect() {
                startAuthorization(accountManager.getSettings(accountManager.getCurrentAccount()));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {
                        onDismiss();
                    }

                    @Override
                    public void onSuccess() {
                        loadTeacher();
                    }
                }, accountManager.getCurrentAccount());
            }

            @Override
            public void onDismiss() {
                finish();
            }
        });
    }

    @Override
    public void onLessonClick(int pos, Lesson lesson) {
    }

    @Override
    public void onAuthSuccess(AuthState authState) {
        accountManager.setAuthState(accountManager.getCurrentAccount(), authState);
        startSignIn();
    }

    @Override
    public void onAuthError(AuthorizationException e, final HashMap<String, String> map) {
        super.onAuthError(e, map);
        final SchoolAccount account = accountManager.getCurrentAccount();
        runOnUiThread(() -> SessionDialogs.showRetryDialog(TeacherSchedule.this, map, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                startAuthorization(accountManager.getSettings(account));
            }

            @Override
            public void onSuccess() {
                startSignIn();
            }

            @Override
            public void onPasswordEntered(String password) {
                accountManager.setPassword2(password, account);
                startSignIn();
            }

            @Override
            public void onRedirect() {
                startAuthorization(accountManager.getSettings(account));
            }

            @Override
            public void onScheduleMissing() {
            }
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        // The room week's layout: toolbar, progress, day list and empty state.
        setContentView(R.layout.activity_room_schedule);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(v -> finish());
        wilmaClient = WilmaClient2.getInstance(this);
        progressBar = findViewById(R.id.loadBar);
        scheduleRecycler = findViewById(R.id.scheduleView);
        noLessonsView = findViewById(R.id.noLessonsLayout);
        scheduleAdapter = new DayAdapter(this, scheduleDays, this, false);
        scheduleAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState();
            }
        });
        scheduleRecycler.setLayoutManager(new LinearLayoutManager(this));
        scheduleRecycler.setAdapter(scheduleAdapter);
        Intent intent = getIntent();
        // Without a "teacher" extra the activity finishes before any request is made.
        if (intent.getExtras() == null || !intent.hasExtra("teacher")) {
            finish();
            return;
        }
        teacher = (Info) intent.getSerializableExtra("teacher");
        setTitle(teacher.getLabel());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(teacher.getDetail());
        }
        loadTeacher();
    }
}

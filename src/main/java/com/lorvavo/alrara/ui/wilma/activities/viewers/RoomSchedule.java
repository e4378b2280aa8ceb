/*
 * Shows one room's lessons grouped into days, for a Room passed in the "room" extra; without it
 * the activity finishes. onCreate builds a DayScheduleAdapter over the activity's own scheduleDays
 * list, plus an observer that switches to a quote-filled empty view whenever the adapter has no
 * days. loadRoom asks WilmaClient2 for the room schedule with the current profile's server and
 * cookies. onLessonsLoaded rebuilds the list, while onCredentialsError opens a retry dialog whose
 * choices reload, sign in again through startSignIn, store a new password, start authorization or
 * finish. Successful sign-in and authorization both end by calling loadRoom again.
 */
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

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.lessons.DaySchedule;
import app.lessons.DayScheduleAdapter;

import mfa.MfaDialog;

import app.model2.Lesson;
import app.model2.LoginResponse;
import app.model2.Quote;
import app.model2.Room;
import app.model2.RoomSchedule2;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthState;

import password.PasswordDialog;

import roles.RoleStore;

import app.session.SessionDialogs;

import app.sync.MigrationState;

import java.util.Comparator;

import app.chat.QuoteProvider;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import app.wilma.WilmaClient2;

public class RoomSchedule extends SignInActivity2 implements WilmaClient2.ScheduleListener, DayScheduleAdapter.DayClickListener {

    /**
     * Owned here and handed to the adapter in onCreate; onLessonsLoaded clears and refills this
     * same instance, so it must not be replaced by a new list.
     */
    private final List<DaySchedule> scheduleDays = new ArrayList<>();
    private final String logTag = getClass().getSimpleName();
    private ProgressBar progressBar;
    private RecyclerView scheduleRecycler;
    private View noLessonsView;
    private DayScheduleAdapter scheduleAdapter;
    private AccountRepository accountManager;
    /**
     * Read once from the intent; every retry, sign-in and verification path reloads this same
     * room.
     */
    private Room room;
    private WilmaClient2 wilmaClient;

    /**
     * Runs from the adapter observer after each change: with zero days the list is hidden and the
     * empty view shows a newly picked quote, otherwise the list is shown and the empty view
     * hidden.
     */
    private void updateEmptyState(DayScheduleAdapter adapter) {
        scheduleRecycler.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        noLessonsView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        if (adapter.getItemCount() == 0) {
            showQuote(noLessonsView);
        }
    }

    /**
     * The progress bar stays visible until onLessonsLoaded hides it. The request uses the server URL
     * and session of the merged current profile.
     */
    private void loadRoom(Room room) {
        // Shown before the hook so a subclass request also shows progress; the title is set only
        // on the room path.
        progressBar.setVisibility(View.VISIBLE);
        if (requestOtherWeek())
            return;
        wilmaClient.getRoomSchedule(room, RoomSchedule.this, accountManager.getMergedCurrentProfile().getWilmaServerUrl(), accountManager.getMergedCurrentProfile().getCookies());
        setTitle(room.getCaption());
    }

    /**
     * A subclass that shows another week than the room's (TeacherSchedule) asks for it here and
     * returns true; its reply ends in onLessonsLoaded or onCredentialsError as the room's does.
     */
    boolean requestOtherWeek() {
        return false;
    }

    private void startSignIn() {
        final SheetDialog sheetDialog = new SheetDialog.Builder(this).setProgressVisible(true).
                setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        sheetDialog.show();
        sheetDialog.getProgressBar().setIndeterminate(true);
        sheetDialog.setCancelable(false);
        final SchoolAccount account = accountManager.getCurrentAccount();
        // Checks the session of the account captured when sign-in began; on success the form
        // fields and roles are written, the new cookie is stored on that same account, and the
        // room loads again.
        accountManager.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookie, LoginResponse loginResponse, int totalProfiles) {
                sheetDialog.getDialog().dismiss();
                WilmaFormUtils.writeFormFields(loginResponse, accountManager, new RoleStore(RoomSchedule.this));
                accountManager.putUserData(AuthenticatorService.allKeys[5], cookie, account);
                loadRoom(room);
            }

            @Override
            public void onError(HashMap<String, String> data, int totalProfiles) {
                sheetDialog.getDialog().dismiss();
                // Login failures get a cancelable dialog: retry and a new password both restart
                // sign-in, a redirect starts authorization that ends in onAuthSuccess or
                // onAuthError, and dismissing it closes the screen.
                SessionDialogs.showCancelableRetryDialog(RoomSchedule.this, data, new SessionDialogs.DismissableSessionCallback() {

                    @Override
                    public void onRetry(View view) {
                        startSignIn();
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountManager.setPassword(password, account);
                        startSignIn();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(accountManager.getSettings(accountManager.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        // The service asks for a verification code (MFA): the load error's handling
                        // shows the code sheet, and the week loads once it is accepted.
                        onCredentialsError(data, totalProfiles);

                    }

                    @Override
                    public void onDismiss() {
                        finish();
                    }
                });
            }

            @Override
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int code) {

            }
        });
    }

    private void showQuote(View emptyState) {
        TextView quote = emptyState.findViewById(R.id.quote);
        TextView quoteWriter = emptyState.findViewById(R.id.quotewriter);
        // A random quote is picked on every call, so it can change each time the empty state
        // appears.
        Quote quoteModel = QuoteProvider.randomQuote(RoomSchedule.this);
        quote.setText(quoteModel.getText());
        quoteWriter.setText(getString(R.string.wilma_quote_maker, quoteModel.getAuthor()));
    }


    @Override
    public void onLessonsLoaded(RoomSchedule2 roomSchedule, int totalProfiles) {
        // Returns early when the activity has no window. The visibilities set here hold only for a
        // non-empty result, because notifyDataSetChanged below makes the observer check them
        // again.
        if (getWindow() == null) return;
        progressBar.setVisibility(View.GONE);
        noLessonsView.setVisibility(View.GONE);
        scheduleRecycler.setVisibility(View.VISIBLE);
        scheduleDays.clear();
        // Group the lessons by their date
        final HashMap<Date, DaySchedule> linkedHashMap = new HashMap<>();
        for (Lesson lesson : roomSchedule.getRoomLessons()) {
            if (linkedHashMap.containsKey(lesson.getDate())) {
                DaySchedule localScheduleDay = linkedHashMap.get(lesson.getDate());
                localScheduleDay.getLessons().add(lesson);
                linkedHashMap.put(lesson.getDate(), localScheduleDay);
            } else {
                List<Lesson> localLessons = new ArrayList<>();
                localLessons.add(lesson);
                DaySchedule localScheduleDay = new DaySchedule(localLessons, lesson.getDate());
                linkedHashMap.put(lesson.getDate(), localScheduleDay);
            }
        }
        // HashMap order is undefined, so the days are sorted ascending by date afterwards: lessons
        // dated D2, D1, D2 give D2:[first, third] and D1:[second], listed as D1 then D2.
        for (Date date : linkedHashMap.keySet())
            scheduleDays.add(linkedHashMap.get(date));

        Collections.sort(scheduleDays, new Comparator<DaySchedule>() {
            @Override
            public int compare(DaySchedule o1, DaySchedule o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        });
        // Fires the observer's onChanged, which runs updateEmptyState; a schedule with no lessons
        // ends in the quote view.
        scheduleAdapter.notifyDataSetChanged();
    }

    /**
     * Room lists are not used by this screen.
     */
    @Override
    public void onRoomsLoaded(List<Room> rooms, int totalProfiles) {

    }

    @Override
    public void onAuthSuccess(AuthState authState) {
        // Stores the new authorization state on the current account, then signs in again, which
        // reloads the room on success.
        accountManager.setAuthState(accountManager.getCurrentAccount(), authState);
        startSignIn();
    }

    @Override
    public void onAuthError(AuthorizationException e, final HashMap<String, String> map) {
        // runOnUiThread puts the dialog on the UI thread whichever thread delivers the callback.
        // Retry and redirect repeat authorization, while success and a new password go to
        // startSignIn.
        super.onAuthError(e, map);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionDialogs.showRetryDialog(RoomSchedule.this, map, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        startAuthorization(accountManager.getSettings(accountManager.getCurrentAccount()));
                    }

                    @Override
                    public void onSuccess() {
                        startSignIn();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountManager.setPassword(password, accountManager.getCurrentAccount());
                        startSignIn();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(accountManager.getSettings(accountManager.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {

                    }
                });
            }
        });
    }

    @Override
    public void onLessonClick(int position, Lesson lesson) {

    }

    @Override
    public void onCredentialsError(HashMap<String, String> data, int totalProfiles) {
        // Hides both the list and the empty view so only the dialog is seen; the progress bar is
        // left as it is.
        if (getWindow() == null) return;
        noLessonsView.setVisibility(View.GONE);
        scheduleRecycler.setVisibility(View.GONE);
        data.toString();
        // Retry reloads the schedule without signing in; success and a new password go through
        // startSignIn, and redirect starts authorization.
        SessionDialogs.showCancelableRetryDialog(RoomSchedule.this, data, new SessionDialogs.DismissableSessionCallback() {
            @Override
            public void onRetry(View view) {
                loadRoom(room);
            }

            @Override
            public void onSuccess() {
                startSignIn();
            }

            @Override
            public void onPasswordEntered(String password) {
                accountManager.setPassword(password, accountManager.getCurrentAccount());
                startSignIn();
            }

            @Override
            public void onRedirect() {
                startAuthorization(accountManager.getSettings(accountManager.getCurrentAccount()));
            }

            @Override
            public void onScheduleMissing() {
                // Verification-code path: cancelling acts like dismissing the dialog and finishes
                // the screen, while an accepted code reloads the room.
                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {
                        onDismiss();
                    }

                    @Override
                    public void onSuccess() {
                        loadRoom(room);
                    }
                }, accountManager.getCurrentAccount());
            }

            @Override
            public void onDismiss() {
                RoomSchedule.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before the layout is built because the adapter below needs the current user's
        // stored migration state.
        accountManager = AccountRepository.getInstance(RoomSchedule.this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_room_schedule);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        wilmaClient = WilmaClient2.getInstance(this);
        progressBar = findViewById(R.id.loadBar);
        scheduleRecycler = findViewById(R.id.scheduleView);
        // Parses the stored user value as MigrationState JSON; its shown value is passed to the
        // adapter.
        MigrationState migrationState = new Gson().fromJson(accountManager.getCurrentUserValue(6), MigrationState.class);
        noLessonsView = findViewById(R.id.noLessonsLayout);
        scheduleAdapter = new DayScheduleAdapter(this, scheduleDays, this, migrationState.getShown());
        // Registered before setAdapter, so every later notify on the schedule list keeps the list
        // and empty views in step.
        scheduleAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState(scheduleAdapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState(scheduleAdapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState(scheduleAdapter);
            }
        });
        scheduleRecycler.setLayoutManager(new LinearLayoutManager(this));
        scheduleRecycler.setAdapter(scheduleAdapter);
        Intent intent = getIntent();
        // Without a room extra the screen finishes before any request is made.
        if (intent.getExtras() != null && intent.hasExtra("room")) {
            room = (Room) getIntent().getSerializableExtra("room");
            loadRoom(room);
        } else finish();
    }
}

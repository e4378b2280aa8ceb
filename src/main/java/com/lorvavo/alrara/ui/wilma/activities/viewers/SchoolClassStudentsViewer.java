/*
 * Shows the students of the one school class passed in the launching intent, each with today's
 * absence data. onCreate wires the views and a StudentAdapter over the shared students and lessons
 * lists, then loadClassSchedule asks WilmaClient2 for the class's students. onStudentsLoaded sorts
 * them by name and, on the normal path, requests the list a second time and merges it by id before
 * refreshStudentLessons attaches absence entries. Load failures go to onError, which retries once
 * and then hands off to SessionDialogs, whose callbacks lead to signIn, a password or MFA prompt,
 * or the authorization flow, each ending in a fresh load.
 */
package com.lorvavo.alrara.ui.wilma.activities.viewers;

import account2.SchoolAccount;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.wilma.adapters.StudentAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import app.chat.QuoteProvider;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.base.SignInActivity2;

import app.model2.ChildProfile;
import app.model2.ChoiceItem;
import app.model2.LessonEvent;
import app.model2.Lesson;
import app.model2.LoginResponse;
import app.model2.Quote;

import app.session.SessionDialogs;

import app.dialog.SheetDialog;

import app.schedule2.Report;

import app.student.Student;

import app.wilma.WilmaClient2;

import app.lessons.DayScheduleAdapter;

import absence.AbsenceEntry;
import absence.AbsenceInfo;
import absence.AbsenceReason;
import absence.AbsenceRecord;

import password.PasswordDialog;

import mfa.MfaDialog;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import roles.RoleStore;

import school.School;
import app.model2.SchoolClass;

import account.AccountRepository;

/**
 * Implementing ClassListener lets loadClassSchedule pass this activity straight to loadStudents,
 * so results land in onStudentsLoaded and onError below; the DayClickListener hook is left empty.
 */
public class SchoolClassStudentsViewer extends SignInActivity2 implements WilmaClient2.ClassListener, DayScheduleAdapter.DayClickListener {
    private final String tag = getClass().getSimpleName();
    private WilmaClient2 scheduleLoader;
    private ChildProfile accountInfo;
    private ProgressBar loadingBar;
    private RecyclerView scheduleView;
    private StudentAdapter scheduleAdapter;
    private SchoolClass selectedClass;
    private View contentLayout;
    private View errorLayout;
    private View noLessonsLayout;
    private AccountRepository sessionManager;
    /**
     * Set only by onError just before its single retry; once true, later errors go straight to the
     * error screen and onStudentsLoaded skips its second student request.
     */
    private boolean authRetried = false;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Final and changed only in place (cleared, appended, sorted); onCreate hands this same list
     * to the adapter, and each change is followed by notifyDataSetChanged.
     */
    private final List<Student> students = new ArrayList<>();
    /**
     * Holds the absence reasons from the latest absence record, replaced in place in
     * refreshStudentLessons and handed to the adapter.
     */
    private final List<AbsenceReason> lessons = new ArrayList<>();

    /**
     * Puts the screen into its loading state (content shown, spinner on, list, error and empty
     * views hidden) before the request, so stale error or empty views never linger.
     */
    private void loadClassSchedule(SchoolClass selectedClass) {
        errorLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        noLessonsLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        scheduleView.setVisibility(View.GONE);
        scheduleLoader.loadStudents(this, selectedClass.getId(), accountInfo.getWilmaServerUrl(), accountInfo.getCookies());
        setTitle(selectedClass.getName());
    }

    /**
     * Re-establishes the server session for the current account behind a progress dialog, then
     * reloads the class on success; on failure the retry dialog's callbacks either loop back here
     * or leave the activity.
     */
    private void signIn() {
        SheetDialog.Builder dialogBuilder = new SheetDialog.Builder(this);
        new SheetDialog.Builder(this)
                .setTitle(getString(R.string.wilma_loginerror))
                .setDoneText(getString(R.string.wilma_tryagain));

        SheetDialog loadingDialog = dialogBuilder.setProgressVisible(true)
                .setTitle(getString(R.string.wilma_signing_in))
                .setMessage(getString(R.string.wilma_please_wait))
                .build();

        loadingDialog.show();

        loadingDialog.getProgressBar().setIndeterminate(true);
        // The progress dialog cannot be dismissed by the user; it is closed in onLoginSuccess and
        // onError.
        loadingDialog.setCancelable(false);

        SchoolAccount account = sessionManager.getCurrentAccount();

        sessionManager.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int statusCode) {
                loadingDialog.getDialog().dismiss();
                WilmaFormUtils.writeFormFields(response, sessionManager, new RoleStore(SchoolClassStudentsViewer.this));
                sessionManager.putUserData(AuthenticatorService.allKeys[5], cookies, account);

                // Re-read after the cookies are stored, since every later request takes its server
                // URL and cookies from accountInfo.
                accountInfo = sessionManager.getMergedCurrentProfile();
                scheduleAdapter.setCourse(accountInfo);
                scheduleAdapter.notifyDataSetChanged();

                loadClassSchedule(selectedClass);
            }

            @Override
            public void onError(HashMap<String, String> e, int statusCode) {
                loadingDialog.getDialog().dismiss();
                SessionDialogs.showCancelableRetryDialog(SchoolClassStudentsViewer.this, e, new SessionDialogs.DismissableSessionCallback() {
                    @Override
                    public void onRetry(View v) {
                        signIn();
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        // The new password is saved for the account before repeating signIn, so
                        // the retry uses it.
                        sessionManager.setPassword(password, account);
                        signIn();
                    }

                    @Override
                    public void onRedirect() {
                        // Starts the authorization flow; its outcome returns through onAuthSuccess
                        // or onAuthError.
                        startAuthorization(sessionManager.getSettings(sessionManager.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {
                                // Cancelling the MFA prompt closes the activity through onDismiss.
                                onDismiss();
                            }

                            @Override
                            public void onSuccess() {
                                accountInfo = sessionManager.getMergedCurrentProfile();
                                scheduleAdapter.setCourse(accountInfo);
                                scheduleAdapter.notifyDataSetChanged();

                                loadClassSchedule(selectedClass);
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
            public void onLoginStatus(String loginSession, String passwordRenewNotAllowed, int statusCode) {

            }
        });
    }

    /**
     * Fills the given layout's quote and author fields from a random quote, formatting the author
     * through the wilma_quote_maker string.
     */
    private void bindQuote(View layout) {
        TextView quote = layout.findViewById(R.id.quote);
        TextView quoteWriter = layout.findViewById(R.id.quotewriter);
        Quote q = QuoteProvider.randomQuote(this);

        quote.setText(q.getText());
        quoteWriter.setText(getString(R.string.wilma_quote_maker, q.getAuthor()));
    }

    /**
     * Runs after every adapter change through the observer set up in onCreate. With 0 items the
     * list is hidden and the empty layout shown with a new quote; with 3 items the list is shown
     * and the empty layout hidden.
     */
    private void updateEmptyState(StudentAdapter adapter) {
        int itemCount = adapter.getItemCount();

        scheduleView.setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);
        noLessonsLayout.setVisibility(itemCount == 0 ? View.VISIBLE : View.GONE);

        if (itemCount == 0) {
            bindQuote(noLessonsLayout);
        }
    }

    /**
     * Loads today's absences for the class and attaches one AbsenceEntry to each student; the
     * refresh before the request shows the current list at once, without waiting for the absence
     * data.
     */
    private void refreshStudentLessons() {
        WilmaClient2.DataCallback callback = new WilmaClient2.DataCallback() {
            @Override
            public void onAllowedCheck(List<LessonEvent> events, boolean success, int dayOfWeek) {

            }

            @Override
            public void onAbsenceRecord(AbsenceRecord result, int studentId) {
                // Indexes entries by student id; if two entries share an id, the later one wins.
                HashMap<Integer, AbsenceEntry> map = new HashMap<>();

                for (AbsenceEntry e : result.getEntries()) {
                    map.put(e.getStudentId(), e);
                }

                for (Student s : students) {
                    // Every student gets an entry: its own when the record has one for its id,
                    // otherwise a blank one with an empty list and -1 ids.
                    s.setSchool(map.containsKey(s.getId()) ? map.get(s.getId()) : new AbsenceEntry(new ArrayList<>(), new AbsenceInfo(0, false, "", false), -1, "", -1, "", -1, false));
                }

                lessons.clear();
                lessons.addAll(result.getReasons());
                scheduleAdapter.setAbsenceTypes(lessons);
                scheduleAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(HashMap<String, String> result, int statusCode) {
                for(Student s: students) {
                    // On failure every student still receives a blank entry, so the adapter sees
                    // the same shape of data as in the success case.
                    s.setSchool(new AbsenceEntry(new ArrayList<>(), new AbsenceInfo(0, false, "", false), -1, "", -1, "", -1, false));
                }
                scheduleAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReportLoaded(Report report, int studentId) {

            }

            @Override
            public void onReportRefreshed(Report report, int studentId) {

            }

            @Override
            public void onExcuseSaved(int studentId) {

            }

            @Override
            public void onChoicesLoaded(List<ChoiceItem> choices, int index) {

            }
        };

        scheduleAdapter.notifyDataSetChanged();
        scheduleLoader.loadAbsences(callback, accountInfo.getWilmaServerUrl(), accountInfo.getCookies(), selectedClass.getId(), new Date());
    }

    @Override
    public void onClassesLoaded(List<SchoolClass> classes, int role) {

    }

    /**
     * Plain String.compareTo on full names, so ordering is case-sensitive: "Zoe" sorts before
     * "adam" because upper-case letters come first.
     */
    private static int compareByName(Student a, Student b) {
        return a.getFullName().compareTo(b.getFullName());
    }

    /**
     * Replaces the list with the received students sorted by name. When authRetried is false, the
     * same class is requested again and any student whose id is not yet listed is appended; both
     * paths end in refreshStudentLessons.
     */
    @Override
    public void onStudentsLoaded(List<Student> l, int role) {
        loadingBar.setVisibility(View.GONE);
        scheduleView.setVisibility(View.VISIBLE);

        students.clear();
        students.addAll(l);
        Collections.sort(students, SchoolClassStudentsViewer::compareByName);

        if (!authRetried) {
            scheduleLoader.loadStudents(new WilmaClient2.ClassListener() {
                private static int compareStudents(Student a, Student b) {
                    return a.getFullName().compareTo(b.getFullName());
                }

                @Override
                public void onStudentsLoaded(List<Student> result, int role) {
                    // Merge by id only. For example, a first load with ids 1 and 2 and a second
                    // with ids 2 and 3 leaves ids 1, 2 and 3, with 2 kept from the first load.
                    // Each incoming student scans the whole list.
                    for (Student student : result) {
                        boolean found = false;
                        for (Student existing : students) {
                            if (student.getId() == existing.getId()) {
                                found = true;
                                break;
                            }
                        }
                        if (found)
                            continue;
                        students.add(student);
                    }

                    // Re-sorted because appended students land at the end regardless of name.
                    Collections.sort(students, (a, b) -> compareStudents(a, b));
                    scheduleAdapter.notifyDataSetChanged();

                    refreshStudentLessons();
                }

                @Override
                public void onError(HashMap<String, String> result, int role) {
                    // A failed second request keeps the first list and still goes on to load
                    // absences.
                    scheduleAdapter.notifyDataSetChanged();
                    refreshStudentLessons();
                }

                @Override
                public void onClassesLoaded(List<SchoolClass> classes, int role) {

                }

                @Override
                public void onSchoolsLoaded(List<School> schools, int role) {

                }
            }, selectedClass.getId(), accountInfo.getWilmaServerUrl(), accountInfo.getCookies());
        } else {
            scheduleAdapter.notifyDataSetChanged();
            refreshStudentLessons();
        }
    }

    @Override
    public void onSchoolsLoaded(List<School> schoolList, int role) {

    }

    /**
     * Stores the new AuthState for the current account, then signs in again so the session is
     * rebuilt with it.
     */
    @Override
    public void onAuthSuccess(AuthState state) {
        sessionManager.setAuthState(sessionManager.getCurrentAccount(), state);
        signIn();
    }

    @Override
    public void onAuthError(AuthorizationException ex, HashMap<String, String> result) {
        super.onAuthError(ex, result);

        // runOnUiThread ensures the dialog and view work run on the main thread, whichever thread
        // delivers this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionDialogs.handleSessionResult(getSupportFragmentManager(), errorLayout, result, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View v) {
                        // Both retry and redirect restart authorization here, since the failure
                        // came from that flow.
                        startAuthorization(sessionManager.getSettings(sessionManager.getCurrentAccount()));
                    }

                    @Override
                    public void onSuccess() {
                        signIn();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        sessionManager.setPassword(password, sessionManager.getCurrentAccount());
                        signIn();
                    }

                    @Override
                    public void onRedirect() {
                        startAuthorization(sessionManager.getSettings(sessionManager.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {

                    }
                });
            }
        });
    }

    /**
     * First failure with authRetried false and no valid session: set the flag, request the
     * students again and return without any error UI. Any other failure, or a second one, falls
     * through to the error screen.
     */
    @Override
    public void onError(HashMap<String, String> result, int role) {
        result.toString();
        // Retry loading once before showing the error
        if (!authRetried && !SessionDialogs.hasValidSession(this, result)) {
            authRetried = true;

            scheduleLoader.loadStudents(this, selectedClass.getId(), accountInfo.getWilmaServerUrl(), accountInfo.getCookies());
            return;
        }

        // Hides content and spinner; handleSessionResult receives errorLayout to show the error
        // and its actions.
        contentLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);

        SessionDialogs.handleSessionResult(getSupportFragmentManager(), errorLayout, result, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View v) {
                // Retry reloads directly without signing in first.
                loadClassSchedule(selectedClass);
            }

            @Override
            public void onSuccess() {
                signIn();
            }

            @Override
            public void onPasswordEntered(String password) {
                sessionManager.setPassword(password, sessionManager.getCurrentAccount());
                signIn();
            }

            @Override
            public void onRedirect() {
                startAuthorization(sessionManager.getSettings(sessionManager.getCurrentAccount()));
            }

            @Override
            public void onScheduleMissing() {
                // The listener's onCancelled does nothing here, so cancelling leaves the error
                // screen in place; in signIn's version cancelling closes the activity.
                PasswordDialog.show(getSupportFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onSuccess() {
                        // The profile is re-read before reloading so the request uses the
                        // credentials stored after MFA.
                        accountInfo = sessionManager.getMergedCurrentProfile();
                        loadClassSchedule(selectedClass);
                    }
                }, sessionManager.getCurrentAccount());
            }
        });
    }

    @Override
    public void onLessonClick(int dayOfWeek, Lesson lesson) {

    }

    /**
     * Splits the spacing so every column ends up the same width. Left and right are computed with
     * the multiply before the integer divide. With includeEdge false, spanCount 3 and spacing 30,
     * columns 0, 1 and 2 get left/right of 0/20, 10/10 and 20/0. With includeEdge true they get
     * 30/10, 20/20 and 10/30.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // With outer edges, only the first row gets top spacing and every item gets bottom
                // spacing; without them, only rows after the first get top spacing. This keeps
                // gaps between rows at exactly one spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Wires views, the adapter and the refresh action, then starts loading the class taken from
     * the intent; without a "class" extra the activity finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = AccountRepository.getInstance(this);
        // The theme is applied before setContentView so the inflated layout uses it.
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_class_students);

        Toolbar appToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(appToolbar);

        appToolbar.setNavigationIcon(R.drawable.ic_close);
        appToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scheduleLoader = WilmaClient2.getInstance(this);
        accountInfo = sessionManager.getMergedCurrentProfile();

        loadingBar = findViewById(R.id.loadBar);
        contentLayout = findViewById(R.id.content);
        scheduleView = findViewById(R.id.scheduleView);
        noLessonsLayout = findViewById(R.id.noLessonsLayout);
        errorLayout = findViewById(R.id.errorLayout);

        swipeRefresh = findViewById(R.id.swipeRefresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadClassSchedule(selectedClass);
                // The pull indicator is stopped immediately; the load's progress is shown by the
                // loading bar that loadClassSchedule turns on.
                swipeRefresh.setRefreshing(false);
            }
        });

        // Created after accountInfo is read because the adapter takes the profile; it shares the
        // students and lessons lists with this activity.
        scheduleAdapter = new StudentAdapter(this, students, accountInfo, lessons);
        // Every change notification, including notifyDataSetChanged, runs updateEmptyState so the
        // list and empty views stay in sync.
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

        scheduleView.setLayoutManager(new GridLayoutManager(this, 1));
        // A single column with spacing 30 and outer edges gives each card 30 on the left, right
        // and bottom, plus 30 on top for the first card.
        scheduleView.addItemDecoration(new GridSpacingItemDecoration(1, 30, true));
        scheduleView.setAdapter(scheduleAdapter);


        Intent incomingIntent = getIntent();
        if (incomingIntent.getExtras() != null) {
            if (incomingIntent.hasExtra("class")) {
                // The extra is read as a Serializable SchoolClass; selectedClass is set before the
                // load because later callbacks reuse it.
                SchoolClass clazz = (SchoolClass) incomingIntent.getSerializableExtra("class");
                selectedClass = clazz;
                loadClassSchedule(clazz);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}

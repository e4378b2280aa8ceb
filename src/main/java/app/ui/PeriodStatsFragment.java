/*
 * Shows grade statistics for a signed-in account. onViewCreated wires the views and term adapter
 * and requests exams, and this fragment receives the result through onExamsLoaded or
 * deliverResult. A load fills the term list and allExams, then builds a subject spinner for the
 * current term. Each subject or term selection regroups graded exams by course, refills
 * filteredExams for the frequency dialog and swaps a chart child fragment. Session failures route
 * through SessionDialogs callbacks, which either reload exams or call signIn; signIn checks the
 * session, stores form fields and cookies, rereads the profile and loads exams again.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentTransaction;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;

import account2.SchoolAccount;

import app.chat.WilmaFormUtils;

import app.dialog.AppUtils;
import app.dialog.SheetDialog;

import app.frequency.FrequencyDialog;

import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.DateRange;
import app.model2.Exam;
import app.model2.LoginResponse;

import app.session.SessionDialogs;

import app.ui.spinners.CourseSpinnerAdapter;
import app.ui.spinners.TermSpinnerAdapter;

import app.util.TermUtils;

import app.wilma.WilmaClient2;

import copier.CustomerCopier;

import com.google.gson.Gson;

import grades.chart.CourseChartFragment;
import grades.chart.CoursesChartFragment;

import mfa.MfaDialog;

import net.openid.appauth.AuthState;

import net.openid.appauth.AuthorizationException;

import password.PasswordDialog;

import roles.RoleStore;

import wilma.ui.signin.OidcSignInFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class PeriodStatsFragment extends OidcSignInFragment implements WilmaClient2.ErrorReporter {
    private WilmaClient2 service;
    AccountRepository accountStore;
    ChildProfile currentAccount;
    private View loadingView;
    private View content;
    private View errorLayout;
    private Spinner termsSpinner;
    /**
     * Every exam from the most recent load; it is cleared and refilled in onExamsLoaded and is the
     * source for all course grouping.
     */
    private final List<Exam> allExams = new ArrayList<>();
    /**
     * Graded exams of whatever selection is currently charted; showExamsDialog reads it, so it
     * must be refilled on each selection.
     */
    private final List<Exam> filteredExams = new ArrayList<>();
    private TermSpinnerAdapter termAdapter;
    private Spinner subjectSpinner;
    private boolean fullscreen;
    private final String tag = this.getClass().getSimpleName();

    /**
     * Collects every graded exam across the given courses, including the placeholder entry at
     * index 0, then replaces the stats container; adding to the back stack means each selection
     * pushes a new entry.
     */
    private void showAllSubjectsStats(List<Course> courses) {
        filteredExams.clear();
        for (Course course : courses) {
            for (Exam exam : course.getExams()) {
                if (exam.getGrade() != null)
                    filteredExams.add(exam);
            }
        }
        CoursesChartFragment coursesChartFragment = new CoursesChartFragment();
        coursesChartFragment.setCourses(courses);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.stats, coursesChartFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Same as the all-subjects path but limited to one course's graded exams and a single-course
     * chart.
     */
    private void showSubjectStats(Course course) {
        filteredExams.clear();
        for (Exam exam : course.getExams()) {
            if (exam.getGrade() != null)
                filteredExams.add(exam);
        }
        CourseChartFragment courseChartFragment = new CourseChartFragment();
        courseChartFragment.setCourse(course);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.stats, courseChartFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * This fragment is passed as the listener, so results come back through its onExamsLoaded or
     * deliverResult overrides.
     */
    final void requestExams() {
        service.loadExams(this, currentAccount.getWilmaServerUrl(), currentAccount.getCookies(), currentAccount.toFormRole());
    }

    /**
     * Returns the first term whose start is strictly before now and whose end is strictly after
     * now; terms missing either bound are skipped, and null is returned when none match.
     */
    private DateRange findCurrentTerm(List<DateRange> terms) {
        DateRange currentTerm = null;
        for (DateRange dateRange : terms) {
            if (dateRange.getEndDate() != null && dateRange.getStartDate() != null) {
                new StringBuilder().append("Term: ").append(dateRange.getName());
                new StringBuilder().append("Current over term start: ").append(new Date().after(dateRange.getStartDate()));
                new StringBuilder().append("Current before term end: ").append(new Date().before(dateRange.getEndDate()));
                if (new Date().after(dateRange.getStartDate()) && new Date().before(dateRange.getEndDate())) {
                    currentTerm = dateRange;
                    break;
                }
            }
        }
        return currentTerm;
    }

    /**
     * Groups graded exams inside the current term by course name, keeping first-seen order through
     * the LinkedHashMap. The first qualifying exam of a course puts an entry holding the result of
     * CustomerCopier.copy; later ones append to that entry. Example: math exams A (graded, in
     * term), B (ungraded) and C (graded, in term) give one math course holding A and C. When no
     * term is current, isDateInTerm returns false for every exam, so the list comes back empty.
     */
    private List<Course> buildCurrentTermSubjects() {
        LinkedHashMap<String, Course> courseHashMap = new LinkedHashMap<>();
        DateRange currentTerm = findCurrentTerm(termAdapter.getTerms());
        for (Exam exam : allExams) {
            if (exam.getCourse() != null) {
                Course append;
                String key;
                // Reaching the inner branch means the course is new, the exam is ungraded or it is
                // outside the term; only a graded in-term exam can pass here, and that implies its
                // course is not yet a key.
                if (!courseHashMap.containsKey(exam.getCourse().getCourseName()) || exam.getGrade() == null || !isDateInTerm(exam.getDate(),
                                                                                                                            currentTerm)) {
                    if (exam.getGrade() != null && isDateInTerm(exam.getDate(), currentTerm)) {
                        append = CustomerCopier.copy(exam.getCourse());
                        append.getExams().add(exam);
                        key = append.getCourseName();
                    } else
                        continue;
                } else {
                    append = courseHashMap.get(exam.getCourse().getCourseName());
                    append.getExams().add(exam);
                    key = exam.getCourse().getCourseName();
                }
                courseHashMap.put(key, append);
            }
        }
        return new ArrayList<>(courseHashMap.values());
    }

    /**
     * Same grouping as the current-term version, but filtered by the term the caller picked.
     */
    private List<Course> buildTermSubjects(DateRange term) {
        LinkedHashMap<String, Course> courseHashMap = new LinkedHashMap<>();
        for (Exam exam : allExams) {
            if (exam.getCourse() != null) {
                Course append;
                String key;
                if (!courseHashMap.containsKey(exam.getCourse().getCourseName()) || exam.getGrade() == null || !isDateInTerm(exam.getDate(), term)) {
                    if (exam.getGrade() != null && isDateInTerm(exam.getDate(), term)) {
                        append = CustomerCopier.copy(exam.getCourse());
                        append.getExams().add(exam);
                        key = append.getCourseName();
                    } else
                        continue;
                } else {
                    append = courseHashMap.get(exam.getCourse().getCourseName());
                    append.getExams().add(exam);
                    key = exam.getCourse().getCourseName();
                }
                courseHashMap.put(key, append);
            }
        }
        return new ArrayList<>(courseHashMap.values());
    }

    private CourseSpinnerAdapter createSubjectAdapter(List<Course> courses) {
        CourseSpinnerAdapter courseSpinnerAdapter = new CourseSpinnerAdapter(getContext());
        courseSpinnerAdapter.addAll(courses);
        return courseSpinnerAdapter;
    }

    /**
     * Both endpoints count as inside because only strictly before start or strictly after end are
     * rejected. Any exception, such as from a null date or null term, yields false.
     */
    private boolean isDateInTerm(Date date, DateRange term) {
        try {
            if (term.getEndDate() == null || term.getStartDate() == null) {
                return false;
            }
            if (date.before(term.getStartDate()) || date.after(term.getEndDate())) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * Skipped when detached, since getString and the adapter need a context.
     */
    private void setupSubjectSpinner() {
        if (getContext() == null)
            return;
        List<Course> courses = buildCurrentTermSubjects();
        // Index 0 is an all-subjects placeholder with id -1, so real courses start at index 1.
        courses.add(0, new Course(getString(R.string.all_subjects), -1));
        subjectSpinner.setAdapter(createSubjectAdapter(courses));
        // Preselects the first real course when at least one exists; with only the placeholder,
        // index 0 is selected.
        subjectSpinner.setSelection(courses.size() < 2 ? 0 : 1);
        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    showAllSubjectsStats(courses);
                } else
                    PeriodStatsFragment.this.showSubjectStats(courses.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Builds the all-subjects chart right away, regardless of the preselected index.
        showAllSubjectsStats(courses);
    }

    /**
     * Called from the term spinner; it rebuilds the subject list from allExams for the chosen
     * term, with the same placeholder and selection rules as the current-term setup.
     */
    private void setupSubjectSpinnerForTerm(DateRange dateRange) {
        if (getContext() == null)
            return;
        List<Course> courses = buildTermSubjects(dateRange);
        courses.add(0, new Course(getString(R.string.all_subjects), -1));
        subjectSpinner.setAdapter(createSubjectAdapter(courses));
        subjectSpinner.setSelection(courses.size() < 2 ? 0 : 1);
        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    showAllSubjectsStats(courses);
                } else
                    PeriodStatsFragment.this.showSubjectStats(courses.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        showAllSubjectsStats(courses);
    }

    public static PeriodStatsFragment newInstance() {
        return new PeriodStatsFragment();
    }

    /**
     * Needs an attached activity; when nothing is charted it shows a 2500 ms snackbar instead of
     * the dialog.
     */
    private void showExamsDialog() {
        if (getActivity() == null)
            return;
        if (filteredExams.isEmpty()) {
            AppUtils.showSnackbar(getView(), getString(R.string.no_exams_stats), 2500);
            return;
        }
        FrequencyDialog.createDialog(getContext(), filteredExams).show();
    }

    /**
     * Shows a blocking progress sheet while the current account's session is checked.
     */
    final void signIn() {
        SheetDialog.Builder dialogBuilder = new SheetDialog.Builder(getActivity());
        new SheetDialog.Builder(getActivity()).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        // This progress sheet cannot be cancelled, and onLoginSuccess or onError dismisses it.
        final SheetDialog dialog = dialogBuilder.setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);
        accountStore.checkSession(accountStore.getCurrentAccount(), new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse response, int code) {
                // Form fields and the cookies are stored before the merged profile is reread. Exams
                // then load with that profile.
                WilmaFormUtils.writeFormFields(response, accountStore, new RoleStore(getContext()));
                dialog.getDialog().dismiss();
                accountStore.putUserData(AuthenticatorService.allKeys[5], cookies, accountStore.getCurrentAccount());
                currentAccount = accountStore.getMergedCurrentProfile();
                showContent();
                requestExams();
            }

            @Override
            public void onError(HashMap<String, String> cookies, int increaseType) {
                dialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(getActivity(), cookies, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        signIn();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String newPassword) {
                        accountStore.setPassword(newPassword, accountStore.getCurrentAccount());
                        signIn();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(accountStore.getSettings(accountStore.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {

                    }
                });
            }

            @Override
            public void onLoginStatus(String status, String detail, int code) {

            }
        });
    }

    final void showContent() {
        errorLayout.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    /**
     * Flips the flag, swaps the menu icon and hides both spinners while fullscreen, showing them
     * again when it is turned off.
     */
    private void toggleFullscreen(MenuItem menuItem) {
        fullscreen = !fullscreen;
        menuItem.setIcon(fullscreen ? R.drawable.ic_fullscreen_exit_black_24dp : R.drawable.ic_fullscreen_black_24dp);
        subjectSpinner.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        termsSpinner.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
    }

    @Override
    public void deliverResult(HashMap<String, String> cookies, int errorCode) {
        if (getActivity() == null)
            return;
        new Gson().toJson(cookies);
        loadingView.setVisibility(View.GONE);
        content.setVisibility(View.GONE);
        SessionDialogs.handleSessionResult(getChildFragmentManager(), errorLayout, cookies, new PeriodStatsRetryCallback(this));
    }

    @Override
    public void onExamsLoaded(List<Exam> exams, List<DateRange> dates, int info) {
        loadingView.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        new StringBuilder().append("Terms Length UI: ").append(dates.size());
        termAdapter.addAll(TermUtils.groupByTerm(getContext(), dates));
        allExams.clear();
        allExams.addAll(exams);
        termAdapter.notifyDataSetChanged();
        setupSubjectSpinner();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.stats_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        View inflated = layoutInflater.inflate(R.layout.fragment_periodstat, viewGroup, false);
        ((ViewGroup) inflated.findViewById(R.id.stat_root)).getLayoutTransition().setAnimateParentHierarchy(false);
        return inflated;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.fullscreenstats)
            toggleFullscreen(menuItem);
        else if (menuItem.getItemId() == R.id.freqview)
            showExamsDialog();
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        service = WilmaClient2.getInstance(getContext());
        accountStore = AccountRepository.getInstance(getContext());
        currentAccount = accountStore.getMergedCurrentProfile();
        content = view.findViewById(R.id.content);
        errorLayout = view.findViewById(R.id.errorLayout);
        termsSpinner = view.findViewById(R.id.termsSpinner);
        loadingView = view.findViewById(R.id.loading);
        subjectSpinner = view.findViewById(R.id.classSpinner);
        termAdapter = new TermSpinnerAdapter(getContext());
        termsSpinner.setAdapter(termAdapter);
        termsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Items in the term adapter are DateRange, so each term choice rebuilds the
                // subject spinner for that range.
                setupSubjectSpinnerForTerm((DateRange) termAdapter.getItem(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        requestExams();
    }

    @Override
    public void onTokensReady(AuthState authState) {
        accountStore.setAuthState(accountStore.getCurrentAccount(), authState);
        signIn();
    }

    @Override
    public void showAuthError(AuthorizationException ex, HashMap<String, String> cookies) {
        super.showAuthError(ex, cookies);
        SchoolAccount schoolAccount = accountStore.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), cookies, new PeriodStatsLoginCallback(this, schoolAccount));
    }

    /**
     * Retry callback after an authorization error, bound to the account captured at that time.
     * onRetry and onRedirect both start the redirect sign-in, onSuccess and onPasswordEntered call
     * signIn, and onScheduleMissing opens a password dialog.
     */
    static class PeriodStatsLoginCallback implements SessionDialogs.SessionCallback {
        final PeriodStatsFragment fragment;
        final SchoolAccount account;

        PeriodStatsLoginCallback(PeriodStatsFragment fragment, SchoolAccount account) {
            this.fragment = fragment;
            this.account = account;
        }

        @Override
        public void onRetry(View view) {
            this.fragment.startSignIn(this.fragment.accountStore.getSettings(this.account));
        }

        @Override
        public void onSuccess() {
            this.fragment.signIn();
        }

        @Override
        public void onPasswordEntered(String password) {
            this.fragment.accountStore.setPassword(password, this.account);
            this.fragment.signIn();
        }

        @Override
        public void onRedirect() {
            this.fragment.startSignIn(this.fragment.accountStore.getSettings(this.account));
        }

        @Override
        public void onScheduleMissing() {
            PasswordDialog.show(this.fragment.getChildFragmentManager(), new PeriodStatsSessionRefreshCallback(this), this.fragment.accountStore.getCurrentAccount());
        }

        /**
         * When the password dialog succeeds, the profile is rebuilt from the captured account and
         * the redirect sign-in is started again via onRetry with no view.
         */
        static class PeriodStatsSessionRefreshCallback implements MfaDialog.DialogListener {
            final PeriodStatsLoginCallback callback;

            PeriodStatsSessionRefreshCallback(PeriodStatsLoginCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onSuccess() {
                this.callback.fragment.currentAccount = this.callback.fragment.accountStore.buildProfile(this.callback.account);
                this.callback.onRetry(null);
            }
        }
    }

    /**
     * Retry callback for load failures: onRetry only shows content and reloads exams without
     * signing in, onSuccess and onPasswordEntered call signIn, and onRedirect does nothing.
     */
    static class PeriodStatsRetryCallback implements SessionDialogs.SessionCallback {
        final PeriodStatsFragment fragment;

        PeriodStatsRetryCallback(PeriodStatsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onRetry(View view) {
            this.fragment.showContent();
            this.fragment.requestExams();
        }

        @Override
        public void onSuccess() {
            this.fragment.signIn();
        }

        @Override
        public void onPasswordEntered(String password) {
            this.fragment.accountStore.setPassword(password, this.fragment.accountStore.getCurrentAccount());
            this.fragment.signIn();
        }

        @Override
        public void onRedirect() {
        }

        @Override
        public void onScheduleMissing() {
            PasswordDialog.show(this.fragment.getChildFragmentManager(), new PeriodStatsRetryRefreshCallback(this), this.fragment.accountStore.getCurrentAccount());
        }

        /**
         * When the password dialog succeeds, the merged profile is reread and exams are reloaded
         * through onRetry.
         */
        static class PeriodStatsRetryRefreshCallback implements MfaDialog.DialogListener {
            final PeriodStatsRetryCallback callback;

            PeriodStatsRetryRefreshCallback(PeriodStatsRetryCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onSuccess() {
                this.callback.fragment.currentAccount = this.callback.fragment.accountStore.getMergedCurrentProfile();
                this.callback.onRetry(null);
            }
        }
    }
}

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

import app.wilma.WilmaClient2;

import copier.CustomerCopier;

import grades.chart.CourseChartFragment;
import grades.chart.CoursesChartFragment;

import mfa.MfaDialog;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import password.PasswordDialog;

import roles.RoleStore;

import wilma.ui.signin.OidcSignInFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The all statistics tab: grade charts of every graded exam loaded, whatever its term, all
 * subjects together or one subject.
 */
public class ProfileFragment extends OidcSignInFragment implements WilmaClient2.ErrorReporter {
    private WilmaClient2 service;
    AccountRepository accountStore;
    ChildProfile currentAccount;
    private View loadingView;
    private View content;
    private View errorLayout;
    private Spinner subjectSpinner;
    private final List<Exam> allExams = new ArrayList<>();
    /** The graded exams of the chart shown last; they feed the frequency dialog. */
    private final List<Exam> filteredExams = new ArrayList<>();
    private boolean fullscreen;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    /**
     * Groups all graded exams by course name, in the order each course first appears. Each entry
     * is a copy of the exam's course holding only its graded exams.
     */
    private List<Course> buildAllSubjects() {
        LinkedHashMap<String, Course> courseHashMap = new LinkedHashMap<>();
        for (Exam exam : allExams) {
            if (exam.getCourse() == null || exam.getGrade() == null || exam.getDate() == null)
                continue;
            Course course = courseHashMap.get(exam.getCourse().getCourseName());
            if (course == null) {
                course = CustomerCopier.copy(exam.getCourse());
                course.getExams().clear();
                courseHashMap.put(exam.getCourse().getCourseName(), course);
            }
            course.getExams().add(exam);
        }
        return new ArrayList<>(courseHashMap.values());
    }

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
        fragmentTransaction.commit();
    }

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
        fragmentTransaction.commit();
    }

    /**
     * Fills the subject spinner: index 0 is the all-subjects entry (id -1) and shows
     * the combined chart, index i shows courses.get(i) alone.
     */
    private void setupSubjectSpinner() {
        if (getContext() == null)
            return;
        List<Course> courses = buildAllSubjects();
        List<Course> subjects = new ArrayList<>(courses);
        subjects.add(0, new Course(getString(R.string.all_subjects), -1));
        CourseSpinnerAdapter courseSpinnerAdapter = new CourseSpinnerAdapter(getContext());
        courseSpinnerAdapter.addAll(subjects);
        subjectSpinner.setAdapter(courseSpinnerAdapter);
        subjectSpinner.setSelection(0);
        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    showAllSubjectsStats(courses);
                } else
                    showSubjectStats(subjects.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        showAllSubjectsStats(courses);
    }

    /** Needs currentAccount; the result comes back to this fragment as the reporter. */
    final void requestExams() {
        loadingView.setVisibility(View.VISIBLE);
        service.loadExams(this, currentAccount.getWilmaServerUrl(), currentAccount.getCookies(), currentAccount.toFormRole());
    }

    final void showContent() {
        errorLayout.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    private void showExamsDialog() {
        if (getActivity() == null)
            return;
        if (filteredExams.isEmpty()) {
            AppUtils.showSnackbar(getView(), getString(R.string.no_exams_stats), 2500);
            return;
        }
        FrequencyDialog.createDialog(getContext(), filteredExams).show();
    }

    private void toggleFullscreen(MenuItem menuItem) {
        fullscreen = !fullscreen;
        menuItem.setIcon(fullscreen ? R.drawable.ic_fullscreen_exit_black_24dp : R.drawable.ic_fullscreen_black_24dp);
        subjectSpinner.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks the current account's session again (after the session dialogs report success or a
     * new password), stores the new session and reloads the exams. Only its own result dismisses
     * the progress sheet.
     */
    void onLoginSuccess() {
        if (getActivity() == null)
            return;
        final SheetDialog dialog = new SheetDialog.Builder(getActivity()).setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        dialog.show();
        dialog.getProgressBar().setIndeterminate(true);
        dialog.setCancelable(false);
        final SchoolAccount account = accountStore.getCurrentAccount();
        accountStore.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String uid, LoginResponse response, int info) {
                dialog.getDialog().dismiss();
                WilmaFormUtils.writeFormFields(response, accountStore, new RoleStore(getContext()));
                accountStore.putUserData(AuthenticatorService.allKeys[5], uid, account);
                currentAccount = accountStore.getMergedCurrentProfile();
                showContent();
                requestExams();
            }

            @Override
            public void onError(HashMap<String, String> cookies, int increaseType) {
                dialog.getDialog().dismiss();
                SessionDialogs.showRetryDialog(requireActivity(), cookies, new ProfileCallback(ProfileFragment.this, account));
            }

            @Override
            public void onLoginStatus(String str, String str2, int i) {
            }
        });
    }

    @Override
    public void deliverResult(HashMap<String, String> cookies, int errorCode) {
        if (getActivity() == null)
            return;
        loadingView.setVisibility(View.GONE);
        content.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        SessionDialogs.handleSessionResult(getChildFragmentManager(), errorLayout, cookies, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                showContent();
                requestExams();
            }

            @Override
            public void onSuccess() {
                onLoginSuccess();
            }

            @Override
            public void onPasswordEntered(String password) {
                accountStore.setPassword2(password, accountStore.getCurrentAccount());
                onLoginSuccess();
            }

            @Override
            public void onRedirect() {
                startSignIn(accountStore.getSettings(accountStore.getCurrentAccount()));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onSuccess() {
                        currentAccount = accountStore.getMergedCurrentProfile();
                        showContent();
                        requestExams();
                    }
                }, accountStore.getCurrentAccount());
            }
        });
    }

    /** Replaces the loaded exams and redraws the charts from them. */
    @Override
    public void onExamsLoaded(List<Exam> exams, List<DateRange> dates, int info) {
        if (getView() == null)
            return;
        loadingView.setVisibility(View.GONE);
        showContent();
        allExams.clear();
        allExams.addAll(exams);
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.fullscreenstats) {
            toggleFullscreen(menuItem);
            return true;
        } else if (menuItem.getItemId() == R.id.freqview) {
            showExamsDialog();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /** The period statistics layout; there is no term to pick here, so its term spinner is hidden. */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        View inflated = layoutInflater.inflate(R.layout.fragment_periodstat, viewGroup, false);
        ((ViewGroup) inflated.findViewById(R.id.stat_root)).getLayoutTransition().setAnimateParentHierarchy(false);
        return inflated;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        service = WilmaClient2.getInstance(getContext());
        accountStore = AccountRepository.getInstance(getContext());
        currentAccount = accountStore.getMergedCurrentProfile();
        content = view.findViewById(R.id.content);
        errorLayout = view.findViewById(R.id.errorLayout);
        loadingView = view.findViewById(R.id.loading);
        view.findViewById(R.id.termsSpinner).setVisibility(View.GONE);
        subjectSpinner = view.findViewById(R.id.classSpinner);
        requestExams();
    }

    @Override
    public void onTokensReady(AuthState authState) {
        accountStore.setAuthState(accountStore.getCurrentAccount(), authState);
        onLoginSuccess();
    }

    @Override
    public void showAuthError(AuthorizationException ex, HashMap<String, String> cookies) {
        super.showAuthError(ex, cookies);
        SchoolAccount schoolAccount = accountStore.getCurrentAccount();
        SessionDialogs.showRetryDialog(requireActivity(), cookies, new ProfileCallback(this, schoolAccount));
    }

    /**
     * Session callback for the profile screen. It is bound to one account, and that account's stored
     * settings restart sign-in.
     */
    static class ProfileCallback implements SessionDialogs.SessionCallback {
        final ProfileFragment this$0;
        final SchoolAccount account;

        ProfileCallback(ProfileFragment fragment, SchoolAccount account) {
            this.this$0 = fragment;
            this.account = account;
        }

        @Override
        public void onRetry(View view) {
            // Retry and redirect both restart sign-in from the bound account's settings.
            this.this$0.startSignIn(this.this$0.accountStore.getSettings(this.account));
        }

        @Override
        public void onSuccess() {
            this.this$0.onLoginSuccess();
        }

        @Override
        public void onPasswordEntered(String password) {
            // Saves the password for the bound account before success is reported.
            this.this$0.accountStore.setPassword2(password, this.account);
            this.this$0.onLoginSuccess();
        }

        @Override
        public void onRedirect() {
            this.this$0.startSignIn(this.this$0.accountStore.getSettings(this.account));
        }

        @Override
        public void onScheduleMissing() {
            // Opens the password dialog for the store's current account. Its success rebuilds the
            // profile and retries.
            PasswordDialog.show(this.this$0.getChildFragmentManager(), new ProfileRefreshCallback(this), this.this$0.accountStore.getCurrentAccount());
        }

        static class ProfileRefreshCallback implements MfaDialog.DialogListener {
            final ProfileCallback this$1;

            ProfileRefreshCallback(ProfileCallback callback) {
                this.this$1 = callback;
            }

            @Override
            public void onCancelled() {
            }

            /**
             * Rebuilds the fragment's profile from the bound account, then retries sign-in. Cancelling
             * does nothing.
             */
            @Override
            public void onSuccess() {
                this.this$1.this$0.currentAccount = this.this$1.this$0.accountStore.buildProfile(this.this$1.account);
                this.this$1.onRetry(null);
            }
        }
    }
}

package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;

import account2.SchoolAccount;

import app.chat.WilmaFormUtils;

import app.dialog.SheetDialog;

import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.DateRange;
import app.model2.Exam;
import app.model2.LoginResponse;

import app.session.SessionDialogs;

import app.ui.spinners.TermSpinnerAdapter;

import app.util.TermUtils;

import app.wilma.WilmaClient2;

import copier.CustomerCopier;

import mfa.MfaDialog;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import password.PasswordDialog;

import roles.RoleStore;

import wilma.ui.signin.OidcSignInFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The forecast tab: for each course of the picked term, the grade its report card would get from
 * the term's exam grades so far (their average rounded to a whole grade 4-10), and the average of
 * those forecasts. The current term is picked first.
 */
public class CredentialsFragment extends OidcSignInFragment implements WilmaClient2.ErrorReporter {
    private WilmaClient2 service;
    AccountRepository accountStore;
    ChildProfile currentAccount;
    private View loadingView;
    private View content;
    private View errorLayout;
    private Spinner termsSpinner;
    private TermSpinnerAdapter termAdapter;
    private TextView averageView;
    private TextView emptyView;
    private ArrayAdapter<Course> forecastAdapter;
    private final List<Exam> allExams = new ArrayList<>();

    public static CredentialsFragment newInstance() {
        return new CredentialsFragment();
    }

    /**
     * The numeric value of a grade as the grade charts read it: a whole grade 4-10 with at most one
     * modifier ("8+" 8.25, "8-" 7.75, "7½" 7.5) or a decimal grade ("8.5", "8,5"). Pass/fail and
     * "/" grades and anything out of range give null.
     */
    static Double gradeValue(String grade) {
        if (grade == null || grade.trim().isEmpty() || grade.contains("/"))
            return null;
        String text = grade.trim();
        try {
            if (text.matches("\\d+[.,]\\d+")) {
                double value = Double.parseDouble(text.replace(',', '.'));
                return value >= 4 && value <= 10.25 ? value : null;
            }
            String digits = text.replaceAll("[^0-9]", "");
            if (digits.isEmpty())
                return null;
            double value = Integer.parseInt(digits);
            if (value < 4 || value > 10)
                return null;
            String modifier = text.replaceAll("[^+\\-½]", "");
            if (modifier.equals("+"))
                value += 0.25;
            else if (modifier.equals("-"))
                value -= 0.25;
            else if (modifier.equals("½"))
                value += 0.5;
            return value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The mean of the course's numeric grades, or null when it has none. */
    static Double courseAverage(Course course) {
        List<Double> values = new ArrayList<>();
        for (Exam exam : course.getExams()) {
            Double value = gradeValue(exam.getGrade());
            if (value != null)
                values.add(value);
        }
        return values.isEmpty() ? null : TermUtils.average(values);
    }

    /** The report-card grade of an average: rounded half up to a whole grade, kept within 4-10. */
    static int forecastGrade(double average) {
        return (int) Math.max(4, Math.min(10, Math.floor(average + 0.5)));
    }

    /** Both bounds are inclusive; a term missing a bound or a missing date counts as outside. */
    private static boolean isDateInTerm(Date date, DateRange term) {
        if (date == null || term == null || term.getStartDate() == null || term.getEndDate() == null)
            return false;
        return !date.before(term.getStartDate()) && !date.after(term.getEndDate());
    }

    /**
     * The term's courses that have at least one numeric grade, each a copy of the exam's course
     * holding only the term's graded exams, in the order each course first appears. A null term
     * takes every graded exam.
     */
    private List<Course> buildTermCourses(DateRange term) {
        LinkedHashMap<String, Course> courseHashMap = new LinkedHashMap<>();
        for (Exam exam : allExams) {
            if (exam.getCourse() == null || gradeValue(exam.getGrade()) == null)
                continue;
            if (term != null && !isDateInTerm(exam.getDate(), term))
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

    /** Fills the forecast list and the average of the forecasts for the term. */
    private void showForecast(DateRange term) {
        if (getContext() == null)
            return;
        List<Course> courses = buildTermCourses(term);
        forecastAdapter.clear();
        forecastAdapter.addAll(courses);
        forecastAdapter.notifyDataSetChanged();
        emptyView.setVisibility(courses.isEmpty() ? View.VISIBLE : View.GONE);
        averageView.setVisibility(courses.isEmpty() ? View.GONE : View.VISIBLE);
        if (!courses.isEmpty()) {
            List<Double> forecasts = new ArrayList<>();
            for (Course course : courses)
                forecasts.add((double) forecastGrade(courseAverage(course)));
            averageView.setText(getString(R.string.forecast_average, new DecimalFormat("0.00").format(TermUtils.average(forecasts))));
        }
    }

    /** The term containing now, else the latest term that has started, else the first term. */
    private int currentTermIndex(List<DateRange> terms) {
        Date now = new Date();
        int started = -1;
        for (int i = 0; i < terms.size(); i++) {
            DateRange term = terms.get(i);
            if (isDateInTerm(now, term))
                return i;
            if (term.getStartDate() != null && term.getStartDate().before(now)
                    && (started == -1 || term.getStartDate().after(terms.get(started).getStartDate())))
                started = i;
        }
        return started == -1 ? 0 : started;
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
                SessionDialogs.showRetryDialog(requireActivity(), cookies, new LoginCallback(CredentialsFragment.this, account));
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

    /**
     * Replaces the loaded exams and the terms, then picks the current term; its selection
     * listener draws that term's forecast. Without terms every graded exam counts.
     */
    @Override
    public void onExamsLoaded(List<Exam> exams, List<DateRange> dates, int info) {
        if (getView() == null)
            return;
        loadingView.setVisibility(View.GONE);
        showContent();
        allExams.clear();
        allExams.addAll(exams);
        List<DateRange> terms = TermUtils.groupByTerm(getContext(), dates);
        termAdapter.clear();
        termAdapter.addAll(terms);
        termAdapter.notifyDataSetChanged();
        termsSpinner.setVisibility(terms.isEmpty() ? View.GONE : View.VISIBLE);
        if (terms.isEmpty()) {
            showForecast(null);
        } else {
            int index = currentTermIndex(terms);
            termsSpinner.setSelection(index);
            showForecast(terms.get(index));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        return layoutInflater.inflate(R.layout.fragment_credentials, viewGroup, false);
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
        averageView = view.findViewById(R.id.forecastAverage);
        emptyView = view.findViewById(R.id.forecastEmpty);
        termsSpinner = view.findViewById(R.id.termsSpinner);
        termAdapter = new TermSpinnerAdapter(getContext());
        termsSpinner.setAdapter(termAdapter);
        termsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                showForecast(termAdapter.getItem(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        forecastAdapter = new ForecastAdapter(getContext());
        ((ListView) view.findViewById(R.id.forecastList)).setAdapter(forecastAdapter);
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
        SessionDialogs.showRetryDialog(requireActivity(), cookies, new LoginCallback(this, schoolAccount));
    }

    /**
     * One row per course: its name with the forecast grade, then its grades as written and their
     * average.
     */
    static class ForecastAdapter extends ArrayAdapter<Course> {
        ForecastAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            Course course = getItem(position);
            Double average = courseAverage(course);
            List<String> grades = new ArrayList<>();
            for (Exam exam : course.getExams())
                grades.add(exam.getGrade());
            ((TextView) view.findViewById(android.R.id.text1)).setText(getContext().getString(R.string.forecast_course,
                    course.getCourseName(), forecastGrade(average)));
            ((TextView) view.findViewById(android.R.id.text2)).setText(getContext().getString(R.string.forecast_grades,
                    android.text.TextUtils.join(", ", grades), new DecimalFormat("0.00").format(average)));
            return view;
        }
    }

    /**
     * Session callback for the credentials screen. It is bound to one account, and that account's
     * stored settings restart sign-in.
     */
    static class LoginCallback implements SessionDialogs.SessionCallback {
        final CredentialsFragment this$0;
        final SchoolAccount account;

        LoginCallback(CredentialsFragment fragment, SchoolAccount account) {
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
            PasswordDialog.show(this.this$0.getChildFragmentManager(), new SessionRefreshCallback(this), this.this$0.accountStore.getCurrentAccount());
        }

        static class SessionRefreshCallback implements MfaDialog.DialogListener {
            final LoginCallback this$1;

            SessionRefreshCallback(LoginCallback callback) {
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

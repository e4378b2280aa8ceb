/*
 * Shows a per-course grade forecast for one term, on top of the period tab's loading and session
 * handling. onExamsLoaded keeps every loaded exam in allExams, fills the term spinner and selects
 * the current term. showForecast then groups that term's numerically graded exams by course name
 * with buildTermCourses and hands the courses to ForecastAdapter, which rounds each course's
 * average with forecastGrade. gradeValue is the one place a written grade becomes a number, so the
 * grouping, the row text and the overall average all agree on which grades count.
 */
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

import app.model2.Course;
import app.model2.DateRange;
import app.model2.Exam;

import app.ui.spinners.TermSpinnerAdapter;

import app.util.TermUtils;

import copier.CustomerCopier;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The forecast tab: for each course of the picked term, the grade its report card would get from
 * the term's exam grades so far (their average rounded to a whole grade 4-10), and the average of
 * those forecasts. The current term is picked first. Loading and the session handling are the
 * period tab's.
 */
public class CredentialsFragment extends PeriodStatsFragment {
    private Spinner termsSpinner;
    private TermSpinnerAdapter termAdapter;
    private TextView averageView;
    private TextView emptyView;
    private ArrayAdapter<Course> forecastAdapter;
    /**
     * Replaced on each load and read on every term change, so picking another term needs no new
     * request.
     */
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
        // A slash anywhere rejects the grade before any parsing, so "8/9" gives null rather than a
        // number.
        if (grade == null || grade.trim().isEmpty() || grade.contains("/"))
            return null;
        String text = grade.trim();
        try {
            // Only a plain decimal takes this path. "8.5+" does not match, so it falls to the
            // digit path, where its digits "85" are out of range and give null.
            if (text.matches("\\d+[.,]\\d+")) {
                double value = Double.parseDouble(text.replace(',', '.'));
                // The upper bound is 10.25, so a decimal can reach what "10+" reaches on the other
                // path.
                return value >= 4 && value <= 10.25 ? value : null;
            }
            // All digits are joined, so "8-9" reads as 89 and fails the range check. A very long
            // run of digits overflows parseInt and ends in the catch as null.
            String digits = text.replaceAll("[^0-9]", "");
            if (digits.isEmpty())
                return null;
            double value = Integer.parseInt(digits);
            // The range is checked before the modifier is applied, so "4-" still passes and gives
            // 3.75, and "10+" gives 10.25.
            if (value < 4 || value > 10)
                return null;
            // The modifier is every +, - and ½ left in the text, in order. Only a lone one counts,
            // so "8+-" keeps the plain value 8.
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
        // Adding 0.5 and then flooring rounds halves up: 7.5 gives 8 and 7.49 gives 7. The clamp
        // lifts an average of 3.75 to 4.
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
            // This is the same gradeValue check the averages use, so every course built here holds
            // at least one numeric grade and courseAverage never returns null for it.
            if (exam.getCourse() == null || gradeValue(exam.getGrade()) == null)
                continue;
            if (term != null && !isDateInTerm(exam.getDate(), term))
                continue;
            // Exams are grouped by course name, so two course objects with the same name share one
            // row.
            Course course = courseHashMap.get(exam.getCourse().getCourseName());
            if (course == null) {
                course = CustomerCopier.copy(exam.getCourse());
                // The copy's exam list is emptied so that it ends up holding only the exams this
                // loop adds for the term.
                course.getExams().clear();
                courseHashMap.put(exam.getCourse().getCourseName(), course);
            }
            course.getExams().add(exam);
        }
        return new ArrayList<>(courseHashMap.values());
    }

    /** Fills the forecast list and the average of the forecasts for the term. */
    private void showForecast(DateRange term) {
        // A detached fragment has no context for getString, so a late selection event does
        // nothing.
        if (getContext() == null)
            return;
        List<Course> courses = buildTermCourses(term);
        forecastAdapter.clear();
        forecastAdapter.addAll(courses);
        forecastAdapter.notifyDataSetChanged();
        // Exactly one of the empty message and the average line is visible at a time.
        emptyView.setVisibility(courses.isEmpty() ? View.VISIBLE : View.GONE);
        averageView.setVisibility(courses.isEmpty() ? View.GONE : View.VISIBLE);
        if (!courses.isEmpty()) {
            // Each course's rounded forecast, not its raw average, goes into the overall average.
            // courseAverage is never null here because buildTermCourses kept only graded courses.
            List<Double> forecasts = new ArrayList<>();
            for (Course course : courses)
                forecasts.add((double) forecastGrade(courseAverage(course)));
            averageView.setText(getString(R.string.forecast_average, new DecimalFormat("0.00").format(TermUtils.average(forecasts))));
        }
    }

    /** The term containing now, else the latest term that has started, else the first term. */
    private int currentTermIndex(List<DateRange> terms) {
        Date now = new Date();
        // This holds the index of the latest term seen so far that has started, or -1 while none
        // has.
        int started = -1;
        for (int i = 0; i < terms.size(); i++) {
            DateRange term = terms.get(i);
            // A term containing now wins at once, even if a later term also contains it.
            if (isDateInTerm(now, term))
                return i;
            // Terms with no start date are never candidates, and a later start replaces the
            // candidate. With terms starting in autumn and in spring and now past both, the spring
            // term is picked.
            if (term.getStartDate() != null && term.getStartDate().before(now)
                    && (started == -1 || term.getStartDate().after(terms.get(started).getStartDate())))
                started = i;
        }
        // When every term starts in the future or has no start date, the first term is used.
        return started == -1 ? 0 : started;
    }

    /**
     * Replaces the loaded exams and the terms, then picks the current term; its selection
     * listener draws that term's forecast. Without terms every graded exam counts.
     */
    @Override
    public void onExamsLoaded(List<Exam> exams, List<DateRange> dates, int info) {
        if (getView() == null)
            return;
        getView().findViewById(R.id.loading).setVisibility(View.GONE);
        showContent();
        allExams.clear();
        allExams.addAll(exams);
        // Terms come from the loaded date ranges, not from the exams, so a term with no graded
        // exams still appears and shows the empty message.
        List<DateRange> terms = TermUtils.groupByTerm(getContext(), dates);
        termAdapter.clear();
        termAdapter.addAll(terms);
        termAdapter.notifyDataSetChanged();
        termsSpinner.setVisibility(terms.isEmpty() ? View.GONE : View.VISIBLE);
        if (terms.isEmpty()) {
            // With no terms, a null term takes every graded exam whatever its date.
            showForecast(null);
        } else {
            int index = currentTermIndex(terms);
            // showForecast is also called directly, because the spinner does not report a
            // selection at the position it already holds. When the listener does fire, it draws
            // the same term again.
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
        // Sets up the period tab's views that this layout has and asks for the exams. The period
        // tab's menu (fullscreen charts, grade frequencies) has nothing to act on here.
        super.onViewCreated(view, savedInstance);
        setHasOptionsMenu(false);
        averageView = view.findViewById(R.id.forecastAverage);
        emptyView = view.findViewById(R.id.forecastEmpty);
        termsSpinner = view.findViewById(R.id.termsSpinner);
        termAdapter = new TermSpinnerAdapter(getContext());
        termsSpinner.setAdapter(termAdapter);
        termsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes termAdapter, which onExamsLoaded filled from the same terms
                // list.
                showForecast(termAdapter.getItem(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        forecastAdapter = new ForecastAdapter(getContext());
        ((ListView) view.findViewById(R.id.forecastList)).setAdapter(forecastAdapter);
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
            // A recycled row is reused as it is. Both text views are rewritten below, so no old
            // text survives.
            View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            Course course = getItem(position);
            // This is never null for rows from buildTermCourses, which forecastGrade's unboxing
            // and the format call rely on. An average of 8.5 shows as grade 9 and "8.50".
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
}

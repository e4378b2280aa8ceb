/*
 * Plots several courses on one chart, one coloured line per course, and shows average, mode and
 * median over all their grades together. setCourses copies the list into a field that is never
 * null. It must run before the view is created, because onViewCreated binds the views and calls
 * setupChart, which configures the chart and runs loadChartData once. Each exam's grade is parsed
 * into a number that goes both into its course's entries and into one pooled list for the
 * statistics. Each Entry keeps its Exam, so the label formatter and the tap handler can read it
 * back.
 */
package grades.chart;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.chat.ThemeUtils;
import app.model2.Course;
import app.model2.Exam;
import app.util.TermUtils;

import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.viewers.ExamViewActivity;
import com.github.mikephil.charting.charts.LineChart;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.EntryXComparator;

public class CoursesChartFragment extends Fragment {
    private final List<Course> courses = new ArrayList<>();
    private final String tag = this.getClass().getSimpleName();
    private final int initialValue = 0;
    private LineChart chart;
    private TextView averageText, modeText, medianText;

    private void setupChart() {
        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight h) {
                // A tapped point opens ExamViewActivity for its Exam with a scene transition.
                // Nothing happens when the fragment has no activity.
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), ExamViewActivity.class);
                    Exam exam = (Exam) entry.getData();
                    intent.putExtra("exam", exam);
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
                    getActivity().startActivity(intent, options.toBundle());
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
        chart.animateXY(500, 400);
        chart.getLegend().setEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(ColorTemplate.getHoloBlue());
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // X values are exam dates in epoch milliseconds. The labels use a two-digit year,
                // unlike the single-course chart.
                return new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(new Date((long) value));
            }

        });
        xAxis.setDrawGridLines(true);
        xAxis.setEnabled(true);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // 3.75 and 10.25 are 4- and 10+ once the quarter modifiers are applied, so the scale's
        // extreme grades sit on the axis edges.
        leftAxis.setAxisMaximum(10.25f);
        leftAxis.setAxisMinimum(3.75f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setTextSize(14);
        leftAxis.setGranularityEnabled(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        chart.getDescription().setEnabled(false);

        // add data
        loadChartData();
    }

    private void loadChartData() {
        // courses is a final, initialised list, so this check always passes. An empty list yields
        // a LineData with no data sets and the not-enough texts.
        if (courses != null) {
            new StringBuilder().append("coursesYHT: ").append(courses.size());
            List<Entry> values;

            List<Double> examGrades = new ArrayList<>();
            List<LineDataSet> dataSets = new ArrayList<>();

            dataSets.clear();

            for (int i = 0; i < courses.size(); i++) {
                Course course = courses.get(i);
                // Each course gets a fresh entry list and so becomes its own line. examGrades is
                // shared across the loop and pools every course.
                values = new ArrayList<>();
                values.clear();

                for (int examNum = 0; examNum < course.getExams().size(); examNum++) {
                    Exam exam = course.getExams().get(examNum);
                    if (exam.getGrade() != null && !exam.getGrade().isEmpty()) {
                        try {
                            String addDiff = exam.getGrade().replaceAll("[^0-9]", "");
                            addDiff = exam.getGrade().replaceAll("[^+\\-½]", "");

                            DecimalFormatSymbols finnishSymbols = DecimalFormatSymbols.getInstance(Locale.forLanguageTag("fi-FI"));
                            DecimalFormat decimalFormat = new DecimalFormat("0.00", finnishSymbols);

                            if (!exam.getGrade().contains("/")) {
                                // Digits only: "9-" gives 9, while "8.5" gives 85 and so falls to
                                // the decimal branch. A grade with no digits throws here, and the
                                // catch skips that exam. Grades containing a slash never reach
                                // this parse.
                                int gradeNum = Integer.valueOf(exam.getGrade().replaceAll("[^0-9]", ""));
                                // Integers up to 10 take one optional modifier: + adds 0.25, -
                                // subtracts 0.25 and ½ adds 0.5. So "9-" is 8.75 and "6½" is 6.5.
                                // More than one modifier character leaves the integer unchanged.
                                if (gradeNum < 11) {
                                    String difference = exam.getGrade().replaceAll("[^+\\-½]", "");
                                    double gradeToAdd = gradeNum;

                                    if (!difference.isEmpty() && difference.length() == 1) {
                                        if (difference.equals("+")) {
                                            gradeToAdd = gradeToAdd + 0.25;
                                        } else if (difference.equals("-")) {
                                            gradeToAdd = gradeToAdd - 0.25;
                                        } else if (difference.equals("½")) {
                                            gradeToAdd = gradeToAdd + 0.5;
                                        }
                                    }
                                    examGrades.add(gradeToAdd);
                                    Entry value = new Entry(exam.getDate().getTime(), (float) gradeToAdd);
                                    value.setData(exam);
                                    values.add(value);
                                } else {
                                    // Decimal grades: "." becomes "," so the Finnish-symbol format
                                    // reads "7.75" as 7.75. A result of 0, or one not strictly
                                    // between 3.74 and 10.26, is left out of both the line and the
                                    // statistics.
                                    double parsed = 0;

                                    Number num = decimalFormat.parse(exam.getGrade().replace(".", ","));
                                    if (num != null) {
                                        parsed = num.doubleValue();
                                    }

                                    if (parsed != 0 && (parsed < 10.26 && parsed > 3.74)) {
                                        examGrades.add(parsed);
                                        Entry value = new Entry(exam.getDate().getTime(), (float) parsed);
                                        value.setData(exam);
                                        values.add(value);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure drops only the current exam, and the loop goes on with the
                            // next one.
                            e.printStackTrace();
                        }
                    }
                }

                new StringBuilder().append("values length: ").append(values.size());
                // The line data set expects entries in ascending x, so each course's points are
                // sorted by date.
                Collections.sort(values, new EntryXComparator());

                LineDataSet dataSet = new LineDataSet(values, course.getName());
                // Labels show the grade text as entered, for example "9-" rather than 8.75.
                dataSet.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getPointLabel(Entry data) {
                        Exam exam = (Exam) data.getData();
                        return exam.getGrade();
                    }
                });

                dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                // Each course gets its colour from TermUtils, shared by its line and point
                // circles. The highlight colour is the same fixed red for every course.
                int color = TermUtils.colorFor(course, getContext());
                dataSet.setColor(color);
                dataSet.setCircleColor(color);
                dataSet.setLineWidth(2);
                dataSet.setCircleRadius(3);
                dataSet.setFillAlpha(65);
                dataSet.setFillColor(color);
                dataSet.setHighLightColor(Color.rgb(244, 117, 117));
                dataSet.setDrawCircleHole(true);
                dataSets.add(dataSet);
            }

            // set text color based on theme
            LineData data = new LineData(dataSets.toArray(new LineDataSet[0]));
            data.setValueTextColor(ThemeUtils.isDarkMode(getContext()) ? Color.WHITE : Color.BLACK);
            // bigger text
            data.setValueTextSize(15f);
            chart.setData(data);

            new StringBuilder().append("Courses: ").append(courses.size());
            // let the chart know it's data has changed
            chart.invalidate();

            // Statistics cover the pooled grades of all courses and are formatted with "##.00" in
            // the default locale, so 8.5 shows as 8.50. With no usable grade at all, the
            // not-enough strings are shown.
            if (!examGrades.isEmpty()) {
                DecimalFormat decimalFormat = new DecimalFormat("##.00");
                averageText.setText(getString(R.string.wilma_average, decimalFormat.format(TermUtils.average(examGrades))));
                modeText.setText(getString(R.string.wilma_mode, decimalFormat.format(TermUtils.mode(examGrades))));
                medianText.setText(getString(R.string.wilma_median, decimalFormat.format(TermUtils.median(examGrades))));
            } else {
                averageText.setText(getString(R.string.wilma_average_notenough));
                modeText.setText(getString(R.string.wilma_mode_notenough));
                medianText.setText(getString(R.string.wilma_median_notenough));
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_courses, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        chart = view.findViewById(R.id.chart);
        averageText = view.findViewById(R.id.keskiarvo);
        modeText = view.findViewById(R.id.moodi);
        medianText = view.findViewById(R.id.mediaani);
        setupChart();
    }

    /**
     * Replaces the contents rather than the list reference, so the caller's list is not kept.
     * Nothing here reloads the chart; the new courses are drawn only when the view is next
     * created.
     */
    public void setCourses(List<Course> newCourses) {
        courses.clear();
        this.courses.addAll(newCourses);
    }

}

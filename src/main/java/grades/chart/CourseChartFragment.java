/*
 * Plots the exam grades of one course as a date-ordered line and shows their average, mode and
 * median below it. setCourse must be called before the view is created, because onViewCreated
 * binds the views and calls setupChart, which configures the chart and then runs loadChartData
 * once. A null course leaves the chart empty and the three texts unchanged. Each plotted Entry
 * carries its Exam as data, which the point label and the tap handler both read back, and the same
 * parsed numbers feed both the line and the statistics.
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

public class CourseChartFragment extends Fragment {
    private final String tag = this.getClass().getSimpleName();
    private final int initialValue = 0;
    private LineChart chart;
    private TextView averageText, modeText, medianText;
    private Course course;

    private void setupChart() {
        // enable touch gestures
        chart.setTouchEnabled(true);
        // Turns hardware acceleration off for this chart view only, so it is drawn in software.
        chart.setHardwareAccelerationEnabled(false);

        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        chart.setPinchZoom(true);
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight h) {
                // Tapping a point opens ExamViewActivity for the Exam stored on that entry, with a
                // scene transition. When the fragment has no activity, getActivity() is null and
                // the tap is ignored.
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), ExamViewActivity.class);
                    Exam exam = (Exam) entry.getData();
                    intent.putExtra("exam", exam);
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
                    getActivity().startActivity(intent, options.toBundle());
                }
            }

            @Override
            public void onNothingSelected() {}
        });
        chart.animateXY(500, 400);
        chart.getLegend().setEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(ColorTemplate.getHoloBlue());
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // X values are exam dates in epoch milliseconds, so each label converts the value
                // back to a day.month.year date in the default locale.
                return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date((long) value));
            }

        });
        xAxis.setDrawGridLines(true);
        xAxis.setEnabled(true);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // 3.75 and 10.25 are 4- and 10+ once the quarter modifiers below are applied, so the
        // scale's extreme grades sit on the axis edges.
        leftAxis.setAxisMaximum(10.25f);
        leftAxis.setAxisMinimum(3.75f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setTextSize(14);
        leftAxis.setGranularityEnabled(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        chart.getDescription().setEnabled(false);
        loadChartData();
    }

    private void loadChartData() {
        if (course != null) {
            List<Entry> values;

            List<Double> examGrades = new ArrayList<>();
            List<LineDataSet> dataSets = new ArrayList<>();

            dataSets.clear();

            values = new ArrayList<>();
            values.clear();

            // Each exam with a non-empty grade is tried on its own. A grade with no digits, such
            // as a letter, makes Integer.valueOf throw on an empty string, and the catch skips
            // only that exam.
            for (int examNum = 0; examNum < course.getExams().size(); examNum++) {
                Exam exam = course.getExams().get(examNum);
                if (exam.getGrade() != null && !exam.getGrade().isEmpty()) {
                    try {
                        String addDiff = exam.getGrade().replaceAll("[^0-9]", "");
                        addDiff = exam.getGrade().replaceAll("[^+\\-½]", "");
                        // All digits of the grade joined into one integer: "8+" gives 8, but "8.5"
                        // gives 85, which sends decimal grades to the else branch below.
                        int gradeNum = Integer.valueOf(exam.getGrade().replaceAll("[^0-9]", ""));
                        DecimalFormatSymbols finnishSymbols = DecimalFormatSymbols.getInstance(Locale.forLanguageTag("fi-FI"));
                        DecimalFormat decimalFormat = new DecimalFormat("0.00", finnishSymbols);

                        // Grades that contain a slash are never plotted or counted.
                        if (!exam.getGrade().contains("/")) {
                            // A whole grade with one optional modifier: + adds 0.25, - subtracts
                            // 0.25 and ½ adds 0.5. So "8+" is 8.25, "9-" is 8.75 and "7½" is 7.5.
                            // Two or more modifier characters, as in "8+-", leave the plain
                            // integer.
                            if (gradeNum <= 10.25) {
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
                                // examGrades and the entry list are filled together, so the
                                // statistics cover exactly the plotted points.
                                examGrades.add(gradeToAdd);
                                Entry value = new Entry(exam.getDate().getTime(), (float) gradeToAdd);
                                value.setData(exam);
                                values.add(value);
                            } else {
                                // Decimal grades: the point becomes a comma so the Finnish-symbol
                                // format reads "8.5" as 8.5. A result of 0 or outside 3.75–10.25
                                // is dropped. DecimalFormat.parse stops at the first character it
                                // cannot read, so trailing text after the number is ignored.
                                double parsed = 0;
                                Number num = decimalFormat.parse(exam.getGrade().replace(".", ","));
                                if (num != null) {
                                    parsed = num.doubleValue();
                                }
                                if (parsed != 0 && (parsed <= 10.25 && parsed >= 3.75)) {
                                    examGrades.add(parsed);
                                    Entry value = new Entry(exam.getDate().getTime(), (float) parsed);
                                    value.setData(exam);
                                    values.add(value);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            new StringBuilder().append("values length: ").append(values.size());
            // Entries are built in the order the course lists its exams. The line data set expects
            // ascending x, so they are sorted by date here.
            Collections.sort(values, new EntryXComparator());

            LineDataSet dataSet = new LineDataSet(values, course.getName());
            // Point labels show the raw grade text, such as "8+", rather than the plotted 8.25.
            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getPointLabel(Entry data) {
                    Exam exam = (Exam) data.getData();
                    return exam.getGrade();
                }
            });

            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            // The course's colour from TermUtils is used for the line and its point circles.
            int color = TermUtils.colorFor(course, getContext());
            dataSet.setColor(color);
            dataSet.setCircleColor(color);
            dataSet.setLineWidth(2);
            dataSet.setCircleRadius(3);
            dataSet.setFillAlpha(65);
            dataSet.setFillColor(color);

            dataSet.setDrawCircleHole(true);
            dataSet.setDrawFilled(false);
            dataSet.setCircleHoleColor(Color.WHITE);
            dataSets.add(dataSet);
            LineData data = new LineData(dataSets.toArray(new LineDataSet[0]));
            data.setValueTextColor(ThemeUtils.isDarkMode(getContext()) ?  Color.WHITE: Color.BLACK );
            // bigger text
            data.setValueTextSize(15f);
            chart.setData(data);
            // let the chart know it's data has changed
            chart.invalidate();

            // With no plottable grade, the not-enough strings replace the statistics. Otherwise
            // each TermUtils result is formatted with "##.00" in the default locale, so 8.5 shows
            // as 8.50 with that locale's decimal separator.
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
     * Only stores the course. It is read when the view is created, so setting it later does not
     * redraw the chart.
     */
    public void setCourse(Course course) {
        this.course = course;
    }
}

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
import grades.Exam;
import app.util.TermUtils;

import cc.d_2;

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

import wb.h_2;

import yb.e_2;

import zb.c_2;

/**
 * Single-course variant of CoursesChartFragment. When course is null the chart and the statistics
 * are left untouched.
 */
public class CourseChartFragment extends Fragment {
    private final String tag = this.getClass().getSimpleName();
    private final int initialValue = 0;
    private LineChart chart;
    private TextView averageText, modeText, medianText;
    private Course course;

    private void setupChart() {
        // enable touch gestures
        chart.setTouchEnabled(true);
        chart.setHardwareAccelerationEnabled(false);

        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        chart.setPinchZoom(true);
        chart.setOnChartValueSelectedListener(new d_2() {
            @Override
            public void b(xb.i_2 entry, c_2 h) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), ExamViewActivity.class);
                    Exam exam = (Exam) entry.a();
                    intent.putExtra("exam", exam);
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
                    getActivity().startActivity(intent, options.toBundle());
                }
            }

            @Override
            public void a() {}
        });
        chart.f(500, 400);
        chart.getLegend().g(false);
        h_2 xAxis = chart.getXAxis();
        xAxis.h(fc.a_2.a());
        xAxis.K(new e_2() {
            @Override
            public String a(float value, wb.a_2 axis) {
                // Four-digit year here, while the all-courses chart uses two.
                return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date((long) value));
            }

        });
        xAxis.G(true);
        xAxis.g(true);

        wb.i_2 leftAxis = chart.getAxisLeft();
        leftAxis.h(fc.a_2.a());
        leftAxis.E(10.25f);
        leftAxis.F(3.75f);
        leftAxis.G(true);
        leftAxis.i(14);
        leftAxis.H(true);

        wb.i_2 rightAxis = chart.getAxisRight();
        rightAxis.g(false);

        chart.getDescription().g(false);
        loadChartData();
    }

    private void loadChartData() {
        if (course != null) {
            List<xb.i_2> values;

            List<Double> everyExamNumber = new ArrayList<>();
            List<xb.k_2> dataSets = new ArrayList<>();

            dataSets.clear();

            values = new ArrayList<>();
            values.clear();

            for (int examNum = 0; examNum < course.getExams().size(); examNum++) {
                Exam exam = course.getExams().get(examNum);
                if (exam.getGrade() != null && !exam.getGrade().isEmpty()) {
                    try {
                        String addDiff = exam.getGrade().replaceAll("[^0-9]", "");
                        addDiff = exam.getGrade().replaceAll("[^+\\-½]", "");
                        // This runs before the "/" check, for every grade. A grade without digits
                        // throws here and that exam is skipped; "8.5" gives 85.
                        int gradeNum = Integer.valueOf(exam.getGrade().replaceAll("[^0-9]", ""));
                        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.forLanguageTag("fi-FI"));
                        DecimalFormat decimalFormat = new DecimalFormat("0.00", otherSymbols);

                        if (!exam.getGrade().contains("/")) {
                            // gradeNum is an int, so this test means gradeNum ≤ 10. "9.5" gives 95
                            // and falls through to the decimal path.
                            if (gradeNum <= 10.25) {
                                String difference = exam.getGrade().replaceAll("[^+\\-½]", "");
                                double gradeToAdd = gradeNum;

                                // Only a single modifier counts: "8+" gives 8.25, "8-" gives 7.75,
                                // "7½" gives 7.5.
                                if (!difference.isEmpty() && difference.length() == 1) {
                                    if (difference.equals("+")) {
                                        gradeToAdd = gradeToAdd + 0.25;
                                    } else if (difference.equals("-")) {
                                        gradeToAdd = gradeToAdd - 0.25;
                                    } else if (difference.equals("½")) {
                                        gradeToAdd = gradeToAdd + 0.5;
                                    }
                                }
                                everyExamNumber.add(gradeToAdd);
                                xb.i_2 value = new xb.i_2(exam.getDate().getTime(), (float) gradeToAdd);
                                value.d(exam);
                                values.add(value);
                            } else {
                                double parsed = 0;
                                // '.' becomes ',' to match the Finnish symbols, so "9.5" parses to
                                // 9.5. Input with no leading number throws and is caught below.
                                Number num = decimalFormat.parse(exam.getGrade().replace(".", ","));
                                if (num != null) {
                                    parsed = num.doubleValue();
                                }
                                // Bounds are inclusive here: 3.75 and 10.25, which are 4- and 10+,
                                // are kept. Zero, also the result of a null parse, is dropped.
                                if (parsed != 0 && (parsed <= 10.25 && parsed >= 3.75)) {
                                    everyExamNumber.add(parsed);
                                    xb.i_2 value = new xb.i_2(exam.getDate().getTime(), (float) parsed);
                                    value.d(exam);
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
            Collections.sort(values, new fc.b_2());

            xb.k_2 set1 = new xb.k_2(values, course.getName());
            set1.d(new yb.f_2() {
                @Override
                public String e(xb.i_2 data) {
                    // The label shows the grade as written rather than its numeric value.
                    Exam exam = (Exam) data.a();
                    return exam.getGrade();
                }
            });

            set1.p0(wb.i_2.a_2.LEFT);
            int color = TermUtils.colorFor(course, getContext());
            set1.q0(color);
            set1.D0(color);
            set1.B0(2);
            set1.F0(3);
            set1.z0(65);
            set1.A0(color);

            set1.G0(true);
            set1.y0(false);
            set1.E0(Color.WHITE);
            dataSets.add(set1);
            xb.j_2 data = new xb.j_2(dataSets.toArray(new xb.k_2[0]));
            data.s(ThemeUtils.isDarkMode(getContext()) ?  Color.WHITE: Color.BLACK );
            // bigger text
            data.t(15f);
            chart.setData(data);
            // let the chart know it's data has changed
            chart.invalidate();

            // These statistics cover only this course's usable grades. When there are none, the
            // "not enough" texts are shown.
            if (!everyExamNumber.isEmpty()) {
                DecimalFormat decimalFormat = new DecimalFormat("##.00");
                averageText.setText(getString(R.string.wilma_average, decimalFormat.format(TermUtils.average(everyExamNumber))));
                modeText.setText(getString(R.string.wilma_mode, decimalFormat.format(TermUtils.mode(everyExamNumber))));
                medianText.setText(getString(R.string.wilma_median, decimalFormat.format(TermUtils.median(everyExamNumber))));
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
     * This does not redraw. The course must be set before onViewCreated, where the chart is built
     * once.
     */
    public void setCourse(Course course) {
        this.course = course;
    }
}

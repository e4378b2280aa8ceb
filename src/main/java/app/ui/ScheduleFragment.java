/*
 * Turns the loaded exams into one term per calendar month that has a graded exam, and hands those
 * months to the period tab in place of the loader's date ranges. The same months, as start dates,
 * fill monthAdapter, which onViewCreated put on the term spinner. The spinner therefore shows
 * month names while the period tab keeps its own list in the same order, both taken from one
 * months list.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.lorvavo.alrara.R;

import app.model2.DateRange;
import app.model2.Exam;

import app.ui.spinners.MonthSpinnerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * The monthly statistics tab: the period tab (its charts, menu and session handling) with the
 * months that have graded exams, newest first, as its terms.
 */
public class ScheduleFragment extends PeriodStatsFragment {
    private MonthSpinnerAdapter monthAdapter;

    public static ScheduleFragment newInstance() {
        return new ScheduleFragment();
    }

    /** Each month of a graded, dated exam as a term from its first to its last millisecond. */
    private static List<DateRange> gradedMonths(List<Exam> exams) {
        // Reverse order puts the newest month first, and the set keeps one start per month however
        // many exams fall in it.
        TreeSet<Date> starts = new TreeSet<>(Collections.reverseOrder());
        Calendar calendar = Calendar.getInstance();
        for (Exam exam : exams) {
            // Any non-null grade counts here, numeric or not. Exams without a date or a course are
            // skipped.
            if (exam.getGrade() == null || exam.getDate() == null || exam.getCourse() == null)
                continue;
            calendar.setTime(exam.getDate());
            // Moving to day 1 at midnight in the default time zone gives the month's start. The
            // millisecond is cleared separately because this set call leaves it as it was.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            starts.add(calendar.getTime());
        }
        List<DateRange> months = new ArrayList<>();
        for (Date start : starts) {
            calendar.setTime(start);
            calendar.add(Calendar.MONTH, 1);
            // Going one month forward and one millisecond back gives 23:59:59.999 on the last day
            // of the start's month, so Calendar handles month lengths and leap years.
            calendar.add(Calendar.MILLISECOND, -1);
            // LLLL is the standalone month name in the default locale.
            months.add(new DateRange(new SimpleDateFormat("LLLL yyyy").format(start), start, calendar.getTime()));
        }
        return months;
    }

    @Override
    public void onExamsLoaded(List<Exam> exams, List<DateRange> dates, int info) {
        if (getView() == null)
            return;
        List<DateRange> months = gradedMonths(exams);
        super.onExamsLoaded(exams, months, info);
        for (DateRange month : months)
            monthAdapter.add(month.getStartDate());
        // The month spinner then reports its first item, the newest month, and its subjects replace
        // the current month's. The listener holding the current month's list is dropped first, so
        // that the newest month's selection is never handed to it.
        ((Spinner) requireView().findViewById(R.id.classSpinner)).setOnItemSelectedListener(null);
    }

    /**
     * The term spinner shows the months by name. The period tab's listener reads the picked
     * position from its own list of terms, which onExamsLoaded fills with the same months.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // This runs after super.onViewCreated, so this adapter is the one the term spinner keeps.
        monthAdapter = new MonthSpinnerAdapter(getContext());
        ((Spinner) view.findViewById(R.id.termsSpinner)).setAdapter(monthAdapter);
    }
}

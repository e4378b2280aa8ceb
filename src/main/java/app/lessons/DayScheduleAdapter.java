/*
 * Shows one row per day, each with a weekday-and-date header, the span from the first lesson's
 * start to the last lesson's end, and a nested list of lesson cards. Every bind builds a new
 * `LessonCardAdapter` for that day, passing on the compact flag and forwarding lesson clicks to
 * the `DayClickListener`. Weekday names are read from `R.array.weekdays` through `getWeekdayName`.
 */
package app.lessons;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.model2.Lesson;

public class DayScheduleAdapter extends RecyclerView.Adapter<DayScheduleAdapter.DayViewHolder> {

    private Context context;
    private DayClickListener listener;
    private List<DaySchedule> days;
    private boolean compact;

    public DayScheduleAdapter(Context context,
                              List<DaySchedule> days,
                              DayClickListener listener,
                              boolean compact) {
        this.context = context;
        this.listener = listener;
        this.days = days;
        this.compact = compact;
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        final DaySchedule day = this.days.get(position);

        // Both formats are created on each bind. The header date comes out as "dd.MM" plus a
        // trailing dot, and times use a dot separator, e.g. 08.15-14.30.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM", Locale.getDefault());
        SimpleDateFormat timeDateFormat = new SimpleDateFormat("HH.mm", Locale.getDefault());

        StringBuilder stringBuilder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(day.getDate());
        // Changing the first day of the week does not change DAY_OF_WEEK values: Sunday stays 1
        // and Monday 2. After subtracting one, a Wednesday (4) gives 3 and a Sunday gives 0.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        stringBuilder
                .append(getWeekdayName(dayOfWeek))
                .append(" ")
                .append(simpleDateFormat.format(day.getDate()))
                .append(".");

        StringBuilder timeBuilder = new StringBuilder();

        // The day must hold at least one lesson, because get(0) on an empty list throws. The span
        // comes from list order, not from the earliest and latest times.
        timeBuilder.append(timeDateFormat.format(day.getLessons().get(0).getStart()))
                .append("-")
                .append(timeDateFormat.format(day.getLessons().get(day.getLessons().size() - 1).getEnd()));

        RecyclerView entrysList = holder.observationsList;
        // A fresh layout manager and adapter on every bind mean a recycled row shows only the new
        // day's lessons.
        entrysList.setLayoutManager(new LinearLayoutManager(context));
        LessonCardAdapter entryAdapter = new LessonCardAdapter(context, day.getLessons(), new LessonCardAdapter.LessonClickListener() {
            @Override
            public void onLessonClick(int entryId, Lesson entry) {
                // entryId here is the lesson's position within this day's list, not the day's
                // position.
                listener.onLessonClick(entryId, entry);
            }
        }, compact);


        holder.lengthText.setText(timeBuilder);
        holder.entryDateText.setText(stringBuilder);

        if (ThemeUtils.isDarkMode(context)) {
            holder.entryDateText.setTextColor(Color.WHITE);
        }

        entrysList.setAdapter(entryAdapter);

    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedulentry, parent, false);
        DayViewHolder viewHolder = new DayViewHolder(v);
        return viewHolder;
    }

    /**
     * Expects the 0-based Calendar value computed in onBindViewHolder, with Sunday as 0 through
     * Saturday as 6. The array is read from resources on each call.
     */
    public String getWeekdayName(int weekday) {
        String[] weekdays = context.getResources().getStringArray(R.array.weekdays);
        // Positive values shift down by one, so weekday 6 reads index 5, and Sunday (0) reads
        // index 6. R.array.weekdays needs seven entries, starting with Monday.
        return weekdays[weekday > 0 ? weekday - 1 : 6];
    }

    public interface DayClickListener {
        void onLessonClick(int entryId, Lesson entry);
    }


    @Override
    public int getItemCount() {
        return this.days.size();
    }

    /**
     * Looks up the header, time span and nested list views once per inflated row.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        TextView entryDateText;
        RecyclerView observationsList;
        TextView lengthText;


        DayViewHolder(View itemView) {
            super(itemView);

            entryDateText = itemView.findViewById(R.id.entryDate);
            observationsList = itemView.findViewById(R.id.observations);
            lengthText = itemView.findViewById(R.id.length);

        }
    }
}

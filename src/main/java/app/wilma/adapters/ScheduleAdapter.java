/*
 * Shows a list of ReservationResult entries as a mixed list of term headers and day rows.
 * getItemViewType decides the row kind by whether the entry has a term, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder fills a term row with its name and date range,
 * and a day row with weekday, date, time span and a nested LessonAdapter list. Lesson clicks from
 * every nested list go to the one EntryClickListener.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;
import app.model2.DateRange;
import app.model2.Reservation;
import app.model2.ReservationResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A week of the schedule: one row per day with that day's lesson cards (LessonAdapter), and a
 * term row before the day a term starts on. Term rows are the ReservationResults built with a term,
 * day rows the ones built with a day's reservations.
 */
public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_DAY = 0;
    private static final int TYPE_TERM = 1;

    private final Context context;
    private final List<ReservationResult> items;
    private final EntryClickListener listener;
    private final boolean useGeneratedColors;

    public ScheduleAdapter(Context context, List<ReservationResult> items, EntryClickListener listener, boolean useGeneratedColors) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.useGeneratedColors = useGeneratedColors;
    }

    @Override
    public int getItemViewType(int position) {
        // An entry with a term is always drawn as a term row, whatever reservations it also holds.
        return items.get(position).getTerm() != null ? TYPE_TERM : TYPE_DAY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_TERM) {
            return new TermViewHolder(inflater.inflate(R.layout.term, parent, false));
        }
        return new DayViewHolder(inflater.inflate(R.layout.schedulentry, parent, false));
    }

    /**
     * Monday is the first entry of R.array.weekdays; a shorter array falls back to the locale's
     * day name.
     */
    private String getWeekdayName(Calendar calendar) {
        String[] weekdays = context.getResources().getStringArray(R.array.weekdays);
        // Calendar numbers days from Sunday 1 to Saturday 7; adding 5 and taking mod 7 moves
        // Monday to 0. Monday 2 gives 0, Saturday 7 gives 5 and Sunday 1 gives 6.
        int index = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        if (index < weekdays.length) {
            return weekdays[index];
        }
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ReservationResult item = items.get(position);
        // The holder type follows getItemViewType, so a term row always has a non-null term here.
        if (viewHolder instanceof TermViewHolder) {
            TermViewHolder holder = (TermViewHolder) viewHolder;
            DateRange term = item.getTerm();
            holder.termName.setText(term.getName());
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            // The range needs both dates; if either is missing, the not-available text is shown
            // instead.
            if (term.getStartDate() != null && term.getEndDate() != null) {
                holder.termLength.setText(context.getString(R.string.wilma_duration, format.format(term.getStartDate()), format.format(term.getEndDate())));
            } else {
                holder.termLength.setText(context.getString(R.string.duration_not_available));
            }
            return;
        }

        DayViewHolder holder = (DayViewHolder) viewHolder;
        final List<Reservation> lessons = item.getReservationList();
        Calendar calendar = Calendar.getInstance();
        // The day's timestamp is required here: it sets both the weekday name and the dd.MM date.
        calendar.setTime(item.getTimeStamp());
        holder.entryDate.setText(getWeekdayName(calendar) + " " + new SimpleDateFormat("dd.MM", Locale.getDefault()).format(item.getTimeStamp()) + ".");

        // The day runs from its earliest start to its latest end; times are "HH:mm", so they
        // compare as text.
        String start = null;
        String end = null;
        // A lesson without a start or an end is skipped for that bound; if no start or no end is
        // found, or the day is empty, the span text is cleared.
        for (Reservation lesson : lessons) {
            if (lesson.getStart() != null && (start == null || lesson.getStart().compareTo(start) < 0)) {
                start = lesson.getStart();
            }
            if (lesson.getEnd() != null && (end == null || lesson.getEnd().compareTo(end) > 0)) {
                end = lesson.getEnd();
            }
        }
        holder.length.setText(start != null && end != null ? start + "-" + end : "");

        if (ThemeUtils.isDarkMode(context)) {
            holder.entryDate.setTextColor(Color.WHITE);
        }

        // A fresh layout manager and LessonAdapter are set on every bind, so a recycled day row
        // never keeps the previous day's lessons.
        holder.lessons.setLayoutManager(new LinearLayoutManager(context));
        holder.lessons.setAdapter(new LessonAdapter(context, lessons, new LessonAdapter.LessonListener() {
            @Override
            public void onLessonClick(int lessonPosition, Reservation reservation) {
                // The position passed on is the lesson's index within its day, not the schedule
                // row; the reservation identifies the lesson.
                listener.onEntryClick(lessonPosition, reservation);
            }
        }, useGeneratedColors));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface EntryClickListener {
        void onEntryClick(int position, Reservation reservation);
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {
        final TextView entryDate;
        final TextView length;
        final RecyclerView lessons;

        DayViewHolder(View itemView) {
            super(itemView);
            entryDate = itemView.findViewById(R.id.entryDate);
            length = itemView.findViewById(R.id.length);
            lessons = itemView.findViewById(R.id.observations);
        }
    }

    static class TermViewHolder extends RecyclerView.ViewHolder {
        final TextView termName;
        final TextView termLength;

        TermViewHolder(View itemView) {
            super(itemView);
            termName = itemView.findViewById(R.id.termName);
            termLength = itemView.findViewById(R.id.termLength);
        }
    }
}

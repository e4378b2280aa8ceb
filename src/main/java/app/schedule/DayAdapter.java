/*
 * Lists one card per day. Each bind writes the weekday name and dd.MM date, the span from the
 * first lesson's start to the last lesson's end, and a nested list backed by a fresh
 * LessonAdapter. Taps on a lesson reach the DayClickListener with the lesson's position inside its
 * day.
 */
package app.schedule;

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

public class DayAdapter extends RecyclerView.Adapter<DayAdapter.EntryViewHolder> {

    public class EntryViewHolder extends RecyclerView.ViewHolder {

        TextView entryDateView;
        TextView lengthView;
        RecyclerView observationsView;

        EntryViewHolder(View v) {
            super(v);
            entryDateView = v.findViewById(R.id.entryDate);
            observationsView = v.findViewById(R.id.observations);
            lengthView = v.findViewById(R.id.length);
        }
    }

    private final Context context;
    private final List<DayLessons> days;
    private final DayClickListener listener;
    /**
     * Passed on to every nested LessonAdapter.
     */
    private boolean compact;

    public DayAdapter(Context context, List<DayLessons> lessons, DayClickListener listener, boolean compact) {
        this.context = context;
        this.listener = listener;
        this.days = lessons;
        this.compact = compact;
    }

    @Override
    public void onBindViewHolder(final EntryViewHolder holder, int position) {
        final DayLessons entry = days.get(position);
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM", Locale.getDefault());
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH.mm", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(entry.getDate());
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) whatever first day is set. Subtracting
        // one makes Monday 1, which getWeekdayName maps to index 0.
        StringBuilder date = new StringBuilder().append(getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK) - 1)).append(" ").append(formatter.format(entry.getDate())).append(".");
        // Each day needs at least one lesson. List order is taken as time order: the span uses the
        // first and last entries, not the earliest and latest.
        StringBuilder timeBuilder = new StringBuilder().append(timeFormatter.format(entry.getLessons().get(0).getStart())).append("-").append(timeFormatter.format(entry.getLessons().get(entry.getLessons().size() - 1).getEnd()));
        RecyclerView secondaryView = holder.observationsView;
        // A new layout manager and adapter are made on each bind, so a recycled holder never keeps
        // the previous day's lessons.
        secondaryView.setLayoutManager(new LinearLayoutManager(context));
        LessonAdapter adapter = new LessonAdapter(context, entry.getLessons(), new LessonAdapter.LessonClickListener() {
            @Override
            public void onItemClick(int position, Lesson classEntry) {
                listener.onLessonClick(position, classEntry);
            }
        }, compact);
        holder.lengthView.setText(timeBuilder);
        holder.entryDateView.setText(date);
        // Only dark mode sets the date colour; otherwise the colour from the layout stays.
        if (ThemeUtils.isDarkMode(context)) {
            holder.entryDateView.setTextColor(Color.WHITE);
        }
        secondaryView.setAdapter(adapter);
    }

    @Override
    public DayAdapter.EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.schedulentry, parent, false);
        return new EntryViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Positive values are shifted down by one, so 1 and 2 pick indexes 0 and 1, and Sunday's 0
     * picks index 6. R.array.weekdays must hold seven entries, starting with Monday.
     */
    public String getWeekdayName(int day) {
        return context.getResources().getStringArray(R.array.weekdays)[day > 0 ? day - 1 : 6];
    }

    /**
     * Receives the lesson's position within its day, not the day's position.
     */
    public interface DayClickListener {
        void onLessonClick(int pos, Lesson lesson);
    }
}

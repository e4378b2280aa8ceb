/*
 * Shows a list of CalendarEvent items in a RecyclerView, one card per event. onCreateViewHolder
 * inflates the card layout, and EventViewHolder finds its child views once. onBindViewHolder then
 * fills a card from the event at its position: optional info text, a participant count, enrollment
 * window text and duration text. When the slot status is not available, the card is drawn struck
 * through in black. Tapping a card passes its event to the OnEventClickListener given to the
 * constructor.
 */
package app.eventlist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.CalendarEvent;
import app.requests.SlotStatus;

import androidx.core.content.res.ResourcesCompat;

import com.lorvavo.alrara.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventTimeAdapter extends RecyclerView.Adapter<EventTimeAdapter.EventViewHolder> {
    /**
     * Receives the event of a tapped card, by way of selectEvent.
     */
    private final OnEventClickListener listener;
    /**
     * Read by position in onBindViewHolder and sized by getItemCount. The adapter stores the list
     * reference it was given.
     */
    private final List<CalendarEvent> events;

    public EventTimeAdapter(List<CalendarEvent> events, OnEventClickListener listener) {
        this.listener = listener;
        this.events = events;
    }

    /**
     * Each format helper returns a new SimpleDateFormat in the device locale on every call, so no
     * formatter instance is shared between binds.
     */
    private SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    }

    private SimpleDateFormat timeFormat() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    private SimpleDateFormat longDateFormat() {
        return new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    }

    private SimpleDateFormat dateTimeFormat() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    }

    /**
     * The view argument is not used. Only the event reaches the listener.
     */
    private void selectEvent(CalendarEvent event, View v) {
        listener.onEventSelected(event);
    }

    /**
     * Two dates match only when both the day of year and the year agree in the default time zone.
     * For example, 23:59 and 00:01 on the next day give different day-of-year values and return
     * false, even though only two minutes apart.
     */
    private boolean isSameDay(Date date, Date date2) {
        Calendar c = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c.setTime(date);
        c2.setTime(date2);
        return c.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR) && c.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
    }

    /**
     * Chooses between two string templates. Across different days, start and end are each written
     * as full date and time. On the same day, the date is written once, followed by the start and
     * end times.
     */
    private void setDurationText(Context context, TextView tv, Date startTime, Date endTime) {
        String text;

        if (!isSameDay(startTime, endTime)) {
            text = context.getString(R.string.wilma_duration, dateTimeFormat().format(startTime), dateTimeFormat().format(endTime));
        } else {
            text = context.getString(R.string.wilma_duration_sameday, dateFormat().format(startTime), timeFormat().format(startTime), timeFormat().format(endTime));
        }

        tv.setText(text);
    }


    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        CalendarEvent item = events.get(position);
        Context context = holder.itemView.getContext();

        // Empty or null info is hidden with GONE so it takes no space on the card. The text is
        // only set when there is something to show.
        holder.eventInfo.setVisibility(item.getInfo() != null && !item.getInfo().isEmpty() ? View.VISIBLE : View.GONE);


        if (item.getInfo() != null && !item.getInfo().isEmpty()) {
            holder.eventInfo.setText(item.getInfo());
        }

        // Maps the event's raw state value to a SlotStatus. Its isAvailable result chooses between
        // the two styling branches below.
        SlotStatus state = SlotStatus.fromValue(item.getState());

        // The people icon and count show only when more than one person can join. For example,
        // maxPeople 1 hides both, and 3 shows them. The count text is set in either case.
        holder.appointmentDateIcon.setVisibility(item.getMaxPeople() > 1 ? View.VISIBLE : View.GONE);
        holder.maxPeople.setVisibility(item.getMaxPeople() > 1 ? View.VISIBLE : View.GONE);
        holder.maxPeople.setText(context.getString(R.string.event_max_people_join, String.valueOf(item.getMaxPeople())));

        // Resolves the theme's drawable_color attribute to a color int, used for text and icon
        // tints on available slots.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.drawable_color, typedValue, true);
        int color = typedValue.data;


        // Unavailable slot: strike-through text, black text and icon tints, and the
        // unknown_category color as the card background.
        if (!state.isAvailable()) {
            holder.maxPeople.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.eventInfo.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.homeworkCount.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.appointmentDate.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            holder.maxPeople.setTextColor(Color.BLACK);
            holder.eventInfo.setTextColor(Color.BLACK);
            holder.homeworkCount.setTextColor(Color.BLACK);
            holder.appointmentDate.setTextColor(Color.BLACK);

            holder.enrollDateIcon.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            holder.appointmentDateIcon.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            holder.todayIcon.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            holder.rootCard.setCardBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.unknown_category, context.getTheme()));
        } else {
            // Available slot: only the strike-through bit is cleared and other paint flags are
            // kept. This matters because a recycled holder may still carry the strike-through from
            // an unavailable event bound earlier.
            holder.maxPeople.setPaintFlags(holder.maxPeople.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.eventInfo.setPaintFlags(holder.eventInfo.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.homeworkCount.setPaintFlags(holder.homeworkCount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.appointmentDate.setPaintFlags(holder.appointmentDate.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            holder.maxPeople.setTextColor(color);
            holder.eventInfo.setTextColor(color);
            holder.homeworkCount.setTextColor(color);
            holder.appointmentDate.setTextColor(color);

            holder.enrollDateIcon.setImageTintList(ColorStateList.valueOf(color));
            holder.appointmentDateIcon.setImageTintList(ColorStateList.valueOf(color));
            holder.todayIcon.setImageTintList(ColorStateList.valueOf(color));

            // The card background comes from the theme's colorPrimary attribute.
            TypedValue primaryColorTv = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorPrimary, primaryColorTv, true);
            int primaryColor = primaryColorTv.data;
            holder.rootCard.setCardBackgroundColor(primaryColor);
        }

        // Enrollment text is chosen in order against the current time. A future enroll start shows
        // when enrollment opens. Otherwise, a future enroll end shows when it closes. If neither
        // applies, the "not available" text is used.
        if (item.getEnrollStart() != null && item.getEnrollStart().after(new Date())) {
            holder.homeworkCount.setText(context.getString(R.string.enroll_starts, longDateFormat().format(item.getEnrollStart())));
        } else if (item.getEnrollEnd() != null && item.getEnrollEnd().after(new Date())) {
            holder.homeworkCount.setText(context.getString(R.string.enroll_ends, longDateFormat().format(item.getEnrollEnd())));
        } else {
            holder.homeworkCount.setText(R.string.duration_not_available);
        }


        // Set only when both ends exist. Otherwise fallback text is shown.
        if (item.getStart() != null && item.getEnd() != null)
            setDurationText(context, holder.appointmentDate, item.getStart(), item.getEnd());
        else
            holder.appointmentDate.setText(R.string.duration_not_available);

        // The lambda captures this position's item. It replaces any click listener left from an
        // earlier bind of the same recycled card.
        holder.rootCard.setOnClickListener(view -> selectEvent(item, view));
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because the RecyclerView attaches item views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_event_time, parent, false);
        return new EventViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Holds the card's child views, looked up once per inflated layout so that each bind reuses
     * them.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {

        CardView rootCard;
        TextView eventInfo;
        TextView maxPeople;
        TextView appointmentDate;
        TextView homeworkCount;
        ImageView todayIcon, appointmentDateIcon, enrollDateIcon;

        EventViewHolder(@NonNull View itemView) {
            super(itemView);
            rootCard = itemView.findViewById(R.id.rootCard);
            eventInfo = itemView.findViewById(R.id.eventInfo);
            maxPeople = itemView.findViewById(R.id.maxPeople);
            appointmentDate = itemView.findViewById(R.id.appointmentDate);
            homeworkCount = itemView.findViewById(R.id.homeworkCount);
            todayIcon = itemView.findViewById(R.id.today);
            appointmentDateIcon = itemView.findViewById(R.id.appointmentDateIcon);
            enrollDateIcon = itemView.findViewById(R.id.enrollDateIcon);
        }
    }

    /**
     * Implemented by whoever owns the adapter, to receive the event of a tapped card.
     */
    public interface OnEventClickListener {
        void onEventSelected(CalendarEvent event);
    }
}

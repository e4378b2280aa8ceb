/*
 * Shows Assignment items as maintenance notices. Each row gets the description reduced from HTML
 * to plain text, plus a duration line built from the start and end times. The start is phrased
 * relative to now and the end relative to the start, each choosing between a day word or weekday
 * name or a full date, followed by the time. Both parts are then placed into one template string.
 */
package app.ui.adapters;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.DateUtils2;
import com.lorvavo.alrara.R;
import alrara.task.Assignment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MaintenanceAdapter extends RecyclerView.Adapter<MaintenanceAdapter.MaintenanceViewHolder> {
    private List<Assignment> items;

    public MaintenanceAdapter(List<Assignment> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(MaintenanceViewHolder holder, int position) {
        Assignment item = items.get(position);
        // Jsoup parses the description as HTML and text() keeps only its visible text, so tags do
        // not show in the row.
        holder.descText.setText(org.jsoup.Jsoup.parse(item.getDescription()).text());
        Context context = holder.itemView.getContext();
        // LinkMovementMethod makes links inside the read-more text respond to taps; it is set on
        // each bind since holders are reused.
        holder.readMoreButton.setMovementMethod(LinkMovementMethod.getInstance());

        String start;
        String end;

        // The start is compared with the current time. If isSameDay reports true, the today string
        // is used. If isSameWeek reports true, the weekday name is used. Otherwise the locale's
        // date is used. The start time always follows. For example, a start later this week reads
        // as that weekday's name plus its time.
        if (DateUtils2.isSameDay(new Date(), item.getStart())) {
            start = context.getString(R.string.maintenance_with_dayname, context.getString(R.string.wilma_today), DateFormat.getTimeInstance().format(item.getStart()));
        } else if (DateUtils2.isSameWeek(new Date(), item.getStart())) {
            start = context.getString(R.string.maintenance_with_dayname, new SimpleDateFormat("EEEE", Locale.getDefault()).format(item.getStart()), DateFormat.getTimeInstance().format(item.getStart()));
        } else {
            start = context.getString(R.string.maintenance_with_dayname, DateFormat.getDateInstance().format(item.getStart()), DateFormat.getTimeInstance().format(item.getStart()));
        }

        // The end is compared with the start, not with now. An end on the start's day uses
        // maintenance_time with only the time, so the day is not repeated. Otherwise the end
        // follows the same weekday or date rules.
        if (DateUtils2.isSameDay(item.getStart(), item.getEnd())) {
            end = context.getString(R.string.maintenance_time, DateFormat.getTimeInstance().format(item.getEnd()));
        } else if (DateUtils2.isSameWeek(item.getStart(), item.getEnd())) {
            end = context.getString(R.string.maintenance_with_dayname, new SimpleDateFormat("EEEE", Locale.getDefault()).format(item.getEnd()), DateFormat.getTimeInstance().format(item.getEnd()));
        } else {
            end = context.getString(R.string.maintenance_with_dayname, DateFormat.getDateInstance().format(item.getEnd()), DateFormat.getTimeInstance().format(item.getEnd()));
        }

        holder.durationText.setText(context.getString(R.string.maintenance_duration_template, start, end));
    }

    @Override
    public MaintenanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater in = LayoutInflater.from(parent.getContext());
        View rootView = in.inflate(R.layout.maintenance_alert, parent, false);
        return new MaintenanceViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three text views once per inflated row, so bind does not search the layout
     * again.
     */
    public class MaintenanceViewHolder extends RecyclerView.ViewHolder {
        TextView descText, durationText, readMoreButton;

        MaintenanceViewHolder(View root) {
            super(root);
            descText = root.findViewById(R.id.desc);
            durationText = root.findViewById(R.id.duration);
            readMoreButton = root.findViewById(R.id.readmore);
        }
    }
}

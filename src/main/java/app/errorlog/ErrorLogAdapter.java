/*
 * Shows a list of dated log entries, one row each, with a time stamp, a title, a note and an icon
 * picked from the note. Rows read directly from the list passed to the constructor. A click on a
 * row passes that row's entry to the listener.
 */
package app.errorlog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.text.DateFormat;
import java.util.List;

import model2.DatedEntry;

public class ErrorLogAdapter extends RecyclerView.Adapter<ErrorLogAdapter.ErrorLogViewHolder> {

    private List<DatedEntry> logs;
    private ErrorLogClickListener listener;


    public ErrorLogAdapter(List<DatedEntry> logs, ErrorLogClickListener listener) {
        this.logs = logs;
        this.listener = listener;
    }

    public interface ErrorLogClickListener {
        void onLogClick(DatedEntry entry);
    }

    public class ErrorLogViewHolder extends RecyclerView.ViewHolder {
        TextView logName;
        TextView created;
        TextView logId;
        ImageView notificationIcon;

        ErrorLogViewHolder(View itemView) {
            super(itemView);
            logName = itemView.findViewById(R.id.logname);
            created = itemView.findViewById(R.id.created);
            logId = itemView.findViewById(R.id.logid);
            notificationIcon = itemView.findViewById(R.id.notificon);
        }
    }


    @Override
    public ErrorLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ErrorLogViewHolder viewHolder = new ErrorLogViewHolder(layoutInflater.inflate(R.layout.errorlog_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ErrorLogViewHolder holder, int position) {
        DatedEntry entry = logs.get(position);
        // Date and time are formatted with the default locale's date-time style.
        holder.created.setText(DateFormat.getDateTimeInstance().format(entry.getDate()));
        // The title goes into the id view and the note into the name view.
        holder.logId.setText(entry.getTitle());
        holder.logName.setText(entry.getNote());
        // The note is matched exactly against three fixed strings that select the exception, error
        // and debug icons, and any other note gets the warning icon. The note must not be null,
        // because equals is called on it.
        if (entry.getNote().equals("notif_exception")) {
            holder.notificationIcon.setImageResource(R.drawable.ic_error_red);
        } else if (entry.getNote().equals("notif_error")) {
            holder.notificationIcon.setImageResource(R.drawable.ic_error_notification);
        } else
        if (entry.getNote().equals("notif_debug")) {
            holder.notificationIcon.setImageResource(R.drawable.ic_debug_info);
        } else {
            holder.notificationIcon.setImageResource(R.drawable.ic_log_warning);
        }

        // A new click listener is set on every bind, so a recycled row reports the entry it now
        // shows, not an earlier one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLogClick(entry);
            }
        });

    }

    @Override
    public int getItemCount() {
        return logs.size();
    }
}

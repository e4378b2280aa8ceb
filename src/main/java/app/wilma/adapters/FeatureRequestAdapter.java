/*
 * Shows a list of Message2 items as cards in a RecyclerView, where each card pairs a sent message
 * with an optional reply. onBindViewHolder reads the item's status to pick the status label, icon,
 * tint and whether the edit button shows. It then renders the message and reply HTML bodies with
 * their dates. A date shows as a time for today, a weekday name for other days of the same week,
 * or a full date otherwise, and formatWeekday turns the Calendar weekday into an entry of a string
 * array. Delete and edit taps go to the FeatureRequestListener given to the constructor, along
 * with the row's position and message.
 */
package app.wilma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.sync.DateUtils2;

import model.Message2;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class FeatureRequestAdapter extends RecyclerView.Adapter<FeatureRequestAdapter.FeatureRequestHolder> {

    /**
     * Receives delete and edit taps; it is called without a null check, so the adapter needs a
     * non-null listener.
     */
    private FeatureRequestListener listener;
    /**
     * Backing list read by position; the constructor keeps the caller's list reference, so changes
     * to it appear after a notify call.
     */
    private List<Message2> items;

    public FeatureRequestAdapter(List<Message2> items, FeatureRequestListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public FeatureRequestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching, because RecyclerView adds the view to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feature_request_card, parent, false);
        return new FeatureRequestHolder(v);
    }

    @Override
    public void onBindViewHolder(FeatureRequestHolder holder, int position) {
        Message2 message = items.get(position);

        Context context = holder.itemView.getContext();


        // There are four outcomes: received and rejected, received and approved, received but
        // neither (waiting for approval), and not yet received (pending). Only the first two hide
        // the edit button.
        if (message.getStatus().isReceived()) {
            if (message.getStatus().isRejected()) {
                holder.statusText.setText(R.string.fr_rejected);
                holder.editButton.setVisibility(View.GONE);

                holder.statusIcon.setImageResource(R.drawable.ic_close_action);
                holder.statusIcon.setColorFilter(context.getResources().getColor(R.color.colorDanger));
            } else if (message.getStatus().isApproved()) {
                holder.statusText.setText(R.string.fr_approved);
                holder.editButton.setVisibility(View.GONE);

                holder.statusIcon.setImageResource(R.drawable.ic_done);
                holder.statusIcon.setColorFilter(context.getResources().getColor(R.color.green));
            } else {
                holder.statusText.setText(R.string.fr_waiting_approval);
                holder.editButton.setVisibility(View.VISIBLE);

                holder.statusIcon.setImageResource(R.drawable.ic_timestamp);
                holder.statusIcon.setColorFilter(context.getResources().getColor(R.color.archiveswipe));
            }
        } else {
            holder.statusText.setText(R.string.fr_pending);
            holder.editButton.setVisibility(View.VISIBLE);

            holder.statusIcon.setImageResource(R.drawable.ic_timestamp);
            holder.statusIcon.setColorFilter(context.getResources().getColor(R.color.archiveswipe));
        }
        // Listeners are set again on each bind and capture this bind's position and message, so a
        // tap reports the row as it was when last bound.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(position, message);
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEdit(position, message);
            }
        });

        // The reply box shows when any of these three flags is set. Otherwise it is hidden so that
        // a recycled card does not keep an earlier item's reply.
        if (message.getStatus().isReceived() || message.getStatus().isApproved() || message.getStatus().isRejected()) {
            holder.receivedBox.setVisibility(View.VISIBLE);
            HtmlTextView bodyTextView = holder.receivedBodyBox.findViewById(R.id.shortMessageBody2);
            // The reply text is rendered as HTML from the status object's getStatus value.
            bodyTextView.setHtml(message.getStatus().getStatus());

            TextView textDateView = (TextView) holder.receivedBox.findViewById(R.id.text_send_status2);


            // The reply date format leaves out the time, unlike the format used for the sent date
            // below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

            Calendar currentDate = Calendar.getInstance();
            Calendar targetDate = Calendar.getInstance();
            targetDate.setTime(message.getStatus().getReplyDate());

            // Today is checked first, so the weekday label only covers other days of the current
            // week. A reply today shows "14:05", one two days earlier in the same week shows the
            // weekday name, and an older one shows "03.02.2021". The day check also needs the same
            // year.
            boolean today = currentDate.get(Calendar.DAY_OF_YEAR) == targetDate.get(Calendar.DAY_OF_YEAR) &&
                    currentDate.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR);
            boolean thisWeek = DateUtils2.isSameWeek(currentDate.getTime(), targetDate.getTime());

            if (today) {
                Date sendDate = message.getStatus().getReplyDate();
                String formattedDate = timeFormat.format(sendDate);
                textDateView.setText(formattedDate);

            } else if (thisWeek) {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting one here gives 0
                // to 6 before formatWeekday shifts again, so Monday (2) reaches index 0 of the
                // array.
                String day = formatWeekday(context, targetDate.get(Calendar.DAY_OF_WEEK) - 1);
                textDateView.setText(day);
            } else {
                Date sendDate = message.getStatus().getReplyDate();
                String formattedDate = dateFormat.format(sendDate);
                textDateView.setText(formattedDate);
            }
        } else {
            holder.receivedBox.setVisibility(View.GONE);
        }
        // The sent message body is shown for every item, rendered as HTML from getContent.
        HtmlTextView bodyTextView = holder.messageBoxRoot.findViewById(R.id.shortMessageBody);
        bodyTextView.setHtml(message.getContent());

        TextView textDateView = (TextView) holder.sentBox.findViewById(R.id.text_send_status);


        // Sent dates older than this week keep the time, for example 03.02.2021 14:05.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        Calendar currentDate = Calendar.getInstance();
        Calendar targetDate = Calendar.getInstance();
        // The same today, this week or older choice made for the reply is made again against the
        // message's own timestamp.
        targetDate.setTime(message.getTimestamp());

        boolean today = currentDate.get(Calendar.DAY_OF_YEAR) == targetDate.get(Calendar.DAY_OF_YEAR) &&
                currentDate.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR);
        boolean thisWeek = DateUtils2.isSameWeek(currentDate.getTime(), targetDate.getTime());

        if (today) {
            Date sendDate = message.getTimestamp();
            String formattedDate = timeFormat.format(sendDate);
            textDateView.setText(formattedDate);

        } else if (thisWeek) {
            String day = formatWeekday(context, targetDate.get(Calendar.DAY_OF_WEEK) - 1);
            textDateView.setText(day);
        } else {
            Date sendDate = message.getTimestamp();
            String formattedDate = dateFormat.format(sendDate);
            textDateView.setText(formattedDate);
        }

    }

    /**
     * Shifts weekday down by one to index R.array.weekdays, so weekday 3 reads index 2. A negative
     * result, from weekday 0 (Sunday), gives the last index, 6.
     */
    public String  formatWeekday(Context context, int weekday) {
        String[] daysOfWeek = context.getResources().getStringArray(R.array.weekdays);

        int adjustedWeekday = weekday - 1;
        if (adjustedWeekday < 0) {
            adjustedWeekday = 6;
        }

        return daysOfWeek[adjustedWeekday];
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Callbacks for a card's delete and edit buttons, given the adapter position at bind time and
     * the bound message.
     */
    public interface FeatureRequestListener {
        void onDelete(int position, Message2 message);

        void onEdit(int position, Message2 message);
    }

    /**
     * Looks up the card's views once so that binds reuse them; the two body views are looked up
     * inside their boxes during each bind.
     */
    public class FeatureRequestHolder extends RecyclerView.ViewHolder {
        TextView statusText;
        ImageView statusIcon;
        ImageView deleteButton;
        ImageView editButton;
        View sentBox;
        View receivedBox;
        View messageBoxRoot;
        View receivedBodyBox;

        FeatureRequestHolder(View itemView) {
            super(itemView);
            statusText = (TextView) itemView.findViewById(R.id.status);
            statusIcon = (ImageView) itemView.findViewById(R.id.statusIcon);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            editButton = (ImageView) itemView.findViewById(R.id.edit);

            messageBoxRoot = itemView.findViewById(R.id.messageboxRoot);
            receivedBox = itemView.findViewById(R.id.fr_received);
            receivedBodyBox = itemView.findViewById(R.id.messageboxRoot2);
            sentBox = itemView.findViewById(R.id.fr_sent);
        }
    }
}

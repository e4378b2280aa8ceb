/*
 * Shows lesson events as colored cards with a short topic and a timestamp, and passes card taps to
 * an OnItemClickListener together with this adapter. A card uses the event's background color when
 * one is set. Otherwise it derives a color from the event's type id through md5Hex, hashString and
 * toHexColor, and writes that color back to the event so later binds take the first path. The text
 * on each card is black or white, chosen by pickTextColor from the background's brightness.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.model2.LessonEvent;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

class ObservationAdapter extends RecyclerView.Adapter<ObservationAdapter.ObservationViewHolder> {

    private Context context;
    private List<LessonEvent> items;
    private OnItemClickListener listener;

    public class ObservationViewHolder extends RecyclerView.ViewHolder {
        TextView topicView, dateView;
        CardView cardView;

        ObservationViewHolder(View itemView) {
            super(itemView);
            topicView = (TextView) itemView.findViewById(R.id.topic);
            cardView = (CardView) itemView.findViewById(R.id.root);
            dateView = (TextView) itemView.findViewById(R.id.date);
        }
    }

    public ObservationAdapter(Context context, List<LessonEvent> items, OnItemClickListener listener) {
        this.context   = context;
        this.listener  = listener;
        this.items = items;
    }


    @NonNull
    @Override
    public ObservationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.student_observation, parent, false);
        return new ObservationViewHolder(view);
    }

    private int pickTextColor(int color) {
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        // Computes a weighted brightness from 0 to 255 from the RGB channels; 120 or above gives
        // black text. Pure red gives 255*299/1000 = 76, so white text; yellow gives (255*299 +
        // 255*587)/1000 = 225, so black text.
        return ((((red * 299) + (green * 587) + (blue * 114)) / 1000) >= 120 ? Color.BLACK : Color.WHITE);
    }

    private int hashString(String s) {
        int hash = 0;
        for (int i = 0; i < s.length(); i++) {
            // (hash << 5) - hash equals hash*31, so this is the string hash h*31 + c, with int
            // overflow wrapping around. For "ab": 97, then 97*31 + 98 = 3105.
            hash = s.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * Returns the hex MD5 of the number's decimal text, left-padded with zeros to 32 digits
     * because BigInteger.toString drops leading zeros. Returns null if the digest throws.
     */
    private String md5Hex(int value) {
        String str = String.valueOf(value);
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(str.getBytes());
            byte[] digested = digest.digest();
            BigInteger bigInt = new BigInteger(1, digested);
            String hashtext = bigInt.toString(16);
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            md5 = hashtext;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    private String toHexColor(int color) {
        // Keeps only the low 24 bits, so any int, negative ones included, maps to an opaque
        // #RRGGBB. For example, 3105 gives #000C21.
        return String.format("#%06X", (0xFFFFFF & color)).toUpperCase();
    }

    @Override
    public void onBindViewHolder(@NonNull ObservationViewHolder holder, int position) {
        final LessonEvent item = items.get(position);
        // Uses the short type when it is present and non-empty, and falls back to the full type
        // name otherwise.
        holder.topicView.setText(item.getTypeShort()==null||item.getTypeShort().isEmpty()?item.getTypeName():item.getTypeShort());
        if (item.getBackgroundColor() != null) {
            // The stored color must be in a form that Color.parseColor accepts, or it throws
            // IllegalArgumentException.
            final int bg = Color.parseColor(item.getBackgroundColor());
            holder.cardView.setCardBackgroundColor(bg);
            holder.dateView.setTextColor(pickTextColor(Color.parseColor(item.getBackgroundColor())));
            holder.topicView.setTextColor(pickTextColor(Color.parseColor(item.getBackgroundColor())));
        } else {
            final String md5str =  md5Hex(item.getTypeId());
            final int col = hashString(md5str);
            final int bg =  Color.parseColor(toHexColor(col));
            holder.cardView.setCardBackgroundColor(bg);
            holder.dateView.setTextColor(pickTextColor(bg));
            holder.topicView.setTextColor(pickTextColor(bg));
            // Stores the same string that toHexColor built, so the next bind of this item takes
            // the branch above and gets the same color.
            item.setBackgroundColor(String.format("#%06X", (0xFFFFFF & col)));
        }
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position, item, ObservationAdapter.this);
            }
        });
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Events from today show only the time; events on other days show the date and time,
        // formatted for the device locale.
        boolean today = DateUtils.isToday(item.getTimestamp().getTime());
        if (!today) {
            holder.dateView.setText(dateFormat.format(item.getTimestamp()));
        } else {
            holder.dateView.setText(timeFormat.format(item.getTimestamp()));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int pos, LessonEvent event, ObservationAdapter adapter);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

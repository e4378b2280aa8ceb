/*
 * Lists GeoPlace rooms as cards showing each place's display name. Every card is painted in the
 * theme's primary color with black or white text chosen by brightness, and a tap reports the
 * position and place to the listener.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import org.jetbrains.annotations.NotNull;

import app.geocode.GeoPlace;

import java.util.List;

public class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.RoomViewHolder> {

    private final Context context;
    private final List<GeoPlace> rooms;
    private final RoomAdapter.OnRoomClickListener roomClickListener;

    public RoomAdapter(Context context, List<GeoPlace> rooms, RoomAdapter.OnRoomClickListener roomClickListener) {
        this.context = context;
        this.roomClickListener = roomClickListener;
        this.rooms = rooms;
    }


    // Black text on bright backgrounds, white text on dark ones
    public static int textColorFor(int bgColor) {
        // Mid gray 128,128,128 gives (128*299 + 128*587 + 128*114) / 1000 = 128, which reaches the
        // threshold, so the text is black.
        return (Color.red(bgColor) * 299 + Color.green(bgColor) * 587 + Color.blue(bgColor) * 114) / 1000 >= 128.0 ? Color.BLACK : Color.WHITE;
    }

    @Override
    public void onBindViewHolder(final @NotNull RoomViewHolder holder, final int position) {
        final GeoPlace selectedRoom = rooms.get(position);
        
        // Resolved on each bind with resolveRefs true, so data holds the final color value when
        // colorPrimary points to a color resource.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int primaryColor = typedValue.data;

        holder.rootCard.setCardBackgroundColor(primaryColor);

        int textColor = textColorFor(primaryColor);
        holder.roomName.setTextColor(textColor);



        holder.roomName.setText(selectedRoom.getDisplayName());
        holder.rootCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position given at bind time.
                roomClickListener.onRoomClick(position, selectedRoom);
            }
        });

    }


    @NotNull
    @Override
    public RoomViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(com.lorvavo.alrara.R.layout.osm_location, parent, false);
        return new RoomViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    public interface OnRoomClickListener {
        void onRoomClick(int position, GeoPlace location);
    }

    /**
     * Holds the card and name views looked up once and reused across binds.
     */
    public class RoomViewHolder extends RecyclerView.ViewHolder {
        TextView roomName;
        CardView rootCard;


        RoomViewHolder(@NonNull @NotNull View itemView) {
            super(itemView);
            roomName = itemView.findViewById(com.lorvavo.alrara.R.id.roomName);
            rootCard = itemView.findViewById(com.lorvavo.alrara.R.id.rootCard);

        }
    }
}

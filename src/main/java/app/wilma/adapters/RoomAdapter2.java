/*
 * Shows rooms as colored cards in a RecyclerView, each labeled with the room's long caption.
 * onBindViewHolder normally takes the card color from the theme's colorPrimary through ColorUtils.
 * With useGeneratedColors, it instead derives the color from the room id through
 * getGeneratedColorHex, hashString and formatColorHex, so the same id always gets the same color.
 * getContrastTextColor then chooses black or white text. A card tap sends the position and the
 * Room to the RoomListener.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import app.chat.ColorUtils;
import app.model2.Room;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

public class RoomAdapter2 extends RecyclerView.Adapter<RoomAdapter2.RoomViewHolder>{
    private final List<Room> rooms;
    private final RoomListener listener;
    private final Context context;
    private final boolean useGeneratedColors;



    public RoomAdapter2(Context context,List<Room> rooms,RoomListener listener, boolean useGeneratedColors){
        this.context = context;
        this.listener = listener;
        this.rooms = rooms;
        this.useGeneratedColors = useGeneratedColors;
    }

    /**
     * Brightness is a weighted sum scaled to 0–255, with a cutoff of 128. Mid-gray (128,128,128)
     * scores 128 and gets black text, while (127,127,127) gets white.
     */
    public static int getContrastTextColor(int backgroundColor) {
        int red = Color.red(backgroundColor);
        int green = Color.green(backgroundColor);
        int blue = Color.blue(backgroundColor);

        int brightness = (red * 299 + green * 587 + blue * 114) / 1000;

        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * Computes hash*31 + char for each character, and int overflow wraps. For example, "ab" gives
     * 97, then 98 + 97*31 = 3105.
     */
    private int hashString(String str) {
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            hash = str.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * Only the low 24 bits are kept, giving an opaque #RRGGBB. For example, 3105 becomes #000C21.
     */
    private String formatColorHex(int intColor) {
        int rgb = intColor & 0xFFFFFF;
        return String.format("#%06X", rgb).toUpperCase();
    }

    /**
     * Returns the MD5 of the room id's string form as 32 lowercase hex digits, padded with the
     * leading zeros BigInteger drops. If the digest throws, the result is null.
     */
    private String getGeneratedColorHex(Room r){
        String username = String.valueOf(r.getId());
        String result = null;
        try{

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(username.getBytes());
            byte[] digest = md.digest();
            result = new BigInteger(1, digest).toString(16);
            while(result.length() < 32) {
                result = "0" + result;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }


    public class RoomViewHolder extends RecyclerView.ViewHolder{
        TextView roomName;
        CardView rootCard;

        RoomViewHolder(View view){
            super(view);
            roomName = view.findViewById(com.lorvavo.alrara.R.id.roomName);
            rootCard = view.findViewById(com.lorvavo.alrara.R.id.rootCard);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RoomViewHolder holder, final int position) {

        final Room room = this.rooms.get(position);
        int primaryColor;
        if(useGeneratedColors){
            // The 32-digit hex string is hashed again to an int, so the color depends on the room
            // id alone and stays the same on every bind.
            primaryColor = Color.parseColor(formatColorHex(hashString(getGeneratedColorHex(room))));
        } else {
            primaryColor = ColorUtils.resolveAttrColor(context, R.attr.colorPrimary);
        }

        holder.rootCard.setCardBackgroundColor(primaryColor);


        int textColor = getContrastTextColor(primaryColor);
        holder.roomName.setTextColor(textColor);
        holder.roomName.setText(room.getLongCaption());
        holder.rootCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position passed is the one captured at bind time.
                listener.onRoomClick(position,room);
            }
        });
    }

    @NonNull
    @Override
    public RoomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(com.lorvavo.alrara.R.layout.wilma_room, viewGroup, false);
        return new RoomViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    public interface RoomListener{
        void onRoomClick(int position, Room room);
    }
}

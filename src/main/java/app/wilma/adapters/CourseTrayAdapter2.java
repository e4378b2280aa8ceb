/*
 * Shows a RecyclerView list of course tiles, each built from a Pair whose first value picks the
 * tile color and whose second value is the displayed name. onCreateViewHolder inflates the tray
 * layout, and onBindViewHolder colors the card with the theme's colorPrimary. When
 * useGeneratedColors is set, it uses a color derived from the first value instead, passing it
 * through getGeneratedColorHex, then hashString, then formatColorHex. getContrastTextColor then
 * picks black or white text for that background. A tap on the card passes the bound position and
 * the Pair to the CourseTrayListener.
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

import app.model3.Pair;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

public class CourseTrayAdapter2 extends RecyclerView.Adapter<CourseTrayAdapter2.CourseTrayViewHolder>{

    /**
     * The caller's list is stored as given, and each bind and count reads it, so changes to it
     * show only after the caller notifies the adapter.
     */
    private List<Pair> courses;
    private CourseTrayListener listener;
    private Context context;
    private boolean useGeneratedColors;

    public CourseTrayAdapter2(Context ctx, List<Pair> courses, CourseTrayListener listener, boolean useGeneratedColors){
        this.context = ctx;
        this.listener = listener;
        this.courses = courses;
        this.useGeneratedColors = useGeneratedColors;
    }

    /**
     * Returns the MD5 of the first value's string form as 32 lowercase hex digits. BigInteger
     * drops leading zero nibbles, so the loop pads them back; for example, a 31-digit result gets
     * one leading 0. If any exception is thrown, the result stays null.
     */
    private String getGeneratedColorHex(Pair c){
        String username = String.valueOf(c.getFirst());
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

    /**
     * Brightness is a weighted sum scaled to 0–255, and alpha is ignored. Pure red (255,0,0) gives
     * 76245/1000 = 76, which is below 128, so the text is white. Pure green gives 149685/1000 =
     * 149, so the text is black.
     */
    public static int getContrastTextColor(int backgroundColor) {
        int red = Color.red(backgroundColor);
        int green = Color.green(backgroundColor);
        int blue = Color.blue(backgroundColor);

        int brightness = (red * 299 + green * 587 + blue * 114) / 1000;

        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * Each step computes hash*31 + char, and int overflow wraps. For example, "ab" gives 97, then
     * 98 + 97*31 = 3105.
     */
    private int hashString(String str) {
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            hash = str.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * Only the low 24 bits are kept as RGB, so the parsed color is always opaque. For example,
     * 3105 becomes #000C21 and -1 becomes #FFFFFF.
     */
    private String formatColorHex(int intColor) {
        int rgb = intColor & 0xFFFFFF;
        return String.format("#%06X", rgb).toUpperCase();
    }

    public class CourseTrayViewHolder extends RecyclerView.ViewHolder{
        TextView courseName;
        CardView rootCard;

        CourseTrayViewHolder(View view){
            super(view);
            courseName = view.findViewById(com.lorvavo.alrara.R.id.trayName);
            rootCard = view.findViewById(com.lorvavo.alrara.R.id.rootCard);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CourseTrayViewHolder holder, final int position) {
        final Pair course = this.courses.get(position);
        int primaryColor;
        TypedValue typedValue = new TypedValue();
        // Resolving with references followed leaves the final color value in typedValue.data. A
        // generated color replaces it below.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        primaryColor = typedValue.data;
        if(useGeneratedColors){
             primaryColor = Color.parseColor(formatColorHex(hashString(getGeneratedColorHex(course))));
        }

        holder.rootCard.setCardBackgroundColor(primaryColor);

        int textColor = getContrastTextColor(primaryColor);


        holder.courseName.setTextColor(textColor);
        holder.courseName.setText(course.getSecond());
        holder.rootCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured at bind time, not looked up again when the card
                // is tapped.
                listener.onCourseClick(position, course);
            }
        });
    }

    @NonNull
    @Override
    public CourseTrayViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(com.lorvavo.alrara.R.layout.wilma_course_tray, viewGroup, false);
        return new CourseTrayViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    public interface CourseTrayListener{
        void onCourseClick(int position, Pair course);
    }
}

/*
 * Binds a course group into a parent row of an expandable list. The row shows the group name and,
 * when the group has courses, the grade of its last course. The card color is either derived from
 * the group name through md5Hex, stringHash and toHexColor, or left as the card's current
 * background color. Both texts get black or white from contrastingTextColor.
 */
package app.wilma.adapters;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;

import app.courses.Course;
import app.courses.CourseGroup;
import com.lorvavo.alrara.R;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

import java.math.BigInteger;
import java.security.MessageDigest;

class RoomViewHolder extends ParentViewHolder<CourseGroup, Course> {
    private final TextView roomName;
    private final CardView rootCard;
    private final TextView grade;

    RoomViewHolder(View v) {
        super(v);
        roomName = v.findViewById(R.id.roomName);
        rootCard = v.findViewById(R.id.rootCard);
        grade = v.findViewById(R.id.grade);
    }

    public static int contrastingTextColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Formula for perceived brightness
        double brightness = (r * 299 + g * 587 + b * 114) / 1000.0;

        return (brightness >= 128) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Keys the color on the group name, so groups with the same name share a color; padding
     * restores the leading zeros that BigInteger drops, giving 32 characters.
     */
    private String md5Hex(CourseGroup info) {
        String id = String.valueOf(info.getGroupName());
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            byte[] hashBytes = digest.digest(id.getBytes());
            String hash = new BigInteger(1, hashBytes).toString(16);
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
            return hash;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private int stringHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = s.charAt(i) + ((h << 5) - h);
        }
        return h;
    }

    /**
     * Masking to 24 bits lets any int, including a negative hash, map to a six-digit "#RRGGBB"
     * string.
     */
    private String toHexColor(int color) {
        String hex = String.format("#%06X", (0xFFFFFF & color));
        return hex.toUpperCase();
    }


    public void bindRoom(CourseGroup info, boolean hashColors) {
        roomName.setText(info.getGroupName());
        @ColorInt int colorToUse = hashColors ? Color.parseColor(toHexColor(stringHash(md5Hex(info)))) : rootCard.getCardBackgroundColor().getDefaultColor();
        // A null or empty course list hides the grade view; otherwise the last course in the list
        // supplies the grade text.
        boolean containsGrades = info.getCourseList() != null && info.getCourseList().size() > 0;
        grade.setVisibility(containsGrades ? View.VISIBLE : View.GONE);
        if (containsGrades) {
            grade.setText(info.getCourseList().get(info.getCourseList().size() - 1).getGrade());
        }
        // The text colors are computed from the color actually set on the card, so they contrast
        // with it in both coloring modes.
        rootCard.setCardBackgroundColor(colorToUse);
        roomName.setTextColor(contrastingTextColor(colorToUse));
        grade.setTextColor(contrastingTextColor(colorToUse));
    }
}

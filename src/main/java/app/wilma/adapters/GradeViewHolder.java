/*
 * Binds one course grade into a child row of an expandable list, coloring its card and setting its
 * texts. bindGrade gets the card color in one of two ways. It either derives it from the course
 * codename through md5Hex, stringHash and toHexColor, or resolves the theme's colorPrimary
 * attribute. contrastingTextColor then chooses black or white for all five text views. The teacher
 * and graduation date lines appear only when those values are present.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;

import app.chat.ColorUtils;
import app.courses.Course;
import com.lorvavo.alrara.R;
import com.bignerdranch.expandablerecyclerview.ChildViewHolder;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;

class GradeViewHolder extends ChildViewHolder {

    private final TextView codeName;
    private final TextView name;
    private final TextView grade;
    private final TextView graduationDate;
    private final CardView rootCard;
    private final TextView teacher;

    GradeViewHolder(View v) {
        super(v);
        codeName = v.findViewById(R.id.codename);
        name = v.findViewById(R.id.name);
        grade = v.findViewById(R.id.grade);
        graduationDate = v.findViewById(R.id.graduationDate);
        rootCard = v.findViewById(R.id.rootCard);
        teacher = v.findViewById(R.id.teacher);
    }

    /**
     * A brightness of 128 or more on a 0–255 scale gives black text, and anything less gives
     * white; white (255,255,255) scores 255, so black.
     */
    public static int contrastingTextColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Formula for perceived brightness
        double brightness = (r * 299 + g * 587 + b * 114) / 1000.0;

        return (brightness >= 128) ? Color.BLACK : Color.WHITE;
    }

    /**
     * Keys the color on the codename, so rows with the same codename share a color; padding to 32
     * characters restores the leading zeros that BigInteger drops.
     */
    private String md5Hex(Course info) {
        String id = String.valueOf(info.getCodename());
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

    /**
     * Rolling hash h = c + 31*h with int overflow; toHexColor keeps only its low 24 bits as the
     * RGB value.
     */
    private int stringHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = s.charAt(i) + ((h << 5) - h);
        }
        return h;
    }

    private String toHexColor(int color) {
        String hex = String.format("#%06X", (0xFFFFFF & color));
        return hex.toUpperCase();
    }


    public void bindGrade(Course info, Context context, boolean hashColors) {
        @ColorInt int colorToUse = hashColors ? Color.parseColor(toHexColor(stringHash(md5Hex(info)))) : ColorUtils.resolveAttrColor(context, R.attr.colorPrimary);
        // A new formatter is built on each bind and uses the device's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        rootCard.setCardBackgroundColor(colorToUse);
        @ColorInt int textColor = contrastingTextColor(colorToUse);
        codeName.setTextColor(textColor);
        name.setTextColor(textColor);
        grade.setTextColor(textColor);
        graduationDate.setTextColor(textColor);
        teacher.setTextColor(textColor);
        name.setText(info.getName());
        codeName.setText(info.getCodename());
        grade.setText(info.getGrade());

        // Visibility is set in both branches because this holder may be reused for a row whose
        // teacher or graduation date was shown before.
        if (info.getTeacherName() != null) {
            teacher.setVisibility(View.VISIBLE);
            teacher.setText(context.getString(R.string.grade_teacher, info.getTeacherName()));
        } else {
            teacher.setVisibility(View.GONE);
        }

        if (info.getGraduateDate() != null) {
            graduationDate.setVisibility(View.VISIBLE);
            graduationDate.setText(context.getString(R.string.graduated_on, formatter.format(info.getGraduateDate())));
        } else {
            graduationDate.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows each Course as a colored card in a RecyclerView. onCreateViewHolder inflates the card, and
 * CourseViewHolder looks up its views once; onBindViewHolder then fills them for the course at a
 * position. The card color comes from one of two places, chosen by the hashColors flag fixed at
 * construction. It is either a chain of private helpers (md5Hex, then stringHash, then toHexColor)
 * keyed on the course id, or the theme's primary color. contrastingTextColor then picks black or
 * white for the card's text and icons, and taps go to the OnCourseClickListener.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ColorUtils;
import app.dialog.AppUtils;
import app.model2.Course;
import app.model2.Exam;
import app.model2.Homework;
import com.lorvavo.alrara.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseViewHolder> {

    private final OnCourseClickListener listener;
    private final List<Course> courses;
    private final Context context;
    /**
     * When true, each card's color is derived from its course id, so a course gets the same color
     * on every bind; when false, all cards use the theme's primary color.
     */
    private final boolean hashColors;

    public CourseAdapter(Context context, List<Course> courses, OnCourseClickListener listener, boolean hashColors) {
        this.context = context;
        this.listener = listener;
        this.courses = courses;
        this.hashColors = hashColors;
    }

    /**
     * Returns the MD5 digest of the id's string form as 32 lowercase hex characters. BigInteger
     * with signum 1 reads the bytes as a positive number, and toString(16) drops leading zeros, so
     * the loop pads them back. Returns null if the digest cannot be made.
     */
    private String md5Hex(Course info) {
        String id = String.valueOf(info.getCourseId());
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
     * Folds the string into an int as h = c + 31*h per character, since (h << 5) - h equals 31*h;
     * overflow wraps. For "ab": h = 97, then 98 + 97*31 = 3105.
     */
    private int stringHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = s.charAt(i) + ((h << 5) - h);
        }
        return h;
    }

    /**
     * Keeps only the low 24 bits, so negative hashes still give six hex digits; 3105 becomes
     * "#000C21", which Color.parseColor reads as an opaque color.
     */
    private String toHexColor(int color) {
        String hex = String.format("#%06X", (0xFFFFFF & color));
        return hex.toUpperCase();
    }

    /**
     * Uses a weighted RGB brightness on a 0–255 scale. Pure red gives 255*299/1000 = 76.2, below
     * 128, so white; yellow gives (255*299 + 255*587)/1000 = 225.9, so black.
     */
    public static int contrastingTextColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Formula for perceived brightness
        double brightness = (r * 299 + g * 587 + b * 114) / 1000.0;

        return (brightness >= 128) ? Color.BLACK : Color.WHITE;
    }

    private void applyTextColor(CourseViewHolder holder, int color) {
        holder.eventInfo.setTextColor(color);
        holder.homeworksCount.setTextColor(color);
        holder.enrollDate.setTextColor(color);
        holder.examsCount.setTextColor(color);
        holder.subject.setTextColor(color);
        holder.maxPeople.setTextColor(color);
        tintIcon(holder.examsIcon, color);
        tintIcon(holder.homeworksIcon, color);
        tintIcon(holder.examDateIcon, color);
        tintIcon(holder.teachersIcon, color);
    }

    private void tintIcon(ImageView imageView, int color) {
        Drawable drawable = imageView.getDrawable();
        // mutate() gives this view its own drawable state, so the color filter does not spread to
        // other views that load the same drawable resource.
        drawable = drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(drawable);
    }

    @Override
    public void onBindViewHolder(CourseViewHolder holder, final int position) {
        Course course = courses.get(position);
        // The background color is chosen first because the text and icon color is derived from it.
        @ColorInt int colorToUse = hashColors ? Color.parseColor(toHexColor(stringHash(md5Hex(course)))) : ColorUtils.getPrimaryColor(context);
        holder.rootCard.setCardBackgroundColor(colorToUse);
        @ColorInt int textColor = contrastingTextColor(colorToUse);
        applyTextColor(holder, textColor);
        holder.eventInfo.setText(course.getCourseName());
        holder.subject.setText(course.getCaption());
        // The listener captures the position and course of this bind and passes both on a tap.
        holder.rootCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCourseClick(position, course);
            }
        });
        // Joins teacher names with ", " and no trailing separator: teachers A and B give "A, B";
        // an empty list gives an empty string.
        StringBuilder teachers = new StringBuilder();
        for (int i = 0; i < course.getTeachers().size(); i++) {
            teachers.append(course.getTeachers().get(i).getTeacherName());
            if (i < course.getTeachers().size() - 1) {
                teachers.append(", ");
            }
        }
        List<Exam> exams = new ArrayList<>();

        // Counts only exams whose date is still ahead of now; compareTo is negative when the
        // current time is before the exam date.
        for (Exam examItem : course.getExams()) {
            if (new Date().compareTo(examItem.getDate()) < 0) {
                exams.add(examItem);
            }
        }
        holder.examsCount.setText(String.valueOf(exams.size()));

        List<Homework> homeworksToReturn = new ArrayList<>();
        Calendar homeworkCalendar = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        // Keeps homework whose AppUtils.daysBetween value from its date to today is 7 or less; one
        // Calendar is reused by resetting its time per item.
        for (Homework homeworkItem : course.getHomeworkItems()) {
            homeworkCalendar.setTime(homeworkItem.getDate());
            long daysBetween = AppUtils.daysBetween(homeworkCalendar, today);
            if (daysBetween <= 7) {
                homeworksToReturn.add(homeworkItem);
            }
        }

        holder.homeworksCount.setText(String.valueOf(homeworksToReturn.size()));
        homeworksToReturn.clear();

        holder.maxPeople.setText(teachers);
        // Both branches set visibility because a recycled holder would otherwise keep the previous
        // course's date line. Dates print as two-digit day and month and four-digit year, joined
        // by dots.
        if (course.getStartDate() != null && course.getEndDate() != null) {
            holder.enrollDate.setVisibility(View.VISIBLE);
            holder.examDateIcon.setVisibility(View.VISIBLE);
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            holder.enrollDate.setText(context.getString(R.string.wilma_duration, formatter.format(course.getStartDate()), formatter.format(course.getEndDate())));
        } else {
            holder.enrollDate.setVisibility(View.GONE);
            holder.examDateIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_group, parent, false);
        return new CourseViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    public interface OnCourseClickListener {
        void onCourseClick(int position, Course model);
    }

    public class CourseViewHolder extends RecyclerView.ViewHolder {
        TextView eventInfo;
        CardView rootCard;
        TextView subject;
        TextView homeworksCount;
        TextView enrollDate;
        TextView maxPeople;
        ImageView examsIcon;
        ImageView homeworksIcon;
        TextView examsCount;
        ImageView examDateIcon;
        ImageView teachersIcon;

        CourseViewHolder(View view) {
            super(view);
            eventInfo = view.findViewById(R.id.eventInfo);
            rootCard = view.findViewById(R.id.rootCard);
            homeworksCount = view.findViewById(R.id.courseHomeworks);
            enrollDate = view.findViewById(R.id.enrollDate);
            maxPeople = view.findViewById(R.id.maxPeople);
            examsIcon = view.findViewById(R.id.courseExamsIcon);
            homeworksIcon = view.findViewById(R.id.courseHomeworksIcon);
            examsCount = view.findViewById(R.id.courseExams);
            examDateIcon = view.findViewById(R.id.examDateIcon);
            teachersIcon = view.findViewById(R.id.examTeachersIcon);
            subject = view.findViewById(R.id.subject);
        }
    }
}

/*
 * Shows homework entries as cards, each matched by course id to a course from the second list for
 * its name, teacher line and card color. Every bind first restores the text and colors the holder
 * captured from the layout, then overwrites them when a course matches. The card color is the
 * user's stored homework background color, seeded from the theme's primary color when empty. When
 * the stored MigrationState reports shown, a hash of the course id replaces it. The text color
 * then follows the background's brightness, and card clicks hand the position, homework and
 * matched course to the listener.
 */
package app.wilma.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import org.jetbrains.annotations.NotNull;

import account.AccountRepository;

import app.chat.ColorUtils;
import app.model2.Course;
import app.model2.Homework;
import app.model2.TeacherRecipient;
import app.sync.MigrationState;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class HomeworkAdapter extends RecyclerView.Adapter<HomeworkAdapter.HomeworkViewHolder> {

    private final Context context;

    /**
     * One entry per card; getItemCount follows this list.
     */
    private final List<Homework> lessons;

    /**
     * Courses searched by course id on every bind; must not be null.
     */
    private final List<Course> homeworks;

    private final HomeworkAdapter.OnHomeworkClickListener listener;

    public HomeworkAdapter(Context context, List<Homework> lessons, @NonNull List<Course> homeworks, HomeworkAdapter.OnHomeworkClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.lessons = lessons;
        this.homeworks = homeworks;
    }


    // Black text on bright backgrounds, white text on dark ones
    public static int textColorFor(int bgColor) {
        // Uses the weighted brightness (299 R + 587 G + 114 B) / 1000 in integer math. Pure red
        // gives 76, so the text is white; yellow 255,255,0 gives 225, so it is black.
        return (Color.red(bgColor) * 299 + Color.green(bgColor) * 587 + Color.blue(bgColor) * 114) / 1000 >= 128.0 ? Color.BLACK : Color.WHITE;
    }


    /**
     * Returns the MD5 of the course id's decimal digits as 32 lowercase hex characters. BigInteger
     * with signum 1 reads the digest as a non-negative number, and its hex form drops leading
     * zeros, so the loop pads them back. For example, a digest starting with byte 0x0A gives 31
     * digits and gets one 0 in front. Returns null if the digest step throws.
     */
    private String md5Hash(Course course) {
        String text = String.valueOf(course.getCourseId());
        String md5 = null;

        try {

            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(text.getBytes());
            byte[] a = digest.digest();

            md5 = new BigInteger(1, a).toString(16);

            while (md5.length() < 32) {
                md5 = "0" + md5;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return md5;

    }

    /**
     * Multiplies by 31 through (hash << 5) - hash and adds each char, wrapping on overflow. This
     * yields the same value as String.hashCode for the same text; a null string throws.
     */
    private int stringHash(String str) {
        int hash = 0;
        for (int i = 0; i < str.length(); i++) {
            hash = str.charAt(i) + ((hash << 5) - hash);
        }
        return hash;
    }

    /**
     * Keeps only the low 24 bits and prints them as six uppercase hex digits, dropping alpha:
     * 0x12AB34CD becomes #AB34CD and -1 becomes #FFFFFF.
     */
    private String formatHexColor(int colorHex) {
        final String output = String.format("#%06X", (0xFFFFFF & colorHex)).toUpperCase();
        return output;
    }

    @Override
    public void onBindViewHolder(final @NotNull HomeworkViewHolder holder, final int position) {

        // Stays null when no course has the homework's course id. The click listener then receives
        // null, and the card keeps the layout's own course fields and colors.
        holder.serverName.setText(holder.defaultName);
        holder.serverUrl.setText(holder.defaultUrl);
        holder.rootCard.setCardBackgroundColor(holder.defaultCardColor);
        holder.serverName.setTextColor(holder.defaultNameColors);
        holder.serverUrl.setTextColor(holder.defaultUrlColors);
        holder.serverStatus.setTextColor(holder.defaultStatusColors);
        Course selectedCourse = null;
        // Each matching course overwrites the card, so with duplicate ids the last one wins.
        for (Course course : homeworks) {
            if (course.getCourseId() == lessons.get(position).getCourseId()) {
                AccountRepository accountRepository = AccountRepository.getInstance(context);
                MigrationState migrationState = new Gson().fromJson(accountRepository.getCurrentUserValue(6), MigrationState.class);

                selectedCourse = course;

                holder.serverName.setText(course.getCourseName());

                String color = accountRepository.getCurrentUserString(AuthenticatorService.custHomeworkBgKey);

                // Seeds the stored color from the theme's primary color as #RRGGBB on first use,
                // so the read below finds a value.
                if(color == null || color.isEmpty()) {
                    accountRepository.setCurrentKeyValue(AuthenticatorService.custHomeworkBgKey,  String.format("#%06X", (0xFFFFFF & ColorUtils.resolveAttrColor(context, R.attr.colorPrimary))));
                }

                String col = accountRepository.getCurrentUserString(AuthenticatorService.custHomeworkBgKey);

                // Per-course color derived from the course id
                if (migrationState.getShown()) {
                    int hashCode = stringHash(md5Hash(course));
                    col = formatHexColor(hashCode);
                }

                // parseColor throws IllegalArgumentException for a stored string it cannot read.
                int bgColor = Color.parseColor(col);
                holder.rootCard.setCardBackgroundColor(bgColor);
                int textColor = textColorFor(bgColor);
                holder.serverUrl.setTextColor(textColor);
                holder.serverStatus.setTextColor(textColor);
                holder.serverName.setTextColor(textColor);

                // Only the second-to-last teacher is followed by a separator
                StringBuilder teacherName = new StringBuilder();
                // With teachers A and B this produces A, B; indexOf finds each teacher's position
                // by equality, and an empty list leaves the line empty.
                for(TeacherRecipient teacher: course.getTeachers()) {
                    if(course.getTeachers().indexOf(teacher) == course.getTeachers().size() -2 && course.getTeachers().size() > 1) {
                        teacherName.append(teacher.getTeacherName());
                    }else if(course.getTeachers().indexOf(teacher) == course.getTeachers().size() -2 && course.getTeachers().size() > 2) {
                        teacherName.append(teacher.getTeacherCode());
                    }else{
                        teacherName.append(teacher.getTeacherName());
                        continue;
                    }
                    teacherName.append(", ");
                }

                holder.serverUrl.setText(teacherName);
            }
        }


        // Shows the homework date as two-digit day, month and year separated by dots, in the
        // default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        holder.serverStatus.setText(simpleDateFormat.format(lessons.get(position).getDate()));

        final Course selectedCourseObject = selectedCourse;

        holder.rootCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position given at this bind; the course is null when nothing matched.
                listener.onHomeworkClick(position, lessons.get(position), selectedCourseObject);
            }
        });

    }

    @NotNull
    @Override
    public HomeworkViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(com.lorvavo.alrara.R.layout.homeworkcard, parent, false);
        return new HomeworkViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    public interface OnHomeworkClickListener {
        void onHomeworkClick(int position, Homework lesson, Course course);
    }

    /**
     * Holds the card views plus the layout's own text and colors, captured once so each bind can
     * restore them before applying a course.
     */
    public class HomeworkViewHolder extends RecyclerView.ViewHolder {
        TextView serverName;
        TextView serverStatus;
        CardView rootCard;
        TextView serverUrl;
        RecyclerView attachmentsView;
        private final CharSequence defaultName;
        private final CharSequence defaultUrl;
        private final ColorStateList defaultCardColor;
        private final ColorStateList defaultNameColors;
        private final ColorStateList defaultUrlColors;
        private final ColorStateList defaultStatusColors;

        HomeworkViewHolder(@NonNull @NotNull View itemView) {
            super(itemView);
            serverName = itemView.findViewById(com.lorvavo.alrara.R.id.serverName);
            serverStatus = itemView.findViewById(com.lorvavo.alrara.R.id.serverStatus);
            rootCard = itemView.findViewById(com.lorvavo.alrara.R.id.rootCard);
            serverUrl = itemView.findViewById(com.lorvavo.alrara.R.id.serverUrl);
            attachmentsView = itemView.findViewById(com.lorvavo.alrara.R.id.attachmentsView);
            defaultName = serverName.getText();
            defaultUrl = serverUrl.getText();
            defaultCardColor = rootCard.getCardBackgroundColor();
            defaultNameColors = serverName.getTextColors();
            defaultUrlColors = serverUrl.getTextColors();
            defaultStatusColors = serverStatus.getTextColors();
        }
    }
}

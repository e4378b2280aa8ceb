/*
 * Binds TeacherDetail entries to lesson cards. Teacher and course names are listed once per id and
 * joined by commas, the time reads HH:mm-HH:mm, and the card takes the entry's colour with black
 * or white text for contrast. The entry type decides the rest: "Teaching" adds a student count and
 * the teachers, and "Reservation" swaps the title for getText. A tap reports its position and
 * entry to the LessonClickListener.
 */
package app.schedule;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model2.Lesson;
import app.model2.TeacherRecipient;
import app.teacher.CourseItem;
import app.teacher.TeacherDetail;

public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.LessonViewHolder> {

    public class LessonViewHolder extends RecyclerView.ViewHolder {
        TextView roomsView;
        TextView timeView;
        TextView serverNameView;
        CardView cardView;
        TextView reservatorView;
        TextView studentsView;
        TextView teachersView;

        LessonViewHolder(View v) {
            super(v);
            timeView = v.findViewById(R.id.time);
            serverNameView = v.findViewById(R.id.serverName);
            cardView = v.findViewById(R.id.rootCard);
            reservatorView = v.findViewById(R.id.reservator);
            studentsView = v.findViewById(R.id.students);
            teachersView = v.findViewById(R.id.teachers);
            roomsView = v.findViewById(R.id.rooms);
        }
    }

    private final Context context;
    private final List<TeacherDetail> lessons;
    private final LessonClickListener listener;
    private boolean compact;

    public LessonAdapter(Context context, List<TeacherDetail> lessons, LessonClickListener listener, boolean compact) {
        this.context = context;
        this.listener = listener;
        this.lessons = lessons;
        this.compact = compact;
    }

    /**
     * Integer luma in thousandths: yellow (255, 255, 0) gives 225 and black text, while pure blue
     * gives 29 and white text.
     */
    public static int getContrastColor(int color) {
        double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return y >= 128 ? Color.BLACK : Color.WHITE;
    }

    @Override
    public void onBindViewHolder(final LessonViewHolder holder, final int position) {
        final TeacherDetail entry = lessons.get(position);
        StringBuilder teachers = new StringBuilder();
        StringBuilder courses = new StringBuilder();
        StringBuilder timeBuilder = new StringBuilder();
        List<TeacherRecipient> teacherContainer = new ArrayList<>();
        // A teacher whose id is already listed is skipped. Whether a comma follows depends on the
        // index in the full list, not on how many names remain.
        for (int i = 0; i < entry.getTeachers().size(); i++) {
            TeacherRecipient recipient = entry.getTeachers().get(i);
            //If contains skip this teacher
            if (containsTeacher(recipient, teacherContainer))
                continue;
            teachers.append(recipient.getTeacherName());
            teacherContainer.add(recipient);
            if (!(i == entry.getTeachers().size() - 1)) {
                teachers.append(", ");
            }
        }
        List<CourseItem> courseContainer = new ArrayList<>();
        // Courses are de-duplicated the same way, by lesson id.
        for (int i = 0; i < entry.getCourses().size(); i++) {
            CourseItem course = entry.getCourses().get(i);
            //If contains skip this course
            if (containsCourse(course, courseContainer))
                continue;
            courses.append(course.getName());
            courseContainer.add(course);
            if (!(i == entry.getCourses().size() - 1)) {
                courses.append(", ");
            }
        }
        //Show courses if not empty
        holder.roomsView.setVisibility(entry.getCourses().size() > 0 ? View.VISIBLE : View.GONE);
        holder.roomsView.setText(courses);
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Start and end come from lessons.get(position), the same object as entry.
        timeBuilder.append(formatter.format(lessons.get(position).getStart())).append("-").append(formatter.format(lessons.get(position).getEnd()));
        holder.serverNameView.setText(entry.getLongText());
        // Both views are hidden first because holders are reused; otherwise a card once bound as
        // Teaching would keep them visible for an entry of another type.
        holder.studentsView.setVisibility(View.GONE);
        holder.teachersView.setVisibility(View.GONE);
        // getType must not be null, or equals throws.
        if (entry.getType().equals("Teaching")) {
            holder.studentsView.setVisibility(View.VISIBLE);
            // Teachers show only when at least one distinct teacher was added.
            holder.teachersView.setVisibility(teacherContainer.size() > 0 ? View.VISIBLE : View.GONE);
            holder.studentsView.setText(context.getString(R.string.wilma_students_count, String.valueOf(entry.getStudentsCount())));
            holder.teachersView.setText(teachers);
        } else if (entry.getType().equals("Reservation")) {
            // This overrides the getLongText set above; other types keep the long text.
            holder.serverNameView.setText(entry.getText());
        }
        holder.timeView.setText(timeBuilder);
        holder.reservatorView.setText(entry.getReservator());
        holder.cardView.setCardBackgroundColor(entry.getColor());
        // One contrast colour serves each text view recoloured below.
        int color = getContrastColor(entry.getColor());
        holder.serverNameView.setTextColor(color);
        holder.timeView.setTextColor(color);
        holder.roomsView.setTextColor(color);
        holder.cardView.setCardBackgroundColor(entry.getColor());
        holder.reservatorView.setTextColor(color);
        holder.studentsView.setTextColor(color);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured at bind time.
                listener.onItemClick(position, lessons.get(position));
            }
        });
    }

    @Override
    public LessonAdapter.LessonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.teacher_lessoncard, parent, false);
        return new LessonViewHolder(itemView);
    }

    /**
     * Linear scan comparing lesson ids with ==; it runs through the whole list even after a match.
     */
    public boolean containsCourse(CourseItem course, List<CourseItem> list) {
        boolean found = false;
        for (CourseItem item : list) {
            if (item.getLessonId() == course.getLessonId()) {
                found = true;
            }
        }
        return found;
    }

    /**
     * The same scan, matching teacher ids.
     */
    public boolean containsTeacher(TeacherRecipient recipient, List<TeacherRecipient> list) {
        boolean found = false;
        for (TeacherRecipient item : list) {
            if (item.getTeacherId() == recipient.getTeacherId()) {
                found = true;
            }
        }
        return found;
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    public interface LessonClickListener {
        void onItemClick(int position, Lesson classEntry);
    }
}

/*
 * Draws each lesson as a card filled with the lesson's color and shows its time range, title and
 * reservator. For "Teaching" lessons it also shows the student count and the teacher names, each
 * teacher kept once by ID; "Reservation" lessons show `getText` instead of the long text. Text
 * colors come from `contrastTextColor` so they stay readable on the card color. A card click
 * reports the bound position and its lesson to `LessonClickListener`.
 */
package app.lessons;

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

public class LessonCardAdapter extends RecyclerView.Adapter<LessonCardAdapter.LessonViewHolder> {

    private Context context;
    private LessonClickListener listener;
    private List<Lesson> lessons;
    private boolean compact;


    public LessonCardAdapter(Context context,
                             List<Lesson> lessons,
                             LessonClickListener listener,
                             boolean compact) {
        this.context = context;
        this.listener = listener;
        this.lessons = lessons;
        this.compact = compact;
    }

    // Picks black or white text depending on the perceived brightness of the background color
    public static int contrastTextColor(int color) {
        // Weights per thousand for red, green and blue; alpha is ignored. Pure red (255,0,0) gives
        // 76.245, which is below 128, so the text is white. Yellow (255,255,0) gives 225.93, so
        // the text is black.
        final double luminance =
                (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000.0;
        return luminance >= 128.0 ? Color.BLACK : Color.WHITE;
    }

    @Override
    public void onBindViewHolder(LessonViewHolder holder, int position) {
        final Lesson lesson = this.lessons.get(position);
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder timeBuilder = new StringBuilder();

        List<TeacherRecipient> teacherRecipients = new ArrayList<>();

        // Teachers are taken in list order and skipped when their ID was already kept. For
        // example, IDs 3, 5, 3 keep the names for 3 and 5.
        for (int i = 0; i < lesson.getTeachers().size(); i++) {
            TeacherRecipient teacherRecipient = lesson.getTeachers().get(i);
            if (!containsTeacher(teacherRecipient, teacherRecipients)) {
                stringBuilder.append(teacherRecipient.getTeacherName());
                teacherRecipients.add(teacherRecipient);
                if (!(i == lesson.getTeachers().size() - 1)) {
                    stringBuilder.append(", ");
                }
            }
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        timeBuilder.append(simpleDateFormat.format(this.lessons.get(position).getStart()))
                .append("-")
                .append(simpleDateFormat.format(this.lessons.get(position).getEnd()));

        holder.serverNameText.setText(lesson.getLongText());

        // Both views are hidden first so a recycled card from a Teaching lesson does not keep
        // showing them; only the Teaching branch turns them back on.
        holder.studentsText.setVisibility(View.GONE);
        holder.teachersText.setVisibility(View.GONE);
        // The type must be non-null, because equals is called on it.
        if (lesson.getType().equals("Teaching")) {
            holder.studentsText.setVisibility(View.VISIBLE);
            holder.teachersText.setVisibility(View.VISIBLE);
            // The count is passed as a string into the formatted string resource.
            holder.studentsText.setText(context.getString(R.string.wilma_students_count
                    , String.valueOf(lesson.getStudentsCount())));
            holder.teachersText.setText(stringBuilder);
        } else if (lesson.getType().equals("Reservation")) {
            // For reservations the short text replaces the long text set above; any other type
            // keeps the long text.
            holder.serverNameText.setText(lesson.getText());
        }

        holder.timeText.setText(timeBuilder);
        holder.reservatorText.setText(lesson.getReservator());

        holder.cardView.setCardBackgroundColor(lesson.getColor());

        int textColor = contrastTextColor(lesson.getColor());
        holder.serverNameText.setTextColor(textColor);
        holder.timeText.setTextColor(textColor);
        holder.cardView.setCardBackgroundColor(lesson.getColor());
        holder.reservatorText.setTextColor(textColor);
        holder.studentsText.setTextColor(textColor);

        // On click, reports the position this card was bound at and the lesson found at that index
        // at click time.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLessonClick(position, lessons.get(position));
            }
        });

    }


    @Override
    public LessonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.room_lessoncard, parent, false);
        LessonViewHolder viewHolder = new LessonViewHolder(v);
        return viewHolder;
    }

    /**
     * Scans the whole list and compares teacher IDs rather than objects. An empty list gives
     * false.
     */
    public boolean containsTeacher(TeacherRecipient teacherRecipient, List<TeacherRecipient> teacherRecipientList) {
        boolean contains = false;

        for (TeacherRecipient recipient : teacherRecipientList) {
            if (recipient.getTeacherId() == teacherRecipient.getTeacherId()) {
                contains = true;
            }
        }
        return contains;
    }

    /**
     * entryId receives the card's adapter position.
     */
    public interface LessonClickListener {
        void onLessonClick(int entryId, Lesson entry);
    }


    @Override
    public int getItemCount() {
        return this.lessons.size();
    }

    public class LessonViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView serverNameText;
        CardView cardView;
        TextView reservatorText;
        TextView studentsText;
        TextView teachersText;


        LessonViewHolder(View itemView) {
            super(itemView);

            timeText = itemView.findViewById(R.id.time);
            serverNameText = itemView.findViewById(R.id.serverName);
            cardView = itemView.findViewById(R.id.rootCard);
            reservatorText = itemView.findViewById(R.id.reservator);
            studentsText = itemView.findViewById(R.id.students);
            teachersText = itemView.findViewById(R.id.teachers);

        }
    }
}

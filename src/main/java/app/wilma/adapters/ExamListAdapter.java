/*
 * Binds a list of Exam objects to exam cards in a RecyclerView, one card per position.
 * onCreateViewHolder inflates the card and ExamViewHolder looks up its views once.
 * onBindViewHolder then picks the card colour (course hash, the stored exams background, or the
 * past-exam grey) and derives a readable text colour from it with contrastColor. It then fills or
 * hides each field and wires the click. The exam list is held by reference, so its owner changes
 * it in place and then calls notifyDataChanged; clicks report the adapter position at click time
 * and the exam found there.
 */
package app.wilma.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;
import app.chat.ColorUtils;
import app.model2.Course;
import app.model2.Exam;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One card per Exam, laid out like the exams widget's card (R.layout.widgetexamscard): course,
 * exam name, topic, date, teachers and grade. The card is coloured from the course id or from the
 * user's exams background colour, and past exams are greyed out and struck through unless the
 * list is one tab of the categorized exams view.
 */
public class ExamListAdapter extends RecyclerView.Adapter<ExamListAdapter.ExamViewHolder> {

    private final Context context;
    private final List<Exam> exams;
    private final ExamClickListener listener;
    private final boolean courseColors;
    private final boolean courseView;
    private final boolean categorized;
    private final boolean upcoming;

    /**
     * courseColors colours each card from its course id. courseView marks the exam list of a single
     * course, so the course name is not repeated on every card. categorized marks a tab of the
     * categorized exams view, which already sorts exams by state, so past exams are not greyed
     * out. upcoming names today's and tomorrow's exams instead of giving their date.
     */
    public ExamListAdapter(Context context, List<Exam> exams, ExamClickListener listener, boolean courseColors, boolean courseView, boolean categorized, boolean upcoming) {
        this.context = context;
        this.exams = exams;
        this.listener = listener;
        this.courseColors = courseColors;
        this.courseView = courseView;
        this.categorized = categorized;
        this.upcoming = upcoming;
    }

    /**
     * The list given to the constructor is refilled in place by its owner, which then calls this.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Picks black or white text for a background by its weighted brightness, 299, 587 and 114 per
     * mille of red, green and blue, on a 0 to 255 scale. For example, pure red 255,0,0 gives 76.2,
     * below 128, so the text is white; light grey 200,200,200 gives 200, so the text is black.
     */
    public static int contrastColor(int color) {
        double brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000.0;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The same colour the course gets everywhere else: MD5 of the decimal course id, folded by
     * hash * 31 + char and cut to 24 bits.
     */
    private static int courseColor(Course course) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            md5 = new BigInteger(1, digest.digest(String.valueOf(course.getCourseId()).getBytes())).toString(16);
            // BigInteger's hex form drops leading zeros, so the loop pads it back to 32 digits;
            // without this, digests that start with zero nibbles would fold to a different hash.
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int hash = 0;
        // This equals hash * 31 + char in int arithmetic, which wraps on overflow; only the low 24
        // bits are kept below, and those come out the same despite the wrap.
        for (int i = 0; i < md5.length(); i++) {
            hash = md5.charAt(i) + ((hash << 5) - hash);
        }
        // The mask keeps three colour bytes and drops the sign, so a negative hash still yields
        // six hex digits: a hash of -1 becomes 0xFFFFFF, "#FFFFFF". A six-digit string parses to a
        // fully opaque colour.
        return Color.parseColor(String.format("#%06X", (0xFFFFFF & hash)));
    }

    /**
     * The user's exams background colour; the theme's primary colour is stored first when none
     * is set, as the exams widget does.
     */
    private int backgroundColor() {
        // Read on every bind. A missing or empty setting is replaced by the theme's primary colour
        // with its alpha stripped, and that value is written back, so later binds read the stored
        // value.
        AccountRepository preferences = AccountRepository.getInstance(context);
        String hex = preferences.getCurrentUserString(AuthenticatorService.custExamsBgKey);
        if (hex == null || hex.isEmpty()) {
            hex = String.format("#%06X", (0xFFFFFF & ColorUtils.resolveAttrColor(context, R.attr.colorPrimary)));
            preferences.setCurrentKeyValue(AuthenticatorService.custExamsBgKey, hex);
        }
        return Color.parseColor(hex);
    }

    /**
     * With upcoming set, returns the localized word for today or tomorrow, else dd.MM.yyyy in the
     * default locale. Days are matched on year and day of year, so the time of day is ignored.
     * Tomorrow is found by adding one day to the current calendar, which rolls over the year, so
     * on the last day of a year an exam on the first day of the next year still reads as tomorrow.
     */
    private String formatDate(Date date) {
        if (upcoming) {
            Calendar day = Calendar.getInstance();
            day.setTime(date);
            Calendar today = Calendar.getInstance();
            if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.wilma_today);
            }
            today.add(Calendar.DAY_OF_YEAR, 1);
            if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.wilma_tomorrow);
            }
        }
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
    }

    @Override
    public void onBindViewHolder(@NonNull ExamViewHolder holder, int position) {
        final Exam exam = exams.get(position);
        // Exams without a course show the unknown-exam string as their course name; it becomes the
        // title too when the exam has no name.
        String courseName = exam.getCourse() != null ? exam.getCourse().getCourseName() : context.getString(R.string.unknown_exam);

        // Without a course, or with courseColors off, every card uses the shared background
        // colour.
        int background = courseColors && exam.getCourse() != null ? courseColor(exam.getCourse()) : backgroundColor();
        // An exam is past once the current moment is after its stored date and time; an exam
        // without a date is never past.
        boolean past = exam.getDate() != null && new Date().compareTo(exam.getDate()) > 0;
        // Past exams are greyed and struck through, as on the widget, except in the categorized
        // tabs.
        boolean greyed = past && !categorized;
        if (greyed) {
            background = context.getResources().getColor(R.color.unknown_category);
        }
        // Text and icon colours follow the final background, so on a greyed card the text is
        // contrasted against the grey.
        int textColor = contrastColor(background);
        holder.rootCard.setBackgroundColor(background);

        // Without a name, or in a single course's list, the first line carries what identifies
        // the exam and the course line is left empty.
        if (exam.getName() == null) {
            holder.title.setText(courseName);
            holder.courseName.setText("");
        } else {
            holder.title.setText(exam.getName());
            holder.courseName.setText(courseView ? "" : courseName);
        }
        // Visibility is set from the text just written in either branch above, because a recycled
        // holder still carries the previous row's state.
        holder.courseName.setVisibility(holder.courseName.length() == 0 ? View.GONE : View.VISIBLE);

        if (exam.getInfo() != null) {
            // The info text is HTML; compact mode separates block elements with single line
            // breaks.
            holder.info.setText(HtmlCompat.fromHtml(exam.getInfo(), HtmlCompat.FROM_HTML_MODE_COMPACT));
            holder.info.setVisibility(View.VISIBLE);
            holder.infoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.info.setVisibility(View.GONE);
            holder.infoIcon.setVisibility(View.GONE);
        }

        // Every field is set or hidden on each bind because holders are reused; an undated exam
        // clears the previous date text.
        holder.date.setText(exam.getDate() != null ? formatDate(exam.getDate()) : "");

        // Names are joined with ", " and no trailing separator; with a null or empty list the text
        // stays empty and both the line and its icon are hidden.
        StringBuilder teachers = new StringBuilder();
        if (exam.getTeachers() != null) {
            for (int i = 0; i < exam.getTeachers().size(); i++) {
                teachers.append(exam.getTeachers().get(i).getTeacherName());
                if (i != exam.getTeachers().size() - 1) {
                    teachers.append(", ");
                }
            }
        }
        holder.teachers.setText(teachers);
        holder.teachers.setVisibility(teachers.length() == 0 ? View.GONE : View.VISIBLE);
        holder.teachersIcon.setVisibility(teachers.length() == 0 ? View.GONE : View.VISIBLE);

        if (exam.getGrade() != null) {
            holder.grade.setText(exam.getGrade());
            holder.grade.setVisibility(View.VISIBLE);
        } else {
            holder.grade.setVisibility(View.GONE);
        }

        // The strike-through flag is set or cleared on every bind, because a recycled holder may
        // still carry it from a past exam.
        for (TextView text : new TextView[]{holder.title, holder.courseName, holder.info, holder.date, holder.teachers, holder.grade}) {
            text.setTextColor(textColor);
            int flags = text.getPaintFlags();
            text.setPaintFlags(greyed ? flags | Paint.STRIKE_THRU_TEXT_FLAG : flags & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        for (ImageView icon : new ImageView[]{holder.infoIcon, holder.dateIcon, holder.teachersIcon}) {
            icon.setColorFilter(textColor);
        }

        holder.rootCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not taken from the bound position,
                // so it stays correct after items move. NO_POSITION means the row is being removed
                // or is not yet laid out after a data change, and the click is ignored.
                int clicked = holder.getBindingAdapterPosition();
                if (clicked != RecyclerView.NO_POSITION) {
                    listener.onExamClick(clicked, exams.get(clicked));
                }
            }
        });
    }

    @NonNull
    @Override
    public ExamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widgetexamscard, parent, false);
        return new ExamViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return exams.size();
    }

    public interface ExamClickListener {
        void onExamClick(int position, Exam exam);
    }

    /**
     * Holder for R.layout.widgetexamscard, the card the exams widget shows.
     */
    public static class ExamViewHolder extends RecyclerView.ViewHolder {
        final View rootCard;
        final TextView courseName;
        final TextView title;
        final TextView info;
        final TextView date;
        final TextView teachers;
        final TextView grade;
        final ImageView infoIcon;
        final ImageView dateIcon;
        final ImageView teachersIcon;

        ExamViewHolder(View view) {
            super(view);
            // The card layout's ids do not match these field names; each field is mapped to its id
            // here, once per holder.
            rootCard = view.findViewById(R.id.rootCard);
            courseName = view.findViewById(R.id.examCourseName);
            title = view.findViewById(R.id.eventInfo);
            info = view.findViewById(R.id.courseExams);
            date = view.findViewById(R.id.homeworkCount);
            teachers = view.findViewById(R.id.maxPeople);
            grade = view.findViewById(R.id.examInfo);
            infoIcon = view.findViewById(R.id.courseExamsIcon);
            dateIcon = view.findViewById(R.id.examDateIcon);
            teachersIcon = view.findViewById(R.id.examTeachersIcon);
        }
    }
}

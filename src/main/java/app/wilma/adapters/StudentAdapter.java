/*
 * Binds each Student to a two-line row: the full name, then an info line that joins today's lesson
 * count with a summary of the day's absence marks. Binding a row starts, once per student, an
 * asynchronous schedule request through WilmaClient2. Its callback stores the lesson count by
 * student id and rebinds every row with that id, so the next bind shows the count instead of the
 * loading text. lessonCounts and requested form a per-profile cache that setCourse clears, and a
 * reply for an earlier profile is discarded.
 */
package app.wilma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import absence.AbsenceEntry;
import absence.AbsenceReason;
import app.model2.ChildProfile;
import app.model2.LessonEvent;
import app.model2.Schedule;
import app.model2.SchoolSchedule;
import app.student.Student;
import app.wilma.WilmaClient2;

/**
 * The students of a class, one row each: the full name, then the student's lessons today and the
 * absence marks of the day. The absence entries are set on the students by the activity; each
 * student's own schedule of today is loaded here through WilmaClient2 with the profile given in
 * the constructor or setCourse, once per student and profile.
 */
public class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentViewHolder> {

    private final Context context;
    private final List<Student> students;
    private final WilmaClient2 client;
    private ChildProfile profile;
    private List<AbsenceReason> absenceTypes;
    /** Lessons today per student id; -1 while the request failed. */
    private final Map<Integer, Integer> lessonCounts = new HashMap<>();
    /**
     * Student ids whose request has already been sent; an id is added before lessonCounts is
     * filled, so rebinds while a request is in flight send nothing more.
     */
    private final Set<Integer> requested = new HashSet<>();

    public static class StudentViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView infoView;

        StudentViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.studentName);
            infoView = itemView.findViewById(R.id.studentClass);
        }
    }

    public StudentAdapter(Context context, List<Student> students, ChildProfile profile, List<AbsenceReason> absenceTypes) {
        this.context = context;
        this.students = students;
        this.profile = profile;
        // A null list becomes an empty one, so markName can always iterate it.
        this.absenceTypes = absenceTypes != null ? absenceTypes : new ArrayList<>();
        this.client = WilmaClient2.getInstance(context);
    }

    /** Sets the profile (server and session) used for the students' requests; loaded data is dropped and reloaded with it. */
    public void setCourse(ChildProfile profile) {
        this.profile = profile;
        // Clearing requested lets the next bind of each row send a new request; clearing
        // lessonCounts makes those rows show the loading text meanwhile.
        lessonCounts.clear();
        requested.clear();
    }

    /** The absence reasons in use, to name each mark by its type id. */
    public void setAbsenceTypes(List<AbsenceReason> absenceTypes) {
        this.absenceTypes = absenceTypes != null ? absenceTypes : new ArrayList<>();
    }

    @NonNull
    @Override
    public StudentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wilma_student, parent, false);
        return new StudentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StudentViewHolder holder, int position) {
        Student student = students.get(position);
        holder.nameView.setText(student.getFullName());

        AbsenceEntry entry = student.getSchool();
        if (entry != null) {
            // The day's absence marks are also copied onto the student as its courses before the
            // row is drawn.
            student.setCourses(entry.getObservations());
        }
        // Called on every bind; requested limits it to one request per student and profile.
        loadStudentSchedule(student);

        StringBuilder info = new StringBuilder();
        Integer lessons = lessonCounts.get(student.getId());
        // Null means no reply yet and shows the loading text; -1, a failed request, adds no
        // lessons line; 0 or more shows the count, so a student with 5 lessons today gets the
        // lessons-today text with 5.
        if (lessons == null) {
            info.append(context.getString(R.string.student_adapter_loading));
        } else if (lessons >= 0) {
            info.append(context.getString(R.string.student_adapter_lessons_today, lessons));
        }

        // The absence summary goes on its own line below any count; with neither a count line nor
        // an entry, the info view is hidden.
        if (entry != null) {
            if (info.length() > 0) {
                info.append('\n');
            }
            info.append(describeAbsences(entry));
        }
        holder.infoView.setText(info.toString());
        holder.infoView.setVisibility(info.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private String describeAbsences(AbsenceEntry entry) {
        List<LessonEvent> marks = entry.getObservations();
        // With no marks the text only tells whether the student is absent, using isAbsent.
        if (marks == null || marks.isEmpty()) {
            return context.getString(entry.isAbsent() ? R.string.student_adapter_absent : R.string.student_adapter_no_marks);
        }
        StringBuilder names = new StringBuilder();
        for (LessonEvent mark : marks) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(markName(mark));
        }
        return context.getString(R.string.student_adapter_marks, names.toString());
    }

    private String markName(LessonEvent mark) {
        // A mark is named by the first absence reason with the same type id and a caption, then by
        // the mark's own type name, then by its short form.
        for (AbsenceReason reason : absenceTypes) {
            if (reason.getId() == mark.getTypeId() && reason.getCaption() != null) {
                return reason.getCaption();
            }
        }
        if (mark.getTypeName() != null) {
            return mark.getTypeName();
        }
        return mark.getTypeShort() != null ? mark.getTypeShort() : "";
    }

    /** Loads the student's schedule of today once (primus id = student id) and rebinds the row. */
    private void loadStudentSchedule(final Student student) {
        final int id = student.getId();
        if (profile == null || requested.contains(id)) {
            return;
        }
        // The id is marked before sending so a rebind during the request does not repeat it; the
        // profile is captured so the callback can tell whether it has been replaced since.
        requested.add(id);
        final ChildProfile requestProfile = profile;
        Date today = new Date();
        client.requestSchedule(new WilmaClient2.LessonsCallback() {
            @Override
            public void onError(HashMap<String, String> errors, int code) {
                finish(-1);
            }

            @Override
            public void onSchoolScheduleLoaded(SchoolSchedule schedule, int code) {
                // Either school-schedule callback stores the number of lessons on the current
                // schedule day; onError stores -1, and the other callbacks store nothing.
                finish(schedule.getCurrentScheduleDay().getLessons().size());
            }

            @Override
            public void onScheduleFetched(SchoolSchedule schedule, int code) {
                finish(schedule.getCurrentScheduleDay().getLessons().size());
            }

            @Override
            public void onScheduleLoaded(Schedule schedule, Date date, int code) {
            }

            @Override
            public void onTermsLoaded(Schedule schedule, Date date, int code) {
            }

            @Override
            public void onPdfReady(InputStream pdf, Date date, int code) {
            }

            private void finish(int count) {
                // A reply for a profile that has been replaced since is dropped.
                if (requestProfile != profile) {
                    return;
                }
                // The count is stored before notifying so the rebind reads it; every row with this
                // id is refreshed, and because the id is already in requested, the rebind sends no
                // new request.
                lessonCounts.put(id, count);
                for (int i = 0; i < students.size(); i++) {
                    if (students.get(i).getId() == id) {
                        notifyItemChanged(i);
                    }
                }
            }
        }, requestProfile.getWilmaServerUrl(), requestProfile.getCookies(), id, today, today);
    }

    @Override
    public int getItemCount() {
        return students.size();
    }
}

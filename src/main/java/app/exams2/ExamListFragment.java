/*
 * Lists the exams of one course, with upcoming exams first and past ones newest first, and opens
 * an exam's detail screen when one is tapped. onViewCreated builds the adapter and the empty-state
 * observer, then loadExams asks WilmaClient2 for the course. In onCourseLoaded, a returned course
 * whose getCourseId is -1 or 0 supplies its own exams. Any other course triggers fetchExams, and
 * onExamsLoaded then keeps only the exams whose course matches. Errors are passed to
 * SessionDialogs with a retry that calls loadExams. Debug messages build up in debugLog between
 * views.
 */
package app.exams2;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountRepository;
import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.Exam;
import com.google.gson.Gson;
import app.session.SessionDialogs;
import app.sync.MigrationState;
import app.wilma.WilmaClient2;
import app.wilma.adapters.ExamListAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.viewers.ExamViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the adapter's click listener and two WilmaClient2 callbacks. loadExams and
 * onCourseLoaded pass this fragment as the callback.
 */
public class ExamListFragment extends Fragment implements ExamListAdapter.ExamClickListener, WilmaClient2.CourseCallback, WilmaClient2.ExamSelectListener {
    /**
     * Written by both factories together with ARG_COURSE_ID, but onCreate reads only the id key.
     */
    public static String ARG_COURSE = "arg_cour";
    public static String ARG_COURSE_ID = "arg_cour_id";
    private View emptyView;
    private int courseId;
    private RecyclerView examsView;
    private final List<Exam> exams = new ArrayList<>();
    private ExamListAdapter adapter;
    private ProgressBar progressBar;
    private AccountRepository session;
    private View contentLayout;
    private View errorLayout;
    private WilmaClient2 dataManager;
    private ChildProfile profile;

    /**
     * Collects messages from log. It grows with each message until onViewCreated clears it, and
     * onError serializes it with Gson.
     */
    private final List<String> debugLog = new ArrayList<>();
    private final boolean debugEnabled;
    /**
     * Set in onCourseLoaded and read by onExamsLoaded for filtering, so onExamsLoaded relies on
     * onCourseLoaded having run first, which is the order the fetches follow.
     */
    private Course course;
    /**
     * Shows emptyView instead of the content when the adapter has no items. It runs from the
     * observer after each adapter change notification.
     */
    private void updateEmptyState() {
        contentLayout.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public ExamListFragment() {
        debugEnabled = true;
    }

    /**
     * Requests a Course that holds only courseId, using the current profile's server URL and
     * cookies. The answer arrives in onCourseLoaded or onError.
     */
    private void loadExams() {
        log("Course obj num: " + this.courseId);
        new StringBuilder().append("Course obj num: ").append(this.courseId);
        this.dataManager.fetchCourse(this, this.profile.getWilmaServerUrl(), this.profile.getCookies(), new Course(this.courseId));
    }

    private void log(String message) {
        debugLog.add(message);
    }

    /**
     * Stores the whole first course and its id. An empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public static ExamListFragment newInstanceFromList(List<Course> courses) {
        ExamListFragment fragment = new ExamListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_COURSE, courses.get(0));
        args.putInt(ARG_COURSE_ID, courses.get(0).getId());
        fragment.setArguments(args);
        return fragment;
    }

    public static ExamListFragment newInstance(Course course) {
        ExamListFragment fragment = new ExamListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_COURSE, course);
        args.putInt(ARG_COURSE_ID, course.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCoursesLoaded(List<Course> courses, int code) {
        // Not needed
    }

    /**
     * Returns when detached, before touching any view. Otherwise it hides the progress and content
     * views and passes the error map and errorLayout to SessionDialogs.handleSessionResult, which
     * receives the callbacks below.
     */
    @Override
    public void onError(HashMap<String, String> error, int code) {
        new StringBuilder().append("Course obj error: ").append(error.toString());
        log("Course obj error: " + error.toString());

        new Gson().toJson(debugLog);

        if (getActivity() == null) return;
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        SessionDialogs.handleSessionResult(getChildFragmentManager(), errorLayout, error, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View v) {
                // Retry only refetches. This callback changes no view visibility itself.
                loadExams();
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onPasswordEntered(String password) {
            }

            @Override
            public void onRedirect() {
            }

            @Override
            public void onScheduleMissing() {
            }
        });
    }

    @Override
    public void onCourseLoaded(Course course, int code) {
        log("Got course response: " + new Gson().toJson(course));
        log("Is course null: " + (course == null));
        // Stored before branching so that onExamsLoaded can compare each exam's course against it.
        this.course = course;
        // A course id of -1 or 0 means the exams are taken from this course response. Any other id
        // fetches the full exam list and filters it in onExamsLoaded.
        if (course.getCourseId() == -1 || course.getCourseId() == 0) {
            new StringBuilder().append("Course obj name: ").append(course.getName());
            log("Course obj name: " + course.getName());

            progressBar.setVisibility(View.GONE);
            List<Exam> courseExams = course.getExams();
            exams.clear();
            exams.addAll(courseExams);

            // Both lists start as full copies and are trimmed from opposite sides of the current
            // time.
            List<Exam> pastExams = new ArrayList<>(exams);
            List<Exam> futureExams = new ArrayList<>(exams);

            Date currentDate = new Date();
            Iterator<Exam> pastIterator = pastExams.iterator();
            while (pastIterator.hasNext()) {
                Date date = pastIterator.next().getDate();

                // An exam dated after now leaves the past list. With now at noon, an exam at 15:00
                // today is removed here and kept in futureExams.
                if (currentDate.before(date)) {
                    pastIterator.remove();
                }
            }

            Iterator<Exam> futureIterator = futureExams.iterator();
            while (futureIterator.hasNext()) {
                Date date = futureIterator.next().getDate();

                if (currentDate.after(date)) {
                    futureIterator.remove();
                }
            }

            // Arguments are compared in reverse, giving newest first. An exam on day 7 sorts
            // before one on day 3.
            Collections.sort(pastExams, new Comparator<Exam>() {
                @Override
                public int compare(final Exam object1, final Exam object2) {
                    return object2.getDate().compareTo(object1.getDate());
                }
            });

            // Rebuilt in display order: future exams in the order they arrived, followed by the
            // sorted past exams.
            exams.clear();

            exams.addAll(futureExams);
            exams.addAll(pastExams);

            // Each exam gets this course and its teachers, so the Exam objects handed to
            // onExamClick carry them.
            for (Exam exam : exams) {
                exam.setCourse(course);
                exam.setTeachers(course.getTeachers());
            }
            adapter.notifyDataSetChanged();
        } else {
            log("CourseId provided, getting exams");
            // The answer arrives in onExamsLoaded, which filters by this.course.
            this.dataManager.fetchExams(this, this.profile.getWilmaServerUrl(), this.profile.getCookies());
        }
    }

    @Override
    public void onExamsLoaded(List<Exam> loadedExams, int code) {
        log("Course obj name: " + course.getName());

        progressBar.setVisibility(View.GONE);
        List<Exam> pastExams = new ArrayList<>(loadedExams);
        List<Exam> futureExams = new ArrayList<>(loadedExams);

        Date currentDate = new Date();
        Iterator<Exam> examIterator = pastExams.iterator();
        while (examIterator.hasNext()) {
            Exam exam = examIterator.next();
            log("1:" + new Gson().toJson(course));
            log("2:" + new Gson().toJson(exam.getCourse()));
            // Drops exams with no course or with a course whose getCourseId differs from the
            // stored course's, before any date check.
            if (!(exam.getCourse() != null && exam.getCourse().getCourseId() == course.getCourseId())) {
                examIterator.remove();
                continue;
            }
            Date date = exam.getDate();
            // An exam dated after now is removed from this list. With now Monday, a Tuesday exam
            // leaves pastExams but stays in futureExams.
            if (!currentDate.before(date)) {
                continue;
            }
            examIterator.remove();
        }

        examIterator = futureExams.iterator();
        while (examIterator.hasNext()) {
            Exam exam = examIterator.next();
            if (!(exam.getCourse() != null && exam.getCourse().getCourseId() == course.getCourseId())) {
                examIterator.remove();
                continue;
            }
            Date date = exam.getDate();
            // An exam dated before now leaves futureExams. One that is not before now is kept by
            // the continue.
            if (!currentDate.after(date)) {
                continue;
            }
            examIterator.remove();
        }

        // The past exams are ordered newest first, while future exams keep the order they arrived
        // in.
        Collections.sort(pastExams, new Comparator<Exam>() {
            @Override
            public int compare(final Exam object1, final Exam object2) {
                return object2.getDate().compareTo(object1.getDate());
            }
        });

        exams.clear();

        exams.addAll(futureExams);
        exams.addAll(pastExams);
        // Triggers updateEmptyState through the observer, so no matching exams shows emptyView.
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when detached. Otherwise it passes the clicked Exam as the "exam" extra and
     * starts ExamViewActivity with a scene transition built from the hosting activity.
     */
    @Override
    public void onExamClick(int position, Exam exam) {
        if (getActivity() != null) {
            Intent examIntent = new Intent(getActivity(), ExamViewActivity.class);
            examIntent.putExtra("exam", exam);
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
            getActivity().startActivity(examIntent, options.toBundle());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is accepted only when the key exists and its value is not 0, so courseId
        // otherwise stays 0.
        if (getArguments() != null && getArguments().containsKey(ARG_COURSE_ID) && getArguments().getInt(ARG_COURSE_ID) != 0) {
            courseId = getArguments().getInt(ARG_COURSE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as the observations screen, and its view_group_root must have a
        // LayoutTransition for the following call.
        View root = inflater.inflate(R.layout.fragment_exams_dialog, container, false);

        ((ViewGroup) root.findViewById(R.id.view_group_root)).getLayoutTransition().setAnimateParentHierarchy(false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Clearing here gives each new view its own log, starting with the messages from this
        // setup.
        debugLog.clear();
        session = AccountRepository.getInstance(getContext());
        profile = session.getMergedCurrentProfile();
        dataManager = WilmaClient2.getInstance(getContext());
        contentLayout = view.findViewById(R.id.content);
        errorLayout = view.findViewById(R.id.errorLayout);
        examsView = view.findViewById(R.id.wilmaObservationsView);
        progressBar = view.findViewById(R.id.progressBar9);
        // Stored JSON for the current user is parsed into MigrationState, and its getShown value
        // is passed to the adapter.
        MigrationState migrationState = new Gson().fromJson(session.getCurrentUserValue(6), MigrationState.class);
        adapter = new ExamListAdapter(getContext(), exams, this, migrationState.getShown(), true, false, false);
        examsView.setAdapter(adapter);
        examsView.setLayoutManager(new LinearLayoutManager(getContext()));


        // This notify happens before the observer is registered, so it does not run
        // updateEmptyState. emptyView is assigned before registration because every override reads
        // it.
        adapter.notifyDataSetChanged();

        emptyView = view.findViewById(R.id.emptyView);

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState();
            }
        });

        // Loading starts after every field that loadExams and the callbacks read has been set.
        log("Fetching courses");
        loadExams();
    }
}

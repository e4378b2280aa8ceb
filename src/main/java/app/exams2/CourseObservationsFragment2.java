/*
 * Shows the teachers and students of one course in a list, fetched from the Wilma client by course
 * id. newInstance puts the id in the arguments, onCreate reads it, and onViewCreated binds the
 * views, wires the adapter to the items list and starts loadObservations. The request answers
 * through the CourseCallback methods. onCourseLoaded rebuilds items as header strings followed by
 * participants. onError shows the error layout with a retry button that brings back the progress
 * bar and requests again. Views are bound before the first request because both callbacks touch
 * them.
 */
package app.exams2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.ChildProfile;
import app.model2.Course;
import app.wilma.WilmaClient2;
import app.wilma.adapters.ParticipantsAdapter;

import account.AccountRepository;

import com.lorvavo.alrara.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import json.JsonObjectWrapper;

public class CourseObservationsFragment2 extends Fragment implements WilmaClient2.CourseCallback {

    /**
     * Argument key written by newInstance and read by onCreate.
     */
    public static String ARG_COURSE_ID = "arg_cour_id";
    /**
     * Stays 0 when the argument is missing or is 0, and is sent as the id of the Course built in
     * loadObservations.
     */
    private int courseId;
    private ParticipantsAdapter observationsAdapter;
    private Course course = null;
    /**
     * Rows for the adapter: String section headers mixed with the course's teachers, students or a
     * PlaceholderItem. onCourseLoaded clears and refills this same list before notifying the
     * adapter.
     */
    private final List<Object> items = new ArrayList<>();
    private WilmaClient2 wilmaClient;
    private AccountRepository repository;
    private View errorLayout;
    private View contentView;
    private ChildProfile account;
    private ProgressBar progressBar;
    private RecyclerView observationsView;
    private View emptyView;

    private interface RetryListener {
        void onRetry(View view);
    }

    /**
     * Hides progress and content, shows the error layout with its status text and the given icon,
     * and binds the retry button. Each call replaces the button's previous listener.
     */
    private void showErrorWithIcon(String error, @DrawableRes int drawableRes, RetryListener listener) {
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        TextView statusText = errorLayout.findViewById(R.id.excactlyHappened);
        ImageView errorImage = errorLayout.findViewById(R.id.errorImage);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.wilma_exactlyhappened, error));
        errorImage.setImageResource(drawableRes);
        Button retryButton = errorLayout.findViewById(R.id.button_tryagain);
        retryButton.setOnClickListener(listener::onRetry);
    }

    /**
     * Same steps as showErrorWithIcon but leaves the error image as it is.
     */
    private void showError(String error, RetryListener listener) {
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        TextView statusText = errorLayout.findViewById(R.id.excactlyHappened);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.wilma_exactlyhappened, error));
        Button retryButton = errorLayout.findViewById(R.id.button_tryagain);
        retryButton.setOnClickListener(listener::onRetry);
    }

    /**
     * Driven by the adapter observer registered in onViewCreated. Zero items hides the content and
     * shows the empty view, and any other count does the reverse, so it can hide content that
     * onCourseLoaded has just made visible.
     */
    private void updateEmptyState() {
        contentView.setVisibility(observationsAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(observationsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }


    /**
     * Only the course id is sent; the fetched course comes back through onCourseLoaded or onError
     * on this fragment.
     */
    private void loadObservations() {
        wilmaClient.getCourse(this, account.getWilmaServerUrl(), account.getCookies(), new Course(courseId));
    }


    /**
     * Stores only the course id, so the full course is fetched again once the fragment's view is
     * created.
     */
    public static CourseObservationsFragment2 newInstance(Course course) {

        CourseObservationsFragment2 fragment = new CourseObservationsFragment2();
        Bundle args = new Bundle();
        args.putInt(ARG_COURSE_ID, course.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCoursesLoaded(List<Course> courses, int requestCode) {

    }

    @Override
    public void onError(HashMap<String, String> error, int requestCode) {
        // Callbacks can arrive after the fragment is detached, when getString and the views can't
        // be used, so they are dropped then.
        if (getActivity() == null) {
            return;
        }
        try {
            // Keys are checked in this order and only the first match is shown; when none of the
            // four is present the screen is left as it is.
            if (error.containsKey("error_json")) {

                // Parsing the server's error JSON can throw JSONException, which the catch at the
                // end turns into a generic details message.
                JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(error.get("error_json"));
                showErrorWithIcon(getString(R.string.wilma_loginerror_exact, jsonObjectWrapper.optString(""), jsonObjectWrapper.optString("message")), R.drawable.ic_wilma_error_v2, v -> {
                    // Each retry hides the error and content, shows progress and reissues the same
                    // request, whose result again lands in onCourseLoaded or onError.
                    errorLayout.setVisibility(View.GONE);
                    contentView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    loadObservations();
                });

            } else if (error.containsKey("Exception")) {

                // Here a fixed code label and the exception text share the first format argument,
                // and the second is left empty.
                showError(getString(R.string.wilma_loginerror_exact, "edison-2" + error.get("Exception"), ""), v -> {
                    errorLayout.setVisibility(View.GONE);
                    contentView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    loadObservations();


                });

            } else if (error.containsKey("IOException")) {
                // Here the code label and the exception text go into separate format arguments.
                showError(getString(R.string.wilma_loginerror_exact, "edison-1", error.get("IOException")), v -> {
                    errorLayout.setVisibility(View.GONE);
                    contentView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    loadObservations();


                });
            } else if (error.containsKey("JSONException")) {
                showError(getString(R.string.wilma_loginerror_exact, "edison-3", error.get("JSONException")), v -> {
                    errorLayout.setVisibility(View.GONE);
                    contentView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    loadObservations();
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached only when the error JSON can't be parsed.
            showError(getString(R.string.wilma_loginerror_details), v -> {

                errorLayout.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                loadObservations();
            });
        }
    }

    @Override
    public void onCourseLoaded(Course loadedCourse, int requestCode) {
        // Same detach guard as onError.
        if (getActivity() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        course = loadedCourse;
        items.clear();


        // A header string goes in front of each non-empty group. For example, one teacher and two
        // students give five items: header, teacher, header, student, student.
        if (!loadedCourse.getTeachers().isEmpty()) {
            items.add(getString(R.string.wilma_teachers));
            items.addAll(loadedCourse.getTeachers());
        }

        if (!loadedCourse.getStudents().isEmpty()) {
            items.add(getString(R.string.wilma_students_title));
            items.addAll(loadedCourse.getStudents());
        } else if (account != null && (account.getType() == 4 || account.getType() == 2)) {
            items.add(getString(R.string.wilma_students_title));
            items.add(new PlaceholderItem());
        }

        // Triggers the observer's onChanged, which calls updateEmptyState. If both groups were
        // skipped the list is empty and the empty view replaces the content.
        observationsAdapter.notifyDataSetChanged();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A zero id is treated like a missing one and leaves courseId at its default.
        if (getArguments() != null && getArguments().containsKey(ARG_COURSE_ID) && getArguments().getInt(ARG_COURSE_ID) != 0) {
            courseId = getArguments().getInt(ARG_COURSE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_exams_dialog, container, false);
        ViewGroup content = root.findViewById(R.id.view_group_root);
        // Stops layout-change animations inside this group from also animating its parent views.
        content.getLayoutTransition().setAnimateParentHierarchy(false);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        repository = AccountRepository.getInstance(getContext());
        // The current profile supplies the server URL and cookies for every request, including
        // retries.
        account = repository.getMergedCurrentProfile();
        wilmaClient = WilmaClient2.getInstance(getContext());


        contentView =  view.findViewById(R.id.content);
        errorLayout =  view.findViewById(R.id.errorLayout);
        observationsView = view.findViewById(R.id.wilmaObservationsView);
        progressBar =  view.findViewById(R.id.progressBar9);
        observationsAdapter = new ParticipantsAdapter(getContext(), items);
        observationsView.setAdapter(observationsAdapter);
        observationsView.setLayoutManager(new LinearLayoutManager(getContext()));
        // emptyView is looked up and the observer registered only after this call, so this notify
        // does not reach updateEmptyState. Registering the observer before this point would call
        // it while emptyView is still null.
        observationsAdapter.notifyDataSetChanged();
        emptyView = view.findViewById(R.id.emptyView);


        // Each of the three callbacks reruns updateEmptyState after the adapter's count may have
        // changed.
        observationsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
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


        // Runs last so every view and the adapter exist before a callback can arrive.
        loadObservations();
    }

    /**
     * Marker row standing in for the student list when a course has no students.
     */
    public static class PlaceholderItem {}
}

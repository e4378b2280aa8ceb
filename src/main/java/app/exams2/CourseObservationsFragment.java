/*
 * Shows the diary observations of one course in a list. onCreate reads the course id from the
 * arguments, and onViewCreated binds the views and builds a DiaryAdapter over the shared
 * observations list. It then registers an observer that toggles the empty view and calls
 * loadCourse. WilmaClient2 answers through onCourseLoaded, which refills the list, or through
 * onError, which shows the error layout with a retry button. That button shows the progress bar
 * again and repeats loadCourse.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountRepository;
import json.JsonObjectWrapper;
import app.messages2.MessagesFragment;
import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.DiaryEntry;
import app.wilma.WilmaClient2;
import app.wilma.adapters.DiaryAdapter;

import com.lorvavo.alrara.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Implements CourseCallback so that the result of fetchCourse comes back to this fragment, which
 * is passed as the callback in loadCourse.
 */
public class CourseObservationsFragment extends Fragment implements WilmaClient2.CourseCallback {
    /**
     * Bundle key written by both factory methods and read back in onCreate.
     */
    public static String ARG_COURSE_ID = "arg_cour_id";
    private View emptyView;
    /**
     * Stays 0 when the arguments lack the key or hold 0, and loadCourse then requests a course
     * with id 0.
     */
    private int courseId;
    private RecyclerView observationsView;
    /**
     * The same list object is handed to DiaryAdapter, so onCourseLoaded changes it in place rather
     * than replacing it, and the adapter sees the new entries after notifyDataSetChanged.
     */
    private final List<DiaryEntry> observations = new ArrayList<>();
    private DiaryAdapter adapter;
    private ProgressBar progressBar;
    private AccountRepository session;
    private View contentLayout;
    private View errorLayout;
    private WilmaClient2 dataManager;
    private ChildProfile profile;

    /**
     * Callback run by the error layout's try-again button. Every error branch in onError supplies
     * one that restarts loading.
     */
    private interface RetryListener {
        void onRetryClick(View v);
    }

    /**
     * Switches from the progress or content view to the error layout, wraps the message in the
     * wilma_exactlyhappened string, sets the given icon and binds the retry. setOnClickListener
     * keeps only one listener, so each call replaces the button's previous retry action.
     */
    private void showErrorWithRetry(String errorMessage, int errorIconRes, RetryListener retryListener) {
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        TextView exactlyHappened = errorLayout.findViewById(R.id.excactlyHappened);
        ImageView errorImage = errorLayout.findViewById(R.id.errorImage);
        exactlyHappened.setVisibility(View.VISIBLE);
        exactlyHappened.setText(getString(R.string.wilma_exactlyhappened, errorMessage));
        errorImage.setImageResource(errorIconRes);
        Button tryAgainButton = errorLayout.findViewById(R.id.button_tryagain);
        tryAgainButton.setOnClickListener(view -> retryListener.onRetryClick(view));
    }

    /**
     * Same switch as showErrorWithRetry, but the error image is not touched, so it keeps whatever
     * icon the layout or an earlier call left in it.
     */
    private void showErrorMessage(String errorMessage, RetryListener retryListener) {
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        TextView exactlyHappened = errorLayout.findViewById(R.id.excactlyHappened);
        exactlyHappened.setVisibility(View.VISIBLE);
        exactlyHappened.setText(getString(R.string.wilma_exactlyhappened, errorMessage));
        Button tryAgainButton = errorLayout.findViewById(R.id.button_tryagain);
        tryAgainButton.setOnClickListener(view -> retryListener.onRetryClick(view));
    }

    /**
     * contentLayout and emptyView are always set to opposite visibilities, based on
     * adapter.getItemCount() being zero.
     */
    private void updateEmptyState() {
        contentLayout.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     * Arguments arrive only through setArguments in the factories below.
     */
    public CourseObservationsFragment() {
    }

    /**
     * Builds a Course that carries only courseId and asks WilmaClient2 for it, using the current
     * profile's server URL and cookies. Needs profile and dataManager, so it must not run before
     * onViewCreated has set them.
     */
    private void loadCourse() {
        new StringBuilder().append("Course obj num: ").append(courseId);
        dataManager.fetchCourse(this, profile.getWilmaServerUrl(), profile.getCookies(), new Course(courseId));
    }

    /**
     * Only the first course of the list is used. An empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public static CourseObservationsFragment newInstanceFromList(List<Course> courses) {
        CourseObservationsFragment fragment = new CourseObservationsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COURSE_ID, courses.get(0).getId());
        fragment.setArguments(args);
        return fragment;
    }

    public static CourseObservationsFragment newInstance(Course course) {
        CourseObservationsFragment fragment = new CourseObservationsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COURSE_ID, course.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCoursesLoaded(List<Course> courses, int code) {
        // Not needed
    }

    /**
     * Returns early when the fragment is detached, before any getString call or view change.
     * Otherwise the first key found wins, in the order error_json, Exception, IOException,
     * JSONException. A map with none of these keys leaves the screen as it is.
     */
    @Override
    public void onError(HashMap<String, String> error, int code) {
        new StringBuilder().append("Course obj error: ").append(error.toString());
        if (getActivity() == null) return;

        try {
            if (error.containsKey("error_json")) {
                // The error JSON supplies an id and a message. A failure while parsing it or
                // reading these fields arrives as the JSONException handled by the catch below,
                // which shows the generic details text instead.
                JsonObjectWrapper errorObject = new JsonObjectWrapper(error.get("error_json"));
                String errorId = errorObject.getString("id");
                String errorMessage = errorObject.getString("message");
                // The text is formatted twice: once here with wilma_loginerror_exact and the id
                // and message, then again inside showErrorWithRetry with wilma_exactlyhappened.
                showErrorWithRetry(getString(R.string.wilma_loginerror_exact, errorId, errorMessage),
                        R.drawable.ic_wilma_error_v2, new RetryListener() {
                            @Override
                            public void onRetryClick(View v) {
                                // Hides the error and content views and shows the progress bar
                                // before refetching, so the next callback starts from the loading
                                // state.
                                errorLayout.setVisibility(View.GONE);
                                contentLayout.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                loadCourse();
                            }
                        });
            } else if (error.containsKey("Exception")) {
                // Here the exception text is appended to the fixed code and the detail argument is
                // left empty. The IOException and JSONException branches instead pass their text
                // as the detail argument.
                String exceptionMessage = getString(R.string.wilma_loginerror_exact, "edison-2" + error.get("Exception"), "");
                showErrorMessage(exceptionMessage, new RetryListener() {
                    @Override
                    public void onRetryClick(View v) {
                        errorLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadCourse();
                    }
                });
            } else if (error.containsKey("IOException")) {
                String ioMessage = getString(R.string.wilma_loginerror_exact, "edison-1", error.get("IOException"));
                showErrorMessage(ioMessage, new RetryListener() {
                    @Override
                    public void onRetryClick(View v) {
                        errorLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadCourse();
                    }
                });
            } else if (error.containsKey("JSONException")) {
                String jsonMessage = getString(R.string.wilma_loginerror_exact, "edison-3", error.get("JSONException"));
                showErrorMessage(jsonMessage, new RetryListener() {
                    @Override
                    public void onRetryClick(View v) {
                        errorLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadCourse();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Fallback when the error JSON cannot be read. It uses the same retry action as every
            // other branch.
            showErrorMessage(getString(R.string.wilma_loginerror_details), new RetryListener() {
                @Override
                public void onRetryClick(View v) {
                    errorLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    loadCourse();
                }
            });
        }
    }

    @Override
    public void onCourseLoaded(Course course, int code) {
        // Content is shown before the list changes. The notify below can hide it again.
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        // Clearing before addAll replaces the entries instead of appending them, so a retry that
        // succeeds does not duplicate earlier observations.
        observations.clear();
        observations.addAll((course.getDiary()));
        // Fires the observer's onChanged, which runs updateEmptyState. A course with zero diary
        // entries therefore ends with the content hidden and emptyView shown, overriding the
        // VISIBLE set above.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is accepted only when the key exists and its value is not 0. Otherwise courseId
        // keeps its default of 0.
        if (getArguments() != null && getArguments().containsKey(ARG_COURSE_ID) && getArguments().getInt(ARG_COURSE_ID) != 0) {
            courseId = getArguments().getInt(ARG_COURSE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view_group_root group in this layout must have a LayoutTransition, because
        // setAnimateParentHierarchy is called directly on the result of getLayoutTransition.
        View root = inflater.inflate(R.layout.fragment_exams_dialog, container, false);

        ((ViewGroup) root.findViewById(R.id.view_group_root)).getLayoutTransition().setAnimateParentHierarchy(false);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Session, profile and client are set first because loadCourse, called at the end of this
        // method, reads profile and dataManager.
        session = AccountRepository.getInstance(getContext());
        profile = session.getMergedCurrentProfile();
        dataManager = WilmaClient2.getInstance(getContext());
        contentLayout = view.findViewById(R.id.content);
        errorLayout = view.findViewById(R.id.errorLayout);
        observationsView = view.findViewById(R.id.wilmaObservationsView);
        progressBar = view.findViewById(R.id.progressBar9);
        // The adapter wraps the fragment's observations list itself, which is why that list is
        // only ever mutated in place.
        adapter = new DiaryAdapter(getContext(), observations);
        observationsView.setAdapter(adapter);
        observationsView.setLayoutManager(new LinearLayoutManager(getContext()));
        observationsView.addItemDecoration(new MessagesFragment.GridSpacingItemDecoration(1, 20, true));
        adapter.notifyDataSetChanged();

        emptyView = view.findViewById(R.id.emptyView);

        // Registered after the first adapter.notifyDataSetChanged() call, so that initial call
        // does not run updateEmptyState. emptyView must be assigned before this point because
        // every override reads it.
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

        // Loading starts last, after every view and field used by the callbacks has been assigned.
        loadCourse();
    }
}

/*
 * Shows one course's observations grouped into days, newest first, for the current profile.
 * Loading takes two requests in order. loadObservations asks WilmaClient2 for the course by the
 * argument id. onCourseLoaded records that course's object id and asks for all observations.
 * onAllowedCheck keeps only the observations whose course matches that id, buckets them by
 * calendar day, sorts them and refills the list given to the adapter. Errors reported to onError
 * show a panel whose retry restarts from the course request. Tapping an observation opens
 * ObservationViewActivity; the remaining callback methods do nothing.
 */
package app.exams2;

import android.animation.LayoutTransition;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.wilma.adapters.DayObservationAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.viewers.ObservationViewActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import account.AccountRepository;
import app.model2.ChildProfile;
import app.model2.ChoiceItem;
import app.model2.Course;
import app.model2.LessonEvent;
import app.model2.ObservationBatch;
import app.schedule2.Report;
import app.wilma.WilmaClient2;
import absence.AbsenceRecord;

import com.google.gson.Gson;
import json.JsonObjectWrapper;

import org.json.JSONException;

public class ObservationListFragment extends Fragment implements DayObservationAdapter.DayListener, WilmaClient2.CourseCallback, WilmaClient2.DataCallback {
    /**
     * Bundle key for the course id; HomeworkListFragment uses the same string.
     */
    public static String ARG_COURSE_ID = "arg_cour_id";
    /**
     * One batch per calendar day, ordered newest first. The list is final and handed to the
     * adapter, so it is cleared and refilled in place.
     */
    private final List<ObservationBatch> observationDays = new ArrayList<>();
    /**
     * Argument id sent in the course request; stays 0 when no non-zero id was given.
     */
    private int courseId;
    /**
     * getCourseId of the loaded course; observations are matched against this value, not against
     * courseId.
     */
    private int courseObjectId;
    private ProgressBar progressBar;
    private Course selectedCourse;
    private WilmaClient2 dataRepository;
    private View errorLayout;
    private View contentLayout;
    private AccountRepository userSession;
    private RecyclerView recyclerView;
    private DayObservationAdapter observationAdapter;
    private View emptyView;
    private ChildProfile userInfo;

    /**
     * Only the first course's id is kept, so an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public static ObservationListFragment newInstance(List<Course> courses) {
        ObservationListFragment fragment = new ObservationListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COURSE_ID, courses.get(0).getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the course's id in the arguments bundle, where onCreate reads it back, including
     * after recreation.
     */
    public static ObservationListFragment newInstance(Course course) {
        ObservationListFragment fragment = new ObservationListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COURSE_ID, course.getId());
        fragment.setArguments(args);
        return fragment;
    }

    // newest day first
    private static int compareDayDates(ObservationBatch batch, ObservationBatch batch2) {
        return batch2.getTimeStamp().compareTo(batch.getTimeStamp());
    }

    /**
     * Hides the spinner and content, then shows the error panel with the formatted message and the
     * given icon. The retry button's listener is replaced on every call.
     */
    private void showErrorWithIcon(String error, int errorIcon, final RetryListener retryListener) {
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        TextView textError = errorLayout.findViewById(R.id.excactlyHappened);
        ImageView imageError = errorLayout.findViewById(R.id.errorImage);

        textError.setVisibility(View.VISIBLE);
        textError.setText(getString(R.string.wilma_exactlyhappened, error));
        imageError.setImageResource(errorIcon);
        Button btnRetry = errorLayout.findViewById(R.id.button_tryagain);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryListener.onRetry(view);
            }
        });
    }

    /**
     * Like showErrorWithIcon, but any icon from an earlier call is left in place.
     */
    private void showError(String error, final RetryListener retryListener) {
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        TextView textError = errorLayout.findViewById(R.id.excactlyHappened);
        textError.setVisibility(View.VISIBLE);
        textError.setText(getString(R.string.wilma_exactlyhappened, error));

        Button btnRetry = errorLayout.findViewById(R.id.button_tryagain);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryListener.onRetry(view);
            }
        });
    }

    /**
     * An adapter with no days hides the content and shows the empty view; any day reverses that.
     */
    private void updateEmptyState() {
        contentLayout.setVisibility(observationAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(observationAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * First step of the load chain. This fragment is the callback, so the course reply reaches
     * onCourseLoaded, which sends the second request.
     */
    private void loadObservations() {
        new StringBuilder().append("Course obj num: ").append(courseId);
        dataRepository.loadCourse(ObservationListFragment.this, userInfo.getWilmaServerUrl(), userInfo.getCookies(), new Course(courseId));
    }

    @Override
    public void onItemClick(int position, LessonEvent observation) {
        // Does nothing while detached. Otherwise the tapped observation is sent as the observation
        // extra, and the viewer starts with a scene-transition animation.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), ObservationViewActivity.class);
            intent.putExtra("observation", observation);

            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
            getActivity().startActivity(intent, options.toBundle());
        }
    }

    @Override
    public void onAbsenceRecord(AbsenceRecord record, int code) {
    }

    @Override
    public void onError(HashMap<String, String> errors, int code) {
        new StringBuilder().append("Course obj error: ").append(errors.toString());
        // Bails out when detached, because getString below needs an attached context.
        if (getActivity() == null)
            return;

        try {
            // Only the first matching key is handled, in this order. With none of the four keys
            // present the spinner stays up and nothing else changes.
            if (errors.containsKey("error_json")) {
                // The id and message come out of the error_json value. If reading it raises
                // JSONException, the catch below shows the generic message instead.
                JsonObjectWrapper mainErrorJson = new JsonObjectWrapper(errors.get("error_json"));
                showErrorWithIcon(getString(R.string.wilma_loginerror_exact, mainErrorJson.getString("id"), mainErrorJson.getString("message")), R.drawable.ic_wilma_error_v2, new RetryListener() {
                    @Override
                    public void onRetry(View v) {
                        // Retry puts the screen back into its loading state and restarts from the
                        // course request, not from the observation request.
                        errorLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadObservations();
                    }
                });
            } else if (errors.containsKey("Exception")) {
                // The exception text follows the code in the first slot, and the second slot is
                // empty.
                showError(getString(R.string.wilma_loginerror_exact, "edison-2" + errors.get("Exception"), ""), new RetryListener() {
                    @Override
                    public void onRetry(View v) {
                        errorLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadObservations();
                    }
                });
            } else if (errors.containsKey("IOException")) {
                showError(getString(R.string.wilma_loginerror_exact, "edison-1", errors.get("IOException")), new RetryListener() {
                    @Override
                    public void onRetry(View v) {
                        errorLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadObservations();
                    }
                });
            } else if (errors.containsKey("JSONException")) {
                showError(getString(R.string.wilma_loginerror_exact, "edison-3", errors.get("JSONException")), new RetryListener() {
                    @Override
                    public void onRetry(View v) {
                        errorLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadObservations();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Generic message shown when the error JSON cannot be read; its retry works like the
            // others.
            showError(getString(R.string.wilma_loginerror_details), new RetryListener() {
                @Override
                public void onRetry(View v) {
                    errorLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    loadObservations();
                }
            });
        }
    }

    @Override
    public void onCourseLoaded(Course course, int code) {
        // courseObjectId must be set before observations arrive, because the day grouping filters
        // on it. The progress bar stays up until onAllowedCheck.
        selectedCourse = course;
        courseObjectId = course.getCourseId();
        new StringBuilder().append("Course obj name: ").append(course.getName());
        // Asks for every observation of the profile, not only this course's; the filter on
        // courseObjectId happens in onAllowedCheck.
        dataRepository.getObservations(ObservationListFragment.this, userInfo.getWilmaServerUrl(), userInfo.getCookies());
    }

    @Override
    public void onAllowedCheck(List<LessonEvent> observations, boolean allowed, int code) {
        // Content is shown before grouping; the notify at the end lets the observer switch to the
        // empty view when no day batch was built.
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        // Cleared first, so a reload replaces the days instead of appending to them.
        observationDays.clear();
        // group this course's observations by day
        List<ObservationBatch> dayObservations = new ArrayList<>();
        for (LessonEvent observation : observations) {
            // Observations with no course, or belonging to a different course object id, are
            // skipped.
            if (observation.getCourse() != null && courseObjectId == observation.getCourse().getCourseId()) {
                boolean inDay = false;
                for (ObservationBatch observationDay : dayObservations) {
                    // Days are compared by year, month and day of month in the default time zone,
                    // so observations at any hour of the same day fall into one batch.
                    Calendar observationMonth = Calendar.getInstance();
                    Calendar dayObjectMonth = Calendar.getInstance();
                    observationMonth.setTime(observation.getTimestamp());
                    dayObjectMonth.setTime(observationDay.getTimeStamp());
                    new Gson().toJson(observation.getCourse());

                    if (observationMonth.get(Calendar.YEAR) == dayObjectMonth.get(Calendar.YEAR) && observationMonth.get(Calendar.MONTH) == dayObjectMonth.get(Calendar.MONTH) && observationMonth.get(Calendar.DAY_OF_MONTH) == dayObjectMonth.get(Calendar.DAY_OF_MONTH)) {
                        // observation is on this day
                        boolean exist = false;
                        // Duplicates are detected by id only within the matching day's list; an
                        // equal id is not added to that day a second time.
                        for (LessonEvent listObservation : observationDay.getObservationList()) {
                            if (listObservation.getId() == observation.getId()) {
                                exist = true;
                            }
                        }
                        if (!exist) {
                            observationDay.getObservationList().add(observation);
                        }
                        inDay = true;
                    }
                }

                // No batch exists for this day yet, so a new one starts with this observation. Its
                // timestamp is the observation time formatted as dd-MM-yyyy and parsed back, which
                // drops the time of day: an observation at 14:30 gives a batch stamped 00:00 of
                // the same day.
                if (!inDay) {
                    List<LessonEvent> observationList = new ArrayList<>();
                    observationList.add(observation);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    try {
                        dayObservations.add(new ObservationBatch(observationList, simpleDateFormat.parse(simpleDateFormat.format(observation.getTimestamp()))));
                    } catch (ParseException e) {
                        // If parsing fails, the error panel appears with the obSorter code. The
                        // loop keeps running, and this observation ends up in no batch.
                        showError(getString(R.string.wilma_loginerror_exact, "obSorter", e.fillInStackTrace()), new RetryListener() {
                            @Override
                            public void onRetry(View v) {
                                errorLayout.setVisibility(View.GONE);
                                contentLayout.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                loadObservations();
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }
        }
        // Days are sorted only after all grouping is done, because batches are created in the
        // order observations arrive.
        Collections.sort(dayObservations, (xs, ys) -> compareDayDates(xs, ys));

        for (ObservationBatch dayObject : dayObservations) {
            // Observations within each day are also newest first: one at 15:00 is listed before
            // one at 09:00.
            Collections.sort(dayObject.getObservationList(), new Comparator<LessonEvent>() {
                @Override
                public int compare(LessonEvent o1, LessonEvent o2) {
                    return o2.getTimestamp().compareTo(o1.getTimestamp());
                }
            });
        }

        // Filled only after both sorts, so the adapter sees the final order in a single notify.
        observationDays.addAll(dayObservations);
        observationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChoicesLoaded(List<ChoiceItem> choices, int code) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bundle, a missing key or a zero value leaves courseId at 0, which is still
        // sent in the course request.
        if (getArguments() != null && getArguments().containsKey(ARG_COURSE_ID) && getArguments().getInt(ARG_COURSE_ID) != 0) {
            courseId = getArguments().getInt(ARG_COURSE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root group must carry a LayoutTransition or the next line throws. Disabling
        // parent-hierarchy animation keeps panel swaps from animating the views above it.
        View view = inflater.inflate(R.layout.fragment_exams_dialog, container, false);
        ViewGroup mContainer = view.findViewById(R.id.view_group_root);
        LayoutTransition transition = mContainer.getLayoutTransition();
        transition.setAnimateParentHierarchy(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Session, profile and client must be ready before loadObservations at the end, since both
        // requests read the server URL and cookies from userInfo.
        userSession = AccountRepository.getInstance(getContext());
        userInfo = userSession.getMergedCurrentProfile();
        dataRepository = WilmaClient2.getInstance(getContext());
        contentLayout = view.findViewById(R.id.content);
        errorLayout = view.findViewById(R.id.errorLayout);

        recyclerView = view.findViewById(R.id.wilmaObservationsView);
        progressBar = view.findViewById(R.id.progressBar9);

        // The adapter reports taps back to this fragment through DayListener.
        observationAdapter = new DayObservationAdapter(getContext(), observationDays, this, false);
        recyclerView.setAdapter(observationAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Fires before the observer exists, so updateEmptyState is not called yet.
        observationAdapter.notifyDataSetChanged();

        // Found before the observer is registered, because updateEmptyState reads it on every
        // change.
        emptyView = view.findViewById(R.id.emptyView);

        // keep the empty view in sync with the adapter contents
        observationAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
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

        // The chain starts only after the adapter, panels and spinner exist, since every callback
        // touches them.
        loadObservations();
    }

    @Override
    public void onReportRefreshed(Report report, int code) {

    }

    @Override
    public void onReportLoaded(Report report, int code) {

    }

    @Override
    public void onSelectionChanged() {

    }

    @Override
    public void onSelectionStarted(int position, LessonEvent observation) {

    }

    @Override
    public void onExcuseSaved(int code) {

    }

    @Override
    public void onCoursesLoaded(List<Course> courses, int code) {

    }

    /**
     * Action run by the error panel's retry button, set anew by each showError or
     * showErrorWithIcon call.
     */
    private interface RetryListener {
        void onRetry(View v);
    }
}

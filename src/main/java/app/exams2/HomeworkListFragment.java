/*
 * Shows the homework of one course in a list, fetched from the school server for the current
 * profile. onCreate reads the course id from the fragment arguments that newInstance set.
 * onViewCreated wires the views, the adapter and an empty-state observer, then calls loadHomework.
 * The fragment passes itself to WilmaClient2 as the callback, so the reply reaches onCourseLoaded,
 * which refills the list and course data, or onError, which swaps in an error panel whose retry
 * button runs the same load again. Tapping an item opens a dialog with the homework text.
 */
package app.exams2;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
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

import app.wilma.adapters.HomeworkAdapter;

import com.lorvavo.alrara.R;

import account.AccountRepository;
import app.dialog.FragmentDialog;
import app.model2.ChildProfile;
import app.model2.Course;
import app.model2.Homework;
import app.wilma.WilmaClient2;

import com.google.gson.Gson;
import json.JsonObjectWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class HomeworkListFragment extends Fragment implements HomeworkAdapter.OnHomeworkClickListener, WilmaClient2.CourseCallback {
    /**
     * Bundle key for the course id; ObservationListFragment uses the same string for the same
     * purpose.
     */
    public static String ARG_COURSE_ID = "arg_cour_id";
    /**
     * Final lists passed to HomeworkAdapter in onViewCreated; onCourseLoaded clears and refills
     * them in place instead of reassigning, and after a load the course list holds exactly one
     * course.
     */
    private final List<Homework> homeworks = new ArrayList<>();
    private final List<Course> courses = new ArrayList<>();
    /**
     * Id read from the arguments and sent by loadHomework; stays 0 when no non-zero id was given.
     */
    private int courseId;
    /**
     * Taken from getCourseId of the loaded course, a different getter from the getId value stored
     * in courseId.
     */
    private int courseObjectId;
    private ProgressBar progressBar;
    private WilmaClient2 dataRepository;
    private View errorLayout;
    private View contentLayout;
    private AccountRepository userSession;
    private RecyclerView recyclerView;
    private HomeworkAdapter homeworkAdapter;
    private View emptyView;
    private ChildProfile userInfo;

    /**
     * Only the first course's id is stored, so the list must hold at least one course or get(0)
     * throws IndexOutOfBoundsException.
     */
    public static HomeworkListFragment newInstance(List<Course> courses) {
        HomeworkListFragment fragment = new HomeworkListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COURSE_ID, courses.get(0).getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The id goes into the arguments bundle rather than a field, so it comes back with the
     * fragment after recreation and is read again in onCreate.
     */
    public static HomeworkListFragment newInstance(Course course) {
        HomeworkListFragment fragment = new HomeworkListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COURSE_ID, course.getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the spinner and content, shows the error panel with the message placed in the
     * wilma_exactlyhappened string, and sets the given icon. Each call replaces the retry button's
     * listener, so only the latest retry action runs.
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
     * Same panel as showErrorWithIcon but the image is left untouched, so an icon set by an
     * earlier call stays visible.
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
     * With zero items the content is hidden and the empty view shown; with one or more items it is
     * the other way round. It runs from the adapter observer, so it overrides any visibility set
     * just before a notify.
     */
    private void updateEmptyState() {
        contentLayout.setVisibility(homeworkAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(homeworkAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Converts 5dp to pixels for the screen density and rounds: density 2.0 gives 10px, and
     * density 2.625 gives 13.125, which rounds to 13.
     */
    private int getSpacingPx() {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                5f,
                getResources().getDisplayMetrics()
        ));
    }

    /**
     * Requests the course by courseId with the profile's server URL and cookies. dataRepository
     * and userInfo are only set in onViewCreated, so this must not run before that.
     */
    private void loadHomework() {
        new StringBuilder().append("Course obj num: ").append(courseId);
        dataRepository.loadCourse(HomeworkListFragment.this, userInfo.getWilmaServerUrl(), userInfo.getCookies(), new Course(courseId));
    }

    @Override
    public void onCoursesLoaded(List<Course> items, int code) {

    }

    /**
     * Shows the homework text in a dialog built on the current activity.
     */
    @Override
    public void onHomeworkClick(int position, Homework homework, Course course) {
        new StringBuilder().append("Is getactivity null: ").append(getActivity() == null);

        try {
            FragmentDialog.Builder builder = new FragmentDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.wilma_homework));
            builder.setMessage(homework.getHomework());
            FragmentDialog dialog = builder.build();
            dialog.show();
        } catch (Exception e) {
            // If building or showing the dialog throws, its stack trace is turned into JSON with
            // Gson and put on the clipboard instead. This path needs a non-null context.
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", new Gson().toJson(e.getStackTrace()));
            clipboard.setPrimaryClip(clip);
        }
    }

    @Override
    public void onError(HashMap<String, String> errors, int code) {
        new StringBuilder().append("Course obj error: ").append(errors.toString());
        // Returns while detached, because the getString calls below need the fragment to be
        // attached to a context.
        if (getActivity() == null)
            return;

        try {
            // Keys are tested in this order and only the first one present is shown. A map holding
            // none of the four keys leaves the screen as it was, spinner included.
            if (errors.containsKey("error_json")) {
                // The error_json value is read as JSON, and its id and message fill the two slots
                // of wilma_loginerror_exact. A JSONException while reading it jumps to the catch
                // below.
                JsonObjectWrapper mainErrorJson = new JsonObjectWrapper(errors.get("error_json"));
                showErrorWithIcon(getString(R.string.wilma_loginerror_exact, mainErrorJson.getString("id"), mainErrorJson.getString("message")), R.drawable.ic_wilma_error_v2, new RetryListener() {
                    @Override
                    public void onRetry(View v) {
                        // Every retry hides both panels and shows the spinner before reloading, so
                        // the next callback starts from the loading state.
                        errorLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadHomework();
                    }
                });
            } else if (errors.containsKey("Exception")) {
                // The exception text is appended to the code in the first slot, and the second
                // slot is left empty.
                showError(getString(R.string.wilma_loginerror_exact, "edison-2" + errors.get("Exception"), ""), new RetryListener() {
                    @Override
                    public void onRetry(View v) {
                        errorLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadHomework();
                    }
                });
            } else if (errors.containsKey("IOException")) {
                showError(getString(R.string.wilma_loginerror_exact, "edison-1", errors.get("IOException")), new RetryListener() {
                    @Override
                    public void onRetry(View v) {
                        errorLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadHomework();
                    }
                });
            } else if (errors.containsKey("JSONException")) {
                showError(getString(R.string.wilma_loginerror_exact, "edison-3", errors.get("JSONException")), new RetryListener() {
                    @Override
                    public void onRetry(View v) {
                        errorLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadHomework();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Fallback when the error JSON cannot be read: a generic details message with the same
            // retry behaviour.
            showError(getString(R.string.wilma_loginerror_details), new RetryListener() {
                @Override
                public void onRetry(View v) {
                    errorLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    loadHomework();
                }
            });
        }
    }

    @Override
    public void onCourseLoaded(Course course, int code) {
        // Results replace the existing lists, so each successful load shows only that course and
        // its homework.
        progressBar.setVisibility(View.GONE);
        // Content is made visible first; the notify at the end fires the observer, which hides it
        // again and shows the empty view when the course has no homework.
        contentLayout.setVisibility(View.VISIBLE);
        courses.clear();
        courses.add(course);
        courseObjectId = course.getCourseId();
        new StringBuilder().append("Course obj name: ").append(course.getName());
        homeworks.clear();
        // addAll needs getHomework to return a non-null collection, otherwise it throws
        // NullPointerException.
        homeworks.addAll(course.getHomework());
        homeworkAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bundle, a missing key or a zero value leaves courseId at its default 0, and
        // loadHomework still sends that value.
        if (getArguments() != null && getArguments().containsKey(ARG_COURSE_ID) && getArguments().getInt(ARG_COURSE_ID) != 0) {
            courseId = getArguments().getInt(ARG_COURSE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root group in the layout must have a LayoutTransition, or getLayoutTransition
        // returns null and the next line throws. Turning off parent-hierarchy animation keeps
        // panel visibility swaps from animating the ancestors.
        View view = inflater.inflate(R.layout.fragment_exams_dialog, container, false);
        ViewGroup mContainer = view.findViewById(R.id.view_group_root);
        LayoutTransition transition = mContainer.getLayoutTransition();
        transition.setAnimateParentHierarchy(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Session, profile and client are looked up here. They must all be set before loadHomework
        // runs at the end of this method.
        userSession = AccountRepository.getInstance(getContext());
        userInfo = userSession.getMergedCurrentProfile();
        dataRepository = WilmaClient2.getInstance(getContext());
        contentLayout = view.findViewById(R.id.content);
        errorLayout = view.findViewById(R.id.errorLayout);

        recyclerView = view.findViewById(R.id.wilmaObservationsView);
        progressBar = view.findViewById(R.id.progressBar9);

        homeworkAdapter = new HomeworkAdapter(getContext(), homeworks, courses, this);
        recyclerView.setAdapter(homeworkAdapter);
        // One span with edge spacing gives every row left, right and bottom padding, and gives the
        // first row top padding as well.
        recyclerView.addItemDecoration(new GridSpacingDecoration(1, getSpacingPx(), true));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // This notify runs before the observer is registered, so it does not reach
        // updateEmptyState.
        homeworkAdapter.notifyDataSetChanged();

        // Assigned before the observer is added, since updateEmptyState reads emptyView on every
        // change event.
        emptyView = view.findViewById(R.id.emptyView);

        // keep the empty view in sync with the adapter contents
        homeworkAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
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

        // Loading starts last, once every view and the adapter that the callbacks touch exist.
        loadHomework();
    }

    private interface RetryListener {
        void onRetry(View v);
    }

    /**
     * Splits the spacing between neighbouring columns so that adjacent offsets always add up to
     * exactly one spacing. Column c gets (c+1)*spacing/spanCount on its right, and column c+1 gets
     * spacing minus that same term on its left.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Position modulo the span count gives the column index; with spanCount 1 every item
            // is column 0.
            int column = position % spanCount;

            if (includeEdge) {
                // Example with spanCount 3 and spacing 12: column 0 gets left 12 and right 4,
                // column 1 gets 8 and 8, and column 2 gets 4 and 12. With spanCount 1 each item
                // gets the full spacing on both sides.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row gets a top offset, while every row gets a bottom one, so rows
                // are one spacing apart with spacing above and below the whole list.
                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Without edges, the outer sides get 0 and inner gaps still add up to the spacing.
                // With spanCount 3 and spacing 12: column 0 gets left 0, right 8; column 1 gets 4
                // and 4; column 2 gets 8 and 0.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                // The first row gets no top offset, so gaps appear only between rows.
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }
}

/*
 * Lists a user's exams, drawing first from local storage and then from the server. onViewCreated
 * sets up the services and the adapter, then runs FetchHomeworksTask. When cached exams exist they
 * are shown at once, and a server reload follows if the device is online and fromStorage is false;
 * with no cache the server is asked directly. Server results go to onExamsLoaded, which orders and
 * shows them, then saves the full list and refreshes notifications through SaveHomeworksTask. A
 * broadcast receiver, pause/resume handling and the error view's retry all lead back to these same
 * load paths.
 */
package app.messages2;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.wilma.adapters.ExamListAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.viewers.ExamViewActivity;
import com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.wilma.WilmaClient2;
import app.session.SessionDialogs;
import app.chat.NetworkUtils;
import app.sync.MigrationState;
import account.AccountRepository;
import exams.ExamStore;
import app.model2.Exam;
import app.model2.ChildProfile;
import app.dialog.ReceiverRegistry;

public class HomeworksFragment extends Fragment implements WilmaClient2.ExamSelectListener, ExamListAdapter.ExamClickListener {
    private static final String TAG = HomeworksFragment.class.getSimpleName();
    /**
     * Holds what the adapter shows. Both load paths clear and refill it, then call
     * notifyDataSetChanged.
     */
    private final List<Exam> examList = new ArrayList<>();
    private RecyclerView lessonsRecyclerView;
    private TextView homeworksTextView;
    private ChildProfile authToken;
    private WilmaClient2 homeworkService;
    private View progressView;
    private ExamStore homeworkRepository;
    /**
     * The "shown" flag from the stored MigrationState, passed to the adapter when it is created.
     */
    private boolean exams = false;
    private AccountRepository settingsStore;
    private View errorView;
    /**
     * The last started fetch or save task. Each new task replaces it, and only that one is
     * cancelled in onDestroy.
     */
    private AsyncTask currentTask;
    /**
     * When true, cached exams are shown without a follow-up server reload. When there is no cache,
     * the server is still asked.
     */
    private boolean fromStorage = false;
    private ReceiverRegistry broadcastManager;
    private ExamListAdapter homeworkAdapter;
    /**
     * Set in onPause when a request was still loading, so onResume can start it again.
     */
    private boolean reloadOnResume = false;
    /**
     * On an update broadcast, the merged current profile is re-read before reloading, so the
     * request uses the latest credentials.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            authToken = settingsStore.getMergedCurrentProfile();
            reloadHomeworks();
        }
    };

    private void showLessons() {
        errorView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        lessonsRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Registered in onViewCreated and removed only in onDestroy, so the receiver outlives a
     * destroyed view.
     */
    private void registerUpdateReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.example.alrara.HOMEPAGE.UPDATE_ITEMS");

        broadcastManager.register(updateReceiver, intentFilter);
    }

    /**
     * Asks the server directly, skipping the cache. The result arrives in onExamsLoaded or
     * onError.
     */
    private void reloadHomeworks() {
        showLoading();

        homeworkService.getExams(this, authToken.getWilmaServerUrl(), authToken.getCookies());
    }

    public static HomeworksFragment newInstance(boolean fromStorage) {
        HomeworksFragment fragment = new HomeworksFragment();
        Bundle args = new Bundle();

        args.putBoolean("fromStorage", fromStorage);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the cache on a background task and is skipped when the fragment is detached. Retries
     * from the error view come through here, so they also show the cache first.
     */
    private void fetchHomeworks() {
        if (getContext() != null) {
            currentTask = new FetchHomeworksTask().execute();
        }
    }


    /**
     * Leaves the list visible under the spinner, so cached exams stay on screen during a server
     * reload.
     */
    private void showLoading() {
        errorView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        lessonsRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing once detached. Otherwise it hides the spinner, the empty text and the list, and
     * lets handleViewResult fill the error view. Only the retry branch acts.
     */
    @Override
    public void onError(HashMap<String, String> error, int id) {
        if (getActivity() == null) {
            return;
        }
        progressView.setVisibility(View.GONE);
        homeworksTextView.setVisibility(View.GONE);
        lessonsRecyclerView.setVisibility(View.GONE);

        SessionDialogs.handleViewResult(errorView, error, new SessionDialogs.SessionCallback() {
            @Override
            public void onScheduleMissing() {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onRedirect() {

            }

            @Override
            public void onRetry(View dialogView) {
                fetchHomeworks();
            }

            @Override
            public void onPasswordEntered(String password) {

            }

        });
    }

    /**
     * The exam travels as an Intent extra, so Exam must be Serializable or Parcelable. Detached
     * clicks are ignored.
     */
    @Override
    public void onExamClick(int id, Exam exam) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), ExamViewActivity.class);
            intent.putExtra("exam", exam);

            // Scene transition animation
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
            getActivity().startActivity(intent, options.toBundle());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("fromStorage")) {
                fromStorage = getArguments().getBoolean("fromStorage");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homepage_homeworks, container, false);
    }

    /**
     * Unregisters the receiver only when it was registered, and cancels only the most recent task.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadcastManager != null && broadcastManager.isRegistered(updateReceiver)) {
            broadcastManager.unregister(updateReceiver);
        }
        if (currentTask != null) {
            currentTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        // Notes whether a request was still running, judged by the spinner, before the pending
        // requests are cancelled.
        reloadOnResume = progressView != null && progressView.getVisibility() == View.VISIBLE;
        if (homeworkService != null) {
            homeworkService.cancelRequests();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // authToken and homeworkService are set in onViewCreated, so a resume before any view
        // skips the reload.
        if (reloadOnResume && homeworkService != null && authToken != null) {
            reloadOnResume = false;
            reloadHomeworks();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.wilmaScheduleProgressbar);
        lessonsRecyclerView = view.findViewById(R.id.lessonsRecyclerView);
        homeworksTextView = view.findViewById(R.id.homeworks);
        homeworksTextView.setVisibility(View.GONE);

        progressView.setVisibility(View.VISIBLE);
        errorView = view.findViewById(R.id.errorLayout);
        homeworkService = WilmaClient2.getInstance(getContext());
        broadcastManager = new ReceiverRegistry(getContext());
        settingsStore = AccountRepository.getInstance(getContext());
        authToken = settingsStore.getMergedCurrentProfile();
        homeworkRepository = new ExamStore(getContext());
        // The stored JSON at user value 6 is parsed into MigrationState, and its shown flag is
        // passed to the adapter.
        String key = settingsStore.getCurrentUserValue(6);
        exams = new com.google.gson.Gson().fromJson(key, MigrationState.class).getShown();


        // The adapter must exist before fetchHomeworks, because the task result refills examList
        // and calls notifyDataSetChanged() on it.
        homeworkAdapter = new ExamListAdapter(getContext(), examList, this, exams, false, false, false);
        lessonsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        lessonsRecyclerView.setAdapter(homeworkAdapter);

        fetchHomeworks();
        // Registering after fetchHomeworks still works: the task result is posted to the main
        // thread and cannot run before onViewCreated returns. When getItemCount() is 0, the list hides and
        // the empty text takes its place.
        homeworkAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged(){
                super.onChanged();
                lessonsRecyclerView.setVisibility(homeworkAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                homeworksTextView.setVisibility(homeworkAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (homeworkAdapter.getItemCount() == 0) {
                    homeworksTextView.setText(getString(R.string.wilma_no_exams_clear));
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount){
                super.onItemRangeInserted(positionStart, itemCount);
                lessonsRecyclerView.setVisibility(homeworkAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                homeworksTextView.setVisibility(homeworkAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (homeworkAdapter.getItemCount() == 0) {
                    homeworksTextView.setText(getString(R.string.wilma_no_exams_clear));
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount){
                super.onItemRangeRemoved(positionStart, itemCount);
                lessonsRecyclerView.setVisibility(homeworkAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                homeworksTextView.setVisibility(homeworkAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (homeworkAdapter.getItemCount() == 0) {
                    homeworksTextView.setText(getString(R.string.wilma_no_exams_clear));
                }
            }
        });
        registerUpdateReceiver();

    }

    /**
     * Orders the server list as upcoming exams in server order, then past exams newest first. For
     * example, with today as day 10 and dates 12, 8, 15, 5, the list becomes 12, 15, 8, 5. An exam
     * dated exactly now is kept by both filters and appears twice.
     */
    @Override
    public void onExamsLoaded(List<Exam> exams, int id) {
        showLessons();

        examList.clear();

        Date todayDate = new Date();

        List<Exam> latestExamsList = new ArrayList<>(exams);

        List<Exam> oldExamsList = new ArrayList<>(exams);


        Iterator<Exam> latestExamsIterator = latestExamsList.iterator();

        // Drops every exam dated after now, leaving past exams and one dated exactly now.
        while (latestExamsIterator.hasNext()) {
            Exam exam = latestExamsIterator.next();
            if (todayDate.before(exam.getDate())) {
                latestExamsIterator.remove();
            }
        }

        Iterator<Exam> oldExamsIterator = oldExamsList.iterator();

        // Drops every exam dated before now, leaving upcoming exams. These keep their server
        // order.
        while (oldExamsIterator.hasNext()) {
            Exam exam = oldExamsIterator.next();
            if (todayDate.after(exam.getDate())) {
                oldExamsIterator.remove();
            }
        }


        // Comparing o2 to o1 puts the most recent past exam first.
        Collections.sort(latestExamsList, new Comparator<Exam>() {
            @Override
            public int compare(Exam o1, Exam o2) {
                return o2.getDate().compareTo(o1.getDate());
            }
        });

        // Upcoming exams come first, then past ones.
        examList.addAll(oldExamsList);
        examList.addAll(latestExamsList);

        homeworkAdapter.notifyDataSetChanged();
        // Saves the server list as received, unsorted, not the reordered examList.
        currentTask = new SaveHomeworksTask(exams).execute();
    }

    /**
     * Loads cached exams for the current account and profile off the main thread. A null result
     * means there is no cache.
     */
    private class FetchHomeworksTask extends AsyncTask<String, Void, List<Exam>> {

        @Override
        protected void onPostExecute(List<Exam> defaultItems) {
            // With a cache, the same ordering as onExamsLoaded is applied to show it at once.
            // Without one, the server is asked.
            if (defaultItems != null)
            {
                showLessons();

                examList.clear();

                Date todayDate = new Date();

                List<Exam> latestExamsList = new ArrayList<>(defaultItems);

                List<Exam> oldExamsList = new ArrayList<>(defaultItems);


                Iterator<Exam> latestLessonsIterator = latestExamsList.iterator();

                while (latestLessonsIterator.hasNext()) {
                    Exam homework = latestLessonsIterator.next();
                    if (todayDate.before(homework.getDate())) {
                        latestLessonsIterator.remove();
                    }
                }

                Iterator<Exam> oldLessonsIterator = oldExamsList.iterator();

                while (oldLessonsIterator.hasNext()) {
                    Exam homework = oldLessonsIterator.next();
                    if (todayDate.after(homework.getDate())) {
                        oldLessonsIterator.remove();
                    }
                }


                Collections.sort(latestExamsList, new Comparator<Exam>() {
                    @Override
                    public int compare(Exam o1, Exam o2) {
                        return o2.getDate().compareTo(o1.getDate());
                    }
                });

                examList.addAll(oldExamsList);
                examList.addAll(latestExamsList);

                homeworkAdapter.notifyDataSetChanged();
                // The server reload runs only online and when fromStorage is false, so offline
                // users keep the cached list.
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    if (!fromStorage) {
                        reloadHomeworks();
                    }
                }
            }else{
                homeworkService.getExams(HomeworksFragment.this, authToken.getWilmaServerUrl(), authToken.getCookies());
            }
        }

        /**
         * Returns null unless the store reports exams for the current account and profile.
         */
        @Override
        protected List<Exam> doInBackground(String... strings) {
            List<Exam> scheduleItems = null;

            if (homeworkRepository.hasExams(settingsStore.getCurrentAccount(), authToken)) {

                scheduleItems = homeworkRepository.loadExams(settingsStore.getCurrentAccount(), authToken);
            }

            return scheduleItems;
        }
    }

    /**
     * Replaces the stored exams for the current account and profile with the given list, off the
     * main thread.
     */
    private class SaveHomeworksTask extends AsyncTask<String, Void, String> {
        private final List<Exam> exams;

        public SaveHomeworksTask(List<Exam> exams) {
            this.exams = exams;
        }

        @Override
        protected String doInBackground(String... strings) {
            homeworkRepository.replaceExams(exams, settingsStore.getCurrentAccount(), authToken);
            // Notifications are refreshed only while the fragment is still attached. The exams are
            // stored either way.
            if (getContext() != null) {
                WilmaFirebaseMessagingService.refreshNotifications(getContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String defaultItems) {
            super.onPostExecute(defaultItems);
        }
    }
}

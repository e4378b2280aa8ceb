/*
 * Shows a student's observations in a RecyclerView, grouped into one batch per calendar day with
 * the newest day and newest card first. When the view is created, a background task reads cached
 * cards for the current account and profile and groups them. It then fetches from the server
 * through WilmaClient2, except when cached data was shown and the device is offline. Network
 * results arrive in onAllowedCheck, are grouped the same way, replace the list and are written
 * back to the cache. A broadcast receiver triggers a fresh fetch; errors are passed to
 * SessionDialogs together with an ErrorListener, and pausing cancels outstanding requests.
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

import account.AccountRepository;
import account2.SchoolAccount;
import absence.AbsenceRecord;
import app.cache.ObservationCache;
import app.chat.NetworkUtils;
import app.dialog.ReceiverRegistry;
import com.google.gson.Gson;
import app.model2.ChildProfile;
import app.model2.ChoiceItem;
import app.model2.LessonEvent;
import app.model2.ObservationBatch;
import app.schedule2.Report;
import app.sync.MigrationState;
import app.wilma.WilmaClient2;
import app.wilma.adapters.DayObservationAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.viewers.ObservationViewActivity;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ObservationsFragment extends Fragment implements WilmaClient2.DataCallback, DayObservationAdapter.DayListener {

    private static final String TAG = ObservationsFragment.class.getSimpleName();

    /**
     * The adapter is built around this exact list, so both grouping paths clear and refill it in
     * place and then call notifyDataSetChanged; assigning a new list here would leave the adapter
     * showing stale data.
     */
    private final List<ObservationBatch> observations = new ArrayList<>();

    private DayObservationAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private View progressBar;
    private View errorLayout;

    private WilmaClient2 loader;
    private ObservationCache observationCache;
    private ReceiverRegistry broadcastRegistrar;
    /**
     * Package-visible because ErrorListener and ConfirmListener read it to open the password
     * dialog and to re-read the profile.
     */
    AccountRepository accountSession;
    /**
     * Supplies the server URL and cookies for each fetch and is part of the cache key; the
     * receiver and ConfirmListener refresh it before reloading.
     */
    ChildProfile studentSession;

    /**
     * Holds whichever task was started last, either the cache load or the cache save, so onDestroy
     * can cancel it and onResume can check whether it has finished.
     */
    private AsyncTask loadTask;
    private boolean showHomeworks = false;
    private boolean fromStorage = false;

    /**
     * Compares the second timestamp to the first, so the newer batch sorts first; a batch at day 5
     * placed against one at day 3 returns a negative value, putting day 5 ahead.
     */
    private static int compareByDateDesc(ObservationBatch first, ObservationBatch second) {
        return second.getTimeStamp().compareTo(first.getTimeStamp());
    }

    private void showList() {
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void loadObservations() {
        // Passes this fragment as the callback, so the response comes back through this class's
        // DataCallback methods such as onAllowedCheck or onError.
        loader.fetchObservations(this, studentSession.getWilmaServerUrl(), studentSession.getCookies());
    }

    /**
     * Stores the flag in the arguments Bundle so it survives fragment recreation; onCreate reads
     * it back.
     */
    public static ObservationsFragment newInstance(boolean fromStorage) {
        ObservationsFragment fragment = new ObservationsFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromStorage", fromStorage);
        fragment.setArguments(args);
        return fragment;
    }

    final void startLoadTask() {
        // Skips loading when the fragment is not attached, because the task needs the
        // context-built cache and adapter.
        if (getContext() != null) {
            loadTask = new LoadFromCacheTask().execute();
        }
    }

    @Override
    public void onReportLoaded(Report s, int position) {

    }

    @Override
    public void onExcuseSaved(int position) {

    }

    @Override
    public void onSelectionChanged() {

    }

    @Override
    public void onAbsenceRecord(AbsenceRecord observation, int action) {

    }

    @Override
    public void onItemClick(int position, LessonEvent schedule) {
        // The click may arrive after the fragment is detached, and both the Intent and the
        // transition need an activity.
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), ObservationViewActivity.class);
        // Hands the tapped card to the viewer activity under the key "observation", with a scene
        // transition from this activity.
        intent.putExtra("observation", schedule);
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
        getActivity().startActivity(intent, options.toBundle());
    }

    @Override
    public void onSelectionStarted(int position, LessonEvent schedule) {

    }

    @Override
    public void onError(HashMap<String, String> errors, int code) {
        // Error callbacks that arrive after detaching are ignored, since the views may no longer
        // be usable.
        if (getActivity() != null) {
            Gson mapper = new Gson();
            mapper.toJson(errors);

            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            // SessionDialogs fills errorLayout from the error map; the new ErrorListener lets a
            // retry call startLoadTask again.
            app.session.SessionDialogs.handleViewResult(errorLayout, errors, new ErrorListener(this));
        }
    }

    @Override
    public void onReportRefreshed(Report item, int position) {

    }

    @Override
    public void onChoicesLoaded(List<ChoiceItem> items, int selectedPosition) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag stays false when no arguments were given or the key is absent.
        if (getArguments() != null && getArguments().containsKey("fromStorage")) {
            fromStorage = getArguments().getBoolean("fromStorage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homepage_homeworks, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) stops a pending cache load or save from delivering its result into a
        // destroyed fragment.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // Unregister the refresh receiver
        if (broadcastRegistrar != null && broadcastRegistrar.isRegistered(refreshReceiver)) {
            broadcastRegistrar.unregister(refreshReceiver);
        }
    }

    @Override
    public void onPause() {
        // loader is null when the view was never created, since it is only assigned in
        // onViewCreated.
        if (loader != null) {
            loader.cancelRequests();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the first network fetch again if onPause dropped it before any data was shown.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE
                && loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadObservations();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.wilmaScheduleProgressbar);
        recyclerView = view.findViewById(R.id.lessonsRecyclerView);
        emptyText = view.findViewById(R.id.homeworks);
        emptyText.setVisibility(View.GONE);
        // The progress bar starts visible; onResume later uses that state to tell that no data has
        // been shown yet.
        progressBar.setVisibility(View.VISIBLE);
        errorLayout = view.findViewById(R.id.errorLayout);
        loader = WilmaClient2.getInstance(getContext());
        // On a recreated view, the receiver registered through the previous registrar is released
        // before that registrar is replaced, so the same receiver is not registered twice.
        if (broadcastRegistrar != null && broadcastRegistrar.isRegistered(refreshReceiver)) {
            broadcastRegistrar.unregister(refreshReceiver);
        }
        broadcastRegistrar = new ReceiverRegistry(getContext());
        accountSession = AccountRepository.getInstance(getContext());
        studentSession = accountSession.getMergedCurrentProfile();
        observationCache = new ObservationCache(getContext());

        SchoolAccount account = accountSession.getCurrentAccount();

        // The stored user value at index 6 is read as MigrationState JSON; its shown flag is kept
        // in showHomeworks.
        String connectedAccountsStr = accountSession.getUserValue(account, 6);
        showHomeworks = new Gson().fromJson(connectedAccountsStr, MigrationState.class).getShown();
        adapter = new DayObservationAdapter(getContext(), observations, this, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Keeps list and empty text in step with the adapter after every change: with zero items
        // the list hides and the empty text shows the no-observations message, otherwise the
        // reverse. notifyDataSetChanged from either grouping path reaches onChanged.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (adapter.getItemCount() == 0) {
                    emptyText.setText(getString(R.string.wilma_no_observations));
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (adapter.getItemCount() == 0) {
                    emptyText.setText(getString(R.string.wilma_no_observations));
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);


                recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (adapter.getItemCount() == 0) {
                    emptyText.setText(getString(R.string.wilma_no_observations));
                }
            }
        });
        // The adapter and its observer must be in place before loading starts, because the load
        // results are shown through them; the registrar was created above, so registering the
        // receiver comes last.
        startLoadTask();
        registerReceiver();
    }

    @Override
    public void onAllowedCheck(List<LessonEvent> cards, boolean didFail, int statusCode) {
        // The first network result ends the loading state even if the cache had nothing to show.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        observations.clear();
        List<ObservationBatch> observationBatches = new ArrayList<>();
        // Each card is compared with every batch built so far, so the cost grows with cards times
        // days.
        for (LessonEvent courseCard : cards) {
            boolean sorted = false;
            for (ObservationBatch batch : observationBatches) {

                Calendar c1 = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();

                c1.setTime(courseCard.getTimestamp());
                c2.setTime(batch.getTimeStamp());

                // Two timestamps fall on the same day when year, month and day of month match in
                // the default time zone, regardless of the time of day.
                if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
                    boolean exists = false;

                    for (LessonEvent item : batch.getObservationList()) {
                        // A card whose id already appears in that day's batch is dropped, so a
                        // duplicate within one day is kept once.
                        if (item.getId() == courseCard.getId()) {
                            exists = true;
                        }
                    }

                    if (!exists) {
                        batch.getObservationList().add(courseCard);
                    }

                    // Set even when the card was a duplicate, so a duplicate never starts a second
                    // batch for the same day.
                    sorted = true;
                }
            }

            if (!sorted) {
                List<LessonEvent> itemList = new ArrayList<>();
                itemList.add(courseCard);

                // Formatting and then parsing with a date-only pattern drops the time, so the
                // batch timestamp is midnight of the card's day; a card at 14:30 gets a batch
                // stamped 00:00 of that same day.
                SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

                try {
                    observationBatches.add(new ObservationBatch(itemList, sd.parse(sd.format(courseCard.getTimestamp()))));

                } catch (ParseException e) {
                    // If parsing fails, the card gets no batch and is lost, and onError replaces
                    // the list with the error layout using HTTP 400.
                    HashMap<String, String> errors = new HashMap<String, String>();
                    errors.put("Exception", e.getMessage());
                    onError(errors, HttpURLConnection.HTTP_BAD_REQUEST);
                    e.printStackTrace();
                }

            }
        }

        // Days are ordered newest first, then the cards inside each day are also ordered newest
        // first.
        Collections.sort(observationBatches, ObservationsFragment::compareByDateDesc);

        for (ObservationBatch batch : observationBatches) {
            Collections.sort(batch.getObservationList(), new Comparator<LessonEvent>() {
                @Override
                public int compare(LessonEvent t0, LessonEvent t1) {
                    return t1.getTimestamp().compareTo(t0.getTimestamp());
                }
            });
        }


        observations.addAll(observationBatches);
        adapter.notifyDataSetChanged();

        // save to cache
        loadTask = new SaveToCacheTask(cards).execute();
    }

    public void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action reach refreshReceiver.
        filter.addAction("com.example.alrara.HOMEPAGE.UPDATE_ITEMS");
        broadcastRegistrar.register(refreshReceiver, filter);
    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the merged profile first, so the fetch uses the current server URL and
            // cookies; this goes straight to the network without reading the cache.
            studentSession = accountSession.getMergedCurrentProfile();
            loadObservations();
        }
    };

    private class LoadFromCacheTask extends AsyncTask<String, Void, List<LessonEvent>> {

        /**
         * Same newest-first rule as compareByDateDesc.
         */
        private static int compareByDate(ObservationBatch first, ObservationBatch second) {
            return second.getTimeStamp().compareTo(first.getTimeStamp());
        }

        @Override
        protected List<LessonEvent> doInBackground(String... strings) {
            List<LessonEvent> cachedObservations = null;

            // The cache is keyed by the current account together with the student profile; with no
            // entry the result stays null.
            if (observationCache.hasCache(accountSession.getCurrentAccount(), studentSession)) {
                cachedObservations = observationCache.load(accountSession.getCurrentAccount(), studentSession);
            }

            return cachedObservations;
        }

        @Override
        protected void onPostExecute(List<LessonEvent> result) {
            // A null result leaves the progress bar visible and goes straight to the network fetch
            // below.
            if (result != null) {
                showList();

                // Same day grouping, duplicate-id check and ordering as onAllowedCheck,
                // applied to the cached cards.
                observations.clear();
                List<ObservationBatch> observationBatches = new ArrayList<>();
                for (LessonEvent courseCard : result) {
                    boolean sorted = false;
                    for (ObservationBatch batch : observationBatches) {

                        Calendar c1 = Calendar.getInstance();
                        Calendar c2 = Calendar.getInstance();

                        c1.setTime(courseCard.getTimestamp());
                        c2.setTime(batch.getTimeStamp());

                        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
                            boolean exists = false;

                            for (LessonEvent item : batch.getObservationList()) {
                                if (item.getId() == courseCard.getId()) {
                                    exists = true;
                                }
                            }

                            if (!exists) {
                                batch.getObservationList().add(courseCard);
                            }

                            sorted = true;
                        }
                    }

                    if (!sorted) {
                        List<LessonEvent> itemList = new ArrayList<>();
                        itemList.add(courseCard);

                        SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

                        try {
                            observationBatches.add(new ObservationBatch(itemList, sd.parse(sd.format(courseCard.getTimestamp()))));

                        } catch (ParseException e) {
                            HashMap<String, String> errors = new HashMap<String, String>();
                            errors.put("Exception", e.getMessage());
                            // A failure here calls onError, which hides the list that showList
                            // just made visible.
                            onError(errors, HttpURLConnection.HTTP_BAD_REQUEST);
                            e.printStackTrace();
                        }

                    }
                }

                Collections.sort(observationBatches, ObservationsFragment.LoadFromCacheTask::compareByDate);

                for (ObservationBatch batch : observationBatches) {
                    Collections.sort(batch.getObservationList(), new Comparator<LessonEvent>() {
                        @Override
                        public int compare(LessonEvent t0, LessonEvent t1) {
                            return t1.getTimestamp().compareTo(t0.getTimestamp());
                        }
                    });
                }

                observations.addAll(observationBatches);
                adapter.notifyDataSetChanged();

                // Cached data is already on screen, so an offline device stops here; when online,
                // control falls through and the fetch replaces this list once onAllowedCheck runs.
                if (!NetworkUtils.isOnline(getContext())) {
                    return;
                } // If no internet, skip loading data

            }
            // Reached when there is no cache or when the device is online.
            loadObservations();
        }
    }

    private class SaveToCacheTask extends AsyncTask<String, Void, String> {

        /**
         * Shadows the fragment's observations field: these are the ungrouped cards passed in from
         * onAllowedCheck.
         */
        private final List<LessonEvent> observations;

        @Override
        protected String doInBackground(String... strings) {
            // Runs off the main thread and reads the account and studentSession at the moment it
            // runs, not when the task was created.
            observationCache.save(observations, accountSession.getCurrentAccount(), studentSession);
            return null;
        }

        public SaveToCacheTask(List<LessonEvent> observations) {
            this.observations = observations;
        }

    }

}

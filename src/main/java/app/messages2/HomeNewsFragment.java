/*
 * Shows a list of school news posts for the current account and child, first from local storage
 * and then from the server. onViewCreated wires the views and adapter, then starts FetchNewsTask,
 * which reads cached posts off the main thread, shows them newest first, and calls refreshData
 * when there was no cache or the device is online. Server results arrive in onNewsListLoaded,
 * which replaces and re-sorts the shared news list and then writes the server list back through
 * StoreNewsTask. An update broadcast re-reads the merged profile and refreshes. onPause and
 * onResume together restart a load that was cut off by a pause.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.ChildProfile;
import app.model2.Post;
import app.session.SessionDialogs;
import app.sync.MigrationState;
import app.wilma.WilmaClient2;
import app.wilma.adapters.NewsAdapter;
import app.chat.NetworkUtils;
import app.dialog.ReceiverRegistry;
import account.AccountRepository;
import account2.SchoolAccount;
import news.NewsDao;
import actions.NewsAction;
import wilma.ui.signin.OidcSignInFragment;
import com.google.gson.Gson;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.viewers.NewsViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class HomeNewsFragment extends OidcSignInFragment implements WilmaClient2.NewsCallback, NewsAdapter.NewsListener {

    private static final String TAG = HomeNewsFragment.class.getSimpleName();
    /**
     * Never reassigned: it is passed to the adapter in onViewCreated, and both load paths clear
     * and refill it in place before calling notifyDataSetChanged.
     */
    private final List<Post> news = new ArrayList<Post>();
    private WilmaClient2 settings;
    private AccountRepository session;
    private NewsDao repository;
    private ChildProfile child;
    private RecyclerView newsRecycler;
    private NewsAdapter adapter;
    private View loadingView;
    private View errorView;
    private TextView noNews;
    private boolean migrationDone = false;
    /**
     * Holds whichever background task was started last, either the cache read or the store;
     * onDestroy cancels only that one.
     */
    private AsyncTask fetchTask;
    private ReceiverRegistry registry;
    /**
     * Set in onPause when a request was still loading, so onResume can start it again.
     */
    private boolean reloadOnResume = false;
    /**
     * Re-reads the merged profile before refreshing, so a broadcast sent after a profile change
     * loads the new child's news.
     */
    private final BroadcastReceiver updater = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            child = session.getMergedCurrentProfile();
            refreshData();

        }
    };
    /**
     * Leaves the empty-state text alone; the adapter observer set up in onViewCreated decides
     * that.
     */
    private void showNews() {
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        newsRecycler.setVisibility(View.VISIBLE);
    }
    /**
     * child must already be set, which onViewCreated does, because its server URL and session pick the
     * news source.
     */
    private void refreshData() {
        settings.loadNews(this, child.getWilmaServerUrl(), child.getCookies());
    }

    /**
     * The flag is stored in the arguments under the key "fromStorage".
     */
    public static HomeNewsFragment newInstance(boolean fromStorage) {
        HomeNewsFragment fragment = new HomeNewsFragment();

        Bundle args = new Bundle();
        args.putBoolean("fromStorage", fromStorage);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Skips the load when the fragment is detached. It runs from onViewCreated and again from the
     * retry action in onNewsRequired.
     */
    private void fetchNews() {
        if (getContext() != null) {
            fetchTask = new HomeNewsFragment.FetchNewsTask().execute();
        }
    }

    /**
     * Goes through the registry so that onDestroy can check isRegistered before unregistering. It
     * is called once, at the end of onViewCreated.
     */
    public void registerUpdateReceiver() {
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("com.example.alrara.HOMEPAGE.UPDATE_ITEMS");
        registry.register(updater, theFilter);
    }

    @Override
    public void displayNews(Post news, int position) {

    }

    @Override
    public void onNewsRequired(HashMap<String, String> cachedData, int status) {
        if (getActivity() == null) {
            return;
        }

        SessionDialogs.handleViewResult(errorView, cachedData, new SessionDialogs.SessionCallback() {
            @Override public void onSuccess() {}
            @Override public void onPasswordEntered(String password) {}
            @Override public void onRedirect() {}
            @Override public void onScheduleMissing() {}
            @Override public void onRetry(View v) { fetchNews(); }
        });
    }

    @Override
    public void onNewsChanged(Post news, int action, NewsAction click) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homepage_homeworks, container, false);
    }

    @Override
    public void onDestroy() {
        // fetchTask.cancel(true) may interrupt the running task. The registry null check covers a
        // fragment destroyed before onViewCreated ever ran.
        super.onDestroy();
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        if (registry != null) {
            if (registry.isRegistered(updater)) {
                registry.unregister(updater);
            }
        }
    }

    @Override
    public void onPause() {
        // A visible spinner means a load had not finished. loadingView is null when no view was
        // ever created, and then nothing is reloaded.
        reloadOnResume = loadingView != null && loadingView.getVisibility() == View.VISIBLE;
        if (settings != null) {
            settings.cancelRequests();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // settings and child are only set in onViewCreated. The flag is cleared first, so a later
        // resume without a new pause does not fetch again.
        if (reloadOnResume && settings != null && child != null) {
            reloadOnResume = false;
            refreshData();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.wilmaScheduleProgressbar);
        newsRecycler = view.findViewById(R.id.lessonsRecyclerView);
        noNews = view.findViewById(R.id.homeworks);
        // Starting state: the spinner is visible and the empty text is hidden until a load
        // completes.
        noNews.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        errorView = view.findViewById(R.id.errorLayout);

        settings = WilmaClient2.getInstance(getContext());

        registry = new ReceiverRegistry(getContext());
        session = AccountRepository.getInstance(getContext());
        // This has to happen before fetchNews below, because FetchNewsTask and refreshData both
        // read child.
        child = session.getMergedCurrentProfile();


        repository = new NewsDao(getContext());
        SchoolAccount school = session.getCurrentAccount();
        Gson mapper = new Gson();
        // Parses the stored user value in slot 6 of the current account as MigrationState JSON and
        // keeps its shown flag.
        migrationDone = mapper.fromJson(session.getUserValue(school, 6), MigrationState.class).getShown();
        adapter = new NewsAdapter(getContext(), news, this);
        newsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        newsRecycler.setAdapter(adapter);
        // The observer is registered below, after this call, but onPostExecute runs on the main
        // thread only once onViewCreated has returned, so the observer is already in place when
        // the cached list arrives.
        fetchNews();

        // Show the empty-state text whenever the list has no items
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                // Example: when a load yields zero posts, notifyDataSetChanged reaches onChanged,
                // the recycler is hidden, and noNews shows the wilma_no_news text.
                newsRecycler.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                noNews.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (adapter.getItemCount() == 0) {
                    noNews.setText(getString(R.string.wilma_no_news));
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                newsRecycler.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                noNews.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (adapter.getItemCount() == 0) {
                    noNews.setText(getString(R.string.wilma_no_news));
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                newsRecycler.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                noNews.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                if (adapter.getItemCount() == 0) {
                    noNews.setText(getString(R.string.wilma_no_news));
                }
            }
        });

        registerUpdateReceiver();
    }

    @Override
    public void onNewsClick(int position, Post news) {
        if (getActivity() != null) {
            Intent messageIntent = new Intent(getActivity(), NewsViewActivity.class);
            messageIntent.putExtra("news", news);
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
            getActivity().startActivity(messageIntent, options.toBundle());
        }
    }


    @Override
    public void onNewsListLoaded(List<Post> newsList, int status) {
        // The spinner is still visible only when no cached list was shown first.
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            newsRecycler.setVisibility(View.VISIBLE);
        }

        news.clear();
        news.addAll(newsList);

        // Newest first: if o1 was created before o2, then o2.compareTo(o1) is positive and o1
        // sorts after o2. Posts with a missing date sort last.
        Collections.sort(news, new Comparator<Post>() {
            @Override
            public int compare(Post o1, Post o2) {
                if (o2.getCreated() != null && o1.getCreated() != null) {
                    return o2.getCreated().compareTo(o1.getCreated());
                }
                if (o1.getCreated() == null) {
                    return o2.getCreated() == null ? 0 : 1;
                }
                return -1;
            }
        });

        adapter.notifyDataSetChanged();
        // Stores newsList as received, not the sorted copy. This replaces fetchTask, so onDestroy
        // now cancels the store instead of the cache read.
        fetchTask = new StoreNewsTask(newsList).execute();
    }

    /**
     * Writes the server list through replaceNews off the main thread. The account and child are
     * read when the task runs, not when it is created.
     */
    private class StoreNewsTask extends AsyncTask<String, Void, String> {
        private final List<Post> items;

        public StoreNewsTask(List<Post> items) {
            this.items = items;
        }

        @Override
        protected String doInBackground(String... strings) {
            repository.replaceNews(items, session.getCurrentAccount(), child);
            return null;
        }
    }

    private class FetchNewsTask extends AsyncTask<String, Void, List<Post>> {

        /**
         * Returns null when storage has no news for this account and child. onPostExecute treats
         * null as "no cache".
         */
        @Override
        protected List<Post> doInBackground(String... strings) {
            SchoolAccount school = session.getCurrentAccount();
            if (repository.hasNews(school, child)) {
                return repository.getNews(school, child);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Post> news) {
            // Without a cache, control skips straight to refreshData and the spinner stays up
            // until onNewsListLoaded. With a cache while offline, only the cached posts are shown.
            if (news != null) {
                showNews();
                HomeNewsFragment.this.news.clear();
                HomeNewsFragment.this.news.addAll(news);

                Collections.sort(HomeNewsFragment.this.news, new Comparator<Post>() {
                    @Override
                    public int compare(Post o1, Post o2) {
                        if (o2.getCreated() != null && o1.getCreated() != null) {
                            return o2.getCreated().compareTo(o1.getCreated());
                        }
                        if (o1.getCreated() == null) {
                            return o2.getCreated() == null ? 0 : 1;
                        }
                        return -1;
                    }
                });

                adapter.notifyDataSetChanged();

                // Cached news shown; only refresh from the server when online
                if (!NetworkUtils.isConnected(getContext())) {
                    return;
                }
            }
            refreshData();
        }
    }
}

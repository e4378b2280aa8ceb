/*
 * Opens News from the main screen's drawer as a student. The tests check that the list shows the
 * newest item first, that an article's body is loaded into a WebView, that an expired session is
 * renewed, and that cached news shows when the server is down. openNews is shared by all three
 * tests and returns the list once rows appear. The article viewer is built from the intent the
 * main activity recorded when a row was clicked. In the cache test, the first activity's load must
 * reach the local store before the server is stopped.
 */
package app.messages2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.wilma.activities.viewers.NewsViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import testing.AppRunner;
import testing.SignedIn;

/** Job 39: the news list (drawer "News" of the main screen) and one article. */
@RunWith(AppRunner.class)
public class NewsJobTest {

    /** Opens News from the drawer; waits until the list shows items. */
    static RecyclerView openNews(WilmaClient activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_news, 0);
        // The lambda returns null until the list exists and has at least one child, so callers get
        // a list with rows already laid out.
        return SignedIn.await(() -> {
            RecyclerView list = activity.findViewById(R.id.wilmaObservationsView);
            return list != null && list.getChildCount() > 0 ? list : null;
        });
    }

    @Test
    public void newsListNewestFirstAndArticleFromServer() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            RecyclerView list = openNews(main);
            assertEquals(2, list.getAdapter().getItemCount());
            // The first row is the newer item, which matches the test's newest-first ordering.
            assertEquals("Lost and found", ((TextView) list.getChildAt(0).findViewById(R.id.topic)).getText().toString());

            // Clicking the second row opens the older article.
            list.getChildAt(1).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            NewsViewActivity article = Robolectric.buildActivity(NewsViewActivity.class, opened).setup().get();
            assertEquals("Winter break", ((TextView) article.findViewById(R.id.title)).getText().toString());
            // Robolectric's shadow WebView records the last loadDataWithBaseURL call, so the
            // article body can be read from it.
            ShadowWebView web = shadowOf((WebView) article.findViewById(R.id.newsContent));
            // The body arrives asynchronously, so the wait continues until the recorded data
            // contains a phrase from the article.
            SignedIn.await(() -> web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL().data.contains("spring term starts") ? web : null);
        }
    }

    @Test
    public void expiredSessionIsRenewedAndTheListLoads() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            // The sessions are expired after the main screen is built, so only the News request
            // has to sign in again.
            s.server.expireSessions();
            assertEquals(2, openNews(main).getAdapter().getItemCount());
        }
    }

    @Test
    public void withTheServerDownTheCachedNewsShow() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            openNews(main);
            // The wait continues until NewsDao reports stored news for the current account and
            // profile, which ensures the cache is filled before the server stops.
            SignedIn.await(() -> new news.NewsDao(main).hasNews(s.repo.getCurrentAccount(), s.repo.getMergedCurrentProfile()) ? true : null);
            s.server.stop();
            // A new activity is built so that the list comes from a fresh load that can only be
            // served from the cache.
            WilmaClient again = Robolectric.buildActivity(WilmaClient.class).setup().get();
            RecyclerView list = openNews(again);
            assertEquals("Lost and found", ((TextView) list.getChildAt(0).findViewById(R.id.topic)).getText().toString());
        }
    }
}

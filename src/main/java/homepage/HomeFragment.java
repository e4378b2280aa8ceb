/*
 * Builds the signed-in user's home screen: a header with name, role, class, date and avatar, a
 * list of pending assignments, and a swipeable row of tabs whose pages come from a stored or
 * default tab list. Data flows from refreshData through the client's login refresh into onLoaded,
 * which saves the response into the account store in a background task. That task then redraws the
 * header, broadcasts a tab update and registers push topics and device tokens. Errors from the
 * refresh, a re-login or the auth flow open retry, password or sign-in prompts that lead back into
 * reLogin or refreshData. accountStore, currentUser and the views bound in onViewCreated are
 * shared across the header, tab, avatar and error paths, so views must be bound before any of them
 * run.
 */
package homepage;

import account.AccountRepository;
import account.SyncConfig;

import account2.SchoolAccount;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.dialog.ReceiverRegistry;
import app.chat.ColorUtils;
import app.chat.NotificationSettings;
import app.chat.ShowcasePrefs;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import app.classname.cache.ClassNameStore;

import app.dialog.AppUtils;

import app.homepage.HomepageFragment;
import app.homepage.schedule.HomeScheduleFragment;
import app.homepage.schedule.HomeworkFragment;

import app.messages2.HomeNewsFragment;
import app.messages2.HomeworksFragment;
import app.messages2.MessagesFragment;
import app.messages2.MessagesFragment2;
import app.messages2.ObservationsFragment;
import app.messages2.WhatsNewSheet;

import app.menu3.Restaurant;
import app.menu4.Venue;

import app.model.menu.RestaurantHolder;

import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.GuardianDetails;
import app.model2.LoginProvider;
import app.model2.LoginResponse;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.Role;
import app.model2.TeacherRecipient;

import app.session.SessionDialogs;

import app.ui.adapters.MaintenanceAdapter;

import app.wilma.WilmaClient2;

import avatar.AvatarRepository;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.others.WelcomeDialog;
import com.lorvavo.alrara.ui.wilma.activities.wrapped.WrappedActivity;
import com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qintong.library.InsLoadingView;

import de.hdodenhof.circleimageview.CircleImageView;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

import password.PasswordDialog;

import food.model.MenuInfo;

import loading.HomeNotice;
import loading.LoadingState;

import net.openid.appauth.AuthorizationException;

import prefs.PreferenceStore;

import mfa.MfaDialog;

import push.PushRegistrar;

import roles.RoleStore;

import tabs.TabType;

import wilma.ui.signin.OidcSignInFragment;

import alrara.foodtable.FoodTableFragment;

import alrara.task.Assignment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Listens to several food-table and homepage tab pages, the message page's unread counter, and the
 * client's login and error callbacks; the host activity must implement HomeFragmentListener.
 */
public class HomeFragment extends OidcSignInFragment implements FoodTableFragment.ScrollListener, app.foodtable.FoodTableFragment.ScrollListener, app.foodtable.ui.FoodTableFragment.IndexListener, HomepageFragment.PositionListener, app.homepage2.FoodTableFragment.ScrollListener, MessagesFragment2.CountListener, WilmaClient2.ExcuseStatusListener, WilmaClient2.ReviewListener {
    /**
     * Role passed in the "wilmaRole" argument; when it is set, SaveProfileTask skips writing the
     * photo, form key, id and school, and only replaces roles and form fields.
     */
    private Role userRole;
    /**
     * Host activity captured in onAttach; used to switch to another screen by tab type and to push
     * the fallback avatar into the host's header.
     */
    private HomeFragmentListener hostListener;
    AccountRepository accountStore;
    private TextView usernameView;
    private TextView personTypeView;
    private TextView classNameView;
    private TextView currentDayView;
    private CircleImageView profileImage;
    private InsLoadingView loadingView;
    private AvatarRepository avatarRepo;
    private RoleStore roleStore;
    private CardView contentCard;
    private WilmaClient2 wilmaClient;
    private TabLayout tabLayout;
    private HomeTabAdapter tabAdapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView itemsCountView;
    /**
     * Holds the most recently started background task, either the avatar load or the profile save,
     * so onDestroy can cancel it; starting one replaces the reference to the other.
     */
    private AsyncTask loadTask;
    /**
     * Merged profile of the current account, reloaded after re-logins and password entry; its
     * server URLs, cookies and form role feed the server calls made here.
     */
    ChildProfile currentUser;
    private ClassNameStore classNameStore;
    private ReceiverRegistry receiverManager;
    private RecyclerView maintenancesView;
    private MaintenanceAdapter maintenanceAdapter;
    private ViewPager2 viewPager;
    /**
     * Created during construction because activity-result launchers must be registered before the
     * fragment is created; the welcome dialog's result comes back through onLoginResult.
     */
    private final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLoginResult);
    /**
     * Receives the READ_MORE broadcast only while the fragment is resumed, and asks the host to
     * open tab type 1.
     */
    private final BroadcastReceiver readMoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hostListener.openTab(1);
        }
    };

    /**
     * Backing list shared with maintenanceAdapter; loadMaintenances refills it in place, and the
     * adapter sees the new items after notifyDataSetChanged.
     */
    private final List<Assignment> maintenanceItems = new ArrayList<>();

    /**
     * Enabled tabs in display order; index i here matches page i of the pager and tab i of
     * tabLayout, which onSaveInstanceState relies on to map the selected position back to a tab
     * type.
     */
    private final List<TabType> homeTabs = new ArrayList<>();

    /**
     * Tab type restored from the "currentTab" key in onViewCreated; setupTabs selects the first
     * tab of this type, and -1 is kept when nothing was saved.
     */
    private int selectedTabId = -1;

    /**
     * No-argument constructor, which the framework needs to recreate the fragment.
     */
    public HomeFragment() {
    }

    /**
     * Passes no arguments, so userRole stays null and SaveProfileTask writes the full profile.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Shows the refresh spinner and a wait message, then checks the session for the current
     * account. On success it writes the response's form fields, stores the returned custom URL
     * under the sixth entry of allKeys, reloads the merged profile and continues through onLoaded
     * exactly as a normal refresh does. On error it shows a retry snackbar.
     */
    final void reLogin() {
        refreshLayout.setRefreshing(true);
        AppUtils.showSnackbar(getView(), getString(R.string.relogin_please_wait), 1700);
        SchoolAccount account = accountStore.getCurrentAccount();
        accountStore.checkSession(account, new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String customUrl, LoginResponse response, int requestId) {
                WilmaFormUtils.writeFormFieldsForUser(response, accountStore, roleStore, account);
                accountStore.putUserData(AuthenticatorService.allKeys[5], customUrl, account);
                currentUser = accountStore.getMergedCurrentProfile();
                onLoaded(response, requestId);
            }

            @Override
            public void onLoginStatus(String token, String accessToken, int id) {
                // not needed
            }

            @Override
            public void onError(HashMap<String, String> errorData, int requestId) {
                // Retry and password entry lead back into reLogin; a redirect restarts sign-in
                // with the account captured at the start of this call.
                SessionDialogs.showRetrySnackbar(getActivity(), errorData, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onSuccess() {
                        // not needed
                    }

                    @Override
                    public void onRetry(View v) {
                        reLogin();
                    }

                    @Override
                    public void onPasswordEntered(String password) {
                        accountStore.setPassword(password, accountStore.getCurrentAccount());
                        reLogin();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(accountStore.getSettings(account));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onSuccess() {
                                currentUser = accountStore.getMergedCurrentProfile();
                                // The profile is reloaded before the refresh so that the new
                                // cookies are used; the result then arrives in this fragment's
                                // onLoaded or onError.
                                wilmaClient.refreshLogin(HomeFragment.this, currentUser.getOrigServerUrl(), currentUser.getCookies());
                            }

                            @Override
                            public void onCancelled() {

                            }
                        }, accountStore.getCurrentAccount());
                    }
                });
            }
        });

    }

    /**
     * Fetches the Firebase token asynchronously and hands it to sendPushToken on success; failures
     * go to logTokenError, which ignores them.
     */
    private void subscribeToPushToken() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::sendPushToken).addOnFailureListener(HomeFragment::logTokenError);
    }

    private void sendPushToken(String token) {

        // Every callback is empty, so the result of sending the token is not used by this screen.
        WilmaClient2.DataListener pushDataListener = new WilmaClient2.DataListener() {

            @Override
            public void onMessageArchived(int pageNumber) {

            }

            @Override
            public void onMessageLoaded(Message3 message, int requestId) {

            }

            @Override
            public void onFileLoaded(FileInfo group, int requestId) {

            }

            @Override
            public void onMessageRestored(int totalSelected, boolean allSelected) {

            }

            @Override
            public void onGuardianDetailsLoaded(GuardianDetails category, int requestId) {

            }

            @Override
            public void onMessagesMarkedRead(int requestId) {

            }

            @Override
            public void onReplyLoaded(int action, int count, Message3 m, Message2 reply) {

            }

            @Override
            public void onMessageUnarchived(int countUnread) {

            }

            @Override
            public void onFilesLoaded(List<FileInfo> groups, int requestId) {

            }

            @Override
            public void onTeachersLoaded(List<TeacherRecipient> students, int requestId) {

            }

            @Override
            public void onError(HashMap<String, String> errors, int requestId) {

            }

            @Override
            public void onMessagesLoaded(List<Message3> messages, String customUrl, int requestId) {

            }

            @Override
            public void onMessageSent(String customUrl, Message3 message, int totalUnread, int requestId) {

            }

            @Override
            public void onMessageContentLoaded(String customUrl, Message3 updatedMessage, int totalUnread, int requestId) {

            }

            @Override
            public void onMessageSent(int index) {

            }
        };

        // Sends the token with the current user's Wilma server URL, cookies and form role;
        // currentUser must be set by the time the token arrives.
        wilmaClient.sendPushToken(pushDataListener, currentUser.getWilmaServerUrl(), currentUser.getCookies(), currentUser.toFormRole(), token);
    }

    private static void logTokenError(Exception e) {

    }

    /**
     * Used instead of subscribeToPushToken when at least one notification type is enabled; the
     * token then goes through registerDeviceWithToken.
     */
    private void registerNotificationToken() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::registerDeviceWithToken).addOnFailureListener(HomeFragment::logRegisterError);
    }

    /**
     * Returns early when the fragment is detached, because the client and account store are
     * fetched again from the context before registering.
     */
    private void registerDeviceWithToken(String token) {
        if (getContext() == null)
            return;
        // Fetched again from the live context because this callback arrives asynchronously, after
        // the token request completes.
        wilmaClient = WilmaClient2.getInstance(getContext());
        accountStore = AccountRepository.getInstance(getContext());

        // No outcome of the registration is handled; errors and successes are both dropped.
        WilmaClient2.DataListener pushDataListener = new WilmaClient2.DataListener() {

            @Override
            public void onMessageArchived(int pageNumber) {

            }

            @Override
            public void onMessageLoaded(Message3 message, int requestId) {

            }

            @Override
            public void onFileLoaded(FileInfo group, int requestId) {

            }

            @Override
            public void onMessageRestored(int totalSelected, boolean allSelected) {

            }

            @Override
            public void onGuardianDetailsLoaded(GuardianDetails category, int requestId) {

            }

            @Override
            public void onMessagesMarkedRead(int requestId) {

            }

            @Override
            public void onReplyLoaded(int action, int count, Message3 m, Message2 reply) {

            }

            @Override
            public void onMessageUnarchived(int countUnread) {

            }

            @Override
            public void onFilesLoaded(List<FileInfo> groups, int requestId) {

            }

            @Override
            public void onTeachersLoaded(List<TeacherRecipient> students, int requestId) {

            }

            @Override
            public void onError(HashMap<String, String> errors, int requestId) {

            }

            @Override
            public void onMessagesLoaded(List<Message3> messages, String customUrl, int requestId) {

            }

            @Override
            public void onMessageSent(String customUrl, Message3 message, int totalUnread, int requestId) {

            }

            @Override
            public void onMessageContentLoaded(String customUrl, Message3 updatedMessage, int totalUnread, int requestId) {

            }

            @Override
            public void onMessageSent(int index) {

            }
        };

        // Registers the device using the same URL, cookies and role as sendPushToken, but through
        // the client's registerDevice call.
        wilmaClient.registerDevice(pushDataListener, currentUser.getWilmaServerUrl(), currentUser.getCookies(), currentUser.toFormRole(), token);
    }

    private static void logRegisterError(Exception e) {
    }

    /**
     * Refreshes the login and then syncs this device's push token with the logged-in user.
     *
     * @param token the push token
     */
    private void syncDeviceSession(String token) {
        // The login is refreshed first, so syncDevice gets the user object from a fresh response
        // rather than from the stored profile.
        WilmaClient2.ExcuseStatusListener pushSyncListener = new WilmaClient2.ExcuseStatusListener() {
            @Override
            public void onLoaded(LoginResponse user, int requestId) {
                // The outcome of the device sync is neither shown nor stored.
                WilmaClient2.DataListener syncDataListener = new WilmaClient2.DataListener() {

                    @Override
                    public void onMessageArchived(int pageNumber) {

                    }

                    @Override
                    public void onMessageLoaded(Message3 message, int requestId) {

                    }

                    @Override
                    public void onFileLoaded(FileInfo group, int requestId) {

                    }

                    @Override
                    public void onMessageRestored(int totalSelected, boolean allSelected) {

                    }

                    @Override
                    public void onGuardianDetailsLoaded(GuardianDetails category, int requestId) {

                    }

                    @Override
                    public void onMessagesMarkedRead(int requestId) {

                    }

                    @Override
                    public void onReplyLoaded(int action, int count, Message3 m, Message2 reply) {

                    }

                    @Override
                    public void onMessageUnarchived(int countUnread) {

                    }

                    @Override
                    public void onFilesLoaded(List<FileInfo> groups, int requestId) {

                    }

                    @Override
                    public void onTeachersLoaded(List<TeacherRecipient> students, int requestId) {

                    }

                    @Override
                    public void onError(HashMap<String, String> errors, int requestId) {

                    }

                    @Override
                    public void onMessagesLoaded(List<Message3> messages, String customUrl, int requestId) {

                    }

                    @Override
                    public void onMessageSent(String customUrl, Message3 message, int totalUnread, int requestId) {

                    }

                    @Override
                    public void onMessageContentLoaded(String customUrl, Message3 updatedMessage, int totalUnread, int requestId) {

                    }

                    @Override
                    public void onMessageSent(int index) {

                    }
                };
                // Uses the original server URL, as refreshLogin does, whereas the other push calls
                // use the Wilma server URL.
                wilmaClient.syncDevice(syncDataListener, currentUser.getOrigServerUrl(), currentUser.getCookies(), user.getUser(), token);
            }

            // If the login refresh fails, the device sync is skipped without any message.
            @Override
            public void onError(HashMap<String, String> errorData, int requestId) {
            }
        };
        wilmaClient.refreshLogin(pushSyncListener, currentUser.getOrigServerUrl(), currentUser.getCookies());
    }

    private static void logSyncError(Exception e) {
    }

    /**
     * Asks Android to run the account's sync adapter now: the manual flag overrides the user's
     * auto-sync setting, and the expedited flag requests an immediate start.
     */
    private void requestSync() {
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(accountStore.getCurrentAccount().getAccount(), SyncConfig.packageName, settingsBundle);
    }

    /**
     * Starts the avatar load off the main thread and keeps the task so onDestroy can cancel it.
     */
    private void loadAvatar() {
        loadTask = new LoadAvatarTask().execute();
    }

    /**
     * A pull-to-refresh restarts the full cycle: login refresh, then onLoaded or onError.
     */
    private void setupRefreshListener() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
    }

    /**
     * Gets a token from the push registrar for the messaging sender id and passes it to
     * syncDeviceSession. Any exception while setting this up, including requireContext on a
     * detached fragment, is discarded.
     */
    private void registerPushDevice() {
        try {
            PushRegistrar.register(requireContext(), WilmaFirebaseMessagingService.messagesSenderId)
                    .getToken()
                    .addOnSuccessListener(this::syncDeviceSession)
                    .addOnFailureListener(HomeFragment::logSyncError);
        } catch (Exception e) {
        }
    }

    private void subscribeWidgetUpdates() {
        FirebaseMessaging.getInstance().subscribeToTopic("update_widgets");
    }

    /**
     * Subscribes to the notification-check topic, then picks one token path:
     * registerNotificationToken when the user has any notification enabled, otherwise
     * subscribeToPushToken. Returns early when detached, because both the settings check and
     * registration need a context.
     */
    @Deprecated
    private void checkNotificationTopics() {
        if (getContext() == null)
            return;
        FirebaseMessaging.getInstance().subscribeToTopic("notification_check");
        if (NotificationSettings.hasAnyNotificationEnabled(requireContext(), accountStore)) {
            registerNotificationToken();
        } else {
            subscribeToPushToken();
        }
    }

    /**
     * Called from loadAll only when its flag is true.
     */
    private void registerDevice() {
        registerPushDevice();
    }

    /**
     * Tells the tab pages through a broadcast that fresh profile data was saved; SaveProfileTask
     * calls it 1200 ms after finishing. Does nothing when detached.
     */
    private void broadcastTabUpdate() {
        if (getContext() == null)
            return;
        getContext().sendBroadcast(new Intent("com.example.alrara.HOMEPAGE.UPDATE_ITEMS"));
    }

    /**
     * Reloads the merged profile, keeping the previous one if that throws, then fills the header
     * only when its views are bound. A person type below 0 shows the "user not detected" text. The
     * class name is shown only when it is found and the homepage class-name setting, which
     * defaults to "true", is "true". The date line joins the weekday name with the day in
     * dd.MM.yyyy form. The avatar load starts whether or not the views were bound.
     */
    private void refreshHeader() {
        try {
            currentUser = accountStore.getMergedCurrentProfile();
        } catch (Exception e) {
        }
        if (usernameView != null && personTypeView != null && currentDayView != null) {
            usernameView.setText(getString(R.string.wilma_welcome, currentUser.getName()));
            if (currentUser.getType() > -1) {
                personTypeView.setText(WilmaFormUtils.getPersonTypeName(getContext(), currentUser.getType()));
            } else {
                personTypeView.setText(getString(R.string.wilma_user_not_detected));
            }
            try {
                boolean extendedClassnames = accountStore.getCurrentUserStringOr(AuthenticatorService.custHomepageClassnameKey, "true").equals("true");
                String className = classNameStore.findClassName(accountStore.getCurrentAccount(), currentUser);
                classNameView.setVisibility(className != null && extendedClassnames ? View.VISIBLE : View.GONE);
                classNameView.setText(className);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            currentDayView.setText(getString(R.string.wilma_current_day, WilmaFormUtils.getWeekdayName(getContext()), sdf.format(new Date())));
        }
        loadAvatar();
    }

    /**
     * On the first run, shows the welcome dialog and leaves the home showcase to onLoginResult
     * after an OK result; later runs go straight to the showcase, which only appears while it has
     * not been marked shown.
     */
    private void showWelcomeIfNeeded() {
        if (!ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.welcomeId, getContext())) {
            Intent dialogIntent = new Intent(getContext(), WelcomeDialog.class);
            loginLauncher.launch(dialogIntent);
        } else {
            showShowcase();
        }
    }

    /**
     * Shows the what's-new sheet at most once. A missing lastVersion defaults to 462, which is
     * below 463, so the sheet appears unless it was dismissed. Storing 463 afterwards makes the
     * check 463 < 463 fail on later calls.
     */
    private void showNewVersionDialog() {
        int currVersion = 462;
        int presentPrefsVersion = 463;
        if (wilmaClient.getPreferences().getInt("lastVersion", currVersion) < presentPrefsVersion && !wilmaClient.getPreferences().getBoolean("dismissedNew", false)) {
            WhatsNewSheet sheet = new WhatsNewSheet();
            sheet.show(getChildFragmentManager(), sheet.getTag());
            wilmaClient.getPreferences().edit().putInt("lastVersion", presentPrefsVersion).apply();
        }
    }

    /**
     * Pager adapter over a list of tab types, where page i is built from tabs.get(i); addTabs and
     * clearTabs change the list without notifying, so callers must notify afterwards.
     */
    public class HomeTabAdapter extends FragmentStateAdapter {

        private final List<TabType> tabs = new ArrayList<>();
        HomeTabAdapter(Fragment fm) {
            super(fm);

        }


        /**
         * Starts from a plain sign-in fragment as the page for disabled or unmatched tab types.
         * Type 4 is checked again against hasSecondaryRole each time its page is built, so its
         * enabled flag follows the stored food provider value. Types map as 0
         * HomeScheduleFragment, 1 MessagesFragment2 with this fragment counting unread items, 2
         * HomeworkFragment, 3 HomeworksFragment, 4 the food page, 5 ObservationsFragment and 6
         * HomeNewsFragment.
         */
        @Override
        public Fragment createFragment(int position) {
            TabType type = tabs.get(position);
            Fragment fragment = new OidcSignInFragment();

            if (type.getType() == 4) {
                // Check if it's enabled
                type.setEnabled(hasSecondaryRole());
            }

            if (type.isEnabled()) {
                if (type.getType() == 0) {
                    fragment = HomeScheduleFragment.newInstance(true);
                } else if (type.getType() == 1) {
                    fragment = MessagesFragment2.newInstance().setCountListener(HomeFragment.this);
                } else if (type.getType() == 2) {
                    fragment = new HomeworkFragment();
                } else if (type.getType() == 4) {
                    // createTabFragment returns null when the provider value cannot be parsed or
                    // matches no branch, and the placeholder page is then kept.
                    Fragment tabFragment = createTabFragment();
                    if (tabFragment != null) fragment = tabFragment;
                } else if (type.getType() == 3) {
                    fragment = HomeworksFragment.newInstance(true);
                } else if (type.getType() == 6) {
                    fragment = HomeNewsFragment.newInstance(true);
                } else if (type.getType() == 5) {
                    fragment = ObservationsFragment.newInstance(true);
                }
                return fragment;
            } else {
                return fragment;
            }
        }

        public void addTabs(Collection<? extends TabType> newTabs) {
            tabs.addAll(newTabs);
        }

        /**
         * setupTabs follows this with a notify call and then replaces the adapter entirely.
         */
        void clearTabs() {
            tabs.clear();
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }
    }


    /**
     * Does nothing when the view is already visible. Otherwise it makes the view visible at
     * animation start and fades alpha from 0 to 1 over 500 ms, speeding up toward the end.
     */
    private void fadeIn(View view) {
        if (view.getVisibility() == View.VISIBLE)
            return;
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setDuration(500);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(fadeIn);
    }

    /**
     * Counterpart of fadeIn: skips views that are already gone and fades from 1 to 0 over 500 ms.
     * GONE is set only when the animation ends, so the view stays laid out while fading.
     */
    private void fadeOut(View view) {
        if (view.getVisibility() == View.GONE)
            return;
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(500);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(fadeOut);
    }

    /**
     * Chooses the food page from the account's value at index 21, parsed as an integer provider
     * type. Types 1, 3 and 4 select fixed page classes, and the general and extended types of
     * LoginProvider select two more. Types 3, 4 and extended read a JSON menu from the value at
     * index 22, and the general type reads it from the Aromi provider key. A JSON failure leaves
     * the menu null, but the page is still built; a failure to parse index 21 returns null.
     */
    private Fragment createTabFragment() {
        Fragment fragment = null;
        try {
            int foodProviderType = Integer.parseInt(accountStore.getCurrentUserValue(21));
            if (foodProviderType == 1) {
                fragment = new app.homepage2.FoodTableFragment().setScrollListener(this);
            } else if (foodProviderType == 3) {
                MenuInfo menu = null;
                try {
                    menu = new Gson().fromJson(accountStore.getCurrentUserValue(22), MenuInfo.class);
                } catch (Exception e) {
                }
                fragment = app.foodtable.FoodTableFragment.newInstance(menu).setScrollListener(this);
            } else if (foodProviderType == 4) {
                RestaurantHolder menu = null;
                try {
                    menu = new Gson().fromJson(accountStore.getCurrentUserValue(22), RestaurantHolder.class);
                } catch (Exception e) {
                }
                fragment = HomepageFragment.newInstance(menu).setPositionListener(this);
            } else if (LoginProvider.isGeneralType(foodProviderType)) {
                Restaurant menu = null;
                try {
                    menu = new Gson().fromJson(accountStore.getCurrentUserString(AuthenticatorService.foodAromiProviderKey), Restaurant.class);
                } catch (Exception e) {
                }
                // Only the part returned by getAromi is passed; a missing Restaurant passes null.
                fragment = app.foodtable.ui.FoodTableFragment.newInstance(menu != null ? menu.getAromi() : null).setListener(this);
            } else if (LoginProvider.isExtendedType(foodProviderType)) {
                Venue venue = null;
                try {
                    venue = new Gson().fromJson(accountStore.getCurrentUserValue(22), Venue.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // For a basic media entry whose URL still contains the old host path, the URL is
                // rewritten and the whole venue is saved back under index 22, so later loads find
                // the new host and skip the rewrite.
                if (venue != null) {
                    if (venue.getMedia().getType().equals("basic")) {
                        // Move a stored menu from the old host to the new one
                        if (venue.getMedia().getUrl().contains("legacy-menu.example/foodmenu")) {
                            venue.getMedia().setUrl(venue.getMedia().getUrl().replace("legacy-menu.example/foodmenu", "menu.example"));
                            accountStore.setKeyValueByIndex(22, new Gson().toJson(venue));
                        }
                    }
                }
                // Built even when the venue is null, like the other branches that pass a null
                // menu.
                fragment = FoodTableFragment.newInstance(venue).setScrollListener(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * Saves a fresh login response into the account and role stores off the main thread. Then, on
     * the main thread, it redraws the header, broadcasts a tab update after 1200 ms and runs
     * loadAll with device registration.
     */
    private class SaveProfileTask extends AsyncTask<LoginResponse, String, String> {
        @Override

        protected String doInBackground(LoginResponse... responses) {
            try {
                LoginResponse response = responses[0];
                // Only without a role argument are the photo and identifiers written, and profile
                // type 7 skips even those, writing only the form fields.
                if (userRole == null) {
                    WilmaFormUtils.writeFormFields(response, accountStore, roleStore);
                    if (accountStore.getCurrentProfile().getType() != 7) {
                        // The photo is stored as a Base64 PNG string under the eighth key; PNG is
                        // lossless, so the quality value 100 does not change the output.
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if (response.getPhotoBitmap() != null) {
                            response.getPhotoBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();

                            accountStore.setCurrentKeyValue(accountStore.keys[7], Base64.encodeToString(byteArray, Base64.DEFAULT));

                        }
                        accountStore.setCurrentKeyValue(accountStore.keys[3], response.getUser().getFormKey());
                        accountStore.setCurrentKeyValue(accountStore.keys[2], String.valueOf(response.getUser().getPrimusId()));
                        accountStore.setCurrentKeyValue(accountStore.keys[8], response.getSchool());
                    } else {
                        WilmaFormUtils.writeFormFields(response, accountStore, roleStore);
                    }
                }
                // Runs whatever the role, replacing the stored roles with the response's roles and
                // writing the form fields again. An exception anywhere is printed, and the task
                // still finishes with a null result.
                roleStore.replaceRoles(response.getRoles(), accountStore.getCurrentAccount());
                WilmaFormUtils.writeFormFields(response, accountStore, roleStore);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips all UI work if the fragment was detached while the task ran.
            if (getContext() == null)
                return;
            refreshHeader();
            // The no-argument Handler binds to the current thread's looper, which here is the main
            // thread because onPostExecute runs there.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    broadcastTabUpdate();
                }
            };
            handler.postDelayed(r, 1200);

            loadAll(true);
        }
    }

    /**
     * Shows a one-time tap-target prompt around the tab row. The theme's colorPrimaryDark fills
     * the prompt. The text is white when ColorUtils.isLight reports that colour as light, and
     * black otherwise. The focal area is black in dark mode and white otherwise. The showcase is
     * marked shown only when the prompt reports state 6; other states leave it unmarked, so it is
     * offered again on the next call.
     */
    private void showShowcase() {
        if (getContext() == null)
            return;
        if (!ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.homeId, getContext())) {
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            int colorPrimary = typedValue.data;
            boolean contrastColor = ColorUtils.isLight(colorPrimary);

            int titleTextColor;
            int descriptionTextColor;
            if (contrastColor)
                titleTextColor = descriptionTextColor = Color.WHITE;
            else
                titleTextColor = descriptionTextColor = Color.BLACK;

            int backgroundColor = ThemeUtils.isDarkMode(getContext()) ? Color.BLACK : Color.WHITE;

            new MaterialTapTargetPrompt.Builder(this)
                    .setTarget(tabLayout)
                    .setPrimaryTextColour(titleTextColor)
                    .setSecondaryTextColour(descriptionTextColor)
                    .setFocalColour(backgroundColor)
                    .setPrimaryText(getString(R.string.showcase_tabs))
                    .setSecondaryText(getString(R.string.showcase_tabs_msg))
                    .setBackgroundColour(colorPrimary)
                    .setPromptBackground(new RectanglePromptBackground())
                    .setPromptFocal(new RectanglePromptFocal())
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt guide, int step) {
                            if (step == 6) {
                                ShowcasePrefs.markShowcaseShown(ShowcasePrefs.ShowcaseIds.homeId, getContext());
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Reads the stored assignment list from preferences as JSON, defaulting to an empty list. It
     * drops only the assignments that are both past their end time and done. For example, a
     * finished assignment that ended yesterday is hidden, while an unfinished one that ended
     * yesterday still shows. The list view is hidden when nothing remains.
     */
    private void loadMaintenances() {
        if (getContext() == null)
            return;
        PreferenceStore preferenceStore = new PreferenceStore(getContext());
        Gson jsonMapper = new Gson();

        List<Assignment> maintenances = jsonMapper.fromJson(preferenceStore.getPreferences().getString(PreferenceStore.PreferenceKeys.ASSIGNMENTS, "[]"), TypeToken.getParameterized(List.class, Assignment.class).getType());
        List<Assignment> filtered = new ArrayList<>();
        for (Assignment assignment : maintenances) {
            if (new Date().getTime() >= assignment.getEnd().getTime() && assignment.isDone()) {
                continue;
            }
            filtered.add(assignment);
        }
        maintenancesView.setVisibility(filtered.isEmpty() ? View.GONE : View.VISIBLE);
        if (!filtered.isEmpty()) {
            // Laid out as a single column with a spacing value of 20; the new adapter wraps the
            // shared maintenanceItems list, which is refilled just after.
            maintenancesView.addItemDecoration(new MessagesFragment.GridSpacingItemDecoration(1, 20, true));
            maintenancesView.setLayoutManager(new GridLayoutManager(getContext(), 1));
            maintenanceAdapter = new MaintenanceAdapter(maintenanceItems);
            maintenancesView.setAdapter(maintenanceAdapter);

            maintenanceItems.clear();
            maintenanceItems.addAll(filtered);

            maintenanceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers through the receiver registry so that onPause, onResume and onDestroy can ask
     * whether it is already registered.
     */
    private void registerReadMoreReceiver() {
        IntentFilter filter = new IntentFilter("com.example.alrara.homepage.tabs.message.READ_MORE");
        receiverManager.register(readMoreReceiver, filter);
    }

    /**
     * Leaves each tab created by the mediator unchanged; icons, badges and long-press handlers are
     * attached in setupTabs.
     */
    private static void configureTab(@NonNull TabLayout.Tab tab, int position) {
    }


    /**
     * Jumps to the page without a scroll animation.
     */
    private void selectTab(TabLayout.Tab tabSelected) {
        viewPager.setCurrentItem(tabSelected.getPosition(), false);
    }

    /**
     * Must run before any header, tab or theming code, because all of them use these fields.
     */
    private void bindViews(View view) {
        usernameView = view.findViewById(R.id.username);
        maintenancesView = view.findViewById(R.id.maintenances);
        personTypeView = view.findViewById(R.id.personType);
        classNameView = view.findViewById(R.id.className);
        profileImage = view.findViewById(R.id.wilmaWelcomeProfile);
        loadingView = view.findViewById(R.id.wrappedProfile);
        currentDayView = view.findViewById(R.id.currentDay);
        contentCard = view.findViewById(R.id.content);
        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabLayout);
        refreshLayout = view.findViewById(R.id.swipeRefreshHomepage);
    }

    /**
     * Rebuilds the tab row and pager. Tabs come from the account's custom homepage tabs JSON, or
     * from the default list when that value is missing or empty. Disabled tabs are removed, so
     * page, tab and homeTabs indices line up. Each tab gets a long-press handler and a custom
     * view. The tab whose type matches selectedTabId is selected after the pager lays out.
     */
    private void setupTabs() {
        // On a rebuild, the old tabs and pages are cleared before the new adapter replaces the old
        // one.
        if (tabAdapter != null) {
            tabLayout.removeAllTabs();
            tabAdapter.clearTabs();
            tabAdapter.notifyItemRangeChanged(0, 0);
        }
        tabAdapter = new HomeTabAdapter(HomeFragment.this);
        viewPager.setAdapter(tabAdapter);
        new TabLayoutMediator(tabLayout, viewPager, HomeFragment::configureTab).attach();

        // Scroll state 0 is ViewPager2's idle state, so pull-to-refresh is enabled only while the
        // pager is neither dragged nor settling. A vertical pull during a sideways swipe therefore
        // cannot start a refresh.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int position) {
                refreshLayout.setEnabled(position <= 0);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageSelected(position);
            }
        });

        // Filled from scratch on each rebuild, so calling setupTabs twice does not duplicate tabs.
        homeTabs.clear();
        String tabString = accountStore.getCurrentUserString(AuthenticatorService.custHomepageTabsKey);
        if (tabString != null && !tabString.isEmpty()) {
            homeTabs.addAll(new Gson().fromJson(tabString, new TypeToken<List<TabType>>() {
            }.getType()));
        } else {
            homeTabs.addAll(TabType.getTabs(getContext()));
        }

        List<TabType> tabList = new ArrayList<>();
        for (TabType tabType : homeTabs) {
            if (tabType.isEnabled()) {
                tabList.add(tabType);
            }
        }
        homeTabs.clear();
        homeTabs.addAll(tabList);

        tabAdapter.addTabs(homeTabs);

        TabLayout.Tab tabSelected = null;
        for (TabType tab : homeTabs) {
            TabLayout.Tab tabData = tabLayout.newTab();

            try {
                // Only the first tab with the saved type is kept if several entries share that
                // type.
                if (tab.getType() == selectedTabId) {
                    if (tabSelected == null) {
                        tabSelected = tabData;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            tabLayout.addTab(tabData);
        }

        tabAdapter.notifyDataSetChanged();
        // Because homeTabs holds only enabled tabs, tabIndex advances together with i and
        // addresses the tab created for the same entry; a missing tab at that index is skipped.
        int tabIndex = 0;
        for (int i = 0; i < homeTabs.size(); i++) {
            TabType tab = homeTabs.get(i);
            if (tab.isEnabled()) {
                TabLayout.Tab tabData = tabLayout.getTabAt(tabIndex);
                if (tabData == null) {
                    tabIndex++;
                    continue;
                }

                // The long press opens the tab's type in the host and returns false, so the event
                // is not marked as consumed.
                tabData.view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        hostListener.openTab(tab.getType());
                        return false;
                    }
                });
                // Tabs other than type 1 get a plain icon, tinted white in dark mode.
                if (tab.getType() != 1) {

                    ImageView imageView = new ImageView(getContext());
                    imageView.setImageResource(tab.getIcon());
                    tabData.setCustomView(imageView);
                    if (ThemeUtils.isDarkMode(getContext())) {
                        ThemeUtils.tintImageWhite(imageView);
                    }
                } else {
                    // Type 1 gets a layout that includes a badge; its count view is kept so that
                    // onCountChanged can update it.
                    View customTab = getLayoutInflater().inflate(R.layout.wilma_homepageicon, null);
                    ImageView imageView = customTab.findViewById(R.id.icon);
                    if (ThemeUtils.isDarkMode(getContext())) {
                        // Change the icon color to white
                        Drawable drawable = imageView.getDrawable();
                        drawable = drawable.mutate(); // Make the drawable mutable so that changes don't affect other instances of the same drawable
                        drawable.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
                        imageView.setImageDrawable(drawable);
                    }
                    tabData.setCustomView(customTab);
                    itemsCountView = customTab.findViewById(R.id.itemsCount);
                }

                tabIndex++;
            }
        }

        // Posted to the pager's queue so the selection runs after the adapter and tabs are
        // attached and laid out.
        if (tabSelected != null) {
            try {
                TabLayout.Tab finalTabSelected = tabSelected;
                viewPager.post(() -> selectTab(finalTabSelected));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the stores and the shared client before any view exists; currentUser is loaded here
     * so that the first refresh in onViewCreated has URLs and cookies.
     */
    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        if (this.getArguments() != null && getArguments().containsKey("wilmaRole")) {
            userRole = (Role) getArguments().getSerializable("wilmaRole");
        }
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        accountStore = AccountRepository.getInstance(getContext());
        roleStore = new RoleStore(getContext(), accountStore);
        classNameStore = new ClassNameStore(getContext());
        currentUser = accountStore.getMergedCurrentProfile();
        avatarRepo = new AvatarRepository(getContext());
        wilmaClient = WilmaClient2.getInstance(getContext());
        receiverManager = new ReceiverRegistry(getContext());
    }

    /**
     * Adds the homepage menu before the superclass adds its items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.homepage_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_homepage, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the read-more receiver only when the registry reports it as registered; errors
     * are printed and the pause still completes.
     */
    @Override
    public void onPause() {
        try {
            if (readMoreReceiver != null && receiverManager != null && receiverManager.isRegistered(readMoreReceiver)) {
                receiverManager.unregister(readMoreReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * The registry check keeps a second registration from being added when the fragment resumes
     * again.
     */
    @Override
    public void onResume() {
        if (readMoreReceiver != null && receiverManager != null && !receiverManager.isRegistered(readMoreReceiver)) {
            registerReadMoreReceiver();
        }
        super.onResume();
    }

    /**
     * Saves the type rather than the position of the selected tab, so a restore can find it after
     * the tab list changes. With no selected tab, the lookup at position -1 throws and nothing is
     * saved.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        try {
            outState.putInt("currentTab", homeTabs.get(tabLayout.getSelectedTabPosition()).getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * In dark mode, switches the header to the dark gradient and turns the calendar icon and
     * header text white. In either theme, tapping the loading ring opens WrappedActivity. Tapping
     * the profile image opens tab type 4 only when the food-card profile-image setting, which
     * defaults to "false", is "true".
     */
    private void applyDarkTheme(View view) {
        if (ThemeUtils.isDarkMode(getContext())) {
            // Change the icon color to white
            LinearLayout layoutRoot = view.findViewById(R.id.bgroot);
            layoutRoot.setBackground(getResources().getDrawable(R.drawable.wilma_gradient_dark, getContext().getTheme()));
            ImageView imageView = view.findViewById(R.id.calendarIcon);
            Drawable drawable = imageView.getDrawable();
            drawable = drawable.mutate(); // Make the drawable mutable so that changes don't affect other instances of the same drawable
            drawable.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
            imageView.setImageDrawable(drawable);
            usernameView.setTextColor(getResources().getColor(android.R.color.white));
            personTypeView.setTextColor(getResources().getColor(android.R.color.white));
            classNameView.setTextColor(getResources().getColor(android.R.color.white));
            currentDayView.setTextColor(getResources().getColor(android.R.color.white));
        }
        loadingView.setOnClickListener(v -> startActivity(new Intent(requireActivity(), WrappedActivity.class)));
        if (accountStore.getCurrentUserStringOr(AuthenticatorService.custHomepageFoodcardPimgKey, "false").equals("true")) {
            profileImage.setOnClickListener(v -> hostListener.openTab(4));
        }
    }

    /**
     * Runs after each profile save: the topic subscriptions always run, and device registration
     * runs only when the flag is true, which SaveProfileTask always passes.
     */
    private void loadAll(boolean registerDevice) {
        checkNotificationTopics();
        subscribeWidgetUpdates();
        if(registerDevice){
            registerDevice();
        }
    }

    /**
     * Restores the saved tab type before setupTabs uses it, and binds views before their first
     * use. Maintenances, theme, header, the what's-new check and the sync request run first. Tab
     * setup, the first login refresh, the refresh listener and the welcome flow share a block
     * whose exceptions are discarded, so a failure there skips the remaining steps of that block.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            try {
                if (savedInstanceState.containsKey("currentTab")) {
                    selectedTabId = savedInstanceState.getInt("currentTab");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getActivity() != null)
            getActivity().setTitle(R.string.wilma_homepage);
        bindViews(view);

        loadMaintenances();

        applyDarkTheme(view);
        refreshHeader();
        showNewVersionDialog();
        requestSync();
        try {
            setupTabs();
            refreshData();
            setupRefreshListener();
            showWelcomeIfNeeded();
        }
        catch (Exception e){
        }

    }


    /**
     * Picks the avatar off the main thread. A custom avatar from the avatar repository is scaled
     * down. Without one, the profile's own image is used unscaled and also passed to the host's
     * header. The result is shown in both the profile image and the loading ring.
     */
    private class LoadAvatarTask extends AsyncTask<LoginResponse, String, Bitmap> {
        /**
         * With positive dimensions the ratio is above 0, so the width is fixed at size and the
         * height is derived. A 400 by 200 bitmap has ratio 2.0 and becomes 139 by 69, while a 200
         * by 400 one has ratio 0.5 and becomes 139 by 278. The scaled copy then goes through
         * reencodeBitmap.
         */
        public Bitmap scaleBitmap(Bitmap bitmap, int size) {
            float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            int reqHeight = size;
            int reqWidth = size;

            if (aspectRatio > 0) {
                reqHeight = (int) (reqWidth / aspectRatio);
            } else {
                reqWidth = (int) (reqHeight * aspectRatio);
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
            return reencodeBitmap(bitmap);
        }

        /**
         * Round-trips the bitmap through PNG bytes and decodes a new bitmap from them; PNG is
         * lossless, so the quality value 10 does not reduce the image. Returns null for null
         * input.
         */
        public Bitmap reencodeBitmap(Bitmap imageBitmap) {
            int quality = 10;
            if (imageBitmap == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
            return BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
        }

        @Override
        protected Bitmap doInBackground(LoginResponse... responses) {
            Bitmap profileBitmap = null;
            try {
                int maxSize = 139;
                // When the current account is valid, the avatar lookup includes the current child;
                // otherwise it uses the account alone.
                if (accountStore.isCurrentAccountValid()) {
                    if (avatarRepo.hasAvatar(accountStore.getCurrentAccount(), accountStore.getCurrentChild())) {
                        Bitmap avatar = avatarRepo.getAvatar(accountStore.getCurrentChild(), accountStore.getCurrentAccount());
                        if (avatar != null) {
                            profileBitmap = scaleBitmap(avatar, maxSize);
                        } else if (currentUser.getImage() != null) {
                            profileBitmap = currentUser.getImage();
                            hostListener.setHeaderAvatar(profileBitmap);
                        }
                    } else if (currentUser.getImage() != null) {
                        profileBitmap = currentUser.getImage();
                        hostListener.setHeaderAvatar(profileBitmap);
                    }
                } else {
                    if (avatarRepo.hasAvatar(accountStore.getCurrentAccount())) {
                        Bitmap avatar = avatarRepo.getAvatar(accountStore.getCurrentAccount());
                        if (avatar != null) {
                            profileBitmap = scaleBitmap(avatar, maxSize);
                        } else if (currentUser.getImage() != null) {
                            profileBitmap = currentUser.getImage();
                            hostListener.setHeaderAvatar(profileBitmap);
                        }
                    } else if (currentUser.getImage() != null) {
                        profileBitmap = currentUser.getImage();
                        hostListener.setHeaderAvatar(profileBitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return profileBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result or a detached fragment leaves both image views untouched.
            if (getContext() == null)
                return;
            if (result != null) {
                profileImage.setImageBitmap(result);
                loadingView.setImageBitmap(result);
            }
        }
    }

    /**
     * While loading, the ring replaces the profile image and shows the unclicked status when the
     * state is clickable, or the loading status otherwise. When loading ends, the ring is set to
     * clicked and hidden, and the profile image is shown again.
     */
    @Override
    public void onLoadingStateChanged(LoadingState state) {
        if (state.loading) {
            loadingView.setVisibility(View.VISIBLE);
            profileImage.setVisibility(View.GONE);
            if (state.clickable) {
                loadingView.setStatus(InsLoadingView.Status.UNCLICKED);
            } else {
                loadingView.setStatus(InsLoadingView.Status.LOADING);
            }
        } else {
            loadingView.setStatus(InsLoadingView.Status.CLICKED);
            loadingView.setVisibility(View.GONE);
            profileImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Notices are not shown on this screen.
     */
    @Override
    public void onNoticesLoaded(List<HomeNotice> items) {

    }

    /**
     * True when the food provider value at index 21 parses to a non-zero integer; a missing or
     * non-numeric value gives false. Decides whether tab type 4 gets a real page.
     */
    private boolean hasSecondaryRole() {
        try {
            return Integer.parseInt(accountStore.getCurrentUserValue(21)) != 0;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Only an OK result from the welcome dialog leads to the home showcase; any other result skips
     * it until the next welcome check.
     */
    private void onLoginResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            showShowcase();
        }
    }


    /**
     * Fails fast with a RuntimeException when the host does not implement HomeFragmentListener,
     * because the receiver, tabs, avatar task and profile click all call it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeFragmentListener) {
            hostListener = (HomeFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Unregisters the receiver if it is still registered, then cancels the last background task
     * with interruption. A cancelled AsyncTask skips onPostExecute, so a late result does not
     * touch destroyed views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (readMoreReceiver != null && receiverManager != null && receiverManager.isRegistered(readMoreReceiver)) {
                receiverManager.unregister(readMoreReceiver);
            }
        } catch (Exception e) {
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Refreshes the login with the stored original URL and cookies; this fragment receives the
     * result in onLoaded or onError.
     */
    final void refreshData() {
        wilmaClient.refreshLogin(this, currentUser.getOrigServerUrl(), currentUser.getCookies());
    }

    /**
     * Stops the spinner, saves the response in the background and requests the timetable with this
     * fragment as the listener.
     */
    @Override
    public void onLoaded(LoginResponse user, int requestId) {
        refreshLayout.setRefreshing(false);
        loadTask = new SaveProfileTask().execute(user);
        loadTimetable();
    }

    /**
     * Uses the Wilma server URL and form role, whereas refreshData uses the original server URL.
     */
    private void loadTimetable() {
        wilmaClient.loadTimetable(this, currentUser.getWilmaServerUrl(), currentUser.getCookies(), currentUser.toFormRole());
    }

    /**
     * Ignores errors after the fragment is detached. Otherwise it stops the spinner and shows a
     * timed retry. Retry refreshes the login again, success and a new password go through reLogin,
     * and a redirect restarts sign-in. A missing schedule asks for the password, reloads the
     * profile and retries.
     */
    @Override
    public void onError(HashMap<String, String> errors, int requestId) {
        if (getActivity() == null || getContext() == null)
            return;
        refreshLayout.setRefreshing(false);
        SessionDialogs.showTimedRetry(getChildFragmentManager(), getView(), errors, new SessionDialogs.SessionCallback() {
            @Override
            public void onSuccess() {
                reLogin();
            }

            @Override
            public void onRetry(View v) {
                refreshData();
            }

            @Override
            public void onPasswordEntered(String password) {
                accountStore.setPassword(password, accountStore.getCurrentAccount());
                reLogin();
            }

            @Override
            public void onRedirect() {
                startSignIn(accountStore.getSettings(accountStore.getCurrentAccount()));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onSuccess() {
                        currentUser = accountStore.getMergedCurrentProfile();
                        onRetry(null);
                    }

                    @Override
                    public void onCancelled() {

                    }
                }, accountStore.getCurrentAccount());
            }
        });
    }

    /**
     * Implemented by the host activity; openTab takes a tab type value, such as 1 for the
     * read-more action or 4 for the profile-image tap in this file.
     */
    public interface HomeFragmentListener {
        void openTab(int tabType);

        void setHeaderAvatar(Bitmap bitmap);
    }


    /**
     * Called by the position-reporting food page; pull-to-refresh is allowed only at position 0.
     */
    @Override
    public void onPositionChanged(int currentPosition) {
        refreshLayout.setEnabled(currentPosition == 0);
    }

    /**
     * Updates the badge on the type 1 tab from the message page's count: a positive count is
     * written and shown, and zero or less fades the badge out. itemsCountView is set only when
     * setupTabs built a type 1 tab.
     */
    @Override
    public void onCountChanged(int itemsCount) {
        if (itemsCount > 0) {
            itemsCountView.setText(String.valueOf(itemsCount));
            itemsCountView.setVisibility(View.VISIBLE);
            fadeIn(itemsCountView);
        } else {
            fadeOut(itemsCountView);
        }
    }

    /**
     * After the superclass handles the error, shows a retry dialog for the account that was
     * current when the error arrived. Unlike onError, retry here restarts the sign-in flow instead
     * of refreshing the login. A password from the missing-schedule path rebuilds the profile for
     * that account before signing in again.
     */
    @Override
    public void showAuthError(AuthorizationException ex, HashMap<String, String> error) {
        super.showAuthError(ex, error);
        SchoolAccount account = accountStore.getCurrentAccount();

        SessionDialogs.showRetryDialog(requireActivity(), error, new SessionDialogs.SessionCallback() {
            @Override
            public void onSuccess() {
                reLogin();
            }

            @Override
            public void onRetry(View v) {
                startSignIn(accountStore.getSettings(account));
            }

            @Override
            public void onPasswordEntered(String password) {
                accountStore.setPassword(password, account);
                reLogin();
            }

            @Override
            public void onRedirect() {
                startSignIn(accountStore.getSettings(account));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onSuccess() {
                        currentUser = accountStore.buildProfile(account);
                        onRetry(null);
                    }

                    @Override
                    public void onCancelled() {

                    }
                }, accountStore.getCurrentAccount());
            }
        });
    }

    /**
     * Stores the new auth state on the current account, then re-logs in through reLogin.
     */
    @Override
    public void onTokensReady(net.openid.appauth.AuthState authState) {
        accountStore.setAuthState(accountStore.getCurrentAccount(), authState);
        reLogin();
    }
}

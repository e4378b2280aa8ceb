/*
 * Runs the signed-in main screen: a navigation drawer whose header shows the current account or
 * role, and a frame where each drawer item swaps in a screen. onCreate loads the current account
 * from the account store, restores or asks for a role, builds the drawer menu to fit the role
 * type, and then opens the screen named by the launching intent. Role changes, intent tasks,
 * home-screen callbacks and back presses all end in showFragment or replaceFragment. Back stack
 * entries are named by fragment class, so the checked drawer item can follow back navigation.
 * Avatars load on background tasks, and side flows cover in-app updates, a credential-gated food
 * card and migration, and a seasonal fireworks effect.
 */
package com.lorvavo.alrara.ui.activities;

import account.AccountRepository;
import account.SyncConfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.wilma.adapters.RoleAdapter;

import app.messages2.AccountSelectSheet;
import app.messages2.AuthenticateDialog;
import app.messages2.CourseTrayFragment;
import app.messages2.ExamsFragment;
import app.messages2.ExamsFragment2;
import app.messages2.GradebookFragment;
import app.messages2.GradesFragment;
import app.messages2.GroupsFragment;
import app.messages2.MessagesFragment;
import app.messages2.NewsFragment;
import app.messages2.ObservationsFragment2;
import app.messages2.RoomsFragment;
import app.messages2.ScheduleFragment;
import app.messages2.StatisticsFragment;
import app.messages2.TeachersFragment;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.activities.migration.MigrationClientActivity;
import com.lorvavo.alrara.ui.ceepos.activities.QRCodeFoodCardDialog;
import com.lorvavo.alrara.ui.wilma.activities.dialogs.FoodCardDialog;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.jetradarmobile.snowfall.SnowfallView;
import weather.WeatherCache;

import de.hdodenhof.circleimageview.CircleImageView;

import com.google.gson.Gson;

import wilma.ui.signin.OidcSignInFragment;

import app.chat.ColorUtils;
import app.chat.ShowcasePrefs;
import app.chat.ThemeUtils;
import app.chat.WilmaFormUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import app.base.SignInActivity2;

import app.model2.ChildProfile;
import app.model2.LoginResponse;
import app.model2.Role;

import app.dialog.AppUtils;

import app.wilma.WilmaClient2;

import account2.SchoolAccount;

import roles.RoleStore;

import avatar.AvatarRepository;

import prefs.PreferenceStore;

import homepage.HomeFragment;

import app.homework2.HomeworksFragment;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import com.plattysoft.leonids.ParticleSystem;

/**
 * Acts as both the drawer's item listener and the home screen's listener, so drawer taps and
 * openTab calls from the home screen both end in navigateTo, which shares one set of screens and
 * titles.
 */
public class WilmaClient extends SignInActivity2 implements NavigationView.OnNavigationItemSelectedListener, HomeFragment.HomeFragmentListener {
    // Drawer menu header
    private NavigationView navigationView;
    /**
     * Assigned only inside onCreate's account branch, and updateProfileThumbnails reads it, so
     * thumbnails cannot be built before onCreate has reached that point.
     */
    private View navHeaderView;
    /**
     * Header views looked up in onCreate and rewritten by selectProfile and by the role sheets
     * whenever the role changes.
     */
    private CircleImageView profileImageView;
    private TextView usernameView;
    private TextView schoolNameView;
    private TextView accountTypeView;

    // Helpers
    private final String logTag = getClass().getSimpleName();
    /**
     * Account store, set first in onCreate and read by nearly every method here, including the
     * background avatar task; any method that runs before onCreate assigns it would fail.
     */
    private AccountRepository appSettings;
    /**
     * Handed to the role sheets; onCreate also uses its shared preferences to keep the instance
     * UUID.
     */
    private WilmaClient2 preferences;
    private RoleStore profileProvider; // Stores all roles
    /**
     * Account shown by this activity, assigned once in onCreate; switching to another account
     * restarts the activity instead of changing this field.
     */
    private SchoolAccount currentInstance;
    /**
     * Role now shown, or null when no role is chosen; every role change also writes it as JSON
     * under allKeys[10] for the current account.
     */
    private Role selectedProfile;
    /**
     * Used only for the short buzz on a long press of the header avatar.
     */
    private Vibrator vibrator;
    private Toolbar toolbar;
    /**
     * Snowfall view; it becomes visible only when snowfallEnabled is true and the cached forecast
     * reports snow.
     */
    private SnowfallView snowfallView;
    private boolean snowfallEnabled = false;
    private final boolean unusedFlag = false;
    private boolean unusedState = false;

    // Device credential requests
    private final ActivityResultLauncher<Intent> credentialLauncherFingerprint = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onMigrationAuthResult);

    /**
     * Both launchers are created as field initialisers, so they are registered while the activity
     * is built and before it starts, as the activity result API requires. This one gates the food
     * card; the launcher above gates migration.
     */
    private final ActivityResultLauncher<Intent> credentialLauncherFoodCard = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onFoodCardAuthResult);

    /**
     * Ask password to continue to migration
     */
    private void askPasswordForMigration() {
        // Cancelling does nothing, so the user stays on this screen and migration does not start.
        AuthenticateDialog dialog = new AuthenticateDialog(new AuthenticateDialog.AuthenticateListener() {
            @Override
            public void onCancelled() {
            }

            @Override
            public void onSubmit(String password, EditText passwordField, Dialog dialog) {
                // The typed text must equal the value from getCurrentPassword exactly. On
                // a mismatch the dialog stays open and the field shows an error.
                if (appSettings.getCurrentPassword().equals(password)) {
                    dialog.dismiss();
                    startMigrationActivity();
                } else {
                    passwordField.setError(getString(R.string.wilma_authenticate_password_error));
                }
            }
        });
        // The title tells the user why the password is asked for; the dialog reports back through
        // the listener above.
        dialog.setTitle(getString(R.string.wilma_authenticate_password_migration));
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * Open migration activity
     */
    private void startMigrationActivity() {
        // Reached either when the typed password matches or when the device credential screen
        // returns RESULT_OK.
        startActivity(new Intent(WilmaClient.this, MigrationClientActivity.class));
    }

    /**
     * Profile chooser sheet
     */
    private void showProfileChooser() {
        // These locals look up the same header views as the fields of the same names; the role
        // click handler below writes to these locals.
        View navHeaderView = navigationView.getHeaderView(0);
        TextView usernameView = navHeaderView.findViewById(R.id.username);
        TextView schoolNameView = navHeaderView.findViewById(R.id.schoolName);
        CircleImageView profileImageView = navHeaderView.findViewById(R.id.wilmaProfile);
        AccountSelectSheet fragment = new AccountSelectSheet();
        // The account's profile supplies the form key that is passed to the sheet along with the
        // stored account list.
        ChildProfile profile = appSettings.buildProfile(currentInstance);
        fragment.initMultiAccount(this, new RoleAdapter.RoleListener() {
            @Override
            public void onRoleSelectionCleared() {

            }

            @Override
            public void onRoleDetailsRequested() {
                // Asking for role details leaves this screen for the login activity and closes
                // this one.
                startActivity(new Intent(WilmaClient.this, LoginActivity.class));
                WilmaClient.this.finish();
            }

            @Override
            public void onRoleClick(int position, Role info) {
                // selectProfile already stores the role, fills the header, shows the homepage and
                // rebuilds the menu; the steps after it also close the sheet and the drawer,
                // refresh the thumbnails and clear the back stack.
                selectProfile(info);
                WilmaClient.this.selectedProfile = info;
                // Store selected profile
                appSettings.putUserData(AuthenticatorService.allKeys[10], new Gson().toJson(info), currentInstance);
                Dialog sheetDialog = fragment.getDialog();
                // requireNonNull throws if the sheet has no dialog at the moment of the click.
                Objects.requireNonNull(sheetDialog).dismiss();
                usernameView.setText(info.getName());
                schoolNameView.setText(info.getSchool());
                HomeFragment homeFragment = HomeFragment.newInstance();
                showFragment(homeFragment);
                setTitle(R.string.wilma_homepage);
                Menu navigationMenu = navigationView.getMenu();
                navigationMenu.clear();
                getMenuInflater().inflate(R.menu.activity_wilmaclient_drawer, navigationMenu);

                // A missing or empty students-list override is written back as "false", so the
                // first read also stores the default.
                String customMenu = appSettings.getCurrentUserString(AuthenticatorService.studentListShowOverrideKey);

                boolean menuShow;
                if (customMenu != null && !customMenu.isEmpty()) {
                    menuShow = Boolean.parseBoolean(customMenu);
                } else {
                    appSettings.setCurrentKeyValue(AuthenticatorService.studentListShowOverrideKey, String.valueOf(false));
                    menuShow = false;
                }

                // Role types 2 and 4 keep grades and observations and show the students entry only
                // when the override is true; every other type hides grades and observations and
                // always shows students. The same rule is repeated wherever the menu is rebuilt.
                if (info.getType() == 2 || info.getType() == 4) {
                    navigationMenu.findItem(R.id.nav_students).setVisible(menuShow);
                } else {
                    navigationMenu.findItem(R.id.nav_grades).setVisible(false);
                    navigationMenu.findItem(R.id.nav_observations).setVisible(false);
                    navigationMenu.findItem(R.id.nav_students).setVisible(true);
                }
                // The drawer closes and the homepage item is checked so the drawer matches the
                // homepage just shown.
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawers();
                navigationView.setCheckedItem(R.id.nav_homepage);
                updateProfileThumbnails();
                clearBackStack();
            }

            @SuppressLint("RtlHardcoded")
            @Override
            public void onRoleEdited(int position, Role profile, String newName, String newSchool) {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                fragment.dismiss();
                // A school value that differs from the current account's encoded name makes the
                // edited profile current under the new name and restarts this activity; otherwise
                // only the drawer closes.
                if (!newSchool.equals(currentInstance.getEncodedName())) {
                    // Closed without animation because the activity is finished and relaunched
                    // right after.
                    drawer.closeDrawer(Gravity.LEFT, false);
                    appSettings.setCurrentUser(profile, newName);
                    finish();
                    startActivity(new Intent(WilmaClient.this, WilmaClient.class));
                } else {
                    drawer.closeDrawers();
                }
            }

            @Override
            public void onRoleListRefreshed() {
            }
        }, appSettings.getAccounts(), false, preferences, profile.getFormKey(), false);
        fragment.show(getSupportFragmentManager(), fragment.getTag());
    }

    /**
     * Asks the Play update service for update info; success goes to handleUpdateInfo, failure to
     * an error snackbar, and install state changes to onUpdateStateChanged.
     */
    private void checkForAppUpdate() {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        // Task that resolves to the current update info.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> handleUpdateInfo(appUpdateManager, appUpdateInfo));

        appUpdateInfoTask.addOnFailureListener(e -> onUpdateFailure(e));

        // This install-state listener is what later sees a flexible update reach DOWNLOADED or
        // FAILED and reacts with a snackbar.
        appUpdateManager.registerListener(state -> onUpdateStateChanged(appUpdateManager, state));
    }

    /**
     * Update child thumbnails
     */
    private void updateProfileThumbnails() {
        CircleImageView thumbnailOne = navHeaderView.findViewById(R.id.wilmaProfile3);
        CircleImageView thumbnailTwo = navHeaderView.findViewById(R.id.wilmaProfile4);

        // All child roles of the account; the loop below removes the role already selected, so
        // only other roles get thumbnails.
        List<Role> children = appSettings.getChildren(currentInstance);

        // One setting drives both the account type label and the thumbnails, and only the exact
        // string "true" turns it on.
        boolean visible = appSettings.getCurrentUserStringOr(AuthenticatorService.custHomepageVismaStyleRoleChangerKey, "false").equals("true");
        accountTypeView.setVisibility(visible ? View.VISIBLE : View.GONE);

        // With no role selected or no children, both thumbnails hide and no image loads.
        if (selectedProfile == null || children.isEmpty()) {
            thumbnailOne.setVisibility(View.GONE);
            thumbnailTwo.setVisibility(View.GONE);
            return;
        }

        List<Role> pCh = children;
        // A child matches the selected role only when both type and primus id are equal. Example:
        // children A, B and C with B selected leave A and C, which fill the first and second
        // thumbnail.
        for (Iterator<Role> it = pCh.iterator(); it.hasNext(); ) {
            Role child = it.next();
            if (selectedProfile.getType() == child.getType()) {
                if (child.getPrimusId() == selectedProfile.getPrimusId()) {
                    it.remove();
                }
            }
        }

        // Visibility follows how many roles are left: one role shows one thumbnail, two or more
        // show both, and roles beyond the second get none.
        thumbnailOne.setVisibility(visible && pCh.size() > 0 ? View.VISIBLE : View.GONE);
        thumbnailTwo.setVisibility(visible && pCh.size() > 1 ? View.VISIBLE : View.GONE);
        if (!visible) return;
        if (pCh.size() > 1) {
            new WilmaClient.ProfileImageTask(appSettings.buildProfileWith(currentInstance, pCh.get(0)), currentInstance, pCh.get(0), thumbnailOne).execute();
            // Each thumbnail click makes its role the selected one and then rebuilds the
            // thumbnails, so the role just left takes a thumbnail slot.
            thumbnailOne.setOnClickListener(v -> onFirstProfileClick(pCh, v));
            new WilmaClient.ProfileImageTask(appSettings.buildProfileWith(currentInstance, pCh.get(1)), currentInstance, pCh.get(1), thumbnailTwo).execute();
            thumbnailTwo.setOnClickListener(v -> onSecondProfileClick(pCh, v));
        } else if (pCh.size() > 0) {
            new WilmaClient.ProfileImageTask(appSettings.buildProfileWith(currentInstance, pCh.get(0)), currentInstance, pCh.get(0), thumbnailOne).execute();
            thumbnailOne.setOnClickListener(v -> onSingleProfileClick(pCh, v));
        } else {
            // Reached when the selected role was the only child, so removing it left the list
            // empty.
            thumbnailOne.setVisibility(View.GONE);
            thumbnailTwo.setVisibility(View.GONE);
        }
    }

    /**
     * popBackStack only queues a pop, so the count does not drop during the loop and one pop is
     * queued per entry: with three entries, three pops run later. Any error is printed and
     * ignored.
     */
    private void clearBackStack() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the theme's colorPrimaryDark for the status bar; getColor returns 0 when the attribute
     * does not resolve, and the array is recycled after use as the styled attribute API requires.
     */
    private int resolvePrimaryDarkColor() {
        TypedValue ta = new TypedValue();
        TypedArray colors = obtainStyledAttributes(ta.data, new int[]{R.attr.colorPrimaryDark});
        int color = colors.getColor(0, 0);
        colors.recycle();
        return color;
    }

    /**
     * Request food card auth
     */
    private void requestFoodCardAuth() {
        // A device with a secure lock screen must confirm its credential before the food card
        // opens; a device without one opens it directly. If the credential intent comes back null,
        // nothing happens.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardSecure()) {
            Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.wilma_authenticate_food_card), null);
            if (authIntent != null) {
                credentialLauncherFoodCard.launch(authIntent);
            }
        } else {
            openFoodCard();
        }
    }

    /**
     * Request fingerprint auth
     */
    private void requestFingerprintAuth() {
        // Same flow as the food card, except that a device with no secure lock screen falls back
        // to the app's own password dialog before migration.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardSecure()) {
            Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.wilma_authenticate_fingerprint), null);
            if (authIntent != null) {
                credentialLauncherFingerprint.launch(authIntent);
            }
        } else {
            askPasswordForMigration();
        }
    }

    /**
     * Any result other than RESULT_OK, such as backing out of the credential screen, leaves the
     * user on this screen.
     */
    private void onMigrationAuthResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            startMigrationActivity();
        }
    }

    private void onFoodCardAuthResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            openFoodCard();
        }
    }

    /**
     * Tapping the switch-role icon in the drawer header opens the role chooser sheet.
     */
    private void onProfileHeaderClick(View v) {
        showProfileChooser();
    }

    /**
     * A long press on the header avatar vibrates for 55 ms and starts the credential check for
     * migration; returning true consumes the press.
     */
    private boolean onProfileHeaderLongClick(View v) {
        vibrator.vibrate(55);
        requestFingerprintAuth();
        return true;
    }

    /**
     * Installs the downloaded flexible update, which restarts the app; the view argument is only
     * there to match the snackbar action.
     */
    private static void completeFlexibleUpdate(AppUpdateManager appUpdateManager, View view) {
        appUpdateManager.completeUpdate();
    }

    /**
     * Immediate updates take priority: when an update is available and both types are allowed,
     * only the immediate flow starts, with 925 as the request code the flow reports back with. If
     * starting a flow throws, a snackbar shows the error; when no update is available nothing is
     * shown.
     */
    private void handleUpdateInfo(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, WilmaClient.this, 925);
                return;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_check_update_error, e.getMessage()), 2500);
            }
        } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, WilmaClient.this, 925);
                // The snackbar is shown only for the flexible type, which downloads in the
                // background while the app stays open.
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_downloading_update), 2500);
                return;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_check_update_error, e.getMessage()), 2500);
            }
        }
    }

    private void onUpdateFailure(Exception e) {
        // Failure to fetch update info is reported to the user with the exception message and also
        // printed.
        AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_check_update_error, e.getMessage()), 2500);
        e.printStackTrace();
    }

    /**
     * DOWNLOADED shows a snackbar that stays until its restart action is used; FAILED shows a
     * short error; all other install states are ignored.
     */
    private void onUpdateStateChanged(AppUpdateManager appUpdateManager, InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar(appUpdateManager);
        } else if ((state.installStatus() == InstallStatus.FAILED)) {
            AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_downloading_update_failed), 2500);
        }
    }

    /**
     * The click handlers use the list captured when the thumbnails were built; index 0 matches the
     * first thumbnail and index 1 the second.
     */
    private void onFirstProfileClick(List<Role> children, View v) {
        selectProfile(children.get(0));
        updateProfileThumbnails();
    }

    private void onSecondProfileClick(List<Role> children, View v) {
        selectProfile(children.get(1));
        updateProfileThumbnails();
    }

    private void onSingleProfileClick(List<Role> children, View v) {
        selectProfile(children.get(0));
        updateProfileThumbnails();

    }

    /**
     * Adds a back stack entry named by the fragment's class name, which syncNavWithBackStack later
     * compares to pick the drawer item after a back press. The argument must be a Fragment or the
     * cast throws, and a freshly created fragment has a null tag.
     */
    private void showFragment(Object targetFragment) {
        FragmentTransaction l = getSupportFragmentManager().beginTransaction();
        l.addToBackStack(targetFragment.getClass().getName());
        l.replace(R.id.wilmaFragmentFrame, (Fragment) targetFragment, ((Fragment) targetFragment).getTag());
        l.commit();
    }

    /**
     * Same swap without a back stack entry, so back from this screen goes to the previous entry,
     * or finishes the activity when there is none.
     */
    private void replaceFragment(Object targetFragment) {
        FragmentTransaction l = getSupportFragmentManager().beginTransaction();
        l.disallowAddToBackStack();
        l.replace(R.id.wilmaFragmentFrame, (Fragment) targetFragment, ((Fragment) targetFragment).getTag());
        l.commit();
    }

    /**
     * Without a stored ceepos auth value the plain food card dialog opens; with one, the QR code
     * card opens.
     */
    private void openFoodCard() {
        startActivity(appSettings.getCurrentUserString(AuthenticatorService.ceeposAuthKey).isEmpty() ? new Intent(this, FoodCardDialog.class) : new Intent(this, QRCodeFoodCardDialog.class));
    }

    private void showUpdateSnackbar(AppUpdateManager appUpdateManager) {
        // The snackbar stays on screen until its restart action is used, and the action takes its
        // color from the theme's colorAccent.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.wilma_update_downloaded), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.wilma_restart), view -> completeFlexibleUpdate(appUpdateManager, view));
        snackbar.setActionTextColor(ColorUtils.resolveAttrColor(this, R.attr.colorAccent));
        snackbar.show();
    }

    /**
     * Returns a delay from 700 to 2499 ms, used as the lifetime of one pair of star bursts.
     */
    private int randomStarDelay() {
        Random random = new Random();
        return random.nextInt(1800) + 700;
    }

    /**
     * The prompt points at the switch-role icon and is shown on every drawer open until it has
     * been marked shown, which happens only when its state value reaches 6.
     */
    private void showRoleChangeShowcase() {
        if (!ShowcasePrefs.isShowcaseShown(ShowcasePrefs.ShowcaseIds.roleChangerId, WilmaClient.this)) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
            int primaryDark = typedValue.data;
            // Text is white when the dark primary color counts as light and black otherwise.
            int textColor = ColorUtils.isLight(primaryDark) ? Color.WHITE : Color.BLACK;
            View navHeader = navigationView.getHeaderView(0);
            ImageView switchRole = navHeader.findViewById(R.id.switchRole);
            new MaterialTapTargetPrompt.Builder(WilmaClient.this)
                    .setTarget(switchRole)
                    .setPrimaryTextColour(textColor)
                    .setSecondaryTextColour(textColor)
                    .setFocalColour(Color.BLACK)
                    .setPrimaryText(getString(R.string.showcase_rolechange))
                    .setSecondaryText(getString(R.string.showcase_rolechange_msg))
                    .setBackgroundColour(primaryDark)
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt guide, int i) {
                            if (i == 6) {
                                ShowcasePrefs.markShowcaseShown(ShowcasePrefs.ShowcaseIds.roleChangerId, WilmaClient.this);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Loads one avatar off the main thread and puts it into the given image view; the
     * LoginResponse parameters are not read, since all input comes through the constructor.
     */
    private class ProfileImageTask extends AsyncTask<LoginResponse, String, Bitmap> {
        private final ChildProfile accountInfo;
        private final SchoolAccount instance;
        private final Role profile;
        private final ImageView imageView;

        public ProfileImageTask(ChildProfile accountInfo, SchoolAccount instance, Role profile, ImageView imageView) {
            this.accountInfo = accountInfo;
            this.instance = instance;
            this.profile = profile;
            this.imageView = imageView;
        }

        /**
         * The bitmap is encoded to PNG bytes and decoded back into a new bitmap; PNG is lossless
         * and the platform ignores the quality value for it, so the pixels stay the same. Null in
         * gives null out.
         */
        public Bitmap recompressBitmap(Bitmap bmp) {
            if (bmp == null) {
                return null;
            }
            Bitmap output;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 10, stream);
            byte[] byteArray = stream.toByteArray();
            output = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
            return output;
        }

        @Override
        protected Bitmap doInBackground(LoginResponse... ignored) {
            AvatarRepository avatarRepository = new AvatarRepository(WilmaClient.this);
            Bitmap result = null;
            try {
                if (appSettings.isValid(instance) && profile != null) {
                    if (avatarRepository.hasAvatar(instance, profile)) {
                        Bitmap image = avatarRepository.getAvatar(profile, instance);
                        result = image != null ? scaleToSize(image, 139) : accountInfo.getImage() != null ? accountInfo.getImage() : null;
                    } else {
                        result = accountInfo.getImage() != null ? accountInfo.getImage() : null;
                    }
                } else {
                    if (avatarRepository.hasAvatar(instance)) {
                        Bitmap image = avatarRepository.getAvatar(instance);
                        result = image != null ? scaleToSize(image, 139) : accountInfo.getImage() != null ? accountInfo.getImage() : null;
                    } else {
                        result = accountInfo.getImage() != null ? accountInfo.getImage() : null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * The width becomes the given size and the height follows the aspect ratio. Example: a 200
         * by 100 image has ratio 2.0, so it scales to 139 by 69 (139 / 2.0 = 69.5, truncated). A
         * bitmap with positive sides always takes this first branch.
         */
        public Bitmap scaleToSize(Bitmap bmp, int height) {
            final float aspectRatio = bmp.getWidth() / (float) bmp.getHeight();
            final int heightS;
            final int widthS;
            if (aspectRatio > 0) {
                heightS = (int) (height / aspectRatio);
                widthS = height;
            } else {
                heightS = height;
                widthS = (int) (height * aspectRatio);
            }
            Bitmap texture = Bitmap.createScaledBitmap(bmp, widthS, heightS, true);
            Bitmap recomp = recompressBitmap(texture);
            return recomp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (getWindow() == null) return;

            imageView.invalidate();
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            imageView.invalidate();
        }

    }

    /**
     * Start activity
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the theme is applied before setContentView so the inflated views
        // take it, and the header views are looked up before updateProfileThumbnails and the click
        // listeners use them.
        super.onCreate(savedInstanceState);
        appSettings = AccountRepository.getInstance(this);
        // With no stored accounts there is nothing to show, so the login screen replaces this one
        // and setup stops.
        if (!appSettings.hasAccounts()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        currentInstance = appSettings.getCurrentAccount();
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_wilmaclient);
        Window window = this.getWindow();
        // The status bar takes the theme's dark primary color, read through
        // resolvePrimaryDarkColor.
        window.setStatusBarColor(resolvePrimaryDarkColor());
        // Snowfall cosmetic change
        snowfallView = findViewById(R.id.snowFlakeLayout);
        // Snowfall cosmetic ends
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        AppUtils.checkPlayServices(this);
        preferences = WilmaClient2.getInstance(this);
        // A random UUID is stored once under this key and kept on later launches.
        String instanceUUID = preferences.getPreferences().getString("AlraRaInstance_UUID", null);
        if (instanceUUID == null) {
            preferences.getPreferences().edit().putString("AlraRaInstance_UUID", UUID.randomUUID().toString()).apply();
        }
        // The homepage item is checked before any screen is chosen; later branches may check
        // another item.
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_homepage);
        profileProvider = new RoleStore(this, appSettings);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        //Secret easter egg today.
        final Handler handler = new Handler();

        // The fireworks window runs from December 28 at 00:00 up to January 1 at 06:00. In January
        // the start moves back one year, so a window that opened in the previous December still
        // covers the first hours of the new year. Example: at 03:00 on January 1 of year Y,
        // fireworksStart becomes December 28 of Y-1 and fireworksEnd becomes January 1 06:00 of Y,
        // so the check passes; at 07:00 it fails. In February of Y, fireworksStart is December 28
        // of Y, which is still ahead, so it also fails.
        Calendar fireworksStart = new GregorianCalendar();
        final Calendar fireworksEnd = new GregorianCalendar();

        boolean isJanuary = (fireworksStart.get(Calendar.MONTH) == 0);
        // Fireworks period: from December 28 until January 1, 06:00
        if (isJanuary) {
            fireworksStart.add(Calendar.YEAR, -1);
        }

        fireworksStart.set(Calendar.MONTH, Calendar.DECEMBER);
        fireworksStart.set(Calendar.DAY_OF_MONTH, 28);
        fireworksStart.set(Calendar.HOUR_OF_DAY, 0);
        fireworksStart.set(Calendar.MINUTE, 0);
        fireworksStart.set(Calendar.SECOND, 0);
        fireworksStart.set(Calendar.MILLISECOND, 0);

        // fireworksEnd starts as a copy of the start, so it carries the start year. Day of year 1
        // puts it on January 1 of that same year, and adding one year moves it to the January that
        // follows the start.
        fireworksEnd.setTime(fireworksStart.getTime());
        fireworksEnd.set(Calendar.MONTH, Calendar.JANUARY);
        fireworksEnd.set(Calendar.DAY_OF_YEAR, 1);
        fireworksEnd.set(Calendar.HOUR_OF_DAY, 6);
        fireworksEnd.set(Calendar.MINUTE, 0);
        fireworksEnd.set(Calendar.SECOND, 0);
        fireworksEnd.set(Calendar.MILLISECOND, 0);
        fireworksEnd.add(Calendar.YEAR, 1);

        try {
            // Fireworks enabled
            if (new Date().after(fireworksStart.getTime()) && new Date().before(fireworksEnd.getTime())) {
                // The first burst comes after 3000 ms, and then the runnable reposts itself. The
                // date is checked only once, here. Once started, the loop stops only when a run
                // returns early: the fireworks setting is not true, the activity is finishing or
                // destroyed (left, or recreated by a rotation), or there is no window or toolbar.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or empty fireworks setting is first written as "true", so the
                        // effect is on by default for the current user.
                        String customFireworks = appSettings.getCurrentUserString(AuthenticatorService.custFireworksNewyearKey);

                        if (customFireworks == null || customFireworks.isEmpty()) {
                            appSettings.setCurrentKeyValue(AuthenticatorService.custFireworksNewyearKey, "true");
                        }

                        if (!Boolean.parseBoolean(appSettings.getCurrentUserString(AuthenticatorService.custFireworksNewyearKey)))
                            return;
                        // Fireworks random delay
                        Random random = new Random();
                        // The next burst is scheduled 3000 to 5999 ms after this one.
                        int delay = random.nextInt(3000) + 3000;

                        // Stars effect
                        if (isFinishing() || isDestroyed()) return;
                        if (getWindow() == null) return;
                        if (toolbar == null) return;
                        // Stars from the toolbar
                        int starDelay = randomStarDelay();
                        // Four star systems fire per run: pink and white from the toolbar, then
                        // pink and white from the window's decor view. Each holds up to 100
                        // particles and shoots 70 (pink) or 100 (white) at once, and each pair
                        // shares one lifetime from randomStarDelay.
                        ParticleSystem particleSystem = new ParticleSystem(WilmaClient.this, 100, R.drawable.star_pink, starDelay);
                        particleSystem.setSpeedRange(0.7f, 1.3f);
                        particleSystem.setScaleRange(0.1f, 0.25f);
                        particleSystem.setInitialRotationRange(90, 180);
                        particleSystem.setFadeOut(200, new AccelerateInterpolator());
                        particleSystem.oneShot(toolbar, 70);
                        ParticleSystem particleSystem1 = new ParticleSystem(WilmaClient.this, 100, R.drawable.star_white, starDelay);
                        particleSystem1.setSpeedRange(0.7f, 1.3f);
                        particleSystem1.setScaleRange(0.1f, 0.25f);
                        particleSystem1.setInitialRotationRange(90, 180);
                        particleSystem1.setFadeOut(200, new AccelerateInterpolator());
                        particleSystem1.oneShot(toolbar, 100);
                        // Stars from the window decor view
                        int starDelay2 = randomStarDelay();
                        ParticleSystem particleSystem2 = new ParticleSystem(WilmaClient.this, 100, R.drawable.star_pink, starDelay2);
                        particleSystem2.setSpeedRange(0.7f, 1.3f);
                        particleSystem2.setScaleRange(0.1f, 0.25f);
                        particleSystem2.setInitialRotationRange(90, 180);
                        particleSystem2.setFadeOut(200, new AccelerateInterpolator());
                        particleSystem2.oneShot(getWindow().getDecorView(), 70);
                        ParticleSystem particleSystem3 = new ParticleSystem(WilmaClient.this, 100, R.drawable.star_white, starDelay2);
                        particleSystem3.setSpeedRange(0.7f, 1.3f);
                        particleSystem3.setScaleRange(0.1f, 0.25f);
                        particleSystem3.setInitialRotationRange(90, 180);
                        particleSystem3.setFadeOut(200, new AccelerateInterpolator());
                        particleSystem3.oneShot(getWindow().getDecorView(), 100);
                        handler.postDelayed(this, delay); // reschedules the runnable
                    }
                }, 3000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Secret easter egg today - ends

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer; syncState after adding it
        // puts the icon in the state that matches the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Opening the drawer is what triggers the one-time role change showcase.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                showRoleChangeShowcase();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
        });
        toggle.syncState();

        // currentInstance can be null even when accounts exist; that case sends the user back to
        // the login screen at the end of onCreate.
        if (currentInstance != null) {
            // User value 11 is set to "false" when empty; it is read by index and written through
            // keys[11].
            String key = appSettings.getUserValue(currentInstance, 11);
            if (key.isEmpty()) {
                appSettings.putUserData(appSettings.keys[11], String.valueOf(false), currentInstance);
            }
            // Turns on automatic sync for the current account under the app's sync package name.
            ContentResolver.setSyncAutomatically(currentInstance.getAccount(), SyncConfig.packageName, true);
            // Snowfall stays off unless the snowflakes setting is non-empty and parses as true; a
            // null cached forecast also keeps it hidden.
            String snowflakes = appSettings.getCurrentUserString(AuthenticatorService.custSnowflakesKey);
            if (!snowflakes.isEmpty()) {
                snowfallEnabled = Boolean.parseBoolean(snowflakes);
            }
            // Snow falls with the setting on and snow in the weather kept for the account's place.
            forecast.Forecast weather = snowfallEnabled ? WeatherCache.getCachedForecast(this, currentInstance, null).getForecast() : null;
            snowfallView.setVisibility(weather != null && weather.isSnowing() ? View.VISIBLE : View.GONE);

            navHeaderView = navigationView.getHeaderView(0);
            ImageView switchRole = navHeaderView.findViewById(R.id.switchRole);
            // All roles stored for the current account; an empty list with an account type other
            // than 7 means the account itself is shown.
            List<Role> roles = profileProvider.getRoles(appSettings.getCurrentAccount());
            String realName = appSettings.getUserValue(currentInstance, 0);
            usernameView = navHeaderView.findViewById(R.id.username);
            schoolNameView = navHeaderView.findViewById(R.id.schoolName);
            accountTypeView = navHeaderView.findViewById(R.id.accountType);
            String formKey = appSettings.getUserValue(currentInstance, 3);
            profileImageView = navHeaderView.findViewById(R.id.wilmaProfile);
            String customMenu = appSettings.getCurrentUserString(AuthenticatorService.studentListShowOverrideKey);

            boolean menuShow;
            if (customMenu != null && !customMenu.isEmpty()) {
                menuShow = Boolean.parseBoolean(customMenu);
            } else {
                appSettings.setCurrentKeyValue(AuthenticatorService.studentListShowOverrideKey, String.valueOf(false));
                menuShow = false;
            }

            // User value 1 holds the account type as an integer string; parseInt throws if it is
            // not numeric.
            int accountType = Integer.parseInt(appSettings.getUserValue(currentInstance, 1));

            // Role handling runs when the account has roles or its type is 7; otherwise the header
            // shows the account's own name, school and avatar.
            if (!roles.isEmpty() || accountType == 7) {
                // removeChild returns the role to restore, or null when none is; the school line
                // starts blank until a role fills it.
                selectedProfile = appSettings.removeChild(currentInstance);
                switchRole.setVisibility(View.VISIBLE);
                schoolNameView.setText(null);
                setTitle(R.string.wilma_select_role);

                final AccountSelectSheet fragment = new AccountSelectSheet();
                // A copy of the roles without the one that matches the account's own type (value
                // 1) and primus id (value 2), so the checks below count only other roles.
                List<Role> pCh = new ArrayList<>(roles);
                Iterator<Role> it = pCh.iterator();
                String typeString = appSettings.getUserValue(currentInstance, 1);
                int type = Integer.parseInt(typeString);
                String informationString = appSettings.getUserValue(currentInstance, 2);
                int information = Integer.parseInt(informationString);
                while (it.hasNext()) {
                    Role child = it.next();

                    if (child.getPrimusId() == information && child.getType() == type) {
                        it.remove();
                    }
                }

                // Select role sheet
                if (selectedProfile == null && pCh.size() > 1) {
                    // The branch is chosen by the count of other roles. Example: roles A and B
                    // where A matches the account leave only B; with no restored role the first
                    // two tests fail and the last branch picks B. A restored role takes the second
                    // branch. Three roles and none restored open this sheet. Type 7 with no roles,
                    // or roles whose only entry is the account's own, fall to the third branch.
                    fragment.initMultiAccount(this, new RoleAdapter.RoleListener() {
                        @Override
                        public void onRoleSelectionCleared() {
                            // Clearing the selection in this sheet closes the activity, since no
                            // role means there is nothing to show.
                            WilmaClient.this.finish();
                        }

                        @Override
                        public void onRoleDetailsRequested() {
                        }

                        @Override
                        public void onRoleClick(int position, Role info) {
                            selectedProfile = info;
                            // The chosen role is stored as JSON under allKeys[10] before anything
                            // else, like every other role change in this class.
                            appSettings.putUserData(AuthenticatorService.allKeys[10], new Gson().toJson(info), currentInstance);
                            Dialog sheetDialog = fragment.getDialog();
                            Objects.requireNonNull(sheetDialog).dismiss();
                            // Only now, after the role is stored, does the launching intent's
                            // screen open.
                            handleIntentTask(getIntent());
                            usernameView.setText(info.getName());
                            new ProfileImageTask(appSettings.buildProfileWith(currentInstance, info), currentInstance, info, profileImageView).execute();
                            schoolNameView.setText(info.getSchool());
                            accountTypeView.setText(WilmaFormUtils.getPersonTypeName(WilmaClient.this, info.getType()));
                            Menu navigationMenu = navigationView.getMenu();
                            navigationMenu.clear();
                            getMenuInflater().inflate(R.menu.activity_wilmaclient_drawer, navigationMenu);
                            // Same menu rule as elsewhere: types 2 and 4 follow the students
                            // override, all other types lose grades and observations.
                            if (info.getType() == 2 || info.getType() == 4) {
                                navigationMenu.findItem(R.id.nav_students).setVisible(menuShow);
                            } else {
                                navigationMenu.findItem(R.id.nav_grades).setVisible(false);
                                navigationMenu.findItem(R.id.nav_observations).setVisible(false);
                                navigationMenu.findItem(R.id.nav_students).setVisible(true);
                            }
                        }

                        @Override
                        public void onRoleEdited(int position, Role profile, String newName, String newSchool) {
                        }

                        @Override
                        public void onRoleListRefreshed() {
                            // Picks the first account that differs from the current one. Example:
                            // accounts A, B and C with B current give A; with A current, A is
                            // skipped and B chosen. With A as the only account the loop finds none
                            // and the fallback picks A again. The chosen account becomes current
                            // and the activity restarts.
                            SchoolAccount acc = null;
                            boolean found = false;
                            for (SchoolAccount school : appSettings.getAccounts()) {
                                if (found || !school.getEncodedName().equals(currentInstance.getEncodedName())) {
                                    acc = school;
                                    break;
                                }
                                found = true;
                            }
                            if (acc == null && appSettings.getAccounts().length > 0) {
                                acc = appSettings.getAccounts()[0];
                            }

                            if (acc != null) {
                                appSettings.setCurrentAccount(acc);
                                WilmaClient.this.finish();
                                startActivity(new Intent(WilmaClient.this, WilmaClient.class));
                                return;
                            }
                        }
                    }, new SchoolAccount[]{}, true, preferences, formKey, true);
                    fragment.show(getSupportFragmentManager(), fragment.getTag());
                } else if (!roles.isEmpty() && selectedProfile != null) {
                    // Show selected profile homepage
                    usernameView.setText(selectedProfile.getName());
                    // A role kept from an earlier session is shown without asking, and its own
                    // avatar is loaded.
                    new ProfileImageTask(appSettings.buildProfileWith(currentInstance, selectedProfile), currentInstance, selectedProfile, profileImageView).execute();
                    schoolNameView.setText(selectedProfile.getSchool());
                    accountTypeView.setText(WilmaFormUtils.getPersonTypeName(this, selectedProfile.getType()));
                    handleIntentTask(getIntent());
                    Menu navigationMenu = navigationView.getMenu();
                    navigationMenu.clear();
                    getMenuInflater().inflate(R.menu.activity_wilmaclient_drawer, navigationMenu);
                    if (selectedProfile.getType() == 2 || selectedProfile.getType() == 4) {
                        navigationMenu.findItem(R.id.nav_students).setVisible(menuShow);
                    } else {
                        navigationMenu.findItem(R.id.nav_grades).setVisible(false);
                        navigationMenu.findItem(R.id.nav_observations).setVisible(false);
                        navigationMenu.findItem(R.id.nav_students).setVisible(true);
                    }
                } else if (roles.isEmpty() || pCh.size() != 1) {
                    // This sheet is opened with showSheet; unlike the first sheet, its role click
                    // also clears the back stack afterwards.
                    fragment.initMultiAccount(this, new RoleAdapter.RoleListener() {
                        @Override
                        public void onRoleSelectionCleared() {
                            WilmaClient.this.finish();
                        }

                        @Override
                        public void onRoleDetailsRequested() {

                        }

                        @Override
                        public void onRoleClick(int position, Role info) {
                            selectedProfile = info;
                            appSettings.putUserData(AuthenticatorService.allKeys[10], new Gson().toJson(info), currentInstance);
                            Dialog sheetDialog = fragment.getDialog();
                            Objects.requireNonNull(sheetDialog).dismiss();
                            handleIntentTask(getIntent());
                            usernameView.setText(info.getName());
                            new ProfileImageTask(appSettings.buildProfileWith(currentInstance, info), currentInstance, info, profileImageView).execute();
                            schoolNameView.setText(info.getSchool());
                            accountTypeView.setText(WilmaFormUtils.getPersonTypeName(WilmaClient.this, info.getType()));
                            Menu navigationMenu = navigationView.getMenu();
                            navigationMenu.clear();
                            getMenuInflater().inflate(R.menu.activity_wilmaclient_drawer, navigationMenu);
                            if (info.getType() == 2 || info.getType() == 4) {
                                navigationMenu.findItem(R.id.nav_students).setVisible(menuShow);
                            } else {
                                navigationMenu.findItem(R.id.nav_grades).setVisible(false);
                                navigationMenu.findItem(R.id.nav_observations).setVisible(false);
                                navigationMenu.findItem(R.id.nav_students).setVisible(true);
                            }
                            clearBackStack();
                        }

                        @Override
                        public void onRoleEdited(int position, Role profile, String newName, String newSchool) {

                        }

                        @Override
                        public void onRoleListRefreshed() {
                            // Same account choice as the first sheet's refresh handler, including
                            // the fallback to the first stored account.
                            SchoolAccount acc = null;
                            boolean found = false;
                            for (SchoolAccount school : appSettings.getAccounts()) {
                                if (found || !school.getEncodedName().equals(currentInstance.getEncodedName())) {
                                    acc = school;
                                    break;
                                }
                                found = true;
                            }
                            if (acc == null && appSettings.getAccounts().length > 0) {
                                acc = appSettings.getAccounts()[0];
                            }

                            if (acc != null) {
                                appSettings.setCurrentAccount(acc);
                                WilmaClient.this.finish();
                                startActivity(new Intent(WilmaClient.this, WilmaClient.class));
                            }
                        }
                    }, new SchoolAccount[]{}, true, preferences, formKey, true);
                    fragment.showSheet(getSupportFragmentManager(), fragment.getTag());
                } else {
                    //Select the default role. Because only one role exists.
                    selectedProfile = pCh.get(0);
                    // The single other role is stored the same way as a choice from a sheet.
                    appSettings.putUserData(AuthenticatorService.allKeys[10], new Gson().toJson(selectedProfile), currentInstance);
                    handleIntentTask(getIntent());
                    usernameView.setText(selectedProfile.getName());
                    new ProfileImageTask(appSettings.buildProfileWith(currentInstance, selectedProfile), currentInstance, selectedProfile, profileImageView).execute();
                    schoolNameView.setText(selectedProfile.getSchool());
                    accountTypeView.setText(WilmaFormUtils.getPersonTypeName(this, selectedProfile.getType()));
                    handleIntentTask(getIntent());
                    Menu navigationMenu = navigationView.getMenu();
                    navigationMenu.clear();
                    getMenuInflater().inflate(R.menu.activity_wilmaclient_drawer, navigationMenu);
                    if (selectedProfile.getType() == 2 || selectedProfile.getType() == 4) {
                        navigationMenu.findItem(R.id.nav_students).setVisible(menuShow);
                    } else {
                        navigationMenu.findItem(R.id.nav_grades).setVisible(false);
                        navigationMenu.findItem(R.id.nav_observations).setVisible(false);
                        navigationMenu.findItem(R.id.nav_students).setVisible(true);
                    }
                }
            } else {
                // User value 8 is shown as the school name and value 0 as the user name; the
                // avatar task gets no role, so it reads the account-level avatar.
                String schoolName = appSettings.getUserValue(currentInstance, 8);
                new ProfileImageTask(appSettings.buildProfile(currentInstance), currentInstance, null, profileImageView).execute();
                schoolNameView.setText(schoolName);
                accountTypeView.setText(WilmaFormUtils.getPersonTypeName(this, accountType));
                usernameView.setText(realName);
                // Build menu
                handleIntentTask(getIntent());
                Menu navigationMenu = navigationView.getMenu();
                navigationMenu.clear();
                // A child account gets its own drawer menu, and no type-based visibility is
                // applied to it.
                if (appSettings.isChildAccountCurrent()) {

                    getMenuInflater().inflate(R.menu.activity_wilmaclient_child_drawer, navigationMenu);
                } else {
                    getMenuInflater().inflate(R.menu.activity_wilmaclient_drawer, navigationMenu);

                    if (accountType == 2 || accountType == 4) {
                        navigationMenu.findItem(R.id.nav_students).setVisible(menuShow);
                    } else {
                        navigationMenu.findItem(R.id.nav_grades).setVisible(false);
                        navigationMenu.findItem(R.id.nav_observations).setVisible(false);
                        navigationMenu.findItem(R.id.nav_students).setVisible(true);
                    }
                }
            }
            // Thumbnails
            updateProfileThumbnails();
            // Click listeners
            switchRole.setOnClickListener(this::onProfileHeaderClick);
            // Taps are counted in a one-element array so the anonymous listener can change the
            // count. There is no time limit: every second tap, however far apart, triggers a role
            // switch.
            final int[] doubleTapCounter = new int[]{0};
            profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    //count the taps
                    doubleTapCounter[0]++;

                    // On the second tap, reset the counter and switch to the next role
                    if (doubleTapCounter[0] > 1) {
                        doubleTapCounter[0] = 0;
                        if (selectedProfile == null) return;
                        // Needs a selected role and at least two children; after removing the
                        // selected one, the first remaining child becomes selected. Example:
                        // children A, B and C with A selected switch to B; a later double tap from
                        // B switches back to A.
                        List<Role> pCh = appSettings.getChildren(currentInstance);
                        if (pCh.isEmpty() || pCh.size() <= 1) return;
                        for (Iterator<Role> it = pCh.iterator(); it.hasNext(); ) {
                            Role child = it.next();
                            if (selectedProfile.getType() == child.getType()) {
                                if (child.getPrimusId() == selectedProfile.getPrimusId()) {
                                    it.remove();
                                }
                            }
                        }
                        selectProfile(pCh.get(0));
                    }
                }
            });
            // A long press on the same avatar opens the migration credential check instead.
            profileImageView.setOnLongClickListener(this::onProfileHeaderLongClick);
            // Update check
            checkForAppUpdate();
            try {
                Menu navigationMenu = navigationView.getMenu();
                PreferenceStore prefs = new PreferenceStore(WilmaClient.this);
                // The exit item shows only when the stored preference is exactly "true"; if
                // anything in this block throws, such as a missing item, the menu stays as
                // inflated.
                boolean isExitEnabled = prefs.getPreferences().getString(PreferenceStore.PreferenceKeys.navExitEnabledKey, "false").equals("true");
                MenuItem item;
                item = navigationMenu.findItem(R.id.nav_exit);
                if (isExitEnabled) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            } catch (Exception ignore) {
            }
            navigationView.setCheckedItem(R.id.nav_homepage);
        } else {
            // Invalid state, return to login activity
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to -1 when the key is missing, which later checks the homepage.
        int itemId = savedInstanceState.getInt("currentItemSelected", -1);
        int currentItemSelected = savedInstanceState.getInt("currentItemSelected");
        // The type used for the menu comes from the merged current profile, not from
        // selectedProfile.
        ChildProfile profile = appSettings.getMergedCurrentProfile();
        Menu menu = navigationView.getMenu();
        boolean menuShow;
        String customMenu = appSettings.getCurrentUserString(AuthenticatorService.studentListShowOverrideKey);
        if (customMenu != null && !customMenu.isEmpty()) {
            menuShow = Boolean.parseBoolean(customMenu);
        } else {
            appSettings.setCurrentKeyValue(AuthenticatorService.studentListShowOverrideKey, String.valueOf(false));
            menuShow = false;
        }
        menu.clear();
        // As in onCreate, child accounts get their own drawer menu, and no type-based visibility
        // is applied to it.
        if (appSettings.isChildAccountCurrent()) {
            getMenuInflater().inflate(R.menu.activity_wilmaclient_child_drawer, menu);
        } else {
            getMenuInflater().inflate(R.menu.activity_wilmaclient_drawer, menu);
            if (profile.getType() == 2 || profile.getType() == 4) {
                menu.findItem(R.id.nav_students).setVisible(menuShow);
                // A saved item that the rebuilt menu hides is moved to the homepage, so the
                // restored selection does not point at a hidden item.
                if (itemId == R.id.nav_students && !menuShow) {
                    itemId = R.id.nav_homepage;
                }
            } else {
                menu.findItem(R.id.nav_grades).setVisible(false);
                menu.findItem(R.id.nav_observations).setVisible(false);
                menu.findItem(R.id.nav_students).setVisible(true);
                if (itemId == R.id.nav_observations) {
                    itemId = R.id.nav_homepage;
                }
                if (itemId == R.id.nav_grades) {
                    itemId = R.id.nav_homepage;
                }
            }
        }
        if (itemId == -1) {
            navigationView.setCheckedItem(R.id.nav_homepage);
        } else {
            navigationView.setCheckedItem(itemId);
        }

        // The fragment manager has already restored the shown screen (which sets its own title)
        // and its back stack; showing it again would add a second back stack entry.
        if (getSupportFragmentManager().findFragmentById(R.id.wilmaFragmentFrame) != null) return;
        // Copied into a final local so the anonymous MenuItem below can return it.
        final int selectedItemId = itemId;
        // onNavigationItemSelected reads only getItemId from its item, so every other method here
        // returns a neutral value. The call also closes the drawer.
        onNavigationItemSelected(new MenuItem() {
            @Override
            public int getItemId() {
                return selectedItemId;
            }

            @Override
            public int getGroupId() {
                return 0;
            }

            @Override
            public int getOrder() {
                return 0;
            }

            @Override
            public MenuItem setTitle(CharSequence title) {
                return null;
            }

            @Override
            public MenuItem setTitle(int title) {
                return null;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public MenuItem setTitleCondensed(CharSequence title) {
                return null;
            }

            @Override
            public CharSequence getTitleCondensed() {
                return null;
            }

            @Override
            public MenuItem setIcon(Drawable icon) {
                return null;
            }

            @Override
            public MenuItem setIcon(int iconRes) {
                return null;
            }

            @Override
            public Drawable getIcon() {
                return null;
            }

            @Override
            public MenuItem setIntent(Intent intent) {
                return null;
            }

            @Override
            public Intent getIntent() {
                return null;
            }

            @Override
            public MenuItem setShortcut(char numericChar, char alphaChar) {
                return null;
            }

            @Override
            public MenuItem setNumericShortcut(char numericChar) {
                return null;
            }

            @Override
            public char getNumericShortcut() {
                return 0;
            }

            @Override
            public MenuItem setAlphabeticShortcut(char alphaChar) {
                return null;
            }

            @Override
            public char getAlphabeticShortcut() {
                return 0;
            }

            @Override
            public MenuItem setCheckable(boolean checkable) {
                return null;
            }

            @Override
            public boolean isCheckable() {
                return false;
            }

            @Override
            public MenuItem setChecked(boolean checked) {
                return null;
            }

            @Override
            public boolean isChecked() {
                return false;
            }

            @Override
            public MenuItem setVisible(boolean visible) {
                return null;
            }

            @Override
            public boolean isVisible() {
                return false;
            }

            @Override
            public MenuItem setEnabled(boolean enabled) {
                return null;
            }

            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public boolean hasSubMenu() {
                return false;
            }

            @Override
            public SubMenu getSubMenu() {
                return null;
            }

            @Override
            public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
                return null;
            }

            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return null;
            }

            @Override
            public void setShowAsAction(int actionEnum) {

            }

            @Override
            public MenuItem setShowAsActionFlags(int actionEnum) {
                return null;
            }

            @Override
            public MenuItem setActionView(View view) {
                return null;
            }

            @Override
            public MenuItem setActionView(int resId) {
                return null;
            }

            @Override
            public View getActionView() {
                return null;
            }

            @Override
            public MenuItem setActionProvider(ActionProvider actionProvider) {
                return null;
            }

            @Override
            public ActionProvider getActionProvider() {
                return null;
            }

            @Override
            public boolean expandActionView() {
                return false;
            }

            @Override
            public boolean collapseActionView() {
                return false;
            }

            @Override
            public boolean isActionViewExpanded() {
                return false;
            }

            @Override
            public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
                return null;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A checked item must exist when state is saved; with none, requireNonNull throws.
        outState.putInt("currentItemSelected", Objects.requireNonNull(navigationView.getCheckedItem()).getItemId());
    }

    /**
     * Shows homepage
     */
    public void showHomepage() {
        // Uses replaceFragment, so the homepage adds no back stack entry and back from it finishes
        // the activity.
        replaceFragment(HomeFragment.newInstance());
        setTitle(R.string.wilma_homepage);
        navigationView.setCheckedItem(R.id.nav_homepage);
    }

    /**
     * Handles intent task
     *
     * @param newIntent
     */
    public void handleIntentTask(Intent newIntent) {
        // Four task values are handled: messages, schedule, observations and exams. A missing or
        // empty task shows the homepage, and an unknown non-empty value changes nothing. Exams
        // here always use ExamsFragment2, whatever the exams style setting says. After a recreate
        // the screen the fragment manager restored stays, with its back stack.
        if (getSupportFragmentManager().findFragmentById(R.id.wilmaFragmentFrame) != null) return;
        Bundle args = newIntent.getExtras();
        if (args != null && args.containsKey("task")) {
            String task = args.getString("task");
            if (task != null && !task.isEmpty()) {
                // Task values are matched exactly and case-sensitively.
                if (task.equals("messages")) {
                    navigationView.setCheckedItem(R.id.nav_messages);
                    showFragment(MessagesFragment.newInstance());
                    setTitle(R.string.wilma_messages);
                } else if (task.equals("schedule")) {
                    navigationView.setCheckedItem(R.id.nav_timetable);
                    showFragment(ScheduleFragment.newInstance());
                    setTitle(R.string.wilma_timetable_title);
                } else if (task.equals("observations")) {
                    navigationView.setCheckedItem(R.id.nav_observations);
                    showFragment(ObservationsFragment2.newInstance());
                    setTitle(R.string.wilma_observations);
                } else if (task.equals("exams")) {
                    navigationView.setCheckedItem(R.id.nav_exams);
                    showFragment(ExamsFragment2.newInstance());
                    setTitle(R.string.wilma_exams);
                }
            } else {
                showHomepage();
            }
        } else {
            showHomepage();
        }
    }

    @Override
    public void openTab(int tab) {
        // Tabs 0 to 6 map to drawer screens, except 4, which goes through the food card credential
        // check; other values do nothing. The item is checked here because navigateTo does not
        // check items itself.
        switch (tab) {
            case 0:
                navigationView.setCheckedItem(R.id.nav_timetable);
                navigateTo(R.id.nav_timetable);
                break;
            case 1:
                navigationView.setCheckedItem(R.id.nav_messages);
                navigateTo(R.id.nav_messages);
                break;
            case 2:
                navigationView.setCheckedItem(R.id.nav_homeworks);
                navigateTo(R.id.nav_homeworks);
                break;
            case 3:
                navigationView.setCheckedItem(R.id.nav_exams);
                navigateTo(R.id.nav_exams);
                break;
            case 4:
                requestFoodCardAuth();
                break;
            case 5:
                navigationView.setCheckedItem(R.id.nav_observations);
                navigateTo(R.id.nav_observations);
                break;
            case 6:
                navigationView.setCheckedItem(R.id.nav_news);
                navigateTo(R.id.nav_news);
                break;
        }
    }

    // NavigationView.OnNavigationItemSelectedListener implementation

    /**
     * Menu on item selected, nav view listener
     *
     * @param item
     * @return
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true tells the navigation view to show the tapped item as selected.
        navigateTo(item.getItemId());
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Each screen goes through showFragment, so it gets a back stack entry; settings and exit
     * leave through finish instead, and ids not listed do nothing.
     */
    private void navigateTo(int itemId) {
        if (itemId == R.id.nav_homepage) {
            showFragment(HomeFragment.newInstance());
            setTitle(R.string.wilma_homepage);
        } else if (itemId == R.id.nav_messages) {
            // With a role selected, messages open for that role; without one, for the account.
            showFragment(selectedProfile != null ? MessagesFragment.newInstanceWithRole(selectedProfile) : MessagesFragment.newInstance());
            setTitle(R.string.wilma_messages);
        } else if (itemId == R.id.nav_observations) {
            showFragment(ObservationsFragment2.newInstance());
            setTitle(R.string.wilma_observations);
        } else if (itemId == R.id.nav_exams) {
            // A missing or empty exams style is stored as "categorized" first. "categorized" picks
            // ExamsFragment2 and "minimalistic" picks ExamsFragment; any other stored value shows
            // nothing and keeps the current title.
            if (appSettings.getCurrentUserString(AuthenticatorService.custExamsStyleKey) == null || appSettings.getCurrentUserString(AuthenticatorService.custExamsStyleKey).isEmpty()) {
                appSettings.setCurrentKeyValue(AuthenticatorService.custExamsStyleKey, "categorized");
            }

            // Both exam fragments are held as OidcSignInFragment, so either can go to showFragment
            // through this one variable.
            OidcSignInFragment fragment = null;
            if (appSettings.getCurrentUserString(AuthenticatorService.custExamsStyleKey).equals("categorized")) {
                fragment = ExamsFragment2.newInstance();
            } else if (appSettings.getCurrentUserString(AuthenticatorService.custExamsStyleKey).equals("minimalistic")) {
                fragment = ExamsFragment.newInstance();
            }

            if (fragment == null) return;

            showFragment(fragment);
            setTitle(R.string.wilma_exams);
        } else if (itemId == R.id.nav_timetable) {
            showFragment(ScheduleFragment.newInstance());
            setTitle(R.string.wilma_timetable_title);
        } else if (itemId == R.id.nav_news) {
            showFragment(NewsFragment.newInstance());
            setTitle(R.string.wilma_news);
        } else if (itemId == R.id.nav_groups) {
            showFragment(GroupsFragment.newInstance());
            setTitle(R.string.wilma_groups);
        } else if (itemId == R.id.nav_course_tray) {
            showFragment(CourseTrayFragment.newInstance());
            setTitle(R.string.wilma_course_tray);
        } else if (itemId == R.id.nav_rooms) {
            showFragment(RoomsFragment.newInstance());
            setTitle(R.string.wilma_rooms);
        } else if (itemId == R.id.nav_students) {
            showFragment(GradebookFragment.newInstance());
            setTitle(R.string.wilma_students_toolbar_title);
        } else if (itemId == R.id.nav_teachers) {
            showFragment(TeachersFragment.newInstance());
            setTitle(R.string.wilma_teachers);
        } else if (itemId == R.id.nav_statistics) {
            showFragment(StatisticsFragment.newInstance());
            setTitle(R.string.wilma_statistics);
        } else if (itemId == R.id.nav_settings) {
            // Settings opens and this activity finishes, so it is removed from the task rather
            // than kept under settings.
            startActivity(new Intent(this, PreferencesActivity.class));
            finish();
        } else if (itemId == R.id.nav_homeworks) {
            showFragment(HomeworksFragment.newInstance());
            setTitle(R.string.wilma_homeworks_title);
        } else if (itemId == R.id.nav_grades) {
            showFragment(GradesFragment.newInstance());
            setTitle(R.string.wilma_grades);
        } else if (itemId == R.id.nav_exit) {
            finish();
        }
    }

    /**
     * Select profile
     *
     * @param profile
     */
    private void selectProfile(Role profile) {
        // Stores the role as JSON, fills the header, shows the homepage with a back stack entry,
        // rebuilds the drawer menu for the role type with the homepage checked, and starts loading
        // the role's avatar.
        this.selectedProfile = profile;
        appSettings.putUserData(AuthenticatorService.allKeys[10], new Gson().toJson(profile), currentInstance);
        usernameView.setText(profile.getName());
        schoolNameView.setText(profile.getSchool());
        accountTypeView.setText(WilmaFormUtils.getPersonTypeName(this, profile.getType()));
        HomeFragment fragment = HomeFragment.newInstance();
        showFragment(fragment);
        setTitle(R.string.wilma_homepage);
        Menu navigationMenu = navigationView.getMenu();
        navigationMenu.clear();
        getMenuInflater().inflate(R.menu.activity_wilmaclient_drawer, navigationMenu);
        boolean menuShow;
        // As in onCreate, a missing or empty override is stored as "false" before use.
        String customMenu = appSettings.getCurrentUserString(AuthenticatorService.studentListShowOverrideKey);
        if (customMenu != null && !customMenu.isEmpty()) {
            menuShow = Boolean.parseBoolean(customMenu);
        } else {
            appSettings.setCurrentKeyValue(AuthenticatorService.studentListShowOverrideKey, String.valueOf(false));
            menuShow = false;
        }
        if (profile.getType() == 2 || profile.getType() == 4) {
            navigationMenu.findItem(R.id.nav_students).setVisible(menuShow);
        } else {
            navigationMenu.findItem(R.id.nav_grades).setVisible(false);
            navigationMenu.findItem(R.id.nav_observations).setVisible(false);
            navigationMenu.findItem(R.id.nav_students).setVisible(true);
        }
        navigationView.setCheckedItem(R.id.nav_homepage);
        // The avatar task sets the image view later, on the main thread, once the bitmap is ready.
        new ProfileImageTask(appSettings.buildProfileWith(currentInstance, profile), currentInstance, profile, profileImageView).execute();
    }

    /**
     * Header avatar callback; looks up the drawer header image but does not change it
     *
     * @param bitmap
     */
    @Override
    public void setHeaderAvatar(Bitmap bitmap) {
        View navHeader = navigationView.getHeaderView(0);
        CircleImageView profileImage = navHeader.findViewById(R.id.wilmaProfile);
    }

    /**
     * Handles back pressed
     */
    @Override
    public void onBackPressed() {
        // Order: an open drawer closes first; otherwise one back stack entry pops; with an empty
        // stack the activity finishes.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            // popBackStack only queues the pop, so the checked drawer item is updated 300 ms
            // later, once the new top entry is in place; an empty stack then checks the homepage.
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                syncNavWithBackStack(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1));
                            } else {
                                navigationView.setCheckedItem(R.id.nav_homepage);
                            }
                        }
                    },
                    300);

        } else {
            finish();
        }
    }

    /**
     * Maps the entry name, which showFragment set to the fragment's class name, back to its drawer
     * item; both exam fragments map to the exams item, and a null or unknown name leaves the check
     * unchanged.
     */
    private void syncNavWithBackStack(FragmentManager.BackStackEntry bel) {
        if (bel.getName() == null) return;
        if (bel.getName().equals(HomeFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_homepage);
        }
        if (bel.getName().equals(MessagesFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_messages);
        }
        if (bel.getName().equals(ObservationsFragment2.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_observations);
        }
        if (bel.getName().equals(ExamsFragment2.class.getName()) || bel.getName().equals(ExamsFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_exams);
        }
        if (bel.getName().equals(NewsFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_news);
        }
        if (bel.getName().equals(HomeworksFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_homeworks);
        }
        if (bel.getName().equals(ScheduleFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_timetable);
        }
        if (bel.getName().equals(GroupsFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_groups);
        }
        if (bel.getName().equals(GradebookFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_students);
        }
        if (bel.getName().equals(TeachersFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_teachers);
        }
        if (bel.getName().equals(CourseTrayFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_course_tray);
        }
        if (bel.getName().equals(StatisticsFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_statistics);
        }
        if (bel.getName().equals(RoomsFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_rooms);
        }
        if (bel.getName().equals(GradesFragment.class.getName())) {
            navigationView.setCheckedItem(R.id.nav_grades);
        }
    }
}

/*
 * Shows a child account's profile and lets the user view, edit and save which content the child
 * may access, with one switch each for schedule, news, homeworks, exams, groups, statistics and
 * observations. The account comes from the "childaccount" intent extra. Its permissions become
 * originalSettings, and the switches are filled from them. While editing, each switch listener
 * writes into editedSettings, and updateFabState compares the two to turn the main button into a
 * save button and slide the undo button out. Saving goes through WilmaClient2, and the result
 * returns in onPermissionsChanged or onError. onCreate must bind every view before
 * loadChildAccount, because loading fills the switches and may disable the edit button.
 */
package com.lorvavo.alrara.ui.activities;

import account.AccountRepository;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.lorvavo.alrara.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.dialog.AppUtils;

import app.base.SignInActivity2;

import app.chat.ThemeUtils;

import app.model2.CacheSettings;
import app.model2.ChildAccount;

import app.storage.ChildAccountDao;

import app.wilma.WilmaClient2;

import copier.CustomerCopier;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ChildControlActivity extends SignInActivity2 implements WilmaClient2.ChildKeysListener {

    /**
     * The account being edited, read from the intent at start. After a successful save it is
     * replaced by the account the server returns.
     */
    ChildAccount childAccount;
    private final String tag = getClass().getSimpleName();

    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView profileImage;

    private FloatingActionButton editFab;
    private FloatingActionButton undoFab;
    private ProgressBar progressBar;
    /**
     * Holds -1 while the undo button is in its resting place. Otherwise it holds the edit button's
     * x position, recorded when the undo button slid out. Only its comparison with -1 is used.
     */
    private float undoFabX = -1;
    /**
     * True between enableEditing and disableSwitches. applySettings and the groups listener read
     * it to decide whether the homeworks and statistics switches may be enabled.
     */
    private boolean editing = false;

    private Switch scheduleSwitch;
    private Switch newsSwitch;
    private Switch groupsSwitch;
    private Switch examsSwitch;
    private Switch statisticsSwitch;
    private Switch homeworksSwitch;
    private Switch observationsSwitch;
    /**
     * Working settings that the switch listeners change. applySettings replaces it with
     * CustomerCopier.copy of the applied settings, and updateFabState compares it with
     * originalSettings using equals.
     */
    private CacheSettings editedSettings;

    private CacheSettings originalSettings;

    private WilmaClient2 serverApi;
    private AccountRepository userSession;

    private View.OnClickListener editClickListener;
    private View.OnClickListener saveClickListener;

    /**
     * Key of the intent extra whose string becomes the profile image's transition name. Sender and
     * receiver must use the same name for the shared-element animation to match.
     */
    public static String transitionNameExtra = "sitrn_dfj";


    /**
     * Ends editing mode. The listeners stay attached, so only the disabled state stops user
     * changes. updateFabState then chooses the edit button or the save button, depending on
     * whether the edits differ from the original.
     */
    private void disableSwitches() {
        editing = false;
        scheduleSwitch.setEnabled(false);
        newsSwitch.setEnabled(false);
        homeworksSwitch.setEnabled(false);
        examsSwitch.setEnabled(false);
        groupsSwitch.setEnabled(false);
        statisticsSwitch.setEnabled(false);
        observationsSwitch.setEnabled(false);
        updateFabState();
    }

    /**
     * Each call attaches a fresh listener to every switch, replacing the earlier one. The
     * listeners write into whichever editedSettings object is current when they fire.
     */
    private void enableEditing() {
        editing = true;
        scheduleSwitch.setEnabled(true);
        newsSwitch.setEnabled(true);
        homeworksSwitch.setEnabled(true);
        examsSwitch.setEnabled(true);
        groupsSwitch.setEnabled(true);
        statisticsSwitch.setEnabled(true);
        observationsSwitch.setEnabled(true);

        scheduleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editedSettings.setSchedule(isChecked);
                updateFabState();
            }
        });

        observationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editedSettings.setObservations(isChecked);
                updateFabState();
            }
        });

        newsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editedSettings.setNews(isChecked);
                updateFabState();
            }
        });

        homeworksSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editedSettings.setHomeworks(isChecked);
                updateFabState();
            }
        });

        examsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editedSettings.setExams(isChecked);
                // Statistics can be changed only while statistics, exams and groups are all on.
                // For example, turning exams off disables the statistics switch but leaves its
                // checked state alone.
                statisticsSwitch.setEnabled(editedSettings.isStatistics() && editedSettings.isExams() && editedSettings.isGroups());
                updateFabState();
            }
        });

        groupsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editedSettings.setGroups(isChecked);
                statisticsSwitch.setEnabled(editedSettings.isStatistics() && editedSettings.isExams() && editedSettings.isGroups());
                // Groups controls homeworks. Turning groups off disables and unchecks homeworks,
                // and that setChecked fires the homeworks listener, which also clears homeworks in
                // editedSettings. Turning groups back on while editing re-checks it.
                homeworksSwitch.setEnabled(editing && editedSettings.isGroups());
                homeworksSwitch.setChecked(editing && editedSettings.isGroups());
                updateFabState();
            }
        });

        statisticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editedSettings.setStatistics(isChecked);
                statisticsSwitch.setChecked(isChecked);
                updateFabState();
            }
        });
        updateFabState();
    }

    /**
     * Slides the undo button back to translationX 0 if it is out. The icon shows edit when not
     * editing and close while editing. The click listener is reattached because showSaveButton had
     * swapped it for the save listener.
     */
    private void showEditButton() {
        if (undoFabX != -1) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(undoFab, "translationX", 0f);
            anim.setDuration(200);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The -1 marker is restored only once the slide back has finished.
                    undoFabX = -1;
                    super.onAnimationEnd(animation);
                }
            });
            anim.start();
        }
        if (!editing) {
            editFab.setImageResource(R.drawable.ic_edit_);
        } else {
            editFab.setImageResource(R.drawable.ic_close);
        }
        editFab.setOnClickListener(editClickListener);
    }

    /**
     * A null permissions object is turned into a JSONException so that both failures share one
     * branch. That branch shows the message for 3.5 seconds and disables the edit button, so
     * unknown permissions cannot be edited.
     */
    private void reloadSettings() {
        try {
            originalSettings = childAccount.getChildPermissions();
            if (originalSettings == null) { // ChildAccount leaves them null when they could not be parsed
                throw new JSONException("The child's permissions could not be read");
            }

            applySettings(originalSettings);
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showSnackbar(findViewById(android.R.id.content), e.getMessage(), 3500);
            editFab.setEnabled(false);
        }
    }

    private void bindSwitches() {
        scheduleSwitch = findViewById(R.id.schedule);
        newsSwitch = findViewById(R.id.news);
        homeworksSwitch = findViewById(R.id.homeworks);
        examsSwitch = findViewById(R.id.exams);
        groupsSwitch = findViewById(R.id.groups);
        statisticsSwitch = findViewById(R.id.statistics);
        observationsSwitch = findViewById(R.id.observations);
    }

    // An image counts as dark when at least 45% of its pixels have a luma below 150
    private static boolean isDark(Bitmap bitmap) {
        double brightness;
        double r = 0.0, g = 0, b = 0;
        boolean isDark = false;
        float alpha = 0.45f;
        int darkPixels = 0;
        // This count is a float, so the comparison with darkPixels below is exact even when the
        // pixel count is not a multiple of 20.
        float darkThreshold = bitmap.getWidth() * bitmap.getHeight() * alpha;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++)
        {
            r = Color.red(pixels[i]);
            g = Color.green(pixels[i]);
            b = Color.blue(pixels[i]);
            brightness = (0.299 * r + 0.0 + 0.587 * g + 0.0 + 0.114 * b + 0.0);
            if (brightness < 150) {
                darkPixels++;
            }
        }
        if (darkPixels >= darkThreshold)
        {
            isDark = true;
        }
        return isDark;
    }

    /**
     * Only a light image switches the expanded title to the dark color. Over a dark image the
     * layout's default title color stays.
     */
    private void applyTitleColor(Bitmap bt) {
        new StringBuilder().append("is dark: ").append(isDark(bt));

        if (!isDark(bt)) {
            collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.blackCalendarColor));
        }
    }

    private void loadChildAccount() {
        Intent intent = getIntent();

        // finish() does not end onCreate, so the return is needed to stop the code below from
        // using a missing account.
        if (intent.getExtras() == null || !intent.getExtras().keySet().contains("childaccount")) {
            finish();
            return;
        }

        childAccount = (ChildAccount) intent.getSerializableExtra("childaccount");
        // The profile image shares its transition with the previous screen under the name passed
        // in the extra.
        getWindow().setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.profileimage));
        String trName = intent.getExtras().getString(transitionNameExtra);
        profileImage.setTransitionName(trName);

        collapsingToolbar.setTitle(childAccount.getChildName() + " " + childAccount.getChildSurname());
        setTitle(childAccount.getChildName() + " " + childAccount.getChildSurname());
        profileImage.setImageBitmap(childAccount.getImageBitmap());
        applyTitleColor(childAccount.getImageBitmap());
        reloadSettings();
    }

    /**
     * Puts the given settings on the switches. Statistics shows as checked only when statistics,
     * exams and groups are all true. The switches are enabled only while editing.
     */
    private void applySettings(CacheSettings settings) {
        scheduleSwitch.setChecked(settings.isSchedule());
        newsSwitch.setChecked(settings.isNews());
        homeworksSwitch.setChecked(settings.isHomeworks());
        examsSwitch.setChecked(settings.isExams());
        groupsSwitch.setChecked(settings.isGroups());
        statisticsSwitch.setChecked(settings.isStatistics() && settings.isExams() && settings.isGroups());
        statisticsSwitch.setEnabled(editing && settings.isStatistics() && settings.isExams() && settings.isGroups());
        homeworksSwitch.setEnabled(editing && settings.isGroups());
        // This replaces the value set from isHomeworks above, so homeworks shows the groups state.
        homeworksSwitch.setChecked(settings.isGroups());
        observationsSwitch.setChecked(settings.isObservations());
        // Assigned last, so any writes from listeners fired by the setChecked calls above go into
        // the old editedSettings and are discarded. This leaves the working copy equal to the
        // applied settings.
        editedSettings = CustomerCopier.copy(settings);
    }

    /**
     * Slides the undo button left of the edit button by the button's width plus 17 px. For
     * example, a width of 168 gives translationX -185. The -1 check stops a second slide while the
     * button is already out.
     */
    private void showSaveButton() {
        if (undoFabX == -1) {
            undoFabX = editFab.getX();
            ObjectAnimator anim = ObjectAnimator.ofFloat(undoFab, "translationX", -(editFab.getWidth() + 17f));
            anim.setDuration(200);
            anim.start();
        }
        editFab.setImageResource(R.drawable.ic_save);
        editFab.setOnClickListener(saveClickListener);
    }

    /**
     * The main button depends only on whether the edits differ from the original, so toggling a
     * switch back to its first value brings back the edit button. This needs originalSettings to
     * be non-null.
     */
    private void updateFabState() {
        if (originalSettings.equals(editedSettings)) {
            showEditButton();
        } else {
            showSaveButton();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSession = AccountRepository.getInstance(this);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_child_control);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        serverApi = WilmaClient2.getInstance(ChildControlActivity.this);

        editFab = findViewById(R.id.fab);
        undoFab = findViewById(R.id.fabUndo);
        progressBar = findViewById(R.id.progressBar6);

        // Toggles editing mode. showEditButton reattaches this listener whenever the edits match
        // the original.
        editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new StringBuilder().append("Editing status changed to: ").append(editing);
                if (editing) {
                    disableSwitches();
                } else {
                    enableEditing();
                }
            }
        };

        saveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edits are written into childAccount before sending. The UI is then locked
                // and the progress bar shown until onPermissionsChanged or onError answers.
                editedSettings.setDbVersion(1);
                childAccount.setChildPermissions(editedSettings);

                disableSwitches();
                editFab.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                serverApi.saveChildPermissions(ChildControlActivity.this, userSession.getCurrentAccount(), childAccount);
                showEditButton();
            }
        };

        editFab.setOnClickListener(editClickListener);

        // Reapplying the original settings also resets editedSettings, so the following
        // showEditButton leaves the button matching the unchanged state.
        undoFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySettings(originalSettings);
                showEditButton();
            }
        });

        // These views must be found before loadChildAccount, which sets the title and image and
        // fills the switches.
        collapsingToolbar = findViewById(R.id.toolbar_layout);

        profileImage = findViewById(R.id.profileimage);
        bindSwitches();
        loadChildAccount();
    }

    /**
     * The other ChildKeysListener callbacks have no effect on this screen.
     */
    @Override
    public void onChildAccount(ChildAccount childAccount, int status) {
    }

    @Override
    public void onChildAccountCreated(ChildAccount childAccount, String key, int status) {
    }

    /**
     * On a failed save the screen goes back into editing with the save button shown, so the same
     * edits can be sent again.
     */
    @Override
    public void onError(HashMap<String, String> data, int status) {
        AppUtils.showSnackbar(findViewById(R.id.root), getString(R.string.wilma_edison_error_server), 2500);
        progressBar.setVisibility(View.INVISIBLE);
        editFab.setEnabled(true);
        showSaveButton();
        enableEditing();
    }

    @Override
    public void onChildAccountsLoaded(List<ChildAccount> childAccounts, int status) {
    }

    /**
     * On success the local copy of the account is replaced. The screen then reloads from the
     * server's account and sets RESULT_OK so the calling screen knows something changed.
     */
    @Override
    public void onPermissionsChanged(ChildAccount childAccount, int status) {
        editing = false;
        final ChildAccountDao childAccountDao = new ChildAccountDao(ChildControlActivity.this);
        childAccountDao.replaceAccount(childAccount, userSession.getCurrentAccount());
        new StringBuilder().append("chAcc: ").append(new Gson().toJson(this.childAccount));
        AppUtils.showSnackbar(findViewById(R.id.root), getString(R.string.wilma_permissions_changed), 2500);
        progressBar.setVisibility(View.INVISIBLE);
        editFab.setEnabled(true);
        disableSwitches();
        showEditButton();
        // Must come before reloadSettings, which reads permissions from this field.
        this.childAccount = childAccount;
        reloadSettings();
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void onChildForwarded(int status) {
    }
}

/*
 * Lets the user set up an exams home-screen widget: which exam lists it shows, its text,
 * background and item colours, background transparency, and which account or child it follows.
 * onCreate wires every control. Picker callbacks update the shared fields (backgroundColor,
 * itemColor, textColorSet, role) and the live preview, and the floating button reads those fields
 * to save. Saving stores a JSON config through WidgetConfigDao under the widget id from the
 * launching intent, pushes a first RemoteViews, returns RESULT_OK and broadcasts an update to
 * ExamsWidget. The result is set to cancelled up front, so leaving the screen any other way does
 * not confirm the widget.
 */
package com.lorvavo.alrara.ui.wilma.widgets.exams;

import account.AccountRepository;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import app.wilma.adapters.RoleAdapter;

import com.lorvavo.alrara.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import app.chat.WilmaFormUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.base.SignInActivity2;

import app.model2.ChildProfile;
import app.model2.Role;

import org.json.JSONException;

import app.messages2.AccountSelectSheet;

import app.dialog.AppUtils;

import actions.NewsAction;

import json.JsonArray;
import json.JsonObjectWrapper;

import app.widget.ExamsWidgetFactory;

import app.storage.WidgetConfigDao;

public class ExamsWidgetConfiguration extends SignInActivity2 {
    private TextView thisWeekExams;
    private View widgetLayout;
    private Button changeTextColorButton;
    private Button changeBackgroundButton;
    private SeekBar transparencyBar;
    /**
     * Preview background colour including alpha; the transparency bar rewrites only its alpha
     * byte, while the background picker replaces its RGB and then reapplies the bar's alpha.
     */
    private int backgroundColor = -1;
    /**
     * Colour of the preview exam card; Color.TRANSPARENT counts as not chosen, so the picker
     * starts from the theme primary and saving leaves out the itembg key.
     */
    private int itemColor = Color.TRANSPARENT;
    private ImageView backgroundImage;
    /**
     * Id of the widget being configured, read from the launching intent; it stays 0, which equals
     * INVALID_APPWIDGET_ID, when the intent has no extras, and that makes onCreate finish.
     */
    private int widgetId;
    /**
     * Set once the user picks a text colour by hand; after that, background changes no longer
     * replace the heading colour with a contrast colour.
     */
    private boolean textColorSet = false;
    private Button itemColorButton;
    private AccountRepository store;
    private ImageButton changeAccountButton;
    private CheckBox futureCheckBox;
    private CheckBox pastCheckBox;
    private CheckBox gradeCheckBox;
    /**
     * Selected account and child; the header card, the account picker and the saved config all
     * read this one object.
     */
    private NewsAction role;

    /**
     * Picks black or white text for a background by its weighted brightness, ignoring alpha, so
     * fully transparent black still gives white. Red 0xFFFF0000 gives 299*255/1000 = 76.2, below
     * 128, so white; yellow 0xFFFFFF00 gives (299+587)*255/1000 = 225.9, so black.
     */
    public static int contrastColor(int colorVal) {
        int r = Color.red(colorVal);
        int g = Color.green(colorVal);
        int b = Color.blue(colorVal);
        int d = 0;

        // Counting the perceptive luminance - human eye favors green color...
        double a = (double) (299 * r + 587 * g + 114 * b) / 1000;

        if (a >= 128) {
            d = Color.BLACK;
        } else {
            d = Color.WHITE;
        }

        return d;
    }

    /**
     * Opens the account sheet on the current role's account; picking a role updates the shared
     * role and redraws the header, and after an edit the open sheet is rebuilt in place rather
     * than reopened.
     */
    private void showAccountPicker() {
        final AccountSelectSheet sheet = new AccountSelectSheet();
        final ExamsWidgetConfiguration instance = this;
        final RoleAdapter.RoleListener listener = new RoleAdapter.RoleListener() {
            @Override
            public void onRoleClick(int position, Role role) {
                sheet.getDialog().dismiss();
                ExamsWidgetConfiguration.this.role.setRole(role);
                showRoleInfo(ExamsWidgetConfiguration.this.role);
            }

            @Override
            public void onRoleEdited(int position, Role role, String oldUrl, String newUrl) {

                // After an edit, the account is looked up again by the role's id, its type and the
                // URL it had before the edit.
                ExamsWidgetConfiguration.this.role.setAccount(store.findAccount(role.getPrimusId(), role.getType(), oldUrl));

                // An invalid account whose profile type is not 7 closes the sheet and refreshes
                // the header; every other case rebuilds the open sheet around the looked-up
                // account, passing this same listener so later clicks and edits come back here.
                if (!ExamsWidgetConfiguration.this.store.isValid(ExamsWidgetConfiguration.this.role.getAccount()) && ExamsWidgetConfiguration.this.store.getProfileFor(ExamsWidgetConfiguration.this.role.getAccount()).getType() != 7) {
                    sheet.getDialog().dismiss();
                    ExamsWidgetConfiguration.this.showRoleInfo(ExamsWidgetConfiguration.this.role);
                } else {
                    AccountSelectSheet accountSelectSheet = sheet;
                    accountSelectSheet.initSingleAccount(instance, this, ExamsWidgetConfiguration.this.role.getAccount(), true, false, false);
                    accountSelectSheet.setupViews(null);
                }
            }

            @Override
            public void onRoleListRefreshed() {

            }

            @Override
            public void onRoleDetailsRequested() {

            }

            @Override
            public void onRoleSelectionCleared() {

            }
        };
        // This activity is the sheet's host, and the listener above receives its role clicks and
        // edits.
        sheet.initSingleAccount(instance, listener, role.getAccount(), true, false, false);
        sheet.show(getSupportFragmentManager(), sheet.getTag());
    }

    /**
     * Paints the preview card in the theme's primary colour and gives its texts and icons the
     * matching black or white from contrastColor.
     */
    private void applyThemeColors() {
        View rootCardView = findViewById(R.id.sch_rootCard);
        int primary = app.chat.ColorUtils.resolveAttrColor(this, R.attr.colorPrimary);
        rootCardView.setBackgroundColor(primary);
        int contrast = contrastColor(primary);

        TextView eventInfo = findViewById(R.id.eventInfo);
        TextView examCourseName = findViewById(R.id.examCourseName);
        TextView courseExams = findViewById(R.id.courseExams);
        TextView homeworkCount = findViewById(R.id.homeworkCount);
        TextView maxPeople = findViewById(R.id.maxPeople);
        TextView examInfo = findViewById(R.id.examInfo);

        ImageView courseExamsIcon = findViewById(R.id.courseExamsIcon);
        ImageView examDateIcon = findViewById(R.id.examDateIcon);
        ImageView examTeachersIcon = findViewById(R.id.examTeachersIcon);

        courseExamsIcon.setImageTintList(ColorStateList.valueOf(contrast));
        examDateIcon.setImageTintList(ColorStateList.valueOf(contrast));
        examTeachersIcon.setImageTintList(ColorStateList.valueOf(contrast));

        eventInfo.setTextColor(contrast);
        examCourseName.setTextColor(contrast);
        courseExams.setTextColor(contrast);
        homeworkCount.setTextColor(contrast);
        maxPeople.setTextColor(contrast);
        examInfo.setTextColor(contrast);

        // The date line of the preview shows today as day.month.four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        homeworkCount.setText(dateFormat.format(new Date()));
    }

    /**
     * Recolours the preview exam card with a colour the user picked, sets its texts and icons to
     * that colour's contrast colour and refreshes the date line.
     */
    private void applyColor(int color) {
        View rootCardView = findViewById(R.id.sch_rootCard);
        rootCardView.setBackgroundColor(color);
        int contrast = contrastColor(color);

        TextView eventInfo = findViewById(R.id.eventInfo);
        TextView examCourseName = findViewById(R.id.examCourseName);
        TextView courseExams = findViewById(R.id.courseExams);
        TextView homeworkCount = findViewById(R.id.homeworkCount);
        TextView maxPeople = findViewById(R.id.maxPeople);
        TextView examInfo = findViewById(R.id.examInfo);

        ImageView courseExamsIcon = findViewById(R.id.courseExamsIcon);
        ImageView examDateIcon = findViewById(R.id.examDateIcon);
        ImageView examTeachersIcon = findViewById(R.id.examTeachersIcon);

        courseExamsIcon.setImageTintList(ColorStateList.valueOf(contrast));
        examDateIcon.setImageTintList(ColorStateList.valueOf(contrast));
        examTeachersIcon.setImageTintList(ColorStateList.valueOf(contrast));

        eventInfo.setTextColor(contrast);
        examCourseName.setTextColor(contrast);
        courseExams.setTextColor(contrast);
        homeworkCount.setTextColor(contrast);
        maxPeople.setTextColor(contrast);
        examInfo.setTextColor(contrast);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        homeworkCount.setText(dateFormat.format(new Date()));
    }

    /**
     * Fills the header card with the role's child name, person type label, school and picture; the
     * school comes from the selected Role when there is one, otherwise from the account's stored
     * "school" string.
     */
    private void showRoleInfo(NewsAction role) {
        TextView roleName = findViewById(R.id.roleName);
        TextView roleType = findViewById(R.id.roleType);
        TextView roleSchool = findViewById(R.id.roleSchool);
        CircleImageView roleProfileImage = findViewById(R.id.roleProfileImage);
        ChildProfile child = role.getProfile(store);
        roleName.setText(child.getName());
        roleType.setText(WilmaFormUtils.getPersonTypeName(ExamsWidgetConfiguration.this, child.getType()));
        roleSchool.setText(role.getRole() != null ? role.getRole().getSchool() : store.getUserString(role.getAccount(), "school"));
        roleProfileImage.setImageBitmap(child.getImage());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exams_widget_configuration);

        Toolbar pbar = findViewById(R.id.toolbar);
        setSupportActionBar(pbar);
        pbar.setNavigationIcon(R.drawable.ic_close);
        pbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // The result starts as cancelled, so closing through back, the close icon or an early
        // finish leaves the widget unconfirmed; only the save button replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        store = AccountRepository.getInstance(this);

        // A valid current account starts with its current child; otherwise only the account is
        // used.
        if (store.isCurrentAccountValid()) {
            role = new NewsAction(store.getCurrentAccount(), store.getCurrentChild());
        } else {
            role = new NewsAction(store.getCurrentAccount());
        }
        // With no accounts, or a type-7 profile whose account is invalid, the user is told to
        // finish setup and the screen closes.
        if (!store.hasAccounts() || role == null || (store.getProfileFor(role.getAccount()).getType() == 7 && !store.isValid(role.getAccount()))) {
            Toast.makeText(this, getString(R.string.complete_initial_setup), Toast.LENGTH_SHORT).show();
            finish();
        }

        // The item colour starts as the theme primary, the same colour applyThemeColors paints on
        // the preview card.
        itemColor = app.chat.ColorUtils.resolveAttrColor(this, R.attr.colorPrimary);
        backgroundImage = findViewById(R.id.background);
        thisWeekExams = findViewById(R.id.thisweek_exams);
        // Preview heading filled with sample values: a count of 1 and the this-week label.
        thisWeekExams.setText(getString(R.string.wilma_exams_week, "1", "", getString(R.string.this_week)));
        widgetLayout = findViewById(R.id.widgetlayout);
        changeTextColorButton = findViewById(R.id.changetextcolor);
        changeBackgroundButton = findViewById(R.id.changebackground);
        transparencyBar = findViewById(R.id.transparencyBar);
        itemColorButton = findViewById(R.id.itemcolor);
        // The bar spans the full alpha range, and starting at 255 means alpha 0, so the preview
        // background begins fully transparent.
        transparencyBar.setMax(255);
        transparencyBar.setProgress(255);
        backgroundColor = Color.parseColor("#00000000");
        changeAccountButton = findViewById(R.id.changeAccount);
        futureCheckBox = findViewById(R.id.future);
        pastCheckBox = findViewById(R.id.past);
        gradeCheckBox = findViewById(R.id.grade);
        applyThemeColors();
        itemColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int r = Color.red(itemColor);
                int g = Color.green(itemColor);
                int b = Color.blue(itemColor);

                // A transparent item colour gives the picker no useful RGB, so it starts from the
                // theme primary instead.
                if (itemColor == Color.TRANSPARENT) {
                    int color = app.chat.ColorUtils.resolveAttrColor(ExamsWidgetConfiguration.this, R.attr.colorPrimary);
                    r = Color.red(color);
                    g = Color.green(color);
                    b = Color.blue(color);
                }
                // The picker takes only red, green and blue, so any alpha in the start colour is
                // dropped.
                final ColorPicker picker = new ColorPicker(ExamsWidgetConfiguration.this, r, g, b);
                picker.setCallback(new ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int i) {
                        picker.dismiss();
                        itemColor = i;
                        applyColor(i);
                    }
                });

                picker.show();
            }
        });
        changeTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts from the heading's current colour, which may be a contrast
                // colour set by the bar or the background picker.
                int r = Color.red(thisWeekExams.getCurrentTextColor());
                int g = Color.green(thisWeekExams.getCurrentTextColor());
                int b = Color.blue(thisWeekExams.getCurrentTextColor());
                final ColorPicker picker = new ColorPicker(ExamsWidgetConfiguration.this, r, g, b);
                picker.setCallback(new ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int i) {
                        picker.dismiss();
                        thisWeekExams.setTextColor(i);
                        textColorSet = true;
                    }
                });

                picker.show();
            }
        });
        // From here, backgroundColor is transparent black; the bar and the background picker
        // change only its alpha or its RGB.
        backgroundColor = Color.TRANSPARENT;
        transparencyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The bar is inverted: full progress means a fully transparent background
                int prog = 255 - i;
                new StringBuilder().append("Prog: ").append(prog);
                // Only the alpha byte changes, so a picked colour keeps its RGB: progress 200 on
                // red 0xFFFF0000 gives alpha 55, that is 0x37FF0000.
                backgroundColor = ColorUtils.setAlphaComponent(backgroundColor, prog);
                widgetLayout.setBackgroundColor(backgroundColor);
                // Until the user picks a text colour, the heading follows the contrast colour of
                // the new background.
                if (!textColorSet) {
                    thisWeekExams.setTextColor(contrastColor(backgroundColor));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The header shows the role chosen above before any account pick.
        showRoleInfo(role);

        changeBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only RGB goes to the picker; the alpha lives in the transparency bar.
                int r = Color.red(backgroundColor);
                int g = Color.green(backgroundColor);
                int b = Color.blue(backgroundColor);
                final ColorPicker picker = new ColorPicker(ExamsWidgetConfiguration.this, r, g, b);
                picker.setCallback(new ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int i) {
                        picker.dismiss();
                        backgroundColor = i;
                        // The picked colour gets its alpha from the bar, so picking a colour never
                        // undoes the chosen transparency: progress 0 keeps it opaque at alpha 255.
                        int prog = 255 - transparencyBar.getProgress();
                        backgroundColor = ColorUtils.setAlphaComponent(backgroundColor, prog);
                        widgetLayout.setBackgroundColor(backgroundColor);
                        if (!textColorSet) {
                            thisWeekExams.setTextColor(contrastColor(backgroundColor));
                        }


                    }
                });

                picker.show();
            }
        });

        FloatingActionButton btn = findViewById(R.id.fab);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Each ticked checkbox adds its mode; with none ticked, a snackbar is shown
                    // and the screen stays open.
                    JsonArray modes = new JsonArray();

                    if (futureCheckBox.isChecked()) {
                        modes.put(ExamsWidgetFactory.upcomingMode);
                    }
                    if (pastCheckBox.isChecked()) {
                        modes.put(ExamsWidgetFactory.pastMode);
                    }
                    if (gradeCheckBox.isChecked()) {
                        modes.put(ExamsWidgetFactory.gradedMode);
                    }

                    if (modes.length() < 1) {
                        AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_exams_widget_modes_error), 3500);
                        return;
                    }

                    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ExamsWidgetConfiguration.this);
                    // Read once so the JSON and the RemoteViews get the same value.
                    int bgcolor = backgroundColor;
                    RemoteViews views = new RemoteViews(getPackageName(), R.layout.exams_widget);
                    JsonObjectWrapper objectWrapper = new JsonObjectWrapper();
                    // The mask drops alpha, so six hex digits are written: 0xFF336699 becomes
                    // "#336699".
                    objectWrapper.put("textcolor", String.format("#%06X", (0xFFFFFF & thisWeekExams.getCurrentTextColor())));
                    // Not masked and padded to eight hex digits, so the alpha byte is always
                    // printed: 0x80FF0000 gives "#80FF0000" and 0x00FF0000 gives "#00FF0000".
                    objectWrapper.put("bgcolor", bgcolor == Color.TRANSPARENT ? "#00000000" : String.format("#%08X", bgcolor));
                    // itembg is written only when an item colour is set.
                    if (itemColor != Color.TRANSPARENT) {
                        objectWrapper.put("itembg", String.format("#%06X", (0xFFFFFF & itemColor)));
                    }

                    objectWrapper.put("modes", modes);

                    WidgetConfigDao widgetConfigDao = new WidgetConfigDao(ExamsWidgetConfiguration.this);
                    // The config is stored as a JSON string under this widget id, together with
                    // the selected account and child profile.
                    widgetConfigDao.updateWidget(objectWrapper.toString(), widgetId, role.getAccount(), role.getProfile(store));
                    // The widget gets its background and text colour at once, before the update
                    // broadcast below.
                    views.setInt(R.id.widgetbg, "setBackgroundColor", bgcolor);
                    views.setTextColor(R.id.left_hours, thisWeekExams.getCurrentTextColor());
                    appWidgetManager.updateAppWidget(widgetId, views);
                    // Returning the widget id with RESULT_OK tells the host that configuration
                    // finished, so the widget is kept.
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    setResult(RESULT_OK, resultValue);
                    finish();
                    // finish only closes the activity after this handler returns, so the broadcast
                    // still goes out; it asks ExamsWidget to update just this widget id.
                    Intent intent = new Intent(ExamsWidgetConfiguration.this, ExamsWidget.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = new int[]{widgetId};
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_widget_error, e.getMessage()), 3500);
                }
            }
        });

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Missing extras leave widgetId at 0, which equals INVALID_APPWIDGET_ID, so the check
        // below closes the screen.
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // The change button and the header card below both open the same account picker.
        changeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountPicker();
            }
        });

        findViewById(R.id.rootCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountPicker();
            }
        });

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());

        // From Android M on, the wallpaper behind the preview waits for a runtime grant of
        // READ_EXTERNAL_STORAGE, handled in onRequestPermissionsResult under request code 557.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 557);
        } else {
            // The wallpaper fills the preview background, cropped to fit.
            backgroundImage.setImageDrawable(wallpaperManager.getDrawable());
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, because request 557 asks for one permission; a denial
        // leaves the preview without the wallpaper.
        if (requestCode == 557 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            backgroundImage.setImageDrawable(wallpaperManager.getDrawable());
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

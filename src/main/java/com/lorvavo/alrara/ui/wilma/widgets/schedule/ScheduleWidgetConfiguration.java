/*
 * Lets the user style a new schedule widget and choose whose schedule it shows, then saves that
 * setup and hands the widget back to the home screen. onCreate sets the result to canceled, builds
 * the starting account from the repository and wires the color pickers, the transparency bar and
 * the account picker to a live preview. Those handlers share the fields backgroundColor, itemColor
 * and textColorChanged, which the save button reads when it writes the JSON config through
 * WidgetConfigDao. After saving, the button pushes RemoteViews, returns RESULT_OK with the widget
 * id, finishes and broadcasts an update to ScheduleWidget.
 */
package com.lorvavo.alrara.ui.wilma.widgets.schedule;

import account.AccountRepository;

import app.wilma.adapters.RoleAdapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.base.SignInActivity2;

import com.lorvavo.alrara.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.hdodenhof.circleimageview.CircleImageView;

import app.dialog.AppUtils;

import json.JsonObjectWrapper;

import app.model2.ChildProfile;
import app.model2.Role;

import org.json.JSONException;

import actions.NewsAction;

import app.messages2.AccountSelectSheet;

import app.storage.WidgetConfigDao;

import app.chat.ColorUtils;
import app.chat.WilmaFormUtils;

/**
 * The configuration screen for the {@link ScheduleWidget ScheduleWidget} AppWidget.
 */
public class ScheduleWidgetConfiguration extends SignInActivity2 {

    /**
     * Read from the launching intent near the end of onCreate; it stays 0 when there are no
     * extras, which equals INVALID_APPWIDGET_ID, so the screen then finishes.
     */
    private int appWidgetId;
    private TextView leftHours;
    private Button itemColorButton, changeTextColorButton, changeBackgroundButton;
    private SeekBar transparencyBar;
    private View widgetLayout;
    /**
     * Both values are replaced in onCreate before any handler can run, so these initial whites are
     * never what gets saved.
     */
    private int backgroundColor = Color.WHITE, itemColor = Color.WHITE;
    private AccountRepository dataManager;
    private NewsAction account;
    /**
     * Set once the user picks a text color by hand; from then on, background changes stop choosing
     * a contrasting text color for the preview.
     */
    private boolean textColorChanged;
    private ImageButton changeAccountButton;
    private ImageView backgroundImage;

    /**
     * The weighted sum and the division are done in int arithmetic, so the result is truncated
     * before it becomes a double and alpha is ignored; pure red gives 255*299/1000 = 76, below
     * 128, so white text is returned, while pure yellow gives (76245+149685)/1000 = 225, so black.
     */
    public static int contrastingTextColor(int backgroundColor) {
        double luminance = (Color.red(backgroundColor) * 299 + Color.green(backgroundColor) * 587 + Color.blue(backgroundColor) * 114) / 1000;
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Colors the account card in the preview and switches its four text views to black or white by
     * the card color's brightness.
     */
    private void applyCardColor(int color) {
        findViewById(R.id.sch_rootCard).setBackgroundColor(color);
        int textColor = contrastingTextColor(color);
        TextView serverName = findViewById(R.id.serverName);
        TextView serverStatus = findViewById(R.id.serverStatus);
        TextView time = findViewById(R.id.time);
        TextView serverUrl = findViewById(R.id.serverUrl);
        serverName.setTextColor(textColor);
        serverStatus.setTextColor(textColor);
        time.setTextColor(textColor);
        serverUrl.setTextColor(textColor);
    }

    /**
     * Fills the account card from the given action's profile, so it must run after account is set
     * and dataManager is loaded.
     */
    private void showRole(NewsAction account) {
        TextView roleName = findViewById(R.id.roleName);
        TextView roleType = findViewById(R.id.roleType);
        TextView roleSchool = findViewById(R.id.roleSchool);
        CircleImageView roleProfileImage = findViewById(R.id.roleProfileImage);

        ChildProfile profile = account.getProfile(dataManager);

        roleName.setText(profile.getName());
        roleType.setText(WilmaFormUtils.getPersonTypeName(this, profile.getType()));

        // With no role picked, the school comes from the value stored under the "school" key for
        // the account.
        if (account.getRole() != null) {
            roleSchool.setText(account.getRole().getSchool());
        } else {
            roleSchool.setText(dataManager.getUserString(account.getAccount(), "school"));
        }

        roleProfileImage.setImageBitmap(profile.getImage());
    }

    /**
     * Opens the single-account sheet on the current account; the listener changes the shared
     * account field, so whatever is picked here is what the save button stores.
     */
    private void showAccountPicker() {
        AccountSelectSheet md = new AccountSelectSheet();
        md.initSingleAccount(ScheduleWidgetConfiguration.this, new RoleAdapter.RoleListener() {
            @Override
            public void onRoleSelectionCleared() {

            }

            @Override
            public void onRoleDetailsRequested() {

            }

            @Override
            public void onRoleClick(int i, Role role) {
                md.getDialog().dismiss();
                // The role is stored before showRole runs, so the card shows the new role's
                // school.
                account.setRole(role);
                showRole(account);
            }

            @Override
            public void onRoleEdited(int i, Role role, String server, String email) {
                // An edit can move to another account, looked up by the role's primus id, type and
                // server.
                account.setAccount(dataManager.findAccount(role.getPrimusId(), role.getType(), server));
                // When this test passes the sheet is rebuilt in place for the new account so a
                // role can be picked from it; otherwise the sheet closes and the card shows the
                // account as it is.
                if (dataManager.isValid(account.getAccount()) || dataManager.getProfileFor(account.getAccount()).getType() == 7) {
                    md.initSingleAccount(ScheduleWidgetConfiguration.this, this, account.getAccount(), true, false, false);
                    md.setupViews(null);
                } else {
                    md.getDialog().dismiss();
                    showRole(account);
                }
            }

            @Override
            public void onRoleListRefreshed() {

            }
        }, account.getAccount(), true, false, false);
        md.show(getSupportFragmentManager(), md.getTag());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_widget_configuration);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
        dataManager = AccountRepository.getInstance(this);
        // A child is attached only when the current account is valid; otherwise the action holds
        // just the account.
        account = dataManager.isCurrentAccountValid() ? new NewsAction(dataManager.getCurrentAccount(), dataManager.getCurrentChild()) : new NewsAction(dataManager.getCurrentAccount());

        // Stops setup when there are no accounts, no action, or a profile of type 7 whose account
        // is not valid; finish() does not return early, so the rest of onCreate still runs.
        if (!dataManager.hasAccounts() || account == null || (dataManager.getProfileFor(account.getAccount()).getType() == 7 && !dataManager.isValid(account.getAccount()))) {
            Toast.makeText(this, getString(R.string.complete_initial_setup), Toast.LENGTH_SHORT).show();
            finish();
        }
        // Starts transparent instead of the field's white; the save step always writes an itembg.
        itemColor = Color.TRANSPARENT;
        backgroundImage = findViewById(R.id.background);
        leftHours = (TextView) findViewById(R.id.left_hours);
        leftHours.setText(getString(R.string.wilma_left_hours, "1", "", getString(R.string.wilma_today)));
        widgetLayout = findViewById(R.id.widgetlayout);
        changeTextColorButton = (Button) findViewById(R.id.changetextcolor);
        changeBackgroundButton = (Button) findViewById(R.id.changebackground);
        transparencyBar = (SeekBar) findViewById(R.id.transparencyBar);
        itemColorButton = findViewById(R.id.itemcolor);
        // Progress runs from 0 to 255 and starts at 255; the listener turns it into alpha as 255
        // minus progress, so the widget starts fully transparent.
        transparencyBar.setMax(255);
        transparencyBar.setProgress(255);
        backgroundColor = Color.parseColor("#00000000");
        changeAccountButton = findViewById(R.id.changeAccount);

        itemColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int red = Color.red(itemColor), green = Color.green(itemColor), blue = Color.blue(itemColor);

                // When the item color is opaque white, the picker starts from the theme's
                // colorPrimaryDark instead; the transparent starting value has red, green and blue
                // of 0, so the picker then starts from black.
                if (itemColor == Color.WHITE) {
                    int color = ColorUtils.resolveAttrColor(ScheduleWidgetConfiguration.this, R.attr.colorPrimaryDark);
                    red = Color.red(color);
                    green = Color.green(color);
                    blue = Color.blue(color);

                }

                final com.pes.androidmaterialcolorpickerdialog.ColorPicker colorPickerDialog = new com.pes.androidmaterialcolorpickerdialog.ColorPicker(ScheduleWidgetConfiguration.this, red, green, blue);
                colorPickerDialog.setCallback(new com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int color) {
                        // the selected color

                        colorPickerDialog.dismiss();

                        // Only this field reaches the saved "itembg"; applyCardColor changes just
                        // the preview.
                        itemColor = color;
                        applyCardColor(color);
                    }
                });
                colorPickerDialog.show();
            }
        });

        changeTextColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the preview's current text color, which may have been set
                // automatically from the background.
                int red = Color.red(leftHours.getCurrentTextColor()), green = Color.green(leftHours.getCurrentTextColor()), blue = Color.blue(leftHours.getCurrentTextColor());

                final com.pes.androidmaterialcolorpickerdialog.ColorPicker colorPickerDialog = new com.pes.androidmaterialcolorpickerdialog.ColorPicker(ScheduleWidgetConfiguration.this, red, green, blue);
                colorPickerDialog.setCallback(new com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int color) {
                        // the selected color

                        colorPickerDialog.dismiss();

                        leftHours.setTextColor(color);
                        // Marks the text color as the user's own so later background changes leave
                        // it alone.
                        textColorChanged = true;
                    }
                });
                colorPickerDialog.show();
            }
        });

        backgroundColor = Color.TRANSPARENT;

        transparencyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: dragging to progress 200 gives alpha 55, so the transparent black start
                // becomes 0x37000000, and contrastingTextColor, which ignores alpha, makes the
                // text white.
                int value = 255 - progress;
                new StringBuilder().append("Prog: ").append(value);
                // Only the alpha is replaced, so a color chosen with the background button keeps
                // its red, green and blue while the bar moves.
                backgroundColor = androidx.core.graphics.ColorUtils.setAlphaComponent(backgroundColor, value);
                widgetLayout.setBackgroundColor(backgroundColor);
                if (!textColorChanged) {
                    leftHours.setTextColor(contrastingTextColor(backgroundColor));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        showRole(account);

        changeBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int red = Color.red(backgroundColor), green = Color.green(backgroundColor), blue = Color.blue(backgroundColor);

                final com.pes.androidmaterialcolorpickerdialog.ColorPicker colorPickerDialog = new com.pes.androidmaterialcolorpickerdialog.ColorPicker(ScheduleWidgetConfiguration.this, red, green, blue);
                colorPickerDialog.setCallback(new com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback() {
                    @Override
                    public void onColorChosen(int color) {
                        colorPickerDialog.dismiss();

                        backgroundColor = color;

                        // The picked color's alpha is replaced by the bar's current value, so the
                        // bar's transparency survives a new color.
                        int value = 255 - transparencyBar.getProgress();
                        backgroundColor = androidx.core.graphics.ColorUtils.setAlphaComponent(backgroundColor, value);

                        widgetLayout.setBackgroundColor(backgroundColor);
                        if (!textColorChanged) {
                            leftHours.setTextColor(contrastingTextColor(backgroundColor));
                        }
                    }
                });
                colorPickerDialog.show();
            }
        });


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = ScheduleWidgetConfiguration.this;

                // JsonObjectWrapper.put is what can throw JSONException; if it does, nothing is
                // saved and the screen stays open.
                try {

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.schedule_widget);

                    JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper();
                    // Text color is saved without alpha as six hex digits, so opaque white becomes
                    // "#FFFFFF".
                    jsonObjectWrapper.put("textcolor", String.format("#%06X", (0xFFFFFF & leftHours.getCurrentTextColor())));
                    // The background keeps its alpha, padded to eight hex digits, so white at
                    // alpha 200 is saved as "#C8FFFFFF" and black at alpha 5 as "#05000000". A
                    // fully transparent color is written as "#00000000".
                    jsonObjectWrapper.put("bgcolor", (backgroundColor == Color.TRANSPARENT ? "#00000000" : String.format("#%08X", (0xFFFFFFFF & backgroundColor))));
                    // Item background is saved without its alpha, white included.
                    jsonObjectWrapper.put("itembg", String.format("#%06X", (0xFFFFFF & itemColor)));


                    WidgetConfigDao daoManager = new WidgetConfigDao(ScheduleWidgetConfiguration.this);
                    // The config is stored under this widget id and the selected account and
                    // profile before anything is pushed to the widget.
                    daoManager.updateWidget(jsonObjectWrapper.toString(), appWidgetId, account.getAccount(), account.getProfile(dataManager));

                    // The immediate RemoteViews update sets only the background and the hours text
                    // color on the widget.
                    views.setInt(R.id.widgetbg, "setBackgroundColor", backgroundColor);
                    views.setTextColor(R.id.left_hours, leftHours.getCurrentTextColor());
                    // Instruct the widget manager to update the widget
                    appWidgetManager.updateAppWidget(appWidgetId, views);

                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // RESULT_OK with the widget id tells the host to keep the widget; without it
                    // the earlier RESULT_CANCELED makes the host drop the placement.
                    setResult(RESULT_OK, resultValue);
                    // finish() only schedules the close, so the broadcast below is still sent.
                    finish();

                    Intent intent = new Intent(ScheduleWidgetConfiguration.this, ScheduleWidget.class);
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    int[] ids = {appWidgetId};
                    // The update broadcast is aimed at ScheduleWidget with just this id, so only
                    // this widget is refreshed.
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

                    sendBroadcast(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On failure the error message is shown in a snackbar and the result stays
                    // canceled.
                    AppUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.wilma_widget_error, e.getMessage()), 3500);
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The host puts the id of the widget being placed in this extra; a missing extra falls
            // back to INVALID_APPWIDGET_ID.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        new StringBuilder().append("Widget id: ").append(appWidgetId);

        // Without a valid id there is nothing to configure, so the screen closes.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        changeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountPicker();
            }
        });

        // Tapping the whole account card opens the same picker as the change-account button.
        findViewById(R.id.rootCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountPicker();
            }
        });


        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());

        // Reading the wallpaper needs READ_EXTERNAL_STORAGE from Android M onward; without it the
        // permission is requested with code 557 and the preview is left without a wallpaper for
        // now.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // The wallpaper preview is shown once the permission is granted
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 557);
        } else {
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            backgroundImage.setImageDrawable(wallpaperDrawable);
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request made in onCreate with code 557 is handled here.
        if (requestCode == 557) {

            // An interrupted request returns an empty results array, so the length is checked
            // before reading the first entry.
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permissions granted.
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                backgroundImage.setImageDrawable(wallpaperDrawable);
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

        }
        // Every result, 557 included, is still passed to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

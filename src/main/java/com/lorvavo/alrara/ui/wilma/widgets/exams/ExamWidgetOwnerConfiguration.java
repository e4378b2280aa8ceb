/*
 * Activity opened for one exam widget to choose whose exams it shows. onCreate reads the widget
 * id, builds a NewsAction from the current account (and current child when that account is valid),
 * and opens an AccountSelectSheet. Picking a role stores it in the NewsAction and saves it with
 * the widget's existing params through WidgetConfigDao. finishWithUpdate then closes the activity
 * and broadcasts an update to ExamsWidget for this id. The activity result stays RESULT_CANCELED
 * throughout.
 */
package com.lorvavo.alrara.ui.wilma.widgets.exams;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.wilma.adapters.RoleAdapter;

import app.base.SignInActivity2;

import app.model2.Role;

import org.json.JSONException;

import app.messages2.AccountSelectSheet;

import app.storage.WidgetConfigDao;

import account.AccountRepository;

import actions.NewsAction;

public class ExamWidgetOwnerConfiguration extends SignInActivity2 {


    /**
     * 0 equals INVALID_APPWIDGET_ID, so an intent without extras ends the activity in onCreate.
     */
    private int widgetId;
    private NewsAction widgetConfig;
    private AccountRepository preferences;

    private void showOwnerDialog() {
        final WidgetConfigDao dao = new WidgetConfigDao(ExamWidgetOwnerConfiguration.this);
        final AccountSelectSheet sheet = new AccountSelectSheet();

        sheet.initSingleAccount(this, new RoleAdapter.RoleListener() {
            @Override
            public void onRoleSelectionCleared() {
                finishWithUpdate();
            }

            @Override
            public void onRoleDetailsRequested() {
            }

            @Override
            public void onRoleClick(int position, Role role) {
                // Store the selected role as the owner of this widget
                sheet.getDialog().dismiss();
                widgetConfig.setRole(role);

                try {
                    // The stored params are passed back as a string, together with the chosen
                    // account and the profile that NewsAction derives from the repository.
                    dao.updateWidget((dao.getParams(widgetId)).toString(),
                            widgetId,
                            widgetConfig.getAccount(),
                            widgetConfig.getProfile(preferences)
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON failure is only shown as a toast; the widget is still told to update.
                    Toast.makeText(ExamWidgetOwnerConfiguration.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                finishWithUpdate();
            }

            @Override
            public void onRoleEdited(int position, Role role, String primusId, String token) {
                // Editing a role resolves the account again from the role's primus id and type
                // plus the given primusId.
                widgetConfig.setAccount(
                        preferences.findAccount(role.getPrimusId(), role.getType(), primusId));
                // A valid account reopens the sheet for it so a role can be picked; otherwise that
                // account is saved as it is and the activity ends.
                if (preferences.isValid(widgetConfig.getAccount())) {
                    sheet.initSingleAccount(ExamWidgetOwnerConfiguration.this, this, widgetConfig.getAccount(), true, true, false);
                    sheet.setupViews(null);
                } else {
                    sheet.getDialog().dismiss();
                    try {
                        dao.updateWidget((dao.getParams(widgetId)).toString(),
                                widgetId,
                                widgetConfig.getAccount(),
                                widgetConfig.getProfile(preferences)
                        );
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ExamWidgetOwnerConfiguration.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    finishWithUpdate();
                }
            }

            @Override
            public void onRoleListRefreshed() {

            }
        }, widgetConfig.getAccount(), true, true, false);

        sheet.show(getSupportFragmentManager(), sheet.getTag());
    }

    /**
     * finish() comes first, but the broadcast still goes out because the activity only ends after
     * this method returns. The explicit intent carries ACTION_APPWIDGET_UPDATE and only this id,
     * so ExamsWidget.onReceive redraws just this widget.
     */
    private void finishWithUpdate() {
        finish();

        Intent resultValue = new Intent(ExamWidgetOwnerConfiguration.this, ExamsWidget.class);
        resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        sendBroadcast(resultValue);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Any exit reports cancellation to the caller, since nothing later sets RESULT_OK.
        setResult(RESULT_CANCELED);
        this.preferences = AccountRepository.getInstance(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        this.widgetConfig = preferences.isCurrentAccountValid() ? new NewsAction(preferences.getCurrentAccount(), preferences.getCurrentChild()) : new NewsAction(preferences.getCurrentAccount());

        // Without any accounts there is nothing to choose, so the activity ends without an update
        // broadcast.
        if (preferences.hasAccounts()) {
            showOwnerDialog();
        } else {
            finish();
        }
    }
}

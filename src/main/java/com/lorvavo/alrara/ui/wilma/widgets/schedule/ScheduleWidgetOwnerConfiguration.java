/*
 * Changes which account an existing schedule widget shows while keeping its stored styling.
 * onCreate reads the widget id and the current account, then opens the account sheet if any
 * accounts exist. Picking a role, or an edit that leads to an account which is not valid, rewrites
 * the widget's stored params under the new account and profile, then finishes and broadcasts an
 * update to ScheduleWidget. Clearing the selection finishes and refreshes without saving.
 */
package com.lorvavo.alrara.ui.wilma.widgets.schedule;

import account.AccountRepository;

import app.wilma.adapters.RoleAdapter;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.base.SignInActivity2;

import app.model2.Role;

import org.json.JSONException;

import actions.NewsAction;

import app.messages2.AccountSelectSheet;

import app.storage.WidgetConfigDao;

/**
 * Lets the user pick the account whose schedule an existing widget shows.
 */
public class ScheduleWidgetOwnerConfiguration extends SignInActivity2 {
    private int appWidgetId;
    private AccountRepository dataManager;
    private NewsAction account;

    /**
     * Needs appWidgetId and account set by onCreate, since both are used inside the listener.
     */
    private void showSetupDialog() {
        WidgetConfigDao daoManager = new WidgetConfigDao(this);
        AccountSelectSheet md = new AccountSelectSheet();
        md.initSingleAccount(ScheduleWidgetOwnerConfiguration.this, new RoleAdapter.RoleListener() {
            @Override
            public void onRoleSelectionCleared() {
                // Clearing the selection saves nothing but still closes and refreshes the widget.
                finishAndUpdateWidget();
            }

            @Override
            public void onRoleDetailsRequested() {

            }

            @Override
            public void onRoleClick(int i, Role role) {
                md.getDialog().dismiss();
                account.setRole(role);

                try {
                    // The widget's existing params are written back unchanged, so only the account
                    // and profile stored with them change.
                    daoManager.updateWidget(daoManager.getParams(appWidgetId).toString(), appWidgetId, account.getAccount(), account.getProfile(dataManager));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ScheduleWidgetOwnerConfiguration.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                finishAndUpdateWidget();
            }

            @Override
            public void onRoleEdited(int i, Role role, String server, String email) {
                account.setAccount(dataManager.findAccount(role.getPrimusId(), role.getType(), server));
                // A valid account reopens the sheet so a role can be picked within it; any other
                // result is saved right away.
                if (dataManager.isValid(account.getAccount())) {
                    md.initSingleAccount(ScheduleWidgetOwnerConfiguration.this, this, account.getAccount(), true, true, false);
                    md.setupViews(null);
                } else {
                    md.getDialog().dismiss();
                    try {
                        daoManager.updateWidget(daoManager.getParams(appWidgetId).toString(), appWidgetId, account.getAccount(), account.getProfile(dataManager));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ScheduleWidgetOwnerConfiguration.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    finishAndUpdateWidget();
                }
            }

            @Override
            public void onRoleListRefreshed() {

            }
        }, account.getAccount(), true, true, false);
        md.show(getSupportFragmentManager(), md.getTag());
    }


    /**
     * finish() only schedules the close, so the update broadcast for this widget id is still sent
     * afterwards.
     */
    private void finishAndUpdateWidget() {
        finish();
        Intent intent = new Intent(this, ScheduleWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = {appWidgetId};
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until something sets a result, leaving counts as canceled for the widget host.
        setResult(RESULT_CANCELED);
        dataManager = AccountRepository.getInstance(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // A missing extra leaves the id at 0, equal to INVALID_APPWIDGET_ID, so the screen closes.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        account = dataManager.isCurrentAccountValid() ? new NewsAction(dataManager.getCurrentAccount(), dataManager.getCurrentChild()) : new NewsAction(dataManager.getCurrentAccount());

        // With no accounts there is nothing to pick, so the screen closes without touching the
        // widget.
        if (dataManager.hasAccounts()) {

            showSetupDialog();

        } else {
            finish();
        }

    }
}

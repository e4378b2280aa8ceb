/*
 * Opens an excuse dialog for a single observation passed in the launching intent and, after a
 * save, asks the system to sync the school account at once. It acts as the ExcuseDialogFragment
 * listener: onSaved requests the sync and then finishes, while onCancel only finishes.
 */
package com.lorvavo.alrara.ui.wilma.activities.dialogs;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import account.SyncConfig;

import account2.SchoolAccount;

import app.base.SignInActivity2;

import java.util.ArrayList;
import java.util.List;

import app.messages2.ExcuseDialogFragment;

import app.model2.ChildProfile;
import app.model2.LessonEvent;

import observations.Observation;

public class NotificationClarifyDialog extends SignInActivity2 implements ExcuseDialogFragment.ExcuseListener {

    private SchoolAccount account;
    private final String tag = getClass().getSimpleName();

    /**
     * Requests a manual, expedited sync of the account for the SyncConfig.packageName authority.
     */
    private void requestSync(SchoolAccount account) {
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account.getAccount(), SyncConfig.packageName, settingsBundle);
    }

    @Override
    public void onSaved() {
        requestSync(account);
        finish();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent newIntent = getIntent();
        // All three extras, account, authparams and obs, must be present; otherwise no dialog is
        // shown and the activity is not finished here.
        if (newIntent.getExtras() != null && newIntent.hasExtra("account") && newIntent.hasExtra("authparams") && newIntent.hasExtra("obs")) {
            Account unsafeAcc = newIntent.getParcelableExtra("account");
            // The raw Account is wrapped in a SchoolAccount, which onSaved later passes to
            // requestSync.
            account = new SchoolAccount(unsafeAcc);
            ChildProfile profile = newIntent.getParcelableExtra("authparams");
            Observation observation = (Observation) newIntent.getSerializableExtra("obs");
            if (profile != null && observation != null) {
                List<LessonEvent> observationList = new ArrayList<>();
                // The fragment takes a list, so the one observation is wrapped in a single-entry
                // list.
                observationList.add(observation);
                ExcuseDialogFragment excuseDialogFragment = ExcuseDialogFragment.newInstance(observationList, account, profile);
                excuseDialogFragment.show(getSupportFragmentManager(), excuseDialogFragment.getTag());
            }
        }
    }
}

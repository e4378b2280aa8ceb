/*
 * Handles the activate-provider response, the second step after select-school succeeds, and reads
 * all its state through the ProviderSelectCallback it was built with. A successful body replaces
 * the session's user info, which is saved before anything reads the new active provider. When the
 * reload flag is set, the whole select-and-activate pair runs once more with the flag cleared.
 * Only that second pass updates the list, dismisses the progress dialog and shows the toast.
 */
package com.lorvavo.alrara.ui.ceepos.activities;

import android.widget.Toast;

import com.lorvavo.alrara.R;

import app.session.SessionDialogs;

import app.auth2.AuthErrors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.auth.UserInfo;

import app.model4.ErrorResponse;

class ProviderSelectResultCallback implements Callback<UserInfo> {
    final ProviderSelectCallback callback;

    ProviderSelectResultCallback(ProviderSelectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
        if (!response.isSuccessful()) {
            callback.progressDialog.dismiss();
            ErrorResponse error = AuthErrors.parseError(response);
            // The server message is preferred when an error object was parsed, else the generic
            // unknown-error string.
            if (error.getError() != null) {
                SessionDialogs.showTimedRetry(callback.settingsDialog.getSupportFragmentManager(), callback.settingsDialog.findViewById(android.R.id.content), callback.settingsDialog.createErrorMap(error.getError().getMessage()), new ProviderSelectErrorListener(this));
            } else {
                SessionDialogs.showTimedRetry(callback.settingsDialog.getSupportFragmentManager(), callback.settingsDialog.findViewById(android.R.id.content), callback.settingsDialog.createErrorMap(callback.settingsDialog.getString(R.string.wilma_unknown_error)), new ProviderSelectErrorListener(this));
            }
        } else {
            callback.settingsDialog.loginSession.setUserInfo(response.body());
            callback.settingsDialog.saveLoginSession();
            if (callback.reload) {
                callback.settingsDialog.selectProvider(callback.school, callback.progressDialog, false);
                return;
            }
            // The adapter's highlight, the sort order and the scroll to the top all follow the new
            // active provider, which sortProviders places at position zero.
            callback.settingsDialog.adapter.setSelectedId(callback.settingsDialog.loginSession.getUserInfo().getActiveProvider());
            callback.settingsDialog.sortProviders();
            callback.settingsDialog.adapter.refresh();
            callback.settingsDialog.providerList.scrollToPosition(0);
            callback.progressDialog.dismiss();
            Toast.makeText(callback.settingsDialog, callback.settingsDialog.getString(R.string.provider_selected), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(Call<UserInfo> call, Throwable t) {
        callback.progressDialog.dismiss();
        SessionDialogs.showTimedRetry(callback.settingsDialog.getSupportFragmentManager(), callback.settingsDialog.findViewById(android.R.id.content), callback.settingsDialog.createErrorMap(t.getMessage()), new ProviderSaveRetryListener(this));
    }
}

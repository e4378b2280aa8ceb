/*
 * Receives the result of the select-school request, the first of two server calls that switch the
 * active provider. On success it chains the activate-provider call and hands itself to
 * ProviderSelectResultCallback, so the second step can reach the dialog, school, reload flag and
 * progress dialog stored here. On an error response or a network failure it dismisses the progress
 * dialog and shows a timed retry dialog. Only the network-failure dialog reloads anything on
 * retry.
 */
package com.lorvavo.alrara.ui.ceepos.activities;

import android.app.ProgressDialog;

import com.lorvavo.alrara.R;

import app.session.SessionDialogs;

import app.auth2.AuthErrors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.auth.SchoolInfo;

import app.model4.ErrorResponse;

class ProviderSelectCallback implements Callback<Object> {
    final SettingsDialog settingsDialog;
    final SchoolInfo school;
    final boolean reload;
    final ProgressDialog progressDialog;

    ProviderSelectCallback(SettingsDialog settingsDialog, SchoolInfo school, boolean reload, ProgressDialog progressDialog) {
        this.settingsDialog = settingsDialog;
        this.school = school;
        this.reload = reload;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {
        if (response.isSuccessful()) {
            // The progress dialog stays open here; ProviderSelectResultCallback dismisses it once
            // activation ends or fails.
            settingsDialog.authApi.activateProvider(settingsDialog.loginSession.getUserInfo().getUuid(), school.getUuid(), settingsDialog.loginSession.getAuthResponse().getSessionId()).enqueue(new ProviderSelectResultCallback(this));
            return;
        }
        progressDialog.dismiss();
        ErrorResponse error = AuthErrors.parseError(response);
        // The server's message is shown when an error object was parsed from the body, otherwise
        // the generic unknown-error string.
        if (error.getError() != null) {
            SessionDialogs.showTimedRetry(settingsDialog.getSupportFragmentManager(), settingsDialog.findViewById(android.R.id.content), settingsDialog.createErrorMap(error.getError().getMessage()), new ProviderSelectDismissListener(this));
        } else {
            SessionDialogs.showTimedRetry(settingsDialog.getSupportFragmentManager(), settingsDialog.findViewById(android.R.id.content), settingsDialog.createErrorMap(settingsDialog.getString(R.string.wilma_unknown_error)), new ProviderSelectDismissListener(this));
        }
    }

    @Override
    public void onFailure(Call<Object> call, Throwable t) {
        progressDialog.dismiss();
        SessionDialogs.showTimedRetry(settingsDialog.getSupportFragmentManager(), settingsDialog.findViewById(android.R.id.content), settingsDialog.createErrorMap(t.getMessage()), new ProviderSelectFailureRetryListener(this));
    }
}

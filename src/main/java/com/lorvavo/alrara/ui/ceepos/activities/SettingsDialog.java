/*
 * Shows the signed-in user's providers as a list and lets the user switch the active one. onCreate
 * reads the stored login session and marks its active provider; loadUserInfo then fetches fresh
 * user info and after that the provider list, offering retry dialogs or signing in again with
 * stored credentials when the server reports an expired session. A click on another provider
 * starts selectProvider, whose callbacks in the sibling Provider classes call back into
 * createErrorMap, saveLoginSession, sortProviders and the package-visible fields. The adapter
 * renders the same providers list object that loadUserInfo refills and sortProviders reorders in
 * place.
 */
package com.lorvavo.alrara.ui.ceepos.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;

import account.AccountRepository;

import api.AuthApi;

import app.base.SignInActivity2;

import app.wilma.WilmaClient2;

import app.session.SessionDialogs;

import app.auth2.AuthErrors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import app.auth.LoginSession;
import app.auth.SchoolInfo;
import app.auth.UserInfo;

import app.provider.ProviderAdapter;

import requests.AuthRequest;

import app.model4.ErrorResponse;

import org.apache.commons.lang3.StringUtils;

import app.chat.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Package-private fields are read directly by ProviderSelectCallback and
 * ProviderSelectResultCallback.
 */
public class SettingsDialog extends SignInActivity2 implements ProviderAdapter.OnProviderClickListener {
    RecyclerView providerList;
    /**
     * Backing list handed to the adapter in onCreate; it is cleared and refilled but never
     * replaced, so the adapter always sees the current contents.
     */
    private final List<SchoolInfo> providers = new ArrayList<>();
    ProviderAdapter adapter;
    /**
     * Deserialized from stored JSON in onCreate and written back whole by saveLoginSession after
     * each change to its user info or auth response.
     */
    LoginSession loginSession;
    AuthApi authApi;
    private ImageView closeButton;
    private TextView titleView;
    private View loadingView;
    private AccountRepository accountRepository;

    /**
     * Wraps one message in a single-entry map keyed Exception, the form passed to
     * SessionDialogs.showTimedRetry; a null message is stored as a null value.
     */
    final HashMap<String, String> createErrorMap(String error) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Exception", error);
        return map;
    }

    /**
     * Starts the two-step switch: select-school with the auth response's user id and session id,
     * then the activation inside ProviderSelectCallback. The reload flag and progress dialog
     * travel with the callbacks; onProviderClick passes true, and ProviderSelectResultCallback
     * calls back here with false.
     */
    final void selectProvider(final SchoolInfo provider, final ProgressDialog progressDialog, final boolean reload) {
        this.authApi.selectSchool(this.loginSession.getAuthResponse().getUserId(), provider.getUuid(), this.loginSession.getAuthResponse().getSessionId()).enqueue(new ProviderSelectCallback(this, provider, reload, progressDialog));
    }

    /**
     * Fetches user info first and the provider list second, because the schools call and
     * sortProviders read from the freshly saved session. Failure branches that show a retry dialog
     * hide the loading view first, and their retry calls this method again, which also reapplies
     * the dark-mode styling.
     */
    final void loadUserInfo() {
        // In dark mode the title gets the color value -1 and the close icon a white tint.
        if (ThemeUtils.isDarkMode(this)) {
            this.titleView.setTextColor(-1);
            ThemeUtils.tintImageWhite(this.closeButton);
        }
        this.authApi.getUserInfo(this.loginSession.getAuthResponse().getUserId(), this.loginSession.getAuthResponse().getSessionId()).enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                if (response.isSuccessful()) {
                    UserInfo userInfo = response.body();
                    new Gson().toJson(userInfo);
                    // The new user info is stored and persisted before the schools call, so the
                    // later sort and the next start both see the current active provider.
                    loginSession.setUserInfo(userInfo);
                    saveLoginSession();
                    adapter.setSelectedId(userInfo.getActiveProvider());
                    authApi.getSchools(loginSession.getAuthResponse().getSessionId()).enqueue(new Callback<List<SchoolInfo>>() {
                        @Override
                        public void onResponse(Call<List<SchoolInfo>> call, Response<List<SchoolInfo>> response) {
                            if (response.isSuccessful()) {
                                // The loading view is swapped for the list only on success; the
                                // failure branches hide the loading view but leave the list as it
                                // was.
                                loadingView.setVisibility(View.GONE);
                                providerList.setVisibility(View.VISIBLE);
                                List<SchoolInfo> result = response.body();
                                new Gson().toJson(result);
                                // Clear and addAll keep the list object the adapter holds; sorting
                                // before refresh means the active provider is drawn first.
                                providers.clear();
                                providers.addAll(result);
                                sortProviders();
                                adapter.refresh();
                            } else {
                                ErrorResponse error = AuthErrors.parseError(response);
                                // With no parsed error object nothing further happens, and the
                                // loading view stays visible.
                                if (error.getError() != null) {
                                    // An expired session is renewed with the stored credentials
                                    if (error.getError().getCode().equals(AuthErrors.authRequiredError) || error.getError().getMessage().toLowerCase().contains("invalid access token")) {
                                        // The message check is case-insensitive, so a message such
                                        // as Invalid Access Token also leads here, as does a code
                                        // equal to authRequiredError.
                                        authApi.login(new AuthRequest(loginSession.getUsername(), loginSession.getPassword())).enqueue(new Callback<app.model4.LoginSession>() {
                                            @Override
                                            public void onResponse(Call<app.model4.LoginSession> call, Response<app.model4.LoginSession> response) {
                                                if (response.isSuccessful()) {
                                                    // The new auth response is saved and the whole load
                                                    // starts over, so the schools request runs again
                                                    // with the fresh session id.
                                                    loginSession.setAuthResponse(response.body());
                                                    saveLoginSession();
                                                    loadUserInfo();
                                                } else {
                                                    // When the stored credentials are refused, the saved
                                                    // session is overwritten with an empty string, this
                                                    // screen closes and the sign-in screen opens.
                                                    accountRepository.setCurrentKeyValue(AuthenticatorService.ceeposAuthKey, "");
                                                    finish();
                                                    startActivity(new Intent(SettingsDialog.this, SignInActivity.class));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<app.model4.LoginSession> call, Throwable t) {
                                                // A network failure during sign-in offers a retry
                                                // that restarts from user info, not from the sign-in
                                                // request.
                                                loadingView.setVisibility(View.GONE);
                                                SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), createErrorMap(t.getMessage()), new SessionDialogs.SessionCallback() {
                                                    @Override
                                                    public void onSuccess() {

                                                    }

                                                    @Override
                                                    public void onPasswordEntered(String password) {

                                                    }

                                                    @Override
                                                    public void onRetry(View layout) {
                                                        loadUserInfo();
                                                    }

                                                    @Override
                                                    public void onRedirect() {

                                                    }

                                                    @Override
                                                    public void onScheduleMissing() {

                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // Any other server error shows its message with a retry
                                        // that restarts the whole load.
                                        loadingView.setVisibility(View.GONE);
                                        SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), createErrorMap(error.getError().getMessage()), new SessionDialogs.SessionCallback() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onPasswordEntered(String password) {

                                            }

                                            @Override
                                            public void onRetry(View layout) {
                                                loadUserInfo();
                                            }

                                            @Override
                                            public void onRedirect() {

                                            }

                                            @Override
                                            public void onScheduleMissing() {

                                            }
                                        });
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<List<SchoolInfo>> call, Throwable t) {
                            // A transport failure of the schools request also restarts from user
                            // info, so user info is fetched again before the list.
                            loadingView.setVisibility(View.GONE);
                            SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), createErrorMap(t.getMessage()), new SessionDialogs.SessionCallback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onPasswordEntered(String password) {

                                }

                                @Override
                                public void onRetry(View layout) {
                                    loadUserInfo();
                                }

                                @Override
                                public void onRedirect() {

                                }

                                @Override
                                public void onScheduleMissing() {

                                }
                            });
                        }
                    });
                } else {
                    ErrorResponse error = AuthErrors.parseError(response);
                    if (error.getError() == null) {
                        // With no parsed error object the method returns with the loading view
                        // still shown and no dialog.
                        return;
                    }
                    // An expired session is renewed with the stored credentials
                    if (error.getError().getCode().equals(AuthErrors.authRequiredError) || error.getError().getMessage().toLowerCase().contains("invalid access token")) {
                        // After a new session is saved the load restarts from user info; a refused
                        // sign-in clears the stored session and opens the sign-in screen.
                        authApi.login(new AuthRequest(loginSession.getUsername(), loginSession.getPassword())).enqueue(new Callback<app.model4.LoginSession>() {
                            @Override
                            public void onResponse(Call<app.model4.LoginSession> call, Response<app.model4.LoginSession> response) {
                                if (response.isSuccessful()) {
                                    loginSession.setAuthResponse(response.body());
                                    saveLoginSession();
                                    loadUserInfo();
                                } else {
                                    accountRepository.setCurrentKeyValue(AuthenticatorService.ceeposAuthKey, "");
                                    finish();
                                    startActivity(new Intent(SettingsDialog.this, SignInActivity.class));
                                }
                            }

                            @Override
                            public void onFailure(Call<app.model4.LoginSession> call, Throwable t) {
                                loadingView.setVisibility(View.GONE);
                                SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), createErrorMap(t.getMessage()), new SessionDialogs.SessionCallback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onPasswordEntered(String password) {

                                    }

                                    @Override
                                    public void onRetry(View layout) {
                                        loadUserInfo();
                                    }

                                    @Override
                                    public void onRedirect() {

                                    }

                                    @Override
                                    public void onScheduleMissing() {

                                    }
                                });
                            }
                        });
                    } else {
                        // Other server errors on user info are shown with their message and a
                        // retry that repeats this method.
                        loadingView.setVisibility(View.GONE);
                        SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), createErrorMap(error.getError().getMessage()), new SessionDialogs.SessionCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onPasswordEntered(String password) {

                            }

                            @Override
                            public void onRetry(View layout) {
                                loadUserInfo();
                            }

                            @Override
                            public void onRedirect() {

                            }

                            @Override
                            public void onScheduleMissing() {

                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                // A transport failure of the first request hides the loading view and offers a
                // retry of this method.
                loadingView.setVisibility(View.GONE);
                SessionDialogs.showTimedRetry(getSupportFragmentManager(), findViewById(android.R.id.content), createErrorMap(t.getMessage()), new SessionDialogs.SessionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {

                    }

                    @Override
                    public void onRetry(View layout) {
                        loadUserInfo();
                    }

                    @Override
                    public void onRedirect() {

                    }

                    @Override
                    public void onScheduleMissing() {

                    }
                });
            }

        });
    }

    /**
     * Reorders the shared list in place and calls getUserInfo on each comparison, so the session's
     * user info must be set first. Names compare with String.compareTo, which is case-sensitive,
     * so uppercase sorts before lowercase. Example: with B active, names C, a, B become B, C, a.
     */
    final void sortProviders() {
        // The active provider comes first, the rest by name
        Collections.sort(this.providers, new Comparator<SchoolInfo>() {
            public int compare(SchoolInfo a, SchoolInfo b) {
                if (a.getUuid().equals(loginSession.getUserInfo().getActiveProvider())) {
                    return -1;
                }
                if (b.getUuid().equals(loginSession.getUserInfo().getActiveProvider())) {
                    return 1;
                }
                return a.getName().compareTo(b.getName());
            }
        });
    }

    /**
     * Serializes the whole login session object with Gson and stores it under the ceepos key;
     * onCreate reads the same key back with fromJson.
     */
    final void saveLoginSession() {
        accountRepository.setCurrentKeyValue(AuthenticatorService.ceeposAuthKey, new Gson().toJson(loginSession));
    }

    @Override
    public void onProviderClick(SchoolInfo info) {
        // A click on the provider that is already active sends no request.
        if (info.getUuid().equals(this.loginSession.getUserInfo().getActiveProvider())) {
            return;
        }
        // The progress dialog is handed along the callbacks, which dismiss it when the switch
        // finishes or fails.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.setting_provider_ceepos));
        progressDialog.show();
        // A reload value of true makes the select-and-activate pair run twice, the second time
        // with reload false, before the list is updated.
        selectProvider(info, progressDialog, true);
    }

    /**
     * Wires the views and adapter, restores the login session from storage, fills in the title and
     * highlight from that stored copy, then calls loadUserInfo to replace them with server data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(512, 512);
        accountRepository = AccountRepository.getInstance(this);
        setContentView(R.layout.activity_ceepos_settings_dialog);
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is attached to the root view, so v here is the root; a tap that
                // reaches it closes the screen unless its id equals R.id.dialog.
                if (v.getId() != R.id.dialog) {
                    finish();
                }
            }
        });
        providerList = (RecyclerView) findViewById(R.id.providerList);
        closeButton = (ImageView) findViewById(R.id.close);
        titleView = (TextView) findViewById(R.id.title);
        loadingView = findViewById(R.id.loading);
        this.authApi = WilmaClient2.signedRequest.create(AuthApi.class);
        // The adapter gets the shared providers list and this activity as its click listener, so
        // onProviderClick receives the taps.
        this.adapter = new ProviderAdapter(this, this.providers);
        this.providerList.setAdapter(this.adapter);
        this.providerList.setLayoutManager(new LinearLayoutManager(this));
        // The stored session JSON must exist and hold user info, since the title and highlight
        // below read from it right away.
        this.loginSession = new Gson().fromJson(accountRepository.getCurrentUserString(AuthenticatorService.ceeposAuthKey), LoginSession.class);
        String t = " - " + getString(R.string.ceepos_settings);
        // joinWith puts one space between parts and t already begins with a space, so the title
        // reads first name, last name, two spaces, a dash and the settings text.
        this.titleView.setText(StringUtils.joinWith(" ", this.loginSession.getUserInfo().getFirstName(), this.loginSession.getUserInfo().getLastName(), t));
        // The highlight from the stored session shows until loadUserInfo replaces it with the
        // server's value.
        this.adapter.setSelectedId(this.loginSession.getUserInfo().getActiveProvider());
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Starts the network load; the list is made visible and the loading view hidden only once
        // the schools request succeeds.
        loadUserInfo();
    }
}

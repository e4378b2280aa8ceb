/*
 * Backs the notification settings screen: the exams, obs, news and messages switches, the
 * minimalistic_notif toggle, the notif_rolechange list and the messages_filter set, each stored
 * through AccountRepository. Plain toggles store the new value and redraw the widget from what was
 * stored. The exams, obs and news switches lock all three and run a push token request through
 * WilmaClient2, while the messages switch runs a subscribe or unsubscribe request with a token
 * from a separate sender; the callbacks unlock the switches and store the final or reverted value.
 * Each request first records pendingAction and pendingPreference, so after loginToWilma, a
 * password entry or an OIDC sign-in ending in onTokensReady, the same request can run again on the
 * renewed session.
 */
package app.settings3;

import android.os.Bundle;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import account.AccountRepository;
import account2.SchoolAccount;
import push.PushRegistrar;
import app.base.SignInActivity2;
import app.chat.NotificationSettings;
import app.chat.WilmaFormUtils;
import app.dialog.SheetDialog;
import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.GuardianDetails;
import app.model2.LoginResponse;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.TeacherRecipient;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import mfa.MfaDialog;
import password.PasswordDialog;
import roles.RoleStore;
import wilma.ui.signin.OidcSignInPreferenceFragment;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthState;

/**
 * Relies on the base class for startSignIn and for the onTokensReady and showAuthError hooks,
 * which this class overrides to join the OIDC sign-in with its own session renewal in
 * loginToWilma.
 */
public class NotificationSettingsFragment extends OidcSignInPreferenceFragment {

    /**
     * Account store obtained through AccountRepository.getInstance in onCreate; most reads and
     * writes here target getCurrentAccount() at the moment of the call, apart from showAuthError,
     * which captures the account once.
     */
    AccountRepository settings;
    /**
     * Client singleton used for the login refresh, push token and message subscription requests;
     * it is set in onCreate, so none of the request methods can run before that.
     */
    WilmaClient2 api;
    /**
     * Profile of the current account, set in onCreate and replaced after a re-login or password
     * entry; it supplies the server URL and cookies for the login refresh before unregistering a
     * push token and before unsubscribing messages. onAccessTokenLoadedForMessages shadows it with
     * a local of the same name.
     */
    ChildProfile session;

    // Action to resume after a successful re-login: 0 = subscribe messages, -1 = unsubscribe messages,
    // -2 = registerPush, 1 = reregisterPush
    private int pendingAction = -2;
    /**
     * Switch whose change started the last push request, set by the exams, obs and news listeners
     * just before registerPush or reregisterPush. loginToWilma and onPushTokenFailed read it, not
     * a parameter, to know which switch to resume or revert; until one of those listeners runs it
     * stays null.
     */
    private SwitchPreference pendingPreference = null;

    /**
     * The second argument goes straight to setEnabled, so callers pass false to lock exams, obs
     * and news while a request is in flight and true to release them once it ends. Only pref is
     * checked or unchecked, and its key picks the user-data entry that receives value as "true" or
     * "false"; a key other than exams, obs or news stores nothing.
     */
    final void saveNotificationPrefs(SwitchPreference pref, boolean disabled, boolean value) {
        SwitchPreference examsPref = (SwitchPreference) findPreference("exams");
        SwitchPreference obsPref = (SwitchPreference) findPreference("obs");
        SwitchPreference newsPref = (SwitchPreference) findPreference("news");

        // The three listeners are taken off while setEnabled and setChecked run and put back unchanged afterwards.
        // The restore must stay after the updates and before the store, or the switches lose their
        // handlers.
        Preference.OnPreferenceChangeListener examsListener = examsPref.getOnPreferenceChangeListener();
        Preference.OnPreferenceChangeListener obsListener = obsPref.getOnPreferenceChangeListener();
        Preference.OnPreferenceChangeListener newsListener = newsPref.getOnPreferenceChangeListener();
        
        examsPref.setOnPreferenceChangeListener(null);
        obsPref.setOnPreferenceChangeListener(null);
        newsPref.setOnPreferenceChangeListener(null);
        
        examsPref.setEnabled(disabled);
        obsPref.setEnabled(disabled);
        newsPref.setEnabled(disabled);
        
        pref.setChecked(value);
        
        examsPref.setOnPreferenceChangeListener(examsListener);
        obsPref.setOnPreferenceChangeListener(obsListener);
        newsPref.setOnPreferenceChangeListener(newsListener);
        
        // The stored string is what the switch listeners and the defaults in onCreate read back,
        // so a revert here also reverts the saved setting, not just the displayed switch.
        if (pref.getKey().equals("exams")) {
            settings.putUserData(AuthenticatorService.notifExamsKey, String.valueOf(value), settings.getCurrentAccount());
        } else if (pref.getKey().equals("obs")) {
            settings.putUserData(AuthenticatorService.notifObsKey, String.valueOf(value), settings.getCurrentAccount());
        } else if (pref.getKey().equals("news")) {
            settings.putUserData(AuthenticatorService.notifNewsKey, String.valueOf(value), settings.getCurrentAccount());
        }
    }

    /**
     * Same pattern as saveNotificationPrefs for the messages switch alone. subscribeToTopic and
     * unsubscribeFromTopic call it with false to lock the switch at the target value, and the
     * request callbacks call it with true to release it at the final or reverted value, which is
     * then stored under notifMsgKey.
     */
    final void updateMessagesPref(boolean disabled, boolean value) {
        SwitchPreference messagesPref = (SwitchPreference) findPreference("messages");
        Preference.OnPreferenceChangeListener listener = messagesPref.getOnPreferenceChangeListener();
        
        messagesPref.setOnPreferenceChangeListener(null);
        messagesPref.setEnabled(disabled);
        messagesPref.setChecked(value);
        messagesPref.setOnPreferenceChangeListener(listener);
        settings.putUserData(AuthenticatorService.notifMsgKey, String.valueOf(value), settings.getCurrentAccount());
    }

    /**
     * Runs when a push switch listener finds a switch has just gone off and no notification
     * remains on. The switch is locked and stored at false before the token is fetched;
     * onPushTokenFetched then refreshes the login and passes the token to unregisterPushToken, and
     * only onUnregistered releases it at false. A re-login resumes here because pendingAction
     * becomes -2.
     */
    final void registerPush(SwitchPreference pref) {
        pendingAction = -2;
        saveNotificationPrefs(pref, false, false);
        // A detached fragment returns here before any token request, since the callbacks below
        // need the fragment's view and child fragment manager.
        if (getContext() == null)
            return;
        // The token comes from the default FirebaseMessaging instance, unlike the messages path,
        // which asks PushRegistrar for the instance tied to messagesSenderId. A failed fetch
        // reaches onPushTokenFailed, which reverts pendingPreference; the listeners and
        // loginToWilma both pass pendingPreference here, so there it is the same switch as pref.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onPushTokenFetched(pref, task)).addOnFailureListener(e -> onPushTokenFailed((Exception) e));
    }

    /**
     * Re-sends the push token for the current account and child after a push switch changes while
     * at least one notification stays on. value is read from the switch, which the listener has
     * just set from the stored setting, and the switch is locked at that value until
     * registerPushToken answers. onRegistered releases it at value; a request error or a failed
     * token fetch releases it at !value and stores that instead.
     */
    final void reregisterPush(SwitchPreference pref) {
        pendingAction = 1;
        boolean value = pref.isChecked();
        saveNotificationPrefs(pref, false, value);
        if (getContext() == null)
            return;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // In the Tasks API a failed task also reaches the OnFailureListener added below,
                // which does the revert, so this branch only has to stop.
                if (!task.isSuccessful())
                    return;
                // The fetched token, the current account and child and a final false go to
                // registerPushToken; its SessionListener answers through onRegistered on success
                // and onError on failure, and onUnregistered stays empty for this call.
                api.registerPushToken(new WilmaClient2.SessionListener() {
                    @Override
                    public void onError(HashMap<String, String> err, int tries) {
                        // The switch is reverted and unlocked before the timed retry dialog
                        // appears. The dialog's callbacks repeat this method, renew the session
                        // through loginToWilma, which resumes from pendingAction, or restart OIDC
                        // sign-in.
                        saveNotificationPrefs(pref, true, !value);
                        SessionDialogs.showTimedRetry(getChildFragmentManager(), getView(), err, new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View view) {
                                reregisterPush(pref);
                            }

                            @Override
                            public void onSuccess() {
                                loginToWilma();
                            }

                            @Override
                            public void onPasswordEntered(String input_pwd) {
                                settings.setPassword(input_pwd, settings.getCurrentAccount());
                                loginToWilma();
                            }

                            @Override
                            public void onRedirect() {
                                startSignIn(settings.getSettings(settings.getCurrentAccount()));
                            }

                            @Override
                            public void onScheduleMissing() {
                                // PasswordDialog takes a listener typed as
                                // MfaDialog.DialogListener; on success the profile is reloaded and
                                // this callback's own onRetry calls reregisterPush again without
                                // going through loginToWilma. Cancelling leaves the switches as
                                // reverted above.
                                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                                    @Override
                                    public void onCancelled() {
                                    }

                                    @Override
                                    public void onSuccess() {
                                        session = settings.getMergedCurrentProfile();
                                        onRetry(null);
                                    }
                                }, settings.getCurrentAccount());
                            }
                        });
                    }

                    @Override
                    public void onRegistered(int statusCode) {
                        // Only this path keeps value; the switches unlock with the change in
                        // place.
                        saveNotificationPrefs(pref, true, value);
                    }

                    @Override
                    public void onUnregistered(int statusCode) {

                    }
                }, settings.getCurrentAccount(), settings.getCurrentChild(), task.getResult(), false);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A token fetch failure reverts pref to !value.
                saveNotificationPrefs(pref, true, !value);
                app.dialog.AppUtils.showSnackbar(getView(), e.getMessage(), 4000);
            }
        });
    }

    /**
     * Second half of registerPush: with a fetched token it refreshes the login against
     * getWilmaServerUrl() with the session cookies, then asks the server to unregister that token.
     * A failure at either step puts the switch back to true, unlocks it and offers a timed retry
     * that goes back through registerPush; the switch ends at false only when onUnregistered
     * arrives.
     */
    private void onPushTokenFetched(SwitchPreference pref, Task task) {
        // A failed task stops here; registerPush also attached onPushTokenFailed, which handles
        // the revert.
        if (!task.isSuccessful())
            return;
        api.refreshLogin(new WilmaClient2.ExcuseStatusListener() {
            @Override
            public void onLoaded(LoginResponse loginResponse, int statusCode) {
                api.unregisterPushToken(new WilmaClient2.SessionListener() {
                    @Override
                    public void onError(HashMap<String, String> err, int tries) {
                        saveNotificationPrefs(pref, true, true);
                        SessionDialogs.showTimedRetry(getChildFragmentManager(), getView(), err, new SessionDialogs.SessionCallback() {
                            @Override
                            public void onRetry(View view) {
                                registerPush(pref);
                            }

                            @Override
                            public void onSuccess() {
                                loginToWilma();
                            }

                            @Override
                            public void onPasswordEntered(String input_pwd) {
                                settings.setPassword(input_pwd, settings.getCurrentAccount());
                                loginToWilma();
                            }

                            @Override
                            public void onRedirect() {
                                startSignIn(settings.getSettings(settings.getCurrentAccount()));
                            }

                            @Override
                            public void onScheduleMissing() {

                            }
                        });
                    }

                    @Override
                    public void onRegistered(int statusCode) {

                    }

                    @Override
                    public void onUnregistered(int statusCode) {
                        saveNotificationPrefs(pref, true, false);
                    }
                }, settings.getCurrentAccount(), settings.getCurrentChild(), (String) task.getResult());
            }

            @Override
            public void onError(HashMap<String, String> err, int tries) {
                // The login refresh itself failed, so no unregister request was sent and the
                // switch returns to true before the retry dialog.
                saveNotificationPrefs(pref, true, true);
                SessionDialogs.showTimedRetry(getChildFragmentManager(), getView(), err, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        registerPush(pref);
                    }

                    @Override
                    public void onSuccess() {
                        loginToWilma();
                    }

                    @Override
                    public void onPasswordEntered(String input_pwd) {
                        settings.setPassword(input_pwd, settings.getCurrentAccount());
                        loginToWilma();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(settings.getSettings(settings.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {

                    }
                });
            }
        }, session.getWilmaServerUrl(), session.getCookies());
    }

    /**
     * Token fetch failed, so the pending switch is put back to true and the exception message is
     * shown.
     */
    private void onPushTokenFailed(Exception e) {
        // Relies on pendingPreference having been set by a push switch listener before
        // registerPush ran, since the failure lambda passes only the exception.
        saveNotificationPrefs(pendingPreference, true, true);
        app.dialog.AppUtils.showSnackbar(getView(), e.getMessage(), 4000);
    }

    /**
     * Unsubscribe path for message notifications, run with the token from the messagesSenderId
     * instance. The login is refreshed against getOrigServerUrl() with the session cookies, then
     * unsubscribeMessages gets the same URL and cookies, the user from the login response and the
     * token. An error from either request releases the switch at true and offers a timed retry
     * through unsubscribeFromTopic.
     */
    private void onAccessTokenLoaded(String orchidToken) {
        try {
            // Returns without sending a request when the fragment is detached, since the callbacks
            // use its view and child fragment manager.
            if (getContext() == null)
                return;
            api.refreshLogin(new WilmaClient2.ExcuseStatusListener() {
                @Override
                public void onLoaded(LoginResponse loginResponse, int statusCode) {
                    // Of the DataListener callbacks only onError and the one-argument
                    // onMessageSent act on this request; the rest stay empty.
                    api.unsubscribeMessages(new WilmaClient2.DataListener() {
                        @Override
                        public void onMessagesMarkedRead(int statusCode) {

                        }

                        @Override
                        public void onTeachersLoaded(List<TeacherRecipient> attachments, int statusCode) {

                        }

                        @Override
                        public void onReplyLoaded(int totalCount, int read, Message3 attachment, Message2 currentFile) {

                        }

                        @Override
                        public void onFileLoaded(FileInfo newAttachments, int statusCode) {

                        }

                        @Override
                        public void onGuardianDetailsLoaded(GuardianDetails messages, int statusCode) {

                        }

                        @Override
                        public void onMessageSent(String attachments, Message3 success, int statusCode, int counter) {

                        }

                        @Override
                        public void onMessagesLoaded(List<Message3> attachment, String newEvents, int statusCode) {

                        }

                        @Override
                        public void onError(HashMap<String, String> err, int statusCode) {
                            // The unsubscribe request failed, so messages stay on: the switch is
                            // released and stored at true before the timed retry dialog.
                            updateMessagesPref(true, true);
                            SessionDialogs.showTimedRetry(getChildFragmentManager(), getView(), err, new SessionDialogs.SessionCallback() {
                                @Override
                                public void onRetry(View view) {
                                    unsubscribeFromTopic();
                                }

                                @Override
                                public void onSuccess() {
                                    loginToWilma();
                                }

                                @Override
                                public void onPasswordEntered(String input_pwd) {
                                    settings.setPassword(input_pwd, settings.getCurrentAccount());
                                    loginToWilma();
                                }

                                @Override
                                public void onRedirect() {
                                    startSignIn(settings.getSettings(settings.getCurrentAccount()));
                                }

                                @Override
                                public void onScheduleMissing() {
                                    PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                                        @Override
                                        public void onCancelled() {

                                        }

                                        @Override
                                        public void onSuccess() {
                                            session = settings.getMergedCurrentProfile();
                                            onRetry(null);
                                        }
                                    }, settings.getCurrentAccount());
                                }
                            });
                        }

                        @Override
                        public void onMessageArchived(int statusCode) {

                        }

                        @Override
                        public void onMessageUnarchived(int statusCode) {

                        }

                        @Override
                        public void onMessageLoaded(Message3 userProfile, int id) {

                        }

                        @Override
                        public void onFilesLoaded(List<FileInfo> newAttachments, int counter) {

                        }

                        @Override
                        public void onMessageContentLoaded(String schedule, Message3 type, int counter, int messageCount) {

                        }

                        @Override
                        public void onMessageRestored(int developerId, boolean paymentPlanEntitlement) {

                        }

                        // The int-only onMessageSent overload is treated here as success,
                        // releasing the switch at false; the four-argument overload above stays
                        // empty.
                        @Override
                        public void onMessageSent(int statusCode) {
                            updateMessagesPref(true, false);
                        }
                    }, session.getOrigServerUrl(), session.getCookies(), loginResponse.getUser(), orchidToken);
                }

                @Override
                public void onError(HashMap<String, String> err, int tries) {
                    updateMessagesPref(true, true);
                    SessionDialogs.showTimedRetry(getChildFragmentManager(), getView(), err, new SessionDialogs.SessionCallback() {
                        @Override
                        public void onRetry(View view) {
                            unsubscribeFromTopic();
                        }

                        @Override
                        public void onSuccess() {
                            loginToWilma();
                        }

                        @Override
                        public void onPasswordEntered(String input_pwd) {
                            settings.setPassword(input_pwd, settings.getCurrentAccount());
                            loginToWilma();
                        }

                        @Override
                        public void onRedirect() {
                            startSignIn(settings.getSettings(settings.getCurrentAccount()));
                        }

                        @Override
                        public void onScheduleMissing() {
                            PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                                @Override
                                public void onCancelled() {

                                }

                                @Override
                                public void onSuccess() {
                                    session = settings.getMergedCurrentProfile();
                                    onRetry(null);
                                }
                            }, settings.getCurrentAccount());
                        }
                    });
                }
            }, session.getOrigServerUrl(), session.getCookies());
        } catch (Exception e) {
            // Catches exceptions thrown while starting the requests; failures that arrive later
            // come through the onError callbacks instead. The switch is put back on, since no
            // unsubscribe took place.
            updateMessagesPref(true, true);
            app.dialog.AppUtils.showSnackbar(getView(), e.getMessage(), 4000);
        }
    }

    /**
     * The token fetch for the messages sender failed during unsubscribe: the messages switch is
     * released back at true and the exception message is shown with a duration argument of 4000.
     */
    private void onAccessTokenFailed(Exception e) {
        updateMessagesPref(true, true);
        app.dialog.AppUtils.showSnackbar(getView(), e.getMessage(), 4000);
    }

    /**
     * Subscribe path, the mirror of onAccessTokenLoaded: login refresh, then subscribeMessages
     * against getOrigServerUrl() with the user from the login response and the messages-sender
     * token. onMessageSent(int) releases the switch at true, and both the login refresh error and
     * the subscribe error go to onSubscribeError.
     */
    private void onAccessTokenLoadedForMessages(String orchidToken) {
        try {
            if (getContext() == null)
                return;


            // A one-element array lets the anonymous listeners and onSubscribeError share and
            // replace the profile; it is read from getMergedCurrentProfile() and shadows the
            // session field, which this method neither reads nor updates.
            ChildProfile[] session = {settings.getMergedCurrentProfile()};

            api.refreshLogin(new WilmaClient2.ExcuseStatusListener() {
                @Override
                public void onLoaded(LoginResponse loginResponse, int statusCode) {
                    api.subscribeMessages(new WilmaClient2.DataListener() {
                        @Override
                        public void onMessagesMarkedRead(int statusCode) {

                        }

                        @Override
                        public void onTeachersLoaded(List<TeacherRecipient> attachments, int statusCode) {

                        }

                        @Override
                        public void onReplyLoaded(int totalCount, int read, Message3 attachment, Message2 currentFile) {

                        }

                        @Override
                        public void onFileLoaded(FileInfo newAttachments, int statusCode) {

                        }

                        @Override
                        public void onGuardianDetailsLoaded(GuardianDetails messages, int statusCode) {

                        }

                        @Override
                        public void onMessageSent(String attachments, Message3 success, int statusCode, int counter) {

                        }

                        @Override
                        public void onMessagesLoaded(List<Message3> attachment, String newEvents, int statusCode) {

                        }

                        @Override
                        public void onError(HashMap<String, String> err, int statusCode) {
                            // Both failure points share onSubscribeError, passing the array so a
                            // password entry there can replace the profile.
                            onSubscribeError(err, session);
                        }

                        @Override
                        public void onMessageSent(int statusCode) {
                            updateMessagesPref(true, true);
                        }

                        @Override
                        public void onMessageUnarchived(int statusCode) {

                        }

                        @Override
                        public void onMessageLoaded(Message3 userProfile, int id) {

                        }

                        @Override
                        public void onFilesLoaded(List<FileInfo> newAttachments, int counter) {

                        }

                        @Override
                        public void onMessageContentLoaded(String schedule, Message3 type, int counter, int messageCount) {

                        }

                        @Override
                        public void onMessageRestored(int developerId, boolean paymentPlanEntitlement) {

                        }

                        @Override
                        public void onMessageArchived(int statusCode) {

                        }
                    }, session[0].getOrigServerUrl(), session[0].getCookies(), loginResponse.getUser(), orchidToken);
                }

                @Override
                public void onError(HashMap<String, String> err, int tries) {
                    onSubscribeError(err, session);
                }
            }, session[0].getOrigServerUrl(), session[0].getCookies());
        } catch (Exception e) {
            // Starting the requests threw, so no subscription began and the switch is released at
            // false.
            updateMessagesPref(true, false);
            app.dialog.AppUtils.showSnackbar(getView(), e.getMessage(), 4000);
        }
    }

    /**
     * The messages subscription or the login before it failed: the switch is stored as false and
     * a retry is offered. Retry goes back through subscribeToTopic, which sets pendingAction to 0
     * again and fetches a new token.
     */
    private void onSubscribeError(HashMap<String, String> err, ChildProfile[] session) {
        updateMessagesPref(true, false);
        SessionDialogs.showTimedRetry(getChildFragmentManager(), getView(), err, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                subscribeToTopic();
            }

            @Override
            public void onSuccess() {
                loginToWilma();
            }

            @Override
            public void onPasswordEntered(String input_pwd) {
                settings.setPassword(input_pwd, settings.getCurrentAccount());
                loginToWilma();
            }

            @Override
            public void onRedirect() {
                startSignIn(settings.getSettings(settings.getCurrentAccount()));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onSuccess() {
                        // Writes into the array passed by onAccessTokenLoadedForMessages, not into
                        // the session field; the retry that follows starts over in
                        // subscribeToTopic.
                        session[0] = settings.getMergedCurrentProfile();
                        onRetry(null);
                    }
                }, settings.getCurrentAccount());
            }
        });
    }

    /**
     * Same handling as onAccessTokenFailed but for subscribing: the messages switch is released at
     * false and the exception message is shown.
     */
    private void onAccessTokenFailedForMessages(Exception e) {
        updateMessagesPref(true, false);
        app.dialog.AppUtils.showSnackbar(getView(), e.getMessage(), 4000);
    }

    /**
     * Renews the current account's session behind a blocking progress sheet, then resumes
     * whichever request pendingAction names, with pendingPreference for the two push cases. A
     * failed check shows a retry dialog: retry and password entry come back through here, the
     * schedule path resumes directly after PasswordDialog, and redirect restarts OIDC sign-in,
     * which later reaches this method again through onTokensReady.
     */
    final void loginToWilma() {
        SheetDialog.Builder err = new SheetDialog.Builder(getActivity());
        new SheetDialog.Builder(getActivity()).setTitle(getString(R.string.wilma_loginerror)).setDoneText(getString(R.string.wilma_tryagain));
        // The sheet shows an indeterminate bar and is made non-cancelable, so it stays until
        // checkSession answers through onLoginSuccess or onError, both of which dismiss it;
        // onLoginStatus does not.
        SheetDialog progress = err.setProgressVisible(true).setTitle(getString(R.string.wilma_signing_in)).setMessage(getString(R.string.wilma_please_wait)).build();
        progress.show();
        progress.getProgressBar().setIndeterminate(true);
        progress.setCancelable(false);
        settings.checkSession(settings.getCurrentAccount(), new WilmaClient2.LoginListener() {
            @Override
            public void onLoginSuccess(String cookies, LoginResponse loginResponse, int statusCode) {
                progress.getDialog().dismiss();
                WilmaFormUtils.writeFormFields(loginResponse, settings, new RoleStore(getContext()));
                // The cookies delivered to onLoginSuccess are stored under allKeys[5] before the profile
                // is refreshed.
                settings.putUserData(AuthenticatorService.allKeys[5], cookies, settings.getCurrentAccount());

                // session is reloaded before dispatch so the resumed request uses the renewed
                // profile; registerPush and the unsubscribe path read the server URL and cookies
                // from this field.
                session = settings.getMergedCurrentProfile();

                if (pendingAction == 0)
                    subscribeToTopic();
                else if (pendingAction == -1)
                    unsubscribeFromTopic();
                else if (pendingAction == -2)
                    registerPush(pendingPreference);
                else if(pendingAction == 1)
                    reregisterPush(pendingPreference);

            }

            @Override
            public void onError(HashMap<String, String> err, int tries) {
                progress.getDialog().dismiss();
                // Uses the untimed showRetryDialog with the activity instead of showTimedRetry;
                // onSuccess does nothing here.
                SessionDialogs.showRetryDialog(getActivity(), err, new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View view) {
                        loginToWilma();
                    }

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String input_pwd) {
                        settings.setPassword(input_pwd, settings.getCurrentAccount());
                        loginToWilma();
                    }

                    @Override
                    public void onRedirect() {
                        startSignIn(settings.getSettings(settings.getCurrentAccount()));
                    }

                    @Override
                    public void onScheduleMissing() {
                        PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                            @Override
                            public void onCancelled() {

                            }

                            @Override
                            public void onSuccess() {
                                // A password accepted through PasswordDialog counts as a renewed
                                // session: the profile is reloaded and the pending request resumes
                                // without another checkSession round.
                                session = settings.getMergedCurrentProfile();
                                if (pendingAction == 0)
                                    subscribeToTopic();
                                else if (pendingAction == -1)
                                    unsubscribeFromTopic();
                                else if (pendingAction == -2)
                                    registerPush(pendingPreference);
                                else if (pendingAction == 1)
                                    reregisterPush(pendingPreference);
                            }
                        }, settings.getCurrentAccount());
                    }
                });
            }

            @Override
            public void onLoginStatus(String status, String detail, int statusCode) {

            }
        });
    }

    /**
     * The messages switch is locked and stored at false before anything is sent, then the token is
     * fetched from the instance PushRegistrar returns for messagesSenderId; the outcome lands in
     * onAccessTokenLoaded or onAccessTokenFailed. requireContext() throws IllegalStateException if
     * the fragment is no longer attached.
     */
    final void unsubscribeFromTopic() {
        pendingAction = -1;
        updateMessagesPref(false, false);
        PushRegistrar.getMessaging(requireContext(), WilmaFirebaseMessagingService.messagesSenderId)
                .getToken().addOnSuccessListener(s -> onAccessTokenLoaded((String) s)).addOnFailureListener(e -> onAccessTokenFailed((Exception) e));
    }


    /**
     * Mirror of unsubscribeFromTopic: pendingAction 0, the switch locked and stored at true up
     * front, and the token handled by onAccessTokenLoadedForMessages or
     * onAccessTokenFailedForMessages. Each retry through here fetches a fresh token.
     */
    final void subscribeToTopic() {
        pendingAction = 0;
        updateMessagesPref(false, true);
        PushRegistrar.getMessaging(requireContext(), WilmaFirebaseMessagingService.messagesSenderId).getToken()
                .addOnSuccessListener(s -> onAccessTokenLoadedForMessages((String) s))
                .addOnFailureListener(e -> onAccessTokenFailedForMessages((Exception) e));
    }


    /**
     * Empty; the preference XML is loaded in onCreate instead, before findPreference looks up the
     * switches.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String str) {

    }

    /**
     * Receives the result of an OIDC sign-in started through startSignIn; the AuthState is stored
     * on the current account and loginToWilma then renews the session and resumes the pending
     * request.
     */
    @Override
    public void onTokensReady(AuthState authState) {
        settings.setAuthState(settings.getCurrentAccount(), authState);
        loginToWilma();
    }

    /**
     * After the base handling, offers a retry dialog fed with the states map. The account is
     * captured once, so retry, redirect, password entry and the schedule path all act on the
     * account that was current when the error arrived. Retry and redirect both restart sign-in;
     * password entry and onSuccess go through loginToWilma.
     */
    @Override
    public void showAuthError(AuthorizationException ex, HashMap<String, String> states) {
        super.showAuthError(ex, states);
        final SchoolAccount account = settings.getCurrentAccount();

        SessionDialogs.showRetryDialog(requireActivity(), states, new SessionDialogs.SessionCallback() {
            @Override
            public void onRetry(View view) {
                startSignIn(settings.getSettings(account));
            }

            @Override
            public void onSuccess() {
                loginToWilma();
            }

            @Override
            public void onPasswordEntered(String input_pwd) {
                settings.setPassword(input_pwd, account);
                loginToWilma();
            }

            @Override
            public void onRedirect() {
                startSignIn(settings.getSettings(account));
            }

            @Override
            public void onScheduleMissing() {
                PasswordDialog.show(getChildFragmentManager(), new MfaDialog.DialogListener() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onSuccess() {
                        // Builds the profile for the captured account rather than the merged
                        // current one, then restarts sign-in through onRetry.
                        session = settings.buildProfile(account);
                        onRetry(null);
                    }
                }, account);
            }
        });
    }

    /**
     * The preference XML is loaded first so findPreference can return the widgets, then the
     * singletons and the session are fetched. Each setting follows the same steps: write a default
     * when the stored string is null or empty, set the widget from the stored value, and attach a
     * listener that writes through AccountRepository and returns false so the library does not
     * persist the value itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_notifications);
        settings = AccountRepository.getInstance(getContext());
        api = WilmaClient2.getInstance(getContext());
        session = settings.getMergedCurrentProfile();

        SwitchPreference minimalisticPreference = (SwitchPreference) findPreference("minimalistic_notif");
        String minimalisticNotif = settings.getCurrentUserString(AuthenticatorService.minimalisticNotifKey);
        // A missing or empty value becomes "true" for the current account, so the switch starts
        // checked; Boolean.parseBoolean turns any string other than a case-insensitive "true" into
        // false.
        if (minimalisticNotif == null || minimalisticNotif.isEmpty())
            settings.putUserData(AuthenticatorService.minimalisticNotifKey, String.valueOf(true), settings.getCurrentAccount());
        minimalisticPreference.setChecked(Boolean.parseBoolean(settings.getCurrentUserString(AuthenticatorService.minimalisticNotifKey)));
        minimalisticPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                settings.putUserData(AuthenticatorService.minimalisticNotifKey, String.valueOf(value), settings.getCurrentAccount());
                minimalisticPreference.setChecked(Boolean.valueOf(settings.getCurrentUserString(AuthenticatorService.minimalisticNotifKey)));
                // The stored value is read back and applied through setChecked, and false is returned so
                // the library does not also apply newValue.
                return false;
            }
        });

        // Index 23 holds the notif_rolechange value, read and written by index rather than by a
        // named key; an unset or empty value starts as "auto".
        String rolePref = settings.getCurrentUserValue(23);
        if (rolePref == null || rolePref.isEmpty())
            settings.setKeyValueByIndex(23, "auto");

        ListPreference whatsNewPreference = (ListPreference) findPreference("notif_rolechange");
        if (whatsNewPreference != null) {
            // Clicking the list copies the stored value into it first, so the dialog opens on the
            // current selection even though the change listener below never lets the library store
            // one.
            whatsNewPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((ListPreference) preference).setValue(settings.getCurrentUserValue(23)); // load the current value
                    return true;
                }
            });
            whatsNewPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = (String) newValue;
                    settings.setKeyValueByIndex(23, value);
                    // Returning false leaves the list's own value unchanged; the next click
                    // reloads it from index 23.
                    return false;
                }
            });
        }

        // The exams, obs and news blocks differ only in keys and widgets. Their one-element String
        // and boolean arrays let the anonymous listener update values it captured, since captured
        // locals must be effectively final. A missing or empty setting defaults to "true".
        final SwitchPreference examsPreference = (SwitchPreference) findPreference("exams");
        final String[] examsPreferenceString = {settings.getCurrentUserString(AuthenticatorService.notifExamsKey)};
        if (examsPreferenceString[0] == null || examsPreferenceString[0].isEmpty())
            settings.setCurrentKeyValue(AuthenticatorService.notifExamsKey, "true");

        examsPreferenceString[0] = settings.getCurrentUserString(AuthenticatorService.notifExamsKey);
        final boolean[] examsPreferenceBoolean = {Boolean.valueOf(examsPreferenceString[0])};
        examsPreference.setChecked(examsPreferenceBoolean[0]);
        examsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                new StringBuilder().append("new value: ").append(value);
                settings.putUserData(AuthenticatorService.notifExamsKey, String.valueOf(value), settings.getCurrentAccount());
                examsPreferenceString[0] = settings.getCurrentUserString(AuthenticatorService.notifExamsKey);
                examsPreferenceBoolean[0] = Boolean.valueOf(examsPreferenceString[0]);
                examsPreference.setChecked(Boolean.valueOf(examsPreferenceBoolean[0]));
                // Push registration is only attempted when isEnabled() holds. Otherwise just the stored
                // value and the switch change.
                if (examsPreference.isEnabled()) {
                    // Worked example: exams on, obs and news off, and the user turns exams off.
                    // The listener stores false; if hasAnyNotificationEnabled then returns false,
                    // registerPush runs with exams as pendingPreference. Turning exams on, or off
                    // while the check still returns true, runs reregisterPush instead.
                    if (!NotificationSettings.hasAnyNotificationEnabled(requireContext(), settings) && !examsPreferenceBoolean[0]) {
                        pendingPreference = examsPreference;
                        registerPush(pendingPreference);
                    } else {
                        pendingPreference = examsPreference;
                        reregisterPush(pendingPreference);
                    }
                }
                // Returning false tells the preference library not to persist or apply newValue
                // itself. The stored user data is the only source of truth, and the switch is set
                // by hand through setChecked from what was read back.
                return false;
            }
        });

        // Same steps as the exams block, on the obs key: default "true", the stored value mirrored
        // into the switch, and push work only while the switch is enabled.
        final SwitchPreference observationPreference = (SwitchPreference) findPreference("obs");
        final String[] observationPreferenceString = {settings.getCurrentUserString(AuthenticatorService.notifObsKey)};
        if (observationPreferenceString[0] == null || observationPreferenceString[0].isEmpty())
            settings.setCurrentKeyValue(AuthenticatorService.notifObsKey, "true");

        observationPreferenceString[0] = settings.getCurrentUserString(AuthenticatorService.notifObsKey);
        final boolean[] observationPreferenceBoolean = {Boolean.valueOf(observationPreferenceString[0])};
        observationPreference.setChecked(observationPreferenceBoolean[0]);
        observationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                new StringBuilder().append("new value: ").append(value);
                settings.putUserData(AuthenticatorService.notifObsKey, String.valueOf(value), settings.getCurrentAccount());
                observationPreferenceString[0] = settings.getCurrentUserString(AuthenticatorService.notifObsKey);
                observationPreferenceBoolean[0] = Boolean.valueOf(observationPreferenceString[0]);
                observationPreference.setChecked(Boolean.valueOf(observationPreferenceBoolean[0]));
                if (observationPreference.isEnabled()) {
                    if (!NotificationSettings.hasAnyNotificationEnabled(requireContext(), settings) && !observationPreferenceBoolean[0]) {
                        pendingPreference = observationPreference;
                        registerPush(pendingPreference);
                    } else {
                        pendingPreference = observationPreference;
                        reregisterPush(pendingPreference);
                    }
                }
                return false;
            }
        });

        // Same steps again for news; all three listeners write the one pendingPreference field, so
        // whichever switch changed last is the one loginToWilma and onPushTokenFailed act on.
        final SwitchPreference newsPreference = (SwitchPreference) findPreference("news");
        final String[] newsPreferenceString = {settings.getCurrentUserString(AuthenticatorService.notifNewsKey)};
        if (newsPreferenceString[0] == null || newsPreferenceString[0].isEmpty())
            settings.setCurrentKeyValue(AuthenticatorService.notifNewsKey, "true");

        newsPreferenceString[0] = settings.getCurrentUserString(AuthenticatorService.notifNewsKey);
        final boolean[] newsPreferenceBoolean = {Boolean.valueOf(newsPreferenceString[0])};
        newsPreference.setChecked(newsPreferenceBoolean[0]);
        newsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                new StringBuilder().append("new value: ").append(value);
                settings.putUserData(AuthenticatorService.notifNewsKey, String.valueOf(value), settings.getCurrentAccount());
                newsPreferenceString[0] = settings.getCurrentUserString(AuthenticatorService.notifNewsKey);
                newsPreferenceBoolean[0] = Boolean.valueOf(newsPreferenceString[0]);
                newsPreference.setChecked(Boolean.valueOf(newsPreferenceBoolean[0]));
                if (newsPreference.isEnabled()) {
                    if (!NotificationSettings.hasAnyNotificationEnabled(requireContext(), settings) && !newsPreferenceBoolean[0]) {
                        pendingPreference = newsPreference;
                        registerPush(pendingPreference);
                    } else {
                        pendingPreference = newsPreference;
                        reregisterPush(pendingPreference);
                    }
                }
                return false;
            }
        });

        // Unlike the push blocks, the stored string is read once into a final local and the switch
        // is set with Boolean.parseBoolean after a missing or empty value has been written as
        // "true".
        final SwitchPreference messagesPreference = (SwitchPreference) findPreference("messages");
        final String messagesPreferenceString = settings.getCurrentUserString(AuthenticatorService.notifMsgKey);
        if (messagesPreferenceString == null || messagesPreferenceString.isEmpty()) {
            settings.setCurrentKeyValue(AuthenticatorService.notifMsgKey, "true");
        }
        messagesPreference.setChecked(Boolean.parseBoolean(settings.getCurrentUserString(AuthenticatorService.notifMsgKey)));
        messagesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                new StringBuilder().append("new value: ").append(value);
                // This branches on isChecked read before any change rather than on newValue. The messages
                // value is not stored here; updateMessagesPref stores it as the subscribe or
                // unsubscribe call moves along.
                boolean messagesEnabled = messagesPreference.isChecked();
                // Example: the switch shows checked, so a change calls unsubscribeFromTopic, which
                // locks it at false until the request ends; while a request holds it locked,
                // isEnabled() is false and nothing starts.
                if (messagesPreference.isEnabled()) {
                    if (messagesEnabled)
                        unsubscribeFromTopic();
                    else
                        subscribeToTopic();
                }
                return false;
            }
        });

        // The filter switch defaults to "false" and only stores and mirrors its value; nothing
        // here starts a request for it.
        final SwitchPreference messagesFilterEnablePreference = (SwitchPreference) findPreference("messages_filter_enable");
        final String[] messagesFilterStatusString = {settings.getCurrentUserString(AuthenticatorService.notifTypeFilterStatusKey)};
        if (messagesFilterStatusString[0] == null || messagesFilterStatusString[0].isEmpty())
            settings.setCurrentKeyValue(AuthenticatorService.notifTypeFilterStatusKey, "false");

        messagesFilterStatusString[0] = settings.getCurrentUserString(AuthenticatorService.notifTypeFilterStatusKey);
        messagesFilterEnablePreference.setChecked(Boolean.parseBoolean(messagesFilterStatusString[0]));
        messagesFilterEnablePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean) newValue;
                settings.putUserData(AuthenticatorService.notifTypeFilterStatusKey, String.valueOf(value), settings.getCurrentAccount());
                messagesFilterStatusString[0] = settings.getCurrentUserString(AuthenticatorService.notifTypeFilterStatusKey);
                messagesFilterEnablePreference.setChecked(Boolean.parseBoolean(messagesFilterStatusString[0]));
                return false;
            }
        });

        // personTypes is the resource string array personTypes_notif_values, which forms the whole
        // default selection of the multi-select list.
        final MultiSelectListPreference messagesFilterPreference = (MultiSelectListPreference) findPreference("messages_filter");
        final String[] personTypes = getResources().getStringArray(R.array.personTypes_notif_values);

        final Set<String> values = new HashSet<>();
        String jsonArray = settings.getCurrentUserString(AuthenticatorService.notifTypeFilterKey);
        ArrayList<String> preferences;
        // With no stored filter, every value in personTypes_notif_values is stored and selected.
        // Otherwise the stored entries are read back through Gson.
        if (jsonArray == null || jsonArray.isEmpty()) {
            settings.setCurrentKeyValue(AuthenticatorService.notifTypeFilterKey, new com.google.gson.Gson().toJson(personTypes));
            values.clear();
            preferences = new ArrayList<String>(Arrays.asList(personTypes));
        } else {
            String[] filterEntries = new com.google.gson.Gson().fromJson(jsonArray, String[].class);
            values.clear();
            preferences = new ArrayList<String>(Arrays.asList(filterEntries));
        }
        // values is a HashSet, so duplicates in the stored JSON collapse into one entry and their
        // order is not kept.
        values.addAll(preferences);
        messagesFilterPreference.setValues(values);
        // Stores the whole selected set through Gson, then applies it to the preference,
        // returning false so the library does not persist it itself.
        messagesFilterPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String pJson = new com.google.gson.Gson().toJson(newValue);
                settings.putUserData(AuthenticatorService.notifTypeFilterKey, pJson, settings.getCurrentAccount());
                new com.google.gson.Gson().toJson(newValue);
                messagesFilterPreference.setValues((HashSet<String>) newValue);
                return false;
            }
        });
    }

    /**
     * Sets the action bar title on each resume; the cast needs the host activity to be a
     * SignInActivity2 and throws ClassCastException otherwise.
     */
    @Override
    public void onResume() {
        ((SignInActivity2) this.getActivity()).getSupportActionBar().setTitle(R.string.wilma_notifications);
        super.onResume();
    }
}

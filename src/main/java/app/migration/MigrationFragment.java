/*
 * Runs the receiving side of a phone-to-phone migration over Wi-Fi Direct. Setup checks the
 * location permission and that Wi-Fi is on, then registers an advertised service. The first client
 * to connect becomes connectedDevice, and its messages are dispatched to this fragment's
 * MessageHandler methods; later clients get a ServerBusyMessage. A KeyExchanger in responder mode
 * generates keys, derives a key from a six-digit pin and decrypts the peer's key. It reports back
 * through listener callbacks, which post UI work with runOnUiThread. Each incoming data message is
 * then restored by type and acknowledged with a DataReceivedMessage, until a DoneMigrationMessage
 * ends the session.
 */
package app.migration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.abemart.wroup.common.WiFiDirectBroadcastReceiver;
import com.abemart.wroup.common.WiFiP2PError;
import com.abemart.wroup.common.WiFiP2PInstance;
import com.abemart.wroup.common.WroupDevice;
import com.abemart.wroup.common.listeners.ClientConnectedListener;
import com.abemart.wroup.common.listeners.ClientDisconnectedListener;
import com.abemart.wroup.common.listeners.ServiceRegisteredListener;
import com.abemart.wroup.common.messages.MessageWrapper;
import com.abemart.wroup.service.WroupService;
import com.chaos.view.PinView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.SplashScreen;
import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.data.DataType;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.dialog.AppUtils;

import app.dialog.ReceiverRegistry;
import app.dialog.BackupRestorer;
import app.keyexchange.KeyExchanger;
import app.messages.CancelKeyExchangeMessage;
import app.messages.ContinueSelectionMessage;
import app.messages.DataMessage;
import app.messages.DataReceivedMessage;
import app.messages.DoneMigrationMessage;
import app.messages.RenewKeyExchangeMessage;
import app.messages.ServerBusyMessage;
import app.messages.StartDataExchangeMessage;
import app.messages.StartDataKeyExchangeMessage;
import app.messages.StartKeyExchangeMessage;
import app.messages.TransferKeyRequestMessage;
import app.messages.WaitServerKeyExchangeMessage;
import app.messages.WelcomeMessage;
import app.wifi.messages.MessageCodec;
import app.wifi.messages.MessageDispatcher;
import app.wifi.messages.MessageHandler;
import app.wilma.WilmaClient2;
import account.AccountRepository;
import account2.SchoolAccount;
import crypto.EncryptedMessage;
import crypto.SignedMessage;
import session.LoginData;
import session.SessionItem;

import app.exchange.ExchangeListener;
import app.exchange.KeyGenerationListener;

import androidx.activity.result.contract.ActivityResultContracts;

import setup.BaseFragment;
import app.base.ServiceKeys;

import app.onboarding.OnboardingStep;
import button.ButtonConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.DestroyFailedException;

public class MigrationFragment extends BaseFragment implements MessageHandler, ExchangeListener, KeyGenerationListener {
    /**
     * Filled once by addWifiP2pActions with the four Wi-Fi P2P broadcast actions, and used by
     * onResume to register broadcastReceiver.
     */
    private final IntentFilter wifiIntentFilter = new IntentFilter();
    private final String className = this.getClass().getSimpleName();
    /**
     * Created at construction because activity-result launchers must be registered before the
     * fragment reaches the created state. The granted flag is handed to onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onPermissionResult
    );
    /**
     * Opens the system Wi-Fi settings. The result code says nothing about the radio, so
     * onWifiSettingsResult checks wifiManager again.
     */
    private final ActivityResultLauncher<Intent> wifiSettingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onWifiSettingsResult
    );
    /**
     * Set only in startDiscovery, so it stays null until discovery starts. onDestroy and onDetach
     * check for that.
     */
    WroupService wroupService;
    /**
     * The single client being served. Any non-null value makes later clients receive
     * ServerBusyMessage. It is cleared on disconnect, on a security violation and in
     * onDestroy/onDetach.
     */
    WroupDevice connectedDevice = null;
    /**
     * Current onboarding step. It starts from createWizardState and is replaced through setStep,
     * showMigrationComplete and onDoneMigration.
     */
    private OnboardingStep wizardState = createWizardState();
    private ReceiverRegistry receiverRegistrar;
    /**
     * Becomes true only in onSuccessServiceRegistered and goes back to false on a registration
     * error. startDiscovery registers only while it is false.
     */
    private boolean serviceRegistered = false;
    private View permissionProblemScreen;
    private BackupRestorer restorer;
    /**
     * Set in onDoneMigration just before disconnecting, so the disconnect listener does not treat
     * that planned disconnect as a lost device.
     */
    private boolean disconnecting = false;
    /**
     * Last StartDataKeyExchangeMessage received. retryPending replays it after a decryption error.
     */
    private StartDataKeyExchangeMessage pendingData;
    private View pinCodeScreen;
    private Button permissionButton;
    private WifiManager wifiManager;
    private WiFiDirectBroadcastReceiver broadcastReceiver;
    private View progressScreen, movingFilesScreen, completeScreen;
    /**
     * Responder-mode key exchanger built in onViewCreated. This fragment serves as both of its
     * listeners.
     */
    private KeyExchanger migrationSession;
    /**
     * Integer value of the six digits typed, so a pin typed as 004211 is held as 4211. It is read
     * again by exchangeWithCode in onPrimaryKeyDerived and sendPinConfirmed.
     */
    private int pinCode = 0;
    /**
     * Kept so watchPinInput can remove the previous watcher. Without that, each new
     * StartKeyExchangeMessage would add another watcher, and one complete pin would trigger
     * several key derivations.
     */
    private TextWatcher pinWatcher;

    /**
     * Show pin is invalid message
     */
    private void showPinInvalid() {
        // The pin view was disabled when six digits were entered, so it is re-enabled and emptied
        // before the error text is shown, letting the user type again.
        PinView pinCode = pinCodeScreen.findViewById(R.id.pinCode);

        pinCode.setEnabled(true);
        pinCode.setText("");
        pinCode.setError(getString(R.string.invalid_pin_code));
    }

    /**
     * @param v onClick view
     */
    private void retryPending(View v) {
        // Replays the stored message through processPendingData, which restarts decryption of its
        // encrypted key.
        processPendingData(pendingData);
    }

    /**
     * @param e onError event
     */
    private void showConnectionError(Exception e) {
        // Used for onPeerKeyError. The panel's button retries decryption of pendingData rather
        // than starting over.
        hideAllScreens();
        showErrorPanel(this::retryPending, getString(R.string.error_occurred), e.getMessage());
    }

    /**
     * @param v onClick view
     */
    private void restartWaiting(View v) {
        // Regenerates keys; the outcome arrives again through onKeysGenerated or
        // onKeyGenerationError.
        startWaiting();
    }

    /**
     * @param e onError event
     */
    private void showFailureWithRetry(Exception e) {
        // Used for onTransferError. The panel's button restarts from key generation through
        // startWaiting.
        hideAllScreens();
        showErrorPanel(this::restartWaiting, getString(R.string.error_occurred), e.getMessage());
    }

    /**
     * @param msg onStartDataKeyExchange event
     */
    private void handleReceivedFile(StartDataKeyExchangeMessage msg) {
        // Kept so retryPending can repeat the data key exchange after an error;
        // onPeerKeyReceived clears it.
        pendingData = msg;
        processPendingData(msg);
    }

    /**
     * Repeats the steps onPrimaryKeyDerived performs: tells the client to wait, then runs the code
     * exchange with the stored pinCode. It is reached only as the retry action of
     * onExchangeInitError.
     */
    private void sendPinConfirmed() {
        hideAllScreens();

        wroupService.sendMessageToAllClients(
                MessageCodec.createMessage(connectedDevice, new WaitServerKeyExchangeMessage())
        );

        migrationSession.exchangeWithCode(pinCode);
    }

    /**
     * @param v onClick view
     */
    private void sendPinConfirmationOnUi(View v) {
        if (this.getActivity() == null) {
            return;
        }
        // The click arrives on the UI thread already; posting it just runs the resend after the
        // current event finishes.
        this.getActivity().runOnUiThread(this::sendPinConfirmed);
    }

    /**
     * @param v onClick view
     */
    private void restartPinFlow(View v) {
        // Same as startWaiting: shows progress and generates a new key pair.
        startPinExchange();
    }

    /**
     * Triggered by onStartDataExchange. It shows the moving-files screen, hides both wizard
     * buttons and locks navigation so the user cannot leave while data arrives. Then it echoes
     * StartDataExchangeMessage to the client.
     */
    private void showMigrationComplete() {
        hideAllScreens();
        movingFilesScreen.setVisibility(View.VISIBLE);

        OnboardingStep state = getOnboardingStep();
        state.getSecondaryButton().setVisible(false);
        state.getPrimaryButton().setVisible(false);
        state.setNavigationLocked(true);

        wizardState = state;

        setStep(state);

        wroupService.sendMessageToAllClients(
                MessageCodec.createMessage(connectedDevice, new StartDataExchangeMessage())
        );
    }

    /**
     * @param v onClick view
     */
    private void dismissError(View v) {
        hideAllScreens();
    }

    /**
     * The reason string is inserted into the formatted tamper message. Dismissing only hides the
     * panel; the keys were already destroyed by the caller.
     */
    private void showTamperError(final String reason) {
        hideAllScreens();
        showErrorPanel(
                this::dismissError,
                getString(R.string.tamper_detected),
                getString(R.string.tamper_detected_msg, reason)
        );
    }

    private void onPermissionButtonClick(View v) {
        requestLocationPermission();
    }

    /**
     * @param msg onData event
     */
    final void restoreAccounts(DataMessage msg) {
        // Each restore method first switches to the moving-files screen, and only then checks the
        // data type.
        hideAllScreens();
        this.movingFilesScreen.setVisibility(View.VISIBLE);

        // onData routes only ACCOUNTS here, and the retry button passes the same message, so this
        // check holds for both callers.
        if (!msg.getDataType().equals(DataType.ACCOUNTS)) {
            throw new RuntimeException("Wrong data type, expected file!");
        }

        Gson gson = new Gson();

        // The payload is turned back into JSON and parsed again as List<LoginData>, converting
        // whatever generic structure it arrived as into typed objects. The parameterized TypeToken
        // keeps the element type, which a plain List.class would lose to erasure.
        List<LoginData> logins = new Gson().fromJson(gson.toJson(msg.getPayload()), TypeToken.getParameterized(List.class, LoginData.class).getType());

        AccountRepository sp = AccountRepository.getInstance(getContext());


        // For a backup restore, only onBackupRestored and onBackupFailed act; the other callbacks
        // are left empty.
        restorer.restoreBackup(sp, logins, new BackupRestorer.RestoreListener() {
            @Override
            public void onSharedPrefsFailed(Exception e) {
            }

            @Override
            public void onDatabasesFailed(Exception e) {
            }

            @Override
            public void onFileFailed(Exception e) {

            }

            @Override
            public void onDatabasesRestored() {

            }

            @Override
            public void onBackupRestored(List<SchoolAccount> accounts) {
                // send continue message back
                wroupService.sendMessageToAllClients(MessageCodec.createMessage(connectedDevice, new DataReceivedMessage()));
                // After the acknowledgement has gone out, each restored account has its session
                // cleared in the repository.
                for (SchoolAccount account : accounts) {
                    sp.clearSession(account);
                }
            }

            @Override
            public void onFileRestored() {

            }

            @Override
            public void onBackupFailed(Exception e) {
                e.printStackTrace();
                hideAllScreens();
                // The retry button calls restoreAccounts with the same message, so the payload is
                // parsed and restored again from the start.
                showErrorPanel(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restoreAccounts(msg);
                    }
                }, getString(R.string.error_occurred), e.getMessage());
            }

            @Override
            public void onSharedPrefsRestored() {

            }
        });
    }

    /**
     * @param msg onData event
     */
    final void restoreDatabase(DataMessage msg) {
        hideAllScreens();
        this.movingFilesScreen.setVisibility(View.VISIBLE);

        if (!msg.getDataType().equals(DataType.DB_EXPORT)) {
            throw new RuntimeException("Wrong data type, expected db!");
        }

        Gson gson = new Gson();

        // Same JSON round trip as restoreAccounts, but into a single DataPayload object.
        DataPayload data = gson.fromJson(gson.toJson(msg.getPayload()), DataPayload.class);

        // Success is acknowledged from onDatabasesRestored, and onDatabasesFailed offers a retry
        // with the same message. Other callbacks are ignored for this call.
        restorer.restoreDatabases(
                getContext(),
                data,
                new BackupRestorer.RestoreListener() {
                    @Override
                    public void onSharedPrefsFailed(Exception e) {
                    }

                    @Override
                    public void onDatabasesFailed(Exception e) {
                        hideAllScreens();
                        showErrorPanel(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                restoreDatabase(msg);
                            }
                        }, getString(R.string.error_occurred), e.getMessage());
                    }

                    @Override
                    public void onFileFailed(Exception e) {

                    }

                    @Override
                    public void onDatabasesRestored() {

                        wroupService.sendMessageToAllClients(MessageCodec.createMessage(connectedDevice, new DataReceivedMessage()));

                    }

                    @Override
                    public void onBackupRestored(List<SchoolAccount> accounts) {

                    }

                    @Override
                    public void onFileRestored() {

                    }

                    @Override
                    public void onBackupFailed(Exception e) {

                    }

                    @Override
                    public void onSharedPrefsRestored() {

                    }
                }
        );
    }

    /**
     * @param msg onData event
     */
    final void restoreInternalFile(DataMessage msg) {
        hideAllScreens();
        this.movingFilesScreen.setVisibility(View.VISIBLE);

        if (!msg.getDataType().equals(DataType.INTERNAL_FILE)) {
            throw new RuntimeException("Wrong data type, expected file!");
        }

        Gson gson = new Gson();

        // An INTERNAL_FILE payload is parsed into a SessionItem describing the file to write.
        SessionItem session = gson.fromJson(gson.toJson(msg.getPayload()), SessionItem.class);


        // onFileRestored sends the acknowledgement, and onFileFailed logs the error and offers a
        // retry with the same message.
        restorer.restoreFile(getContext(), session, new BackupRestorer.RestoreListener() {
            @Override
            public void onSharedPrefsFailed(Exception e) {
            }

            @Override
            public void onDatabasesFailed(Exception e) {
            }

            @Override
            public void onFileFailed(Exception e) {
                e.printStackTrace();
                hideAllScreens();
                showErrorPanel(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restoreInternalFile(msg);
                    }
                }, getString(R.string.error_occurred), e.getMessage());
            }

            @Override
            public void onDatabasesRestored() {

            }

            @Override
            public void onBackupRestored(List<SchoolAccount> accounts) {

            }

            @Override
            public void onFileRestored() {
                // send continue message back
                wroupService.sendMessageToAllClients(MessageCodec.createMessage(connectedDevice, new DataReceivedMessage()));
            }

            @Override
            public void onBackupFailed(Exception e) {

            }

            @Override
            public void onSharedPrefsRestored() {

            }
        });


    }

    /**
     * @param msg onData event
     */
    final void restorePreferences(DataMessage msg) {
        hideAllScreens();

        this.movingFilesScreen.setVisibility(View.VISIBLE);

        if (!msg.getDataType().equals(DataType.PREFERENCES)) {
            throw new RuntimeException("Wrong data type, expected prefs!");
        }

        Gson gson = new Gson();

        // Preferences arrive in the same DataPayload shape as database exports.
        DataPayload data = gson.fromJson(gson.toJson(msg.getPayload()), DataPayload.class);

        // onSharedPrefsRestored acknowledges and onSharedPrefsFailed shows a retry panel. The
        // client waits for the DataReceivedMessage before going on.
        restorer.restoreSharedPrefs(getContext(), data, new BackupRestorer.RestoreListener() {
            @Override
            public void onSharedPrefsFailed(Exception e) {
                hideAllScreens();
                showErrorPanel(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restorePreferences(msg);
                    }
                }, getString(R.string.error_occurred), e.getMessage());
            }

            @Override
            public void onDatabasesFailed(Exception e) {

            }

            @Override
            public void onFileFailed(Exception e) {

            }

            @Override
            public void onDatabasesRestored() {

            }

            @Override
            public void onBackupRestored(List<SchoolAccount> accounts) {

            }

            @Override
            public void onFileRestored() {

            }

            @Override
            public void onBackupFailed(Exception e) {

            }

            @Override
            public void onSharedPrefsRestored() {
                // send continue message back
                wroupService.sendMessageToAllClients(MessageCodec.createMessage(connectedDevice, new DataReceivedMessage()));
            }
        });
    }

    /**
     * Reached on exchange timeout and from the transfer-error retry. It replaces every screen with
     * the progress screen and starts key generation again.
     */
    private void startWaiting() {
        hideAllScreens();
        progressScreen.setVisibility(View.VISIBLE);
        migrationSession.generateKeys();
    }


    /**
     * One error screen serves every failure. Each call replaces the button's listener, so the most
     * recent caller decides what the button does. The first call overwrites the permission
     * listener set in onViewCreated. This method does not hide other screens; callers that need
     * that call hideAllScreens first.
     */
    final void showErrorPanel(View.OnClickListener l, String title, String msg) {
        permissionProblemScreen.setVisibility(View.VISIBLE);
        TextView titleView = permissionProblemScreen.findViewById(R.id.titleErr);
        TextView messageView = permissionProblemScreen.findViewById(R.id.msgErr);

        titleView.setText(title);
        messageView.setText(msg);

        permissionButton.setOnClickListener(l);
    }

    private void registerWifiService() {
        // Register the server using the known connection data
        hideAllScreens();
        progressScreen.setVisibility(View.VISIBLE);
        // Connection data advertised with the service so the client can identify this app and its
        // instance.
        Map<String, String> conData = new HashMap<>();
        conData.put(ServiceKeys.KEY_PACKAGE, getContext().getPackageName());
        conData.put(ServiceKeys.KEY_VERSION, "1.0.9");
        conData.put(ServiceKeys.KEY_VERSION_CODE, String.valueOf(463));
        conData.put(ServiceKeys.KEY_APP_NAME, getString(R.string.app_name));
        conData.put(ServiceKeys.KEY_PLATFORM, "android");
        conData.put(ServiceKeys.KEY_EXTRA, "{}");

        {
            // The instance id comes from stored preferences and is null when that key was never
            // written.
            conData.put(ServiceKeys.KEY_INSTANCE_ID, WilmaClient2.getInstance(getContext()).getPreferences().getString("AlraRaInstance_UUID", null));
        }

        // The advertised name is brand plus model, cut to its first 30 characters; a 34-character
        // name keeps only the first 30.
        String localDeviceName = Build.BRAND + " " + Build.MODEL;
        String nameInfo = "Name:" + localDeviceName.getBytes().length;

        if (localDeviceName.length() > 30) {
            localDeviceName = localDeviceName.substring(0, 30);
        }

        for (String d : conData.keySet()) {
            String v = conData.get(d);
            v = d + ":" + (v == null ? 0 : v.getBytes().length);
        }

        // Registration reports asynchronously. On success the progress screen is hidden and
        // serviceRegistered is set; on failure an error panel offers a retry.
        wroupService.registerService(localDeviceName, conData, new ServiceRegisteredListener() {

            private void retryRegistration(View v) {
                registerWifiService();
            }

            @Override
            public void onErrorServiceRegistered(WiFiP2PError error) {
                serviceRegistered = false;
                String errorTxt = "Reason code " + error.getReason();
                // Known reason codes get a readable message; any other code is shown as "Reason
                // code" followed by the number.
                if (error.getReason() == WiFiP2PError.P2P_NOT_SUPPORTED.getReason()) {
                    errorTxt = getString(R.string.wifi_p2p_support);
                } else if (error.getReason() == WiFiP2PError.BUSSY.getReason()) {
                    errorTxt = getString(R.string.wifi_p2p_busy);
                }


                // The retry runs registerWifiService again from the start, including resetting the
                // client listeners.
                showErrorPanel(
                        this::retryRegistration,
                        getString(R.string.error_occurred),
                        errorTxt
                );
            }

            @Override
            public void onSuccessServiceRegistered() {
                progressScreen.setVisibility(View.GONE);
                serviceRegistered = true;
            }
        });

        // First come, first served: the first client is kept, and while one is held every later
        // client is told the server is busy.
        wroupService.setClientConnectedListener(new ClientConnectedListener() {
            @Override
            public void onClientConnected(WroupDevice device) {
                if (connectedDevice != null) {
                    // Inform client that server is busy
                    wroupService.sendMessage(
                            device,
                            MessageCodec.createMessage(device, new ServerBusyMessage())
                    );
                } else {
                    connectedDevice = device;
                    // The dispatcher is bound to this device, and its messages reach the
                    // MessageHandler callbacks of this fragment.
                    MessageDispatcher dispatcher = new MessageDispatcher();
                    wroupService.setDataReceivedListener(dispatcher.deviceListener(MigrationFragment.this, device));
                }

            }
        });


        // Reacts only to the loss of the held client, and not during the planned disconnect after
        // migration.
        wroupService.setClientDisconnectedListener(new ClientDisconnectedListener() {
            @Override
            public void onClientDisconnected(WroupDevice wroupDevice) {
                if (disconnecting) {
                    return;
                }
                if (connectedDevice == null || !wroupDevice.equals(connectedDevice)) {
                    return;
                }
                if (connectedDevice == null) {
                    return;
                }
                // Cleared before the UI work so a new client can be accepted, even when no
                // activity is left to show the error.
                connectedDevice = null;

                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The running exchange is aborted because its peer is gone. Dismissing the
                        // panel just hides it.
                        migrationSession.abort();

                        showErrorPanel(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideAllScreens();
                            }
                        }, getString(R.string.device_disconnected), getString(R.string.device_disconnected_msg));
                    }
                });

            }
        });
    }

    private void addWifiP2pActions() {
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    }

    /**
     * On API 23 and later, fine location must be granted at runtime before discovery. Below that
     * it is granted at install and discovery starts at once. When a request is launched the method
     * returns, and onPermissionResult calls back in; with the grant in place it then reaches
     * startDiscovery.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                return;
            }
        }

        startDiscovery();
    }

    /**
     * @param msg data key exchange message
     */
    private void processPendingData(StartDataKeyExchangeMessage msg) {
        // The decryption result arrives through onPeerKeyReceived or onPeerKeyError.
        hideAllScreens();
        progressScreen.setVisibility(View.VISIBLE);
        migrationSession.decryptMessage(msg.getEncryptedKey());
    }

    /**
     * Used for the initial value of wizardState, and describes the step's two buttons and title.
     */
    private OnboardingStep createWizardState() {
        return new OnboardingStep(
                new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.go_back, true, true, null),
                new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.wilma_continue, false, false, null),
                R.string.migration,
                false
        );
    }

    /**
     * The five panels share one area. Callers hide them all and then make exactly the one they
     * need visible.
     */
    final void hideAllScreens() {
        permissionProblemScreen.setVisibility(View.GONE);
        pinCodeScreen.setVisibility(View.GONE);
        progressScreen.setVisibility(View.GONE);
        movingFilesScreen.setVisibility(View.GONE);
        completeScreen.setVisibility(View.GONE);
    }

    private void startDiscovery() {
        // With Wi-Fi off, settings are opened and onWifiSettingsResult resumes the chain. Once
        // registration has succeeded, the method does nothing.
        if (!wifiManager.isWifiEnabled()) {
            wifiSettingsLauncher.launch(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (!serviceRegistered) {
            wroupService = WroupService.getInstance(requireContext().getApplicationContext());
            registerWifiService();
        }
    }

    /**
     * Called when the client asks for keys (onTransferKeyRequest) and as the retry after a
     * key-generation error.
     */
    private void startPinExchange() {
        hideAllScreens();
        progressScreen.setVisibility(View.VISIBLE);
        migrationSession.generateKeys();
    }

    /**
     * @param msg onStartKeyExchange event
     */
    private void watchPinInput(StartKeyExchangeMessage msg) {
        PinView pinView = pinCodeScreen.findViewById(R.id.pinCode);
        // Removing the old watcher first keeps one listener per pin view no matter how often a key
        // exchange starts.
        if (pinWatcher != null) {
            pinView.removeTextChangedListener(pinWatcher);
        }
        pinView.setEnabled(true);
        pinView.addTextChangedListener(pinWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A complete pin has six digits
                if (s.length() == 6) {
                    pinView.setEnabled(false);
                    // The watcher fires only at exactly six characters, and the largest six-digit
                    // value, 999999, fits in an int.
                    pinCode = Integer.parseInt(s.toString());
                    migrationSession.derivePrimaryKey(msg.getEncryptedKey(), pinCode);
                }
            }
        });
    }

    /**
     * @param v onClick view
     */
    private void retryPermissionRequest(View v) {
        requestLocationPermission();
    }

    /**
     * @param result Is permission granted
     */
    private void onPermissionResult(Boolean result) {
        // The result can arrive after the fragment was detached, when getString and the screens
        // would no longer be usable.
        if (isDetached()) {
            return;
        }
        if (result) {
            // Re-entering the check finds the permission granted and carries on to startDiscovery.
            requestLocationPermission();
        } else {
            showErrorPanel(this::retryPermissionRequest, getString(R.string.permissions_problem),
                    getString(R.string.permissions_problem_msg));
        }
    }

    /**
     * @param v onClick view
     */
    private void retryLocationRequest(View v) {
        requestLocationPermission();
    }

    /**
     * @param result on Activity result
     */
    private void onWifiSettingsResult(ActivityResult result) {
        if (isDetached()) {
            return;
        }
        // The user may return from settings without enabling Wi-Fi. Then the panel's button starts
        // the whole permission-and-Wi-Fi check again.
        if (!wifiManager.isWifiEnabled()) {
            showErrorPanel(this::retryLocationRequest, getString(R.string.wifi_disabled), getString(R.string.wifi_disabled_msg));
        } else {
            hideAllScreens();
            requestLocationPermission();
        }
    }

    private void onPinTimeout() {
        // Runs when the pin code expires: input is blocked and emptied while the progress screen
        // waits for a new round.
        PinView pinCode = pinCodeScreen.findViewById(R.id.pinCode);
        pinCode.setEnabled(false);
        pinCode.setText("");

        hideAllScreens();
        progressScreen.setVisibility(View.VISIBLE);

        // Stops the exchanger's scheduled countdown, and the bar is set back to full for the next
        // pin.
        migrationSession.clearScheduling();

        ((ProgressBar) pinCodeScreen.findViewById(R.id.pinCodeTimer)).setProgress(100);
    }

    /**
     * @param e onPrimaryKeyError event
     */
    private void showPinError(Exception e) {
        PinView pinCode = pinCodeScreen.findViewById(R.id.pinCode);
        pinCode.setEnabled(true);
        pinCode.setText("");

        // Unlike showPinInvalid, the error is shown as a snackbar for 3000 ms and the pin screen
        // stays as it is.
        AppUtils.showSnackbar(getView(), e.getMessage(), 3000);
    }

    @Override
    public void onSecondaryKeyDerived() {

    }

    @Override
    public void onSecondaryKeyError(Exception e) {

    }

    @Override
    public void onSecondaryCodeInvalid(Exception e) {

    }

    @Override
    public void onKeysGenerated() {
        // This side's pair, made when the old phone asked for the keys, goes to it signed.
        migrationSession.transferPrimaryKeys();
    }

    @Override
    public void onSecurityViolation(String details) {
        try {
            // Keys are destroyed before anything else, even when no activity is left. A failed
            // destroy is only logged.
            migrationSession.destroyKeys();
        } catch (DestroyFailedException destroyFailedException) {
            destroyFailedException.printStackTrace();
        }

        // Without an activity the method stops here, after the keys are gone.
        if (this.getActivity() == null) {
            return;
        }

        this.getActivity().runOnUiThread(() -> showTamperError(details));

        // The client learns of the cancellation with a timestamped message. The device is then
        // forgotten and the service disconnected.
        wroupService.sendMessageToAllClients(
                MessageCodec.createMessage(connectedDevice, new CancelKeyExchangeMessage(new Date())));

        this.connectedDevice = null;
        wroupService.disconnect();
    }

    @Override
    public void onDoneMigration(DoneMigrationMessage msg, WroupDevice device) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAllScreens();
                // Set before disconnecting so the disconnect listener ignores the drop this call
                // causes.
                disconnecting = true;
                wroupService.disconnect();

                OnboardingStep state = getOnboardingStep();
                state.getSecondaryButton().setVisible(true);
                state.getSecondaryButton().setEnabled(true);
                // The secondary button becomes the only way out. It finishes this activity,
                // switches to the launcher theme and starts SplashScreen with CLEAR_TOP.
                state.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().setTheme(R.style.AppTheme_Launcher);
                        getActivity().finish();

                        getActivity().setTheme(R.style.AppTheme_Launcher);
                        // Perform a full application restart
                        Intent intent = new Intent(getContext(), SplashScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                // The primary button is hidden and navigation locked, so the wizard cannot be
                // reentered after completion.
                state.getPrimaryButton().setVisible(false);
                state.setNavigationLocked(true);

                wizardState = state;
                setStep(state);

                completeScreen.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onDataReceived(DataReceivedMessage message, WroupDevice device) {

    }

    @Override
    public void onTransferKeyRequest(TransferKeyRequestMessage message, WroupDevice device) {
        if (getActivity() == null) {
            return;
        }
        // The client's key request starts key generation for this side on the UI thread.
        getActivity().runOnUiThread(this::startPinExchange);
    }

    @Override
    public void onWaitServerKeyExchange(WaitServerKeyExchangeMessage message, WroupDevice device) {

    }

    @Override
    public void onServerBusy(ServerBusyMessage msg, WroupDevice device) {

    }

    @Override
    public void onWelcome(WelcomeMessage welcomeMessage, WroupDevice device) {
        if (this.getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is created on the UI thread, so the reply is posted to the main
                // looper and sent 200 ms later. It goes back to the device that sent the welcome.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wroupService.sendMessageToAllClients(MessageCodec.createMessage(device, new WelcomeMessage()));
                    }
                }, 200);
            }
        });
    }

    @Override
    public void onStartKeyExchange(StartKeyExchangeMessage msg, WroupDevice device) {
        if (this.getActivity() == null) {
            return;
        }

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new pin round starts with the timer bar full and the pin screen shown.
                hideAllScreens();
                ((ProgressBar) pinCodeScreen.findViewById(R.id.pinCodeTimer)).setProgress(100);
                pinCodeScreen.setVisibility(View.VISIBLE);

                // The exchanger checks the message's timestamp before the pin watcher is attached;
                // the watcher later uses the encrypted key from the same message.
                migrationSession.checkTimestampOnce(msg.getTimestamp());
                watchPinInput(msg);
            }
        });
    }

    @Override
    public void onRenewKeyExchange(RenewKeyExchangeMessage renewKeyExchangeMessage, WroupDevice device) {

        if (this.getActivity() == null) {
            return;
        }

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same reset as onPinTimeout: pin input is blocked and cleared, the timer is
                // stopped, and the progress screen waits for the next round.
                PinView pinCode = pinCodeScreen.findViewById(R.id.pinCode);
                pinCode.setEnabled(false);
                pinCode.setText("");

                hideAllScreens();
                progressScreen.setVisibility(View.VISIBLE);

                migrationSession.clearScheduling();

                ((ProgressBar) pinCodeScreen.findViewById(R.id.pinCodeTimer)).setProgress(100);
            }
        });
    }

    @Override
    public void onContinueSelection(ContinueSelectionMessage message, WroupDevice device) {

    }

    @Override
    public void onPeerKeyReceived() {
        // Cleared so retryPending cannot replay an exchange that already succeeded.
        // ContinueSelectionMessage then lets the client move on to choosing data.
        pendingData = null;
        hideAllScreens();
        wroupService.sendMessageToAllClients(MessageCodec.createMessage(connectedDevice, new ContinueSelectionMessage()));
    }

    @Override
    public void onData(DataMessage msg, WroupDevice device) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Routes each data type to its restore method. A type outside these four is
                // ignored.
                if (msg.getDataType().equals(DataType.PREFERENCES)) {
                    restorePreferences(msg);
                } else if (msg.getDataType().equals(DataType.DB_EXPORT)) {
                    restoreDatabase(msg);
                } else if (msg.getDataType().equals(DataType.INTERNAL_FILE)) {
                    restoreInternalFile(msg);
                } else if (msg.getDataType().equals(DataType.ACCOUNTS)) {
                    restoreAccounts(msg);
                }
            }
        });
    }

    @Override
    public void onSignedMessageReady(SignedMessage signed) {
        // The signed message from the exchanger is wrapped in StartDataKeyExchangeMessage for the
        // held client.
        wroupService.sendMessageToAllClients(MessageCodec.createMessage(connectedDevice, new StartDataKeyExchangeMessage(signed)));
    }

    @Override
    public void onPrimaryKeyDerived() {
        if (this.getActivity() == null) {
            return;
        }

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the pin-derived key is ready, the client is told to wait, and the code
                // exchange runs with the same pinCode.
                hideAllScreens();

                wroupService.sendMessageToAllClients(
                        MessageCodec.createMessage(connectedDevice, new WaitServerKeyExchangeMessage())
                );

                migrationSession.exchangeWithCode(pinCode);
            }
        });
    }

    @Override
    public void onEncryptedReady(EncryptedMessage encrypted) {

        // The secret key held in the encrypted message is cleared before it is wrapped and sent,
        // so only the remaining fields go to the peer.
        encrypted.setSecretKey(null);

        wroupService.sendMessageToAllClients(MessageCodec.createMessage(
                connectedDevice, new StartKeyExchangeMessage(encrypted, new Date())
        ));
    }

    @Override
    public void onStartDataKeyExchange(StartDataKeyExchangeMessage msg, WroupDevice device) {
        if (getActivity() == null) {
            return;
        }
        this.getActivity().runOnUiThread(() -> handleReceivedFile(msg));
    }

    @Override
    public void onStartDataExchange(StartDataExchangeMessage msg, WroupDevice device) {
        if (getActivity() == null) {
            return;
        }
        this.getActivity().runOnUiThread(this::showMigrationComplete);
    }

    @Override
    public void onTimeRemaining(long seconds) {
        ProgressBar timerBar = pinCodeScreen.findViewById(R.id.pinCodeTimer);
        // Remaining time as a percentage of KeyExchanger.TIMEOUT_SECONDS, computed in double so it
        // does not truncate to 0. With seconds at half of TIMEOUT_SECONDS the bar shows 50.
        int progress = (int) (((double) seconds / KeyExchanger.TIMEOUT_SECONDS) * 100.0);
        // setProgress with an animate flag exists only from API 24; older versions set the value
        // without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            timerBar.setProgress(progress, true);
        } else {
            timerBar.setProgress(progress);
        }
    }


    @Override
    public void onCodeExpired() {
        if (getActivity() == null) {
            return;
        }
        // Expiry is reported off the UI thread, so the screen reset is posted.
        getActivity().runOnUiThread(this::onPinTimeout);
    }

    /**
     * @param e onError Event
     */
    @Override
    public void onKeyGenerationError(Exception e) {
        hideAllScreens();
        // The retry runs key generation again through restartPinFlow.
        showErrorPanel(this::restartPinFlow, getString(R.string.migration_keygen_failed), e.getMessage());
    }

    @Override
    public void onKeepScreenOn() {
        // Starts the permission and Wi-Fi chain that leads to service registration, and keeps the
        // screen awake during the migration.
        requestLocationPermission();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * @param e onError Event
     */
    @Override
    public void onExchangeInitError(Exception e) {
        hideAllScreens();
        // The retry resends the wait message and runs the code exchange again with the pinCode
        // already entered.
        showErrorPanel(this::sendPinConfirmationOnUi, getString(R.string.migration_error_exchange), e.getMessage());
    }

    @Override
    public void onPrimaryCodeInvalid(Exception e) {
        if (this.getActivity() == null) {
            return;
        }

        // An invalid code clears the pin field with an error so the user can type again.
        this.getActivity().runOnUiThread(this::showPinInvalid);
    }

    @Override
    public void onExchangeTimeout() {
        // A timed-out exchange starts over with new keys.
        startWaiting();
    }

    @Override
    public void onCancelKeyExchange(CancelKeyExchangeMessage cancelKeyExchangeMessage, WroupDevice device) {
        // Cancel key exchange
        try {
            // The peer canceled, so the local keys are destroyed; a failed destroy is only logged.
            // Dismissing the panel just hides it.
            migrationSession.destroyKeys();
        } catch (DestroyFailedException destroyFailedException) {
            destroyFailedException.printStackTrace();
        }

        if (this.getActivity() == null) {
            return;
        }

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorPanel(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideAllScreens();
                    }
                }, getString(R.string.device_canceled), getString(R.string.device_canceled_msg));
            }
        });
    }

    /**
     * @param e onPrimaryKeyError event
     */
    @Override
    public void onPrimaryKeyError(Exception e) {
        if (this.getActivity() == null) {
            return;
        }

        // Derivation errors keep the pin screen and let the user retry the pin.
        this.getActivity().runOnUiThread(() -> showPinError(e));
    }

    /**
     * @param e onError event
     */
    @Override
    public void onTransferError(Exception e) {
        if (this.getActivity() == null) {
            return;
        }

        // A transfer failure offers a restart from key generation.
        this.getActivity().runOnUiThread(() -> showFailureWithRetry(e));
    }

    /**
     * @param e onError event
     */
    @Override
    public void onPeerKeyError(Exception e) {
        if (this.getActivity() == null) {
            return;
        }

        // A decryption failure offers a retry of pendingData.
        this.getActivity().runOnUiThread(() -> showConnectionError(e));
    }

    @Override
    public void onOtherDevice(MessageWrapper wrapper) {
        // Tell other devices that the server is busy
        wroupService.sendMessage(
                wrapper.getWroupDevice(),
                MessageCodec.createMessage(
                        wrapper.getWroupDevice(),
                        new ServerBusyMessage()
                )
        );
    }

    @Override
    public void onFinished() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.migration_slide_4, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both teardown callbacks disconnect and unregister. The isRegistered check makes the
        // second of them do nothing to the receiver.
        if (wroupService != null) {
            this.connectedDevice = null;
            this.wroupService.disconnect();
        }

        if (this.receiverRegistrar != null && this.receiverRegistrar.isRegistered(this.broadcastReceiver)) {
            this.receiverRegistrar.unregister(this.broadcastReceiver);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (wroupService != null) {
            this.connectedDevice = null;
            this.wroupService.disconnect();
        }

        if (this.receiverRegistrar != null && this.receiverRegistrar.isRegistered(this.broadcastReceiver)) {
            this.receiverRegistrar.unregister(this.broadcastReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // receiverRegistrar exists only after onViewCreated. onPause does not unregister, so the
        // receiver stays registered until onDestroy or onDetach.
        if (this.receiverRegistrar != null && !this.receiverRegistrar.isRegistered(this.broadcastReceiver)) {
            this.receiverRegistrar.register(this.broadcastReceiver, this.wifiIntentFilter);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Every panel is looked up here, before any method that calls hideAllScreens or
        // showErrorPanel can run.
        receiverRegistrar = new ReceiverRegistry(getContext());

        permissionProblemScreen = view.findViewById(R.id.permissionproblem);
        permissionButton = view.findViewById(R.id.permisison);
        progressScreen = view.findViewById(R.id.progress);
        movingFilesScreen = view.findViewById(R.id.movingFilesScreen);
        pinCodeScreen = view.findViewById(R.id.pinCodeScreen);
        completeScreen = view.findViewById(R.id.migrateScreenComplete);
        permissionButton.setOnClickListener(this::onPermissionButtonClick);

        broadcastReceiver = WiFiP2PInstance.getInstance(getContext()).getBroadcastReceiver();

        // The fragment is passed as both listeners, so every exchange and key-generation result
        // comes back to the callbacks above.
        migrationSession = new KeyExchanger(KeyExchanger.MODE_RESPONDER, this, this);
        restorer = new BackupRestorer();
        wifiManager = (WifiManager) requireContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // Actions are added here, before the first onResume registers the receiver with this
        // filter.
        addWifiP2pActions();

    }

    @Override
    public OnboardingStep getOnboardingStep() {
        // Returns the local copy, which setStep and the completion handlers keep up to date.
        return wizardState;
    }

    @Override
    public void setStep(OnboardingStep state) {
        // The local copy is updated before the base class applies the step, so getOnboardingStep
        // returns it from then on.
        this.wizardState = state;
        super.setStep(state);
    }
}

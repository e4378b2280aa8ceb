/*
 * Runs the sending side of a Wi-Fi Direct migration from a fragment. Once location permission and
 * Wi-Fi are in place, it keeps scanning for services whose TXT records match this app. If the
 * tapped device's version matches, it connects and trades welcome and key-exchange messages with
 * the server while showing a PIN with a countdown. After the user picks accounts and the server
 * starts data exchange, it sends settings, then each backup file, then a backup of the chosen
 * accounts. Each send waits for the server's DataReceivedMessage, which runs the continuation
 * stored in pendingAck. BackupCollector and KeyExchanger report back through the listener
 * callbacks here, and every screen change first hides the state views through hideAllViews.
 */
package app.migration.client;

import android.Manifest;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abemart.wroup.client.WroupClient;
import com.abemart.wroup.common.WiFiDirectBroadcastReceiver;
import com.abemart.wroup.common.WiFiP2PError;
import com.abemart.wroup.common.WiFiP2PInstance;
import com.abemart.wroup.common.WroupDevice;
import com.abemart.wroup.common.WroupServiceDevice;
import com.abemart.wroup.common.listeners.ServiceConnectedListener;
import com.abemart.wroup.common.listeners.ServiceDisconnectedListener;
import com.abemart.wroup.common.listeners.ServiceDiscoveredListener;
import com.abemart.wroup.common.messages.MessageWrapper;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.data.DataType;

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

import app.dialog.ReceiverRegistry;

import account.AccountRepository;
import account2.SchoolAccount;
import app.settings.OptionGroup;
import app.settings.SettingsItem;
import app.ui.adapters.MigrationDeviceAdapter;
import app.migration2.MigrationAdapter;
import app.messages2.MessagesFragment;
import app.keyexchange.KeyExchanger;
import app.dialog.BackupCollector;
import crypto.EncryptedMessage;
import crypto.SignedMessage;
import session.LoginData;
import session.SessionItem;

import app.exchange.ExchangeListener;
import app.exchange.KeyGenerationListener;

import app.onboarding.OnboardingStep;
import button.ButtonConfig;

import setup.BaseFragment;
import app.migration.DataPayload;

import static app.migration.TxtRecordKeys.CAPABILITIES;
import static app.migration.TxtRecordKeys.DEVICE_NAME;
import static app.migration.TxtRecordKeys.PACKAGE;
import static app.migration.TxtRecordKeys.PUBLIC_KEY;
import static app.migration.TxtRecordKeys.SERVICE_ID;
import static app.migration.TxtRecordKeys.VERSION;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.DestroyFailedException;

/**
 * Acts as the message handler for the Wi-Fi link, the listener for both key exchange and key
 * generation, and the listener for the backup collector, so the protocol moves forward through the
 * callbacks below instead of through one linear method.
 */
public class MigrationClientFragment extends BaseFragment implements
        MessageHandler, ExchangeListener, KeyGenerationListener, BackupCollector.BackupListener {
    /**
     * Discovered services are listed only when the PACKAGE entry of their TXT record equals this
     * exact string.
     */
    private final String appPackage = "com.lorvavo.alrara";
    /**
     * Starts empty; addWifiP2pActions fills it in onViewCreated, and onResume registers the Wi-Fi
     * Direct broadcast receiver with it.
     */
    private final IntentFilter wifiIntentFilter = new IntentFilter();
    private final String tag = getClass().getSimpleName();
    /**
     * Backs deviceAdapter directly, so the discovery callbacks change this list in place and then
     * call notifyDataSetChanged to refresh the rows.
     */
    private final List<WroupServiceDevice> discoveredDevices = new ArrayList<>();
    /**
     * Connected server device
     */
    private WroupDevice connectedDevice = null;
    /**
     * Set while a continuousDiscovery round is running, so a second call from onResume or a
     * finished first scan cannot start an overlapping round.
     */
    private boolean discoveryRunning = false;
    private WifiManager wifiManager;
    /**
     * Built by a field initializer, so it exists before any view is created; setStep and the
     * handlers below replace it and push the new value to the base fragment.
     */
    private OnboardingStep currentStep = createInitialStep();
    private View.OnClickListener continueListener;
    private MigrationDeviceAdapter deviceAdapter;
    /**
     * Set only by onWelcome; the check four seconds after the welcome is sent reads it to decide
     * whether the server answered.
     */
    private boolean serverReady = false;
    private RecyclerView devicesList;
    /**
     * Holds the next step of the send sequence; each send replaces it, and onDataReceived runs the
     * current one when the server acknowledges.
     */
    private AckCallback pendingAck;
    private KeyExchanger keyExchange;
    /**
     * Makes connectWifiAndDiscover fetch the WroupClient instance only once, even when the
     * permission and Wi-Fi checks run again after a retry.
     */
    private boolean clientInitialized = false;
    private View permissionProblemView;
    private ImageButton refreshButton;
    private Button retryButton;
    private RecyclerView accountsList;
    private MigrationAdapter accountsAdapter;

    private View progressView;
    /**
     * State - Data collection/transfer progress
     */
    private View migrateScreen;
    /**
     * State - Migration finished successfully
     */
    private View migrateCompleteScreen;
    /**
     * State - Backup content selection (accounts + options)
     */
    private View backupSelectorScreen;
    private View emptyView;
    private WiFiDirectBroadcastReceiver broadcastReceiver;
    private WroupClient wroupClient;
    private ReceiverRegistry receiverRegistrar;
    /**
     * Set by showMigrationComplete, so the server disconnect listener shows no error once the
     * transfer has finished.
     */
    private boolean migrationFinished = false;
    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the fragment is started. The result goes to onLocationPermissionResult.
     */
    private final ActivityResultLauncher<String> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onLocationPermissionResult);
    /**
     * Opens the system Wi-Fi settings. On return, onWifiSettingsResult checks again whether Wi-Fi
     * is now enabled.
     */
    private final ActivityResultLauncher<Intent> wifiSettingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onWifiSettingsResult);
    /**
     * Migration
     */
    private BackupCollector migrationSender;
    private AccountRepository accountStore;
    /**
     * Filled by onFilesListed and walked by fileIndex; sendNextFile reads
     * filesToSend.get(fileIndex), so the index must stay below the size.
     */
    private List<File> filesToSend = new ArrayList<>();
    private int fileIndex = 0;
    /**
     * Starts at 12 progress steps; onStartDataExchange adds the app file count plus 2 before
     * sending begins, and incrementProgress divides progressDone by this.
     */
    private int progressTotal = 12;
    /**
     * Raised by one for every step shown. The failure handlers lower it by one, so the retried
     * step raises it again without drifting the bar.
     */
    private int progressDone = 0;
    private View pinCodeScreen;
    private View waitScreen;

    private StartKeyExchangeMessage serverKeyRequest;

    /**
     * Starts searching for server devices.
     */
    private void startDeviceDiscovery() {
        // Discovery starts from a clean screen with refresh disabled; the callbacks enable refresh
        // again when the scan ends or fails.
        hideAllViews();
        refreshButton.setEnabled(false);
        // While a server is connected no scan runs, so the method returns after only hiding the
        // views.
        if (this.connectedDevice != null) {
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        // The first scan lasts 5 seconds; when it finishes it hands over to continuousDiscovery,
        // which repeats 7-second rounds.
        wroupClient.discoverServices(5000L, new ServiceDiscoveredListener() {
            /**
             * Retries the device discovery
             *
             * @param view Unused
             */
            private void retry(View view) {
                // Used as the error panel's retry action, so a failed scan can be repeated from
                // the same button.
                startDeviceDiscovery();
            }

            @Override
            public void onError(WiFiP2PError wiFiP2PError) {
                final Context context = getContext();
                // The fragment may be detached by the time the scan reports back; without a
                // context, getString and the views cannot be used, so the result is ignored.
                if (context == null) return;

                refreshButton.setEnabled(true);
                progressView.setVisibility(View.INVISIBLE);

                // The generic text holds the raw reason number; only the unsupported and busy
                // reasons get a readable string.
                String message = "Reason code " + wiFiP2PError.getReason();

                if (wiFiP2PError.getReason() == WiFiP2PError.P2P_NOT_SUPPORTED.getReason())
                    message = getString(R.string.wifi_p2p_support);
                else if (wiFiP2PError.getReason() == WiFiP2PError.BUSSY.getReason())
                    message = getString(R.string.wifi_p2p_busy);
                showError(this::retry, getString(R.string.error_occurred), message);

            }

            @Override
            public void onFinishServiceDeviceDiscovered(List<WroupServiceDevice> list) {
                final Context context = getContext();
                if (context == null) return;
                // While the adapter reports busy, scan results are dropped and the list is left as
                // it is.
                if (deviceAdapter.isBusy()) return;
                refreshButton.setEnabled(true);
                progressView.setVisibility(View.INVISIBLE);
                // Each finished scan rebuilds the list from scratch, so services that stopped
                // advertising drop out of it.
                discoveredDevices.clear();
                for (WroupServiceDevice host : list) {
                    // A service is listed only when all six TXT keys are present, because later
                    // code reads VERSION with Integer.parseInt and the other entries through the
                    // adapter.
                    if (host.getTxtRecordMap().containsKey(PACKAGE)
                            && host.getTxtRecordMap().containsKey(SERVICE_ID)
                            && host.getTxtRecordMap().containsKey(PUBLIC_KEY)
                            && host.getTxtRecordMap().containsKey(DEVICE_NAME)
                            && host.getTxtRecordMap().containsKey(VERSION)
                            && host.getTxtRecordMap().containsKey(CAPABILITIES)) {
                        if (appPackage.equals(host.getTxtRecordMap().get(PACKAGE))) {
                            discoveredDevices.add(host);
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                }

                // Keeps scanning after the first round so new servers keep appearing;
                // continuousDiscovery returns at once if a round is already running, the adapter
                // is busy, or a device is connected.
                continuousDiscovery();
            }

            @Override
            public void onNewServiceDeviceDiscovered(WroupServiceDevice host) {
                final Context context = getContext();
                if (context == null) return;
                if (deviceAdapter.isBusy()) return;
                if (host.getTxtRecordMap().containsKey(PACKAGE)
                        && host.getTxtRecordMap().containsKey(SERVICE_ID)
                        && host.getTxtRecordMap().containsKey(PUBLIC_KEY)
                        && host.getTxtRecordMap().containsKey(DEVICE_NAME)
                        && host.getTxtRecordMap().containsKey(VERSION)
                        && host.getTxtRecordMap().containsKey(CAPABILITIES)) {
                    if (appPackage.equals(host.getTxtRecordMap().get(PACKAGE))) {

                        if (!discoveredDevices.contains(host)) {
                            discoveredDevices.add(host);
                        }
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Continue the search.
     */
    private void continuousDiscovery() {
        // These three guards end the repeat chain: it stops when a round is active, when the
        // adapter is busy, or once a server connection exists.
        if (discoveryRunning) return;
        if (deviceAdapter.isBusy()) return;
        if (connectedDevice != null) return;
        discoveryRunning = true;
        // Each round runs 7 seconds, and its finish callback starts the next one, so scanning
        // continues while the screen shows the list.
        wroupClient.discoverServices(7000L, new ServiceDiscoveredListener() {
            /**
             * Retries the device discovery
             *
             * @param view Unused
             */
            private void retry(View view) {
                startDeviceDiscovery();
            }

            @Override
            public void onError(WiFiP2PError wiFiP2PError) {
                final Context context = getContext();
                if (context == null) return;
                // Unlike the first scan's error handler, this one shows nothing while the adapter
                // is busy.
                if (deviceAdapter.isBusy()) return;

                refreshButton.setEnabled(true);
                progressView.setVisibility(View.INVISIBLE);
                String message = "Reason code " + wiFiP2PError.getReason();

                if (wiFiP2PError.getReason() == WiFiP2PError.P2P_NOT_SUPPORTED.getReason())
                    message = getString(R.string.wifi_p2p_support);
                else if (wiFiP2PError.getReason() == WiFiP2PError.BUSSY.getReason())
                    message = getString(R.string.wifi_p2p_busy);

                showError(this::retry, getString(R.string.error_occurred), message);
            }

            @Override
            public void onFinishServiceDeviceDiscovered(List<WroupServiceDevice> list) {
                final Context context = getContext();
                if (context == null) return;
                if (deviceAdapter.isBusy()) return;
                // Unlike the first scan, this rebuild checks contains before adding, so a host
                // reported twice in one result list appears once.
                discoveredDevices.clear();
                for (WroupServiceDevice host : list) {
                    if (host.getTxtRecordMap().containsKey(PACKAGE)
                            && host.getTxtRecordMap().containsKey(SERVICE_ID)
                            && host.getTxtRecordMap().containsKey(PUBLIC_KEY)
                            && host.getTxtRecordMap().containsKey(DEVICE_NAME)
                            && host.getTxtRecordMap().containsKey(VERSION)
                            && host.getTxtRecordMap().containsKey(CAPABILITIES)) {
                        if (appPackage.equals(host.getTxtRecordMap().get(PACKAGE)) && !discoveredDevices.contains(host)) {
                            discoveredDevices.add(host);
                        }
                    }

                }

                // One refresh after the whole list is rebuilt. Clearing discoveryRunning before
                // recursing lets the next round pass the first guard.
                deviceAdapter.notifyDataSetChanged();
                discoveryRunning = false;
                continuousDiscovery();
            }

            @Override
            public void onNewServiceDeviceDiscovered(WroupServiceDevice host) {
                final Context context = getContext();
                if (context == null) return;
                if (deviceAdapter.isBusy()) return;
                // Applies the same six-key and package filter as the other scan callbacks, so
                // every listed host can be parsed when tapped.
                if (host.getTxtRecordMap().containsKey(PACKAGE)
                        && host.getTxtRecordMap().containsKey(SERVICE_ID)
                        && host.getTxtRecordMap().containsKey(PUBLIC_KEY)
                        && host.getTxtRecordMap().containsKey(DEVICE_NAME)
                        && host.getTxtRecordMap().containsKey(VERSION)
                        && host.getTxtRecordMap().containsKey(CAPABILITIES)) {
                    if (appPackage.equals(host.getTxtRecordMap().get(PACKAGE))) {

                        if (!discoveredDevices.contains(host)) {
                            discoveredDevices.add(host);
                        }
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    /**
     * Registers the four standard Wi-Fi Direct broadcasts (state, peers, connection, this device)
     * that the broadcast receiver reacts to.
     */
    private void addWifiP2pActions() {
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    }

    /**
     * Builds the first step with a close button and a continue button.
     */
    private OnboardingStep createInitialStep() {
        // The close button ends the hosting activity; the null check skips this when the fragment
        // is no longer attached.
        ButtonConfig closeButton = new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.close, true, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        ButtonConfig continueButton = new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.wilma_continue, false, false, continueListener);
        // The first step shows the migration client title with close and continue buttons; later
        // handlers hide or rewire these buttons through setStep.
        return new OnboardingStep(closeButton, continueButton, R.string.migration_client, false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates one layout that holds every state screen; onViewCreated looks them up and the
        // other methods switch them by visibility.
        return inflater.inflate(R.layout.client_migration_slide_1, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects and unregisters here and in onDetach. The isRegistered check keeps the
        // second of these calls from unregistering the receiver again.
        if (wroupClient != null) {
            wroupClient.disconnect();
        }
        if (receiverRegistrar != null && receiverRegistrar.isRegistered(broadcastReceiver)) {
            receiverRegistrar.unregister(broadcastReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the key exchange together with the view, because its callbacks update views that
        // no longer exist after this.
        this.keyExchange.stop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (wroupClient != null) {
            wroupClient.disconnect();
        }
        if (receiverRegistrar != null && receiverRegistrar.isRegistered(broadcastReceiver)) {
            receiverRegistrar.unregister(broadcastReceiver);
        }
    }

    /**
     * Hide all views
     */
    private void hideAllViews() {
        // Hides every overlay state. migrateScreen and migrateCompleteScreen are left as they are,
        // so the progress screen stays up while it is active.
        permissionProblemView.setVisibility(View.GONE);
        waitScreen.setVisibility(View.GONE);
        pinCodeScreen.setVisibility(View.GONE);
        backupSelectorScreen.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        // Recomputes whether the device list or the empty view shows from the adapter's count, so
        // hiding overlays brings back the right one.
        updateListVisibility(deviceAdapter);
    }

    private void updateListVisibility(@NonNull MigrationDeviceAdapter adapter) {
        // An empty adapter shows emptyView instead of the list; for example, a count of 0 gives
        // list GONE and empty VISIBLE.
        devicesList.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void requestLocationPermission() {
        final Activity activity = requireActivity();
        // Keeps the screen on for the whole session so the device does not sleep during scanning,
        // key exchange or transfer.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runtime permissions exist only from Android 6.0; older versions skip straight to the
        // Wi-Fi check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Context context = requireContext();
            // Wi-Fi Direct service discovery needs fine location permission; without it the
            // launcher asks and this method resumes through onLocationPermissionResult.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                return;
            }
        }
        connectWifiAndDiscover();
    }

    private void onLocationPermissionResult(Boolean isGranted) {
        // After a grant, the request method runs again, and this time its permission check passes
        // and goes on to the Wi-Fi check.
        if (isGranted) {
            requestLocationPermission();
        } else {
            showError(this::onLocationRetry, getString(R.string.permissions_problem), getString(R.string.permissions_problem_msg));
        }
    }

    private void onLocationRetry(View view) {
        requestLocationPermission();
    }

    private void connectWifiAndDiscover() {
        // With Wi-Fi off, the settings screen opens and onWifiSettingsResult decides what happens
        // next, so discovery does not start yet.
        if (!wifiManager.isWifiEnabled()) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            wifiSettingsLauncher.launch(intent);
            return;
        }
        if (!clientInitialized) {
            // Uses the application context, so the singleton client does not hold a reference to
            // this fragment's activity.
            wroupClient = WroupClient.getInstance(requireContext().getApplicationContext());
            clientInitialized = true;
        }
        startDeviceDiscovery();
    }

    private void onWifiSettingsResult(ActivityResult result) {
        // The user can come back from settings with Wi-Fi still off; that shows an error whose
        // retry runs the whole permission check again.
        if (!wifiManager.isWifiEnabled()) {
            showError(this::onWifiRetry, getString(R.string.wifi_disabled), getString(R.string.wifi_disabled_msg));
        } else {
            hideAllViews();
            // Goes back through the permission check instead of straight to discovery, so
            // permission and Wi-Fi are checked in the same order every time.
            requestLocationPermission();
        }
    }

    private void onWifiRetry(View view) {
        requestLocationPermission();
    }

    private void startKeygen() {
        hideAllViews();
        showWaitScreen(getString(R.string.generating_keys), getString(R.string.wilma_please_wait));
        // The result arrives in onKeysGenerated or onKeyGenerationError.
        keyExchange.generateKeys();
    }

    private void onKeygenRetry(View view) {
        startKeygen();
    }

    private void showKeygenError(Exception exception) {
        hideAllViews();
        showError(this::onKeygenRetry, getString(R.string.error_occurred), exception.getMessage());
    }

    private void onTransferRetry(View view) {
        transferKeys();
    }

    private void showTransferError(Exception exception) {
        hideAllViews();
        showError(this::onTransferRetry, getString(R.string.error_occurred), exception.getMessage());
    }

    private void onSendRetry(View view) {
        retrySendStep();
    }

    private void onSettingsRetry(View view) {
        sendSettings();
    }

    private void onAccountsRetry(View view) {
        sendAccounts();
    }

    private void onSendFilesRetry(View view) {
        sendDatabases();
    }

    private void onKeyRetry(View view) {
        // A failed file load retries the same fileIndex, so files already acknowledged are not
        // sent again.
        sendNextFile();
    }

    private void onKeygenFailedRetry(View view) {
        startKeygen();
    }

    private void showTamperError(String message) {
        hideAllViews();
        // Its retry action only hides the views; the link is already closed by
        // onSecurityViolation, so a new scan must be started from refresh.
        showError(this::hideWaitScreen, getString(R.string.tamper_detected), getString(R.string.tamper_detected_msg, message));
    }

    private void hideWaitScreen(View view) {
        hideAllViews();
    }

    private void onScanRetry(View view) {
        requestLocationPermission();
    }

    private void incrementProgress() {
        final ProgressBar progressBar = migrateScreen.findViewById(R.id.migprogress);
        // The bar stays indeterminate until the first counted step, then shows a percentage.
        progressBar.setIndeterminate(false);
        progressDone++;

        // For example, 5 of 19 steps gives 26.3, shown as 26 after the int cast.
        final double progress = (double) progressDone / progressTotal * 100.0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The animated setProgress overload exists only from Android 7.0, so older versions
            // jump without animation.
            progressBar.setProgress((int) progress, true);
        } else {
            progressBar.setProgress((int) progress);
        }
    }

    /**
     * Update the status word
     *
     * @param status Status word
     */
    private void setStatusText(String status) {
        final TextView statusField = migrateScreen.findViewById(R.id.status);
        statusField.setText(status);
    }

    /**
     * Show an error.
     *
     * @param retryListener Retry button on click listener.
     * @param title         The title of the error.
     * @param message       The message of the error.
     */
    private void showError(View.OnClickListener retryListener, String title, String message) {
        // Hides both the list and the empty view so the error panel is the only main content. The
        // one shared retry button gets the new listener, replacing any earlier one.
        devicesList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        permissionProblemView.setVisibility(View.VISIBLE);
        final TextView errorTitleView = permissionProblemView.findViewById(R.id.titleErr);
        final TextView errorMsgView = permissionProblemView.findViewById(R.id.msgErr);
        errorTitleView.setText(title);
        errorMsgView.setText(message);
        retryButton.setOnClickListener(retryListener);
    }

    /**
     * Shows the progress screen and starts listing the backup files.
     */
    private void sendDatabases() {
        // The first counted step after the settings are acknowledged. Listing the backup files
        // answers in onFilesListed or onFilesFailed.
        hideAllViews();
        migrateScreen.setVisibility(View.VISIBLE);
        setStatusText(getString(R.string.preparing));
        incrementProgress();
        // start listing
        migrationSender.listBackupFiles(getContext(), this);
    }

    /**
     * Loads the current file for sending.
     */
    private void sendNextFile() {
        // Precondition: fileIndex is below filesToSend.size(); onFilesListed and the file
        // acknowledgement check this before calling.
        File current = filesToSend.get(fileIndex);
        // The result arrives in onFileLoaded or onFileFailed.
        migrationSender.loadFile(getContext(), current, this);
    }

    /**
     * Shows the progress screen and loads the shared preferences.
     */
    private void sendSettings() {
        hideAllViews();
        migrateScreen.setVisibility(View.VISIBLE);
        setStatusText(getString(R.string.preparing));
        incrementProgress();
        // The first data step of the transfer; the result arrives in onSharedPrefsLoaded or
        // onSharedPrefsFailed.
        migrationSender.loadSharedPrefs(getContext(), this);
    }

    /**
     * Creates the backup from the selected options.
     */
    private void sendFilesList() {
        hideAllViews();
        migrateScreen.setVisibility(View.VISIBLE);
        setStatusText(getString(R.string.preparing));
        incrementProgress();
        // Requires accountsAdapter from onContinueSelection; its parent list holds the account and
        // option choices the user made.
        List<OptionGroup> options = accountsAdapter.getParentList();
        // The backup of the chosen accounts arrives in onBackupCreated, or onBackupFailed reports
        // an error.
        migrationSender.createBackup(accountStore, options, this);
    }

    /**
     * Shows the progress screen and loads the databases.
     */
    private void sendAccounts() {
        hideAllViews();
        migrateScreen.setVisibility(View.VISIBLE);
        setStatusText(getString(R.string.preparing));
        incrementProgress();
        // The result arrives in onDatabasesLoaded or onDatabasesFailed.
        migrationSender.loadDatabases(getContext(), this);
    }

    /**
     * Start key exchange (client side).
     */
    private void startKeyExchange() {
        hideAllViews();
        showWaitScreen(getString(R.string.preparing), getString(R.string.wilma_please_wait));
        // Starts the initiator side; KeyExchanger answers with onEncryptedReady, which shows the
        // PIN, or onExchangeInitError.
        keyExchange.startExchange();
    }

    /**
     * Reads the server's key from the key exchange request.
     *
     * @param message Server's key exchange request.
     */
    private void requestServerKey(StartKeyExchangeMessage message) {
        hideAllViews();
        // Kept so the error retries in onSecondaryKeyError and onSecondaryCodeInvalid can repeat
        // the derivation with the same request.
        this.serverKeyRequest = message;
        showWaitScreen(getString(R.string.reading_server_key), getString(R.string.wilma_please_wait));
        // The derived key is reported through onSecondaryKeyDerived, or an error through
        // onSecondaryKeyError or onSecondaryCodeInvalid.
        keyExchange.deriveSecondaryKey(message.getEncryptedKey());
    }

    /**
     * Transfer the secondary keys.
     */
    private void transferKeys() {
        hideAllViews();
        showWaitScreen(getString(R.string.transferring_keys), getString(R.string.wilma_please_wait));
        // Its result arrives as onSignedMessageReady, which forwards the signed data to the
        // server, or as onTransferError.
        keyExchange.transferSecondaryKeys();
    }

    private void showWaitScreen(String title, String message) {
        // Clears the other overlays first, so the wait screen is the only one shown.
        hideAllViews();
        waitScreen.setVisibility(View.VISIBLE);
        final TextView titleText = waitScreen.findViewById(R.id.waittitle);
        final TextView messageText = waitScreen.findViewById(R.id.waitmessage);
        titleText.setText(title);
        messageText.setText(message);
    }

    @Override
    public void setStep(OnboardingStep step) {
        // Recorded here so getOnboardingStep returns the step that was last pushed to the base
        // fragment.
        this.currentStep = step;
        super.setStep(step);
    }

    private void retrySendStep() {
        OnboardingStep step = getOnboardingStep();
        // Hides both navigation buttons and locks navigation, so the user cannot leave or restart
        // while data is being sent.
        step.getSecondaryButton().setVisible(false);
        step.getPrimaryButton().setVisible(false);
        step.setNavigationLocked(true);
        this.currentStep = step;
        setStep(step);
        hideAllViews();
        migrateScreen.setVisibility(View.VISIBLE);
        // Sending always starts again from the settings, whichever step failed, and then continues
        // through the acknowledgement chain.
        sendSettings();
    }

    /**
     * @return Current step
     */
    @Override
    public OnboardingStep getOnboardingStep() {
        return currentStep;
    }

    @Override
    public void onKeepScreenOn() {
        // Used as the entry point once the screen is kept on; it starts the permission, Wi-Fi and
        // discovery sequence.
        requestLocationPermission();
    }

    @Override
    public void onSecondaryKeyDerived() {
        // Once the server's key is derived, this side generates its own keys next.
        startKeygen();
    }

    @Override
    public void onBackupCreated(List<LoginData> data) {
        // The final data step; once the server acknowledges the accounts, a DoneMigrationMessage
        // is sent and the completion screen is shown.
        setStatusText(getString(R.string.sending_accounts));
        incrementProgress();
        // Send accounts
        wroupClient.sendMessageToServer(MessageCodec.createMessage(connectedDevice, new DataMessage(DataType.ACCOUNTS, data)));
        // Set after the send; onDataReceived runs it on the UI thread when the server replies with
        // DataReceivedMessage.
        pendingAck = new AckCallback() {
            @Override
            public void onAcknowledged() {
                wroupClient.sendMessageToServer(MessageCodec.createMessage(connectedDevice, new DoneMigrationMessage()));
                showMigrationComplete();
            }
        };
    }

    @Override
    public void onSharedPrefsLoaded(List<SessionItem> preferences) {
        setStatusText(getString(R.string.sending_settings));
        incrementProgress();
        // Send settings
        wroupClient.sendMessageToServer(MessageCodec.createMessage(connectedDevice, new DataMessage(DataType.PREFERENCES, new DataPayload(preferences))));
        // Settings acknowledged means the backup files come next, through sendDatabases.
        pendingAck = new AckCallback() {
            @Override
            public void onAcknowledged() {
                sendDatabases();
            }
        };
    }

    @Override
    public void onDatabasesLoaded(List<SessionItem> databases) {
        setStatusText(getString(R.string.sending_databases));
        incrementProgress();
        // Send databases
        wroupClient.sendMessageToServer(MessageCodec.createMessage(connectedDevice, new DataMessage(DataType.DB_EXPORT, new DataPayload(databases))));
        // This acknowledgement calls sendAccounts, which loads the databases again through
        // loadDatabases.
        pendingAck = new AckCallback() {
            @Override
            public void onAcknowledged() {
                sendAccounts();
            }
        };
    }

    @Override
    public void onFilesListed(List<File> files) {
        filesToSend = files;
        fileIndex = 0;
        // An empty list loads no file and goes straight to sendFilesList.
        if (!files.isEmpty()) {
            setStatusText(getString(R.string.packing_files));
            incrementProgress();
            sendNextFile();
        } else {
            sendFilesList();
        }
    }

    @Override
    public void onFileLoaded(SessionItem data) {
        setStatusText(getString(R.string.sending_files));
        incrementProgress();
        // After the last file's acknowledgement, fileIndex equals the size, for example 3 of 3,
        // and sending moves on to the account backup.
        pendingAck = new AckCallback() {
            @Override
            public void onAcknowledged() {
                fileIndex++;
                if (fileIndex < filesToSend.size()) {
                    sendNextFile();
                } else {
                    sendFilesList();
                }
            }
        };
        // Send internal file
        wroupClient.sendMessageToServer(MessageCodec.createMessage(connectedDevice, new DataMessage(DataType.INTERNAL_FILE, data)));
    }

    @Override
    public void onExchangeInitError(Exception exception) {
        hideAllViews();
        // The retry starts the whole key exchange again, including a new PIN.
        showError(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startKeyExchange();
            }
        }, getString(R.string.preparation_failed), exception.getMessage());
    }

    @Override
    public void onTransferError(Exception e) {
        if (getActivity() == null) return;

        // KeyExchanger may call from a background thread, so the error screen is posted to the UI
        // thread.
        getActivity().runOnUiThread(() -> showTransferError(e));
    }

    @Override
    public void onPeerKeyReceived() {
        // The peer's key has arrived, so the secondary keys can now be transferred.
        transferKeys();
    }

    @Override
    public void onKeysGenerated() {
        // The TransferKeyRequestMessage goes to the server only while the fragment is attached;
        // otherwise this step is dropped.
        if (getActivity() == null) return;

        hideAllViews();
        showWaitScreen(getString(R.string.transferring_keys), getString(R.string.wilma_please_wait));
        wroupClient.sendMessageToServer(MessageCodec.createMessage(connectedDevice, new TransferKeyRequestMessage()));
    }

    @Override
    public void onFileFailed(Exception exception) {
        // The index is not changed, so the retry through onKeyRetry reloads the same file.
        exception.printStackTrace();
        hideAllViews();
        showError(this::onKeyRetry, getString(R.string.error_occurred), exception.getMessage());
    }

    @Override
    public void onBackupFailed(Exception exception) {
        hideAllViews();
        // Lowers the counter so the retried step does not count twice; for example, a failure at
        // step 7 goes back to 6, and the retry raises it to 7 again.
        --progressDone;
        showError(this::onSendRetry, getString(R.string.error_occurred), exception.getMessage());
    }

    @Override
    public void onSignedMessageReady(SignedMessage signedData) {
        // Wrap & send signed data to server.
        wroupClient.sendMessageToServer(MessageCodec.createMessage(connectedDevice, new StartDataKeyExchangeMessage(signedData)));
    }

    @Override
    public void onKeyGenerationError(Exception e) {
        hideAllViews();
        showError(this::onKeygenFailedRetry, getString(R.string.migration_keygen_failed), e.getMessage());
    }

    @Override
    public void onEncryptedReady(EncryptedMessage data) {
        hideAllViews();
        // Show PIN with countdown timer
        ((TextView) pinCodeScreen.findViewById(R.id.pinCode)).setText(String.valueOf(this.keyExchange.getExchangeCode()));
        pinCodeScreen.setVisibility(View.VISIBLE);
        ((ProgressBar) pinCodeScreen.findViewById(R.id.pinCodeTimer)).setProgress(100);
        this.keyExchange.startTimeout();
        // Clears the secret key on the message before it is wrapped and sent, and stamps the
        // request with the current time.
        data.setSecretKey(null);
        wroupClient.sendMessageToServer(MessageCodec.createMessage(connectedDevice, new StartKeyExchangeMessage(data, new Date())));
    }

    @Override
    public void onSecondaryKeyError(Exception exception) {
        if (getActivity() == null) return;

        // The retry repeats the derivation with the request saved in serverKeyRequest.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestServerKey(serverKeyRequest);
                    }
                }, getString(R.string.wilma_something_went_wrong), exception.getMessage());
            }
        });
    }

    /**
     * The client does not act on these incoming message types; the methods exist because the
     * handler interface requires them.
     */
    @Override
    public void onDoneMigration(DoneMigrationMessage message, WroupDevice from) {
    }

    @Override
    public void onTransferKeyRequest(TransferKeyRequestMessage message, WroupDevice from) {
    }

    @Override
    public void onSecurityViolation(String description) {
        try {
            // The keys are destroyed first. If that fails, the stack trace is printed and the
            // session is still cancelled below.
            this.keyExchange.destroyKeys();
        } catch (DestroyFailedException e) {
            e.printStackTrace();
        }
        // Without an attached activity the method returns here, before the server gets the cancel
        // message and before the link is dropped.
        if (getActivity() == null) return;

        // Show tamper info
        getActivity().runOnUiThread(() -> showTamperError(description));
        // The cancel message goes out before connectedDevice is cleared, because createMessage
        // addresses it to that device.
        wroupClient.sendMessageToServer(MessageCodec.createMessage(connectedDevice, new CancelKeyExchangeMessage(new Date())));
        wroupClient.disconnect();
        connectedDevice = null;
    }

    @Override
    public void onSecondaryCodeInvalid(Exception exception) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An invalid server PIN also retries with the same saved request instead
                        // of waiting for a new one.
                        requestServerKey(serverKeyRequest);
                    }
                }, getString(R.string.server_pincode_match_invalid), getString(R.string.server_pincode_match_invalid_msg));
            }
        });
    }

    @Override
    public void onPrimaryKeyDerived() {

    }

    @Override
    public void onExchangeTimeout() {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Asks the server to renew and restarts the local exchange, which produces a new
                // PIN through onEncryptedReady. The bar goes back to full for the new countdown.
                wroupClient.sendMessageToServer(MessageCodec.createMessage(connectedDevice, new RenewKeyExchangeMessage()));
                ProgressBar pb = pinCodeScreen.findViewById(R.id.pinCodeTimer);
                pb.setProgress(0);
                startKeyExchange();
                pb.setProgress(100);
            }
        });
    }

    @Override
    public void onTimeRemaining(long remain) {
        ProgressBar pb = pinCodeScreen.findViewById(R.id.pinCodeTimer);
        // The remaining time is turned into a percentage of the full timeout; for example, a third
        // of TIMEOUT_SECONDS left gives 33.
        int remainPercent = (int) (((double) remain / (double) KeyExchanger.TIMEOUT_SECONDS) * 100.00);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pb.setProgress(remainPercent, true);
        } else {
            pb.setProgress(remainPercent);
        }
    }

    @Override
    public void onPrimaryKeyError(Exception exception) {

    }

    @Override
    public void onPeerKeyError(Exception exception) {
        if (getActivity() == null) return;

        // A failure with the peer key is shown as a key generation error, and the retry generates
        // keys again.
        getActivity().runOnUiThread(() -> showKeygenError(exception));
    }

    @Override
    public void onCodeExpired() {

    }

    @Override
    public void onFinished() {
        super.onFinished();
    }

    @Override
    public void onDatabasesFailed(Exception exception) {
        exception.printStackTrace();
        hideAllViews();
        // Undoes this step's progress increment, because the retry through sendAccounts counts it
        // again.
        --progressDone;
        showError(this::onAccountsRetry, getString(R.string.error_occurred), exception.getMessage());
    }

    @Override
    public void onSharedPrefsFailed(Exception exception) {
        hideAllViews();
        --progressDone;
        // The retry calls sendSettings, which counts its step again after this decrement.
        showError(this::onSettingsRetry, getString(R.string.error_occurred), exception.getMessage());
    }

    @Override
    public void onFilesFailed(Exception exception) {
        hideAllViews();
        --progressDone;
        // The retry calls sendDatabases, which lists the backup files and counts its step again.
        showError(this::onSendFilesRetry, getString(R.string.error_occurred), exception.getMessage());
    }

    private void showMigrationComplete() {
        hideAllViews();
        // Set before the views change, so a disconnect after this point shows no error.
        migrationFinished = true;
        OnboardingStep step = getOnboardingStep();
        step.getSecondaryButton().setVisible(true);
        step.getSecondaryButton().setEnabled(true);

        // The only remaining button closes the hosting activity; the primary button is hidden and
        // navigation locked.
        step.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        step.getPrimaryButton().setVisible(false);
        step.setNavigationLocked(true);
        this.currentStep = step;
        setStep(step);
        migrateCompleteScreen.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDataReceived(DataReceivedMessage message, WroupDevice from) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs whichever continuation the last send stored, so each acknowledgement moves
                // the sequence exactly one step forward.
                pendingAck.onAcknowledged();
            }
        });
    }

    @Override
    public void onWelcome(WelcomeMessage message, WroupDevice from) {
        // Lets the four-second check after the welcome know the server answered; the key exchange
        // then starts on the UI thread.
        this.serverReady = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startKeyExchange();
            }
        });
    }

    @Override
    public void onStartKeyExchange(StartKeyExchangeMessage message, WroupDevice from) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The server's key request starts the derivation of the secondary key on this
                // side.
                requestServerKey(message);
            }
        });
    }

    @Override
    public void onStartDataKeyExchange(StartDataKeyExchangeMessage message, WroupDevice from) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWaitScreen(getString(R.string.decrypting_keys), getString(R.string.wilma_please_wait));
                // The decrypted result comes back through the key exchange listener callbacks.
                keyExchange.decryptSecondaryMessage(message.getEncryptedKey());
            }
        });
    }

    @Override
    public void onStartDataExchange(StartDataExchangeMessage message, WroupDevice from) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, with 5 app files the total grows from 12 to 19 before any step is
                // sent.
                progressTotal += migrationSender.countAppFiles(getContext()) + 2;
                retrySendStep();
            }
        });
    }

    @Override
    public void onServerBusy(ServerBusyMessage message, WroupDevice from) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The link is dropped and connectedDevice is cleared, so startDeviceDiscovery
                // can scan again.
                wroupClient.disconnect();
                // Clearing connectedDevice lets the connection timeout from onDeviceClicked see no
                // connection.
                connectedDevice = null;
                showError(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refreshButton.setEnabled(true);
                        hideAllViews();
                        startDeviceDiscovery();
                    }
                }, getString(R.string.device_busy), getString(R.string.device_busy_msg));
            }
        });
    }

    @Override
    public void onWaitServerKeyExchange(WaitServerKeyExchangeMessage message, WroupDevice from) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The local exchange stops while the server works on its side; this side waits for
                // the server's next message.
                keyExchange.abort();
                hideAllViews();
                showWaitScreen(getString(R.string.waiting_for_response), getString(R.string.wilma_please_wait));
            }
        });
    }

    @Override
    public void onPrimaryCodeInvalid(Exception exception) {

    }

    @Override
    public void onCancelKeyExchange(CancelKeyExchangeMessage message, WroupDevice from) {

    }

    @Override
    public void onContinueSelection(ContinueSelectionMessage message, WroupDevice from) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAllViews();
                backupSelectorScreen.setVisibility(View.VISIBLE);
                List<OptionGroup> options = new ArrayList<>();
                // Build list of selectable accounts
                for (SchoolAccount account : accountStore.getAccounts()) {
                    // Each stored account becomes one selectable group with the default settings
                    // items.
                    options.add(new OptionGroup(SettingsItem.createDefaults(getContext()), account));
                }
                // Update step when selection changes
                accountsAdapter = new MigrationAdapter(getContext(), options, new MigrationAdapter.CountListener() {
                    @Override
                    public void onCountChanged(int selected) {
                        OnboardingStep step = getOnboardingStep();
                        // The send button shows only while at least one account is selected.
                        step.getSecondaryButton().setVisible(selected > 0);
                        currentStep = step;
                        setStep(step);
                    }
                });
                // Replaces any earlier adapter with one built from the current account list.
                accountsList.setAdapter(accountsAdapter);
                accountsList.setLayoutManager(new GridLayoutManager(getContext(), 1));
                accountsList.addItemDecoration(new MessagesFragment.GridSpacingItemDecoration(1, 20, false));

                OnboardingStep step = getOnboardingStep();
                step.getSecondaryButton().setVisible(true);
                step.getSecondaryButton().setEnabled(true);
                step.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Asks the server to start the transfer; the server's reply arrives in
                        // onStartDataExchange, which starts sending.
                        wroupClient.sendMessageToServer(MessageCodec.createMessage(connectedDevice, new StartDataExchangeMessage()));
                    }
                });
                currentStep = step;
                setStep(step);
            }
        });
    }

    @Override
    public void onData(DataMessage dataMessage, WroupDevice from) {

    }

    @Override
    public void onRenewKeyExchange(RenewKeyExchangeMessage message, WroupDevice from) {

    }

    @Override
    public void onOtherDevice(MessageWrapper message) {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (wroupClient != null) {
            // Resumes scanning after a pause if the client exists. continuousDiscovery skips this
            // when a server is connected or a round is already running.
            continuousDiscovery();
        }
        if (receiverRegistrar != null && !receiverRegistrar.isRegistered(broadcastReceiver)) {
            // The receiver is registered while the fragment is resumed; onDestroy and onDetach
            // unregister it.
            receiverRegistrar.register(broadcastReceiver, wifiIntentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // All views and collaborators are set up before requestLocationPermission at the end
        // starts the flow that uses them.
        receiverRegistrar = new ReceiverRegistry(getContext());
        permissionProblemView = view.findViewById(R.id.permissionproblem);
        retryButton = view.findViewById(R.id.permisison);
        // Runs as initiator, and this fragment serves as both its exchange listener and its key
        // generation listener.
        keyExchange = new KeyExchanger(KeyExchanger.MODE_INITIATOR, this, this);
        refreshButton = view.findViewById(R.id.refresh);
        progressView = view.findViewById(R.id.progress);

        emptyView = view.findViewById(R.id.emptyView);
        waitScreen = view.findViewById(R.id.waitscreen);
        devicesList = view.findViewById(R.id.devicesList);
        pinCodeScreen = view.findViewById(R.id.pinCodeScreen);
        backupSelectorScreen = view.findViewById(R.id.backupContentSelector);
        migrateCompleteScreen = view.findViewById(R.id.migrateScreenComplete);
        migrateScreen = view.findViewById(R.id.migrateScreen);
        accountsList = view.findViewById(R.id.accountsview);
        // The account store provides the accounts listed in onContinueSelection and used by
        // createBackup.
        accountStore = AccountRepository.getInstance(getContext());
        migrationSender = new BackupCollector();
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDeviceDiscovery();
            }
        });
        wifiManager = (WifiManager) requireContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wraps the discoveredDevices list itself, so changes made by the discovery callbacks
        // appear after notifyDataSetChanged.
        deviceAdapter = new MigrationDeviceAdapter(getContext(), discoveredDevices, new MigrationDeviceAdapter.OnDeviceClickListener() {
            private void retryAfterOldApp(View view) {
                // Clears the busy state so discovery results are accepted again, and forgets any
                // device before scanning anew.
                deviceAdapter.setBusy(false);
                deviceAdapter.notifyDataSetChanged();
                refreshButton.setEnabled(true);
                connectedDevice = null;
                hideAllViews();
                startDeviceDiscovery();
            }

            private void retryAfterOldPhone(View view) {
                deviceAdapter.setBusy(false);
                deviceAdapter.notifyDataSetChanged();
                refreshButton.setEnabled(true);
                connectedDevice = null;
                hideAllViews();
                startDeviceDiscovery();
            }

            @Override
            public void onDeviceClicked(int pos, WroupServiceDevice device) {
                // VERSION is always present because discovery lists only hosts with all six keys;
                // a value that is not a number makes parseInt throw NumberFormatException.
                int version = Integer.parseInt(device.getTxtRecordMap().get(VERSION));

                // Only version 463 connects; for example, 470 shows the old app error, 400 shows
                // the old phone error, and 463 goes on to connect.
                if (version > 463) {
                    hideAllViews();
                    showError(this::retryAfterOldApp, getString(R.string.wilma_old_app), getString(R.string.wilma_old_app_msg));
                } else if (463 > version) {
                    hideAllViews();
                    showError(this::retryAfterOldPhone, getString(R.string.wilma_old_app_phone), getString(R.string.wilma_old_app_phone_msg));
                } else {
                    Runnable onConnectionTimeout = new Runnable() {
                        private void retry(View view) {
                            deviceAdapter.setBusy(false);
                            deviceAdapter.notifyDataSetChanged();
                            refreshButton.setEnabled(true);
                            connectedDevice = null;
                            hideAllViews();
                            startDeviceDiscovery();
                        }

                        @Override
                        public void run() {
                            // A connection that has not arrived by then is treated as no response;
                            // the client disconnects and shows an error with a scan retry.
                            if (connectedDevice == null) {
                                wroupClient.disconnect();
                                hideAllViews();
                                showError(this::retry, getString(R.string.wilma_something_went_wrong), getString(R.string.wilma_device_didnt_respond));
                            }
                        }
                    };

                    // Armed before connecting, so the 10-second limit covers the whole connection
                    // attempt.
                    new Handler().postDelayed(onConnectionTimeout, 10000L);

                    wroupClient.connectToService(device, new ServiceConnectedListener() {
                        @Override
                        public void onServiceConnected(WroupDevice wroupDevice) {
                            // Stored first, because every later send in this fragment uses
                            // connectedDevice as its target.
                            connectedDevice = wroupDevice;
                            // Incoming data goes through a MessageDispatcher to this fragment,
                            // which implements MessageHandler.
                            wroupClient.setDataReceivedListener(new MessageDispatcher().unfilteredListener(MigrationClientFragment.this));
                            wroupClient.setServerDisconnetedListener(new ServiceDisconnectedListener() {
                                @Override
                                public void onServerDisconnectedListener() {
                                    // After a finished migration a disconnect is expected, so no
                                    // error is shown.
                                    if (migrationFinished) {
                                        return;
                                    }
                                    keyExchange.abort();
                                    // The null check and clearing make this error appear at most
                                    // once per connection. onSecurityViolation also clears
                                    // connectedDevice, so this error stays silent after it.
                                    if (connectedDevice != null) {
                                        connectedDevice = null;
                                        if (getActivity() == null) return;

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideAllViews();
                                                showError(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        hideAllViews();
                                                    }
                                                }, getString(R.string.device_disconnected), getString(R.string.device_server_disconnected_msg));
                                            }
                                        });
                                    }
                                }
                            });
                            // Delay briefly before welcome message
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final Context context = getContext();
                                    if (context == null) return;
                                    // The connection is up, so the adapter can take clicks and
                                    // scan results again.
                                    deviceAdapter.setBusy(false);
                                    refreshButton.setEnabled(true);
                                    deviceAdapter.notifyDataSetChanged();

                                    // The welcome goes to the device just connected; the server's
                                    // WelcomeMessage reply in onWelcome starts the key exchange.
                                    wroupClient.sendMessageToServer(MessageCodec.createMessage(wroupDevice, new WelcomeMessage()));
                                    showWaitScreen(getString(R.string.waiting_for_response), getString(R.string.wilma_please_wait));
                                    new Handler().postDelayed(new Runnable() {
                                        private void retry(View view) {
                                            deviceAdapter.setBusy(false);
                                            deviceAdapter.notifyDataSetChanged();
                                            refreshButton.setEnabled(true);
                                            connectedDevice = null;
                                            hideAllViews();
                                            startDeviceDiscovery();
                                        }

                                        @Override
                                        public void run() {
                                            // If onWelcome has not run within 4 seconds of the
                                            // welcome, the server is treated as not responding and
                                            // a scan retry is offered.
                                            if (!serverReady) {
                                                hideAllViews();
                                                showError(this::retry, getString(R.string.wilma_something_went_wrong), getString(R.string.wilma_device_didnt_respond));
                                            }
                                        }
                                    }, 4000L);
                                }
                            }, 1500L);
                        }
                    });
                }
            }

        });


        devicesList.setAdapter(deviceAdapter);
        devicesList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The observer re-runs updateListVisibility after each change, so the list and empty view
        // follow the item count.
        deviceAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateListVisibility(deviceAdapter);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateListVisibility(deviceAdapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateListVisibility(deviceAdapter);

            }
        });
        updateListVisibility(deviceAdapter);
        // The default retry action reruns the permission check; showError replaces it for each
        // later error.
        retryButton.setOnClickListener(this::onScanRetry);
        // The receiver is obtained here, and onResume registers it with the intent filter filled
        // on the next line.
        broadcastReceiver = WiFiP2PInstance.getInstance(getContext()).getBroadcastReceiver();
        addWifiP2pActions();
        // Starts the flow: permission, then Wi-Fi, then discovery.
        requestLocationPermission();
    }

    /**
     * Called when the server acknowledges the sent data.
     */
    private interface AckCallback {
        /**
         * Runs on the UI thread, posted by onDataReceived, once per acknowledgement; each
         * implementation starts the next step or finishes the migration.
         */
        void onAcknowledged();
    }
}

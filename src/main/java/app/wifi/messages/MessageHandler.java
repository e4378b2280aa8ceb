/*
 * Declares the callbacks MessageDispatcher calls. Twelve are for action codes and one is for data
 * messages, each given the parsed message and its sender. onOtherDevice takes the messages that
 * the device-bound listener filters out. Implementers must provide all fourteen.
 */
package app.wifi.messages;

import com.abemart.wroup.common.WroupDevice;
import com.abemart.wroup.common.messages.MessageWrapper;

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

public interface MessageHandler {

    void onWaitServerKeyExchange(WaitServerKeyExchangeMessage waitServerKeyExchangeMessage, WroupDevice wroupDevice);

    void onTransferKeyRequest(TransferKeyRequestMessage transferKeyRequestMessage, WroupDevice wroupDevice);

    /**
     * Called for the DATA_RECEIVED action code, which is separate from onData and its DATA type
     * messages.
     */
    void onDataReceived(DataReceivedMessage dataReceivedMessage, WroupDevice wroupDevice);

    void onDoneMigration(DoneMigrationMessage doneMigrationMessage, WroupDevice wroupDevice);

    void onStartDataExchange(StartDataExchangeMessage startDataExchangeMessage, WroupDevice wroupDevice);

    void onStartKeyExchange(StartKeyExchangeMessage startKeyExchangeMessage, WroupDevice wroupDevice);

    /**
     * Called for DATA type messages, which carry no action code.
     */
    void onData(DataMessage dataMessage, WroupDevice wroupDevice);

    void onServerBusy(ServerBusyMessage serverBusyMessage, WroupDevice wroupDevice);

    /**
     * Gets the raw wrapper, not a parsed message, because filtered-out messages never reach
     * dispatch. Only the device-bound listener calls it.
     */
    void onOtherDevice(MessageWrapper message);

    void onStartDataKeyExchange(StartDataKeyExchangeMessage startDataKeyExchangeMessage, WroupDevice wroupDevice);

    void onCancelKeyExchange(CancelKeyExchangeMessage cancelKeyExchangeMessage, WroupDevice wroupDevice);

    void onContinueSelection(ContinueSelectionMessage continueSelectionMessage, WroupDevice wroupDevice);

    void onRenewKeyExchange(RenewKeyExchangeMessage renewKeyExchangeMessage, WroupDevice wroupDevice);

    void onWelcome(WelcomeMessage welcomeMessage, WroupDevice wroupDevice);
}

/*
 * Routes received P2P messages to the callbacks of a MessageHandler. Two factories turn a handler
 * into a DataReceivedListener: one passes every message on, and the other passes only messages
 * from one device and reports the rest through onOtherDevice. dispatch reads the message type from
 * the JSON payload. For actions it then reads the action code and parses the payload again into
 * the class matching that code, before calling the handler with that message and the sender.
 * Message types other than ACTION and DATA produce no callback.
 */
package app.wifi.messages;

import com.abemart.wroup.common.WroupDevice;
import com.abemart.wroup.common.listeners.DataReceivedListener;
import com.abemart.wroup.common.messages.MessageWrapper;
import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.ActionCode;
import com.lorvavo.alrara.ui.classes.wifip2p.messages.raw.MessageType;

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
import app.wifip2p.P2pActionMessage;

public class MessageDispatcher {

    public DataReceivedListener unfilteredListener(
            MessageHandler handler
    ) {
        // Each returned listener keeps the handler it was built with; the dispatcher itself holds
        // no state.
        return message -> handleUnfiltered(handler, message);
    }

    public DataReceivedListener deviceListener(
            MessageHandler handler,
            WroupDevice target
    ) {
        // The target device is captured in the lambda, so one listener serves one peer.
        return message -> handleFromDevice(target, handler, message);
    }

    private void handleUnfiltered(
            MessageHandler handler,
            MessageWrapper message
    ) {
        dispatch(message, handler);
    }

    // Only messages from the target device are dispatched; others are passed on as they are.
    private void handleFromDevice(
            WroupDevice target,
            MessageHandler handler,
            MessageWrapper message
    ) {
        WroupDevice sender = message.getWroupDevice();
        // Compares with WroupDevice.equals on the sender, which must be set on every incoming
        // wrapper.
        if (sender.equals(target)) {
            dispatch(message, handler);
        } else {
            handler.onOtherDevice(message);
        }
    }

    /**
     * Public so a caller can route a wrapper it already holds without going through a listener.
     */
    public void dispatch(
            MessageWrapper message,
            MessageHandler handler
    ) {

        // First pass over the payload: it is parsed as P2pMessage only to learn whether it is an
        // action or data.
        MessageType type = MessageCodec.getMessageType(message);

        if (type == MessageType.ACTION) {
            // Second pass: the payload is parsed as P2pActionMessage to read the action code.
            P2pActionMessage action = MessageCodec.parseBody(message, P2pActionMessage.class);

            // Codes not listed in this chain fall through without any callback, so a new
            // ActionCode needs its own branch here and a method in MessageHandler. A missing or
            // unknown code is ignored.
            if (action.getActionCode() == null) {
                return;
            }
            // Each matched branch parses the payload a third time into its own message class and
            // passes the wrapper's sender along. For example, a WELCOME code yields a
            // WelcomeMessage given to onWelcome.
            if (action.getActionCode().equals(ActionCode.WELCOME)) {
                handler.onWelcome(MessageCodec.parseBody(message, WelcomeMessage.class), message.getWroupDevice());
            } else if (action.getActionCode().equals(ActionCode.SERVER_BUSY)) {
                handler.onServerBusy(MessageCodec.parseBody(message, ServerBusyMessage.class), message.getWroupDevice());
            } else if (action.getActionCode().equals(ActionCode.START_KEY_EXCHANGE)) {
                handler.onStartKeyExchange(MessageCodec.parseBody(message, StartKeyExchangeMessage.class), message.getWroupDevice());
            } else if (action.getActionCode().equals(ActionCode.CANCEL_KEY_EXCHANGE)) {
                handler.onCancelKeyExchange(MessageCodec.parseBody(message, CancelKeyExchangeMessage.class), message.getWroupDevice());
            } else if (action.getActionCode().equals(ActionCode.RENEW_KEY_EXCHANGE)) {
                handler.onRenewKeyExchange(MessageCodec.parseBody(message, RenewKeyExchangeMessage.class), message.getWroupDevice());
            } else if (action.getActionCode().equals(ActionCode.WAIT_SERVER_KEY_EXCHANGE)) {
                handler.onWaitServerKeyExchange(MessageCodec.parseBody(message, WaitServerKeyExchangeMessage.class), message.getWroupDevice());
            } else if (action.getActionCode().equals(ActionCode.START_DATA_EXCHANGE)) {
                handler.onStartDataExchange(MessageCodec.parseBody(message, StartDataExchangeMessage.class), message.getWroupDevice());
            } else if (action.getActionCode().equals(ActionCode.TRANSFER_KEY_REQUEST)) {
                handler.onTransferKeyRequest(MessageCodec.parseBody(message, TransferKeyRequestMessage.class), message.getWroupDevice());
            } else if (action.getActionCode().equals(ActionCode.START_DATA_KEY_EXCHANGE)) {
                handler.onStartDataKeyExchange(MessageCodec.parseBody(message, StartDataKeyExchangeMessage.class), message.getWroupDevice());
            } else if (action.getActionCode().equals(ActionCode.CONTINUE_SELECTION)) {
                handler.onContinueSelection(MessageCodec.parseBody(message, ContinueSelectionMessage.class), message.getWroupDevice());
            } else if (action.getActionCode().equals(ActionCode.DATA_RECEIVED)) {
                handler.onDataReceived(MessageCodec.parseBody(message, DataReceivedMessage.class), message.getWroupDevice());
            } else if (action.getActionCode().equals(ActionCode.DONE_MIGRATION)) {
                handler.onDoneMigration(MessageCodec.parseBody(message, DoneMigrationMessage.class), message.getWroupDevice());
            }

        } else if (type == MessageType.DATA) {
            // Data messages skip the action-code step and are parsed once more as DataMessage.
            handler.onData(MessageCodec.parseBody(message, DataMessage.class), message.getWroupDevice());
        }
    }
}

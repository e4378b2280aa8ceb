/*
 * Shows one message's details in a read-only bottom sheet as icon-labelled rows: whether it is
 * encrypted, time, sender, sender type and id, message id, and send status. The message is stored
 * in the fragment arguments and read back in onCreate, and setupDialog inflates the layout and
 * fills the list through fillDetails.
 */
package app.messages2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.chat.ThemeUtils;
import app.model2.Message2;
import app.model2.ResourceParam;
import app.wilma.adapters.SignerInfoAdapter;

import com.lorvavo.alrara.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;

import json.JsonObjectWrapper;
import html.ContentDecoder;

public class MessageDetailsSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    private Message2 message;

    /**
     * The no-argument constructor lets the system recreate the fragment; the arguments saved with
     * it still carry the message.
     */
    public MessageDetailsSheet() {
    }

    /** The message travels in the arguments, so a sheet the system recreates shows it again. */
    public MessageDetailsSheet(Message2 message) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("message", message);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when no arguments were set, as happens when the empty
        // constructor is used directly.
        message = (Message2) requireArguments().getSerializable("message");
    }

    /**
     * The send status is compared against four known constants, and any other value leaves the
     * status row empty. The timestamp uses the pattern day.month.year hours:minutes:seconds in the
     * device locale.
     */
    private void fillDetails(ListView listView) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

        String statusText = "";
        if (message.getSendStatus().equals(Message2.sentStatus)) {
            statusText = getString(R.string.wilma_message_sent);
        } else if (message.getSendStatus().equals(Message2.pendingStatus)) {
            statusText = getString(R.string.wilma_message_pending);
        } else if (message.getSendStatus().equals(Message2.failedStatus)) {
            statusText = getString(R.string.wilma_message_failed);
        } else if (message.getSendStatus().equals(Message2.sendingStatus)) {
            statusText = getString(R.string.wilma_message_sending);
        }

        ResourceParam[] resDetails = {
                new ResourceParam(getString(R.string.wilma_message_encrypted), getString(isEncrypted(ContentDecoder.decode(message.getContentHtmlOriginal()).getText()) ? R.string.yes : R.string.no), R.drawable.ic_enhanced_encryption_black_24dp),
                new ResourceParam(getString(R.string.wilma_message_timestamp), simpleDateFormat.format(message.getTimeStamp()), R.drawable.ic_calendar),
                new ResourceParam(getString(R.string.wilma_message_sender), message.getSender(), R.drawable.ic_account_box_black_24dp),
                new ResourceParam(getString(R.string.wilma_message_sender_type), getResources().getStringArray(R.array.personTypes)[message.getSenderType() - 1], R.drawable.ic_account_box_black_24dp),
                new ResourceParam(getString(R.string.wilma_message_sender_id), String.valueOf(message.getSenderId()), R.drawable.ic_account_box_black_24dp),
                new ResourceParam(getString(R.string.wilma_message_id), String.valueOf(message.getId()), R.drawable.ic_wilma_unread_message),
                new ResourceParam(getString(R.string.wilma_message_status), statusText, R.drawable.ic_wilma_unread_message)
        };

        SignerInfoAdapter signerInfoAdapter = new SignerInfoAdapter(getActivity(), R.layout.signerinfo, resDetails);
        listView.setAdapter(signerInfoAdapter);
    }

    /**
     * Returns true only when the text parses as JSON and its encryptMethod value is true. Anything
     * that raises JSONException, such as plain text, gives false.
     */
    private boolean isEncrypted(String encryptHeader) {
        try {
            JsonObjectWrapper jsonObject = new JsonObjectWrapper(encryptHeader);
            new StringBuilder().append("is: ").append(jsonObject.getBoolean("encryptMethod"));
            return jsonObject.getBoolean("encryptMethod");
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.messagedetails, null);
        dialog.setContentView(contentView);
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout detailsRoot = contentView.findViewById(R.id.bgroot);
            detailsRoot.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }

        fillDetails(contentView.findViewById(R.id.detailsList));

        // The content's parent must be laid out in a CoordinatorLayout. It gets 10-pixel side
        // margins and a transparent background so the rounded sheet shows.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        params.getBehavior();

        params.setMargins(10,0,10, 0);

        ((View) contentView.getParent()).setBackgroundColor(
                androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.transparent)
        );
    }
}

/*
 * Shows a message's decoded subject and its recipients in a bottom sheet, with a placeholder view
 * in place of the list when there are no recipients. The message is kept in the fragment arguments
 * so a recreated sheet can restore it; onCreate reads it back, and setupDialog inflates the layout
 * and fills it through fillRecipients.
 */
package app.messages2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ThemeUtils;
import app.model2.Message3;
import app.wilma.adapters.RecipientAdapter;

import com.lorvavo.alrara.R;

import html.ContentDecoder;

public class RecipientsSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    private Message3 recipients;

    public RecipientsSheet() {
    }

    /** The message travels in the arguments, so a sheet the system recreates shows it again. */
    public RecipientsSheet(Message3 recipients) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("message", recipients);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read under the same "message" key the constructor writes; requireArguments throws if
        // none were set.
        recipients = (Message3) requireArguments().getSerializable("message");
    }

    /**
     * An empty recipient list shows the placeholder and hides the list, and a non-empty one does
     * the reverse. The adapter is attached in both cases. The subject is decoded from HTML to
     * plain text.
     */
    private void fillRecipients(RecyclerView recipientsList, View nullText, TextView subjectText) {
        nullText.setVisibility(recipients.getRecipients().isEmpty() ? View.VISIBLE : View.GONE);
        recipientsList.setVisibility(recipients.getRecipients().isEmpty() ? View.GONE : View.VISIBLE);
        subjectText.setText(ContentDecoder.decode(recipients.getSubject()).getText());
        RecipientAdapter recipientAdapter = new RecipientAdapter(getActivity(), recipients.getRecipients());
        recipientsList.setAdapter(recipientAdapter);
    }


    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.messagerecipients, null);
        dialog.setContentView(contentView);
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout detailsRoot = contentView.findViewById(R.id.bgroot);
            detailsRoot.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }

        RecyclerView recipientsList = contentView.findViewById(R.id.detailsList);
        // A one-column grid lays the recipients out as a single vertical list.
        recipientsList.setLayoutManager(new GridLayoutManager(getContext(), 1));

        fillRecipients(recipientsList, contentView.findViewById(R.id.recipientsHidden), ((TextView) contentView.findViewById(R.id.messageTitle)));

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

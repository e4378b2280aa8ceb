/*
 * Lets the user set two message flags with two switches, the second enabled only while the first
 * is on, and reports the chosen pair to a SettingsListener. The starting values come from
 * setSettings and otherwise default to both off. The pair is reported from Done, from the
 * listeners set on the dialog for dismiss and cancel, and from the fragment's onCancel and
 * onDismiss through reportFlags, so one close can report it several times.
 */
package app.messages2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.chat.ThemeUtils;
import app.model2.MessageFlags;

import com.lorvavo.alrara.R;

public class MessageSettingsSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    /**
     * Defaults to both flags off when setSettings is never called.
     */
    private MessageFlags settings = new MessageFlags(false, false);

    public interface SettingsListener {
        void onSettingsChanged(MessageFlags flags);
    }

    private SettingsListener listener;

    public MessageSettingsSheet() {
    }

    /**
     * A listener passed here is lost when the system recreates the fragment; onAttach then falls
     * back to the activity.
     */
    public MessageSettingsSheet(SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A sheet the system recreated has no listener; the activity that shows it is the one.
        if (listener == null && context instanceof SettingsListener) {
            listener = (SettingsListener) context;
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.messagesettings, null);
        dialog.setContentView(contentView);
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout detailsRoot = contentView.findViewById(R.id.bgroot);
            detailsRoot.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }

        Switch recipientsSecOtherSwitch = contentView.findViewById(R.id.recipients_secother);
        Switch recipientsSerOtherSwitch = contentView.findViewById(R.id.recipients_serother);

        // The first switch shows isShowRecipients and the second isCollatedReplies, in the same
        // order as the MessageFlags constructor arguments below.
        recipientsSecOtherSwitch.setChecked(settings.isShowRecipients());
        recipientsSerOtherSwitch.setChecked(settings.isCollatedReplies());
        // Disabling the second switch does not uncheck it, so its checked state is still reported.
        // For example, first off and second on gives flags (false, true).
        recipientsSerOtherSwitch.setEnabled(recipientsSecOtherSwitch.isChecked());

        recipientsSecOtherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                recipientsSerOtherSwitch.setEnabled(recipientsSecOtherSwitch.isChecked());
            }
        });

        Button buttonDone = contentView.findViewById(R.id.buttonDone2);
        // Done reports the flags, then dismisses. Dismissing fires onDismiss, so
        // the same flags arrive again. onSettingsChanged must tolerate repeated calls.
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSettingsChanged(
                        new MessageFlags(
                                recipientsSecOtherSwitch.isChecked(),
                                recipientsSerOtherSwitch.isChecked()
                        )
                );

                dialog.dismiss();
                getDialog().dismiss();
            }
        });

        // Closing the sheet any other way also reports the current switch states.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onSettingsChanged(
                        new MessageFlags(
                                recipientsSecOtherSwitch.isChecked(),
                                recipientsSerOtherSwitch.isChecked()
                        )
                );

                dialog.dismiss();
                getDialog().dismiss();
            }
        });

        // Cancelling by back press or by tapping outside reports the states as well.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onSettingsChanged(
                        new MessageFlags(
                                recipientsSecOtherSwitch.isChecked(),
                                recipientsSerOtherSwitch.isChecked()
                        )
                );

                dialog.dismiss();
                getDialog().dismiss();
            }
        });

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        params.getBehavior();

        params.setMargins(10, 0, 10, 0);

        ((View) contentView.getParent()).setBackgroundColor(
                androidx.core.content.ContextCompat.getColor(getContext(), android.R.color.transparent)
        );

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports before the parent's handling runs.
        reportFlags(dialog);
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        reportFlags(dialog);
        super.onDismiss(dialog);
    }

    /**
     * Reads the switches from the shown dialog by id, not from the captured variables. The
     * listener must be set, either passed in or provided by an activity that implements
     * SettingsListener.
     */
    private void reportFlags(DialogInterface dialog) {
        Dialog shown = (Dialog) dialog;
        Switch recipientsSecOtherSwitch = shown.findViewById(R.id.recipients_secother);
        Switch recipientsSerOtherSwitch = shown.findViewById(R.id.recipients_serother);
        listener.onSettingsChanged(
                new MessageFlags(
                        recipientsSecOtherSwitch.isChecked(),
                        recipientsSerOtherSwitch.isChecked()
                )
        );
    }

    /**
     * Takes effect only when called before setupDialog, because the switches are set from it only
     * there.
     */
    public void setSettings(MessageFlags settings) {
        this.settings = settings;
    }
}

/*
 * Bottom sheet that collects one line of text and hands it to a listener together with the input
 * field and the dialog. The sheet never closes itself on submit, so the listener decides whether
 * to show an error or dismiss it. The close button, and any cancel, notify the listener instead.
 * Because every cancel flag is off, back presses and taps outside do not close the sheet.
 */
package app.messages2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.lorvavo.alrara.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.chat.ThemeUtils;

public class AuthenticateDialog extends BottomSheetDialogFragment {


    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null, which
     * onCreate handles.
     */
    private AuthenticateListener listener;
    /**
     * No setter exists in this class, so the input always starts empty.
     */
    private String subject = "";
    /**
     * A null or empty title keeps the text from the layout.
     */
    private String title = null;

    public AuthenticateDialog() {
    }

    public AuthenticateDialog(AuthenticateListener l) {
        listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A sheet the system recreated has lost its listener, so nothing could take its input.
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void setupDialog(Dialog d, int state) {
        final View inflater = View.inflate(getContext(), R.layout.authenticatedialog, null);
        d.setContentView(inflater);
        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout mainLayout = inflater.findViewById(R.id.bgroot);
            mainLayout.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }
        TextView titleText = inflater.findViewById(R.id.title);
        if (title != null && !title.isEmpty())
            titleText.setText(title);

        final Button send = inflater.findViewById(R.id.buttonDone);
        Button close = inflater.findViewById(R.id.buttonClose);
        final EditText subjectInput = inflater.findViewById(R.id.subjectWriter);
        subjectInput.setText(subject);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not run onCancel, so the listener hears onCancelled only once, from
                // this line.
                getDialog().dismiss();
                listener.onCancelled();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSubmit(subjectInput.getText().toString(), subjectInput, getDialog());
            }
        });
        subjectInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter submits, so one press sends once, and returning true
                // stops the newline from reaching the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    listener.onSubmit(subjectInput.getText().toString(), subjectInput, getDialog());
                    return true;
                }
                return false;
            }
        });


        // These three calls keep the sheet open against outside taps and the back key; only the
        // close button or the listener can close it.
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        getDialog().setCancelable(false);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) inflater.getParent()).getLayoutParams();
        layoutParams.getBehavior();
        layoutParams.setMargins(10, 0, 10, 0);
        ((View) inflater.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
    }

    /**
     * Read only in setupDialog, so it must be called before the sheet is shown.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs only if something cancels the dialog, and tells the listener before the base
        // handling.
        listener.onCancelled();
        super.onCancel(dialog);
    }

    public interface AuthenticateListener {
        /**
         * Gets the text, the field it came from and the dialog, so the receiver can show an error
         * on the field or dismiss the sheet.
         */
        void onSubmit(String subject, EditText input, Dialog d);
        void onCancelled();
    }
}

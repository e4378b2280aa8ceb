/*
 * Bottom sheet for editing a subject line, prefilled from setSubject. The done button sends the
 * text, unvalidated, to a SubjectListener and then dismisses the sheet. The listener comes from
 * the constructor if one was given. Otherwise it is looked up when done is tapped: the parent
 * fragment first, then the activity. With neither, the sheet simply closes.
 */
package app.messages2;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;

public class SubjectSheet extends BottomSheetDialogFragment {

    private SubjectListener listener;
    private String currentSubject = "";

    /**
     * A no-argument constructor lets the framework recreate the sheet. The listener is then null
     * until done resolves it.
     */
    public SubjectSheet() {
    }

    public SubjectSheet(SubjectListener listener) {
        this.listener = listener;
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        final View contentView = View.inflate(getContext(), R.layout.writesubject, null);
        dialog.setContentView(contentView);

        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout root = contentView.findViewById(R.id.bgroot);
            root.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }

        Button doneButton = contentView.findViewById(R.id.buttonDone);

        Button closeButton = contentView.findViewById(R.id.buttonClose);
        final EditText subject = contentView.findViewById(R.id.subjectWriter);
        subject.setText(currentSubject);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is looked up at click time because the parent fragment and activity
                // are only known once the sheet is attached. The parent fragment takes precedence
                // over the activity.
                if (listener == null && getParentFragment() instanceof SubjectListener) {
                    listener = (SubjectListener) getParentFragment();
                } else if (listener == null && getActivity() instanceof SubjectListener) {
                    listener = (SubjectListener) getActivity();
                }
                if (listener != null) {
                    listener.onSubjectEntered(subject.getText().toString());
                }
                getDialog().dismiss();
            }
        });

        // Same container setup as the other sheets: 10 px side margins and a transparent
        // background behind the rounded content.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        params.getBehavior();
        params.setMargins(10, 0, 10, 0);

        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
    }


    /**
     * This only has an effect if it is called before setupDialog, which is the only place
     * currentSubject is read.
     */
    public void setSubject(String subject) {
        currentSubject = subject;
    }

    public interface SubjectListener {
        void onSubjectEntered(String subject);
    }
}

/*
 * Shows a caller-supplied view, or a default layout, in a bottom sheet with a transparent
 * container and small side margins. ofView and setView store the content, setupDialog installs it
 * into the dialog and adjusts its container, and getDialog returns the dialog recorded there.
 */
package wilma.ui.signin;

import android.app.Dialog;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import app.chat.ThemeUtils;

import com.lorvavo.alrara.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class TemplateBottomSheet extends BottomSheetDialogFragment {
    private Dialog dialog;
    private View contentView;

    public static TemplateBottomSheet ofView(View view) {
        return new TemplateBottomSheet().setView(view);
    }

    /**
     * May be called before or after setupDialog; the flag is applied when the dialog exists.
     */
    @Override
    public void setCancelable(boolean isDismissable) {
        super.setCancelable(isDismissable);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Falls back to dialog_template when no view was set before the dialog was built.
        if (contentView == null) {
            contentView = View.inflate(getContext(), R.layout.dialog_template, null);
        }
        dialog.setContentView(contentView);

        // In dark mode the view with id bgroot gets the dark rounded drawable.
        if (ThemeUtils.isDarkMode(getContext())) {
            contentView.findViewById(R.id.bgroot).setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }

        // Read after setContentView, because the content gains its container parent only then; the
        // cast requires that parent's layout params to be CoordinatorLayout.LayoutParams.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        layoutParams.getBehavior();
        // Margins are in pixels: 10 on the left and right, none above or below.
        layoutParams.setMargins(10, 0, 10, 0);
        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        // Recorded so getDialog returns this instance; until setupDialog runs, getDialog returns
        // null.
        this.dialog = dialog;
    }

    public TemplateBottomSheet setView(View view) {
        this.contentView = view;
        return this;
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }
}

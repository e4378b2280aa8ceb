/*
 * Builds a dialog from the shared dialog template layout and shows it as a bottom sheet fragment
 * over a FragmentActivity. Builder collects texts, listeners and a progress flag, then build()
 * inflates and fills the template and passes the filled view to the private constructor, which
 * wires the done and close buttons to the listeners. show() wraps that same view in a
 * TemplateBottomSheet and hands it to the activity's support fragment manager. getDialog() and
 * setCancelable() act on that sheet, so they depend on show() having run first. Button callbacks
 * receive the wrapper itself, so they can reach its progress bar or dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.lorvavo.alrara.R;

import app.chat.ColorUtils;
import app.chat.ThemeUtils;
import wilma.ui.signin.TemplateBottomSheet;

public class FragmentDialog {

    private final FragmentActivity activity;
    private final View view;
    private final Context context;
    private final FragmentDialog self;
    /**
     * Assigned only by show() and null until then.
     */
    private TemplateBottomSheet dialogFragment;
    /**
     * Fragment tag used when the sheet is shown; it is the same simple class name for every
     * instance.
     */
    private final String tag = FragmentDialog.class.getSimpleName();

    private FragmentDialog(FragmentActivity activity,Context context, View view,
                        Builder.OnDialogButtonClickListener doneListener, Builder.OnDialogButtonClickListener closeListener) {
        this.activity = activity;
        this.context = context;
        this.view = view;
        Button done = view.findViewById(R.id.buttonDone);
        Button close = view.findViewById(R.id.buttonClose);
        // Held in a field so the anonymous click listeners below can pass the wrapper, rather than
        // themselves, to the callbacks.
        self = this;
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener the button does nothing here; the callback gets the wrapper
                // and the clicked button.
                if (doneListener != null) doneListener.onClick3(self, view);

            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeListener != null) closeListener.onClick3(self, view);
            }
        });
    }

    /**
     * Returns the Dialog of the sheet fragment, or null before show() has created the sheet.
     */
    public Dialog getDialog() {
        if (dialogFragment != null) {
            return dialogFragment.getDialog();
        }
        return null;
    }

    /**
     * Looks the button up in the inflated template on each call, so callers get the same view the
     * constructor wired.
     */
    public Button getCloseButton() {
        Button close = view.findViewById(R.id.buttonClose);
        return close;
    }

    public ProgressBar getProgressBar() {
        ProgressBar progressBar = view.findViewById(R.id.dialogProgressbar);
        return progressBar;
    }

    /**
     * Forwards to the sheet fragment, so it needs a prior successful show().
     */
    public void setCancelable(boolean cancelable) {
        dialogFragment.setCancelable(cancelable);
    }

    /**
     * Returns this once the sheet is handed to the fragment manager. It returns null when the
     * activity is null, has no window or is finishing, or when any step throws, so callers must
     * check for null before chaining.
     */
    public FragmentDialog show() {
        try {
            if (activity == null) {
                return null;
            }
            if (activity.getWindow() == null) {
                return null;
            }

            if (activity.isFinishing()) return null;
            // Debug messages are built but never output.
            new StringBuilder().append("Is dialogview null: ").append(view == null);
            new StringBuilder().append("Is dialogview parent null: ").append(view.getParent() == null);
            // A new sheet is made from the same view on every call.
            dialogFragment = TemplateBottomSheet.ofView(view);
            if (!activity.isFinishing()) dialogFragment.show(activity.getSupportFragmentManager(), tag);
            return this;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Collects settings and produces a FragmentDialog; nothing is inflated until build(). Button
     * colors default to the danger color for close and the theme accent for done, with light text
     * on both.
     */
    public static class Builder {
        private final Context context;
        private String doneText = "";
        private String closeText = "";
        private String title = "";
        /**
         * -1 marks an unset color; build() then leaves the template's own color in place.
         */
        private int titleColor = -1;
        private String message = "";
        private int messageColor = -1;
        private OnDialogButtonClickListener closeListener;
        private OnDialogButtonClickListener doneListener;

        private boolean showProgress = false;


        private int closeTint;
        private int closeTextColor;
        private int doneTint;
        private int doneTextColor;
        private FragmentActivity fragmentActivity;


        /**
         * Resolves the default button colors from the activity's resources and theme when the
         * builder is created.
         */
        public Builder(FragmentActivity context) {
            fragmentActivity = context;

            closeTint = ContextCompat.getColor(context, R.color.colorDanger);
            closeTextColor = ContextCompat.getColor(context, android.R.color.background_light);

            doneTint = ColorUtils.resolveAttrColor(context, R.attr.colorAccent);
            this.context = context;
            doneTextColor = ContextCompat.getColor(context, android.R.color.background_light);

        }


        /**
         * Inflates a fresh template view on each call, so two calls give two independent dialogs
         * that share the builder's listeners.
         */
        public FragmentDialog build() {
            View contentView = View.inflate(fragmentActivity, R.layout.dialog_template, null);

            // In dark mode the root layout's background is replaced with the dark rounded
            // drawable.
            if (ThemeUtils.isDarkMode(fragmentActivity)) {
                ((LinearLayout) contentView.findViewById(R.id.bgroot)).setBackground(fragmentActivity.getResources().getDrawable(R.drawable.rounded_dialog_dark));
            }

            TextView titleView = contentView.findViewById(R.id.dialogTitle);
            TextView messageView = contentView.findViewById(R.id.dialogMessage);
            Button done = contentView.findViewById(R.id.buttonDone);
            Button close = contentView.findViewById(R.id.buttonClose);
            LinearLayout buttons = contentView.findViewById(R.id.buttons);
            ProgressBar dialogProgressBar = contentView.findViewById(R.id.dialogProgressbar);

            // Set only when at least one button has text. For example, setDoneText("OK") alone
            // reveals the row, and the close button keeps whatever text the layout gives it.
            boolean visibleButtons = false;

            titleView.setText(title);
            if (titleColor != -1) {
                titleView.setTextColor(titleColor);
            }
            messageView.setText(message);
            if (messageColor != -1) {
                messageView.setTextColor(titleColor);
            }
            if (!doneText.isEmpty()) {
                done.setText(doneText);
                visibleButtons = true;
            }
            if (!closeText.isEmpty()) {
                close.setText(closeText);
                visibleButtons = true;
            }
            // The constructor fills the tints and text colors, so these branches apply unless a
            // resolved color value equals -1.
            if (doneTint != -1) {
                done.setBackgroundTintList(ColorStateList.valueOf(doneTint));
            }
            if (closeTint != -1) {
                close.setBackgroundTintList(ColorStateList.valueOf(closeTint));
            }
            if (doneTextColor != -1) {
                done.setTextColor(doneTextColor);
            }
            if (closeTextColor != -1) {
                close.setTextColor(closeTextColor);
            }


            // The progress bar is only ever shown here; false leaves its layout visibility
            // unchanged.
            if (showProgress) {
                dialogProgressBar.setVisibility(View.VISIBLE);
            }

            if (visibleButtons) {
                buttons.setVisibility(View.VISIBLE);
            }

            new StringBuilder().append("is dialogview nulll: ").append(contentView == null);
            // The constructor wires the buttons of this exact view, so the layout must contain
            // buttonDone and buttonClose.
            return new FragmentDialog(fragmentActivity, context, contentView, doneListener, closeListener);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCloseListener(OnDialogButtonClickListener listener) {
            closeListener = listener;
            return this;
        }

        public Builder setCloseText(String text) {
            closeText = text;
            return this;
        }

        public Builder setDoneListener(OnDialogButtonClickListener listener) {
            doneListener = listener;
            return this;
        }

        public Builder setDoneText(String text) {
            doneText = text;
            return this;
        }

        public Builder setProgressVisible(boolean visible) {
            showProgress = visible;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Callback shared by both buttons; the view argument is the clicked button.
         */
        public interface OnDialogButtonClickListener {
            void onClick3(FragmentDialog dialog, View view);
        }
    }
}

/*
 * Builds a dialog from the shared dialog template layout and shows it in a Material
 * BottomSheetDialog. Builder gathers texts, listeners, a check box label and progress flags, then
 * build() fills a freshly inflated template and hands it to the private constructor. The
 * constructor wires the done and close buttons and sets the check box state. Unlike the builder
 * settings, the instance setters for title, message, progress and done loading change the
 * already-inflated view, so they work both before and after show(). show() creates the
 * BottomSheetDialog, and getDialog() and setCancelable() depend on it.
 */
package app.dialog;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.lorvavo.alrara.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.chat.ColorUtils;
import app.chat.ThemeUtils;

public class SheetDialog {

    private final View view;
    private final Activity activity;
    private final SheetDialog self;
    /**
     * Created by show() and null until then.
     */
    private BottomSheetDialog dialog;
    private final CheckBox checkBox;

    /**
     * isChecked is the initial check box state, applied after the listeners are wired.
     */
    private SheetDialog(Activity activity, View view,
                        Builder.OnSheetButtonClickListener doneListener, Builder.OnSheetButtonClickListener closeListener, boolean isChecked) {
        this.activity = activity;
        this.view = view;
        Button done = view.findViewById(R.id.buttonDone);
        Button close = view.findViewById(R.id.buttonClose);
        checkBox = view.findViewById(R.id.checkBox);
        self = this;
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null listener leaves its button without an action; callbacks receive this
                // wrapper and the clicked button.
                if (doneListener != null) doneListener.onClick2(self, view);

            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeListener != null) closeListener.onClick2(self, view);
            }
        });
        checkBox.setChecked(isChecked);
    }

    /**
     * Returns the BottomSheetDialog created by the latest show(), or null if show() has not
     * succeeded.
     */
    public BottomSheetDialog getDialog() {
        if (dialog != null) {
            return dialog;
        }
        return null;
    }

    /**
     * Both button getters look the view up in the template, so they return the same buttons the
     * constructor wired.
     */
    public Button getCloseButton() {
        Button close = view.findViewById(R.id.buttonClose);
        return close;
    }

    public Button getDoneButton() {
        Button done = view.findViewById(R.id.buttonDone);
        return done;
    }


    public ProgressBar getProgressBar() {
        ProgressBar progressBar = view.findViewById(R.id.dialogProgressbar);
        return progressBar;
    }

    /**
     * Needs a prior successful show(), since dialog is only assigned there.
     */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setMessage(String message) {
        TextView textView = view.findViewById(R.id.dialogMessage);
        textView.setText(message);
    }

    /**
     * Swaps the done button for the spinner in its place. true hides the button entirely (GONE)
     * and shows the spinner, and false reverses this, so the button cannot be clicked again while
     * loading.
     */
    public void setDoneLoading(boolean loading) {
        ProgressBar progressBar = view.findViewById(R.id.buttonPositiveProgressbar);
        Button done = view.findViewById(R.id.buttonDone);
        if (loading) {
            done.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            done.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the builder flag, this can also hide the bar.
     */
    public void setProgressVisible(boolean visible) {
        ProgressBar progressBar = view.findViewById(R.id.dialogProgressbar);
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        TextView textView = view.findViewById(R.id.dialogTitle);
        textView.setText(title);
    }

    /**
     * Returns this once dialog.show() is reached. It returns null when the activity is null,
     * windowless or finishing, or when any step throws. Each call creates a new BottomSheetDialog
     * around the same view.
     */
    public SheetDialog show() {
        try {
            if (activity == null) {
                return null;
            }
            if (activity.getWindow() == null) {
                return null;
            }
            if (activity.isFinishing()) return null;
            dialog = new BottomSheetDialog(activity);
            dialog.setContentView(view);
            // Side margins and a transparent sheet background let the rounded layout show through.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
            layoutParams.getBehavior();
            // Margins are in pixels: 10 on the left and right, none on the top and bottom.
            layoutParams.setMargins(10, 0, 10, 0);
            ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
            if (!activity.isFinishing() || activity.getWindow() != null) dialog.show();
            return this;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Collects settings for a SheetDialog. By default the close button has the danger tint, the
     * done button has the accent tint, and both have light text.
     */
    public static class Builder {
        private final FragmentActivity context;
        private String doneText = "";
        private String closeText = "";
        private String title = "";

        private int titleColor = -1;

        private String message = "";
        private int messageColor = -1;
        private OnSheetButtonClickListener closeListener;
        private OnSheetButtonClickListener doneListener;

        /**
         * At build time this shows the done spinner in place of the done button, but only when the
         * button row is made visible.
         */
        private boolean showDoneProgress = false;
        private boolean showProgress = false;
        private String checkBoxText = "";
        /**
         * Initial check box state, passed to the constructor.
         */
        private boolean checkBoxChecked = false;
        /**
         * Set by hideCloseButton(); it hides the close button even when close text was given.
         */
        private boolean hideCloseButton = false;


        private int closeTint;
        private int closeTextColor;
        private int doneTint;
        private int doneTextColor;


        public Builder(FragmentActivity context) {
            this.context = context;

            closeTint = ContextCompat.getColor(context, R.color.colorDanger);
            closeTextColor = ContextCompat.getColor(context, android.R.color.background_light);

            doneTint = ColorUtils.resolveAttrColor(context, R.attr.colorAccent);
            doneTextColor = ContextCompat.getColor(context, android.R.color.background_light);

        }


        /**
         * Inflates a new template on each call and applies settings in this order: texts,
         * close-button hiding, colors, button row, progress bar, check box.
         */
        public SheetDialog build() {
            View contentView = View.inflate(context, R.layout.dialog_template, null);

            if (ThemeUtils.isDarkMode(getContext())) {
                ((LinearLayout) contentView.findViewById(R.id.bgroot)).setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
            }

            TextView titleView = contentView.findViewById(R.id.dialogTitle);
            TextView messageView = contentView.findViewById(R.id.dialogMessage);
            Button done = contentView.findViewById(R.id.buttonDone);
            Button close = contentView.findViewById(R.id.buttonClose);
            CheckBox checkBox = contentView.findViewById(R.id.checkBox);


            LinearLayout buttons = contentView.findViewById(R.id.buttons);
            ProgressBar buttonDoneProgressbar = contentView.findViewById(R.id.buttonPositiveProgressbar);
            ProgressBar dialogProgressBar = contentView.findViewById(R.id.dialogProgressbar);

            // Becomes true when the done or close text is non-empty, and only then is the row
            // shown. For example, setDoneText("OK") with hideCloseButton() gives a row holding
            // just the done button.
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

            if (hideCloseButton){
                close.setVisibility(View.GONE);
            }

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
            // showDoneProgress is nested here, so it has no effect when neither button has text.
            if (visibleButtons) {
                buttons.setVisibility(View.VISIBLE);
                if (showDoneProgress) {
                    done.setVisibility(View.GONE);
                    buttonDoneProgressbar.setVisibility(View.VISIBLE);
                }
            }

            if (showProgress) {
                dialogProgressBar.setVisibility(View.VISIBLE);
            }

            // The check box appears only when its label is non-empty; the constructor sets its
            // checked state in every case.
            if (!checkBoxText.isEmpty()) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setText(checkBoxText);
            }

            return new SheetDialog(context, contentView, doneListener, closeListener, checkBoxChecked);
        }

        /**
         * Exposes the activity the builder was made with; build() uses it for the dark mode check
         * and the drawable lookup.
         */
        public FragmentActivity getContext() {
            return context;
        }

        public Builder hideCloseButton(){
            hideCloseButton = true;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCloseListener(OnSheetButtonClickListener listener) {
            closeListener = listener;
            return this;
        }

        public Builder setCloseText(String text) {
            closeText = text;
            return this;
        }

        public Builder setDoneListener(OnSheetButtonClickListener listener) {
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
         * Callback shared by both buttons; it receives the wrapper and the clicked button.
         */
        public interface OnSheetButtonClickListener {
            void onClick2(SheetDialog dialog, View view);
        }
    }


}

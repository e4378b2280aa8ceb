package app.messages2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;
import app.wilma.WilmaClient2;

public class ServerUrlSheet extends BottomSheetDialogFragment {

    private UrlListener listener;
    /**
     * This text fills the field when the dialog is built in setupDialog.
     */
    private String currentUrl = "";

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        // The content view is inflated and set directly on the dialog here, instead of being
        // returned from onCreateView.
        final View contentView = View.inflate(getContext(), R.layout.writeserverurl, null);
        dialog.setContentView(contentView);

        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout root = contentView.findViewById(R.id.bgroot);
            root.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }

        Button doneButton = contentView.findViewById(R.id.buttonDone);

        Button closeButton = contentView.findViewById(R.id.buttonClose);
        final EditText urlView = contentView.findViewById(R.id.urlWriter);
        urlView.setText(currentUrl);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlView.getText().toString();
                if (!WilmaClient2.isValidUrl(url)) {
                    // Text that already has a scheme is not rewritten. If WilmaClient2.isHttpUrl
                    // accepts it, the https-specific error is shown; otherwise the general error
                    // is shown.
                    if (url.contains("://")) {
                        if (WilmaClient2.isHttpUrl(url)) {
                            urlView.setError(getString(R.string.invalid_custom_url_https));
                        } else {
                            urlView.setError(getString(R.string.invalid_custom_url));
                        }
                        return;
                    } else {
                        // No scheme given: try again as an https address
                        url = "https://" + url;
                        if (!WilmaClient2.isValidUrl(url)) {
                            urlView.setError(getString(R.string.invalid_custom_url));
                            return;
                        }
                    }
                }
                // At this point either the typed text or its https form has passed isValidUrl. The
                // listener was set in onAttach.
                listener.onUrlEntered(url);
                getDialog().dismiss();
            }
        });

        // The content view's parent is the bottom sheet container, whose layout params are
        // CoordinatorLayout params. A 10 px margin is set on each side, and the transparent
        // background lets the rounded drawable show.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        params.getBehavior();
        params.setMargins(10, 0, 10, 0);

        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement UrlListener fails as soon as it attaches, instead of
            // later when done is tapped.
            listener = (UrlListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException("Where's the listener?");
        }
    }


    public interface UrlListener {
        void onUrlEntered(String url);
    }
}

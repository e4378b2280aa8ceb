/*
 * Connects the inflated scanner screen layout to typed fields for its app bar, toolbar and
 * included scanner view. `inflate` always inflates without attaching, adds the root to the parent
 * itself when asked, and then hands the root to `bind`. `bind` looks up each required child by ID
 * under the root and wraps the include through `ScannerViewBinding`. The first view it cannot find
 * raises a `NullPointerException` naming that resource.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.lorvavo.alrara.R;
import com.google.android.material.appbar.AppBarLayout;

public final class AuthenticatorScannerBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppBarLayout appBarLayout;

    @NonNull
    public final ScannerViewBinding toolbarInclude;

    @NonNull
    public final Toolbar toolbar;

    private AuthenticatorScannerBinding(@NonNull LinearLayout rootView,
                                        @NonNull AppBarLayout appBarLayout,
                                        @NonNull ScannerViewBinding toolbarInclude,
                                        @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.appBarLayout = appBarLayout;
        this.toolbarInclude = toolbarInclude;
        this.toolbar = toolbar;
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    @NonNull
    public static AuthenticatorScannerBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root gets no layout params from a parent and is never attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AuthenticatorScannerBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false returns the layout's own root rather than the parent; it is then
        // added by hand. When attachToParent is true, parent must be non-null.
        View root = inflater.inflate(R.layout.activity_authenticatorscanner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AuthenticatorScannerBinding bind(@NonNull View rootView) {
        // id holds the first required view that could not be found
        int id;
        // Each lookup sets id before it searches, so leaving the block early keeps the ID of the
        // first missing view. For example, if the app bar is found but include2 is not, the
        // message names include2.
        missingId:
        {
            id = R.id.appBarLayout;
            AppBarLayout appBarLayout = (AppBarLayout) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (appBarLayout != null) {
                id = R.id.include2;
                View toolbarView = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
                if (toolbarView != null) {
                    // The include's root view is bound on its own, and that binding casts it to
                    // the scanner view.
                    ScannerViewBinding toolbarInclude = ScannerViewBinding.bind(toolbarView);
                    id = R.id.toolbar;
                    Toolbar toolbar = (Toolbar) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
                    if (toolbar != null) {
                        // Assumes the layout root is a LinearLayout; any other root type throws
                        // ClassCastException here.
                        return new AuthenticatorScannerBinding((LinearLayout) rootView, appBarLayout,
                                toolbarInclude, toolbar);
                    }
                    break missingId;
                }
                break missingId;
            }
        }
        // Turns the numeric ID into its full package:type/name resource name for the error
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

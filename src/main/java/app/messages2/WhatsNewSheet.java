/*
 * Bottom sheet listing changelog entries, each with a title, a description and an icon, shown
 * through SignerInfoAdapter. Its one button stores "dismissedNew" as true in WilmaClient2's
 * preferences, broadcasts a change action, closes the sheet, and shows a confirmation snackbar on
 * the activity for 5000 ms.
 */
package app.messages2;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.model2.ResourceParam;
import app.wilma.WilmaClient2;
import app.wilma.adapters.SignerInfoAdapter;
import app.chat.ThemeUtils;
import app.dialog.AppUtils;

import com.lorvavo.alrara.R;

public class WhatsNewSheet extends BottomSheetDialogFragment {
    private void setupChangelog(ListView vw) {
        // A fixed list of two entries. The first uses literal text; the second uses string
        // resources.
        ResourceParam[] changelog = new ResourceParam[]{
                new ResourceParam("Tunnistautuminen (BETA)", "Nyt voit tunnistautua palveluihin käyttäen Wilma Plussaa", R.drawable.ic_key),
                new ResourceParam(getString(R.string.wilma_bugfixes), getString(R.string.wilma_bugfixes_desc), R.drawable.ic_bugfix)
        };
        vw.setAdapter(new SignerInfoAdapter(getActivity(), R.layout.signerinfo, changelog));
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        final View contentView = View.inflate(getContext(), R.layout.whatsnew, null);
        dialog.setContentView(contentView);

        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout root = contentView.findViewById(R.id.bgroot);
            root.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }

        ListView features = contentView.findViewById(R.id.detailsList);
        Button dontsee = contentView.findViewById(R.id.dontshow);

        dontsee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply updates the in-memory preferences before returning, so receivers of the
                // broadcast sent next already see the new value.
                WilmaClient2.getInstance(getContext()).getPreferences().edit().putBoolean("dismissedNew", true).apply();
                requireContext().sendBroadcast(new Intent("com.example.alrara.pref.customize.whatsnew.CHANGED"));
                dialog.dismiss();
                // The snackbar is attached to the activity's content view because the dialog has
                // just been dismissed.
                AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), getString(R.string.dismissed_whatsnew), 5000);
            }
        });

        setupChangelog(features);


        // The container gets 10 px side margins and a transparent background so the rounded root
        // drawable shows.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        params.setMargins(10, 0, 10, 0);

        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
    }
}

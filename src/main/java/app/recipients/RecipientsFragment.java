/*
 * Base for recipient fragments: it listens on the parent fragment manager for "selectedChanged"
 * results, bound to this fragment's lifecycle, and passes the "recipients" list to
 * onRecipientsSelected, which does nothing unless a subclass overrides it.
 */
package app.recipients;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.model2.Recipient;
import wilma.ui.signin.OidcSignInFragment;

public class RecipientsFragment extends OidcSignInFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getParentFragmentManager().setFragmentResultListener("selectedChanged", this, this::handleSelectionResult);
    }

    /**
     * A result without "recipients" passes null on to onRecipientsSelected.
     */
    private void handleSelectionResult(String requestKey, @NonNull Bundle result) {
        ArrayList<Recipient> serializableArrayList = (ArrayList<Recipient>) result.getSerializable("recipients");
        onRecipientsSelected(serializableArrayList);
    }

    public void onRecipientsSelected(List<Recipient> recipients) {

    }
}

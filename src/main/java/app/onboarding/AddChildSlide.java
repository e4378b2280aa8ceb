/*
 * Onboarding slide that creates a child account for a role and then shows its login details.
 * startCreatingAccount puts the slide into a busy state and asks the API client to create the
 * account. The client answers through the ChildKeysListener callbacks: onError shows a failure
 * message, and onChildAccountCreated shows the username, password and a QR code, saves the account
 * and sets the activity result. The done listener hears about both outcomes, and the background
 * colour methods restyle the text so it stays readable.
 */
package app.onboarding;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.chat.ColorUtils;
import app.chat.RandomStrings;
import app.model2.ChildAccount;
import app.model2.Role;
import app.storage.ChildAccountDao;
import app.wilma.WilmaClient2;
import app.wilma.adapters.HomeworkAdapter;
import account.AccountRepository;
import json.JsonObjectWrapper;
import norvotia.ResponseErrorMapper;

import com.lorvavo.alrara.R;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AddChildSlide extends Fragment implements ISlideBackgroundColorHolder, WilmaClient2.ChildKeysListener {
    private final Role role;
    private final OnDoneListener doneListener;
    /**
     * progressHandler, apiClient and session are set only in startCreatingAccount and are used by
     * the result callbacks, so a callback that arrived before that call would find them null.
     */
    private net.frakbot.jumpingbeans.JumpingBeans progressHandler;
    private WilmaClient2 apiClient;
    private AccountRepository session;
    private SmoothProgressBar progressBar;

    public AddChildSlide(Role role, OnDoneListener doneListener) {
        this.role = role;
        this.doneListener = doneListener;
    }

    /**
     * Stops both progress indicators and shows a failure title with the message
     * ResponseErrorMapper builds from the returned fields. The view must still exist when this
     * callback arrives.
     */
    @Override
    public void onError(HashMap<String, String> fields, int response) {
        progressHandler.stopJumping();
        progressBar.progressiveStop();
        TextView selectRoleTextView = getView().findViewById(R.id.selectRoleText);
        TextView selectRoleDescView = getView().findViewById(R.id.selectRoleDesc);
        selectRoleTextView.setText(R.string.wilma_failed_create_chacc);
        selectRoleDescView.setText(ResponseErrorMapper.parseWebResponse(this.getContext(), fields).getMessage());
        doneListener.onFinished();
    }

    /**
     * The other ChildKeysListener callbacks are empty, because this slide reacts only to account
     * creation and errors.
     */
    @Override
    public void onPermissionsChanged(ChildAccount child, int position) {

    }

    @Override
    public void onChildAccountsLoaded(List<ChildAccount> childAccounts, int response) {

    }

    /**
     * Resolves colorPrimaryDark from the current theme; requireContext throws if the fragment is
     * not attached.
     */
    @Override
    public int getDefaultBackgroundColor() {
        return ColorUtils.resolveAttrColor(requireContext(), R.attr.colorPrimaryDark);
    }

    @Override
    public void onChildAccount(ChildAccount childAccount, int position) {

    }

    @Override
    public void onChildForwarded(int step) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_child_slide, container, false);
    }

    /**
     * The progress bar stays hidden until creation starts. The CHANGING transition animates the
     * root layout as texts change and the details block appears.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.theProgressbar);
        progressBar.setVisibility(View.GONE);
        LayoutTransition l = new LayoutTransition();
        l.enableTransitionType(LayoutTransition.CHANGING);
        ((LinearLayout) view.findViewById(R.id.root)).setLayoutTransition(l);
    }

    @Override
    public void onChildAccountCreated(ChildAccount childAccount, String plainPassword, int response) {
        TextView selectRoleTextView = getView().findViewById(R.id.selectRoleText);
        TextView selectRoleDescView = getView().findViewById(R.id.selectRoleDesc);
        progressHandler.stopJumping();
        progressBar.progressiveStop();
        selectRoleTextView.setText(R.string.wilma_child_account_created);
        selectRoleDescView.setText(R.string.wilma_child_guide_login);
        doneListener.onFinished();

        // The QR payload is a JSON object holding the username, the password passed through
        // apiClient.encodePassword, and a childaccount flag. If a put fails, the stack trace is
        // printed and the QR code is still built from whatever was added.
        JsonObjectWrapper jo = new JsonObjectWrapper();
        try {
            jo.put("username", childAccount.getChildUsername());
            jo.put("child_password", apiClient.encodePassword(plainPassword));
            jo.putBoolean("childaccount", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getView().findViewById(R.id.doneDetails).setVisibility(View.VISIBLE);
        ImageView qrCode = getView().findViewById(R.id.qrcode);
        // Encodes the JSON text as a 250 by 250 pixel QR bitmap.
        qrCode.setImageBitmap(net.glxn.qrgen.android.QRCode.from(jo.toString()).withSize(250, 250).bitmap());
        TextView newUsername = getView().findViewById(R.id.newusername);
        TextView password = getView().findViewById(R.id.newpassword);
        newUsername.setText(childAccount.getChildUsername());
        password.setText(plainPassword);
        doneListener.onFinished();


        // Stores the new account linked to the signed-in account, then returns it to the calling
        // activity as the childaccount extra with RESULT_OK.
        new ChildAccountDao(getContext()).insertAccount(childAccount, session.getCurrentAccount());

        getActivity().setResult(Activity.RESULT_OK, (new Intent()).putExtra("childaccount", childAccount));
    }

    /**
     * Shows the busy texts and animated dots, gets the shared API client and account repository,
     * and requests a child account for the role. The request goes to the merged profile's original
     * server URL for the current account, with RandomStrings.randomString(8) as the last argument.
     * Call this after onViewCreated, because it uses the view and the progress bar.
     */
    public void startCreatingAccount(Role role) {
        progressBar.setVisibility(View.VISIBLE);
        TextView selectRoleTextView = getView().findViewById(R.id.selectRoleText);
        TextView selectRoleDescView = getView().findViewById(R.id.selectRoleDesc);
        selectRoleDescView.setText(R.string.wilma_please_wait);
        selectRoleTextView.setText(R.string.wilma_creating_child_account);
        progressHandler = net.frakbot.jumpingbeans.JumpingBeans.with(selectRoleDescView).appendJumpingDots().build();
        progressBar.progressiveStart();
        apiClient = WilmaClient2.getInstance(getContext());
        session = AccountRepository.getInstance(getContext());
        apiClient.createChildAccount(this, session.getMergedCurrentProfile().getOrigServerUrl(), session.getCurrentAccount(), role, RandomStrings.randomString(8));
    }

    /**
     * Does nothing until the view exists. After that it paints the root and sets every text,
     * including the credential fields, to the colour HomeworkAdapter.textColorFor picks for this
     * background.
     */
    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        new StringBuilder().append("Color: ").append(Integer.toHexString(backgroundColor));

        if (getView() != null) {
            getView().findViewById(R.id.root).setBackgroundColor(backgroundColor);
            TextView newUsername = getView().findViewById(R.id.newusername);
            TextView password = getView().findViewById(R.id.newpassword);
            TextView text1 = getView().findViewById(R.id.credText);
            TextView text2 = getView().findViewById(R.id.credText2);
            TextView text3 = getView().findViewById(R.id.credText3);
            TextView selectRoleTextView = getView().findViewById(R.id.selectRoleText);
            TextView selectRoleDescView = getView().findViewById(R.id.selectRoleDesc);
            selectRoleTextView.setTextColor(HomeworkAdapter.textColorFor(backgroundColor));
            selectRoleDescView.setTextColor(HomeworkAdapter.textColorFor(backgroundColor));
            text1.setTextColor(HomeworkAdapter.textColorFor(backgroundColor));
            password.setTextColor(HomeworkAdapter.textColorFor(backgroundColor));
            newUsername.setTextColor(HomeworkAdapter.textColorFor(backgroundColor));
            text2.setTextColor(HomeworkAdapter.textColorFor(backgroundColor));
            text3.setTextColor(HomeworkAdapter.textColorFor(backgroundColor));
        }

    }

    /**
     * Called when creation ends, whether it succeeded or failed.
     */
    public interface OnDoneListener {
        public void onFinished();
    }
}

/*
 * Scans a food card barcode with the camera and saves the result for the current account. The host
 * starts scanning through onKeepScreenOn, which first asks for camera permission when needed;
 * onViewCreated must already have run because startScanner uses the scanner view. handleResult
 * swaps the camera for a result page showing a masked code and enables the secondary button, whose
 * listener saves the result encrypted, while scan again reverses the swap.
 */
package foodcard;

import account.AccountRepository;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.barcode.BarcodeResult;
import app.crypto.PreferenceCipher;

import com.lorvavo.alrara.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import setup.BaseFragment;
import setup.FragmentState;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import app.onboarding.OnboardingStep;

import button.ButtonConfig;

public class FoodCardScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    private Result lastResult;
    private LinearLayout resultPage;
    private TextView scannedCodeText;
    private Button scanAgainButton;
    /**
     * Built once when the fragment is constructed and returned by getOnboardingStep, so enabling
     * or disabling its secondary button here changes what the host shows once setStep is called.
     */
    private final OnboardingStep onboardingStep = createOnboardingStep();
    private AccountRepository accountRepository;
    private final ActivityResultLauncher<String> permissionLauncher;

    public FoodCardScanFragment() {
        // The AndroidX result API needs registration before the fragment is created, so it is done
        // in the constructor rather than when permission is requested.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onPermissionResult
        );
    }

    private OnboardingStep createOnboardingStep() {
        return new OnboardingStep(new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.go_back, true, true, null), new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.wilma_continue, true, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs lastResult from handleResult and accountRepository from onViewCreated. The key is
                // the encoded account name plus "_foodcard", the key FoodCardDialog reads.
                PreferenceCipher.getInstance(getContext()).putEncrypted(requireContext(), accountRepository.getCurrentAccount().getEncodedName() + "_foodcard", new Gson().toJson(new BarcodeResult(lastResult.getBarcodeFormat(), lastResult.getText())));
            }
        }), R.string.migration, false);
    }

    /**
     * Granted permission starts scanning; a refusal finishes the activity and so ends the setup
     * flow.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) {
            startScanner();
        } else {
            requireActivity().finish();
        }
    }

    /**
     * Limits decoding to Code 39, Code 93, Code 128 and QR, registers this fragment as result
     * handler and starts the camera; it is called again for each new scan.
     */
    private void startScanner() {
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.CODE_39);
        formats.add(BarcodeFormat.CODE_93);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.QR_CODE);
        scannerView.setFormats(formats);
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.food_card_setup_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scannerView = view.findViewById(R.id.qr_scanner);
        resultPage = view.findViewById(R.id.resultPage);
        scannedCodeText = resultPage.findViewById(R.id.scannedCode);
        scanAgainButton = resultPage.findViewById(R.id.scanAgain);
        accountRepository = AccountRepository.getInstance(requireContext());
        // Returns from the result page to the live camera and disables the secondary button again
        // until the next successful scan sets a new lastResult.
        scanAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultPage.setVisibility(View.GONE);
                scannerView.setVisibility(View.VISIBLE);
                onboardingStep.getSecondaryButton().setEnabled(false);
                setStep(onboardingStep);
                startScanner();
            }
        });
    }

    @Override
    public OnboardingStep getOnboardingStep() {
        return onboardingStep;
    }

    @Override
    public void handleResult(Result result) {
        scannerView.setVisibility(View.GONE);
        resultPage.setVisibility(View.VISIBLE);
        // A null result leaves lastResult and the secondary button unchanged, shows a toast and
        // starts the scanner again.
        if (result != null) {
            onboardingStep.getSecondaryButton().setEnabled(true);
            setStep(onboardingStep);
            lastResult = result;
            // Masking keeps all but the last three characters, so "12345678" shows as "12345***"
            // and a three-character code as "***"; a code shorter than three makes substring
            // throw, and the catch shows it in full.
            try {
                // Hide the last three characters of the scanned code
                String maskedCode = result.getText().substring(0, result.getText().length() - 3) + "***";
                scannedCodeText.setText(maskedCode);
            } catch (Exception e) {
                scannedCodeText.setText(result.getText());
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.wilma_qr_invalid), Toast.LENGTH_SHORT).show();
            startScanner();
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();
        scannerView.stopCamera();
    }

    @Override
    public void onKeepScreenOn() {
        // On Android M and later a missing camera permission is requested first; in every other
        // case scanning starts at once.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionLauncher.launch(Manifest.permission.CAMERA);
        } else {
            startScanner();
        }
    }

    @Override
    public void setStateListener(FragmentState state) {
        super.setStateListener(state);
    }
}

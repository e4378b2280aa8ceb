/*
 * Third migration slide. It inflates its own layout and exposes a fixed step config built once in
 * the constructor, with a back button and a continue button. Neither button has a listener, so
 * whatever container shows the step handles them; the title and trailing false flag match the
 * other slides.
 */
package app.migration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvavo.alrara.R;

import setup.BaseFragment;
import app.onboarding.OnboardingStep;
import button.ButtonConfig;

public class MigrationSlide3Fragment extends BaseFragment {
    private OnboardingStep slideConfig;

    public MigrationSlide3Fragment() {
        this.slideConfig = this.createSlideConfig();
    }

    private OnboardingStep createSlideConfig() {
        // Same back and continue pair as the second slide; only the inflated layout differs.
        ButtonConfig getCloseBtn = new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.go_back, true, true, null);
        ButtonConfig getContinueBtn = new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.wilma_continue, true, true, null);
        return new OnboardingStep(getCloseBtn, getContinueBtn, R.string.migration, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.migration_slide_3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public OnboardingStep getOnboardingStep() {
        return slideConfig;
    }
}

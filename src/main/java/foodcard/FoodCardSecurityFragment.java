/*
 * Middle screen of the food card setup that only inflates its layout and offers back and continue
 * buttons under the migration title.
 */
package foodcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvavo.alrara.R;

import setup.BaseFragment;

import app.onboarding.OnboardingStep;

import button.ButtonConfig;

public class FoodCardSecurityFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.food_card_setup_security, container, false);
    }

    @Override
    public OnboardingStep getOnboardingStep() {
        // Both buttons get a null listener, and a new step is built on each call.
        return new OnboardingStep(new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.go_back, true, true, null), new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.wilma_continue, true, true, null), R.string.migration, false);
    }

}

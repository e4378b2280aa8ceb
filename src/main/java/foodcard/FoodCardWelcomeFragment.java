/*
 * First screen of the food card setup: it inflates the welcome layout and offers close and
 * continue buttons under the migration title.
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

public class FoodCardWelcomeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.food_card_setup_welcome, container, false);
    }

    @Override
    public OnboardingStep getOnboardingStep() {
        // The close button finishes the host activity, leaving the setup; continue gets a null
        // listener. A new step is built on each call.
        return new OnboardingStep(new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.close, true, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        }), new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.wilma_continue, true, true, null), R.string.migration, false);
    }
}

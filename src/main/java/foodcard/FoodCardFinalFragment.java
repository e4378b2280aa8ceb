/*
 * Last screen of the food card setup: it inflates the final layout and describes its buttons
 * through an onboarding step with the migration title.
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

public class FoodCardFinalFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.food_card_setup_final, container, false);
    }

    @Override
    public OnboardingStep getOnboardingStep() {
        // A new step is built on each call; only the got-it button carries a listener, and it ends
        // the flow by finishing the host activity.
        return new OnboardingStep(new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.close, true, false, null), new ButtonConfig(ButtonConfig.NO_VALUE, ButtonConfig.NO_VALUE, R.string.wilma_tour_got_it, true, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        }), R.string.migration, false);
    }

}

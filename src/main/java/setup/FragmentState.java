/*
 * A single-method callback from a wizard page to its host, registered through
 * BaseFragment.setStateListener.
 */
package setup;

import app.onboarding.OnboardingStep;

/**
 * Implemented by the activity hosting the wizard pages: applies a step a page pushes through
 * BaseFragment.setStep to the button bar and the title.
 */
public interface FragmentState {
    void onStateChanged(OnboardingStep state);
}

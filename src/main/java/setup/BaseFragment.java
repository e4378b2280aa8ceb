/*
 * Shared base for wizard pages: it keeps one listener supplied by the host and switches the
 * keep-screen-on window flag. The flag belongs to the activity's window, not to the fragment, so
 * once set it stays on for the whole window until onFinished clears it.
 */
package setup;

import android.app.Activity;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.onboarding.OnboardingStep;

/**
 * A page of the migration and food card wizards. The host reads the page's buttons and title
 * through getOnboardingStep, calls onKeepScreenOn when the page becomes current and onFinished
 * when it is left; the page pushes later changes of its step through setStep.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Null until the host calls setStateListener, which is why setStep checks it.
     */
    private FragmentState stateListener;

    /**
     * Read by the host to draw the buttons and title when the page is shown; later changes arrive
     * through setStep.
     */
    public abstract OnboardingStep getOnboardingStep();

    public void setStateListener(FragmentState stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Hands the changed step to the host, which redraws the buttons and the title. Without a
     * listener (the page is not in a wizard) nothing is drawn.
     */
    public void setStep(OnboardingStep step) {
        if (stateListener != null) {
            stateListener.onStateChanged(step);
        }
    }

    /**
     * The page became current: the screen stays on while it is shown. Does nothing before the
     * page is attached.
     */
    public void onKeepScreenOn() {
        Activity activity = getActivity();
        if (activity != null) {
            // The flag is set on the activity window, so it holds for every view in that window
            // until it is cleared.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The page is being left: the screen may turn off again.
     */
    public void onFinished() {
        Activity activity = getActivity();
        if (activity != null) {
            // Clearing a flag that is not set has no effect, so this may be called on any page.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}

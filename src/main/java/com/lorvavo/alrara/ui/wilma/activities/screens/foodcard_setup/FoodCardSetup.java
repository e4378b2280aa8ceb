/*
 * Runs a fixed four-step food card setup in a ViewPager2 with swiping turned off, so pages change
 * only through the two bottom buttons. Each step fragment exposes an OnboardingStep describing its
 * buttons and title. updateUi applies that to the screen, and fragments push later changes back
 * through onStateChanged. A move calls onFinished on the outgoing step, changes the page, then
 * redraws and calls onKeepScreenOn on the incoming one. The steps list is shared with the pager
 * adapter. reloadSteps fills it, reusing fragments the FragmentManager restored after recreation.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens.foodcard_setup;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.chat.ThemeUtils;

import com.lorvavo.alrara.R;

import foodcard.FoodCardFinalFragment;
import foodcard.FoodCardScanFragment;
import foodcard.FoodCardSecurityFragment;
import foodcard.FoodCardWelcomeFragment;

import setup.BaseFragment;
import setup.FragmentState;

import app.onboarding.OnboardingStep;

import button.ButtonConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FoodCardSetup extends AppCompatActivity implements FragmentState {

    /**
     * Passed by reference to StepPagerAdapter in onCreate, so filling it in reloadSteps is what
     * gives the pager its pages; replacing the list would leave the adapter on the old one.
     */
    private final List<BaseFragment> steps = new ArrayList<>();
    private ViewPager2 pager;
    private StepPagerAdapter pagerAdapter;
    private Button primaryButton;
    private Button secondaryButton;
    private View buttonBar;
    /**
     * Both listeners are assigned in onCreate before reloadSteps, because applyButton installs
     * them as each button's default action.
     */
    private View.OnClickListener nextClickListener;
    private View.OnClickListener backClickListener;

    private OnboardingStep currentStep() {
        return steps.get(pager.getCurrentItem()).getOnboardingStep();
    }

    private List<BaseFragment> createSteps() {
        List<BaseFragment> l = new ArrayList<>();

        l.add(new FoodCardWelcomeFragment());
        l.add(new FoodCardScanFragment());
        l.add(new FoodCardSecurityFragment());
        l.add(new FoodCardFinalFragment());

        return l;
    }

    private void goToNext(View view) {
        // Only advances while a later page exists; on the last of the four steps (index 3) the
        // click does nothing.
        if (pager.getCurrentItem() + 1 < pagerAdapter.getItemCount()) {
            leaveCurrentStep();
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            refreshState();
        }
    }

    private void goToPrevious(View view) {
        // The second condition is what stops at the first page: at index 0 the target is -1, which
        // fails > -1.
        if (pager.getCurrentItem() - 1 < pagerAdapter.getItemCount() && pager.getCurrentItem() - 1 > -1) {
            leaveCurrentStep();
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            refreshState();
        }
    }

    private void reloadSteps() {
        steps.clear();
        List<BaseFragment> created = createSteps();
        for (int i = 0; i < created.size(); i++) {
            BaseFragment s = created.get(i);
            // After recreation the pager restores its own pages, so those instances are used instead.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("f" + pagerAdapter.getItemId(i));
            if (restored instanceof BaseFragment) {
                s = (BaseFragment) restored;
            }
            // The listener is set on whichever instance ends up in the list, restored or new, so
            // its state changes reach onStateChanged.
            s.setStateListener(this);
            steps.add(s);
        }

        // Makes the pager pick up the refilled list. refreshState then needs at least one step,
        // since it indexes steps by the current item.
        pagerAdapter.notifyDataSetChanged();
        refreshState();
    }

    /**
     * A null config hides the button. NO_VALUE text clears the label, but NO_VALUE tint or text
     * colour leaves whatever an earlier step set. With a step listener, the step's handler runs
     * first and then the default navigation, so the step sees the click before onFinished and the
     * page change.
     */
    private void applyButton(Button button, ButtonConfig config, View.OnClickListener defaultListener) {
        if (config != null) {
            button.setVisibility(config.isVisible() ? View.VISIBLE : View.GONE);
            button.setEnabled(config.isEnabled());
            if (config.getText() != ButtonConfig.NO_VALUE)
                button.setText(config.getText());
            else button.setText("");
            if (config.getTintColor() != ButtonConfig.NO_VALUE)
                button.setBackgroundTintList(ColorStateList.valueOf(config.getTintColor()));
            if (config.getTextColor() != ButtonConfig.NO_VALUE)
                button.setTextColor(config.getTextColor());
            if (config.getClickListener() != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        config.getClickListener().onClick(v);
                        defaultListener.onClick(v);
                    }
                });
            } else button.setOnClickListener(defaultListener);
        } else button.setVisibility(View.GONE);
    }

    private void leaveCurrentStep() {
        steps.get(pager.getCurrentItem()).onFinished();
    }

    private void enterCurrentStep() {
        steps.get(pager.getCurrentItem()).onKeepScreenOn();
    }

    private void updateUi(OnboardingStep step) {
        // The primary button navigates back by default and the secondary button forward.
        applyButton(primaryButton, step.getPrimaryButton(), backClickListener);
        applyButton(secondaryButton, step.getSecondaryButton(), nextClickListener);

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
        int primaryColor = tv.data;
        // The bar is shown only when both configs exist; if either is missing it is hidden even
        // when the other button would be visible.
        buttonBar.setVisibility(step.getPrimaryButton() != null && step.getSecondaryButton() != null ? View.VISIBLE : View.GONE);

        int background = ThemeUtils.isDarkMode(this) ? getResources().getColor(android.R.color.black) : getResources().getColor(android.R.color.white);
        // The bar takes the black or white background when either button is visible. When both are
        // hidden it uses the theme's primary colour, the same colour given to the status bar in
        // onCreate.
        if (step.getPrimaryButton() != null && step.getSecondaryButton() != null)
            buttonBar.setBackgroundColor((step.getPrimaryButton().isVisible() || step.getSecondaryButton().isVisible()) ? background : primaryColor);

        // NO_VALUE leaves the previous title in place, so a step without a title keeps the last
        // one set.
        if (step.getTitle() != ButtonConfig.NO_VALUE)
            setTitle(getString(step.getTitle()));
    }

    private void refreshState() {
        updateUi(steps.get(pager.getCurrentItem()).getOnboardingStep());
        enterCurrentStep();
    }

    @Override
    public void onStateChanged(OnboardingStep onboardingStep) {
        updateUi(onboardingStep);
    }

    @Override
    public void onBackPressed() {
        OnboardingStep step = currentStep();
        if (!step.isNavigationLocked()) {
            primaryButton.performClick();
        }
    }

    /**
     * Hands out the prebuilt fragment instances instead of creating new ones, and its count
     * follows the shared list, so it reports zero pages until reloadSteps fills it.
     */
    private static class StepPagerAdapter extends FragmentStateAdapter {

        private final List<BaseFragment> steps;

        public StepPagerAdapter(FragmentActivity activity, List<BaseFragment> steps) {
            super(activity);
            this.steps = steps;
        }

        @Override
        public BaseFragment createFragment(int position) {
            return steps.get(position);
        }

        @Override
        public int getItemCount() {
            return this.steps.size();
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this);

        setContentView(R.layout.activity_migration_setup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar arrow is the explicit way out, and it reports RESULT_CANCELED to the
                // caller.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
        int primaryColor = tv.data;
        window.setStatusBarColor(primaryColor);
        Objects.requireNonNull(getSupportActionBar()).hide();
        primaryButton = findViewById(R.id.actionButton);
        secondaryButton = findViewById(R.id.continueButton);
        buttonBar = findViewById(R.id.buttonBar);

        pagerAdapter = new StepPagerAdapter(this, steps);
        pager = findViewById(R.id.viewPager);
        // With swiping disabled, every page change goes through goToNext or goToPrevious and so
        // through leaveCurrentStep and refreshState.
        pager.setUserInputEnabled(false);
        pager.setAdapter(pagerAdapter);
        // Keeps one neighbouring step on each side alive, so a step's fragment survives a single
        // move back or forth.
        pager.setOffscreenPageLimit(1);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Also redraws on selection, so a button-driven move runs updateUi here and again
                // in refreshState.
                updateUi(steps.get(position).getOnboardingStep());
            }
        });


        // These must exist before reloadSteps, whose refreshState reaches applyButton.
        nextClickListener = this::goToNext;
        backClickListener = this::goToPrevious;

        reloadSteps();
    }


}

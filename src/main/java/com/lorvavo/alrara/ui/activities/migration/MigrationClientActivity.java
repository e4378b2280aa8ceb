/*
 * Hosts a single-page migration client flow in a ViewPager2 with swiping disabled. The page's
 * OnboardingStep drives the two buttons, the button bar and the title through applyState, and the
 * page pushes updates through onStateChanged. onAttachFragment captures any
 * MigrationClientFragment the fragment manager attaches, and createSteps reuses that instance, so
 * a recreated activity keeps talking to the page the pager shows. A back press on the first page
 * closes the screen with RESULT_CANCELED unless the step locks navigation or supplies its own
 * primary listener.
 */
package com.lorvavo.alrara.ui.activities.migration;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.lorvavo.alrara.R;

import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import app.migration.client.MigrationClientFragment;
import setup.BaseFragment;
import setup.FragmentState;
import app.onboarding.OnboardingStep;
import button.ButtonConfig;

import java.util.ArrayList;
import java.util.List;

public class MigrationClientActivity extends SignInActivity2 implements FragmentState {
    private ViewPager2 viewPager;
    private MigrationClientPagerAdapter pagerAdapter;
    private Button actionButton;
    private Button continueButton;
    private View buttonBar;
    private View.OnClickListener continueListener;
    private View.OnClickListener actionListener;
    /**
     * Same list instance the adapter reads from; it stays empty until setupSteps fills it.
     */
    private final List<BaseFragment> steps = new ArrayList<>();
    /**
     * The page instance attached by the fragment manager, including one restored after recreation.
     */
    private BaseFragment restoredStep;


    private OnboardingStep currentState() {
        return steps.get(viewPager.getCurrentItem()).getOnboardingStep();
    }

    private List<BaseFragment> createSteps() {
        List<BaseFragment> fragments = new ArrayList<>();

        // When a MigrationClientFragment was attached before setupSteps ran, that instance is
        // used, otherwise a new one; either way the list holds exactly one entry.
        fragments.add(restoredStep != null ? restoredStep : new MigrationClientFragment());

        return fragments;
    }

    // Step changes
    private void goNext(View view) {
        // With one page nextStep is 1, which is not below the count of 1, so the default continue
        // listener never changes page.
        int nextStep = viewPager.getCurrentItem() + 1;
        if (nextStep < pagerAdapter.getItemCount()) {
            // onFinished runs before setCurrentItem so it reaches the page being left.
            leaveCurrentStep();
            viewPager.setCurrentItem(nextStep, true);
            refreshState();
        }
    }

    private void goBack(View view) {
        // From index 0 nextStep is -1 and the lower bound rejects it.
        int nextStep = viewPager.getCurrentItem() - 1;
        if (nextStep < pagerAdapter.getItemCount() && nextStep > -1) {
            leaveCurrentStep();
            viewPager.setCurrentItem(nextStep, true);
            refreshState();
        }
    }

    private void setupSteps() {
        steps.clear();
        for (BaseFragment step : createSteps()) {
            // Registering the activity lets the page push step changes into onStateChanged.
            step.setStateListener(this);
            steps.add(step);
        }
        // The adapter was built over the empty list, so it must learn the page exists before
        // refreshState binds its step.
        pagerAdapter.notifyDataSetChanged();
        refreshState();
    }

    /**
     * A null config hides the button. Unset text becomes empty, but unset tint and text color keep
     * whatever was applied before. A config listener overrides the default navigation listener.
     */
    private void bindButton(Button button, ButtonConfig config, View.OnClickListener listener) {
        if (config != null) {
            button.setVisibility(config.isVisible() ? View.VISIBLE : View.GONE);
            button.setEnabled(config.isEnabled());
            if (config.getText() != ButtonConfig.NO_VALUE) {
                button.setText(config.getText());
            } else button.setText("");

            if (config.getTintColor() != ButtonConfig.NO_VALUE) {
                button.setBackgroundTintList(ColorStateList.valueOf(config.getTintColor()));
            }
            if (config.getTextColor() != ButtonConfig.NO_VALUE) {
                button.setTextColor(config.getTextColor());
            }

            if (config.getClickListener() != null) {
                button.setOnClickListener(config.getClickListener());
            } else button.setOnClickListener(listener);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    // Fragment loading
    private void leaveCurrentStep() {
        steps.get(viewPager.getCurrentItem()).onFinished();
    }

    private void enterCurrentStep() {
        // Page 0 is skipped, and since this flow has one page the index stays 0, so onKeepScreenOn
        // is not reached through this method.
        if (viewPager.getCurrentItem() != 0) {
            steps.get(viewPager.getCurrentItem()).onKeepScreenOn();
        }
    }

    /**
     * The bar is shown only when both configs are non-null, and it is tinted black in dark mode or
     * white otherwise when either button is visible, or colorPrimary when both are hidden.
     */
    private void applyState(OnboardingStep next) {
        bindButton(actionButton, next.getPrimaryButton(), actionListener);
        bindButton(continueButton, next.getSecondaryButton(), continueListener);

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int primaryColor = typedValue.data;

        buttonBar.setVisibility(next.getPrimaryButton() != null && next.getSecondaryButton() != null ? View.VISIBLE : View.GONE);

        int androidActionbarColor = ThemeUtils.isDarkMode(this) ? getResources().getColor(android.R.color.black) : getResources().getColor(android.R.color.white);

        if (next.getPrimaryButton() != null && next.getSecondaryButton() != null) {
            // Buttonbar color
            buttonBar.setBackgroundTintList(ColorStateList.valueOf(next.getPrimaryButton().isVisible() || next.getSecondaryButton().isVisible() ? androidActionbarColor : primaryColor));
        }

        // Title
        if (next.getTitle() != ButtonConfig.NO_VALUE) {
            // A NO_VALUE title leaves the current title in place.
            setTitle(getString(next.getTitle()));
        }
    }

    private void refreshState() {
        // The step is read fresh from the page before binding and entering it.
        final OnboardingStep next = steps.get(viewPager.getCurrentItem()).getOnboardingStep();
        applyState(next);
        enterCurrentStep();
    }


    @Override
    public void onStateChanged(@NonNull OnboardingStep state) {
        // Rebinds for a page-driven change without calling enterCurrentStep.
        applyState(state);
    }

    // Callbacks
    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only this fragment type is captured, and a later attach replaces the earlier reference.
        if (fragment instanceof MigrationClientFragment) {
            restoredStep = (BaseFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // The press is forwarded to the primary button, which defaults to goBack. On the first
        // page without a custom primary listener the screen is closed instead.
        if (!currentState().isNavigationLocked()) {
            ButtonConfig primary = currentState().getPrimaryButton();
            // On page 0, a null primary config or one without its own listener cancels and closes;
            // if the step gives a listener, performClick runs it instead.
            if (viewPager.getCurrentItem() == 0 && (primary == null || primary.getClickListener() == null)) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                actionButton.performClick();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_migration_setup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow cancels regardless of page or navigation lock.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Window window = getWindow();
        // The flag lets setStatusBarColor apply colorPrimary to the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int primaryColor = typedValue.data;
        window.setStatusBarColor(primaryColor);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.hide();

        actionButton = findViewById(R.id.actionButton);
        continueButton = findViewById(R.id.continueButton);
        buttonBar = findViewById(R.id.buttonBar);

        pagerAdapter = new MigrationClientPagerAdapter(this, steps);
        viewPager = findViewById(R.id.viewPager);
        // Swiping is disabled so pages move only through goNext and goBack.
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Rebinds when the pager settles on a page, in addition to refreshState.
                applyState(steps.get(position).getOnboardingStep());
            }
        });

        // Continue moves forward and action moves back whenever a step's config has no listener of
        // its own.
        continueListener = this::goNext;
        actionListener = this::goBack;

        // Runs last, after the views, adapter and listeners exist; any fragment attached earlier
        // in onCreate is already in restoredStep by then.
        setupSteps();
    }

    /**
     * Serves the page straight from the shared steps list, so the pager shows the same instance
     * the activity holds.
     */
    private class MigrationClientPagerAdapter extends FragmentStateAdapter {
        private final List<BaseFragment> fragments;

        public MigrationClientPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<BaseFragment> fragments) {
            super(fragmentActivity);
            this.fragments = fragments;
        }

        @NonNull
        @Override
        public BaseFragment createFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }
}

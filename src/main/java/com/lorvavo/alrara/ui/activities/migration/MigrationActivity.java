/*
 * Runs a four-page migration flow in a ViewPager2 whose swiping is disabled, so pages change only
 * through goNext and goBack, which are the default listeners of the continue and action buttons.
 * Each page is a BaseFragment that exposes an OnboardingStep, and applyState turns that step into
 * button visibility, text, colors, click handlers, the button bar and the title. Pages push later
 * changes through onStateChanged, and each page change calls onFinished on the page left and
 * onKeepScreenOn on the page entered. The steps list is shared with the pager adapter, so
 * setupSteps must fill it before any state method reads it.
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
import setup.BaseFragment;
import setup.FragmentState;
import app.migration.MigrationFragment;
import app.migration.MigrationSlide1Fragment;
import app.migration.MigrationSlide2Fragment;
import app.migration.MigrationSlide3Fragment;
import app.onboarding.OnboardingStep;
import button.ButtonConfig;

import java.util.ArrayList;
import java.util.List;

public class MigrationActivity extends SignInActivity2 implements FragmentState {
    private ViewPager2 viewPager;
    private MigrationPagerAdapter pagerAdapter;
    private Button actionButton;
    private Button continueButton;
    private View buttonBar;
    private View.OnClickListener continueListener;
    private View.OnClickListener actionListener;
    /**
     * Same list instance the adapter reads from; it is empty from adapter creation until
     * setupSteps fills it, and every lookup by getCurrentItem assumes it holds a page at that
     * index.
     */
    private final List<BaseFragment> steps = new ArrayList<>();


    private OnboardingStep currentState() {
        return steps.get(viewPager.getCurrentItem()).getOnboardingStep();
    }

    private List<BaseFragment> createSteps() {
        List<BaseFragment> fragments = new ArrayList<>();

        fragments.add(new MigrationSlide1Fragment());
        fragments.add(new MigrationSlide2Fragment());
        fragments.add(new MigrationSlide3Fragment());
        // The order added here is the page order, index 0 through 3.
        fragments.add(new MigrationFragment());

        return fragments;
    }

    // Step changes
    private void goNext(View view) {
        // From the last page (index 3 of four) nextStep is 4, which fails the bound check, so the
        // press does nothing.
        int nextStep = viewPager.getCurrentItem() + 1;
        if (nextStep < pagerAdapter.getItemCount()) {
            // onFinished must run before setCurrentItem, while getCurrentItem still points at the
            // page being left.
            leaveCurrentStep();
            viewPager.setCurrentItem(nextStep, true);
            refreshState();
        }
    }

    private void goBack(View view) {
        // On the first page nextStep is -1 and the lower bound rejects it, so going back from
        // index 0 does nothing.
        int nextStep = viewPager.getCurrentItem() - 1;
        if (nextStep < pagerAdapter.getItemCount() && nextStep > -1) {
            leaveCurrentStep();
            viewPager.setCurrentItem(nextStep, true);
            refreshState();
        }
    }

    private void setupSteps() {
        steps.clear();
        List<BaseFragment> created = createSteps();
        for (int i = 0; i < created.size(); i++) {
            BaseFragment step = created.get(i);
            // After recreation the pager restores its own pages, so those instances are used instead.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("f" + pagerAdapter.getItemId(i));
            // The lookup depends on FragmentStateAdapter tagging each page "f" plus its item id;
            // with the default id equal to the position, page 2 is found under "f2".
            if (restored instanceof BaseFragment) {
                step = (BaseFragment) restored;
            }
            // Registering the activity lets each page push a new OnboardingStep into
            // onStateChanged.
            step.setStateListener(this);
            steps.add(step);
        }
        // The adapter was created over the still-empty list, so it must be told the pages now
        // exist; refreshState then binds the first page's step.
        pagerAdapter.notifyDataSetChanged();
        refreshState();
    }

    /**
     * Applies one ButtonConfig to a button, and a null config hides it. Text falls back to empty
     * when unset, but tint and text color are written only when set, so a page without them keeps
     * the colors left by the previous page. The config's own listener wins over the default
     * navigation listener.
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
        steps.get(viewPager.getCurrentItem()).onKeepScreenOn();
    }

    /**
     * Buttons are bound first, then the bar. It is shown only when both configs are non-null, and
     * its background is black in dark mode or white otherwise when either button is visible, or
     * the theme's colorPrimary when both are hidden.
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
            buttonBar.setBackgroundColor(next.getPrimaryButton().isVisible() || next.getSecondaryButton().isVisible() ? androidActionbarColor : primaryColor);
        }

        // Title
        if (next.getTitle() != ButtonConfig.NO_VALUE) {
            // When the step gives NO_VALUE the title is left as it was, so the previous page's
            // title stays.
            setTitle(getString(next.getTitle()));
        }
    }

    private void refreshState() {
        // The step is read fresh from the page, then enterCurrentStep runs for the page now
        // current.
        final OnboardingStep next = steps.get(viewPager.getCurrentItem()).getOnboardingStep();
        applyState(next);
        enterCurrentStep();
    }


    @Override
    public void onStateChanged(@NonNull OnboardingStep state) {
        // Rebinds the UI for a page-driven change without calling onKeepScreenOn again.
        applyState(state);
    }

    // Callbacks
    @Override
    public void onBackPressed() {
        // While the step locks navigation the press is swallowed; otherwise it goes through the
        // action button, which runs goBack unless the step supplies its own listener.
        if (!currentState().isNavigationLocked()) {
            actionButton.performClick();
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
                // The toolbar arrow always cancels and closes, whatever the page or navigation
                // lock.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Window window = getWindow();
        // The flag lets setStatusBarColor take effect; the status bar gets the theme's
        // colorPrimary.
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

        pagerAdapter = new MigrationPagerAdapter(this, steps);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        // Keeps one neighbouring page on each side alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Rebinds once the pager settles on a page; with refreshState this means a page
                // change applies state twice.
                applyState(steps.get(position).getOnboardingStep());
            }
        });

        // Used by bindButton whenever a step's config has no listener of its own.
        continueListener = this::goNext;
        actionListener = this::goBack;

        // Runs last because it needs the pager, adapter, buttons and both listeners already set.
        setupSteps();
    }

    /**
     * Serves pages straight from the shared steps list, so createFragment returns the same
     * instances the activity calls into.
     */
    private class MigrationPagerAdapter extends FragmentStateAdapter {
        private final List<BaseFragment> fragments;

        public MigrationPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<BaseFragment> fragments) {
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

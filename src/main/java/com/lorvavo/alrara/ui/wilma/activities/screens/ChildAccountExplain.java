/*
 * Shows a four-slide introduction to child accounts, then opens the ChildAccounts screen. A
 * "childTour" flag in WilmaClient2's preferences records that the tour was finished. onDonePressed
 * sets the flag before moving on, and once it is set, onCreate calls openChildAccounts straight
 * away.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.chat.ColorUtils;
import app.chat.SlideFragment;

import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.model.SliderPage;

public class ChildAccountExplain extends AppIntro2 {
    /**
     * finish() runs first, so this introduction is not left on the back stack behind
     * ChildAccounts.
     */
    public void openChildAccounts() {
        finish();
        startActivity(new Intent(this, ChildAccounts.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag defaults to false, so the tour shows until Done has been pressed once.
        if (WilmaClient2.getInstance(this).getPreferences().getBoolean("childTour", false)) {
            openChildAccounts();
        }

        SliderPage sliderPage = new SliderPage();
        sliderPage.setTitle(getString(R.string.wilma_child_account));
        sliderPage.setDescription(getString(R.string.wilma_child_account_desc));
        sliderPage.setImageDrawable(R.drawable.ic_wilmapluslogowhite);
        // The first three backgrounds are resolved from theme attributes and follow the current
        // theme; the fourth uses a fixed colour resource.
        sliderPage.setBgColor(ColorUtils.resolveAttrColor(this, R.attr.colorAccent));
        addSlide(SlideFragment.newInstance(sliderPage));

        SliderPage sliderPage2 = new SliderPage();
        sliderPage2.setTitle(getString(R.string.wilma_child_account_logic));
        sliderPage2.setDescription(getString(R.string.wilma_child_account_logic_desc));
        sliderPage2.setImageDrawable(R.drawable.ic_control_slideimg);
        sliderPage2.setBgColor(ColorUtils.resolveAttrColor(this, R.attr.colorPrimary));
        addSlide(SlideFragment.newInstance(sliderPage2));

        SliderPage sliderPage3 = new SliderPage();
        sliderPage3.setTitle(getString(R.string.wilma_child_account_security));
        sliderPage3.setDescription(getString(R.string.wilma_child_account_security_desc));
        sliderPage3.setImageDrawable(R.drawable.ic_child_security);
        sliderPage3.setBgColor(ColorUtils.resolveAttrColor(this, R.attr.colorPrimaryDark));
        addSlide(SlideFragment.newInstance(sliderPage3));

        SliderPage sliderPage4 = new SliderPage();
        sliderPage4.setTitle(getString(R.string.wilma_child_account_control));
        sliderPage4.setDescription(getString(R.string.wilma_child_account_control_desc));
        sliderPage4.setImageDrawable(R.drawable.ic_child_parent);
        sliderPage4.setBgColor(getResources().getColor(R.color.colorDanger));
        addSlide(SlideFragment.newInstance(sliderPage4));

        // With skip hidden, the only way forward is through the slides to Done.
        showSkipButton(false);
        setProgressButtonEnabled(true);
        setColorTransitionsEnabled(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // apply() writes the flag without blocking, and openChildAccounts then leaves this screen.
        WilmaClient2.getInstance(this).getPreferences().edit().putBoolean("childTour", true).apply();
        openChildAccounts();
    }
    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // Only delegates to the library's own slide handling.
        super.onSlideChanged(oldFragment, newFragment);
    }
}

/*
 * Runs a four-slide AppIntro2 wizard for adding a child account: an intro, role selection over the
 * accounts passed in the intent, a role check, and the add-child slide. onSlideChanged carries the
 * role chosen on the selection slide forward and keeps the button and forward swipe locked while
 * no roles exist. The first done press starts account creation and locks navigation. Once the
 * slide's listener reports completion, finishRequested makes the next done or back press close the
 * activity.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;

import app.model2.ChildAccount;
import app.model2.Role;
import app.onboarding.AddChildSlide;
import app.onboarding.IntroSlide;
import app.onboarding.RoleCheckSlide;
import app.onboarding.RoleSelectSlide;
import app.chat.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class AddChildAccount extends AppIntro2 {
    /**
     * Stays null until the user leaves RoleSelectSlide while at least one role is listed.
     */
    @Nullable
    private Role selectedRole = null;
    private final String tag = getClass().getSimpleName();
    private final List<ChildAccount> accounts = new ArrayList<>();
    /**
     * Set by the AddChildSlide listener; it switches back and done from navigating to closing.
     */
    private boolean finishRequested;

    public AddChildAccount() {
        finishRequested = false;
    }

    @Override
    public void onBackPressed() {
        if (!finishRequested)
            super.onBackPressed();
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        Intent i = getIntent();

        if (i.getExtras() != null) {
            // Expects a Bundle extra named "accounts" that holds a serializable ArrayList of
            // ChildAccount.
            Bundle bundle = i.getBundleExtra("accounts");
            List<ChildAccount> accounts1 = (ArrayList<ChildAccount>) bundle.getSerializable("accounts");
            accounts.addAll(accounts1);
        }

        addSlide(new IntroSlide());
        addSlide(new RoleSelectSlide(accounts));
        // selectedRole is still null at this point, so RoleCheckSlide receives its real role later
        // through bindRole.
        addSlide(new RoleCheckSlide(selectedRole));
        AddChildSlide addChildSlide = new AddChildSlide(selectedRole, new AddChildSlide.OnDoneListener() {
            @Override
            public void onFinished() {
                setProgressButtonEnabled(true);
                // Going back stays locked after completion, and the re-enabled progress button now
                // acts as done, which finishes the activity.
                setGoBackLock(true);
                finishRequested = true;
            }
        });
        addSlide(addChildSlide);
        showSkipButton(false);
        setProgressButtonEnabled(true);
        setColorTransitionsEnabled(true);
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // The first done press treats the current slide as the AddChildSlide and starts creation
        // with the chosen role. It disables the button and all swiping until onFinished re-enables
        // the button.
        if (!finishRequested) {
            ((AddChildSlide) currentFragment).startCreatingAccount(selectedRole);
            setProgressButtonEnabled(false);
            setSwipeLock(true);
            setGoBackLock(true);
        } else {
            finish();
        }
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        if (oldFragment instanceof RoleSelectSlide) {
            RoleSelectSlide roleSelectSlide = (RoleSelectSlide) oldFragment;
            // With zero roles, getSelectedRole is not called, so selectedRole keeps its previous
            // value.
            if (roleSelectSlide.getRoleCount() > 0) {
                selectedRole = roleSelectSlide.getSelectedRole();
                Log.d(tag, "selected role: " + selectedRole.getName());
            }
        } else {
            setNextPageSwipeLock(false);
            setProgressButtonEnabled(true);
        }

        if (newFragment instanceof RoleSelectSlide) {
            RoleSelectSlide roleSelectSlide = (RoleSelectSlide) newFragment;
            // Example: a role count of 0 disables the button and locks forward swiping, which
            // keeps the user on this slide; any count above 0 unlocks both.
            setProgressButtonEnabled(roleSelectSlide.getRoleCount() > 0);
            setNextPageSwipeLock(!(roleSelectSlide.getRoleCount() > 0));
        } else {
            setNextPageSwipeLock(false);
            setProgressButtonEnabled(true);
        }

        if (newFragment instanceof RoleCheckSlide) {
            RoleCheckSlide roleCheckSlide = (RoleCheckSlide) newFragment;
            roleCheckSlide.bindRole(selectedRole);
        }
    }
}

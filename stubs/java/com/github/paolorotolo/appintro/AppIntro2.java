// Stand-in for AppIntro's AppIntro2 (com.github.paolorotolo:appintro 4.x, not usable here: built on the
// old support library): an activity showing the added slides one at a time, with Skip, Next and Done
// buttons under them, and the slide-changed, done and back-navigation rules of the library.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class AppIntro2 extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private int containerId;
    private Button skipButton, nextButton, doneButton;
    private boolean skipButtonEnabled = true;
    private boolean progressButtonEnabled = true;
    private boolean colorTransitionsEnabled;
    private boolean goBackLock;
    private boolean swipeLock;
    private boolean nextPageSwipeLock;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(this);
        skipButton = button(bar, "Skip", v -> onSkipPressed(currentSlide()));
        View gap = new View(this);
        bar.addView(gap, new LinearLayout.LayoutParams(0, 1, 1f));
        nextButton = button(bar, "Next", v -> goTo(current + 1));
        doneButton = button(bar, "Done", v -> onDonePressed(currentSlide()));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Button button(LinearLayout bar, String text, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(listener);
        bar.addView(b);
        return b;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (current < 0 && !slides.isEmpty()) goTo(0);
    }

    /** Adds a slide after the others. */
    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        getSupportFragmentManager().beginTransaction().add(containerId, fragment).hide(fragment).commitNow();
        updateButtons();
    }

    @Nullable
    private Fragment currentSlide() {
        return current >= 0 && current < slides.size() ? slides.get(current) : null;
    }

    private void goTo(int index) {
        if (index < 0 || index >= slides.size() || index == current) return;
        Fragment old = currentSlide();
        Fragment next = slides.get(index);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (old != null) t.hide(old);
        t.show(next).commitNow();
        current = index;
        // Here the new slide just gets its own default colour once shown, while the library blends
        // the two slides' colours as the pager scrolls.
        if (colorTransitionsEnabled && next instanceof ISlideBackgroundColorHolder) {
            ISlideBackgroundColorHolder holder = (ISlideBackgroundColorHolder) next;
            holder.setBackgroundColor(holder.getDefaultBackgroundColor());
        }
        onSlideChanged(old, next);
        updateButtons();
    }

    private void updateButtons() {
        if (nextButton == null) return;
        boolean last = current == slides.size() - 1;
        skipButton.setVisibility(skipButtonEnabled && !last ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(progressButtonEnabled && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(progressButtonEnabled && last ? View.VISIBLE : View.GONE);
    }

    public void showSkipButton(boolean show) {
        skipButtonEnabled = show;
        updateButtons();
    }

    public void setProgressButtonEnabled(boolean enabled) {
        progressButtonEnabled = enabled;
        updateButtons();
    }

    public void setColorTransitionsEnabled(boolean enabled) {
        colorTransitionsEnabled = enabled;
    }

    /** With the lock on, back does nothing. */
    public void setGoBackLock(boolean lock) {
        goBackLock = lock;
    }

    /** Slides are changed with the buttons here; the swipe locks are kept as set. */
    public void setSwipeLock(boolean lock) {
        swipeLock = lock;
    }

    public void setNextPageSwipeLock(boolean lock) {
        nextPageSwipeLock = lock;
    }

    public void onSkipPressed(@Nullable Fragment currentFragment) {
    }

    public void onDonePressed(@Nullable Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }

    /** Goes back one slide; on the first slide it leaves, as usual. */
    @Override
    public void onBackPressed() {
        if (goBackLock) return;
        if (current > 0) goTo(current - 1);
        else super.onBackPressed();
    }
}

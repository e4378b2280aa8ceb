/*
 * Shows one lesson, passed in as a serialized Reservation, as a dialog titled with its group names
 * and holding four tabbed pages built from the lesson's groups. onCreate reads the extra,
 * finishing at once when it is absent, then creates the FragmentTabAdapter and calls setupTabs.
 * setupTabs fills the adapter and lets TabLayoutMediator make one icon tab per page.
 */
package com.lorvavo.alrara.ui.wilma.activities.dialogs;

import app.wilma.adapters.FragmentTabAdapter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.base.SignInActivity2;

import com.lorvavo.alrara.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.exams2.CourseObservationsFragment;
import app.exams2.ExamListFragment;
import app.exams2.HomeworkListFragment;
import app.exams2.ObservationListFragment;

import app.model2.Course;
import app.model2.Reservation;

import app.chat.ThemeUtils;

public class LessonDialog extends SignInActivity2 {
    /**
     * Intent extra key under which callers put the Reservation; the field is public and not final.
     */
    public static String LESSON_EXTRA = "reservation";
    private Reservation lesson;
    private ImageView closeButton;

    private FragmentTabAdapter pagerAdapter;

    /**
     * Gives each mediator-made tab the icon of its page.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        // Icons follow what each page shows: exams, observations by day (ObservationListFragment),
        // homework, diary entries (CourseObservationsFragment).
        int[] icons = {R.drawable.ic_exams, R.drawable.ic_observations, R.drawable.ic_wilma_homework, R.drawable.ic_diary};
        // Positions past the four icons get a tab with no icon.
        if (position < icons.length) {
            tab.setIcon(icons[position]);
            if (ThemeUtils.isDarkMode(this)) ThemeUtils.tintTabWhite(tab);
        }
    }

    private void setupTabs() {
        TextView lessonTitle = findViewById(R.id.lessonName);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager2 viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        // Tabs and pages are cleared before refilling, so a repeated call does not stack a second
        // set.
        tabLayout.removeAllTabs();
        pagerAdapter.clearFragments();
        pagerAdapter.refresh();
        // The mediator is attached before the pages are added; configureTab picks each tab's icon
        // by position.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(tab, position)).attach();


        // Group names are joined with a comma after each but the last two, and the localized "and"
        // before the last: groups A, B, C give "A,B and C", two give "A and B", and one gives just
        // "A".
        StringBuilder titleString = new StringBuilder();
        String and = getString(R.string.wilma_and);
        for (Course course : lesson.getGroups()) {
            titleString.append(course.getCourseName());
            if (lesson.getGroups().indexOf(course) < lesson.getGroups().size() - 2) {
                titleString.append(",");
            } else if (lesson.getGroups().indexOf(course) == lesson.getGroups().size() - 2) {
                titleString.append(" ")
                        .append(and)
                        .append(" ");
            }
        }
        lessonTitle.setText(titleString);

        // All four pages get the lesson's full group list.
        ExamListFragment examFragment = ExamListFragment.newInstanceFromList(lesson.getGroups());
        CourseObservationsFragment observationsFragment = CourseObservationsFragment.newInstanceFromList(lesson.getGroups());
        HomeworkListFragment homeworkFragment = HomeworkListFragment.newInstance(lesson.getGroups());
        ObservationListFragment diaryFragment = ObservationListFragment.newInstance(lesson.getGroups());

        // The add order fixes the page positions, which must match the icon order in configureTab.
        pagerAdapter.addFragment(examFragment);
        pagerAdapter.addFragment(diaryFragment);
        pagerAdapter.addFragment(homeworkFragment);
        pagerAdapter.addFragment(observationsFragment);

        // Refreshed again so the pages just added are shown. The mediator then builds one tab
        // per page, in page order.
        pagerAdapter.refresh();

        // In dark mode the title and close button are turned white; the tab icons are tinted in
        // configureTab.
        if (ThemeUtils.isDarkMode(this)) {
            lessonTitle.setTextColor(Color.WHITE);
            ThemeUtils.tintImageWhite(closeButton);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_lesson_dialog);
        // Taps that reach the root view close the dialog unless the root's own id is R.id.dialog.
        findViewById(R.id.root).setOnClickListener(v -> {
            if (v.getId() != R.id.dialog) {
                finish();
            }
        });

        Intent newIntent = getIntent();

        closeButton = findViewById(R.id.close);

        // A missing extras bundle or key ends the dialog before pagerAdapter is made, so setupTabs
        // never runs without a lesson.
        if (newIntent.getExtras() != null && newIntent.getExtras().containsKey(LESSON_EXTRA)) {
            lesson = (Reservation) newIntent.getExtras().getSerializable(LESSON_EXTRA);
        } else {
            finish();
            return;
        }

        closeButton.setOnClickListener(view -> finish());
        pagerAdapter = new FragmentTabAdapter(this);
        setupTabs();
    }

}

/*
 * Shows statistics tabs in a ViewPager2 linked to a TabLayout and remembers the last chosen tab.
 * initPrefs must run before setupPager, because loadExams reads the account repository. The pager
 * receives its adapter and tab mediator first and is then filled with the enabled tabs, taken from
 * a stored JSON list or from the defaults. A saved selection is restored only if it was stored for
 * R.id.exams_stats and lies within the tab count; otherwise the third tab is chosen and saved.
 */
package app.exams;

import account.AccountRepository;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.util.TermUtils;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.tabs.TabLayout;

import com.google.gson.Gson;

import tabs.StatisticsTab;
import tabs.TabIndex;

import java.util.List;

public class ExamsFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private ExamPagerAdapter pagerAdapter;
    private AccountRepository prefs;
    private boolean tabSelectionReady = false;

    private void bindViews(android.view.View view) {
        tabLayout = view.findViewById(R.id.exam_tabs);
        viewPager = view.findViewById(R.id.exams_viewpager);
    }

    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getPageTitle(requireContext(), position));
    }

    private void restoreSavedTab(TabIndex savedTabIndex) {
        viewPager.setCurrentItem((int) savedTabIndex.getTabIndex(), false);
    }

    public static ExamsFragment newInstance() {
        return new ExamsFragment();
    }

    private void persistTabIndex() {
        // Once the fragment has detached there is no context, so nothing is saved.
        if (getContext() == null) {
            return;
        }
        new StringBuilder().append("CUrrent index: ").append(tabLayout.getSelectedTabPosition());
        TermUtils.saveTimetable(tabLayout.getSelectedTabPosition(), R.id.exams_stats,
                prefs);
    }

    private void loadExams() {
        pagerAdapter.clearItems();

        List<StatisticsTab> allTabs = StatisticsTab.getTabs();
        if (prefs.getCurrentUserStringOr(AuthenticatorService.statsTabsKey, null) != null) {
            try {
                Gson mapper = new Gson();
                // The default list is cleared before parsing, so if the JSON fails to parse, the
                // catch leaves allTabs empty and no tabs are added.
                allTabs.clear();
                allTabs.addAll(mapper.fromJson(prefs.getCurrentUserStringOr(AuthenticatorService.statsTabsKey, "[]"),
                        com.google.gson.reflect.TypeToken.getParameterized(List.class, StatisticsTab.class).getType()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (StatisticsTab tab : allTabs) {
            if (tab.isEnabled()) {
                pagerAdapter.addItem(tab);
            }
        }

        // The mediator was attached before any items existed; this notification makes it rebuild
        // the tabs with their titles.
        pagerAdapter.notifyDataSetChanged();
    }

    private void setupTabs() {
        viewPager.setAdapter(pagerAdapter);
        new com.google.android.material.tabs.TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> configureTab(tab, position)).attach();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selections fired while the tabs are being created arrive before onViewCreated
                // sets the flag, so they are ignored instead of overwriting the stored index.
                if (tabSelectionReady) {
                    persistTabIndex();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }

    private void initPrefs() {
        prefs = AccountRepository.getInstance(getContext());
    }

    private void setupPager() {
        pagerAdapter = new ExamPagerAdapter(this);
        setupTabs();
        loadExams();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.statistics_exams, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initPrefs();
        bindViews(view);
        setupPager();

        TabIndex savedTabIndex = TermUtils.loadTimetable(prefs);
        if (savedTabIndex == null || savedTabIndex.getTypeId() != R.id.exams_stats) {
            // Falls back to position 2 when nothing is stored or the stored index belongs to
            // another screen. The flag is set only after selectTab, so this selection is saved
            // once, by the explicit call.
            tabLayout.selectTab(tabLayout.getTabAt(2));
            tabSelectionReady = true;
            persistTabIndex();
            return;
        }

        new StringBuilder().append("Saved index: ").append(savedTabIndex.getTabIndex());
        if (savedTabIndex.getTabIndex() > -1 && savedTabIndex.getTabIndex() < tabLayout.getTabCount()) {
            // Posting delays setCurrentItem until the pager has been laid out. By then the flag is
            // true, so the resulting tab selection is saved again through the listener.
            viewPager.post(() -> restoreSavedTab(savedTabIndex));
            tabSelectionReady = true;
        } else {
            tabLayout.selectTab(tabLayout.getTabAt(2));
            tabSelectionReady = true;
            persistTabIndex();
        }
    }
}

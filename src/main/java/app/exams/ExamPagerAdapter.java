/*
 * Turns an ordered list of StatisticsTab objects into pager pages. The tab type at each position
 * chooses both the fragment built by createFragment and the title returned by getPageTitle, so the
 * two methods must keep the same type mapping. Callers rebuild the list with clearItems and
 * addItem and must then notify the adapter themselves.
 */
package app.exams;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.ui.CredentialsFragment;
import app.ui.PeriodStatsFragment;
import app.ui.ProfileFragment;
import app.ui.ScheduleFragment;

import com.lorvavo.alrara.R;

import tabs.StatisticsTab;

import wilma.ui.signin.OidcSignInFragment;

import java.util.ArrayList;
import java.util.List;

public class ExamPagerAdapter extends FragmentStateAdapter {
    private final List<StatisticsTab> items = new ArrayList<>();

    ExamPagerAdapter(Fragment fragment) {
        super(fragment);
    }

    // Tab types: 0 = monthly, 1 = period, 2 = all, 3 = prediction
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        var tab = items.get(position);

        // A type outside 0 to 3 falls through to a sign-in fragment, while getPageTitle returns
        // null for that same type.
        if (tab.getType() == 2) {
            return ProfileFragment.newInstance();
        } else if (tab.getType() == 0) {
            return ScheduleFragment.newInstance();
        } else if (tab.getType() == 1) {
            return PeriodStatsFragment.newInstance();
        } else if (tab.getType() == 3) {
            return CredentialsFragment.newInstance();
        } else {
            return new OidcSignInFragment();
        }
    }

    public void addItem(StatisticsTab item) {
        items.add(item);
    }

    /**
     * Maps the tab type to a string resource and resolves it through the given context.
     */
    public String getPageTitle(Context context, int position) {
        var tab = items.get(position);
        int stringRes;

        if (tab.getType() == 2) {
            stringRes = R.string.all_statistics;
        } else if (tab.getType() == 0) {
            stringRes = R.string.monthly_statistics;
        } else if (tab.getType() == 1) {
            stringRes = R.string.period_statistics;
        } else if (tab.getType() == 3) {
            stringRes = R.string.ennustus;
        } else {
            return null;
        }

        return context.getString(stringRes);
    }

    void clearItems() {
        items.clear();
    }

    @Override
    public int getItemCount() {
        // Valid positions run from 0 to size minus one; List.get throws for anything past that.
        return items.size();
    }
}

/*
 * Feeds a ViewPager2 with three exam pages: upcoming, past and combined. Each is built from the
 * same exam list, which callers fill through getMenus, and the first two also get the schedule
 * from setMenuSource. Page ids are tied to that list's hash code, so pages are rebuilt when its
 * contents change.
 */
package app.tabs;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.model2.Exam;
import app.model2.SchoolSchedule;

import app.ui.exams.CombinedExamsFragment;
import app.ui.exams.PastExamsFragment;
import app.ui.exams.UpcomingExamsFragment;

import wilma.ui.signin.OidcSignInFragment;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStateAdapter {

    private List<Exam> menus;
    private SchoolSchedule rawConfig;

    public TabPagerAdapter(Fragment fragment) {
        super(fragment);
        this.menus = new ArrayList<>();
    }


    @NonNull
    @Override
    public Fragment createFragment(final int position) {
        switch (position) {
            case 0:
                // The cast holds because the constructor creates an ArrayList and the field is
                // never replaced.
                return UpcomingExamsFragment.newInstance((ArrayList<Exam>) menus, rawConfig);
            case 1:
                return PastExamsFragment.newInstance((ArrayList<Exam>) menus, rawConfig);
            case 2:
                return CombinedExamsFragment.newInstance((ArrayList<Exam>) menus);
            default:
                return new OidcSignInFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 3;
    }

    /** A page's id goes with the exams it was made with, so that a page made before they changed is made again. */
    @Override
    public long getItemId(int position) {
        // Multiplies the list's content hash by the page count and adds the position. For a hash
        // of 5 the pages get 15, 16 and 17; an empty list hashes to 1, giving 3, 4 and 5. The cast
        // to long comes before multiplying, so the int cannot overflow.
        return (long) menus.hashCode() * getItemCount() + position;
    }

    @Override
    public boolean containsItem(long itemId) {
        // An id counts only if it falls in the range of the current hash. After the list changes,
        // old ids such as 15 fail and their fragments are dropped.
        long first = getItemId(0);
        return itemId >= first && itemId < first + getItemCount();
    }

    public List<Exam> getMenus() {
        return menus;
    }

    /**
     * Should be set before pages are created, since only pages made afterwards receive it.
     */
    public void setMenuSource(SchoolSchedule schoolSchedule) {
        this.rawConfig =  schoolSchedule;
    }
}

package app.wilma.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds ready-made fragment instances; each page position is an index into this list.
 */
public class FragmentTabAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    public FragmentTabAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    /**
     * Add fragment to adapter
     * @param fragment Fragment to add to adapter
     */
    public void addFragment(Fragment fragment) {
        // No change is notified here. Add pages before the adapter is attached, or notify
        // afterwards.
        fragments.add(fragment);
    }
    /**
     * Remove all fragments from adapter
     */
    public void clearFragments() {
        // Notifying after clearing makes ViewPager2 drop its pages.
        fragments.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    /**
     * Rebuilds the pages after fragments were added or cleared.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}

/*
 * Reuses the period tab unchanged except for its terms. Whatever date ranges the loader passes are
 * replaced by a single term running from the epoch to the largest Date, so every exam date falls
 * inside it. The term spinner is hidden once the view exists and again after each menu action.
 */
package app.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.lorvavo.alrara.R;

import app.model2.DateRange;
import app.model2.Exam;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The all statistics tab: the period tab (its charts, menu and session handling) with one term
 * that holds every graded exam, whatever its date. Its term spinner stays hidden.
 */
public class ProfileFragment extends PeriodStatsFragment {

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onExamsLoaded(List<Exam> exams, List<DateRange> dates, int info) {
        if (getView() == null)
            return;
        // The loader's dates are dropped, and the single term's label comes from the
        // all_statistics string.
        super.onExamsLoaded(exams, Collections.singletonList(new DateRange(getString(R.string.all_statistics), new Date(0), new Date(Long.MAX_VALUE))), info);
    }

    /** Leaving fullscreen shows the term spinner again, so it is hidden after every item. */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);
        requireView().findViewById(R.id.termsSpinner).setVisibility(View.GONE);
        // Every item is reported as handled, whatever the period tab returned.
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        view.findViewById(R.id.termsSpinner).setVisibility(View.GONE);
    }
}

/*
 * Shows the exams that are still ahead, with a random quote when none remain. newInstance packs
 * the exam list and schedule into the fragment arguments, and onCreate copies them into the exams
 * field. onViewCreated builds the adapter on that list, hooks a data observer, drops past exams
 * and then notifies the adapter. The observer keeps the list and the empty layout in step with the
 * adapter's item count, and tapping an exam opens its detail screen.
 */
package app.ui.exams;

import account.AccountRepository;

import account2.SchoolAccount;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.wilma.adapters.ExamListAdapter;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.viewers.ExamViewActivity;

import com.google.gson.Gson;

import app.sync.MigrationState;

import app.chat.DeadlineChecker;
import app.chat.QuoteProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.model2.Exam;
import app.model2.Quote;
import app.model2.SchoolSchedule;

public class UpcomingExamsFragment extends Fragment implements ExamListAdapter.ExamClickListener {

    private final String simpleName = getClass().getSimpleName();
    private RecyclerView recyclerView;
    private final List<Exam> exams = new ArrayList<>();
    private SchoolSchedule schedule;
    private View noExamsLayout;
    private ExamListAdapter adapter;

    /**
     * Relies on recyclerView, noExamsLayout and adapter, all of which are set in onViewCreated
     * before the observer is registered. When adapter.getItemCount() is 0, the list is hidden and the empty
     * layout shows.
     */
    private void updateEmptyState() {
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        noExamsLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        ((TextView) noExamsLayout.findViewById(R.id.noLessonsText)).setText(getString(R.string.wilma_no_exams, getString(R.string.future)));

        // Only the empty state shows a quote, and each such update draws a fresh random one.
        if (adapter.getItemCount() == 0) {
            showQuote(noExamsLayout);
        }
    }


    /**
     * Arguments go through a Bundle rather than a constructor so the framework can restore them
     * when it recreates the fragment. The list must be an ArrayList because putSerializable takes
     * a Serializable.
     */
    public static UpcomingExamsFragment newInstance(ArrayList<Exam> exams, SchoolSchedule schedule) {
        UpcomingExamsFragment fragment = new UpcomingExamsFragment();
        Bundle args = new Bundle();
        args.putSerializable("exams", exams);
        args.putSerializable("schedule", schedule);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills the quote and author views inside the given layout; the author name is set through a
     * format string resource.
     */
    private void showQuote(View view) {
        TextView quoteview = view.findViewById(R.id.quote);
        TextView quotewriterview = view.findViewById(R.id.quotewriter);
        Quote quote = QuoteProvider.randomQuote(getContext());
        quoteview.setText(quote.getText());
        quotewriterview.setText(getString(R.string.wilma_quote_maker, quote.getAuthor()));
    }

    @Override
    public void onExamClick(int position, Exam data) {
        // getActivity is null once the fragment is detached, so a late click starts nothing.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), ExamViewActivity.class);
            intent.putExtra("exam", data);
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
            // Passing the options bundle starts the detail screen with the activity's scene
            // transition.
            getActivity().startActivity(intent, options.toBundle());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            exams.clear();
            // Expects arguments made by newInstance; if the exams entry is missing,
            // getSerializable returns null and addAll throws.
            exams.addAll((ArrayList<Exam>) getArguments().getSerializable("exams"));
            schedule = (SchoolSchedule) getArguments().getSerializable("schedule");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exams_wstyle_opt, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.wilmaObservationsView);

        AccountRepository accountRepository = AccountRepository.getInstance(getContext());
        SchoolAccount account = accountRepository.getCurrentAccount();

        // Expects a JSON value stored for the current account under user value 6; its shown
        // setting is handed to the adapter.
        MigrationState state = new Gson().fromJson(accountRepository.getUserValue(account, 6), MigrationState.class);

        adapter = new ExamListAdapter(getContext(), exams, this, state.getShown(), false, true, true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        noExamsLayout = view.findViewById(R.id.noExamsLayout);

        // Registered before the filtering below, so the notify at the end already updates the
        // empty state. Item changes and moves are not handled because they leave the count as it
        // is.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState();

            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState();
            }
        });
        // Upcoming list drops the exams the schedule check marks as past
        Iterator<Exam> examIterator = exams.iterator();
        while (examIterator.hasNext()) {
            Exam exam = examIterator.next();
            // With no schedule the check goes by the exam's date alone.
            if (DeadlineChecker.isLate(exam, schedule)) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // list.remove inside the loop would cause.
                examIterator.remove();
            }
        }
        // notifyDataSetChanged reaches the observer's onChanged, so if every exam was past, the
        // list hides and the quote shows.
        adapter.notifyDataSetChanged();

    }
}

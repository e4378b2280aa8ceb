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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.model2.Exam;
import app.model2.Quote;
import app.model2.SchoolSchedule;

/**
 * Lists exams that DeadlineChecker marks as late and that have no grade yet, newest first.
 */
public class PastExamsFragment extends Fragment implements ExamListAdapter.ExamClickListener {

    private RecyclerView recyclerView;
    private final List<Exam> exams = new ArrayList<>();
    private SchoolSchedule schedule;
    private View noExamsLayout;
    private ExamListAdapter adapter;

    /**
     * Receives the adapter as a parameter. Here it is always the same instance as the field.
     */
    private void updateEmptyState(ExamListAdapter adapter) {
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        noExamsLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        ((TextView) noExamsLayout.findViewById(R.id.noLessonsText)).setText(getString(R.string.wilma_no_exams, getString(listsGraded() ? R.string.graded : R.string.past)));

        if (adapter.getItemCount() == 0) {
            showQuote(noExamsLayout);
        }
    }

    // Newest date first; exams without a date compare as equal
    private static int compareExams(Exam e1, Exam e2) {
        if (e1 != null && e2 != null) {
            if (e1.getDate() != null && e2.getDate() != null) {
                return e2.getDate().compareTo(e1.getDate());
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }


    /**
     * Both values travel as Serializable arguments. exams must not be null, because onCreate calls
     * addAll on it.
     */
    public static PastExamsFragment newInstance(ArrayList<Exam> exams, SchoolSchedule schedule) {
        PastExamsFragment fragment = new PastExamsFragment();
        Bundle args = new Bundle();
        args.putSerializable("exams", exams);
        args.putSerializable("schedule", schedule);
        fragment.setArguments(args);
        return fragment;
    }

    /** The graded tab (CombinedExamsFragment) lists every exam with a grade, past or not. */
    boolean listsGraded() {
        return false;
    }

    private void showQuote(View view) {
        TextView quoteview = view.findViewById(R.id.quote);
        TextView quotewriterview = view.findViewById(R.id.quotewriter);
        Quote quote = QuoteProvider.randomQuote(getContext());
        quoteview.setText(quote.getText());
        quotewriterview.setText(getString(R.string.wilma_quote_maker, quote.getAuthor()));
    }

    @Override
    public void onExamClick(int position, Exam data) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), ExamViewActivity.class);
            intent.putExtra("exam", data);
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity());
            getActivity().startActivity(intent, options.toBundle());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Clearing first keeps a repeated onCreate from duplicating entries.
            exams.clear();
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
        MigrationState state = new Gson().fromJson(accountRepository.getUserValue(account, 6), MigrationState.class);

        // Same arguments as the upcoming list, except that the last flag is false.
        adapter = new ExamListAdapter(getContext(), exams, this, state.getShown(), false, true, false);
        recyclerView.setAdapter(adapter);
        noExamsLayout = view.findViewById(R.id.noExamsLayout);
        // Every callback refreshes the empty state after an adapter change.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyState(adapter);

            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyState(adapter);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyState(adapter);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        if (listsGraded()) {
            exams.removeIf(exam -> exam.getGrade() == null || exam.getGrade().trim().isEmpty());
        } else {
            // Past list keeps only the exams the schedule check marks as past
            Iterator<Exam> examIterator = exams.iterator();
            while (examIterator.hasNext()) {
                Exam exam = examIterator.next();
                // With no schedule the check goes by the exam's date alone.
                if (!DeadlineChecker.isLate(exam, schedule)) {
                    examIterator.remove();
                }
            }

            // Runs whether or not there is a schedule. Graded exams are dropped even when past, so
            // only ungraded ones are listed.
            for (Iterator<Exam> iterator = exams.iterator(); iterator.hasNext(); ) {
                Exam exam = iterator.next();
                if (exam.getGrade() != null) {
                    iterator.remove();
                }
            }
        }
        // Sorting after both filters means only the remaining exams are ordered. Collections.sort
        // is stable, so exams that compare as equal keep their list order.
        Collections.sort(exams, PastExamsFragment::compareExams);
        // Runs only after filtering and sorting, since the adapter was built on exams before
        // either step.
        adapter.notifyDataSetChanged();

    }
}

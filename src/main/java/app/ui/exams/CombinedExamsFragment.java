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

import app.chat.QuoteProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.model2.Exam;
import app.model2.Quote;

/**
 * The "with a grade" tab of the categorized exams: every exam that has a grade, past or not,
 * newest first. When none has one, a message and a random quote show instead.
 */
public class CombinedExamsFragment extends Fragment implements ExamListAdapter.ExamClickListener {

    private RecyclerView recyclerView;
    private final List<Exam> exams = new ArrayList<>();
    private View noExamsLayout;
    private ExamListAdapter adapter;

    /**
     * The list travels as a Serializable argument. exams must not be null, because onCreate calls
     * addAll on it.
     */
    public static CombinedExamsFragment newInstance(ArrayList<Exam> exams) {
        CombinedExamsFragment fragment = new CombinedExamsFragment();
        Bundle args = new Bundle();
        args.putSerializable("exams", exams);
        fragment.setArguments(args);
        return fragment;
    }

    // Newest date first; exams without a date compare as equal
    private static int compareExams(Exam e1, Exam e2) {
        if (e1 != null && e2 != null && e1.getDate() != null && e2.getDate() != null) {
            return e2.getDate().compareTo(e1.getDate());
        }
        return 0;
    }

    private void updateEmptyState() {
        recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        noExamsLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        ((TextView) noExamsLayout.findViewById(R.id.noLessonsText)).setText(getString(R.string.wilma_no_exams, getString(R.string.graded)));

        if (adapter.getItemCount() == 0) {
            showQuote(noExamsLayout);
        }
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
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exams_wstyle_opt, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.wilmaObservationsView);
        noExamsLayout = view.findViewById(R.id.noExamsLayout);

        AccountRepository accountRepository = AccountRepository.getInstance(getContext());
        SchoolAccount account = accountRepository.getCurrentAccount();
        MigrationState state = new Gson().fromJson(accountRepository.getUserValue(account, 6), MigrationState.class);

        // Graded exams are past by nature, so none is named as today's or tomorrow's.
        adapter = new ExamListAdapter(getContext(), exams, this, state.getShown(), false, true, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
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

        // Only exams with a grade stay, whatever their date.
        for (Iterator<Exam> iterator = exams.iterator(); iterator.hasNext(); ) {
            Exam exam = iterator.next();
            if (exam.getGrade() == null || exam.getGrade().trim().isEmpty()) {
                iterator.remove();
            }
        }
        Collections.sort(exams, CombinedExamsFragment::compareExams);
        adapter.notifyDataSetChanged();
    }
}

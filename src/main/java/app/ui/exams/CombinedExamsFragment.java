/*
 * Builds the categorized exams' graded tab. newInstance stores the exam list in the arguments
 * under "exams", and overriding listsGraded to return true is the only change to
 * PastExamsFragment's behaviour.
 */
package app.ui.exams;

import android.os.Bundle;

import java.util.ArrayList;

import app.model2.Exam;

/**
 * The "with a grade" tab of the categorized exams: PastExamsFragment's list, of every exam that has
 * a grade, past or not, newest first.
 */
public class CombinedExamsFragment extends PastExamsFragment {

    public static CombinedExamsFragment newInstance(ArrayList<Exam> exams) {
        CombinedExamsFragment fragment = new CombinedExamsFragment();
        Bundle args = new Bundle();
        args.putSerializable("exams", exams);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    boolean listsGraded() {
        return true;
    }
}

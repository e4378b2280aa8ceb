/*
 * Lists term date ranges in a spinner, each row showing the name and a localized start-to-end
 * span, and can hand back all items as a list.
 */
package app.ui.spinners;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.model2.DateRange;

public class TermSpinnerAdapter extends ArrayAdapter<DateRange> {


    public TermSpinnerAdapter(Context context) {
        super(context, R.layout.term_spinitem);
    }

    private View bindView(View view, int position, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.term_spinitem, parent, false);
        }

        DateRange data = getItem(position);

        TextView textView1 = view.findViewById(R.id.text1);
        TextView textView2 = view.findViewById(R.id.text2);
        textView1.setText(data.getName());
        // Default-style date format in the device locale, used for both ends of the span.
        DateFormat format = DateFormat.getDateInstance();
        // Both ends must be set; if either is null the row shows the not-available text instead.
        if (data.getStartDate() != null && data.getEndDate() != null) {
            textView2.setText(getContext().getString(R.string.wilma_duration, format.format(data.getStartDate()), format.format(data.getEndDate())));
        } else {
            textView2.setText(getContext().getString(R.string.duration_not_available));
        }
        return view;
    }

    /**
     * Copies the items in adapter order into a new list, so later adapter changes do not show in
     * it. An empty adapter gives an empty list.
     */
    public List<DateRange> getTerms() {
        int lenght = getCount();
        List<DateRange> terms = new ArrayList<>();
        for (int i = 0; i < lenght; i++) {
            terms.add(getItem(i));
        }
        return terms;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(convertView, position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(convertView, position, parent);
    }
}

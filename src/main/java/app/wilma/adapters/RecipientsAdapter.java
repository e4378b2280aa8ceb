/*
 * Backs a recipient autocomplete: an ArrayAdapter over Recipient rows with a name filter and a
 * two-line dropdown row. The filter searches a private copy of the original list and rewrites the
 * adapter's shown items from its results, and picking a row enters the recipient's name.
 */
package app.wilma.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.model2.Recipient;

import java.util.ArrayList;

public class RecipientsAdapter extends ArrayAdapter<Recipient> {
    /**
     * The full recipient set, copied at construction. clear() and addAll() change the list the
     * ArrayAdapter shows, so the filter needs this separate copy to restore from.
     */
    private ArrayList<Recipient> allItems;
    private Filter filter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return ((Recipient) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint leaves the results empty with a count of 0.
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {
                ArrayList matches = new ArrayList<>();

                for (Recipient m : allItems) {
                    // Case-insensitive substring match on the name, so "ann" matches "Joanna".
                    if (m.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        matches.add(m);
                    }
                }

                filterResults.values = matches;
                filterResults.count = matches.size();
            }
            return filterResults;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();

            // Zero matches, like a null constraint, brings back the full list rather than leaving
            // the dropdown empty.
            if (results != null && results.count > 0) {
                addAll((ArrayList) results.values);
            } else {
                addAll(allItems);
            }
            notifyDataSetChanged();
        }
    };

    public RecipientsAdapter(Context context, int resource, ArrayList<Recipient> items) {
        super(context, resource, items);
        allItems = new ArrayList<>(items.size());
        allItems.addAll(items);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private static class RecipientViewHolder {
        private TextView nameView;
        private TextView detailView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and tagged with its holder; convertView is not
        // used.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.recipientsdropdown, parent, false);

        RecipientViewHolder viewHolder = new RecipientViewHolder();
        viewHolder.nameView = (TextView) view.findViewById(R.id.text1);
        viewHolder.detailView = (TextView) view.findViewById(R.id.text2);
        view.setTag(viewHolder);

        Recipient row = getItem(position);

        if (row != null) {
            viewHolder.nameView.setText(row.getName());
            viewHolder.detailView.setText(row.getCaption(view.getContext()));
            new StringBuilder().append(row.getName()).append(":").append(row.getCaption(view.getContext()));
        }
        return view;
    }
}

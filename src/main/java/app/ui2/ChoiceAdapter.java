/*
 * Shows Municipality objects as single-choice rows using the platform's select_dialog_singlechoice
 * layout, writing each municipality's name into the row's text1 view.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import app.menu.model.Municipality;

import java.util.List;

public class ChoiceAdapter extends ArrayAdapter<Municipality> {

    private Context context;

    public ChoiceAdapter(Context context,  int textViewResourceId, List<Municipality> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its text is replaced; a new row is inflated only when
        // none is passed in. The checked state is not set here, so the containing list must handle
        // it.
        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(android.R.layout.select_dialog_singlechoice, null);

        }
        Municipality objectItem = getItem(position);
        if (objectItem != null) {
            CheckedTextView textOfItem = view.findViewById(android.R.id.text1);

            if (textOfItem != null) {
                textOfItem.setText(objectItem.getName());
            }
        }
        return view;
    }

}

/*
 * Lists Region objects in gisdata rows, each with the region name, a comma-separated list of its
 * municipality names and a radio button for choosing one region. Selection works as a hand-kept
 * single-choice group: selectedPosition holds the chosen index and starts at 0, so the first
 * region is preselected. selectedButton holds the button currently checked, so a tap can uncheck
 * it at once.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import app.menu.model.Region;

import com.lorvavo.alrara.R;

import java.util.List;

public class RadioListAdapter extends ArrayAdapter<Region> {
    public int selectedPosition = 0;
    private Context context;
    private RadioButton selectedButton = null;
    public RadioListAdapter(Context context, int textViewResourceId, List<Region> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }
    /**
     * With the starting index 0 and an empty list, getItem throws rather than returning null.
     */
    public Region getSelectedItem() {
        return getItem(selectedPosition);
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.gisdata, null);

        }
        Region objectItem = getItem(position);
        final RadioButton radioButton = view.findViewById(R.id.radioButton2);
        if (objectItem != null) {
            TextView gisName = view.findViewById(R.id.gisName);
            TextView gisData = view.findViewById(R.id.gisData);
            if (gisName != null) {
                gisName.setText(objectItem.getName());
            }
            if (gisData != null) {
                StringBuilder names = new StringBuilder();
                // Separators go only between names, so municipalities A, B and C give "A, B, C"
                // with no trailing comma; an empty list leaves the text empty.
                for (int i = 0; i < objectItem.getMunicipalities().size(); i++) {
                    names.append(objectItem.getMunicipalities().get(i).getName());
                    if (i < objectItem.getMunicipalities().size() - 1) {
                        names.append(", ");
                    }
                }
                gisData.setText(names);
            }
            radioButton.setChecked(position == selectedPosition);
            // A recycled row may hold the button that used to show the chosen row. Clearing the
            // reference stops a later tap from unchecking a row that is no longer the selection.
            if(position == selectedPosition){
                selectedButton = radioButton;
            } else if (selectedButton == radioButton) {
                selectedButton = null;
            }
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the row that is already chosen changes nothing. Unlike MenuAdapter,
                    // no listener is told, so callers read the choice through getSelectedItem.
                    if (selectedPosition != position) {
                        selectedPosition = position;
                        radioButton.setChecked(true);
                        if(selectedButton!=null) {
                            selectedButton.setChecked(false);
                        }
                        selectedButton = radioButton;
                    }
                }
            };
            radioButton.setOnClickListener(onClickListener);
            view.setOnClickListener(onClickListener);
        }
        return view;
    }

}

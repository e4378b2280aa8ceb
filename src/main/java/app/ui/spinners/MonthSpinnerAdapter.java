/*
 * Shows a spinner of dates by their month name only, using the same binding for the closed view
 * and the drop-down rows.
 */
package app.ui.spinners;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

public class MonthSpinnerAdapter extends ArrayAdapter<Date> {

    public MonthSpinnerAdapter(Context context) {
        super(context, R.layout.month_spinitem);
    }

    /**
     * Looks up the default locale's month names, where index 0 is January. A date in March gives
     * Calendar.MONTH 2 and so the third name. Values outside 0 to 11 get a fixed text instead of
     * an array lookup.
     */
    private String monthName(int month) {
        String[] days = new DateFormatSymbols().getMonths();

        if (month < 0 || month > 11) {
            return "wrong";
        }

        return days[month];
    }

    private View bindView(View view, int position, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.month_spinitem, parent, false);
        }


        TextView textView = view.findViewById(R.id.text1);
        // Calendar uses the default time zone, so a date near a month boundary is read as that
        // zone's month.
        Calendar cal = Calendar.getInstance();
        cal.setTime(getItem(position));
        textView.setText(monthName(cal.get(Calendar.MONTH)));
        return view;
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

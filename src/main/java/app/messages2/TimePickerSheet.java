/*
 * Bottom sheet that lists the CalendarEvents of one EventList and reports the chosen one, with its
 * list, to a TimePickerListener. setTimeList and setListener must be called before the sheet is
 * shown. setupDialog passes the stored events to the adapter, and a click dismisses the sheet and
 * calls the listener.
 */
package app.messages2;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ThemeUtils;
import app.eventlist.EventTimeAdapter;
import app.model2.CalendarEvent;
import app.schedule2.EventList;

import com.lorvavo.alrara.R;

import java.util.List;

public class TimePickerSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment implements EventTimeAdapter.OnEventClickListener {
    private RecyclerView timeList;
    private List<CalendarEvent> times;
    private EventTimeAdapter adapter;
    private TimePickerListener listener;
    private EventList timeGroup;
    private View dialogView;

    public interface TimePickerListener {
        void onTimeSelected(CalendarEvent time, EventList group);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {


        // The inflated view is kept in dialogView because its parent, the sheet container, is only
        // reachable after setContentView.
        dialog.setContentView(dialogView = View.inflate(getContext(), R.layout.event_timepickerdialog, null));

        if (ThemeUtils.isDarkMode(getContext())) {
            LinearLayout linearLayout = dialogView.findViewById(R.id.bgroot);
            linearLayout.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_dialog_dark));
        }

        timeList = dialogView.findViewById(R.id.timelist);

        // Uses the events stored by setTimeList, so that method must have run before the dialog is
        // set up.
        adapter = new EventTimeAdapter(times, this);

        timeList.setAdapter(adapter);
        timeList.setLayoutManager(new LinearLayoutManager(getContext()));

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) dialogView.getParent()).getLayoutParams();
        params.getBehavior();
        // Margins of 10 pixels on the left and right of the sheet container.
        params.setMargins(10, 0, 10, 0);

        // transparent background behind the sheet
        ((View) dialogView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
    }

    public void setTimeList(EventList eventList) {
        // The events shown and the EventList they came from are stored together, so the listener
        // receives both.
        this.times = eventList.getEvents();

        this.timeGroup = eventList;
    }

    public void setListener(TimePickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEventSelected(CalendarEvent schedule) {
        // The sheet is dismissed before the listener runs; a listener must have been set by then.
        getDialog().dismiss();
        listener.onTimeSelected(schedule, timeGroup);
    }
}

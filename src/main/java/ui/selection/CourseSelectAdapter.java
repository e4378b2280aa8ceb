/*
 * Lists menus with one radio button each and keeps a single selection, identified by menu type
 * code in selectedId. A click notifies the listener, stores the new code and moves the check from
 * the tracked radio to the clicked one. Each bind re-derives a row's check from selectedId, so
 * recycled rows stay consistent. getSelected maps the code back to a menu, and a list with exactly
 * one entry selects it automatically.
 */
package ui.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;

import com.google.gson.Gson;

import food.model.MenuInfo;

import java.util.List;

public class CourseSelectAdapter extends RecyclerView.Adapter<CourseSelectAdapter.CourseViewHolder> {
    /**
     * Menu type code of the selected row; it starts at -1, which matches no menu unless a menu's
     * code is -1.
     */
    public int selectedId = -1;
    private String tag = this.getClass().getSimpleName();
    private List<MenuInfo> courses;
    private Context context;
    private OnItemSelectedListener listener;
    private RadioButton selectedRadio = null;


    public CourseSelectAdapter(Context context, List<MenuInfo> courses, OnItemSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        this.courses = courses;
    }


    /**
     * Returns the first menu whose type code equals selectedId, or null when none matches or the
     * scan throws, for example on a null list.
     */
    public MenuInfo getSelected() {
        try {
            for (final MenuInfo courseBase : courses) {
                if (courseBase.getMenuTypeCode() == selectedId) {
                    return courseBase;
                }
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    @Override
    public void onBindViewHolder(CourseViewHolder holder, final int position) {
        final MenuInfo menuInfo = courses.get(position);
        // The holder may come from another row, so both the check and the tracked radio are reset
        // from selectedId.
        holder.radioButton.setChecked(menuInfo.getMenuTypeCode() == selectedId);
        if (menuInfo.getMenuTypeCode() == selectedId) {
            selectedRadio = holder.radioButton;
        } else if (selectedRadio == holder.radioButton) {
            selectedRadio = null;
        }
        holder.nameView.setText(menuInfo.getMenuType().getName());
        holder.additionalNameView.setVisibility(View.GONE);
        holder.typeView.setText(menuInfo.getMenuType().getName());


        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the already-selected row does nothing, so the listener fires once per
                // change, before selectedId is updated.
                if (selectedId != menuInfo.getMenuTypeCode()) {
                    listener.onItemSelected(position, menuInfo);
                    selectedId = menuInfo.getMenuTypeCode();
                    holder.radioButton.setChecked(true);
                    // Only the radio showing the selected menu is tracked. Other rows rely on the
                    // bind-time check above.
                    if (selectedRadio != null) {
                        selectedRadio.setChecked(false);
                    }
                    selectedRadio = holder.radioButton;
                }
            }
        };

        holder.radioButton.setOnClickListener(clickListener);
        holder.itemView.setOnClickListener(clickListener);

        new StringBuilder()
                .append("POSITION: ")
                .append(position);
        new StringBuilder()
                .append("COUNT: ")
                .append(getItemCount());
        new StringBuilder()
                .append("COUNT2: ")
                .append(courses.size());
        // Select the only entry automatically
        if (position == (getItemCount() - 1) && getItemCount() == 1) {
            holder.radioButton.setSoundEffectsEnabled(false);
            holder.radioButton.performClick();
            holder.radioButton.setSoundEffectsEnabled(true);
        }
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.jamix_menu, parent, false);
        return new CourseViewHolder(v);
    }

    @Override
    public int getItemCount() {
        new StringBuilder().append("LIST: ").append(new Gson().toJson(courses));
        return courses.size();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position, MenuInfo item);
    }

    public class CourseViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView additionalNameView;
        TextView typeView;
        private RadioButton radioButton;
        CourseViewHolder(View itemView) {
            super(itemView);
            this.typeView = itemView.findViewById(R.id.type);
            this.nameView = itemView.findViewById(R.id.name);
            this.additionalNameView = itemView.findViewById(R.id.additionalName);
            this.radioButton = itemView.findViewById(R.id.radioSelection);
        }


    }
}

/*
 * Binds a meal group's header row in the expandable wellbeing list. The expandable-list base class
 * owns the expanding and collapsing when the row is tapped.
 */
package app.wellbeing.holder;

import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;
import app.menu3.MealGroup;
import app.menu3.MealItem;

/**
 * The name of a group of a meal's wellbeing details (R.layout.hyv_header); tapping it shows or
 * hides the group's lines.
 */
public class HeaderViewHolder extends ParentViewHolder<MealGroup, MealItem> {
    private final TextView textView;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.componentName);
    }

    public void bind(MealGroup group) {
        // The text turns white only in dark mode. Otherwise the layout's colour stays.
        if (ThemeUtils.isDarkMode(itemView.getContext())) {
            textView.setTextColor(itemView.getContext().getResources().getColor(android.R.color.white));
        }
        // The name is set as plain text, unlike the detail lines, which are parsed as HTML.
        textView.setText(group.getName());
    }
}

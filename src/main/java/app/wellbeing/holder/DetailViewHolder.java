/*
 * Binds one detail line of a meal group in the expandable wellbeing list, setting the line's text
 * from the item's HTML.
 */
package app.wellbeing.holder;

import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;
import app.menu3.MealItem;

/**
 * One line of a meal's wellbeing details (R.layout.hyv_detail).
 */
public class DetailViewHolder extends ChildViewHolder<MealItem> {
    private final TextView textView;

    public DetailViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.componentName);
    }

    public void bind(MealItem item) {
        // Only dark mode changes the colour. In light mode the layout's colour is left as it is.
        if (ThemeUtils.isDarkMode(itemView.getContext())) {
            textView.setTextColor(itemView.getContext().getResources().getColor(android.R.color.white));
        }
        // The text is parsed as HTML in compact mode, so markup such as bold tags shows as
        // formatting. A null text clears the line instead of keeping a recycled row's text.
        textView.setText(item.getText() != null ? HtmlCompat.fromHtml(item.getText(), HtmlCompat.FROM_HTML_MODE_COMPACT) : "");
    }
}

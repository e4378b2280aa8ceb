/*
 * Child row holder that shows one MenuItem2's ingredients text, parsed as HTML, in the
 * componentName view, switching the text to white when dark mode is on.
 */
package app.holder;

import android.view.View;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;
import app.model.MenuItem2;

import com.google.gson.Gson;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;

public class DetailViewHolder extends ChildViewHolder<MenuItem2> {

    private TextView textView;

    public DetailViewHolder(final View itemView) {
        super(itemView);

        textView = itemView.findViewById(R.id.componentName);
    }

    public void bind(MenuItem2 ingredients) {
        Gson jsonMapper = new Gson();
        String ingredientss = jsonMapper.toJson(ingredients);
        // Only dark mode sets a color; in light mode the text keeps whatever color the view
        // already has.
        if (ThemeUtils.isDarkMode(itemView.getContext())) {
            textView.setTextColor(itemView.getContext().getResources().getColor(android.R.color.white));
        }
        textView.setText(androidx.core.text.HtmlCompat.fromHtml(ingredients.getIngredients(), 63));
    }
}

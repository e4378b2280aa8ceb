package app.holder;

import android.view.View;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.chat.ThemeUtils;
import app.model.MenuItem;

import com.google.gson.Gson;

import v2.a_2;

public class DetailViewHolder extends a_2<MenuItem> {

    private TextView textView;

    public DetailViewHolder(final View itemView) {
        super(itemView);

        textView = itemView.findViewById(R.id.componentName);
    }

    public void bind(MenuItem ingredients) {
        Gson jsonMapper = new Gson();
        String ingredientss = jsonMapper.toJson(ingredients);
        // Only dark mode sets a color; otherwise the layout's own text color stays.
        if (ThemeUtils.isDarkMode(F0.getContext())) {
            textView.setTextColor(F0.getContext().getResources().getColor(android.R.color.white));
        }
        // Shows only the ingredients field of the item.
        textView.setText(j0.b_2.a(ingredients.getIngredients(), 63));
    }
}

package app.holder;

import android.view.View;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.model.MenuItem;

import v2.c_2;

public class HeaderViewHolder extends c_2 {

    private TextView textView;

    public HeaderViewHolder(final View itemView) {
        super(itemView);

        textView = itemView.findViewById(R.id.componentName);
    }

    public void bind(MenuItem recipe) {
        // Non-empty diets follow the name inside <i> tags.
        if (recipe.getDiets() != null && !recipe.getDiets().isEmpty()) {
            // append adds to text already in the view instead of replacing it.
            textView.append(j0.b_2.a(recipe.getName() + " <i>" + recipe.getDiets() + "</i>", 63));
        } else {
            textView.append(j0.b_2.a(recipe.getName(), 63));
        }

    }
}

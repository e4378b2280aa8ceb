/*
 * Parent row holder that shows a MenuItem2's name as HTML in the componentName view, followed by
 * its diets in italics when there are any.
 */
package app.holder;

import android.view.View;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.model.MenuItem2;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

public class HeaderViewHolder extends ParentViewHolder {

    private TextView textView;

    public HeaderViewHolder(final View itemView) {
        super(itemView);

        textView = itemView.findViewById(R.id.componentName);
    }

    public void bind(MenuItem2 recipe) {
        // Null or empty diets fall back to the plain name; a name Soup with diets V renders as
        // "Soup <i>V</i>".
        if (recipe.getDiets() != null && !recipe.getDiets().isEmpty()) {
            // setText replaces any text already in the view.
            textView.setText(androidx.core.text.HtmlCompat.fromHtml(recipe.getName() + " <i>" + recipe.getDiets() + "</i>", 63));
        } else {
            textView.setText(androidx.core.text.HtmlCompat.fromHtml(recipe.getName(), 63));
        }

    }
}

/*
 * Parent row of an expandable list: it finds the name TextView once at construction and shows the
 * recipe's name on each bind.
 */
package app.ingredients;

import android.view.View;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import app.menus.Recipe;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

public class ComponentViewHolder extends ParentViewHolder {
    private final TextView nameView;

    public ComponentViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.componentName);
    }


    public void bindComponent(Recipe recipe) {
        nameView.setText(recipe.getName());
    }
}

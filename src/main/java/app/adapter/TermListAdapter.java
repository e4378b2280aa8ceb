/*
 * Feeds a list of Recipe objects to the expandable RecyclerView library, which uses Recipe as both
 * the parent and the child type. The library calls the two create methods to inflate the header
 * and detail layouts into their holders, then the bind methods pass each Recipe on to that
 * holder's own bind method.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvavo.alrara.R;

import app.ingredients.ComponentViewHolder;
import app.ingredients.IngredientsViewHolder;
import app.menus.Recipe;

import java.util.List;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

public class TermListAdapter  extends ExpandableRecyclerAdapter<Recipe, Recipe, ComponentViewHolder, IngredientsViewHolder> {

    private final List<Recipe> items;


    public TermListAdapter(List<Recipe> items) {
        super(items);
        this.items = items;
    }

    @Override
    public ComponentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        // Inflates without attaching (false), since RecyclerView adds the returned view to the
        // list itself.
        View buildingView = LayoutInflater.from(parentViewGroup.getContext()).inflate(R.layout.hyv_header, parentViewGroup, false);
        ComponentViewHolder componentViewHolder = new ComponentViewHolder(buildingView);
        return componentViewHolder;
    }

    @Override
    public void onBindChildViewHolder(IngredientsViewHolder IngredientsViewHolder, final int parentPosition, final int childPosition, Recipe child) {
        IngredientsViewHolder.bindIngredients(child);
    }

    @Override
    public void onBindParentViewHolder(ComponentViewHolder ComponentViewHolder, int parentPosition, Recipe parent) {
        ComponentViewHolder.bindComponent(parent);
    }

    @Override
    public IngredientsViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        View unitView = LayoutInflater.from(childViewGroup.getContext()).inflate(R.layout.hyv_detail, childViewGroup, false);
        IngredientsViewHolder ingredientsViewHolder = new IngredientsViewHolder(unitView);
        return ingredientsViewHolder;
    }
}

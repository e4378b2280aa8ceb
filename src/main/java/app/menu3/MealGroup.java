package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MealGroup implements Serializable, com.bignerdranch.expandablerecyclerview.model.Parent<MealItem> {
    @SerializedName("Label")
    private String Label;

    @SerializedName("Name")
    private String Name;

    @SerializedName("Items")
    private List<MealItem> Items;

    public MealGroup() {
    }

    /**
     * Each call appends another MealItem built from Label to Items, so repeated calls keep growing
     * the list; Items must be non-null.
     */
    @Override
    public List<MealItem> getChildList() {
        Items.add(new MealItem(Label));
        return Items;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }

    public List<MealItem> getItemList() {
        return Items;
    }

    public String getName() {
        return Name;
    }
}

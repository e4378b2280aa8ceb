package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MealGroup implements Serializable, com.bignerdranch.expandablerecyclerview.model.Parent<MealItem> {
    @SerializedName("Label")
    private String Label;

    @SerializedName("Name")
    private String Name;

    @SerializedName("Items")
    private List<MealItem> Items;

    private transient List<MealItem> children;

    public MealGroup() {
    }

    /**
     * Items followed by a MealItem built from Label. The list is built on the first call and the
     * same one is returned after that; Items must be non-null by then.
     */
    @Override
    public List<MealItem> getChildList() {
        if (children == null) {
            children = new ArrayList<>(Items);
            children.add(new MealItem(Label));
        }
        return children;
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

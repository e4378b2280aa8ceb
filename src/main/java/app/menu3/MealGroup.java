package app.menu3;

import ej.c_2;

import java.io.Serializable;
import java.util.List;

public class MealGroup implements Serializable, w2.b_2<MealItem> {
    @c_2("Label")
    private String Label;

    @c_2("Name")
    private String Name;

    @c_2("Items")
    private List<MealItem> Items;

    public MealGroup() {
    }

    /**
     * Each call appends another MealItem built from Label to Items, so repeated calls keep growing
     * the list; Items must be non-null.
     */
    @Override
    public List<MealItem> a() {
        Items.add(new MealItem(Label));
        return Items;
    }

    @Override
    public boolean b() {
        return false;
    }

    public List<MealItem> getItemList() {
        return Items;
    }

    public String getName() {
        return Name;
    }
}

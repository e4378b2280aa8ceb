package app.menu3;

import ej.c_2;

import java.io.Serializable;

/**
 * A single text line; MealGroup.a() also builds one from its Label.
 */
public class MealItem implements Serializable {
    @c_2("Text")
    private String Text;

    public MealItem(String m) {
        Text = m;
    }

    public String getText() {
        return Text;
    }
}

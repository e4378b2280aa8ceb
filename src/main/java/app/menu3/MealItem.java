package app.menu3;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A single text line; MealGroup.getChildList() also builds one from its Label.
 */
public class MealItem implements Serializable {
    @SerializedName("Text")
    private String Text;

    public MealItem(String m) {
        Text = m;
    }

    public String getText() {
        return Text;
    }
}

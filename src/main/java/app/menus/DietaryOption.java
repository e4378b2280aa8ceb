/*
 * Gson model of one diet choice, which can also go through Java serialization. Only the diet code
 * and translated name have getters; the name, selection state, inactive flag and additional diets
 * are filled from JSON without them.
 */
package app.menus;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class DietaryOption implements Serializable {

    @SerializedName("Name")
    private String name;

    @SerializedName("TranslatedName")
    private String translatedName;

    @SerializedName("Diet")
    private String diet;

    @SerializedName("Selected")
    private boolean selected;

    @SerializedName("Inactive")
    private boolean inactive;

    @SerializedName("AdditionalVisibleDiets")
    private List<String> additionalVisibleDiets;

    public String getDiet() {
        return diet;
    }

    public String getTranslatedName() {
        return translatedName;
    }
}

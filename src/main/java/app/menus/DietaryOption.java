package app.menus;

import java.io.Serializable;
import java.util.List;

import ej.c_2;

/**
 * One selectable diet with its display name. Because the class is Serializable, every field type
 * must stay serializable too.
 */
public class DietaryOption implements Serializable {

    @c_2("Name")
    private String name;

    @c_2("TranslatedName")
    private String translatedName;

    @c_2("Diet")
    private String diet;

    @c_2("Selected")
    private boolean selected;

    @c_2("Inactive")
    private boolean inactive;

    @c_2("AdditionalVisibleDiets")
    private List<String> additionalVisibleDiets;

    public String getDiet() {
        return diet;
    }

    public String getTranslatedName() {
        return translatedName;
    }
}

/*
 * Holds a school read from JSON with capitalised keys and serves it to the expandable list as a
 * parent whose children are its classes. The classes are filled in later through setClasses, and
 * the list shows the school collapsed at first.
 */
package school;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.model2.SchoolClass;

/**
 * A school of the teacher's class picker, read by Gson. classes stays null until the school's classes have
 * been loaded; RoomViewHolder fetches them when it finds null.
 */
public class School implements Serializable, com.bignerdranch.expandablerecyclerview.model.Parent<SchoolClass> {
    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Classes")
    private List<SchoolClass> classes;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SchoolClass> getClasses() {
        return classes;
    }

    public void setClasses(List<SchoolClass> classes) {
        this.classes = classes;
    }

    /**
     * The expandable list shows no class rows while the classes are not loaded.
     */
    @Override
    public List<SchoolClass> getChildList() {
        // For null a fresh empty list is returned on every call, so adding to it does not store
        // anything; setClasses is the only way to store classes.
        return classes != null ? classes : new ArrayList<>();
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}

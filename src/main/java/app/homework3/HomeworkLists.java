/*
 * Gson container for the ownHomeworks and othersHomeworks lists, read back as primary and
 * secondary; either is null when its key is absent.
 */
package app.homework3;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Homework lists
 */
public class HomeworkLists{
    @SerializedName("ownHomeworks")
    private List<Homework> ownHomeworks;

    @SerializedName("othersHomeworks")
    private List<Homework> othersHomeworks;

    public List<Homework> getSecondary() {
        return othersHomeworks;
    }

    public List<Homework> getPrimary() {
        return ownHomeworks;
    }
}

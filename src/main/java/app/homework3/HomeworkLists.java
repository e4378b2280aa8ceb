package app.homework3;

import java.util.List;

import ej.c_2;

/**
 * Homework lists
 */
public class HomeworkLists{
    @c_2("ownHomeworks")
    private List<Homework> ownHomeworks;

    @c_2("othersHomeworks")
    private List<Homework> othersHomeworks;

    public List<Homework> getOthersHomeworks() {
        return othersHomeworks;
    }

    public List<Homework> getOwnHomeworks() {
        return ownHomeworks;
    }
}

package app.menu3;

import ej.c_2;

import java.io.Serializable;

/**
 * Pairs a short Initials code with its full Name.
 */
public class Marking implements Serializable {
    @c_2("Name")
    private String Name;

    @c_2("Initials")
    private String Initials;

    public Marking() {
    }

    public String getInitials() {
        return Initials;
    }

    public String getName() {
        return Name;
    }
}

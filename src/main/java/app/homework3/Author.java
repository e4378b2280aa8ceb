package app.homework3;

import java.io.Serializable;

import ej.c_2;

public class Author implements Serializable {

    @c_2("primusId")
    private int primusId;
    @c_2("name")
    private String name;
    @c_2("type")
    private int type;


    public String getName() {
        return name;
    }

    public int getPrimusId() {
        return primusId;
    }

    public int getType() {
        return type;
    }
}

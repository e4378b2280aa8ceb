package app.menu3;

import ej.c_2;

import java.io.Serializable;

public class AromiInfo implements Serializable {
    @c_2("aromiURL")
    private String aromiUrl;

    @c_2("aromiStore")
    private String aromiStore;

    public String getAromiStore() {
        return aromiStore;
    }

    public String getAromiUrl() {
        return aromiUrl;
    }

    /**
     * Joins with one slash, so "a" and "b" give "a/b"; a null part appears as the text "null".
     */
    public String getFullUrl(){
        return aromiUrl + "/"  + aromiStore;
    }
}

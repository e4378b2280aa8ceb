/*
 * Holds two strings fixed at construction and exposed only through getters; Serializable so
 * instances can travel in serialized form.
 */
package app.model3;

import java.io.Serializable;

public class Pair implements Serializable {
    private String first, second;

    public Pair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}

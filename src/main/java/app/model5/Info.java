/*
 * Serializable holder of an integer code, a label and a detail string, set once in the constructor
 * and read back through getters.
 */
package app.model5;

import java.io.Serializable;

public class Info implements Serializable {
    private int code;
    private String label;
    private String detail;

    /**
     * @param code  Info code
     * @param label Info label
     */
    public Info(int code, String label, String detail) {
        this.code = code;
        this.label = label;
        this.detail = detail;
    }


    //Getters
    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }
}

/*
 * Serializable name and value pair of file metadata; the value is declared as Object, so Gson
 * decodes a JSON number as Double and a JSON object as a map.
 */
package app.model2;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class MetaDataEntry implements Serializable {
    @SerializedName("paramName")
    private String paramName;
    @SerializedName("paramValue")
    private Object paramValue;

    public MetaDataEntry(String paramName, Object paramValue) {
        this.paramName = paramName;
        this.paramValue = paramValue;
    }
}

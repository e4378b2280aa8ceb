/*
 * Holds an ordering mode plus a map of per-key integer values, stored in JSON under "type" and
 * "custom". createDefault returns mode DEFAULT with an empty, modifiable map, and getCustom
 * returns that same map.
 */
package alrara.ordering;

import com.lorvavo.alrara.ui.wilma.classes.ui.homework.OrderingOptions;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class OrderingPreferences {
    @SerializedName("type")
    private OrderingOptions type;
    @SerializedName("custom")
    private HashMap<String, Integer> custom;


    public OrderingPreferences(OrderingOptions type, HashMap<String, Integer> custom) {
        this.type = type;
        this.custom = custom;
    }

    public static OrderingPreferences createDefault(){
        return new OrderingPreferences(OrderingOptions.DEFAULT, new HashMap<>());
    }

    public HashMap<String, Integer> getCustom() {
        return custom;
    }
}

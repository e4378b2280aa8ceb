/*
 * Gson model of one nutrient: its code and two Measures, one for the amount per portion (key
 * AmountPerPort) and one for the amount per 100 (key AmountPer100).
 */
package app.menu.model;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Nutrient value
 */

public class NutrientValue implements Serializable {

    @SerializedName("NutrientCode")
    private String nutrientCode;
    @SerializedName("AmountPerPort")
    private Measure amountPerPort;
    @SerializedName("AmountPer100")
    private Measure amountPer100;

    public Measure getAmountPer100() {
        return amountPer100;
    }

    public Measure getAmountPerPort() {
        return amountPerPort;
    }

    public String getNutrientCode() {
        return nutrientCode;
    }
}

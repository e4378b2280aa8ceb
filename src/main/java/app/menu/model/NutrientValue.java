package app.menu.model;

import java.io.Serializable;

import ej.c_2;

/**
 * Nutrient value
 */

public class NutrientValue implements Serializable {

    @c_2("NutrientCode")
    private String nutrientCode;
    /**
     * Per-portion and per-100 amounts are separate Measures, each with its own value and code.
     */
    @c_2("AmountPerPort")
    private Measure amountPerPort;
    @c_2("AmountPer100")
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

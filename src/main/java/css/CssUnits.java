/*
 * Finds the CSS unit a value ends with by matching unit-name suffixes. A static map from each
 * ECSSUnit name to its unit is sorted longest name first, so findUnit tries longer suffixes before
 * shorter ones. parseUnit builds on findUnit and drops percentages.
 */
package css;

import java.util.Map;

import com.helger.commons.ValueEnforcer;

import com.helger.css.ECSSUnit;

import com.helger.commons.collection.impl.CommonsHashMap;
import com.helger.commons.collection.impl.ICommonsOrderedMap;

import com.helger.commons.compare.IComparator;

public final class CssUnits {

    // Same as findUnit, but a percentage does not count as a unit.
    public static ECSSUnit parseUnit(String cssValue) {
        ECSSUnit unit = findUnit(cssValue);
        if (unit == null || unit == ECSSUnit.PERCENTAGE) {
            return null;
        }
        return unit;
    }

    // Returns the first unit whose suffix ends the value, or null.
    public static ECSSUnit findUnit(String cssValue) {
        // A null value fails here, before the suffix loop.
        ValueEnforcer.notNull(cssValue, "CSSValue");
        for (Map.Entry<String, ECSSUnit> entry : units.entrySet()) {
            if (cssValue.endsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static final ICommonsOrderedMap<String, ECSSUnit> units;

    static {
        CommonsHashMap<String, ECSSUnit> unitsByName = new CommonsHashMap<String, ECSSUnit>();
        for (ECSSUnit unit : ECSSUnit.values()) {
            // If two units share a name, the later one replaces the earlier.
            unitsByName.put(unit.getName(), unit);
        }
        // Order matters when one name ends another: for 12rem the shorter em also matches, so rem
        // must come first.
        units = unitsByName.getSortedByKey(IComparator.getComparatorStringLongestFirst());
    }

    private CssUnits() {}

    private static final CssUnits INSTANCE = new CssUnits();
}

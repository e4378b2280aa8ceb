package css;

import java.util.Map;

import checks.Preconditions;

import units.CssUnit;

import collect.MapBuilder;
import collect.OrderedMap;

import aliases.CssUnitAliases;

public final class CssUnits {

    // Same as findUnit, but a percentage does not count as a unit.
    public static CssUnit parseUnit(String cssValue) {
        CssUnit u = findUnit(cssValue);
        // A missing unit and a percentage both give null here.
        if (u == null || u == CssUnit.PERCENTAGE) {
            return null;
        }
        return u;
    }

    // Returns the first unit whose suffix ends the value, or null.
    public static CssUnit findUnit(String cssValue) {
        Preconditions.checkNotNull(cssValue, "CSSValue");
        for (Map.Entry<String, CssUnit> entry : units.entrySet()) {
            if (cssValue.endsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Keyed by unit suffix and filled once, when the class loads.
     */
    private static final OrderedMap<String, CssUnit> units;

    static {
        MapBuilder m = new MapBuilder<String, CssUnit>();
        for (CssUnit u : CssUnit.values()) {
            m.put(u.getSuffix(), u);
        }
        units = m.build(CssUnitAliases.get());
    }

    private CssUnits() {}

    private static final CssUnits INSTANCE = new CssUnits();
}

/*
 * Describes one settings row: its type, label and a selected flag, with createDefaults giving the
 * standard SETTINGS and ENCRYPTION_KEYS rows in that order with localized labels.
 */
package app.settings;

import android.content.Context;

import com.lorvavo.alrara.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsItem {
    private SettingsType type;
    private String label;
    private boolean selected;

    public SettingsItem(SettingsType type, String label) {
        this.type = type;
        this.label = label;
        // New items start selected.
        this.selected = true;
    }

    public static List<SettingsItem> createDefaults(Context context) {
        List<SettingsItem> items = new ArrayList<>();
        items.add(new SettingsItem(SettingsType.SETTINGS, context.getString(R.string.wilma_settings)));
        items.add(new SettingsItem(SettingsType.ENCRYPTION_KEYS, context.getString(R.string.encryption_keys)));
        return items;
    }

    public SettingsType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        // Equality looks at the type alone, so two items with different labels or selection
        // compare equal, e.g. any two SETTINGS items; list lookups such as contains match by type.
        if (obj instanceof SettingsItem) {
            SettingsItem otherItem = (SettingsItem) obj;
            return otherItem.getType().equals(this.getType());
        }
        return false;
    }
}

/*
 * Groups settings items under one school account for an expandable list; the library reads
 * getChildList for its rows, and enabled is a flag kept alongside them for callers to read and
 * set.
 */
package app.settings;

import java.util.List;

import account2.SchoolAccount;

import com.bignerdranch.expandablerecyclerview.model.Parent;

public class OptionGroup implements Parent<SettingsItem> {
    private List<SettingsItem> items;
    private SchoolAccount source;
    private boolean enabled;

    public OptionGroup(List<SettingsItem> items, SchoolAccount source) {
        this.items = items;
        this.source = source;
        // Every group starts enabled; only setEnabled changes it.
        this.enabled = true;
    }

    @Override
    public List<SettingsItem> getChildList() {
        return items;
    }

    @Override
    public boolean isInitiallyExpanded() {
        // This returns true for every group, whatever enabled holds.
        return true;
    }

    public SchoolAccount getSource() {
        return source;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

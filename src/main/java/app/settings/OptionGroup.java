package app.settings;

import java.util.List;

import account2.SchoolAccount;

import tree.b_2;

/**
 * Holds the settings items shown for one source account. A group starts enabled.
 */
public class OptionGroup implements b_2<SettingsItem> {
    private List<SettingsItem> items;
    private SchoolAccount source;
    private boolean enabled;

    public OptionGroup(List<SettingsItem> items, SchoolAccount source) {
        this.items = items;
        this.source = source;
        this.enabled = true;
    }

    @Override
    public List<SettingsItem> a() {
        return items;
    }

    @Override
    public boolean b() {
        // b() returns true for every group, whatever enabled holds.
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

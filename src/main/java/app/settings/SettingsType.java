/*
 * Kinds of settings rows; each SettingsItem compares equal by this value.
 */
package app.settings;

public enum SettingsType {
    SETTINGS, ENCRYPTION_KEYS
}

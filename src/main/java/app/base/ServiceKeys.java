/*
 * Holds only constant key names. Changing a string here without the same change in TxtRecordKeys
 * leaves the new device unable to read that value. The private constructor prevents instances.
 */
package app.base;

/**
 * Keys of the TXT record the old device advertises with its migration service: which app and
 * version offers it, on which platform, and this installation's id. The new device reads the
 * same keys through TxtRecordKeys.
 */
public final class ServiceKeys {
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_VERSION = "version";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_APP_NAME = "app_name";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_INSTANCE_ID = "instance_id";

    private ServiceKeys() {
    }
}

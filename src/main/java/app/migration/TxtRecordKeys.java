/*
 * Maps the migration device list's names for TXT record keys onto the ServiceKeys constants, so
 * the reader and the advertiser always use the same key strings.
 */
package app.migration;

import app.base.ServiceKeys;

/**
 * The TXT record keys a discovered migration service is read by, named as the device list uses
 * them. They are the keys the advertising side writes with ServiceKeys: VERSION is the version
 * code the versions are compared by, BUILD the version name. PUBLIC_KEY is only checked to be
 * there: the keys themselves are exchanged under the PIN, and the service's instance id, which
 * names the side the keys are exchanged with, stands for it.
 */
public final class TxtRecordKeys {
    public static final String PACKAGE = ServiceKeys.KEY_PACKAGE;
    public static final String VERSION = ServiceKeys.KEY_VERSION_CODE;
    public static final String BUILD = ServiceKeys.KEY_VERSION;
    public static final String PLATFORM = ServiceKeys.KEY_PLATFORM;
    public static final String DEVICE_NAME = ServiceKeys.KEY_APP_NAME;
    public static final String SERVICE_ID = ServiceKeys.KEY_INSTANCE_ID;
    public static final String CAPABILITIES = ServiceKeys.KEY_EXTRA;
    /**
     * Same key as SERVICE_ID, so both names read one entry of the record.
     */
    public static final String PUBLIC_KEY = ServiceKeys.KEY_INSTANCE_ID;

    /**
     * Not instantiable; only the constants are used.
     */
    private TxtRecordKeys() {
    }
}

package account;

public class SyncConfig {
    /**
     * Built from the same literal as packageName, not from that field, so both must change
     * together, e.g. "com.example.alrara.sync".
     * It is the type of the app's accounts, which the calendars written by the sync adapter carry.
     */
    public static String syncAuthority = "com.example.alrara" + ".sync";

    /**
     * The content authority that the app's accounts sync under.
     */
    public static String packageName = "com.example.alrara";
}

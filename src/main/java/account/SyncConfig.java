package account;

public class SyncConfig {
    /**
     * Built from the same literal as packageName, not from that field, so both must change
     * together, e.g. "com.example.alrara.sync".
     */
    public static String syncAuthority = "com.example.alrara" + ".sync";

    public static String packageName = "com.example.alrara";
}

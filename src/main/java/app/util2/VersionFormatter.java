/*
 * Joins major, minor and suffix with dots, so formatVersion(2, 5, "beta") returns "2.5.beta"; a
 * null suffix appears as "null".
 */
package app.util2;

public class VersionFormatter {
    public static String formatVersion(int major, int minor, String suffix) {
        StringBuilder builder = new StringBuilder();
        builder.append(major);
        builder.append(".").append(minor);
        builder.append(".").append(suffix);
        return builder.toString();
    }

}

/*
 * Bundles the values of one connection: they are set once through a constructor and read only
 * through getters. Only directory has a SerializedName key; token and host use their field names
 * when Gson writes the object.
 */
package session;

import com.google.gson.annotations.SerializedName;

/**
 * Session class hold information about session connection
 * Including authentication token, host and directory address
 */
public class SessionItem {

    /**
     * Directory of current session
     */
    @SerializedName("directory")
    private String directory;

    /**
     * Authentication token for current session
     */
    private String token;

    /**
     * Host to which the current session is connected
     */
    private String host;

    /**
     * Creates session object with managed host and token
     * @param host host of the session
     * @param token session token
     */
    public SessionItem(String host, String token) {
        // This constructor leaves directory null; only the three-argument form sets it.
        this.host = host;
        // Nothing is checked here, so a null or empty host or token is kept as given.
        this.token = token;
    }

    /**
     * Creates session object with host, token and directory info
     * @param directory directory address for user
     * @param host host of the session
     * @param token session token
     */
    public SessionItem(String directory, String host, String token) {
        // The argument order is directory, host, token. The two-argument form starts with host,
        // and since all three are Strings, mixing the forms up swaps values without any error.
        this.directory = directory;
        this.host = host;
        this.token = token;
    }

    /**
     * Gets directory information
     * @return directory address
     */
    public String getDirectory() {
        // Null when the two-argument constructor was used, so callers must handle a missing
        // directory.
        return directory;
    }

    /**
     * Gets authentication token
     * @return authentication token for current session
     */
    public String getToken() {
        // Returned exactly as it was passed in; an empty or null token passes through unchanged.
        return token;
    }

    /**
     * Gets host details
     * @return host this session is attached to
     */
    public String getHost() {
        // Like the token, the host is never changed after construction.
        return host;
    }

}

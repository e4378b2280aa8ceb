/*
 * An immutable value holding one provider's name, client id, issuer URL and scopes. It is filled
 * either by the constructor or by Gson through the SerializedName keys.
 */
package oidc;

import com.google.gson.annotations.SerializedName;

/**
 * A sign-in provider that a school's server lists under "oidc_providers" (WilmaJsonMapper reads
 * it). The account stores it with Gson under the same keys, so a stored one reads like the
 * server's entry.
 */
public class OidcProvider {
    @SerializedName("name")
    private String name;
    /**
     * Gson maps the server's snake_case key onto this field. Renaming the key would stop stored
     * providers from being read back.
     */
    @SerializedName("client_id")
    private String clientId;
    /** The provider's issuer URL; AppAuth reads its discovery document under it. */
    @SerializedName("configuration")
    private String configUrl;
    /** Space-separated, as AppAuth takes them. */
    @SerializedName("scope")
    private String scopes;

    /**
     * Takes the values in field order without checking them, so any of them may be null.
     */
    public OidcProvider(String name, String clientId, String configUrl, String scopes) {
        this.name = name;
        this.clientId = clientId;
        this.configUrl = configUrl;
        this.scopes = scopes;
    }

    public String getName() {
        return name;
    }

    public String getClientId() {
        return clientId;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public String getScopes() {
        return scopes;
    }
}

package app.model4;

import java.io.Serializable;

import ej.c_2;

public class LoginSession implements Serializable {
    @c_2("id")
    private String sessionId;

    @c_2("ttl")
    private int ttl;

    @c_2("userId")
    private String userId;

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }
}

package com.callalin.core.requestpostman.constants;

/**
 * getCode gives the int kept in NXToyResult.errorCode. Only 0 means success.
 */
public enum NXToyErrorCode {
    SUCCESS(0),
    // The request got no readable answer from the server: no connection, an HTTP error or a body
    // that isn't the request's result.
    NETWORK_ERROR(-1),
    TOYSERVER_AUTH_NOT_VALID(1001),
    NOT_REGISTERED_BANNER(2001),
    HAVENT_SHOW_BANNER(2002);

    private final int code;

    NXToyErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

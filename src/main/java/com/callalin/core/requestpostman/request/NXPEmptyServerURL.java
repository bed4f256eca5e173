package com.callalin.core.requestpostman.request;

/**
 * For a server type the config does not serve.
 */
public class NXPEmptyServerURL extends NXPServerURL {

    /**
     * Empty, so getUrl ignores the server property and the URL stays empty.
     */
    public NXPEmptyServerURL() {
        super("");
    }
}

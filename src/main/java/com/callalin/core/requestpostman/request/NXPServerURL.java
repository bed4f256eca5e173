package com.callalin.core.requestpostman.request;

/**
 * A server's base URL, without a trailing slash. The system property
 * {@code com.callalin.core.server} (such as http://127.0.0.1:8080) points every server at one
 * other host, such as a local one.
 */
public abstract class NXPServerURL {

    public static final String SERVER_PROPERTY = "com.callalin.core.server";

    /**
     * A set of servers that a config may choose; the default config chooses none.
     */
    public enum Environment {
    }

    private final String url;

    /**
     * Must not be null, since getUrl calls isEmpty on it.
     */
    protected NXPServerURL(String url) {
        this.url = url;
    }

    /**
     * An empty URL, which names no server, stays empty.
     */
    public String getUrl() {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null || url.isEmpty() ? url : server;
    }
}

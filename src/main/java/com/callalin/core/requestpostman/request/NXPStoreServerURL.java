/*
 * The default store server base; the server property overrides it.
 */
package com.callalin.core.requestpostman.request;

public class NXPStoreServerURL extends NXPServerURL {

    public NXPStoreServerURL() {
        super("https://store.example.com");
    }
}

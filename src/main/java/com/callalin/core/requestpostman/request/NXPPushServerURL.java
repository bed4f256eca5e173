/*
 * The default push server base; the server property overrides it.
 */
package com.callalin.core.requestpostman.request;

public class NXPPushServerURL extends NXPServerURL {

    public NXPPushServerURL() {
        super("https://push.example.com");
    }
}

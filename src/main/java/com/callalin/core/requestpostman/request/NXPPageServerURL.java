/*
 * The default page server base; the server property overrides it.
 */
package com.callalin.core.requestpostman.request;

public class NXPPageServerURL extends NXPServerURL {

    public NXPPageServerURL() {
        super("https://page.example.com");
    }
}

/*
 * The default Bolt base, replaced by the server property when that is set.
 */
package com.callalin.core.requestpostman.request;

public class NXPBoltServerURL extends NXPServerURL {

    public NXPBoltServerURL() {
        super("https://bolt.example.com");
    }
}

/*
 * The default web shop base; the server property overrides it.
 */
package com.callalin.core.requestpostman.request;

public class NXPWebShopServerURL extends NXPServerURL {

    public NXPWebShopServerURL() {
        super("https://webshop.example.com");
    }
}

package com.callalin.core.requestpostman;

import android.content.Context;

/**
 * Sends the SDK's requests to the toy server.
 */
public class NXToyRequestPostman {

    public static NXToyRequestPostman getInstance() {
        return Singleton.instance;
    }

    private static class Singleton {
        private static final NXToyRequestPostman instance = new NXToyRequestPostman();
    }

    private Context applicationContext;

    private NXToyRequestPostman() {
    }

    public void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}

/*
 * Application subclass to name in the manifest; it forwards attachBaseContext and onCreate to
 * NXPApplicationManager after the framework's own handling.
 */
package com.callalin.core.android;

import android.app.Application;
import android.content.Context;

public class NXPToyApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        NXPApplicationManager.getInstance().onAttachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NXPApplicationManager.getInstance().onCreate(this);
    }

}

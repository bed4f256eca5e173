/*
 * Same forwarding as NXPToyApplication but on a MultiDexApplication base, so multidex is installed
 * in super.attachBaseContext before the manager runs.
 */
package com.callalin.core.android;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

public class NXPToyMultidexApplication extends MultiDexApplication {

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

/*
 * Base configuration that answers the Google sign-in, analytics, game ID and guest-linking
 * settings by passing the stored application context to NXToyApplicationInfoUtil. It covers only
 * part of NXPApplicationConfigInterface, so subclasses such as NXPDefaultApplicationConfig supply
 * the remaining values.
 */
package com.callalin.core.android;

import android.content.Context;
import android.support.annotation.NonNull;

import com.callalin.core.util.NXToyApplicationInfoUtil;

public abstract class NXPApplicationConfig implements NXPApplicationConfigInterface {

    /**
     * Marked transient so Java serialization skips the Context; every getter reads through it.
     */
    protected transient Context applicationContext;

    public NXPApplicationConfig(@NonNull Context context) {
        // Stores the application context rather than the one passed in, so an Activity given here
        // is not kept referenced by this config.
        applicationContext = context.getApplicationContext();
    }

    @NonNull
    @Override
    public String getGoogleWebClientId() {
        return NXToyApplicationInfoUtil.getGoogleWebClientId(applicationContext);
    }

    @NonNull
    @Override
    public String getGoogleGameAppId() {
        return NXToyApplicationInfoUtil.getGoogleGameAppId(applicationContext);
    }

    @NonNull
    @Override
    public String getAnalyticsServiceID() {
        return NXToyApplicationInfoUtil.getAnalyticsServiceID(applicationContext);
    }

    @NonNull
    @Override
    public String getAnalyticsRegionHost() {
        return NXToyApplicationInfoUtil.getAnalyticsRegionHost(applicationContext);
    }

    @NonNull
    @Override
    public String getGameId() {
        return NXToyApplicationInfoUtil.getGameID(applicationContext);
    }

    @Override
    public boolean isSupportSnsConnectWithGuest() {
        return NXToyApplicationInfoUtil.canSnsConnectWithGuest(applicationContext);
    }

}

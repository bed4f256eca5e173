/*
 * Declares what the SDK reads from a host app's configuration: client, service and game
 * identifiers, the analytics service and region host, the push version, feature switches, and a
 * server URL for each ServerType. The @NonNull getters must return a value; the default
 * environment and the tag may be null.
 */
package com.callalin.core.android;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.callalin.core.requestpostman.request.NXPServerURL;

/**
 * The values an app configures the SDK with; NXPApplicationConfigManager serves them.
 */
public interface NXPApplicationConfigInterface {

    enum ServerType {Bolt, Push, Store, Page, WebShop, StoreVerify}

    @NonNull
    String getGoogleWebClientId();

    @NonNull
    String getGoogleGameAppId();

    @NonNull
    String getServiceId();

    @NonNull
    String getAnalyticsServiceID();

    @NonNull
    String getAnalyticsRegionHost();

    int getPushVersion();

    @NonNull
    NXPServerURL getServerURL(@NonNull ServerType serverType);

    boolean isEnabledGuestLoginAlert();

    boolean isEnabledStoreDebug();

    boolean isSupportSnsConnectWithGuest();

    @NonNull
    String getStoreClientId();

    @NonNull
    String getGameId();

    @Nullable
    NXPServerURL.Environment getDefaultServerEnvironment();

    @Nullable
    Object getTag();
}

/*
 * Default configuration that NXPApplicationConfigManager installs. It completes
 * NXPApplicationConfig by reading the service ID, store client ID, push version and guest-alert
 * flag through NXToyApplicationInfoUtil, and it maps each server type to a URL object.
 */
package com.callalin.core.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.callalin.core.requestpostman.request.NXPBoltServerURL;
import com.callalin.core.requestpostman.request.NXPEmptyServerURL;
import com.callalin.core.requestpostman.request.NXPPageServerURL;
import com.callalin.core.requestpostman.request.NXPPushServerURL;
import com.callalin.core.requestpostman.request.NXPServerURL;
import com.callalin.core.requestpostman.request.NXPStoreServerURL;
import com.callalin.core.requestpostman.request.NXPWebShopServerURL;
import com.callalin.core.util.NXToyApplicationInfoUtil;

public class NXPDefaultApplicationConfig extends NXPApplicationConfig {

    public NXPDefaultApplicationConfig(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public String getServiceId() {
        return NXToyApplicationInfoUtil.getServiceID(applicationContext);
    }

    @NonNull
    @Override
    public String getStoreClientId() {
        return NXToyApplicationInfoUtil.getClientID(applicationContext);
    }

    @Override
    public int getPushVersion() {
        return NXToyApplicationInfoUtil.getPushVersion(applicationContext);
    }

    @Override
    public boolean isEnabledGuestLoginAlert() {
        return NXToyApplicationInfoUtil.useGuestLoginAlert(applicationContext);
    }

    @NonNull
    @Override
    public NXPServerURL getServerURL(@NonNull ServerType serverType) {
        // Builds a fresh URL object on each call rather than caching one. StoreVerify and any type
        // not listed here both fall to NXPEmptyServerURL, so getServerURL(StoreVerify) gives the
        // same kind of object as an unmatched type.
        switch (serverType) {
            case Bolt:
                return new NXPBoltServerURL();
            case Push:
                return new NXPPushServerURL();
            case Store:
                return new NXPStoreServerURL();
            case Page:
                return new NXPPageServerURL();
            case WebShop:
                return new NXPWebShopServerURL();
            case StoreVerify:
                return new NXPEmptyServerURL();
            default:
                return new NXPEmptyServerURL();
        }
    }

    /**
     * Fixed values follow: store debug is off, and no default environment or tag is supplied, so
     * callers of the Nullable getters must handle null.
     */
    @Override
    public boolean isEnabledStoreDebug() {
        return false;
    }

    @Nullable
    @Override
    public NXPServerURL.Environment getDefaultServerEnvironment() {
        return null;
    }

    @Nullable
    @Override
    public Object getTag() {
        return null;
    }
}

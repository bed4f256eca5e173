/*
 * Process-wide facade over NXPApplicationConfigInterface: every getter forwards to one delegate
 * that is set in initialize. The delegate is created once, as an NXPDefaultApplicationConfig built
 * from the given context, and later initialize calls leave it unchanged. NXPApplicationManager
 * calls initialize when the application is created. Callers get the object through getInstance,
 * and the boolean variant can first check that initialize has already run.
 */
package com.callalin.core.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.callalin.core.requestpostman.request.NXPServerURL;

/**
 *
 * This Class is used to the access the value of NXPApplicationConfigInterface
 * use to {@link #getInstance}.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class NXPApplicationConfigManager implements NXPApplicationConfigInterface {

    // Returns the shared instance whether or not initialize has run, so the getters may still meet
    // a null delegate.
    public static NXPApplicationConfigManager getInstance() {
        return Singleton.instance;
    }

    // With enableErrorThrow true and no delegate yet, throws IllegalArgumentException naming the
    // manifest application classes; with false it returns the instance unchecked, same as
    // getInstance().
    public static NXPApplicationConfigManager getInstance(final boolean enableErrorThrow) throws IllegalArgumentException {
        final NXPApplicationConfigManager instance = getInstance();
        if (enableErrorThrow && instance.applicationConfigInterface == null) {
            throw new IllegalArgumentException(
                    "Check the Application's name in AndroidManifest.xml. "
                            + "Set the android:name=\"com.callalin.core.android.NXPToyApplication\" or android:name=\"com.callalin.core.android.NXPToyMultidexApplication\" "
                            + "under the application tag.");
        }

        return instance;
    }

    // Holder class: the JVM creates the instance on first access to Singleton, and class
    // initialization makes that creation thread-safe without explicit locks.
    private static class Singleton {
        private static final NXPApplicationConfigManager instance = new NXPApplicationConfigManager();
    }

    // Null until initialize runs; any getter called before then throws NullPointerException when
    // it dereferences this field.
    private NXPApplicationConfigInterface applicationConfigInterface;

    private NXPApplicationConfigManager() {

    }

    public void initialize(@NonNull Context context) {
        // Only the first call takes effect, so a later context never replaces the existing config.
        if (applicationConfigInterface == null) {
            applicationConfigInterface = new NXPDefaultApplicationConfig(context);
        }
    }

    @NonNull
    @Override
    public String getGoogleWebClientId() {
        // Every getter below forwards unchanged to the delegate, so results, including null from
        // the Nullable ones, come straight from it.
        return applicationConfigInterface.getGoogleWebClientId();
    }

    @NonNull
    @Override
    public String getGoogleGameAppId() {
        return applicationConfigInterface.getGoogleGameAppId();
    }

    @NonNull
    @Override
    public String getServiceId() {
        return applicationConfigInterface.getServiceId();
    }

    @NonNull
    @Override
    public String getAnalyticsServiceID() {
        return applicationConfigInterface.getAnalyticsServiceID();
    }

    @NonNull
    @Override
    public String getAnalyticsRegionHost() {
        return applicationConfigInterface.getAnalyticsRegionHost();
    }

    @Override
    public int getPushVersion() {
        return applicationConfigInterface.getPushVersion();
    }

    @NonNull
    @Override
    public NXPServerURL getServerURL(@NonNull final ServerType serverType) {
        // Returns whatever the delegate builds; with NXPDefaultApplicationConfig that is a new
        // object on each call.
        return applicationConfigInterface.getServerURL(serverType);
    }

    @Override
    public boolean isEnabledGuestLoginAlert() {
        return applicationConfigInterface.isEnabledGuestLoginAlert();
    }

    @Override
    public boolean isEnabledStoreDebug() {
        return applicationConfigInterface.isEnabledStoreDebug();
    }

    @Override
    public boolean isSupportSnsConnectWithGuest() {
        return applicationConfigInterface.isSupportSnsConnectWithGuest();
    }

    @NonNull
    @Override
    public String getStoreClientId() {
        return applicationConfigInterface.getStoreClientId();
    }

    @NonNull
    @Override
    public String getGameId() {
        return applicationConfigInterface.getGameId();
    }

    @Nullable
    @Override
    public NXPServerURL.Environment getDefaultServerEnvironment() {
        return applicationConfigInterface.getDefaultServerEnvironment();
    }

    @Nullable
    @Override
    public Object getTag() {
        return applicationConfigInterface.getTag();
    }
}

/*
 * Process-wide singleton that receives the application's two startup callbacks and sets up the
 * shared services. onAttachBaseContext sets up logging and preloads optional classes. onCreate
 * keeps the Application in a weak reference, initializes the config manager, common preferences,
 * session manager and request postman in that order, then notifies NXPApplicationLifeCycleManager.
 * Other code reads the Application or its context back through getApplication and
 * getApplicationContext, which return null before onCreate or once the Application has been
 * collected.
 */
package com.callalin.core.android;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.session.NXToySessionManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class NXPApplicationManager {

    public static NXPApplicationManager getInstance() {
        return Singleton.instance;
    }

    private static class Singleton {
        private static final NXPApplicationManager instance = new NXPApplicationManager();
    }

    /**
     * Weak so this singleton does not keep the Application alive; null before the first onCreate.
     */
    private WeakReference<Application> weakApplication;

    private NXPApplicationManager() {
    }

    public void onAttachBaseContext(@NonNull final Application application) {
        // The logger should be initialized here.
        ToyLog.setupLogcatLogger(application.getPackageManager());
        // Runs before onCreate, so the logger is ready for any static initializer triggered while
        // loading these classes.
        loadClasses();
    }

    public void onCreate(@NonNull final Application application) {
        // Replaces the reference only when a different Application arrives, clearing the old one
        // first; a repeated call with the same instance keeps the existing reference.
        if (weakApplication == null || weakApplication.get() != application) {
            if (weakApplication != null) {
                weakApplication.clear();
            }
            weakApplication = new WeakReference<>(application);
        }

        initialize(application);

        NXPApplicationLifeCycleManager.getInstance().onCreateApplication(application);
    }

    private void initialize(Application application) {
        Context context = application.getApplicationContext();

        // Config must come first: the preference controller builds its file name from the service
        // ID that the config manager supplies.
        NXPApplicationConfigManager.getInstance().initialize(context);
        NXToyCommonPreferenceController.getInstance().initialize(context);
        NXToySessionManager.getInstance().initialize(context);
        NXToyRequestPostman.getInstance().initialize(context);
    }

    private void loadClasses() {
        // Load optional classes early; classes that are not present are ignored.
        for (String className : Arrays.asList(
                "com.callalin.platform.test_support.NXPTestHelper",
                "kr.co.callalin.npaccount.stats.NXLog",
                "com.callalin.platform.auth.NXPVKontakte",
                NXPActivityLifecycleCallbackManager.class.getName()
        )) {
            try {
                // Class.forName runs the class's static initializer; a class absent from the build
                // throws ClassNotFoundException, which is caught and ignored.
                Class.forName(className);
            } catch (Exception ignore) {
            }
        }
    }

    @Nullable
    public Application getApplication() {
        ToyLog.dd("NXPApplicationManager.getApplication() " + weakApplication);
        if (weakApplication == null) {
            return null;
        } else {
            return weakApplication.get();
        }
    }

    @Nullable
    public Context getApplicationContext() {
        Application application = getApplication();

        if (application == null) {
            ToyLog.dd("application is null in getApplicationContext()");
            return null;
        }

        // Checked separately because the Application can exist while its base context is not yet
        // attached.
        Context applicationContext = application.getApplicationContext();
        if (applicationContext == null) {
            ToyLog.dd("applicationContext is null in getApplicationContext()");
            return null;
        }

        return applicationContext;
    }

}

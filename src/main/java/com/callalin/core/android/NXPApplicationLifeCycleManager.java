/*
 * Keeps a process-wide list of callbacks and, when onCreateApplication runs, calls each of them in
 * registration order with the Application. add does not check for duplicates, so a callback
 * registered twice runs twice. The copy-on-write list lets callbacks register during a dispatch;
 * one added then is not called in that round.
 */
package com.callalin.core.android;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the Application's onCreate to the SDK parts that registered for it, such as NXLog from
 * its static block.
 */
public class NXPApplicationLifeCycleManager {

    public interface ApplicationLifecycleCallbacks {
        void onCreate(Application application);
    }

    public static NXPApplicationLifeCycleManager getInstance() {
        return Singleton.instance;
    }

    /**
     * The holder class creates the instance on the first getInstance call.
     */
    private static class Singleton {
        private static final NXPApplicationLifeCycleManager instance = new NXPApplicationLifeCycleManager();
    }

    private final List<ApplicationLifecycleCallbacks> applicationLifecycleCallbacks = new CopyOnWriteArrayList<>();

    private NXPApplicationLifeCycleManager() {
    }

    public void addApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callbacks) {
        applicationLifecycleCallbacks.add(callbacks);
    }

    public void onCreateApplication(Application application) {
        for (ApplicationLifecycleCallbacks callbacks : applicationLifecycleCallbacks) {
            callbacks.onCreate(application);
        }
    }
}

/*
 * The app's Application class, named in the manifest. It keeps itself when created, so static
 * code such as SleePhyNative.createChannel has a context even when the system restarts
 * KeepAliveService without any activity.
 */
package com.ixlano.sleephy;

import android.app.Application;
import android.content.Context;

/**
 * AppContext — l'Application de SleePhy, que dona el context global de l'app.
 */
public class AppContext extends Application {

    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** Context de l'aplicació. */
    static Context get() {
        return instance.getApplicationContext();
    }
}

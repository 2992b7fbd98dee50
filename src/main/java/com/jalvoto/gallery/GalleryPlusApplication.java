package com.jalvoto.gallery;

import android.app.Application;

import com.jalvoto.gallery.util.ExceptionHandler;

/**
 * Singleton android application.
 * 
 */
public class GalleryPlusApplication extends Application {
    /**
     * Profile for guest.
     */
    public static boolean IS_PROFILE_FOR_GUEST = false;
    public static final int RESULT_PASS_DEFAULT = 10;

    /**
     * This runs once per process before any activity is created, so the handler installed here
     * also covers crashes in the first screen.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Install the app-wide handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this,
                true));
    }
}

/*
 * Application class that installs a process-wide uncaught-exception handler and keeps the
 * application context in a static field. onCreate first saves the current default handler, then
 * installs handleAppCrash, which logs the throwable under the "MizuDroid" tag and passes it on to
 * the saved handler. getContext returns null until onCreate has run.
 */
package com.LorneNex.wishtalk;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {
    private static final String TAG = "MizuDroid";
    /**
     * Set once in onCreate from getApplicationContext(). LogViewer uses it to reach the log file
     * and the external cache directory.
     */
    private static Context context;
    /**
     * The handler that was the default before handleAppCrash was installed, or null if there was
     * none.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public MyApplication() {
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Logs the throwable, then passes it to the handler that was the default before this one.
     */
    private Thread.UncaughtExceptionHandler handleAppCrash = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            String msg = "ERROR, catch global exception is: ";
            Log.e(TAG, msg, ex);
// Logs the exception
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    };

    @Override
    public void onCreate() {
        // Each step sits in its own try block, so a failure in one still lets the others run.
        try {
            super.onCreate();
        } catch (Throwable e) {
            String emsg = "ERROR, catch on on create 1: ";
            Log.e(TAG, emsg, e);
        }

        try {
            // Read before the replacement below. Read afterwards, it would return handleAppCrash
            // itself, which would then call itself without end.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(handleAppCrash);
        } catch (Throwable e) {
            String emsg = "ERROR, catch on on create 2: ";
            Log.e(TAG, emsg, e);
        }

        try {
            MyApplication.context = getApplicationContext();
        } catch (Throwable e) {
            String emsg = "ERROR, catch on on create 3: ";
            Log.e(TAG, emsg, e);
        }
    }
}

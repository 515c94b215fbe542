/*
 * Base activity that installs a process-wide uncaught-exception handler on each onCreate. The
 * handler logs the message with PhoneCore's stack trace, then passes the throwable to the handler
 * that was the default the first time any such activity was created. If there was no such handler,
 * it kills the process. Both lifecycle methods log and swallow any throwable from the platform
 * calls.
 */
package com.LorneNex.wishtalk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class MyBaseActivity extends Activity {

    /**
     * Static, so every subclass instance shares the one handler captured on the first onCreate.
     */
    private static Thread.UncaughtExceptionHandler sPlatformHandler;

    @SuppressWarnings("WeakerAccess")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Captured only once. A later onCreate sees this class's own handler as the default,
            // and saving that would make the handler forward to itself without end.
            if (sPlatformHandler == null) {
                sPlatformHandler = Thread.getDefaultUncaughtExceptionHandler();
            }
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    Log.e("Alert", "Global Exception Found " + e.getMessage() + " " + PhoneCore.getStackTrace(e));
                    if (sPlatformHandler != null) {
                        sPlatformHandler.uncaughtException(thread, e);
                    } else {
                        // With nothing to forward to, the process is killed directly.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            });
        } catch (Throwable e) {
            Log.e("EXCEPTION", "ACTIVITY onCreate", e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            super.onSaveInstanceState(savedInstanceState);
        } catch (Throwable e) {
            Log.e("EXCEPTION", "ACTIVITY onSaveInstanceState", e);
        }
    }

}

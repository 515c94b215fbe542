/*
 * FragmentActivity counterpart of MyBaseActivity. Each onCreate installs a global
 * uncaught-exception handler that logs the message with PhoneCore's stack trace, then passes the
 * throwable to the handler that was the default at the first such onCreate. It keeps its own
 * static copy of that handler, separate from MyBaseActivity's. With no earlier handler, it kills
 * the process and calls System.exit(10).
 */
package com.LorneNex.wishtalk;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

public class MyBaseFragmentActivity extends FragmentActivity {

    private static Thread.UncaughtExceptionHandler previous;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Saved only on the first onCreate. Saving it later would capture this class's own
            // handler, which reads the same static field and would call itself without end.
            if (previous == null) {
                previous = Thread.getDefaultUncaughtExceptionHandler();
            }
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    Log.e("Alert", "MyBaseFragmentActivity Global Exception Found " + e.getMessage() + " " + PhoneCore.getStackTrace(e));
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    } else {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(10);
                    }
                }
            });
        } catch (Throwable e) {
            Log.e("EXCEPTION", "FRAGMENTACTIVITY onCreate", e);
        }
    }

    /**
     * Any throwable from saving state is logged and swallowed, so the activity goes on.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            super.onSaveInstanceState(savedInstanceState);
        } catch (Throwable e) {
            Log.e("EXCEPTION", "FRAGMENTACTIVITY onSaveInstanceState", e);
        }
    }

}

/*
 * Logs its creation and finishes at once, so starting it shows no screen; any error is only
 * logged.
 */
package com.LorneNex.wishtalk;

import android.app.Activity;
import android.os.Bundle;

public class Exiter extends Activity {
    @Override
    public void onCreate(final Bundle bundle) {
        try {
            super.onCreate(bundle);
            CommonGui.getInstance().log(2, "EVENT, Exiter onCreate and finish");
            this.finish();
        }catch (Throwable t) {
            CommonGui.getInstance().logError(2, "create Exiter", t);
        }
    }
}

/*
 * Wakes the device with a screen-dim wake lock on each broadcast, starts PhoneService through
 * startWakefulService, then releases its own lock at once.
 */
package com.LorneNex.wishtalk;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class KeepBackgroundServiceReceiver extends WakefulBroadcastReceiver {

  /**
   * Held only within one onReceive call and reset to null at its end.
   */
  PowerManager.WakeLock wl = null; 
  
  @Override
  public void onReceive(Context context, Intent intent) {
    try
    {
      Log.v("MizuDroid", "KeepBackgroundServiceReceiver onReceive exec");
      // Acquire the lock
      if (wl==null)
      {
        String appName = MyApplication.getContext().getResources().getString(R.string.app_name);
        PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the tag is the app
        // name plus KeepBackground.
        wl =pManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , appName+"KeepBackground");
        wl.acquire();        
      }
      // Start the service
      Intent intent2start = new Intent(context, PhoneService.class);
      startWakefulService(context,intent2start);
      
      if (wl!=null) wl.release(); //Release the lock
    }
    catch (Throwable t) {
      Log.e("MizuDroid", "KeepBackgroundServiceReceiver onReceive", t);
      // On failure the lock is released only if still held, so a lock released before the error is
      // not released twice.
      if (wl!=null && wl.isHeld()) wl.release(); //Release the lock
    }
    wl=null;
  }  
}

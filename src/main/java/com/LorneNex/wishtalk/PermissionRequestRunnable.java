/*
 * Asks the system for a list of runtime permissions on behalf of the tab activity, from a posted
 * Runnable. Request code 14 identifies the answer in the activity's permission result callback,
 * and a failure is logged with that code.
 */
package com.LorneNex.wishtalk;

import java.util.List;

import androidx.core.app.ActivityCompat;

final class PermissionRequestRunnable
  implements Runnable
{
  
  PermissionRequestRunnable(TabAct tabact, List list)
  {
    tabAct = tabact;
    permissions = list;
  }

  @Override
  public final void run()
  {
    try
    {
      ActivityCompat.requestPermissions(tabAct, (String[])permissions.toArray(new String[permissions.size()]), 14);
    }
    catch(Throwable throwable)
    {
      CommonGui.getInstance().logError(2, (new StringBuilder("phone onresume request permission inner run: ")).append(Integer.toString(14)).toString(), throwable);
    }
  }

  final TabAct tabAct;
  final List permissions;
}

/*
 * Discards the login page. When Settings was launched from the menu, it returns to the phone tab
 * and sets PhoneService.refreshPending. Otherwise it runs the app exit path. In both cases
 * Settings then finishes.
 */
package com.LorneNex.wishtalk;

import android.view.View;

final class LoginDiscardListener
  implements View.OnClickListener
{
  final Settings settings;
  
  LoginDiscardListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    CommonGui.getInstance().log(5, "EVENT, settings StartSetting discard onclick 2");
    if (this.settings.launchSource.equals("frommenu"))
    {
      this.settings.openPhoneTab();
      PhoneService.refreshPending = true;
    }
    else
    {
      CommonGui.getInstance().handleExit(Settings.instance, "Settings discard settings Login", Settings.instance);
    }
    this.settings.finish();
  }
}

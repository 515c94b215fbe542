/*
 * Discard button of the main settings page. A launchSource of "frommenu" goes back to the phone
 * tab and sets refreshPending; any other source runs the exit path. Settings then finishes.
 */
package com.LorneNex.wishtalk;

import android.view.View;

final class SettingsDiscardListener
  implements View.OnClickListener
{
  final Settings settings;
  
  SettingsDiscardListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    CommonGui.getInstance().log(5, "EVENT, settings StartSetting discard onclick");
    if (this.settings.launchSource.equals("frommenu"))
    {
      this.settings.openPhoneTab();
      PhoneService.refreshPending = true;
    }
    else
    {
      CommonGui.getInstance().handleExit(Settings.instance, "Settings discard settings", Settings.instance);
    }
    this.settings.finish();
  }
}

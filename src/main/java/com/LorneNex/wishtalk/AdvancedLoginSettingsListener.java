/*
 * Logs the click and calls showSettings(1) on the owning Settings screen, the page that the log
 * entry names advanced login settings.
 */
package com.LorneNex.wishtalk;

import android.view.View;

final class AdvancedLoginSettingsListener
  implements View.OnClickListener
{
  final Settings settings;
  
  AdvancedLoginSettingsListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    CommonGui.getInstance().log(5, "EVENT, settings StartSetting advanced login settings onclick");
    this.settings.showSettings(1);
  }
}

/*
 * New-user button that logs the click and calls Settings.onNewUserClicked, the entry point the
 * create-account help button also uses.
 */
package com.LorneNex.wishtalk;

import android.view.View;

final class SettingsNewUserListener
  implements View.OnClickListener
{
  final Settings settings;
  
  SettingsNewUserListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    CommonGui.getInstance().log(5, "EVENT, settings StartSetting newuser onclick");
    this.settings.onNewUserClicked();
  }
}

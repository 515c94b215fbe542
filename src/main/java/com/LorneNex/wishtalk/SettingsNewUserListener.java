package com.LorneNex.wishtalk;

import android.view.View;

final class SettingsNewUserListener
  implements View.OnClickListener
{
  final Settings settings;
  
  SettingsNewUserListener(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    // Opens the new-user flow, which other buttons in Settings share.
    CommonGui.getInstance().log(5, "EVENT, settings StartSetting newuser onclick");
    this.settings.onNewUserClicked();
  }
}

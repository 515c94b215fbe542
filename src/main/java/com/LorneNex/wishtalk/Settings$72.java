package com.LorneNex.wishtalk;

import android.view.View;

final class Settings$72
  implements View.OnClickListener
{
  final Settings settings;
  
  Settings$72(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    CommonGui.getInstance().log(5, "EVENT, settings ServerAddressHelp createaccount");
    // Uses the same new-user flow as the StartSetting newuser button.
    this.settings.onNewUserClicked();
  }
}

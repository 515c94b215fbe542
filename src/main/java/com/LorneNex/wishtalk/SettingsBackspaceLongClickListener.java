package com.LorneNex.wishtalk;

import android.view.View;

final class SettingsBackspaceLongClickListener
  implements View.OnLongClickListener
{
  final Settings settings;
  
  SettingsBackspaceLongClickListener(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  @Override
  public final boolean onLongClick(View paramView)
  {
    this.settings.nameField.setText("");
    // Returning true consumes the long press, so no click follows it.
    return true;
  }
}

package com.LorneNex.wishtalk;

import android.view.View;

final class Settings$56
  implements View.OnLongClickListener
{
  final Settings settings;
  
  Settings$56(Settings paramSettings)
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

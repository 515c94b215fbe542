/*
 * A long press clears the whole name field and returns true, which consumes the press, so no
 * ordinary click follows it.
 */
package com.LorneNex.wishtalk;

import android.view.View;

final class SettingsBackspaceLongClickListener
  implements View.OnLongClickListener
{
  final Settings settings;
  
  SettingsBackspaceLongClickListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final boolean onLongClick(View view)
  {
    this.settings.nameField.setText("");
    return true;
  }
}

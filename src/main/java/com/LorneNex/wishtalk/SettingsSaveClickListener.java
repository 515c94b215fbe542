/*
 * Main settings save button. Unlike the login page save, it stores no fields itself and only calls
 * onSaveSettingsClicked.
 */
package com.LorneNex.wishtalk;

import android.view.View;

final class SettingsSaveClickListener
  implements View.OnClickListener
{
  final Settings settings;
  
  SettingsSaveClickListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    CommonGui.getInstance().log(5, "EVENT, settings button save onclick");
    this.settings.onSaveSettingsClicked();
  }
}

/*
 * Handles the custom URL button. In login mode 50 it starts the new-user flow. Otherwise it shows
 * an alert titled PhoneCore.customUrlTitle, whose text is PhoneCore.customUrlMessage, or the
 * menu_help string when that message is null or under two characters.
 */
package com.LorneNex.wishtalk;

import android.view.View;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

final class CustomUrlClickListener
  implements View.OnClickListener
{
  final Settings settings;
  
  CustomUrlClickListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    CommonGui.getInstance().log(5, "EVENT, settings StartSetting cutom url button onclick");
    String message = PhoneCore.customUrlMessage;
    if ((message == null) || (message.length() < 2)) {
      message = this.settings.getResources().getString(R.string.menu_help);
    }
    if (PhoneCore.loginMode == 50)
    {
      this.settings.onNewUserClicked();
      return;
    }
    CommonGui.getInstance().showAlert(Settings.instance, PhoneCore.customUrlTitle, message);
  }
}

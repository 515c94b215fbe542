/*
 * Shows an alert over the current Settings instance, using PhoneCore.forgotPasswordTitle as the
 * title and the forgotpassword string resource as the text; nothing else changes.
 */
package com.LorneNex.wishtalk;

import android.view.View;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

final class ForgotPasswordAlertListener
  implements View.OnClickListener
{
  final Settings settings;
  
  ForgotPasswordAlertListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    CommonGui.getInstance().log(5, "EVENT, settings StartSetting forgot password onclick");
    CommonGui.getInstance().showAlert(Settings.instance, PhoneCore.forgotPasswordTitle, this.settings.getResources().getString(R.string.forgotpassword));
  }
}

package com.LorneNex.wishtalk;

import android.view.View;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

final class LoginSaveClickListener
  implements View.OnClickListener
{
  final Settings settings;
  
  LoginSaveClickListener(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    try
    {
      CommonGui.getInstance().log(5, "EVENT, settings button save onclick 2");
      // In login mode 51 the username and password fields are overwritten with
      // getAutoCuUsername/getAutoCuPassword before anything is saved.
      if (PhoneCore.loginMode == 51)
      {
    	this.settings.hostEdit.setText(Settings.getAutoCuUsername());
    	this.settings.passwordEdit.setText(Settings.getAutoCuPassword());
      }
      String str2 = this.settings.serverAddressField.getText().toString();
      String str1 = str2;
      if (str2 == null) {
        str1 = "";
      }
      Settings.setParameter("serveraddress_user", str1);
      str2 = this.settings.hostEdit.getText().toString();
      String username = str2;
      if (str2 == null) {
        username = "";
      }
      Settings.setParameter("sipusername", username);
      str2 = this.settings.passwordEdit.getText().toString();
      String password = str2;
      if (str2 == null) {
        password = "";
      }
      Settings.setParameter("password", password);
      str2 = this.settings.phoneNumberEdit.getText().toString();
      str1 = str2;
      if (str2 == null) {
        str1 = "";
      }
      // loginType 1 saves the number as entered. loginType 2 needs 9 to 18 digits with an optional
      // leading plus, e.g. +36123456789, and returns without saving the rest on failure. Any other
      // type saves no number.
      if (PhoneCore.loginType == 1)
      {
    	Settings.setParameter("login_phone", str1);
      }
      else if (PhoneCore.loginType == 2)
      {
        if ((str1 == null) || (str1.length() <= 0) || (!str1.matches("^[+]?[0-9]{9,18}$")))
        {
      	  this.settings.showToast(this.settings.getResources().getString(R.string.login_phonenr_msg));
          return;
        }
        Settings.setParameter("login_phone", str1);
        // Only mode 51 creates the account, and only after the number has passed validation.
        if (PhoneCore.loginMode == 51) {
      	  this.settings.autoCreateNewUser(username, password, str1);
        }
      }
      this.settings.onSaveSettingsClicked();
      return;
    }
    catch (Throwable e)
    {
      CommonGui.getInstance().logError(3, "settings btnSaveSettingsLogin on click", e);
    }
  }
}

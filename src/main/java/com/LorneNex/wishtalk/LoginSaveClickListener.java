package com.LorneNex.wishtalk;

import android.view.View;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

final class LoginSaveClickListener
  implements View.OnClickListener
{
  final Settings settings;
  
  LoginSaveClickListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    try
    {
      CommonGui.getInstance().log(5, "EVENT, settings button save onclick 2");
      // The auto values are written into the fields before the fields are read, so they are the
      // values saved below.
      if (PhoneCore.loginMode == 51)
      {
    	this.settings.hostEdit.setText(Settings.getAutoCuUsername());
    	this.settings.passwordEdit.setText(Settings.getAutoCuPassword());
      }
      String text = this.settings.serverAddressField.getText().toString();
      String value = text;
      if (text == null) {
        value = "";
      }
      Settings.setParameter("serveraddress_user", value);
      text = this.settings.hostEdit.getText().toString();
      String username = text;
      if (text == null) {
        username = "";
      }
      Settings.setParameter("sipusername", username);
      text = this.settings.passwordEdit.getText().toString();
      String password = text;
      if (text == null) {
        password = "";
      }
      Settings.setParameter("password", password);
      text = this.settings.phoneNumberEdit.getText().toString();
      value = text;
      if (text == null) {
        value = "";
      }
      if (PhoneCore.loginType == 1)
      {
    	Settings.setParameter("login_phone", value);
      }
      else if (PhoneCore.loginType == 2)
      {
        // The pattern allows an optional leading plus and then 9 to 18 digits: "123456789" passes,
        // while "12345678", with eight digits, fails.
        if ((value == null) || (value.length() <= 0) || (!value.matches("^[+]?[0-9]{9,18}$")))
        {
      	  this.settings.showToast(this.settings.getResources().getString(R.string.login_phonenr_msg));
          // This return comes after the server, user and password are already stored, but before
          // the phone number and the final save.
          return;
        }
        Settings.setParameter("login_phone", value);
        if (PhoneCore.loginMode == 51) {
      	  this.settings.autoCreateNewUser(username, password, value);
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

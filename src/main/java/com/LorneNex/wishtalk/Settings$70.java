package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class Settings$70
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  
  Settings$70(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Only dismisses the dialog; no setting is changed here.
    paramDialogInterface.cancel();
  }
}

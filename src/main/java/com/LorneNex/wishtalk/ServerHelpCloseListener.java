package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class ServerHelpCloseListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  
  ServerHelpCloseListener(Settings paramSettings)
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

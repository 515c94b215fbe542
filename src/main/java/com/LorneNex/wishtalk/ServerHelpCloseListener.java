/*
 * Dialog button handler that cancels its dialog and does nothing else, whichever button was
 * pressed.
 */
package com.LorneNex.wishtalk;

import android.content.DialogInterface;

final class ServerHelpCloseListener
  implements DialogInterface.OnClickListener
{
  final Settings settings;
  
  ServerHelpCloseListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.cancel();
  }
}

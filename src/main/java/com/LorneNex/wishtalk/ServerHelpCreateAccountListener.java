/*
 * Create-account button that logs the click and calls Settings.onNewUserClicked, the same path the
 * new-user button takes.
 */
package com.LorneNex.wishtalk;

import android.view.View;

final class ServerHelpCreateAccountListener
  implements View.OnClickListener
{
  final Settings settings;
  
  ServerHelpCreateAccountListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    CommonGui.getInstance().log(5, "EVENT, settings ServerAddressHelp createaccount");
    this.settings.onNewUserClicked();
  }
}

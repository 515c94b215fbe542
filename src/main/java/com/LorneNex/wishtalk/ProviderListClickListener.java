/*
 * Logs the help click, then opens a provider-list web page at a fixed address through
 * CommonGui.openWebUrl, with Settings.instance as the context.
 */
package com.LorneNex.wishtalk;

import android.view.View;

final class ProviderListClickListener
  implements View.OnClickListener
{
  final Settings settings;
  
  ProviderListClickListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    CommonGui.getInstance().log(5, "EVENT, settings ServerAddressHelp voipprovider");
    CommonGui.getInstance();
    CommonGui.openWebUrl(Settings.instance, "http://www.provider-list.example/ServiceProviders.aspx");
  }
}

package com.LorneNex.wishtalk;

import android.view.View;

final class Settings$71
  implements View.OnClickListener
{
  final Settings settings;
  
  Settings$71(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    CommonGui.getInstance().log(5, "EVENT, settings ServerAddressHelp voipprovider");
    CommonGui.getInstance();
    // Opens a fixed external provider list page through CommonGui.openWebUrl.
    CommonGui.openWebUrl(Settings.instance, "http://www.provider-list.example/ServiceProviders.aspx");
  }
}

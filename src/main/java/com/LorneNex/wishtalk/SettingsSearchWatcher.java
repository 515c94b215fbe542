package com.LorneNex.wishtalk;

import android.text.Editable;
import android.text.TextWatcher;

final class SettingsSearchWatcher
  implements TextWatcher
{
  final Settings settings;
  
  SettingsSearchWatcher(Settings paramSettings)
  {
    this.settings = paramSettings;
  }
  
  @Override
  public final void afterTextChanged(Editable paramEditable) {}
  
  @Override
  public final void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}
  
  @Override
  public final void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
    try
    {
      String str2 = paramCharSequence.toString().trim();
      // Skips only an empty text where nothing was deleted. Removing the last character still
      // refreshes with "", so clearing the box resets the list.
      if ((str2.length() <= 0) && (paramInt2 == 0)) {
        return;
      }
      String str1 = str2;
      if (str2 == null) {
        str1 = "";
      }
      this.settings.refreshList(0, str1.trim());
      return;
    }
    catch (Throwable e)
    {
      CommonGui.getInstance().logError(3, "settings serach TextChangedListener", e);
    }
  }
}

/*
 * Filters the Settings list as the search text changes, calling refreshList(0, trimmed text) on
 * each change. The other two TextWatcher callbacks do nothing.
 */
package com.LorneNex.wishtalk;

import android.text.Editable;
import android.text.TextWatcher;

final class SettingsSearchWatcher
  implements TextWatcher
{
  final Settings settings;
  
  SettingsSearchWatcher(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void afterTextChanged(Editable s) {}
  
  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count)
  {
    try
    {
      String text = s.toString().trim();
      // The refresh is skipped only when the text is blank and nothing was removed, such as a
      // space typed into an empty box. Deleting the last character still refreshes, with an empty
      // filter.
      if ((text.length() <= 0) && (before == 0)) {
        return;
      }
      String filter = text;
      if (text == null) {
        filter = "";
      }
      this.settings.refreshList(0, filter.trim());
      return;
    }
    catch (Throwable e)
    {
      CommonGui.getInstance().logError(3, "settings serach TextChangedListener", e);
    }
  }
}

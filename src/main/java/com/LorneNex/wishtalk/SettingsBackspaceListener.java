/*
 * Trims the name field, removes its last character and puts the cursor at the end; for example,
 * "ab c " becomes "ab ". A blank field is left unchanged.
 */
package com.LorneNex.wishtalk;

import android.view.View;

final class SettingsBackspaceListener
  implements View.OnClickListener
{
  final Settings settings;
  
  SettingsBackspaceListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    CommonGui.getInstance().log(5, "EVENT, settings onCreate backspace onclick");
    String text = this.settings.nameField.getText().toString().trim();
    if (text.length() > 0)
    {
      String shortened = text.substring(0, text.length() - 1);
      this.settings.nameField.setText(shortened);
      this.settings.nameField.setSelection(shortened.length());
    }
  }
}

/*
 * Starts BarcodeCaptureActivity with autofocus on and flash off, and expects a result under the
 * request code Settings.ZAPPER_BARCODE. That result comes back through the Settings activity's
 * result callback.
 */
package com.LorneNex.wishtalk;

import android.content.Intent;
import android.view.View;

import com.LorneNex.wishtalk.barcode.BarcodeCaptureActivity;

final class QrLoginClickListener
  implements View.OnClickListener
{
  final Settings settings;
  
  QrLoginClickListener(Settings settings)
  {
    this.settings = settings;
  }
  
  @Override
  public final void onClick(View view)
  {
    CommonGui.getInstance().log(5, "EVENT, settings StartSetting btnQRlogin onclick");
	  Intent intent = new Intent(this.settings, BarcodeCaptureActivity.class);
	  intent.putExtra("AutoFocus", true);
	  intent.putExtra("UseFlash", false);

	  settings.startActivityForResult(intent, Settings.ZAPPER_BARCODE);
  }
}

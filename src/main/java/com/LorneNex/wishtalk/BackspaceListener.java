/*
 * Handles the dialpad backspace tap. It optionally vibrates, then drops the last character of the
 * trimmed number field; failures are logged, not rethrown.
 */
package com.LorneNex.wishtalk;

import android.view.View;

final class BackspaceListener implements View.OnClickListener {
   final PhoneFragment fragment;

   BackspaceListener(PhoneFragment fragment) {
      this.fragment = fragment;
   }

   public final void onClick(View view) {
      CommonGui.getInstance().log(5, "EVENT, phone StartDialpadPage backspace onclick");

      try {
         String feedback = CommonGui.getInstance().getParameter("keypadfeedback");
         // Vibrates for 20 ms only when keypadfeedback is "1" or "3"; a missing setting means no
         // vibration.
         if(feedback != null && (feedback.equals("1") || feedback.equals("3"))) {
            this.fragment.vibrator.vibrate(20L);
         }

         String current;
         // Trimming first means "123 " becomes "12", and an empty field is left untouched.
         if((current = this.fragment.numberInput.getText().toString().trim()) != null && current.length() > 0) {
            String shortened = current.substring(0, current.length() - 1);
            this.fragment.numberInput.setText("");
            this.fragment.numberInput.append(shortened);
            return;
         }
      } catch (Throwable e) {
         CommonGui.getInstance().logError(2, "btn_backspaceferwstrt", e);
      }

   }
}

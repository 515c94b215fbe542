/*
 * Handles touches on the 5 key: on release it sends "5", and with button feedback on it swaps the
 * key image on press and release.
 */
package com.LorneNex.wishtalk;

import android.view.MotionEvent;
import android.view.View;

final class Button5TouchListener implements View.OnTouchListener {
   final PhoneFragment fragment;

   Button5TouchListener(PhoneFragment fragment) {
      this.fragment = fragment;
   }

   public final boolean onTouch(View view, MotionEvent event) {
      if(event.getAction() == 1) {
         // Action 1 is ACTION_UP and 0 is ACTION_DOWN; a set ignore flag swallows one release and
         // is cleared here.
         if(this.fragment.ignoreNextRelease5) {
            this.fragment.ignoreNextRelease5 = false;
         } else {
            this.fragment.sendDigit("5");
         }
      }

      if(this.fragment.buttonFeedbackEnabled) {
         if(event.getAction() == 0) {
            this.fragment.button5Image.setImageResource(R.drawable.btn_5_txt_selected);
         }

         if(event.getAction() == 1) {
            this.fragment.button5Image.setImageResource(R.drawable.btn_5_txt);
         }
      }

      // False leaves the event unconsumed for the view's own handling.
      return false;
   }
}

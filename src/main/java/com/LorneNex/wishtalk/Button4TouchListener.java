/*
 * Handles touches on the 4 key: on release it sends "4", and with button feedback on it swaps the
 * key image on press and release.
 */
package com.LorneNex.wishtalk;

import android.view.MotionEvent;
import android.view.View;

final class Button4TouchListener implements View.OnTouchListener {
   final PhoneFragment fragment;

   Button4TouchListener(PhoneFragment fragment) {
      this.fragment = fragment;
   }

   public final boolean onTouch(View view, MotionEvent event) {
      if(event.getAction() == 1) {
         // Action 1 is ACTION_UP and 0 is ACTION_DOWN; a set ignore flag swallows one release and
         // is cleared here.
         if(this.fragment.ignoreNextRelease4) {
            this.fragment.ignoreNextRelease4 = false;
         } else {
            this.fragment.sendDigit("4");
         }
      }

      if(this.fragment.buttonFeedbackEnabled) {
         if(event.getAction() == 0) {
            this.fragment.button4Image.setImageResource(R.drawable.btn_4_txt_selected);
         }

         if(event.getAction() == 1) {
            this.fragment.button4Image.setImageResource(R.drawable.btn_4_txt);
         }
      }

      // False leaves the event unconsumed for the view's own handling.
      return false;
   }
}

/*
 * Handles touches on the 3 key: on release it sends "3", and with button feedback on it swaps the
 * key image on press and release.
 */
package com.LorneNex.wishtalk;

import android.view.MotionEvent;
import android.view.View;

final class Button3TouchListener implements View.OnTouchListener {
   final PhoneFragment fragment;

   Button3TouchListener(PhoneFragment fragment) {
      this.fragment = fragment;
   }

   public final boolean onTouch(View view, MotionEvent event) {
      if(event.getAction() == 1) {
         // Action 1 is ACTION_UP and 0 is ACTION_DOWN; a set ignore flag swallows one release and
         // is cleared here.
         if(this.fragment.ignoreNextRelease3) {
            this.fragment.ignoreNextRelease3 = false;
         } else {
            this.fragment.sendDigit("3");
         }
      }

      if(this.fragment.buttonFeedbackEnabled) {
         if(event.getAction() == 0) {
            this.fragment.button3Image.setImageResource(R.drawable.btn_3_txt_selected);
         }

         if(event.getAction() == 1) {
            this.fragment.button3Image.setImageResource(R.drawable.btn_3_txt);
         }
      }

      // False leaves the event unconsumed for the view's own handling.
      return false;
   }
}

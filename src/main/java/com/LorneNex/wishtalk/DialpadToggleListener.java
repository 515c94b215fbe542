/*
 * Toggles the dialpad between shown and hidden, switching its four keypad views against the toggle
 * view, and saves the choice as dialpad_last_state "1" for shown or "0" for hidden.
 */
package com.LorneNex.wishtalk;

import android.view.View;

final class DialpadToggleListener implements View.OnClickListener {
   final PhoneFragment fragment;

   DialpadToggleListener(PhoneFragment fragment) {
      this.fragment = fragment;
   }

   public final void onClick(View view) {
      PhoneFragment phoneFragment = this.fragment;
      // 0 is View.VISIBLE and 8 is View.GONE; keypadPanel alone decides which way to toggle.
      if(phoneFragment.keypadPanel.getVisibility() == 0) {
         phoneFragment.keypadPanel.setVisibility(8);
         phoneFragment.keypadButtons.setVisibility(8);
         phoneFragment.keypadFooter.setVisibility(8);
         phoneFragment.keypadLabel.setVisibility(8);
         phoneFragment.keypadToggleView.setVisibility(0);
         // Recent calls appear only when the service isn't busy and the list is non-null and
         // non-empty; otherwise the empty placeholder shows.
         if(!PhoneService.busy && PhoneService.recentsList != null && PhoneService.recentsList.size() > 0) {
            phoneFragment.showRecentCalls();
         } else {
            phoneFragment.showEmptyRecents();
         }

         CommonGui.getInstance().saveParameter("dialpad_last_state", "0");
      } else {
         phoneFragment.keypadToggleView.setVisibility(8);
         phoneFragment.keypadPanel.setVisibility(0);
         phoneFragment.keypadButtons.setVisibility(0);
         phoneFragment.keypadFooter.setVisibility(0);
         phoneFragment.keypadLabel.setVisibility(0);
         CommonGui.getInstance().saveParameter("dialpad_last_state", "1");
      }

   }
}

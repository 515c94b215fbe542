/*
 * Routes the chat button: when PhoneCore.uiMode is 50 it opens SMS chat, otherwise it logs the tap
 * and opens the regular chat.
 */
package com.LorneNex.wishtalk;

import android.view.View;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

final class ChatButtonListener implements View.OnClickListener {
   final PhoneFragment fragment;

   ChatButtonListener(PhoneFragment fragment) {
      this.fragment = fragment;
   }

   public final void onClick(View view) {
      PhoneFragment phoneFragment = this.fragment;
      if(PhoneCore.uiMode == 50) {
         phoneFragment.startSmsChat();
      } else {
         CommonGui.getInstance().log(5, "EVENT, phone StartDialpadPage chat onclick");
         phoneFragment.startChat();
      }
   }
}

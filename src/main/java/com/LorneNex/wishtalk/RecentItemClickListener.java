/*
 * Dials the number of a tapped recent-calls row, preferring the number field over the name field.
 * When edit-before-call is enabled, it also toggles TabAct.pendingAction on repeated taps.
 */
package com.LorneNex.wishtalk;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

final class RecentItemClickListener implements AdapterView.OnItemClickListener {
   final PhoneFragment fragment;

   RecentItemClickListener(PhoneFragment fragment) {
      this.fragment = fragment;
   }

   public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
      PhoneFragment phoneFragment = this.fragment;

      try {
         CommonGui.getInstance().log(5, "EVENT, phone RecentOnListItemClick");
         TextView nameView = (TextView)itemView.findViewById(R.id.name);
         TextView numberView = (TextView)itemView.findViewById(R.id.number);
         String number = "";
         String numberText = "";
         // number starts as the name text, so a row with a blank number field dials by name.
         if(nameView != null) {
            number = nameView.getText().toString();
         }

         if(numberView != null) {
            numberText = numberView.getText().toString();
         }

         // A whitespace-only name collapses to empty, e.g. name "  " with no number logs an error
         // instead of dialing.
         if(numberText != null && numberText.trim().length() > 0) {
            number = numberText;
         } else if(number == null || number.trim().length() <= 0) {
            number = "";
         }

         if(number != null && number.length() > 0) {
            // E.g. taps on "555" at 0 ms and 4000 ms clear the pending action, and a third tap
            // sets it again because lastRecentNumber is now empty.
            if(SettingsCache.editBeforeCall > 0) {
               // a second tap on the same number within 6 seconds clears the pending number
               if(PhoneCore.now() - phoneFragment.lastRecentClickTime < 6000L && phoneFragment.lastRecentNumber.equals(number)) {
                  phoneFragment.lastRecentNumber = "";
                  TabAct.pendingAction = "";
               } else {
                  TabAct.pendingAction = number;
                  phoneFragment.lastRecentNumber = number;
               }
            }

            phoneFragment.dial(number, false);
         } else {
            CommonGui.getInstance().log(2, "ERROR,phone RecentOnListItemClick number NOT FOUND");
         }

         // Stamped on every click, even failed ones, so the window counts from the latest tap.
         phoneFragment.lastRecentClickTime = PhoneCore.now();
      } catch (Throwable e) {
         CommonGui.getInstance().logError(2, "phone RecentOnListItemClick", e);
      }

   }
}

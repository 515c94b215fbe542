/*
 * Offers one direct-share target per entry of ContactsFragment.contactEntries, each opening TabAct
 * with a "call" action and the contact's id.
 */
package com.LorneNex.wishtalk;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import java.util.ArrayList;
import java.util.List;

public class DirectShareService extends ChooserTargetService {

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
        List<ChooserTarget> results = new ArrayList<>();
        for (int  i =0; i<ContactsFragment.contactEntries.size(); i++) {
            // Entries read "name[ID_]id": for "Ann[ID_]42" the title is "Ann", and skipping the
            // five marker characters gives the id "42".
            String  title = ContactsFragment.contactEntries.get(i).substring(0,  ContactsFragment.contactEntries.get(i).indexOf("[ID_]"));
            Icon icon = Icon.createWithResource( MyApplication.getContext(), R.drawable.icon);
            ComponentName componentName = new ComponentName(this, TabAct.class);
            Bundle extras = new Bundle();
            extras.putString( "target_chooser_action", "call" );
            extras.putString( "target_chooser_contact_id", ContactsFragment.contactEntries.get(i).substring( ContactsFragment.contactEntries.get(i).indexOf("[ID_]")+5 ));

            // Every target has the app icon and the same score of 0.5, so none ranks above
            // another.
            results.add(new ChooserTarget(title, icon, 0.5f, componentName, extras));
        }
        return results;
    }
}

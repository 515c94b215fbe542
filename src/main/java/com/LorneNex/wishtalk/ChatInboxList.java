/*
 * Shows the inbox of chat and SMS conversations, one row per conversation file kept in the app's
 * private files directory for the current account. onResume builds an adapter over the shared
 * items list and starts PopulateTask, which scans the files off the UI thread, turns each file
 * name into a peer number, display name and unread label, and then attaches the adapter; onPause
 * empties the list again. The static entryFiles and entryTypes lists run parallel to the rows, so
 * a row's position picks its file and type when it is clicked or when history is cleared. Tapping
 * a row, or the new-message button, opens the Chat screen.
 */
package com.LorneNex.wishtalk;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.AppUtil;
import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatInboxList extends ListActivity {
    /**
     * File names of the conversations found by the latest populateList, in row order; read by item
     * clicks and by the clear-history dialog through the row position.
     */
    public static List<String> entryFiles;
    /**
     * "sms" or "chat" for each entry of entryFiles, read with the same index.
     */
    public static List<String> entryTypes;
    /**
     * Set in onCreate and cleared in onDestroy; SpecialAdapter, a static class, uses it as the
     * context for row selectors.
     */
    public static ChatInboxList instance;
    final int offset;
    TextView emptyView;
    Button newMessageButton;
    /**
     * Row data bound by SpecialAdapter; each map holds the keys name, peer_number, new_msg_count
     * and msg_type. populateList only appends to it, so it has to be emptied before each refresh,
     * which onPause and the clear-history dialog do.
     */
    final ArrayList<HashMap<String, Object>> items;
    /**
     * Chat mode passed to Chat as the "action" extra; startNewMessage or startChatWithAction sets
     * it before startChat reads it.
     */
    private String action;
    SpecialAdapter adapter;

    public ChatInboxList() {
        this.emptyView = null;
        this.newMessageButton = null;
        this.adapter = null;
        this.action = "";
        this.items = new ArrayList<HashMap<String, Object>>();
        this.offset = 0;
    }

    /**
     * Opens Chat for a peer in the current action mode, passing the peer number as the display
     * name too. With dontAddToStack true this activity finishes, so Back from Chat does not return
     * to the inbox.
     */
    private void startChat(String tofrom, String message, boolean dontAddToStack) {
        try {
            CommonGui.getInstance().log(4, "EVENT, smsinboxlist StartChatActivity");
            Intent intent = new Intent(this, Chat.class);
            intent.putExtra("action", this.action);
            intent.putExtra("tofrom", tofrom);
            intent.putExtra("tofromname", tofrom);
            intent.putExtra("message", message);
            this.startActivity(intent);
            if (dontAddToStack) {
                this.finish();
            }
        }catch (Throwable t) {
            CommonGui.getInstance().logError(2, "smsinboxlist StartChatActivity", t);
        }
    }
    /**
     * Runs on the PopulateTask thread, and on the UI thread after history is cleared. Returns "ok"
     * when at least one conversation file belongs to the account, and "no" when none do, when the
     * directory cannot be listed or when an error is thrown; in PopulateTask that "no" sends the
     * user straight to a new message.
     */
    final String populateList() {
        try {
            CommonGui.getInstance().putToDebugLog("EVENT, smsinboxlist populateList START", 5);
            String[] list = this.getFilesDir().list();
            if (list != null) {
                // Both lists are recreated on every scan, so entries from an earlier scan are
                // dropped, unlike items, which keeps growing until cleared.
                ChatInboxList.entryFiles = new ArrayList<String>();
                ChatInboxList.entryTypes = new ArrayList<String>();
                for (int i = 0; i < list.length; ++i) {
                    // A file qualifies when its name holds one of the two prefixes and the account
                    // name somewhere after index 0; a name that begins with the account name is
                    // skipped.
                    if (list[i] != null && list[i].length() > 0 && ((list[i].indexOf("chata___") >= 0 || list[i].indexOf("smsa___") >= 0) && list[i].indexOf(PhoneService.accountName2) > 0)) {
                        ChatInboxList.entryFiles.add(list[i]);
                    }
                }
                if (ChatInboxList.entryFiles == null) {
                    return "no";
                }
                final int size = ChatInboxList.entryFiles.size();
                if (size > 0) {
                    if (ChatInboxList.entryFiles == null) {
                        return "no";
                    }
                    final String[] array = new String[size];
                    // Peer extraction for account "100": "smsa___100___300.txt" loses ".txt" and
                    // the prefix to give "100___300", and removing "100___" leaves "300"; the
                    // second replace covers names with the account last. The type is added here,
                    // in file order, which lets entryTypes be read by the same index as
                    // entryFiles.
                    for (int j = 0; j < size; ++j) {
                        array[j] = ChatInboxList.entryFiles.get(j).replace(".txt", "");
                        if (array[j].indexOf("smsa___") >= 0) {
                            array[j] = array[j].replace("smsa___", "");
                            ChatInboxList.entryTypes.add("sms");
                        }
                        if (array[j].indexOf("chata___") >= 0) {
                            array[j] = array[j].replace("chata___", "");
                            ChatInboxList.entryTypes.add("chat");
                        }
                        array[j] = array[j].replace(PhoneService.accountName2 + "___", "");
                        array[j] = array[j].replace("___" + PhoneService.accountName2, "");
                    }
                    // The name cache is loaded only when first needed.
                    if (CommonGui.settingsCache == null) {
                        CommonGui.getInstance().loadChatNameCache();
                    }
                    boolean cacheChanged = false;
                    // Display-name resolution per peer. A cached value such as "Ann_*_42" is cut
                    // to "Ann", while SpecialAdapter reads the "42" after the marker as the
                    // contact id. An uncached number is looked up in the contacts and, when found,
                    // cached as "Name - "; the cache is saved once after the loop.
                    for (int k = 0; k < size; ++k) {
                        String str = CommonGui.settingsCache.get(array[k]);
                        if (str == null || str.length() <= 0) {
                            final String contactName = Call.getContactNameFromNumber(array[k], true);
                            if (contactName == null || contactName.length() <= 0) {
                                str = "";
                            } else {
                                str = contactName + " - ";
                                if (array[k] != null && array[k].length() > 0 && str != null && str.length() > 0) {
                                    CommonGui.settingsCache.put(array[k], str);
                                    cacheChanged = true;
                                }
                            }
                        } else if (str.indexOf("_*_") > 0) {
                            str = str.substring(0, str.indexOf("_*_"));
                        }
                        // A name that contains the number itself is dropped, since the number is
                        // shown in its own column.
                        if (str != null && str.indexOf(array[k]) >= 0) {
                            str = "";
                        }
                        // Ensures the separator, so "Ann" becomes "Ann - "; because the test is
                        // indexOf <= 0, text that begins with " - " also gets one appended.
                        if (str != null && str.length() > 0 && str.indexOf(" - ") <= 0) {
                            str += " - ";
                        }
                        if (str == null) {
                            str = "";
                        }
                        final HashMap<String, Object> map = new HashMap<String, Object>();
                        // The unread label reads the counter for the entry's own type: three
                        // unread SMS give "(3 " plus the new_msg string plus ")", while a missing
                        // or zero counter gives an empty label.
                        if (ChatInboxList.entryTypes.get(k).equals("sms")) {
                            String string = "";
                            if (PhoneService.unreadSmsCounts.get(array[k]) != null && PhoneService.unreadSmsCounts.get(array[k]) > 0) {
                                string = "(" + Integer.toString(PhoneService.unreadSmsCounts.get(array[k])) + " " + this.getResources().getString(R.string.new_msg) + ")";
                            }
                            map.put("name", str);
                            map.put("peer_number", array[k]);
                            map.put("new_msg_count", String.valueOf(string));
                            map.put("msg_type", this.getResources().getString(R.string.msg_type_sms));
                        }
                        else {
                            String string2 = "";
                            if (PhoneService.unreadChatCounts.get(array[k]) != null && PhoneService.unreadChatCounts.get(array[k]) > 0) {
                                string2 = "(" + Integer.toString(PhoneService.unreadChatCounts.get(array[k])) + " " + this.getResources().getString(R.string.new_msg) + ")";
                            }
                            map.put("name", str);
                            map.put("peer_number", array[k]);
                            map.put("new_msg_count", String.valueOf(string2));
                            map.put("msg_type", this.getResources().getString(R.string.msg_type_chat));
                        }
                        this.items.add(map);
                    }
                    // The cache is written back only when a contact lookup added a name during
                    // this scan.
                    if (cacheChanged) {
                        CommonGui.getInstance().saveChatNameCache();
                    }
                    return "ok";
                }
            }
            CommonGui.getInstance().putToDebugLog("EVENT, smsinboxlist populateList FINISHED", 5);
        }catch (Throwable t) {
            CommonGui.getInstance().logError(2, "smsinboxlist populateList", t);
        }
        return "no";
    }

    /**
     * Lets the caller choose the chat mode directly instead of deriving it from the messaging
     * setting.
     */
    public final void startChatWithAction(String action, String tofrom, String message, boolean dontAddToStack) {
        try {
            this.action = action;
            this.startChat(tofrom, message, dontAddToStack);
        }catch (Throwable t) {
            CommonGui.getInstance().logError(2, "smsinboxlist StartChat", t);
        }
    }

    /**
     * With textMessaging at -1 the user is asked to choose between chat and SMS. Otherwise 3, 4
     * and 5 select apisms, nativesms and voipsms, and any other value selects voipchat, before an
     * empty Chat is opened.
     */
    public final void startNewMessage(boolean dontAddToStack) {
        try {
            if (SettingsCache.textMessaging == -1) {
                CommonGui.getInstance().chooseChatOrSms(this, "inbox", "", "", dontAddToStack);
                return;
            }
            this.action = ((SettingsCache.textMessaging == 3) ? "apisms" : ((SettingsCache.textMessaging == 4) ? "nativesms" : ((SettingsCache.textMessaging == 5) ? "voipsms" : "voipchat")));
            this.startChat("", "", dontAddToStack);
        }catch (Throwable t) {
            CommonGui.getInstance().logError(2, "phone StartChat", t);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        }catch (Throwable t) {
            CommonGui.getInstance().logError(2, "smsinboxlist onConfigurationChanged", t);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            CommonGui.getInstance();
            CommonGui.setWindowFeatures(this);
            CommonGui.getInstance().setCurrentTheme(this, "");
            this.setContentView(R.layout.chat_inbox_list);
            CommonGui.setActivityScreenOrientation(this);
            CommonGui.getInstance().getVideoPriority(this);
            this.emptyView = (TextView) this.findViewById(R.id.sms_list_empty);
            // Published here so SpecialAdapter can reach the activity for its row selectors.
            ChatInboxList.instance = this;
            this.newMessageButton = (Button) this.findViewById(R.id.new_message);
            CommonGui.getInstance().setButtonSelector(this, this.newMessageButton);
            this.newMessageButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    CommonGui.getInstance().log(5, "EVENT, smsinboxlist onCreate newmessage onclick");
                    // false keeps the inbox on the back stack beneath the new chat.
                    ChatInboxList.this.startNewMessage(false);
                }
            });
        }catch (Throwable t) {
            CommonGui.getInstance().logError(2, "smsinboxlist onCreate", t);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // The only menu item, id 0, which onMenuItemSelected treats as clear history.
            menu.add(0, 0, 0, R.string.menu_chat_clear_history).setIcon(null);
        }catch (Throwable t) {
            CommonGui.getInstance().logError(3, "smsinboxlist onCreateOptionsMenu", t);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Clearing the static reference stops SpecialAdapter and other code from holding the
            // destroyed activity.
            ChatInboxList.instance = null;
            PhoneService.chatInboxListVisible = false;
            CommonGui.getInstance().putToDebugLog("EVENT, smsinboxlist destroyed", 5);
        }catch (Throwable t) {
            CommonGui.getInstance().logError(2, "smsinboxlist onDestroy", t);
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        try {
            super.onListItemClick(listView, view, position, id);
            CommonGui.getInstance().log(4, "EVENT, smsinboxlist onListItemClick");
            // position indexes entryFiles directly. The peer is the file name without the prefix
            // and the username, in either order, so "chata___200___100.txt" gives "200".
            String str = ChatInboxList.entryFiles.get(position).replace(".txt", "").replace("smsa___", "").replace("chata___", "");
            final String substring = str.replace(PhoneService.accountName2 + "___", "").replace("___" + PhoneService.accountName2, "");
            // Opening a conversation removes its unread counter for the matching type, so its
            // label is gone on the next refresh.
            if (ChatInboxList.entryTypes.get(position).equals("sms") && PhoneService.unreadSmsCounts.get(substring) != null) {
                PhoneService.unreadSmsCounts.remove(substring);
            }
            if (ChatInboxList.entryTypes.get(position).equals("chat") && PhoneService.unreadChatCounts.get(substring) != null) {
                PhoneService.unreadChatCounts.remove(substring);
            }
            final Intent intent = new Intent(this, Chat.class);
            // Here the action is the raw entry type, "sms" or "chat", not one of the mode strings
            // set by startNewMessage.
            intent.putExtra("action", ChatInboxList.entryTypes.get(position));
            intent.putExtra("tofrom", substring);
            intent.putExtra("tofromname", substring);
            intent.putExtra("message", "");
            this.startActivity(intent);
        }catch (Throwable t) {
            CommonGui.getInstance().logError(3, "smsinboxlist onListItemClick", t);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
        try {
            // Only item 0 is handled here; every other item goes to the default handling.
            if (menuItem.getItemId() != 0) {
                return super.onMenuItemSelected(featureId, menuItem);
            }
            try {
                // With nothing to clear, a long toast (duration 1, Toast.LENGTH_LONG) is shown
                // centred vertically (gravity 16, Gravity.CENTER_VERTICAL) instead of the dialog.
                if (ChatInboxList.entryFiles == null || ChatInboxList.entryFiles.size() <= 0) {
                    final String message = this.getResources().getString(R.string.err_msg_24);
                    try {
                        final Toast toast = Toast.makeText(this, message, 1);
                        toast.setGravity(16, 0, 0);
                        toast.show();
                    }catch (Throwable t) {
                        CommonGui.getInstance().logError(2, "smsinboxlist ShowToast", t);
                    }
                } else {
                    final String string = this.getResources().getString(R.string.menu_chat_clear_history);
                    final String string2 = this.getResources().getString(R.string.delete_all_chat_alert);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(string2);
                    // Back cannot dismiss the dialog; only its two buttons close it.
                    builder.setCancelable(false);
                    builder.setPositiveButton(this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            CommonGui.getInstance().log(5, "EVENT, smsinboxlist ClearAllHistory ok onclick");
                            // Deletes every file found by the last scan, then empties and rebuilds
                            // the list on the UI thread. With no files left populateList returns
                            // "no", but the result is not checked here, so the inbox stays open
                            // and empty rather than moving to a new message.
                            for (int i = 0; i < ChatInboxList.entryFiles.size(); ++i) {
                                CommonGui.deleteTextFile(ChatInboxList.entryFiles.get(i));
                            }
                            try {
                                ChatInboxList.this.items.clear();
                                ChatInboxList.this.setListAdapter(ChatInboxList.this.adapter);
                                ChatInboxList.this.populateList();
                                ChatInboxList.this.setListAdapter(ChatInboxList.this.adapter);
                                ChatInboxList.this.registerForContextMenu(ChatInboxList.this.getListView());
                                ChatInboxList.this.getListView().setTextFilterEnabled(true);
                            }catch (Throwable t) {
                                CommonGui.getInstance().logError(2, "smsinboxlist list refresh", t);
                            }
                        }
                    });
                    builder.setNegativeButton(this.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            dialogInterface.cancel();
                            CommonGui.getInstance().log(5, "EVENT, smsinboxlist ClearAllHistory cancel onclick");
                        }
                    });
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle(string);
                    alertDialog.setIcon(R.drawable.icon_warning);
                    alertDialog.show();
                }
            }catch (Throwable t) {
                CommonGui.getInstance().logError(3, "smsinboxlist ClearHistoryAlert", t);
            }
        }catch (Throwable t2) {
            CommonGui.getInstance().logError(3, "smsinboxlist onMenuItemSelected", t2);
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            PhoneService.chatInboxListVisible = true;
            CommonGui.getInstance().putToDebugLog("EVENT, smsinboxlist paused", 5);
            // Emptying items and re-setting the adapter blanks the list while paused, and keeps
            // the repopulation in onResume from adding every row a second time.
            this.items.clear();
            this.setListAdapter(this.adapter);
            CommonGui.getInstance().putToDebugLog("EVENT, smsinboxlist destroyed", 5);
        }catch (Throwable t) {
            CommonGui.getInstance().logError(2, "smsinboxlist destroy", t);
        }
    }

    @Override
    protected void onRestart() {
        try {
            super.onRestart();
            PhoneService.chatInboxListVisible = true;
            CommonGui.getInstance().putToDebugLog("EVENT, smsinboxlist restarted", 5);
        }catch (Throwable t) {
            CommonGui.getInstance().logError(2, "smsinboxlist onRestart", t);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            PhoneService.chatInboxListVisible = true;
            CommonGui.getInstance().putToDebugLog("EVENT, smsinboxlist resumed", 5);
            try {
                PhoneService.chatInboxListVisible = true;
                CommonGui.getInstance().putToDebugLog("EVENT, smsinboxlist created", 5);
                // A new adapter is built on each resume over the same items list; each key is
                // bound to the view id at the same position in the second array.
                this.adapter = new SpecialAdapter(this, this.items, new String[] { "name", "peer_number", "new_msg_count", "msg_type" }, new int[] { R.id.name, R.id.peer_number, R.id.new_msg_count, R.id.msg_type });
                // The scan runs in the background; the adapter is attached to the list only in
                // onPostExecute.
                new PopulateTask().execute("");
                CommonGui.getInstance().putToDebugLog("EVENT, smsinboxlist created FINISHED", 5);
            }catch (Throwable t) {
                CommonGui.getInstance().logError(2, "smsinboxlist CreateSmsInboxList", t);
            }
        }catch (Throwable t2) {
            CommonGui.getInstance().logError(2, "smsinboxlist resume", t2);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            PhoneService.chatInboxListVisible = true;
            CommonGui.getInstance().putToDebugLog("EVENT, smsinboxlist stopped", 5);
        }catch (Throwable t) {
            CommonGui.getInstance().logError(2, "smsinboxlist stop", t);
        }
    }

    @Override
    public void onTrimMemory(int trimLevel) {
        super.onTrimMemory(trimLevel);
        // Trim requests are passed on only while the service instance exists.
        if (PhoneService.instance != null) {
            PhoneService.instance.handleTrimMemory(trimLevel, "smsinboxlist");
        }
    }

    @Override
    public void onUserInteraction() {
        try {
            // Records the time of the latest touch or key press for the service.
            PhoneService.lastUserInteraction = PhoneCore.now();
        }catch (Throwable t) {
            CommonGui.getInstance().logError(3, "smsinboxlist onUserInteraction", t);
        }
    }

    /**
     * Adds a contact photo, or a default picture, to each row that SimpleAdapter builds from
     * chat_inbox_row and the row's map.
     */
    public static final class SpecialAdapter extends SimpleAdapter {
        public SpecialAdapter(final Context context, final List<HashMap<String, Object>> list, final String[] from, final int[] to) {
            super(context, list, R.layout.chat_inbox_row, from, to);
        }

        @Override
        public final View getView(final int position, final View view, final ViewGroup viewGroup) {
            try {
                final View view2 = super.getView(position, view, viewGroup);
                if (view2 != null) {
                    final LinearLayout linearLayout = (LinearLayout) view2.findViewById(R.id.chat_inbox_row_layout);
                    CommonGui.getInstance().setLinearLayoutSelector(ChatInboxList.instance, linearLayout, 3);
                }
                if (view2 == null) {
                    CommonGui.getInstance().log(2, "ERROR, chatinboxlist SpecialAdapter getView, view is NULL");
                    return null;
                }
                final ImageView imageView = (ImageView) view2.findViewById(R.id.chatinbox_ct_img);
                String s = "";
                // The contact is found from the peer number that SimpleAdapter has already bound
                // into the row.
                final TextView textView = (TextView) view2.findViewById(R.id.peer_number);
                if (textView != null) {
                    s = textView.getText().toString();
                    if (s == null) {
                        s = "";
                    }
                }
                String contactId = "";
                if (s.length() > 0) {
                    if (CommonGui.settingsCache != null) {
                        final String s2 = CommonGui.settingsCache.get(s);
                        // A cached value of the form "name_*_id" gives the id directly; otherwise
                        // the id is queried by number. When the cache is not loaded, or no id is
                        // found, the id becomes "-1", which leads to the default picture.
                        if (s2 == null || s2.length() <= 0 || s2.indexOf("_*_") <= 0) {
                            contactId = Call.getContactIdFromNumber(s);
                            if (contactId == null) {
                                contactId = "";
                            }
                        }
                        else {
                            contactId = s2.substring(s2.indexOf("_*_") + 3);
                        }
                    }
                    if (contactId == null || contactId.trim().length() <= 0) {
                        contactId = "-1";
                    }
                    contactId = contactId.trim();
                }
                boolean showDefault = false;
                // A photo is looked up only for a numeric, non-negative id.
                if (CommonGui.isNumber(contactId) && CommonGui.parseLongOrDefault(contactId, -1L) >= 0L) {
                    if (CommonGui.timestamps == null) {
                        CommonGui.timestamps = new HashMap<String, Long>();
                    }
                    if (CommonGui.timestamps.containsKey(contactId)) {
                        // contacts without a photo are remembered for 30 days
                        final long longValue = CommonGui.timestamps.get(contactId);
                        final long now = PhoneCore.now();
                        // 2592000000 ms is 30 × 86,400,000 ms. An entry older than that, or with a
                        // negative time, is removed so the next call for this contact queries the
                        // photo again, but this call still shows the default.
                        if (longValue < 0L || now - longValue > 2592000000L) {
                            CommonGui.timestamps.remove(contactId);
                            CommonGui.active = true;
                        }
                        showDefault = true;
                    }
                    else {
                        // No timestamp yet: query the photo, and when there is none, record the
                        // current time so later rows skip the query.
                        final Uri photoUri = CommonGui.getInstance().getContactPhotoUri(CommonGui.parseLongOrDefault(contactId, -1L));
                        if (photoUri != null) {
                            imageView.setImageURI(photoUri);
                        }
                        else {
                            CommonGui.timestamps.put(contactId, PhoneCore.now());
                            CommonGui.active = true;
                            showDefault = true;
                        }
                    }
                }
                else {
                    showDefault = true;
                }
                // The default picture's colour follows useBlackIcons for the TabAct screen;
                // setting it also replaces any photo left on a recycled row view.
                if (showDefault) {
                    if (CommonGui.getInstance().useBlackIcons(TabAct.instance)) {
                        imageView.setImageResource(R.drawable.default_contact_img_black);
                    }
                    else {
                        imageView.setImageResource(R.drawable.default_contact_img_white);
                    }
                }
                return view2;
            }
            catch (Throwable t) {
                CommonGui.getInstance().logError(2, "smsinboxlist SpecialAdapter getView", t);
                return null;
            }
        }
    }

    /**
     * Returns populateList's "ok" or "no" from doInBackground, or null when cancelled before the
     * scan starts.
     */
    final class PopulateTask extends AsyncTask {
        @Override
        protected final Object doInBackground(final Object[] params) {
            try {
                Thread.currentThread().setName("AsyncTask CreateSmsInboxList");
                Log.v("ASYNCTASK", "PopulateTask doInBackground");
                // AppUtil.init runs on this worker thread before the file scan.
                AppUtil.init();
                if (this.isCancelled()) {
                    return null;
                }
                return ChatInboxList.this.populateList();
            }catch (Throwable t) {
                CommonGui.getInstance().logError(2, "smsinboxlist PopulateTask doInBackground", t);
                // An error returns "ok", so a failed scan does not trigger the redirect to a new
                // message.
                return "ok";
            }
        }

        @Override
        protected final void onPostExecute(final Object result) {
            try {
                Log.v("ASYNCTASK", "PopulateTask onPostExecute");
                // "no" means no conversations: the empty text is cleared and a new message is
                // started with this inbox finished; the adapter is still attached below.
                if (result != null && result.equals("no")) {
                    ChatInboxList.this.emptyView.setText("");
                    ChatInboxList.this.startNewMessage(true);
                }
                ChatInboxList.this.setListAdapter(ChatInboxList.this.adapter);
                // Context menu and text filtering are set up again each time the list is filled.
                ChatInboxList.this.registerForContextMenu(ChatInboxList.this.getListView());
                ChatInboxList.this.getListView().setTextFilterEnabled(true);
                CommonGui.getInstance().log(5, "EVENT, smsinboxlist PopulateTask list populated");
            }catch (Throwable t) {
                CommonGui.getInstance().logError(2, "smsinboxlist PopulateTask onPostExecute", t);
            }
        }

        @Override
        protected final void onPreExecute() {
        }
    }
}

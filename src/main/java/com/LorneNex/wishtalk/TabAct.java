package com.LorneNex.wishtalk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a status line and the tabs "phone" (PhoneFragment), "contacts"
 * (ContactsFragment), "callog" (CallLogFragment), "speeddial" (the SpeedDial activity, hosted as a
 * child activity so that it can hand its menu to getParent()) and "about" (AboutTab). TabChangeListener
 * follows the tab switches. Opened with the extra "tab" and the notification, shortcut and
 * direct-share extras; opened with "tab"="contacts" while PhoneService.contactPickMode is set, a tapped
 * contact (contactPicked) goes back to Call or Chat.
 */
public class TabAct extends MyBaseFragmentActivity {
    public static TabAct instance = null;
    /** A number to put into the dial pad for editing instead of calling it (edit before call). */
    public static String pendingAction = "";
    public static String currentStatus = "";
    public static String currentStatusType = "";
    /** The "register" value to restore once the dial pad runs again (PhoneFragment.ReConnectTask). */
    public static String savedRegister = "";

    static final int REQUEST_PERMISSIONS = 14;
    static final int REQUEST_CAMERA = 29346;
    // the offer to save a new number closes itself after this time
    static final long OFFER_TIMEOUT = 30000L;
    // "remind me later" in the rate dialog puts it off this long (from lastratedate)
    static final long RATE_REMIND_TIME = 3 * 24 * 3600 * 1000L;

    static final int MENU_SETTINGS = 1, MENU_MESSAGES = 2, MENU_VIDEOCALL = 3, MENU_FILTER = 4, MENU_CLEAR = 5,
            MENU_HELP = 6, MENU_SENDLOG = 7, MENU_EXIT = 8, MENU_VIEWLOG = 9, MENU_CUSTOM = 100;

    Menu optionsMenu = null;
    String selectedTabName = "phone";
    TabHost tabHost;
    LocalActivityManager activityManager;
    TextView statusView;
    ImageView encryptionIcon;
    ImageView presenceIcon;
    final Handler handler = new Handler();
    boolean permissionsAsked = false;
    String videoNumber = "";
    String shortcutNumber = "";
    String shortcutAction = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            instance = this;
            CommonGui.getInstance().setCurrentTheme(this, "");
            CommonGui.getInstance().setActivityScreenOrientation(this);
            setContentView(R.layout.tabs);
            CommonGui.getInstance().startPhoneServiceIfNotRunning(this, "tabs");
            refreshSettingsCache();
            statusView = (TextView) findViewById(R.id.tab_status);
            encryptionIcon = (ImageView) findViewById(R.id.tab_encrypt_icon);
            presenceIcon = (ImageView) findViewById(R.id.tab_presence);

            activityManager = new LocalActivityManager(this, false);
            activityManager.dispatchCreate(savedInstanceState);
            tabHost = (TabHost) findViewById(android.R.id.tabhost);
            tabHost.setup(activityManager);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.tab_phone, new PhoneFragment(), "phone")
                        .add(R.id.tab_contacts, new ContactsFragment(), "contacts")
                        .add(R.id.tab_callog, new CallLogFragment(), "callog")
                        .add(R.id.tab_about, new AboutTab(), "about")
                        .commit();
            }
            tabHost.addTab(tabHost.newTabSpec("phone").setIndicator(getString(R.string.tab_phone)).setContent(R.id.tab_phone));
            tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator(getString(R.string.tab_contacts)).setContent(R.id.tab_contacts));
            tabHost.addTab(tabHost.newTabSpec("callog").setIndicator(getString(R.string.tab_callog)).setContent(R.id.tab_callog));
            tabHost.addTab(tabHost.newTabSpec("speeddial").setIndicator(getString(R.string.tab_speeddial)).setContent(new Intent(this, SpeedDial.class)));
            tabHost.addTab(tabHost.newTabSpec("about").setIndicator(getString(R.string.tab_about)).setContent(R.id.tab_about));
            tabHost.setOnTabChangedListener(new TabChangeListener(this));
            handleIntent(getIntent());
            // the provider's announcement ("messagepopup": a page address or HTML text) until it is accepted once
            if (SettingsCache.messagePopup.length() > 0 && CommonGui.getInstance().getIntParameter("startpage_disp_count", 0) < 1) {
                Intent page = new Intent(this, StartPage.class);
                page.putExtra(SettingsCache.messagePopup.indexOf('<') >= 0 ? "text" : "url", SettingsCache.messagePopup);
                page.putExtra("title", SettingsCache.appName);
                page.putExtra("type", "0");
                startActivity(page);
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "tabs onCreate", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /** The extras of the notifications, Settings, Call, Chat, ContactDetails, shortcuts and direct share. */
    final void handleIntent(Intent intent) {
        try {
            if (intent == null) return;
            String tab = intent.getStringExtra("tab");
            if (tab != null && tab.length() > 0) {
                tabHost.setCurrentTabByTag(tab.equals("callhistory") ? "callog" : tab);
            }
            String action = intent.getStringExtra("notification_action");
            if (action != null) {
                CommonGui.getInstance().log(4, "EVENT, tabs notification action: " + action);
                if (action.equals("accept_call")) PhoneService.acceptFromNotification = true;
                else if (action.equals("reject_call")) PhoneService.rejectFromNotification = true;
                else if (action.equals("unreg_and_exit")) {
                    if (PhoneService.instance != null && PhoneService.instance.sipStack != null) PhoneService.instance.sipStack.unregister();
                    CommonGui.getInstance().handleExit(this, "notification turn off", this);
                    return;
                }
            }
            // a push message opens the message list; a pushed call comes to the phone tab by itself
            if ("fcm_message".equals(intent.getStringExtra("app_started_by"))) {
                startActivity(new Intent(this, ChatInboxList.class));
            }
            // pinned shortcuts (ContactDetails) and direct share (DirectShareService) are carried
            // out by handleShortcutAction, which PhoneService calls while no call is up
            if ("android.intent.action.CREATE_SHORTCUT".equals(intent.getAction()) && intent.getStringExtra("shortcut_destination") != null) {
                shortcutNumber = intent.getStringExtra("shortcut_destination");
                shortcutAction = intent.getStringExtra("shortcut_action") == null ? "call" : intent.getStringExtra("shortcut_action");
                tabHost.setCurrentTabByTag("phone");
            }
            if ("call".equals(intent.getStringExtra("target_chooser_action"))) {
                String[][] phones = CommonGui.getContactPhones(intent.getStringExtra("target_chooser_contact_id"));
                if (phones.length > 0) {
                    shortcutNumber = phones[0][0];
                    shortcutAction = "call";
                    tabHost.setCurrentTabByTag("phone");
                }
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "tabs HandleIntent", e);
        }
    }

    public final void handleShortcutAction() {
        try {
            if (shortcutNumber == null || shortcutNumber.length() <= 0) return;
            String number = shortcutNumber;
            String action = shortcutAction;
            shortcutNumber = "";
            shortcutAction = "";
            CommonGui.getInstance().log(4, "EVENT, tabs HandleShortcutAction " + action + ": " + number);
            if (action.equals("chat")) {
                Intent intent = new Intent(this, Chat.class);
                intent.putExtra("action", CommonGui.getInstance().getChatAction(number));
                intent.putExtra("tofrom", number);
                intent.putExtra("tofromname", Call.getContactNameFromNumber(number, true));
                intent.putExtra("message", "");
                startActivity(intent);
            } else if (PhoneFragment.instance != null) {
                PhoneFragment.instance.dial(number, false);
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "tabs HandleShortcutAction", e);
        }
    }

    /**
     * A contact tapped in pick mode: Call (transfer 300, conference 200, forward 400, new call 500)
     * and Chat (send contact 28339, group chat 58645) get it as their result; Chat's plain pick
     * opens a new chat of that kind. Returns false when no pick is going on.
     */
    public final boolean contactPicked(String number, String name) {
        if (!PhoneService.contactPickMode) return false;
        String target = PhoneService.contactPickTarget == null ? "" : PhoneService.contactPickTarget;
        PhoneService.contactPickMode = false;
        PhoneService.contactPickTarget = "";
        CommonGui.getInstance().log(4, "EVENT, tabs contact picked for " + target + ": " + number);
        Intent data = new Intent();
        if (target.equals("transfer")) data.putExtra("transfer_number", number);
        else if (target.equals("conference")) data.putExtra("conference_number", number);
        else if (target.equals("forwardcall")) data.putExtra("forward_number", number);
        else if (target.equals("newcall")) data.putExtra("newcall_number", number);
        else if (target.equals("group_chatsms")) {
            data.putExtra("groupchat_number", number);
            data.putExtra("groupchat_name", name);
        } else if (target.equals("chatsms_sendcontact")) {
            data.putExtra("ct_number", number);
            data.putExtra("ct_name", name);
        } else {
            Intent chat = new Intent(this, Chat.class);
            chat.putExtra("action", target);
            chat.putExtra("tofrom", number);
            chat.putExtra("tofromname", name);
            chat.putExtra("message", "");
            startActivity(chat);
            return true;
        }
        setResult(RESULT_OK, data);
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            instance = this;
            PhoneService.tabActVisible = true;
            CommonGui.getInstance().setCurrentActivity(this, "tabs");
            activityManager.dispatchResume();
            displayStatus(currentStatus, currentStatusType);
            setSelectedPresence("", "resume");
            updateEncryptionIcon();
            // the last call's number that is no contact yet (CommonGui.storeCallerNumber), offered once the call is over
            if (PhoneService.saveOfferNumber.length() > 0 && !PhoneService.saveOfferDismissed && CommonGui.getInstance().getIntParameter("savetocontacts", 1) > 0
                    && (PhoneService.instance == null || !PhoneService.instance.hasActiveCalls())) {
                saveNewContact(PhoneService.saveOfferNumber, "", "", "");
            }
            // the permissions the calls and the contacts need, asked once a start
            List<String> missing = new ArrayList<String>();
            for (String permission : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
            }
            if (missing.size() > 0 && !permissionsAsked) {
                permissionsAsked = true;
                handler.postDelayed(new PermissionRequestRunnable(this, missing), 500);
            }
            // the rate dialog once PhoneService has counted enough successful calls (proxyUsed),
            // until the user rates or refuses (wasrated)
            if (PhoneService.proxyUsed && CommonGui.getInstance().getParameter("wasrated").equals("0")
                    && CommonGui.getCurrentTimeMillis() - CommonGui.parseLongOrDefault(CommonGui.getInstance().getParameter("lastratedate"), 0L) > RATE_REMIND_TIME
                    && !PhoneService.saveOfferShowing && (CommonGui.dialog == null || !CommonGui.dialog.isShowing())) {
                CommonGui.showRateDialog(this);
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "tabs onResume", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PhoneService.tabActVisible = false;
        activityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityManager.dispatchDestroy(isFinishing());
        if (instance == this) instance = null;
    }

    @Override
    public void onUserInteraction() {
        PhoneService.lastUserInteraction = PhoneCore.now();
    }

    /** Back leaves a contact pick unanswered; otherwise "backexit" decides: 2 unregisters first, 3 asks. */
    @Override
    public void onBackPressed() {
        try {
            if (PhoneService.contactPickMode) {
                PhoneService.contactPickMode = false;
                PhoneService.contactPickTarget = "";
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            int mode = CommonGui.getInstance().getIntParameter("backexit", 0);
            if (mode == 3) {
                CommonGui.getInstance().showExitAlert(this);
                return;
            }
            if (mode == 2 && PhoneService.instance != null && PhoneService.instance.sipStack != null) PhoneService.instance.sipStack.unregister();
            super.onBackPressed();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "tabs onBackPressed", e);
        }
    }

    public static void refreshSettingsCache() {
        SettingsCache.refreshSettings("tabs");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /** The menu is built here, so TabChangeListener can rebuild it for the new tab. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            menu.clear();
            menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings_title);
            menu.add(Menu.NONE, MENU_MESSAGES, Menu.NONE, R.string.menu_messages);
            if (CommonGui.canUseVideo()) menu.add(Menu.NONE, MENU_VIDEOCALL, Menu.NONE, R.string.menu_videocall);
            if (selectedTabName.equals("callog") && CallLogFragment.currentInstance != null) {
                menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, R.string.menu_filter_calllog);
                menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, R.string.menu_clear_calllog);
            }
            List<String[]> custom = CommonGui.getCustomMenus();
            for (int i = 0; i < custom.size(); i++) menu.add(Menu.NONE, MENU_CUSTOM + i, Menu.NONE, custom.get(i)[0]);
            menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help);
            if (CommonGui.getInstance().getParameter("log").equals("true")) menu.add(Menu.NONE, MENU_VIEWLOG, Menu.NONE, R.string.menu_view_log);
            menu.add(Menu.NONE, MENU_SENDLOG, Menu.NONE, R.string.menu_send_log);
            menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.menu_exit);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "tabs onPrepareOptionsMenu", e);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            CommonGui.getInstance().log(5, "EVENT, tabs menu " + id);
            if (id == MENU_SETTINGS) {
                Intent intent = new Intent(this, Settings.class);
                intent.putExtra("startedfrom", "frommenu");
                startActivity(intent);
            } else if (id == MENU_MESSAGES) {
                startActivity(new Intent(this, ChatInboxList.class));
            } else if (id == MENU_VIDEOCALL) {
                showVideoCallDialog();
            } else if (id == MENU_FILTER) {
                CharSequence[] items = {getString(R.string.filter_all), getString(R.string.log_missed_call), getString(R.string.log_incomming_call), getString(R.string.log_outgoing_call)};
                new AlertDialog.Builder(this).setTitle(R.string.menu_filter_calllog)
                        .setSingleChoiceItems(items, CommonGui.getInstance().getIntParameter("historyfilter", 0), new FilterPopupClickListener(CallLogFragment.currentInstance))
                        .show();
            } else if (id == MENU_CLEAR) {
                new AlertDialog.Builder(this).setMessage(R.string.clear_calllog_alert)
                        .setPositiveButton(R.string.btn_ok, new ClearCallLogOkListener(CallLogFragment.currentInstance))
                        .setNegativeButton(R.string.btn_cancel, new ClearCallLogCancelListener(CallLogFragment.currentInstance))
                        .show();
            } else if (id == MENU_HELP) {
                showHelp();
            } else if (id == MENU_VIEWLOG) {
                startActivity(new Intent(this, LogViewer.class));
            } else if (id == MENU_SENDLOG) {
                CommonGui.getInstance().showSendLogDialog(this);
            } else if (id == MENU_EXIT) {
                CommonGui.getInstance().showExitAlert(this);
            } else if (id >= MENU_CUSTOM && id - MENU_CUSTOM < CommonGui.getCustomMenus().size()) {
                String[] custom = CommonGui.getCustomMenus().get(id - MENU_CUSTOM);
                CommonGui.getInstance().openWebUrlInternalBrowser(this, custom[1], custom[0]);
            } else {
                return super.onOptionsItemSelected(item);
            }
            return true;
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "tabs onOptionsItemSelected", e);
        }
        return false;
    }

    /** The help page "helpurl", or the bundled help text. */
    private void showHelp() {
        String title = getString(R.string.menu_help);
        if (SettingsCache.helpUrl != null && SettingsCache.helpUrl.length() > 4) {
            CommonGui.getInstance().openWebUrlInternalBrowser(this, SettingsCache.helpUrl, title);
            return;
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(SettingsCache.helpText)
                .setPositiveButton(R.string.btn_close, new StartArtclHelpCloseListener(this)).show();
    }

    /** Asks for the number of a video call; VideoCallOkListener hands it to checkCameraPermission. */
    private void showVideoCallDialog() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.phone_number);
        if (PhoneFragment.instance != null) input.setText(PhoneFragment.instance.numberInput.getText().toString().trim());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_videocall);
        builder.setView(input);
        builder.setPositiveButton(R.string.btn_ok, new VideoCallOkListener(this, input));
        builder.setNegativeButton(R.string.btn_cancel, new VideoCallCancelListener(this));
        AlertDialog dialog = builder.create();
        input.setOnFocusChangeListener(new FocusListener(this, input, dialog));
        dialog.show();
    }

    /** Starts a video call to the number once the camera may be used, asking for it if needed. */
    public final void checkCameraPermission(String number) {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                CommonGui.getInstance().startWebrtcVideoCall(this, number);
                return;
            }
            videoNumber = number;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "tabs CheckCameraPermission", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (requestCode == REQUEST_CAMERA) {
                if (granted) CommonGui.getInstance().startWebrtcVideoCall(this, videoNumber);
                else CommonGui.getInstance().log(2, "WARNING, tabs video call: user denied the camera permission");
                videoNumber = "";
            } else if (requestCode == REQUEST_PERMISSIONS) {
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    CommonGui.getInstance().log(2, "EVENT, tabs permission " + permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    CommonGui.getInstance().registerContactObserver();
                }
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "tabs onRequestPermissionsResult", e);
        }
    }

    /** Shows the status line of PhoneService; "Initialized" keeps the text already shown. */
    public final void displayStatus(String status, String type) {
        try {
            if (status == null || type == null) return;
            if (!status.equals("Initialized")) currentStatus = status;
            currentStatusType = type;
            if (statusView == null) return;
            statusView.setText(PhoneService.translateGui(currentStatus));
            if (type.equals("WARNING")) statusView.setTextColor(Color.parseColor("#D28F00"));
            else if (type.equals("ERROR") || currentStatus.indexOf("Register Failed") >= 0 || currentStatus.indexOf("Not registered") >= 0) statusView.setTextColor(Color.parseColor("#FF0000"));
            else statusView.setTextColor(Color.parseColor(CommonGui.getInstance().getThemeTextColor(this)));
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "tabs DisplayStatus", e);
        }
    }

    /** Shows the own presence; an empty status is the chosen one ("presencestatus"). */
    public final void setSelectedPresence(String status, String from) {
        try {
            if (presenceIcon == null) return;
            if (!CommonGui.usePresence()) {
                presenceIcon.setVisibility(View.GONE);
                return;
            }
            if (status == null || status.length() <= 0) status = CommonGui.getInstance().getParameter("presencestatus");
            if (status.length() <= 0) status = "Online";
            CommonGui.getInstance().log(5, "EVENT, tabs SetSelectedPresence " + status + " from " + from);
            String s = status.toLowerCase();
            presenceIcon.setImageResource(s.startsWith("online") ? R.drawable.presence_green
                    : s.startsWith("away") ? R.drawable.presence_orange
                    : s.startsWith("dnd") ? R.drawable.presence_red : R.drawable.presence_grey);
            presenceIcon.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "tabs SetSelectedPresence", e);
        }
    }

    /** The lock icon while the connection is encrypted (the level Call shows too). */
    public final void updateEncryptionIcon() {
        if (encryptionIcon != null) encryptionIcon.setVisibility(PhoneService.avatarMode > 0 ? View.VISIBLE : View.GONE);
    }

    public final void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    public final void showMessage(String title, String message, boolean warning) {
        CommonGui.getInstance().showAlert(this, title, message, warning);
    }

    /**
     * Offers to save a number not yet in the contacts (PhoneService, when "savetocontacts" is on).
     * The offer closes itself after OFFER_TIMEOUT (OfferCloseTask).
     */
    public final void saveNewContact(String number, String name, String nietherid, String forwardnumber) {
        try {
            if (PhoneService.saveOfferShowing) return;
            PhoneService.saveOfferShowing = true;
            PhoneService.saveOfferNumber = number;
            View view = getLayoutInflater().inflate(R.layout.adialog_save_contact, null);
            String who = name != null && name.length() > 0 && !name.equals(number) ? name + " (" + number + ")" : number;
            ((TextView) view.findViewById(R.id.offer_text)).setText(getString(R.string.offer_save_contact_msg, who));
            CheckBox dontAsk = (CheckBox) view.findViewById(R.id.offer_dont_ask);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.save_to_contacts_title);
            builder.setView(view);
            builder.setOnCancelListener(new OfferDismissListener(this));
            AlertDialog dialog = builder.create();
            view.findViewById(R.id.offer_save).setOnClickListener(new AddContactOkListener(this, dontAsk, number, dialog));
            view.findViewById(R.id.offer_cancel).setOnClickListener(new OfferCancelListener(this, dontAsk, dialog));
            dialog.show();
            handler.postDelayed(new OfferCloseTask(this, dontAsk, dialog), OFFER_TIMEOUT);
        } catch (Throwable e) {
            PhoneService.saveOfferShowing = false;
            CommonGui.getInstance().logError(2, "tabs OfferSaveContact", e);
        }
    }
}

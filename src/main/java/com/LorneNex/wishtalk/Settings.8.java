package com.LorneNex.wishtalk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.util.HashMap;
import java.util.List;

/**
 * Settings screen. Each list row is keyed by its sett_name text into CommonGui.contactsByName,
 * whose value list decides what a click does. The working fields below hold one row's values while
 * its editor is open and are reset to "" after each commit.
 */
public class Settings extends ListActivity {

    public static String settingKeys = "settobasefunctionality,callreceiver,displayname,theme,ringtone,filters,autoanswer_forward,runservice,enablepush,submenu_integrate,androidvoicerecording,email,accounts,log,new_user_artcl,recharge_artcl";
    public static String loginSettingKeys = "serveraddress_user,sipusername,password,username,displayname,email,hidemyidentity,textmessaging,voicemailnum,callback_accessnumber,loglevel";
    /**
     * Set on every row click; checked before a sub-activity opens, to decide whether to flush the
     * settings to file.
     */
    public static boolean settingsChanged = false;
    /**
     * Dialogs, permission requests and row styling use this reference, so it must point at the
     * live activity whenever rows are clicked or rendered.
     */
    public static Settings instance = null;
    /**
     * Submenu level saved before a theme change calls recreate(); it stays -5 until the first such
     * change.
     */
    public static int cachedActivityGroup = -5;
    public Button actionButton = null;
    public Button cancelButton = null;
    public EditText serverAddressField = null;
    public EditText passwordEdit = null;
    public EditText phoneNumberEdit = null;
    public TextView statusText = null;
    public TextView advancedSettingsView = null;
    public Button cancelButton2 = null;
    public LinearLayout contentLayout = null;
    public TableRow settingsRow = null;
    public String emptyText = "";
    public String launchSource = "";
    public TextView titleView = null;
    public Button dialogButton = null;
    /**
     * Submenu level shown by the list. The submenu rows set it, and it is copied into
     * cachedActivityGroup before a theme recreate.
     */
    public int settingsLevel = 20;
    /**
     * Number of battery-optimisation prompts sent in this process, capped at 8. It is static, so
     * it survives leaving and reopening this screen.
     */
    static int pendingCount = 0;
    static String pendingKey = "";
    /**
     * Working copy of the clicked row's value list: errorText is slot 0, hostName slot 1,
     * defaultValue slot 2, choiceLabels slot 3 and choiceValues slot 4. lastMessage is the row's
     * key.
     */
    String errorText;
    String hostName;
    String choiceLabels;
    String choiceValues;
    String defaultValue;
    int pageIndex;
    /**
     * advancedMode enables the fixed transport list; it is cleared when jumping to the call divert
     * submenu.
     */
    boolean advancedMode;
    String lastMessage;
    /**
     * Lets the type 7 spinner ignore its first, layout-triggered selection.
     */
    boolean cancelled;
    String brandedKeys;

    /**
     * Row click handler. Special navigation rows are matched by their label. Every other row
     * dispatches on the type code stored for its key: 0 toggle, 1 text, 2 single choice, 3 codec
     * editors, 4 plain text, 5 sub-activity, 6 submenu, 7 call access list, 8 action rows.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            super.onListItemClick(l, v, position, id);
            // Set on every click, before any branch, so the later save check treats any opened row
            // as a change.
            settingsChanged = true;

            // For productId 15 with customBrand set, a "Register" label in the first four rows
            // opens the registration page in a browser instead of acting as a setting. Rows opened
            // from the menu (launchSource "frommenu") skip this; a null launchSource counts as not
            // from the menu.
            if (position < 4 && PhoneCore.customBrand && PhoneCore.productId == 15
                    && (launchSource == null || !launchSource.equals("frommenu"))) {
                String selectedItem = "";
                // Always true here, since the outer condition already requires productId 15.
                if (PhoneCore.productId == 15) {
                    selectedItem = "http://portal.brand-one.example/user/registration";
                }
                TextView selectedTextView = v.findViewById(R.id.display_name);
                String selectedValue = selectedTextView.getText().toString();
                if (selectedValue.equals("Register")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedItem));
                    startActivity(intent);
                    return;
                }

            }

            // A row shows its label in either the plain or the bold text view. An empty plain
            // label means the bold one carries it.
            TextView tv = v.findViewById(R.id.display_name);
            String str = tv.getText().toString();
            if (str == null || str.length() <= 0) {
                tv = v.findViewById(R.id.display_name_bold);
                str = tv.getText().toString();
            }

            // Trimmed so that whitespace around the label does not break the equality tests below.
            str = str.trim();

            // Special rows are recognised by their translated label text, so editing these strings
            // changes which rows trigger navigation.
            if (str.equals(getResources().getString(R.string.sett_display_name_entersettings))) {
                showSettings();

            } else if (str.equals(getResources().getString(R.string.sett_display_name_advancedloginsettings))) {
                showSettingsPage(1);

            } else if (str.equals(getResources().getString(R.string.sett_display_name_advancedloginsettings2))) {
                showSettingsPage(2);

            } else if (str.equals(getResources().getString(R.string.sett_display_name_moresettings))) {
                // pageIndex goes back to the first page before showSettings runs.
                pageIndex = 0;
                showSettings();

            } else if (str.equals(getResources().getString(R.string.sett_display_name_advancedsettings))
                    || str.equals(getResources().getString(R.string.sett_display_name_basicsettings))) {
                toggleBasicAdvanced();

            } else {
                // sett_name holds the row's key into CommonGui.contactsByName; from here on the
                // displayed label is not used.
                TextView tv2 = v.findViewById(R.id.sett_name);
                lastMessage = tv2.getText().toString();

                List<String> valueArray;
                // Only the lookup is locked; the list itself is read after the lock is released. A
                // key with no entry yields null, and the get(0) below then throws. The outer catch
                // logs that, so the click does nothing.
                synchronized (CommonGui.contactsByName) {
                    valueArray = CommonGui.contactsByName.get(lastMessage);
                }
                // Value list layout used throughout: slot 0 is the current value, 1 the type code,
                // 2 the default, 3 the comma-separated choice labels and 4 the comma-separated
                // choice values. buildValueList is always called with the same five fields in this
                // order, so changing a slot here means changing every put below.
                errorText = valueArray.get(0);
                hostName = valueArray.get(1);
                choiceLabels = valueArray.get(3);
                choiceValues = valueArray.get(4);
                defaultValue = valueArray.get(2);

                // The title and help text come from resources named after the key. For example,
                // the key codec reads sett_display_name_codec and sett_comment_codec.
                str = getResources().getString(getResStringId("sett_display_name_" + lastMessage));
                String str2 = getResources().getString(getResStringId("sett_comment_" + lastMessage));

                // Product-specific title overrides, applied before the SIP/VoIP rebranding below.
                if (PhoneCore.productId == 27) {
                    if (lastMessage.equals("submenu_voicequality")) {
                        str = getResources().getString(R.string.sett_display_name_submenu_media_2);
                    }
                    if (lastMessage.equals("submenu_general")) {
                        str = getResources().getString(R.string.sett_display_name_submenu_general_2);
                    }
                } else if (PhoneCore.productId == 52) {
                    if (lastMessage.equals("accessnumber")) {
                        str = "Direct Call";
                    } else if (lastMessage.equals("accessnumber_mode")) {
                        str = "Direct Call mode";
                    }
                }

                // A row with an empty type code has nothing to edit.
                if (hostName == null || hostName.length() <= 0) {
                    return;
                }

                // Type codes 0 to 8 are tested in separate if blocks, not an else-if chain, so
                // every later test still runs after an earlier block has finished. Only one block
                // normally matches, because hostName keeps its value while a dialog is merely
                // being built. The type 0 block is the exception: it clears hostName itself, and
                // that is what stops it from falling into the later tests. Any other code reaches
                // none of the blocks, and the click only marks settingsChanged.
                if (hostName.equals("0") || hostName.equals("1") || hostName.equals("2") || hostName.equals("3")
                        || hostName.equals("4") || hostName.equals("5") || hostName.equals("6") || hostName.equals("7")
                        || hostName.equals("8")) {

                    String appname = getParameter("app_name");

                    // brandedKeys.indexOf is a substring test, so any key that occurs anywhere
                    // inside that text is rebranded. In both the title and the comment, "SIP" and
                    // "VoIP" are replaced by app_name.
                    if (PhoneCore.brandSipName && brandedKeys.indexOf(lastMessage) >= 0) {
                        str = str.replace("SIP", appname);
                        str2 = str2.replace("SIP", appname);
                        str = str.replace("VoIP", appname);
                        str2 = str2.replace("VoIP", appname);
                    }

                    // Type 0 is a boolean toggle stored as text: "true" becomes "false", and any
                    // other value becomes "true".
                    if (hostName.equals("0")) {
                        if (errorText.equals("true")) {
                            errorText = "false";

                            // Turning the log off drops loglevel to 1.
                            if (lastMessage.equals("log")) {
                                setParameter("loglevel", "1");
                            }

                        } else {
                            errorText = "true";

                            if (lastMessage.equals("log")) {

                                // Turning the log on raises loglevel to at least 5: a stored 3
                                // becomes 5, a stored 7 stays 7, and an unparsable value becomes
                                // 5. The level is also copied into CommonGui.logLevel2, and the
                                // time of enabling is recorded.
                                int logLevel = CommonGui.parseIntOrDefault(getParameter("loglevel"), 5);
                                if (logLevel < 5) logLevel = 5;

                                setParameter("loglevel", Integer.toString(logLevel));
                                CommonGui.logLevel2 = logLevel;

                                setParameter("loglastusage", Long.toString(PhoneCore.getTimestamp()));
                            }

                            // Turning on androidvoicerecording asks for storage read and write
                            // permission with request code 16. The toggle is stored whatever the
                            // permission outcome.
                            if (lastMessage.equals("androidvoicerecording")) {
                                try {
                                    if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                            || ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                        // shouldShowRequestPermissionRationale is false both
                                        // before the first request and after the user chose not to
                                        // be asked again, so that case requests straight away.
                                        // Otherwise a toast explains first, and the request
                                        // follows 3 s later.
                                        if (!ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 16);
                                        } else {
                                            showToast(SettingsCache.appName + " " + getResources().getString(R.string.perm_rationale_callrec));
                                            // new Handler() binds to the looper of the calling
                                            // thread, here the UI thread, so the delayed request
                                            // runs there.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 16);
                                                    } catch (Throwable ex) {
                                                        CommonGui.getInstance().logError(2, "settings call recording request permission inner run: " + Integer.toString(16), ex);
                                                    }
                                                }
                                            }, 3000);
                                        }
                                    }
                                } catch (Throwable ex) {
                                    CommonGui.getInstance().logError(3, "settings call recording storage permission request", ex);
                                }

                            }
                        }
                        synchronized (CommonGui.contactsByName) {
                            CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                        }
                        // Clearing hostName here also makes every later type test in this call
                        // fail, since each of them compares hostName again. The working fields
                        // must be reset after each commit because they are instance state shared
                        // with the dialog callbacks of the next click.
                        lastMessage = "";
                        errorText = "";
                        hostName = "";
                        choiceLabels = "";
                        choiceValues = "";
                        defaultValue = "";
                        // Refresh from the clicked position so that the toggled value shows.
                        refreshListFromPosition(position);
                    }

                    if (hostName.equals("1")) {

                        // ================= profile picture =================

                        if (lastMessage.equals("profilepicture")) {
                            // The profile picture row starts the camera permission flow instead of
                            // a text dialog.
                            requestCameraPermission();
                            return;
                        }

                        // ================= normal dialog =================
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);

                        alert.setMessage(str2);// Message as the actual comment

                        alert.setCancelable(true);

                        // Text entry dialog for type 1. The EditText sits in a LinearLayout with
                        // 10 px side padding.
                        final EditText input = new EditText(this);
                        LinearLayout ll = new LinearLayout(this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        ll.setLayoutParams(lp);
                        input.setLayoutParams(lp);
                        ll.setPadding(10, 0, 10, 0);

                        input.setSingleLine(true);// nincs tobbsoros editbox

                        if (errorText != null && errorText.length() > 0) {// fill textbox with current value

                            // Credential keys never get the numeric keyboard, even when their
                            // current value is all digits. Other keys get it when
                            // CommonGui.isInteger accepts the value. displayname, handled below,
                            // always gets capitalised words instead.
                            if (!lastMessage.equals("password") && !lastMessage.equals("sipusername")
                                    && !lastMessage.equals("username")) {
                                if (CommonGui.isInteger(errorText)) {
                                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                                }
                            }

                            String value;
                            if (lastMessage.equals("password")) {

                                // A passwordVisibility of 0 or less hides the password behind the
                                // mask that the OK handler recognises. Otherwise, a value that
                                // carries the "encrypted__" marker is decrypted for display.
                                if (PhoneCore.passwordVisibility <= 0) {
                                    value = "*****";
                                } else {
                                    value = errorText;
                                    if (value.indexOf("encrypted__") >= 0) {
                                        value = CommonGui.getInstance().decryptStringPrivate(value, "34");
                                    }
                                }
                            } else {
                                // ringtimeout and calltimeout are stored with three extra trailing
                                // digits that the dialog hides: "60000" is shown as "60".
                                // lastMessage is always longer than three characters for these two
                                // keys, so the strip always happens.
                                if (lastMessage.equals("ringtimeout") || lastMessage.equals("calltimeout")) {
                                    if (lastMessage.length() > 3) {
                                        errorText = errorText.substring(0, errorText.length() - 3);
                                    }
                                }
                                value = errorText;
                            }
                            input.setText(value);
                        }

                        if (lastMessage.equals("displayname")) {
                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        }

                        // basic auth
                        if (PhoneCore.httpBasicAuthHost != null && PhoneCore.httpBasicAuthHost.length() > 0) {
                            // With HTTP basic auth configured, the sipusername and password
                            // dialogs edit httpbasicauth_usr and httpbasicauth_pwd instead. The
                            // field is prefilled from those parameters, which overrides the value
                            // set above.
                            String value;
                            if (lastMessage.equals("sipusername")) {
                                value = getParameter("httpbasicauth_usr");
                                input.setText(value);
                            } else if (lastMessage.equals("password")) {
                                value = getParameter("httpbasicauth_pwd");
                                input.setText(value);
                            }
                        }

                        ll.addView(input);

                        alert.setView(ll);

                        alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 1 ok");

                                String name = input.getText().toString().trim();

                                if (name != null) {

                                    // Pairs with the strip done when the dialog opened. An entry
                                    // of "45" is saved as "45000", and an empty entry as "000".
                                    if (lastMessage.equals("ringtimeout") || lastMessage.equals("calltimeout")) {
                                        name += "000";
                                    }
                                    errorText = name;

                                    // The position of "@" is taken from the text as typed, before
                                    // any "sip:" prefix is removed below.
                                    int gaIdx = errorText.indexOf("@");

                                    // Only the "sip:", "SIP:" and "Sip:" prefixes are removed;
                                    // other casings are kept as typed.
                                    if (lastMessage.equals("sipusername") && (errorText.indexOf("sip:") == 0
                                            || errorText.indexOf("SIP:") == 0 || errorText.indexOf("Sip:") == 0)) {
                                        errorText = errorText.substring(4);
                                    }

                                    if (lastMessage.equals("username")) {

                                        if (errorText.indexOf("sip:") == 0 || errorText.indexOf("SIP:") == 0
                                                || errorText.indexOf("Sip:") == 0) {
                                            errorText = errorText.substring(4);
                                        }

                                        // A username of the form user@domain is split. The domain
                                        // becomes serveraddress_user when that is empty; otherwise
                                        // the whole text becomes sipusername when that is empty.
                                        // Only the part before "@" is kept as the username.
                                        // Example: "alice@host" with no server set stores the
                                        // server "host" and the username "alice".
                                        if (gaIdx > 0 && gaIdx < errorText.length()) {
                                            String domain = errorText.substring(gaIdx + 1);
                                            if (domain != null && domain.length() > 0) {
                                                if (getParameter("serveraddress_user").length() <= 0) {
                                                    setParameter("serveraddress_user", domain);
                                                } else {
                                                    if (getParameter("sipusername").length() <= 0)
                                                        setParameter("sipusername", errorText);
                                                }
                                            }
                                            errorText = errorText.substring(0, gaIdx);
                                        }

                                    }

                                    // The dialog shows "*****" instead of a hidden password. Any
                                    // entry that still contains "****" keeps the stored password,
                                    // so the mask must be cleared to set a new one. An unchanged
                                    // password skips everything below, including the map update.
                                    if (lastMessage.equals("password") && errorText.indexOf("****") >= 0) {
                                        // dont change
                                    } else {

                                        // Basic-auth credentials are saved as parameters and the
                                        // handler returns early, so the sipusername and password
                                        // entries in contactsByName do not change on this path.
                                        if (PhoneCore.httpBasicAuthHost != null && PhoneCore.httpBasicAuthHost.length() > 0) {
                                            if (lastMessage.equals("sipusername")) {
                                                setParameter("httpbasicauth_usr", errorText);
                                                refreshListFromPosition(position);
                                                return;
                                            } else if (lastMessage.equals("password")) {
                                                setParameter("httpbasicauth_pwd", errorText);
                                                refreshListFromPosition(position);
                                                return;
                                            }
                                        }

                                        // sipusername is copied into username while username is
                                        // empty or still equals the sipusername that getParameter
                                        // returns at this point, before the map entry below is
                                        // replaced. Once username holds a different value, it
                                        // stops following sipusername.
                                        if (lastMessage.equals("sipusername") && (getParameter("username").length() <= 0
                                                || getParameter("username").equals(getParameter("sipusername")))) {
                                            setParameter("username", errorText);
                                        }

                                        lastMessage.equals("password");

                                        // extraoption text is passed to parseExtraOptions as well
                                        // as being stored.
                                        if (lastMessage.equals("extraoption")) {
                                            parseExtraOptions(errorText);
                                        }

                                        synchronized (CommonGui.contactsByName) {
                                            CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                        }
                                        lastMessage = "";
                                        errorText = "";
                                        hostName = "";
                                        choiceLabels = "";
                                        choiceValues = "";
                                        defaultValue = "";
                                    }
                                }
                                // The list is refreshed after OK even when the password was left
                                // unchanged.
                                refreshListFromPosition(position);
                            }
                        });

                        alert.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 1 cancel");

                                // errorText was shortened when the dialog opened, so the cancel
                                // path restores the "000" before writing it back. Back dismisses
                                // the dialog without running this handler; the stored entry then
                                // keeps its old value, because only the working copy was
                                // shortened.
                                if (lastMessage.equals("ringtimeout") || lastMessage.equals("calltimeout")) {
                                    errorText = errorText + "000";

                                    synchronized (CommonGui.contactsByName) {
                                        CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                    }
                                    lastMessage = "";
                                    errorText = "";
                                    hostName = "";
                                    choiceLabels = "";
                                    choiceValues = "";
                                    defaultValue = "";
                                }

                                dialog.cancel();
                            }
                        });

                        final AlertDialog dialog = alert.create();

                        // The soft keyboard is forced open only when the field starts empty.
                        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    if (errorText == null || errorText.length() <= 0)// show keyboard only if editbox is empty
                                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            }
                        });

                        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                // Done, or an Enter key press, acts like OK. Returning true
                                // consumes every editor action, including the ones not handled
                                // here.
                                if (actionId == EditorInfo.IME_ACTION_DONE || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                                }
                                return true;
                            }
                        });

                        dialog.setTitle(str);
                        dialog.setIcon(R.drawable.dropdown);
                        dialog.show();

                    }

                    if (hostName.equals("2")) {

                        // Type 2 single choice. Labels and values are parallel comma lists:
                        // position i of one belongs to position i of the other.
                        String strings = choiceLabels;// names
                        String values = choiceValues;// values

                        // Count the entries as one plus the commas found. indexOf(",") > 0 stops
                        // at a comma in the first position, so "A,B,C" counts 3, an empty string
                        // counts 1 and ",A" counts 1.
                        int array_len = 1;

                        String array;
                        array = strings;
                        while (array.indexOf(",") > 0) {
                            array = array.substring(array.indexOf(",") + 1, array.length());
                            array_len++;
                        }

                        String[] array_strings = null;
                        String[] array_values = null;
                        int checkedItem = 0;

                        // In advanced mode, transport gets a fixed four-entry list including TLS
                        // ("2"), but only while its current value is "-1", "0" or "1". A current
                        // "2" falls through to the configured lists.
                        if (advancedMode && lastMessage.equals("transport")
                                && errorText != null && errorText.length() > 0
                                && (errorText.equals("-1") || errorText.equals("0") || errorText.equals("1"))) {

                            array_strings = new String[]{"Auto", "UDP", "TCP", "TLS"};
                            array_values = new String[]{"-1", "0", "1", "2"};

                        } else {

                            // canUseConnectionService is called for its side effects; its result
                            // is not used.
                            if (lastMessage.equals("dialerintegration")) {
                                CommonGui.getInstance().canUseConnectionService();
                            }

                            // On API 25 (N_MR1) and later, dialerintegration is shown as a fixed
                            // Disabled/Enabled pair with values "0" and "1", whatever slots 3 and
                            // 4 hold.
                            if (lastMessage.equals("dialerintegration") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                array_strings = new String[]{getResources().getString(R.string.dialerintegration__Disabled), getResources().getString(R.string.dialerintegration__Enabled)};
                                array_values = new String[]{"0", "1"};

                            } else {

                                // Split labels and values into array_len slots. Each slot takes
                                // the text up to the next comma; once no comma is left, every
                                // remaining slot gets the whole remainder. Example: labels "A,B,C"
                                // with values "1,2" give values {"1", "2", "2"}, so a shorter
                                // value list repeats its last entry.
                                array_strings = new String[array_len];
                                array_values = new String[array_len];

                                for (int i = 0; i < array_len; i++) {
                                    if (strings.indexOf(",") > 0) {
                                        array_strings[i] = (strings.substring(0, strings.indexOf(",")));
                                        strings = strings.substring(strings.indexOf(",") + 1, strings.length());
                                    } else
                                        array_strings[i] = (strings.substring(0, strings.length()));
                                }

                                for (int i = 0; i < array_len; i++) {
                                    if (values.indexOf(",") > 0) {
                                        array_values[i] = (values.substring(0, values.indexOf(",")));
                                        values = values.substring(values.indexOf(",") + 1, values.length());
                                    } else
                                        array_values[i] = (values.substring(0, values.length()));
                                }
                            }
                        }

                        // Preselect the entry whose value equals the current one. An empty value,
                        // "-1" or a value with no match leaves the first entry checked.
                        if (errorText != null && errorText.length() > 0 && !errorText.equals("-1")) {

                            for (int i = 0; i < array_strings.length; i++) {

                                if (errorText.equals(array_values[i])) {
                                    checkedItem = i;
                                    break;
                                }
                            }
                        }

                        // On API 25 and later, dialerintegration maps "-1" and "0" to Disabled and
                        // anything else to Enabled, overriding the match above.
                        if (lastMessage.equals("dialerintegration")) {
                            CommonGui.getInstance().canUseConnectionService();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                if (errorText.equals("-1") || errorText.equals("0")) {
                                    checkedItem = 0;
                                } else {
                                    checkedItem = 1;
                                }
                            }
                        }

                        // The callreceiver preselection comes from runservice and enablepush, not
                        // from its own stored value. Both "0" selects the entry whose value is
                        // "0". Anything else selects the entry whose value is "2" or "-1", the
                        // last such entry when both exist. getIntParameter falls back to -1 for
                        // these reads. If the chosen entry does not exist, the index stays -1 and
                        // the dialog opens with nothing checked.
                        if (lastMessage.equals("callreceiver")) {

                            int idxDisabled = -1;
                            int idxAutoService = -1;

                            for (int i = 0; i < array_values.length; i++) {
                                if (array_values[i] != null) {
                                    if (array_values[i].equals("0")) {
                                        idxDisabled = i;

                                    } else if (array_values[i].equals("2") || array_values[i].equals("-1")) {
                                        idxAutoService = i;
                                    }
                                }
                            }

                            if (getIntParameter("runservice", -1) == 0 && getIntParameter("enablepush", -1) == 0) {
                                checkedItem = idxDisabled;
                            } else {
                                checkedItem = idxAutoService;
                            }
                        }

                        // default for operation mode
                        if (lastMessage.equals("operation_mode") || lastMessage.equals("fine_tune")) {
                            // operation_mode and fine_tune open with nothing checked and the
                            // working value set to "100", which none of the presets match. Picking
                            // an item only records it; the Reconfigure button applies it. Pressing
                            // Reconfigure without picking stores "100" in the entry and writes no
                            // preset.
                            errorText = "100";
                            checkedItem = -1;
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Settings.instance);
                        alertDialog.setTitle(str);
                        alertDialog.setIcon(R.drawable.dropdown);

                        final String[] valuesFinal = array_values;
                        alertDialog.setSingleChoiceItems(array_strings, checkedItem,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        // Tunneling mode "2" is refused while unpaid and with
                                        // G.729 restricted: a pro-version prompt may show, the
                                        // dialog closes and nothing is stored.
                                        if (lastMessage.equals("usetunneling") && valuesFinal[which].equals("2") && !isPaid() && PhoneCore.g729Restricted) {
                                            if (CommonGui.proVersionPromptCount("tunneling") > 0) showProVersionDialog();
                                            dialog.dismiss();
                                            return;
                                        }

                                        // For operation_mode and fine_tune the dialog stays open
                                        // after a pick. The choice is applied by the Reconfigure
                                        // button added below.
                                        errorText = valuesFinal[which];

                                        if (lastMessage.equals("operation_mode") || lastMessage.equals("fine_tune")) {
                                        } else {
                                            // Enabling presence while presencestatus reads
                                            // "disable presence" (in any case) in either store
                                            // resets the status to "online" in both stores.
                                            if (lastMessage.equals("enablepresence") && !errorText.equals("0")
                                                    && (getParameter("presencestatus").equalsIgnoreCase("disable presence")
                                                    || CommonGui.getInstance().getParameter("presencestatus").equalsIgnoreCase("disable presence"))) {
                                                setParameter("presencestatus", "online");
                                                CommonGui.getInstance().saveParameter("presencestatus", "online");
                                            }

                                            // Choosing "2" or "5" for autoanswer_forward while
                                            // callforwardonbusy is empty jumps to the call divert
                                            // submenu (level 3) and opens the callforwardonbusy
                                            // row. That row is found by its displayed label, so
                                            // this relies on sett_display_name_callforwardonbusy
                                            // matching the label the adapter renders.
                                            if (lastMessage.equals("autoanswer_forward")
                                                    && (errorText.equals("2") || errorText.equals("5"))) {

                                                String value = getParameter("callforwardonbusy");
                                                if (value == null || value.trim().length() <= 0) {

                                                    String strKey = getResources().getString(R.string.sett_display_name_callforwardonbusy);
                                                    String strTitle = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_calldivert);
                                                    // parseIntOrDefault of the literal "3" always gives
                                                    // 3, the same level that the submenu_calldivert row
                                                    // sets below.
                                                    settingsLevel = CommonGui.parseIntOrDefault("3", 3);
                                                    titleView.setText(strTitle);

                                                    // advancedMode is cleared and the list is rebuilt
                                                    // from the top before it is searched for the target
                                                    // row.
                                                    advancedMode = false;
                                                    refreshListFromPosition(0);

                                                    try {
                                                        int idx = -1;
                                                        // Each row is rendered through the adapter, with no
                                                        // convertView and no parent, only to read its label.
                                                        // The bold label view is tried when the plain one is
                                                        // absent.
                                                        for (int i = 0; i < l.getCount(); i++) {// find index of callfwd

                                                            View v = l.getAdapter().getView(i, null, null);
                                                            if (v == null) continue;
                                                            TextView tv = v.findViewById(R.id.display_name);
                                                            String str = "";

                                                            if (tv == null) tv = v.findViewById(R.id.display_name_bold);
                                                            if (tv != null) str = tv.getText().toString();

                                                            if (strKey.equals(str)) {
                                                                idx = i;
                                                                break;
                                                            }
                                                        }

                                                        if (idx >= 0) {
                                                            int iIdx = idx;
                                                            // The click is posted 1 s later, after
                                                            // refreshListFromPosition(0) has repopulated the
                                                            // list. Because it is deferred, this handler first
                                                            // stores the autoanswer_forward choice and clears
                                                            // the working fields below; only then does the
                                                            // nested onListItemClick reuse them.
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        l.performItemClick(l.getAdapter().getView(iIdx, null, null), iIdx, l.getAdapter().getItemId(iIdx));

                                                                    } catch (Throwable t) {
                                                                        CommonGui.getInstance().logError(2, "settings onlistitemclick special case inner handler forward: " + Integer.toString(iIdx), t);
                                                                    }
                                                                }
                                                            }, 1000);
                                                        }

                                                    } catch (Throwable t) {
                                                        CommonGui.getInstance().logError(2, "settings onlistitemclick special case inner forward", t);
                                                    }
                                                }
                                            }

                                            // Choosing value "2" (TLS in the fixed transport list)
                                            // for either transport or mediaencryption shows a
                                            // reminder to check the other setting.
                                            if ((lastMessage.equals("transport") || lastMessage.equals("mediaencryption")) && errorText.equals("2")) {
                                                if (lastMessage.equals("transport")) {
                                                    showToast(getResources().getString(R.string.check_enc) + " " + getResources().getString(R.string.sett_display_name_mediaencryption) + " " + getResources().getString(R.string.check_enc2));
                                                } else {
                                                    showToast(getResources().getString(R.string.check_enc) + " " + getResources().getString(R.string.sett_display_name_transport) + " " + getResources().getString(R.string.check_enc2));
                                                }
                                            }

                                            if (lastMessage.equals("dialerintegration") && !errorText.equals("0")) {
                                                CommonGui.getInstance().canUseConnectionService();
                                            }

                                            if (lastMessage.equals("textmessaging")) {
                                                CommonGui.getInstance().saveParameter("textmessaging_dontask", "");
                                                setParameter("textmessaging_dontask", "");
                                            }

                                            // runservice is written as a parameter and the service
                                            // is restarted before the map entry below is updated.
                                            if (lastMessage.equals("runservice")) {
                                                setParameter("runservice", errorText);
                                                restartPhoneService("0");
                                            }

                                            boolean bAskForWhiteList = false;
                                            // The entry update and the dependent callreceiver,
                                            // runservice and enablepush changes all run while
                                            // contactsByName is locked, and so does
                                            // restartPhoneService.
                                            synchronized (CommonGui.contactsByName) {
                                                CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));

                                                if (lastMessage.equals("callreceiver")) {

                                                    // callreceiver "0" or "1" turns both runservice and
                                                    // enablepush off. Any other value turns whichever of
                                                    // them is "0" into "-1". A runservice that was off
                                                    // also triggers the battery-optimisation prompt
                                                    // below.
                                                    boolean bEnabled = !(errorText.equals("0") || errorText.equals("1"));

                                                    if (!bEnabled) {
                                                        setParameter("runservice", "0");
                                                        setParameter("enablepush", "0");
                                                    } else {
                                                        if (getIntParameter("runservice", -1) == 0) {
                                                            setParameter("runservice", "-1");
                                                            bAskForWhiteList = true;
                                                        }
                                                        if (getIntParameter("enablepush", -1) == 0) {
                                                            setParameter("enablepush", "-1");
                                                        }
                                                    }

                                                    restartPhoneService("1");

                                                } else {
                                                    // Turning runservice or enablepush on sets
                                                    // callreceiver to "2", which keeps it consistent
                                                    // with the rule above.
                                                    if (lastMessage.equals("runservice") || lastMessage.equals("enablepush")) {
                                                        if (!errorText.equals("0")) {
                                                            setParameter("callreceiver", "2");
                                                        }
                                                    }
                                                }

                                                boolean bPopup = false;
                                                // && binds tighter than ||, so this reads
                                                // (runservice and the value is not "2") or
                                                // (enablepush and the value is neither "-1" nor
                                                // "0"). Setting runservice to "2", or enablepush to
                                                // "-1" or "0", shows no popup.
                                                if (lastMessage.equals("runservice") && !errorText.equals("2") || lastMessage.equals("enablepush") && !errorText.equals("-1") && !errorText.equals("0")) {
                                                    bPopup = true;
                                                }

                                                if (bPopup) {
                                                    CommonGui.getInstance().showBackgroundServicePopup(Settings.instance);
                                                    CommonGui.getInstance().log(2, "EVENT, AskForWhiteList called form Settings_1");
                                                }

                                                // Any non-zero runservice also asks for the
                                                // battery-optimisation exemption.
                                                if (lastMessage.equals("runservice") && !errorText.equals("0")) {
                                                    bAskForWhiteList = true;
                                                }

                                            }

                                            // Battery-optimisation prompts need API 23 and are
                                            // limited to eight per process by the static
                                            // pendingCount. The count goes up only when a prompt
                                            // is actually sent; an app that is already exempt
                                            // skips the prompt without counting it.
                                            if (bAskForWhiteList && CommonGui.getApiLevel() >= 23 && pendingCount < 8) {
                                                try {
                                                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                                    boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());
                                                    if (!isIgnoringBatteryOptimizations) {
                                                        pendingCount++;
                                                        Intent intent = new Intent();
                                                        // Counts 3 and 6 open the general exemption list
                                                        // with two toasts that explain what to do; the other
                                                        // counts open the per-package request. With the
                                                        // limit of 8, the sequence is: request, request,
                                                        // list, request, request, list, request, request.
                                                        if (pendingCount % 3 == 0) {
                                                            CommonGui.getInstance().log(3, "EVENT, asking for white list x");
                                                            showToast("Add " + SettingsCache.appName + " to the unmonitored list to make sure that it receives all incoming VoIP calls");
                                                            showToast(getResources().getString(R.string.whitelist_1) + " " + SettingsCache.appName + " " + getResources().getString(R.string.whitelist_2));
                                                            intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                                                        } else {
                                                            CommonGui.getInstance().log(3, "EVENT, asking for white list y");
                                                            intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                                        }
                                                        startActivity(intent);
                                                    }
                                                } catch (Throwable ex) {
                                                    CommonGui.getInstance().logError(3, "settings ask isIgnoringBatteryOptimizations", ex);
                                                }
                                            }

                                            if (lastMessage.equals("rejectphoneonvoipbusy")) {

                                                try {
                                                    // rejectphoneonvoipbusy needs READ_PHONE_STATE,
                                                    // which is requested with code 15 whenever this
                                                    // setting changes, whatever value was picked. After
                                                    // a rationale toast, the request follows 3 s later.
                                                    if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                                                        // Should we show an explanation?
                                                        if (ActivityCompat.shouldShowRequestPermissionRationale(instance, Manifest.permission.READ_PHONE_STATE)) {
                                                            showToast(SettingsCache.appName + " needs permission to access phone state");
                                                            // request the permission again after the explanation was shown
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_PHONE_STATE}, 15);

                                                                    } catch (Throwable t) {
                                                                        CommonGui.getInstance().logError(2, "rejectphoneonvoipbusy request permission inner run: " + Integer.toString(15), t);
                                                                    }
                                                                }
                                                            }, 3000);

                                                        } else {

                                                            // Otherwise, directly ask for permission
                                                            ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_PHONE_STATE}, 15);
                                                        }
                                                    }
                                                } catch (Throwable ex) {
                                                    CommonGui.getInstance().logError(3, "settings rejectphoneonvoipbusy phone state permission request", ex);
                                                }


                                            }

                                            // theme is saved to both stores at once, and the
                                            // current submenu level is kept in cachedActivityGroup
                                            // before the activity is recreated. recreate() does
                                            // not end this handler; the reset, refresh and dismiss
                                            // below still run on this instance.
                                            if (lastMessage.equals("theme")) {
                                                setParameter(lastMessage, errorText);
                                                CommonGui.getInstance().saveParameter(lastMessage, errorText);

                                                cachedActivityGroup = settingsLevel;
                                                CommonGui.getInstance().log(2, "EVENT, settings apply theme, recreate activity, restart activity, groupCachedActivityRecreate: " + Integer.toString(cachedActivityGroup));
                                                recreate();

                                            }

                                            lastMessage = "";
                                            errorText = "";
                                            hostName = "";
                                            choiceLabels = "";
                                            choiceValues = "";
                                            defaultValue = "";

                                            refreshListFromPosition(position);
                                            dialog.dismiss();
                                        }

                                    }
                                });

                        // Reconfigure applies the picked preset. "-1" writes neither the entry nor
                        // any preset. Any other value stores the entry first, and the matching
                        // preset then overwrites its parameters.
                        if (lastMessage.equals("operation_mode") || lastMessage.equals("fine_tune")) {
                            alertDialog.setPositiveButton(getResources().getString(R.string.btn_reconfigure), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String message = "";

                                    if (!errorText.equals("-1")) {

                                        synchronized (CommonGui.contactsByName) {
                                            CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                        }

                                    }

                                    // operation_mode presets "0", "1" and "2" each write the same
                                    // eleven parameters and restart the phone service with their
                                    // own reason code: "2", "3" and "4". Any other value writes
                                    // nothing and shows no toast.
                                    if (lastMessage.equals("operation_mode")) {

                                        if (!errorText.equals("-1")) {
                                            if (errorText.equals("0")) {
                                                setParameter("forcewifi", "1");
                                                setParameter("keepdeviceawakeincall", "2");
                                                setParameter("cpualwayspartiallock", "false");
                                                setParameter("runservice", "-1");
                                                setParameter("enablepush", "1");
                                                setParameter("scheduledwakeup", "1");
                                                setParameter("keepaliveival", "28000");
                                                setParameter("registerinterval", "120");
                                                setParameter("forcereregister", "1");
                                                setParameter("askoforwhitelist", "1");
                                                setParameter("autorestart", "0");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.operation_mode__Adapt);
                                                restartPhoneService("2");

                                            } else if (errorText.equals("1")) {
                                                setParameter("forcewifi", "0");
                                                setParameter("keepdeviceawakeincall", "0");
                                                setParameter("cpualwayspartiallock", "false");
                                                setParameter("runservice", "0");
                                                setParameter("enablepush", "-1");
                                                setParameter("scheduledwakeup", "0");
                                                setParameter("keepaliveival", "38000");
                                                setParameter("registerinterval", "300");
                                                setParameter("forcereregister", "1");
                                                setParameter("askoforwhitelist", "0");
                                                setParameter("autorestart", "0");
                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.operation_mode__Saver);
                                                restartPhoneService("3");

                                            } else if (errorText.equals("2")) {
                                                setParameter("forcewifi", "4");
                                                setParameter("keepdeviceawakeincall", "3");
                                                setParameter("cpualwayspartiallock", "true");
                                                setParameter("runservice", "2");
                                                setParameter("enablepush", "1");
                                                setParameter("scheduledwakeup", "2");
                                                setParameter("keepaliveival", "18000");
                                                setParameter("registerinterval", "60");
                                                setParameter("forcereregister", "2");
                                                setParameter("askoforwhitelist", "2");
                                                setParameter("autorestart", "1");
                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.operation_mode__Running);
                                                restartPhoneService("4");
                                            }
                                        }

                                    } else if (lastMessage.equals("fine_tune")) {

                                        // fine_tune presets "0" to "5" rewrite the audio,
                                        // keep-alive, register and codec parameters. Unlike
                                        // operation_mode, they do not restart the phone service.
                                        if (!errorText.equals("-1")) {

                                            if (errorText.equals("0")) {

                                                setParameter("recaudiobuffers", "12");
                                                setParameter("jittersize", "3");
                                                setParameter("keepaliveival", "36000");
                                                setParameter("registerinterval", "120");
                                                setParameter("codecframecount", "0");
                                                setParameter("aec", "1");
                                                setParameter("aec2", "1");
                                                setParameter("aec_orig", "-1");
                                                setParameter("agc", "3");
                                                setParameter("agc_orig", "1");
                                                setParameter("denoise", "3");
                                                setParameter("denoise_orig", "1");
                                                setParameter("silencesupress", "-1");
                                                setParameter("hardwaremedia", "0");
                                                setParameter("vad", "0");
                                                setParameter("alwaysvad", "0");

                                                setParameter("codec", "-1");
                                                setParameter("use_g729", "2");
                                                setParameter("use_pcmu", "2");
                                                setParameter("use_pcma", "1");
                                                setParameter("use_opuswb", "3");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "2");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "2");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "2");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__Adapt);

                                            } else if (errorText.equals("1")) {
                                                setParameter("recaudiobuffers", "14");
                                                setParameter("jittersize", "4");
                                                setParameter("keepaliveival", "48000");
                                                setParameter("registerinterval", "600");
                                                setParameter("codecframecount", "3");
                                                setParameter("aec", "1");
                                                setParameter("aec2", "1");
                                                setParameter("aec_orig", "-1");
                                                setParameter("agc", "3");
                                                setParameter("agc_orig", "1");
                                                setParameter("denoise", "3");
                                                setParameter("denoise_orig", "1");
                                                setParameter("silencesupress", "-1");
                                                setParameter("hardwaremedia", "0");
                                                setParameter("vad", "0");
                                                setParameter("alwaysvad", "0");

                                                setParameter("codec", "8,4,10");
                                                setParameter("use_g729", "3");
                                                setParameter("use_pcmu", "1");
                                                setParameter("use_pcma", "1");
                                                setParameter("use_opuswb", "1");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "1");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "2");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "3");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__Bandwidth);

                                            } else if (errorText.equals("2")) {
                                                // Presets "2", "4" and "5" do not set
                                                // silencesupress, so it keeps its previous value;
                                                // presets "0", "1" and "3" do set it.
                                                setParameter("recaudiobuffers", "10");
                                                setParameter("jittersize", "3");
                                                setParameter("keepaliveival", "18000");
                                                setParameter("registerinterval", "60");
                                                setParameter("codecframecount", "1");
                                                setParameter("aec", "1");
                                                setParameter("aec2", "1");
                                                setParameter("aec_orig", "-1");
                                                setParameter("agc", "3");
                                                setParameter("agc_orig", "1");
                                                setParameter("denoise", "3");
                                                setParameter("denoise_orig", "1");
                                                setParameter("hardwaremedia", "2");
                                                setParameter("vad", "0");
                                                setParameter("alwaysvad", "0");

                                                setParameter("codec", "11,6,1,2");
                                                setParameter("use_g729", "2");
                                                setParameter("use_pcmu", "2");
                                                setParameter("use_pcma", "2");
                                                setParameter("use_opuswb", "3");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "3");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "1");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "2");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__HighBandwidth);

                                            } else if (errorText.equals("3")) {
                                                setParameter("recaudiobuffers", "14");
                                                setParameter("jittersize", "3");
                                                setParameter("keepaliveival", "38000");
                                                setParameter("registerinterval", "300");
                                                setParameter("codecframecount", "2");
                                                setParameter("aec", "0");
                                                setParameter("aec2", "0");
                                                setParameter("aec_orig", "0");
                                                setParameter("agc", "0");
                                                setParameter("agc_orig", "0");
                                                setParameter("denoise", "0");
                                                setParameter("denoise_orig", "0");
                                                setParameter("silencesupress", "0");
                                                setParameter("hardwaremedia", "1");
                                                setParameter("vad", "1");
                                                setParameter("alwaysvad", "1");

                                                setParameter("codec", "1,2,3");
                                                setParameter("use_g729", "1");
                                                setParameter("use_pcmu", "3");
                                                setParameter("use_pcma", "2");
                                                setParameter("use_opuswb", "1");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "1");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "2");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "1");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__Cpu);

                                            } else if (errorText.equals("4")) {
                                                setParameter("recaudiobuffers", "10");
                                                setParameter("jittersize", "3");
                                                setParameter("keepaliveival", "28000");
                                                setParameter("registerinterval", "120");
                                                setParameter("codecframecount", "-1");
                                                setParameter("aec", "2");
                                                setParameter("aec2", "2");
                                                setParameter("aec_orig", "1,2,3");
                                                setParameter("agc", "2");
                                                setParameter("agc_orig", "3");
                                                setParameter("denoise", "2");
                                                setParameter("denoise_orig", "3");
                                                setParameter("hardwaremedia", "2");
                                                setParameter("vad", "2");
                                                setParameter("alwaysvad", "2");

                                                setParameter("codec", "6,11,8");
                                                setParameter("use_g729", "2");
                                                setParameter("use_pcmu", "2");
                                                setParameter("use_pcma", "2");
                                                setParameter("use_opuswb", "3");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "3");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "1");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "1");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__All);

                                            } else if (errorText.equals("5")) {
                                                setParameter("recaudiobuffers", "10");
                                                setParameter("jittersize", "2");
                                                setParameter("keepaliveival", "18000");
                                                setParameter("registerinterval", "60");
                                                setParameter("codecframecount", "1");
                                                setParameter("aec", "2");
                                                setParameter("aec2", "2");
                                                setParameter("aec_orig", "1,2,3");
                                                setParameter("agc", "2");
                                                setParameter("agc_orig", "3");
                                                setParameter("denoise", "2");
                                                setParameter("denoise_orig", "3");
                                                setParameter("hardwaremedia", "2");
                                                setParameter("vad", "2");
                                                setParameter("alwaysvad", "2");

                                                setParameter("codec", "11,6,1,8");
                                                setParameter("use_g729", "2");
                                                setParameter("use_pcmu", "2");
                                                setParameter("use_pcma", "1");
                                                setParameter("use_opuswb", "3");
                                                setParameter("use_opusuwb", "1");
                                                setParameter("use_opusswb", "1");
                                                setParameter("use_speexwb", "3");
                                                setParameter("use_speexuwb", "1");
                                                setParameter("use_gsm", "1");
                                                setParameter("use_speex", "1");
                                                setParameter("use_opus", "1");
                                                setParameter("use_ilbc", "1");

                                                message = getResources().getString(R.string.stoast) + ": " + getResources().getString(R.string.fine_tune__High);
                                            }
                                        }
                                    }

                                    // The toast appears only when one of the presets matched;
                                    // otherwise message stays empty.
                                    if (message != null && message.length() > 0) {
                                        showToast(message);
                                    }

                                    lastMessage = "";
                                    errorText = "";
                                    hostName = "";
                                    choiceLabels = "";
                                    choiceValues = "";
                                    defaultValue = "";
                                    refreshListFromPosition(position);
                                    dialog.dismiss();
                                }
                            });
                        }

                        alertDialog.show();
                    }

                    // Multi-select codec editor. The current value is a comma list of codec ids,
                    // and -1 stands for the optimal automatic choice. The handlers below map the
                    // boxes to ids as follows: PCMU 1, PCMA 2, GSM 3, iLBC 4, SPEEX 5, SPEEX-WB 6,
                    // G.729 8, OPUS 10, OPUS WB 11, OPUS UWB 12, OPUS SWB 13.
                    if (hostName.equals("3") && lastMessage.equals("codec")) {
                        String strings = choiceLabels;// names
                        String values = choiceValues;// values
                        String enabledList = errorText;

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View view = li.inflate(R.layout.adialog_codec, findViewById(R.id.codec_root_layout));

                        String[] arrayStrings = strings.split(",");
                        final String[] arrayValues = values.split(",");
                        String[] arrayEnabledList = enabledList.split(",");
                        // selItems has one slot per label and holds the working selection; an
                        // empty string marks a free slot. The enabled list is copied in from slot
                        // 0, so it must not have more entries than there are labels.
                        final String[] selItems = new String[arrayStrings.length];
                        for (int i = 0; i < selItems.length; i++) {
                            selItems[i] = "";
                        }

                        // copy the currently enabled codecs
                        for (int i = 0; i < arrayEnabledList.length; i++) {
                            selItems[i] = arrayEnabledList[i];
                        }

                        boolean optimalSet = false;

                        Button bt_ok = view.findViewById(R.id.btn_codec_ok);
                        CommonGui.getInstance().setButtonSelector(this, bt_ok);

                        final CheckBox cb_optimal = view.findViewById(R.id.optimal);
                        final CheckBox cb_pcmu = view.findViewById(R.id.pcmu);
                        final CheckBox cb_pcma = view.findViewById(R.id.pcma);
                        final CheckBox cb_gsm = view.findViewById(R.id.gsm);
                        final CheckBox cb_ilbc = view.findViewById(R.id.ilbc);
                        final CheckBox cb_speex = view.findViewById(R.id.speex);
                        final CheckBox cb_speexwb = view.findViewById(R.id.speex_wb);
                        final CheckBox cb_opus = view.findViewById(R.id.opus);
                        final CheckBox cb_opuswb = view.findViewById(R.id.opus_wb);
                        final CheckBox cb_opusuwb = view.findViewById(R.id.opus_uwb);
                        final CheckBox cb_opusswb = view.findViewById(R.id.opus_swb);
                        final CheckBox cb_g729 = view.findViewById(R.id.g729);

                        // If -1 appears anywhere, optimal wins: every codec box is shown
                        // unchecked. The other ids in selItems stay as they were until a box is
                        // clicked.
                        for (int i = 0; i < selItems.length; i++) {
                            if (selItems[i].equals("-1")) {
                                optimalSet = true;
                                cb_optimal.setChecked(true);

                                cb_pcmu.setVisibility(View.VISIBLE);
                                cb_pcma.setVisibility(View.VISIBLE);
                                cb_gsm.setVisibility(View.VISIBLE);
                                cb_ilbc.setVisibility(View.VISIBLE);
                                cb_speex.setVisibility(View.VISIBLE);
                                cb_speexwb.setVisibility(View.VISIBLE);
                                cb_opus.setVisibility(View.VISIBLE);
                                cb_opuswb.setVisibility(View.VISIBLE);
                                cb_opusuwb.setVisibility(View.VISIBLE);
                                cb_opusswb.setVisibility(View.VISIBLE);
                                cb_g729.setVisibility(View.VISIBLE);

                                cb_pcmu.setChecked(false);
                                cb_pcma.setChecked(false);
                                cb_gsm.setChecked(false);
                                cb_ilbc.setChecked(false);
                                cb_speex.setChecked(false);
                                cb_speexwb.setChecked(false);
                                cb_opus.setChecked(false);
                                cb_opuswb.setChecked(false);
                                cb_opusuwb.setChecked(false);
                                cb_opusswb.setChecked(false);
                                cb_g729.setChecked(false);

                                break;
                            }
                        }

                        if (!optimalSet) {
                            // Without optimal, only codecs whose label is present are shown. The
                            // search starts at label index 1, so the label at index 0 never makes
                            // a box visible. A box is checked when its fixed id appears anywhere
                            // in selItems.
                            for (int i = 1; i < arrayStrings.length; i++) {

                                if (arrayStrings[i].equals("PCMU")) {
                                    cb_pcmu.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("1")) {
                                            cb_pcmu.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("PCMA")) {
                                    cb_pcma.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("2")) {
                                            cb_pcma.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("GSM")) {
                                    cb_gsm.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("3")) {
                                            cb_gsm.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("iLBC")) {
                                    cb_ilbc.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("4")) {
                                            cb_ilbc.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("SPEEX")) {
                                    cb_speex.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("5")) {
                                            cb_speex.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("SPEEX-WB")) {
                                    cb_speexwb.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("6")) {
                                            cb_speexwb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                // The Opus labels are compared with string resources and the
                                // others with literal text, so the labels in slot 3 must match
                                // those texts exactly.
                                if (arrayStrings[i].equals(getResources().getString(R.string.codec__OPUS))) {
                                    cb_opus.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("10")) {
                                            cb_opus.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals(getResources().getString(R.string.codec__OPUS_WB))) {
                                    cb_opuswb.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("11")) {
                                            cb_opuswb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals(getResources().getString(R.string.codec__OPUS_UWB))) {
                                    cb_opusuwb.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("12")) {
                                            cb_opusuwb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals(getResources().getString(R.string.codec__OPUS_SWB))) {
                                    cb_opusswb.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("13")) {
                                            cb_opusswb.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                                if (arrayStrings[i].equals("G.729")) {
                                    cb_g729.setVisibility(View.VISIBLE);
                                    for (int ii = 0; ii < selItems.length; ii++) {
                                        if (selItems[ii].equals("8")) {
                                            cb_g729.setChecked(true);
                                            break;
                                        }
                                    }
                                }

                            }
                        }

                        alert.setView(view);
                        final AlertDialog alert_dialog = alert.create();
                        alert_dialog.setTitle(str);
                        alert_dialog.setIcon(R.drawable.dropdown);

                        // The dialog is shown before the click listeners are attached. No click
                        // can be handled before this method returns on the UI thread.
                        alert_dialog.show();


                        final String[] arrayStringsFinal = arrayStrings;

                        // Checking optimal clears every box and reduces selItems to the single id
                        // -1. Unchecking it switches to a default set: PCMU, PCMA, GSM and, when
                        // allowed, G.729. Each id is taken from the value at the same position as
                        // its label, not from the fixed ids.
                        cb_optimal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 2 optimal");

                                if (cb_optimal.isChecked()) {

                                    cb_pcmu.setChecked(false);// uncheck everything which was checked before
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                    cb_opusswb.setChecked(false);
                                    cb_g729.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        selItems[i] = "";
                                    }

                                    selItems[0] = "-1";

                                } else {

                                    for (int i = 0; i < selItems.length; i++) {// clear all elements
                                        selItems[i] = "";
                                    }

                                    // j refills selItems from slot 0 after it was cleared. When
                                    // G.729 is restricted and unpaid, it is skipped and its box
                                    // left unchecked, with an optional pro-version prompt.
                                    int j = 0;
                                    for (int i = 0; i < arrayStringsFinal.length; i++) {
                                        if (arrayStringsFinal[i] != null) {
                                            if (arrayStringsFinal[i].equals("PCMU")) {
                                                cb_pcmu.setChecked(true);
                                                selItems[j] = arrayValues[i];
                                                j++;
                                            }

                                            if (arrayStringsFinal[i].equals("PCMA")) {
                                                cb_pcma.setChecked(true);
                                                selItems[j] = arrayValues[i];
                                                j++;
                                            }

                                            if (arrayStringsFinal[i].equals("GSM")) {
                                                cb_gsm.setChecked(true);
                                                selItems[j] = arrayValues[i];
                                                j++;
                                            }

                                            if (arrayStringsFinal[i].equals("G.729")) {
                                                if (isPaid() || !PhoneCore.g729Restricted) {
                                                    cb_g729.setChecked(true);
                                                    selItems[j] = arrayValues[i];
                                                    j++;
                                                } else {
                                                    cb_g729.setChecked(false);
                                                    if (CommonGui.proVersionPromptCount("g729") > 0) showProVersionDialog();
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        });

                        // Every codec box follows the same pattern. Checking it unchecks optimal,
                        // removes the first -1 and puts the box's id into the first empty slot.
                        // Unchecking it removes the first slot holding that id. When no slot is
                        // empty, the id is not recorded even though the box shows as checked.
                        cb_pcmu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 pcmu");

                                if (cb_pcmu.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "1";
                                            break;
                                        }
                                    }

                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }
                                }
                            }
                        });

                        cb_pcma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 4 pcma");

                                if (cb_pcma.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "2";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("2")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_gsm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 5 gsm");

                                if (cb_gsm.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "3";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("3")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_ilbc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 6 ilbc");

                                if (cb_ilbc.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "4";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("4")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_speex.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 7 speex");

                                if (cb_speex.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "5";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("5")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_speexwb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 8 speex_wb");

                                if (cb_speexwb.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "6";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("6")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_opus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 10 opus");

                                if (cb_opus.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "10";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("10")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_opuswb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 11 opus wb");

                                if (cb_opuswb.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "11";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("11")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_opusuwb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 12 opus uwb");

                                if (cb_opusuwb.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "12";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("12")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_opusswb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 13 opus swb");

                                if (cb_opusswb.isChecked()) {
                                    cb_optimal.setChecked(false);

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("-1")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].length() <= 0) {
                                            selItems[i] = "13";
                                            break;
                                        }
                                    }
                                } else {

                                    for (int i = 0; i < selItems.length; i++) {
                                        if (selItems[i].equals("13")) {
                                            selItems[i] = "";
                                            break;
                                        }
                                    }

                                }
                            }
                        });

                        cb_g729.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 9 g729");

                                // G.729 cannot be turned on while it is restricted and unpaid: the
                                // box is forced back off and selItems is left untouched.
                                if (!isPaid() && PhoneCore.g729Restricted) {

                                    cb_g729.setChecked(false);

                                    showToast(getResources().getString(R.string.g729_notpaid));

                                } else {

                                    if (cb_g729.isChecked()) {
                                        cb_optimal.setChecked(false);

                                        for (int i = 0; i < selItems.length; i++) {
                                            if (selItems[i].equals("-1")) {
                                                selItems[i] = "";
                                                break;
                                            }
                                        }

                                        for (int i = 0; i < selItems.length; i++) {
                                            if (selItems[i].length() <= 0) {
                                                selItems[i] = "8";
                                                break;
                                            }
                                        }
                                    } else {

                                        for (int i = 0; i < selItems.length; i++) {
                                            if (selItems[i].equals("8")) {
                                                selItems[i] = "";
                                                break;
                                            }
                                        }

                                    }
                                }
                            }
                        });

                        bt_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 20 ok");

                                // Sort the slots with String.compareTo, which is text order, not
                                // numeric order: empty slots come first and "10" sorts before "2".
                                // Example: slots {"2", "10", "", "1"} become {"", "1", "10", "2"}
                                // and are joined as "1,10,2". The stored list therefore follows
                                // neither click order nor numeric order.
                                for (int i = 0; i < selItems.length; i++) {
                                    for (int j = (i + 1); j < selItems.length; j++) {
                                        if (selItems[i].compareTo(selItems[j]) > 0) {
                                            String temp = selItems[i];
                                            selItems[i] = selItems[j];
                                            selItems[j] = temp;
                                        }
                                    }
                                }

                                errorText = "";
                                for (int i = 0; i < selItems.length; i++) {
                                    if (selItems[i].length() > 0) {
                                        if (errorText.length() > 0)
                                            errorText += "," + selItems[i];
                                        else errorText = errorText + selItems[i];
                                    }

                                }

                                // The dialog is closed before the value is stored. Unlike the text
                                // dialogs, this path does not refresh the list.
                                alert_dialog.cancel();

                                synchronized (CommonGui.contactsByName) {
                                    CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                }
                                lastMessage = "";
                                errorText = "";
                                hostName = "";
                                choiceLabels = "";
                                choiceValues = "";
                                defaultValue = "";
                            }
                        });
                    }

                    // Single-choice preferred codec editor built from checkboxes. The value is one
                    // id, with -1 meaning automatic. A value that matches no box leaves every box
                    // unchecked.
                    if (hostName.equals("3") && lastMessage.equals("prefcodec")) {
                        String strings = choiceLabels;// names
                        final String values = choiceValues;// values
                        String selectedValue = errorText;

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View view = li.inflate(R.layout.adialog_prefcodec, findViewById(R.id.prefcodec_root_layout));

                        String[] arrayStrings = strings.split(",");
                        final String[] arrayValues = values.split(",");

                        final Button bt_ok = view.findViewById(R.id.btn_prefcodec_ok);
                        CommonGui.getInstance().setButtonSelector(this, bt_ok);

                        final CheckBox cb_auto = view.findViewById(R.id.pref_auto);
                        final CheckBox cb_pcmu = view.findViewById(R.id.pref_pcmu);
                        final CheckBox cb_pcma = view.findViewById(R.id.pref_pcma);
                        final CheckBox cb_gsm = view.findViewById(R.id.pref_gsm);
                        final CheckBox cb_ilbc = view.findViewById(R.id.pref_ilbc);
                        final CheckBox cb_speex = view.findViewById(R.id.pref_speex);
                        final CheckBox cb_speexwb = view.findViewById(R.id.pref_speex_wb);
                        final CheckBox cb_opus = view.findViewById(R.id.pref_opus);
                        final CheckBox cb_opuswb = view.findViewById(R.id.pref_opus_wb);
                        final CheckBox cb_opusuwb = view.findViewById(R.id.pref_opus_uwb);

                        final CheckBox cb_g729 = view.findViewById(R.id.pref_g729);

                        cb_auto.setVisibility(View.VISIBLE);
                        cb_pcmu.setVisibility(View.VISIBLE);
                        cb_pcma.setVisibility(View.VISIBLE);
                        cb_gsm.setVisibility(View.VISIBLE);
                        cb_ilbc.setVisibility(View.VISIBLE);
                        cb_speex.setVisibility(View.VISIBLE);
                        cb_speexwb.setVisibility(View.VISIBLE);
                        cb_g729.setVisibility(View.VISIBLE);
                        cb_opus.setVisibility(View.VISIBLE);
                        cb_opuswb.setVisibility(View.VISIBLE);
                        cb_opusuwb.setVisibility(View.VISIBLE);

                        if (selectedValue.equals("-1")) {
                            cb_auto.setChecked(true);
                        } else cb_auto.setChecked(false);

                        if (selectedValue.equals("1")) {
                            cb_pcmu.setChecked(true);
                        } else cb_pcmu.setChecked(false);

                        if (selectedValue.equals("2")) {
                            cb_pcma.setChecked(true);
                        } else cb_pcma.setChecked(false);

                        if (selectedValue.equals("3")) {
                            cb_gsm.setChecked(true);
                        } else cb_gsm.setChecked(false);

                        if (selectedValue.equals("4")) {
                            cb_ilbc.setChecked(true);
                        } else cb_ilbc.setChecked(false);

                        if (selectedValue.equals("5")) {
                            cb_speex.setChecked(true);
                        } else cb_speex.setChecked(false);

                        if (selectedValue.equals("6")) {
                            cb_speexwb.setChecked(true);
                        } else cb_speexwb.setChecked(false);

                        if (selectedValue.equals("8")) {
                            cb_g729.setChecked(true);
                        } else cb_g729.setChecked(false);

                        if (selectedValue.equals("10")) {
                            cb_opus.setChecked(true);
                        } else cb_opus.setChecked(false);

                        if (selectedValue.equals("11")) {
                            cb_opuswb.setChecked(true);
                        } else cb_opuswb.setChecked(false);

                        if (selectedValue.equals("13")) {
                            cb_opusuwb.setChecked(true);
                        } else cb_opusuwb.setChecked(false);

                        alert.setView(view);
                        final AlertDialog alert_dialog = alert.create();
                        alert_dialog.setTitle(str);
                        alert_dialog.setIcon(R.drawable.dropdown);

                        alert_dialog.show();

                        // Automatic cannot be cleared by clicking it: an unchecking click checks
                        // it again and keeps -1.
                        cb_auto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 auto");

                                if (cb_auto.isChecked()) {
                                    errorText = "-1";

                                    cb_auto.setChecked(true);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_pcmu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 pcmu");

                                // Each codec box makes itself the only checked box. Unchecking the
                                // current choice falls back to automatic (-1), so the selection
                                // never ends up empty.
                                if (cb_pcmu.isChecked()) {
                                    errorText = "1";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(true);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_pcma.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 pcma");

                                if (cb_pcma.isChecked()) {
                                    errorText = "2";

                                    cb_auto.setChecked(false);
                                    cb_pcma.setChecked(true);
                                    cb_pcmu.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_gsm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Gsm");

                                if (cb_gsm.isChecked()) {
                                    errorText = "3";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(true);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_ilbc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Ilbc");

                                if (cb_ilbc.isChecked()) {
                                    errorText = "4";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(true);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_speex.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Speex");

                                if (cb_speex.isChecked()) {
                                    errorText = "5";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(true);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_speexwb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Speex_wb");

                                if (cb_speexwb.isChecked()) {
                                    errorText = "6";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(true);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_g729.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 G729");

                                if (cb_g729.isChecked()) {
                                    // A restricted, unpaid G.729 pick is undone and falls back to
                                    // automatic.
                                    if (!isPaid() && PhoneCore.g729Restricted) {
                                        cb_g729.setChecked(false);
                                        showToast(getResources().getString(R.string.g729_notpaid));
                                        cb_auto.setChecked(true);
                                        errorText = "-1";
                                    } else {
                                        errorText = "8";

                                        cb_auto.setChecked(false);
                                        cb_pcmu.setChecked(false);
                                        cb_pcma.setChecked(false);
                                        cb_gsm.setChecked(false);
                                        cb_ilbc.setChecked(false);
                                        cb_speex.setChecked(false);
                                        cb_speexwb.setChecked(false);
                                        cb_g729.setChecked(true);
                                        cb_opus.setChecked(false);
                                        cb_opuswb.setChecked(false);
                                        cb_opusuwb.setChecked(false);
                                    }
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_opus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Opus");

                                if (cb_opus.isChecked()) {
                                    errorText = "10";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(true);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_opuswb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Opus_wb");

                                if (cb_opuswb.isChecked()) {
                                    errorText = "11";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(true);
                                    cb_opusuwb.setChecked(false);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        cb_opusuwb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 3 Opus_uwb");

                                if (cb_opusuwb.isChecked()) {
                                    errorText = "13";

                                    cb_auto.setChecked(false);
                                    cb_pcmu.setChecked(false);
                                    cb_pcma.setChecked(false);
                                    cb_gsm.setChecked(false);
                                    cb_ilbc.setChecked(false);
                                    cb_speex.setChecked(false);
                                    cb_speexwb.setChecked(false);
                                    cb_g729.setChecked(false);
                                    cb_opus.setChecked(false);
                                    cb_opuswb.setChecked(false);
                                    cb_opusuwb.setChecked(true);
                                } else {
                                    errorText = "-1";
                                    cb_auto.setChecked(true);
                                }
                            }
                        });

                        bt_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // errorText starts as the stored value, so pressing OK without
                                // touching any box writes the same value back.
                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 30 ok: " + errorText);

                                alert_dialog.cancel();

                                synchronized (CommonGui.contactsByName) {
                                    CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                }
                                lastMessage = "";
                                errorText = "";
                                hostName = "";
                                choiceLabels = "";
                                choiceValues = "";
                                defaultValue = "";
                            }
                        });
                    }

                    // Type 4 is plain text entry, with no special keys and no numeric keyboard. OK
                    // stores the trimmed text and refreshes the list through refreshList.
                    if (hostName.equals("4")) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);

                        alert.setMessage(str2);

                        alert.setCancelable(true);

                        final EditText input = new EditText(this);
                        LinearLayout ll = new LinearLayout(this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        ll.setLayoutParams(lp);
                        input.setLayoutParams(lp);
                        ll.setPadding(10, 0, 10, 0);

                        input.setSingleLine(true);// nincs tobbsoros editbox

                        if (errorText != null && errorText.length() > 0) {// fill textbox with current value
                            input.setText(errorText);
                        }

                        ll.addView(input);

                        alert.setView(ll);

                        alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 11 ok");

                                String name = input.getText().toString().trim();

                                if (name != null) {
                                    errorText = name;
                                }

                                synchronized (CommonGui.contactsByName) {
                                    CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                }
                                lastMessage = "";
                                errorText = "";
                                hostName = "";
                                choiceLabels = "";
                                choiceValues = "";
                                defaultValue = "";
                                refreshList(position, "");
                            }
                        });

                        alert.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 11 cancel");
                            }
                        });

                        final AlertDialog dialog = alert.create();
                        dialog.setTitle(str);
                        dialog.setIcon(R.drawable.dropdown);

                        dialog.show();
                    }

                    if (hostName.equals("5")) {

                        // Settings are written to the active account file before another activity
                        // opens. settingsChanged was set at the start of this click, so this block
                        // always runs on this path.
                        if (settingsChanged) {
                            settingsChanged = false;
                            commitSettingsMap();
                            CommonGui.saveSettingsToFile(CommonGui.getInstance().getActiveAccSettingsFileName());
                            CommonGui.getInstance().putToDebugLog("EVENT, Settings on open new activity, Settings saved to file", 5);
                        }

                        CommonGui.getInstance().log(4, "EVENT, settings onListItemClick start activity: " + lastMessage);

                        if (lastMessage.equals("filters")) {
                            Intent intent = new Intent(this, Filters.class);
                            startActivity(intent);
                        }

                        if (lastMessage.equals("numrewriterulesadv")) {
                            Intent intent = new Intent(this, RewriteRules.class);
                            startActivity(intent);
                        }

                        if (lastMessage.equals("accounts")) {
                            Intent intent = new Intent(this, Accounts.class);
                            startActivity(intent);
                        }

                    }

                    // Type 6 opens a submenu inside this activity. settingsLevel selects which
                    // rows refreshListFromPosition(0) shows, and the title gets the submenu name.
                    // parseIntOrDefault of a literal always yields that literal, here 1.
                    if (hostName.equals("6")) {

                        if (lastMessage.equals("submenu_sipsettings")) {

                            settingsLevel = CommonGui.parseIntOrDefault("1", 5);
                            refreshListFromPosition(0);

                            String strTitle = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_sipsettings);

                            // With brandSipName set, "SIP" in the title is replaced by app_name.
                            if (PhoneCore.brandSipName) strTitle = strTitle.replace("SIP", getParameter("app_name"));

                            titleView.setText(strTitle);

                        } else if (lastMessage.equals("submenu_media")) {

                            settingsLevel = CommonGui.parseIntOrDefault("2", 5);
                            refreshListFromPosition(0);

                            String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_media);
                            titleView.setText(str3);

                        } else if (lastMessage.equals("submenu_video")) {

                            settingsLevel = CommonGui.parseIntOrDefault("8", 0);
                            refreshListFromPosition(0);

                            String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_video);
                            titleView.setText(str3);

                        } else if (lastMessage.equals("submenu_calldivert")) {

                            settingsLevel = CommonGui.parseIntOrDefault("3", 0);
                            refreshListFromPosition(0);

                            String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_calldivert);
                            titleView.setText(str3);

                        } else if (lastMessage.equals("submenu_profile")) {

                            settingsLevel = CommonGui.parseIntOrDefault("9", 0);
                            refreshListFromPosition(0);

                            String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_profile);
                            titleView.setText(str3);

                        } else if (lastMessage.equals("submenu_general")) {

                            settingsLevel = CommonGui.parseIntOrDefault("4", 0);
                            refreshListFromPosition(0);

                            String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_general);
                            titleView.setText(str3);

                        } else if (lastMessage.equals("submenu_integrate")) {

                            // The integrate submenu is shown before CALL_PHONE is checked. The
                            // permission is requested with code 1919, either directly or 3 s after
                            // a rationale toast.
                            settingsLevel = CommonGui.parseIntOrDefault("5", 0);
                            refreshListFromPosition(0);

                            titleView.setText(getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_integrate));

                            CommonGui.getInstance().canUseConnectionService();

                            if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {

                                    showToast(SettingsCache.appName + " needs permission to make GSM calls");

                                    // request the permission again after the explanation was shown
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.CALL_PHONE}, 1919);

                                            } catch (Throwable t) {
                                                CommonGui.getInstance().logError(2, "request permission inner run: " + Integer.toString(1919), t);
                                            }
                                        }
                                    }, 3000);

                                } else {// Otherwise, directly ask for permission
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1919);
                                }

                            } else {

                                // With the permission already granted, the same level and title
                                // are set again.
                                settingsLevel = CommonGui.parseIntOrDefault("5", 0);
                                refreshListFromPosition(0);

                                String str3 = getResources().getString(R.string.settings_title) + " - " + getResources().getString(R.string.sett_display_name_submenu_integrate);
                                titleView.setText(str3);
                            }

                        } else if (lastMessage.equals("submenu_advanced_artcl")) {

                            // Level 6 keeps the previous title.
                            settingsLevel = 6;
                            refreshListFromPosition(0);
                        }

                    }

                    // Type 7 call access selector. Its items come from a string array whose
                    // resource name is itself stored in call_access_list; an empty array opens no
                    // dialog.
                    if (hostName.equals("7")) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(this);

                        alert.setMessage(str2);

                        String str3 = getResources().getString(R.string.call_access_list).trim();
                        int resCallAccessList = getResArrayId(str3);
                        String[] arrayStrings = getResources().getStringArray(resCallAccessList);
                        if (arrayStrings == null || arrayStrings.length <= 0) return;

                        final String[] arrayValues = new String[arrayStrings.length];
                        for (int i = 0; i < arrayStrings.length; i++) {
                            if (arrayStrings[i] == null || arrayStrings[i].length() <= 0) continue;

                            // The text before the first comma is the stored value. An entry
                            // without a comma is its own value, except the not-selected label in
                            // one of the first two positions, which stores an empty value.
                            int idx = arrayStrings[i].indexOf(",");
                            if (idx >= 0) {
                                arrayValues[i] = (arrayStrings[i].substring(0, idx));
                            } else {
                                if (i <= 1 && arrayStrings[i].equals(getResources().getString(R.string.arrays_not_selected)))
                                    arrayValues[i] = "";
                                else
                                    arrayValues[i] = arrayStrings[i];
                            }
                        }

                        LinearLayout ll = new LinearLayout(this);
                        final Spinner spinner = new Spinner(this);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        ll.setLayoutParams(lp);
                        spinner.setLayoutParams(lp);
                        ll.setPadding(10, 0, 10, 0);

                        ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(spinnerArrayAdapter);

                        // Preselect by value; an empty value or "-1" selects the first entry.
                        if (errorText != null && errorText.length() > 0 && !errorText.equals("-1")) {// fill texbox with current value

                            for (int i = 0; i < arrayStrings.length; i++) {
                                if (errorText.equals(arrayValues[i])) {
                                    spinner.setSelection(i);
                                    break;
                                }
                            }
                        } else {
                            spinner.setSelection(0);
                        }

                        for (int i = 0; i < arrayStrings.length; i++) {
                            spinnerArrayAdapter.add(arrayStrings[i]);
                        }

                        ll.addView(spinner);

                        alert.setView(ll);

                        alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        AlertDialog dialog = alert.create();
                        dialog.setTitle(str);
                        dialog.setIcon(R.drawable.dropdown);
                        dialog.show();

                        // The spinner reports its initial selection through onItemSelected once,
                        // after layout. cancelled starts false, so that first callback only sets
                        // the flag and every later selection is stored at once. The OK button has
                        // no action of its own; picking an item is what saves it.
                        cancelled = false;

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                if (cancelled) {
                                    errorText = arrayValues[position];

                                    synchronized (CommonGui.contactsByName) {
                                        CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                    }
                                    lastMessage = "";
                                    errorText = "";
                                    hostName = "";
                                    choiceLabels = "";
                                    choiceValues = "";
                                    defaultValue = "";
                                }

                                cancelled = true;
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                    }

                    if (hostName.equals("8")) {

                        if (lastMessage.equals("reset_settings")) {

                            final AlertDialog.Builder alert = new AlertDialog.Builder(this);

                            alert.setCancelable(true);
                            alert.setMessage(getResources().getString(R.string.reset_settings_msg));

                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 13 ok");

                                    CommonGui gui = CommonGui.getInstance();
                                    Activity activity = Settings.instance;
                                    try {
                                        // The reset keeps the account fields: they are read before
                                        // the reset and written back after initializeSettings, so
                                        // the defaults cannot overwrite them. The write-back runs
                                        // even when Settings.instance is null and nothing was
                                        // reset.
                                        gui.log(2, "EVENT, commongui ResetSettings start");

                                        // keep the account data over the reset
                                        String username = CommonGui.getInstance().getParameter("username");
                                        String password = CommonGui.getInstance().getParameter("password");
                                        String serverOrig = CommonGui.getInstance().getParameter("serveraddress_orig");
                                        String serverUser = CommonGui.getInstance().getParameter("serveraddress_user");
                                        String proxy = CommonGui.getInstance().getParameter("proxyaddress");
                                        String sipUsername = CommonGui.getInstance().getParameter("sipusername");
                                        String displayName = CommonGui.getInstance().getParameter("displayname");
                                        String email = CommonGui.getInstance().getParameter("email");
                                        String voicemail = CommonGui.getInstance().getParameter("voicemail");
                                        String callForwardOnBusy = CommonGui.getInstance().getParameter("callforwardonbusy");

                                        if (Settings.instance != null) {
                                            if (CommonGui.fileExists(CommonGui.getInstance().getActiveAccSettingsFileName())) {
                                                CommonGui.deleteFileByName(CommonGui.getInstance().getActiveAccSettingsFileName());
                                            }
                                            if (CommonGui.parameterCache != null) {
                                                // The cache is replaced, not cleared. Code that
                                                // synchronizes on CommonGui.parameterCache after
                                                // this line locks the new map, not the one held
                                                // here.
                                                synchronized (CommonGui.parameterCache) {
                                                    CommonGui.parameterCache = null;
                                                    CommonGui.parameterCache = new HashMap<>();
                                                }
                                            }
                                            if (CommonGui.accountsList != null) {
                                                for (int i = 0; i < CommonGui.accountsList.size(); i++) {
                                                    // The active account is the first entry whose slot 1
                                                    // is "true"; only that entry is removed.
                                                    if (CommonGui.accountsList.get(i).get(1).equals("true")) {
                                                        CommonGui.accountsList.remove(i);
                                                        break;
                                                    }
                                                }
                                            }
                                            Settings.initializeSettings(Settings.instance);
                                            gui.log(2, "EVENT, commongui ResetSettings InitializeSettings: "
                                                    + activity.getResources().getString(R.string.reset_settings_msg2));
                                        }

                                        CommonGui.getInstance().saveParameter("username", username);
                                        CommonGui.getInstance().saveParameter("password", password);
                                        CommonGui.getInstance().saveParameter("serveraddress_orig", serverOrig);
                                        CommonGui.getInstance().saveParameter("serveraddress_user", serverUser);
                                        CommonGui.getInstance().saveParameter("proxyaddress", proxy);
                                        CommonGui.getInstance().saveParameter("sipusername", sipUsername);
                                        CommonGui.getInstance().saveParameter("displayname", displayName);
                                        CommonGui.getInstance().saveParameter("email", email);
                                        CommonGui.getInstance().saveParameter("voicemail", voicemail);
                                        CommonGui.getInstance().saveParameter("callforwardonbusy", callForwardOnBusy);
                                        gui.log(2, "EVENT, commongui ResetSettings end");
                                    } catch (Throwable ex) {
                                        gui.logError(2, "commongui ResetSettings", ex);
                                    }

                                    // The toast shows even when the reset failed and the failure
                                    // was only logged.
                                    showToast(getResources().getString(R.string.reset_settings_msg2));
                                }
                            });

                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 13 cancel");
                                }
                            });

                            AlertDialog dialog = alert.create();
                            dialog.setTitle(getResources().getString(R.string.sett_display_name_reset_settings));
                            dialog.setIcon(R.drawable.dropdown);

                            dialog.show();
                        }

                        // For productId 27, these rows open the registration and client area pages
                        // in a browser.
                        if (PhoneCore.productId == 27) {
                            if (lastMessage.equals("new_user_artcl")) {
                                CommonGui.getInstance();
                                CommonGui.openWebUrl(this, "https://www.brand-two.example/whmcs/register.php");
                            }
                            if (lastMessage.equals("recharge_artcl")) {
                                CommonGui.getInstance();
                                CommonGui.openWebUrl(this, "https://www.brand-two.example/whmcs/clientarea.php");
                            }
                        }

                        if (lastMessage.equals("devtest")) {

                            String strTitle = getResources().getString(R.string.sett_display_name_devtest);

                            AlertDialog.Builder alert = new AlertDialog.Builder(this);

                            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = li.inflate(R.layout.adialog_devtest, findViewById(R.id.root_layout));

                            CheckBox cb_test1 = view.findViewById(R.id.test_1);
                            CheckBox cb_test2 = view.findViewById(R.id.test_2);
                            CheckBox cb_test3 = view.findViewById(R.id.test_3);
                            CheckBox cb_test4 = view.findViewById(R.id.test_4);
                            CheckBox cb_test5 = view.findViewById(R.id.test_5);
                            CheckBox cb_test6 = view.findViewById(R.id.test_6);
                            CheckBox cb_test7 = view.findViewById(R.id.test_7);
                            CheckBox cb_test8 = view.findViewById(R.id.test_8);
                            CheckBox cb_test9 = view.findViewById(R.id.test_9);
                            final CheckBox cb_test1F = cb_test1;
                            final CheckBox cb_test2F = cb_test2;
                            final CheckBox cb_test3F = cb_test3;
                            final CheckBox cb_test4F = cb_test4;
                            final CheckBox cb_test5F = cb_test5;
                            final CheckBox cb_test6F = cb_test6;
                            final CheckBox cb_test7F = cb_test7;
                            final CheckBox cb_test8F = cb_test8;
                            final CheckBox cb_test9F = cb_test9;

                            // devtest holds nine 0/1 flags in a fixed order. Fewer than nine
                            // entries make the indexing below throw; the outer handler logs it and
                            // no dialog opens.
                            String[] array_enabled = errorText.split(",");
                            if (array_enabled[0].equals("1"))
                                cb_test1.setChecked(true);
                            if (array_enabled[1].equals("1"))
                                cb_test2.setChecked(true);
                            if (array_enabled[2].equals("1"))
                                cb_test3.setChecked(true);
                            if (array_enabled[3].equals("1"))
                                cb_test4.setChecked(true);
                            if (array_enabled[4].equals("1"))
                                cb_test5.setChecked(true);
                            if (array_enabled[5].equals("1"))
                                cb_test6.setChecked(true);
                            if (array_enabled[6].equals("1"))
                                cb_test7.setChecked(true);
                            if (array_enabled[7].equals("1"))
                                cb_test8.setChecked(true);
                            if (array_enabled[8].equals("1"))
                                cb_test9.setChecked(true);

                            alert.setView(view);

                            alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 14 ok");

                                    // Always writes nine flags. For example, with only the first
                                    // and last boxes checked the value is "1,0,0,0,0,0,0,0,1".
                                    errorText = "";

                                    if (cb_test1F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test2F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test3F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test4F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test5F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test6F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test7F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test8F.isChecked()) {
                                        errorText = errorText + "1,";
                                    } else {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_test9F.isChecked()) {
                                        errorText = errorText + "1";
                                    } else {
                                        errorText = errorText + "0";
                                    }

                                    synchronized (CommonGui.contactsByName) {
                                        CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                    }
                                    lastMessage = "";
                                    errorText = "";
                                    hostName = "";
                                    choiceLabels = "";
                                    choiceValues = "";
                                    defaultValue = "";
                                }
                            });

                            AlertDialog dialog = alert.create();
                            dialog.setTitle(strTitle);
                            dialog.setIcon(R.drawable.icon);
                            dialog.show();

                        }

                        // This row only logs an error.
                        if (lastMessage.equals("settobasefunctionality")) {
                            CommonGui.getInstance().log(2, "ERROR, settobasefunctionality not implemented any more");
                        }

                        // aec_orig multi-select, with ids matched to the boxes below: -1 auto, 0
                        // none, 1 software, 2 native, 3 fast, 4 decrease volume.
                        if (lastMessage.equals("aec_orig")) {

                            String strTitle = getResources().getString(R.string.sett_display_name_aec_orig);

                            AlertDialog.Builder alert = new AlertDialog.Builder(this);

                            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = li.inflate(R.layout.adialog_aec, findViewById(R.id.root_layout));

                            final CheckBox cb_auto = view.findViewById(R.id.aec_auto);
                            final CheckBox cb_none = view.findViewById(R.id.aec_none);
                            final CheckBox cb_software = view.findViewById(R.id.aec_software);
                            final CheckBox cb_native = view.findViewById(R.id.aec_native);
                            final CheckBox cb_fast = view.findViewById(R.id.aec_fast);
                            final CheckBox cb_decrease = view.findViewById(R.id.aec_decrease_volume);

                            String[] array_enabled = errorText.split(",");
                            for (int i = 0; i < array_enabled.length; i++) {
                                if (array_enabled[i].equals("-1")) {
                                    cb_auto.setChecked(true);
                                }
                                if (array_enabled[i].equals("0")) {
                                    cb_none.setChecked(true);
                                }
                                if (array_enabled[i].equals("1")) {
                                    cb_software.setChecked(true);
                                }
                                if (array_enabled[i].equals("2")) {
                                    cb_native.setChecked(true);
                                }
                                if (array_enabled[i].equals("3")) {
                                    cb_fast.setChecked(true);
                                }
                                if (array_enabled[i].equals("4")) {
                                    cb_decrease.setChecked(true);
                                }
                            }

                            alert.setView(view);

                            alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 15 ok");

                                    // Ids are appended in a fixed order, each followed by a comma,
                                    // and the trailing comma is then removed. With auto and native
                                    // checked this gives "-1,2," and then "-1,2".
                                    errorText = "";

                                    if (cb_auto.isChecked()) {
                                        errorText = errorText + "-1,";
                                    }
                                    if (cb_none.isChecked()) {
                                        errorText = errorText + "0,";
                                    }
                                    if (cb_software.isChecked()) {
                                        errorText = errorText + "1,";
                                    }
                                    if (cb_native.isChecked()) {
                                        errorText = errorText + "2,";
                                    }
                                    if (cb_fast.isChecked()) {
                                        errorText = errorText + "3,";
                                    }
                                    if (cb_decrease.isChecked()) {
                                        errorText = errorText + "4,";
                                    }
                                    // drop the trailing comma
                                    errorText = errorText.substring(0, errorText.length() - 1);

                                    synchronized (CommonGui.contactsByName) {
                                        CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                    }
                                    lastMessage = "";
                                    errorText = "";
                                    hostName = "";
                                    choiceLabels = "";
                                    choiceValues = "";
                                    defaultValue = "";
                                }
                            });

                            AlertDialog dialog = alert.create();
                            dialog.setTitle(strTitle);
                            dialog.setIcon(R.drawable.dropdown);
                            dialog.show();

                            // Auto and none each clear every other box when checked. The other
                            // four boxes only clear auto and none. If a click leaves none,
                            // software, native, fast and decrease all unchecked, none is checked
                            // again.
                            cb_auto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 16 auto");
                                    if (cb_auto.isChecked()) {
                                        cb_none.setChecked(false);
                                        cb_software.setChecked(false);
                                        cb_native.setChecked(false);
                                        cb_fast.setChecked(false);
                                        cb_decrease.setChecked(false);
                                    }
                                }
                            });

                            cb_none.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 17 none");
                                    if (cb_none.isChecked()) {
                                        cb_auto.setChecked(false);
                                        cb_software.setChecked(false);
                                        cb_native.setChecked(false);
                                        cb_fast.setChecked(false);
                                        cb_decrease.setChecked(false);
                                    }
                                    if (!cb_none.isChecked() && !cb_software.isChecked() && !cb_native.isChecked() && !cb_fast.isChecked()
                                            && !cb_decrease.isChecked()) {
                                        cb_none.setChecked(true);
                                    }
                                }
                            });

                            cb_software.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 18 soft");
                                    if (cb_software.isChecked()) {
                                        cb_auto.setChecked(false);
                                        cb_none.setChecked(false);
                                    }
                                    if (!cb_none.isChecked() && !cb_software.isChecked() && !cb_native.isChecked() && !cb_fast.isChecked()
                                            && !cb_decrease.isChecked()) {
                                        cb_none.setChecked(true);
                                    }
                                }
                            });

                            cb_native.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 19 native");
                                    if (cb_native.isChecked()) {
                                        cb_auto.setChecked(false);
                                        cb_none.setChecked(false);
                                    }
                                    if (!cb_none.isChecked() && !cb_software.isChecked() && !cb_native.isChecked() && !cb_fast.isChecked()
                                            && !cb_decrease.isChecked()) {
                                        cb_none.setChecked(true);
                                    }
                                }
                            });

                            cb_fast.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 20 fast");
                                    if (cb_fast.isChecked()) {
                                        cb_auto.setChecked(false);
                                        cb_none.setChecked(false);
                                    }
                                    if (!cb_none.isChecked() && !cb_software.isChecked() && !cb_native.isChecked() && !cb_fast.isChecked()
                                            && !cb_decrease.isChecked()) {
                                        cb_none.setChecked(true);
                                    }
                                }
                            });

                            cb_decrease.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 21 dercrease");
                                    if (cb_decrease.isChecked()) {
                                        cb_auto.setChecked(false);
                                        cb_none.setChecked(false);
                                    }
                                    if (!cb_none.isChecked() && !cb_software.isChecked() && !cb_native.isChecked() && !cb_fast.isChecked()
                                            && !cb_decrease.isChecked()) {
                                        cb_none.setChecked(true);
                                    }
                                }
                            });
                        }

                        // Server address editor with an optional fixed suffix,
                        // PhoneCore.topDomain, shown in its own field next to a narrower input.
                        if (lastMessage.equals("serveraddress_user")) {

                            String strTitle = getResources().getString(R.string.sett_display_name_serveraddress_user);
                            String strComment = getResources().getString(R.string.sett_comment_serveraddress_user);

                            AlertDialog.Builder alert = new AlertDialog.Builder(this);

                            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = li.inflate(R.layout.adialog_srvaddr, findViewById(R.id.root_layout));

                            TextView msgField = view.findViewById(R.id.msg_field);
                            final EditText addressInput = view.findViewById(R.id.serveraddress);
                            ImageButton helpButton = view.findViewById(R.id.srvaddr_help);
                            TextView topDomainField = view.findViewById(R.id.topdomain_field);

                            // A null topDomain is normalised to "" so that the length checks below
                            // hold.
                            if (PhoneCore.topDomain == null) {
                                PhoneCore.topDomain = "";
                            }
                            if (PhoneCore.topDomain.length() > 0) {
                                addressInput.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3F));
                                topDomainField.setVisibility(View.VISIBLE);
                                topDomainField.setText(PhoneCore.topDomain);
                            }

                            if (PhoneCore.productId == 45) {
                                strComment = getResources().getString(R.string.sett_comment_serveraddress_user_cryptphone);
                            } else if (PhoneCore.productId == 46) {
                                strTitle = getResources().getString(R.string.sett_display_name_serveraddress_user_tunnel_autoprov);
                                strComment = getResources().getString(R.string.sett_comment_serveraddress_user_tunnel_autoprov_gmsdialer);
                            }

                            // A non-empty server_label overrides every title chosen above.
                            if (getParameter("server_label") != null && getParameter("server_label").length() > 0) {
                                strTitle = getParameter("server_label").trim();
                            }

                            // Titles that mention "op code" or "operator code", in any case, get
                            // the operator-code help text.
                            if (strTitle.toLowerCase().indexOf("op code") >= 0 || strTitle.toLowerCase().indexOf("operator code") >= 0) {
                                msgField.setText(getResources().getString(R.string.sett_comment_serveraddress_user_operator));
                            } else {
                                msgField.setText(strComment);
                            }

                            // With an upper server and serverInputMode 0, the field edits
                            // upperserver instead.
                            if (PhoneCore.useUpperServer && PhoneCore.serverInputMode == 0) {
                                errorText = getParameter("upperserver");
                            }

                            if (errorText != null && errorText.length() > 0) {// fill textbox with current value
                                String current = errorText;
                                // Every occurrence of topDomain is removed for display, and the
                                // suffix is appended once on save. With topDomain "-t", a stored
                                // "abc-t" shows as "abc" and saves back as "abc-t".
                                if (PhoneCore.topDomain.length() > 0) {
                                    current = current.replace(PhoneCore.topDomain, "");
                                }
                                addressInput.setText(current);
                            }

                            alert.setView(view);

                            alert.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 22 ok");

                                    String address = addressInput.getText().toString().trim();

                                    if (address != null) {

                                        // A leading "sip:" in any case is removed.
                                        if (address.toLowerCase().indexOf("sip:") == 0) {
                                            address = address.substring(address.indexOf(":") + 1);
                                        }
                                        if (PhoneCore.topDomain.length() > 0) {
                                            address = address + PhoneCore.topDomain;
                                        }
                                        errorText = address;

                                        // Upper-server mode stores the address in upperserver, and
                                        // also in serveraddress_user when serverInputMode > 0. It
                                        // then clears the working fields and returns, skipping the
                                        // contactsByName update and the list refresh below.
                                        if (PhoneCore.useUpperServer) {
                                            setParameter("upperserver", errorText);
                                            if (PhoneCore.serverInputMode > 0) {
                                                setParameter("serveraddress_user", errorText);
                                            }
                                            lastMessage = "";
                                            errorText = "";
                                            hostName = "";
                                            choiceLabels = "";
                                            choiceValues = "";
                                            defaultValue = "";
                                            return;
                                        }

                                        if (PhoneCore.serverInputMode > 0) {
                                            // In operator-code-only mode, a dot anywhere after the
                                            // first character is refused with a warning. The
                                            // positive button has already closed the dialog, so
                                            // the typed text is discarded and the list is not
                                            // refreshed.
                                            if (PhoneCore.operatorCodeOnly && errorText.indexOf(".") > 0) {
                                                CommonGui.getInstance().showAlert(Settings.instance,
                                                        getResources().getString(R.string.warning),
                                                        getResources().getString(R.string.warning_msg_2), true);
                                                return;
                                            }

                                            // Lowercased only in this mode.
                                            errorText = errorText.toLowerCase();

                                            // Only addresses with a dot after the first character,
                                            // or the single literal name tested here, update
                                            // serveraddress_orig. That entry's list is changed in
                                            // place, so its slot 0 takes the new address. The put
                                            // under lastMessage that follows is replaced by the
                                            // put after this block.
                                            if (errorText.indexOf(".") > 0 || errorText.toLowerCase().equals("mizu")) {
                                                synchronized (CommonGui.contactsByName) {
                                                    List<String> origList = CommonGui.contactsByName.get("serveraddress_orig");
                                                    origList.set(0, errorText);
                                                    CommonGui.contactsByName.put(lastMessage, origList);
                                                }
                                            }
                                        } else {
                                            synchronized (CommonGui.contactsByName) {
                                                List<String> origList = CommonGui.contactsByName.get("serveraddress_orig");
                                                origList.set(0, errorText);
                                                CommonGui.contactsByName.put(lastMessage, origList);
                                            }
                                        }

                                        synchronized (CommonGui.contactsByName) {
                                            CommonGui.contactsByName.put(lastMessage, buildValueList(errorText, hostName, defaultValue, choiceLabels, choiceValues));
                                        }
                                        lastMessage = "";
                                        errorText = "";
                                        hostName = "";
                                        choiceLabels = "";
                                        choiceValues = "";
                                        defaultValue = "";
                                    }
                                    // The list is refreshed after every OK that gets past the
                                    // upper-server and operator-code returns.
                                    refreshListFromPosition(position);
                                }
                            });

                            final AlertDialog serverDialog = alert.create();

                            addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        if (errorText == null || errorText.length() <= 0)// show keyboard only if editbox is empty
                                            serverDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                }
                            });

                            addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                    if (actionId == EditorInfo.IME_ACTION_DONE || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                                        serverDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                                    }
                                    return true;
                                }
                            });

                            serverDialog.setTitle(strTitle);
                            serverDialog.setIcon(R.drawable.dropdown);
                            serverDialog.show();

                            helpButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View helpView) {

                                    CommonGui.getInstance().log(5, "EVENT, settings onListItemClick 23 help");

                                    final Settings settings = Settings.this;
                                    try {
                                        String helpTitle = settings.getResources().getString(R.string.menu_help);
                                        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(settings);
                                        LayoutInflater helpInflater = (LayoutInflater) settings.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View helpLayout = helpInflater.inflate(R.layout.adialog_srvaddrhelp, settings.findViewById(R.id.root_layout));

                                        LinearLayout providerLayout = helpLayout.findViewById(R.id.layout_voipprovider);
                                        CommonGui.getInstance().applyLayoutStyle(settings, providerLayout, 0);
                                        LinearLayout createAccountLayout = helpLayout.findViewById(R.id.layout_createaccount);
                                        CommonGui.getInstance().applyLayoutStyle(settings, createAccountLayout, 0);
                                        TextView helpText = helpLayout.findViewById(R.id.tv_srvaddr_help);

                                        // A registration URI shorter than five characters counts
                                        // as absent and hides the create-account row.
                                        if (getParameter("new_user_reg_uri") == null || getParameter("new_user_reg_uri").length() < 5) {
                                            createAccountLayout.setVisibility(View.GONE);
                                        }

                                        // Custom brands get their own help text and no provider
                                        // row.
                                        if (PhoneCore.customBrand) {
                                            helpText.setText(settings.getResources().getString(R.string.srvaddr_help_customized));
                                            providerLayout.setVisibility(View.GONE);
                                        }

                                        helpBuilder.setView(helpLayout);
                                        helpBuilder.setNegativeButton(settings.getResources().getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                        AlertDialog helpDialog = helpBuilder.create();
                                        helpDialog.setTitle(helpTitle);
                                        helpDialog.setIcon(R.drawable.icon_help);
                                        helpDialog.show();

                                        // Tapping the provider row only logs the event.
                                        if (providerLayout != null) {
                                            providerLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    CommonGui.getInstance().log(5, "EVENT, settings server address help voip provider");
                                                }
                                            });
                                        }

                                        if (createAccountLayout != null) {
                                            createAccountLayout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    CommonGui.openWebUrl(settings, getParameter("new_user_reg_uri"));
                                                }
                                            });
                                        }

                                    } catch (Throwable ex) {
                                        CommonGui.getInstance().logError(2, "settings ServerAddressHelp", ex);
                                    }
                                }
                            });
                        }

                        // Opens the system ringtone picker with silent hidden and default shown;
                        // the result comes back under request code 99.
                        if (lastMessage.equals("ringtone")) {

                            String pickerTitle = getResources().getString(R.string.ringtone_title) + " " + getParameter("app_name");
                            String currentUri = getParameter(lastMessage);

                            Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                            intent.putExtra("android.intent.extra.ringtone.TITLE", pickerTitle);
                            intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
                            intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                            // A stored URI of two characters or fewer is not passed as the current
                            // selection.
                            if (currentUri != null && currentUri.length() > 2) {
                                intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(currentUri));
                            }
                            // 7 is RingtoneManager.TYPE_ALL, the ringtone, notification and alarm
                            // types combined.
                            intent.putExtra("android.intent.extra.ringtone.TYPE", 7);
                            startActivityForResult(intent, 99);
                        }

                    }

                }
            }
        } catch (Throwable ex) {
            // Any failure in this handler, including missing entries and malformed value lists, is
            // logged at level 2, and the click is otherwise ignored.
            CommonGui.getInstance().logError(2, "settings list onclick", ex);
        }
    }


    /**
     * Adapter that binds settings rows to the settings_row layout and styles each row.
     */
    public static final class SettingsRowAdapter extends SimpleAdapter {


        public SettingsRowAdapter(Context context, List<HashMap<String, Object>> data, String[] from, int[] to) {
            super(context, data, R.layout.settings_row, from, to);
        }

        /**
         * Styles each row through the static Settings.instance, so rows must only be rendered
         * while that instance is set. If the base view is null, the recycled view is returned
         * unstyled. On any exception, whatever view was obtained so far is returned, possibly
         * null.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            try {
                v = super.getView(position, convertView, parent);
                if (v != null) {
                    LinearLayout l = (LinearLayout) v.findViewById(R.id.settings_row_layout);
                    CommonGui.getInstance().applyLayoutStyle(instance, l, 3);
                } else {
                    if (convertView != null) {
                        v = convertView;
                    }
                }
            } catch (Throwable ex) {
                CommonGui.getInstance().logError(2, "settings SpecialAdapter getView", ex);
            }

            return v;
        }

    }
}

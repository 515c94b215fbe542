package com.LorneNex.wishtalk;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.content.res.TypedArray;
import android.util.TypedValue;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import com.lanmelio.mizudroid.sipstack.SipStackManager;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import com.lanmelio.mizudroid.sipstack.AppUtil;
import com.lanmelio.mizudroid.sipstack.PhoneApi;

/**
 * Activity for the in-call screen, handling outgoing and incoming calls. Call data lives in static
 * fields, so it is shared with any other instance of this screen and outlives it.
 * Builds the call-function button row, starts outgoing calls and handles mute,
 * DTMF, chat and hang-up for the current call.
 * It shows status, line selection and the transfer and conference
 * dialogs, and catches and logs errors in each handler instead of letting them propagate.
 * Only one instance is tracked at a time: the static instance field is set in
 * onCreate and cleared in onDestroy. The static call fields (number, type, id, name) are shared
 * across instances and are blanked by resetCallPage and onDestroy.
 */
public class Call extends MyBaseFragmentActivity implements SensorEventListener, MediaPlayer.OnErrorListener, MediaRecorder.OnErrorListener, SurfaceHolder.Callback, View.OnClickListener, View.OnLongClickListener {
    public final int mediaRequestCode = 100;
    public final int cameraRequestCode = 200;
    public final int audioRequestCode = 300;
    public final int storageRequestCode = 400;
    public final int contactsRequestCode = 500;

    /**
     * Filled by loadCCWebview when a call web URL applies to the current direction; its layout
     * then takes the place of the button bar.
     */
    WebView ccWebView = null;
    /**
     * Number waiting for the camera permission: the video button stores it, and
     * onRequestPermissionsResult passes it to startWebrtcVideoCall on grant and blanks it on
     * either outcome.
     */
    String pendingVideoData = "";
    /**
     * Read by AsyncWorker's onPostExecute and used as the Intent context by the contact pickers;
     * it is null once onDestroy has run, so readers check it first.
     */
    public static Call instance;
    /**
     * Comma-separated extra destinations from the intent extra "morenumbers"; initiateCall
     * normalizes and dials each one after the main number, each as its own call.
     */
    public String moreNumbers = "";
    /**
     * Text flag from the extra "isvideocall"; only the exact value "true" makes initiateCall
     * attempt a video call, and anything else, including null, gives a voice call.
     */
    public String isVideoCall = "";
    Intent launchIntent = null;

    /**
     * hangupCall adds one per press; a value of two or more with no active line sends that press
     * to finishOnSecondHangup. rejectCall, onCallerHangup and the ignore item set it to 1, so the
     * following press can close the screen; initiateCall, finishOnSecondHangup, onStop and
     * onDestroy put it back to 0.
     */
    public static int callState; //number of times the hangup button was pressed
    final int callStateIdle = 0;
    final int callStateDialing = 1;
    final int callStateRinging = 2;
    final int callStateActive = 3;
    final int callStateHeld = 4;
    final int callStateEnded = 5;
    final int callStateBusy = 6;
    final int callStateFailed = 7;
    final int callStateMuted = 8;

    private String lastStatus = ""; // last status shown, so repeated identical updates are skipped
    /**
     * Text appended to STATUS and EVENT messages in displayStatus when non-empty; the delayed
     * rating request for an outgoing call is only queued while it is empty. Cleared by
     * resetCallPage and onDestroy.
     */
    public static String lastNumber = "";
    /**
     * Type of the last shown status; together with lastStatus it lets displayStatus drop an update
     * only when both the text and the type repeat.
     */
    private String lastType = "";

    /**
     * Manual recording flag of this screen: menu item 16 reads it to choose start or stop, and
     * onPrepareOptionsMenu to choose the item's label. Cleared in onDestroy.
     */
    private boolean recording = false;

    Thread workerThread = null;

    Context selfContext = this;

    private TableLayout keypadTable = null;
    private TableLayout ccWebviewLayout = null;
    private LinearLayout buttonRow = null;

    private Button line1Button = null;
    private Button line2Button = null;
    private Button line3Button = null;
    private Button line4Button = null;
    public ImageButton altHangupButton = null;
    public ImageButton backspaceButton = null;

    public ImageButton holdButton = null;
    public ImageButton key3Button = null;
    public ImageButton recordButton = null;
    public ImageButton conferenceButton2 = null;
    public ImageButton addCallButton = null;

    public ImageButton bluetoothButton = null;
    public ImageButton key8Button = null;
    public ImageButton altMoreButton = null;

    public ImageButton holdButton2 = null;
    public ImageButton addCallButton2 = null;

    private int videoWidth = 176;
    private int videoHeight = 144;

    SurfaceHolder surfaceHolder = null;

    private MediaRecorder mediaRecorder = null;

    /**
     * Time of the previous back key press. Two presses less than MAX_MS_BACKBUTTON apart hang up;
     * onResume and onDestroy set it to 0, so a press made before the screen was paused never pairs
     * with a later one.
     */
    private long lastBackPressTime = 0;

    /**
     * Static video flag: startVideoPlayback sets it, while stopVideo, resetCallPage and menu item
     * 7 clear it. While it is true, hangupCall, onCallerHangup and onPause call pauseVideoCamera.
     */
    public static boolean cameraActive;

    /**
     * Static so the static AsyncWorker can use them: it fills contactName and callId from the
     * number when they are empty, shows them, then blanks both. Intent extras, refreshInfo and
     * onNewIntent overwrite them.
     */
    private static String callId = "";
    private static String phoneNumber = "";
    private static String contactName = "";
    /**
     * Latest contact lookup task; refreshInfo and initCallActivity replace it with a new one, and
     * resetCallPage and onDestroy cancel it only while the activity is finishing.
     */
    private static AsyncWorker asyncWorker;

    ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

    /**
     * Call direction. Only "outgoing" and "incomming", spelled this way everywhere in this class,
     * are acted on; initCallActivity finishes the screen for any other non-null value.
     */
    public static String callType = "";

    RelativeLayout callRootLayout;
    /**
     * The four rows switched together on each state change: the hangup row, the answer and reject
     * row, the call function row and the incoming video row. Every transition in this class sets
     * all four, so no stale row stays visible.
     */
    TableRow hangupLayout = null;
    TableRow incomingLayout = null;
    TableRow callFunctionsLayout = null;
    TableRow incomingVideoLayout = null;
    CheckBox acceptVideoCheckbox = null;

    View rootView = null;

    LinearLayout buttonBar = null;
    public ImageView avatarImage = null;
    TextView nameLabel = null;
    TextView numberLabel = null;
    TextView statusLabel = null;
    TextView timeLabel = null;
    int selectedLine = 0;
    boolean numpadShown = false;
    public ImageButton numpadButton = null;
    public ImageButton videoButton = null;
    public ImageButton chatButton = null;
    public ImageButton moreButton = null;
    public ImageButton hangupButton;
    public ImageButton declineButton;
    public ImageButton acceptButton = null;
    public ImageButton rejectButton = null;
    public LinearLayout muteLayout = null;
    public LinearLayout holdLayout = null;
    public LinearLayout speakerLayout = null;
    public LinearLayout bluetoothLayout = null;
    public LinearLayout menuLayout = null;
    public LinearLayout dtmfLayout = null;
    public LinearLayout previewLayout = null;
    public LinearLayout bluetoothPressedLayout = null;

    public ImageButton speakerButton = null;

    public ImageButton conferenceButton = null;

    /**
     * Set by onNewIntent before it reruns the setup. initCallActivity skips dialing while it is
     * true and then clears it, so only that one rerun is affected.
     */
    public static boolean active;

    public TextView statusView;
    public TextView calledCallerView;
    ImageView contactPhoto = null;
    ImageView backgroundImage = null;

    public TextView durationText;
    public TextView dtmfDisplay = null;
    LinearLayout dtmfLayout2 = null;
    EditText dtmfEditText = null;
    ImageButton searchButton = null;

    private static TextView timerView = null;
    private static Handler uiHandler = null;

    /**
     * Contacts provider column names and URIs, filled once by the static initializer through
     * reflection. If a lookup there throws, that field and all later ones keep their initial empty
     * value or null.
     */
    private static String photoItemType = "";
    private static String photoColumn = "";
    private static String numberColumn = "";
    private static Uri phoneContentUri;
    private static String displayNameColumn = "";
    private static String contactIdColumn = "";
    private static String imDisplayNameColumn = "";
    private static String idColumn = "";
    private static String imDataColumn = "";
    private static Uri dataContentUri;
    private static String dataContactIdColumn = "";
    private static String mimeTypeColumn = "";

    private static int displayMode = 1;

    private boolean contactsLoaded = false;

    public SensorManager sensorManager = null;
    private Sensor proximitySensor = null;
    private FrameLayout backgroundLayout = null;
    /**
     * Proximity threshold: readings strictly below it count as near. It is 4 when the sensor's
     * maximum range exceeds 4, otherwise 1; e.g. with a range of 5 a reading of 3 is near and 5 is
     * far, while with a range of 1 only readings under 1 are near.
     */
    private float scale = 1;
    /**
     * Screen brightness saved when the proximity sensor first dims the screen. 100 marks that
     * nothing is saved: onSensorChanged saves only while it is above 99 and, like onDestroy,
     * restores only while it is below 99, then sets it back to 100.
     */
    float originalBrightness = 100;
    boolean isSpecialProximityDevice = false;
    /**
     * Counts far readings during a call. After the 31st it jumps to 40, and once above 35 every
     * further sensor event is ignored, so the screen stays as the last far reading left it:
     * visible, bright and not full screen.
     */
    int proximityCount = 0;

    LocationManager locationManager = null;

    public static long callStartTime = 0;
    /**
     * Cleared at each setup and set only by the ignore menu item; onDestroy reads it to decide
     * whether the stack still needs a hangup.
     */
    private boolean callReady = false;
    LocalSocket localSocket;
    LocalSocket controlSocket = null;
    LocalServerSocket serverSocket = null;
    boolean cameraReady = false;
    static VideoPreview videoPreview = null;
    static VideoView videoView = null;
    static MediaController mediaController = null;
    boolean previewRunning = true;
    private static boolean localServerRunning = false;
    boolean autoFocus = true;
    Camera camera = null;
    int cameraId = 0;
    int videoQuality = 126;

    boolean clickPending;
    public ImageView avatarView = null;
    TextView extraInfo1 = null;
    TextView extraInfo2 = null;
    TextView extraInfo3 = null;
    TextView codecLabel = null;
    public ImageButton transferButton = null;
    public ImageButton extraButton = null;
    public String callInfo = "";
    /**
     * Header background colour, read in onCreate when the header uses a plain colour drawable;
     * displayStatus then uses light grey rather than white for status texts if it is white. Stays
     * 0 otherwise.
     */
    int headerColor = 0;

    public ImageButton actionButton = null;
    /**
     * Longest gap in milliseconds between two back presses for them to count as the hang-up
     * gesture.
     */
    public static final long MAX_MS_BACKBUTTON = 3000;
    /**
     * Delay in milliseconds between the recording permission explanation toast and the actual
     * permission request.
     */
    public static final long MAX_MS_RECINTENT = 3000;
    /**
     * Request code for the storage permissions needed before recording; onRequestPermissionsResult
     * matches it as the literal 139.
     */
    public static final int REQUEST_CALL_RECORD = 139;
    /**
     * Request codes of the contact picks started from the transfer, forward, conference and new
     * line call dialogs; each must equal the literal passed to startActivityForResult there,
     * because onActivityResult routes on them.
     */
    static final int START_TRANSFER = 300;
    static final int START_FORWARD = 400;
    static final int START_CONFERENCE = 200;
    static final int START_NEW_CALL = 500;
    private static String cachedText;
    /**
     * Set by onUserInteraction; the next onPrepareOptionsMenu consumes it and silences the ringer
     * once.
     */
    boolean ended = false;
    public ImageButton altMuteButton = null;

    static {
        // contacts API classes are looked up by reflection so older platforms still load this class
        if (Build.VERSION.SDK_INT >= 5) {
            // Each field is read in turn; an exception at any step skips the rest, is logged once,
            // and leaves the remaining fields empty or null.
            try {
                Class phoneClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
                numberColumn = (String) phoneClass.getField("NUMBER").get(phoneClass);
                phoneContentUri = (Uri) phoneClass.getField("CONTENT_URI").get(phoneClass);
                displayNameColumn = (String) phoneClass.getField("DISPLAY_NAME").get(phoneClass);
                contactIdColumn = (String) phoneClass.getField("CONTACT_ID").get(phoneClass);
                Class imClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Im");
                imDisplayNameColumn = (String) imClass.getField("DISPLAY_NAME").get(imClass);
                idColumn = (String) imClass.getField("CONTACT_ID").get(imClass);
                imDataColumn = (String) imClass.getField("DATA").get(imClass);
                Class dataClass = Class.forName("android.provider.ContactsContract$Data");
                dataContentUri = (Uri) dataClass.getField("CONTENT_URI").get(dataClass);
                dataContactIdColumn = (String) dataClass.getField("CONTACT_ID").get(dataClass);
                mimeTypeColumn = (String) dataClass.getField("MIMETYPE").get(dataClass);
                Class photoClass = Class.forName("android.provider.ContactsContract$CommonDataKinds$Photo");
                photoColumn = (String) photoClass.getField("PHOTO").get(photoClass);
                photoItemType = (String) photoClass.getField("CONTENT_ITEM_TYPE").get(photoClass);
            } catch (Throwable e) {
                CommonGui.getInstance().log(3, "ERROR, call Throwable at contacts class loader: " + e.toString());
            }
        }
    }

    /**
     * Makes a bitmap background repeat across the view in both directions instead of being
     * stretched; non-bitmap backgrounds and views without a background are left unchanged, and
     * errors are only logged.
     */
    public static void FixBackgroundRepeat(View view) {
        try {
            Drawable bg = view.getBackground();
            if (bg != null) {
                if (bg instanceof BitmapDrawable) {
                    BitmapDrawable bmp = (BitmapDrawable) bg;
                    bmp.mutate(); // make sure that we aren't sharing state anymore
                    bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call FixBackgroundRepeat", e);
        }
    }

    /**
     * Finds a display name for a number, trying in turn the local contact list when enabled, an
     * exact provider match, a fuzzy provider match on the locale-formatted number, an exact SIP
     * URI cache match, a fuzzy provider match on the raw number, and a looser SIP URI cache match.
     * Without a match it returns the trimmed number when retUnknownNumber is true, else an empty
     * string. Null or blank input returns an empty string at once; an error is logged and whatever
     * name was found so far is returned.
     */
    public static String getContactNameFromNumber(String pNumber, boolean retUnknownNumber) {
        Cursor cursor = null;
        String name = "";
        boolean found = false;

        try {
            if (pNumber == null || pNumber.trim().length() <= 0) return "";

            pNumber = pNumber.trim();

            // With the local list enabled the provider is never queried: this block always
            // returns, either a name or the fallback.
            if (CommonGui.getInstance().useLocalContactList()) {
                String exactName = "";
                String formattedName = "";
                String partialName = "";


                // Number formatted by PhoneNumberUtils for the locale's two-letter country on API
                // 21 and later, or with the older one-argument call otherwise; it stays empty when
                // formatting throws.
                String pNumber2 = "";
                try {
                    String country = MyApplication.getContext().getResources().getConfiguration().locale.getCountry();
                    if (country != null && country.length() == 2 && CommonGui.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                        pNumber2 = PhoneNumberUtils.formatNumber(pNumber, country);
                    } else {
                        pNumber2 = PhoneNumberUtils.formatNumber(pNumber);
                    }

                } catch (Throwable e) {
                    CommonGui.getInstance().logError(3, "call GetContactNameFromNumber format pNumber2", e);
                }


                if (CommonGui.localContacts != null) {
                    // Each entry's value holds the display name at index 0 and a comma-separated
                    // number list at index 1; entries with fewer than five items are skipped.
                    for (Map.Entry<String, List<String>> pair : CommonGui.localContacts.entrySet()) {
                        List<String> localContact = pair.getValue();
                        if (localContact != null && localContact.size() >= 5) {
                            String numbers = (String) localContact.get(1);
                            String[] items = numbers.split(",");

                            if (items != null) {
                                // The loop stops at the first number of a contact that matches any
                                // rule, so each contact adds at most one kind of match; a later
                                // contact with the same kind overwrites the earlier one, so map
                                // order decides ties.
                                for (int i = 0; i < items.length; i++) {
                                    if (items[i] != null && items[i].length() > 0) {
                                        if (items[i].equalsIgnoreCase(pNumber)) {
                                            exactName = (String) localContact.get(0);
                                            break;
                                        } else if (items[i].equalsIgnoreCase(pNumber2)) {
                                            formattedName = (String) localContact.get(0);
                                            break;
                                        } else if ((items[i].length() > 6 && pNumber2.length() > 5 && items[i].indexOf(pNumber2) >= 0) || items[i].equalsIgnoreCase("+" + pNumber2) || items[i].equalsIgnoreCase("00" + pNumber2) || pNumber2.equalsIgnoreCase("+" + items[i]) || pNumber2.equalsIgnoreCase("00" + items[i])) {
                                            partialName = (String) localContact.get(0);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (exactName == null) exactName = "";
                if (formattedName == null) formattedName = "";
                if (partialName == null) partialName = "";

                // an exact match wins over a match on the formatted number, which wins over a partial match
                if (exactName.length() > 0) {
                    return exactName;
                } else if (formattedName.length() > 0) {
                    return formattedName;
                } else if (partialName.length() > 0) {
                    return partialName;
                }

                if (retUnknownNumber) {
                    return pNumber;
                } else {
                    return "";
                }
            }


            // Exact match on the provider's number column; only the first row's display name is
            // read, and an empty one does not count as found.
            cursor = MyApplication.getContext().getContentResolver().query(phoneContentUri, new String[]{displayNameColumn}, numberColumn + " = ?", new String[]{pNumber}, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(displayNameColumn));

                if (name != null && name.length() > 0) {
                    found = true;
                }
            }

            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable e) {
                }
            }


            // Formatted again for the provider path, since the local-list block that also formats
            // always returns before reaching here.
            String pNumber2 = "";
            try {
                String country = MyApplication.getContext().getResources().getConfiguration().locale.getCountry();
                if (country != null && country.length() == 2 && CommonGui.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                    pNumber2 = PhoneNumberUtils.formatNumber(pNumber, country);
                } else {
                    pNumber2 = PhoneNumberUtils.formatNumber(pNumber);
                }
            } catch (Throwable e) {
                CommonGui.getInstance().logError(3, "call GetContactNameFromNumber format number", e);
            }


            // Fuzzy pass on the formatted number, run only when the exact query found nothing. A
            // row matches if its number (over 6 chars) ends the formatted one (over 5), if the
            // formatted one (over 6) ends its number (over 5), or if the two differ only by a
            // leading "+" or "00" in either direction. The same value fills all eight
            // placeholders.
            if (pNumber2 != null && pNumber2.length() > 0 && !found) {
                cursor = MyApplication.getContext().getContentResolver().query(phoneContentUri, new String[]{displayNameColumn}, "(LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' || " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE '%' || ?) OR ? = '+' || " + numberColumn + " OR ? = '00' || " + numberColumn + " OR " + numberColumn + " = '+' || ? OR " + numberColumn + " = '00' || ?", new String[]{pNumber2, pNumber2, pNumber2, pNumber2, pNumber2, pNumber2, pNumber2, pNumber2}, null);

                if ((cursor != null) && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(displayNameColumn));

                    if (name != null && name.length() > 0) {
                        found = true;
                    }
                }

                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable e) {
                    }
                }
            }

            // The while body runs exactly once, since checked is set at its start; the loop exists
            // so that break can leave the remaining steps as soon as a name is found.
            if (!found) {  //check if is sip url
                boolean checked = false;
                while (!checked) {
                    checked = true;

                    // The SIP URI cache is loaded on first need. Each item is a URI, the separator
                    // "#_#" and a name; items without a separator after position 0 are skipped.
                    if (CommonGui.sipUriCache == null || CommonGui.sipUriCache.size() <= 0) {
                        CommonGui.getInstance().loadSipUrisCache();
                    }
                    if (CommonGui.sipUriCache != null && CommonGui.sipUriCache.size() > 0) {
                        String lowerNumber = pNumber.toLowerCase();
                        int len2 = lowerNumber.length();

                        int size = CommonGui.sipUriCache.size();
                        for (int i = 0; i < size; i++) {
                            String item = CommonGui.sipUriCache.get(i);
                            if (item != null && item.indexOf("#_#") > 0) {
                                String sip = item.substring(0, item.indexOf("#_#")).toLowerCase().trim();

                                // Equal length plus the URI starting with the lower-cased number
                                // means the two are equal ignoring case, so e.g. "sip:100@host"
                                // matches only itself.
                                if (sip.length() == len2 && sip.indexOf(lowerNumber) == 0) {
                                    name = item.substring(item.indexOf("#_#") + 3, item.length()).trim();
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found) break;
                    }

                    // The same fuzzy query as above, now with the raw trimmed number instead of
                    // the formatted one; e.g. a raw "0049301234567" matches a stored "49301234567"
                    // through the "00" rule and through the suffix rule.
                    cursor = MyApplication.getContext().getContentResolver().query(phoneContentUri, new String[]{displayNameColumn}, "(LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' || " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE '%' || ?) OR ? = '+' || " + numberColumn + " OR ? = '00' || " + numberColumn + " OR " + numberColumn + " = '+' || ? OR " + numberColumn + " = '00' || ?", new String[]{pNumber, pNumber, pNumber, pNumber, pNumber, pNumber, pNumber, pNumber}, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(cursor.getColumnIndex(displayNameColumn));
                            if (name != null && name.length() > 0) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable e) {
                        }
                    }
                }
            }

            // Looser SIP URI cache pass: one contains the other, with the same length limits as
            // the provider query, or they differ by a leading "+" or "00". From here pNumber is
            // lower-cased, and that form is what an unknown caller gets back when the cache is
            // non-empty.
            if (!found) {  //check if is sip url
                if (CommonGui.sipUriCache == null || CommonGui.sipUriCache.size() <= 0) {
                    CommonGui.getInstance().loadSipUrisCache();
                }
                if (CommonGui.sipUriCache != null && CommonGui.sipUriCache.size() > 0) {
                    pNumber = pNumber.toLowerCase();
                    int len2 = pNumber.length();
                    int size = CommonGui.sipUriCache.size();
                    for (int i = 0; i < size; i++) {
                        String item = CommonGui.sipUriCache.get(i);
                        if (item != null && item.indexOf("#_#") > 0) {
                            String sip = item.substring(0, item.indexOf("#_#"));

                            if (sip != null) {
                                sip = sip.toLowerCase().trim();

                                // E.g. cached "sip:user@host" (13 chars) contains the number
                                // "user@host" (9 chars), so the name after the separator is used.
                                if (sip.length() > 6 && len2 > 5 && sip.indexOf(pNumber) >= 0 || (sip.length() > 5 && len2 > 6 && pNumber.indexOf(sip) >= 0) || (pNumber.equals("+" + sip)) || (pNumber.equals("00" + sip)) || (sip.equals("+" + pNumber)) || (sip.equals("00" + pNumber))) {
                                    name = item.substring(item.indexOf("#_#") + 3, item.length()).trim();
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }

                }
            }

            // A match with an empty name counts as not found and falls back the same way as no
            // match.
            if (!found || name == null || name.length() <= 0) {
                if (retUnknownNumber) name = pNumber;
                else name = "";
            }

        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "call GetContactNameFromNumber", e);
        } finally {
            // Whatever cursor is still open, including one left by the break in the loop above, is
            // closed here.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable e) {
                }
            }
        }

        return name;
    }
	

			
	/**
	 * Finds a contact id for a number and returns it as a string, or an empty string. With the
	 * local contact list it returns the key of the best matching entry, ranked as in
	 * getContactNameFromNumber. Otherwise it tries a combined number query, the platform
	 * PhoneLookup, then IM data rows on SDK 5 and later, or the legacy Contacts tables before
	 * that. function only records progress for the error log, and every path closes its cursors.
	 */
	static public String getContactIdFromNumber(String pNumber)
	{
		Cursor cursor = null;
		Cursor cursor2 = null;
		String contactName = "";
		boolean foundContact = false;
		int function = 0;
		
		try
		{
			
			if (CommonGui.getInstance().useLocalContactList())
			{
				String foundContact2 = "";
				String foundContact3 = "";
				String foundContact5 = "";
				String pNumberX = "";
				
				try
				{
					String currentLocale = MyApplication.getContext().getResources().getConfiguration().locale.getCountry();
					if (currentLocale != null && currentLocale.length() == 2 && CommonGui.getSdkVersion() >= 21)
					{
						pNumberX = PhoneNumberUtils.formatNumber(pNumber, currentLocale);
					}
					else
					{
						pNumberX = PhoneNumberUtils.formatNumber(pNumber);
					}
				}
				catch (Throwable e)
				{
					CommonGui.getInstance().logError(3, "call GetContactNameFromNumber format pNumber2", e);
				}
				
				if (CommonGui.localContacts != null)
				{
					for (Map.Entry<String, List<String>> entry : CommonGui.localContacts.entrySet())
					{
						List<String> contactStats = entry.getValue();
						if (contactStats != null && contactStats.size() >= 5)
						{
							String[] allNumbers = contactStats.get(1).split(",");
							if (allNumbers != null)
							{
								// Rules and ranking match getContactNameFromNumber: exact raw
								// match, exact formatted match, then the partial rules; the last
								// contact matching each kind wins.
								for (int i = 0; i < allNumbers.length; i++)
								{
									if (allNumbers[i] != null && allNumbers[i].length() > 0)
									{
										if (allNumbers[i].equalsIgnoreCase(pNumber))
										{
											foundContact2 = entry.getKey();
											break;
										}
										if (allNumbers[i].equalsIgnoreCase(pNumberX))
										{
											foundContact3 = entry.getKey();
											break;
										}
										else if ((allNumbers[i].length() > 6 && pNumberX.length() > 5 && allNumbers[i].indexOf(pNumberX) >= 0) || allNumbers[i].equalsIgnoreCase("+" + pNumberX) || allNumbers[i].equalsIgnoreCase("00" + pNumberX)
												|| pNumberX.equalsIgnoreCase("+" + allNumbers[i]) || pNumberX.equalsIgnoreCase("00" + allNumbers[i]))
										{
											foundContact5 = entry.getKey();
											break;
										}
									}
								}
							}
						}
					}
				}
				
				if (foundContact2 == null)
				{
					foundContact2 = "";
				}
				if (foundContact3 == null)
				{
					foundContact3 = "";
				}
				if (foundContact5 == null)
				{
					foundContact5 = "";
				}
				
				if (foundContact2.length() > 0)
				{
					contactName = foundContact2;
				}
				else if (foundContact3.length() > 0)
				{
					contactName = foundContact3;
				}
				else if (foundContact5.length() > 0)
				{
					contactName = foundContact5;
				}
				else
				{
					contactName = "";
				}
				
				return contactName;
			}
			
			
			// Derived forms of the number: pNumberX drops every "+", pNumberS also drops the first
			// character and then one leading zero while longer than 4, and pNumberR removes
			// dashes, spaces and brackets from pNumberS. E.g. "00301234" gives X "00301234", S
			// "301234" and R "301234".
			String pNumberX = pNumber.replace("+", "").trim();
			
			function = 1;
			String pNumberS = pNumberX;
			if (pNumberS.length() > 4)
			{
				pNumberS = pNumberS.substring(1).trim();
			}
			
			if (pNumberS.length() > 4)
			{
				if (pNumberS.charAt(0) == '0')
				{
					pNumberS = pNumberS.substring(1).trim();
				}
			}
			
			function = 2;
			String pNumberR = pNumberS.replace("-", "").replace(" ", "").replace("(", "").replace(")", "").trim();
		
			
			function = 3;
			int sdkVersion = CommonGui.getSdkVersion();
			function = 4;
			if (sdkVersion >= 5)
			{
				// One query combines an exact match with the suffix and "+"/"00" rules of the name
				// lookup; the fifth argument is pre-built as "%" + pNumberX, so that rule matches
				// stored numbers ending in pNumberX. Only the first row's contact id is used.
				cursor = MyApplication.getContext().getContentResolver().query(phoneContentUri, new String[] { contactIdColumn }, numberColumn + " = ? OR (LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' || " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE ?) OR ? = '+' || " + numberColumn + " OR ? = '00' || " + numberColumn + " OR " + numberColumn + " = '+' || ? OR " + numberColumn + " = '00' || ?", new String[] { pNumberX, pNumberX, pNumberX, pNumberX, "%" + pNumberX, pNumberX, pNumberX, pNumberX, pNumberX }, null);
				
				function = 10;
				if( cursor != null )
				{
					if (cursor.moveToFirst())
					{
						function = 11;
						contactName = cursor.getString(cursor.getColumnIndex(contactIdColumn));
						function = 12;
						if (contactName != null && contactName.length() > 0)
						{
							foundContact = true;
						}
					}
				}
				
				if (cursor != null)
				{
					try
					{
						cursor.close();
						cursor = null;
					}
					catch (Throwable e)
					{
					}
				}
				
				if (!foundContact)
				{
					function = 14;
					try
					{
						// Falls back to the platform PhoneLookup filter, which applies its own
						// number matching; if that query throws it is logged as not found and the
						// lookup continues.
						Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pNumberX));
						function = 15;
						try
						{
							cursor = MyApplication.getContext().getContentResolver().query(contactUri, new String[] { ContactsContract.PhoneLookup.CONTACT_ID }, null, null, null);
						}
						catch (Throwable e)
						{
							CommonGui.getInstance().log(3, "EVENT, call GetContactIdFromNumber: contact not found for number: " + pNumberX);
						}
						
						function = 20;
						if (cursor != null)
						{
							if (cursor.moveToFirst())
							{
								function = 21;
								contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.CONTACT_ID));
								if (contactName != null)
								{
									function = 22;
									if (contactName.length() > 0)
									{
										foundContact = true;
									}
								}
							}
						}
					}
					catch (Throwable e)
					{
						CommonGui.getInstance().logError(3, "call GetContactIdFromNumber inner (" + Integer.toString(function) + ")", e);
					}
				}
				
				if (cursor != null)
				{
					try
					{
						cursor.close();
						cursor = null;
					}
					catch (Throwable e)
					{
					}
				}
				
				
				// Last try on SDK 5 and later: data rows whose IM data column is LIKE one of the
				// three derived forms. No wildcards are added, so only whole values match.
				if (!foundContact)
				{
					function = 25;
					cursor2 = MyApplication.getContext().getContentResolver().query(dataContentUri, new String[] { idColumn}, imDataColumn + " LIKE ? OR " + imDataColumn + " LIKE ? OR " + imDataColumn + " LIKE ?", new String[] { pNumberX, pNumberS, pNumberR }, null);
					if( cursor2 != null )
					{
						function = 30;
						if (cursor2.moveToFirst())
						{
							function = 31;
							contactName = cursor2.getString(cursor2.getColumnIndex(idColumn));
							function = 32;
							if (contactName != null && contactName.length() > 0)
							{
								foundContact = true;
							}
						}
					}
					
					if (cursor2 != null)
					{
						try
						{
							cursor2.close();
							cursor2 = null;
						}
						catch (Throwable e)
						{
						}
					}
				}
			}
			else
			{
				// Before SDK 5 the deprecated Contacts tables are searched with a contains match
				// on pNumberX, phone numbers first and contact methods second.
				function = 34;
				cursor = MyApplication.getContext().getContentResolver().query(Contacts.Phones.CONTENT_URI, new String[] {Contacts.Phones.PERSON_ID}, Contacts.Phones.NUMBER + " LIKE ?", new String[] { "%" + pNumberX + "%" }, null);
				if( cursor != null )
				{
					function = 35;
					if (cursor.moveToFirst())
					{
						function = 36;
						contactName = cursor.getString(cursor.getColumnIndex(Contacts.Phones.PERSON_ID));
						if (contactName != null)
						{
							function = 37;
							if (contactName.length() > 0)
							{
								foundContact = true;
							}
						}
					}
				}
				
				if (cursor != null)
				{
					try
					{
						cursor.close();
						cursor = null;
					}
					catch (Throwable e)
					{
					}
				}
				
				if (!foundContact)
				{
					function = 41;
					cursor2 = MyApplication.getContext().getContentResolver().query(Contacts.ContactMethods.CONTENT_URI, new String[] {Contacts.ContactMethods.PERSON_ID}, Contacts.ContactMethods.DATA + " LIKE ?", new String[] { "%" + pNumberX + "%" }, null);
					if( cursor2 != null )
					{
						function = 42;
						if (cursor2.moveToFirst())
						{
							function = 43;
							contactName = cursor2.getString(cursor2.getColumnIndex(Contacts.Phones.PERSON_ID));
							if (contactName != null)
							{
								function = 44;
								if (contactName.length() > 0)
								{
									foundContact = true;
								}
							}
						}
					}
					
					if (cursor2 != null)
					{
						try
						{
							cursor2.close();
							cursor2 = null;
						}
						catch (Throwable e)
						{
						}
					}
				}
			}
			
			// function 46 only marks success in the log trail; anything not confirmed becomes an
			// empty string.
			if(foundContact && contactName != null && contactName.length() > 0)
			{
				function = 46;
			}
			else
			{
				contactName = "";
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(3, "call GetContactIdFromNumber (" + Integer.toString(function) + ")", e);
		}
		
		if (cursor != null)
		{
			try
			{
				cursor.close();
			}
			catch (Throwable e)
			{
			}
		}
		
		if (cursor2 != null)
		{
			try
			{
				cursor2.close();
			}
			catch (Throwable e)
			{
			}
		}
		
		return contactName;
	}
	


	/**
	 * Counts one click on a call function and records it as the last clicked. The counts are
	 * stored in the "callfunctionsbtnusage" parameter as nine comma-separated integers in the
	 * order conference, transfer, mute, hold, speaker, numpad, bluetooth, chat, video, the same
	 * order addCallFunctions names them in. Nothing changes while the parameter is missing or
	 * empty; addCallFunctions writes the default list.
	 */
	private static void countCallFunctionClick(int seleted)
	{
		int function = 0;
		
		try
		{
			String param = CommonGui.getInstance().getParameter("callfunctionsbtnusage");
			if (param != null)
			{
				function = 1;
				if (param.length() > 0)
				{
					function = 2;
					String[] paramList = param.split(",");
					
					function = 3;
					// One slot per stored value; with fewer than nine values the increment or the
					// rebuild below throws and the catch logs it without saving, and values past
					// the ninth are dropped on save.
					int[] callFunctionClicks = new int[paramList.length];
					
					function = 4;
					int calc = 0;
					for (int i = 0; i < paramList.length; i++)
					{
						callFunctionClicks[i] = CommonGui.parseIntOrDefault(paramList[i], 0);
						// Any stored value beyond 20 in either direction before this click sets
						// calc, which halves every count afterwards.
						if (callFunctionClicks[i] > 20 || callFunctionClicks[i] < -20)
						{
							calc = 1;
						}
					}
		
					function = 5;
					switch (seleted)
					{
						case 0:
							callFunctionClicks[0]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "conference");
							break;
						case 1:
							callFunctionClicks[1]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "transfer");
							break;
						case 2:
							callFunctionClicks[2]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "mute");
							break;
						case 3:
							callFunctionClicks[3]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "hold");
							break;
						case 4:
							callFunctionClicks[4]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "speaker");
							break;
						case 5:
							callFunctionClicks[5]++;
							// A numpad click saves an empty marker; addCallFunctions always places
							// numpad first and, with no marker, fills four ranked slots instead of
							// three.
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "");
							break;
						case 6:
							callFunctionClicks[6]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "bluetooth");
							break;
						case 7: // CHAT
							callFunctionClicks[7]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "chat");
							break;
						case 8:
							callFunctionClicks[8]++;
							CommonGui.getInstance().saveParameter("callfunctions_lastclicked", "video");
							break;
					}
					
					
					// Integer halving keeps the counts small while keeping their ranking nearly
					// intact; e.g. a stored 21 for conference becomes 22 after the click and 11
					// after halving, and every other count is halved too.
					if (calc != 0)
					{
						int x = 0;
						for (int i = 0; i < callFunctionClicks.length; i++)
						{
							x = callFunctionClicks[i];
							x = x / 2;
							callFunctionClicks[i] = x;
						}
					}
					
					function = 6;
					// The string is rebuilt with exactly nine values in the fixed order.
					param = callFunctionClicks[0] + ",";
					param += callFunctionClicks[1] + ",";
					param += callFunctionClicks[2] + ",";
					param += callFunctionClicks[3] + ",";
					param += callFunctionClicks[4] + ",";
					param += callFunctionClicks[5] + ",";
					param += callFunctionClicks[6] + ",";
					param += callFunctionClicks[7] + ",";
					param += callFunctionClicks[8];
					
					function = 7;
					CommonGui.getInstance().saveParameter("callfunctionsbtnusage", param);
				}
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "call CFUsageClickCount (" + Integer.toString(function) + ") ", e);
		}
	}
	
	
	/**
	 * Redraws the screen for one line from its list in PhoneService.callLines: takes the number
	 * and name, starts a new contact lookup, picks which rows are shown, and copies the line's
	 * mute and hold flags into PhoneService with the matching highlight. A missing stack, adapter
	 * or line list only logs; the row views are expected to have been found by initCallActivity.
	 */
	private void refreshInfo(int line)
	{
		try
		{
			if (PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.getAdapter() != null)
			{
				if (PhoneService.callLines != null && PhoneService.callLines.get(line) != null && PhoneService.callLines.get(line).size() >= 6)
				{
					// Index use in this method: 0 number, 1 state, 3 and 4 texts whose length of 3
					// or more selects the rows, 7 hold flag, 8 mute flag, 9 name.
					List<String> epHM = PhoneService.callLines.get(line);
					
					String summary = PhoneService.instance.sipStack.getAdapter().getCallSummary(line);
					if (summary == null)
					{
						summary = "";
					}
					summary.split(",");
					
					phoneNumber = epHM.get(0);
					contactName = epHM.get(9);
					
					(asyncWorker = new AsyncWorker()).execute(new Context[] { this });
					
					PhoneService.lastCallName = contactName;
					
					if (hangupLayout == null)
					{
						CommonGui.getInstance().log(2, "ERROR, call RefreshInfo hangupLayout 3 is NULL");
					}
					if (incomingLayout == null)
					{
						CommonGui.getInstance().log(2, "ERROR, call RefreshInfo incomingLayout 3 is NULL");
					}
					if (callFunctionsLayout == null)
					{
						CommonGui.getInstance().log(2, "ERROR, call RefreshInfo callFunctionsLayout 3 is NULL");
					}
					if (incomingVideoLayout == null)
					{
						CommonGui.getInstance().log(2, "ERROR, call RefreshInfo incomingVideoLayout 3 is NULL");
					}
					if (acceptVideoCheckbox == null)
					{
						CommonGui.getInstance().log(2, "ERROR, call RefreshInfo acceptVideoCheckbox 3 is NULL");
					}
					
					// State 1 shows the in-call controls and rebuilds the function row. Otherwise
					// a value of 3 or more chars at index 3 shows the hangup row, hiding the
					// function row but keeping its space when index 4 also has 3 or more chars;
					// without it the answer row is shown instead.
					int state = CommonGui.parseIntOrDefault(epHM.get(1), 0);
					if (state == 1)
					{
						hangupLayout.setVisibility(View.VISIBLE);
						incomingLayout.setVisibility(View.GONE);
						callFunctionsLayout.setVisibility(View.VISIBLE);
						incomingVideoLayout.setVisibility(View.GONE);
						addCallFunctions();
					}
					else
					{
						if (epHM.get(3) != null && epHM.get(3).length() >= 3)
						{
							hangupLayout.setVisibility(View.VISIBLE);
							incomingLayout.setVisibility(View.GONE);
							
							if (epHM.get(4) != null && epHM.get(4).length() >= 3)
							{
								callFunctionsLayout.setVisibility(View.INVISIBLE);
							}
							else
							{
								callFunctionsLayout.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							hangupLayout.setVisibility(View.INVISIBLE);
							incomingLayout.setVisibility(View.VISIBLE);
							callFunctionsLayout.setVisibility(View.GONE);
						}
						incomingVideoLayout.setVisibility(View.GONE);
					}
					
					String isMuted = epHM.get(8);
					String isOnHold = epHM.get(7);
					
					// Only the exact string "false" clears PhoneService.isMuted and onHold; any
					// other value sets them, and each branch paints its highlight layout to match.
					if (isMuted.equals("false"))
					{
						PhoneService.isMuted = false;
						menuLayout.setBackgroundColor(getResources().getColor(com.LorneNex.wishtalk.R.color.btn_pressed));
					}
					else
					{
						PhoneService.isMuted = true;
						menuLayout.setBackgroundColor(getResources().getColor(com.LorneNex.wishtalk.R.color.transparent));
					}
					
					if (isOnHold.equals("false"))
					{
						PhoneService.instance.onHold = false;
						dtmfLayout.setBackgroundColor(getResources().getColor(com.LorneNex.wishtalk.R.color.btn_pressed));
					}
					else
					{
						PhoneService.instance.onHold = true;
						dtmfLayout.setBackgroundColor(getResources().getColor(com.LorneNex.wishtalk.R.color.transparent));
					}
				}
				else
				{
					CommonGui.getInstance().log(2, "ERROR, call, RefreshInfo epHM is NULL; line: " + Integer.toString(line));
				}
			}
			else
			{
				CommonGui.getInstance().log(2, "ERROR, call, RefreshInfo SipStack instance is NULL");
			}
		}
		catch (Throwable e)
		{
			CommonGui.getInstance().logError(2, "call RefreshInfo", e);
		}
	}
	

	/**
	 * Sets up the screen for the call in the current intent: copies the extras into the static
	 * call fields, finds every view, wires the click handlers, optionally starts proximity
	 * handling, then shows the outgoing or incoming layout and for outgoing calls dials unless
	 * onNewIntent marked the screen active. It runs from onCreate, onNewIntent and
	 * onActivityResult, so views and handlers are set again each time; step only tags the error
	 * log.
	 */
	private void initCallActivity(String debugtxt) {
		int step = 0;
		try {
			CommonGui.getInstance().putToDebugLog("EVENT, call StartCallActivity invokedfrom: " + debugtxt, 5);
			// Extras overwrite the static number, id, name, extra numbers and video flag even with
			// null; the type is replaced only when non-empty, so an earlier direction survives an
			// intent without one.
			Bundle data = getIntent().getExtras();
			if (data != null) {
				phoneNumber = data.getString("number");
				if (data.getString("type") != null && data.getString("type").length() > 0) {
					callType = data.getString("type");
				}
				callId = data.getString("id");
				contactName = data.getString("name");
				moreNumbers = data.getString("morenumbers");
				isVideoCall = data.getString("isvideocall");
			}

			// The number is saved for redial before normalization and before the fallback to
			// PhoneService.lastCallNumber further down, so it may be saved as null or empty.
			CommonGui.getInstance().saveParameter("redial", phoneNumber);

			// An empty type takes the service's direction, and a non-empty one is copied back to
			// it, keeping both in step.
			if (callType == null || callType.length() <= 0)
				callType = PhoneService.callDirection;
			step = 2;
			if (callType != null && callType.length() > 0)
				PhoneService.callDirection = callType;
			if (phoneNumber != null && phoneNumber.length() > 0) {
				// Normalization only happens when the service exists; otherwise the raw intent
				// number is stored in PhoneService.lastCallNumber.
				if (PhoneService.instance != null)
					phoneNumber = CommonGui.normalizeNumber(phoneNumber);
				PhoneService.lastCallNumber = phoneNumber;
			}

			// Lets the stack check its connection before any call is placed from this screen.
			if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
				PhoneService.instance.sipStack.checkConnection();

			step = 3;
			// Every view used by the handlers below is found again on each run, since this method
			// repeats for new intents and for request code 100.
			acceptButton = (ImageButton) findViewById(R.id.accept);
			rejectButton = (ImageButton) findViewById(R.id.reject);
			muteLayout=(LinearLayout) findViewById(R.id.mute);
			holdLayout=(LinearLayout) findViewById(R.id.hold);
			speakerLayout=(LinearLayout) findViewById(R.id.speaker);
			bluetoothLayout=(LinearLayout) findViewById(R.id.bluetooth);
			menuLayout=(LinearLayout) findViewById(R.id.mute_pressed);
			dtmfLayout=(LinearLayout) findViewById(R.id.hold_pressed);
			previewLayout=(LinearLayout) findViewById(R.id.speaker_pressed);
			bluetoothPressedLayout=(LinearLayout) findViewById(R.id.bluetooth_pressed);
			transferButton = (ImageButton) findViewById(R.id.transfer);
			conferenceButton = (ImageButton) findViewById(R.id.conference);
			numpadButton = (ImageButton) findViewById(R.id.numpad);
			videoButton = (ImageButton) findViewById(R.id.video);
			chatButton = (ImageButton) findViewById(R.id.chat);
			moreButton = (ImageButton) findViewById(R.id.more);

			hangupButton = (ImageButton) findViewById(R.id.hangup);
			avatarView = (ImageView) findViewById(R.id.contact_image);
			callRootLayout = (RelativeLayout) findViewById(R.id.video_layout);
			hangupLayout = (TableRow) findViewById(R.id.hangup_layout);
			incomingLayout = (TableRow) findViewById(R.id.incoming_layout);
			step = 4;
			callFunctionsLayout = (TableRow) findViewById(R.id.call_functions_layout);
			CommonGui.getInstance().setBackgroundPattern(this, callFunctionsLayout, 2);
			step = 5;
			incomingVideoLayout = (TableRow) findViewById(R.id.incoming_video_layout);
			acceptVideoCheckbox = (CheckBox) findViewById(R.id.accept_video);
			buttonBar = (LinearLayout) findViewById(R.id.contact_details);
			extraInfo1 = (TextView) findViewById(R.id.otherparty_number);
			extraInfo2 = (TextView) findViewById(R.id.otherparty_name);
			extraInfo3 = (TextView) findViewById(R.id.otherparty_name_fromcontacts);
			codecLabel = (TextView) findViewById(R.id.display_notmain_account);

			dtmfDisplay = (TextView) findViewById(R.id.dtmfdisplay);
			dtmfLayout2 = (LinearLayout) findViewById(R.id.dtmf_layout);
			dtmfEditText = (EditText) findViewById(R.id.dtmf_input);
			searchButton = (ImageButton) findViewById(R.id.btn_send_dtmf);
			
			 backgroundLayout=(FrameLayout)findViewById(R.id.call_main);

			step = 6;
			// With PhoneCore.dtmfOnCallStart positive the DTMF entry row shows at once and its box
			// takes focus, so digits can be typed without opening the keypad.
			if (PhoneCore.dtmfOnCallStart > 0) {
				if (dtmfLayout2 != null) {
					dtmfLayout2.setVisibility(LinearLayout.VISIBLE);
				} else {
					CommonGui.getInstance().log(2, "ERROR, call StartCallActivity dtmfLay is NULL");
				}
				if (dtmfEditText != null)
					dtmfEditText.requestFocus();
				else {
					CommonGui.getInstance().log(2, "ERROR, call StartCallActivity dtmfInput is NULL");
				}

			}
			step = 7;
			// These rows get repeating bitmap backgrounds, then the main frame gets the theme's
			// dark background colour and the keypad its pattern.
			FixBackgroundRepeat(findViewById(R.id.hangup_layout));
			FixBackgroundRepeat(findViewById(R.id.call_functions_layout));
			FixBackgroundRepeat(findViewById(R.id.accept_layout));
			FixBackgroundRepeat(findViewById(R.id.reject_layout));
			FixBackgroundRepeat(findViewById(R.id.numpad_call));
			fixBackgroundColor();
			keypadTable = (TableLayout)findViewById(R.id.numpad_call);
			CommonGui.getInstance().setBackgroundPattern(this, keypadTable, 1);


			
			ccWebviewLayout = (TableLayout)findViewById(R.id.cc_webview_layout);
			buttonRow = (LinearLayout)findViewById(R.id.multiline_layout);
			line1Button = (Button)findViewById(R.id.btn_line1);
			line2Button = (Button)findViewById(R.id.btn_line2);
			line3Button = (Button)findViewById(R.id.btn_line3);
			line4Button = (Button)findViewById(R.id.btn_line4);
			// Buttons 1 to 4 pass their number straight to onLineClicked, which uses it as the
			// stack line number.
			line1Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLineClicked(1);				
				}
			});
			line2Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLineClicked(2);				
				}
			});
			line3Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLineClicked(3);				
				}
			});	
			line4Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLineClicked(4);				
				}
			});	
			// Line button texts follow the theme's primary text colour, parsed from the string
			// CommonGui returns.
			line1Button.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorPrimary(this)));
			line2Button.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorPrimary(this)));
			line3Button.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorPrimary(this)));
			line4Button.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorPrimary(this)));

			step = 8;
			contactPhoto = (ImageView) findViewById(R.id.encrypt_icon_call);
			backgroundImage = (ImageView) findViewById(R.id.encrypt_icon_call_probably);
			// PhoneCore.brandId 60 forces white caller, time and detail texts; any other brand
			// takes secondary or theme colours. calledCallerView and durationText come from
			// onCreate, so this needs onCreate to have found them first.
			if (PhoneCore.brandId==60) {
				calledCallerView.setTextColor(Color.parseColor("#FFFFFF"));
				durationText.setTextColor(Color.parseColor("#FFFFFF"));
				extraInfo1.setTextColor(Color.parseColor("#FFFFFF"));
				extraInfo2.setTextColor(Color.parseColor("#FFFFFF"));
				extraInfo3.setTextColor(Color.parseColor("#FFFFFF"));
				codecLabel.setTextColor(Color.parseColor("#FFFFFF"));
			}
			else {
				calledCallerView.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorSecondary(this)));
				durationText.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorSecondary(this)));
				extraInfo1.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
				extraInfo2.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
				extraInfo3.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
				codecLabel.setTextColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
			}

			// With slide-to-answer on for an incoming call, every call control is disabled until
			// the slider completes; each click handler below returns early while its view is
			// disabled.
			if (PhoneCore.slideToAnswer==1&&callType!=null&&callType.equals("incomming")) {
				final RelativeLayout unlock = (RelativeLayout)findViewById(R.id.unlock_layout);
				unlock.setVisibility(View.VISIBLE);
				TextView text_slide=(TextView)findViewById(R.id.text_slide);
				text_slide.setText(getResources().getString (R.string.slide_to_unlock) + " > > >") ;
				SlideButton btn=(SlideButton)findViewById(R.id.btn_unlock);
				btn.setProgress(0);
				btn.setPadding(50, 0, 50, 0);
				if (hangupButton!=null)
					hangupButton.setEnabled(false);
				if (declineButton!=null)
					declineButton.setEnabled(false);
				if (acceptButton!=null)
					acceptButton.setEnabled(false);
				if (rejectButton!=null)
					rejectButton.setEnabled(false);
				if (muteLayout!=null)
					muteLayout.setEnabled(false);
				if (holdLayout!=null)
					holdLayout.setEnabled(false);
				if (speakerLayout!=null)
					speakerLayout.setEnabled(false);
				if (bluetoothLayout!=null)
					bluetoothLayout.setEnabled(false);
				if (transferButton!=null)
					transferButton.setEnabled(false);
				if (conferenceButton!=null)
					conferenceButton.setEnabled(false);
				if (numpadButton!=null)
					numpadButton.setEnabled(false);
				if (videoButton!=null)
					videoButton.setEnabled(false);
				if (chatButton!=null)
					chatButton.setEnabled(false);
				if (moreButton!=null)
					moreButton.setEnabled(false);
				// Completing the slide hides the slider and enables the same controls again.
				btn.setSlideButtonListener(new Callback() {
					@Override
					public void onComplete() {
					unlock.setVisibility(View.GONE);
						if (hangupButton!=null)
							hangupButton.setEnabled(true);
						if (declineButton!=null)
							declineButton.setEnabled(true);
						if (acceptButton!=null)
							acceptButton.setEnabled(true);
						if (rejectButton!=null)
							rejectButton.setEnabled(true);
						if (muteLayout!=null)
							muteLayout.setEnabled(true);
						if (holdLayout!=null)
							holdLayout.setEnabled(true);
						if (speakerLayout!=null)
							speakerLayout.setEnabled(true);
						if (bluetoothLayout!=null)
							bluetoothLayout.setEnabled(true);
						if (transferButton!=null)
							transferButton.setEnabled(true);
						if (conferenceButton!=null)
							conferenceButton.setEnabled(true);
						if (numpadButton!=null)
							numpadButton.setEnabled(true);
						if (videoButton!=null)
							videoButton.setEnabled(true);
						if (chatButton!=null)
							chatButton.setEnabled(true);
						if (moreButton!=null)
							moreButton.setEnabled(true);


					}
				});
			}

			// Proximity handling only runs when the setting is 1 and keepDeviceAwake is below 4.
			if (PhoneService.getSipSettings().proximitySensor==1 && PhoneService.getSipSettings().keepDeviceAwake < 4) {

				CommonGui.isPresenceSupported();

				int sensorType = 8;
				try {
					sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

					if (sensorManager != null) {
						proximitySensor = sensorManager.getDefaultSensor(sensorType);
						if (proximitySensor != null) {
							sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
							if (proximitySensor.getMaximumRange() > 4.0f) {
								scale = 4.0f;
							} else {
								scale = 1.0f;
							}
						}

					}
				} catch (Throwable t) {
					CommonGui.getInstance().logError(4, "call create mProximity" + Integer.toString(sensorType), t);
					scale = 1;
				}

				// The threshold is computed again in its own try, so it is defined even when the
				// first block threw before reaching it.
				try {
					if (proximitySensor != null && proximitySensor.getMaximumRange() > 4.0f) {
						scale = 4.0f;
					} else {
						scale = 1.0f;
					}
					if (Build.PRODUCT.equalsIgnoreCase("SPH-M900"))
						isSpecialProximityDevice = true;
				}
				catch (Throwable t) {
					CommonGui.getInstance().logError(4, "call create mProximity" + Integer.toString(sensorType), t);
					scale = 1;
				}
			}

			CommonGui.getInstance().putToDebugLog("EVENT, call created: " + Call.phoneNumber, 5);


			// Tells the service the screen is up; the delayed dialing retry below runs only while
			// this is still true.
			PhoneService.callScreenStarted = true;

			callReady = false;
			if (hangupButton!=null)
				hangupButton.setImageResource(R.drawable.btn_hangup_txt);
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnHangup2 is NULL");
			}
			// The mute, hold, speaker and bluetooth highlights all start transparent, matching a
			// call with nothing switched on.
			if (menuLayout!=null)
				menuLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnMutePressed2 is NULL");
			}
			if (dtmfLayout!=null)
				dtmfLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnHoldPressed2 is NULL");
			}
			if (previewLayout!=null)
				previewLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnSpeakerPressed2 is NULL");
			}
			if (bluetoothPressedLayout!=null)
				bluetoothPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity btnBluetoothPressed2 is NULL");
			}
			// Default avatar until AsyncWorker finds a contact photo, chosen to suit the dark or
			// light theme.
			if (avatarView!=null) {
				if (CommonGui.getInstance().isDarkTheme(this))
					avatarView.setImageResource(R.drawable.default_contact_img_black);
				else
					avatarView.setImageResource(R.drawable.default_contact_img_white);
			}

			step = 11;
			if (hangupButton!=null) {
				hangupButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Returning while disabled keeps the button inert during slide-to-answer.
						if (hangupButton != null && !hangupButton.isEnabled())
							return;

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity hangup onclick");
						hangupCall();

						CommonGui.getInstance().log(3, "EVENT, Hangup hangupPressedCount: " + Integer.toString(callState));

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnHangup is NULL");
			}

			step = 12;
			if (acceptButton!=null) {
				acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (acceptButton != null && !acceptButton.isEnabled())
							return;
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity accept onclick");
						// callStartTimeA is stamped before the call is accepted or rejected, so it
						// is already set when that action runs.
						PhoneService.callStartTimeA = PhoneCore.now()+100L;
						acceptCall();

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnAccept is NULL");
			}

			step = 14;
			if (rejectButton!=null) {
				rejectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (rejectButton != null && !rejectButton.isEnabled())
							return;
						PhoneService.callStartTimeA = PhoneCore.now()+100L;
						rejectCall();

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity reject onclick");
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnReject is NULL");
			}

			step = 15;
			if (muteLayout!=null) {
				muteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (muteLayout != null && !muteLayout.isEnabled())
							return;
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity mute onclick");
						// Any negative value works here: toggleMute then uses the "defmute"
						// setting for the direction.
						toggleMute(-5);
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnMute is NULL");
			}


			step = 16;
			if (holdLayout!=null) {
				holdLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (holdLayout != null && !holdLayout.isEnabled())
							return;
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity hold onclick");
						toggleHold();
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnHold is NULL");
			}


			step = 17;
			if (speakerLayout!=null) {
				speakerLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (speakerLayout != null && !speakerLayout.isEnabled())
							return;
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity speaker onclick");
						toggleSpeaker();
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnSpeaker is NULL");
			}
			step = 18;
			if (conferenceButton!=null) {
				conferenceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (conferenceButton != null && !conferenceButton.isEnabled())
							return;

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity conference onclick");

                        // Opens the conference dialog with an empty number; the dialog itself
                        // prefills the last used one when one is saved.
                        showConferenceDialog("");

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnConference is NULL");
			}
			step = 19;
			if (transferButton!=null) {
				transferButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (transferButton != null && !transferButton.isEnabled())
							return;

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity transfer onclick");

						showTransferDialog("");

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnTransfer is NULL");
			}


            step = 110;
            if (numpadButton!=null) {
                numpadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						if (numpadButton != null && !numpadButton.isEnabled())
							return;

                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity numpad onclick");

                        toggleNumpad();

                    }
                });
            }
            else {
                CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnNumpad is NULL");
            }


            step = 115;
            if (bluetoothLayout!=null) {
                bluetoothLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						if (bluetoothLayout != null && !bluetoothLayout.isEnabled())
							return;

                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity bluetooth onclick");

                        toggleBluetooth();

                    }
                });
            }
            else {
                CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnBluetooth is NULL");
            }
			if (videoButton!=null) {
				videoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (videoButton != null && !videoButton.isEnabled())
							return;

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity addstopvideo onclick");

						// Starts a separate WebRTC video call to the same number and then hangs up
						// this call, whatever the permission outcome. Without the camera
						// permission, the number waits in pendingVideoData until
						// onRequestPermissionsResult gets request code 5437.
						pendingVideoData = phoneNumber;
						try {
							if(ContextCompat.checkSelfPermission(MyApplication.getContext(),Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
								CommonGui.getInstance().startWebrtcVideoCall(Call.this, pendingVideoData);
							}else if (ActivityCompat.shouldShowRequestPermissionRationale(Call.this,Manifest.permission.CAMERA)) {

								Toast toast = Toast.makeText(Call.this, SettingsCache.appName + " needs permission to make video calls", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
								// ask for the camera permission once the explanation was shown
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										ActivityCompat.requestPermissions(Call.this, new String[]{Manifest.permission.CAMERA}, 5437);
									}
								},3000);

							}else {
								ActivityCompat.requestPermissions(Call.this, new String[]{Manifest.permission.CAMERA}, 5437);

							}


						} catch (Throwable t) {
							CommonGui.getInstance().logError(2, "call VideoCallCheckPermissison", t);
						}

						hangupCall();


					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnVideo is NULL");
			}

			if (chatButton!=null) {
				chatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (chatButton != null && !chatButton.isEnabled())
							return;
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity chat onclick");

						startChat(phoneNumber, contactName);
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnChat is NULL");
			}



			if (moreButton!=null) {
				moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (moreButton != null && !moreButton.isEnabled())
							return;

						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity more onclick");

						// The menu is rebuilt first so its items match the current call state when
						// it opens.
						Call.this.invalidateOptionsMenu();

						Call.this.openOptionsMenu();
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnMore is NULL");
			}

			if (acceptVideoCheckbox!=null) {
				acceptVideoCheckbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CommonGui.getInstance().log(5, "EVENT, call StartCallActivity acceptvideo onclick");

						// Stored as the text "true" or "false" under "video_accept_checkbox".
						if (acceptVideoCheckbox.isChecked()) {
							CommonGui.getInstance().saveParameter("video_accept_checkbox", "true");
						} else {
							CommonGui.getInstance().saveParameter("video_accept_checkbox", "false");
						}

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener acceptVideoCheckbox is NULL");
			}


			//pressing the send button sends the dtmf digits
			if (searchButton!=null) {
				searchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						onSendDtmfClick();

					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener btnSendDtmf is NULL");
			}

			//pressing enter in the dtmf input sends the dtmf digits
			if (dtmfEditText!=null) {
				dtmfEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

						// Events without a KeyEvent, such as an IME action, and every key-down are
						// consumed without sending; only the key-up of an unrepeated Enter sends
						// the digits, and other key-ups pass on.
						if (event == null || event.getAction() != KeyEvent.ACTION_UP)
							return true;

						if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getRepeatCount() == 0)) {

							onSendDtmfClick();

							return true;
						}

						return false;
					}
				});
			}
			else {
				CommonGui.getInstance().log(2, "ERROR, call StartCallActivity onclicklistener dtmfInput is NULL");
			}
			step = 121;
			// The static fields are filled a second time from PhoneService in case the intent
			// left them empty.
			if (callType==null || callType.length()<=0)
				callType = PhoneService.callDirection;
			if (phoneNumber==null || phoneNumber.length()<=0)
				phoneNumber = PhoneService.lastCallNumber;
			step = 122;
			if (hangupLayout==null) CommonGui.getInstance().log(2, "ERROR, call StartCallActivity hangupLayout 3 is NULL"); 
			if (incomingLayout==null) CommonGui.getInstance().log(2, "ERROR, call StartCallActivity incomingLayout 3 is NULL");
			if (callFunctionsLayout==null) CommonGui.getInstance().log(2, "ERROR, call StartCallActivity callFunctionsLayout 3 is NULL");
			if (incomingVideoLayout==null) CommonGui.getInstance().log(2, "ERROR, call StartCallActivity incomingVideoLayout 3 is NULL");
			if (acceptVideoCheckbox==null) CommonGui.getInstance().log(2, "ERROR, call StartCallActivity acceptVideoCheckbox 3 is NULL");
			step = 131;
			// By this point callType has been filled from the intent or from
			// PhoneService.callDirection, in that order. Only "outgoing" and "incomming" get a
			// layout. Any other value finishes the activity.
			if ( callType.equals("outgoing") ) {
				step = 132;
				hangupLayout.setVisibility(View.VISIBLE);
				incomingLayout.setVisibility(View.GONE);
				callFunctionsLayout.setVisibility(View.VISIBLE);
				incomingVideoLayout.setVisibility(View.GONE);
				step = 133;
				addCallFunctions();


				step = 134;
				// Dialing happens here only when onNewIntent has not marked the screen active.
				if (!active) {
					step = 135;
					if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) {
						step = 148;
						initiateCall();
					}
					else {
						step = 136;
						if (PhoneService.instance==null)
							CommonGui.getInstance().log(2, "ERROR, cannot initiate call because PhoneService.instance is NULL, attempt to restart PhoneService");
						else if (PhoneService.instance.sipStack==null)
							CommonGui.getInstance().log(2, "ERROR, cannot initiate call because sipStack is NULL, attempt to restart PhoneService");
						CommonGui.getInstance().startPhoneServiceIfNotRunning(this, "cannot initiate call");
						CommonGui.getInstance().log(2, "EVENT, cannot initiate call: start service");
						step = 146;
						// If the service or stack is missing, the service is started and dialing
						// is retried once after 1500 ms, provided the call screen flag is still
						// set then; the retry itself does not check the service again.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									if (PhoneService.callScreenStarted)
										initiateCall();
								} catch (Throwable e) {
									CommonGui.getInstance().logError(3, "call StartCallActivity inner run retry call because phoneservice instance or sipstack was NULL", e);
								}


							}
						}, 1500);
					}
					step = 150;

				}
				// Cleared on every outgoing setup, so only the setup right after onNewIntent skips
				// dialing.
				active = false;

				step = 151;
				// 2000 ms after an outgoing call starts, a rating request for the number is queued
				// when a rating URI is set, lastNumber is empty and the stack reports that one is
				// needed.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run() {
						try {
							if (SettingsCache.ratingUri != null && SettingsCache.ratingUri.length() > 0 && Call.phoneNumber != null && Call.phoneNumber.length() > 0 && (Call.lastNumber == null || Call.lastNumber.length() <= 0)) {
								/*
								 * post the uri string being passed
								 */
								if (PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.needRatingRequest())
									CommonGui.getInstance().queueHttpRequest(SettingsCache.ratingUri, "", Call.phoneNumber, "", "", "Call");
							}
						}
						catch (Throwable e)
						{
							CommonGui.getInstance().logError(3, "call StartCallActivity inner run ", e);
						}
					}
				}, 2000);


				step = 152;
			}
			else {
				step = 160;
				if ( callType.equals("incomming") && (PhoneService.callSpeaking || PhoneService.callAnswered) ) {
					// answered before this screen opened (auto answer): the in-call controls
					hangupLayout.setVisibility(View.VISIBLE);
					incomingLayout.setVisibility(View.GONE);
					callFunctionsLayout.setVisibility(View.VISIBLE);
					incomingVideoLayout.setVisibility(View.GONE);
					addCallFunctions();
				}
				else if ( callType.equals("incomming") ) {
					step = 161;
					hangupLayout.setVisibility(View.INVISIBLE);
					incomingLayout.setVisibility(View.VISIBLE);
					callFunctionsLayout.setVisibility(View.GONE);
					step = 162;
					incomingVideoLayout.setVisibility(View.GONE);
				}
				else {
					step = 163;
					CommonGui.getInstance().log(3, "EVENT, call finishing activity due to undefined call type(incoming/outgoing)"); 
					// finish only schedules the close, so the web view or lookup step below still
					// runs once.
					finish();
				}
				step = 164;
			}

			// A non-empty call web URL replaces the button bar with the web view. Otherwise the
			// AsyncWorker starts only when callLines is null or fewer than two calls are active.
			if (getCallWebUrl().length()>0) {
				buttonBar.setVisibility(View.GONE);
				ccWebviewLayout.setVisibility(View.VISIBLE);
				loadCCWebview(getCallWebUrl());
			}
			else {
				//create async task
				if (PhoneService.callLines==null || countActiveCalls()<2) {
					asyncWorker = new AsyncWorker();
					asyncWorker.execute(this);
				}
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "call StartCallActivity " + Integer.toString(step), e);
		}
	}
	
	/**
	 * Returns the web URL set for the current direction, or an empty string; a URL needs more than
	 * three characters to count. A null callType makes the comparison throw, which is logged and
	 * gives an empty string. toggleNumpad calls it again to decide whether closing the keypad
	 * reveals the web view or the button bar.
	 */
	private static String getCallWebUrl() {
		
		try {
			
			if ( PhoneCore.incomingCallWebUrl != null && PhoneCore.incomingCallWebUrl.length() > 3 && Call.callType.equals("incomming")) return PhoneCore.incomingCallWebUrl;

			if ( PhoneCore.outgoingCallWebUrl != null && PhoneCore.outgoingCallWebUrl.length() > 3 && Call.callType.equals("outgoing")) return PhoneCore.outgoingCallWebUrl;
						
		}catch (Throwable e) {
			CommonGui.getInstance().logError(2, "call UseCCWebView", e);
		}
				
		return "";
	}	
	
	private void loadCCWebview (String ccUrlRaw) {
        try {
        	ccWebView = (WebView) findViewById(R.id.cc_webview);
    		
    		ccWebView.getSettings().setJavaScriptEnabled(true);
    		
    		ccWebView.getSettings().setSupportZoom(true);
    		ccWebView.getSettings().setBuiltInZoomControls(true);
    		
    		final Activity callActivity = this;
    		
    		ccWebView.setWebViewClient(new WebViewClient() {

    			@Override
    			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {            			            			
    				CommonGui.getInstance().log(3, "ERROR, " + description + "; errorCode = " + String.valueOf(errorCode) + "; \n\r failingUrl = " + failingUrl);
    				Toast toast = Toast.makeText((Activity)callActivity, description, Toast.LENGTH_SHORT);
    				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    				toast.show();
    			}

    		});
    		
    		if (ccUrlRaw != null && ccUrlRaw.length() > 0) {
    			
				String ccReplacedCallerUrl = ccUrlRaw;
				// If no protocol found on the begining of url, prefix URL with "http://":
				if(ccReplacedCallerUrl.indexOf("http:") != 0 && ccReplacedCallerUrl.indexOf("https:") != 0) {
					ccReplacedCallerUrl = "http://" + ccReplacedCallerUrl;
				}

				// Supporting POST method
				String actionUrl = ccReplacedCallerUrl;
				String postData = "";
				
				int ccPostSplitter = actionUrl.indexOf("[POST]");
    			if (ccPostSplitter > 0) {
    				actionUrl = ccReplacedCallerUrl.substring(0, ccPostSplitter).trim();
    				
    				// The body is everything after the six-character marker, trimmed and sent as
    				// bytes in the platform default charset.
    				postData = ccReplacedCallerUrl.substring(ccPostSplitter + 6);
    				if(postData == null) postData = "";

    				// trim the data
    				postData = postData.trim();
    				
        			CommonGui.getInstance().log(4, "EVENT, ccwebview load url (POST): " + actionUrl + "  \r\n(POST DATA): " + postData);
    				ccWebView.postUrl(actionUrl, postData.getBytes());
				} else {
					CommonGui.getInstance().log(4, "EVENT, ccwebview load url (GET): " + ccReplacedCallerUrl);
					ccWebView.loadUrl(ccReplacedCallerUrl);					
				}
    		}	        	
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "call LoadCCWebview", e);
		}		
	}
		
    /**
     * Counts lines in PhoneService.callLines whose index-4 value is null or shorter than three
     * characters after trimming; a longer value there keeps a line out of this count. Returns 0
     * when the map is null or on any error. updateLineButtons shows the line selector from two
     * active lines upward, and initCallActivity starts a lookup only below two.
     */
    public static int countActiveCalls() {
    	try {
    		
    		int ret = 0;
    		
			if (PhoneService.callLines != null) {					

				for (Map.Entry<Integer, List<String>> call : PhoneService.callLines.entrySet()) {						
					if (call == null) continue;

					String tempNr = call.getValue().get(4);	
					
					if (tempNr == null || tempNr.trim().length() < 3) {
						ret++;
					}
					
				}

			}
			
        	return ret;
        	
    	} catch (Throwable e) {
        	CommonGui.getInstance().logError(2, "call GetNrOfActiveCalls", e);
    	}
    	
        return 0;        	    	
    }		
	
	/**
	 * Shows a dialog to forward the call, prefilled with the passed number or else the last
	 * forwarded one. OK with an empty field only shows a toast; otherwise the number goes to the
	 * stack and is saved as the last forward target. The contact button closes the dialog, which
	 * comes back prefilled through onActivityResult.
	 */
	private void showForwardCallDialog (String number) {
		try {
			CommonGui.getInstance().putToDebugLog("EVENT, " + getResources().getString(R.string.initiate_call_forward), 1);
			
			String title = getResources().getString(R.string.call_forward_title);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Call.this);
			
			builder.setCancelable(true);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			View layout = inflater.inflate(R.layout.adialog_forwardcall, (ViewGroup) findViewById(R.id.root_layout));
			
			final EditText numberField =(EditText) layout.findViewById(R.id.number_forwardcall);
			ImageButton btnPickContact =(ImageButton) layout.findViewById(R.id.forwardcall_pick_contact);
			
			builder.setView(layout);			
			
			// A saved number needs at least two characters to be prefilled, and a passed-in number
			// replaces it.
			String lastNumber = CommonGui.getInstance().getParameter("last_forward_number");				

			if (lastNumber != null && lastNumber.trim().length() > 1) {
				numberField.setText(lastNumber.trim());
			}	
			
			if (number != null && number.trim().length() > 0) {
				numberField.setText(number);
			}	
			
			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id1) {
					
					CommonGui.getInstance().log(5, "EVENT, call ForwardCall ok onclick");
					
					String nr = numberField.getText().toString().trim();
					
					if (nr == null || nr.length() <= 0) {
						showToast(getResources().getString(R.string.err_msg_15));
						return;	
					}else {
						if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
							SipStackManager ss = PhoneService.instance.sipStack;
							// The ss.callVideoApi("forward", ...) route is taken when ss.videoCall is
							// set. ss.engine.forward is used only as the fallback.
							if (ss.videoCall != null)
								ss.callVideoApi("forward", org.json.JSONObject.quote(nr));
							else if (ss.engine != null)
								ss.engine.forward(-1, nr);
						}

						CommonGui.getInstance().saveParameter("last_forward_number", nr);					    		
					}
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					CommonGui.getInstance().log(5, "EVENT, call ForwardCall cancel onclick");
				}
			});			

			final AlertDialog dialog = builder.create();
			
			dialog.setTitle(title);
			dialog.setIcon(R.drawable.icon_callforward);
			
			dialog.show();
			
			// When the empty number field gains focus the soft keyboard is forced visible.
			numberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View arg0, boolean focused) {
					if (focused) {
						
						if (numberField.getText() == null || numberField.getText().toString().trim().length() <= 0) {
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				}
			});
			
			btnPickContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					CommonGui.getInstance().putToDebugLog("EVENT, Call ForwardCall btnPickContact onclick", 5);
					
					// The picked contact comes back via onActivityResult. contactPickTarget
					// "forwardcall" and request code 400 route it to forwarding, so both must stay
					// paired. The dialog is cancelled because it does not survive the contact
					// screen.
					PhoneService.contactPickMode = true;
					PhoneService.contactPickTarget = "forwardcall";
					
					Intent myIntent = new Intent(instance, TabAct.class);
					myIntent.putExtra("tab", "contacts");      			
					startActivityForResult(myIntent, 400);
		            
		            dialog.cancel();    						
				}
			});		

			// Counted in the transfer slot of the usage counts, the same slot as the transfer
			// dialog.
			countCallFunctionClick(1);
			
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "call ForwardCall", e);
		}		
	}	
				
	/**
	 * Shows a dialog that places an additional call on a new line through
	 * PhoneService.initiateApiCall; the current call is not touched here. It is not counted in the
	 * usage counts, and a picked contact reopens it through request code 500.
	 */
	private void showNewMultilineCallDialog (String number) {
		
		try {
			
			String title = getResources().getString(R.string.menu_multilinecall);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Call.this);
			builder.setCancelable(true);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			View layout = inflater.inflate(R.layout.adialog_newcall, (ViewGroup) findViewById(R.id.root_layout));
			
			final EditText numberField =(EditText) layout.findViewById(R.id.number_newcall);
			ImageButton btnPickContact =(ImageButton) layout.findViewById(R.id.transfer_pick_contact);
			
			builder.setView(layout);	
			
			if (number != null && number.trim().length() > 0) {
				numberField.setText(number);
			}	
			
			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id1) {
					String nr = numberField.getText().toString().trim();
					
					CommonGui.getInstance().log(5, "EVENT, call NewMultilineCall ok onclick: " + nr);
					
					if (nr == null || nr.length() <= 0) {
						showToast(getResources().getString(R.string.err_msg_15));
						return;	
					}else {									
						if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
							PhoneService.instance.initiateApiCall(nr, 0);
						}
						
					}
				}
			});			

			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					CommonGui.getInstance().log(5, "EVENT, call Transfer cancel onclick");
				}					
			});
			
			
			final AlertDialog dialog = builder.create();
			dialog.setTitle(title);
			dialog.setIcon(R.drawable.btn_transfer_txt);   			

			dialog.show();
			
			numberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View arg0, boolean focused) {
					if (focused) {		
						
						if (numberField.getText() == null || numberField.getText().toString().trim().length() <= 0) {
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}											
						
					}
				}
			});

			btnPickContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					CommonGui.getInstance().putToDebugLog("EVENT, Call NewMultilineCall btnPickContact onclick", 5);
					PhoneService.contactPickMode = true;
					PhoneService.contactPickTarget = "newcall";
					Intent myIntent = new Intent(instance, TabAct.class);
					myIntent.putExtra("tab", "contacts");      			
					startActivityForResult(myIntent, 500);
		            
		            dialog.cancel();    						
				}
			});					
			
		} catch (Throwable t) {
			CommonGui.getInstance().logError(3, "call NewMultilineCall", t);
		}
	}	
			    	
    /**
     * Closes the screen after a repeated hangup press, unless the stack still reports connected
     * calls.
     */
    private void finishOnSecondHangup() {
		try {
			CommonGui.getInstance().log(3, "EVENT, call HangupPressedSecondTime finishing activity, closeCallAtivity set to FALSE");               	

			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
            	// While the stack still reports connected calls (getConnectedCallCount() > 0), the activity stays open
            	// and nothing below runs.
            	int count = PhoneService.instance.sipStack.getConnectedCallCount();
            	if (count > 0) {
        			CommonGui.getInstance().log(3, "EVENT, call HangupPressedSecondTime skip finishing activity, because we still have connnected calls: " + Integer.toString(count));
            		return;
            	}
            }
			
			PhoneService.closeCallActivity = false;
			CommonGui.getInstance().log(3, "EVENT, call finishing activity HangupPressedSecondTime");
			finish();
			
			// finish only schedules the close, so the final hangup and the callState reset below
			// still run.
			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
    			PhoneService.instance.sipStack.hangup("User Activity");
			}
			
			callState = 0;
			
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "call HangupPressed2", e);
		}			
	}
    
	/**
	 * Static, so it can be called without a screen. The current off flag is passed to the stack,
	 * so off turns bluetooth on, and is then flipped whatever the stack does; no highlight is
	 * changed here.
	 */
	public static void toggleBluetooth() {
		try {
        	
			if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
				
				PhoneService.instance.sipStack.setBluetooth(PhoneService.instance.bluetoothOff);
				
				PhoneService.instance.bluetoothOff = !PhoneService.instance.bluetoothOff;
				
				countCallFunctionClick(6);
				
			}
			
		} catch (Throwable e) {
        	CommonGui.getInstance().logError(2, "call EnableDisableBluetooth", e);
		}
	}
    
    /**
     * Binds the twelve keypad buttons to sendDtmf by view id: btn0 to btn9 send their digit,
     * btnast "*" and btndiez "#"; e.g. altHangupButton holds btn0 and sends "0".
     */
    private void initializeNumpad() {
		try {
			altHangupButton = (ImageButton) findViewById(R.id.btn0);CommonGui.getInstance().setImageButtonSelector(this, altHangupButton, 0);
			backspaceButton = (ImageButton) findViewById(R.id.btn1);CommonGui.getInstance().setImageButtonSelector(this, backspaceButton, 0);
			holdButton = (ImageButton) findViewById(R.id.btn2); CommonGui.getInstance().setImageButtonSelector(this, holdButton, 0);
			key3Button = (ImageButton) findViewById(R.id.btn3); CommonGui.getInstance().setImageButtonSelector(this, key3Button, 0);
			recordButton = (ImageButton) findViewById(R.id.btn4); CommonGui.getInstance().setImageButtonSelector(this, recordButton, 0);
			conferenceButton2 = (ImageButton) findViewById(R.id.btn5); CommonGui.getInstance().setImageButtonSelector(this, conferenceButton2, 0);
			addCallButton = (ImageButton) findViewById(R.id.btn6); CommonGui.getInstance().setImageButtonSelector(this, addCallButton, 0);
			bluetoothButton = (ImageButton) findViewById(R.id.btn7); CommonGui.getInstance().setImageButtonSelector(this, bluetoothButton, 0);
			key8Button = (ImageButton) findViewById(R.id.btn8); CommonGui.getInstance().setImageButtonSelector(this, key8Button, 0);
			altMoreButton = (ImageButton) findViewById(R.id.btn9); CommonGui.getInstance().setImageButtonSelector(this, altMoreButton, 0);
			holdButton2 = (ImageButton) findViewById(R.id.btnast); CommonGui.getInstance().setImageButtonSelector(this, holdButton2, 0);
			addCallButton2 = (ImageButton) findViewById(R.id.btndiez); CommonGui.getInstance().setImageButtonSelector(this, addCallButton2, 0);			
			
			CommonGui.getInstance().setCallNumpadImages(this);
			
			altHangupButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("0");}});
			backspaceButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("1");}});
			holdButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("2");}});
			key3Button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("3");}});
			recordButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("4");}});
			conferenceButton2.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("5");}});
			addCallButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("6");}});
			bluetoothButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("7");}});
			key8Button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("8");}});
			altMoreButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("9");}});
			holdButton2.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("*");}});
			addCallButton2.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {sendDtmf("#");}});
		
		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "call InitializeNumpad", e);
		}
    }  
    
	/**
	 * Starts call recording through the stack's request with arguments 1 and 0 and confirms with a
	 * toast. Reached from menu item 16 when both storage permissions are held, or from
	 * onRequestPermissionsResult after they are granted; without the service or stack it only
	 * logs.
	 */
	private void startRecording() {
		try {
			if (PhoneService.instance == null) {
				CommonGui.getInstance().log(2, "ERROR, call StartRecording PhoneService instance is NULL");
				return;
			}
			
			if (PhoneService.instance.sipStack == null) {
				CommonGui.getInstance().log(2, "ERROR, call StartRecording sipstack instance is NULL");
				return;
			}
			
			// The local flag is set before the stack call, and PhoneService.isRecording after
			// it.
			recording = true;
			PhoneService.instance.sipStack.sendRequest(1, 0, "");
			PhoneService.isRecording = true;
			
			showToast(getResources().getString(R.string.voicerec_enabled) + "...");

		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "call StartRecording", e);
		}
	}
	
	/**
	 * Rebuilds the call function row: numpad always first, then the last clicked function, then
	 * the most used ones by stored count, ended by the more button once more than two have been
	 * placed and others remain. With no stored counts a default list is saved first. Each view is
	 * removed if present before it is added, so no button is attached twice; spos only tags the
	 * error log.
	 */
	private void addCallFunctions () {
		int spos = 0;
		try {
			String cfusage = CommonGui.getInstance().getParameter("callfunctionsbtnusage"); 
			if (cfusage != null && cfusage.length() > 0) {				
			}
			else {
				// Default counts in slot order; the conference slot is 0 rather than -2 when the
				// capability level reaches 1400, placing it above the -2 entries.
				String cfusagenum = "-2";
				if (PhoneService.getSipSettings() != null && PhoneService.getSipSettings().getCapabilityLevel(true) >= 1400) {
					cfusagenum = "0";
				}
        		cfusage = cfusagenum + ",5,9,8,10,12,1,3,-2";
        		CommonGui.getInstance().saveParameter("callfunctionsbtnusage", cfusage);
			}
        	// The last slot, video, always takes the current video priority; e.g. "…,1,3,-2" with
        	// priority 5 becomes "…,1,3,5".
        	String cfusagenum_r = cfusage.substring (0, cfusage.lastIndexOf(",")+1);
        	int cfusagespeaker = CommonGui.getInstance().getVideoPriority(this);
        	cfusage = cfusagenum_r + cfusagespeaker;
        	String[] cfarray = cfusage.split(",");
        	String[] cfnames = {"conference","transfer","mute","hold","speaker","numpad","bluetooth","chat","video"};

        	// sort the function names by descending usage count
        	for (int i=0; i<cfarray.length; i++) {
        		// Exchange sort, highest count first; cfarray and cfnames swap together so each
        		// name keeps its count. With the default counts the order starts numpad 12,
        		// speaker 10, mute 9, hold 8.
        		for (int j=i+1; cfarray.length>j && j<cfarray.length && i<=cfarray.length && j<=9 && i<=9; j++) {
        			int u1 = 0;
        			int u2 = 0;
        			try {
        				u1 = CommonGui.parseIntOrDefault(cfarray[i], 0);
        				u2 = CommonGui.parseIntOrDefault(cfarray[j], 0);
        			} catch (Throwable tt) {
            			CommonGui.getInstance().logError(2, "call CallfunctionUsage parseint", tt);
            		}
	        		if (u1 < u2) {
	        			String temp = cfarray[i]; 
	        			cfarray[i] = cfarray[j];
	        			cfarray[j] = temp;
	        			temp = cfnames[i]; 
	        			cfnames[i] = cfnames[j];
	        			cfnames[j] = temp;
	        		}
        		}
        	}
        	spos = 10;
        	for (int i=0; i<cfarray.length; i++) {
        		CommonGui.getInstance().log(5, "cfusage "+cfnames[i]+": "+cfarray[i]);
        	}
        	
        	String last_clicked = CommonGui.getInstance().getParameter("callfunctions_lastclicked");
        	if (last_clicked==null) {
        		last_clicked="";
        	}
        	// Ranked slots to use: 3 when a last clicked function will be pinned, else 4, never
        	// more than the list length.
        	int iMoreNumbers;
        	if (last_clicked.length() > 0) {
        		iMoreNumbers = 3;
        	}
        	else {
        		iMoreNumbers = 4;
        	}
        	if (iMoreNumbers > cfarray.length) {
        		iMoreNumbers = cfarray.length;
        	}
        	// True when some ranked functions will not get a slot, which decides whether the more
        	// button closes the row.
        	boolean more = (cfarray.length > iMoreNumbers);
        	for (int i=0; i<cfarray.length; i++) {
        		CommonGui.getInstance().log(2, "EVENT, AddCallFunctions: "+cfnames[i]+" - "+cfarray[i]);
        	}
        	CommonGui.getInstance().log(2, "EVENT, AddCallFunctions: lastclicked: "+last_clicked);
        	// Below feature level 10 only mute and chat are ranked, in that order.
        	if (PhoneCore.featureLevel < 10) {
	        	iMoreNumbers = 2;
	        	cfnames = new String[]{"mute","chat"};
        	}        	
        	// The row is emptied and numpad always goes first.
        	callFunctionsLayout.removeAllViews();
        	callFunctionsLayout.addView(numpadButton);
        	numpadButton.setVisibility(View.VISIBLE); 
    		
        	spos = 20;        	
        	int displayedNumbers = 0;
        	// The pinned function follows numpad. If it also ranks high, the ranked loop removes
        	// and re-adds it, moving it later in the row, and displayedNumbers counts it again.
        	if (last_clicked.length() > 0) {
        		spos = 21;        		
        		if (last_clicked.equals("conference")) {
        			spos = 22;        			
                    if (callFunctionsLayout.findViewById(R.id.conference) != null) {
                    	callFunctionsLayout.removeView (conferenceButton);
                    }
                	callFunctionsLayout.addView(conferenceButton);
                	conferenceButton.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 22;        		
        		}
        		if (last_clicked.equals("transfer")) {
        			spos = 23;
                    if (callFunctionsLayout.findViewById(R.id.transfer) != null) {
                    	callFunctionsLayout.removeView (transferButton);
                    }
                	callFunctionsLayout.addView(transferButton);
                	transferButton.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 23;        		
        		}
        		if (last_clicked.equals("mute")) {
        			spos = 24;        			
                    if (callFunctionsLayout.findViewById(R.id.mute) != null) {
                    	callFunctionsLayout.removeView (muteLayout);
                    }
                	callFunctionsLayout.addView(muteLayout);
                	muteLayout.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 24;        		
        		}
        		if (last_clicked.equals("hold")) {
        			spos = 25;        			
                    if (callFunctionsLayout.findViewById(R.id.hold) != null) {
                    	callFunctionsLayout.removeView (holdLayout);
                    }
                	callFunctionsLayout.addView(holdLayout);
                	holdLayout.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 25;        		
        		}
        		if (last_clicked.equals("speaker")) {
        			spos = 26;        			
                    if (callFunctionsLayout.findViewById(R.id.speaker) != null) {
                    	callFunctionsLayout.removeView (speakerLayout);
                    }
                	callFunctionsLayout.addView(speakerLayout);
                	speakerLayout.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 26;        		
        		}
        		if (last_clicked.equals("bluetooth")) {
        			spos = 27;        			
                    if (callFunctionsLayout.findViewById(R.id.bluetooth) != null) {
                    	callFunctionsLayout.removeView (bluetoothLayout);
                    }
                	callFunctionsLayout.addView(bluetoothLayout);
                	bluetoothLayout.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 27;        		
        		}
        		if (last_clicked.equals("chat")) {
        			spos = 28;        			
                    if (callFunctionsLayout.findViewById(R.id.chat) != null) {
                    	callFunctionsLayout.removeView (chatButton);
                    }
                	callFunctionsLayout.addView(chatButton);
                	chatButton.setVisibility(View.VISIBLE);
            		displayedNumbers++;
            		spos = 28; 
        		}
        		if (last_clicked.equals("video")) {
        			spos = 29; 
                    if (callFunctionsLayout.findViewById(R.id.video) != null) {
                    	callFunctionsLayout.removeView (videoButton);
                    }
                	callFunctionsLayout.addView(videoButton);
                	videoButton.setVisibility(View.VISIBLE);
            		displayedNumbers++;
        		}
    			spos = 40;        	
        	}
			// Each placed function raises displayedNumbers; once it passes 2 while more is true,
			// the more button is appended and the method returns. E.g. with nothing pinned the row
			// becomes numpad, the top three and more; with a pin it is numpad, the pinned one, the
			// top two and more.
			for (int i=0; i<iMoreNumbers; i++) {
				if (cfnames[i].equals("conference")) {
					spos = 41;        	
		            if (callFunctionsLayout.findViewById(R.id.conference) != null) {
		            	callFunctionsLayout.removeView (conferenceButton);
		            }
		        	callFunctionsLayout.addView(conferenceButton);
		        	conferenceButton.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 41;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("transfer")) {
					spos = 43;        	
		            if (callFunctionsLayout.findViewById(R.id.transfer) != null) {
		            	callFunctionsLayout.removeView (transferButton);
		            }
		        	callFunctionsLayout.addView(transferButton);
		        	transferButton.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 43;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("mute")) {
					spos = 45;        	
		            if (callFunctionsLayout.findViewById(R.id.mute) != null) {
		            	callFunctionsLayout.removeView (muteLayout);
		            }
		        	callFunctionsLayout.addView(muteLayout);
		        	muteLayout.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 45;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("hold")) {
					spos = 46;        	
		            if (callFunctionsLayout.findViewById(R.id.hold) != null) {
		            	callFunctionsLayout.removeView (holdLayout);
		            }
		        	callFunctionsLayout.addView(holdLayout);
		        	holdLayout.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 46;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("speaker")) {
					spos = 47;        	
		            if (callFunctionsLayout.findViewById(R.id.speaker) != null) {
		            	callFunctionsLayout.removeView (speakerLayout);
		            }
		        	callFunctionsLayout.addView(speakerLayout);
		        	speakerLayout.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 47;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("bluetooth")) {
					spos = 48;        	
		            if (callFunctionsLayout.findViewById(R.id.bluetooth) != null) {
		            	callFunctionsLayout.removeView (bluetoothLayout);
		            }
		        	callFunctionsLayout.addView(bluetoothLayout);
		        	bluetoothLayout.setVisibility(View.VISIBLE);
		    		displayedNumbers++;
		    		spos = 48;        	
		    		if (more && displayedNumbers>2) {
			            if (callFunctionsLayout.findViewById(R.id.more) != null) {
			            	callFunctionsLayout.removeView (moreButton);
			            }
			        	callFunctionsLayout.addView(moreButton);
			        	moreButton.setVisibility(View.VISIBLE);
		    			return;
		    		}
				}
				else if (cfnames[i].equals("chat")) {
	        		// Chat takes a slot only when PhoneCore.messagingLevel is positive and
	        		// SettingsCache.textMessaging is neither 0 nor 2; otherwise it is skipped
	        		// without counting and the loop moves to the next ranked slot.
	        		if (PhoneCore.messagingLevel > 0) {
	        			if (SettingsCache.textMessaging != 0 && SettingsCache.textMessaging != 2) {
		    				spos = 49;
							if (callFunctionsLayout.findViewById(R.id.chat) != null) {
								callFunctionsLayout.removeView (chatButton);
							}
							callFunctionsLayout.addView(chatButton);
							chatButton.setVisibility(View.VISIBLE);
							displayedNumbers++;
							spos = 49;
							if (more && displayedNumbers>2) {
					            if (callFunctionsLayout.findViewById(R.id.more) != null) {
					            	callFunctionsLayout.removeView (moreButton);
					            }
					        	callFunctionsLayout.addView(moreButton);
					        	moreButton.setVisibility(View.VISIBLE);
								return;
							}
	    				}
	        		}
				}
				else if (cfnames[i].equals("video")) {
					spos = 50;        	
					int videopriority = CommonGui.getInstance().getVideoPriority(this);
					CommonGui.getInstance().log(3, "EVENT, CallFunctionUsage videopriority is: "+Integer.toString(videopriority));					
					// Video takes a slot only when the video priority is above -12000.
					if (videopriority > -12000) {
						spos = 51;        	
						if (callFunctionsLayout.findViewById(R.id.video) != null) {
							callFunctionsLayout.removeView (videoButton);
						}
						callFunctionsLayout.addView(videoButton);
						videoButton.setVisibility(View.VISIBLE);
						displayedNumbers++;
						spos = 51;        	
						if (more && displayedNumbers>2) {
				            if (callFunctionsLayout.findViewById(R.id.more) != null) {
				            	callFunctionsLayout.removeView (moreButton);
				            }
				        	callFunctionsLayout.addView(moreButton);
				        	moreButton.setVisibility(View.VISIBLE);
							return;
						}
					}
				}
			}
        	
		} catch (Throwable t) {
        	CommonGui.getInstance().logError(2, "call AddCallFunctions ("+Integer.toString(spos)+") func: "+CommonGui.getInstance().getParameter("callfunctionsbtnusage"), t);
        }
	}

		
	/**
	 * On API 24 and later, copies the background colour of the theme's bgColorDark style onto the
	 * call's main frame. The colour passes through a hex string, and 6- or 7-digit strings get an
	 * "FF" prefix, so e.g. 0x00123456 becomes "#FF123456", fully opaque; a missing attribute
	 * yields -1, printed as "ffffffff".
	 */
	private void fixBackgroundColor () {
		try
		{
			//restoring/resetting background colors with application colors
			if (CommonGui.getSdkVersion() >= 24) {
				TypedValue tv = new TypedValue(); 
				this.getTheme().resolveAttribute(R.attr.bgColorDark, tv, true);
				int styleId = tv.data;
				if (styleId > 0 && backgroundLayout != null) {				
					String cstr;
					TypedArray a = obtainStyledAttributes(tv.data, new int[] {android.R.attr.background});
					cstr = Integer.toHexString(a.getColor(0, -1));	//"ffb4122a" 
					if (cstr != null && cstr.length() > 0) {
						cstr = cstr.replace("#","");
						if (cstr.length() < 8 && cstr.length() > 5) {
							cstr = "FF"+cstr;
						}
						cstr = "#"+cstr;
						backgroundLayout.setBackgroundColor(Color.parseColor(cstr));
					}
					a.recycle();
				}
			}
		}
		catch(Throwable t)
		{
			CommonGui.getInstance().logError(2, "call FixBackgroundColor", t);
		}
	}
		
	/**
	 * Stops the call's video: closes the local sockets when the local server flag is set, hides
	 * the video area, shows the button bar again and asks the stack to stop video. A socket close
	 * error is logged and the remaining steps still run.
	 */
	private void pauseVideoCamera () {
		try
		{
			CommonGui.getInstance().logStatus("EVENT, videocamera onPause", 5);
			if (localServerRunning) {
				try {
					if (serverSocket != null) serverSocket.close();
					if (localSocket != null) localSocket.close();
					if (controlSocket != null) controlSocket.close();
				} catch (Throwable tt) {
					CommonGui.getInstance().logError(2, "ERROR, videocamera onPause", tt);
				}
			}
			callRootLayout.setVisibility(View.GONE);
			buttonBar.setVisibility(View.VISIBLE);
			if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) {
				PhoneService.instance.sipStack.stopVideo();
			}
		}
		catch(Throwable t)
		{
			CommonGui.getInstance().logError(2, "videocamera onPause", t);
		}
	}

	/**
	 * Dials the static phoneNumber. When destination checking is on and the number is invalid, it
	 * shows a warning and finishes the screen instead. It expects PhoneService.instance and its
	 * stack to exist; initCallActivity checks this before calling, and otherwise the catch only
	 * logs.
	 */
	public final void initiateCall() {
		try
		{
			if (CommonGui.getInstance().isDestinationCheckEnabled() && !CommonGui.isValidDestination(Call.phoneNumber)) {
				CommonGui.getInstance().log(1, "ERROR, "+getResources().getString(R.string.err_sipuri_short));		
				showToast(getResources().getString(R.string.warning_msg_1));
				if (!isFinishing()) {
					CommonGui.getInstance().log(3, "EVENT, call finishing activity due to invalid destination (InitiateCall)");
					finish();
				}
				return;
			}
			// With extra numbers the main number is dialed first and each extra number after it as
			// its own call; the video flag is not used on this path.
			if (moreNumbers != null && moreNumbers.length() > 0) {
				if (SettingsCache.androidVoiceRecording) {
					// Recording is armed before every initiateApiCall, so each call leg gets it.
					PhoneService.instance.sipStack.sendRequest(1, 1, "");
				}
				callState = 0;
				PhoneService.instance.initiateApiCall(phoneNumber, 0);
				// Extra numbers are normalized one by one here; the main number was normalized in
				// initCallActivity when the service existed.
				String[] numbers = moreNumbers.split(",");
				if (numbers != null && numbers.length > 0) {
					for (int i=0; i<numbers.length; i++) {
						numbers[i] = CommonGui.normalizeNumber(numbers[i]);
						if (SettingsCache.androidVoiceRecording) {
							PhoneService.instance.sipStack.sendRequest(1, 1, "");
						}
						PhoneService.instance.initiateApiCall(numbers[i], 0);
					}
				}
			}
			else {
				if (SettingsCache.androidVoiceRecording) {
					PhoneService.instance.sipStack.sendRequest(1, 1, "");
				}
				callState = 0;
				if (isVideoCall != null && isVideoCall.equals("true")) {
					CommonGui.getInstance().log(5, "EVENT, video start video call");
					// the WebRTC page in the video area places it; without the engine's video or a page address, a voice call
					if (PhoneService.instance.sipStack.videoCall(this, R.id.video_layout, phoneNumber)) {
						callRootLayout.setVisibility(View.VISIBLE);
						startVideoPlayback();
					}
					else PhoneService.instance.initiateApiCall(phoneNumber, 0);
				}
				else {
					CommonGui.getInstance().log(5, "EVENT, start normal voice call");
					PhoneService.instance.initiateApiCall(phoneNumber, 0);
				}
			}
		}
		catch(Throwable t)
		{
			CommonGui.getInstance().logError(3, "call InitiateCall", t);
		}
	}
	
	/**
	 * Asks the stack to switch mute and flips muteOff only when it reports success, then repaints
	 * the mute highlight and status from the resulting flag, the pressed colour marking muted. A
	 * negative direction takes the "defmute" setting, default 2; direction 2 shows the
	 * microphone-muted text, 3 the both-directions text, others the plain muted text.
	 */
	public final void toggleMute(int direction) {
		try {
			if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) {
				if (direction < 0) {					
					direction = CommonGui.getInstance().getIntParameter("defmute", 2);
				}
				CommonGui.getInstance().log(2, "EVENT, Call API_Mute: "+Boolean.toString(PhoneService.instance.muteOff)+"; direction: "+Integer.toString(direction));
				// muteOff true means currently unmuted, so passing it asks the stack for mute.
				boolean result = PhoneService.instance.sipStack.setMute(PhoneService.instance.muteOff, direction);
				if (result) {
					PhoneService.instance.muteOff = !PhoneService.instance.muteOff;
				}

				if (PhoneService.instance.muteOff == true) {
					String status = getResources().getString(R.string.unmuted);
					CommonGui.getInstance().logStatus("EVENT, "+status, 1);
					menuLayout.setBackgroundColor(getResources().getColor(R.color.transparent)); 
				}
				else {
					String status = getResources().getString(R.string.muted);
					if (direction==2) {								
						status = getResources().getString(R.string.muted_mic);
					}
					if (direction==3) {							
						status = getResources().getString(R.string.muted_both);
					}
					CommonGui.getInstance().logStatus("EVENT, "+status, 1);
					menuLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
				}
				countCallFunctionClick(2);
			}
		}
		catch(Throwable t)
		{
			CommonGui.getInstance().logError(2, "call Mute", t);
		}
	}
	
	/**
	 * Shows "status m:ss": only seconds below 10 get a leading zero and minutes are not padded,
	 * e.g. (3, 7, "Speaking") gives "Speaking 3:07" and (12, 30, "Speaking") gives "Speaking
	 * 12:30".
	 */
	public final void displayDuration(int duration1, int duration2, String status) {
		try {
			String durString = "";
			if (duration2 < 10) {
				durString = status+" "+Integer.toString(duration1)+":0"+Integer.toString(duration2);
			}
			else {
				durString = status+" "+Integer.toString(duration1)+":"+Integer.toString(duration2);
			}
			durationText.setText(durString);
		}
		catch (Throwable t) {
			CommonGui.getInstance().logError(2, "call DisplayDuration", t);
		}
	}
	
	/**
	 * Sends one key or a whole typed string through the stack when it exists, then appends it to
	 * the DTMF display after trimming what was shown; the display is updated even without a stack.
	 */
	public final void sendDtmf(String digit) {
		try {
			CommonGui.getInstance().log(5, "EVENT, call SendDtmf by user: "+digit);
			if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) {
				PhoneService.instance.sipStack.sendDtmf(digit);
			}
			String disp = dtmfDisplay.getText().toString();
			if (disp != null && disp.trim().length() > 0) {
				dtmfDisplay.setText(disp.trim()+digit);
			}
			else {
				dtmfDisplay.setText(digit);				
			}
		}
		catch (Throwable t) {
			CommonGui.getInstance().logError(3, "call SendDtmf", t);
		}
	}

	/**
	 * Opens the chat screen for the call's party with an empty draft message;
	 * CommonGui.getChatAction chooses the action from the destination. Counted in the chat slot.
	 */
	public final void startChat(String destination, String dispname) {
		try {
			CommonGui.getInstance().log(4, "EVENT, call starting Chat activity");
			Intent activity = new Intent(this, Chat.class);
			activity.putExtra("action", CommonGui.getChatAction(destination));
			activity.putExtra("tofrom", destination);
			activity.putExtra("tofromname", dispname);
			activity.putExtra("message", "");	
			startActivity(activity);
			countCallFunctionClick(7);
		}
		catch (Throwable t) {
			CommonGui.getInstance().logError(2, "call StartChat", t);
		}
		
		
	}
	
	/**
	 * Hangs up at the user's request. It stamps callStartTimeB, clears all highlights and the
	 * service's active and speaking flags, then raises callState. The first press, or any press
	 * while a line is still active, sends the hangup and stops proximity handling; a later press
	 * with no active line goes to finishOnSecondHangup instead.
	 */
	public final void hangupCall() {
		try
		{
			CommonGui.getInstance().log(5, "EVENT, HangupCall");
			PhoneService.callStartTimeB = PhoneCore.now() + 100L;
			if (menuLayout != null) {
				menuLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			if (dtmfLayout != null) {
				dtmfLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			if (previewLayout != null) {
				previewLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			if (bluetoothPressedLayout != null) {
				bluetoothPressedLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			PhoneService.callActive = false;
			PhoneService.callSpeaking = false;
			callState += 1;
			if (callState < 2 || countActiveCalls() > 0) {
				if (callFunctionsLayout.getVisibility() == View.VISIBLE) {
					callFunctionsLayout.setVisibility (View.INVISIBLE);
				}				
				try {
					// The proximity listener is removed at the first hangup, so the screen is no
					// longer blanked after it.
					if (sensorManager != null && instance != null) {
						sensorManager.unregisterListener(instance);
						sensorManager = null;
					}
				} catch(Throwable t) {}
				if (PhoneService.instance!=null && PhoneService.instance.sipStack!=null) {
					String reason = "User Hung Up";
					// Reason for the stack: a call not yet answered or confirmed as speaking, with
					// a known start time, reports "No answer" after more than 20000 ms and
					// "Canceled" before; all others report "User Hung Up". E.g. 25 seconds of
					// ringing gives "No answer".
					if (!PhoneService.callAnswered && !PhoneService.callSpeaking && PhoneService.instance != null && !PhoneService.instance.speakingConfirmed && PhoneService.callStartTime > 0) {
						if (CommonGui.getCurrentTimeMillis() - PhoneService.callStartTime > 20000) {
							reason = "No answer";
						}
						else {
							reason = "Canceled";
						}
					}
					PhoneService.instance.sipStack.hangup(reason);
				}
				if (cameraActive) {
					pauseVideoCamera();
				}
			}
			else {
				finishOnSecondHangup();
			}
		}
		catch(Throwable t)
		{
			CommonGui.getInstance().logError(3, "call HangupCall", t);
		}
	}

    public final void updateLineButtons(int line) {

        try {

            if (PhoneService.callLines == null) {
                if (buttonRow != null) {
                    buttonRow.setVisibility(View.GONE);
                }
                refreshInfo(line);
                return;
            }

            // A line above 1000 means no specific line: the engine's active line is used, or -1
            // without an engine. If that line has no usable data, the last line from 1 to 9 whose
            // index-4 value is shorter than three characters is taken.
            if (line > 1000) {
                SipStackManager sipStack = PhoneService.instance.sipStack;
                if (sipStack.engine != null && sipStack.engine.core != null) {
                    line = sipStack.engine.getActiveLine();
                } else {
                    line = -1;
                }
                if (PhoneService.callLines.get(line) == null || PhoneService.callLines.get(line).size() < 6) {
                    for (Map.Entry<Integer, List<String>> entry : PhoneService.callLines.entrySet()) {
                        if (entry == null) {
                            continue;
                        }
                        String s = entry.getValue().get(4);
                        if (s != null && s.length() > 2) {
                            continue;
                        }
                        int l = entry.getKey();
                        if (l > 0 && l < 10) {
                            CommonGui.getInstance().log(2,
                                    "WARNING, call, UpdateLineButtons found best line: " + Integer.toString(line));
                            line = l;
                        }
                    }
                }
            }

            if (countActiveCalls() < 2) {

                if (buttonRow != null) {
                    buttonRow.setVisibility(View.GONE);
                }

                refreshInfo(line);

                // If the refreshed line's index-4 value has 3 or more characters, every line from
                // 1 to 9 with a shorter value is refreshed after it, so the last such line decides
                // what is shown.
                if (PhoneService.callLines != null && PhoneService.callLines.get(line).size() > 5 && PhoneService.callLines.get(line).get(4).length() > 2) {
                    for (Map.Entry<Integer, List<String>> entry : PhoneService.callLines.entrySet()) {
                        if (entry == null) {
                            continue;
                        }
                        String s = entry.getValue().get(4);
                        if (s != null && s.length() > 2) {
                            continue;
                        }
                        int l = entry.getKey();
                        if (l > 0 && l < 10) {
                            refreshInfo(l);
                        }
                    }
                }

                return;
            }

            // All four buttons go back to the light background before the selected one gets the
            // theme text colour as its background.
            this.line1Button.setBackgroundColor(Color.parseColor(CommonGui.getInstance().getBgColorLightFromTheme(this)));
            this.line2Button.setBackgroundColor(Color.parseColor(CommonGui.getInstance().getBgColorLightFromTheme(this)));
            this.line3Button.setBackgroundColor(Color.parseColor(CommonGui.getInstance().getBgColorLightFromTheme(this)));
            this.line4Button.setBackgroundColor(Color.parseColor(CommonGui.getInstance().getBgColorLightFromTheme(this)));

            if (buttonRow != null && buttonRow.getVisibility() != View.VISIBLE) {
                buttonRow.setVisibility(View.VISIBLE);
            }

            CommonGui.getInstance().log(2, "EVENT, call, UpdateLineButtons, line: " + Integer.toString(line));

            if (line == 1) {
                this.line1Button.setBackgroundColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
            } else if (line == 2) {
                this.line2Button.setBackgroundColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
            } else if (line == 3) {
                this.line3Button.setBackgroundColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
            } else if (line == 4) {
                this.line4Button.setBackgroundColor(Color.parseColor(CommonGui.getInstance().getTextColorFromTheme(this)));
            }

            // A button is shown only when callLines holds a non-empty list for its line.
            if (PhoneService.callLines.get(1) != null && PhoneService.callLines.get(1).size() > 0)
                this.line1Button.setVisibility(View.VISIBLE);
            else
                this.line1Button.setVisibility(View.GONE);

            if (PhoneService.callLines.get(2) != null && PhoneService.callLines.get(2).size() > 0)
                this.line2Button.setVisibility(View.VISIBLE);
            else
                this.line2Button.setVisibility(View.GONE);

            if (PhoneService.callLines.get(3) != null && PhoneService.callLines.get(3).size() > 0)
                this.line3Button.setVisibility(View.VISIBLE);
            else
                this.line3Button.setVisibility(View.GONE);

            if (PhoneService.callLines.get(4) != null && PhoneService.callLines.get(4).size() > 0)
                this.line4Button.setVisibility(View.VISIBLE);
            else
                this.line4Button.setVisibility(View.GONE);

            // The info refresh comes last, after the buttons reflect the new line.
            refreshInfo(line);

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call UpdateLineButtons", e);
        }
    }

    /**
     * Shows a status text. A repeat of the same text and type is dropped, and so is any text
     * containing "registered" or "authenticated", though it is still remembered as the last one.
     * Some engine texts are renamed, STATUS and EVENT texts get lastNumber appended, the text is
     * translated and coloured, and finally the avatar views follow PhoneService.avatarMode.
     */
    public final void displayStatus(String status, String status_type) {

        try {

            if (statusView == null || status == null || status_type == null) {
                return;
            }

            if (lastStatus != null && lastStatus.equals(status) && lastType != null && lastType.equals(status_type)) {
                return;
            }

            lastStatus = status;
            lastType = status_type;

            // Case-insensitive, so e.g. "Not registered" also stops here after being stored in
            // lastStatus.
            if (status.toLowerCase().indexOf("registered") >= 0 || (status.toLowerCase().indexOf("authenticated") >= 0)) {
                return;
            }

            // Engine text renames: "Initialized" becomes "Preparing..." and "midcall" in any case
            // becomes "Speaking".
            if (status.equals("Initialized")) {
                status = "Preparing...";
            } else if (status.equalsIgnoreCase("midcall")) {
                status = "Speaking";
            }

            if (lastNumber != null && lastNumber.length() > 0 && (status_type.equals("STATUS") || status_type.equals("EVENT"))) {
                status = status + lastNumber;
            }

            String statusText;
            // For texts carrying a value, only the fixed prefix is translated, e.g. "Call
            // duration: 1:05" keeps "1:05" untouched; other texts are translated whole.
            if (status.toLowerCase().indexOf("call duration:") >= 0) {
                statusText = status.replace("Call duration: ", PhoneService.translateGui("Call duration: "));
            } else if (status.toLowerCase().indexOf("registered. credit:") >= 0 || (status.toLowerCase().indexOf("registered credit:") >= 0)) {
                statusText = status.replace("Registered. Credit: ", PhoneService.translateGui("Registered. Credit: "));
            } else {
                statusText = PhoneService.translateGui(status);
            }

            statusView.setText(statusText);

            // Colour choice in order: call progress texts take the theme status colour; "success"
            // texts a fixed colour except for brandId 58; other STATUS and EVENT texts white, or
            // light grey on a white header, and the theme status colour for brandId 58; WARNING
            // and ERROR types and registration failures fixed colours. Any other text keeps the
            // previous colour.
            if (status.equals("Registered") || status.equals("Registered.") || status.equals("InProgress") || status.equals("Ringing") || status.equals("InCall") ||
                    status.equals("Speaking") || status.equals("MidCall") || (status.indexOf("Speaking") >= 0) || status.equals("Chat") || (status.indexOf("Registered") >= 0)) {
                this.statusView.setTextColor(Color.parseColor(CommonGui.getInstance().getStatusColorFromTheme(this)));
            } else if (PhoneCore.brandId != 58 && status.toLowerCase().indexOf("success") >= 0) {
                this.statusView.setTextColor(Color.parseColor("#4EC200"));
            } else if (status_type.equals("STATUS") || status_type.equals("EVENT")) {
                if (headerColor == Color.WHITE)
                    this.statusView.setTextColor(Color.parseColor("#CCCCCC"));
                else
                    this.statusView.setTextColor(Color.parseColor("#FFFFFF"));

                if (PhoneCore.brandId == 58)
                    this.statusView.setTextColor(Color.parseColor(CommonGui.getInstance().getStatusColorFromTheme(this)));

            } else if (status_type.equals("WARNING")) {
                this.statusView.setTextColor(Color.parseColor("#D28F00"));
            } else if (status_type.equals("ERROR") || status.indexOf("Register Failed") >= 0 || status.indexOf("Not registered") >= 0) {
                this.statusView.setTextColor(Color.parseColor("#FF0000"));
            }

            if (contactPhoto == null || backgroundImage == null) return;

            // avatarMode 0 or below hides both images, 1 shows the background image only, and
            // above 1 the contact photo only.
            if (PhoneService.avatarMode <= 0) {
                contactPhoto.setVisibility(View.GONE);
                backgroundImage.setVisibility(View.GONE);
            } else if (PhoneService.avatarMode == 1) {
                contactPhoto.setVisibility(View.GONE);
                backgroundImage.setVisibility(View.VISIBLE);
            } else if (PhoneService.avatarMode > 1) {
                backgroundImage.setVisibility(View.GONE);
                contactPhoto.setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call DisplayStatus", e);
        }
    }

    /**
     * Answers the incoming call: sets callAnswered, swaps the answer row for the in-call controls
     * and rebuilds the function row, then asks the stack to accept with -2. Used by the accept
     * button and menu item 9; the button also stamps callStartTimeA first.
     */
    public final void acceptCall() {

        try {

            PhoneService.callAnswered = true;

            hangupLayout.setVisibility(View.VISIBLE);
            incomingLayout.setVisibility(View.GONE);
            callFunctionsLayout.setVisibility(View.VISIBLE);
            incomingVideoLayout.setVisibility(View.GONE);
            addCallFunctions();

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
                PhoneService.instance.sipStack.acceptCall(-2);


        } catch (Throwable t) {
            CommonGui.getInstance().logError(3, "call AcceptCall", t);
        }
    }

    /**
     * Shows the chosen line first, then makes it the stack's current line; the screen updates even
     * if the stack is missing.
     */
    public final void onLineClicked(int line) {

        try {
            CommonGui.getInstance().log(2, "EVENT, call, LineClicked: user selected line: " + Integer.toString(line));
            this.updateLineButtons(line);

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                PhoneService.instance.sipStack.setLine(line);
            } else {
                CommonGui.getInstance().log(2, "ERROR, call, LineClicked SipStack instance is NULL");
            }

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call LineClicked", e);
        }
    }

    /**
     * Shows the transfer dialog, prefilled from the argument or the last transfer number. The
     * interconnect button appears only with exactly two connected calls and transfers with an
     * empty target. For PhoneCore.brandId 80 the transfer is queued as an HTTP request built from
     * stored parameters; every other brand calls sipStack.transfer.
     */
    public final void showTransferDialog(String number) {

        try {

            String infoMsg = getResources().getString(R.string.initiate_call_transfer);

            CommonGui.getInstance().putToDebugLog("EVENT, " + infoMsg, 1);

            final String title = getResources().getString(R.string.call_transfer_title);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adialog_calltransfer, (ViewGroup) findViewById(R.id.root_layout));

            final EditText numberET = (EditText) layout.findViewById(R.id.number_calltransfer);
            final Button btnInterconnect = (Button) layout.findViewById(R.id.interconnect_calltransfer);
            final ImageButton btnPickContact = (ImageButton) layout.findViewById(R.id.transfer_pick_contact);

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.getConnectedCallCount() == 2) {
                btnInterconnect.setVisibility(View.VISIBLE);
            }

            builder.setView(layout);

            String lastNumber = CommonGui.getInstance().getParameter("last_transfer_number");
            if (lastNumber != null && lastNumber.trim().length() > 1) {
                numberET.setText(lastNumber.trim());
            }

            if (number != null && number.trim().length() > 0) {
                numberET.setText(number);
            }

            // Add the buttons
            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    CommonGui.getInstance().log(5, "EVENT, call Transfer ok onclick");

                    String number = numberET.getText().toString().trim();

                    if (number == null || number.length() <= 0) {
                        showToast(getResources().getString(R.string.err_msg_15));
                        return;
                    }

                    if (PhoneCore.brandId == 80) {

                        CommonGui commonCore = CommonGui.getInstance();

                        try {

                            String ipbxurl = commonCore.getParameter("ipkom_ipbxurl");

                            if (ipbxurl != null && ipbxurl.length() >= 3) {

                                String apiusername = commonCore.getParameter("ipkom_apiusername");
                                String apipassword = commonCore.getParameter("ipkom_apipassword");
                                String token = commonCore.getParameter("ipkom_token");

                                if (apiusername == null || apiusername.length() <= 0) {
                                    commonCore.log(2, "ERROR, IpkomCallTansfer: apiusername is NULL");
                                }

                                if (apipassword == null || apipassword.length() <= 0) {
                                    commonCore.log(2, "ERROR, IpkomCallTansfer: apipassword is NULL");
                                }

                                if (token == null || token.length() <= 0) {
                                    commonCore.log(2, "ERROR, IpkomCallTansfer: token is NULL");
                                }


                                String url = ipbxurl.trim().toLowerCase();

                                if (url.trim().indexOf("*") == 0) {
                                    url = url.substring(1);
                                }

                                if (url.indexOf("http:") != 0 && url.indexOf("https:") != 0) {
                                    url = "https://" + url;
                                }

                                url = url + "/api/set_call_transfer";

                                String queryString = "{\"username\":\"" + apiusername + "\",\"password\":\"" + apipassword + "\",\"token\":\"" + token + "\",\"exten\":\"" + commonCore.getParameter("ipkom_extension") + "\",\"transfer_target\":\"" + number + "\",}";

                                // Missing credentials are only logged; the request is queued with
                                // whatever values were stored.
                                commonCore.queueHttpRequest(url + "[POST]" + queryString, "", "", "", "", "ipkom_calltransf");
                            } else {
                                commonCore.log(2, "ERROR, IpkomCallTansfer: no ipbxurl URL");
                            }

                        } catch (Throwable e) {
                            commonCore.logError(2, "commongui: IpkomCallTansfer", e);
                        }

                    } else if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                        PhoneService.instance.sipStack.transfer(number);
                    }

                    // The target is saved as the last transfer number on both paths, even when no
                    // stack exists.
                    CommonGui.getInstance().saveParameter("last_transfer_number", number);
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    CommonGui.getInstance().log(5, "EVENT, call Transfer cancel onclick");
                }
            });

            final AlertDialog dialog = builder.create();

            dialog.setTitle(title);

            dialog.setIcon(R.drawable.btn_transfer_txt);

            dialog.show();

            // Interconnect closes the dialog after asking the stack to transfer with an empty
            // target.
            btnInterconnect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    CommonGui.getInstance().log(5, "EVENT, call Transfer interconnect onclick");

                    if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
                        PhoneService.instance.sipStack.transfer("");

                    dialog.cancel();
                }
            });

            numberET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && (numberET.getText() == null || numberET.getText().toString().trim().length() <= 0)) {
                        dialog.getWindow().setSoftInputMode(5);
                    }
                }
            });

            // The picked contact reopens this dialog prefilled through onActivityResult with
            // request code 300; the dialog is closed first.
            btnPickContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonGui.getInstance().putToDebugLog("EVENT, Call Transfer btnPickContact onclick", 5);
                    PhoneService.contactPickMode = true;
                    PhoneService.contactPickTarget = "transfer";
                    Intent contactList = new Intent(Call.instance, TabAct.class); //contact list, favourite list only
                    contactList.putExtra("tab", "contacts");
                    startActivityForResult(contactList, 300);
                    dialog.cancel();
                }
            });


            countCallFunctionClick(1);

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call Transfer", e);
        }
    }

    /**
     * Rejects the incoming call: shows the hangup row with the function row hidden, sets
     * callAnswered, which makes any later hangupCall report "User Hung Up", asks the stack to
     * reject with -2, and sets callState to 1 so the next hangup press can close the screen.
     */
    public final void rejectCall() {

        try {
            if (hangupLayout != null) hangupLayout.setVisibility(View.VISIBLE);
            if (incomingLayout != null) incomingLayout.setVisibility(View.GONE);
            if (callFunctionsLayout != null) callFunctionsLayout.setVisibility(View.INVISIBLE);
            if (incomingVideoLayout != null) incomingVideoLayout.setVisibility(View.GONE);
            PhoneService.callAnswered = true;
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) PhoneService.instance.sipStack.rejectCall(-2);
            callState = 1;
        } catch (Throwable t) {
            CommonGui.getInstance().logError(3, "call RejectCall", t);
        }
    }

    /**
     * Shows the conference dialog, built like the transfer dialog but adding the entered number
     * through sipStack.conference. Interconnect appears with two or more connected calls and
     * conferences with an empty number; a picked contact returns through request code 200. Counted
     * in the conference slot.
     */
    public final void showConferenceDialog(String number) {

        try {

            String infoMsg = getResources().getString(R.string.initiate_conference);

            CommonGui.getInstance().putToDebugLog("EVENT, " + infoMsg, 1);

            final String title = getResources().getString(R.string.conference_title);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adialog_conference, (ViewGroup) findViewById(R.id.root_layout));

            final EditText numberET = (EditText) layout.findViewById(R.id.number_conference);
            final Button btnInterconnect = (Button) layout.findViewById(R.id.interconnect_conference);
            final ImageButton btnPickContact = (ImageButton) layout.findViewById(R.id.conference_pick_contact);

            if (PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.getConnectedCallCount() >= 2) {
                btnInterconnect.setVisibility(View.VISIBLE);
            }

            builder.setView(layout);

            String lastNumber = CommonGui.getInstance().getParameter("last_conference_number");
            if (lastNumber != null && lastNumber.trim().length() > 1) {
                numberET.setText(lastNumber.trim());
            }

            if (number != null && number.length() > 0) {
                numberET.setText(number);
            }

            // Add the buttons
            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    CommonGui.getInstance().log(5, "EVENT, call Conference ok onclick");

                    String number = numberET.getText().toString().trim();

                    if (number == null || number.length() <= 0) {
                        showToast(getResources().getString(R.string.err_msg_15));
                        return;
                    }

                    if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
                        PhoneService.instance.sipStack.conference(number);

                    CommonGui.getInstance().saveParameter("last_conference_number", number);
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    CommonGui.getInstance().log(5, "EVENT, call Conference cancel onclick");
                }
            });

            final AlertDialog dialog = builder.create();

            dialog.setTitle(title);

            dialog.setIcon(R.drawable.dropdown);

            dialog.show();

            btnInterconnect.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    CommonGui.getInstance().log(5, "EVENT, call Conference interconnect onclick");

                    if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
                        PhoneService.instance.sipStack.conference("");

                    dialog.cancel();
                }
            });

            numberET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && (numberET.getText() == null || numberET.getText().toString().trim().length() <= 0)) {
                        dialog.getWindow().setSoftInputMode(5);
                    }
                }
            });

            btnPickContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonGui.getInstance().putToDebugLog("EVENT, Call Conference btnPickContact onclick", 5);
                    PhoneService.contactPickMode = true;
                    PhoneService.contactPickTarget = "conference";
                    Intent contactList = new Intent(Call.instance, TabAct.class); //contact list, favourite list only
                    contactList.putExtra("tab", "contacts");
                    startActivityForResult(contactList, 200);
                    dialog.cancel();
                }
            });


            countCallFunctionClick(0);

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call Conference", e);
        }
    }

    /**
     * Reacts to the other side hanging up: shows only the hangup row, stops video if it runs and
     * sets callState to 1, so the user's next hangup press can close the screen. ind records how
     * far it got for the error log.
     */
    public final void onCallerHangup() {

        int ind = 0;
        try {

            hangupLayout.setVisibility(View.VISIBLE);
            ind++;
            incomingLayout.setVisibility(View.GONE);
            ind++;
            callFunctionsLayout.setVisibility(View.INVISIBLE);
            ind++;
            incomingVideoLayout.setVisibility(View.GONE);
            ind++;

            if (cameraActive) {
                pauseVideoCamera();
            }

            ind++;

            callState = 1;

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call OnCallerHangup (" + Integer.toString(ind) + ")", e);
        }
    }

    /**
     * Long toast centred vertically; errors are logged, not thrown.
     */
    public final void showToast(String message) {
        try {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call ShowToast", e);
        }
    }

    /**
     * Switches between the keypad and the normal panel. Opening hides the button bar and web view
     * and clears the DTMF display; closing shows the web view when a call web URL applies, else
     * the button bar. Counted in the numpad slot.
     */
    public final void toggleNumpad() {
        try

        {
            CommonGui.getInstance().logEvent("EVENT, " + getResources().getString(R.string.send_dtmf), 1);
            if (keypadTable == null) keypadTable = (TableLayout) findViewById(R.id.numpad_call);
            if (keypadTable.getVisibility() == View.GONE) {
                buttonBar.setVisibility(View.GONE);
                ccWebviewLayout.setVisibility(View.GONE);
                keypadTable.setVisibility(View.VISIBLE);
                dtmfDisplay.setText("");
            } else {
                if (getCallWebUrl().length() > 0)
                    ccWebviewLayout.setVisibility(View.VISIBLE);
                else buttonBar.setVisibility(View.VISIBLE);
                keypadTable.setVisibility(View.GONE);
            }
            countCallFunctionClick(5);
        } catch (
                Throwable e)

        {
            CommonGui.getInstance().logError(2, "call ShowHideNumpad", e);
        }

    }

    /**
     * Asks the stack to switch hold and flips holdReleased only when it reports success, then logs
     * and repaints the hold highlight from the resulting flag; the pressed colour marks a held
     * call.
     */
    public final void toggleHold() {
        try {
            if (PhoneService.instance == null || PhoneService.instance.sipStack == null) return;

            // held stays false on the PhoneCore.brandId == 80 branch, so holdReleased is not flipped there. The
            // background colour then reflects the unchanged value.
            boolean held = false;
            if (PhoneCore.brandId == 80) CommonGui.getInstance().setHoldState(PhoneService.instance.holdReleased);
            else held = PhoneService.instance.sipStack.setHold(PhoneService.instance.holdReleased);
            if (held) {
                PhoneService.instance.holdReleased = !PhoneService.instance.holdReleased;
            }
            if (PhoneService.instance.holdReleased)
            {
                CommonGui.getInstance().logEvent("EVENT, " + getResources().getString(R.string.hold_released), 1);
                dtmfLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            else
            {
                CommonGui.getInstance().logEvent("EVENT, " + getResources().getString(R.string.on_hold), 1);
                dtmfLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
            }
            countCallFunctionClick(3);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call Hold", e);
        }
    }

    /**
     * Switches the speaker: passes the current off flag to the stack, so off turns it on, flips
     * speakerOff without checking a result, then repaints the speaker highlight.
     */
    public final void toggleSpeaker() {
        try {
            if (PhoneService.instance == null || PhoneService.instance.sipStack == null) return;

            PhoneService.instance.sipStack.setSpeakerMode(PhoneService.instance.speakerOff);
            PhoneService.instance.speakerOff = !PhoneService.instance.speakerOff;
            if (PhoneService.instance.speakerOff)
            {
                CommonGui.getInstance().logEvent("EVENT, " + getResources().getString(R.string.speaker_off), 1);
                previewLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            else
            {
                CommonGui.getInstance().logEvent("EVENT, " + getResources().getString(R.string.speaker_on), 1);
                previewLayout.setBackgroundColor(getResources().getColor(R.color.btn_pressed));
            }
            countCallFunctionClick(4);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call Speaker", e);
        }
    }

    /**
     * Finishes the screen unless the service still has active calls, so a call that started
     * meanwhile keeps its screen.
     */
    public final void closeCall() {
        try {
            if (PhoneService.instance != null && PhoneService.instance.hasActiveCalls()) {
                CommonGui.getInstance().log(3, "WARNING, call CloseCall do NOT close, because we have a new call in progress");
            } else {
                CommonGui.getInstance().log(3, "EVENT, call CloseCall finishing activity");
                finish();
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call CloseCall", e);
        }

    }

    /**
     * Blanks the static call fields, the extra numbers, lastNumber and the DTMF box, and cancels
     * the lookup when finishing. callStartTime and cameraActive are reset after the try, so they
     * are cleared even if an earlier step throws.
     */
    public final void resetCallPage() {
        try {
            phoneNumber = "";
            callType = "";
            callId = "";
            contactName = "";
            moreNumbers = "";
            isVideoCall = "";
            lastNumber = "";
            dtmfEditText.setText("");
            if (asyncWorker != null && isFinishing()) asyncWorker.cancel(false);

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call ResetCallPage", e);
        }
        callStartTime = 0;
        cameraActive = false;
    }

    /**
     * Sends the typed DTMF text in one sendDtmf call and clears the box afterwards; an empty entry
     * is only logged.
     */
    public final void onSendDtmfClick() {
        try {
            CommonGui.getInstance().log(5, "EVENT, call BtnSendDtmfClick onclick");
            String str = dtmfEditText.getText().toString();
            if (str == null) str = "";
            str = str.trim();
            if (str.length() <= 0) {
                CommonGui.getInstance().log(1, "ERROR, Enter DTMF first");
            } else {
                CommonGui.getInstance().log(1, "EVENT, DTMF sent: " + str);
                sendDtmf(str);
            }
            dtmfEditText.setText("");
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "call BtnSendDtmfClick", e);
        }
    }

    /**
     * Marks video as running so later hangups and pauses stop it; nothing is started here.
     */
    public final void startVideoPlayback() {
        try {
            CommonGui.getInstance().log(5, "EVENT, video VideoStartPlayback");
            cameraActive = true;
            previewRunning = false;
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "videocamera VideoStartRec", e);
        }
    }

    /**
     * Clears the video flags and hides the video area through pauseVideoCamera.
     */
    public final void stopVideo() {
        try {
            CommonGui.getInstance().log(5, "EVENT, video VideoStop");
            cameraActive = false;
            previewRunning = true;
            pauseVideoCamera();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "videocamera VideoStop", e);
        }
    }

    /**
     * Accuracy changes are not used; only readings matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Handles the four contact picks and request code 100. A non-empty picked number reopens the
     * dialog it came from, prefilled; a cancel is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            CommonGui.getInstance().logEvent("EVENT, Call onActivityResult called; requestCode = " + requestCode, 5);
            // Every picker branch clears contactPickMode and contactPickTarget whatever the
            // result code, so a cancelled or empty pick never leaves the picker flagged as open.
            if (requestCode == START_TRANSFER) {
                if (resultCode == RESULT_OK && data != null) {
                    String number = data.getStringExtra("transfer_number");
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult transfer_number = " + number, 5);
                    if (number != null && number.length() > 0) showTransferDialog(number);
                }
                if (resultCode == RESULT_CANCELED)
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult transfer canceled", 5);
                PhoneService.contactPickMode = false;
                PhoneService.contactPickTarget = "";
            }
            if (requestCode == START_CONFERENCE) {
                if (resultCode == RESULT_OK && data != null) {
                    String number = data.getStringExtra("conference_number");
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult conference_number = " + number, 5);
                    if (number != null && number.length() > 0) showConferenceDialog(number);
                }
                if (resultCode == RESULT_CANCELED)
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult conference canceled", 5);
                PhoneService.contactPickMode = false;
                PhoneService.contactPickTarget = "";
            }
            if (requestCode == START_FORWARD) {
                if (resultCode == RESULT_OK && data != null) {
                    String number = data.getStringExtra("forward_number");
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult forward_number = " + number, 5);
                    if (number != null && number.length() > 0) showForwardCallDialog(number);
                }
                if (resultCode == RESULT_CANCELED)
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult forwardcall canceled", 5);
                PhoneService.contactPickMode = false;
                PhoneService.contactPickTarget = "";
            }
            if (requestCode == START_NEW_CALL) {
                if (resultCode == RESULT_OK && data != null) {
                    String number = data.getStringExtra("newcall_number");
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult newcall_number = " + number, 5);
                    if (number != null && number.length() > 0) showNewMultilineCallDialog(number);
                }
                if (resultCode == RESULT_CANCELED)
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult newcall canceled", 5);
                PhoneService.contactPickMode = false;
                PhoneService.contactPickTarget = "";
            }

            // Request code 100 reruns the whole screen setup from the current intent and rebinds
            // the keypad.
            if (requestCode == 100) {
                initCallActivity("onActivityResult");
                initializeNumpad();
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call onActivityResult", e);
        }
    }

    /**
     * Activity-wide click listener: it flips autoFocus (true ^ x equals !x) and marks a click
     * pending; the call buttons have their own listeners.
     */
    @Override
    public void onClick(View v) {
        try {
            autoFocus = true ^ autoFocus;
            this.clickPending = true;
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "videocamera onClick", e);
        }
    }

    /**
     * Only passes the change to the base class, logging any error.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call onConfigurationChanged", e);
        }
    }

    /**
     * Builds the screen in two independent try blocks: window flags first, so a failure there does
     * not stop the layout, then the layout, theme, header colour and base views. instance is set
     * before the keypad and call setup run, and partToTest tags the error log.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        int partToTest = -1;
        try {
            super.onCreate(savedInstanceState);
            CommonGui.getInstance().log(4, "EVENT, call onCreate called");
            CommonGui.getInstance().log(3, "EVENT, call onCreate set closeCallAtivity to FALSE");
            PhoneService.closeCallActivity = false;
            if (CommonGui.getSdkVersion() > 4) {
                if (PhoneService.getSipSettings().unlockPhone) {
                    getWindow().addFlags(4194304);
                    //noinspection deprecation
                    getWindow().addFlags(524288);
                }
                // This flag and the keepDeviceAwake check below apply only when the SDK version is
                // above 4. The two flags before it also need unlockPhone to be set.
                getWindow().addFlags(2097152);
                partToTest = 1;
                // keepDeviceAwake above 3 adds a further window flag; the same setting turns
                // proximity handling off, which requires it below 4.
                if (PhoneService.getSipSettings().keepDeviceAwake > 3) {
                    getWindow().addFlags(128);
                }
            }
            partToTest = 2;
            CommonGui.getInstance();
            CommonGui.setWindowFeatures(this);
            partToTest = 3;
            if (CommonGui.getSdkVersion() >= Build.VERSION_CODES.N) {
                // enable sustained performance mode for the current window.
                getWindow().setSustainedPerformanceMode(true);
            }
        } catch (Throwable e1) {
            CommonGui.getInstance().logError(3, "call onCreate config window " + Integer.toString(partToTest), e1);
        }
        try {
            setContentView(R.layout.call);
            partToTest = 4;
            CommonGui.getInstance().setCurrentTheme(this, "");

            LinearLayout headerLayout = findViewById(R.id.header_call_info);
            try {
                if (CommonGui.getSdkVersion() >= 11) {
                    // Only a plain colour drawable sets headerColor; other backgrounds leave it 0.
                    Drawable background = headerLayout.getBackground();
                    if (background instanceof ColorDrawable) {
                        headerColor = ((ColorDrawable) background).getColor();
                    }
                }
            } catch (Throwable th) {
                CommonGui.getInstance().logError(2, "call create set header background color", th);
            }

            CommonGui.setActivityScreenOrientation(this);
            partToTest = 5;

            CommonGui.getInstance().getVideoPriority(this);
            partToTest = 6;

            statusView = findViewById(R.id.status);
            calledCallerView = findViewById(R.id.calledcaller);
            durationText = findViewById(R.id.time);

            partToTest = 7;

            // Set before the setup, so the contact lookup and pickers started there can reach this
            // screen.
            instance = this;

            initializeNumpad();
            initCallActivity("onCreate");

        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "call onCreate " + Integer.toString(partToTest), e);
        }
    }

    /**
     * Clears every trace of the call: instance, shown texts and images, static call fields, line
     * buttons, the sensor listener and dimmed brightness. Unless callReady was set, the stack is
     * told to hang up. instance is cleared again after the try, so it is null even if a step
     * throws.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            instance = null;

            recording = false;
            if (CommonGui.getSdkVersion() >= Build.VERSION_CODES.N) {
                getWindow().setSustainedPerformanceMode(false);
            }

            if (contactPhoto != null) contactPhoto.setVisibility(View.GONE);
            if (backgroundImage != null) backgroundImage.setVisibility(View.GONE);

            if (this.calledCallerView != null) this.calledCallerView.setText("");
            if (extraInfo1 != null) extraInfo1.setText("");
            if (extraInfo2 != null) extraInfo2.setText("");
            if (extraInfo3 != null) extraInfo3.setText("");

            if (hangupButton != null)
                this.hangupButton.setImageResource(R.drawable.btn_hangup_txt);
            phoneNumber = "";
            callType = "";
            callId = "";
            contactName = "";
            this.moreNumbers = "";
            this.isVideoCall = "";
            lastNumber = "";

            lastBackPressTime = 0;

            if (buttonRow != null) buttonRow.setVisibility(View.GONE);
            if (line1Button != null) line1Button.setVisibility(View.GONE);
            if (line2Button != null) line2Button.setVisibility(View.GONE);
            if (line3Button != null) line3Button.setVisibility(View.GONE);
            if (line4Button != null) line4Button.setVisibility(View.GONE);

            if (dtmfEditText != null) dtmfEditText.setText("");

            PhoneService.closeCallActivity = false;
            CommonGui.getInstance().log(2, "Call ondestroy, closeCallAtivity set to FALSE");
            // resetCallPage repeats part of the clearing above and also resets callStartTime and
            // cameraActive.
            resetCallPage();

            callState = 0;
            // Cancels the lookup only when the activity is really finishing, not when it is
            // recreated.
            if (asyncWorker != null && isFinishing()) asyncWorker.cancel(false);

            try {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(this);
                }
                sensorManager = null;
            } catch (Throwable e) {
            }

            // callReady is false unless the call was handled on this screen (ignoring sets it to
            // true). Leaving without that hangs the call up in the stack.
            if (!callReady && PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                PhoneService.instance.sipStack.hangup("Activity finished");
            }
            callReady = false;

            // Below 99 a brightness was saved by the proximity handler: a value in (0, 1] is
            // restored, anything else hands brightness back to the system.
            if (originalBrightness < 99) {
                WindowManager.LayoutParams layout = getWindow().getAttributes();

                if (originalBrightness > 0 && originalBrightness <= 1) {
                    layout.screenBrightness = originalBrightness;
                } else {
                    layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                }
                getWindow().setAttributes(layout);
                originalBrightness = 100;
            }

            if (ccWebviewLayout != null) ccWebviewLayout.setVisibility(View.GONE);
            if (this.codecLabel != null) {
                codecLabel.setText("");
                codecLabel.setVisibility(View.GONE);
            }

            CommonGui.getInstance().logEvent("EVENT, call destroyed", 5);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call destroy", e);
        }
        instance = null;
    }

    /**
     * Recorder errors are only logged.
     */
    @Override
    public void onError(MediaRecorder mediaRecorder, int i, int i2) {
        try {
            CommonGui.getInstance().logEvent("ERROR, videocamera onError " + PhoneCore.intToStr(i) + " " + PhoneCore.intToStr(i2), 5);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "videocamera MediaRecorder onError", e);
        }
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so its completion callback is not
     * called for it.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        CommonGui.getInstance().log(5, "WARNING, media player error " + PhoneCore.intToStr(what) + " " + PhoneCore.intToStr(extra));
        return true;
    }

    /**
     * Back needs two presses within MAX_MS_BACKBUTTON to hang up and finish; one press only shows
     * a hint. The camera key is swallowed, and other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    long time2 = PhoneCore.now();
                    long lastTime = lastBackPressTime;
                    lastBackPressTime = time2;
                    // Each press is stored before comparing, so three quick presses trigger on
                    // both the second and the third.
                    if (lastTime > 0 && time2 - lastTime < MAX_MS_BACKBUTTON) {
                        CommonGui.getInstance().log(5, "EVENT, call StartCallActivity hangup on back button pressed");
                        hangupCall();

                        CommonGui.getInstance().log(3, "EVENT, call Hangup on back button pressed hangupPressedCount: " + Integer.toString(callState));
                        finish();
                    } else {
                        Toast toast = Toast.makeText(this, getResources().getString(R.string.onback_hangup_hint), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                    }

                    // Runs after either branch: with callState above 0, e.g. after a rejected call
                    // or a caller hangup, even a single press closes the screen when no call is
                    // connected.
                    if (callState > 0) finishOnSecondHangup();
                    return true;
                case KeyEvent.KEYCODE_CAMERA:
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "videocamera onKeyDown", e);
            return false;
        }
    }

    /**
     * Long clicks are consumed without an action.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    /**
     * Carries out the items built by onPrepareOptionsMenu; each case number is the item id added
     * there, e.g. 14 hang up, 16 recording, 17 new line call. Item 13 does nothing.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        try {
            switch (item.getItemId()) {
                case 0:
                    showConferenceDialog("");
                    return true;
                case 1:
                    showTransferDialog("");
                    return true;
                case 2:
                    toggleNumpad();
                    return true;
                case 3:
                    toggleMute(-5);
                    return true;
                case 4:
                    toggleHold();
                    return true;
                case 5:
                    toggleSpeaker();
                    return true;
                case 6:
                    toggleBluetooth();
                    return true;
                case 7:
                    // Item 7 stops a running video and counts a video click.
                    try {
                        if (cameraActive) {
                            cameraActive = false;
                            pauseVideoCamera();
                        }
                        countCallFunctionClick(8);
                    } catch (Throwable e) {
                        CommonGui.getInstance().logError(2, "call AddVideo", e);
                    }
                    return true;
                case 8:
                    startChat(phoneNumber, contactName);
                    return true;
                case 9:
                    acceptCall();
                    return true;
                case 10:
                    rejectCall();
                    return true;
                case 11:
                    try {
                        // Ignore: shows only the hangup row, asks the stack to ignore the call,
                        // resets the ringing, hold, mute, speaker and bluetooth flags to their
                        // idle values and sets callReady so onDestroy sends no hangup, then
                        // finishes.
                        hangupLayout.setVisibility(View.VISIBLE);
                        incomingLayout.setVisibility(View.GONE);
                        callFunctionsLayout.setVisibility(View.INVISIBLE);
                        incomingVideoLayout.setVisibility(View.GONE);
                        if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
                            PhoneService.instance.sipStack.ignoreCall();
                        callState = 1;
                        this.callReady = true;
                        if (PhoneService.instance != null) {
                            PhoneService.callRinging = false;
                            PhoneService.instance.holdReleased = true;
                            PhoneService.instance.muteOff = true;
                            PhoneService.instance.speakerOff = true;
                            PhoneService.instance.bluetoothOff = true;
                            PhoneService.callWaitStart = 0;
                        }
                        CommonGui.getInstance().log(3, "EVENT, call IgnoreCall finishing activity");
                        finish();
                    } catch (Throwable e) {
                        CommonGui.getInstance().logError(3, "call IgnoreCall", e);
                    }
                    return true;
                case 12:
                    showForwardCallDialog("");
                    return true;
                case 13:
                    return true;
                case 14:
                    hangupCall();
                    return true;
                case 15:
                    toggleMute(3);
                    return true;
                case 16:
                    // Item 16 toggles recording. Stopping sends request 0, 0 to the stack.
                    // Starting needs both storage permissions: if missing and no rationale is due,
                    // they are requested at once; otherwise a toast explains and the request
                    // follows after MAX_MS_RECINTENT. startRecording then runs from
                    // onRequestPermissionsResult.
                    if (this.recording) {
                        try {
                            if (PhoneService.instance == null) {
                                CommonGui.getInstance().log(2, "ERROR, call StopRecording PhoneService instance is NULL");
                            } else if (PhoneService.instance.sipStack != null) {
                                this.recording = false;
                                PhoneService.instance.sipStack.sendRequest(0, 0, "");
                                PhoneService.isRecording = false;
                                showToast(getResources().getString(R.string.voicerec_stop) + "...");
                            } else {
                                CommonGui.getInstance().log(2, "ERROR, call StopRecording sipstack instance is NULL");
                            }
                        } catch (Throwable e) {
                            CommonGui.getInstance().logError(2, "call StopRecording", e);
                        }

                    } else {
                        try {
                            CommonGui.getInstance().log(5, "EVENT, call StartCallRecording exec");
                            try {
                                String permissionRead = Manifest.permission.READ_EXTERNAL_STORAGE;
                                String permissionWrite = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                                if (ContextCompat.checkSelfPermission(MyApplication.getContext(), permissionRead) != PackageManager.PERMISSION_GRANTED ||
                                        ContextCompat.checkSelfPermission(MyApplication.getContext(), permissionWrite) != PackageManager.PERMISSION_GRANTED) {
                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionRead) && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissionWrite)) {
                                        ActivityCompat.requestPermissions(this, new String[]{permissionRead, permissionWrite}, REQUEST_CALL_RECORD);
                                    } else {
                                        showToast(SettingsCache.appName + " " + getResources().getString(R.string.perm_rationale_callrec));
                                        new Handler().postDelayed(new RecordingPermissionRunnable(Call.this), MAX_MS_RECINTENT);
                                    }
                                } else startRecording();
                            } catch (Throwable e) {
                                CommonGui.getInstance().logError(3, "call: call recording storage permission request", e);
                            }
                            return true;
                        } catch (Throwable e) {
                            CommonGui.getInstance().logError(2, "call StartCallRecordingCheckPermission", e);
                        }
                    }
                    return true;
                case 17:
                    showNewMultilineCallDialog("");
                    return true;
                default:
                    return super.onMenuItemSelected(featureId, item);
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "call onMenuItemSelected", e);
            return false;
        }
    }

    /**
     * Requests both storage permissions later with the recording request code, for the activity
     * given at construction.
     */
    private class RecordingPermissionRunnable implements Runnable {
        private Activity activity;

        public RecordingPermissionRunnable(Activity activity) {
            this.activity = activity;
        }

        public void run() {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CALL_RECORD);
        }
    }

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// Reuses the running screen for a new call intent: copies the extras as the setup does,
		// marks the screen active so the setup does not dial, copies direction and number to
		// PhoneService and reruns the setup. An intent without extras throws and is only logged.
		try {
			super.onNewIntent(intent); // call set when new intent arrives
			setIntent(intent); // need to set it here again (since this is called
			// when activity is running)
			Bundle extras = getIntent().getExtras();
			phoneNumber = extras.getString("number");
			if (extras.getString("type") != null && extras.getString("type").length() > 0)
				callType = extras.getString("type");
			callId = extras.getString("id");
			contactName = extras.getString("name");
			CommonGui.getInstance().log(5, "EVENT, call onNewIntent() number: " + phoneNumber + "; name: " + contactName);
			moreNumbers = extras.getString("morenumbers");
			isVideoCall = extras.getString("isvideocall");

			// Consumed by initCallActivity, which skips dialing once and clears it.
			active = true;

			if (callType != null && callType.length() > 0)
				PhoneService.callDirection = callType;
			if (phoneNumber != null && phoneNumber.length() > 0)
				PhoneService.lastCallNumber = phoneNumber;
			initCallActivity("onNewIntent");
		} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "call onNewIntent", th);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Marks the screen hidden for the service and stops any running video.
		int where = 0;
		try {
			super.onPause();

			PhoneService.callActivityVisible = false;
			CommonGui.getInstance().putToDebugLog("EVENT, call paused", 5);
			where = 1;

			if (cameraActive) {
				pauseVideoCamera();
			}
			where = 4;

		} catch (Throwable ex) {
			CommonGui.getInstance().logError(2, "call onPause (" + Integer.toString(where) + ")", ex);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilds the menu from scratch on every opening. If the user has touched the screen
		// since the last build, the ringer is silenced first. The items depend on the direction,
		// speaking state, PhoneCore.featureLevel and recording settings; their ids are the cases
		// of onMenuItemSelected.
		try {
			super.onPrepareOptionsMenu(menu);

			menu.clear();

			CommonGui.getInstance().log(3, "EVENT, call onPrepareOptionsMenu called");

			// ended is consumed here, so one interaction silences the ringer once.
			if (ended && PhoneService.instance != null && PhoneService.instance.sipStack != null) {
				ended = false;
				CommonGui.getInstance().log(3, "EVENT, call onPrepareOptionsMenu API_StopRing called");
				// stop ringing
				SipStackManager api = PhoneService.instance.sipStack;
				if (api.engine != null) {
					PhoneApi stack = api.engine;
					if (stack.core != null) {
						stack.log(5, "EVENT,API_StopRing");
						stack.core.ringState = 0;
						stack.core.ringStopped = true;
						// A non-positive ringStopCode is replaced with 254 before the 6000 offset is applied
						// below.
						if (stack.core.ringStopCode <= 0) {
							stack.core.ringStopCode = 254;
						}
						stack.core.ringMuteUntil = PhoneCore.now() + 6000L;
					}
				}
			}

			menu.add(Menu.NONE, 14, Menu.NONE, R.string.menu_hangup).setIcon(null);
			if (PhoneCore.developerMode) {
				menu.add(Menu.NONE, 13, Menu.NONE, "DevTest").setIcon(null);
			}

			// Answer-side items appear only for an incoming call that is not yet speaking.
			if (!PhoneService.callSpeaking && callType.equals("incomming")) {
				menu.add(Menu.NONE, 11, Menu.NONE, R.string.menu_ignore).setIcon(null);
				menu.add(Menu.NONE, 12, Menu.NONE, R.string.menu_forward).setIcon(null);
				menu.add(Menu.NONE, 9, Menu.NONE, R.string.menu_accept).setIcon(null);
				menu.add(Menu.NONE, 10, Menu.NONE, R.string.menu_reject).setIcon(null);
			}

			if (PhoneService.callSpeaking) {
				menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_numpad).setIcon(null);
				menu.add(Menu.NONE, 8, Menu.NONE, R.string.menu_chat).setIcon(null);
				// Transfer, hold, mute, speaker and recording need PhoneCore.featureLevel above 0; bluetooth and
				// conference need it above 5.
				if (PhoneCore.featureLevel > 0)
					menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_transfer).setIcon(null);
				if (PhoneCore.featureLevel > 0)
					menu.add(Menu.NONE, 4, Menu.NONE, R.string.menu_hold).setIcon(null);
				// Mute is offered in the menu only when the mute button is not in the row.
				if (muteLayout.getVisibility() != View.VISIBLE && PhoneCore.featureLevel > 0)
					menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_mute).setIcon(null);
				if (PhoneCore.featureLevel > 0)
					menu.add(Menu.NONE, 15, Menu.NONE, R.string.menu_mute_all).setIcon(null);
				if (PhoneCore.featureLevel > 0)
					menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_speaker).setIcon(null);
				if (PhoneCore.featureLevel > 5)
					menu.add(Menu.NONE, 6, Menu.NONE, R.string.menu_bluetooth).setIcon(null);
				if (PhoneCore.featureLevel > 5)
					menu.add(Menu.NONE, 0, Menu.NONE, R.string.menu_conference).setIcon(null);
			}

			if (PhoneCore.featureLevel > 0) {
				// Manual recording is offered only while automatic voice recording is off; the
				// label follows the recording flag.
				if (!SettingsCache.androidVoiceRecording) {
					if (recording) {
						menu.add(Menu.NONE, 16, Menu.NONE, R.string.menu_stop_record_call).setIcon(null);
					} else {
						menu.add(Menu.NONE, 16, Menu.NONE, R.string.menu_record_call).setIcon(null);
					}
				}
				menu.add(Menu.NONE, 17, Menu.NONE, R.string.menu_multilinecall).setIcon(null);
			}

			contactsLoaded = false;

			return true;

		} catch (Throwable e) {
			CommonGui.getInstance().logError(3, "call onPrepareOptionsMenu", e);
			return false;
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onRequestPermissionsResult(int, java.lang.String[],
	 * int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, so for recording the read permission alone decides.
		// 139 equals REQUEST_CALL_RECORD; 5437 is the video button's camera request.
		switch (requestCode) {
			case 139:
				try {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CommonGui.getInstance().log(2, "EVENT, call User allowed permission for external storage");
						startRecording();
					} else {
						CommonGui.getInstance().log(2, "ERROR, call User denied permission for external storage");
						showToast(getResources().getString(R.string.voicerec_err));
					}
				} catch (Throwable th) {
					CommonGui.getInstance().logError(2, "call onRequestPermissionsResult external storage", th);
				}
				break;
			case 5437:
				try {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CommonGui.getInstance().startWebrtcVideoCall(this, pendingVideoData);
					} else {
						pendingVideoData = "";
						CommonGui.getInstance().log(2, "WARNING, call VideoCallWebrtc User denied permission for video call");
					}
				} catch (Throwable th) {
					CommonGui.getInstance().logError(2, "call onRequestPermissionsResult for video call", th);
				}
				pendingVideoData = "";
				break;
		}
	}

	/**
	 * Marks the screen visible again for the service.
	 */
	@Override
	protected void onRestart() {

		try {
			super.onRestart();

			PhoneService.callActivityVisible = true;
			CommonGui.getInstance().putToDebugLog("EVENT, call restarted", 5);

		} catch (Throwable ex) {
			CommonGui.getInstance().logError(2, "call onRestart", ex);
		}
	}

	/**
	 * Resets the back press timer, marks the screen visible and, on API 16 and later, calls
	 * hideFcmNotifications on the service and sets a system UI visibility flag.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		try {
			super.onResume();
			lastBackPressTime = 0;

			PhoneService.callActivityVisible = true;
			CommonGui.getInstance().putToDebugLog("EVENT, call resumed", 5);

			if (CommonGui.getSdkVersion() > 15) {
				if (PhoneService.instance != null)
					PhoneService.instance.hideFcmNotifications();
				getWindow().getDecorView().setSystemUiVisibility(4);
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "call onResume", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.
	 * SensorEvent)
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Blanks the screen while something is near the proximity sensor during a call and
		// restores it when far. Near hides the main frame, goes full screen, ignores cheek presses
		// and dims to 0.1 after saving the brightness once; far undoes each step. Runs only with
		// the proximity setting 1, keepDeviceAwake at most 3 and a call in progress.
		try {
			if (PhoneService.getSipSettings().keepDeviceAwake <= 3 && PhoneService.getSipSettings().proximitySensor == 1) {
				if (PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.isInCall() > 0) {
					if (proximityCount > 35)
						return;

					if (backgroundLayout == null)
						backgroundLayout = (FrameLayout) findViewById(R.id.call_main);
					// Below scale counts as near: e.g. with scale 4, a reading of 0 is near and 5
					// is far.
					if (event.values[0] < scale) {
						CommonGui.getInstance().log(5, "EVENT,proximity off; value: " + String.valueOf(event.values[0]));
						backgroundLayout.setVisibility(View.INVISIBLE);
						try {
							final WindowManager.LayoutParams attrs = getWindow().getAttributes();
							attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
							getWindow().setAttributes(attrs);
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

						} catch (Throwable e) {
							CommonGui.getInstance().logError(2, "call HideStatusBar", e);
						}
						WindowManager.LayoutParams attrs = getWindow().getAttributes();
						if (originalBrightness > 99)	{//first time we save it
							getWindow().setAttributes(attrs);
							originalBrightness = attrs.screenBrightness;
						}
						attrs.screenBrightness = 0.1f;
						getWindow().setAttributes(attrs);

						// The settings get state 1 for near and 2 for far.
						PhoneService.getSipSettings().setProximityState(1);
					} else {
						// Far readings are counted here; see proximityCount for how this ends
						// proximity handling.
						proximityCount++;
						if (proximityCount > 30)
							proximityCount = 40;

						CommonGui.getInstance().log(5, "EVENT,proximity on; value: " + String.valueOf(event.values[0]));
						backgroundLayout.setVisibility(View.VISIBLE);
						try {
							CommonGui.getInstance().log(5, "EVENT, call ShowStatusBar");
							final WindowManager.LayoutParams attrs = getWindow().getAttributes();
							attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
							getWindow().setAttributes(attrs);
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

						} catch (Throwable e) {
							CommonGui.getInstance().logError(2, "call ShowStatusBar", e);
						}

						if (originalBrightness < 99) {// lets restore it
							WindowManager.LayoutParams attrs = getWindow().getAttributes();
							if (originalBrightness > 0 && originalBrightness <= 1)
								attrs.screenBrightness = originalBrightness;
							else
								attrs.screenBrightness = -1;
							getWindow().setAttributes(attrs);
							originalBrightness = 100;
						}

						PhoneService.getSipSettings().setProximityState(2);
					}
				}
			}
		} catch (Throwable e) {
			CommonGui.getInstance().logError(2, "call onSensorChanged", e);
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// Marks the screen hidden and resets callState, so hangup counting starts over when the
		// screen returns.
		try {
			super.onStop();

			PhoneService.callActivityVisible = false;
			CommonGui.getInstance().putToDebugLog("EVENT, call stopped", 5);
			callState = 0;
			contactsLoaded = false;

		} catch (Throwable ex) {
			CommonGui.getInstance().logError(2, "call onStop", ex);
		}
	}

	/**
	 * Passes memory pressure to the service, tagged with this screen's name.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		if (PhoneService.instance != null)
			PhoneService.instance.handleTrimMemory(level, "call");
	}

	/**
	 * Records the time of the last touch or key for the service and sets ended, which makes the
	 * next menu build silence the ringer.
	 */
	@Override
	public void onUserInteraction() {
		try {
			PhoneService.lastUserInteraction = PhoneCore.now();
			ended = true;
			CommonGui.getInstance().log(5, "EVENT, call onUserInteraction");
		} catch (Throwable th) {
			CommonGui.getInstance().logError(3, "call onUserInteraction", th);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		//do nothing
	}

	/**
	 * Keeps the holder only while the surface exists; surfaceDestroyed clears it.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			surfaceHolder = holder;
		} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "videocamera surfaceCreated", th);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			surfaceHolder = null;
		} catch (Throwable th) {
			CommonGui.getInstance().logError(2, "videocamera surfaceDestroyed", th);
		}
	}

	/********************************************************
	 * AsyncTask: Contact Thread
	 ******************************************************** */
	static final class AsyncWorker extends AsyncTask<Object, Integer, Object> {
		/**
		 * Photo found in the background step and shown by onPostExecute; it stays null when no id
		 * or image is found.
		 */
		Bitmap contactBitmap = null;

		/**
		 * Background step: fills contactName and callId from phoneNumber only when empty, then
		 * loads the photo for the numeric id (0 when it does not parse), checking for cancellation
		 * between steps. Returns "ok" unless cancelled; an error is logged and still returns "ok",
		 * so the screen shows whatever was found.
		 */
		private String loadContactDetails() {
			try {
				Thread.currentThread().setName("AsyncTask GetContactDetailsTask");
				AppUtil.init();
				Log.v("ASYNCTASK", "GetContactDetailsTask doInBackground");

				if (isCancelled())
					return null;

				if (isCancelled())
					return null;

				if (contactName == null || contactName.length() <= 0) {
					contactName = getContactNameFromNumber(phoneNumber, true);
				}

				if (isCancelled())
					return null;

				if (callId == null || callId.length() <= 0)
					callId = getContactIdFromNumber(phoneNumber);
				
				if (isCancelled())
					return null;

				if (callId != null && callId.length() > 0) {
					contactBitmap = CommonGui.getInstance().getContactImageBitmap(CommonGui.parseLongOrDefault(callId, 0L));
				}

				if (isCancelled())
					return null;

			} catch (Throwable th) {
				CommonGui.getInstance().logError(2, "contactdetails GetContactsThread", th);
			}

			return "ok";
		}

		/**
		 * Runs the lookup off the UI thread.
		 */
		@Override
		protected final Object doInBackground(Object... args) {
			return loadContactDetails();
		}

		/**
		 * Runs on the UI thread. Does nothing for a cancelled task or when no screen is live;
		 * otherwise shows the caller line, photo, display details and account label, then blanks
		 * contactName and callId.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			String result = (String) obj;
			try {
				Log.v("ASYNCTASK", "GetContactDetailsTask onPostExecute: " + phoneNumber);
				if (result != null && instance != null) {
					if (contactName == null)
						contactName = phoneNumber;

					// Shows "name (number)" when they differ, e.g. "Office (5551234)", else the
					// number alone; a missing name was replaced by the number just above.
					if (!phoneNumber.equals(contactName))
						instance.calledCallerView.setText(contactName + " (" + phoneNumber + ")");
					else
						instance.calledCallerView.setText(phoneNumber);

					ImageView imageView = (ImageView) instance.findViewById(R.id.contact_image);
					if (callId != null && callId.length() > 0 && contactBitmap != null) {
						imageView.setImageBitmap(contactBitmap);
						CommonGui.getInstance().putToDebugLog("EVENT, call contact image id retrieved", 4);
					} else {
						if (CommonGui.getInstance().isDarkTheme(instance))
							imageView.setImageResource(R.drawable.default_contact_img_black);
						else
							imageView.setImageResource(R.drawable.default_contact_img_white);
						CommonGui.getInstance().putToDebugLog("EVENT, call contact image id not found", 4);
					}

					// For an incoming call the stack's display lines are scanned; the last line
					// that differs from the number and holds no "sip:" becomes ac_uri.
					if (PhoneService.instance != null && PhoneService.instance.sipStack != null) {
						String rem_uri = "";
						if (callType.equals("incomming"))
							rem_uri = PhoneService.instance.sipStack.getIncomingDisplay();
						String ac_uri = "";
						if (rem_uri != null && rem_uri.length() > 1) {
							String[] uris = rem_uri.split("\r\n");
							if (uris != null && uris.length > 0) {
								for (int u = 0; u < uris.length; u++) {
									if (uris[u] != null && !uris[u].equalsIgnoreCase(phoneNumber) && uris[u].toLowerCase().indexOf("sip:") < 0)
										ac_uri = uris[u];
								}
							}
						}

						TextView phoneText = (TextView) instance.findViewById(R.id.otherparty_number);
						TextView nameText = (TextView) instance.findViewById(R.id.otherparty_name);
						TextView nameFromContactsText = (TextView) instance.findViewById(R.id.otherparty_name_fromcontacts);
						phoneText.setText(phoneNumber);
						// ac_uri is shown as the name when it is not the number and not part of
						// it, with the number removed; otherwise the contact name is shown the
						// same way. An empty name is part of every number, so it hides the name
						// row.
						if (ac_uri != null && ac_uri.length() > 1
								&& !phoneNumber.equalsIgnoreCase(ac_uri)
								&& phoneNumber.indexOf(ac_uri) < 0
						) {

							ac_uri = ac_uri.replace(phoneNumber, "");
							ac_uri = ac_uri.trim();
							if (ac_uri != null && ac_uri.length() > 0) {
								nameText.setVisibility(View.VISIBLE);
								nameText.setText(ac_uri);
							}

						} else if (!phoneNumber.equalsIgnoreCase(contactName)
								&& phoneNumber.indexOf(contactName) < 0
						) {
							contactName = contactName.replace(phoneNumber, "");
							contactName = contactName.trim();
							if (contactName != null && contactName.length() > 0) {
								nameText.setVisibility(View.VISIBLE);
								nameText.setText(contactName);
							}
						} else {
							nameText.setText("");
							nameText.setVisibility(View.GONE);
						}

						// The contacts name shows in brackets only when both names exist, the name
						// is not the number and neither name contains the other; e.g. display
						// "Reception" and contact "Office" show "(Office)".
						if (ac_uri != null && ac_uri.length() > 1 && contactName != null && contactName.length() > 0) {
							if (phoneNumber.equalsIgnoreCase(contactName)) {
								nameFromContactsText.setText("");
								nameFromContactsText.setVisibility(View.GONE);
							} else if (contactName.equalsIgnoreCase(ac_uri)
									|| contactName.indexOf(ac_uri) >= 0
									|| ac_uri.indexOf(contactName) >= 0
							) {
								nameFromContactsText.setText("");
								nameFromContactsText.setVisibility(View.GONE);
							}
							else {
								nameFromContactsText.setVisibility(View.VISIBLE);
								nameFromContactsText.setText("(" + contactName + ")");
							}
						} else {
							nameFromContactsText.setText("");
							nameFromContactsText.setVisibility(View.GONE);
						}
					}

					// set account in upper right corner of call window if not on
					// default account
					contactName = "";
					callId = "";
					// logTag is split on commas: when field 5 is "2", more than one account exists
					// and field 4 names a user other than the active one, codecLabel shows that
					// account's alias, or user@domain from fields 0 and 5 of the account when the
					// alias is empty.
					if (PhoneService.instance != null && PhoneService.instance.logTag != null && PhoneService.instance.logTag.length() > 0) {
						String[] bnbjSplit = PhoneService.instance.logTag.split(",");
						if (bnbjSplit != null && bnbjSplit.length > 5) {
							String accid = bnbjSplit[5];
							if (accid != null && accid.equals("2")) {
								if (CommonGui.getNrOfAccounts() > 1) {
									String usr = bnbjSplit[4];
									if (usr != null && usr.length() > 0) {
										if (!usr.equals(CommonGui.getInstance().getActiveAccUsername())) {
											if (instance != null && instance.codecLabel != null && CommonGui.accounts != null && CommonGui.accounts.size() > 1) {
												for (int u = 0; u < CommonGui.accounts.size(); u++) {
													if (CommonGui.accounts.get(u) != null) {
														if (CommonGui.accounts.get(u).get(0).equals(usr)) {
															String alias = "";
															alias = CommonGui.accounts.get(u).get(6);

															if (alias == null || alias.length() <= 0) {
																alias = CommonGui.accounts.get(u).get(0);
																alias += "@" + CommonGui.accounts.get(u).get(5);
															}
															instance.codecLabel.setVisibility(View.VISIBLE);
															instance.codecLabel.setText(alias);

															break;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}

				}

			} catch (Throwable th) {
				CommonGui.getInstance().logError(2, "contactdetails onPostExecute", th);
			}
		}
	}
}

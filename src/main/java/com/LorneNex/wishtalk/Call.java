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

public class Call extends MyBaseActivity implements SensorEventListener, MediaPlayer.OnErrorListener, MediaRecorder.OnErrorListener, SurfaceHolder.Callback, View.OnClickListener, View.OnLongClickListener {
    public final int mediaRequestCode = 100;
    public final int cameraRequestCode = 200;
    public final int audioRequestCode = 300;
    public final int storageRequestCode = 400;
    public final int contactsRequestCode = 500;

    WebView ccWebView = null;
    String pendingVideoData = "";
    public static Call instance;
    public String moreNumbers = "";
    public String isVideoCall = "";
    Intent launchIntent = null;

    public static int callState;
    final int callStateIdle = 0;
    final int callStateDialing = 1;
    final int callStateRinging = 2;
    final int callStateActive = 3;
    final int callStateHeld = 4;
    final int callStateEnded = 5;
    final int callStateBusy = 6;
    final int callStateFailed = 7;
    final int callStateMuted = 8;

    private String lastStatus = "";
    public static String lastNumber = "";
    private String lastType = "";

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

    private long lastBackPressTime = 0;

    public static boolean cameraActive;

    private static String callId = "";
    private static String phoneNumber = "";
    private static String contactName = "";
    private static AsyncWorker asyncWorker;

    ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

    public static String callType = "";

    RelativeLayout callRootLayout;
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
    private float scale = 1;
    float originalBrightness = 100;
    boolean isSpecialProximityDevice = false;
    int proximityCount = 0;

    LocationManager locationManager = null;

    public static long callStartTime = 0;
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

    static {
        // contacts API classes are looked up by reflection so older platforms still load this class
        if (Build.VERSION.SDK_INT >= 5) {
            try {
                // If any class or field lookup fails, the remaining column names stay empty and
                // the URIs stay null; on SDK levels below 5 they are never set at all.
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
     * Makes a bitmap background tile in both directions. Non-bitmap or missing backgrounds are
     * left unchanged, and any error is only logged.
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
     * Returns the contact name for a number, or an empty string for null or blank input. Lookups
     * run in order: the local contact list only (if enabled), then the contacts provider by exact
     * number, then by formatted number, then the SIP URI cache by exact URI plus the provider with
     * the raw number, then the SIP cache by partial match. When nothing matches, it returns the
     * trimmed number if retUnknownNumber is set, otherwise an empty string. Errors are logged and
     * whatever name was reached so far is returned.
     */
    public static String getContactNameFromNumber(String pNumber, boolean retUnknownNumber) {
        Cursor cursor = null;
        String name = "";
        boolean found = false;

        try {
            if (pNumber == null || pNumber.trim().length() <= 0) return "";

            pNumber = pNumber.trim();

            // With the local list in use, this branch always returns, so neither the contacts
            // provider nor the SIP URI cache is consulted.
            if (CommonGui.getInstance().useLocalContactList()) {
                String exactName = "";
                String formattedName = "";
                String partialName = "";


                String pNumber2 = "";
                try {
                    String country = MyApplication.getContext().getResources().getConfiguration().locale.getCountry();
                    // The two-argument formatNumber with an ISO country code is only available
                    // from Lollipop; older platforms use the one-argument form.
                    if (country != null && country.length() == 2 && CommonGui.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                        pNumber2 = PhoneNumberUtils.formatNumber(pNumber, country);
                    } else {
                        pNumber2 = PhoneNumberUtils.formatNumber(pNumber);
                    }

                } catch (Throwable e) {
                    CommonGui.getInstance().logError(3, "call GetContactNameFromNumber format pNumber2", e);
                }


                if (CommonGui.localContacts != null) {
                    // The inner break only stops the scan of one contact's numbers; the outer loop
                    // goes on, so when several contacts match, the last one iterated in each
                    // category (exact, formatted, partial) is kept.
                    for (Map.Entry<String, List<String>> pair : CommonGui.localContacts.entrySet()) {
                        List<String> localContact = pair.getValue();
                        // An entry needs at least five fields; field 0 is the display name and
                        // field 1 the comma-separated numbers.
                        if (localContact != null && localContact.size() >= 5) {
                            String numbers = (String) localContact.get(1);
                            String[] items = numbers.split(",");

                            if (items != null) {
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

                // Contact names read from the list may be null; normalize them so the length
                // checks below cannot throw.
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


            // Exact match on the stored number string.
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


            // The second provider query only runs when the exact match found nothing and the
            // number could be formatted.
            if (pNumber2 != null && pNumber2.length() > 0 && !found) {
                cursor = MyApplication.getContext().getContentResolver().query(phoneContentUri, new String[]{displayNameColumn}, "(LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' + " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE '%' || ?) OR ? = '+' + " + numberColumn + " OR ? = '00' + " + numberColumn + " OR " + numberColumn + " = '+' + ? OR " + numberColumn + " = '00' + ?", new String[]{pNumber2, pNumber2, pNumber2, pNumber2, pNumber2, pNumber2, pNumber2, pNumber2}, null);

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

            if (!found) {  //check if is sip url
                boolean checked = false;
                // The body runs at most once, because checked is set at once; the loop exists only
                // so that break can leave the whole SIP-cache-plus-partial-query step as soon as a
                // name is found.
                while (!checked) {
                    checked = true;

                    // The SIP URI cache is loaded lazily, the first time a lookup needs it.
                    if (CommonGui.sipUriCache == null || CommonGui.sipUriCache.size() <= 0) {
                        CommonGui.getInstance().loadSipUrisCache();
                    }
                    if (CommonGui.sipUriCache != null && CommonGui.sipUriCache.size() > 0) {
                        String lowerNumber = pNumber.toLowerCase();
                        int len2 = lowerNumber.length();

                        int size = CommonGui.sipUriCache.size();
                        for (int i = 0; i < size; i++) {
                            String item = CommonGui.sipUriCache.get(i);
                            // Cache entries have the form "uri#_#name", e.g. "1001#_#Front desk"
                            // gives the URI "1001" and the name "Front desk". indexOf > 0 skips
                            // entries with no URI before the separator.
                            if (item != null && item.indexOf("#_#") > 0) {
                                String sip = item.substring(0, item.indexOf("#_#")).toLowerCase().trim();

                                // Equal length plus a match at position 0 means the trimmed,
                                // lower-cased URI equals the number exactly.
                                if (sip.length() == len2 && sip.indexOf(lowerNumber) == 0) {
                                    name = item.substring(item.indexOf("#_#") + 3, item.length()).trim();
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found) break;
                    }

                    // Same partial-match conditions as the formatted query above, but with the
                    // unformatted number.
                    cursor = MyApplication.getContext().getContentResolver().query(phoneContentUri, new String[]{displayNameColumn}, "(LENGTH(" + numberColumn + ") > 6 AND LENGTH(?) > 5 AND ? LIKE '%' + " + numberColumn + ") OR (LENGTH(" + numberColumn + ") > 5 AND LENGTH(?) > 6 AND " + numberColumn + " LIKE '%' || ?) OR ? = '+' + " + numberColumn + " OR ? = '00' + " + numberColumn + " OR " + numberColumn + " = '+' + ? OR " + numberColumn + " = '00' + ?", new String[]{pNumber, pNumber, pNumber, pNumber, pNumber, pNumber, pNumber, pNumber}, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(cursor.getColumnIndex(displayNameColumn));
                            if (name != null && name.length() > 0) {
                                found = true;
                                // Leaving the loop here skips the close below; the finally block
                                // closes this cursor instead.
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

            if (!found) {  //check if is sip url
                if (CommonGui.sipUriCache == null || CommonGui.sipUriCache.size() <= 0) {
                    CommonGui.getInstance().loadSipUrisCache();
                }
                if (CommonGui.sipUriCache != null && CommonGui.sipUriCache.size() > 0) {
                    // From here on the number is lower-case, so an unknown number returned below
                    // comes back lower-cased whenever the SIP cache was non-empty.
                    pNumber = pNumber.toLowerCase();
                    int len2 = pNumber.length();
                    int size = CommonGui.sipUriCache.size();
                    for (int i = 0; i < size; i++) {
                        String item = CommonGui.sipUriCache.get(i);
                        if (item != null && item.indexOf("#_#") > 0) {
                            String sip = item.substring(0, item.indexOf("#_#"));

                            if (sip != null) {
                                sip = sip.toLowerCase().trim();

                                // Partial match in either direction, plus "+" and "00" prefixed
                                // forms. For example, the number "1234567" (7 chars) matches the
                                // URI "234567" (6 chars) because the number contains it.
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

            // A name of null or empty counts as not found, even if a match set found.
            if (!found || name == null || name.length() <= 0) {
                if (retUnknownNumber) name = pNumber;
                else name = "";
            }

        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "call GetContactNameFromNumber", e);
        } finally {
            // Closes any cursor still open after an early break or an exception.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable e) {
                }
            }
        }

        return name;
    }
}

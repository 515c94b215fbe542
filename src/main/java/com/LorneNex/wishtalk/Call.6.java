package com.LorneNex.wishtalk;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.LocalSocket;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.SipStackManager;
import com.lanmelio.mizudroid.sipstack.PhoneCore;
import java.util.List;
import java.util.Map;

/**
 * This is the in-call screen. It shows status, line selection and the transfer and conference
 * dialogs, and catches and logs errors in each handler instead of letting them propagate.
 */
public class Call extends MyBaseActivity implements SensorEventListener, MediaPlayer.OnErrorListener,
        MediaRecorder.OnErrorListener, SurfaceHolder.Callback, View.OnClickListener, View.OnLongClickListener {

    /**
     * Used as the Intent context when the contact list is opened from a dialog.
     */
    public static Call instance;

    /**
     * Appended to STATUS and EVENT texts in displayStatus.
     */
    public static String lastNumber = "";
    public TextView durationText;
    public TextView statusView;
    public static boolean cameraActive;
    public static int callState;
    LocalSocket localSocket;
    public String callInfo = "";

    private boolean recording = false;

    private LinearLayout buttonRow = null;
    private Button line1Button = null;
    private Button line2Button = null;
    private Button line3Button = null;
    private Button line4Button = null;
    public ImageButton holdButton = null;
    public ImageButton key3Button = null;
    public ImageButton addCallButton2 = null;
    TableRow hangupLayout = null;
    TableRow incomingLayout = null;
    TableRow callFunctionsLayout = null;
    TableRow incomingVideoLayout = null;
    LinearLayout buttonBar = null;
    public ImageView avatarView = null;
    int headerColor = 0;

    public static String callType;

    public ImageButton actionButton = null;

    ImageView contactPhoto = null;
    ImageView backgroundImage = null;

    private FrameLayout backgroundLayout = null;

    private float scale = 1;

    private String lastStatus; // last status shown, so repeated identical updates are skipped
    /**
     * Paired with lastStatus for the repeat check.
     */
    private String lastType;
    LocationManager locationManager;

    /**
     * Shows the line selector only with two or more active calls, highlights the given line and
     * refreshes its call info. Errors are logged, not thrown.
     */
    public final void updateLineButtons(int line) {

        try {

            // With no line data, the selector is hidden and only the call info is refreshed.
            if (PhoneService.lineInfo == null) {
                if (buttonRow != null) {
                    buttonRow.setVisibility(View.GONE);
                }
                refreshInfo(line);
                return;
            }

            // A line above 1000 asks for the active line to be looked up. If the engine or its
            // call list is not ready, the line becomes -1 and the fallback scan below picks one.
            if (line > 1000) {
                SipStackManager sipStack = PhoneService.instance.sipStack;
                if (sipStack.engine != null && sipStack.engine.callList != null) {
                    line = sipStack.engine.getActiveLine();
                } else {
                    line = -1;
                }
                if (PhoneService.lineInfo.get(line) == null || PhoneService.lineInfo.get(line).size() < 6) {
                    // This runs when the chosen line has no entry or fewer than six fields. It
                    // takes a key from 1 to 9 whose field 4 is null or at most two characters
                    // long. The loop does not break, so the last match in map order wins. The log
                    // prints the line from before the reassignment.
                    for (Map.Entry<Integer, List<String>> entry : PhoneService.lineInfo.entrySet()) {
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

            // With fewer than two active calls the line selector is hidden and only the call info
            // is refreshed.
            if (countActiveCalls() < 2) {

                if (buttonRow != null) {
                    buttonRow.setVisibility(View.GONE);
                }

                refreshInfo(line);

                // When the shown line's field 4 is longer than two characters, every other line
                // from 1 to 9 with a short or null field 4 is refreshed as well. Those refreshes
                // come after the main one.
                if (PhoneService.lineInfo != null && PhoneService.lineInfo.get(line).size() > 5 && PhoneService.lineInfo.get(line).get(4).length() > 2) {
                    for (Map.Entry<Integer, List<String>> entry : PhoneService.lineInfo.entrySet()) {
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

            // Every line button is reset to the light colour before the selected one is
            // highlighted. Without this, a previously selected line would stay highlighted.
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

            // A button is shown only when lineInfo holds a non-empty list for its line.
            if (PhoneService.lineInfo.get(1) != null && PhoneService.lineInfo.get(1).size() > 0)
                this.line1Button.setVisibility(View.VISIBLE);
            else
                this.line1Button.setVisibility(View.GONE);

            if (PhoneService.lineInfo.get(2) != null && PhoneService.lineInfo.get(2).size() > 0)
                this.line2Button.setVisibility(View.VISIBLE);
            else
                this.line2Button.setVisibility(View.GONE);

            if (PhoneService.lineInfo.get(3) != null && PhoneService.lineInfo.get(3).size() > 0)
                this.line3Button.setVisibility(View.VISIBLE);
            else
                this.line3Button.setVisibility(View.GONE);

            if (PhoneService.lineInfo.get(4) != null && PhoneService.lineInfo.get(4).size() > 0)
                this.line4Button.setVisibility(View.VISIBLE);
            else
                this.line4Button.setVisibility(View.GONE);

            refreshInfo(line);

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call UpdateLineButtons", e);
        }
    }

    /**
     * Null arguments or a missing status view are ignored.
     */
    public final void displayStatus(String status, String status_type) {

        try {

            if (statusView == null || status == null || status_type == null) {
                return;
            }

            // Repeats are only skipped when both status and type match. Because this returns
            // before the avatar block, avatar visibility is only updated when the status changes.
            if (lastStatus != null && lastStatus.equals(status) && lastType != null && lastType.equals(status_type)) {
                return;
            }

            // The raw input is stored before filtering, renaming and number appending. A repeated
            // registration message is therefore also skipped at the check above.
            lastStatus = status;
            lastType = status_type;

            // Registration and authentication messages are never shown on the call screen. The
            // match ignores case.
            if (status.toLowerCase().indexOf("registered") >= 0 || (status.toLowerCase().indexOf("authenticated") >= 0)) {
                return;
            }

            if (status.equals("Initialized")) {
                status = "Preparing...";
            } else if (status.equalsIgnoreCase("midcall")) {
                status = "Speaking";
            }

            // The number is appended with no separator. For example, "Speaking" with lastNumber
            // "5551234" becomes "Speaking5551234", which still matches the "Speaking" substring
            // test below.
            if (lastNumber != null && lastNumber.length() > 0 && (status_type.equals("STATUS") || status_type.equals("EVENT"))) {
                status = status + lastNumber;
            }

            String statusText;
            // Only the fixed prefix is translated, so the time that follows it is kept. For
            // example, "Call duration: 00:42" becomes the translated prefix plus "00:42". The
            // replace is case-sensitive, though the test is not.
            if (status.toLowerCase().indexOf("call duration:") >= 0) {
                statusText = status.replace("Call duration: ", PhoneService.translate("Call duration: "));
            } else if (status.toLowerCase().indexOf("registered. credit:") >= 0 || (status.toLowerCase().indexOf("registered credit:") >= 0)) {
                statusText = status.replace("Registered. Credit: ", PhoneService.translate("Registered. Credit: "));
            } else {
                statusText = PhoneService.translate(status);
            }

            statusView.setText(statusText);

            // The first matching branch sets the colour. A status that matches none keeps its
            // previous colour.
            if (status.equals("Registered") || status.equals("Registered.") || status.equals("InProgress") || status.equals("Ringing") || status.equals("InCall") ||
                    status.equals("Speaking") || status.equals("MidCall") || (status.indexOf("Speaking") >= 0) || status.equals("Chat") || (status.indexOf("Registered") >= 0)) {
                this.statusView.setTextColor(Color.parseColor(CommonGui.getInstance().getStatusColorFromTheme(this)));
            } else if (PhoneCore.brandId != 58 && status.toLowerCase().indexOf("success") >= 0) {
                this.statusView.setTextColor(Color.parseColor("#4EC200"));
            } else if (status_type.equals("STATUS") || status_type.equals("EVENT")) {
                // Light grey is used on a white header and white otherwise. Brand 58 then
                // overrides both with the theme status colour.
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

            // A mode of 0 or below hides both images, 1 shows only the background, and above 1
            // shows only the contact photo.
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

    public final void acceptCall() {

        try {

            // This is set first so it holds even if a later step throws.
            PhoneService.callHandled = true;

            hangupLayout.setVisibility(View.VISIBLE);
            incomingLayout.setVisibility(View.GONE);
            callFunctionsLayout.setVisibility(View.VISIBLE);
            incomingVideoLayout.setVisibility(View.GONE);
            addCallFunctions();

            // The layouts are switched before the stack accepts. If one of them is null, the
            // exception skips the accept and is only logged.
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
                PhoneService.instance.sipStack.acceptCall(-2);


        } catch (Throwable t) {
            CommonGui.getInstance().logError(3, "call AcceptCall", t);
        }
    }

    public final void onLineClicked(int line) {

        try {
            CommonGui.getInstance().log(2, "EVENT, call, LineClicked: user selected line: " + Integer.toString(line));
            // The highlight is updated before the stack switches lines, so it follows the user's
            // choice even when the stack is missing.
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
     * Pre-fills the number and either transfers through the SIP stack or queues an HTTP request.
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

            // Interconnect is offered only with exactly two connected calls. The conference dialog
            // accepts two or more.
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null && PhoneService.instance.sipStack.getConnectedCallCount() == 2) {
                btnInterconnect.setVisibility(View.VISIBLE);
            }

            builder.setView(layout);

            // This local shadows the static lastNumber. A saved number is used only if its trimmed
            // length is over one, and a non-blank argument replaces it.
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

                    // An empty entry only shows a toast. Nothing is transferred or saved.
                    if (number == null || number.length() <= 0) {
                        showToast(getResources().getString(R.string.err_msg_15));
                        return;
                    }

                    // Brand 80 transfers through an HTTP request instead of the SIP stack. Missing
                    // credentials are logged but the request is still queued.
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

                                // The JSON body travels in the same string as the URL, after a
                                // "[POST]" marker.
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

                    // The number is saved on both paths, even when no SIP stack is present.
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

            // These listeners are attached after show(), when the dialog's views exist.
            // Interconnect passes an empty target and then closes the dialog.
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
                    // The soft-input mode changes only when the field gains focus while empty.
                    if (hasFocus && (numberET.getText() == null || numberET.getText().toString().trim().length() <= 0)) {
                        dialog.getWindow().setSoftInputMode(5);
                    }
                }
            });

            btnPickContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonGui.getInstance().putToDebugLog("EVENT, Call Transfer btnPickContact onclick", 5);
                    // These flags record which dialog asked for a contact. Request code 300 is
                    // used for transfer and 200 for conference, so the result can be routed back.
                    PhoneService.pickingContact = true;
                    PhoneService.pickContactFor = "transfer";
                    Intent contactList = new Intent(Call.instance, TabAct.class); //contact list, favourite list only
                    contactList.putExtra("tab", "contacts");
                    startActivityForResult(contactList, 300);
                    // The dialog is closed before the contact list returns.
                    dialog.cancel();
                }
            });


            countCallFunctionClick(1);

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call Transfer", e);
        }
    }

    public final void rejectCall() {

        try {
            // Each layout is null-checked, so the reject is still sent if the screen is only
            // partly built.
            if (hangupLayout != null) hangupLayout.setVisibility(View.VISIBLE);
            if (incomingLayout != null) incomingLayout.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the space of the call functions row.
            if (callFunctionsLayout != null) callFunctionsLayout.setVisibility(View.INVISIBLE);
            if (incomingVideoLayout != null) incomingVideoLayout.setVisibility(View.GONE);
            PhoneService.callHandled = true;
            if (PhoneService.instance != null && PhoneService.instance.sipStack != null) PhoneService.instance.sipStack.rejectCall(-2);
            // This is set only after the reject request, matching onCallerHangup.
            callState = 1;
        } catch (Throwable t) {
            CommonGui.getInstance().logError(3, "call RejectCall", t);
        }
    }

    /**
     * Pre-fills the number and passes the target to the SIP stack's conference call.
     */
    public final void showConferenceDialog(String number) {

        try {

            // The previous conference target is cleared before a new one can be chosen.
            PhoneService.conferenceNumber = "";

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

            // Unlike the transfer dialog, a blank but non-empty argument still replaces the saved
            // number.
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
                    PhoneService.pickingContact = true;
                    PhoneService.pickContactFor = "conference";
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
     * Switches the screen to its ended state and pauses the camera if it is active.
     */
    public final void onCallerHangup() {

        // This counts completed steps so the log shows where a failure happened. For example, 0
        // means the hangup layout threw and 4 means pausing the camera threw.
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

            // The camera is paused only while it is active.
            if (cameraActive) {
                pauseVideoCamera();
            }

            ind++;

            callState = 1;

        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "call OnCallerHangup (" + Integer.toString(ind) + ")", e);
        }
    }

}

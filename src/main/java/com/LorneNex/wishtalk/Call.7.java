package com.LorneNex.wishtalk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.lanmelio.mizudroid.sipstack.u;

/**
 * In-call screen. Only one instance is tracked at a time: the static instance field is set in
 * onCreate and cleared in onDestroy. The static call fields (number, type, id, name) are shared
 * across instances and are blanked by resetCallPage and onDestroy.
 */
public class Call extends MyBaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnErrorListener, View.OnClickListener, View.OnLongClickListener, MediaRecorder.OnErrorListener, SensorEventListener {
    /**
     * Two back presses closer together than this many milliseconds hang up the call. Presses at
     * 10000 and 12500 ms hang up; presses at 10000 and 13000 ms only show the hint again.
     */
    public static final long MAX_MS_BACKBUTTON = 3000;
    /**
     * Delay in milliseconds between the rationale toast and the repeated storage permission
     * request for recording.
     */
    public static final long MAX_MS_RECINTENT = 3000;
    /**
     * Request code passed to requestPermissions by both recording permission paths, so one result
     * handler serves both.
     */
    public static final int REQUEST_CALL_RECORD = 139;
    /**
     * Request codes for the number picker activities. onActivityResult checks them, and each one
     * reads its own extra key.
     */
    static final int START_TRANSFER = 300;
    static final int START_FORWARD = 400;
    static final int START_CONFERENCE = 200;
    static final int START_NEW_CALL = 500;
    public static long callStartTime = 0;
    public static Call instance = null;
    public static int callState = 0;
    /**
     * Static, so a worker started by one instance can still be cancelled by a later one. It is
     * only cancelled when the activity is finishing.
     */
    private static AsyncWorker asyncWorker;
    public static String lastNumber = "";
    public static boolean active;
    public static boolean cameraActive;
    private static String phoneNumber = "";
    public static String callType;
    private static String callId;
    private static String contactName = "";

    public String moreNumbers = "";
    public String isVideoCall = "";
    public ImageButton holdButton = null;
    public ImageButton hangupButton = null;
    public ImageButton altHangupButton = null;
    public ImageButton key3Button = null;
    public ImageButton recordButton = null;
    public ImageButton conferenceButton2 = null;
    public ImageButton addCallButton = null;
    public ImageButton bluetoothButton = null;
    public ImageButton altMoreButton = null;
    public ImageButton addCallButton2 = null;
    public TextView durationText = null;
    public TextView statusView = null;
    public TextView calledCallerView = null;
    boolean clickPending;
    private boolean recording = false;
    TableRow hangupLayout = null;
    TableRow incomingLayout = null;
    TableRow callFunctionsLayout = null;
    TableRow incomingVideoLayout = null;
    LinearLayout buttonBar = null;
    public ImageView avatarView = null;
    TextView extraInfo1 = null;
    TextView extraInfo2 = null;
    TextView extraInfo3 = null;
    TextView codecLabel = null;
    int headerColor = 0;
    private LinearLayout buttonRow = null;
    private Button line1Button = null;
    private Button line2Button = null;
    private Button line3Button = null;
    private Button line4Button = null;
    public LinearLayout dtmfLayout = null;


    public LinearLayout previewLayout = null;
    ImageView contactPhoto = null;
    ImageView backgroundImage = null;
    public TextView dtmfDisplay = null;
    private TableLayout keypadTable = null;
    private TableLayout ccWebviewLayout = null;
    EditText dtmfEditText = null;
    private long lastBackPressTime = 0;
    public SensorManager sensorManager = null;
    private FrameLayout backgroundLayout = null;
    /**
     * 100 is the marker for a brightness that was never changed. onDestroy only restores
     * brightness when the value is below 99.
     */
    float originalBrightness = 100;
    private boolean callReady = false;

    boolean previewRunning, autoFocus;

    public final void showToast(String message) {
        try {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } catch (Throwable e) {
            CommonGui.getInstance().logException(2, "call ShowToast", e);
        }
    }

    /**
     * Shows the numpad in place of the button bar and web view, or hides it again. The table is
     * looked up on first use, so this works before initializeNumpad has filled the field.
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
                // On hide, the web view comes back only if a call web URL is set. Otherwise the
                // button bar is shown. The two are never made visible together here.
                if (getCallWebUrl().length() > 0)
                    ccWebviewLayout.setVisibility(View.VISIBLE);
                else buttonBar.setVisibility(View.VISIBLE);
                keypadTable.setVisibility(View.GONE);
            }
            countCallFunctionClick(5);
        } catch (
                Throwable e)

        {
            CommonGui.getInstance().logException(2, "call ShowHideNumpad", e);
        }

    }

    public final void toggleHold() {
        try {
            if (PhoneService.instance == null || PhoneService.instance.sipStack == null) return;

            // held stays false on the u.Ck == 80 branch, so holdReleased is not flipped there. The
            // background colour then reflects the unchanged value.
            boolean held = false;
            if (u.Ck == 80) CommonGui.getInstance().setHoldState(PhoneService.instance.holdReleased);
            else held = PhoneService.instance.sipStack.b(PhoneService.instance.holdReleased);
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
            CommonGui.getInstance().logException(2, "call Hold", e);
        }
    }

    public final void toggleSpeaker() {
        try {
            if (PhoneService.instance == null || PhoneService.instance.sipStack == null) return;

            // The stack receives the old speakerOff value before the flag is flipped. Swapping
            // these two lines would invert what is sent.
            PhoneService.instance.sipStack.e(PhoneService.instance.speakerOff);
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
            CommonGui.getInstance().logException(2, "call Speaker", e);
        }
    }

    public final void closeCall() {
        try {
            // Finishing now would tear down the screen a new incoming call needs, so the activity
            // is kept open.
            if (PhoneService.instance != null && PhoneService.instance.hasNewCall()) {
                CommonGui.getInstance().log(3, "WARNING, call CloseCall do NOT close, because we have a new call in progress");
            } else {
                CommonGui.getInstance().log(3, "EVENT, call CloseCall finishing activity");
                finish();
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logException(2, "call CloseCall", e);
        }

    }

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
            // A running worker is cancelled only when the activity is really finishing, not on a
            // mere reset.
            if (asyncWorker != null && isFinishing()) asyncWorker.cancel(false);

        } catch (Throwable e) {
            CommonGui.getInstance().logException(2, "call ResetCallPage", e);
        }
        // These sit outside the try, so they are reset even if clearing the DTMF field throws.
        callStartTime = 0;
        cameraActive = false;
    }

    public final void onSendDtmfClick() {
        try {
            CommonGui.getInstance().log(5, "EVENT, call BtnSendDtmfClick onclick");
            String str = dtmfEditText.getText().toString();
            // Input is trimmed. Empty or whitespace-only input is only logged, and the field is
            // cleared in both cases.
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
            CommonGui.getInstance().logException(3, "call BtnSendDtmfClick", e);
        }
    }

    public final void startVideoPlayback() {
        try {
            CommonGui.getInstance().log(5, "EVENT, video VideoStartPlayback");
            cameraActive = true;
            // previewRunning is always set to the opposite of cameraActive, here and in stopVideo.
            previewRunning = false;
        } catch (Throwable e) {
            CommonGui.getInstance().logException(2, "videocamera VideoStartRec", e);
        }
    }

    public final void stopVideo() {
        try {
            CommonGui.getInstance().log(5, "EVENT, video VideoStop");
            cameraActive = false;
            previewRunning = true;
            pauseVideoCamera();
        } catch (Throwable e) {
            CommonGui.getInstance().logException(2, "videocamera VideoStop", e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            CommonGui.getInstance().logEvent("EVENT, Call onActivityResult called; requestCode = " + requestCode, 5);
            // Every picker branch clears numberPickerActive and numberPickerMode whatever the
            // result code, so a cancelled or empty pick never leaves the picker flagged as open.
            if (requestCode == START_TRANSFER) {
                if (resultCode == RESULT_OK && data != null) {
                    String number = data.getStringExtra("transfer_number");
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult transfer_number = " + number, 5);
                    if (number != null && number.length() > 0) showTransferDialog(number);
                }
                if (resultCode == RESULT_CANCELED)
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult transfer canceled", 5);
                PhoneService.numberPickerActive = false;
                PhoneService.numberPickerMode = "";
            }
            if (requestCode == START_CONFERENCE) {
                if (resultCode == RESULT_OK && data != null) {
                    String number = data.getStringExtra("conference_number");
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult conference_number = " + number, 5);
                    if (number != null && number.length() > 0) showConferenceDialog(number);
                }
                if (resultCode == RESULT_CANCELED)
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult conference canceled", 5);
                PhoneService.numberPickerActive = false;
                PhoneService.numberPickerMode = "";
            }
            if (requestCode == START_FORWARD) {
                if (resultCode == RESULT_OK && data != null) {
                    String number = data.getStringExtra("forward_number");
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult forward_number = " + number, 5);
                    if (number != null && number.length() > 0) showForwardCallDialog(number);
                }
                if (resultCode == RESULT_CANCELED)
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult forwardcall canceled", 5);
                PhoneService.numberPickerActive = false;
                PhoneService.numberPickerMode = "";
            }
            if (requestCode == START_NEW_CALL) {
                if (resultCode == RESULT_OK && data != null) {
                    String number = data.getStringExtra("newcall_number");
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult newcall_number = " + number, 5);
                    if (number != null && number.length() > 0) showNewMultilineCallDialog(number);
                }
                if (resultCode == RESULT_CANCELED)
                    CommonGui.getInstance().logEvent("EVENT, Call onActivityResult newcall canceled", 5);
                PhoneService.numberPickerActive = false;
                PhoneService.numberPickerMode = "";
            }

            // Returning with code 100 runs the same setup as onCreate, in the opposite order: call
            // state first, then the numpad.
            if (requestCode == 100) {
                initCallActivity("onActivityResult");
                initializeNumpad();
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logException(2, "call onActivityResult", e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // XOR with true negates, so each click flips autoFocus.
            autoFocus = true ^ autoFocus;
            this.clickPending = true;
        } catch (Throwable e) {
            CommonGui.getInstance().logException(2, "videocamera onClick", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable e) {
            CommonGui.getInstance().logException(2, "call onConfigurationChanged", e);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // Records how far window setup got, so the logged exception shows the step that failed.
        int partToTest = -1;
        // Window configuration has its own try, so a failure here still lets the layout and views
        // be created below.
        try {
            super.onCreate(savedInstanceState);
            CommonGui.getInstance().log(4, "EVENT, call onCreate called");
            CommonGui.getInstance().log(3, "EVENT, call onCreate set closeCallAtivity to FALSE");
            PhoneService.closeCallActivity = false;
            if (CommonGui.getSdkVersion() > 4) {
                if (PhoneService.getSettings().eM) {
                    getWindow().addFlags(4194304);
                    //noinspection deprecation
                    getWindow().addFlags(524288);
                }
                // This flag and the KE check below apply only when the SDK version is above 4. The
                // two flags before it also need eM to be set.
                getWindow().addFlags(2097152);
                partToTest = 1;
                if (PhoneService.getSettings().KE > 3) {
                    getWindow().addFlags(128);
                }
            }
            partToTest = 2;
            CommonGui.getInstance();
            CommonGui.setWindowFeatures(this);
            partToTest = 3;
            // Sustained performance mode needs API 24. onDestroy switches it off again under the
            // same check.
            if (CommonGui.getSdkVersion() >= Build.VERSION_CODES.N) {
                // enable sustained performance mode for the current window.
                getWindow().setSustainedPerformanceMode(true);
            }
        } catch (Throwable e1) {
            CommonGui.getInstance().logException(3, "call onCreate config window " + Integer.toString(partToTest), e1);
        }
        try {
            setContentView(R.layout.call);
            partToTest = 4;
            CommonGui.getInstance().setCurrentTheme(this, "");

            LinearLayout headerLayout = findViewById(R.id.header_call_info);
            try {
                if (CommonGui.getSdkVersion() >= 11) {
                    Drawable background = headerLayout.getBackground();
                    if (background instanceof ColorDrawable) {
                        // headerColor stays 0 unless the header background is a plain
                        // ColorDrawable on SDK 11 or later.
                        headerColor = ((ColorDrawable) background).getColor();
                    }
                }
            } catch (Throwable th) {
                CommonGui.getInstance().logException(2, "call create set header background color", th);
            }

            CommonGui.setActivityScreenOrientation(this);
            partToTest = 5;

            CommonGui.getInstance().getVideoPriority(this);
            partToTest = 6;

            statusView = findViewById(R.id.status);
            calledCallerView = findViewById(R.id.calledcaller);
            durationText = findViewById(R.id.time);

            partToTest = 7;

            // The instance is published only after the status, caller and time views are found,
            // and before the numpad and call setup run.
            instance = this;

            initializeNumpad();
            initCallActivity("onCreate");

        } catch (Throwable e) {
            CommonGui.getInstance().logException(3, "call onCreate " + Integer.toString(partToTest), e);
        }
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first and outside the try, so the framework teardown happens even
        // if the cleanup below throws.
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

            if (PhoneService.instance != null) PhoneService.instance.callPageState = 0;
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
            resetCallPage();

            PhoneService.callPageClosed = true;
            callState = 0;
            if (asyncWorker != null && isFinishing()) asyncWorker.cancel(false);

            try {
                // instance was already set to null at the top of this method.
                if (sensorManager != null && instance != null) {
                    sensorManager.unregisterListener(this);
                }
                sensorManager = null;
            } catch (Throwable e) {
            }

            // callReady is false unless the call was handled on this screen (ignoring sets it to
            // true). Leaving without that marks the call as not in progress and informs the stack.
            if (!callReady && PhoneService.instance != null && PhoneService.instance.sipStack != null) {
                PhoneService.callInProgress = false;
                PhoneService.instance.sipStack.a("Activity finished");
            }
            callReady = false;

            // Only restores a brightness that was changed. A saved value in (0, 1] is put back,
            // for example 0.6. Anything else, such as 0 or -1, falls back to
            // BRIGHTNESS_OVERRIDE_NONE. Resetting to 100 stops a second pass from applying it
            // again.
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
            CommonGui.getInstance().logException(2, "call destroy", e);
        }
        // Repeated outside the try, so instance is null even if the cleanup above threw.
        instance = null;
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int i, int i2) {
        try {
            CommonGui.getInstance().logEvent("ERROR, videocamera onError " + u.a(i) + " " + u.a(i2), 5);
        } catch (Throwable e) {
            CommonGui.getInstance().logException(2, "videocamera MediaRecorder onError", e);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        CommonGui.getInstance().log(5, "WARNING, media player error " + u.a(what) + " " + u.a(extra));
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    long time2 = u.q();
                    long lastTime = lastBackPressTime;
                    lastBackPressTime = time2;
                    // lastTime > 0 means the first press after a reset never hangs up. Every press
                    // updates lastBackPressTime, so the window is always measured from the
                    // previous press.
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

                    // Runs after either branch whenever callState is positive, including right
                    // after a hangup above.
                    if (callState > 0) finishOnSecondHangup();
                    return true;
                // The camera key is consumed so it does not reach the system during a call.
                case KeyEvent.KEYCODE_CAMERA:
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logException(2, "videocamera onKeyDown", e);
            // Returning false on an exception lets the event go on to other handlers.
            return false;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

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
                    // Both entries call the same toggle but with different arguments.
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
                    try {
                        // Only pauses the camera if it is active. The click is counted either way.
                        if (cameraActive) {
                            cameraActive = false;
                            pauseVideoCamera();
                        }
                        countCallFunctionClick(8);
                    } catch (Throwable e) {
                        CommonGui.getInstance().logException(2, "call AddVideo", e);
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
                    // Ignoring hides the incoming controls and sets callReady to true before
                    // finishing, so onDestroy does not repeat its end-of-call handling for this
                    // call.
                    try {
                        hangupLayout.setVisibility(View.VISIBLE);
                        incomingLayout.setVisibility(View.GONE);
                        callFunctionsLayout.setVisibility(View.INVISIBLE);
                        incomingVideoLayout.setVisibility(View.GONE);
                        PhoneService.callIgnored = true;
                        if (PhoneService.instance != null && PhoneService.instance.sipStack != null)
                            PhoneService.instance.sipStack.i();
                        callState = 1;
                        this.callReady = true;
                        // Resets all incoming and in-call state so the next call starts with hold
                        // released, mute off, speaker off and bluetooth off.
                        if (PhoneService.instance != null) {
                            PhoneService.incomingCallRinging = false;
                            PhoneService.incomingVideoRinging = false;
                            PhoneService.instance.callAccepted = false;
                            PhoneService.instance.holdReleased = true;
                            PhoneService.instance.muteOff = true;
                            PhoneService.instance.speakerOff = true;
                            PhoneService.instance.bluetoothOff = true;
                            PhoneService.incomingCallTime = 0;
                            PhoneService.incomingCallerNumber = "";
                            PhoneService.instance.incomingCallerName = "";
                        }
                        CommonGui.getInstance().log(3, "EVENT, call IgnoreCall finishing activity");
                        finish();
                    } catch (Throwable e) {
                        CommonGui.getInstance().logException(3, "call IgnoreCall", e);
                    }
                    return true;
                case 12:
                    showForwardCallDialog("");
                    return true;
                // Consumed with no action.
                case 13:
                    return true;
                case 14:
                    hangupCall();
                    return true;
                case 15:
                    toggleMute(3);
                    return true;
                case 16:
                    // The flag is cleared only when a stack is present. If the service or stack is
                    // missing, the screen still counts as recording.
                    if (this.recording) {
                        try {
                            if (PhoneService.instance == null) {
                                CommonGui.getInstance().log(2, "ERROR, call StopRecording PhoneService instance is NULL");
                            } else if (PhoneService.instance.sipStack != null) {
                                this.recording = false;
                                PhoneService.instance.sipStack.a(0, 0, "");
                                PhoneService.recordingStopped = true;
                                showToast(getResources().getString(R.string.voicerec_stop) + "...");
                            } else {
                                CommonGui.getInstance().log(2, "ERROR, call StopRecording sipstack instance is NULL");
                            }
                        } catch (Throwable e) {
                            CommonGui.getInstance().logException(2, "call StopRecording", e);
                        }

                    } else {
                        try {
                            CommonGui.getInstance().log(5, "EVENT, call StartCallRecording exec");
                            try {
                                String permissionRead = Manifest.permission.READ_EXTERNAL_STORAGE;
                                String permissionWrite = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                                // Recording needs both read and write storage permission. If
                                // either is missing, nothing starts here; the request goes out
                                // instead.
                                if (ContextCompat.checkSelfPermission(MyApplication.getContext(), permissionRead) != PackageManager.PERMISSION_GRANTED ||
                                        ContextCompat.checkSelfPermission(MyApplication.getContext(), permissionWrite) != PackageManager.PERMISSION_GRANTED) {
                                    // No rationale is due for either permission, so the request is
                                    // made at once. Otherwise the toast explains first and the
                                    // request follows after MAX_MS_RECINTENT.
                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionRead) && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissionWrite)) {
                                        ActivityCompat.requestPermissions(this, new String[]{permissionRead, permissionWrite}, REQUEST_CALL_RECORD);
                                    } else {
                                        showToast(SettingsCache.appName + " " + getResources().getString(R.string.perm_rationale_callrec));
                                        new Handler().postDelayed(new RecordingPermissionRunnable(Call.this), MAX_MS_RECINTENT);
                                    }
                                } else startRecording();
                            } catch (Throwable e) {
                                CommonGui.getInstance().logException(3, "call: call recording storage permission request", e);
                            }
                            return true;
                        } catch (Throwable e) {
                            CommonGui.getInstance().logException(2, "call StartCallRecordingCheckPermission", e);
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
            CommonGui.getInstance().logException(3, "call onMenuItemSelected", e);
            return false;
        }
    }

    /**
     * Holds the activity so the permission request can be made later from a Handler. It asks for
     * the same two permissions with the same request code as the direct path.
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
}

package com.LorneNex.wishtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The "phone" tab of TabAct: the dial pad with its number field, keys, recent calls and the call
 * and chat buttons. Calls go to the Call screen, or natively / by callback as "usevoip" routes them.
 */
public class PhoneFragment extends Fragment {
    public static PhoneFragment instance = null;

    public EditText numberInput;
    TextView rateText;
    ImageButton button0, button1, button2, button3Image, button4Image, button5Image, button6Image, button7, button8, button9, buttonStar, buttonHash;
    // Set by a long press so the release that follows types nothing.
    boolean longPressed0, longPressed1, longPressed2, ignoreNextRelease3, ignoreNextRelease4, ignoreNextRelease5, ignoreNextRelease6,
            longPressed7, longPressed8, longPressed9, longPressedStar, longPressedHash;
    // Keys show their selected image while pressed, unless "keypadfeedback" is 0 (None).
    boolean buttonFeedbackEnabled = true;
    Vibrator vibrator;
    ToneGenerator toneGenerator;
    View keypadPanel, keypadButtons, keypadFooter, keypadLabel, keypadToggleView;
    ListView recentsView;
    TextView recentsEmpty;
    long lastRecentClickTime = 0;
    String lastRecentNumber = "";
    final Handler handler = new Handler();

    /** Restores the "register" setting that TabAct saved in savedRegister (ReConnectTaskRunnable). */
    final class ReConnectTask extends TimerTask {
        @Override
        public final void run() {
            handler.post(new ReConnectTaskRunnable(this));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad, container, false);
        try {
            instance = this;
            vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            buttonFeedbackEnabled = !CommonGui.getInstance().getParameter("keypadfeedback").equals("0");

            numberInput = (EditText) view.findViewById(R.id.dialpad_number);
            rateText = (TextView) view.findViewById(R.id.dialpad_rate);
            // the rate line goes with the keypad when DialpadToggleListener hides it
            keypadLabel = rateText;
            keypadPanel = view.findViewById(R.id.dialpad_panel);
            keypadButtons = view.findViewById(R.id.dialpad_keys);
            keypadFooter = view.findViewById(R.id.dialpad_footer);
            keypadToggleView = view.findViewById(R.id.dialpad_show);
            recentsView = (ListView) view.findViewById(R.id.dialpad_recents);
            recentsEmpty = (TextView) view.findViewById(R.id.dialpad_recents_empty);

            numberInput.addTextChangedListener(new NumberInputWatcher(this));
            numberInput.setOnEditorActionListener(new NumberInputEditorActionListener(this));
            View backspace = view.findViewById(R.id.dialpad_backspace);
            backspace.setOnClickListener(new BackspaceListener(this));
            backspace.setOnLongClickListener(new BackspaceLongClickListener(this));
            view.findViewById(R.id.dialpad_call).setOnClickListener(new CallButtonListener(this));
            view.findViewById(R.id.dialpad_chat).setOnClickListener(new ChatButtonListener(this));
            view.findViewById(R.id.dialpad_hide).setOnClickListener(new DialpadToggleListener(this));
            keypadToggleView.setOnClickListener(new DialpadToggleListener(this));
            recentsView.setOnItemClickListener(new RecentItemClickListener(this));

            button0 = key(view, R.id.btn0, new Button0TouchListener(this), new Button0LongClickListener(this), new Button0FocusListener(this));
            button1 = key(view, R.id.btn1, new Button1TouchListener(this), new Button1LongClickListener(this), new Button1FocusListener(this));
            button2 = key(view, R.id.btn2, new Button2TouchListener(this), new Button2LongClickListener(this), new Button2FocusListener(this));
            button3Image = key(view, R.id.btn3, new Button3TouchListener(this), new Button3LongClickListener(this), new Button3FocusListener(this));
            button4Image = key(view, R.id.btn4, new Button4TouchListener(this), new Button4LongClickListener(this), new Button4FocusListener(this));
            button5Image = key(view, R.id.btn5, new Button5TouchListener(this), new Button5LongClickListener(this), new Button5FocusListener(this));
            button6Image = key(view, R.id.btn6, new Button6TouchListener(this), new Button6LongClickListener(this), new Button6FocusListener(this));
            button7 = key(view, R.id.btn7, new Button7TouchListener(this), new Button7LongClickListener(this), new Button7FocusListener(this));
            button8 = key(view, R.id.btn8, new Button8TouchListener(this), new Button8LongClickListener(this), new Button8FocusListener(this));
            button9 = key(view, R.id.btn9, new Button9TouchListener(this), new Button9LongClickListener(this), new Button9FocusListener(this));
            buttonStar = key(view, R.id.btnast, new ButtonStarTouchListener(this), null, new ButtonStarFocusListener(this));
            buttonHash = key(view, R.id.btndiez, new ButtonHashTouchListener(this), null, new ButtonHashFocusListener(this));

            // The keypad comes back as it was last left (DialpadToggleListener saves "0" hidden).
            if (CommonGui.getInstance().getParameter("dialpad_last_state").equals("0")) {
                new DialpadToggleListener(this).onClick(null);
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "phone StartDialpadPage", e);
        }
        return view;
    }

    private ImageButton key(View view, int id, View.OnTouchListener touch, View.OnLongClickListener longClick, View.OnFocusChangeListener focus) {
        ImageButton button = (ImageButton) view.findViewById(id);
        button.setOnTouchListener(touch);
        if (longClick != null) button.setOnLongClickListener(longClick);
        button.setOnFocusChangeListener(focus);
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            PhoneService.dialpadVisible = true;
            instance = this;
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            } catch (Throwable e) {
                CommonGui.getInstance().log(3, "WARNING, phone no DTMF tone generator");
            }
            // A number handed over by ContactDetails, CallLogDetails or the recents is put up for editing.
            if (TabAct.pendingAction != null && TabAct.pendingAction.length() > 0) {
                numberInput.setText(TabAct.pendingAction);
                TabAct.pendingAction = "";
            }
            if (TabAct.savedRegister != null && TabAct.savedRegister.length() > 0) {
                new Timer().schedule(new ReConnectTask(), 2000);
            }
            refreshList();
            handler.postDelayed(new DialpadHideKeyboardRunnable(this), 300);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "phone onResume", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PhoneService.dialpadVisible = false;
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (instance == this) instance = null;
    }

    /** Types a key into the number field, with the vibration and tone "keypadfeedback" asks for. */
    public final void sendDigit(String digit) {
        try {
            String feedback = CommonGui.getInstance().getParameter("keypadfeedback");
            if (feedback.equals("1") || feedback.equals("3")) vibrator.vibrate(20L);
            // the index in "0123456789*#" is also the ToneGenerator constant: TONE_DTMF_0..9, S, P
            int tone = "0123456789*#".indexOf(digit);
            if ((feedback.equals("2") || feedback.equals("3")) && tone >= 0 && toneGenerator != null) toneGenerator.startTone(tone, 150);
            numberInput.append(digit);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "phone SendDigit", e);
        }
    }

    /** Long press on 2-9: the letters of the key, one of which is typed. */
    public final void showLetters(String letters) {
        final CharSequence[] items = new CharSequence[letters.length()];
        for (int i = 0; i < letters.length(); i++) items[i] = letters.substring(i, i + 1);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendDigit(items[which].toString());
            }
        });
        builder.show();
    }

    /** Long press on 1: calls the voicemail, or asks for its number when none is set. */
    public final void openVoicemail() {
        try {
            CommonGui.getInstance().log(5, "EVENT, phone OpenVoicemail");
            String number = CommonGui.getInstance().getParameter("voicemail").trim();
            if (number.length() <= 0) number = PhoneCore.voiceMailNum.trim();
            if (number.length() > 0) {
                dial(number, false);
                return;
            }
            EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.sett_display_name_voicemail);
            builder.setMessage(R.string.sett_comment_voicemail);
            builder.setView(input);
            builder.setPositiveButton(R.string.btn_ok, new VoicemailNumberOkListener(this, input));
            builder.setNegativeButton(R.string.btn_cancel, new VoicemailNumberCancelListener(this));
            AlertDialog dialog = builder.create();
            input.setOnFocusChangeListener(new VoicemailInputFocusListener(this, dialog));
            dialog.show();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "phone SetVoceMailNumber", e);
        }
    }

    public final void showError(String message) {
        Toast.makeText(MyApplication.getContext(), message, Toast.LENGTH_LONG).show();
    }

    /** Calls the number in the number field (call button, IME done, Chat's call menu). */
    public final void startCall() {
        dial(numberInput.getText().toString().trim(), false);
    }

    /**
     * Places a call as "usevoip" says: 0 native, 1 on wifi, 2-4 by network quality, 5 whenever the
     * network is up, 6 and above always by the app. When the app is not used, the access number,
     * p2p or callback service takes the call before a plain native call. A number left in
     * TabAct.pendingAction (edit before call) is only put into the number field.
     */
    public final void dial(String number, boolean isVideoCall) {
        try {
            CommonGui.getInstance().log(4, "EVENT, phone Dial: " + number);
            if (TabAct.pendingAction != null && TabAct.pendingAction.length() > 0) {
                numberInput.setText(TabAct.pendingAction);
                TabAct.pendingAction = "";
                return;
            }
            if (number == null || number.trim().length() <= 0) {
                showError(getResources().getString(R.string.err_msg_150));
                return;
            }
            number = CommonGui.normalizeNumber(number.trim());
            Activity activity = getActivity();
            // wifionly 1 warns and still calls, 2 blocks the call
            if (SettingsCache.wifiOnly > 0 && !CommonGui.isWifiConnected(activity)) {
                if (SettingsCache.wifiOnly > 1) {
                    showError(getResources().getString(R.string.wifionly_block));
                    CommonGui.getInstance().log(1, "ERROR, " + getResources().getString(R.string.wifionly_block));
                    return;
                }
                showError(getResources().getString(R.string.wifionly_warn));
            }
            int mode = SettingsCache.useVoip;
            boolean network = PhoneService.isOnline();
            boolean useApp;
            if (mode <= 0) useApp = false;
            else if (mode == 1) useApp = CommonGui.isWifiConnected(activity);
            else if (mode == 2) useApp = network && PhoneService.getNetworkQuality() > 1;
            else if (mode == 3) useApp = network && PhoneService.getNetworkQuality() > 0;
            else if (mode == 4) useApp = network && PhoneService.getNetworkQuality() >= 0;
            else if (mode == 5) useApp = network;
            else useApp = true;

            if (useApp) {
                Intent intent = new Intent(activity, Call.class);
                intent.putExtra("number", number);
                intent.putExtra("type", "outgoing");
                intent.putExtra("isvideocall", isVideoCall ? "true" : "false");
                startActivity(intent);
            } else if (mode <= 0 || (mode < 5 && !network)) {
                CommonGui.getInstance().initiateNativeCall(number, activity);
            } else if (SettingsCache.accessNumber != null && SettingsCache.accessNumber.length() > 0) {
                CommonGui.getInstance().initiateNativeCall(SettingsCache.accessNumber + "[#]" + number, activity);
            } else if (SettingsCache.p2pUri != null && SettingsCache.p2pUri.length() > 0) {
                startP2pCall(number);
            } else if (mode < 5 || (SettingsCache.callbackAccessNumber != null && SettingsCache.callbackAccessNumber.length() > 0)) {
                startCallback(number, activity);
            } else {
                CommonGui.getInstance().initiateNativeCall(number, activity);
            }
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "phone Dial", e);
        }
    }

    /** Asks the provider's callback service ("callback_uri") to call back and connect the number. */
    public final void startCallback(String number, Activity activity) {
        CommonGui.getInstance().log(4, "EVENT, phone StartCallback: " + number);
        CommonGui.getInstance().queueHttpRequest(SettingsCache.callbackUri, "", number, "", "", "callback");
        Toast.makeText(activity, activity.getResources().getString(R.string.callback_requested), Toast.LENGTH_LONG).show();
    }

    /** Asks the provider's phone-to-phone service ("p2p_uri") to connect the number. */
    public final void startP2pCall(String number) {
        CommonGui.getInstance().log(4, "EVENT, phone StartP2pCall: " + number);
        CommonGui.getInstance().queueHttpRequest(SettingsCache.p2pUri, "", number, "", "", "p2p");
        showError(MyApplication.getContext().getResources().getString(R.string.callback_requested));
    }

    /** Chat button: a chat with the typed number, or the chat/SMS choice for a phone number. */
    public final void startChat() {
        String number = CommonGui.normalizeNumber(numberInput.getText().toString().trim());
        if (SettingsCache.textMessaging == -1 && number.replace("+", "").matches("^[0-9 ]{6,20}$")) {
            CommonGui.getInstance().chooseChatOrSms(getActivity(), "phone", number, "", false);
            return;
        }
        startChatActivity(CommonGui.getInstance().getChatAction(number), number);
    }

    /** Chat button in SMS mode (PhoneCore.uiMode 50). */
    public final void startSmsChat() {
        String number = CommonGui.normalizeNumber(numberInput.getText().toString().trim());
        startChatActivity(SettingsCache.smsUri != null && SettingsCache.smsUri.length() > 3 ? "apisms" : "voipsms", number);
    }

    private void startChatActivity(String action, String number) {
        CommonGui.getInstance().log(4, "EVENT, phone StartChat " + action + ": " + number);
        Intent intent = new Intent(getActivity(), Chat.class);
        intent.putExtra("action", action);
        intent.putExtra("tofrom", number);
        intent.putExtra("tofromname", "");
        intent.putExtra("message", "");
        startActivity(intent);
    }

    /**
     * PhoneService has put a number from a tel: or sip: link into the number field: the scheme is
     * dropped and the number called, unless "editbeforecall" is Always.
     */
    public final void handleProtocolNumber() {
        String number = Uri.decode(numberInput.getText().toString().trim());
        if (number.toLowerCase().startsWith("tel:") || number.toLowerCase().startsWith("sip:")) number = number.substring(4);
        numberInput.setText(number);
        if (SettingsCache.editBeforeCall < 2) startCall();
    }

    /** Redraws the recent calls (PhoneService.recentsList) while the list is on screen. */
    public final void refreshList() {
        if (recentsView == null) return;
        if (!PhoneService.busy && PhoneService.recentsList != null && PhoneService.recentsList.size() > 0) showRecentCalls();
        else showEmptyRecents();
    }

    public final void showRecentCalls() {
        List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        for (List<String> recent : new ArrayList<List<String>>(PhoneService.recentsList)) {
            if (recent == null || recent.size() < 2) continue;
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("name", recent.get(0));
            // the number line stays empty when the name is the number itself
            row.put("number", recent.get(0).equals(recent.get(1)) ? "" : recent.get(1));
            rows.add(row);
        }
        recentsView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.dialpad_recent_row, new String[]{"name", "number"}, new int[]{R.id.name, R.id.number}));
        recentsEmpty.setVisibility(View.GONE);
        recentsView.setVisibility(View.VISIBLE);
    }

    public final void showEmptyRecents() {
        recentsView.setVisibility(View.GONE);
        recentsEmpty.setVisibility(View.VISIBLE);
    }
}

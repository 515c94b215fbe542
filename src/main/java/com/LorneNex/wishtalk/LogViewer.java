/*
 * Shows the app's debug log on screen and lets the user mail it to support along with a problem
 * description. onCreate builds the send-log dialog and, after 250 ms, clears CommonGui.enabled and
 * sets LogWorkerThread.viewRequested. The static logHandler then gets a message whose "calledfrom"
 * value chooses populateData or sendLogOpenEmailClient on the live instance. The send dialog only
 * stores its text in the static problemDescription and sets LogWorkerThread.emailRequested;
 * sendLogOpenEmailClient reads that text later. CommonGui.enabled is set back to true by
 * populateData after it reads the file, and by sendLogOpenEmailClient when it finishes sending.
 */
package com.LorneNex.wishtalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class LogViewer extends MyBaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy. logHandler checks it for null before calling
     * populateData or sendLogOpenEmailClient, so a message that arrives with no live screen is
     * only logged.
     */
    public static LogViewer instance = null;
    private static String TAG = "MizuDroid";
    /**
     * Written by the dialog's continue button and read by sendLogOpenEmailClient, which treats
     * null as empty. It is static, so it outlives the dialog.
     */
    @SuppressLint("NewApi")
    static String problemDescription = "";
    /**
     * Text last shown in the log view, after the header, crash log and name replacements are
     * applied. onDestroy empties it.
     */
    String logText = "";
    TextView textareaLog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            instance = this;
// ----- themes
            CommonGui.getInstance().setWindowFeatures(instance);
            CommonGui.getInstance().setCurrentTheme(instance, "");

            setContentView(R.layout.logviewer);

            CommonGui.setActivityScreenOrientation(this);

            CommonGui.getInstance().getVideoPriority(instance);

            CommonGui.getInstance().putToDebugLog("EVENT, logviewer created", Log.WARN);

            textareaLog = (TextView) findViewById(R.id.textarealog);
            textareaLog.setText("");

            LinearLayout sendlogLayout = (LinearLayout) findViewById(R.id.layout_sendlog);

            // Made visible only when PhoneCore.sendLogOption is above 0. Otherwise the row keeps
            // whatever visibility the layout gives it.
            if (PhoneCore.sendLogOption > 0)
                sendlogLayout.setVisibility(View.VISIBLE);

            Button sendlog = (Button) findViewById(R.id.sendlog);
            sendlog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A saved address decides the dialog's layout. When one exists, the email
                        // label and field are left out and only the description is asked for.
                        String mail = CommonGui.getInstance().getParameter("email");
                        String dialogname = LogViewer.this.getResources().getString(R.string.menu_send_log);
                        AlertDialog.Builder alert_builder = new AlertDialog.Builder(LogViewer.this);

                        // The dialog's content is built in code as a vertical LinearLayout of
                        // label and field pairs, each child at full width and wrapped height.
                        final TextView lblemail = new TextView(LogViewer.this);
                        final TextView lbllogdesc = new TextView(LogViewer.this);
                        final EditText email = new EditText(LogViewer.this);
                        final EditText logdesc = new EditText(LogViewer.this);

                        LinearLayout LL = new LinearLayout(LogViewer.this);
                        LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LL.setLayoutParams(layParam);
                        LL.setOrientation(LinearLayout.VERTICAL);

                        lblemail.setLayoutParams(layParam);
                        lbllogdesc.setLayoutParams(layParam);
                        email.setLayoutParams(layParam);
                        logdesc.setLayoutParams(layParam);

                        email.setSingleLine();

                        LL.setPadding(10, 0, 10, 0);
                        lbllogdesc.setPadding(0, 10, 0, 0);
                        lblemail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        lbllogdesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

                        // Records which input comes first in the dialog, so that the keyboard
                        // listener further down is attached to that field.
                        boolean requestfocusemail = true;
                        if (mail == null || mail.length() <= 0) {
                            LL.addView(lblemail);
                            LL.addView(email);
                        } else
                            requestfocusemail = false;

                        LL.addView(lbllogdesc);
                        LL.addView(logdesc);

                        alert_builder.setView(LL);

                        lblemail.setText(LogViewer.this.getResources().getString(R.string.sett_comment_email));
                        lbllogdesc.setText(LogViewer.this.getResources().getString(R.string.msg_send_log));

                        alert_builder.setNegativeButton(LogViewer.this.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        // Given an empty listener so that the button exists. Its real handler is
                        // attached after show(), which replaces the dialog's own click handling
                        // and keeps the dialog open until dismiss() is called.
                        alert_builder.setPositiveButton(LogViewer.this.getResources().getString(R.string.btn_continue), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        final AlertDialog dialog = alert_builder.create();
                        dialog.setTitle(dialogname);
                        dialog.setIcon(R.drawable.dropdown);
                        dialog.show();
                        // getButton returns the button only once the dialog has been shown, so
                        // this must come after show().
                        Button theButtonpositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        theButtonpositive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String em = email.getText().toString().trim();
                                // The field keeps its default visibility even when it was not
                                // added to the layout. In that case its text is empty and the
                                // length test below skips saving.
                                if (email.getVisibility() == View.VISIBLE) {
                                    if (em != null && em.length() > 0 && em.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9|-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                                        CommonGui.getInstance().saveParameter("email", em);
                                    }
                                }

                                String txt = logdesc.getText().toString().trim();
                                // An empty description shows err_msg_26 and returns before
                                // dismiss(), so the dialog stays open for the user to type one.
                                if (txt == null || txt.length() <= 0) {
                                    Toast toast = Toast.makeText(LogViewer.instance, LogViewer.this.getResources().getString(R.string.err_msg_26), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                    return;
                                }

                                String panicreport = "";
                                if (CommonGui.fileExists(PhoneCore.crashLogFile))
                                    panicreport = CommonGui.readTextFile(PhoneCore.crashLogFile);

                                String content = txt;
                                // A crash log of two characters or fewer is not added. A longer
                                // one is appended after the description under a "wpcrashlog:"
                                // line.
                                if (panicreport != null && panicreport.length() > 2) {
                                    content += "\r\n\r\n" + "wpcrashlog:\r\n" + panicreport + "\r\n\r\n";
                                }

                                problemDescription = content != null ? content : "";

                                // The dialog sends nothing itself: it leaves the text in
                                // problemDescription and raises this flag. sendLogOpenEmailClient,
                                // reached through logHandler's ACTION_SendEmail branch, is what
                                // reads the text.
                                LogWorkerThread.emailRequested = true;

                                dialog.dismiss();
                            }
                        });

                        // The keyboard is forced visible when the first input gains focus. That is
                        // the address field when one is asked for, and the description field
                        // otherwise.
                        if (requestfocusemail) {
                            email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                }
                            });
                        } else {
                            logdesc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    }
                                }
                            });
                        }

                    } catch (Throwable e) {
                        CommonGui.getInstance().logError(2, "CommonGUI SendLogAndDescription", e);
                    }
                }
            });
            // Placeholder text shown until populateData replaces it.
            textareaLog.setText(getResources().getString(R.string.opening));

            // With PhoneCore.appMode 59 the view is not requested here, so the placeholder stays.
            // In that mode sendLogOpenEmailClient finishes the screen after sending.
            if (PhoneCore.appMode == 59)
                return;

            // After 250 ms, CommonGui.enabled is cleared and LogWorkerThread.viewRequested is
            // raised. populateData sets enabled back to true once it has read the log file.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        CommonGui.enabled = false;
                        LogWorkerThread.viewRequested = true;
                    } catch (Throwable e) {
                        CommonGui.getInstance().logError(2, "logviewer handlerOpenLog oncreate", e);
                    }
                }
            }, 250);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "create logviewer", e);
        }
    }

    @Override
    public void onUserInteraction() {
        try {
            // Any touch or key press on this screen refreshes PhoneService.lastUserInteraction
            // with the current PhoneCore time.
            PhoneService.lastUserInteraction = PhoneCore.now();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(3, "logviewer onUserInteraction", e);
        }
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        // Forwarded only when the service instance exists, with "logviewer" passed along as the
        // source.
        if (PhoneService.instance != null)
            PhoneService.instance.handleTrimMemory(level, "logviewer");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "logviewer onConfigurationChanged", e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Clearing the static reference makes logHandler log an error instead of calling into
            // a destroyed screen.
            instance = null;
            logText = "";
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "logviewer onDestroy", e);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "logviewer onPause", e);
        }
    }

    @Override
    protected void onRestart() {
        try {
            super.onRestart();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "logviewer onRestart", e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "logviewer onResume", e);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "logviewer onStop", e);
        }
    }

    /**
     * Routes each message by its Bundle's "calledfrom" string. "ACTION_ViewLog" fills the log
     * view, "ACTION_SendEmail" starts the email, and any other value is ignored. A missing
     * "calledfrom" gives null; the equals call then throws into the catch below, which only logs
     * it.
     */
    public static Handler logHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Bundle stuff = msg.getData();
                if (stuff == null) {
                    Log.e(TAG, "LogViewer CloseLogfileHandlerView Bundle is NULL");
                    return;
                }
                String calledFrom = stuff.getString("calledfrom");
                Log.v(TAG, "LogViewer CloseLogfileHandlerView calledFrom: " + calledFrom + "; close log file message: " + stuff.getString("logfileclosed_msg"));

                if (calledFrom.equals("ACTION_ViewLog")) {
                    if (LogViewer.instance != null)
                        LogViewer.instance.populateData();
                    else {
                        Log.e(TAG, "ERROR, LogViewer CloseLogfileHandlerView PopulateData LogViewer.instance is NULL");
                        CommonGui.getInstance().log(2, "ERROR, LogViewer CloseLogfileHandlerView PopulateData LogViewer.instance is NULL");
                    }
                    return;
                }

                if (!calledFrom.equals("ACTION_SendEmail"))
                    return;


                if (LogViewer.instance != null)
                    LogViewer.instance.sendLogOpenEmailClient();
                else {
                    Log.e(TAG, "ERROR, LogViewer CloseLogfileHandlerView SendLogOpenEmailClient LogViewer.instance is NULL");
                    CommonGui.getInstance().log(2, "ERROR, LogViewer CloseLogfileHandlerView SendLogOpenEmailClient LogViewer.instance is NULL");
                }
            } catch (Throwable t) {
                String emsg = "CloseLogfileHandler";
                Log.e(TAG, emsg, t);
            }
        }
    };

    /**
     * Reads mizudroidlog.dat from internal storage and builds the displayed text in this order:
     * version header, then the crash log if there is one, then the log, trimmed if it is long.
     */
    private void populateData() {
        try {
            if (textareaLog == null) {
                CommonGui.getInstance().log(2, "ERROR, logviewer PopulateData mTextareaLog is NULL");
                return;
            }
            String text = CommonGui.getInstance().readInternalFile("mizudroidlog.dat");
            // Restored right after the read and before any formatting, so a later failure in this
            // method still leaves CommonGui enabled.
            CommonGui.enabled = true;

            // Null or blank content is replaced with an error line, so the view never ends up
            // empty.
            if (text == null) {
                text = "ERROR, log file content is NULL";
            }
            if (text.trim().length() == 0) {
                text = "ERROR, log file content length is 0";
            }

            // A long log keeps its first 200 characters, a trim notice and its last 250000
            // characters. For example, a 300000-character log shows characters 0 to 199, then the
            // notice, then characters 50000 to 299999.
            if (text.length() > 250000)
                logText = text.substring(0, 200) + "\r\n Log was trimmed for display" + text.substring(text.length() - 250000);
            else
                logText = text;

            text = "";
            String panicreport = null;
            if (CommonGui.fileExists(PhoneCore.crashLogFile))
                panicreport = CommonGui.readTextFile(PhoneCore.crashLogFile);
            // Any non-empty crash log is shown here, whereas the send dialog attaches one only
            // when it has more than two characters.
            if (panicreport != null && panicreport.length() > 0) {
                text = "\r\n\r\n" + "wpcrashlog:\r\n" + panicreport + "\r\n\r\n";
                logText = text + logText;
            }
            String brand = SettingsCache.appName;
            String ver = CommonGui.getInstance().getVersionName();
            String build = Integer.toString(CommonGui.getInstance().getVersionCode());
            String header = "Brandname: " + brand + " " + ver + " (" + build + ")\r\n\r\n";

            // The header is added last, so it ends up above both the crash log and the log.
            logText = header + logText;

// replace the SDK names in the log text
            if (PhoneCore.hideSdkNames && logText != null && logText.length() > 0) {
                // Longer names are replaced before "mizu", which is a prefix of them. Done the
                // other way, "lanmelio" would turn into "brandcovoip". Matching is case-sensitive,
                // so only the listed spellings change.
                logText = logText.replace("lanmelio", "brandco");
                // Replacing "mizudroid" before "mizu" turns "mizudroidlog.dat" into
                // "brandcophonelog.dat"; the reverse order would give "brandcodroidlog.dat".
                logText = logText.replace("mizudroid", "brandcophone");
                logText = logText.replace("MizuDroid", "BrandcoPhone");
                logText = logText.replace("mizu", "brandco");
            }

            textareaLog.setText(logText);
        } catch (Throwable t) {
            String emsg = "logviewer PopulateData";
            CommonGui.getInstance().logError(2, emsg, t);
        }
    }

    /**
     * Copies the log file to a temporary file in the external cache and appends the problem
     * description and a CommonGui log header. It then passes that file to an email app through a
     * chooser. If the log file is missing, it shows a toast and returns at once.
     */
    private void sendLogOpenEmailClient() {
        if (problemDescription == null) {
            problemDescription = "";
        }

        FileChannel inChannel = null, outChannel = null;
        try {
            try {
                CommonGui.getInstance().log(2, "EVENT, logviewer send log manually, user onclick");

                // This return leaves the method straight away, skipping the CommonGui.enabled
                // reset and the appMode 59 finish at the end.
                if (CommonGui.fileExists("mizudroidlog.dat") == false) {
                    CommonGui.getInstance().log(2, "ERROR, logviewer send log manually: Cannot find log file");
                    Toast toast = Toast.makeText(LogViewer.instance, "Cannot find log file", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    return;
                }

                // Extra text appended to the attachment after the copied log: the description,
                // CommonGui's log header, and a line of # characters.
                String content = "Problem description: " + problemDescription + "\r\n\r\n" + CommonGui.getLogHeader("", -2) + "\r\n\r\n##############################################\r\n\r\n";

                File from = MyApplication.getContext().getFileStreamPath("mizudroidlog.dat");
                from.length();
                // createTempFile picks a unique name starting with "androidlog" and ending in
                // ".dat" inside the app's external cache directory.
                File to = File.createTempFile("androidlog", ".dat", MyApplication.getContext().getExternalCacheDir());
                if (!to.getParentFile().exists()) {
                    to.getParentFile().mkdirs();
                }
                if (!to.exists()) {
                    to.createNewFile();
                }
                inChannel = new FileInputStream(from).getChannel();
                outChannel = new FileOutputStream(to).getChannel();

                // Copies the whole log, from byte 0 up to inChannel.size(), into the temporary
                // file.
                outChannel.transferFrom(inChannel, 0, inChannel.size());

                try {
                    // Writing at position inChannel.size() appends after the copied log; for a
                    // 1000-byte log the extra text starts at byte 1000. If this write fails, the
                    // error is only logged and the log is still sent without the extra text.
                    outChannel.write(ByteBuffer.wrap(content.getBytes()), inChannel.size());
                } catch (Throwable t) {
                    CommonGui.getInstance().logError(2, "logviewer SendLogOpenEmailClient AddLogAditionalInfo FAILED", t);
                }

                // The channels are closed and set to null here, so the attachment is complete
                // before the email app reads it and the cleanup after the outer catch does not
                // close them a second time.
                if (inChannel != null) {
                    try {
                        inChannel.close();
                        inChannel = null;
                    } catch (Throwable ignored) {
                    }
                }

                if (outChannel != null) {
                    try {
                        outChannel.close();
                        outChannel = null;
                    } catch (Throwable ignored) {
                    }
                }

                // The body carries only the description. The log and the header travel in the
                // attachment.
                String body = "Attached you can find the android logs.\n\nProblem description: " + problemDescription;

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("message/rfc822");
                // The recipient comes from the saved "supportmail" parameter and the subject from
                // PhoneCore.supportEmailSubject.
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{CommonGui.getInstance().getParameter("supportmail")});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, PhoneCore.supportEmailSubject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(to));
                try {
                    // The chooser lets the user pick an app. If no app can handle message/rfc822,
                    // ActivityNotFoundException leads to the toast below.
                    startActivity(Intent.createChooser(sendIntent, "Send email to support"));
                } catch (ActivityNotFoundException ex) {
// handle error
                    Toast toast = Toast.makeText(instance, "There are no email clients installed.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    CommonGui.getInstance().log(2, "ERROR, logviewer send log manually, There are no email clients installed.");
                }
            } catch (Throwable t) {
                CommonGui.getInstance().logError(2, "logviewer send log button", t);
            }

            // Closes any channel still left open because an exception skipped the earlier close.
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (Throwable ignored) {
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (Throwable ignored) {
                }
            }
            // Re-enables CommonGui after the send attempt. In appMode 59, where onCreate never
            // requested the log view, the screen is closed here.
            CommonGui.enabled = true;
            if (PhoneCore.appMode == 59 && !isFinishing())
                finish();
        } catch (Throwable e) {
            CommonGui.getInstance().logError(2, "logviewer SendLogOpenEmailClient", e);
            // CommonGui is also re-enabled when something outside the inner catch throws.
            CommonGui.enabled = true;
        }
    }
}

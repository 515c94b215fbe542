package com.LorneNex.wishtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {

    /** Runs the app until cond holds (25 s at most: the log thread looks at requests every 6 s). */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 250 && !cond.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        return cond.call();
    }

    static List<EditText> fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void showsTheLogAndSendsItToSupport() throws Exception {
        Settings.initializeSettings(RuntimeEnvironment.getApplication());
        CommonGui.saveParameter("log", "true");
        CommonGui.saveParameter("supportmail", "support@example.org");
        CommonGui.logLevel2 = 5;
        Robolectric.buildService(PhoneService.class).create();
        CommonGui.log(3, "EVENT, first line of the log");

        // the main screen's menu offers the log while logging is on
        TabAct tabs = Robolectric.buildActivity(TabAct.class).setup().get();
        shadowOf(tabs).clickMenuItem(TabAct.MENU_VIEWLOG);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LogViewer.class.getName(), open.getComponent().getClassName());
        final LogViewer viewer = Robolectric.buildActivity(LogViewer.class, open).setup().get();
        final TextView text = viewer.findViewById(R.id.textarealog);
        assertTrue(waitFor(() -> text.getText().toString().contains("first line of the log")));
        assertTrue(text.getText().toString().startsWith("Brandname: "));

        assertTrue(viewer.findViewById(R.id.sendlog).isShown());
        viewer.findViewById(R.id.sendlog).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> f = fields(dialog.getWindow().getDecorView(), new ArrayList<>());
        assertEquals("email and description", 2, f.size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(viewer.getString(R.string.err_msg_26), ShadowToast.getTextOfLatestToast());

        f.get(0).setText("me@example.org");
        f.get(1).setText("calls drop");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("me@example.org", CommonGui.getParameter("email"));
        final Intent[] chooser = {null};
        assertTrue(waitFor(() -> {
            for (Intent i; (i = shadowOf(viewer).getNextStartedActivity()) != null; )
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            return chooser[0] != null;
        }));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String attached = new String(Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
        assertTrue(attached.contains("first line of the log"));
        assertTrue(attached.contains("Problem description: calls drop"));
    }
}

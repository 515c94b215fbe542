package com.LorneNex.wishtalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmelio.mizudroid.sipstack.PhoneCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    ActivityController<Chat> c;
    Chat chat;
    Intent start;

    /** The phone tab's chat button with a number typed in. */
    @Before
    public void openFromPhoneTab() {
        Rig.start("sipusername", "1001", "serveraddress_user", "127.0.0.1", "ftpaccount", "up:pw@127.0.0.1:2121", "filestorageurl", "http://127.0.0.1/files/");
        TabAct tabs = Rig.open(TabAct.class, new Intent(Rig.settings, TabAct.class).putExtra("tab", "phone"));
        ((EditText) tabs.findViewById(R.id.dialpad_number)).setText("2002");
        tabs.findViewById(R.id.dialpad_chat).performClick();
        start = shadowOf(tabs).getNextStartedActivity();
        c = Robolectric.buildActivity(Chat.class, start).setup();
        chat = c.get();
    }

    private void send(String text) {
        ((EditText) chat.findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.send).performClick();
        Rig.idle();
    }

    private String text(int id) {
        return ((TextView) chat.findViewById(id)).getText().toString();
    }

    @Test
    public void sendStoresTheHistoryAndHandsTheTextToTheStack() {
        assertEquals("Chat - 2002", text(R.id.title));
        PhoneCore core = PhoneService.instance.sipStack.getAgent();
        core.lastApiTime = 5;
        send(""); // an empty text is not sent
        assertEquals(5, core.lastApiTime);
        assertEquals(0, chat.getListAdapter().getCount());
        send("hello");
        assertEquals("SipStackManager.dial reached the engine", 0, core.lastApiTime);
        assertEquals(1, chat.getListAdapter().getCount());
        assertEquals("[2002, Me, hello]", Chat.messages.get(0).subList(0, 3).toString());
        c.pause().stop().destroy();
        assertTrue(CommonGui.fileExists("chata___1001___2002.txt"));

        chat = Rig.open(Chat.class, start); // the conversation reopens with its history
        assertEquals(1, chat.getListAdapter().getCount());
        ((EditText) chat.findViewById(R.id.to_number)).setText("");
        send("again");
        assertEquals("Please check the address", Rig.toast());
    }

    @Test
    public void sendOnEnterSendsWithDoneAndTakesOtherKeyboardActions() {
        c.pause().stop().destroy();
        CommonGui.saveParameter("sendchatonenter", "true");
        chat = Rig.open(Chat.class, start);
        EditText input = chat.findViewById(R.id.message);
        input.setText("hello");
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT);   // a keyboard action without a key event
        assertEquals(0, chat.getListAdapter().getCount());
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Rig.idle();
        assertEquals(1, chat.getListAdapter().getCount());
    }

    @Test
    public void fileTransferAndSendImageFromTheMenu() {
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(chat);
        chat.onPrepareOptionsMenu(menu);
        assertEquals("Send image", menu.findItem(7).getTitle().toString());
        chat.onMenuItemSelected(0, menu.findItem(2));   // File transfer
        Intent transfer = shadowOf(chat).getNextStartedActivity();
        assertEquals(FileTransfer.class.getName(), transfer.getComponent().getClassName());
        assertEquals("2002", transfer.getStringExtra("destination"));
    }

    @Test
    public void groupChatSendContactAndClearHistory() {
        shadowOf(chat).clickMenuItem(6); // group chat
        Rig.set(Rig.dialog(), R.id.number_grchat, "2003");
        Rig.ok(Rig.dialog());
        assertEquals("2002,2003", text(R.id.to_number));
        assertEquals("Chat - 2002,2003", text(R.id.title));
        send("hi all");
        assertEquals("hi all", Chat.messages.get(0).get(2));

        shadowOf(chat).clickMenuItem(8); // send contact: the contacts tab picks one
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals("contacts", pick.getStringExtra("tab"));
        Activity picker = Rig.open(TabAct.class, pick);
        assertTrue(((TabAct) picker).contactPicked("1005", "Bob"));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Bob: sip:1005@127.0.0.1", text(R.id.message));
        c.pause().resume();
        assertTrue(CommonGui.fileExists("chata___1001___2002.txt"));
        shadowOf(chat).clickMenuItem(1); // clear history
        Rig.ok(Rig.dialog());
        assertFalse(CommonGui.fileExists("chata___1001___2002.txt"));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void cameraPictureIsQueuedForUploadAndItsLinkSent() throws Exception {
        shadowOf(chat.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.chat_camera_shot).performClick();
        Rig.dialog().findViewById(R.id.btn_take_pic_chat).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.io.File shot = new java.io.File(out.getPath());
        shot.getParentFile().mkdirs();
        try (java.io.FileOutputStream f = new java.io.FileOutputStream(shot)) {
            android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, f);
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        Rig.ok(Rig.dialog()); // send this picture
        // handed to AutoprovTask's FTP upload: a running task takes ftpStart at once
        assertEquals("chat_send_image", AutoprovTask.ftpPurpose);
        assertEquals("127.0.0.1", AutoprovTask.ftpHost);
        assertEquals(2121, AutoprovTask.ftpPort);
        assertTrue(chat.getFileStreamPath(AutoprovTask.ftpLocalFile).exists());
        String link = Chat.messages.get(0).get(2);
        assertTrue(link, link.startsWith("http://127.0.0.1/files/") && link.endsWith(".png"));
        AutoprovTask.ftpStart = false;
    }
}

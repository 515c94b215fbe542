package com.LorneNex.wishtalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChatInboxListTest {

    private ChatInboxList openFromMenu() {
        TabAct tabs = Rig.open(TabAct.class, new Intent(Rig.settings, TabAct.class).putExtra("tab", "phone"));
        shadowOf(tabs).clickMenuItem(TabAct.MENU_MESSAGES);
        return Rig.open(ChatInboxList.class, shadowOf(tabs).getNextStartedActivity());
    }

    private static void history(String file, String peer, String text) {
        CommonGui.writeListToFile(Collections.singletonList(Arrays.asList(peer, peer, text, "2026-01-01 10:00:00", "0")), file);
    }

    @Test
    public void listsConversationsOpensOneAndClearsAll() throws Exception {
        Rig.start("sipusername", "1001");
        history("chata___1001___2002.txt", "2002", "hi");
        history("smsa___1001___2003.txt", "2003", "sms");
        history("chata___9999___2004.txt", "2004", "another account");
        final ChatInboxList inbox = openFromMenu();
        final ListView lv = inbox.getListView();
        assertTrue(Rig.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2));

        int chatRow = ChatInboxList.entryTypes.indexOf("chat");
        Rig.clickRow(lv, chatRow);
        Intent open = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Chat.class.getName(), open.getComponent().getClassName());
        assertEquals("chat", open.getStringExtra("action"));
        assertEquals("2002", open.getStringExtra("tofrom"));
        assertEquals("", open.getStringExtra("message"));

        shadowOf(inbox).clickMenuItem(0); // clear all history
        Rig.ok(Rig.dialog());
        assertFalse(CommonGui.fileExists("chata___1001___2002.txt"));
        assertFalse(CommonGui.fileExists("smsa___1001___2003.txt"));
        assertTrue(CommonGui.fileExists("chata___9999___2004.txt"));
        assertEquals(0, lv.getAdapter().getCount());
        shadowOf(inbox).clickMenuItem(0);
        assertEquals("No messages to delete", Rig.toast());
    }

    @Test
    public void emptyInboxStartsANewMessage() throws Exception {
        Rig.start("sipusername", "1001", "textmessaging", "2");
        final ChatInboxList inbox = openFromMenu();
        assertTrue(Rig.waitFor(inbox::isFinishing));
        Intent open = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Chat.class.getName(), open.getComponent().getClassName());
        assertEquals("", open.getStringExtra("tofrom"));
        Chat chat = Rig.open(Chat.class, open);
        assertEquals(chat.getString(R.string.msg_type_chat), ((android.widget.TextView) chat.findViewById(R.id.title)).getText().toString());
    }
}

/*
 * Covers a 1:1 talk with a peer over socket frames. The main test sends and receives a text and
 * checks the server date-time on the sent row. It also checks ZG and ZH receipts both ways, the
 * typing indicator, the copy and delete menu items and the chosen font size. A second test sends a
 * code-5 receipt. The static helpers build a typing frame, read a TALK column by chat id and
 * date-time, and find a text's position, drawn row and long-press menu in a list. TalkGroupTest
 * uses them too.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.ListPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrira.nkglink.data.NKGonLineDB;
import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** 1:1 talk: texts both ways with the server time, receipts, typing, the message menu and the font size. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest extends AppTest {

    @Test
    public void textsGoBothWaysWithReceiptsTypingAndTheMessageMenu() throws Exception {
        String me = newUserId("amy");
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(me, "Amy");
            await("login", service::isConnect);
            TalkSetup setup = start(TalkSetup.class);
            ((ListPreference) setup.findPreference("talk_font_size")).setValue("3");
            Talk talk = start(Talk.class, new Intent(app, Talk.class).putExtra("ID", bob.id).putExtra("NAME", "Bob"));
            ListView list = talk.findViewById(R.id.talk_listView);
            await("bob looked up and added", () -> NKGonLineDBUtl.dbExistFriend(app, bob.id));

            ((EditText) talk.findViewById(R.id.talk_edit)).setText("hello bob");
            // Typing into the edit box alone sends a Y frame to Bob, with the user's own id in the
            // 60-character field at offset 41.
            assertEquals(me, Peer.field(bob.await("Y"), 41, 60));
            talk.findViewById(R.id.talk_send_imageButton).performClick();
            String sent = Peer.field(bob.await("ZD"), 172, 14);
            await("the server time on the sent row", () -> row(bob.id, sent, "SERVER_DATE_TIME") != null);

            bob.sendText(me, "hi amy", "20260101120000");
            await("bob's text shown", () -> position(list, "hi amy") >= 0);
            // Receiving Bob's text makes the app answer with ZG and ZH frames carrying the text's
            // date-time at offset 142.
            assertEquals("20260101120000", Peer.field(bob.await("ZG"), 142, 14));
            assertEquals("20260101120000", Peer.field(bob.await("ZH"), 142, 14));

            new SocketServiceExt().sendLeadingCodeZG(bob.out, bob.id.toUpperCase(), "", me, sent, "");
            new SocketServiceExt().sendLeadingCodeZH(bob.out, bob.id, "", me, sent, "");
            // Both counts reach 1 once Bob's receipts are processed, and the row then shows the
            // already-read label.
            await("received and read", () -> "1".equals(row(bob.id, sent, "READ_COUNT")) && "1".equals(row(bob.id, sent, "RECEIVE_COUNT")));
            await("shown as read", () -> talk.getString(R.string.already_read).equals(((TextView) rowView(list, "hello bob")
                    .findViewById(R.id.talk_right_receive_count_TextView)).getText().toString()));
            View mine = rowView(list, "hello bob");
            // 25sp is 25 times the scaled density in pixels, compared within 0.01.
            assertEquals(25f * talk.getResources().getDisplayMetrics().scaledDensity,
                    ((TextView) mine.findViewById(R.id.talk_right_content_TextView)).getTextSize(), 0.01f);

            bob.send(typing(me, bob));
            await("bob typing", () -> talk.findViewById(R.id.talk_friend_typing_layout).getVisibility() == View.VISIBLE);

            // Item 1 of the long-press menu copies, and item 2 deletes.
            menu(list, "hi amy").clickOnItem(1);  // copy
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("hi amy", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            menu(list, "hi amy").clickOnItem(2);  // delete
            assertEquals(-1, position(list, "hi amy"));
            assertNull(row(bob.id, "20260101120000", "TALK"));
        }
    }

    /** The legacy receipt (code 5) that a friend's older client sends marks the text received. */
    @Test
    public void aLegacyReceiptMarksTheTextReceived() throws Exception {
        String me = newUserId("amy");
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(me, "Amy");
            await("login", service::isConnect);
            String sent = "20260101130000";
            service.sendTalk(bob.id, "Bob", "hello", sent);
            bob.await("ZD");
            await("the sent row", () -> row(bob.id, sent, "SERVER_DATE_TIME") != null);
            // The frame is 1 + 40 + 40 + 14 + 30 = 125 bytes: the code, the recipient, the sender,
            // the text's date-time and the sender's name.
            byte[] five = Peer.blank(125);
            Peer.put(five, 0, 1, "5");
            Peer.put(five, 1, 40, me);
            Peer.put(five, 41, 40, bob.id);
            Peer.put(five, 81, 14, sent);
            Peer.put(five, 95, 30, "Bob");
            bob.send(five);
            await("received", () -> "1".equals(row(bob.id, sent, "RECEIVE_COUNT")));
        }
    }

    /** The typing status that a friend's Talk sends (Y). */
    static byte[] typing(String to, Peer from) {
        // 151 bytes = 1 + 40 + 60 + 30 + 20, holding the code, the recipient, the sender's id, the
        // sender's name and the TYPING status.
        byte[] y = Peer.blank(151);
        Peer.put(y, 0, 1, "Y");
        Peer.put(y, 1, 40, to);
        Peer.put(y, 41, 60, from.id);
        Peer.put(y, 101, 30, from.name);
        Peer.put(y, 131, 20, "TYPING");
        return y;
    }

    /** A column of the TALK row of the chat with the given date-time, or null. */
    static String row(String chat, String dateTime, String column) {
        // The chat id is upper-cased before matching, so callers may pass it in any case. Only the
        // first matching row is read.
        try (Cursor c = NKGonLineDB.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().query("TALK", new String[] {column},
                "ID = ? AND DATE_TIME = ?", new String[] {chat.toUpperCase(), dateTime}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static int count(String table) {
        try (Cursor c = NKGonLineDB.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().query(table, null, null, null, null, null, null)) {
            return c.getCount();
        }
    }

    static int position(ListView list, String text) {
        // Matches a row's CONTENT_STRING exactly. The delete checks expect -1 once the text is
        // gone.
        return rowOf(list, row -> text.equals(row.get("CONTENT_STRING")));
    }

    /** The row of the text as the list draws it. */
    static View rowView(ListView list, String text) {
        // The row is drawn fresh through the adapter, not taken from the views on screen.
        return list.getAdapter().getView(position(list, text), null, list);
    }

    /** Long-presses the message, as the user opens its menu. */
    static ShadowAlertDialog menu(ListView list, String text) {
        return menuAt(list, position(list, text));
    }
}

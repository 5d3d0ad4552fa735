/*
 * Checks received broadcasts. After the service fetches the broadcast groups, a peer's broadcast
 * to the first group must appear as the chat list's broadcast row, open Broadcast with TYPE 2, and
 * reach that screen live. broadcast() builds the raw frame that the peer sends. A group message
 * sent between two broadcasts must not show up as a broadcast.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** Broadcasts received: the broadcast groups the service keeps, the chat list's broadcast row, Broadcast (TYPE 2). */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest extends AppTest {

    /** The peer's broadcast text (l) to a broadcast group. */
    private static void broadcast(Peer from, String group, String dateTime, String text) throws Exception {
        // Lengths are counted in UTF-8 bytes, so a non-ASCII name or text takes more than one byte
        // per character.
        byte[] name = group.getBytes(StandardCharsets.UTF_8), body = text.getBytes(StandardCharsets.UTF_8);
        // b is where the fixed fields start, after the tag and two length bytes. For a 5-byte
        // name, b is 8: the sender id sits at 8–47, the name at 48–77, the time at 78–91, the flag
        // at 92, and the text from 93 on.
        int b = 3 + name.length;
        byte[] l = new byte[b + 85 + body.length];
        // The frame starts as spaces, so any part of a fixed field that is not written stays a
        // space.
        Arrays.fill(l, (byte) ' ');
        l[0] = 'l';
        // The name length takes two bytes, low byte first: a 300-byte name is stored as 44 then 1.
        l[1] = (byte) name.length;
        l[2] = (byte) (name.length >> 8);
        System.arraycopy(name, 0, l, 3, name.length);
        Peer.put(l, b, 40, from.id);
        Peer.put(l, b + 40, 30, from.name);
        Peer.put(l, b + 70, 14, dateTime);
        Peer.put(l, b + 84, 1, "Y");
        System.arraycopy(body, 0, l, b + 85, body.length);
        from.send(l);
        // The method returns only once the peer gets back an m frame, so the broadcast has been
        // through the server before the next step.
        from.await("m");
    }

    @Test
    public void aBroadcastShowsInTheChatListAndLiveInTheOpenBroadcastScreen() throws Exception {
        String me = newUserId("bea");
        try (Peer boss = new Peer(newUserId("boss"), "Boss")) {
            login(me, "Bea");
            LinkMain main = start(LinkMain.class);
            await("login", service::isConnect);

            service.sendLeadingCode_h();
            ArrayList<HashMap<String, String>> groups = new ArrayList<>();
            // This passes once the broadcast limit flag is set and at least one broadcast group is
            // stored.
            await("i and k kept", () -> {
                NKGonLineDBUtl.dbQueryAllBroadcastGroup(app, groups);
                return PreferenceForLink.getBroadcastLimit(app) && !groups.isEmpty();
            });
            String group = groups.get(0).get("GROUP_NAME");

            broadcast(boss, group, "20260105093000", "Meeting at ten");
            ListView chats = main.findViewById(R.id.main_chat_listView);
            // Row 0 of the chat list carries the fixed broadcast ID once the broadcast is stored.
            await("the broadcast row", () -> chats.getAdapter().getCount() > 0 && "廣播".equals(row(chats, 0).get("ID")));
            assertEquals("Meeting at ten", row(chats, 0).get("TALK"));

            shadowOf(chats).performItemClick(0);
            Intent open = nextActivity(main);
            assertEquals("2", open.getStringExtra("TYPE"));
            Broadcast screen = start(Broadcast.class, open);
            ListView list = screen.findViewById(R.id.broadcast_listView);
            assertEquals(1, list.getAdapter().getCount());
            // The NAME column joins the sender's name and the lower-cased id with a newline.
            assertEquals("Boss\n" + boss.id.toLowerCase(), row(list, 0).get("NAME"));
            assertEquals("20260105093000", row(list, 0).get("DATETIME"));
            assertEquals("Meeting at ten", row(list, 0).get("CONTENT"));

            broadcast(boss, group, "20260105100000", "Moved to eleven");
            await("the live broadcast", () -> list.getAdapter().getCount() == 2);
            assertEquals("Moved to eleven", row(list, 1).get("CONTENT"));

            String team = boss.id + "20260105110000";  // a named group with the user in it is no broadcast
            boss.sendGroup("2", team, "Team", "20260105110000", boss.id + ";Boss;1;" + me + ";Bea;1");
            // Because the screen gets messages in order, the arrival of this broadcast proves that
            // the group message was already handled.
            broadcast(boss, group, "20260105120000", "Lunch at noon");  // reaches the screen after the group
            await("the next broadcast", () -> list.getAdapter().getCount() >= 3);
            // The count must be exactly 3, which shows the group message added no row.
            assertEquals(3, list.getAdapter().getCount());
            assertEquals("Lunch at noon", row(list, 2).get("CONTENT"));
        }
    }
}

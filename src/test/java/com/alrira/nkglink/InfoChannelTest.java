/*
 * Posts info messages through ChatServer and follows them into LinkMain's info tab, then
 * ViewOracleMessage, then the receivers screen. The first test checks that reading a message
 * clears its unread rows and marks the reader with READ 1. The second toggles a channel's
 * TO_RECEIVE flag from the tab's menu and then from the server side. Each test uses a fresh user
 * and a fresh channel name, so the tab holds exactly one channel.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import chatserver.ChatServer;

/** Info channels: ORACLE's messages in LinkMain's info tab, read in ViewOracleMessage, receivers, receiving on/off. */
@RunWith(RobolectricTestRunner.class)
public class InfoChannelTest extends AppTest {

    /**
     * Six characters of a random UUID keep this test's channel distinct from those of other tests.
     */
    private static String newChannel() {
        return "News " + UUID.randomUUID().toString().substring(0, 6);
    }

    @Test
    public void anInfoMessageIsListedReadAndItsReceiversShown() {
        String me = newUserId("ivy"), channel = newChannel();
        login(me, "Ivy");
        LinkMain main = start(LinkMain.class);
        await("login", service::isConnect);

        ChatServer.postInfo(channel, "The office is closed on Friday", me);
        ListView infos = main.findViewById(R.id.main_info_listView);
        await("the channel in the info tab", () -> infos.getAdapter().getCount() == 1);
        assertEquals(channel, row(infos, 0).get("NAME"));

        shadowOf(infos).performItemClick(0);
        ViewOracleMessage view = start(ViewOracleMessage.class, nextActivity(main));
        ListView messages = view.findViewById(R.id.activity_view_oracle_listView);
        // The message list starts with a DATE header row, so the posted text is at position 1.
        assertEquals("DATE", row(messages, 0).get("TYPE"));
        assertEquals("The office is closed on Friday", row(messages, 1).get("CONTENT_STRING"));
        ArrayList<HashMap<String, String>> unread = new ArrayList<>();
        // Opening the messages marks them read, so the test waits until no unread row is left for
        // the channel.
        await("C answered by D", () -> {
            NKGonLineDBUtl.dbQueryNotReadForOracle(app, channel, unread);
            return unread.isEmpty();
        });

        // Item 1 of the message's long-press menu opens the receivers screen.
        menuAt(messages, 1).clickOnItem(1);
        ViewInfoReceiver receivers = start(ViewInfoReceiver.class, nextActivity(view));
        ListView users = receivers.findViewById(R.id.activity_view_info_receiver_listView);
        await("the receivers' page", () -> users.getAdapter().getCount() == 1);
        // The receiver is listed by the lowercased id and shows READ 1, because the message was
        // opened above.
        assertEquals(me.toLowerCase(), row(users, 0).get("EMAIL"));
        assertEquals("1", row(users, 0).get("READ"));
    }

    @Test
    public void theInfoMenuTurnsReceivingOffAndOnAndTheServersStopIsKept() {
        String me = newUserId("ike"), channel = newChannel();
        login(me, "Ike");
        LinkMain main = start(LinkMain.class);
        await("login", service::isConnect);
        ChatServer.postInfo(channel, "Welcome", me);
        ListView infos = main.findViewById(R.id.main_info_listView);
        await("the channel in the info tab", () -> infos.getAdapter().getCount() == 1);

        // Item 1 toggles receiving, so the first press must give 0 and the second 1; the order of
        // the array matters.
        for (String receiving : new String[] {"0", "1"}) {
            menuAt(infos, 0).clickOnItem(1);
            await("ZX " + receiving, () -> receiving.equals(row(infos, 0).get("TO_RECEIVE")));
        }

        // A stop from the server sets the flag back to 0 without the menu.
        ChatServer.stopInfo(me, channel);
        await("Zb", () -> "0".equals(row(infos, 0).get("TO_RECEIVE")));
    }
}

/*
 * Tests TalkSetup, opened as item 1 of LinkMain's setup list, through its preferences. One test
 * stores a text and a broadcast from a peer and sets both font sizes to the third choice. It then
 * checks that each screen draws its message at 25sp. The other test checks the range rule on the
 * clear days, then runs the clean-up at a fixed time to see which talks are deleted. Chats are
 * opened by clicking the matching row in LinkMain's chat list and building the activity from the
 * intent that click produced.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Talk settings (TalkSetup from LinkMain's setup tab): font sizes and the clear days. */
@RunWith(RobolectricTestRunner.class)
public class TalkSetupTest extends AppTest {

    private TalkSetup openTalkSetup(LinkMain main) {
        ((ListView) main.findViewById(R.id.main_setup_listView)).performItemClick(null, 1, 1);
        // The click only records the next intent, so its target is checked before TalkSetup is
        // started.
        assertEquals(TalkSetup.class.getName(), nextActivity(main).getComponent().getClassName());
        return start(TalkSetup.class);
    }

    /** Opens the chat with the given id from LinkMain's chat list. */
    private static <T extends android.app.Activity> T openChat(LinkMain main, String id, Class<T> screen) {
        ListView chats = main.findViewById(R.id.main_chat_listView);
        // The id is matched ignoring case, so a lower-case id finds a row stored upper-cased.
        // Every matching row is clicked, and the last click's intent is the one used.
        for (int i = 0; i < chats.getAdapter().getCount(); i++)
            if (id.equalsIgnoreCase(((Map<?, ?>) chats.getAdapter().getItem(i)).get("ID").toString()))
                chats.performItemClick(null, i, i);
        Intent intent = nextActivity(main);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Robolectric does not start the next activity itself, so it is built and set up from the
        // captured intent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The text size of the list row that shows the text. */
    private static float textSize(ListView list, int textViewId, String text) {
        ListAdapter adapter = list.getAdapter();
        // Rows are inflated through the adapter and the first one whose text view contains the
        // text is measured. If no row matches, an AssertionError is thrown rather than a size
        // returned.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView view = adapter.getView(i, null, list).findViewById(textViewId);
            if (view != null && view.getText().toString().contains(text))
                return view.getTextSize();
        }
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void theFontSizesChosenApplyToTheTalkAndBroadcastScreens() throws Exception {
        String me = newUserId("fay");
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(me, "Fay");
            await("login", service::isConnect);
            bob.sendText(me, "hi fay", "20260101120000");
            byte[] group = "\u5168\u9ad4".getBytes("UTF-8");
            // The broadcast frame is an 'l', the byte length of the UTF-8 group name, a zero, the
            // name, and then fields of 40, 30, 14, 1 and 9 characters. With a name of n bytes the
            // array is 3 + n + 85 + 9 bytes, as 40 + 30 + 14 + 1 = 85. It is filled with spaces
            // first so unused field space is blank.
            byte[] l = new byte[3 + group.length + 85 + 9];
            java.util.Arrays.fill(l, (byte) ' ');
            l[0] = 'l';
            l[1] = (byte) group.length;
            l[2] = 0;
            System.arraycopy(group, 0, l, 3, group.length);
            // b is where the fixed fields start, just after the name.
            int b = 3 + group.length;
            Peer.put(l, b, 40, bob.id);
            Peer.put(l, b + 40, 30, "Bob");
            Peer.put(l, b + 70, 14, "20260101120100");
            Peer.put(l, b + 84, 1, "N");
            Peer.put(l, b + 85, 9, "to all");
            bob.send(l);
            await("the talk and the broadcast stored", () -> NKGonLineDBUtl.dbExistTalk(app, bob.id, bob.id, "20260101120000", "Bob")
                    && NKGonLineDBUtl.dbExistBroadcastContent(app, bob.id, "20260101120100"));

            LinkMain main = start(LinkMain.class);
            TalkSetup setup = openTalkSetup(main);
            // Item 2 is the third entry of each list, and both titles must then end with the
            // "large" string.
            SettingsScreens.choose(setup, "talk_font_size", 2);
            SettingsScreens.choose(setup, "broadcast_font_size", 2);
            assertTrue(setup.findPreference("talk_font_size").getTitle().toString().endsWith(app.getString(R.string.large)));
            assertTrue(setup.findPreference("broadcast_font_size").getTitle().toString().endsWith(app.getString(R.string.large)));

            // 25sp converted with the display metrics is the size expected for the large choice on
            // both screens.
            float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25, app.getResources().getDisplayMetrics());
            Talk talk = openChat(main, bob.id, Talk.class);
            assertEquals(large, textSize(talk.findViewById(R.id.talk_listView), R.id.talk_left_content_TextView, "hi fay"), 0.01);
            Broadcast broadcast = openChat(main, "\u5ee3\u64ad", Broadcast.class);
            assertEquals(large, textSize(broadcast.findViewById(R.id.broadcast_listView), R.id.broadcast_content_TextView, "to all"), 0.01);
        }
    }

    @Test
    public void theClearDaysAreCheckedAndOldChatsAndInfosDeleted() {
        String me = newUserId("gus");
        login(me, "Gus");
        TalkSetup setup = openTalkSetup(start(LinkMain.class));
        SettingsScreens.type(setup, "clear_talk_chat_days", "1000");
        // 1000 is outside 0-999, so the toast appears and the stored value stays "0".
        assertEquals("must (0-999)", ShadowToast.getTextOfLatestToast());
        assertEquals("0", PreferenceForLink.getClearTalkDays(app, "clear_talk_chat_days"));
        SettingsScreens.type(setup, "clear_talk_chat_days", "3");
        SettingsScreens.type(setup, "clear_talk_info_days", "10");
        assertTrue(setup.findPreference("clear_talk_chat_days").getTitle().toString().endsWith("3"));

        NKGonLineDBUtl.dbInsertTalk(app, "ann@test.example", "ann@test.example", "ann@test.example", "Ann", 0,
                "20260101120000", "20260101120000", false, "TEXT", "old chat");
        NKGonLineDBUtl.dbInsertTalk(app, "ann@test.example", "ann@test.example", "ann@test.example", "Ann", 0,
                "20260108120000", "20260108120000", false, "TEXT", "new chat");
        NKGonLineDBUtl.dbInsertTalk(app, "ORACLE", "ORACLE", "ORACLE", "ORACLE", 0,
                "20251225120000", "20251225120000", false, "TEXT", "old info");
        NKGonLineDBUtl.dbInsertTalk(app, "ORACLE", "ORACLE", "ORACLE", "ORACLE", 0,
                "20260101120000", "20260101120000", false, "TEXT", "newer info");
        // Clean-up runs at the given time with 3 chat days and 10 info days. The old chat is 9
        // days older and goes, while the new chat, 2 days older, stays. The ORACLE rows are 16 and
        // 9 days older, so only the first goes.
        Utl.clearTalkData(app, "20260110120000");

        assertFalse(NKGonLineDBUtl.dbExistTalk(app, "ann@test.example", "ann@test.example", "20260101120000", "Ann"));
        assertTrue(NKGonLineDBUtl.dbExistTalk(app, "ann@test.example", "ann@test.example", "20260108120000", "Ann"));
        assertFalse(NKGonLineDBUtl.dbExistTalk(app, "ORACLE", "ORACLE", "20251225120000", "ORACLE"));
        assertTrue(NKGonLineDBUtl.dbExistTalk(app, "ORACLE", "ORACLE", "20260101120000", "ORACLE"));
    }
}

/*
 * Sets chat and info auto-delete to 2 days in TalkSetup and checks that the next start of the app
 * deletes only the older rows. A friend sends one chat 3 days old and one 1 day old, plus two
 * infos on a channel with the same two times. After the days are set and TalkSetup is closed, a
 * new login must remove the 3-day rows and keep the 1-day ones.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Job 8: the days set in TalkSetup make the service delete older chats and infos after ZK. */
@RunWith(RobolectricTestRunner.class)
public class AutoDeleteTest extends JobTest {

    @Test
    public void theNextStartDeletesChatsAndInfosOlderThanTheDaysSet() throws Exception {
        loginMe();
        // Eight characters of the user's id tie the channel name to this test's user.
        String channel = "news-" + me.substring(3, 11);
        String old = daysAgo(3), recent = daysAgo(1);
        try (Peer friend = new Peer(newUserId("friend"), "Friend")) {
            befriend(friend);
            chat(friend, "old", old);
            chat(friend, "recent", recent);
            // infos shared by the friend from ViewOracleMessage, sent when they were written
            SocketServiceExt ext = new SocketServiceExt();
            ext.sendLeadingCodeZC(friend.out, me, "ORACLE", channel, old, "Y", "TEXT", "", "peer-" + friend.id, "", "old info");
            ext.sendLeadingCodeZC(friend.out, me, "ORACLE", channel, recent, "Y", "TEXT", "", "peer-" + friend.id, "", "new info");
            await("the infos", () -> NKGonLineDBUtl.dbExistTalk(app, "ORACLE", "ORACLE", recent, channel)
                    && NKGonLineDBUtl.dbExistTalk(app, "ORACLE", "ORACLE", old, channel));

            TalkSetup setup = start(TalkSetup.class);
            days(setup, "clear_talk_chat_days", "2");
            days(setup, "clear_talk_info_days", "2");
            // Closing TalkSetup deletes nothing by itself: the old chat must still be there until
            // the next start.
            close(setup);
            assertTrue(NKGonLineDBUtl.dbExistTalk(app, friend.id, friend.id, old, friend.name));

            login(me, "Me");  // the next start of the app syncs, and ZK ends the sync
            await("the old chat deleted", () -> !NKGonLineDBUtl.dbExistTalk(app, friend.id, friend.id, old, friend.name));
            assertTrue(NKGonLineDBUtl.dbExistTalk(app, friend.id, friend.id, recent, friend.name));
            assertFalse(NKGonLineDBUtl.dbExistTalk(app, "ORACLE", "ORACLE", old, channel));
            assertTrue(NKGonLineDBUtl.dbExistTalk(app, "ORACLE", "ORACLE", recent, channel));
        }
    }

    /** Enters the days as the preference's dialog does. */
    private static void days(TalkSetup setup, String key, String days) {
        EditTextPreference preference = (EditTextPreference) setup.findPreference(key);
        // Calling the listener does not store the value, so the text is set afterwards, in the
        // order the dialog uses. The listener must also accept the days.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, days));
        preference.setText(days);
    }

    private static String daysAgo(int days) {
        // Multiplying by a long avoids int overflow: 30 days is 2,592,000,000 ms, which is above
        // the int range. The pattern gives a 14-digit stamp from year to second.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }
}

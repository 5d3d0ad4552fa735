/*
 * Checks texts in a group that a peer created. The app learns the group from the peer's group
 * frame and sends a text that two members receive. Each member answers with a received (ZG) and a
 * read (ZH) frame for the sent date-time. The TALK row and the label shown under the text must
 * then count 2 for each. A member's text then arrives, is acknowledged with the group id and is
 * deleted through the message menu.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group talk: a text to a group that another user created, its received and read counts, and a member's text. */
@RunWith(RobolectricTestRunner.class)
public class TalkGroupTest extends AppTest {

    @Test
    public void groupTextsGoBothWaysWithReceivedAndReadCounts() throws Exception {
        String me = newUserId("amy");
        try (Peer bob = new Peer(newUserId("bob"), "Bob"); Peer carol = new Peer(newUserId("carol"), "Carol")) {
            login(me, "Amy");
            await("login", service::isConnect);
            String group = bob.id + "20260101000000";
            // The member list is id;name;1 triples, so the group has Bob, the user and Carol.
            bob.sendGroup("2", group, "Team", "20260101000000", bob.id + ";Bob;1;" + me + ";Amy;1;" + carol.id + ";Carol;1");
            await("the group from bob", () -> NKGonLineDBUtl.dbExistFriend(app, group));
            TalkGroup talk = start(TalkGroup.class, new Intent(app, TalkGroup.class)
                    .putExtra("IS_GROUP", "2").putExtra("ID", group).putExtra("NAME", "Team"));
            ListView list = talk.findViewById(R.id.talkGroup_listView);

            ((EditText) talk.findViewById(R.id.talkGroup_edit)).setText("hello team");
            talk.findViewById(R.id.talkGroup_send_imageButton).performClick();
            // The server date-time of the sent text, the 14 characters at offset 172 of Bob's
            // copy, keys every later receipt and row lookup.
            String sent = Peer.field(bob.await("ZD"), 172, 14);
            assertEquals(group, Peer.field(carol.await("ZD"), 42, 60));
            for (Peer member : new Peer[] {bob, carol}) {
                // ZG is sent with the member id upper-cased and ZH with it as given, and both must
                // be counted.
                new SocketServiceExt().sendLeadingCodeZG(member.out, member.id.toUpperCase(), group, me, sent, "");
                new SocketServiceExt().sendLeadingCodeZH(member.out, member.id, group, me, sent, "");
            }
            await("received and read by both", () -> "2".equals(TalkTest.row(group, sent, "RECEIVE_COUNT"))
                    && "2".equals(TalkTest.row(group, sent, "READ_COUNT")) && TalkTest.row(group, sent, "SERVER_DATE_TIME") != null);
            // The label is the read label, the read count, the receive label and the receive
            // count, so with both members answered it shows 2 and 2.
            String shown = talk.getString(R.string.already_read_count) + "2" + talk.getString(R.string.already_receive_count) + "2";
            await("the counts shown", () -> shown.equals(((TextView) TalkTest.rowView(list, "hello team")
                    .findViewById(R.id.talk_right_receive_count_TextView)).getText().toString()));

            bob.sendToGroup("2", group, "TEXT", "hi all", "20260101120000");
            await("bob's text shown", () -> TalkTest.position(list, "hi all") >= 0);
            // The app's receipts for the incoming text carry the group id at offset 42, not Bob's
            // id.
            assertEquals(group, Peer.field(bob.await("ZG"), 42, 60));
            assertEquals(group, Peer.field(bob.await("ZH"), 42, 60));
            // Item 2 of the long-press menu deletes, and the text must leave both the list and the
            // TALK table.
            TalkTest.menu(list, "hi all").clickOnItem(2);  // delete
            assertEquals(-1, TalkTest.position(list, "hi all"));
            assertEquals(null, TalkTest.row(group, "20260101120000", "TALK"));
        }
    }
}

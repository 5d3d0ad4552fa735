/*
 * Both tests go through invited. It logs in, has the peer send a group packet that lists the user
 * as a member, and waits for the row to carry IS_GROUP 9 and for a notification. It then opens
 * InviteJoinGroup, either from the notification's saved intent or from the row in LinkMain's
 * friends list. The join test expects a b packet holding 3 and the user's id, the row turning to
 * 2, and the activity finishing. The refuse test expects 4 and the row removed.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** An invited user gets the invitation row and a notification; InviteJoinGroup joins (_b 3) or refuses (_b 4). */
@RunWith(RobolectricTestRunner.class)
public class GroupInvitationTest extends GroupTest {

    @Test
    public void theInvitedUserJoinsAndTheMembersAreTold() throws Exception {
        try (Peer ann = new Peer(newUserId("ann"), "Ann")) {
            InviteJoinGroup invite = invited(ann, "Choir", false);
            invite.findViewById(R.id.invite_join_group_join_button).performClick();

            byte[] b = ann.await("b");
            // One character at 61 is the answer and the 40 from 62 the user's id, so joining gives
            // 3 followed by the id.
            assertEquals("3" + me, Peer.field(b, 61, 1) + Peer.field(b, 62, 40));
            // The local row is turned into a joined group, type 2, with the id kept.
            await("the invitation becoming a group", () -> "2".equals(isGroup(ann.id + "Choir")));
            assertTrue(invite.isFinishing());
        }
    }

    @Test
    public void theInvitedUserRefusesAndTheGroupGoes() throws Exception {
        try (Peer ann = new Peer(newUserId("ann"), "Ann")) {
            InviteJoinGroup invite = invited(ann, "Band", true);
            invite.findViewById(R.id.invite_join_group_refuse_button).performClick();

            byte[] b = ann.await("b");
            // The refusal carries 4 in the same slot.
            assertEquals("4" + me, Peer.field(b, 61, 1) + Peer.field(b, 62, 40));
            await("the group deleted", () -> !NKGonLineDBUtl.dbExistFriend(app, ann.id + "Band"));
        }
    }

    /** Ann invites the app's user, who is notified and opens the invitation from the notification or LinkMain. */
    private InviteJoinGroup invited(Peer ann, String name, boolean fromNotification) throws Exception {
        loginWithFriends("Amy");
        LinkMain main = start(LinkMain.class);
        // The group id is the peer's id followed by the name, so each test's name gives it its own
        // row.
        String groupId = ann.id + name;
        // The member list marks the peer with 1 and the user with 0.
        ann.sendGroup("2", groupId, name, "20260101120000", ann.id + ";Ann;1;" + me + ";Amy;0");
        await("the invitation row", () -> "9".equals(isGroup(groupId)));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("the invitation notified", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The first notification's PendingIntent is opened through its saved intent, as tapping
        // the notification would.
        if (fromNotification)
            return open(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent(),
                    InviteJoinGroup.class);
        main.findViewById(R.id.main_friend_imageView).performClick();
        clickRow(main.findViewById(R.id.main_friend_listView), row -> groupId.equals(row.get("ID")));
        return open(main, InviteJoinGroup.class);
    }

    /**
     * Returns null while the row is missing, so the waits that compare with 9 or 2 simply keep
     * waiting.
     */
    private String isGroup(String id) {
        HashMap<String, String> row = new HashMap<>();
        return NKGonLineDBUtl.dbQueryFriend(app, id, row) ? row.get("IS_GROUP") : null;
    }
}

/*
 * Shares an image into the app the way another app does: an ACTION_SEND intent whose stream is a
 * media-store Uri. The image goes to one friend and one group at once. The friend and the group
 * are set up first through the peer. Both are then ticked in ReceiveShare's two lists and the
 * share is confirmed. The peer gets two "ZD" frames, and each picture must download to exactly the
 * bytes written.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareImageTest extends MediaAppTest {

    @Test
    public void anImageSharedFromAnotherAppGoesToAFriendAndAGroup() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            String me = newUserId("amy"), group = bob.id + "20261217110000";
            login(me, "Amy");
            openTalk(bob);
            await("Bob as a friend", () -> NKGonLineDBUtl.dbExistFriend(app, bob.id));
            bob.sendGroup("2", group, "Team", "20261217100000", bob.id + ";" + bob.name + ";1;" + me + ";Amy;1");
            await("the group", () -> NKGonLineDBUtl.dbExistFriend(app, group));
            File image = new File(Environment.getExternalStorageDirectory(), "Pictures/view.png");
            byte[] sent = picture(image, 70);
            Uri shared = media.addImage(image.getPath());

            ActivityController<ReceiveShare> share = open(ReceiveShare.class, new Intent(Intent.ACTION_SEND)
                    .setClass(app, ReceiveShare.class).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared));
            for (ListView list : new ListView[] {share.get().findViewById(R.id.activity_share_friend_listView),
                    share.get().findViewById(R.id.activity_share_group_listView)}) {
                // Each list is searched by its own ID column: Bob's id in the friend list, the
                // group id in the group list.
                int i = position(list, "ID", list.getId() == R.id.activity_share_friend_listView ? bob.id : group);
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);  // ticks the friend, then the group
            }
            share.get().findViewById(R.id.activity_share_confirm_button).performClick();

            byte[] first = receive(bob, "ZD"), second = receive(bob, "ZD");
            // The two frames may arrive in either order. The one with an empty group field at
            // offset 42 is the 1:1 message, and the other must carry the group id.
            byte[] toBob = Peer.field(first, 42, 60).isEmpty() ? first : second, toGroup = toBob == first ? second : first;
            assertEquals(group, Peer.field(toGroup, 42, 60));
            for (byte[] zd : new byte[][] {toBob, toGroup}) {
                // Both frames must be of type "P". The 100-character name at offset 287 is the key
                // used to download the upload.
                assertEquals("P", Peer.field(zd, 207, 10));
                assertArrayEquals(sent, download(bob, Peer.field(zd, 287, 100)));
            }
            await("the share screen closed", () -> share.get().isFinishing());
        }
    }
}

/*
 * Sends a file both ways in a one-to-one Talk. Outgoing: tool item 3 opens FileExplorer, the test
 * walks into Documents and picks report.pdf, and the explorer's result goes back to Talk. The peer
 * must then get a ZD message of type F whose id;name;size body lets it download the same bytes.
 * Incoming: the peer uploads a file and sends a FILE message. Tapping that row must save the file
 * under Download and start a VIEW intent with the PDF type on the app's provider URI.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileTest extends MediaAppTest {

    @Test
    public void aChosenFileGoesToTheFriendAndTheFriendsFileIsDownloadedAndOpened() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            String me = newUserId("amy");
            login(me, "Amy");
            // This content is what the peer must download byte for byte.
            byte[] report = bytes(new File(app.getFilesDir(), "Documents/report.pdf"), 20000, 1);
            ActivityController<Talk> talk = openTalk(bob);
            // Talk is checked only after the peer is stored as a friend, so the tools act on a
            // known friend.
            await("Bob as a friend", () -> NKGonLineDBUtl.dbExistFriend(app, bob.id));

            // Tools → file: the explorer lists the folders, then the folder's files; the chosen one comes back.
            ((AbsListView) talk.get().findViewById(R.id.talk_tool_gridview)).performItemClick(null, 3, 3);
            Intent toExplorer = nextActivity(talk.get());
            ActivityController<FileExplorer> explorer = open(FileExplorer.class, toExplorer);
            ListView files = explorer.get().findViewById(R.id.activity_file_explorer_listView);
            // Two clicks, each found by the NAME value: the Documents folder first, then the file
            // inside it.
            files.performItemClick(null, position(files, "NAME", "Documents"), 0);
            files.performItemClick(null, position(files, "NAME", "report.pdf"), 0);
            // The explorer's result goes back to Talk as the answer to the intent that opened it.
            returnResult(talk, toExplorer, Activity.RESULT_OK, resultOf(explorer));

            byte[] zd = receive(bob, "ZD");
            // The 10 characters from 207 hold the message type, F for a file.
            assertEquals("F", Peer.field(zd, 207, 10));
            // The body from 287 is stored name;file name;size. The stored name is what the peer
            // downloads by.
            String[] body = Peer.field(zd, 287, 200).split(";");
            assertEquals("report.pdf", body[1]);
            // The size is the decimal byte count, 20000 digits' worth of text being the string
            // "20000" when the file has that many bytes.
            assertEquals(Integer.toString(report.length), body[2]);
            assertArrayEquals(report, download(bob, body[0]));

            // Bob's file: tapping it downloads it to the download folder and opens it with its type.
            byte[] notes = bytes(new File(app.getCacheDir(), "notes.pdf"), 20000, 2);
            // The peer uploads under a stored name; the FILE body then gives that name, the file
            // name shown and the length.
            bob.upload("261217092000-peer.pdf", notes);
            bob.sendMessage(me, "FILE", "", "261217092000-peer.pdf;notes.pdf;" + notes.length, "20261217092000");
            ListView list = talk.get().findViewById(R.id.talk_listView);
            // The row is found by its FILE value, after the service has written the message into
            // the talk.
            await("Bob's file in the talk", () -> rowIndex(list, "FILE", "261217092000-peer.pdf") >= 0);
            list.performItemClick(null, rowIndex(list, "FILE", "261217092000-peer.pdf"), 0);
            File saved = new File(app.getFilesDir(), "Download/notes.pdf");
            // Both must hold: the file is saved, and an activity has been started to open it.
            await("the file opened", () -> saved.exists() && shadowOf(talk.get()).peekNextStartedActivity() != null);
            assertArrayEquals(notes, Files.readAllBytes(saved.toPath()));
            Intent open = shadowOf(talk.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("application/pdf", open.getType());
            // The URI goes through the app's file provider, with a path under the files folder.
            assertEquals("content://com.alrira.nkglink.provider/files/Download/notes.pdf", open.getData().toString());
        }
    }
}

/*
 * Starts a voice upload to Bob, cuts the network while the first chunk is still unanswered, then
 * restores it. It checks that the upload resumes to the end and that Bob's download matches the
 * written file byte for byte. Progress is read from the service's private loadFileStatus map,
 * whose LOAD entry must go to UPLOAD and later to NO.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class TransferResumeTest extends MediaAppTest {

    @Test
    public void aVoiceUploadCutByALostConnectionGoesOnWhenItReconnects() throws Exception {
        try (Peer bob = new Peer(newUserId("bob"), "Bob")) {
            login(newUserId("amy"), "Amy");
            await("online", service::isConnect);
            byte[] voice = new byte[20000];
            // A fixed seed gives the same 20000 bytes on every run, so a failure can be repeated.
            new Random(3).nextBytes(voice);
            // The file is written under the name passed to sendFile below, in the folder the
            // upload reads from.
            Files.write(new File(app.getFilesDir(), "Media/Link Sound/Link Sound Send/261217094000-amy.amr").toPath(), voice);
            ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = network.getActiveNetworkInfo();
            // The field's own map object is returned, so the awaits below see the service's later
            // changes to it.
            Map<String, Object> transfer = ReflectionHelpers.getField(service, "loadFileStatus");

            // The server is held busy while the first chunk is on its way, and the network goes.
            synchronized (ChatServer.start()) {
                service.sendFile(bob.id, "Bob", "SOUND", "261217094000-amy.amr", "", "20261217", "094000", true);
                await("the upload under way", () -> "UPLOAD".equals(transfer.get("LOAD")));
                shadowOf(network).setActiveNetworkInfo(null);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                // The client must already be offline when the lock is released; otherwise the
                // chunk would be answered and the upload could finish without a break.
                await("offline", () -> !service.isConnect());
            }
            shadowOf(network).setActiveNetworkInfo(wifi);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

            byte[] zd = receive(bob, "ZD");
            // In Bob's ZD the type field starts at offset 207 and must read S.
            assertEquals("S", Peer.field(zd, 207, 10));
            await("the upload done", () -> "NO".equals(transfer.get("LOAD")));
            // Every byte is compared, so a chunk resent at a wrong offset, or a chunk lost, fails
            // here.
            assertArrayEquals(voice, download(bob, "261217094000-amy.amr"));
        }
    }
}

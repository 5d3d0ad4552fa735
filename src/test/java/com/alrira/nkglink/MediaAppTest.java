package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

/** Talks with photos, sounds, files and stickers: the host's media store, screens that return results, a peer's files. */
public abstract class MediaAppTest extends AppTest {
    protected MediaStoreStandIn media;

    @Before
    public void startMediaStore() {
        media = MediaStoreStandIn.install();
    }

    /** Opens a screen with its intent, as the activity that started it would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return (ActivityController<T>) controllerOf(start(type, intent));
    }

    /** The talk with a friend, opened from the friend list once online (it asks the server who the friend is). */
    protected ActivityController<Talk> openTalk(Peer friend) {
        await("online", service::isConnect);
        return open(Talk.class, new Intent(app, Talk.class).putExtra("ID", friend.id).putExtra("NAME", friend.name));
    }

    /** The started screen (or host app) returns its result: the caller comes back to the front. */
    protected static void returnResult(ActivityController<? extends Activity> caller, Intent request, int resultCode, Intent data) {
        caller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();  // Robolectric tells the stopped caller its service is disconnected
        shadowOf(caller.get()).receiveResult(request, resultCode, data);
        caller.restart().resume();
    }

    /** The result that a finished screen gave back. */
    protected static Intent resultOf(ActivityController<? extends Activity> screen) {
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        return shadowOf(screen.get()).getResultIntent();
    }

    /** A picture of random pixels (more than one 8000-byte chunk as PNG), written where the test says. */
    protected static byte[] picture(File file, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(size);
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                image.setRGB(x, y, random.nextInt(0x1000000));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png.toByteArray());
        return png.toByteArray();
    }

    /** The next packet with the code at the peer, while the app's main looper runs. */
    protected static byte[] receive(Peer peer, String code) {
        CompletableFuture<byte[]> packet = CompletableFuture.supplyAsync(() -> peer.await(code));
        await(code + " at " + peer.id, packet::isDone);
        return packet.join();
    }

    /** A file of random bytes, written where the test says. */
    protected static byte[] bytes(File file, int size, int seed) throws IOException {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    /** The peer downloads a file as the app does: ZZ1 → ZZ2 (size), ZZ5 → ZZ6 per chunk. */
    protected static byte[] download(Peer peer, String name) throws IOException {
        byte[] p = new byte[203];
        Arrays.fill(p, (byte) ' ');
        Peer.put(p, 0, 3, "ZZ1");
        Peer.put(p, 3, 100, "peer-" + peer.id);
        Peer.put(p, 103, 100, name);
        peer.send(p);
        int size = Integer.parseInt(Peer.field(peer.await("ZZ2"), 103, 10));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (data.size() < size) {
            int count = Math.min(8000, size - data.size());
            byte[] q = Arrays.copyOf(p, 228);
            Arrays.fill(q, 203, 228, (byte) ' ');
            q[2] = '5';
            Peer.put(q, 203, 10, Integer.toString(size));
            Peer.put(q, 213, 10, Integer.toString(data.size()));
            Peer.put(q, 223, 5, Integer.toString(count));
            peer.send(q);
            data.write(peer.await("ZZ6"), 128, count);
        }
        return data.toByteArray();
    }

    /** The position of a talk's row of the type and content, or -1. */
    protected static int rowIndex(ListView list, String type, String content) {
        return rowOf(list, row -> type.equals(row.get("TYPE")) && content.equals(row.get("CONTENT_STRING")));
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, String> row(ListView list, String type, String content) {
        int i = rowIndex(list, type, content);
        return i < 0 ? null : (Map<String, String>) list.getAdapter().getItem(i);
    }

    /** The position of the list's row whose field has the value (ignoring case). */
    protected static int position(ListView list, String field, String value) {
        int i = rowOf(list, field, value);
        if (i < 0)
            throw new AssertionError(value + " not listed");
        return i;
    }

    /** A touch with one or more fingers at the x, y pairs, as the screen gets it. */
    protected static void touch(Activity screen, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down on or lifted from a view. */
    protected static void press(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }
}

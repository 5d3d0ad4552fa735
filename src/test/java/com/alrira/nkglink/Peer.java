package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alrira.nkglink.utility.Utl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The other side of a job: a second user logged in to the same chat server over the protocol,
 * sending with the app's own SocketServiceExt where it builds the packet.
 */
public class Peer implements AutoCloseable {
    public final String id;
    public final String name;
    public final OutputStream out;
    private final Socket socket;
    private final List<byte[]> received = new ArrayList<>();

    public Peer(String id, String name) throws IOException {
        this(id, name, "", "");
    }

    /** A user who verified a mobile number too, so that a look-up by country code + mobile finds it. */
    public Peer(String id, String name, String countryCode, String mobile) throws IOException {
        this.id = id;
        this.name = name;
        socket = new Socket("chat-primary.example", 443);
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read, "peer " + id);
        reader.setDaemon(true);
        reader.start();
        byte[] x = new byte[504];
        Arrays.fill(x, (byte) ' ');
        x[0] = 'x';
        put(x, 1, 10, "7.06");
        put(x, 11, 3, countryCode);
        put(x, 14, 14, mobile);
        put(x, 28, 30, name);
        put(x, 69, 40, "peer-" + id);
        put(x, 109, 50, "Link");
        put(x, 464, 40, id);
        send(x);
        await("ZF");  // on accept
        await("ZF");  // after the login: the server knows the peer now
    }

    public static void put(byte[] packet, int offset, int width, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, packet, offset, Math.min(width, bytes.length));
    }

    public static String field(byte[] packet, int offset, int width) {
        return new String(packet, offset, Math.min(width, packet.length - offset), StandardCharsets.UTF_8).trim();
    }

    public void send(byte[] payload) throws IOException {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = 0x1C;
        frame[1] = (byte) (payload.length + 1);
        frame[2] = (byte) ((payload.length + 1) >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = Utl.askCheckSumValue(frame, 1, payload.length + 2);
        synchronized (out) {
            out.write(frame);
        }
    }

    /** A 1:1 text to the app's user, built by the app's own ZC sender. */
    public void sendText(String to, String text, String dateTime) {
        sendMessage(to, "TEXT", "", text, dateTime);
    }

    /** A 1:1 message of the type (TEXT, PHOTO, SOUND, FILE, ILL) and kind, built by the app's own ZC sender. */
    public void sendMessage(String to, String type, String kind, String body, String dateTime) {
        new SocketServiceExt().sendLeadingCodeZC(out, to, id, name, dateTime, "Y", type, kind, "peer-" + id, "", body);
    }

    /** A message to a group of the group type (1 a chat's, 2 a named one), built by the app's own ZE sender. */
    public void sendToGroup(String groupType, String group, String type, String body, String dateTime) {
        new SocketServiceExt().sendLeadingCodeZE(out, "", group, id, name, dateTime, "Y", type, "", "peer-" + id, groupType, "", body);
    }

    /** This peer makes a group of the type (1 a chat's, 2 a named one) with "id;name;confirmed;…" members (a). */
    public void sendGroup(String type, String group, String groupName, String dateTime, String members) throws IOException {
        byte[] list = members.getBytes(StandardCharsets.UTF_8);
        byte[] a = new byte[176 + list.length];
        Arrays.fill(a, (byte) ' ');
        put(a, 0, 1, "a");
        put(a, 1, 1, type);
        put(a, 2, 60, group);
        put(a, 62, 60, groupName);
        put(a, 122, 40, id);
        put(a, 162, 14, dateTime);
        System.arraycopy(list, 0, a, 176, list.length);
        send(a);
    }

    /** A packet of the size, its fields blank (spaces) as the protocol pads them. */
    public static byte[] blank(int size) {
        byte[] packet = new byte[size];
        Arrays.fill(packet, (byte) ' ');
        return packet;
    }

    /** Uploads the file as the app does: ZZ3 chunks of 8000 bytes, each echoed by ZZ4. */
    public void upload(String fileName, byte[] data) throws IOException {
        for (int offset = 0; offset < data.length; offset += 8000) {
            int count = Math.min(8000, data.length - offset);
            byte[] p = blank(228 + count);
            put(p, 0, 3, "ZZ3");
            put(p, 3, 100, "peer-" + id);
            put(p, 103, 100, fileName);
            put(p, 203, 10, Integer.toString(data.length));
            put(p, 213, 10, Integer.toString(offset));
            put(p, 223, 5, Integer.toString(count));
            System.arraycopy(data, offset, p, 228, count);
            send(p);
            assertEquals(fileName, field(await("ZZ4"), 3, 100));
        }
    }

    /** Uploads the portrait of the user or group and announces its time (ZZ7), as SelectPortrait does. */
    public void uploadPortrait(String owner, byte[] image, String time) throws IOException {
        upload(Utl.getPortraitName(owner) + ".jpg", image);
        byte[] zz7 = blank(117);
        put(zz7, 0, 3, "ZZ7");
        put(zz7, 3, 100, owner);
        put(zz7, 103, 14, time);
        send(zz7);
    }

    /** The portrait time that the server gives for the user or group (ZZ8, answered by ZZ9), empty if none. */
    public String portraitTime(String owner) {
        byte[] zz8 = blank(203);
        put(zz8, 0, 3, "ZZ8");
        put(zz8, 3, 100, "peer-" + id);
        put(zz8, 103, 100, owner);
        try {
            send(zz8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return field(await("ZZ9"), 103, 14);
    }

    /** Waits for the next packet with the leading code, and takes it. */
    public byte[] await(String code) {
        long end = System.currentTimeMillis() + 30000;
        synchronized (received) {
            while (true) {
                for (byte[] p : received)
                    if (new String(p, 0, Math.min(code.length(), p.length), StandardCharsets.ISO_8859_1).equals(code)
                            && (code.length() > 1 || p.length < 2 || p[1] != 'Z' || code.equals("Z"))) {
                        received.remove(p);
                        return p;
                    }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    fail(id + " got no " + code);
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private void read() {
        try {
            InputStream in = socket.getInputStream();
            while (true) {
                int lead = in.read();
                if (lead < 0)
                    return;
                if (lead != 0x1C)
                    continue;
                int length = in.read() | in.read() << 8;
                byte[] body = in.readNBytes(length);
                byte[] payload = Arrays.copyOf(body, length - 1);
                synchronized (received) {
                    received.add(payload);
                    received.notifyAll();
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}

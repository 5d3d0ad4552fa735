/*
 * Builds binary frames for the ZC, ZE, ZG, ZH and ZJ commands and writes them to a caller-supplied
 * OutputStream. Each public method fills a space-padded byte buffer with the two-letter code and
 * fields at fixed offsets; ZE also has one length-prefixed field. sendPacket then wraps the buffer
 * in a frame: leading byte, two-byte little-endian length, payload and checksum. The write is
 * queued on the static single-thread SEND_EXECUTOR. Methods return false for a null stream, an
 * empty payload, a ZE payload too large for its buffer, or an exception while framing.
 */
package com.alrira.nkglink;

import com.alrira.nkglink.utility.Utl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketServiceExt {
    /**
     * First byte of every frame built by sendPacket.
     */
    private final byte LEADINGCODE = 28;

    /**
     * Single background thread that writes frames one at a time, in the order they were sent.
     * SocketService writes its own frames on it too, so both keep one order on the stream.
     */
    static final ExecutorService SEND_EXECUTOR = Executors.newSingleThreadExecutor();

    public SocketServiceExt() {

    }

    /**
     * Maps six type names, ignoring case, to short codes: FILE F, ILL I, PHOTO P, SOUND S, TEXT T,
     * PORTRAIT PO. Any other name is returned unchanged, so "Video" stays "Video" and is cut to
     * the 10-byte type field by the callers.
     */
    private String getTypeAbridge(final String type) {
        if(type.equalsIgnoreCase("FILE"))
            return "F";
        else if(type.equalsIgnoreCase("ILL"))
            return "I";
        else if(type.equalsIgnoreCase("PHOTO"))
            return "P";
        else if(type.equalsIgnoreCase("SOUND"))
            return "S";
        else if(type.equalsIgnoreCase("TEXT"))
            return "T";
        else if(type.equalsIgnoreCase("PORTRAIT"))
            return "PO";
        return type;
    }

    /**
     * Wraps the first size bytes of buffer into one frame of 4 + size bytes: leading code, length
     * low byte then high byte, payload, then a checksum byte. Returns false for a null stream or a
     * size below 1.
     */
    private boolean sendPacket(final OutputStream outStream, final byte[] buffer, final int size) {
        if(outStream == null || size < 1)
            return false;
        boolean result = false;
        try {
            // The array has 50 spare bytes, but only the first 4 + size are written.
            byte frame[] = new byte[size + 50];
            // The length counts the payload plus the checksum byte, not the three header bytes. A
            // 186-byte ZG payload gives 187, written as 0xBB then 0x00, in a 190-byte frame.
            short frameLength = (short)(size + 1);// 指令加上封包內容
            frame[0] = LEADINGCODE;
            frame[1] = (byte)frameLength;
            frame[2] = (byte)(frameLength >> 8);
            System.arraycopy(buffer,0,frame,3,size);
            // The checksum comes from Utl.askCheckSumValue on the frame with 1 and 2 + size, so it
            // must be computed after the length bytes and payload are in place.
            frame[3 + size] = Utl.askCheckSumValue(frame,1,2 + size);

            final byte[] threadBuf = frame;
            final int threadBufLen = 4 + size;
            // The write runs on a shared background thread in call order, so true means it was
            // queued, not that the bytes went out. IOExceptions are only printed.
            Runnable sendRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if(outStream != null)
                            outStream.write(threadBuf, 0, threadBufLen);
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            };
            SEND_EXECUTOR.execute(sendRunnable);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends a ZC frame to one recipient with fixed-width fields. Text shorter than its field is
     * padded with spaces and longer text is cut. The payload is 207 bytes plus the message, so a
     * 10-byte message gives size 217.
     */
    public boolean sendLeadingCodeZC(final OutputStream outStream,
                        final String toId,
                        final String senderId,
                        final String senderName,
                        final String talkDateTime,
                        final String notify,
                        final String talkType,
                        final String kind,
                        final String deviceId,
                        final String tabSmall,
                        final String tabMessage) {
        byte[] fieldBytes = new byte[4210];
        Arrays.fill(fieldBytes, (byte)' ');
        // Layout: code 0-1, to id 2-41, sender id 42-81, sender name 82-111, talk date-time
        // 112-125, notify 126, talk type 127-136, kind 137-146, device id 147-186, small 187-206,
        // message from 207. Widths count bytes from getBytes(), so a cut can fall inside a
        // multi-byte character.
        fieldBytes[0] = 'Z';
        fieldBytes[1] = 'C';
        byte[] data = toId.getBytes();
        System.arraycopy(data,0,fieldBytes,2,Math.min(40,data.length));
        data = senderId.getBytes();
        System.arraycopy(data,0,fieldBytes,42,Math.min(40,data.length));
        data = senderName.getBytes();
        System.arraycopy(data,0,fieldBytes,82,Math.min(30,data.length));
        data = talkDateTime.getBytes();
        System.arraycopy(data,0,fieldBytes,112,Math.min(14,data.length));
        data = notify.getBytes();
        System.arraycopy(data,0,fieldBytes,126,Math.min(1,data.length));
        data = getTypeAbridge(talkType).getBytes();
        System.arraycopy(data,0,fieldBytes,127,Math.min(10,data.length));
        data = kind.getBytes();
        System.arraycopy(data,0,fieldBytes,137,Math.min(10,data.length));

        data = deviceId.getBytes();
        System.arraycopy(data,0,fieldBytes,147,Math.min(40,data.length));
        data = tabSmall.getBytes();
        System.arraycopy(data,0,fieldBytes,187,Math.min(20,data.length));

        data = tabMessage.getBytes();
        // Message bytes past 4000 are dropped, and the 4210-byte buffer holds the 4207-byte
        // maximum payload.
        System.arraycopy(data,0,fieldBytes,207,Math.min(4000,data.length));

        return sendPacket(outStream,fieldBytes,207 + Math.min(4000,data.length));
    }

    /**
     * Sends a ZE group frame. Unlike ZC, the recipient list is a length-prefixed field of up to
     * 4000 bytes, so every later offset depends on its length. The device id here is 30 bytes
     * wide, not 40.
     */
    public boolean sendLeadingCodeZE(final OutputStream outStream,
                         final String recipientIds,
                         final String groupId,
                         final String senderId,
                         final String senderName,
                         final String talkDateTime,
                         final String notify,
                         final String talkType,
                         final String kind,
                         final String deviceId,
                         final String groupType,
                         final String tabReceipientIdName,
                         final String message) {
        byte[] fieldBytes = new byte[8192];
        Arrays.fill(fieldBytes, (byte)' ');
        fieldBytes[0] = 'Z';
        fieldBytes[1] = 'E';
        int index = 2;
        // variable-length field preceded by its two-byte little-endian length
        byte[] data = recipientIds.getBytes();
        // For example, a 300-byte recipient list gives length bytes 0x2C, 0x01 and the next field
        // starts at index 304; an empty list gives 0, 0.
        int dataLength = Math.min(4000,data.length);
        fieldBytes[index++] = (byte)dataLength;
        fieldBytes[index++] = (byte)(dataLength >> 8);
        System.arraycopy(data,0,fieldBytes,index,dataLength);
        index += dataLength;
        // After the recipients come fixed fields totalling 226 bytes: group id 60, sender id 40,
        // name 30, date-time 14, notify 1, type 10, kind 10, device id 30, group type 1, recipient
        // name 30. This puts the message at index 230 plus the list length.
        data = groupId.getBytes();
        System.arraycopy(data,0,fieldBytes,index,Math.min(60,data.length));
        index += 60;
        data = senderId.getBytes();
        System.arraycopy(data,0,fieldBytes,index,Math.min(40,data.length));
        index += 40;
        data = senderName.getBytes();
        System.arraycopy(data,0,fieldBytes,index,Math.min(30,data.length));
        index += 30;
        data = talkDateTime.getBytes();
        System.arraycopy(data,0,fieldBytes,index,Math.min(14,data.length));
        index += 14;

        data = notify.getBytes();
        System.arraycopy(data,0,fieldBytes,index,Math.min(1,data.length));
        index++;
        data = getTypeAbridge(talkType).getBytes();
        System.arraycopy(data,0,fieldBytes,index,Math.min(10,data.length));
        index += 10;
        data = kind.getBytes();
        System.arraycopy(data,0,fieldBytes,index,Math.min(10,data.length));
        index += 10;
        data = deviceId.getBytes();
        System.arraycopy(data,0,fieldBytes,index,Math.min(30,data.length));
        index += 30;
        data = groupType.getBytes();
        System.arraycopy(data,0,fieldBytes,index,Math.min(1,data.length));
        index++;
        data = tabReceipientIdName.getBytes();
        System.arraycopy(data,0,fieldBytes,index,Math.min(30,data.length));
        index += 30;
        data = message.getBytes();
        // Guards the 8192-byte buffer. With a full 4000-byte list the message starts at 4230, so
        // at most 3962 message bytes fit; a 4000-byte message reaches 8230 and returns false
        // without sending.
        if(index + Math.min(4000,data.length) > 8192)
            return false;
        System.arraycopy(data,0,fieldBytes,index,Math.min(4000,data.length));
        index += Math.min(4000,data.length);

        if(index > 8192)
            return false;
        else
            return sendPacket(outStream,fieldBytes,index);
    }
    /**
     * Sends a ZG frame of five fixed-width, space-padded fields, each cut at its width.
     */
    public boolean sendLeadingCodeZG(final OutputStream outStream,
                                     final String userId,
                                     final String groupId,
                                     final String authorId,
                                     final String talkDateTime,
                                     final String tabReceipientId) {
        // Layout: user id 2-41, group id 42-101, author id 102-141, talk date-time 142-155,
        // recipient id 156-185; the payload is 186 bytes.
        byte[] fieldBytes = new byte[190];
        Arrays.fill(fieldBytes, (byte)' ');
        fieldBytes[0] = 'Z';
        fieldBytes[1] = 'G';
        byte[] data = userId.getBytes();
        System.arraycopy(data,0,fieldBytes,2,Math.min(40,data.length));
        data = groupId.getBytes();
        System.arraycopy(data,0,fieldBytes,42,Math.min(60,data.length));
        data = authorId.getBytes();
        System.arraycopy(data,0,fieldBytes,102,Math.min(40,data.length));
        data = talkDateTime.getBytes();
        System.arraycopy(data,0,fieldBytes,142,Math.min(14,data.length));
        data = tabReceipientId.getBytes();
        System.arraycopy(data,0,fieldBytes,156,Math.min(30,data.length));

        return sendPacket(outStream,fieldBytes,186);
    }
    /**
     * Uses the same 186-byte layout as ZG, with code ZH and a leader id in the last 30-byte field.
     */
    public boolean sendLeadingCodeZH(final OutputStream outStream,
                                     final String userId,
                                     final String groupId,
                                     final String authorId,
                                     final String talkDateTime,
                                     final String tabLeaderId) {
        byte[] fieldBytes = new byte[190];
        Arrays.fill(fieldBytes, (byte)' ');
        fieldBytes[0] = 'Z';
        fieldBytes[1] = 'H';
        byte[] data = userId.getBytes();
        System.arraycopy(data,0,fieldBytes,2,Math.min(40,data.length));
        data = groupId.getBytes();
        System.arraycopy(data,0,fieldBytes,42,Math.min(60,data.length));
        data = authorId.getBytes();
        System.arraycopy(data,0,fieldBytes,102,Math.min(40,data.length));
        data = talkDateTime.getBytes();
        System.arraycopy(data,0,fieldBytes,142,Math.min(14,data.length));
        data = tabLeaderId.getBytes();
        System.arraycopy(data,0,fieldBytes,156,Math.min(30,data.length));

        return sendPacket(outStream,fieldBytes,186);
    }
    /**
     * Sends a ZJ frame of user id, group key and since date-time, each space-padded and cut at its
     * width.
     */
    public boolean sendLeadingCodeZJ(final OutputStream outStream,
                                     final String userId,
                                     final String tabGroupKey,
                                     final String sinceDateTime) {
        // Here the key is 60 bytes wide (42-101), not 40 as the author id in ZG/ZH; the since
        // date-time is at 102-115, and the payload is 116 bytes.
        byte[] fieldBytes = new byte[120];
        Arrays.fill(fieldBytes, (byte)' ');
        fieldBytes[0] = 'Z';
        fieldBytes[1] = 'J';
        byte[] data = userId.getBytes();
        System.arraycopy(data,0,fieldBytes,2,Math.min(40,data.length));
        data = tabGroupKey.getBytes();
        System.arraycopy(data,0,fieldBytes,42,Math.min(60,data.length));
        data = sinceDateTime.getBytes();
        System.arraycopy(data,0,fieldBytes,102,Math.min(14,data.length));

        return sendPacket(outStream,fieldBytes,116);
    }
}

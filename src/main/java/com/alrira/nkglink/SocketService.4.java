package com.alrira.nkglink;
import android.app.Service;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Service that frames, sends and parses packets of the NKG protocol over clientSocket. It also
 * drives chunked file transfer through loadFileStatus.
 */
public class SocketService extends Service {
    private float loadFileCount;
    private float reConnectCount;
    private String loginId;
    private String loginName;
    private String loginCountryCode;
    private String loginMobile;
    private String fileDownloadId;
    private String queryAppId;
    private HashMap<String, String> linkFilePath;
    /**
     * Values have mixed types: FILE_LENGTH and BYTE_OFFSET are Long and BYTE_COUNT is Integer.
     * checkLoadFileStatus casts them, so putting another type or leaving a key absent throws
     * there.
     */
    private HashMap<String, Object> loadFileStatus;

    private float syncTime;

    private Socket clientSocket = null;
    private OutputStream outStream = null;
    public OnSocketServiceListener onSocketServiceListener;
    private Handler myHandler = new Handler();


    /////////////////////////////////////////////
    /////////////// NKG Protocol ////////////////
    /////////////////////////////////////////////

    private void checkLoadFileStatus() {
        // Re-sends the step recorded in loadFileStatus. An empty FILE_NAME ends the transfer, and
        // a LOAD value other than DOWNLOAD or UPLOAD sends nothing.
        loadFileCount = 0;
        if (((String) loadFileStatus.get("FILE_NAME")).length() == 0)
            resetLoadFileStatus();
        else if (((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
            if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("ILL")) {
                // A FILE_LENGTH of zero sends the plain request without offsets. Any other length
                // re-requests the stored chunk at BYTE_OFFSET for BYTE_COUNT bytes.
                if (((Long) loadFileStatus.get("FILE_LENGTH")) == 0)
                    sendLeadingCodeL((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("KIND"));
                else
                    sendLeadingCodeN((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("KIND"), (Long) loadFileStatus.get("FILE_LENGTH"), (Long) loadFileStatus.get("BYTE_OFFSET"), (Integer) loadFileStatus.get("BYTE_COUNT"));
            } else {
                if (((Long) loadFileStatus.get("FILE_LENGTH")) == 0)
                    sendLeadingCodeZZ1((String) loadFileStatus.get("FILE_NAME"));
                else
                    sendLeadingCodeZZ5((String) loadFileStatus.get("FILE_NAME"), (Long) loadFileStatus.get("FILE_LENGTH"), (Long) loadFileStatus.get("BYTE_OFFSET"), (Integer) loadFileStatus.get("BYTE_COUNT"));
            }
        } else if (((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("UPLOAD")) {
            if ((Long) loadFileStatus.get("FILE_LENGTH") > 0) {
                // 8000 bytes is the same cap sendLeadingCodeN puts on byteCount.
                byte[] fileBuf = new byte[8000];
                String filePath;
                // TYPE FILE reads from the path stored in SOURCE_FILE_NAME. Any other type reads
                // FILE_NAME from the IMAGE_SEND directory.
                if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("FILE"))
                    filePath = (String) loadFileStatus.get("SOURCE_FILE_NAME");
                else
                    filePath = linkFilePath.get("IMAGE_SEND") + "/" + (String) loadFileStatus.get("FILE_NAME");

                int resultSize = Utl.getFileContent(filePath, fileBuf, (Long) loadFileStatus.get("BYTE_OFFSET"), (Integer) loadFileStatus.get("BYTE_COUNT"));
                // A read of zero or fewer bytes ends the upload instead of sending an empty chunk.
                if (resultSize > 0)
                    sendLeadingCodeZZ3((String) loadFileStatus.get("FILE_NAME"), (Long) loadFileStatus.get("FILE_LENGTH"), (Long) loadFileStatus.get("BYTE_OFFSET"), (Integer) loadFileStatus.get("BYTE_COUNT"), fileBuf);
                else
                    resetLoadFileStatus();
            } else
                resetLoadFileStatus();
        }
    }

    /**
     * The image row is inserted first. The source file is deleted only after a 96x96 bitmap was
     * made and stored. On either failure it returns false and the file stays.
     */
    private boolean updatePortrait(String fileFid, String filePath) {
        File file = new File(filePath);
        if (NKGonLineDBUtl.dbInsertImage(this, fileFid, filePath, file.getName(), "PORTRAIT", "") < 0)
            return false;
        Bitmap image = Utl.compressImageToBmp(filePath, 96, 96);
        if (image != null) {
            NKGonLineDBUtl.dbUpdateFriendPhoto(this, fileFid, image);
            image.recycle();
            file.delete();
        } else
            return false;

        return true;
    }

    private boolean sendPacket(byte[] srcBytes, final int size) {
        try {
            if (size >= 1 && clientSocket != null) {
                final byte[] buf = new byte[size + 50];
                int index = 0;
                // The length field counts the payload plus the trailing checksum byte. For an
                // 81-byte payload it is 82, sent as 0x52 then 0x00, and the whole frame is 84
                // bytes: leading 28, two length bytes, payload, checksum.
                short mSize = (short) (size + 1);

                buf[index++] = (byte) 28;
                buf[index++] = (byte) mSize;
                buf[index++] = (byte) (mSize >> 8);

                System.arraycopy(srcBytes, 0, buf, index, size);
                index += size;
                // The checksum covers the two length bytes and the payload but not the leading 28.
                // The receiver checks the same span plus the checksum byte itself.
                buf[index] = Utl.askCheckSumValue(buf, 1, index - 1);
                index += 1;

                final int threadBufLen = index;
                final byte[] threadBuf = buf;

                Runnable sendSocketThread = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (outStream != null) {
                                outStream.write(threadBuf, 0, threadBufLen);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.v("SocketService", "sendPacket() error=" + e.getMessage());
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    closeSocket();

                                    // Leaves reConnectCount 10 below the larger of 600 and
                                    // syncTime. For example, syncTime 300 gives 590 and syncTime
                                    // 900 gives 890.
                                    reConnectCount = (float)Math.max(600, syncTime) - 10;
                                    if (onSocketServiceListener != null) onSocketServiceListener.onSendResult(false);
                                }
                            });
                        }
                    }
                };
                // The write runs on its own thread, so the caller is never blocked by the socket.
                // Two packets sent back to back each get their own thread, so their order on the
                // stream is not fixed by this code.
                new Thread(sendSocketThread).start();
                // This only reports that a socket existed when the write was queued. A failed
                // write shows up later through onSendResult(false) on the handler thread.
                return (clientSocket != null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeSocket();
        }
        return false;
    }

    private void processClientReceiveData(byte[] buf, int size, PackageData packageData) {
        for (int i = 0; i < size; i++) {
            if (packageData.haveLeading) {
                packageData.dataBuf[packageData.nowDataPos++] = buf[i];

                if (packageData.nowDataPos == 2) {
                    // The length is little-endian, matching sendPacket. It counts payload plus
                    // checksum, so the full frame in dataBuf is packetLength + 2 bytes.
                    packageData.packetLength = (packageData.dataBuf[0] & 0xFF) | ((packageData.dataBuf[1] & 0xFF) << 8);
                    // An out-of-range length drops the frame. The parser then ignores bytes until
                    // the next 28.
                    if (packageData.packetLength < 2 || packageData.packetLength >= 16384) {
                        packageData.packetLength = -1;
                        packageData.haveLeading = false;
                    }
                }

                // Caps nowDataPos, which indexes dataBuf, so a stream with no valid frame cannot
                // run past 16384 bytes.
                if (packageData.nowDataPos >= 16384) {
                    packageData.packetLength = 0;
                    packageData.haveLeading = false;
                }

                if (packageData.packetLength > 0) {
                    // The rest of this chunk is stored and the loop stops. The next call goes on
                    // appending, because haveLeading stays true.
                    if (packageData.nowDataPos + (size - i - 1) < packageData.packetLength + 2) //パケットが断片化された
                    {
                        System.arraycopy(buf, i + 1, packageData.dataBuf, packageData.nowDataPos, size - i - 1);
                        packageData.nowDataPos += (size - i - 1);
                        break;
                    } else //条件を満たすパケットを受信した
                    {
                        System.arraycopy(buf, i + 1, packageData.dataBuf, packageData.nowDataPos, packageData.packetLength + 2 - packageData.nowDataPos);
                        // After this, i points at the last byte of the frame, so the loop's i++
                        // moves to the first byte after it. Any further frames in the same chunk
                        // are parsed in this call.
                        i += (packageData.packetLength + 2 - packageData.nowDataPos);
                        packageData.nowDataPos = packageData.packetLength + 2;

                        if (checkSum(packageData.dataBuf, 0, packageData.nowDataPos)) {
                            // Drops the two length bytes and the checksum. A packetLength of 82
                            // leaves an 81-byte payload, which is moved to the start of dataBuf
                            // and zero-terminated.
                            packageData.packetLength = packageData.nowDataPos - 3;

                            System.arraycopy(packageData.dataBuf, 2, packageData.dataBuf, 0, packageData.packetLength);
                            packageData.dataBuf[packageData.packetLength] = 0;
                            analyzeClientPacket(packageData);
                        }
                        // Cleared whether or not the checksum matched. A bad frame is discarded,
                        // not resynchronised from inside it.
                        packageData.haveLeading = false;
                    }
                }

            } else if (buf[i] == 28) {
                packageData.nowDataPos = 0;
                packageData.packetLength = -1;
                packageData.haveLeading = true;
            }
        }
    }

    private boolean loginSocketServer() {
        // Login needs a non-empty loginId and loginName; otherwise nothing is sent.
        if (loginId.length() == 0 || loginName.length() == 0)
            return false;

        byte[] buf = new byte[700];
        // Every field is fixed-width. The buffer is pre-filled with spaces, so short values are
        // space-padded and long ones cut at the field width. getBytes uses the default charset, so
        // a multi-byte character can be cut in half.
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        // Field offsets: code 0, version 1-10, country 11-13, mobile 14-27, name 28-57, flag 58,
        // OS release 59-68, download id 69-108, app name 109-158, token 159-413, blank 414-463,
        // loginId 464-503. That is 504 bytes in a 700-byte buffer.
        buf[dataSize++] = (byte) 'x';

        byte[] srcBytes = Utl.getAppVersionName(this).getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
        dataSize += 10;

        srcBytes = loginCountryCode.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(3, srcBytes.length));
        dataSize += 3;

        srcBytes = loginMobile.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(14, srcBytes.length));
        dataSize += 14;

        srcBytes = loginName.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(30, srcBytes.length));
        dataSize += 30;

        srcBytes = "F".getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(1, srcBytes.length));
        dataSize += 1;

        srcBytes = Build.VERSION.RELEASE.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
        dataSize += 10;

        srcBytes = fileDownloadId.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;

        srcBytes = getResources().getString(R.string.app_name).getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(50, srcBytes.length));
        dataSize += 50;

        srcBytes = PreferenceForLink.getDeviceToken(this).getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(255, srcBytes.length));
        dataSize += 255;

        // Copies nothing, so this 50-byte field stays all spaces.
        srcBytes = "".getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(50, srcBytes.length));
        dataSize += 50;

        srcBytes = loginId.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCode5(String groupID, String userID, String tel, String history) {
        byte[] buf = new byte[130];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) '5';

        byte[] srcBytes = groupID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;

        srcBytes = userID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;

        srcBytes = tel.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(14, srcBytes.length));
        dataSize += 14;

        srcBytes = history.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(30, srcBytes.length));
        dataSize += 30;

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCode6(String sFID, String sCID) {
        // 1 + 40 + 40 = 81 bytes fills this buffer exactly, so any wider field needs a larger
        // buffer.
        byte[] buf = new byte[81];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;
        buf[dataSize++] = (byte) '6';

        byte[] srcBytes = sFID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sCID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCode7(String sCID, String sUserSend, String sGroupName, String sUserRec, String sText) {
        // Payload is 1+40+60+40+40+1 = 182 bytes. The last field keeps only one byte of its
        // string.
        byte[] buf = new byte[190];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) '7';

        byte[] srcBytes = sCID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sUserSend.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(60, srcBytes.length));
        dataSize += 60;
        srcBytes = sGroupName.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sUserRec.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sText.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(1, srcBytes.length));
        dataSize += 1;

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCode8(String sCID, String sUserSend, String sGroupName, String sTelSend, String sTelRec) {
        byte[] buf = new byte[190];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) '8';

        byte[] srcBytes = sCID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sUserSend.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(60, srcBytes.length));
        dataSize += 60;
        srcBytes = sGroupName.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sTelSend.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sTelRec.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(1, srcBytes.length));
        dataSize += 1;

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCode9(String cmmID, String sCID, String sUserSend, String sDate, String sTime, String sFileName, String sDocFile, String sPhotoThumbnail) {
        byte[] buf = new byte[4300];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) '9';

        byte[] srcBytes = cmmID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sCID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(60, srcBytes.length));
        dataSize += 60;
        srcBytes = sUserSend.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sDate.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(30, srcBytes.length));
        dataSize += 30;
        srcBytes = sTime.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(8, srcBytes.length));
        dataSize += 8;
        srcBytes = sFileName.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(6, srcBytes.length));
        dataSize += 6;
        srcBytes = sDocFile.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(1, srcBytes.length));
        dataSize += 1;
        srcBytes = sPhotoThumbnail.getBytes();
        // Only this last field is variable-length, up to 4000 bytes. The largest packet is
        // 1+40+60+40+30+8+6+1+4000 = 4186 bytes, which fits in 4300.
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(4000, srcBytes.length));
        dataSize += Math.min(4000, srcBytes.length);

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCodeA(String cmmID, String sCID, String sUserSend, String sDate, String sTime) {
        byte[] buf = new byte[160];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) 'A';

        byte[] srcBytes = cmmID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sCID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(60, srcBytes.length));
        dataSize += 60;
        srcBytes = sUserSend.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sDate.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(8, srcBytes.length));
        dataSize += 8;
        srcBytes = sTime.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(6, srcBytes.length));
        dataSize += 6;

        return sendPacket(buf, dataSize);
    }

    public boolean sendLeadingCodeC(String cmmID, String sCID, String sMMsgID, String sGroupID) {
        // Returns early with no socket. sendPacket would also return false in that case.
        if (clientSocket == null)
            return false;

        byte[] buf = new byte[160];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) 'C';

        byte[] srcBytes = cmmID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sCID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sMMsgID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(14, srcBytes.length));
        dataSize += 14;
        srcBytes = "".getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(30, srcBytes.length));
        dataSize += 30;
        srcBytes = sGroupID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(30, srcBytes.length));
        dataSize += 30;

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCodeE(String sListID, String sGroupID) {
        byte[] buf = new byte[81];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) 'E';

        byte[] srcBytes = sListID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sGroupID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCodeG(String sListID, String sMMsgID, String sGroupID, String cmmID, String sCID, String sUserSend, String userRec, String sDate, String sTime) {
        // Payload is 1+40+40+30+8+6+1+50+10+10 = 196 bytes of the 200.
        byte[] buf = new byte[200];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) 'G';

        byte[] srcBytes = sListID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sMMsgID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sGroupID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(30, srcBytes.length));
        dataSize += 30;
        srcBytes = cmmID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(8, srcBytes.length));
        dataSize += 8;
        srcBytes = sCID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(6, srcBytes.length));
        dataSize += 6;
        srcBytes = sUserSend.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(1, srcBytes.length));
        dataSize += 1;
        srcBytes = userRec.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(50, srcBytes.length));
        dataSize += 50;
        srcBytes = sDate.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
        dataSize += 10;
        srcBytes = sTime.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
        dataSize += 10;

        return sendPacket(buf, dataSize);
    }

    public boolean sendLeadingCodeJ() {
        // Needs a logged-in id, although the field sent is fileDownloadId.
        if (loginId.length() == 0)
            return false;

        byte[] buf = new byte[45];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) 'J';
        byte[] srcBytes = fileDownloadId.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;

        return sendPacket(buf, dataSize);
    }

    public boolean sendLeadingCodeL(String sSaveFileName, String sKind) {
        byte[] buf = new byte[105];

        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) 'L';

        try {
            byte[] srcBytes = fileDownloadId.getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
            dataSize += 40;

            srcBytes = sSaveFileName.getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(50, srcBytes.length));
            dataSize += 50;
            srcBytes = sKind.getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
            dataSize += 10;

            // Resets the counter checked for this request's reply.
            loadFileCount = 0;
            return sendPacket(buf, dataSize);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public boolean sendLeadingCodeN(String sSaveFileName, String sKind, long fileSize, long seekOffset, int byteCount) {
        byte[] buf = new byte[130];
        Arrays.fill(buf, (byte) 0x20);

        // byteCount is held to the 8000-byte upload buffer, and the chunk may not run past
        // fileSize. For example, offset 16000 and count 8000 needs a fileSize of at least 24000.
        if (byteCount > 8000 || byteCount + seekOffset > fileSize)
            return false;

        int dataSize = 0;
        buf[dataSize++] = (byte) 'N';

        try {
            byte[] srcBytes = fileDownloadId.getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
            dataSize += 40;

            srcBytes = sSaveFileName.getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(50, srcBytes.length));
            dataSize += 50;
            srcBytes = sKind.getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
            dataSize += 10;

            // Numbers are sent as left-aligned decimal text, padded with spaces. A value longer
            // than its field keeps only its leading digits.
            srcBytes = Long.toString(fileSize).getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
            dataSize += 10;

            srcBytes = Long.toString(seekOffset).getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
            dataSize += 10;

            srcBytes = Integer.toString(byteCount).getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(4, srcBytes.length));
            dataSize += 4;

            // Stored before sending, so checkLoadFileStatus can re-request the same chunk if no
            // answer comes.
            loadFileStatus.put("FILE_LENGTH", fileSize);
            loadFileStatus.put("BYTE_OFFSET", seekOffset);
            loadFileStatus.put("BYTE_COUNT", byteCount);

            loadFileCount = 0;
            return sendPacket(buf, dataSize);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendLeadingCodeQ(String sListID, String sMMsgID) {
        byte[] buf = new byte[85];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) 'Q';

        byte[] srcBytes = sListID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = sMMsgID.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;

        return sendPacket(buf, dataSize);
    }

    public boolean sendLeadingCodeT(Boolean postDelay) {
        // The packet is just the one-byte code 'T'.
        byte[] buf = new byte[5];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) 'T';

        // With postDelay, only a delayed send 500 ms later on myHandler is scheduled. The true
        // returned says nothing about that send.
        if (postDelay) {
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendLeadingCodeT(false);
                }
            }, 500);
            return true;
        } else
            return sendPacket(buf, dataSize);
    }

    public boolean sendLeadingCodeV(int n, int fileSize) {
        byte[] buf = new byte[55];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;
        byte[] srcBytes;

        try {
            buf[dataSize++] = (byte) 'V';

            srcBytes = queryAppId.getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
            dataSize += 40;

            // n and fileSize each get four digits, so values over 9999 are cut.
            srcBytes = Integer.toString(n).getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(4, srcBytes.length));
            dataSize += 4;

            srcBytes = Integer.toString(fileSize).getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(4, srcBytes.length));
            dataSize += 4;
            return sendPacket(buf, dataSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

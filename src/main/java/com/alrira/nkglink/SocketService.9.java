package com.alrira.nkglink;

import android.app.Service;
import android.os.Bundle;
import android.util.Log;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Service that runs file transfers one at a time. loadFileStatus holds the state of the current
 * transfer under string keys: text values, Long for FILE_LENGTH and BYTE_OFFSET, and Integer for
 * BYTE_COUNT, RECEIVE_COUNT and READ_COUNT.
 */
public class SocketService extends Service {
    private String loginId;
    private HashMap<String, Object> loadFileStatus;
    private HashMap<String, String> linkFilePath;
    private float loadFileCount;

    /**
     * Handles ZZ4 during an upload. It sends the next block with ZZ3 or, once the whole file has
     * gone, announces the send and clears the state. Any exception clears the state as well.
     */
    private void processLeadingCodeZZ4(PackageData pdata) {

        try {
            // Packets shorter than the 128-byte header are dropped and the current transfer state
            // is left untouched.
            if (pdata.packetLength < 128) {
                return;
            }

            // Fixed header: name at bytes 3..102, length at 103..112, offset at 113..122, count at
            // 123..127, all text padded to width. trim drops the padding; a field that does not
            // parse throws and the catch resets the transfer.
            String fileName = new String(pdata.dataBuf, 3, 100, "UTF-8").trim();
            long fileLength = Long.parseLong(new String(pdata.dataBuf, 103, 10, "UTF-8").trim());
            long byteOffset = Long.parseLong(new String(pdata.dataBuf, 113, 10, "UTF-8").trim());
            int byteCount = Integer.parseInt(new String(pdata.dataBuf, 123, 5, "UTF-8").trim());
            Log.v("SocketService", fileName + " byteOffset=" + byteOffset);
            Log.v("SocketService", fileName + " byteCount=" + byteCount);

            // Only an upload in progress for this same file, compared ignoring case, is continued.
            // Anything else is logged and ignored without touching the state.
            if (!((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("UPLOAD") ||
                    ((String) loadFileStatus.get("FILE_NAME")).length() == 0 ||
                    !((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
                Log.v("SocketService", "protect :" + loadFileStatus.get("FILE_NAME"));
                Log.v("SocketService", "LOAD :" + loadFileStatus.get("LOAD"));
                Log.v("SocketService", "filename :" + fileName);
                return;
            }

            // Zeroed only after the header has matched the upload; in the download handler it is
            // zeroed before any matching.
            loadFileCount = 0;
            // The header names the block the peer has just taken, so the next block starts right
            // after it. Example: fileLength 20000, offset 8000, count 8000 gives 16000, then
            // min(8000, 4000) = 4000 bytes are read and progress is 16000 / 20000 * 100 = 80.
            byteOffset += byteCount;
            byte[] fileContent;
            int readByteCount;
            String loadFileName;
            // When the offset has reached fileLength, including an empty file where 0 + 0 = 0, no
            // further block is sent and the upload is finished.
            if (byteOffset < fileLength) {
                fileContent = new byte[8000];
                readByteCount = (int) Math.min(8000, fileLength - byteOffset);
                // SMALL transfers never broadcast progress. fileLength > 0 keeps the percentage
                // free of a zero divisor.
                if (!((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL") && fileLength > 0) {
                    broadcastRefreshFileSend((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("DATE"), (String) loadFileStatus.get("TIME"), (int) ((float) byteOffset / fileLength * 100));
                }

                if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("PHOTO") ||
                        ((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("PORTRAIT")) {
                    if (!isInsideFolder(linkFilePath.get("IMAGE_SEND"), fileName)) {
                        resetLoadFileStatus();
                        return;
                    }
                    loadFileName = linkFilePath.get("IMAGE_SEND") + "/" + fileName;
                } else if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("SOUND")) {
                    if (!isInsideFolder(linkFilePath.get("SOUND_SEND"), fileName)) {
                        resetLoadFileStatus();
                        return;
                    }
                    loadFileName = linkFilePath.get("SOUND_SEND") + "/" + fileName;
                } else if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("FILE")) {
                    // FILE uploads read from the stored SOURCE_FILE_NAME, not from a path built
                    // from the packet's name.
                    loadFileName = (String) loadFileStatus.get("SOURCE_FILE_NAME");
                } else {
                    resetLoadFileStatus();
                    return;
                }
                // A result of zero or less abandons the upload rather than sending an empty block.
                if (Utl.getFileContent(loadFileName, fileContent, byteOffset, readByteCount) <= 0) {
                    resetLoadFileStatus();
                    return;
                }

                Log.v("SocketService", "z3  byteCount=" + readByteCount);
                sendLeadingCodeZZ3(fileName, fileLength, byteOffset, readByteCount, fileContent);
            } else {
                if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("PHOTO") ||
                        ((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("SOUND")) {

                    // A SMALL photo or sound ends with no notice to the peer: only the local copy
                    // under IMAGE_SEND is removed.
                    if (((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL")) {
                        loadFileName = linkFilePath.get("IMAGE_SEND") + "/" + (String) loadFileStatus.get("FILE_NAME");
                        new File(loadFileName).delete();
                    } else {
                        if (((String) loadFileStatus.get("GROUP_ID")).length() == 0) {
                            sendLeadingCodeZC(
                                (String) loadFileStatus.get("TARGET_ID"),
                                (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                                (String) loadFileStatus.get("NOTIFY"),
                                (String) loadFileStatus.get("TYPE"),
                                (String) loadFileStatus.get("KIND"),
                                "",
                                (String) loadFileStatus.get("FILE_NAME")
                            );
                            NKGonLineDBUtl.dbUpdateTalkSend(this,
                                (String) loadFileStatus.get("TARGET_ID"),
                                (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                                true
                            );
                        } else {
                            // Only GROUP_TYPE "1" sends an explicit addressee list, and that send
                            // is skipped when the list is empty. In every case the talk is still
                            // marked as sent.
                            if (!((String) loadFileStatus.get("GROUP_TYPE")).equals("1")) {
                                sendLeadingCodeZE(
                                    "",
                                    (String) loadFileStatus.get("GROUP_ID"),
                                    (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                                    (String) loadFileStatus.get("NOTIFY"),
                                    (String) loadFileStatus.get("TYPE"),
                                    (String) loadFileStatus.get("KIND"),
                                    (String) loadFileStatus.get("GROUP_TYPE"),
                                    "",
                                    (String) loadFileStatus.get("FILE_NAME")
                                );
                            } else {
                                String addressee = Utl.getGroupMember(this, (String) loadFileStatus.get("GROUP_ID"), false);
                                if (addressee.length() > 0) {
                                    sendLeadingCodeZE(
                                        addressee,
                                        (String) loadFileStatus.get("GROUP_ID"),
                                        (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                                        (String) loadFileStatus.get("NOTIFY"),
                                        (String) loadFileStatus.get("TYPE"),
                                        (String) loadFileStatus.get("KIND"),
                                        (String) loadFileStatus.get("GROUP_TYPE"),
                                        "",
                                        (String) loadFileStatus.get("FILE_NAME")
                                    );
                                }
                            }
                            NKGonLineDBUtl.dbUpdateTalkSend(this,
                                (String) loadFileStatus.get("GROUP_ID"),
                                (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                                true
                            );
                        }
                        broadcastRefreshFileSend((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("DATE"), (String) loadFileStatus.get("TIME"), 100);
                    }
                } else if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("FILE")) {
                    // 將檔名及檔案大小記錄在回覆訊息裡
                    loadFileName = (String) loadFileStatus.get("FILE_NAME") + ";" + (new File((String) loadFileStatus.get("SOURCE_FILE_NAME"))).getName() + ";" + Long.toString(fileLength);
                    // The reply text has the form FILE_NAME;sourceName;length, e.g.
                    // "a1.dat;report.pdf;20000".
                    if ((((String) loadFileStatus.get("GROUP_ID")).length()) == 0) {
                        sendLeadingCodeZC(
                            (String) loadFileStatus.get("TARGET_ID"),
                            (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                            (String) loadFileStatus.get("NOTIFY"),
                            (String) loadFileStatus.get("TYPE"),
                            (String) loadFileStatus.get("KIND"),
                            "",
                            loadFileName
                        );
                        NKGonLineDBUtl.dbUpdateTalkSend(this,
                            (String) loadFileStatus.get("TARGET_ID"),
                            (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                            true
                        );
                    } else {
                        if (!((String) loadFileStatus.get("GROUP_TYPE")).equals("1")) {
                            sendLeadingCodeZE(
                                "",
                                (String) loadFileStatus.get("GROUP_ID"),
                                (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                                (String) loadFileStatus.get("NOTIFY"),
                                (String) loadFileStatus.get("TYPE"),
                                (String) loadFileStatus.get("KIND"),
                                (String) loadFileStatus.get("GROUP_TYPE"),
                                "",
                                loadFileName
                            );
                        } else {
                            String addressee = Utl.getGroupMember(this, (String) loadFileStatus.get("GROUP_ID"), false);
                            if (addressee.length() > 0) {
                                sendLeadingCodeZE(
                                    addressee,
                                    (String) loadFileStatus.get("GROUP_ID"),
                                    (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                                    (String) loadFileStatus.get("NOTIFY"),
                                    (String) loadFileStatus.get("TYPE"),
                                    (String) loadFileStatus.get("KIND"),
                                    (String) loadFileStatus.get("GROUP_TYPE"),
                                    "",
                                    loadFileName
                                );
                            }
                        }
                        NKGonLineDBUtl.dbUpdateTalkSend(this,
                            (String) loadFileStatus.get("GROUP_ID"),
                            (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                            true
                        );
                    }
                    broadcastRefreshFileSend((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("DATE"), (String) loadFileStatus.get("TIME"), 100);
                } else if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("PORTRAIT")) {
                    // A portrait for a group also carries GROUP_ID and broadcasts
                    // PORTRAIT_UPLOAD_OK. Either way the sent copy under IMAGE_SEND is deleted
                    // afterwards.
                    if (((String) loadFileStatus.get("GROUP_ID")).length() == 0) {
                        sendLeadingCodeZZ7(
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"));
                    } else {
                        sendLeadingCodeZZ7(
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"),
                                (String) loadFileStatus.get("GROUP_ID"));
                        Bundle bundle = new Bundle();
                        bundle.putString("ID", (String) loadFileStatus.get("GROUP_ID"));
                        broadcastRefresh("PORTRAIT_UPLOAD_OK", bundle);
                    }
                    loadFileName = linkFilePath.get("IMAGE_SEND") + "/" + (String) loadFileStatus.get("FILE_NAME");
                    new File(loadFileName).delete();
                }

                // The state is cleared only here, once the upload is finished. While blocks remain
                // it is kept for the next ZZ4.
                resetLoadFileStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("SocketService", "ZZ4 error:" + e.getMessage());
            resetLoadFileStatus();
        }
    }

    /**
     * Handles ZZ6 during a download: a 128-byte header followed by up to 8000 bytes of the block.
     * It writes the block, asks for the next one with ZZ5, and after the last block checks the
     * file, stores it and reports it.
     */
    private void processLeadingCodeZZ6(PackageData pdata) {
        String loadFileName;

        try {
            if (pdata.packetLength < 128) {
                return;
            }

            String fileName = new String(pdata.dataBuf, 3, 100, "UTF-8").trim();
            long fileLength = Long.parseLong(new String(pdata.dataBuf, 103, 10, "UTF-8").trim());
            long byteOffset = Long.parseLong(new String(pdata.dataBuf, 113, 10, "UTF-8").trim());
            int byteCount = Integer.parseInt(new String(pdata.dataBuf, 123, 5, "UTF-8").trim());

            loadFileCount = 0;
            // The header must match the block last requested, as held in LOAD, BYTE_OFFSET,
            // BYTE_COUNT and FILE_NAME of loadFileStatus; any mismatch re-requests that same block
            // with ZZ5 and keeps the state. A missing or wrongly typed entry throws, and the catch
            // resets the transfer.
            if (!((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD") ||
                    ((Long) loadFileStatus.get("BYTE_OFFSET") != byteOffset) ||
                    ((Integer) loadFileStatus.get("BYTE_COUNT") != byteCount) ||
                    ((String) loadFileStatus.get("FILE_NAME")).length() == 0 ||
                    !((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
                // Unexpected block: request the expected one again
                sendLeadingCodeZZ5((String) loadFileStatus.get("FILE_NAME"),
                        (Long) loadFileStatus.get("FILE_LENGTH"),
                        (Long) loadFileStatus.get("BYTE_OFFSET"),
                        (Integer) loadFileStatus.get("BYTE_COUNT"));
                return;
            }

            // A length that differs from the one agreed for this download cannot be resumed, so
            // the transfer is dropped.
            if ((Long) loadFileStatus.get("FILE_LENGTH") != fileLength) {
                resetLoadFileStatus();
                return;
            }

            // An empty file is never written; it is reported with flag 1 and the state cleared.
            if (fileLength <= 0) {
                if (!((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL")) {
                    broadcastRefreshFileReceive(fileName, fileLength, fileLength, 1, (String) loadFileStatus.get("TYPE"));
                }
                resetLoadFileStatus();
                return;
            }

            // byteCount must equal exactly the payload after the 128-byte header and be at most
            // the 8000-byte block size; otherwise the copy at the arraycopy below would read past
            // the packet, so the download is abandoned.
            if ((byteCount != pdata.packetLength - 128) || (byteCount > 8000)) {
                resetLoadFileStatus();
                return;
            }

            byteOffset += byteCount;
            // A block running past the end of the file is rejected rather than written.
            if (byteOffset > fileLength) {
                resetLoadFileStatus();
                return;
            }

            if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("PHOTO")) {
                if (!isInsideFolder(linkFilePath.get("IMAGE"), fileName)) {
                    resetLoadFileStatus();
                    return;
                }
                loadFileName = linkFilePath.get("IMAGE") + "/" + fileName;
            } else if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("SOUND")) {
                if (!isInsideFolder(linkFilePath.get("SOUND"), fileName)) {
                    resetLoadFileStatus();
                    return;
                }
                loadFileName = linkFilePath.get("SOUND") + "/" + fileName;
            } else if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("FILE")) {
                loadFileName = (String) loadFileStatus.get("SOURCE_FILE_NAME");
            } else if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("PORTRAIT")) {
                if (!isInsideFolder(linkFilePath.get("IMAGE"), fileName)) {
                    resetLoadFileStatus();
                    return;
                }
                loadFileName = linkFilePath.get("IMAGE") + "/" + fileName;
            } else {
                resetLoadFileStatus();
                return;
            }

            // Blocks are written to a "_download" side file and moved to the real name only after
            // the size check below, so a partial download never sits under the final name. The
            // write offset is the start of this block, e.g. fileLength 20000 with a block at 16000
            // of 4000 bytes: byteOffset becomes 20000 and the write lands at 16000.
            String downloadFileName = loadFileName + "_download";
            byte[] fileContent = new byte[byteCount];
            System.arraycopy(pdata.dataBuf, 128, fileContent, 0, byteCount);
            Utl.downloadToFile(downloadFileName, fileLength, byteOffset - byteCount, byteCount, fileContent);
            // Computed before the end test; on the last block it is min(8000, 0) = 0 and goes
            // unused.
            byteCount = (int) Math.min(8000, fileLength - byteOffset);
            if (byteOffset < fileLength) {
                if (!((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL")) {
                    broadcastRefreshFileReceive(fileName, fileLength, byteOffset, 0, (String) loadFileStatus.get("TYPE"));
                }
                // The next ZZ6 is checked against BYTE_OFFSET and BYTE_COUNT in loadFileStatus, so
                // those entries must end up holding the offset and count requested here.
                sendLeadingCodeZZ5(fileName, fileLength, byteOffset, byteCount);
                return;
            }

            // Blocks arrive one at a time in order, so the side file must now be exactly
            // fileLength bytes; any other size deletes it and reports with flag 1, as for an empty
            // file.
            File file = new File(downloadFileName);
            if (file.length() != fileLength) {
                file.delete();
                if (!((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL")) {
                    broadcastRefreshFileReceive(fileName, fileLength, fileLength, 1, (String) loadFileStatus.get("TYPE"));
                }

                resetLoadFileStatus();
                return;
            }

            file.renameTo(new File(loadFileName));

            if (((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL")) {
                String bigImageFileName = Utl.getBigImageFileName(fileName);
                NKGonLineDBUtl.dbInsertImage(
                        this,
                        (String) loadFileStatus.get("TARGET_ID"),
                        loadFileName,
                        bigImageFileName,
                        "PHOTO",
                        ""
                );
                (new File(loadFileName)).delete();

                // parseBoolean returns false for null and for any text other than "true", ignoring
                // case.
                boolean isSelf = Boolean.parseBoolean((String) (loadFileStatus.get("IS_SELF")));
                if (((String) loadFileStatus.get("GROUP_ID")).length() == 0) {
                    // When the sender is the logged-in account, the message is stored as its own
                    // with receive and read counts and the talk is marked sent. Otherwise a ZG is
                    // sent and the message is stored as incoming from TARGET_ID with the talk flag
                    // false.
                    if (loginId.equalsIgnoreCase((String) loadFileStatus.get("SOURCE_ID"))) {
                        receiveMessageOnlyDB((String) loadFileStatus.get("TARGET_ID"),
                                "",
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"),
                                bigImageFileName,
                                0,
                                false,
                                loginId,
                                "PHOTO",
                                (String) loadFileStatus.get("SERVER_DATE_TIME"),
                                isSelf,
                                (Integer) loadFileStatus.get("RECEIVE_COUNT"),
                                (Integer) loadFileStatus.get("READ_COUNT")
                        );
                        NKGonLineDBUtl.dbUpdateTalkSend(
                                this,
                                (String) loadFileStatus.get("TARGET_ID"),
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"),
                                true
                        );
                        receiveMessageOnlyNotify((String) loadFileStatus.get("TARGET_ID"),
                                "",
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"),
                                bigImageFileName,
                                0,
                                false,
                                loginId,
                                "PHOTO",
                                (String) loadFileStatus.get("SERVER_DATE_TIME"),
                                isSelf
                        );
                        broadcastRefresh("REFRESH_FRIEND");
                    } else {
                        sendLeadingCodeZG("", (String) loadFileStatus.get("TARGET_ID"),
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"));
                        receiveMessageOnlyDB((String) loadFileStatus.get("TARGET_ID"),
                                (String) loadFileStatus.get("TARGET_NAME"),
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"),
                                bigImageFileName,
                                0,
                                false,
                                (String) loadFileStatus.get("TARGET_ID"),
                                (String) loadFileStatus.get("TYPE"),
                                (String) loadFileStatus.get("SERVER_DATE_TIME"),
                                false
                        );
                        NKGonLineDBUtl.dbUpdateTalkSend(this,
                                (String) loadFileStatus.get("TARGET_ID"),
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"),
                                false
                        );

                        if (((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
                            if (((String) loadFileStatus.get("NOTIFY")).equalsIgnoreCase("Y")) {
                                receiveMessageOnlyNotify(
                                        (String) loadFileStatus.get("TARGET_ID"),
                                        (String) loadFileStatus.get("TARGET_NAME"),
                                        (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                                        bigImageFileName,
                                        0,
                                        true,
                                        (String) loadFileStatus.get("TARGET_ID"),
                                        (String) loadFileStatus.get("TYPE"),
                                        (String) loadFileStatus.get("SERVER_DATE_TIME"),
                                        false
                                );
                            } else {
                                receiveMessageOnlyNotify(
                                        (String) loadFileStatus.get("TARGET_ID"),
                                        (String) loadFileStatus.get("TARGET_NAME"),
                                        (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                                        bigImageFileName,
                                        0,
                                        false,
                                        (String) loadFileStatus.get("TARGET_ID"),
                                        (String) loadFileStatus.get("TYPE"),
                                        (String) loadFileStatus.get("SERVER_DATE_TIME"),
                                        false
                                );
                            }
                        }
                    }
                } else {
                    if (loginId.equalsIgnoreCase((String) loadFileStatus.get("SOURCE_ID"))) {
                        receiveMessageOnlyDB((String) loadFileStatus.get("GROUP_ID"),
                                "",
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"),
                                bigImageFileName,
                                0,
                                false,
                                loginId,
                                "PHOTO",
                                (String) loadFileStatus.get("SERVER_DATE_TIME"),
                                isSelf,
                                (Integer) loadFileStatus.get("RECEIVE_COUNT"),
                                (Integer) loadFileStatus.get("READ_COUNT")
                        );
                        NKGonLineDBUtl.dbUpdateTalkSend(
                                this,
                                (String) loadFileStatus.get("GROUP_ID"),
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"),
                                true
                        );
                        receiveMessageOnlyNotify((String) loadFileStatus.get("GROUP_ID"),
                                "",
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"),
                                bigImageFileName,
                                0,
                                false,
                                loginId,
                                "PHOTO",
                                (String) loadFileStatus.get("SERVER_DATE_TIME"),
                                isSelf
                        );
                        broadcastRefresh("REFRESH_FRIEND");
                    } else {
                        sendLeadingCodeZG(
                                (String) loadFileStatus.get("GROUP_ID"),
                                (String) loadFileStatus.get("TARGET_ID"),
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"));
                        // The group path passes 1 in the fifth argument where the direct path
                        // passes 0.
                        receiveMessageOnlyDB((String) loadFileStatus.get("GROUP_ID"),
                                (String) loadFileStatus.get("TARGET_NAME"),
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"),
                                bigImageFileName,
                                1,
                                false,
                                (String) loadFileStatus.get("TARGET_ID"),
                                (String) loadFileStatus.get("TYPE"),
                                (String) loadFileStatus.get("SERVER_DATE_TIME"),
                                false
                        );
                        NKGonLineDBUtl.dbUpdateTalkSend(
                                this,
                                (String) loadFileStatus.get("GROUP_ID"),
                                (String) loadFileStatus.get("DATE") + (String)
                                        loadFileStatus.get("TIME"),
                                false
                        );

                        if (((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
                            if (((String) loadFileStatus.get("NOTIFY")).equalsIgnoreCase("Y")) {
                                receiveMessageOnlyNotify(
                                        (String) loadFileStatus.get("GROUP_ID"),
                                        (String) loadFileStatus.get("TARGET_NAME"),
                                        (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                                        bigImageFileName,
                                        1,
                                        true,
                                        (String) loadFileStatus.get("TARGET_ID"),
                                        (String) loadFileStatus.get("TYPE"),
                                        (String) loadFileStatus.get("SERVER_DATE_TIME"),
                                        false
                                );
                            } else {
                                receiveMessageOnlyNotify(
                                        (String) loadFileStatus.get("GROUP_ID"),
                                        (String) loadFileStatus.get("TARGET_NAME"),
                                        (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
                                        bigImageFileName,
                                        1,
                                        false,
                                        (String) loadFileStatus.get("TARGET_ID"),
                                        (String) loadFileStatus.get("TYPE"),
                                        (String) loadFileStatus.get("SERVER_DATE_TIME"),
                                        false
                                );
                            }
                        }
                    }
                }
            } else if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("PORTRAIT")) {
                // The account's own portrait time goes to preferences; a friend's goes to the
                // database. The friend list is refreshed only when updatePortrait returns true.
                if (((String) loadFileStatus.get("TARGET_ID")).equalsIgnoreCase(this.loginId)) {
                    PreferenceForLink.savePortraitDateTime(
                            this,
                            (String) loadFileStatus.get("DATE") + (String)
                                    loadFileStatus.get("TIME")
                    );
                } else {
                    NKGonLineDBUtl.dbUpdateFriendPortraitUpd(
                            this,
                            (String) loadFileStatus.get("TARGET_ID"),
                            (String) loadFileStatus.get("DATE") + (String)
                                    loadFileStatus.get("TIME")
                    );
                }

                if (updatePortrait((String) loadFileStatus.get("TARGET_ID"), loadFileName)) {
                    broadcastRefresh("REFRESH_FRIEND");
                }
            } else {
                // Non-SMALL photos, sounds and files get a final report with byteOffset equal to
                // fileLength and flag 0.
                broadcastRefreshFileReceive(fileName, fileLength, byteOffset, 0, (String) loadFileStatus.get("TYPE"));
                Utl.scanFile(this, loadFileName);
            }

            resetLoadFileStatus();
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("SocketService", "Z6 error:" + e.getMessage());
            resetLoadFileStatus();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
     * appended so a sibling such as "/a/img2" does not pass for "/a/img", and an empty name, which
     * resolves to the folder itself, is rejected. Callers treat false as an end to the transfer.
     */
    private static boolean isInsideFolder(String folder, String name) throws IOException {
        File base = new File(String.valueOf(folder)).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }
}

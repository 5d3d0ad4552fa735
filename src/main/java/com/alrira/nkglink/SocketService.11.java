package com.alrira.nkglink;

import android.app.Service;
import android.os.Binder;
import android.os.Bundle;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Each handler decodes fixed-width UTF-8 fields at byte offsets from 2 upward and trims their
 * padding. Any exception is printed and the rest of that packet is skipped.
 */
public class SocketService extends Service {
	private LinkedList<HashMap<String, Object>> loadFileQueue;
	private HashMap<String, Object> loadFileStatus;
	private String loginId;
	private String loginMobile;
	private String loginCountryCode;
	private String activityTargetId;
	private String fileDownloadId;
	private float syncTime;
	private int activityCount;
	private boolean activityOnline;
	private boolean isTerminal;
	private String lastTalkDateTime;
	private boolean isRenew;
	private boolean isClearTalkData;
	private boolean haveGcmMessage;

    private void processLeadingCodeZH(PackageData pData) {
        // 203 is the end of the last field: talkDateTime at 189 plus 14 bytes.
        if (pData.packetLength < 203) {
            return;
        }

        String readId;
        String friendId;
        String groupId;
        int readCount;
        String readTotal;
        String readServer;
        String talkDateTime;
        try {
            readId = new String(pData.dataBuf, 2, 40, "UTF-8").trim();
            friendId = new String(pData.dataBuf, 42, 60, "UTF-8").trim();
            groupId = new String(pData.dataBuf, 102, 40, "UTF-8").trim();
            readTotal = new String(pData.dataBuf, 142, 8, "UTF-8").trim();
            readServer = new String(pData.dataBuf, 150, 6, "UTF-8").trim();
            @SuppressWarnings("unused")
            String tmp = new String(pData.dataBuf, 156, 30, "UTF-8").trim();
            // A non-numeric count throws before any state changes, so the whole packet is ignored.
            readCount = Integer.parseInt(new String(pData.dataBuf, 186, 3, "UTF-8").trim());
            talkDateTime = new String(pData.dataBuf, 189, 14, "UTF-8").trim();

            // LastTalkTime
            if (!isRenew) {
                // This plain string comparison matches time order only when both values use the
                // same 14-character layout. A null lastTalkDateTime throws here, so the packet is
                // dropped before any read-count update.
                if (talkDateTime.compareTo(lastTalkDateTime) > 0) {
                    lastTalkDateTime = talkDateTime;
                    PreferenceForLink.saveLastTalkDateTime(SocketService.this, talkDateTime);
                }
            }

            // ReadCount
            if (friendId.length() == 0) {
                // The two trimmed fields are joined with no separator. For example, "12" and "3"
                // give "123", so the padded widths do not survive.
                NKGonLineDBUtl.dbUpdateReadCount(SocketService.this, readId, groupId, readTotal + readServer, true, readCount);
                if (activityOnline && activityTargetId.equalsIgnoreCase(readId)) {
                    broadcastRefreshCount("REFRESH_READ_COUNT", readId, readTotal, readServer, readCount);
                }
            } else {
                NKGonLineDBUtl.dbUpdateReadCount(SocketService.this, friendId, groupId, readTotal + readServer, true, readCount);
                if (activityOnline && activityTargetId.equalsIgnoreCase(friendId)) {
                    broadcastRefreshCount("REFRESH_READ_COUNT", friendId, readTotal, readServer, readCount);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZI(PackageData pData) {
        // 130 is talkDateTime at 116 plus 14 bytes.
        if (pData.packetLength < 130) {
            return;
        }

        String userId;
        String friendId;
        String groupId;
        String talkDateTime;
        try {
            userId = new String(pData.dataBuf, 2, 60, "UTF-8").trim();
            friendId = new String(pData.dataBuf, 62, 40, "UTF-8").trim();
            groupId = new String(pData.dataBuf, 102, 14, "UTF-8").trim();
            talkDateTime = new String(pData.dataBuf, 116, 14, "UTF-8").trim();

            // LastTalkTime
            if (!isRenew) {
                if (talkDateTime.compareTo(lastTalkDateTime) > 0) {
                    lastTalkDateTime = talkDateTime;
                    PreferenceForLink.saveLastTalkDateTime(SocketService.this, talkDateTime);
                }
            }

            // ReadCount
            NKGonLineDBUtl.dbDeleteAlreadyRead(SocketService.this, userId, friendId, groupId);
            // With an empty userId, friendId is passed in both id positions.
            if (userId.length() == 0) {
                NKGonLineDBUtl.dbUpdateReadCount(SocketService.this, friendId, friendId, groupId, false, 1);
            } else {
                NKGonLineDBUtl.dbUpdateReadCount(SocketService.this, userId, friendId, groupId, false, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZK(PackageData pData) {
        if (pData.packetLength < 16) {
            return;
        }

        try {
            haveGcmMessage = false;

            // LastTalkTime
            String serverLastTalkDateTime = new String(pData.dataBuf, 2, 14, "UTF-8").trim();
            // Unlike ZH and ZI, this overwrites the last talk time even when the server value is
            // older.
            lastTalkDateTime = serverLastTalkDateTime;
            PreferenceForLink.saveLastTalkDateTime(SocketService.this, lastTalkDateTime);

            // Clear extra data before last talk time
            isRenew = false;
            // Talk data is cleared at most once per service instance, because isClearTalkData is
            // never reset here.
            if (!isClearTalkData) {
                isClearTalkData = true;
                Utl.clearTalkData(SocketService.this, lastTalkDateTime);
            }

            // Close the socket when no activity is open and no file transfer is pending
            if (syncTime > 1 && activityCount <= 0) {
                HashMap<String, Object> fileStatus = loadFileStatus;
                // If the "LOAD" entry is missing, this throws and is caught, and the socket stays
                // open.
                String status = (String) fileStatus.get("LOAD");
                if (!status.equalsIgnoreCase("UPLOAD") && !status.equalsIgnoreCase("DOWNLOAD")
                        && loadFileQueue.size() == 0) {
                    closeSocket();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZN(PackageData pData) {
        if (pData.packetLength < 50) {
            return;
        }

        try {
            String toId = new String(pData.dataBuf, 2, 40, "UTF-8").trim();
            // An empty loginMobile skips the recipient check, so every ZN message is broadcast.
            if (loginMobile.length() > 0) {
                if (!toId.equals(loginCountryCode + loginMobile)) {
                    return;
                }
            }

            @SuppressWarnings("unused")
			String fromId = new String(pData.dataBuf, 42, 40, "UTF-8").trim();

            // UTF-8 data
            int dataLen = pData.packetLength - 46;
            String message = new String(pData.dataBuf, 46, dataLen, "UTF-8").trim();
            broadcastRefresh("LINK_USER_CONTENT", message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZQ(PackageData pData) {
        // 67 is fileCount at 62 plus 5 bytes.
        if (pData.packetLength < 67) {
            return;
        }

        try {
            String groupId = new String(pData.dataBuf, 2, 40, "UTF-8").trim();
            // File group id
            if (!groupId.equals(fileDownloadId)) {
                return;
            }

            String fileType = new String(pData.dataBuf, 42, 20, "UTF-8").trim();
            String fileCount = new String(pData.dataBuf, 62, 5, "UTF-8").trim();

            // The broadcast action name comes from the packet, such as fileType "PDF" giving
            // "PDF_COUNT".
            broadcastRefresh(fileType + "_COUNT", fileCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZT(PackageData pData) {
        // A strict comparison, so the file content is at least one byte.
        if (pData.packetLength <= 72) {
            return;
        }

        try {
            String groupId = new String(pData.dataBuf, 2, 40, "UTF-8").trim();
            // File group id
            if (!groupId.equals(fileDownloadId)) {
                return;
            }

            String fileType = new String(pData.dataBuf, 42, 20, "UTF-8").trim();
            @SuppressWarnings("unused")
			String pageNo = new String(pData.dataBuf, 62, 5, "UTF-8").trim();
            @SuppressWarnings("unused")
			String pageSize = new String(pData.dataBuf, 67, 5, "UTF-8").trim();

            // File content
            int dataLen = pData.packetLength - 72;
            // This is not trimmed, so leading and trailing whitespace in the content is kept.
            String fileContent = new String(pData.dataBuf, 72, dataLen, "UTF-8");

            broadcastRefresh(fileType + "_CONTENT", fileContent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZV(PackageData pData) {
        // 82 is mworkid at 42 plus 40 bytes.
        if (pData.packetLength < 82) {
            return;
        }

        try {
            String userId = new String(pData.dataBuf, 2, 40, "UTF-8").trim();
            if (!userId.equalsIgnoreCase(loginId)) {
                return;
            }

            String mworkid = new String(pData.dataBuf, 42, 40, "UTF-8").trim();
            // Only a match with fileDownloadId turns on only-message mode and sends Za. Any other
            // id turns it off.
            if (mworkid.equals(fileDownloadId)) {
                PreferenceForLink.saveOnlyMessageDevice(SocketService.this, true);
                broadcastRefresh("ONLY_MESSAGE_DEVICE_ON");

                sendLeadingCode_Za();
            } else {
                PreferenceForLink.saveOnlyMessageDevice(SocketService.this, false);
                broadcastRefresh("ONLY_MESSAGE_DEVICE_OFF");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZX(PackageData pData) {
        // 93 is the 1-byte receipt at 92.
        if (pData.packetLength < 93) {
            return;
        }

        try {
            String userId = new String(pData.dataBuf, 2, 40, "UTF-8").trim();
            if (!userId.equalsIgnoreCase(loginId)) {
                return;
            }

            String groupId = new String(pData.dataBuf, 42, 50, "UTF-8").trim();
            String receipt = new String(pData.dataBuf, 92, 1, "UTF-8").trim();
            // Receipt "2" only broadcasts. "0" stores false, and any other value stores true.
            if (!receipt.equals("2")) {
                // UPDATE INFO
                NKGonLineDBUtl.dbUpdateInfoToReceive(SocketService.this,
                        "ORACLE", groupId, !receipt.equals("0"));
            }
            broadcastRefresh("TO_RECEIVE_MESSAGE", receipt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCode_Zb(PackageData pData) {
        // 132 is infoId at 82 plus 50 bytes.
        if (pData.packetLength < 132) {
            return;
        }

        try {
            String userId = new String(pData.dataBuf, 2, 40, "UTF-8").trim();
            if (!userId.equalsIgnoreCase(loginId)) {
                return;
            }

            String groupId = new String(pData.dataBuf, 42, 40, "UTF-8").trim();
            String infoId = new String(pData.dataBuf, 82, 50, "UTF-8").trim();

            // The stored flag is keyed by infoId, while Zc is sent only when groupId matches
            // fileDownloadId.
            NKGonLineDBUtl.dbUpdateInfoToReceive(SocketService.this,
                    "ORACLE", infoId, false);

            broadcastRefresh("REFRESH_INFO");

            if (groupId.equals(fileDownloadId)) {
                sendLeadingCode_Zc(infoId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCode_Zd(PackageData pData) {
        // 42 is userId at 2 plus 40 bytes.
        if (pData.packetLength < 42) {
            return;
        }

        try {
            String userId = new String(pData.dataBuf, 2, 40, "UTF-8").trim();
            if (userId.equalsIgnoreCase(loginId)) {
                // The logged-in user itself was terminated
                isTerminal = true;
                PreferenceForLink.saveIsTerminal(SocketService.this, true);
                closeSocket();

                NKGonLineDBUtl.dbTruncate(SocketService.this, "INFO");
                broadcastRefresh("REFRESH_INFO");
            } else {
                NKGonLineDBUtl.dbDeleteFriend(SocketService.this, userId);
                broadcastRefresh("TERMINAL", userId);
                broadcastRefresh("REFRESH_FRIEND");
                broadcastRefresh("REFRESH_CHAT");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCode_Zi(PackageData pData) {
        if (pData.packetLength < 76) {
            return;
        }

        try {
            String userId = new String(pData.dataBuf, 2, 60, "UTF-8").trim();
            String extensionNo = new String(pData.dataBuf, 62, 15, "UTF-8").trim();
            NKGonLineDBUtl.dbUpdateFriendExtNo(SocketService.this, userId, extensionNo);
            broadcastRefresh("EXT_NO", extensionNo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCode_Zj(PackageData pData) {
        // 267 is otherId at 207 plus 60 bytes.
        if (pData.packetLength < 267) {
            return;
        }

        try {
            String groupType = new String(pData.dataBuf, 2, 1, "UTF-8").trim();
            String groupId = new String(pData.dataBuf, 3, 60, "UTF-8").trim();
            String groupName = new String(pData.dataBuf, 63, 60, "UTF-8").trim();
            String ownerId = new String(pData.dataBuf, 123, 40, "UTF-8").trim();
            @SuppressWarnings("unused")
			String address = new String(pData.dataBuf, 163, 30, "UTF-8").trim();
            String createDate = new String(pData.dataBuf, 193, 14, "UTF-8").trim();

            String otherId = new String(pData.dataBuf, 207, 60, "UTF-8").trim();

            // This is sent before any local update, so it still goes out if a later step throws.
            sendLeadingCode_b(groupId, "3", loginId, "");

            String oldId = NKGonLineDBUtl.dbQueryFriendIdbyOther(SocketService.this, otherId, ownerId);
            // An existing entry under a different id is reported with "2" and renamed to groupId
            // in both friend and talk tables. If the ids match, nothing changes locally.
            if (oldId != null) {
                if (!oldId.equalsIgnoreCase(groupId)) {
                    sendLeadingCode_b(oldId, "2", loginId, "");
                    NKGonLineDBUtl.dbUpdateFriendId(SocketService.this, oldId, groupId);
                    NKGonLineDBUtl.dbUpdateTalkId(SocketService.this, oldId, groupId);
                }
            } else {
                // A non-numeric groupType throws here, so no GROUP_CREATE_OK is broadcast.
                NKGonLineDBUtl.dbInsertGroup(SocketService.this, Integer.parseInt(groupType),
                        groupId, groupName, ownerId, createDate, otherId);
            }

            Bundle data = new Bundle();
            data.putString("ID", groupId);
            data.putString("NAME", groupName);
            data.putString("IS_GROUP", groupType);
            broadcastRefresh("GROUP_CREATE_OK", data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public interface OnSocketServiceListener {
        void onSendResult(boolean isOK);
    }

    public class LocalBinder extends Binder {
        /**
         * Hands the running service instance to clients that bind within the same process.
         */
        SocketService getService() {
            return SocketService.this;
        }
    }

}

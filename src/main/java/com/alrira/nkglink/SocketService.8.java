package com.alrira.nkglink;
import android.app.Service;
import android.os.Bundle;
import android.util.Log;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Packet handlers: each reads fixed-width UTF-8 fields at fixed byte offsets after the leading
 * code at byte 0, trims padding, and returns early below a minimum packetLength. Any exception is
 * printed and the packet is dropped.
 */
public class SocketService extends Service {
    private String loginCountryCode;
    private String loginMobile;
    private String loginId;
    private ArrayList<HashMap<String, String>> myFriends;
    boolean isServerRestart;
    private HashMap<String, String> linkFilePath;
    private HashMap<String, Object> loadFileStatus;
    private float loadFileCount;

    private void processLeadingCodeW(PackageData received) {
        if (received.packetLength < 50)
            return;

        try {
            String countryCodeMobile = new String(received.dataBuf, 1, 40, "UTF-8").trim();
            // When a login mobile is set, packets for any other number are dropped; an empty login
            // mobile accepts all.
            if (loginMobile.length() > 0 && !countryCodeMobile.equals(loginCountryCode + loginMobile))
                return;
            String licence = new String(received.dataBuf, 41, 40, "UTF-8").trim();
            String userContent = new String(received.dataBuf, 45, received.packetLength - 45, "UTF-8").trim();

            broadcastRefresh("LINK_USER_CONTENT", userContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCodeU(PackageData received) {
        if (received.packetLength < 85)
            return;

        try {
            String countryCodeMobile = new String(received.dataBuf, 1, 40, "UTF-8").trim();
            if (loginMobile.length() > 0 && !countryCodeMobile.equals(loginCountryCode + loginMobile))
                return;
            String licence = new String(received.dataBuf, 41, 40, "UTF-8").trim();
            String userCount = new String(received.dataBuf, 81, 4, "UTF-8").trim();

            broadcastRefresh("LINK_USER_COUNT", userCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCodeY(PackageData received) {
        if (received.packetLength < 151)
            return;

        try {
            String countryCodeMobile = new String(received.dataBuf, 1, 40, "UTF-8").trim();
            String name = new String(received.dataBuf, 41, 60, "UTF-8").trim();
            String organize = new String(received.dataBuf, 101, 30, "UTF-8").trim();
            String status = new String(received.dataBuf, 131, 20, "UTF-8").trim();

            broadcastFriendStatus(name, organize, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode_b(PackageData received) {
        if (received.packetLength < 202)
            return;

        SimpleDateFormat formatToday = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat formatNowTime = new SimpleDateFormat("HHmmss");
        String todayStr = formatToday.format(new Date());
        String nowTimeStr = formatNowTime.format(new Date());
        try {
            String listKey = new String(received.dataBuf, 1, 60, "UTF-8").trim();
            String group = new String(received.dataBuf, 61, 1, "UTF-8").trim();
            String targetId = new String(received.dataBuf, 62, 40, "UTF-8").trim();
            String data = new String(received.dataBuf, 102, 100, "UTF-8").trim();
            String loginLowetIdTmp = targetId.toLowerCase();
            HashMap<String, String> friend = new HashMap<String, String>();
            if (!NKGonLineDBUtl.dbQueryFriend(this, listKey, friend))
                return;
            // command "1" and unknown commands change nothing
            int commandId = group.equals("2") ? 101 : (group.equals("3") ? 103 : (group.equals("4") ? 105 : (group.equals("5") ? 107 : (group.equals("6") ? 109 : 113))));
            switch (commandId) {
                case 101:   //刪除聊天紀錄
                    // Ids compare case-insensitively with loginId; the member key passed on is the
                    // lowercased target.
                    if (loginLowetIdTmp.equalsIgnoreCase(loginId))
                        NKGonLineDBUtl.dbClearChat(SocketService.this, listKey, 1, true);
                    else   //其他成員離開群組
                        NKGonLineDBUtl.dbDeleteGroupMember(SocketService.this, listKey, loginLowetIdTmp);
                    break;
                case 103:   //新成員加入
                    // IS_GROUP 9 marks an invite stored before the user confirmed it (see the "a"
                    // handler); when the login user joins, it becomes 2.
                    if (loginLowetIdTmp.equalsIgnoreCase(loginId)   //本人自動加入
                        && friend.get("IS_GROUP").equals("9"))
                        NKGonLineDBUtl.dbUpdateFriendIsGroup(this, listKey, 2);
                    NKGonLineDBUtl.dbUpdateMemberConfirm(this, listKey, loginLowetIdTmp, 1);
                    break;
                case 105:   //群組成員刪除
                    if (loginLowetIdTmp.equalsIgnoreCase(loginId))
                    {
                        NKGonLineDBUtl.dbDeleteFriend(SocketService.this, listKey);
                        NKGonLineDBUtl.dbDeleteGroupMember(SocketService.this, listKey, "");
                    }
                    else
                        NKGonLineDBUtl.dbDeleteGroupMember(SocketService.this, listKey, loginLowetIdTmp);
                    break;
                case 107:   //修改群組名稱
                    NKGonLineDBUtl.dbUpdateGroupName(SocketService.this, listKey, data);
                    break;
                case 109:   //修改群組Admin
                    NKGonLineDBUtl.dbUpdateGroupAdmin(SocketService.this, listKey, data);
                    // The old admin (the target) becomes type 3 and the new admin type 1; the new
                    // admin's update runs last, so it wins when both ids are the same.
                    NKGonLineDBUtl.dbUpdateMemberType(SocketService.this, listKey, loginLowetIdTmp, 3);
                    NKGonLineDBUtl.dbUpdateMemberType(SocketService.this, listKey, data, 1);
                    break;
                default:
                    break;
            }
            // Both refreshes go out even for commands that changed nothing; only a failed friend
            // lookup skips them.
            broadcastRefresh("REFRESH_CHAT");
            broadcastRefresh("REFRESH_FRIEND");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode_r(PackageData received) {
        if (received.packetLength < 386)
            return;

        try {
            String loginLicence = new String(received.dataBuf, 1, 40, "UTF-8").trim();
            String fromId = new String(received.dataBuf, 41, 40, "UTF-8").trim();
            String fromName = new String(received.dataBuf, 81, 30, "UTF-8").trim();
            String sendDate = new String(received.dataBuf, 111, 8, "UTF-8").trim();
            String sendTime = new String(received.dataBuf, 119, 6, "UTF-8").trim();
            String encrypt = new String(received.dataBuf, 125, 1, "UTF-8").trim();
            String crtpFileName = new String(received.dataBuf, 126, 50, "UTF-8").trim();
            String noCrtpFileName = downloadFileName(new String(received.dataBuf, 176, 200, "UTF-8").trim());
            String fileSize = new String(received.dataBuf, 376, 10, "UTF-8").trim();
            // The acknowledgment goes out before the file is mapped, so a later exception does not
            // hold it back.
            sendLeadingCodeZG("", fromId, sendDate + sendTime);

            // pick a download path that does not overwrite an existing file
            String ext = Utl.getFileExt(noCrtpFileName);
            String fileName = "";
            if (ext.length() > 0) {
                ext = "." + ext;
                fileName = noCrtpFileName.replace(ext, "");
            } else
                fileName = noCrtpFileName;
            String sDownloadPath = linkFilePath.get("DOWNLOAD") + "/" + noCrtpFileName;
            File file = new File(sDownloadPath);
            int nCount = 1;
            // Tries numbered names from -1 up to -9 beside the original. Example: if "report.pdf"
            // exists, the next candidate is "report-1.pdf".
            while (file.exists() && nCount < 10) {
                sDownloadPath = linkFilePath.get("DOWNLOAD") + "/" + fileName + "-" + Integer.toString(nCount) + ext;
                file = new File(sDownloadPath);
                nCount += 1;
            }
            // Maps the encrypted file name from the packet to the chosen local path; "D" marks a
            // download.
            NKGonLineDBUtl.dbInsertMapFile(this, crtpFileName, sDownloadPath, fileSize, "D");
            if (encrypt.equalsIgnoreCase("Y"))
                receiveMessage(fromId, fromName, sendDate + sendTime, crtpFileName,
                        0, true, "", "FILE", sendDate + sendTime, true);
            else
                receiveMessage(fromId, fromName, sendDate + sendTime, crtpFileName,
                        0, false, "", "FILE", sendDate + sendTime, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the last path element of a name sent by the peer, so it cannot place the file in
     * another folder; "." and ".." become "_" and "__". Example: "docs/a.txt" gives "a.txt".
     */
    private static String downloadFileName(String name) {
        String base = new File(name).getName();
        if (base.equals(".") || base.equals(".."))
            return base.replace('.', '_');
        return base;
    }

    private void processLeadingCode_t(PackageData received) {
        if (received.packetLength < 446)
            return;

        try {
            String loginLicence = new String(received.dataBuf, 1, 40, "UTF-8").trim();
            String groupId = new String(received.dataBuf, 41, 60, "UTF-8").trim();
            String fromId = new String(received.dataBuf, 101, 40, "UTF-8").trim();
            String fromName = new String(received.dataBuf, 141, 30, "UTF-8").trim();
            String sendDate = new String(received.dataBuf, 171, 8, "UTF-8").trim();
            String sendTime = new String(received.dataBuf, 179, 6, "UTF-8").trim();
            String encrypt = new String(received.dataBuf, 185, 1, "UTF-8").trim();
            String crtpFileName = new String(received.dataBuf, 186, 50, "UTF-8").trim();
            String noCrtpFileName = downloadFileName(new String(received.dataBuf, 236, 200, "UTF-8").trim());
            String fileSize = new String(received.dataBuf, 436, 10, "UTF-8").trim();
            sendLeadingCodeZG(groupId, fromId, sendDate + sendTime);
            // The sender's name is stored in the group's member row before the message is added.
            NKGonLineDBUtl.dbUpdateGroupMemberAnonymous(this, groupId, fromId, fromName);

            // pick a download path that does not overwrite an existing file
            String ext = Utl.getFileExt(noCrtpFileName);
            String fileName = "";
            if (ext.length() > 0) {
                ext = "." + ext;
                fileName = noCrtpFileName.replace(ext, "");
            } else
                fileName = noCrtpFileName;
            String sDownloadPath = linkFilePath.get("DOWNLOAD") + "/" + noCrtpFileName;
            File file = new File(sDownloadPath);
            int nCount = 1;
            while (file.exists() && nCount < 10) {
                sDownloadPath = linkFilePath.get("DOWNLOAD") + "/" + fileName + "-" + Integer.toString(nCount) + ext;
                file = new File(sDownloadPath);
                nCount += 1;
            }
            NKGonLineDBUtl.dbInsertMapFile(this, crtpFileName, sDownloadPath, fileSize, "D");

            // Type 1 marks a group message: the key is the group id and the sender id goes
            // separately, while the direct handler passes the sender as key with type 0.
            if (encrypt.equalsIgnoreCase("Y"))
                receiveMessage(groupId, fromName, sendDate + sendTime, crtpFileName,
                        1, true, fromId, "FILE", sendDate + sendTime, true);
            else
                receiveMessage(groupId, fromName, sendDate + sendTime, crtpFileName,
                        1, false, fromId, "FILE", sendDate + sendTime, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode_a(PackageData received) {
        if (received.packetLength < 180 || received.packetLength > 8192)
            return;

        try {
            String group = new String(received.dataBuf, 1, 1, "UTF-8").trim();
            String listKey = new String(received.dataBuf, 2, 60, "UTF-8").trim();
            String groupName = new String(received.dataBuf, 62, 60, "UTF-8").trim();
            String adminId = new String(received.dataBuf, 122, 40, "UTF-8").trim();
            // The member list starts at byte 176, right after this 14-byte admin name; the 8192
            // cap bounds its size.
            String adminName = new String(received.dataBuf, 162, 14, "UTF-8").trim();
            String members = new String(received.dataBuf, 176, received.packetLength - 176, "UTF-8").trim();
            // Members arrive as triples "id;name;confirm", e.g. "u1;Ann;1;u2;Bob;0". A list whose
            // entry count is not a multiple of three throws partway, and the catch drops the rest
            // while rows already written stay.
            String[] memberArray = members.split(";");
            // true when the login user is listed as a member that has not confirmed yet
            boolean isTempGroup = false;
            for (int i = 0; i < memberArray.length; i += 3) {
                String userid = memberArray[i];
                String username = memberArray[i + 1];
                String isConfirm = memberArray[i + 2];
                if (userid.equalsIgnoreCase(loginId)) {
                    // Only the login user's own entry decides; if the user is not listed, the
                    // group is treated as confirmed.
                    isTempGroup = !isConfirm.equals("1");
                    break;
                }
            }
            if (NKGonLineDBUtl.dbExistFriend(SocketService.this, listKey)) {   //已存在群組
                NKGonLineDBUtl.dbUpdateGroupNameAndAdmin(SocketService.this, listKey, groupName, adminId);
                NKGonLineDBUtl.dbUpdateMemberAdmin(this, listKey, adminId);
            } else {
                if (isTempGroup == false) {
                    // A non-numeric group code throws here, before any row is written.
                    NKGonLineDBUtl.dbInsertGroup(SocketService.this, Integer.parseInt(group), listKey, groupName, adminId, adminName, "");
                    if (group.equals("1")) {
                        broadcastRefresh("REFRESH_CHAT");

                        Bundle bundle = new Bundle();
                        bundle.putString("IS_GROUP", group);
                        bundle.putString("ID", listKey);
                        bundle.putString("NAME", groupName);
                        broadcastRefresh("CREATE_TEMP_GROUP", bundle);
                    } else {
                        broadcastRefresh("REFRESH_FRIEND");

                        Bundle bundle = new Bundle();
                        bundle.putString("ID", listKey);
                        broadcastRefresh("GROUP_CREATE_OK", bundle);
                    }
                } else {
                    if (group.equals("1")) {
                        NKGonLineDBUtl.dbInsertGroup(SocketService.this, 1, listKey, groupName, adminId, adminName, "");
                        // A type 1 group the user has not confirmed is joined at once by sending
                        // command "3", which the "b" handler maps to a member join.
                        sendLeadingCode_b(listKey, "3", loginId, "");
                        broadcastRefresh("REFRESH_CHAT");
                    } else {
                        // Other unconfirmed groups are kept as IS_GROUP 9 and shown as an invite
                        // notification until the user joins.
                        NKGonLineDBUtl.dbInsertGroup(SocketService.this, 9, listKey, groupName, adminId, adminName, "");
                        broadcastRefresh("REFRESH_FRIEND");
                        notificationMessage(listKey, groupName, adminName, getResources().getString(R.string.group_invite_join) + " [" + groupName + "]", 9, "TEXT", adminName,
                                true);
                    }
                }
                // Sent only when the group was newly inserted, not when an existing one was
                // updated.
                sendLeadingCodeZZ8(listKey);
            }
            // The login user is never kept in the member table: its own row is removed here and
            // skipped when the list is inserted.
            NKGonLineDBUtl.dbDeleteGroupMember(SocketService.this, listKey, loginId);
            for (int i = 0; i < memberArray.length; i += 3) {
                String userid = memberArray[i];
                String username = memberArray[i + 1];
                String isConfirm = memberArray[i + 2];
                if (userid.equalsIgnoreCase(loginId))
                    continue;
                // Member ids are stored lowercase so they match the lowercased target ids in the
                // "b" handler.
                NKGonLineDBUtl.dbInsertGroupMember(SocketService.this, listKey, userid.toLowerCase(), username, Integer.parseInt(isConfirm));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode_d(PackageData received) {
        if (received.packetLength < 70 || received.packetLength > 8192)
            return;

        try {
            String listKey = new String(received.dataBuf, 1, 60, "UTF-8").trim();
            // Checked once before the loop; for a group not stored locally no member is inserted,
            // but the friend list is still refreshed.
            boolean groupExists = NKGonLineDBUtl.dbExistFriend(SocketService.this, listKey);
            String members = new String(received.dataBuf, 61, received.packetLength - 61, "UTF-8").trim();
            String[] memberArray = members.split(";");
            for (int i = 0; i < memberArray.length; i += 3) {
                String userid = memberArray[i];
                String username = memberArray[i + 1];
                String isConfirm = memberArray[i + 2];
                if (userid.equalsIgnoreCase(loginId))
                    continue;
                if (groupExists == false)
                    continue;
                NKGonLineDBUtl.dbInsertGroupMember(SocketService.this, listKey, userid.toLowerCase(), username, Integer.parseInt(isConfirm));
            }
            broadcastRefresh("REFRESH_FRIEND");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode_n(PackageData received) {
        if (received.packetLength < 86)
            return;

        try {
            String countryCodeMobile = new String(received.dataBuf, 1, 40, "UTF-8").trim();
            String fromName = new String(received.dataBuf, 41, 30, "UTF-8").trim();
            String sendDate = new String(received.dataBuf, 71, 8, "UTF-8").trim();
            String sendTime = new String(received.dataBuf, 79, 6, "UTF-8").trim();
            String encrypt = new String(received.dataBuf, 85, 1, "UTF-8").trim();
            String content = new String(received.dataBuf, 86, received.packetLength - 86, "UTF-8").trim();
            // The broadcast is acknowledged before it is stored, so a later exception does not
            // hold the acknowledgment back.
            sendLeadingCode_o(countryCodeMobile, sendDate, sendTime);
            if (encrypt.equalsIgnoreCase("Y"))
                receiveBroadcastMessage(countryCodeMobile, fromName, sendDate + sendTime, content, true);
            else
                receiveBroadcastMessage(countryCodeMobile, fromName, sendDate + sendTime, content, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode_q(PackageData received) {
        // An out-of-range packet still broadcasts an empty member list rather than nothing.
        if (received.packetLength < 2 || received.packetLength > 8000) {
            broadcastGroupMember("");
            return;
        }

        try {
            String members = new String(received.dataBuf, 1, received.packetLength - 1, "UTF-8").trim();
            broadcastGroupMember(members);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode_i(PackageData received) {
        if (received.packetLength < 2)
            return;

        try {
            String notHide = new String(received.dataBuf, 1, 1, "UTF-8").trim();
            // Only Y or N is accepted, stored uppercase; Y also sends the "j" request.
            if (notHide.equalsIgnoreCase("Y") || notHide.equalsIgnoreCase("N")) {
                PreferenceForLink.saveBroadcastLimit(SocketService.this, notHide.toUpperCase());
                broadcastRefresh("REFRESH_BROADCAST_LIMIT");
                if (notHide.equalsIgnoreCase("Y"))
                    sendLeadingCode_j();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode_k(PackageData received) {
        if (received.packetLength < 2 || received.packetLength > 8000)
            return;

        try {
            String groups = new String(received.dataBuf, 1, received.packetLength - 1, "UTF-8").trim();
            String[] groupArray = groups.split(";");
            // The table is cleared only when at least one name;count pair arrived, so an empty
            // list keeps the old groups. A bad count later throws after the truncate, leaving only
            // the pairs before it.
            if (groupArray.length < 2)
                return;
            NKGonLineDBUtl.dbTruncate(SocketService.this, "BROADCAST_GROUP");
            for (int i = 0; i < groupArray.length; i += 2) {
                NKGonLineDBUtl.dbInsertBroadcastGroup(SocketService.this, groupArray[i], Integer.parseInt(groupArray[i + 1]));
            }
            broadcastRefresh("REFRESH_BROADCAST_GROUP");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode_m(PackageData received) {
        if (received.packetLength < 15)
            return;

        try {
            String sendDateTime = new String(received.dataBuf, 1, 14, "UTF-8").trim();
            NKGonLineDBUtl.dbUpdateBroadcastContentSend(SocketService.this, sendDateTime);
            // The 14 characters split into an 8-character date and a 6-character time. If trimming
            // leaves fewer than 14, substring throws after the database update and no refresh is
            // sent.
            broadcastRefreshCount("REFRESH_BROADCAST_SEND", "", sendDateTime.substring(0, 8), sendDateTime.substring(8, 14));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCodeR(PackageData received) {
        if (received.packetLength < 121)
            return;

        String nickName = "";
        String tmpStr = "";
        String licenceId = "";
        String name = "";
        String email = "";
        try {
            // The match key is an email or a country code plus mobile, compared case-insensitively
            // against contacts; name becomes the friend id.
            licenceId = new String(received.dataBuf, 41, 40, "UTF-8").trim();
            name = new String(received.dataBuf, 81, 40, "UTF-8").trim();
            if (received.packetLength >= 151)
                nickName = new String(received.dataBuf, 121, 30, "UTF-8").trim();
            if (!NKGonLineDBUtl.dbExistFriend(this, name))   //沒有舊的
            {
                // Contacts are read from the phone only while the cache is empty; an empty
                // phonebook is read again on every such packet.
                if (myFriends.size() == 0) {
                    Utl.getFriendsFromTel(this, myFriends, null, false);
                    Utl.getFriendsPhoneFromTel(this, myFriends);
                }
                boolean found = false;
                for (int i = 0; i < myFriends.size(); i++) {
                    HashMap<String, String> friend = myFriends.get(i);
                    email = friend.get("EMAIL");
                    String mobile = friend.get("COUNTRY_CODE") + friend.get("MOBILE");
                    if (email.equalsIgnoreCase(licenceId)
                            || mobile.equalsIgnoreCase(licenceId)) {
                        found = true;
                        byte[] photoBlob = Utl.getFriendPhotoBlob(getContentResolver(),
                                friend.get("PHONE_ID"));
                        tmpStr = friend.get("NAME");
                        // The contact's own name wins over the nickname from the packet.
                        if (tmpStr.length() > 0)
                            NKGonLineDBUtl.dbInsertFriend(SocketService.this, name, tmpStr, 0, photoBlob);
                        else
                            NKGonLineDBUtl.dbInsertFriend(SocketService.this, name, nickName, 0, photoBlob);
                        break;
                    }
                }
                if (found == false)
                    NKGonLineDBUtl.dbInsertFriend(SocketService.this, name, nickName, 0, null);
                broadcastRefresh("REFRESH_FRIEND");

                Bundle bundle = new Bundle();
                bundle.putString("ID", name);
                bundle.putString("NAME", nickName);
                // The ADD_FRIEND broadcast carries the packet nickname even when the contact name
                // was stored.
                broadcastRefresh("ADD_FRIEND", bundle);
                sendLeadingCodeZZ8(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("SocketService", "processLeadingCodeR error:" + e.getMessage());
        }
    }

    private void processLeadingCode_g(PackageData received) {
        if (received.packetLength < 1)
            return;

        // Only sets the flag; nothing else is done here.
        isServerRestart = true;
    }

    private void processLeadingCodeZZ2(PackageData received) {
        if (received.packetLength < 113)
            return;

        try {
            String fileName = new String(received.dataBuf, 3, 100, "UTF-8").trim();
            // A non-numeric size throws and the packet is ignored.
            long fileSize = Long.parseLong(new String(received.dataBuf, 103, 10, "UTF-8").trim());
            // only answer for the download in progress or for a small-file load
            if ((!((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")
                    || ((String) loadFileStatus.get("FILE_NAME")).length() == 0
                    || !((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName))
                    && !((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL"))
                return;
            // Progress restarts for each new file before its first chunk is requested.
            loadFileCount = 0.0F;
            if (fileSize > 0L) {
                // Requests the first chunk at offset 0, at most 8000 bytes: a 20000-byte file asks
                // for 8000, a 500-byte file for 500. The cast cannot overflow since the value is
                // at most 8000.
                sendLeadingCodeZZ5(fileName, fileSize, 0L, (int) Math.min(8000L, fileSize));
            } else {
                // A zero-size file finishes at once: a small photo is acknowledged with the saved
                // date and time, and anything else is reported as a zero-byte receive. Only this
                // branch clears the load status.
                if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("PHOTO")
                        && ((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL")) {
                    if (((String) loadFileStatus.get("GROUP_ID")).length() == 0)
                        sendLeadingCodeZG("", (String) loadFileStatus.get("TARGET_ID"),
                                (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"));
                    else
                        sendLeadingCodeZG((String) loadFileStatus.get("GROUP_ID"),
                                (String) loadFileStatus.get("TARGET_ID"),
                                (String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"));
                } else
                    broadcastRefreshFileReceive(fileName, 0L, 0L, 0, (String) loadFileStatus.get("TYPE"));
                resetLoadFileStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.alrira.nkglink;
import android.app.Service;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Service that builds outgoing packets as fixed-width, space-padded byte fields after a two-letter
 * leading code, and dispatches incoming packets by their leading code.
 */
public class SocketService extends Service {

    /**
     * Contact cache used by code 4, loaded on first use.
     */
    private ArrayList<HashMap<String, String>> myFriends;
    private String loginId, loginName;
    private String leadingCodeESourceId;
    private long leadingCodeETime;
    private String fileDownloadId;

    public boolean sendLeadingCodeZR(String CalendarType, String OldDate, String NewDate, String InputType, int RowCount, int PageCount, String DesktopAccessID) {
        byte[] packet = new byte[235];
        // Every field has a fixed width. Prefilling with spaces pads short values and leaves
        // absent ones blank, and Math.min cuts long ones. Limits count bytes from getBytes(), not
        // characters.
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'R';
        System.arraycopy(fileDownloadId.getBytes(), 0, packet, 2, Math.min(40, fileDownloadId.getBytes().length));
        System.arraycopy(CalendarType.getBytes(), 0, packet, 2+40, Math.min(20, CalendarType.getBytes().length));
        System.arraycopy(OldDate.getBytes(), 0, packet, 2+40+20, Math.min(50, OldDate.getBytes().length));
        System.arraycopy(NewDate.getBytes(), 0, packet, 2+40+20+50, Math.min(50, NewDate.getBytes().length));
        System.arraycopy(InputType.getBytes(), 0, packet, 2+40+20+50+50, Math.min(50, InputType.getBytes().length));
        // RowCount is sent as decimal text in 5 bytes, so 123456 goes out as "12345".
        System.arraycopy(Integer.toString(RowCount).getBytes(), 0, packet, 2+40+20+50+50+50, Math.min(5, Integer.toString(RowCount).getBytes().length));
        System.arraycopy(Integer.toString(PageCount).getBytes(), 0, packet, 2+40+20+50+50+50+5, Math.min(5, Integer.toString(PageCount).getBytes().length));
        System.arraycopy(DesktopAccessID.getBytes(), 0, packet, 2+40+20+50+50+50+5+5, Math.min(5, DesktopAccessID.getBytes().length));
        // The wire length is 227 = 2+40+20+50+50+50+5+5+5, so only the first 227 of the 235 buffer
        // bytes go out.
        return sendPacket(packet, 227);
    }
    public boolean sendLeadingCodeZU() {
        byte[] packet = new byte[350];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'U';
        System.arraycopy(loginId.getBytes(), 0, packet, 2, Math.min(40, loginId.getBytes().length));
        System.arraycopy(fileDownloadId.getBytes(), 0, packet, 2+40, Math.min(40, fileDownloadId.getBytes().length));

        String os = "A";
        System.arraycopy(os.getBytes(), 0, packet, 2+40+40, Math.min(1, os.getBytes().length));

        String deviceToken = PreferenceForLink.getDeviceToken(this);
        System.arraycopy(deviceToken.getBytes(), 0, packet, 2+40+40+1, Math.min(255, deviceToken.getBytes().length));//deviceToken,若無則為空白
        // 338 = 2+40+40+1+255 ends at the device token field, and the rest of the buffer is not
        // sent.
        return sendPacket(packet, 338);
    }
    public boolean sendLeadingCodeZW(String senderAccessId, String receiverAccessId) {
        byte[] packet = new byte[140];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'W';
        System.arraycopy(loginId.getBytes(), 0, packet, 2, Math.min(40, loginId.getBytes().length));
        System.arraycopy(fileDownloadId.getBytes(), 0, packet, 2+40, Math.min(40, fileDownloadId.getBytes().length));

        System.arraycopy(senderAccessId.getBytes(), 0, packet, 2+40+40, Math.min(50, senderAccessId.getBytes().length));
        System.arraycopy(receiverAccessId.getBytes(), 0, packet, 2+40+40+50, Math.min(1, receiverAccessId.getBytes().length));
        // 133 = 2+40+40+50+1 covers the header, two 40-byte ids, the 50-byte sender id and one
        // byte of receiverAccessId at offset 132.
        return sendPacket(packet, 133);
    }

    public boolean sendLeadingCode_Za() {
        byte[] packet = new byte[83+2];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'a';
        System.arraycopy(loginId.getBytes(), 0, packet, 2, Math.min(40, loginId.getBytes().length));
        System.arraycopy(fileDownloadId.getBytes(), 0, packet, 2 + 40, Math.min(40, fileDownloadId.getBytes().length));

        // 82 = 2+40+40 ends at fileDownloadId, so the last three buffer bytes are not sent.
        return sendPacket(packet, 82);
    }

    public boolean sendLeadingCode_Zc(String osInfo) {
        byte[] packet = new byte[98+2];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'c';
        System.arraycopy(loginId.getBytes(), 0, packet, 2, Math.min(40, loginId.getBytes().length));
        System.arraycopy(osInfo.getBytes(), 0, packet, 2 + 40, Math.min(50, osInfo.getBytes().length));

        // 92 = 2+40+50.
        return sendPacket(packet, 92);
    }

    public boolean sendLeadingCode_Ze(String BrowserAccessId, boolean isSend) {
        byte[] packet = new byte[7340];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'e';
        System.arraycopy(loginId.getBytes(), 0, packet, 2, Math.min(40, loginId.getBytes().length));
        System.arraycopy(fileDownloadId.getBytes(), 0, packet, 2+40, Math.min(40, fileDownloadId.getBytes().length));

        byte[] deviceToken;
        // When isSend is false the 255-byte token area stays spaces.
        if (isSend)
            deviceToken = PreferenceForLink.getDeviceToken(this).getBytes();
        else
            deviceToken = "".getBytes();

        System.arraycopy(deviceToken, 0, packet, 2+40+40, Math.min(255, deviceToken.length));

        byte[] LogData = BrowserAccessId.getBytes();
        // Text over 7000 bytes is rejected, not truncated, so the Math.min calls below always
        // yield the full length.
        if (LogData.length > 7000) {
            return false;
        }

        System.arraycopy(LogData, 0, packet, 2+40+40+255, Math.min(7000, LogData.length));
        // The length varies with the log: 337 fixed bytes plus its size. A 100-byte
        // BrowserAccessId sends 437 bytes. The largest packet, 337+7000=7337, fits the 7340
        // buffer.
        return sendPacket(packet, 2+40+40+255+Math.min(7000, LogData.length));
    }

    public boolean sendLeadingCode_Zj(String CharType, String TopicName, String Content, String UpdateTime, String Base64Data) {
        byte[] packet = new byte[275];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'j';
        System.arraycopy(CharType.getBytes(), 0, packet, 2, Math.min(1, CharType.getBytes().length));
        System.arraycopy(TopicName.getBytes(), 0, packet, 2+1, Math.min(60, TopicName.getBytes().length));
        System.arraycopy(Content.getBytes(), 0, packet, 2+1+60, Math.min(60, Content.getBytes().length));
        System.arraycopy(loginId.getBytes(), 0, packet, 2+1+60+60, Math.min(40, loginId.getBytes().length));
        System.arraycopy(loginName.getBytes(), 0, packet, 2+1+60+60+40, Math.min(30, loginName.getBytes().length));
        System.arraycopy(UpdateTime.getBytes(), 0, packet, 2+1+60+60+40+30, Math.min(14, UpdateTime.getBytes().length));
        System.arraycopy(Base64Data.getBytes(), 0, packet, 2+1+60+60+40+30+14, Math.min(60, Base64Data.getBytes().length));
        // 267 = 2+1+60+60+40+30+14+60. The 14-byte UpdateTime matches the width of a yyyyMMdd date
        // joined to an HHmmss time.
        return sendPacket(packet, 267);
    }

    public boolean sendLeadingCode_Zh(String accessIDs) {
        byte[] packet = new byte[63+40+2];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'h';
        // This is the only sender that catches its own exceptions and returns false. The others
        // let a failure reach the caller.
        try {
            System.arraycopy(fileDownloadId.getBytes(), 0, packet, 2, Math.min(40, fileDownloadId.getBytes().length));
            System.arraycopy(accessIDs.getBytes(), 0, packet, 2+40, Math.min(60, accessIDs.getBytes().length));

            // 102 = 2+40+60.
            return sendPacket(packet, 102);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Dispatch is on the first byte, then the second for 'Z' and the third for "ZZ". Each deeper
     * byte is read only after packetLength shows it is there. Codes with no case are dropped
     * without a reply.
     */
    private void analyzeClientPacket(PackageData packet) {
        switch (packet.dataBuf[0]) {
            case '2':
                processLeadingCode2(packet);
                break;
            case '4':
                processLeadingCode4(packet);
                break;
            case '6':
                processLeadingCode6(packet);
                break;
            case '7':
                processLeadingCode7(packet);
                break;
            case '8':
                processLeadingCode8(packet);
                break;
            case '9':
                processLeadingCode9(packet);
                break;
            case 'D':
                processLeadingCodeD(packet);
                break;
            case 'E':
                processLeadingCodeE(packet);
                break;
            case 'G':
                processLeadingCodeG(packet);
                break;
            case 'I':
                processLeadingCodeI(packet);
                break;
            case 'K':
                processLeadingCodeK(packet);
                break;
            case 'M':
                processLeadingCodeM(packet);
                break;
            case 'P':
                processLeadingCodeP(packet);
                break;
            case 'Q':
                processLeadingCodeQ(packet);
                break;
            case 'R':
                processLeadingCodeR(packet);
                break;
            case 'U':
                processLeadingCodeU(packet);
                break;
            case 'W':
                processLeadingCodeW(packet);
                break;
            case 'Y':
                processLeadingCodeY(packet);
                break;

            case 'Z':
                if (packet.packetLength >= 2) {
                    switch (packet.dataBuf[1]) {

                        case 'b':
                            processLeadingCode_Zb(packet);
                            break;
                        case 'd':
                            processLeadingCode_Zd(packet);
                            break;
                        case 'j':
                            processLeadingCode_Zj(packet);
                            break;
                        case 'i':
                            processLeadingCode_Zi(packet);
                            break;
                        case 'T':
                            processLeadingCodeZT(packet);
                            break;
                        case 'B':
                            processLeadingCodeZB(packet);
                            break;
                        case 'G':
                            processLeadingCodeZG(packet);
                            break;
                        case 'H':
                            processLeadingCodeZH(packet);
                            break;
                        case 'K':
                            processLeadingCodeZK(packet);
                            break;
                        case 'V':
                            processLeadingCodeZV(packet);
                            break;
                        case 'Q':
                            processLeadingCodeZQ(packet);
                            break;
                        case 'F':
                            processLeadingCodeZF(packet);
                            break;
                        case 'N':
                            processLeadingCodeZN(packet);
                            break;
                        case 'X':
                            processLeadingCodeZX(packet);
                            break;
                        case 'D':
                            processLeadingCodeZD(packet);
                            break;
                        case 'I':
                            processLeadingCodeZI(packet);
                            break;

                        case 'Z':
                            if (packet.packetLength >= 3) {
                                switch (packet.dataBuf[2]) {
                                    case '2':
                                        //ZZ
                                        processLeadingCodeZZ2(packet);
                                        break;
                                    case '4':
                                        //ZZ
                                        processLeadingCodeZZ4(packet);
                                        break;
                                    case '6':
                                        //ZZ
                                        processLeadingCodeZZ6(packet);
                                        break;
                                    case '9':
                                        //ZZ
                                        processLeadingCodeZZ9(packet);
                                        break;
                                }
                            }
                            break;
                    }
                }
                break;

            case 'a':
                processLeadingCode_a(packet);
                break;
            case 'b':
                processLeadingCode_b(packet);
                break;
            case 'i':
                processLeadingCode_i(packet);
                break;
            case 'm':
                processLeadingCode_m(packet);
                break;
            case 'q':
                processLeadingCode_q(packet);
                break;
            case 'k':
                processLeadingCode_k(packet);
                break;
            case 'r':
                processLeadingCode_r(packet);
                break;
            case 'n':
                processLeadingCode_n(packet);
                break;
            case 'd':
                processLeadingCode_d(packet);
                break;
            case 'g':
                processLeadingCode_g(packet);
                break;
            case 't':
                processLeadingCode_t(packet);
                break;

        }
    }

    /**
     * Incoming fields are byte offsets decoded as UTF-8 and trimmed, so padding disappears.
     * Layout: sender 1-40, receiver 41-80, sender name 81-110, time 111-124, deliver flag 125,
     * contents from 126. Requiring more than 126 bytes keeps contents non-empty.
     */
    private void processLeadingCode2(PackageData packet) {
        if (packet.packetLength <= 126) return;
        try {
            String sender = new String(packet.dataBuf, 1, 40, "UTF-8").trim();
            // Only packets whose sender field is the logged-in user go further, and the next check
            // drops those whose receiver is the logged-in user.
            if (!sender.equalsIgnoreCase(loginId)) return;

            String receiver = new String(packet.dataBuf, 41, 40, "UTF-8").trim();
            String senderName = new String(packet.dataBuf, 81, 30, "UTF-8").trim();
            String time = new String(packet.dataBuf, 111, 14, "UTF-8").trim();
            String deliver = new String(packet.dataBuf, 125, 1, "UTF-8").trim();
            String contents = new String(packet.dataBuf, 126, packet.packetLength - 126, "UTF-8").trim();

            if (receiver.equalsIgnoreCase(loginId)) return;
            // The code 5 reply goes out before the message is stored, so a failure in
            // receiveMessage is swallowed by the catch after the reply has been sent.
            sendLeadingCode5(receiver, sender, time, senderName);

            // Only "Y", in any case, sets the delivered flag.
            if (deliver.equalsIgnoreCase("Y")) {
                receiveMessage(receiver, senderName, time, contents, 0, true, "", "TEXT", time, false);
            } else {
                receiveMessage(receiver, senderName, time, contents, 0, false, "", "TEXT", time, false);
            }
            broadcastRefresh("REFRESH_INFO");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode4(PackageData packet) {
        if (packet.packetLength < 81) return;
        try {
            String receiver = new String(packet.dataBuf, 41, 40, "UTF-8").trim();
            if (NKGonLineDBUtl.dbExistFriend(this, receiver)) return;
            // If the contact query returns nothing, it is repeated on every later code 4 packet.
            if (myFriends.size() == 0) {
                Utl.getFriendsFromTel(this, myFriends, null, false);
            }
            for (int i = 0; i < myFriends.size(); i++) {
                HashMap<String, String> map = myFriends.get(i);
                // The first contact whose EMAIL matches, ignoring case, is stored and announced
                // with ZZ8 and Zh, and the loop stops there. With no match nothing changes.
                if (map.get("EMAIL").equalsIgnoreCase(receiver)) {
                    byte[] photo = Utl.getFriendPhotoBlob(getContentResolver(), map.get("PHONE_ID"));
                    NKGonLineDBUtl.dbInsertFriend(this, receiver, map.get("NAME"), 0, photo);
                    sendLeadingCodeZZ8(receiver);
                    sendLeadingCode_Zh(receiver);
                    broadcastRefresh("REFRESH_FRIEND");
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode5(PackageData packet) {
        if (packet.packetLength < 95) return;
        try {
            String sender = new String(packet.dataBuf, 1, 40, "UTF-8").trim();
            String receiver = new String(packet.dataBuf, 41, 40, "UTF-8").trim();
            String date = new String(packet.dataBuf, 81, 8, "UTF-8").trim();
            String time = new String(packet.dataBuf, 89, 6, "UTF-8").trim();
            // The 8-byte date and 6-byte time join into a 14-character stamp.
            NKGonLineDBUtl.dbUpdateReceiveCount(this, receiver, date+time);

            // The count is stored for every packet, but the UI is told only when the sender is the
            // logged-in user.
            if (loginId.equalsIgnoreCase(sender)) {
                broadcastRefreshCount("REFRESH_RECEIVE_COUNT", receiver, date, time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void processLeadingCode6(PackageData packet) {
        if (packet.packetLength < 81) return;
        try {
            String sender = new String(packet.dataBuf, 41, 40, "UTF-8").trim();
            checkOffLine(sender);
            // After its status is checked, the sender is answered with code E carrying the sender
            // and loginId.
            sendLeadingCodeE(sender, loginId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode7(PackageData packet) {
        if (packet.packetLength < 181) return;
        try {
            String sender = new String(packet.dataBuf, 1, 40, "UTF-8").trim();
            String groupId = new String(packet.dataBuf, 41, 60, "UTF-8").trim();
            String groupName = new String(packet.dataBuf, 101, 40, "UTF-8").trim();
            String memberId = new String(packet.dataBuf, 141, 40, "UTF-8").trim();
            String memberSN = new String(packet.dataBuf, 181, 1, "UTF-8").trim();
            // memberSN "0" creates the group, "1" adds a member and "2" removes one. Other values
            // change nothing but are still answered with code 8 below.
            if (memberSN.equals("0")) {
                if (!NKGonLineDBUtl.dbExistFriend(this,groupId)) {
                    NKGonLineDBUtl.dbInsertFriend(this, groupId, "", 1, null);
                    NKGonLineDBUtl.dbInsertGroupMember(this, groupId, groupName, 1);
                    NKGonLineDBUtl.dbRefreshGroupName(this, groupId, loginName);
                    broadcastRefresh("REFRESH_FRIEND");
                }
            } else if (memberSN.equals("1") && !memberId.equalsIgnoreCase(loginId)) {
                // Adding skips the logged-in user, and the refresh runs only when
                // dbInsertGroupMember returns 0 or more.
                if (NKGonLineDBUtl.dbExistFriend(this, groupId)) {
                    if (NKGonLineDBUtl.dbInsertGroupMember(this, groupId, memberId, 1) >= 0) {
                        NKGonLineDBUtl.dbRefreshGroupName(this, groupId, loginName);
                        broadcastRefresh("REFRESH_FRIEND");
                    }
                }
            } else if (memberSN.equals("2")) {
                if (NKGonLineDBUtl.dbExistFriend(this, groupId)) {
                    NKGonLineDBUtl.dbDeleteGroupMember(this, groupId, memberId);
                    NKGonLineDBUtl.dbRefreshGroupName(this, groupId, loginName);
                    broadcastRefresh("REFRESH_FRIEND");
                }
            }
            sendLeadingCode8(groupName, groupId, sender, memberId, memberSN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode8(PackageData packet) {
        if (packet.packetLength < 181) return;
        try {
            String sender = new String(packet.dataBuf, 1, 40, "UTF-8").trim();
            String groupId = new String(packet.dataBuf, 41, 60, "UTF-8").trim();
            String groupName = new String(packet.dataBuf, 101, 40, "UTF-8").trim();
            String memberId = new String(packet.dataBuf, 141, 40, "UTF-8").trim();
            String memberSN = new String(packet.dataBuf, 181, 1, "UTF-8").trim();
            if (memberSN.equals("0")) {
                NKGonLineDBUtl.dbUpdateMemberConfirm(this, groupId, groupName, 1);
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> map = new HashMap<String, String>();
                NKGonLineDBUtl.dbQueryGroupMember(this, groupId, list, true);
                for (int i = 0; i < list.size(); i++) {
                    map = list.get(i);
                    // Each listed member other than groupName gets two group-work entries, one in
                    // each direction.
                    if (!map.get("EMAIL").equalsIgnoreCase(groupName))
                    {
                        sendGroupWork(groupName, groupId, loginId, map.get("EMAIL"), "1");
                        sendGroupWork(map.get("EMAIL"), groupId, loginId, groupName, "1");
                    }
                }
                map = new HashMap<String, String>();
                if (NKGonLineDBUtl.dbQueryFriend(this, groupName, map))
                {
                    String sysDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
                    String sysTime = new SimpleDateFormat("HHmmss").format(new Date());
                    if (groupId.length() > 0 && map.get("NAME").length() > 0) {
                        // The joined notice is posted only when groupId and the stored NAME are
                        // both non-empty.
                        receiveMessage(groupId, map.get("NAME"), sysDate + sysTime, "(我已加入聊天室)", 1, false, groupName, "TEXT", sysDate + sysTime, true);
                    }
                }
            }
            // The group-work entry matching all four fields is deleted for every memberSN, not
            // only "0".
            NKGonLineDBUtl.dbDeleteGroupWork(this, groupName, groupId, memberId, memberSN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode9(PackageData packet) {
        // Requiring more than 185 bytes keeps the contents field from 186 non-empty. The 30-byte
        // field at 141 is passed on as the sender's display name.
        if (packet.packetLength <= 185) return;
        try {
            String sender = new String(packet.dataBuf, 1, 40, "UTF-8").trim();
            String groupId = new String(packet.dataBuf, 41, 60, "UTF-8").trim();
            String groupName = new String(packet.dataBuf, 101, 40, "UTF-8").trim();
            String receiver = new String(packet.dataBuf, 141, 30, "UTF-8").trim();
            String receiveDate = new String(packet.dataBuf, 171, 8, "UTF-8").trim();
            String receiveTime = new String(packet.dataBuf, 179, 6, "UTF-8").trim();
            String deliver = new String(packet.dataBuf, 185, 1, "UTF-8").trim();
            String contents = new String(packet.dataBuf, 186, packet.packetLength - 186, "UTF-8").trim();

            // A groupName equal to loginId is dropped before the code A reply is sent.
            if (groupName.equalsIgnoreCase(loginId)) return;
            sendLeadingCodeA(groupName, groupId, sender, receiveDate, receiveTime);

            NKGonLineDBUtl.dbUpdateGroupMemberAnonymous(this, groupId, groupName, receiver);
            if (deliver.equalsIgnoreCase("Y")) {
                receiveMessage(groupId, receiver, receiveDate + receiveTime, contents, 1, true, groupName, "TEXT", receiveDate + receiveTime, false);
            } else {
                receiveMessage(groupId, receiver, receiveDate + receiveTime, contents, 1, false, groupName, "TEXT", receiveDate + receiveTime, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCodeD(PackageData packet) {
        // 155 bytes cover serverId at 125-154. Sender and receiver are parsed, but only serverId
        // and receiveDate reach the update.
        if (packet.packetLength < 125 + 30) return;
        try {
            String sender = new String(packet.dataBuf, 41, 40, "UTF-8").trim();
            String receiveDate = new String(packet.dataBuf, 81, 14, "UTF-8").trim();
            String receiver = new String(packet.dataBuf, 95, 30, "UTF-8").trim();
            String serverId = new String(packet.dataBuf, 125, 30, "UTF-8").trim();
            NKGonLineDBUtl.dbUpdateReadForOracle(this, serverId, receiveDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCodeE(PackageData packet) {
        if (packet.packetLength < 81) return;
        try {
            String sender = new String(packet.dataBuf, 41, 40, "UTF-8").trim();
            // The stored source starts as null, so equalsIgnoreCase fails and the first packet is
            // always checked.
            Date curDate = new Date();

            // repeated status packets from the same source within 5 seconds are ignored
            if (sender.equalsIgnoreCase(leadingCodeESourceId)) {
                if (curDate.getTime()-leadingCodeETime>5000) {
                    checkOffLine(sender);
                }
            } else {
                checkOffLine(sender);
            }
            // Source and time are stored on every packet, even a suppressed one, so the window
            // restarts each time. Packets from one source at 0, 3, 6 and 9 s trigger checkOffLine
            // only at 0, since every gap is 3 s.
            leadingCodeESourceId = sender;
            leadingCodeETime = curDate.getTime();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}

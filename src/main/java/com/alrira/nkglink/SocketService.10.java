package com.alrira.nkglink;
import android.app.Service;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Service that decodes leading-code packets into database rows, download queue entries and
 * broadcasts. Each handler ignores packets shorter than its fixed layout and swallows parse
 * errors.
 */
public class SocketService extends Service {

    private HashMap<String, String> linkFilePath;
    private String loginId; //本身ID
    private String lastTalkDateTime; //最後一次通話的日期時間
    private boolean isRenew; //是否從下載開始更新舊資料
    private boolean haveGmt; //是否連接Server正常，有收到GMT
    private boolean activityOnline; //Activity是否在前景
    private String activityTargetId; //如果在執行Activity，該Activity的TargetId
    /**
     * Pending download entries. Each one is a map of string keys, and duplicates are found by
     * whole-map equality.
     */
    private LinkedList<HashMap<String, Object>> loadFileQueue;
    /**
     * Must hold String values under LOAD and FILE_NAME. The duplicate checks cast and read them
     * with no null check.
     */
    private HashMap<String, Object> loadFileStatus; //下載檔案的狀態HashMap
    /**
     * Together with lastSourceId, holds the key of the last accepted ZD packet for the repeat
     * guard.
     */
    private String lastLocalDateTime;
    private String lastSourceId;
    private String fileDownloadId;

    //處理接收到的資料
    private void processLeadingCodeZZ9(PackageData packageData) {

        // Layout: id at bytes 3..102 and update date-time at 103..116, so 117 bytes is the
        // minimum. Shorter packets are ignored.
        if(packageData.packetLength < 117) {
            return;
        }

        try {

            // Offsets count bytes, not characters. A multi-byte UTF-8 character cut at a field
            // edge decodes to a replacement character, and trim drops the space padding.
            String portraitID = new String(packageData.dataBuf, 3, 100, "UTF-8").trim();
            String portraitUpdateDateTime = new String(packageData.dataBuf, 103, 14, "UTF-8").trim();
            String oldUpdateDateTime = "";

            // The own portrait is compared with the saved preference, others with the friend
            // table. An unknown friend or a missing PORTRAIT_UPD leaves "", so any non-empty date
            // queues a download.
            if(portraitID.equalsIgnoreCase(loginId)) {
                oldUpdateDateTime = PreferenceForLink.getPortraitDateTime(this);
            }
            else {
                HashMap<String, String> friendEntry = new HashMap<String, String>();
                if(NKGonLineDBUtl.dbQueryFriend(this, portraitID, friendEntry) == true) {
                    if(friendEntry.get("PORTRAIT_UPD") != null) {
                        oldUpdateDateTime = friendEntry.get("PORTRAIT_UPD");
                    }
                }
            }

            if(!oldUpdateDateTime.equals(portraitUpdateDateTime)) {
                String fileName = Utl.getPortraitName(portraitID) + ".jpg";
                HashMap<String, Object> fileEntry = new HashMap<String, Object>();
                fileEntry.put("LOAD", "DOWNLOAD");
                fileEntry.put("FILE_NAME", fileName);
                fileEntry.put("TYPE", "PORTRAIT");
                fileEntry.put("KIND", "");
                // The first 8 characters are the date and the last 6 the time. A value shorter
                // than 14 characters after trim makes substring throw, and the catch leaves
                // nothing queued.
                fileEntry.put("DATE", portraitUpdateDateTime.substring(0, 8));
                fileEntry.put("TIME", portraitUpdateDateTime.substring(8, 14));
                fileEntry.put("TARGET_ID", portraitID);
                fileEntry.put("TARGET_NAME", "");
                fileEntry.put("GROUP_ID", "");
                fileEntry.put("NOTIFY", "N");
                // indexOf compares whole maps with HashMap.equals, so an entry counts as queued
                // only if every key and value matches. The second check skips a file whose name
                // matches the one downloading now, ignoring case.
                if (loadFileQueue.indexOf(fileEntry) >= 0)
                    return;
                else if (((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
                    if (((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName))
                        return;
                }
                loadFileQueue.add(fileEntry);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZB(PackageData packageData) {
        // Layout: version at bytes 2..41 and update date-time at 42..56, so 57 bytes is the
        // minimum.
        if(packageData.packetLength < 57) {
            return;
        }

        try {

            String appVersion = new String(packageData.dataBuf, 2, 40, "UTF-8").trim();
            String appUpdateDateTime = new String(packageData.dataBuf, 42, 15, "UTF-8").trim();
            broadcastAppVersion(appVersion, appUpdateDateTime);

        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZD(PackageData packageData) {
        // The fixed fields end at byte 287, tempDateTime being the last. Packets shorter than 289
        // bytes are ignored.
        if(packageData.packetLength < 289) {
            return;
        }

        try {

            String sourceId = new String(packageData.dataBuf, 2, 40, "UTF-8").trim();
            String groupId = new String(packageData.dataBuf, 42, 60, "UTF-8").trim();
            String targetId = new String(packageData.dataBuf, 102, 40, "UTF-8").trim();

            if(sourceId.equalsIgnoreCase(loginId) || targetId.equalsIgnoreCase(loginId)) {
                String sourceName = new String(packageData.dataBuf, 142, 30, "UTF-8").trim();
                String localDate = new String(packageData.dataBuf, 172, 8, "UTF-8").trim();
                String localTime = new String(packageData.dataBuf, 180, 6, "UTF-8").trim();
                String localDateTime = localDate + localTime;
                // A ZD packet is dropped as a repeat when its local date-time and target id both
                // equal the last accepted packet's. Only one pair is kept, so only back-to-back
                // repeats are caught.
                if(localDateTime.equals(lastLocalDateTime) == true) {
                    if(targetId.equals(lastSourceId) == true) {
                        return;
                    }
                }

                // The repeat guard is set before the counts are parsed. A packet that fails later
                // still counts as seen, and an identical resend is then dropped.
                lastLocalDateTime = localDateTime;
                lastSourceId = targetId;

                String notify = new String(packageData.dataBuf, 186, 1, "UTF-8").trim();
                String serverDateTime = new String(packageData.dataBuf, 187, 14, "UTF-8").trim();
                // Server date-times are fixed 14-digit strings, so string order is time order. The
                // newest is kept and persisted, but never while isRenew is set.
                if( !isRenew && (serverDateTime.compareTo(lastTalkDateTime) > 0) ) {
                    lastTalkDateTime = serverDateTime;
                    PreferenceForLink.saveLastTalkDateTime(this, serverDateTime);
                }
                // A blank or non-numeric count throws NumberFormatException. The catch at the end
                // swallows it and the rest of the packet is skipped.
                int receiveCount = Integer.parseInt(new String(packageData.dataBuf, 201, 3, "UTF-8").trim());
                int readCount = Integer.parseInt(new String(packageData.dataBuf, 204, 3, "UTF-8").trim());

                String type = new String(packageData.dataBuf, 207, 10, "UTF-8").trim();
                // One-letter codes are widened to names. Any other value stays as read and matches
                // no branch below, so only the repeat guard and the last talk time change.
                if(type.equalsIgnoreCase("F")) {type = "FILE";}
                else if(type.equalsIgnoreCase("I")) {type = "ILL";}
                else if(type.equalsIgnoreCase("P")) {type = "PHOTO";}
                else if(type.equalsIgnoreCase("S")) {type = "SOUND";}
                else if(type.equalsIgnoreCase("T")) {type = "TEXT";}

                String kind = new String(packageData.dataBuf, 217, 10, "UTF-8").trim();
                String tempId = new String(packageData.dataBuf, 227, 30, "UTF-8").trim();
                boolean isSelf = tempId.equals(fileDownloadId);
                String tempDateTime = new String(packageData.dataBuf, 257, 30, "UTF-8").trim();
                // credition is everything after the fixed 287-byte header, up to the packet's end.
                // A 300-byte packet gives 13 bytes at offsets 287..299. It is the only
                // variable-length field.
                String credition = new String(packageData.dataBuf, 287, packageData.packetLength - 287, "UTF-8").trim();

                if(type.equalsIgnoreCase("TEXT") || type.equalsIgnoreCase("SOUND")) {

                    // receiveMessage takes 0 when groupId is empty and 1 otherwise. Direct chats
                    // are filed under the other party: sourceId when this login is the target,
                    // targetId otherwise.
                    if(groupId.length() == 0) {
                        if(targetId.equalsIgnoreCase(loginId)) {
                            receiveMessage(sourceId, "", localDateTime, credition, 0, false, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                            broadcastRefresh("REFRESH_CHAT");
                        }
                        else {
                            // The ZG packet goes out only when the target is not this login.
                            // Packets addressed to this login just refresh the chat screen.
                            sendLeadingCodeZG("", targetId, localDateTime);

                            if(notify.equalsIgnoreCase("Y")) {
                                receiveMessage(targetId, sourceName, localDateTime, credition, 0, true, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                            }
                            else {
                                receiveMessage(targetId, sourceName, localDateTime, credition, 0, false, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                            }
                        }
                    }
                    else {
                        if(targetId.equalsIgnoreCase(loginId)) {
                            receiveMessage(groupId, "", localDateTime, credition, 1, false, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                            broadcastRefresh("REFRESH_CHAT");
                        }
                        else {
                            sendLeadingCodeZG(groupId, targetId, localDateTime);
                            // The sender's name is stored for the group member before the message
                            // is recorded.
                            NKGonLineDBUtl.dbUpdateGroupMemberAnonymous(this, groupId, targetId, sourceName);

                            if(notify.equalsIgnoreCase("Y")) {
                                receiveMessage(groupId, sourceName, localDateTime, credition, 1, true, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                            }
                            else {
                                receiveMessage(groupId, sourceName, localDateTime, credition, 1, false, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                            }
                        }
                    }

                    if(targetId.equalsIgnoreCase(loginId)) {
                        if (type.equalsIgnoreCase("SOUND") || type.equalsIgnoreCase("FILE")) {

                            if (groupId.length() == 0) {
                                NKGonLineDBUtl.dbUpdateTalkSend(this, sourceId, localDateTime, true); //更新回音
                            } else {
                                NKGonLineDBUtl.dbUpdateTalkSend(this, groupId, localDateTime, true); //更新回音
                            }
                        }
                    }
                }
                else if(type.equalsIgnoreCase("ILL")) {
                    if(groupId.length() == 0) {
                        // An image already in the database is recorded at once. Otherwise a
                        // download entry is built and queued below.
                        if(NKGonLineDBUtl.dbExistImage(this, credition) == true) {
                            if(targetId.equalsIgnoreCase(loginId)) {
                                receiveMessage(sourceId, "", localDateTime, credition, 0, false, targetId, "ILL", serverDateTime, isSelf, receiveCount, readCount);
                                broadcastRefresh("REFRESH_CHAT");
                            }
                            else {
                                sendLeadingCodeZG("", targetId, localDateTime);

                                if(notify.equalsIgnoreCase("Y")) {
                                    receiveMessage(targetId, sourceName, localDateTime, credition, 0, true, targetId, "ILL", serverDateTime, isSelf, receiveCount, readCount);
                                }
                                else {
                                    receiveMessage(targetId, sourceName, localDateTime, credition, 0, false, targetId, "ILL", serverDateTime, isSelf, receiveCount, readCount);
                                }
                            }
                        }
                        else {
                            HashMap<String, Object> fileEntry = new HashMap<String, Object>();
                            fileEntry.put("LOAD", "DOWNLOAD");
                            fileEntry.put("FILE_NAME", credition);
                            fileEntry.put("TYPE", "ILL");
                            fileEntry.put("KIND", kind);
                            fileEntry.put("DATE", localDate);
                            fileEntry.put("TIME", localTime);
                            fileEntry.put("GROUP_ID", "");
                            if(targetId.equalsIgnoreCase(loginId)) {
                                fileEntry.put("NOTIFY", "N");
                            }
                            else {
                                fileEntry.put("NOTIFY", notify);
                            }
                            fileEntry.put("SERVER_DATE_TIME", serverDateTime);
                            if(isSelf) {
                                fileEntry.put("IS_SELF", "Y");
                            }
                            else {
                                fileEntry.put("IS_SELF", "N");
                            }
                            // The entry is filed under the other party. For an incoming image
                            // NOTIFY is "N", and this overwrites the value set above.
                            if(targetId.equalsIgnoreCase(loginId)) {
                                fileEntry.put("TARGET_ID", sourceId);
                                fileEntry.put("TARGET_NAME", "");
                                fileEntry.put("NOTIFY", "N");
                            }
                            else {
                                fileEntry.put("TARGET_ID", targetId);
                                fileEntry.put("TARGET_NAME", sourceName);
                                fileEntry.put("NOTIFY", notify);
                            }

                            // Returning here leaves the method before receiveMessage. A repeated
                            // image packet therefore neither records the message again nor queues
                            // a second download.
                            if (loadFileQueue.indexOf(fileEntry) >= 0)
                                return;
                            else if (((String)loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
                                if (((String)loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(credition))
                                    return;
                            }

                            if(targetId.equalsIgnoreCase(loginId)) {
                                receiveMessage(sourceId, "", localDateTime, credition, 0, false, targetId, "ILL", serverDateTime, isSelf, receiveCount, readCount);
                                broadcastRefresh("REFRESH_CHAT");
                            }
                            else {
                                // When this login is not the target, the message is only written
                                // to the database. This path sends no refresh broadcast and no ZG
                                // reply.
                                receiveMessageOnlyDB(targetId, sourceName, localDateTime, credition, 0, false, targetId, "ILL", serverDateTime, isSelf, receiveCount, readCount);
                            }

                            loadFileQueue.add(fileEntry);
                        }
                    }
                    else {

                        if(NKGonLineDBUtl.dbExistImage(this, credition) == true) {

                            if(targetId.equalsIgnoreCase(loginId)) {
                                receiveMessage(groupId, "", localDateTime, credition, 1, false, targetId, "ILL", serverDateTime, isSelf, receiveCount, readCount);
                                broadcastRefresh("REFRESH_CHAT");
                            }
                            else {
                                sendLeadingCodeZG(groupId, targetId, localDateTime);
                                NKGonLineDBUtl.dbUpdateGroupMemberAnonymous(this, groupId, targetId, sourceName);

                                if(notify.equalsIgnoreCase("Y")) {
                                    receiveMessage(groupId, sourceName, localDateTime, credition, 1, true, targetId, "ILL", serverDateTime, isSelf, receiveCount, readCount);
                                }
                                else {
                                    receiveMessage(groupId, sourceName, localDateTime, credition, 1, false, targetId, "ILL", serverDateTime, isSelf, receiveCount, readCount);
                                }
                            }
                        }
                        else {
                            HashMap<String, Object> fileEntry = new HashMap<String, Object>();
                            fileEntry.put("LOAD", "DOWNLOAD");
                            fileEntry.put("FILE_NAME", credition);
                            fileEntry.put("TYPE", "ILL");
                            fileEntry.put("KIND", kind);
                            fileEntry.put("DATE", localDate);
                            fileEntry.put("TIME", localTime);
                            fileEntry.put("GROUP_ID", groupId);
                            fileEntry.put("SERVER_DATE_TIME", serverDateTime);
                            if(isSelf) {
                                fileEntry.put("IS_SELF", "Y");
                            }
                            else {
                                fileEntry.put("IS_SELF", "N");
                            }
                            if(targetId.equalsIgnoreCase(loginId)) {
                                fileEntry.put("TARGET_ID", sourceId);
                                fileEntry.put("TARGET_NAME", "");
                                fileEntry.put("NOTIFY", "N");
                            }
                            else {
                                fileEntry.put("TARGET_ID", targetId);
                                fileEntry.put("TARGET_NAME", sourceName);
                                fileEntry.put("NOTIFY", notify);
                            }

                            if (loadFileQueue.indexOf(fileEntry) >= 0)
                                return;
                            else if (((String)loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
                                if (((String)loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(credition))
                                    return;
                            }

                            if(targetId.equalsIgnoreCase(loginId)) {
                                receiveMessage(groupId, "", localDateTime, credition, 1, false, targetId, "ILL", serverDateTime, isSelf, receiveCount, readCount);
                                broadcastRefresh("REFRESH_CHAT");
                            }
                            else {
                                receiveMessageOnlyDB(groupId, sourceName, localDateTime, credition, 1, false, targetId, "ILL", serverDateTime, isSelf, receiveCount, readCount);
                            }

                            loadFileQueue.add(fileEntry);
                        }
                    }
                }
                else if(type.equalsIgnoreCase("PHOTO")) {
                    // Photo downloads use the small-image name derived from credition. The
                    // duplicate checks below compare that name, not credition.
                    String fileName = Utl.getSmallImageFileName(credition);
                    if(groupId.length() == 0) {

                        // A photo with isSelf set is recorded straight away, without the database
                        // check or a download.
                        if(isSelf) {
                            receiveMessage(sourceId, "", localDateTime, credition, 0, false, targetId, "PHOTO", serverDateTime, isSelf, receiveCount, readCount);
                            broadcastRefresh("REFRESH_FRIEND");
                        }
                        else {
                            if(NKGonLineDBUtl.dbExistImage(this, credition) == true) {
                                if(targetId.equalsIgnoreCase(loginId)) {
                                    receiveMessage(sourceId, "", localDateTime, credition, 0, false, targetId, "PHOTO", serverDateTime, isSelf, receiveCount, readCount);
                                    broadcastRefresh("REFRESH_CHAT");
                                }
                                else {
                                    sendLeadingCodeZG("", targetId, localDateTime);

                                    if(notify.equalsIgnoreCase("Y")) {
                                        receiveMessage(targetId, sourceName, localDateTime, credition, 0, true, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                                    }
                                    else {
                                        receiveMessage(targetId, sourceName, localDateTime, credition, 0, false, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                                    }
                                }
                            }
                            else {
                                // For a photo not yet in the database no message is recorded here;
                                // only the small-image download is queued.
                                HashMap<String, Object> fileEntry = new HashMap<String, Object>();
                                fileEntry.put("LOAD", "DOWNLOAD");
                                fileEntry.put("FILE_NAME", fileName);
                                fileEntry.put("TYPE", "PHOTO");
                                fileEntry.put("KIND", "SMALL");
                                fileEntry.put("DATE", localDate);
                                fileEntry.put("TIME", localTime);
                                fileEntry.put("GROUP_ID", "");
                                fileEntry.put("SERVER_DATE_TIME", serverDateTime);
                                // The counts are stored as Integer objects and take part in the
                                // HashMap.equals duplicate check.
                                fileEntry.put("RECEIVE_COUNT", receiveCount);
                                fileEntry.put("READ_COUNT", readCount);
                                if (isSelf)
                                    fileEntry.put("IS_SELF", "Y");
                                else
                                    fileEntry.put("IS_SELF", "N");
                                if(targetId.equalsIgnoreCase(loginId)) {
                                    fileEntry.put("TARGET_ID", sourceId);
                                    fileEntry.put("TARGET_NAME", "");
                                    fileEntry.put("NOTIFY", "N");
                                }
                                else {
                                    fileEntry.put("TARGET_ID", targetId);
                                    fileEntry.put("TARGET_NAME", sourceName);
                                    fileEntry.put("NOTIFY", notify);
                                }

                                if (loadFileQueue.indexOf(fileEntry) >= 0)
                                    return;
                                else if (((String)loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
                                    if (((String)loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName))
                                        return;
                                }

                                loadFileQueue.add(fileEntry);
                            }
                        }
                    }
                    else {

                        if(isSelf) {
                            receiveMessage(groupId, "", localDateTime, credition, 1, false, targetId, "PHOTO", serverDateTime, isSelf, receiveCount, readCount);
                            broadcastRefresh("REFRESH_CHAT");
                        }
                        else {
                            if(NKGonLineDBUtl.dbExistImage(this, credition) == true) {
                                if(targetId.equalsIgnoreCase(loginId)) {
                                    receiveMessage(groupId, "", localDateTime, credition, 1, false, targetId, "PHOTO", serverDateTime, isSelf, receiveCount, readCount);
                                    broadcastRefresh("REFRESH_CHAT");
                                }
                                else {
                                    sendLeadingCodeZG(groupId, targetId, localDateTime);

                                    if(notify.equalsIgnoreCase("Y")) {
                                        receiveMessage(groupId, sourceName, localDateTime, credition, 1, true, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                                    }
                                    else {
                                        receiveMessage(groupId, sourceName, localDateTime, credition, 1, false, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                                    }
                                }
                            }
                            else {
                                HashMap<String, Object> fileEntry = new HashMap<String, Object>();
                                fileEntry.put("LOAD", "DOWNLOAD");
                                fileEntry.put("FILE_NAME", fileName);
                                fileEntry.put("TYPE", "PHOTO");
                                fileEntry.put("KIND", "SMALL");
                                fileEntry.put("DATE", localDate);
                                fileEntry.put("TIME", localTime);
                                fileEntry.put("GROUP_ID", groupId);
                                fileEntry.put("SERVER_DATE_TIME", serverDateTime);
                                fileEntry.put("RECEIVE_COUNT", receiveCount);
                                fileEntry.put("READ_COUNT", readCount);
                                if (isSelf)
                                    fileEntry.put("IS_SELF", "Y");
                                else
                                    fileEntry.put("IS_SELF", "N");
                                if(targetId.equalsIgnoreCase(loginId)) {
                                    fileEntry.put("TARGET_ID", sourceId);
                                    fileEntry.put("TARGET_NAME", "");
                                    fileEntry.put("NOTIFY", "N");
                                }
                                else {
                                    fileEntry.put("TARGET_ID", targetId);
                                    fileEntry.put("TARGET_NAME", sourceName);
                                    fileEntry.put("NOTIFY", notify);
                                }

                                if (loadFileQueue.indexOf(fileEntry) >= 0)
                                    return;
                                else if (((String)loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
                                    if (((String)loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName))
                                        return;
                                }

                                loadFileQueue.add(fileEntry);
                            }
                        }
                    }
                }
                else if(type.equalsIgnoreCase("FILE")) {
                    String[] detailItems = credition.split(";");

                    // For FILE, credition is "fileId;fileName;fileSize", and fields past the third
                    // are ignored. With fewer than three fields only the ZG reply is sent and
                    // nothing is recorded.
                    if(detailItems.length < 3) {
                        if(groupId.length() == 0) {
                            sendLeadingCodeZG("", targetId, localDateTime);
                        }
                        else {
                            sendLeadingCodeZG(groupId, targetId, localDateTime);
                        }
                        return;
                    }

                    String fileId = detailItems[0];
                    String fileName = detailItems[1];
                    String fileSize = detailItems[2];
                    // Only the last path segment of the sender's name is used, so "dir/sub/a.txt"
                    // is saved as "a.txt" in the DOWNLOAD directory.
                    String localFileName = baseFileName(fileName);

                    if(isSelf == false) {
                        String fileExt = Utl.getFileExt(localFileName);
                        String prefixName;
                        if(fileExt.length() > 0) {
                            fileExt = "." + fileExt;
                            prefixName = localFileName.replace(fileExt, "");
                        }
                        else {
                            prefixName = localFileName;
                        }
                        String savePath = linkFilePath.get("DOWNLOAD") + "/" + localFileName;
                        File tempFile = new File(savePath);
                        int i = 1;
                        // Tries the plain name, then "-1" through "-9" before the extension. If
                        // getFileExt gives "pdf", that is report.pdf, report-1.pdf ...
                        // report-9.pdf. When all of them exist, the last candidate is kept.
                        while(tempFile.exists() && i < 10) {
                            savePath = linkFilePath.get("DOWNLOAD") + "/" + prefixName + "-" + Integer.toString(i) + fileExt;
                            tempFile = new File(savePath);
                            i++;
                        }

                        // "U" is used when this login is the target and "D" otherwise. With isSelf
                        // set no map row is written.
                        if(targetId.equalsIgnoreCase(loginId)) {
                            NKGonLineDBUtl.dbInsertMapFile(this, fileId, savePath, fileSize, "U");
                        }
                        else {
                            NKGonLineDBUtl.dbInsertMapFile(this, fileId, savePath, fileSize, "D");
                        }
                    }

                    if(groupId.length() == 0) {
                        if(targetId.equalsIgnoreCase(loginId)) {
                            // FILE messages carry fileId as their content, not the raw credition
                            // string.
                            receiveMessage(sourceId, "", localDateTime, fileId, 0, false, targetId, "FILE", serverDateTime, isSelf, receiveCount, readCount);
                            broadcastRefresh("REFRESH_CHAT");
                        }
                        else {
                            sendLeadingCodeZG("", targetId, localDateTime);

                            if(notify.equalsIgnoreCase("Y")) {
                                receiveMessage(targetId, sourceName, localDateTime, fileId, 0, true, targetId, "FILE", serverDateTime, isSelf, receiveCount, readCount);
                            }
                            else {
                                receiveMessage(targetId, sourceName, localDateTime, fileId, 0, false, targetId, "FILE", serverDateTime, isSelf, receiveCount, readCount);
                            }
                        }
                    }
                    else {
                        if(targetId.equalsIgnoreCase(loginId)) {
                            receiveMessage(groupId, "", localDateTime, fileId, 1, false, targetId, "FILE", serverDateTime, isSelf, receiveCount, readCount);
                            broadcastRefresh("REFRESH_CHAT");
                        }
                        else {
                            sendLeadingCodeZG(groupId, targetId, localDateTime);
                            NKGonLineDBUtl.dbUpdateGroupMemberAnonymous(this, groupId, targetId, sourceName);

                            if(notify.equalsIgnoreCase("Y")) {
                                receiveMessage(groupId, sourceName, localDateTime, fileId, 1, true, targetId, "FILE", serverDateTime, isSelf, receiveCount, readCount);
                            }
                            else {
                                receiveMessage(groupId, sourceName, localDateTime, fileId, 1, false, targetId, "FILE", serverDateTime, isSelf, receiveCount, readCount);
                            }
                        }
                    }

                    if(targetId.equalsIgnoreCase(loginId)) {
                        if (groupId.length() == 0) {
                            NKGonLineDBUtl.dbUpdateTalkSend(this, sourceId, localDateTime, true); //更新回音
                        } else {
                            NKGonLineDBUtl.dbUpdateTalkSend(this, groupId, localDateTime, true); //更新回音
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the last segment of name, as File.getName does. "." and ".." come back empty, so
     * neither can stand for a directory in the save path.
     */
    private static String baseFileName(String name) {
        String base = new File(name).getName();
        if(base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    private void processLeadingCodeZF(PackageData packageData) {

        // Layout: server GMT at bytes 2..11, so 12 bytes is the minimum.
        if(packageData.packetLength < 12) {
            return;
        }

        try {
            String serverGmt = new String(packageData.dataBuf, 2, 10, "UTF-8").trim();
            // Receiving this packet is what sets haveGmt and announces NETWORK_ON. The GMT is
            // saved as a string, unparsed.
            haveGmt = true;
            broadcastRefresh("NETWORK_ON");
            PreferenceForLink.saveServerGMT(this, serverGmt);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZG(PackageData packageData) {

        // Layout ends with serverDateTime at bytes 189..202, so 203 bytes is the minimum. A
        // non-numeric receive count drops the whole packet in the catch.
        if(packageData.packetLength < 203) {
            return;
        }

        try {

            String sourceId = new String(packageData.dataBuf, 2, 40, "UTF-8").trim();
            String groupId = new String(packageData.dataBuf, 42, 60, "UTF-8").trim();
            String targetId = new String(packageData.dataBuf, 102, 40, "UTF-8").trim();
            String localDate = new String(packageData.dataBuf, 142, 8, "UTF-8").trim();
            String localTime = new String(packageData.dataBuf, 150, 6, "UTF-8").trim();
            String sourceName = new String(packageData.dataBuf, 156, 30, "UTF-8").trim();
            int receiveCount = Integer.parseInt(new String(packageData.dataBuf, 186, 3, "UTF-8").trim());
            String serverDateTime = new String(packageData.dataBuf, 189, 14, "UTF-8").trim();

            if( !isRenew && (serverDateTime.compareTo(lastTalkDateTime) > 0) ) {
                lastTalkDateTime = serverDateTime;
                PreferenceForLink.saveLastTalkDateTime(this, serverDateTime);
            }

            if(groupId.length() == 0) {
                NKGonLineDBUtl.dbUpdateReceiveCount(this, sourceId, localDate+localTime, receiveCount);
                // The database is always updated. The broadcast goes out only when the activity is
                // in front and showing this same conversation.
                if(activityOnline) {
                    if(activityTargetId.equalsIgnoreCase(sourceId)) {
                        broadcastRefreshCount("REFRESH_RECEIVE_COUNT", sourceId, localDate, localTime, receiveCount);
                    }
                }
            }
            else {
                NKGonLineDBUtl.dbUpdateReceiveCount(this, groupId, localDate+localTime, receiveCount);
                if(activityOnline) {
                    if(activityTargetId.equalsIgnoreCase(groupId)) {
                        broadcastRefreshCount("REFRESH_RECEIVE_COUNT", groupId, localDate, localTime, receiveCount);
                    }
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}

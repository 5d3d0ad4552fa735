package com.alrira.nkglink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Service that stores incoming talks, routes each to the open chat screen (broadcast on
 * MY_BROADCAST) or to a system notification, and resends rows still marked unsent.
 */
public class SocketService extends Service {
    private String loginId;
    private String loginName;
    /**
     * Together with activityOnline and activityPause, this decides whether a message is broadcast
     * to the open screen or raised as a notification.
     */
    private String activityTargetId;
    private boolean activityOnline;
    private boolean activityPause;
    private String MY_BROADCAST;
    /**
     * Values are parsed with Boolean.parseBoolean, so a missing key or any text other than "true"
     * counts as off.
     */
    private HashMap<String, String> notifySetupMap;
    /**
     * Every notification is posted under id 1 and replaces the previous one, so this running total
     * is the only record of how many arrived; it is also saved to preferences.
     */
    private int totalNotiCount;

    private void receiveMessage(String talkId, String talkName, String talkDateTime,
                                String message, int talkGroup, boolean talkSend, String talkSayId
                                , String talkType, String serverDateTime, boolean isSelf,
                                int receiveCount, int readCount){

        // The notify step runs only when the DB step returns true, so a repeated message from
        // someone else raises nothing.
        if(receiveMessageOnlyDB(talkId, talkName, talkDateTime, message
                , talkGroup, talkSend, talkSayId, talkType, serverDateTime, isSelf, receiveCount, readCount)){
            receiveMessageOnlyNotify(talkId, talkName, talkDateTime, message
                    , talkGroup, talkSend, talkSayId, talkType, serverDateTime, isSelf, receiveCount, readCount);
        }

    }

    private boolean receiveMessageOnlyDB(String talkId, String talkName, String talkDateTime,
                                String message, int talkGroup, boolean talkSend, String talkSayId
                                , String talkType, String serverDateTime, boolean isSelf){

        return receiveMessageOnlyDB(talkId, talkName, talkDateTime, message, talkGroup, talkSend
                , talkSayId, talkType, serverDateTime, isSelf, 0, 0);
    }

    /**
     * Returns false for a talk already stored from another sayer (a duplicate) or a failed insert.
     * An existing talk sent by loginId is an echo of our own message: its server time and counts
     * are refreshed and true is returned.
     */
    private boolean receiveMessageOnlyDB(String talkId, String talkName, String talkDateTime,
                                         String message, int talkGroup, boolean talkSend, String talkSayId
            , String talkType, String serverDateTime, boolean isSelf, int receiveCount, int readCount){
        boolean success;

        if(NKGonLineDBUtl.dbExistTalk(this, talkId, talkSayId, talkDateTime, talkName)){
            if(talkSayId.equalsIgnoreCase(loginId)){
                NKGonLineDBUtl.dbUpdateTalkServerDateTime(this, talkId, talkSayId, talkDateTime, serverDateTime);
                NKGonLineDBUtl.dbUpdateReadCount(this, talkId, talkDateTime, true, readCount);
                NKGonLineDBUtl.dbUpdateReceiveCount(this, talkId, talkDateTime, receiveCount);
            }else{
                return false;
            }
            NKGonLineDBUtl.dbUpdateLastTalk(this, talkId, talkName, "", talkGroup, serverDateTime, talkType, message);
        }else{
            // dbInsertTalk signals failure with a negative result; zero or more counts as stored.
            success = NKGonLineDBUtl.dbInsertTalk(this, talkId, talkName, talkSayId, talkName, talkGroup
                    , talkDateTime, serverDateTime, isSelf, talkType, message, receiveCount, readCount) >= 0;

            if(!success) return false;
        }

        return true;
    }

    private void receiveMessageOnlyNotify(String talkId, String talkName, String talkDateTime,
                                String message, int talkGroup, boolean talkSend, String talkSayId
                                , String talkType, String serverDateTime, boolean isSelf){

        receiveMessageOnlyNotify(talkId, talkName, talkDateTime, message, talkGroup, talkSend
                , talkSayId, talkType, serverDateTime, isSelf, 0, 0);
    }

    /**
     * Suppressed for a one-to-one talk whose friend row has IS_GROUP "8", and for any group talk
     * whose id has no friend row. A one-to-one talk with no friend row still goes on.
     */
    private void receiveMessageOnlyNotify(String talkId, String talkName, String talkDateTime,
                                          String message, int talkGroup, boolean talkSend, String talkSayId
            , String talkType, String serverDateTime, boolean isSelf, int receiveCount, int readCount){

        HashMap<String, String> friendMap = new HashMap<>();
        boolean bExistInFriend = NKGonLineDBUtl.dbQueryFriend(this, talkId, friendMap);
        String isGroup;

        if(talkGroup == 0){
            isGroup = friendMap.get("IS_GROUP");

            if (isGroup != null){
                if(isGroup.equals("8")){
                    return;
                }
            }
        }else{
            if (!bExistInFriend){
                return;
            }
        }

        //sayId is me =>no send notification
        if(talkSayId.equalsIgnoreCase(loginId)) talkSend = false;

        // Only the chat for talkId, open and not paused, gets a live broadcast, and it gets one
        // even for our own messages. Every other case falls back to a notification, which our own
        // messages never get.
        if(talkId.equalsIgnoreCase(activityTargetId)){
            if(activityOnline){
                if(activityPause){
                    if(talkSend)
                        notificationMessage(talkId, talkName, talkDateTime, message, talkGroup, talkType, serverDateTime, isSelf, receiveCount, readCount);
                }else{
                    broadcastMessage(talkId, talkName, talkDateTime, message, talkGroup, talkSayId, talkType, serverDateTime, isSelf, receiveCount, readCount);
                }
            }else{
                if(talkSend)
                    notificationMessage(talkId, talkName, talkDateTime, message, talkGroup, talkType, serverDateTime, isSelf, receiveCount, readCount);
            }
        }else{
            if(talkSend)
                notificationMessage(talkId, talkName, talkDateTime, message, talkGroup, talkType, serverDateTime, isSelf, receiveCount, readCount);
        }
    }

    /**
     * Deduplicated on talkId plus talkDateTime, so a repeated broadcast is neither stored nor
     * shown again. It is always shown as group 2, type TEXT, with talkDateTime also used as the
     * server time.
     */
    private void receiveBroadcastMessage(String talkId, String talkName, String talkDateTime,
                                          String message, boolean talkSend){

        if(NKGonLineDBUtl.dbExistBroadcastContent(this, talkId, talkDateTime)) return;

        NKGonLineDBUtl.dbInsertBroadcastContent(this, "2", talkId, talkName, talkDateTime, message);

        // This fixed tag is the activityTargetId under which the broadcast list screen registers
        // itself.
        if(activityTargetId.equalsIgnoreCase("接收廣播")){
            if(activityOnline){
                if(activityPause){
                    if(talkSend)
                        notificationMessage(talkId, talkName, talkDateTime, message, 2, "TEXT", talkDateTime, true);
                }else{
                    // talkSayId is empty here, so broadcastMessage treats the sender as someone
                    // else and, when the activity is online, sends a ZH code for talkId.
                    broadcastMessage(talkId, talkName, talkDateTime, message, 2, "", "TEXT", talkDateTime, true);
                }
            }else{
                if(talkSend)
                    notificationMessage(talkId, talkName, talkDateTime, message, 2, "TEXT", talkDateTime, true);
            }
        }else{
            if(talkSend)
                notificationMessage(talkId, talkName, talkDateTime, message, 2, "TEXT", talkDateTime, true);
        }
    }

    private void broadcastMessage(String talkId, String talkName, String talkDateTime,
                                  String message, int talkGroup, String talkSayId, String talkType
                                  , String serverDateTime, boolean isSelf){

        broadcastMessage(talkId, talkName, talkDateTime, message, talkGroup, talkSayId, talkType
                , serverDateTime, isSelf, 0, 0);
    }

    /**
     * talkDateTime must hold at least 14 characters: 0..7 go to DATE and 8..13 to TIME. A shorter
     * string throws StringIndexOutOfBoundsException, which nothing here catches.
     */
    private void broadcastMessage(String talkId, String talkName, String talkDateTime, String message
                                  , int talkGroup, String talkSayId, String talkType, String serverDateTime, boolean isSelf
            , int receiveCount, int readCount){

        Intent intent = new Intent(MY_BROADCAST);
        Bundle bundle = new Bundle();

        bundle.putString("TYPE", talkType);
        bundle.putString("ID", talkId);
        bundle.putString("SAY_ID", talkSayId);
        bundle.putString("NAME", talkName);
        bundle.putString("DATE", talkDateTime.substring(0, 8));
        bundle.putString("TIME", talkDateTime.substring(8, 14));
        bundle.putString("MESSAGE", message);
        bundle.putString("IS_GROUP", Integer.toString(talkGroup));
        bundle.putString("SERVER_DATE_TIME", serverDateTime);
        bundle.putBoolean("IS_SELF", isSelf);
        bundle.putInt("RECEIVE_COUNT", receiveCount);
        bundle.putInt("READ_COUNT", readCount);

        intent.putExtras(bundle);

        sendBroadcast(intent);

        // After delivery to the open screen, the server is sent a code for messages from others: C
        // for the ORACLE talk, otherwise ZH, with an empty group id for one-to-one talks.
        if(activityOnline){
            if(!talkSayId.equalsIgnoreCase(loginId)){
                if(talkId.equalsIgnoreCase("ORACLE")){
                    sendLeadingCodeC(talkId, loginId, talkDateTime, talkName);
                }else{
                    if(talkGroup == 0){
                        sendLeadingCodeZH("", talkSayId, talkDateTime);
                    }else{
                        sendLeadingCodeZH(talkId, talkSayId, talkDateTime);
                    }
                }
            }
        }
    }

    /**
     * The matching preference flag is saved before the broadcast, so the refresh is still recorded
     * when no receiver is registered.
     */
    private void broadcastRefresh(String type){
        if(type.equalsIgnoreCase("REFRESH_CHAT")){
            PreferenceForLink.saveUpdateChat(this, true);
        }else if(type.equalsIgnoreCase("REFRESH_FRIEND")){
            PreferenceForLink.saveUpdateFriend(this, true);
        }else if(type.equalsIgnoreCase("REFRESH_INFO")){
            PreferenceForLink.saveUpdateInfo(this, true);
        }

        broadcastRefresh(type, "");
    }

    private void broadcastRefresh(String type, String mainActId){

        Intent intent = new Intent(MY_BROADCAST);
        Bundle bundle = new Bundle();

        bundle.putString("TYPE", type);
        bundle.putString("CONTENT", mainActId);
        intent.putExtras(bundle);

        sendBroadcast(intent);
    }

    /**
     * Writes TYPE into the caller's bundle. A null bundle sends an intent with no extras, TYPE
     * included.
     */
    private void broadcastRefresh(String talkType, Bundle inBundle){

        Intent intent = new Intent(MY_BROADCAST);

        if(inBundle != null){
            inBundle.putString("TYPE", talkType);
            intent.putExtras(inBundle);
        }

        sendBroadcast(intent);
    }

    private void broadcastRefreshCount(String type, String sayId, String messageDate, String messageTime){

        broadcastRefreshCount(type, sayId, messageDate, messageTime, 0);
    }

    private void broadcastRefreshCount(String type, String sayId, String messageDate, String messageTime, int receiveCount){

        Intent intent = new Intent(MY_BROADCAST);
        Bundle bundle = new Bundle();

        bundle.putString("TYPE", type);
        bundle.putString("ID", sayId);
        bundle.putString("DATE", messageDate);
        bundle.putString("TIME", messageTime);
        bundle.putInt("COUNT", receiveCount);

        intent.putExtras(bundle);

        sendBroadcast(intent);
    }

    private void broadcastRefreshFileSend(String fileName, String messageDate, String messageTime, int percent){

        Intent intent = new Intent(MY_BROADCAST);
        Bundle bundle = new Bundle();

        bundle.putString("TYPE", "REFRESH_SEND");
        bundle.putString("FILE_NAME", fileName);
        bundle.putString("DATE", messageDate);
        bundle.putString("TIME", messageTime);
        bundle.putInt("PERCENT", percent);

        intent.putExtras(bundle);

        sendBroadcast(intent);
    }

    private void broadcastRefreshFileReceive(String fileName, long fileLength
            , long byteOffset, int error, String fileType){

        Intent intent = new Intent(MY_BROADCAST);
        Bundle bundle = new Bundle();

        bundle.putString("TYPE", "REFRESH_FILE_RECEIVE");
        bundle.putString("FILE_NAME", fileName);
        bundle.putLong("FILE_LENGTH", fileLength);
        bundle.putLong("BYTE_OFFSET", byteOffset);
        bundle.putInt("ERROR", error);
        bundle.putString("FILE_TYPE", fileType);
        intent.putExtras(bundle);

        sendBroadcast(intent);
    }

    private void broadcastFriendStatus(String id, String talkName, String status){

        Intent intent = new Intent(MY_BROADCAST);
        Bundle bundle = new Bundle();

        bundle.putString("TYPE", "FRIEND_STATUS");
        bundle.putString("ID", id);
        bundle.putString("NAME", talkName);
        bundle.putString("STATUS", status);

        intent.putExtras(bundle);

        sendBroadcast(intent);
    }

    private void broadcastAppVersion(String appName, String version){

        Intent intent = new Intent(MY_BROADCAST);
        Bundle bundle = new Bundle();

        bundle.putString("TYPE", "APP_VERSION");
        bundle.putString("NAME", appName);
        bundle.putString("VERSION", version);

        intent.putExtras(bundle);

        sendBroadcast(intent);
    }

    private void broadcastGroupMember(String allMember){
        Intent intent = new Intent(MY_BROADCAST);
        Bundle bundle = new Bundle();

        bundle.putString("TYPE", "REFRESH_GROUP_MEMBER");
        bundle.putString("ALL_MEMBER", allMember);
        intent.putExtras(bundle);

        sendBroadcast(intent);
    }

    /**
     * Adds bytes startPos .. startPos+length-2 as signed values and compares the low 8 bits with
     * the last byte. Signed and unsigned sums agree mod 256: 0xF0 + 0x20 gives -16 + 32 = 16, and
     * 0x10 must be the last byte. With length 1 the sum is 0, so the lone byte must be 0.
     */
    private boolean checkSum(byte[] inBuf, int startPos, int length){
        long sum = 0;

        for(int i = startPos; i<startPos+length-1; i++){
            sum += ((long)inBuf[i]);
        }

        // the last byte of the block holds the checksum
        return (byte)sum == inBuf[startPos+length-1];
    }

    private void notificationMessage(String talkId, String talkName, String talkDateTime
                                    , String message, int talkGroup, String talkType
                                    , String serverDateTime, boolean isSelf){

        notificationMessage(talkId, talkName, talkDateTime
                , message, talkGroup, talkType, serverDateTime, isSelf, 0, 0);
    }

    /**
     * An empty message returns before anything, even the REFRESH_CHAT refresh. Exceptions inside
     * the try, such as a talkDateTime shorter than 14 characters, are logged and swallowed.
     */
    private void notificationMessage(String talkId, String talkName, String talkDateTime
                                    , String message, int talkGroup, String talkType
                                    , String serverDateTime, boolean isSelf, int receiveCount, int readCount){

        if(message.length() == 0)
            return;

        broadcastRefresh("REFRESH_CHAT");

        try{

            boolean ringNoti;
            boolean ringSound;
            boolean ringVibrate;
            boolean ringFlash;
            String notifyFile = null;
            String isNotify = null;

            // Global settings are chosen by talkGroup. Other groups default to all on but are
            // dropped by the default case of the activity switch below, so they never show a
            // notification.
            switch(talkGroup){
                case 0:
                    if(talkId.equalsIgnoreCase("ORACLE")){
                        ringNoti = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_BROADCAST_NOTIFY"));
                        ringSound = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_BROADCAST_SOUND"));
                        ringVibrate = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_BROADCAST_VIBRATE"));
                        ringFlash = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_BROADCAST_FLASH"));
                    }else{
                        ringNoti = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_PERSONAL_NOTIFY"));
                        ringSound = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_PERSONAL_SOUND"));
                        ringVibrate = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_PERSONAL_VIBRATE"));
                        ringFlash = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_PERSONAL_FLASH"));
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 9:
                    ringNoti = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_GROUP_NOTIFY"));
                    ringSound = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_GROUP_SOUND"));
                    ringVibrate = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_GROUP_VIBRATE"));
                    ringFlash = Boolean.parseBoolean(notifySetupMap.get("MESSAGE_GROUP_FLASH"));
                    break;
                default:
                    ringNoti = true;
                    ringSound = true;
                    ringVibrate =  true;
                    ringFlash = true;
            }

            HashMap<String, String> friendMap = new HashMap<>();
            if (NKGonLineDBUtl.dbQueryFriend(this, talkId, friendMap)){
                isNotify = friendMap.get("IS_NOTIFY");
                notifyFile = friendMap.get("NOTIFY_FILE");
            }

            // A per-friend IS_NOTIFY overrides the global switch both ways: "Y" shows even when
            // the global setting is off, and any other value hides. The global switch applies only
            // when the friend row has no IS_NOTIFY.
            if (isNotify != null){
                // per-friend setting overrides the global one
                if(!isNotify.equals("Y")){
                    return;
                }
            }else{
                //if no need to notify
                if(!ringNoti) return;
            }

            Intent intent = new Intent();

            switch(talkGroup){
                case 0:
                    if(talkId.equalsIgnoreCase("ORACLE")){
                        intent.setClass(this, ViewOracleMessage.class);
                    }else{
                        intent.setClass(this, Talk.class);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    intent.setClass(this, TalkGroup.class);
                    break;
                case 9:
                    intent.setClass(this, InviteJoinGroup.class);
                    break;
                default:
                    return;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle bundle = new Bundle();

            bundle.putString("TYPE", talkType);
            bundle.putString("ID", talkId);
            bundle.putString("NAME", talkName);
            bundle.putString("DATE", talkDateTime.substring(0, 8));
            bundle.putString("TIME", talkDateTime.substring(8, 14));
            bundle.putString("MESSAGE", message);
            bundle.putString("IS_GROUP", Integer.toString(talkGroup));
            bundle.putString("SERVER_DATE_TIME", serverDateTime);
            bundle.putBoolean("IS_SELF", isSelf);
            bundle.putInt("RECEIVE_COUNT", receiveCount);
            bundle.putInt("READ_COUNT", readCount);

            intent.putExtras(bundle);
            // The extras always carry a "Photo" entry holding null.
            intent.putExtra("Photo", (byte[])null);

            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");

            String notifyMsg = null;
            if(talkType.equalsIgnoreCase("PHOTO")){
                notifyMsg = talkName + " " + getResources().getString(R.string.send_a_photo);
            }else if(talkType.equalsIgnoreCase("ILL")){
                notifyMsg = talkName + " " + getResources().getString(R.string.send_a_ill);
            }else if(talkType.equalsIgnoreCase("SOUND")){
                notifyMsg = talkName + " " + getResources().getString(R.string.send_a_voice);
            }else if(talkType.equalsIgnoreCase("FILE")){
                notifyMsg = talkName + " " + getResources().getString(R.string.send_a_file);
            }else if(talkId.equalsIgnoreCase("ORACLE")){
                // ORACLE previews are cut to at most the first 10 characters. Media types show the
                // sender name plus a fixed phrase instead of the content.
                notifyMsg = message.substring(0, Math.min(10, message.length()));
            }else{
                notifyMsg = message;
            }

            // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one
            // PendingIntent, whose extras are overwritten by the newest message. Tapping always
            // opens the latest one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                NotificationCompat.Builder mBuilder = new  NotificationCompat.Builder(SocketService.this)
                        .setContentTitle(talkName)
                        .setContentText(notifyMsg)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.nkglink_noti)
                        .setContentIntent(pendingIntent);

                // Incremented and saved before the notification is built; the number is only put
                // on the notification from 2 onwards.
                PreferenceForLink.saveTotalNotifyCount(this, ++totalNotiCount);

                //show icon count
                if(totalNotiCount >= 2) mBuilder.setNumber(totalNotiCount);

                Utl.showIconCount(this, totalNotiCount);

                // A custom sound plays only when the friend row has NOTIFY_FILE; the sound setting
                // alone sets no sound here.
                if(ringSound && notifyFile != null){
                    mBuilder.setSound(Uri.fromFile(new File(notifyFile)));
                }

                if(ringFlash){
                    // Green light blinking 1000 ms on, 1000 ms off.
                    mBuilder.setLights(Color.GREEN, 1000, 1000);
                }

                if(ringVibrate){
                    // Starts at once: vibrate 100 ms, pause 500 ms, vibrate 100 ms.
                    long pattern[] = {0, 100, 500, 100};
                    mBuilder.setVibrate(pattern);
                }

                Notification mNotification = mBuilder.build();
                NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.notify(1, mNotification);
            }else{
                Notification.Builder mBuilder = new  Notification.Builder(SocketService.this, "1")
                        .setContentTitle(talkName)
                        .setContentText(notifyMsg)
                        .setSmallIcon(R.drawable.nkglink_noti)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

                PreferenceForLink.saveTotalNotifyCount(this, ++totalNotiCount);

                //show icon count
                if(totalNotiCount >= 2) mBuilder.setNumber(totalNotiCount);

                Utl.showIconCount(this, totalNotiCount);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = "1";

                // The user-visible name of the channel.
                String channelName = "Channel1";

                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Channel "1" is created on every call. Once it exists, the system keeps its first
                // lights, vibration and sound and only updates name and importance-independent
                // text, so later changes to the ring settings do not reach this channel.
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

                mChannel.enableLights(ringFlash);
                mChannel.enableVibration(ringVibrate);
                mChannel.setLightColor(Color.GREEN);

                long pattern[] = {0, 100, 500, 100};
                mChannel.setVibrationPattern(pattern);
                mChannel.setShowBadge(true);

                if(ringSound && notifyFile != null){
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .build();

                    mChannel.setSound(Uri.fromFile(new File(notifyFile)), attributes);
                }

                notificationManager.createNotificationChannel(mChannel);

                notificationManager.notify(1, mBuilder.build());
            }
        }catch(Exception ex){
            ex.printStackTrace();
            Log.v("SocketService", "notificationMessage error=" + ex.getMessage());
        }
    }

    /**
     * Blocks the calling thread with sleeps. First it resends ZH for every already-read row, where
     * a failure is only logged; then it resends unsent talks and broadcast contents. Only failures
     * in that second part make it return false.
     */
    private boolean checkTalkNoSend(){
        HashMap<String,String> hs;
        ArrayList<HashMap<String, String>> map = new ArrayList<>();

        try{
            NKGonLineDBUtl.dbQueryAlreadyRead(this, "", map);
            for(int i = 0; i< map.size(); i++){
                hs = map.get(i);

                String groupID = hs.get("GROUP_ID");
                String toID = hs.get("TARGET_ID");
                String sendDateTime = hs.get("DATE_TIME");

                sendLeadingCodeZH(groupID, toID, sendDateTime);
                Thread.sleep(5);
            }
        }catch(InterruptedException iex){
            iex.printStackTrace();
            Log.v("SocketService", "checkTalkNoSend error:" + iex.getMessage());
        }catch(Exception e){
            e.printStackTrace();
            Log.v("SocketService", "checkTalkNoSend error:" + e.getMessage());
        }

        //send unsent to server
        try{
            NKGonLineDBUtl.dbQueryNotSendForAllTalk(this, 200, map);
            int i;
            String illType;
            String type;
            String allItemDetail;
            String groupMember;
            String send;

            for(i=0; i< map.size(); i++){
                hs = map.get(i);
                type = hs.get("TYPE");
                // An ILL talk's TALK is split on "_" and the second field is its illType. "a_b_c"
                // gives "b"; fewer than three parts skips the row.
                if(type.equalsIgnoreCase("ILL")){
                    String tmp = hs.get("TALK");
                    String []tmpl = tmp.split("_");
                    if(tmpl.length >= 3){
                        illType = tmpl[1];
                    }else{
                        // malformed ILL talk, skip it
                        continue;
                    }
                }else{
                    illType = "";
                }

                send = "N";
                // Only the last row of the batch is sent with "Y"; all earlier rows carry "N".
                if(i == (map.size()-1)){
                    send = "Y";
                }

                // IS_GROUP "0" goes as ZC. "1" goes as ZE with the group's member list and is
                // skipped when that list is empty. "2" goes as ZE with no members. Other values
                // send nothing.
                if(hs.get("IS_GROUP").equals("0")){
                    //ZC
                    sendLeadingCodeZC(hs.get("ID"), hs.get("DATE_TIME"), send, hs.get("TYPE"), illType, "", hs.get("TALK"));
                }else if(hs.get("IS_GROUP").equals("1")){
                    //ZE
                    groupMember = Utl.getGroupMember(this, hs.get("ID"), false);

                    if (groupMember.length() > 0){
                        allItemDetail = "";
                        sendLeadingCodeZE(groupMember, hs.get("ID"), hs.get("DATE_TIME"), send, hs.get("TYPE"), illType, hs.get("IS_GROUP"), allItemDetail, hs.get("TALK"));
                    }
                }else if(hs.get("IS_GROUP").equals("2")){
                    //ZE
                    allItemDetail = "";
                    sendLeadingCodeZE("", hs.get("ID"), hs.get("DATE_TIME"), send, hs.get("TYPE"), illType, hs.get("IS_GROUP"), allItemDetail, hs.get("TALK"));
                }

                // The 1100 ms gap applies to every row, sent or not, so a full batch of 200 rows
                // holds this thread for about 220 s.
                Thread.sleep(1100);
            }

            // unsent broadcast contents
            NKGonLineDBUtl.dbQueryNotSendForBroadcastContent(this, 10, map);
            for(int j = 0; j< map.size(); j++){
                hs = map.get(j);
                send = "N";
                String dateTime = hs.get("DATE_TIME");

                // The last broadcast content is the only one flagged "Y"; DATE_TIME needs at least
                // 14 characters for the split.
                if(j == (map.size()-1)) send = "Y";

                sendLeadingCode_l(hs.get("NAME"), loginId, loginName
                        , dateTime.substring(0, 8), dateTime.substring(8, 14), send, hs.get("CONTENT"));

                Thread.sleep(5);
            }

        }catch(InterruptedException iex){
            iex.printStackTrace();
            Log.v("SocketService", "checkTalkNoSend error:" + iex.getMessage());
            return false;
        }catch(Exception e){
            e.printStackTrace();
            Log.v("SocketService", "checkTalkNoSend error:" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Resends to toID pending portraits and unsent group work, with 20 ms between rows. Any
     * exception stops the run and returns false.
     */
    private boolean checkOffLine(String toID){
        HashMap<String,String> hs;
        ArrayList<HashMap<String, String>> map = new ArrayList<>();

        try{
            // unsent portraits
            NKGonLineDBUtl.dbQueryPortraitNotSend(this, toID, 50, map);
            String send = "N";

            for(int i = 0; i< map.size(); i++){
                hs = map.get(i);
                String dateTime = hs.get("DATE_TIME");

                // Only PORTRAIT rows whose SEND is "Y" are sent. "Y" as the send flag goes out
                // only when the last row itself qualifies.
                if(hs.get("TYPE").equalsIgnoreCase("PORTRAIT")){
                    if(hs.get("SEND").equalsIgnoreCase("Y")){

                        if(i == (map.size()-1)) send = "Y";

                        sendLeadingCodeG(toID, loginId, loginName
                                , dateTime.substring(0, 8), dateTime.substring(8, 14), send, hs.get("TALK"), hs.get("TYPE").toUpperCase(), "");
                    }
                }

                Thread.sleep(20);
            }

            //send unsent group work to server
            NKGonLineDBUtl.dbQueryNotSendForGroupWork(this, toID, 200, map);
            for(int i = 0; i< map.size(); i++){
                hs = map.get(i);
                sendLeadingCode7(toID, hs.get("GROUP_ID"), loginId, hs.get("WORK_ID"), hs.get("WORK_CODE"));

                Thread.sleep(20);
            }
        }catch(InterruptedException iex){
            iex.printStackTrace();
            Log.v("SocketService", "checkOffLine error:" + iex.getMessage());
            return false;
        }catch(Exception e){
            e.printStackTrace();
            Log.v("SocketService", "checkOffLine error:" + e.getMessage());
            return false;
        }

        return true;
    }

}

/*
 * Handles Firebase Cloud Messaging callbacks. A new device token is saved in preferences and
 * rebroadcast inside the app, and a data message becomes at most one system notification.
 * sendNotification posts nothing while preferences mark the socket online, or when the sender ID
 * equals the user's own ID. Otherwise it takes the notify, sound, vibrate and flash options from
 * the preference group that IS_GROUP selects, lets the sender's FRIEND row override showing and
 * the sound file, picks the activity to open, and raises a running total kept in preferences.
 * Android 8 and later post through a notification channel, while older versions set the same
 * options on the notification itself.
 */
package com.alrira.nkglink.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alrira.nkglink.InviteJoinGroup;
import com.alrira.nkglink.R;
import com.alrira.nkglink.Talk;
import com.alrira.nkglink.TalkGroup;
import com.alrira.nkglink.ViewOracleMessage;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Every notification is posted under this one ID, so each new message replaces the previous
     * one instead of stacking. The running total is shown through setNumber instead.
     */
    private static final int    NOTIFY_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is saved before the broadcast, so code that reads preferences gets it even
        // when no receiver is listening. Receivers registered for the package name plus
        // ".gcm_broadcast" get it under the DEVICE_TOKEN key.
        PreferenceForLink.saveDeviceToken(MyFirebaseMessagingService.this, token);

        String ACTION_GCM_BROADCAST = getPackageName() + ".gcm_broadcast";
        Intent intent = new Intent(ACTION_GCM_BROADCAST);
        intent.putExtra("DEVICE_TOKEN", token);
        sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only messages with a data payload are handled. A key missing from the payload reaches
        // sendNotification as null.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            String MESSAGE = data.get("MESSAGE");
            String ID = data.get("ID");
            String NAME = data.get("NAME");
            String IS_GROUP = data.get("IS_GROUP");
            sendNotification(MESSAGE, ID, NAME, IS_GROUP);
        }
    }

    private void sendNotification(String MESSAGE, String ID, String NAME, String IS_GROUP)
    {
        try {
            // While the socket flag is set, the method only logs and returns, so nothing is
            // posted.
            if (PreferenceForLink.getSocketOnline(this))
            {
                Log.v("FCM", "socket online");
            }
            else
            {
                HashMap<String, String> hmSelf = new HashMap<>();
                // getSelfIdName fills the map. When no ID is stored, myID is null and every sender
                // is treated as someone else.
                PreferenceForLink.getSelfIdName(this,hmSelf);
                String myID=hmSelf.get("ID");
                // Letter case is ignored, so an ID that differs from the user's own only in case
                // is still skipped.
                if (myID!=null && myID.equalsIgnoreCase(ID))
                {
                    // own messages are not notified
                }
                else
                {
                    HashMap<String, String> hmNotify = new HashMap<>();
                    PreferenceForLink.getNotifySetup(this,hmNotify);
                    // Boolean.parseBoolean gives false for a missing key, so an absent setting
                    // turns that option off. IS_GROUP values outside 0, 1, 2, 3 and 9 get all four
                    // options on.
                    boolean enableNotification, enableSound, enableVibrate, enableFlash;
                    // A null or non-numeric IS_GROUP makes parseInt throw, and the outer catch
                    // logs it, so no notification appears. For example, "2" selects the
                    // MESSAGE_GROUP keys.
                    switch (Integer.parseInt(IS_GROUP))
                    {
                        case 0:
                            // This one special sender ID, matched ignoring case, reads the
                            // broadcast keys instead of the personal ones.
                            if (ID.equalsIgnoreCase("ORACLE"))
                            {
                                enableNotification = Boolean.parseBoolean(hmNotify.get("MESSAGE_BROADCAST_NOTIFY"));
                                enableSound = Boolean.parseBoolean(hmNotify.get("MESSAGE_BROADCAST_SOUND"));
                                enableVibrate = Boolean.parseBoolean(hmNotify.get("MESSAGE_BROADCAST_VIBRATE"));
                                enableFlash = Boolean.parseBoolean(hmNotify.get("MESSAGE_BROADCAST_FLASH"));
                            }
                            else
                            {
                                enableNotification = Boolean.parseBoolean(hmNotify.get("MESSAGE_PERSONAL_NOTIFY"));
                                enableSound = Boolean.parseBoolean(hmNotify.get("MESSAGE_PERSONAL_SOUND"));
                                enableVibrate = Boolean.parseBoolean(hmNotify.get("MESSAGE_PERSONAL_VIBRATE"));
                                enableFlash = Boolean.parseBoolean(hmNotify.get("MESSAGE_PERSONAL_FLASH"));
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 9:
                            enableNotification = Boolean.parseBoolean(hmNotify.get("MESSAGE_GROUP_NOTIFY"));
                            enableSound = Boolean.parseBoolean(hmNotify.get("MESSAGE_GROUP_SOUND"));
                            enableVibrate = Boolean.parseBoolean(hmNotify.get("MESSAGE_GROUP_VIBRATE"));
                            enableFlash = Boolean.parseBoolean(hmNotify.get("MESSAGE_GROUP_FLASH"));
                            break;
                        default:
                            enableNotification = true;
                            enableSound = true;
                            enableVibrate = true;
                            enableFlash = true;
                            break;
                    }
                    // per-friend notify setting and sound file override the global setup
                    String friendIsNotify=null,friendNotifyFile=null;
                    HashMap<String, String> hmNotyFriend = new HashMap<>();
                    // When the sender has a FRIEND row, its IS_NOTIFY value alone decides. Only
                    // the exact value "Y" goes on, and any other non-null value stops here even if
                    // the global option is on: "N" with MESSAGE_GROUP_NOTIFY true still returns.
                    // Only a missing row or a NULL column leaves the choice to enableNotification.
                    if (NKGonLineDBUtl.dbQueryFriend(this,ID,hmNotyFriend))
                    {
                        friendIsNotify=hmNotyFriend.get("IS_NOTIFY");
                        friendNotifyFile=hmNotyFriend.get("NOTIFY_FILE");
                    }
                    if (friendIsNotify!=null)
                    {
                        if (!friendIsNotify.equals("Y")) return;
                    }
                    else
                    {
                        if (!enableNotification) return;
                    }
                    Intent intent = new Intent();
                    // 0, the groups 1, 2 and 3, and 9 open a screen; any other value returns here
                    // without notifying.
                    switch (Integer.parseInt(IS_GROUP))
                    {
                        case 0:
                            if (ID.equalsIgnoreCase("ORACLE"))
                            {
                                intent.setClass(this, ViewOracleMessage.class);
                            }
                            else
                            {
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
                    // The activity is started from a service rather than from an activity, so it
                    // needs the new-task flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Bundle bundle = new Bundle();
                    bundle.putString("ID", ID);
                    bundle.putString("NAME", NAME);
                    bundle.putString("IS_GROUP", IS_GROUP);
                    intent.putExtras(bundle);
                    // The opened activity finds a Photo extra that is present but null.
                    intent.putExtra("Photo", (byte[])null);
                    intent.setAction("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    // Request code 0 with FLAG_UPDATE_CURRENT makes notifications that open the
                    // same activity share one PendingIntent, whose extras are replaced by the
                    // latest message. Since the notification ID is shared too, a tap opens the
                    // screen for the latest sender.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        // The channel id comes from Utl.notifyChannelId, built from the sound,
                        // file, vibrate and flash choices. Android fixes a channel's sound,
                        // vibration and lights when the channel is first created, so the settings
                        // applied below take effect only for an id that has not been created
                        // before.
                        String ANDROID_CHANNEL_ONE_ID=Utl.notifyChannelId(enableSound, friendNotifyFile, enableVibrate, enableFlash);

                        Notification.Builder nb = new Notification.Builder(this, ANDROID_CHANNEL_ONE_ID)
                                .setContentTitle(NAME)
                                .setContentText(MESSAGE)
                                .setSmallIcon(R.drawable.nkglink_noti)
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent);
                        // The total is read, raised by one and saved before posting, and both
                        // branches share it. A stored 0 becomes 1 and no number is shown; the next
                        // message makes it 2 and calls setNumber(2). Utl.showIconCount gets the
                        // same total.
                        int TOTAL=PreferenceForLink.getTotalNotifyCount(this);
                        TOTAL++;

                        PreferenceForLink.saveTotalNotifyCount(this,TOTAL);
                        if (TOTAL >= 2) {
                            nb.setNumber(TOTAL);
                        }
                        Utl.showIconCount(this, TOTAL);
                        // IMPORTANCE_HIGH lets the notification make sound and appear as a
                        // heads-up. "Channel1" is the name the user sees in system settings.
                        NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ONE_ID, "Channel1", NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableLights(enableFlash);
                        notificationChannel.setLightColor(Color.GREEN);
                        // The pattern is in milliseconds: wait 0, vibrate 100, pause 500, vibrate
                        // 100. It turns vibration on, so the setting follows it.
                        notificationChannel.setVibrationPattern(new long[]{0, 100, 500, 100});
                        notificationChannel.enableVibration(enableVibrate);
                        notificationChannel.setShowBadge(true);
                        if (enableSound)
                        {
                            // A per-friend sound path is turned into a file URI. Without one, the
                            // device's default notification sound is used.
                            if (friendNotifyFile!=null)
                            {
                                Uri uri=Uri.fromFile(new File(friendNotifyFile));

                                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build();

                                notificationChannel.setSound(uri,audioAttributes);
                            }
                            else
                            {
                                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build();

                                notificationChannel.setSound(uri,audioAttributes);
                            }
                        }
                        else
                        {
                            // A new channel plays the default sound unless told otherwise, so
                            // passing null here makes it silent.
                            notificationChannel.setSound(null, null);
                        }
                        NotificationManager mNM = (NotificationManager)
                                getSystemService(Context.NOTIFICATION_SERVICE);
                        // The channel is registered before notify because, on Android 8 and later,
                        // a notification on an unregistered channel is not shown.
                        if (mNM != null) {
                            mNM.createNotificationChannel(notificationChannel);
                            mNM.notify(NOTIFY_ID, nb.build());
                        }
                    }
                    else
                    {
                        // The single-argument builder takes no channel. Below Android 8, sound,
                        // lights and vibration are set on each notification, each only when its
                        // option is on.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                                .setContentTitle(NAME)
                                .setContentText(MESSAGE)
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.nkglink_noti)
                                .setContentIntent(pendingIntent);
                        if (enableSound)
                        {
                            if (friendNotifyFile!=null)
                            {
                                Uri uri=Uri.fromFile(new File(friendNotifyFile));
                                builder.setSound(uri);
                            }
                            else
                            {
                                Uri uri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                builder.setSound(uri);
                            }
                        }
                        if (enableFlash)
                        {
                            // Green light, on for 1000 ms and off for 1000 ms.
                            builder.setLights(Color.GREEN, 1000, 1000);
                        }
                        if (enableVibrate)
                        {
                            builder.setVibrate(new long[]{0, 100, 500, 100});
                        }
                        int TOTAL=PreferenceForLink.getTotalNotifyCount(this);
                        TOTAL++;

                        PreferenceForLink.saveTotalNotifyCount(this,TOTAL);
                        if (TOTAL >= 2) {
                            builder.setNumber(TOTAL);
                        }
                        Utl.showIconCount(this, TOTAL);
                        NotificationManager mNM = (NotificationManager)
                                getSystemService(Context.NOTIFICATION_SERVICE);
                        if (mNM != null) {
                            mNM.notify(NOTIFY_ID,builder.build());
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, including the parse errors above, is logged here and not rethrown, so
            // the message is dropped without a notification.
            e.printStackTrace();
            Log.v("FCM","sendNotification error="+e.getMessage());
        }
    }
}

/*
 * Keeps one TCP connection to a chat server from a background thread. It turns user actions into
 * framed requests, and turns framed replies into database rows, download-queue entries,
 * notifications and intents on the package's own broadcast action. ClientSocketRunnable drives
 * everything: on each pass it decides whether to connect, logs in, runs the online sync, drains
 * the available bytes into processClientReceiveData, which cuts frames and hands them to
 * analyzeClientPacket, and then lets checkQueue start the next file transfer. Outgoing frames go
 * through sendPacket and are written in order on a separate executor, so send methods return
 * before the bytes leave. The loop thread, main-thread receivers and handler posts, and bound
 * callers all share clientSocket, outStream, the reconnect counters, loadFileQueue and
 * loadFileStatus.
 */
package com.alrira.nkglink;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Service that stores incoming talks, routes each to the open chat screen (broadcast on
 * MY_BROADCAST) or to a system notification, and resends rows still marked unsent.
 *
 * Service that frames, sends and parses packets of the NKG protocol over clientSocket. It also
 * drives chunked file transfer through loadFileStatus.
 *
 * Each send method builds one request as a leading code of one to three ASCII letters followed by
 * fixed-width fields at fixed offsets. Because every buffer starts filled with 0x20, short values
 * are right-padded with spaces. Longer values are cut to the field width without any error. Text
 * goes through String.getBytes(), which uses the platform default charset, so a multi-byte
 * character can be split at a field boundary.
 *
 * Service that builds outgoing packets as fixed-width, space-padded byte fields after a two-letter
 * leading code, and dispatches incoming packets by their leading code.
 *
 * Packet handlers: each reads fixed-width UTF-8 fields at fixed byte offsets after the leading
 * code at byte 0, trims padding, and returns early below a minimum packetLength. Any exception is
 * printed and the packet is dropped.
 *
 * Service that runs file transfers one at a time. loadFileStatus holds the state of the current
 * transfer under string keys: text values, Long for FILE_LENGTH and BYTE_OFFSET, and Integer for
 * BYTE_COUNT, RECEIVE_COUNT and READ_COUNT.
 *
 * Service that decodes leading-code packets into database rows, download queue entries and
 * broadcasts. Each handler ignores packets shorter than its fixed layout and swallows parse
 * errors.
 *
 * Each handler decodes fixed-width UTF-8 fields at byte offsets from 2 upward and trims their
 * padding. Any exception is printed and the rest of that packet is skipped.
 */
@SuppressWarnings("deprecation")
public class SocketService extends Service {
    /**
     * Public id of 1. notificationMessage passes the same literal 1 to notify on both platform
     * paths, so each new message notification replaces the one before it instead of stacking a new
     * entry.
     */
    public static final int NOTIFY_ID=1;

    /**
     * Intent action built from the package name plus ".my_broadcast". Every broadcast helper in
     * this class sends on it. It is assigned in initial(), so nothing may broadcast before
     * onCreate has run.
     */
    private String MY_BROADCAST;
    /**
     * When true the loop never opens a socket, whatever the counters say. processLeadingCode_Zd
     * sets and saves it when the server terminates the logged-in user, and initial() reloads the
     * saved value, so the block survives a restart.
     */
    private boolean isTerminal;  //平板

    /**
     * True from sendLeadingCodeZJ until a ZK reply arrives. While it is true, the ZD, ZG, ZH and
     * ZI handlers leave lastTalkDateTime alone, so talks replayed by the refresh cannot move the
     * sync point. ZK then takes the stamp straight from the server and clears the flag.
     */
    private boolean isRenew;  //實驗
    /**
     * lastTalkDateTime is the newest 14-digit server stamp seen. It is saved and sent in _e and ZJ
     * so the server returns only later talks. It is compared as a string, which follows time order
     * because every stamp has the same width. leadingCodeESourceId and leadingCodeETime remember
     * the last E sender and when it arrived.
     */
    private String lastTalkDateTime,leadingCodeESourceId; //最後所有的talk時間,事件時間
    /**
     * Wall-clock milliseconds of the last E packet, used with leadingCodeESourceId for the
     * five-second throttle in processLeadingCodeE.
     */
    private long leadingCodeETime;
    private boolean networkConnect, activityOnline,
            activityPause,isClearTalkData,   haveRefreshPhoneBook,
                        onlyWifi;
    /**
     * volatile because onDestroy writes it on the main thread while the loop thread reads it on
     * every pass. Once it is true the loop ends after its current pass and no reconnect is
     * attempted.
     */
    private volatile boolean isDestroy;
    boolean isServerRestart;
    /**
     * haveGcmMessage starts true, so the first pass with network and no socket forces a connection
     * even when no other shouldConnect reason holds. A ZK reply clears it. A push broadcast that
     * arrives while not connected sets it again, and changServerLocation sets it when asked to
     * reconnect.
     */
    private boolean  haveGcmMessage = true, loginIdIsGroup;
    /**
     * Number of resumed screens. The resume methods add one and the pause methods subtract one,
     * never going below zero. While it is above zero the loop suppresses the idle close and
     * connects even in sync mode, and the connectivity receiver brings reconnects forward.
     */
    private int activityCount;
    /**
     * Unread notification count. notificationMessage raises it and saves it with every alert;
     * clearNotiCount zeroes it when a chat screen opens. The launcher badge and the notification
     * number both come from it.
     */
    private int totalNotiCount;
    /**
     * Both are wall-clock milliseconds. syncTimeCount marks the last activity for the 15-second
     * idle close and is refreshed while screens are open. preOffLine marks when the socket last
     * closed and is the base for the periodic connect in sync mode.
     */
    private long syncTimeCount,preOffLine;
    /**
     * Tenths of a second spent with no socket. The loop connects once it reaches
     * max(reConnectTime, syncTime). Code that wants a quick reconnect writes that maximum minus
     * 10, so five 200 ms passes, adding 2 each, reach the threshold about one second later.
     */
    private float reConnectCount;
    /**
     * Global alert switches read by notificationMessage. Values are strings parsed with
     * Boolean.parseBoolean, so a missing key or any text other than "true" in any case counts as
     * off.
     */
    private HashMap<String, String> notifySetupMap;

    /**
     * Returned from onBind for every client; its getService gives the client direct access to the
     * public methods of this service.
     */
    private LocalBinder myBind = new LocalBinder();

    //CLIENT socket
    private Socket clientSocket = null;
    /**
     * Non-null only while a socket is open; closeSocket nulls both together. The send executor
     * reads outStream when it runs, so a write queued just before a close finds null and is
     * skipped without error.
     */
    private InputStream inStream = null;
    private OutputStream outStream = null;
    /**
     * The loop thread, started once from onCreate. closeSocket interrupts it, which only cuts
     * short a sleep in progress; the loop then continues with the closed state.
     */
    private Thread clientSocketThread = null;
    /**
     * Created along with the service, so it posts to the main thread. It is used for toasts from
     * the loop thread, the delayed T packet and the close-and-notify work after a failed write.
     */
    private Handler myHandler=new Handler();


    /**
     * Default server address. initial() calls changServerLocation with the saved location, which
     * replaces host and port for the two names it knows and keeps these values for any other name.
     */
    private String ipAddr="server.example";
    private int ipPort=443;
    /**
     * Largest frame, 16384 bytes, the receiver accepts. A length field at or above it is treated
     * as corrupt and the parser waits for the next start byte.
     */
    private final int CLIENTDATABUFFERLENGTH = 64 * 256;
    /**
     * Start-of-frame byte 0x1C. sendPacket writes it first, and processClientReceiveData scans for
     * it when it is not inside a frame.
     */
    private final byte LEADINGCODE = 0x1C;
    /**
     * Parser state kept between reads, so a frame split across two socket reads is joined. Its
     * buffer is one byte larger than the limit so the zero written after a maximum payload still
     * fits.
     */
    private PackageData clientPackage;

    /**
     * activityTargetId is the id of the chat screen last reported open. Incoming talk ids are
     * compared with it ignoring case to decide whether a talk goes to the screen or to a
     * notification; it starts empty.
     */
    private String   loginId,  loginName, activityTargetId = "",loginMobile;
    /**
     * fileDownloadId identifies this device: the hardware serial when readable, otherwise a saved
     * random UUID. It is written into many requests and compared with incoming fields to spot
     * talks, counts and settings that belong to this device.
     */
    private String  loginCountryCode,fileDownloadId;
    /**
     * havePlayService is refreshed on every connectivity change; when false the loop connects
     * without waiting for a push and the idle close only applies in sync mode. isRunVerify is
     * loaded by getVerify.
     */
    private boolean  havePlayService, isRunVerify;
    /**
     * Contacts cache read from the phone book. Every method that fills or scans it synchronizes on
     * the list itself, so the list object doubles as the lock.
     */
    private ArrayList<HashMap<String, String>> myFriends = null;  //自己的朋友
    /**
     * Directory paths filled by Utl.getLinkFilePath and read under the keys IMAGE, IMAGE_SEND,
     * SOUND, SOUND_SEND and DOWNLOAD to build upload and download paths.
     */
    private HashMap<String, String> linkFilePath = null;
	/**
	 * Each pending download is a map with the same keys as loadFileStatus. Duplicates are found by
	 * comparing whole maps.
	 *
     * Pending download entries. Each one is a map of string keys, and duplicates are found by
     * whole-map equality.
     */
    private LinkedList<HashMap<String, Object>> loadFileQueue = null;
    /**
     * Values have mixed types: FILE_LENGTH and BYTE_OFFSET are Long and BYTE_COUNT is Integer.
     * checkLoadFileStatus casts them, so putting another type or leaving a key absent throws
     * there.
     *
     * Must hold String values under LOAD and FILE_NAME. The duplicate checks cast and read them
     * with no null check.
     */
    private HashMap<String, Object> loadFileStatus = null;
    /**
     * Tenths of a second since the current transfer last made progress. Every chunk request or
     * acknowledgement resets it. checkQueue adds to it while a transfer runs and at 300, about 30
     * seconds, resends the current step.
     */
    private float loadFileCount = 0;
    /**
     * Set to 1 while a transfer runs so each chunk request follows the previous reply quickly, and
     * to 200 otherwise. Every counter adds clock/100 per pass, so they all count tenths of a
     * second at either speed.
     */
    private float clock = 200;  //迴圈每次等待的毫秒數
    /**
     * With lastSourceId, holds the local date-time and target of the previous ZD packet so an
     * exact repeat of that packet is dropped before it reaches the database.
     */
    private String lastLocalDateTime = "";
    //測試
    private float testSendPacketCount = 0, testReceiveCount = 0;
    /**
     * 600 tenths, that is 60 seconds: the normal wait between reconnect attempts, and the floor of
     * the threshold even when syncTime is smaller.
     */
    private final float reConnectTime = 60f * 10;
    /**
     * Id written by the V, X, ZM and ZO requests: country code plus mobile when a mobile is saved,
     * otherwise loginId. getSelfIdName sets it.
     */
    private String queryAppId;
    /**
     * Periodic sync interval in tenths of a second, saved minutes times 600, so 5 minutes gives
     * 3000. Above 1 it turns on sync mode: connect once per interval, close after 15 idle seconds,
     * and close after a ZK when nothing is pending.
     */
    private float syncTime=0;
    /**
     * Adds clock/100 on each pass without a socket and is zeroed by closeSocket.
     */
    private float gcmCount = 0;
    private String lastSourceId = "";
    /**
     * Set only by a ZF packet and cleared by closeSocket. isConnect returns it, so a socket counts
     * as connected only after the server has answered with ZF on it.
     */
    private boolean haveGmt=false;

    /**
     * Builds and writes the ZC, ZE, ZG, ZH and ZJ packets itself on the stream it is handed; each
     * wrapper here closes the socket when it reports failure.
     */
    private SocketServiceExt extCode=null;
    /**
     * Current Wi-Fi SSID, refreshed on connectivity changes. On one fixed SSID the loop always has
     * a reason to connect, and outside sync mode the idle close does not apply there.
     */
    private String ssid="";

    public SocketService() {
        super();
    }

    // ---------------------- listener ----------------------
    public interface OnSocketServiceListener {
        void onSendResult(boolean result);
    }

    /**
     * Optional callback set by a bound client. After a failed write it receives
     * onSendResult(false) on the main thread; while null, nobody is told and only the reconnect
     * follows.
     */
    public OnSocketServiceListener onSocketServiceListener = null;

    // ---------------------- START override ----------------------
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("SocketService", "onCreate");
        // initial() must come first: the receivers and the loop read ssid, onlyWifi,
        // loadFileQueue, loadFileStatus and the counters it sets, and the loop casts values from
        // loadFileStatus on its first connected pass.
        initial();



        // Each registration has its own try, so one that fails is only logged and does not stop
        // the others from being registered.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(myConnectivityReceiver, filter);
        } catch (Exception ex) {
            Log.v("SocketService", "error=" + ex.getMessage());
        }

        try {
            String broadcastName = getPackageName() + ".gcm_broadcast";
            IntentFilter filter = new IntentFilter(broadcastName);
            registerReceiver(gcmBroadcastReceiver, filter);
        } catch (Exception ex) {
            Log.v("SocketService", "error=" + ex.getMessage());
        }

        // Media mount intents carry a file: URI, and a filter without a data scheme does not match
        // intents that have data, so the scheme is added for these two actions.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addDataScheme("file");
            registerReceiver(receiverUsb, filter);
        } catch (Exception ex) {
            Log.v("SocketService", "error=" + ex.getMessage());
        }


        // Starts the socket loop. The null check keeps a second loop thread from being started on
        // this instance.
        if (clientSocketThread == null) {
            clientSocketThread = new Thread(ClientSocketRunnable);
            clientSocketThread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder; onUnbind and onStartCommand below only defer to the
        // superclass.
        return myBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("SocketService", "onDestroy");
        // isDestroy is set before closeSocket, so the loop thread, woken by the interrupt, sees it
        // at the top of its next pass and ends instead of reconnecting.
        isDestroy = true;
        closeSocket();
        try {
            unregisterReceiver(myConnectivityReceiver);
            unregisterReceiver(gcmBroadcastReceiver);
            unregisterReceiver(receiverUsb);
        } catch (Exception ex) {
            Log.v("SocketService", "error=" + ex.getMessage());
        }
    }

    // ---------------------- END  override  ----------------------

    public void ActivityLogoutService() {
        // Marks the chat screen gone, so later talks for it become notifications; activityCount is
        // left to the pause methods.
        activityOnline = false;
        activityPause = false;
    }

    public void ActivityLoginService(String activityTargetId, boolean isGroup) {
        // Records which chat is open and whether it is a group. When not connected it sets
        // reConnectCount one second short of the threshold, so the loop reconnects on its next few
        // passes instead of waiting up to a minute. The badge is cleared because the user is now
        // looking at messages.
        this.activityTargetId = activityTargetId;
        this.activityOnline = true;
        this.activityPause = false;
        this.loginIdIsGroup = isGroup;
        if (!isConnect())
            reConnectCount = Math.max(reConnectTime, syncTime) - 10;

        clearNotiCount();
    }

    public void ActivityLoginServiceResume(String activityTargetId, boolean isGroup) {
        // The T packet goes out 500 ms later from the main thread, not now. The count rises so the
        // loop keeps the socket open and stops the idle close while this screen is shown.
        sendLeadingCodeT(true);
        this.activityCount++;


        this.activityTargetId = activityTargetId;
        this.activityOnline = true;
        this.activityPause = false;
        this.loginIdIsGroup = isGroup;

        // Screens learn the current state at once. When offline, a reconnect is brought forward to
        // about one second from now.
        if (isConnect()) {
            broadcastRefresh("NETWORK_ON");
        } else {
            broadcastRefresh("NETWORK_OFF");
            reConnectCount = Math.max(reConnectTime, syncTime) - 10;
        }

        clearNotiCount();

    }

    private void clearNotiCount() {
        // Zeroes the badge in memory, in preferences and on the launcher icon together, so the
        // three stay equal.
        totalNotiCount = 0;
        PreferenceForLink.saveTotalNotifyCount(this, totalNotiCount);
        Utl.showIconCount(this, totalNotiCount);
    }

    public void ActivityLoginServicePause() {
        // Lowers the count but never below zero, so an unmatched pause cannot make later resumes
        // miscount. activityPause sends new talks for the open chat to notifications instead of
        // the screen.
        if(activityCount>0)
        this.activityCount--;
        activityPause = true;
    }

    public void ActivityOnResume() {
        // Same as ActivityLoginServiceResume for screens that are not a chat: the T packet, the
        // count and the network broadcast, while activityTargetId stays as it was.
        sendLeadingCodeT(true);
        this.activityCount++;
        if (isConnect()) {
            broadcastRefresh("NETWORK_ON");
        } else {
            broadcastRefresh("NETWORK_OFF");
            reConnectCount = Math.max(reConnectTime, syncTime) - 10;
        }
    }

    public void ActivityOnPause() {
        // Paired with ActivityOnResume; the count never falls below zero.
        if(activityCount>0)
           this.activityCount--;
    }

    // ---------------------- START initial and function ----------------------

    private void initial() {
        // Builds every field from saved settings. The order matters: loadFileQueue and
        // loadFileStatus exist before resetLoadFileStatus fills the status, and getSelfIdName runs
        // before anything that sends, since the send methods read loginId and fileDownloadId.
        extCode =new SocketServiceExt();
        MY_BROADCAST = getPackageName() + ".my_broadcast";
        isTerminal = PreferenceForLink.getIsTerminal(this);

        isRenew = false;
        lastTalkDateTime = PreferenceForLink.getLastTalkDateTime(this);

        networkConnect = false;
        totalNotiCount = 0;
        activityCount = 0;
        syncTimeCount = (new Date()).getTime();
        preOffLine =(new Date()).getTime();
        // syncTime is still 0 at this point, so this gives 600 - 10 = 590: about five 200 ms
        // passes after the network is seen, the threshold of 600 is reached.
        reConnectCount = Math.max(reConnectTime, syncTime) - 10;
        isServerRestart = false;
        activityOnline = false;
        activityPause = false;
        haveRefreshPhoneBook = false;
        isClearTalkData = false;
        isDestroy = false;
        clientPackage = new PackageData(CLIENTDATABUFFERLENGTH + 1);
        PreferenceForLink.saveTotalNotifyCount(this, totalNotiCount);
        onlyWifi = PreferenceForLink.getOnlyWifi(this);

        notifySetupMap = new HashMap<String, String>();
        refreshNotifySetup();

        myFriends = new ArrayList<HashMap<String, String>>();
        getSelfIdName();

        linkFilePath = new HashMap<String, String>();
        Utl.getLinkFilePath(this, linkFilePath);

        leadingCodeESourceId = "";
        leadingCodeETime = 0;
        // Only add, poll, indexOf and size are synchronized, because bound callers and packet
        // handlers add and look up entries while the loop thread polls; other list methods are not
        // guarded.
        loadFileQueue = new LinkedList<HashMap<String, Object>>() {
            @Override
            public synchronized boolean add(HashMap<String, Object> e) { return super.add(e); }
            @Override
            public synchronized HashMap<String, Object> poll() { return super.poll(); }
            @Override
            public synchronized int indexOf(Object o) { return super.indexOf(o); }
            @Override
            public synchronized int size() { return super.size(); }
        };
        loadFileCount = 0;
        loadFileStatus = new HashMap<String, Object>();
        resetLoadFileStatus();
        Utl.checkDefaultEmoticons(this);
        PreferenceForLink.checkMoveLinkImage(this);
        // Saved minutes become tenths of a second, so 2 minutes gives 1200.
        syncTime = PreferenceForLink.getSyncTime(this)*60*10f;
        // Read once here and again on each connectivity change; the loop uses both values to
        // decide whether a connection is worth making.
        havePlayService=Utl.checkPlayServices(this);
        ssid=Utl.getWifiSSID(this);
        // false: no socket exists yet, so there is nothing to close or reconnect.
        changServerLocation(PreferenceForLink.getServerLocation(this),false);  //設定預設
    }

    private void resetLoadFileStatus() {
        // LOAD "NO" is the idle state that lets checkQueue start the next entry. The numeric keys
        // get zero so later casts find a value, and every key copied from a queue entry is present
        // again after a transfer ends.
        loadFileStatus.put("LOAD", "NO");
        loadFileStatus.put("FILE_NAME", "");
        loadFileStatus.put("FILE_LENGTH", 0L);
        loadFileStatus.put("BYTE_OFFSET", 0L);
        loadFileStatus.put("BYTE_COUNT", 0);
        loadFileStatus.put("TYPE", "");
        loadFileStatus.put("KIND", "");
        loadFileStatus.put("DATE", "");
        loadFileStatus.put("TIME", "");
        loadFileStatus.put("TARGET_ID", "");
        loadFileStatus.put("TARGET_NAME", "");
        loadFileStatus.put("GROUP_ID", "");
        loadFileStatus.put("NOTIFY", "Y");
        loadFileStatus.put("SOURCE_FILE_NAME", "");
        loadFileStatus.put("SOURCE_ID", "");
        loadFileStatus.put("SERVER_DATE_TIME", "");
        loadFileStatus.put("IS_SELF", "");
        loadFileStatus.put("GROUP_TYPE", "");
        loadFileStatus.put("READ_COUNT", 0L);
        loadFileStatus.put("RECEIVE_COUNT", 0L);
    }

    private void getSelfIdName() {
        // Loads the login id and name, then the verify data that supplies country code and mobile,
        // then derives queryAppId and the device id. It must run before loginSocketServer, which
        // reads all of them.
        HashMap<String, String> map = new HashMap<String, String>();
        PreferenceForLink.getSelfIdName(this, map);
        loginId = map.get("ID");
        loginName = map.get("NAME");
        getVerify();
        // A saved mobile makes the query id country code plus mobile, so code "1" and mobile "555"
        // give "1555"; otherwise loginId is used.
        if(loginMobile.length()>0)
            queryAppId=loginCountryCode+loginMobile;
        else
            queryAppId=loginId;
        // Build.SERIAL is the default. On Android 8.0 and later with the phone-state permission
        // granted, Build.getSerial() is read instead.
        fileDownloadId=Build.SERIAL;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            fileDownloadId=Build.getSerial();
        }
        //沒有序號時改用保存的UUID
        if(fileDownloadId.equalsIgnoreCase(Build.UNKNOWN)){
            // The UUID is created once and saved, so the fallback device id stays the same across
            // restarts of the service.
            String uuid=PreferenceForLink.getUUID(this);
            if(uuid.length()==0){
                uuid=UUID.randomUUID().toString();
                PreferenceForLink.saveUUID(this,uuid);
            }
            fileDownloadId=uuid;
        }
    }
    private void getVerify(){
        // Copies three values from preferences. IS_RUN_VERIFY is unboxed, so the map must contain
        // it. COUNTRY_CODE and MOBILE must be non-null, because getSelfIdName and the senders call
        // length() and getBytes() on them.
        HashMap<String, Object> dataMap=new HashMap<>();
        PreferenceForLink.getVerifyInfo(this,dataMap);
        isRunVerify=(Boolean)dataMap.get("IS_RUN_VERIFY");
        loginCountryCode=(String)dataMap.get("COUNTRY_CODE");
        loginMobile=(String)dataMap.get("MOBILE");
    }
    public void connectProcess(){
        // Re-reads the Wi-Fi-only setting and sets networkConnect from the matching check. The
        // loop calls it while offline with screens open, and a client may call it after changing
        // the setting.
        onlyWifi = PreferenceForLink.getOnlyWifi(this);

        if (!onlyWifi) {
            if (!Utl.haveNet(this)) {
                networkConnect = false;
            } else {
                networkConnect = true;
            }
        } else {
            if (!Utl.haveNetForWifi(this)) {
                networkConnect = false;
            } else {
                networkConnect = true;
            }
        }
    }

    public void refreshNotifySetup() {
        // Guard for a call before initial() has created the map; after that it reloads the
        // switches in place.
        if (notifySetupMap == null)
            return;
        PreferenceForLink.getNotifySetup(this, notifySetupMap);
    }

    public boolean sendMessage(String message) {
        // Sends the message bytes, in the platform charset, as a whole payload with no leading
        // code added. An empty message or a missing stream returns false without sending.
        if (outStream != null && message.length() != 0) {
            byte[] bytes = message.getBytes();
            return sendPacket(bytes, bytes.length);
        }
        return false;
    }

    public boolean sendTalk(String targetId, String targetName, String message, String talkDateTime) {
        //系統訊息不存也不送
        if (!targetId.equalsIgnoreCase("SYSTEM") && !targetId.equalsIgnoreCase("ORACLE")) {
            // The talk is stored before the connection check, so it is kept even when false is
            // returned for having no socket. When connected it goes out as ZC with notify Y and
            // type TEXT.
            NKGonLineDBUtl.dbInsertTalk(this, targetId, targetName, loginId, "", 0, talkDateTime, null, true, "TEXT", message);
            if (clientSocket == null) {
                return false;
            }
            return sendLeadingCodeZC(targetId, talkDateTime, "Y", "TEXT", "", "", message);
        }
        return true;
    }

    private Runnable ClientSocketRunnable = new Runnable() {
        public void run() // Socket run
        {
            // One pass every clock milliseconds until onDestroy. Each pass either decides about
            // connecting, or reads, checks timeouts and advances file transfers on the open
            // socket.
            while (!isDestroy) {
                try {
                    // An interrupt from closeSocket lands here; it only shortens the wait.
                    Thread.sleep((long)clock);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // networkConnect is kept current by the connectivity receiver and connectProcess;
                // without network the else branch below runs.
                if (networkConnect) {
                    try {
                        boolean isSocketBreak=false;
                        if (clientSocket == null ) {
                            // Sync mode: once syncTime tenths have passed since preOffLine, one
                            // connection is forced. With syncTime 3000, a connect is forced five
                            // minutes after the last close.
                            if(syncTime>1 && ((new Date().getTime() - preOffLine )/100 >= syncTime)) {
                                // Moves the base forward by 60000 ms so the same elapsed interval
                                // does not force another connect on the next pass.
                                preOffLine += 60000;
                                isSocketBreak=true;
                            }
                            // A pending push, or the startup value, forces a connection.
                            if(haveGcmMessage)
                                isSocketBreak=true;
                        }
                        // Connect when the user is not terminated and either the wait counter has
                        // reached its threshold with no socket or a forced reason exists.
                        if(!isTerminal && (clientSocket == null && reConnectCount >= Math.max(reConnectTime, syncTime) || isSocketBreak)){
                            // Zeroed whether or not a socket results, so a skipped or failed
                            // attempt waits the full threshold again.
                            reConnectCount = 0;
                          // Reasons worth a connection: an open screen, queued files, no push
                          // service to wake the app, the fixed SSID, or a forced reason. Without
                          // any of them the attempt is skipped and counting starts again.
                          boolean shouldConnect=activityCount>0|| loadFileQueue.size() > 0  || !havePlayService || ssid.equalsIgnoreCase("NKGWLAN") ||isSocketBreak;
                            if (shouldConnect){
                                clientSocket = new Socket(ipAddr, ipPort);
                                // Blocking reads give up after 10 seconds; the loop itself only
                                // reads bytes already available.
                                clientSocket.setSoTimeout(10000);
                                inStream = clientSocket.getInputStream();
                                outStream = clientSocket.getOutputStream();
                                if (clientSocket == null) {
                                    Toast.makeText(SocketService.this, "ClientSocket connect false.", Toast.LENGTH_SHORT).show();
                                }

                            }
                                    // Only a socket made just above can be present here, because
                                    // this block is entered only when there was none.
                                    if (clientSocket != null) {
                                        //使用keepalive可以自動保持連線
                                        clientSocket.setKeepAlive(true);
                                        // Login needs a saved id; without one the socket stays
                                        // open and no login packet is sent.
                                        if (loginId != null && loginId.length() > 0) {
                                            // loginSocketServer returns false for an empty id or
                                            // name or when the frame was not queued. The toast is
                                            // posted to the main thread because this thread cannot
                                            // show UI.
                                            if (!loginSocketServer()) {
                                                myHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(SocketService.this, "Login失敗 !", Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                closeSocket();
                                            }else{
                                                // Restarts the idle timer, so the 15-second close
                                                // counts from this login.
                                                syncTimeCount=(new Date

                                                        ()).getTime();
                                                // Gives the queued login a second to be written
                                                // before the sync requests follow.
                                                try {
                                                    Thread.sleep(1000);  //先暫停1秒等資料送完
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                // isConnect is false until a ZF reply has been
                                                // handled; ZF broadcasts NETWORK_ON itself when it
                                                // arrives.
                                                if (isConnect())
                                                    broadcastRefresh("NETWORK_ON");
                                                else {
                                                    broadcastRefresh("NETWORK_OFF");
                                                }
                                                broadcastRefresh("SOCKET_ON");
                                                // The socket state is saved in preferences;
                                                // closeSocket saves false.
                                                PreferenceForLink.saveSocketOnline(SocketService.this, true);
                                                // Runs the sync and resend work on this thread, so
                                                // incoming data is not read until it returns.
                                                todoWhenOnline();
                                            }
                                        }
                                    }

                        }


                        // Each disconnected pass adds clock/100: 2 at 200 ms, so 600 is reached
                        // after one minute.
                        if (clientSocket == null) {
                            reConnectCount += clock/100f;
                            gcmCount+=clock/100f;
                        }
                    } catch (Exception e) {
                        // Any failure while connecting or logging in, such as an unreachable host,
                        // is printed and whatever was opened is closed; reConnectCount is already
                        // zero, so the next try waits a full minute.
                        e.printStackTrace();
                        closeSocket();
                    }
                } else {
                    //沒有網路:關閉連線,稍後再檢查網路狀態
                    closeSocket();
                    // No network: the socket is dropped and the pass slows to 200 ms, with an
                    // extra second of sleep.
                    clock = 200;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Only with screens open is the network polled here; otherwise the
                    // connectivity receiver must report the recovery.
                    if (activityCount > 0)
                        connectProcess();
                    // Primes the counter so a reconnect follows about one second after the network
                    // returns.
                    reConnectCount = Math.max(reConnectTime, syncTime) - 10;
                    continue;
                }
                // Socket open: set the speed, read, run the timeouts and advance file transfers.
                if (clientSocket != null) {
                    //開始接收訊息
                    String mode = (String) loadFileStatus.get("LOAD");
                    // A running transfer drops the wait to 1 ms so each chunk request follows the
                    // previous reply quickly.
                    if (mode.equalsIgnoreCase("UPLOAD") || mode.equalsIgnoreCase("DOWNLOAD")) {
                        clock = 1;
                    } else {
                        // No transfer: normal speed and the idle-close rule below.
                        clock = 200;
                        // Idle close: with nothing queued, and either sync mode on or a push
                        // service available off the fixed SSID, the socket closes after 15 seconds
                        // with no open screen; an open screen keeps restarting the timer. This
                        // unbraced if governs the whole if/else beneath it.
                        if(loadFileQueue.size()==0 &&(syncTime>1 || havePlayService && !ssid.equalsIgnoreCase("NKGWLAN")))  //沒有檔案要傳的情況,
                        if(activityCount<=0) {
                            // (now - syncTimeCount)/100 counts tenths of a second, so 150 is 15
                            // seconds.
                            if ((new Date().getTime() - syncTimeCount) / 100 >= 150) {
                                syncTimeCount = (new Date()).getTime();
                                closeSocket();
                            }
                        }else{
                            syncTimeCount=(new Date()).getTime();
                        }
                    }
                    // False means no stream or a read error; the socket is dropped.
                    if (!startGetData()) {
                        closeSocket();
                    }
                    //測試
                    testSendPacketCount += clock/100f;
                    // 3000 tenths, about five minutes: log in again and request a ZJ refresh on
                    // the same socket.
                    if (testSendPacketCount >= 60 * 50) {
                        testSendPacketCount = 0;
                        loginSocketServer();
                        sendLeadingCodeZJ();
                    }
                    // Any bytes received reset this counter in startGetData. 200 tenths, 20
                    // seconds of silence, closes the socket and schedules a reconnect about one
                    // second later.
                    testReceiveCount += clock/100f;
                    if (testReceiveCount >= 20*10) {
                        testReceiveCount = 0;
                        closeSocket();
                        reConnectCount = Math.max(reConnectTime, syncTime) - 10;
                        Log.v("SocketService", "Time Out.");
                    }

                    // The socket may have been closed above; checkQueue runs only on a live one.
                    if (clientSocket != null) {
                        checkQueue();
                    }
                }
            }
        }
    };

    // ---------------------- END initial and function ----------------------

    private BroadcastReceiver myConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the SSID and push availability, and sets networkConnect by the same rule
            // as connectProcess.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ssid=Utl.getWifiSSID(SocketService.this);
                havePlayService=Utl.checkPlayServices(SocketService.this);
                if (!onlyWifi) {
                    if (!Utl.haveNet(SocketService.this) ) {
                        networkConnect = false;
                    } else {
                        networkConnect = true;
                    }
                } else {
                    if (!Utl.haveNetForWifi(SocketService.this)) {
                        networkConnect = false;
                    } else {
                        networkConnect = true;
                    }
                }
                // Joining the fixed SSID with network brings a reconnect forward to about one
                // second; on other networks that happens only when a screen is open and no socket
                // exists.
                if(ssid.equalsIgnoreCase("NKGWLAN")&& networkConnect){  //進入內部網路,盡快重新連接
                    reConnectCount = Math.max(reConnectTime, syncTime) - 10;
                }else {
                    if (!ssid.equalsIgnoreCase("NKGWLAN") && networkConnect && activityCount>0 &&  clientSocket == null) {
                        reConnectCount = Math.max(reConnectTime, syncTime) - 10;
                    }
                }
            }
        }
    };

    private BroadcastReceiver gcmBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A DEVICE_TOKEN extra means a new push token; logging in again sends it, because the
            // login packet carries the token. Any other broadcast is a push: restart the idle
            // timer and, when not connected, force a connection soon.
            String newToken=intent.getStringExtra("DEVICE_TOKEN");
            if(newToken!=null){
                if (isConnect() && loginId != null && loginId.length() > 0)
                    loginSocketServer();  //update token
            }else {
                syncTimeCount = (new Date()).getTime();
                if(!isConnect()) {
                    haveGcmMessage=true;
                    reConnectCount = Math.max(reConnectTime, syncTime) - 10;
                }
            }

        }
    };




    //USB開關
    BroadcastReceiver receiverUsb = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Saves whether external media is mounted; each action is checked separately.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
                PreferenceForLink.saveOTG(SocketService.this, true);
            if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
                PreferenceForLink.saveOTG(SocketService.this, false);
        }
    };

	/**
	 * Group text: stored under the group id with groupType as the group number, then sent as ZE.
	 * Type 1 sends to the member list from Utl.getGroupMember; every other type sends with an
	 * empty recipient list.
	 */
	public boolean sendTalkGroup(String groupType, String groupId,
			String message, String talkDateTime) {
		// The talk is stored locally first. A non-numeric groupType returns false before anything
		// is stored or sent.
		try {
			NKGonLineDBUtl.dbInsertTalk(SocketService.this, groupId,
					"", loginId, "",
					Integer.parseInt(groupType), talkDateTime, null,
					true, "TEXT", message);
		} catch (NumberFormatException e) {
			return false;
		}

		// send
		if (!groupType.equals("1"))
			return sendLeadingCodeZE("", groupId, talkDateTime, "Y", "TEXT", "",
					groupType, "", message);

		// Type 1 needs the current members as the recipient list.
		String sTalkMembers = Utl.getGroupMember(this, groupId, false);
		if (sTalkMembers.length() > 0)
			return sendLeadingCodeZE(sTalkMembers, groupId, talkDateTime, "Y",
					"TEXT", "", groupType, "", message);

		// Type 1 with no members: the talk is stored, nothing is sent, and success is reported.
		return true;
	}

	// 傳送附圖訊息
	public boolean sendIllustration(String receiverId, String TargetName,
			String fileName, String kind, String talkDateTime) {
		// Picture talk to one person. SYSTEM and ORACLE targets are neither stored nor sent and
		// report success. Otherwise the talk is stored with type ILL and sent as ZC carrying kind
		// and the file name.
		if (receiverId.equalsIgnoreCase("SYSTEM")
				|| receiverId.equalsIgnoreCase("ORACLE"))
			return true;
		NKGonLineDBUtl.dbInsertTalk(SocketService.this, receiverId,
				TargetName, loginId, "", 0, talkDateTime, null,
				true, "ILL", fileName);

		if (clientSocket == null)
			return false;// 未連線時之處理

		return sendLeadingCodeZC(receiverId, talkDateTime, "Y", "ILL", kind, "", fileName);
	}

	/*
	 * 傳送群組附圖訊息
	 */
	public boolean sendIllustrationGroup(String groupSubType, String groupId, String senderId,
										 String senderName, String fileName, String kind, String talkDateTime) {
		// Like sendTalkGroup with type ILL and kind. A non-numeric groupSubType returns false
		// before anything is stored.
		try {
			NKGonLineDBUtl.dbInsertTalk(SocketService.this, groupId,
					"", loginId, "", Integer.parseInt(groupSubType),
					talkDateTime, null, true,
					"ILL", fileName);
		} catch (NumberFormatException e) {
			return false;
		}
		 
		// Types other than 1 send with no recipient list; type 1 uses the members below.
		if (!groupSubType.equals("1"))
			return sendLeadingCodeZE("", groupId, talkDateTime, "Y", "ILL", kind, groupSubType, "", fileName);

		String sTalkMembers = Utl.getGroupMember(this, groupId, false);
		if (sTalkMembers.length() > 0)
			return sendLeadingCodeZE(sTalkMembers, groupId, talkDateTime, "Y", "ILL", kind, groupSubType, "", fileName);

		return true;
	}

	/**
	 * send a picture to the recipient
	 * 
	 * @return
	 *         false:尚未連線到server,
	 *         true:success put data into queue waiting for being sent
	 */
	public boolean sendPhoto(String recipientId, String receipientName,
			String bigFileName, String smallFileName, String date,
			String time, boolean isTalk) {
		// Queues the small image first and the big one second; checkQueue polls in order, so the
		// thumbnail uploads before the full picture. The talk row stores the big name. Offline
		// still returns false, but the queued uploads stay and run after the next connect.
		if (recipientId.equalsIgnoreCase("SYSTEM")
				|| recipientId.equalsIgnoreCase("ORACLE"))
			return true;
		try {
			String talk = (isTalk ? "Y" : "N");
			NKGonLineDBUtl.dbInsertTalk(SocketService.this, recipientId,
					receipientName, loginId, "", 0, date + time, null, true,
					"PHOTO", bigFileName);

			// upload small file
			HashMap<String, Object> data1 = new HashMap<String, Object>();
			data1.put("LOAD", "UPLOAD");
			data1.put("FILE_NAME", smallFileName);
			data1.put("TYPE", "PHOTO");
			data1.put("KIND", "SMALL");
			data1.put("DATE", date);
			data1.put("TIME", time);
			data1.put("TARGET_ID", recipientId);
			data1.put("TARGET_NAME", receipientName);
			data1.put("GROUP_ID", "");
			// NOTIFY carries isTalk as Y or N; ZZ4 passes it into the ZC that announces the
			// finished big upload.
			data1.put("NOTIFY", talk);
			loadFileQueue.add(data1);

			// upload big file
			HashMap<String, Object> data2 = new HashMap<String, Object>();
			data2.put("LOAD", "UPLOAD");
			data2.put("FILE_NAME", bigFileName);
			data2.put("TYPE", "PHOTO");
			data2.put("KIND", "BIG");
			data2.put("DATE", date);
			data2.put("TIME", time);
			data2.put("TARGET_ID", recipientId);
			data2.put("TARGET_NAME", receipientName);
			data2.put("GROUP_ID", "");
			data2.put("NOTIFY", talk);
			loadFileQueue.add(data2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Queued entries stay even when false is returned for having no socket.
		if (clientSocket == null)
			return false;// 未連線時之處理
		return true;
	}

	/**
	 * 傳送一張圖片給群組
	 * 
	 * @return false:群組類別錯誤或尚未連線到server,
	 *         true:success put data into queue waiting for being sent
	 */
	public boolean sendPhotoGroup(String groupSubType, String groupId,
			String bigFileName, String smallFileName, String date,
			String time, boolean isTalk) {
		// Group version of sendPhoto: entries carry GROUP_ID and GROUP_TYPE instead of a target,
		// and ZZ4 picks ZE with or without a member list by GROUP_TYPE when the big image is done.
		try {
			String talk = (isTalk ? "Y" : "N");

			// A non-numeric groupSubType returns false before anything is stored or queued.
			try {
				NKGonLineDBUtl.dbInsertTalk(SocketService.this, groupId, // id
						"", // name
						loginId, "", Integer.parseInt(groupSubType),
						date + time, null, // status
						true, "PHOTO", bigFileName); // talkId
			} catch (NumberFormatException e) {
				return false;
			}

			// upload small file
			HashMap<String, Object> data1 = new HashMap<String, Object>();
			data1.put("LOAD", "UPLOAD");
			data1.put("FILE_NAME", smallFileName);
			data1.put("TYPE", "PHOTO");
			data1.put("KIND", "SMALL");
			data1.put("DATE", date);
			data1.put("TIME", time);
			data1.put("TARGET_ID", "");
			data1.put("TARGET_NAME", "");
			data1.put("GROUP_ID", groupId);
			data1.put("NOTIFY", talk);
			data1.put("GROUP_TYPE", groupSubType);
			loadFileQueue.add(data1);

			// upload big file
			HashMap<String, Object> data2 = new HashMap<String, Object>();
			data2.put("LOAD", "UPLOAD");
			data2.put("FILE_NAME", bigFileName);
			data2.put("TYPE", "PHOTO");
			data2.put("KIND", "BIG");
			data2.put("DATE", date);
			data2.put("TIME", time);
			data2.put("TARGET_ID", "");
			data2.put("TARGET_NAME", "");
			data2.put("GROUP_ID", groupId);
			data2.put("NOTIFY", talk);
			data2.put("GROUP_TYPE", groupSubType);
			loadFileQueue.add(data2);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (clientSocket == null)
			return false;
		return true;
	}

	public boolean sendFile(String recipientId, String targetName,
			String fileType, String title, // fileName
			String attPath,
			String date, String time, boolean isTalk) {
		// Person-to-person send with an empty group id.
		return sendFile(recipientId, targetName, fileType, title, attPath,
				date, time, isTalk, "");
	}

	/**
	 * send a file (image|sound|file) to the recipient
	 * 
	 * @return
	 *         false:尚未連線到server,
	 *         true:success put data into queue waiting for being sent
	 */
	public boolean sendFile(String recipientId, String targetName,
			String fileType, String title,  String attPath, // fileName
			String date, String time, boolean isTalk, String groupId) {
		// SYSTEM and ORACLE recipients are skipped and reported as success.
		if (recipientId.equalsIgnoreCase("SYSTEM") || recipientId.equalsIgnoreCase("ORACLE")) {
			return true;
		}
		try {
			String talk = (isTalk ? "Y" : "N");

			// With a recipient the talk is stored here; with an empty recipient the file is only
			// queued, under groupId.
			if (recipientId.length() > 0) { // 1-1 送給 server
				// A FILE path that does not exist returns true with nothing stored or queued. An
				// existing one gets a mapping row from title to path and size, marked U.
				if (fileType.equalsIgnoreCase("FILE")) {
					File uploadfile = new File(attPath);
					if (!uploadfile.exists()) {
						return true;// 檔案不存在
					}

					NKGonLineDBUtl.dbInsertMapFile(SocketService.this, title, attPath,
							Long.toString(uploadfile.length()), "U");
				}// 是檔案(非圖片和聲音檔)

				NKGonLineDBUtl.dbInsertTalk(SocketService.this, recipientId,
						targetName, loginId, "", 0, date + time, null,
						true, fileType, title);
			}
			// upload
			HashMap<String, Object> data = new HashMap<String, Object>();
			// TYPE is upper-cased so checkQueue's comparisons match. SOURCE_FILE_NAME is the path
			// a FILE upload is read from.
			data.put("LOAD", "UPLOAD");
			data.put("FILE_NAME", title);
			data.put("TYPE", fileType.toUpperCase());
			data.put("KIND", "");
			data.put("DATE", date);
			data.put("TIME", time);
			data.put("TARGET_ID", recipientId);
			data.put("TARGET_NAME", targetName);
			data.put("GROUP_ID", groupId);
			data.put("NOTIFY", talk);
			data.put("SOURCE_FILE_NAME", attPath);
			loadFileQueue.add(data);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The queued upload stays even when false is returned.
		if (clientSocket == null)
			return false;// 未連線時之處理
		return true;
	}

	/**
	 * 傳送檔案(壓縮檔	照片	影片	聲音檔	檔案	小圖) to the groupId
	 * 
	 * @return false:尚未連線到server,
	 *         true:success put data into queue waiting for being sent
	 */
	public boolean sendFileGroup(String groupSubType, String groupId,
			String fileType, String title, String attPath, String date,
			String time, boolean isTalk) { // fileName
		// Group file send. A non-numeric groupSubType throws inside the try; the catch prints it,
		// nothing is queued, and the result then depends only on the socket.
		try {
			String talk = (isTalk ? "Y" : "N");
			// A FILE path that does not exist returns true with nothing stored or queued.
			if (fileType.equalsIgnoreCase("FILE")) {
				File uploadfile = new File(attPath);
				if (!uploadfile.exists()) {
					return true;// 檔案不存在
				}

				NKGonLineDBUtl.dbInsertMapFile(SocketService.this, title, attPath,
						Long.toString(uploadfile.length()), "U");
			} // 是檔案(非圖片和聲音檔)

			// Stored with the upper-cased type and the group number.
			NKGonLineDBUtl.dbInsertTalk(SocketService.this, groupId, // id
					"", // name
					loginId, "", Integer.parseInt(groupSubType), date + time,
					null, // status
					true, fileType.toUpperCase(), title); // talkId

			// upload
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("LOAD", "UPLOAD");
			data.put("FILE_NAME", title);
			data.put("TYPE", fileType.toUpperCase());
			data.put("KIND", "");
			data.put("DATE", date);
			data.put("TIME", time);
			data.put("TARGET_ID", "");
			data.put("TARGET_NAME", "");
			data.put("GROUP_ID", groupId);
			data.put("NOTIFY", talk);
			data.put("SOURCE_FILE_NAME", attPath);
			data.put("GROUP_TYPE", groupSubType);
			loadFileQueue.add(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Offline returns false; anything already queued stays.
		if (clientSocket == null)
			return false;
		return true;
	}

	/**
	 * download a picture from server (by picture name)
	 * 
	 * @param title : SERVER_FILE_NAME
	 * @return
	 *         false:empty name or already queued/downloading,
	 *         true:success put data into queue waiting for being sent
	 */
	public boolean downloadPhoto(String title) { // fileName
		// Big photo download by the server file name.
		return downloadFile(title, "PHOTO", "BIG");
	}

	// download file (包括圖片和檔案)
	public boolean downloadFile(String title, String fileType, String kind) {
		// Download with an empty target id.
		return downloadFile(title, fileType, kind, "");
	}

	/**
	 * download file(檔案	圖片	影片	聲音檔) from server (by file name).
	 * 
	 * @param title : file name
	 * @param kind : Big/Small
	 * @return
	 *         false:empty name, no mapped file, or already queued/downloading,
	 *         true:success put data into queue waiting for being sent
	 */
	@SuppressWarnings("unchecked")
	public boolean downloadFile(String title, String fileType, String kind,
			String targetId) {
		// Builds a DOWNLOAD entry and queues it unless it equals an entry already queued or names
		// the download in progress. An empty title returns false.
		if (title.length() == 0)
			return false;

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("LOAD", "DOWNLOAD");
		data.put("FILE_NAME", title);
		data.put("TYPE", fileType);
		data.put("KIND", kind);
		data.put("DATE", "");
		data.put("TIME", "");
		data.put("TARGET_ID", targetId);
		data.put("TARGET_NAME", "");
		data.put("GROUP_ID", "");
		data.put("NOTIFY", "");

		// FILE downloads need a saved mapping: its SOURCE_NAME becomes SOURCE_FILE_NAME, the path
		// ZZ6 writes to. No mapping returns false.
		if (fileType.equalsIgnoreCase("FILE")) {
			HashMap map = new HashMap();
			if (!NKGonLineDBUtl.dbQueryMapFile(SocketService.this, title, map))
				return false;// 下載失敗,沒有對應資料

			data.put("SOURCE_FILE_NAME", map.get("SOURCE_NAME"));
		}

		// 是否已經在下載佇列
		if (loadFileQueue.indexOf(data) >= 0)
			return false;

		// 是否已經在下載
		String lastStatus = (String) loadFileStatus.get("LOAD");
		String lastFileName = (String) loadFileStatus.get("FILE_NAME");
		// The same file is already downloading, so it is not queued twice.
		if (lastStatus.equalsIgnoreCase("DOWNLOAD")
				&& lastFileName.equalsIgnoreCase(title)) {
			return false;
		}

		// checkQueue starts it once the current transfer has finished.
		loadFileQueue.add(data);
		return true;
	}

	// dateTime: yyyyMMddHHmmss
	public boolean sendBroadcastGroup(String channelId, String channelName,
			String talkId, String dateTime, String content) {
		// Stores the broadcast content first. dateTime must hold at least 14 characters: a shorter
		// one throws in substring, and the catch returns false.
		try {
			NKGonLineDBUtl.dbInsertBroadcastContent(SocketService.this, channelId,
					channelName, talkId, dateTime, content);
			if (clientSocket == null)
				return false;// 未連線時之處理
			// talkId goes into the variable-length first field of the l packet; the 14-character
			// stamp is split into 8 date and 6 time characters.
			return sendLeadingCode_l(talkId, loginId, loginName,
					dateTime.substring(0, 8), dateTime.substring(8, 14), "Y", content);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 比對電話簿, 詢問未加入的好友, 更新已存在好友的名稱與頭像
	public void refreshPhoneBook(long delay) {
		// For each contact: asks the server about an unknown email, updates a known friend's name
		// and photo, and asks about any mobile. delay is slept after every contact to pace the
		// requests, and a delay below 1 runs nothing.
		if (delay < 1)
			return;

		ArrayList<HashMap<String, String>> friends;
		// Rebuilt under the lock so handlers scanning the list never see it half filled.
		synchronized (myFriends) {
			myFriends.clear();
			Utl.getFriendsFromTel(this, myFriends, null, false);
			Utl.getFriendsPhoneFromTel(this, myFriends);
			// The copy lets the slow loop below run without holding the lock.
			friends = new ArrayList<HashMap<String, String>>(myFriends);
		}
		boolean friendUpdated = false;
		for (int i = 0; i < friends.size(); i++) {
			HashMap<String, String> friend = friends.get(i);
			String email = friend.get("EMAIL");
			String mobile = friend.get("MOBILE");
			// The user's own email is skipped.
			if (email.length() > 0 && !email.equalsIgnoreCase(loginId)) {
				if (!NKGonLineDBUtl.dbExistFriend(this, email)) {
					sendLeadingCodeQ(email, loginId);
				} else {
					NKGonLineDBUtl.dbUpdateFriendNamePhoto(this, email,
							friend.get("NAME"), friend.get("PHONE_ID"));
					friendUpdated = true;
				}
			}
			// A mobile is always asked about, as country code plus number, whether or not the
			// email was known.
			if (mobile.length() > 0)
				sendLeadingCodeQ(friend.get("COUNTRY_CODE") + mobile, loginId);

			try {
				// At the default 50 ms, 200 contacts spread their Q packets over about ten
				// seconds.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// One refresh after the loop, and only if some friend row changed.
		if (friendUpdated)
			broadcastRefresh("REFRESH_FRIEND");
	}

	public void refreshPhoneBook() {
		// Default pacing of 50 ms per contact.
		refreshPhoneBook(50);
	}

	public boolean isConnect() {
		// Reports the ZF flag, not the socket: true only between a ZF reply and the next close.
		return haveGmt;
	}

	public boolean sendGroupWork(String groupId, String workId,
			String workName, String startDate, String endDate) {
		// Stores the work item, then sends it. The 7 layout has fields of 40, 60, 40 and 40 bytes
		// and one final byte, so only the first character of endDate is sent.
		NKGonLineDBUtl.dbInsertGroupWork(this, groupId, workId, startDate, endDate);
		return sendLeadingCode7(groupId, workId, workName, startDate, endDate);
	}

	// 通知好友及群組成員自己上線
	public void notifyOnLine() {
		// Tells every friend, then every group member who is not a friend, that this user is
		// online, with one 6 packet each and 20 ms between them.
		if (clientSocket == null || loginId.length() == 0)
			return;

		try {
			ArrayList<HashMap<String, String>> friends = new ArrayList<HashMap<String, String>>();
			NKGonLineDBUtl.dbQueryAllFriends(this, friends, null, false, loginId);
			for (int i = 0; i < friends.size(); i++) {
				sendLeadingCode6(friends.get(i).get("EMAIL"), loginId);
				Thread.sleep(20);
			}

			ArrayList<HashMap<String, String>> members = new ArrayList<HashMap<String, String>>();
			NKGonLineDBUtl.dbQueryGroupMemberUnique(this, members, true);
			for (int i = 0; i < members.size(); i++) {
				String email = members.get(i).get("EMAIL");
				// Members who are also friends were told in the first loop.
				if (!NKGonLineDBUtl.dbExistFriend(this, email)) {
					sendLeadingCode6(email, loginId);
					Thread.sleep(20);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkAllPortrait() {
		// Requests a ZZ8 for each friend except blank ids and the user, 50 ms apart; each ZZ9
		// reply decides whether a new portrait is queued.
		ArrayList<HashMap<String, String>> friends = new ArrayList<HashMap<String, String>>();
		NKGonLineDBUtl.dbQueryAllFriends(this, friends, null, false, loginId);
		for (int i = 0; i < friends.size(); i++) {
			String email = friends.get(i).get("EMAIL").trim();
			if (email.length() == 0 || email.equalsIgnoreCase(loginId))
				continue;

			sendLeadingCodeZZ8(email);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean idChanegeProcess() {
		// After an id change: reloads identity and logs in on the calling thread, then refreshes
		// friends, rescans contacts and requests _f and _h on a new thread, so the caller does not
		// wait for the paced scan.
		getSelfIdName();
		boolean loginSocketServer = loginSocketServer();
		new Thread(new Runnable() {
			@Override
			public void run() {
				SocketService.this.broadcastRefresh("REFRESH_FRIEND");
				SocketService.this.refreshPhoneBook(5);
				SocketService.this.sendLeadingCode_f();
				SocketService.this.sendLeadingCode_h();
			}
		}).start();
		return loginSocketServer;
	}

	// minutes: 同步間隔(分鐘)
	public void changeSyncTime(int minutes) {
		// Negative minutes count as 0; 10 minutes become 6000 tenths. Setting 0 while disconnected
		// leaves sync mode and primes a reconnect about one second later.
		float time = (minutes < 0 ? 0 : minutes) * 60.0F * 10.0F;
		syncTime = time;
		if (time < 1 && clientSocket == null)
			reConnectCount = Math.max(reConnectTime, time) - 10;
	}

	public void changServerLocation(String location, boolean reconnect) {
		// Unknown names leave host and port unchanged.
		switch (location) {
		case "TAIWAN":
			ipAddr = "chat-primary.example";
			ipPort = 443;
			break;
		case "CHINA":
			ipAddr = "chat-secondary.example";
			ipPort = 8000;
			break;
		}

		// Reconnect: close the current socket and force a new one on an upcoming pass, which
		// connects to the new address.
		if (reconnect) {
			closeSocket();
			haveGcmMessage = true;
			reConnectCount = Math.max(reConnectTime, syncTime) - 10;
		}
	}

	// close socket
	private void closeSocket() {
		// Closes only an open socket; with none it does nothing, not even a broadcast.
		try {
			if (clientSocket != null) {
				if (clientSocketThread != null) {
					// Wakes the loop from its sleep so it acts on the closed socket promptly.
					clientSocketThread.interrupt();
				}
				clientSocket.close();
				clientSocket = null;
				inStream = null;
				outStream = null;
				// From here isConnect is false until a new ZF arrives.
				haveGmt = false;

				// 廣播通知activity
				broadcastRefresh("NETWORK_OFF");
				PreferenceForLink.saveSocketOnline(this, false);

				// Back to normal speed with the counters zeroed; preOffLine restarts the sync-mode
				// interval from this close.
				clock = 200;
				testSendPacketCount = 0;
				reConnectCount = 0;
				gcmCount = 0;
				preOffLine = new Date().getTime();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// file loader queue
	@SuppressWarnings("unchecked")
	private void checkQueue() {
		// 現在是否正在執行作業
		// Same rule as downloadFile: LOAD must never be null.
		String loadStatus = (String) loadFileStatus.get("LOAD");
		// While a transfer runs, count the silence; at 300 tenths, about 30 seconds, resend the
		// current step. No new entry starts until LOAD returns to idle.
		if (loadStatus.equalsIgnoreCase("UPLOAD")
				|| loadStatus.equalsIgnoreCase("DOWNLOAD")) {
			// clock/100 adds 0.01 per 1 ms pass and 2 per 200 ms pass.
			loadFileCount += clock / 100;

			if (loadFileCount >= 300) {
				loadFileCount = 0;
				Log.v("SocketService", "\u6a94\u6848\u50b3\u8f38\u4f5c\u696dTime Out");
				checkLoadFileStatus();
			}
			return;
		}

		// 無資料
		if (loadFileQueue.size() == 0)
			return;

		// 取出最古老未處理的資料
		HashMap<String, ?> item = loadFileQueue.poll();
		// An entry with an empty file name is discarded and the state reset.
		if (((String) item.get("FILE_NAME")).length() == 0) {
			resetLoadFileStatus();
			return;
		}

		// 將要處理的欄位資訊都存入 loadFileStatus
		loadFileStatus.put("LOAD", item.get("LOAD"));
		// Copies the entry into the shared state. Keys missing from the entry, such as SOURCE_ID
		// in most entries, are stored as null.
		loadFileStatus.put("FILE_NAME", item.get("FILE_NAME"));
		loadFileStatus.put("TYPE", item.get("TYPE"));
		loadFileStatus.put("KIND", item.get("KIND"));
		loadFileStatus.put("DATE", item.get("DATE"));
		loadFileStatus.put("TIME", item.get("TIME"));
		loadFileStatus.put("TARGET_ID", item.get("TARGET_ID"));
		loadFileStatus.put("TARGET_NAME", item.get("TARGET_NAME"));
		loadFileStatus.put("GROUP_ID", item.get("GROUP_ID"));
		loadFileStatus.put("NOTIFY", item.get("NOTIFY"));
		loadFileStatus.put("SOURCE_FILE_NAME", item.get("SOURCE_FILE_NAME"));
		loadFileStatus.put("SOURCE_ID", item.get("SOURCE_ID"));
		loadFileStatus.put("SERVER_DATE_TIME", item.get("SERVER_DATE_TIME"));
		loadFileStatus.put("IS_SELF", item.get("IS_SELF"));
		loadFileStatus.put("GROUP_TYPE", item.get("GROUP_TYPE"));
		loadFileStatus.put("READ_COUNT", item.get("READ_COUNT"));
		loadFileStatus.put("RECEIVE_COUNT", item.get("RECEIVE_COUNT"));

		// upload
		if (((String) item.get("LOAD")).equalsIgnoreCase("UPLOAD")) {
			// Uploads: PHOTO and PORTRAIT read from IMAGE_SEND, SOUND from SOUND_SEND, FILE from
			// its own path; any other type is dropped.
			String fileName = "";
			if (((String) item.get("TYPE")).equalsIgnoreCase("PHOTO")
					|| ((String) item.get("TYPE")).equalsIgnoreCase("PORTRAIT")) {
				fileName = linkFilePath.get("IMAGE_SEND") + "/"
						+ item.get("FILE_NAME");
			} else if (((String) item.get("TYPE")).equalsIgnoreCase("SOUND")) {
				fileName = linkFilePath.get("SOUND_SEND") + "/"
						+ item.get("FILE_NAME");
			} else if (((String) item.get("TYPE")).equalsIgnoreCase("FILE")) {
				fileName = (String) item.get("SOURCE_FILE_NAME");
			} else {
				resetLoadFileStatus();
				return;
			}

			File uploadfile = new File(fileName);
			// A missing or empty file resets the state so the next entry can start.
			if (!uploadfile.exists()) {
				resetLoadFileStatus();
				return;
			}
			if (uploadfile.length() == 0) {
				resetLoadFileStatus();
				return;
			}

			// get file content
			byte[] bytes = new byte[8000];
			// The first chunk is at most 8000 bytes: a 20000-byte file sends 8000 now, and ZZ4
			// acknowledgements drive the rest.
			int size = (int) Math.min(8000, uploadfile.length());
			// Recorded before sending, so a timeout retry in checkLoadFileStatus resends this same
			// chunk.
			loadFileStatus.put("FILE_LENGTH", uploadfile.length());
			loadFileStatus.put("BYTE_OFFSET", (long) 0);
			loadFileStatus.put("BYTE_COUNT", size);
			// A read of zero or fewer bytes abandons the upload.
			if (Utl.getFileContent(fileName, bytes, 0, size) <= 0) {
				resetLoadFileStatus();
				return;
			}

			// send file content to server
			sendLeadingCodeZZ3((String) item.get("FILE_NAME"),
					uploadfile.length(), 0, (int) Math.min(8000,
							uploadfile.length()), bytes);
		}// upload

		// download
		else if (((String) item.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
			// The download length is unknown until the server answers.
			loadFileStatus.put("FILE_LENGTH", (long) 0);
			loadFileStatus.put("BYTE_OFFSET", (long) 0);
			loadFileStatus.put("BYTE_COUNT", 0);

			// ILL and APP go through L, reply M and chunks P; the other types through ZZ1, reply
			// ZZ2 and chunks ZZ6.
			if (!((String) item.get("TYPE")).equalsIgnoreCase("ILL")
					&& !((String) item.get("TYPE")).equalsIgnoreCase("APP")) {
				sendLeadingCodeZZ1((String) item.get("FILE_NAME"));
			} else {
				sendLeadingCodeL((String) item.get("FILE_NAME"),
						(String) item.get("KIND"));
			}
		}// download

	}// checkQueue

	/*
	 * master task(when online)
	 */
	private void todoWhenOnline() {
		// 發出廣播說明已連上server -----------------
		broadcastRefresh("SOCKET_CONNECT");
		// A g packet before this connect means the server restarted, so the one-time sync is
		// skipped.
		if (isServerRestart) { // 伺服器重啟時不用再做初登同步
			isServerRestart = false;
		}
		else { // 初登 socket
			// With a saved stamp, _e asks only for later talks; a first login asks for everything
			// with _f.
			if (lastTalkDateTime.length() > 0)
				sendLeadingCode_e(); // further sync data
			else {

				sendLeadingCode_f(); //初登sock
			}
			// Half a second before the ZJ refresh; its ZK reply later sets lastTalkDateTime and
			// clears isRenew.
			try {
				// delay 0.5秒
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			sendLeadingCodeZJ();
		}

		// Resends the step of any transfer cut off by the last disconnect.
		checkLoadFileStatus();
		// Contacts and portraits are refreshed once per service instance, when the saved flag asks
		// for it; isClearTalkData is rearmed for the next ZK.
		if (PreferenceForLink.needCheckBroadcast(SocketService.this)) {
			isClearTalkData = false;
			if (!haveRefreshPhoneBook) {
				haveRefreshPhoneBook = true;
				refreshPhoneBook(5);
				checkAllPortrait();
			}
		}
		// Finally resends read receipts and unsent talks; with their sleeps this can take more
		// than a second per row.
		checkTalkNoSend();
	}// todoWhenOnline

	/*
	 * Async for receiving data
	 */
	private boolean startGetData() {
		// Reads everything available without blocking and feeds it to the parser. Returns false
		// only when there is no stream or a read fails.
		if (inStream == null) // 尚未連上線
			return false;

		try {

			while (inStream != null) {
				// available() counts bytes readable without blocking; 0 ends this drain and
				// returns true.
				int length = inStream.available();
				if (length <= 0)
					return true;

				// get data
				byte[] inData = new byte[length];
				// Any successful read resets the 20-second silence timer.
				if (inStream.read(inData) > 0) {
					testReceiveCount = 0;// reset

					// process data
					processClientReceiveData(inData, length, clientPackage);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			Log.v("SocketService", "startGetData() error=" + e.getMessage());
			return false;
		}

		return true;
	}// startGetData

	private void receiveMessage(String talkId, String talkName,
			String talkDateTime, String message, int talkGroup, boolean talkSend,
			String talkSayId, String talkType, String serverDateTime,
			boolean isSelf) {
		// Overload that passes zero receive and read counts.
		receiveMessage(talkId, talkName, talkDateTime, message, talkGroup,
				talkSend, talkSayId, talkType, serverDateTime, isSelf, 0, 0);
	}

    private void receiveMessage(String talkId, String talkName, String talkDateTime,
                                String message, int talkGroup, boolean talkSend, String talkSayId
                                , String talkType, String serverDateTime, boolean isSelf,
                                int receiveCount, int readCount){

        // The database step decides: only a newly stored talk, or the user's own talk echoed back,
        // goes on to notify.
        if(receiveMessageOnlyDB(talkId, talkName, talkDateTime, message
                , talkGroup, talkSend, talkSayId, talkType, serverDateTime, isSelf, receiveCount, readCount)){
            receiveMessageOnlyNotify(talkId, talkName, talkDateTime, message
                    , talkGroup, talkSend, talkSayId, talkType, serverDateTime, isSelf, receiveCount, readCount);
        }

    }

    private boolean receiveMessageOnlyDB(String talkId, String talkName, String talkDateTime,
                                String message, int talkGroup, boolean talkSend, String talkSayId
                                , String talkType, String serverDateTime, boolean isSelf){

        // Overload that passes zero receive and read counts.
        return receiveMessageOnlyDB(talkId, talkName, talkDateTime, message, talkGroup, talkSend
                , talkSayId, talkType, serverDateTime, isSelf, 0, 0);
    }

    private boolean receiveMessageOnlyDB(String talkId, String talkName, String talkDateTime,
                                         String message, int talkGroup, boolean talkSend, String talkSayId
            , String talkType, String serverDateTime, boolean isSelf, int receiveCount, int readCount){
        boolean success;

        // An existing row: if the user said it, this is the server's echo, so its server time and
        // counts are updated and true is returned. A repeat from someone else returns false, so it
        // is never notified twice.
        if(NKGonLineDBUtl.dbExistTalk(this, talkId, talkSayId, talkDateTime, talkName)){
            if(talkSayId.equalsIgnoreCase(loginId)){
                NKGonLineDBUtl.dbUpdateTalkServerDateTime(this, talkId, talkSayId, talkDateTime, serverDateTime);
                NKGonLineDBUtl.dbUpdateReadCount(this, talkId, talkDateTime, true, readCount);
                NKGonLineDBUtl.dbUpdateReceiveCount(this, talkId, talkDateTime, receiveCount);
            }else{
                return false;
            }
            // The chat list's last message now reflects the echoed talk.
            NKGonLineDBUtl.dbUpdateLastTalk(this, talkId, talkName, "", talkGroup, serverDateTime, talkType, message);
        }else{
            // Otherwise insert; a negative row id means failure and returns false.
            success = NKGonLineDBUtl.dbInsertTalk(this, talkId, talkName, talkSayId, talkName, talkGroup
                    , talkDateTime, serverDateTime, isSelf, talkType, message, receiveCount, readCount) >= 0;

            if(!success) return false;
        }

        return true;
    }

    private void receiveMessageOnlyNotify(String talkId, String talkName, String talkDateTime,
                                String message, int talkGroup, boolean talkSend, String talkSayId
                                , String talkType, String serverDateTime, boolean isSelf){

        // Overload that passes zero receive and read counts.
        receiveMessageOnlyNotify(talkId, talkName, talkDateTime, message, talkGroup, talkSend
                , talkSayId, talkType, serverDateTime, isSelf, 0, 0);
    }

    private void receiveMessageOnlyNotify(String talkId, String talkName, String talkDateTime,
                                          String message, int talkGroup, boolean talkSend, String talkSayId
            , String talkType, String serverDateTime, boolean isSelf, int receiveCount, int readCount){

        HashMap<String, String> friendMap = new HashMap<>();
        // friendMap receives the row for talkId when one exists.
        boolean bExistInFriend = NKGonLineDBUtl.dbQueryFriend(this, talkId, friendMap);
        String isGroup;

        // Personal talks from an id whose row has IS_GROUP 8 are dropped; group talks need a known
        // group row.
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

        // Routing: the open, unpaused chat for this id gets a live broadcast. Every other case
        // gets a notification, and only when talkSend is true; the user's own talks never notify.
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

    private void receiveBroadcastMessage(String talkId, String talkName, String talkDateTime,
                                          String message, boolean talkSend){

        // Drops a broadcast already stored with the same id and time, then stores it under channel
        // "2".
        if(NKGonLineDBUtl.dbExistBroadcastContent(this, talkId, talkDateTime)) return;

        NKGonLineDBUtl.dbInsertBroadcastContent(this, "2", talkId, talkName, talkDateTime, message);

        // Routed like receiveMessageOnlyNotify, with the broadcast screen matched by its fixed id
        // and talkGroup 2.
        if(activityTargetId.equalsIgnoreCase("接收廣播")){
            if(activityOnline){
                if(activityPause){
                    if(talkSend)
                        notificationMessage(talkId, talkName, talkDateTime, message, 2, "TEXT", talkDateTime, true);
                }else{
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

        // Overload with zero counts.
        broadcastMessage(talkId, talkName, talkDateTime, message, talkGroup, talkSayId, talkType
                , serverDateTime, isSelf, 0, 0);
    }

    private void broadcastMessage(String talkId, String talkName, String talkDateTime, String message
                                  , int talkGroup, String talkSayId, String talkType, String serverDateTime, boolean isSelf
            , int receiveCount, int readCount){

        // Live message for the open chat. talkDateTime must be 14 characters, split into 8 date
        // and 6 time; a shorter one throws before anything is sent.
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

        // After delivery, a message shown by the open screen is acknowledged as read.
        sendBroadcast(intent);

        // Only others' messages are acknowledged: ORACLE gets a C receipt, a personal talk gets ZH
        // with an empty group, and a group talk passes its id as the group.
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

    private void broadcastRefresh(String type){
        // Three refresh types also leave a saved flag, so a screen that is not running when the
        // broadcast is sent can see the change later.
        if(type.equalsIgnoreCase("REFRESH_CHAT")){
            PreferenceForLink.saveUpdateChat(this, true);
        }else if(type.equalsIgnoreCase("REFRESH_FRIEND")){
            PreferenceForLink.saveUpdateFriend(this, true);
        }else if(type.equalsIgnoreCase("REFRESH_INFO")){
            PreferenceForLink.saveUpdateInfo(this, true);
        }

        // Sends with an empty content.
        broadcastRefresh(type, "");
    }

    private void broadcastRefresh(String type, String content){

        Intent intent = new Intent(MY_BROADCAST);
        Bundle bundle = new Bundle();

        bundle.putString("TYPE", type);
        bundle.putString("CONTENT", content);
        intent.putExtras(bundle);

        sendBroadcast(intent);
    }

    private void broadcastRefresh(String talkType, Bundle inBundle){

        Intent intent = new Intent(MY_BROADCAST);

        // A null bundle still sends the intent, but without a TYPE extra.
        if(inBundle != null){
            inBundle.putString("TYPE", talkType);
            intent.putExtras(inBundle);
        }

        sendBroadcast(intent);
    }

    private void broadcastRefreshCount(String type, String sayId, String messageDate, String messageTime){

        // Overload with a count of 0.
        broadcastRefreshCount(type, sayId, messageDate, messageTime, 0);
    }

    private void broadcastRefreshCount(String type, String sayId, String messageDate, String messageTime, int receiveCount){

        // Count update for one message, identified by id plus date and time; used for
        // REFRESH_RECEIVE_COUNT, REFRESH_READ_COUNT and REFRESH_BROADCAST_SEND.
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

        // Upload progress from 0 to 100 for a file, keyed by the talk's date and time.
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

        // Download progress: BYTE_OFFSET out of FILE_LENGTH; ERROR 1 marks a failed download.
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

        // Friend status taken from a Y packet.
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

        // App version data taken from a ZB packet.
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

    private boolean checkSum(byte[] inBuf, int startPos, int length){
        // Sums every byte except the last as signed values and compares the low eight bits with
        // the last byte. For 0x02 0x00 0x54 followed by 0x56, the sum 0x56 matches.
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

        // Overload with zero counts.
        notificationMessage(talkId, talkName, talkDateTime
                , message, talkGroup, talkType, serverDateTime, isSelf, 0, 0);
    }

    private void notificationMessage(String talkId, String talkName, String talkDateTime
                                    , String message, int talkGroup, String talkType
                                    , String serverDateTime, boolean isSelf, int receiveCount, int readCount){

        // Empty text: no notification and no refresh.
        if(message.length() == 0)
            return;

        // The chat list refresh is sent even when the alert is then suppressed.
        broadcastRefresh("REFRESH_CHAT");

        try{

            boolean ringNoti;
            boolean ringSound;
            boolean ringVibrate;
            boolean ringFlash;
            String notifyFile = null;
            String isNotify = null;

            // Global switches by kind: ORACLE personal talks use the broadcast set, other personal
            // talks the personal set, and groups 1, 2, 3 and 9 the group set. Any other group
            // number turns all four on, but the target switch below then returns without
            // notifying.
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

            // A friend row may carry its own on/off flag and a sound file.
            HashMap<String, String> friendMap = new HashMap<>();
            if (NKGonLineDBUtl.dbQueryFriend(this, talkId, friendMap)){
                isNotify = friendMap.get("IS_NOTIFY");
                notifyFile = friendMap.get("NOTIFY_FILE");
            }

            // The per-friend flag wins: IS_NOTIFY other than Y silences, even when the global
            // switch is on.
            if (isNotify != null){
                // per-friend setting overrides the global one
                if(!isNotify.equals("Y")){
                    return;
                }
            }else{
                //if no need to notify
                if(!ringNoti) return;
            }

            // Target screen by kind; unknown kinds return without a notification.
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
            intent.putExtra("Photo", (byte[])null);

            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");

            String notifyMsg = null;
            // Text shown: file kinds use the name plus a fixed phrase, ORACLE shows at most its
            // first 10 characters, and others show the full message.
            if(talkType.equalsIgnoreCase("PHOTO")){
                notifyMsg = talkName + " " + getResources().getString(R.string.send_a_photo);
            }else if(talkType.equalsIgnoreCase("ILL")){
                notifyMsg = talkName + " " + getResources().getString(R.string.send_a_ill);
            }else if(talkType.equalsIgnoreCase("SOUND")){
                notifyMsg = talkName + " " + getResources().getString(R.string.send_a_voice);
            }else if(talkType.equalsIgnoreCase("FILE")){
                notifyMsg = talkName + " " + getResources().getString(R.string.send_a_file);
            }else if(talkId.equalsIgnoreCase("ORACLE")){
                notifyMsg = message.substring(0, Math.min(10, message.length()));
            }else{
                notifyMsg = message;
            }

            // Request code 0 with FLAG_UPDATE_CURRENT: intents for the same screen share one
            // PendingIntent whose extras are replaced, so a tap opens with the latest message.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Before Android 8.0, sound, lights and vibration are set on the notification; from
            // 8.0 they belong to the channel.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                NotificationCompat.Builder mBuilder = new  NotificationCompat.Builder(SocketService.this)
                        .setContentTitle(talkName)
                        .setContentText(notifyMsg)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.nkglink_noti)
                        .setContentIntent(pendingIntent);

                // The count is raised and saved before building, and shown as the notification
                // number only from 2 upward.
                PreferenceForLink.saveTotalNotifyCount(this, ++totalNotiCount);

                //show icon count
                if(totalNotiCount >= 2) mBuilder.setNumber(totalNotiCount);

                Utl.showIconCount(this, totalNotiCount);

                // A custom sound only when sound is on and the friend row names a file.
                if(ringSound && notifyFile != null){
                    mBuilder.setSound(Uri.fromFile(new File(notifyFile)));
                }

                if(ringFlash){
                    mBuilder.setLights(Color.GREEN, 1000, 1000);
                }

                if(ringVibrate){
                    // Off 0, on 100, off 500, on 100 milliseconds.
                    long pattern[] = {0, 100, 500, 100};
                    mBuilder.setVibrate(pattern);
                }

                Notification mNotification = mBuilder.build();
                NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.notify(1, mNotification);
            }else{
                // The channel id given here is replaced by setChannelId below.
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
                String channelId = Utl.notifyChannelId(ringSound, notifyFile, ringVibrate, ringFlash);

                // The user-visible name of the channel.
                String channelName = "Channel1";

                int importance = NotificationManager.IMPORTANCE_HIGH;
                // The channel is created on every call; its id carries the ring settings, so a
                // changed setting reaches the notification through another channel.
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

                mChannel.enableLights(ringFlash);
                mChannel.setLightColor(Color.GREEN);

                long pattern[] = {0, 100, 500, 100};
                mChannel.setVibrationPattern(pattern);
                // after the pattern, which turns vibration on
                mChannel.enableVibration(ringVibrate);
                mChannel.setShowBadge(true);

                // Sound on with a file: that file. Sound off: silent. Sound on without a file: the
                // channel keeps its default sound.
                if(ringSound && notifyFile != null){
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .build();

                    mChannel.setSound(Uri.fromFile(new File(notifyFile)), attributes);
                }else if(!ringSound){
                    mChannel.setSound(null, null);
                }

                // Creating a channel whose id already exists leaves its sound and vibration as
                // first created.
                notificationManager.createNotificationChannel(mChannel);

                mBuilder.setChannelId(channelId);
                notificationManager.notify(1, mBuilder.build());
            }
        }catch(Exception ex){
            ex.printStackTrace();
            Log.v("SocketService", "notificationMessage error=" + ex.getMessage());
        }
    }

    private boolean checkTalkNoSend(){
        HashMap<String,String> hs;
        ArrayList<HashMap<String, String>> map = new ArrayList<>();

        try{
            // First, read receipts still owed: each row becomes a ZH, 5 ms apart.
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
            // Then up to 200 unsent talks, resent in order with 1.1 seconds between them.
            NKGonLineDBUtl.dbQueryNotSendForAllTalk(this, 200, map);
            int i;
            String illType;
            String type;
            String groupMember;
            String send;

            for(i=0; i< map.size(); i++){
                hs = map.get(i);
                type = hs.get("TYPE");
                // ILL talks keep their kind inside the name, as the second of at least three
                // underscore parts: a_big_1 gives big. Fewer parts skip the row.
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

                // Only the last row is sent with notify Y.
                send = "N";
                if(i == (map.size()-1)){
                    send = "Y";
                }

                // IS_GROUP 0 resends as ZC, 1 as ZE to the current member list (skipped when it is
                // empty), and 2 as ZE with no list; other values are not resent.
                if(hs.get("IS_GROUP").equals("0")){
                    //ZC
                    sendLeadingCodeZC(hs.get("ID"), hs.get("DATE_TIME"), send, hs.get("TYPE"), illType, "", hs.get("TALK"));
                }else if(hs.get("IS_GROUP").equals("1")){
                    //ZE
                    groupMember = Utl.getGroupMember(this, hs.get("ID"), false);

                    if (groupMember.length() > 0){
                        sendLeadingCodeZE(groupMember, hs.get("ID"), hs.get("DATE_TIME"), send, hs.get("TYPE"), illType, hs.get("IS_GROUP"), "", hs.get("TALK"));
                    }
                }else if(hs.get("IS_GROUP").equals("2")){
                    //ZE
                    sendLeadingCodeZE("", hs.get("ID"), hs.get("DATE_TIME"), send, hs.get("TYPE"), illType, hs.get("IS_GROUP"), "", hs.get("TALK"));
                }

                Thread.sleep(1100);
            }

            // unsent broadcast contents
            NKGonLineDBUtl.dbQueryNotSendForBroadcastContent(this, 10, map);
            // Up to 10 unsent broadcast contents, with notify Y only on the last.
            for(int j = 0; j< map.size(); j++){
                hs = map.get(j);
                send = "N";
                String dateTime = hs.get("DATE_TIME");

                if(j == (map.size()-1)) send = "Y";

                // DATE_TIME must be 14 characters; a shorter one throws and ends the whole resend
                // with false.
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

    private boolean checkOffLine(String toID){
        HashMap<String,String> hs;
        ArrayList<HashMap<String, String>> map = new ArrayList<>();

        try{
            // unsent portraits
            NKGonLineDBUtl.dbQueryPortraitNotSend(this, toID, 50, map);
            // Resends to toID what was waiting for it: portrait notices marked SEND Y as G
            // packets, and open group work items as 7 packets, 20 ms apart. Returns false on any
            // failure.
            String send = "N";

            for(int i = 0; i< map.size(); i++){
                hs = map.get(i);
                String dateTime = hs.get("DATE_TIME");

                if(hs.get("TYPE").equalsIgnoreCase("PORTRAIT")){
                    if(hs.get("SEND").equalsIgnoreCase("Y")){

                        // Notify becomes Y at the last row.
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
                // toID goes first and the group id second in the 7 layout.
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

    /////////////////////////////////////////////
    /////////////// NKG Protocol ////////////////
    /////////////////////////////////////////////

    private void checkLoadFileStatus() {
        // Resends the current step after a timeout or reconnect: no file name resets; a download
        // with no length yet asks for the length again, one with a length re-requests the current
        // chunk; an upload re-reads and resends its current chunk.
        loadFileCount = 0;
        if (((String) loadFileStatus.get("FILE_NAME")).length() == 0)
            resetLoadFileStatus();
        else if (((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
            if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("ILL")) {
                // ILL with an unknown length sends L again; with a known length, N for the chunk
                // at BYTE_OFFSET.
                if (((Long) loadFileStatus.get("FILE_LENGTH")) == 0)
                    sendLeadingCodeL((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("KIND"));
                else
                    sendLeadingCodeN((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("KIND"), (Long) loadFileStatus.get("FILE_LENGTH"), (Long) loadFileStatus.get("BYTE_OFFSET"), (Integer) loadFileStatus.get("BYTE_COUNT"));
            } else {
                // Other downloads use ZZ1 and ZZ5 the same way.
                if (((Long) loadFileStatus.get("FILE_LENGTH")) == 0)
                    sendLeadingCodeZZ1((String) loadFileStatus.get("FILE_NAME"));
                else
                    sendLeadingCodeZZ5((String) loadFileStatus.get("FILE_NAME"), (Long) loadFileStatus.get("FILE_LENGTH"), (Long) loadFileStatus.get("BYTE_OFFSET"), (Integer) loadFileStatus.get("BYTE_COUNT"));
            }
        } else if (((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("UPLOAD")) {
            // An upload with a length resends the chunk at BYTE_OFFSET; one with no length resets.
            if ((Long) loadFileStatus.get("FILE_LENGTH") > 0) {
                byte[] fileBuf = new byte[8000];
                String filePath;
                // TYPE FILE reads from the path stored in SOURCE_FILE_NAME. SOUND reads FILE_NAME
                // from the SOUND_SEND directory, any other type from the IMAGE_SEND directory.
                if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("FILE"))
                    filePath = (String) loadFileStatus.get("SOURCE_FILE_NAME");
                else
                    filePath = linkFilePath.get(((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("SOUND") ? "SOUND_SEND" : "IMAGE_SEND") + "/" + (String) loadFileStatus.get("FILE_NAME");

                // BYTE_OFFSET and BYTE_COUNT describe the chunk last sent, which the server has
                // not yet acknowledged.
                int resultSize = Utl.getFileContent(filePath, fileBuf, (Long) loadFileStatus.get("BYTE_OFFSET"), (Integer) loadFileStatus.get("BYTE_COUNT"));
                if (resultSize > 0)
                    sendLeadingCodeZZ3((String) loadFileStatus.get("FILE_NAME"), (Long) loadFileStatus.get("FILE_LENGTH"), (Long) loadFileStatus.get("BYTE_OFFSET"), (Integer) loadFileStatus.get("BYTE_COUNT"), fileBuf);
                else
                    resetLoadFileStatus();
            } else
                resetLoadFileStatus();
        }
    }

    private boolean updatePortrait(String friendId, String filePath) {
        // Stores the portrait file as an image row, then a 96 by 96 bitmap on the friend row. The
        // file is deleted only when the bitmap was made; false means either step failed.
        File file = new File(filePath);
        if (NKGonLineDBUtl.dbInsertImage(this, friendId, filePath, file.getName(), "PORTRAIT", "") < 0)
            return false;
        Bitmap image = Utl.compressImageToBmp(filePath, 96, 96);
        if (image != null) {
            NKGonLineDBUtl.dbUpdateFriendPhoto(this, friendId, image);
            image.recycle();
            file.delete();
        } else
            return false;

        return true;
    }

    /**
     * Frame: 0x1C, a two-byte little-endian length of payload plus checksum, the payload, then the
     * checksum. Returns true if the frame was queued while a socket existed; a write error arrives
     * later on the main thread.
     */
    private boolean sendPacket(byte[] srcBytes, final int size) {
        try {
            if (size >= 1 && clientSocket != null) {
                // Only size + 4 bytes of the buffer are used.
                final byte[] buf = new byte[size + 50];
                int index = 0;
                // A 41-byte payload gives length 42, written as 0x2A then 0x00. The largest
                // payload built here, 8228 bytes, fits a short.
                short mSize = (short) (size + 1);

                buf[index++] = LEADINGCODE;
                buf[index++] = (byte) mSize;
                buf[index++] = (byte) (mSize >> 8);

                System.arraycopy(srcBytes, 0, buf, index, size);
                index += size;
                // The checksum is computed over the length bytes and payload, from index 1.
                buf[index] = Utl.askCheckSumValue(buf, 1, index - 1);
                index += 1;

                final int threadBufLen = index;
                final byte[] threadBuf = buf;

                Runnable sendSocketThread = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked at write time, because the socket may have closed since the
                            // frame was queued.
                            if (outStream != null) {
                                outStream.write(threadBuf, 0, threadBufLen);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.v("SocketService", "sendPacket() error=" + e.getMessage());
                            // Failure handling runs on the main thread: close, reconnect in about
                            // a second, and tell the listener.
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    closeSocket();

                                    reConnectCount = Math.max(reConnectTime, syncTime) - 10;
                                    if (onSocketServiceListener != null) onSocketServiceListener.onSendResult(false);
                                }
                            });
                        }
                    }
                };
                // The write runs on SocketServiceExt's single send thread, so the caller is never
                // blocked by the socket, and packets go out one at a time in the order they were
                // queued.
                SocketServiceExt.SEND_EXECUTOR.execute(sendSocketThread);
                return (clientSocket != null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while building also closes the socket.
            closeSocket();
        }
        return false;
    }

    private void processClientReceiveData(byte[] buf, int size, PackageData packageData) {
        // Byte-wise state machine over one read. Outside a frame it skips to 0x1C. Inside it
        // stores the two length bytes, then copies the rest in bulk: all of the read if the frame
        // is still short, or exactly the bytes that complete it.
        for (int i = 0; i < size; i++) {
            if (packageData.haveLeading) {
                packageData.dataBuf[packageData.nowDataPos++] = buf[i];

                // Both length bytes are in, low byte first.
                if (packageData.nowDataPos == 2) {
                    packageData.packetLength = (packageData.dataBuf[0] & 0xFF) | ((packageData.dataBuf[1] & 0xFF) << 8);
                    // At least payload plus checksum, 2, and below the limit; otherwise wait for
                    // the next 0x1C.
                    if (packageData.packetLength < 2 || packageData.packetLength >= CLIENTDATABUFFERLENGTH) {
                        packageData.packetLength = -1;
                        packageData.haveLeading = false;
                    }
                }

                // Overflow guard for a frame that runs past the buffer.
                if (packageData.nowDataPos >= CLIENTDATABUFFERLENGTH) {
                    packageData.packetLength = 0;
                    packageData.haveLeading = false;
                }

                // Length known; bytes still needed are packetLength + 2 - nowDataPos. With length
                // 42, 2 stored and 100 left in this read, 42 are copied and i moves past them.
                if (packageData.packetLength > 0) {
                    if (packageData.nowDataPos + (size - i - 1) < packageData.packetLength + 2) //パケットが断片化された
                    {
                        // A fragment: keep all of it and wait for the next read.
                        System.arraycopy(buf, i + 1, packageData.dataBuf, packageData.nowDataPos, size - i - 1);
                        packageData.nowDataPos += (size - i - 1);
                        break;
                    } else //条件を満たすパケットを受信した
                    {
                        System.arraycopy(buf, i + 1, packageData.dataBuf, packageData.nowDataPos, packageData.packetLength + 2 - packageData.nowDataPos);
                        i += (packageData.packetLength + 2 - packageData.nowDataPos);
                        packageData.nowDataPos = packageData.packetLength + 2;

                        // A failed checksum drops the frame without a reply.
                        if (checkSum(packageData.dataBuf, 0, packageData.nowDataPos)) {
                            // The new length is the payload only: stored bytes minus the two
                            // length bytes and the checksum.
                            packageData.packetLength = packageData.nowDataPos - 3;

                            // The payload moves to index 0, so handlers see the leading code at
                            // dataBuf[0].
                            System.arraycopy(packageData.dataBuf, 2, packageData.dataBuf, 0, packageData.packetLength);
                            // Zero after the payload, written into the spare byte.
                            packageData.dataBuf[packageData.packetLength] = 0;
                            analyzeClientPacket(packageData);
                        }
                        // Either way, look for the next 0x1C.
                        packageData.haveLeading = false;
                    }
                }

            } else if (buf[i] == LEADINGCODE) {
                // Frame start: reset position and length.
                packageData.nowDataPos = 0;
                packageData.packetLength = -1;
                packageData.haveLeading = true;
            }
        }
    }

    private boolean loginSocketServer() {
        // Login x, 504 bytes: version 10, country 3, mobile 14, name 30, flag 1, OS release 10,
        // device id 40, app name 50, push token 255, an empty 50, login id 40. An empty id or name
        // returns false.
        if (loginId.length() == 0 || loginName.length() == 0)
            return false;

        byte[] buf = new byte[700];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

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

        // Fixed one-character flag F.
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

        // The push token travels in the login, which is why a token change triggers a new login.
        srcBytes = PreferenceForLink.getDeviceToken(this).getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(255, srcBytes.length));
        dataSize += 255;

        srcBytes = "".getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(50, srcBytes.length));
        dataSize += 50;

        srcBytes = loginId.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCode5(String groupID, String userID, String talkDateTime, String senderName) {
        // Receipt 5, 125 bytes: group or person id 40, user 40, 14-digit time, sender name 30.
        // processLeadingCode2 and the portrait branch of processLeadingCodeG send it.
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

        srcBytes = talkDateTime.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(14, srcBytes.length));
        dataSize += 14;

        srcBytes = senderName.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(30, srcBytes.length));
        dataSize += 30;

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCode6(String sFID, String sCID) {
        // Online notice 6, 81 bytes: friend id 40, then own id 40.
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
        // Group work 7, 182 bytes: 40, 60, 40, 40, then one byte. processLeadingCode7 reads an
        // incoming 7 at the same offsets.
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
        // Reply 8 in the same 182-byte layout; processLeadingCode7 sends it back with the group
        // name first.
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
        // Packet 9: a 186-byte header, then up to 4000 thumbnail bytes; the sent length counts
        // only the thumbnail bytes present.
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
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(4000, srcBytes.length));
        dataSize += Math.min(4000, srcBytes.length);

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCodeA(String cmmID, String sCID, String sUserSend, String sDate, String sTime) {
        // Acknowledgement A, 155 bytes; processLeadingCode9 sends one for each group text.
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

    public boolean sendLeadingCodeC(String cmmID, String sCID, String talkDateTime, String talkName) {
        // Read receipt C, 155 bytes, with an empty 30-byte field before the name. It returns false
        // at once without a socket.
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
        srcBytes = talkDateTime.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(14, srcBytes.length));
        dataSize += 14;
        srcBytes = "".getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(30, srcBytes.length));
        dataSize += 30;
        srcBytes = talkName.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(30, srcBytes.length));
        dataSize += 30;

        return sendPacket(buf, dataSize);
    }

    private boolean sendLeadingCodeE(String sListID, String sGroupID) {
        // Reply E, 81 bytes: list id, then group id; processLeadingCode6 sends it after resending
        // owed items.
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

    private boolean sendLeadingCodeG(String toId, String senderId, String senderName, String date, String time, String notify, String fileName, String fileType, String kind) {
        // File notice G, 196 bytes: to 40, sender 40, name 30, date 8, time 6, notify 1, file 50,
        // type 10, kind 10. processLeadingCodeG reads the same offsets, which is why it needs 196.
        byte[] buf = new byte[200];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) 'G';

        byte[] srcBytes = toId.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = senderId.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
        dataSize += 40;
        srcBytes = senderName.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(30, srcBytes.length));
        dataSize += 30;
        srcBytes = date.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(8, srcBytes.length));
        dataSize += 8;
        srcBytes = time.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(6, srcBytes.length));
        dataSize += 6;
        srcBytes = notify.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(1, srcBytes.length));
        dataSize += 1;
        srcBytes = fileName.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(50, srcBytes.length));
        dataSize += 50;
        srcBytes = fileType.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
        dataSize += 10;
        srcBytes = kind.getBytes();
        System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
        dataSize += 10;

        return sendPacket(buf, dataSize);
    }

    public boolean sendLeadingCodeJ() {
        // Device id request J, 41 bytes; needs a login id.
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
        // Asks for an ILL or APP file, 101 bytes: device id 40, file 50, kind 10. The M reply
        // gives the length. Resets the stall timer.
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

            loadFileCount = 0;
            return sendPacket(buf, dataSize);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public boolean sendLeadingCodeN(String sSaveFileName, String sKind, long fileSize, long seekOffset, int byteCount) {
        // Chunk request N, 125 bytes. Refuses more than 8000 bytes or a range past the end: offset
        // 16000 with count 4000 of a 20000-byte file passes, count 5000 does not. Records the
        // range so processLeadingCodeP can match the reply.
        byte[] buf = new byte[130];
        Arrays.fill(buf, (byte) 0x20);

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

            srcBytes = Long.toString(fileSize).getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
            dataSize += 10;

            srcBytes = Long.toString(seekOffset).getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(10, srcBytes.length));
            dataSize += 10;

            srcBytes = Integer.toString(byteCount).getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(4, srcBytes.length));
            dataSize += 4;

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
        // Query Q, 81 bytes: the id asked about, then the asker.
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
        // Bare T, one payload byte. With postDelay true it schedules a send 500 ms later on the
        // main thread and returns true at once.
        byte[] buf = new byte[5];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;

        buf[dataSize++] = (byte) 'T';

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
        // Query V, 49 bytes: queryAppId 40, then n and fileSize as decimal text of up to 4
        // characters; longer numbers keep their first 4 digits.
        byte[] buf = new byte[55];
        Arrays.fill(buf, (byte) 0x20);
        int dataSize = 0;
        byte[] srcBytes;

        try {
            buf[dataSize++] = (byte) 'V';

            srcBytes = queryAppId.getBytes();
            System.arraycopy(srcBytes, 0, buf, dataSize, Math.min(40, srcBytes.length));
            dataSize += 40;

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

	//******************************************************************************************
	//                                       
	//      封包傳送方法
	//                                    
	//******************************************************************************************	
	/**
	 * 前導字元 X
	 */
	public boolean sendLeadingCodeX() {
		// 41 bytes: queryAppId after the code.
		byte[] packet = new byte[45];  	//封包
		Arrays.fill(packet,  (byte)32);  //將 packet 全部填滿空白(0x20)
		try {
			packet[0] = 0x58; 		//字元 X

			// 詢問徵信者識別碼(40bytes)
			byte[] obj = queryAppId.getBytes();
			System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

			return sendPacket(packet, 41);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 前導字元 Y
	 */
	public boolean sendLeadingCodeY(String GroupID, String TerminalID) {  		
		// 151 bytes: group 40, login id 60, name 30, terminal id 20.
		byte[] packet = new byte[155]; 	//封包
		Arrays.fill(packet, (byte)32);  //將 packet 全部填滿空白(0x20)
		try {
			packet[0] = 0x59; 		//字元 Y

	    	//群組代碼(40bytes)
	    	byte[] obj = GroupID.getBytes();
	    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

			// 使用者代碼(60bytes)
			obj = loginId.getBytes();
			System.arraycopy(obj, 0, packet, 41, Math.min(60, obj.length));

	    	//使用者名稱(30bytes)
	    	obj = loginName.getBytes();
	    	System.arraycopy(obj, 0, packet, 101, Math.min(30, obj.length));

	    	//終端機代號(20bytes)
	    	obj = TerminalID.getBytes();
	    	System.arraycopy(obj, 0, packet, 131, Math.min(20, obj.length));

			return sendPacket(packet, 151);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 前導字元 a
	 */
	public boolean sendLeadingCode_a(String state,     // 狀態(1)
			String SMSID,     // 檔名(60) 或 SMSID(60)
			String AgentID,   // User Agent Id(60)
			String Tel,       // 電話號碼(40)
			String Oct,       // 傳送日期時間 yyyymmddhhnnss(14)
			String Content) { // 內容(8000) 
		
		// 176-byte header, then up to 8000 content bytes; the length sent stops at the real
		// content, so a 10-byte content gives a 186-byte payload.
		byte[] packet = new byte[8192]; 	//封包
		
		Arrays.fill(packet, (byte)32); 	    //將 packet 全部填滿空白(0x20)
		packet[0] = 0x61; 					//字元 a

    	//狀態(1bytes)
    	byte[] obj = state.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(1, obj.length));

    	//(60)=系统分配檔名
    	obj = SMSID.getBytes();
    	System.arraycopy(obj, 0, packet, 2, Math.min(60, obj.length));

    	//留觀客戶ID(60bytes)
    	obj = AgentID.getBytes();
    	System.arraycopy(obj, 0, packet, 62, Math.min(60, obj.length));
    	
    	//(40)=發送目的號碼
    	obj = Tel.getBytes();
    	System.arraycopy(obj, 0, packet, 122, Math.min(40, obj.length));

    	//(14)=留觀成立日期時間（yyyymmddhhnnss）
    	obj = Oct.getBytes();
    	System.arraycopy(obj, 0, packet, 162, Math.min(14, obj.length));

    	//(8000)=留觀內容
    	obj = Content.getBytes();
    	System.arraycopy(obj, 0, packet, 176, Math.min(8000, obj.length));

		return sendPacket(packet, 176 + Math.min(8000, obj.length));
	}
	
	/**
	 * 前導字元 b
	 */
	public boolean sendLeadingCode_b(String UserAgent,       // 留觀客戶 ID(60 bytes)
			String Status,		  // 留觀客戶置入狀態(1 byte)
			String WatchUserId,   // 使用者代碼(40 bytes)
			String WatchReason) { // 留觀記錄(100 bytes)
		
		// 202 bytes: id 60, status 1, user 40, text 100. processLeadingCode_b reads the same
		// layout, and processLeadingCode_a and _Zj send status 3 or 2 with it.
		byte[] packet = new byte[210]; 		// 封包
		
		Arrays.fill(packet, (byte)32); 		// 將packet 全部填滿空白(0x20)
		packet[0] = 0x62; 					// 字元 b
		
    	//留觀客戶 ID(60bytes)
    	byte[] obj = UserAgent.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(60, obj.length));
    	
    	//留觀客戶置入狀態(1bytes)
    	obj = Status.getBytes();
    	System.arraycopy(obj, 0, packet, 61, Math.min(1, obj.length));

    	//使用者代碼(40bytes)
    	obj = WatchUserId.getBytes();
    	System.arraycopy(obj, 0, packet, 62, Math.min(40, obj.length));

    	//留觀記錄(100)
    	obj = WatchReason.getBytes();
    	System.arraycopy(obj, 0, packet, 102, Math.min(100, obj.length));
		
		return sendPacket(packet, 202);
	}
	
	/**
	 * 前導字元 c
	 */
	public boolean sendLeadingCode_c(String UserAgent,       // 留觀客戶 ID(60 bytes)
			String WatchUserId,   // 使用者代碼(40 bytes)
			String Status,		  // 留觀客戶置入狀態(1 byte)
			String ReleaseReason, // 解除留觀記錄(40 bytes)
			String ReleaseRemark) { // 備注(100 bytes)
		
		// 242 bytes: id 60, user 40, status 1, reason 40, remark 100.
		byte[] packet = new byte[250]; 		// 封包
		
		Arrays.fill(packet, (byte)32); 		// 將packet 全部填滿空白(0x20)
		packet[0] = 0x63; 					// 字元 c
		
    	//留觀客戶 ID(60bytes)
    	byte[] obj = UserAgent.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(60, obj.length));
    	
    	//使用者代碼(40bytes)
    	obj = WatchUserId.getBytes();
    	System.arraycopy(obj, 0, packet, 61, Math.min(40, obj.length));

    	//留觀客戶置入狀態(1bytes)
    	obj = Status.getBytes();
    	System.arraycopy(obj, 0, packet, 101, Math.min(1, obj.length));

    	//解除留觀記錄(40)
    	obj = ReleaseReason.getBytes();
    	System.arraycopy(obj, 0, packet, 102, Math.min(40, obj.length));
    	
    	//備注(100)
    	obj = ReleaseRemark.getBytes();
    	System.arraycopy(obj, 0, packet, 142, Math.min(100, obj.length));
		
		return sendPacket(packet, 242);
	}
	
	/**
	 * 前導字元 d
	 */
	public boolean sendLeadingCode_d(String WatchUserId,   // 使用者代碼(60 bytes)
			String WatchContent) {   // 訊息內容字串(8000 bytes)
		
		// 61-byte header plus up to 8000 content bytes.
		byte[] packet = new byte[8070]; 		// 封包
		
		Arrays.fill(packet, (byte)32); 			// 將 packet 全部填滿空白(0x20)
		packet[0] = 0x64; 					// 字元 d
		
    	//使用者代碼(60bytes)
    	byte[] obj = WatchUserId.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(60, obj.length));

    	//訊息內容字串(8000)
    	obj = WatchContent.getBytes();
    	System.arraycopy(obj, 0, packet, 61, Math.min(8000, obj.length));
	
		
		return sendPacket(packet, 61 + Math.min(8000, obj.length));
	}
	
	/**
	 * 前導字元 e
	 * Watch message query
	 */	
	private boolean sendLeadingCode_e() {
		if (loginId.length() == 0) return false;  //先判断loginId是否存在
		byte[] packet = new byte[60]; //封包
		Arrays.fill(packet, (byte)32); // 將packet全部填滿空白(0x20)
		packet[0] = 0x65; //字元e

		// 使用者代號(40bytes)
		byte[] obj = loginId.getBytes();
		System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

		// 上次寫入日期時間(14bytes)
		obj = lastTalkDateTime.getBytes();
		System.arraycopy(obj, 0, packet, 41, Math.min(14, obj.length));

		return sendPacket(packet, 55);
	}
	
	/**
	 * 前導字元 f
	 * 取得個人的 User Agent Id list
	 */	
	public boolean sendLeadingCode_f() {
		// 41 bytes holding the login id; sent on a first login and after an id change.
		if (loginId.length() == 0) return false;  //先判断loginId是否存在
		byte[] packet = new byte[45]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)
    	packet[0]=0x66; //字元f
    	
    	//用戶代號(40bytes)
    	byte[] obj = loginId.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

		return sendPacket(packet, 41);
	}
	
	/**
	 * 前導字元 h
	 * 檢查個人是否可以存取 User Agent Id
	 */		
	public boolean sendLeadingCode_h() {
		// 41 bytes holding the login id; sent after an id change.
		if (loginId.length() == 0) return false;  //先判断loginId是否存在
		byte[] packet = new byte[45]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)
		packet[0] = 0x68; //字元h
		
    	//用戶代號(40bytes)
    	byte[] obj = loginId.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

		return sendPacket(packet, 41);
	}
	
	/**
	 * 前導字元 j
	 * 取得留觀客戶員資
	 */		
	private boolean sendLeadingCode_j() {
		// Sent by processLeadingCode_i when its flag is Y.
		if (loginId.length() == 0) return false;  //先判断loginId是否存在
		byte[] packet = new byte[45]; 		//封包
		Arrays.fill(packet, (byte)32);  	// 將 packet 全部填滿空白(0x20)
		packet[0] = 0x6A; 						//字元j
		
    	//用戶代號(40bytes)
    	byte[] obj = loginId.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));

		return sendPacket(packet, 41);
	}
	
	/**
	 * 前導字元 l
	 * 傳送簡訊
	 */		
	private boolean sendLeadingCode_l(String channelId,   // broadcast channel id (up to 4000 bytes)
			String senderId,    // sender id (40)
			String senderName,  // sender name (30)
			String date, 		// send date (8)
			String time,        // send time (6)
			String notify,      // notify flag (1)
			String content) {   // 內容(4000)

		byte[] packet = new byte[8192]; 	//封包
		Arrays.fill(packet, (byte)32);  //將 packet 全部填滿空白(0x20)
		packet[0] = 0x6C; 						// 字元 l

		//channel id (up to 4000), preceded by its two-byte length (low byte first)
		byte[] obj = channelId.getBytes();
		// The channel id is the only variable-width field that comes before other fields. Its
		// byte count, at most 4000, is written in two bytes with the low byte first; for example,
		// 300 bytes gives 0x2C then 0x01. Every later field starts at 3 + len, so the receiver
		// must read this prefix to find them.
		int len = Math.min(4000, obj.length);
		packet[1] = (byte)(len & 0xff);
		packet[2] = (byte) (len >> 8);
		System.arraycopy(obj, 0, packet, 3, len);
		int offset = 3 + len;

    	//sender id (40)
    	obj = senderId.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(40, obj.length));
    	offset += 40;

    	//sender name (30)
    	obj = senderName.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(30, obj.length));
    	offset += 30;
    	
    	//send date (8)
    	obj = date.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(8, obj.length));
    	offset += 8;
    	
    	//send time (6)
    	obj = time.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(6, obj.length));
    	offset += 6;
    	
    	//notify flag (1)
    	obj = notify.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(1, obj.length));
    	offset += 1;
    	
    	//內容(4000)
    	obj = content.getBytes();
    	System.arraycopy(obj, 0, packet, offset, Math.min(4000, obj.length));
    	offset += Math.min(4000, obj.length);
		
    	//檢查長度
    	if (offset > 8192) return false;
  
		// The sent length is 3 + channel id + 85 fixed bytes (40 + 30 + 8 + 6 + 1) + content. At
		// most this is 3 + 4000 + 85 + 4000 = 8088 bytes.
		return sendPacket(packet, offset);
	}
	
	/**
	 * 前導字元 o
	 * 解除客戶留觀
	 */		
	public boolean sendLeadingCode_o(String UserAgent,       // 留觀客戶 ID(40 bytes)
			String Status,		  // 留觀客戶狀態(8 bytes)
			String ReleaseDate) { // 留觀客戶解除留觀日期(6 bytes)
		
		// 95 bytes: login id 40, id 40, then 8 and 6 bytes; processLeadingCode_n sends it with the
		// date and time of the received broadcast.
		byte[] packet = new byte[100]; 		// 封包
		
		Arrays.fill(packet, (byte)32); 		// 將packet 全部填滿空白(0x20)
		packet[0] = 0x6F; 					// 字元 o
		
    	//使用者代碼(40bytes)
    	byte[] obj = loginId.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));
    	
    	//留觀客戶 ID(40bytes)
    	obj = UserAgent.getBytes();
    	System.arraycopy(obj, 0, packet, 41, Math.min(40, obj.length));

    	//留觀客戶狀態(8bytes)
    	obj = Status.getBytes();
    	System.arraycopy(obj, 0, packet, 81, Math.min(8, obj.length));

    	//留觀客戶解除留觀日期(6)
    	obj = ReleaseDate.getBytes();
    	System.arraycopy(obj, 0, packet, 89, Math.min(6, obj.length));
		
		return sendPacket(packet, 95);
	}
	
	/**
	 * 前導字元 p
	 * 置入客戶留觀
	 */		
	public boolean sendLeadingCode_p(String UserAgent,       // 留觀客戶 ID(60 bytes)
			String Status) {   // 留觀客戶狀態(1 byte)
		
		// 102 bytes: login id 40, id 60, status 1.
		byte[] packet = new byte[110]; 		// 封包
		
		Arrays.fill(packet, (byte)32); 		// 將packet 全部填滿空白(0x20)
		packet[0] = 0x70; 					// 字元 p
		
    	//使用者代碼(40bytes)
    	byte[] obj = loginId.getBytes();
    	System.arraycopy(obj, 0, packet, 1, Math.min(40, obj.length));
    	
    	//留觀客戶 ID(60bytes)
    	obj = UserAgent.getBytes();
    	System.arraycopy(obj, 0, packet, 41, Math.min(60, obj.length));
    	
    	//留觀客戶狀態(1bytes)
    	obj = Status.getBytes();
    	System.arraycopy(obj, 0, packet, 101, Math.min(1, obj.length));

		return sendPacket(packet, 102);
	}
	
	/**
	 * 前導字元 ZZ1
	 * Request confirmation of receipt 要求收件確認
	 */	
	public boolean sendLeadingCodeZZ1(String fileName) {
		// Three-letter code ZZ1, 203 bytes: device id in 100 and file name in 100. Starts a
		// non-ILL download; ZZ2 answers with the size.
		byte[] packet = new byte[210]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)

		packet[0] = 0x5A; 					//字元 ZZ
		packet[1] = 0x5A; 					//字元 ZZ
		packet[2] = 0x31; 					//字元 1

		try {			
			//檔案傳送識別碼(100bytes)
	       	byte[] obj = fileDownloadId.getBytes();
	    	System.arraycopy(obj, 0, packet, 3, Math.min(100, obj.length));

	    	//file name (100bytes)
	    	obj = fileName.getBytes();
	    	System.arraycopy(obj, 0, packet, 103, Math.min(100, obj.length));

			//檔案進度歸０
			loadFileCount = 0;
		    
	    	return sendPacket(packet, 203);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 前導字元 ZZ3
	 * File transfer 檔案傳送
	 */	
	public boolean sendLeadingCodeZZ3(
			String filename,    //檔案名稱(100bytes)
			long fileLength,    //檔案長度
			long byteOffset,    //開始位置
			int  byteCount,     //長度
			byte[] fileData) {  //資料檔內容
		
		// Upload chunk: a 228-byte header, then the data. Bad arguments reset the transfer state
		// and return false. The range is recorded before sending, so a timeout resends this same
		// chunk.
		byte[] packet = new byte[8230]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)

		if (fileLength <= 0 || byteOffset < 0 || byteCount <= 0 ||
				byteCount > 8000 || byteCount > fileData.length) {
			//檔案傳送狀態
			resetLoadFileStatus();
			return false;
		}
		loadFileStatus.put("FILE_LENGTH",fileLength);
		loadFileStatus.put("BYTE_OFFSET",byteOffset);
		loadFileStatus.put("BYTE_COUNT",byteCount);

		packet[0] = 0x5A; 					//字元 ZZ
		packet[1] = 0x5A; 					//字元 ZZ
		packet[2] = 0x33; 					//字元 3

		try {
			//檔案傳送識別碼(100bytes)
	       	byte[] obj = fileDownloadId.getBytes();
	    	System.arraycopy(obj, 0, packet, 3, Math.min(100, obj.length));

	    	//檔案名稱(100bytes)
	    	obj = filename.getBytes();
	    	System.arraycopy(obj, 0, packet, 103, Math.min(100, obj.length));

	    	//檔案長度(10bytes)
	        obj = Long.toString(fileLength).getBytes();
	    	System.arraycopy(obj, 0, packet, 203, Math.min(10, obj.length));

	    	//開始位置(10bytes)
	        obj = Long.toString(byteOffset).getBytes();
	    	System.arraycopy(obj, 0, packet, 213, Math.min(10, obj.length));

	    	//長度(5bytes)
	        obj = Integer.toString(byteCount).getBytes();
	    	System.arraycopy(obj, 0, packet, 223, Math.min(5, obj.length));

	    	//資料檔內容(最多 8000bytes)
	    	System.arraycopy(fileData, 0, packet, 228, Math.min(8000, byteCount));
			//檔案進度歸０
			loadFileCount = 0;

			// The sent length stops at the data: 228 + 8000 at most.
			return sendPacket(packet, 228 + Math.min(8000, byteCount));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}	
	
	/**
	 * 前導字元 ZZ5 傳送客戶錄音檔
	 * 開始位置與長度必須小於檔案長度
	 */
	public boolean sendLeadingCodeZZ5(
			String filePath,	//取得錄音檔的名稱(100)
			long fileSize,		//錄音檔的大小
			long byteOffset,	//開始位置
			int byteCount) {	//長度
		// Chunk request for a ZZ1 download: 228 bytes in the ZZ3 header layout with no data. An
		// impossible range resets the transfer state.
		byte[] packet = new byte[230];       							//封包
		Arrays.fill(packet, (byte) 32);                                 //封包全部填空白

		if (byteCount > 8000 || byteCount + byteOffset > fileSize)
		{
			//檔案傳送狀態
			resetLoadFileStatus();
			return false;
		}

		packet[0] = 0x5A;           //字元 ZZ
		packet[1] = 0x5A;
		packet[2] = 0x35;          //字元 5

		try {	
	       	byte[] obj = fileDownloadId.getBytes();					    //取得檔案傳送識別碼
	    	System.arraycopy(obj, 0, packet, 3, Math.min(100, obj.length));

	    	obj = filePath.getBytes();  			                        //取得錄音檔的名稱
	    	System.arraycopy(obj, 0, packet, 103, Math.min(100, obj.length));
	    	
	        obj = Long.toString(fileSize).getBytes();              		//錄音檔的大小
	    	System.arraycopy(obj, 0, packet, 203, Math.min(10, obj.length));

	        obj = Long.toString(byteOffset).getBytes();  				//開始位置
	    	System.arraycopy(obj, 0, packet, 213, Math.min(10, obj.length));

	        obj = Integer.toString(byteCount).getBytes();              	//長度
	    	System.arraycopy(obj, 0, packet, 223, Math.min(5, obj.length));

			//檔案傳送狀態
			loadFileStatus.put("FILE_LENGTH", fileSize);
			loadFileStatus.put("BYTE_OFFSET", byteOffset);
			loadFileStatus.put("BYTE_COUNT", byteCount);

			//檔案進度歸０
			loadFileCount = 0;

			return sendPacket(packet, 228);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 前導字元 ZZ7 Acknowledge of receipt 重傳資訊
	 */	
	private boolean sendLeadingCodeZZ7(String state) {
		// Uses the login id for the 100-byte id field.
		return sendLeadingCodeZZ7(state, loginId);
	}
	
	private boolean sendLeadingCodeZZ7(String state, String myLoginId) {
		// 117 bytes: id 100, state 14. ZZ4 sends it when a portrait upload ends, with the group id
		// in the id field for group portraits.
		byte[] packet = new byte[120]; 	//封包
		Arrays.fill(packet, (byte)32); 	//將packet全部填滿空白(0x20)

		packet[0] = 0x5A;  //字元 ZZ
		packet[1] = 0x5A;  //字元 ZZ
		packet[2] = 0x37;  //字元 7
		
		try {			
			//使用者代號(100bytes)
	    	byte[] obj = myLoginId.getBytes();
	    	System.arraycopy(obj, 0, packet, 3, Math.min(100, obj.length));
	    	
	    	//狀態旗標(14bytes)
	    	obj = state.getBytes();
	    	System.arraycopy(obj, 0, packet, 103, Math.min(14, obj.length));

	    	return sendPacket(packet, 117);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
  
	/**
	 * 前導字元 ZZ8
	 * Request retransmission of packet 封包重傳要求
	 */	
	public boolean sendLeadingCodeZZ8(String portraitId) {
		// 203 bytes: device id, then the id whose portrait time is wanted; the answer arrives as
		// ZZ9.
		byte[] packet = new byte[205]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)
		
		packet[0] = 0x5A; 				    //字元 ZZ
		packet[1] = 0x5A;  				    //字元 ZZ
		packet[2] = 0x38;  				    //字元 8
		
		try {			
			//檔案傳送識別碼(100bytes)
	       	byte[] obj = fileDownloadId.getBytes();
	    	System.arraycopy(obj, 0, packet, 3, Math.min(100, obj.length));

	    	//portrait id (100bytes)
	    	obj = portraitId.getBytes();
	    	System.arraycopy(obj, 0, packet, 103, Math.min(100, obj.length));

	    	return sendPacket(packet, 203);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 前導字元 ZA
	 * 啟動或取消封包重送機制
	 */
	public boolean sendLeadingCodeZA(String appName) {
		// 82 bytes: device id 40, app name 40.
		byte[] packet = new byte[85]; 	//封包
		Arrays.fill(packet, (byte)32); 	//將packet全部填滿空白(0x20)
		
		packet[0] = 0x5A; 	//字元 ZA
		packet[1] = 0x41;

		try {			
			//檔案傳送識別碼(40bytes)
	       	byte[] obj = fileDownloadId.getBytes();
	    	System.arraycopy(obj, 0, packet, 2, Math.min(40, obj.length));

	    	//app name (40bytes)
	    	obj = appName.getBytes();
	    	System.arraycopy(obj, 0, packet, 42, Math.min(40, obj.length));

	    	return sendPacket(packet, 82);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 前導字元 ZC
	 * Place multicast restrictions 限制多點傳送服務功能
	 */	
	@SuppressWarnings("unused")
	private boolean sendLeadingCodeZC(
			String targetId,       //recipient id
			String talkDateTime,   //talk date-time
			String notify,         //notify flag (Y/N)
			String talkType,       //talk type
			String kind,           //kind
			String Subject,        //主旨 
			String message){       //message text
		
		// Sent through extCode on the current stream instead of sendPacket, with login id, name
		// and device id filled in; a false result closes the socket.
		boolean result = extCode.sendLeadingCodeZC(outStream, targetId, loginId, loginName, talkDateTime, notify,
				talkType, kind, fileDownloadId, Subject, message);
		if (!result) closeSocket();
		return result;
	}
	public boolean sendLeadingCodeZC(
			String targetId,       //recipient id
			String SenderID,       //寄件者ID
			String SenderName,     //寄件者名稱
			String talkDateTime,   //talk date-time
			String notify,         //notify flag (Y/N)
			String talkType,       //talk type
			String kind,           //kind
			String Subject,        //主旨 
			String message){       //message text
		
		// Public form with an explicit sender; a false result also closes the socket.
		boolean result = extCode.sendLeadingCodeZC(outStream, targetId, SenderID, SenderName, talkDateTime, notify,
				talkType, kind, fileDownloadId, Subject, message);
		if (!result) closeSocket();
		return result;
	}

	/**
	 * 前導字元 ZE
	 * 傳送加密訊息
	 */	
	private boolean sendLeadingCodeZE(  
			String recipientIds,    //recipient id list
			String GroupID,         //群組代碼
			String talkDateTime,    //talk date-time
			String notify,          //notify flag (Y/N)
			String talkType,        //talk type
			String kind,            //kind
			String groupType,       //group type
			String Descriptive,     //說明
			String message){        //message text
		
 		// ZE through extCode with the login id and name as sender; a false result closes the
 		// socket.
 		boolean result = extCode.sendLeadingCodeZE(outStream, recipientIds, GroupID, loginId, loginName, talkDateTime,
 										notify, talkType, kind, fileDownloadId, groupType, Descriptive, message);
		if (!result) closeSocket();
		return result;
	}
	public boolean sendLeadingCodeZE(  
			String recipientIds,    //recipient id list
			String GroupID,         //群組代碼
			String SenderID,        //寄件者ID
			String SenderName,      //寄件者名稱
			String talkDateTime,    //talk date-time
			String notify,          //notify flag (Y/N)
			String talkType,        //talk type
			String kind,            //kind
			String groupType,       //group type
			String Descriptive,     //說明
			String message){        //message text
		
 		boolean result = extCode.sendLeadingCodeZE(outStream, recipientIds, GroupID, SenderID, SenderName, talkDateTime,
 										notify, talkType, kind, fileDownloadId, groupType, Descriptive, message);
		if (!result) closeSocket();
		return result;
	}
	
	/** 
	 *  前導字元 ZG 
	 *  Get multicast restrictions information 讀取設定多點傳送服務的資訊 
	 **/ 
	private boolean sendLeadingCodeZG(
			String groupId,         //group id
			String authorId, 		//author id
			String talkDateTime) {	//talk date-time
		
		// ZG passes the login id upper-cased; ZH below passes it unchanged.
		boolean result = extCode.sendLeadingCodeZG(outStream, loginId.toUpperCase(), groupId, authorId, talkDateTime, ""); 
		if (!result) closeSocket(); 
		return result; 
	}
	
	/** 
	 *  前導字元 ZH 
	 *  Transmit remaining fraction of encrypted file 傳送加密訊息的資訊 
	 **/ 
	public boolean sendLeadingCodeZH(
			String groupId,         //group id
			String authorId, 		//author id
			String talkDateTime) {	//talk date-time
		
		// Read receipt through extCode; a false result closes the socket.
		boolean result = extCode.sendLeadingCodeZH(outStream, loginId, groupId, authorId, talkDateTime, ""); 
		if (!result) closeSocket(); 
		return result; 
		
	}
	
	/** 
	 *  前導字元 ZJ 
	 *  Get server status 重整訊息 
	 **/ 
	public boolean sendLeadingCodeZJ() { 
		// isRenew is set before sending, so talks arriving before the ZK answer do not move
		// lastTalkDateTime.
		isRenew = true;   //設定是否重整訊息 
		boolean result = extCode.sendLeadingCodeZJ(outStream, loginId, "", lastTalkDateTime);
		if (!result) closeSocket(); 
		return result; 
	}
	
	/**
	 * 前導字元 ZL
	 * 查詢某段時間發送簡訊的記錄
	 */	
	public boolean sendLeadingCodeZL(
			String State,     // 狀態(1)
			String SMSID,	  //SMSID(40)
			String SearchOct, // 搜尋開始日期時間(20)
			String LastOct) { // 上次搜尋最後一項日期時間(10)
		
		// 73 bytes: state 1, id 40, 20, 10.
		byte[] packet = new byte[80]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)

		try {			
			packet[0] = 0x5A;                    //字元 ZL
			packet[1] = 0x4C;

			//狀態
	    	byte[] obj = State.getBytes();
	    	System.arraycopy(obj, 0, packet, 2, Math.min(1, obj.length));
	    	
			//SMSID
	    	obj = SMSID.getBytes();
	    	System.arraycopy(obj, 0, packet, 3, Math.min(40, obj.length));

	    	//搜尋開始日期時間(20bytes)
	    	obj = SearchOct.getBytes();
	    	System.arraycopy(obj, 0, packet, 43, Math.min(20, obj.length));

	    	//上次搜尋最後一項日期時間(10bytes)
	    	obj = LastOct.getBytes();
	    	System.arraycopy(obj, 0, packet, 63, Math.min(10, obj.length));

	    	return sendPacket(packet, 73);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 前導字元 ZM
	 * 查詢訊息
	 */	
	public boolean sendLeadingCodeZM(
			int RowCount,       //取得總筆數  
			int PageNo) {       //頁次         

		// 50 bytes: queryAppId 40, then two numbers as text of up to 4 characters each.
		byte[] packet = new byte[55]; 		//封包
		Arrays.fill(packet, (byte)32); 		//將packet全部填滿空白(0x20)

		try {			
			packet[0] = 0x5A; 		//字元 ZM
			packet[1] = 0x4D;

			//詢問徵信者識別碼(40bytes)
	    	byte[] obj = queryAppId.getBytes();
	    	System.arraycopy(obj, 0, packet, 2, Math.min(40, obj.length));

			//取得總筆數
	    	obj = Integer.toString(RowCount).getBytes();
	    	System.arraycopy(obj, 0, packet, 42, Math.min(4, obj.length));

	    	//頁次 
	    	obj = Integer.toString(PageNo).getBytes();
	    	System.arraycopy(obj, 0, packet, 46, Math.min(4, obj.length));

			return sendPacket(packet, 50);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
		
	/**
	 * 前導字元 ZO
	 */	
	public boolean sendLeadingCodeZO(
			String AccountType) {  	//(40bytes)
		
		// 82 bytes: queryAppId 40 and the account type 40.
		byte[] packet = new byte[85]; 	//封包
		Arrays.fill(packet, (byte)32); 	//將packet全部填滿空白(0x20)

		packet[0] = 0x5A;               //字元 ZO
		packet[1] = 0x4F; 

		//詢問徵信者識別碼(40bytes)
    	byte[] obj = queryAppId.getBytes();
    	System.arraycopy(obj, 0, packet, 2, Math.min(40, obj.length));

		//(40bytes)
    	obj = AccountType.getBytes();
    	System.arraycopy(obj, 0, packet, 42, Math.min(40, obj.length));

    	return sendPacket(packet, 82);
	}
	
	/**
	 * 前導字元 ZP
	 */	
	public boolean sendLeadingCodeZP(
			String SenderID,  	//(20bytes)
			String SenderDate, 	//(50bytes)
			String SenderTime, 	//(50bytes)
			String ReceiverID) {//(50bytes)
		
		// 212 bytes: device id 40, then 20, 50, 50, 50.
		byte[] packet = new byte[220]; 	//封包
		Arrays.fill(packet, (byte)32); 	//將packet全部填滿空白(0x20)

		packet[0] = 0x5A;               //字元 ZP
		packet[1] = 0x50; 

		//檔案傳送識別碼
    	byte[] obj = fileDownloadId.getBytes();
    	System.arraycopy(obj, 0, packet, 2, Math.min(40, obj.length));

    	obj = SenderID.getBytes();
    	System.arraycopy(obj, 0, packet, 42, Math.min(20, obj.length));

    	obj = SenderDate.getBytes();
    	System.arraycopy(obj, 0, packet, 62, Math.min(50, obj.length));

    	obj = SenderTime.getBytes();
    	System.arraycopy(obj, 0, packet, 112, Math.min(50, obj.length));

    	obj = ReceiverID.getBytes();
    	System.arraycopy(obj, 0, packet, 162, Math.min(50, obj.length));

    	return sendPacket(packet, 212);
	}

    public boolean sendLeadingCodeZR(String CalendarType, String OldDate, String NewDate, String InputType, int RowCount, int PageCount, String DesktopAccessID) {
        // 227 bytes: device id 40, then 20, 50, 50, 50, two numbers of up to 5 characters and 5
        // bytes; the offsets are written as sums so each field start can be read off.
        byte[] packet = new byte[235];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'R';
        System.arraycopy(fileDownloadId.getBytes(), 0, packet, 2, Math.min(40, fileDownloadId.getBytes().length));
        System.arraycopy(CalendarType.getBytes(), 0, packet, 2+40, Math.min(20, CalendarType.getBytes().length));
        System.arraycopy(OldDate.getBytes(), 0, packet, 2+40+20, Math.min(50, OldDate.getBytes().length));
        System.arraycopy(NewDate.getBytes(), 0, packet, 2+40+20+50, Math.min(50, NewDate.getBytes().length));
        System.arraycopy(InputType.getBytes(), 0, packet, 2+40+20+50+50, Math.min(50, InputType.getBytes().length));
        System.arraycopy(Integer.toString(RowCount).getBytes(), 0, packet, 2+40+20+50+50+50, Math.min(5, Integer.toString(RowCount).getBytes().length));
        System.arraycopy(Integer.toString(PageCount).getBytes(), 0, packet, 2+40+20+50+50+50+5, Math.min(5, Integer.toString(PageCount).getBytes().length));
        System.arraycopy(DesktopAccessID.getBytes(), 0, packet, 2+40+20+50+50+50+5+5, Math.min(5, DesktopAccessID.getBytes().length));
        return sendPacket(packet, 227);
    }
    public boolean sendLeadingCodeZU() {
        // 338 bytes with OS code A; the token field stays spaces when no token is saved.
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
        return sendPacket(packet, 338);
    }
    public boolean sendLeadingCodeZW(String senderAccessId, String receiverAccessId) {
        // 133 bytes; only the first byte of receiverAccessId is sent.
        byte[] packet = new byte[140];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'W';
        System.arraycopy(loginId.getBytes(), 0, packet, 2, Math.min(40, loginId.getBytes().length));
        System.arraycopy(fileDownloadId.getBytes(), 0, packet, 2+40, Math.min(40, fileDownloadId.getBytes().length));

        System.arraycopy(senderAccessId.getBytes(), 0, packet, 2+40+40, Math.min(50, senderAccessId.getBytes().length));
        System.arraycopy(receiverAccessId.getBytes(), 0, packet, 2+40+40+50, Math.min(1, receiverAccessId.getBytes().length));
        return sendPacket(packet, 133);
    }

    public boolean sendLeadingCode_Za() {
        // 82 bytes; sent when ZV reports this device as the only message device.
        byte[] packet = new byte[83+2];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'a';
        System.arraycopy(loginId.getBytes(), 0, packet, 2, Math.min(40, loginId.getBytes().length));
        System.arraycopy(fileDownloadId.getBytes(), 0, packet, 2 + 40, Math.min(40, fileDownloadId.getBytes().length));

        return sendPacket(packet, 82);
    }

    public boolean sendLeadingCode_Zc(String osInfo) {
        // 92 bytes; _Zb sends it with the info id.
        byte[] packet = new byte[98+2];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'c';
        System.arraycopy(loginId.getBytes(), 0, packet, 2, Math.min(40, loginId.getBytes().length));
        System.arraycopy(osInfo.getBytes(), 0, packet, 2 + 40, Math.min(50, osInfo.getBytes().length));

        return sendPacket(packet, 92);
    }

    public boolean sendLeadingCode_Ze(String BrowserAccessId, boolean isSend) {
        // 337-byte header. Content over 7000 bytes is refused rather than cut. The token is sent
        // only when isSend is true.
        byte[] packet = new byte[7340];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'e';
        System.arraycopy(loginId.getBytes(), 0, packet, 2, Math.min(40, loginId.getBytes().length));
        System.arraycopy(fileDownloadId.getBytes(), 0, packet, 2+40, Math.min(40, fileDownloadId.getBytes().length));

        byte[] deviceToken;
        if (isSend)
            deviceToken = PreferenceForLink.getDeviceToken(this).getBytes();
        else
            deviceToken = "".getBytes();

        System.arraycopy(deviceToken, 0, packet, 2+40+40, Math.min(255, deviceToken.length));

        byte[] LogData = BrowserAccessId.getBytes();
        if (LogData.length > 7000) {
            return false;
        }

        System.arraycopy(LogData, 0, packet, 2+40+40+255, Math.min(7000, LogData.length));
        return sendPacket(packet, 2+40+40+255+Math.min(7000, LogData.length));
    }

    public boolean sendLeadingCode_Zj(String CharType, String TopicName, String Content, String UpdateTime, String Base64Data) {
        // 267 bytes: flag 1, 60, 60, login id 40, name 30, 14, 60.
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
        return sendPacket(packet, 267);
    }

    public boolean sendLeadingCode_Zh(String accessIDs) {
        // 102 bytes: device id and up to 60 bytes of ids; processLeadingCode4 sends it for a new
        // friend.
        byte[] packet = new byte[63+40+2];
        Arrays.fill(packet, (byte) ' ');
        packet[0] = (byte) 'Z';
        packet[1] = (byte) 'h';
        try {
            System.arraycopy(fileDownloadId.getBytes(), 0, packet, 2, Math.min(40, fileDownloadId.getBytes().length));
            System.arraycopy(accessIDs.getBytes(), 0, packet, 2+40, Math.min(60, accessIDs.getBytes().length));

            return sendPacket(packet, 102);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void analyzeClientPacket(PackageData packet) {
        // Dispatch by payload byte 0; Z codes by byte 1 and ZZ codes by byte 2. Unknown codes are
        // ignored.
        switch (packet.dataBuf[0]) {
            case '2':
                processLeadingCode2(packet);
                break;
            case '4':
                processLeadingCode4(packet);
                break;
            case '5': processLeadingCode5(packet); break;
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
                // A Z code needs a second byte before it can be dispatched.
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

    private void processLeadingCode2(PackageData packet) {
        // The user's own talk echoed by the server: the sender at 1-40 must be the user. Receiver
        // 41, name 81, time 111, deliver 125, text from 126, so packetLength 131 gives 5 text
        // bytes. It is confirmed with 5 and stored under the receiver.
        if (packet.packetLength <= 126) return;
        try {
            String sender = new String(packet.dataBuf, 1, 40, "UTF-8").trim();
            if (!sender.equalsIgnoreCase(loginId)) return;

            String receiver = new String(packet.dataBuf, 41, 40, "UTF-8").trim();
            String senderName = new String(packet.dataBuf, 81, 30, "UTF-8").trim();
            String time = new String(packet.dataBuf, 111, 14, "UTF-8").trim();
            String deliver = new String(packet.dataBuf, 125, 1, "UTF-8").trim();
            String contents = new String(packet.dataBuf, 126, packet.packetLength - 126, "UTF-8").trim();

            // A talk addressed to the user's own id is not processed.
            if (receiver.equalsIgnoreCase(loginId)) return;
            sendLeadingCode5(receiver, sender, time, senderName);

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
        // Receiver at 41. A receiver who is not yet a friend but is found by email in the contacts
        // is added with the contact name and photo, then the portrait (ZZ8) and _Zh are requested.
        if (packet.packetLength < 81) return;
        try {
            String receiver = new String(packet.dataBuf, 41, 40, "UTF-8").trim();
            if (NKGonLineDBUtl.dbExistFriend(this, receiver)) return;
            synchronized (myFriends) {
            // Contacts load on first use; the lock is held for the whole scan.
            if (myFriends.size() == 0) {
                Utl.getFriendsFromTel(this, myFriends, null, false);
            }
            for (int i = 0; i < myFriends.size(); i++) {
                HashMap<String, String> map = myFriends.get(i);
                if (map.get("EMAIL").equalsIgnoreCase(receiver)) {
                    byte[] photo = Utl.getFriendPhotoBlob(getContentResolver(), map.get("PHONE_ID"));
                    NKGonLineDBUtl.dbInsertFriend(this, receiver, map.get("NAME"), 0, photo);
                    sendLeadingCodeZZ8(receiver);
                    sendLeadingCode_Zh(receiver);
                    broadcastRefresh("REFRESH_FRIEND");
                    return;
                }
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode5(PackageData packet) {
        // Receipt: sender 1, receiver 41, date 81, time 89. The receive count is updated, and
        // screens are refreshed only when the user sent the talk.
        if (packet.packetLength < 95) return;
        try {
            String sender = new String(packet.dataBuf, 1, 40, "UTF-8").trim();
            String receiver = new String(packet.dataBuf, 41, 40, "UTF-8").trim();
            String date = new String(packet.dataBuf, 81, 8, "UTF-8").trim();
            String time = new String(packet.dataBuf, 89, 6, "UTF-8").trim();
            NKGonLineDBUtl.dbUpdateReceiveCount(this, receiver, date+time);

            if (loginId.equalsIgnoreCase(sender)) {
                broadcastRefreshCount("REFRESH_RECEIVE_COUNT", receiver, date, time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void processLeadingCode6(PackageData packet) {
        // A peer came online: resend what checkOffLine finds owed to it, then answer E.
        if (packet.packetLength < 81) return;
        try {
            String sender = new String(packet.dataBuf, 41, 40, "UTF-8").trim();
            checkOffLine(sender);
            sendLeadingCodeE(sender, loginId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode7(PackageData packet) {
        // Group change. memberSN 0: an unknown group is added as a friend row of type 1. 1:
        // another member joins a known group. 2: a member is removed. A reply 8 is always sent
        // with the same fields.
        if (packet.packetLength < 181) return;
        try {
            String sender = new String(packet.dataBuf, 1, 40, "UTF-8").trim();
            String groupId = new String(packet.dataBuf, 41, 60, "UTF-8").trim();
            String groupName = new String(packet.dataBuf, 101, 40, "UTF-8").trim();
            String memberId = new String(packet.dataBuf, 141, 40, "UTF-8").trim();
            String memberSN = new String(packet.dataBuf, 181, 1, "UTF-8").trim();
            if (memberSN.equals("0")) {
                if (!NKGonLineDBUtl.dbExistFriend(this,groupId)) {
                    NKGonLineDBUtl.dbInsertFriend(this, groupId, "", 1, null);
                    NKGonLineDBUtl.dbInsertGroupMember(this, groupId, groupName, 1);
                    NKGonLineDBUtl.dbRefreshGroupName(this, groupId, loginName);
                    broadcastRefresh("REFRESH_FRIEND");
                }
            } else if (memberSN.equals("1") && !memberId.equalsIgnoreCase(loginId)) {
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
        // Reply to a 7. For memberSN 0 the member named in the name field is confirmed, group work
        // is sent both ways between that member and every other member, and a joined message is
        // stored if that member is a known friend. The matching work row is deleted in every case.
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
                HashMap<String, String> map;
                NKGonLineDBUtl.dbQueryGroupMember(this, groupId, list, true);
                for (int i = 0; i < list.size(); i++) {
                    map = list.get(i);
                    if (!map.get("EMAIL").equalsIgnoreCase(groupName))
                    {
                        sendGroupWork(groupName, groupId, loginId, map.get("EMAIL"), "1");
                        sendGroupWork(map.get("EMAIL"), groupId, loginId, groupName, "1");
                    }
                }
                map = new HashMap<String, String>();
                if (NKGonLineDBUtl.dbQueryFriend(this, groupName, map))
                {
                    // The local message time is now, as yyyyMMdd plus HHmmss.
                    String sysDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
                    String sysTime = new SimpleDateFormat("HHmmss").format(new Date());
                    if (groupId.length() > 0 && map.get("NAME").length() > 0) {
                        receiveMessage(groupId, map.get("NAME"), sysDate + sysTime, "(我已加入聊天室)", 1, false, groupName, "TEXT", sysDate + sysTime, true);
                    }
                }
            }
            NKGonLineDBUtl.dbDeleteGroupWork(this, groupName, groupId, memberId, memberSN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode9(PackageData packet) {
        // Group text: needs more than 185 bytes, text from 186. The field at 101 is passed as the
        // speaker id, and a speaker equal to the user is skipped. Acknowledged with A, the member
        // name refreshed, then stored as a type 1 talk.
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
        // Read notice for an ORACLE message: the server id at 125 and the date at 81 mark it read;
        // 155 bytes minimum.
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
        // Status from a peer, sender at 41: resend what is owed to it. Two E packets from one
        // sender 3 seconds apart trigger one resend.
        if (packet.packetLength < 81) return;
        try {
            String sender = new String(packet.dataBuf, 41, 40, "UTF-8").trim();
            Date curDate = new Date();

            // repeated status packets from the same source within 5 seconds are ignored
            if (sender.equalsIgnoreCase(leadingCodeESourceId)) {
                if (curDate.getTime()-leadingCodeETime>5000) {
                    checkOffLine(sender);
                }
            } else {
                checkOffLine(sender);
            }
            // Updated on every E, including throttled ones.
            leadingCodeESourceId = sender;
            leadingCodeETime = curDate.getTime();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	// 前置碼G: 收到個人檔案訊息 (PHOTO / ILL / SOUND / PORTRAIT)
	private void processLeadingCodeG(PackageData data) {
		// Layout matches sendLeadingCodeG; the first 40 bytes are decoded and discarded.
		if (data.packetLength < 196) {
			return;
		}
		try {
			new String(data.dataBuf, 1, 40, "UTF-8").trim();
			String targetId = new String(data.dataBuf, 41, 40, "UTF-8").trim();
			String targetName = new String(data.dataBuf, 81, 30, "UTF-8").trim();
			String date = new String(data.dataBuf, 111, 8, "UTF-8").trim();
			String time = new String(data.dataBuf, 119, 6, "UTF-8").trim();
			String notify = new String(data.dataBuf, 125, 1, "UTF-8").trim();
			String fileName = new String(data.dataBuf, 126, 50, "UTF-8").trim();
			String fileType = new String(data.dataBuf, 176, 10, "UTF-8").trim();
			String kind = new String(data.dataBuf, 186, 10, "UTF-8").trim();
			// PHOTO: an image already stored is only acknowledged. Otherwise only the small
			// version is queued, with SERVER_DATE_TIME, and ZZ6 records the talk when it arrives.
			if (fileType.equalsIgnoreCase("PHOTO")) {
				if (NKGonLineDBUtl.dbExistImage(this, fileName)) {
					sendLeadingCodeZG("", targetId, date + time);
					return;
				}
				// 先下載小圖
				String smallImageFileName = Utl.getSmallImageFileName(fileName);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("LOAD", "DOWNLOAD");
				map.put("FILE_NAME", smallImageFileName);
				map.put("TYPE", "PHOTO");
				map.put("KIND", "SMALL");
				map.put("DATE", date);
				map.put("TIME", time);
				map.put("TARGET_ID", targetId);
				map.put("TARGET_NAME", targetName);
				map.put("GROUP_ID", "");
				map.put("NOTIFY", notify);
				map.put("SERVER_DATE_TIME", date + time);
				// 已在佇列或正在下載
				if (loadFileQueue.indexOf(map) >= 0 || ((String) loadFileStatus.get("LOAD"))
						.equalsIgnoreCase("DOWNLOAD")
						&& ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(smallImageFileName)) {
					return;
				}
				loadFileQueue.add(map);
			} else if (fileType.equalsIgnoreCase("ILL")) {
				// ILL not yet stored: the talk is recorded without an alert now and the download
				// queued; processLeadingCodeP alerts when it completes. Already stored:
				// acknowledged and delivered at once.
				if (!NKGonLineDBUtl.dbExistImage(this, fileName)) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("LOAD", "DOWNLOAD");
					map.put("FILE_NAME", fileName);
					map.put("TYPE", "ILL");
					map.put("KIND", kind);
					map.put("DATE", date);
					map.put("TIME", time);
					map.put("TARGET_ID", targetId);
					map.put("TARGET_NAME", targetName);
					map.put("GROUP_ID", "");
					map.put("NOTIFY", notify);
					if (loadFileQueue.indexOf(map) >= 0 || ((String) loadFileStatus.get("LOAD"))
							.equalsIgnoreCase("DOWNLOAD")
							&& ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
						return;
					}
					receiveMessageOnlyDB(targetId, targetName, date + time, fileName, 0, false, "", "ILL", date + time, true);
					loadFileQueue.add(map);
				} else {
					sendLeadingCodeZG("", targetId, date + time);
					if (notify.equalsIgnoreCase("Y")) {
						receiveMessage(targetId, targetName, date + time, fileName, 0, true, "", "ILL", date + time, true);
					} else {
						receiveMessage(targetId, targetName, date + time, fileName, 0, false, "", "ILL", date + time, true);
					}
				}
			} else if (fileType.equalsIgnoreCase("SOUND")) {
				// SOUND: acknowledged and delivered directly; no download is queued here.
				sendLeadingCodeZG("", targetId, date + time);
				if (notify.equalsIgnoreCase("Y")) {
					receiveMessage(targetId, targetName, date + time, fileName, 0, true, "", "SOUND", date + time, true);
				} else {
					receiveMessage(targetId, targetName, date + time, fileName, 0, false, "", "SOUND", date + time, true);
				}
			} else if (fileType.equalsIgnoreCase("PORTRAIT")) {
				// PORTRAIT: receipt 5, then the picture is queued unless it is already queued or
				// loading.
				sendLeadingCode5(targetId, loginId, date + time, targetName);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("LOAD", "DOWNLOAD");
				map.put("FILE_NAME", fileName);
				map.put("TYPE", "PORTRAIT");
				map.put("KIND", "");
				map.put("DATE", date);
				map.put("TIME", time);
				map.put("TARGET_ID", targetId);
				map.put("TARGET_NAME", targetName);
				map.put("GROUP_ID", "");
				map.put("NOTIFY", notify);
				if (loadFileQueue.indexOf(map) >= 0 || ((String) loadFileStatus.get("LOAD"))
						.equalsIgnoreCase("DOWNLOAD") && ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
					return;
				}
				loadFileQueue.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 前置碼I: 收到群組檔案訊息 (PHOTO / ILL / SOUND)
	private void processLeadingCodeI(PackageData data) {
		// Group form of G: the group id at 41-100 shifts the fields by 60, so 256 bytes are
		// needed. The sender's name is written to the member row before handling.
		if (data.packetLength < 256) {
			return;
		}
		try {
			new String(data.dataBuf, 1, 40, "UTF-8").trim();
			String groupId = new String(data.dataBuf, 41, 60, "UTF-8").trim();
			String targetId = new String(data.dataBuf, 101, 40, "UTF-8").trim();
			String targetName = new String(data.dataBuf, 141, 30, "UTF-8").trim();
			String date = new String(data.dataBuf, 171, 8, "UTF-8").trim();
			String time = new String(data.dataBuf, 179, 6, "UTF-8").trim();
			String notify = new String(data.dataBuf, 185, 1, "UTF-8").trim();
			String fileName = new String(data.dataBuf, 186, 50, "UTF-8").trim();
			String fileType = new String(data.dataBuf, 236, 10, "UTF-8").trim();
			String kind = new String(data.dataBuf, 246, 10, "UTF-8").trim();
			NKGonLineDBUtl.dbUpdateGroupMemberAnonymous(this, groupId, targetId, targetName);
			if (fileType.equalsIgnoreCase("PHOTO")) {
				if (NKGonLineDBUtl.dbExistImage(this, fileName)) {
					sendLeadingCodeZG(groupId, targetId, date + time);
					return;
				}
				// 先下載小圖
				String smallImageFileName = Utl.getSmallImageFileName(fileName);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("LOAD", "DOWNLOAD");
				map.put("FILE_NAME", smallImageFileName);
				map.put("TYPE", "PHOTO");
				map.put("KIND", "SMALL");
				map.put("DATE", date);
				map.put("TIME", time);
				map.put("TARGET_ID", targetId);
				map.put("TARGET_NAME", targetName);
				map.put("GROUP_ID", groupId);
				map.put("NOTIFY", notify);
				map.put("SERVER_DATE_TIME", date + time);
				if (loadFileQueue.indexOf(map) >= 0 || ((String) loadFileStatus.get("LOAD"))
						.equalsIgnoreCase("DOWNLOAD")
						&& ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(smallImageFileName)) {
					return;
				}
				loadFileQueue.add(map);
			} else if (fileType.equalsIgnoreCase("ILL")) {
				if (!NKGonLineDBUtl.dbExistImage(this, fileName)) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("LOAD", "DOWNLOAD");
					map.put("FILE_NAME", fileName);
					map.put("TYPE", "ILL");
					map.put("KIND", kind);
					map.put("DATE", date);
					map.put("TIME", time);
					map.put("TARGET_ID", targetId);
					map.put("TARGET_NAME", targetName);
					map.put("GROUP_ID", groupId);
					map.put("NOTIFY", notify);
					if (loadFileQueue.indexOf(map) >= 0 || ((String) loadFileStatus.get("LOAD"))
							.equalsIgnoreCase("DOWNLOAD")
							&& ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
						return;
					}
					receiveMessageOnlyDB(groupId, targetName, date + time, fileName, 1, false, targetId, "ILL", date + time, true);
					loadFileQueue.add(map);
				} else {
					sendLeadingCodeZG(groupId, targetId, date + time);
					if (notify.equalsIgnoreCase("Y")) {
						receiveMessage(groupId, targetName, date + time, fileName, 1, true, targetId, "ILL", date + time, true);
					} else {
						receiveMessage(groupId, targetName, date + time, fileName, 1, false, targetId, "ILL", date + time, true);
					}
				}
			} else if (fileType.equalsIgnoreCase("SOUND")) {
				sendLeadingCodeZG(groupId, targetId, date + time);
				if (notify.equalsIgnoreCase("Y")) {
					receiveMessage(groupId, targetName, date + time, fileName, 1, true, targetId, "SOUND", date + time, true);
				} else {
					receiveMessage(groupId, targetName, date + time, fileName, 1, false, targetId, "SOUND", date + time, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 前置碼K: 表情符號內容
	private void processLeadingCodeK(PackageData data) {
		// At least 5 bytes; everything after the code, trimmed, goes to screens.
		if (data.packetLength < 5) {
			return;
		}
		try {
			broadcastRefresh("EMOTICONS_CONTENT", new String(data.dataBuf, 1, data.packetLength - 1, "UTF-8").trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 前置碼M: 檔案長度回報，開始下載
	private void processLeadingCodeM(PackageData data) {
		// Length answer to L: file 1-50, kind 51-60, length 61-70. Ignored unless it names the
		// current download.
		if (data.packetLength < 71) {
			return;
		}
		try {
			String fileName = new String(data.dataBuf, 1, 50, "UTF-8").trim();
			String kind = new String(data.dataBuf, 51, 10, "UTF-8").trim();
			long fileLength = Long.parseLong(new String(data.dataBuf, 61, 10, "UTF-8").trim());
			if (!((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")
					|| ((String) loadFileStatus.get("FILE_NAME")).length() == 0
					|| !((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
				return;
			}
			loadFileCount = 0.0F;
			// Known length: ask for the first chunk, so 12000 gives a count of 8000.
			if (fileLength > 0L) {
				sendLeadingCodeN(fileName, kind, fileLength, 0L, (int) Math.min(8000L, fileLength));
			} else {
				// 檔案不存在
				if (!kind.equalsIgnoreCase("APP") && ((String) loadFileStatus.get("DATE")).length() > 0) {
					if (((String) loadFileStatus.get("GROUP_ID")).length() == 0) {
						sendLeadingCodeZG("", (String) loadFileStatus.get("TARGET_ID"),
								(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"));
					} else {
						sendLeadingCodeZG((String) loadFileStatus.get("GROUP_ID"),
								(String) loadFileStatus.get("TARGET_ID"),
								(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"));
					}
				}
				broadcastRefreshFileReceive(fileName, 0L, 0L, 0, (String) loadFileStatus.get("TYPE"));
				resetLoadFileStatus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 前置碼P: 檔案分段資料
	private void processLeadingCodeP(PackageData data) {
		if (data.packetLength < 126 && data.packetLength >= 8192) {
			return;
		}
		try {
			// Chunk reply to N: file 1-50, kind 51-60, length 61-70, offset 71-80, count 81-84,
			// data from 85.
			String fileName = new String(data.dataBuf, 1, 50, "UTF-8").trim();
			String kind = new String(data.dataBuf, 51, 10, "UTF-8").trim();
			long fileLength = Long.parseLong(new String(data.dataBuf, 61, 10, "UTF-8").trim());
			long byteOffset = Long.parseLong(new String(data.dataBuf, 71, 10, "UTF-8").trim());
			int byteCount = Integer.parseInt(new String(data.dataBuf, 81, 4, "UTF-8").trim());
			// Accepted only as the chunk last requested: same file, offset and count.
			if (((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")
					&& ((String) loadFileStatus.get("FILE_NAME")).length() != 0
					&& ((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)
					&& ((Long) loadFileStatus.get("BYTE_OFFSET")).longValue() == byteOffset
					&& ((Integer) loadFileStatus.get("BYTE_COUNT")).intValue() == byteCount) {
				loadFileCount = 0.0F;
				// Length 0 from the server ends the download.
				if (fileLength <= 0L) {
					broadcastRefreshFileReceive(fileName, 0L, 0L, 0, (String) loadFileStatus.get("TYPE"));
					resetLoadFileStatus();
					return;
				}
				// 檔案長度不符，重新要求
				if (((Long) loadFileStatus.get("FILE_LENGTH")).longValue() != fileLength) {
					if ((Long) loadFileStatus.get("BYTE_OFFSET") < (Long) loadFileStatus.get("FILE_LENGTH")
							&& (Long) loadFileStatus.get("FILE_LENGTH") > 0L
							&& ((String) loadFileStatus.get("FILE_NAME")).length() > 0
							&& ((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
						sendLeadingCodeN((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("KIND"),
								(Long) loadFileStatus.get("FILE_LENGTH"), (Long) loadFileStatus.get("BYTE_OFFSET"),
								(Integer) loadFileStatus.get("BYTE_COUNT"));
					}
					return;
				}
				// The count must match the data present, payload minus the 85-byte header: 8000
				// data bytes need packetLength 8085.
				if (byteCount == data.packetLength - 85 && byteCount <= 8000) {
					long nextOffset = byteOffset + byteCount;
					if (nextOffset <= fileLength) {
						// A name with a path part is refused and reported as error 1.
						if (!isPlainFileName(fileName)) {
							broadcastRefreshFileReceive(fileName, fileLength, byteOffset, 1, (String) loadFileStatus.get("TYPE"));
							resetLoadFileStatus();
							return;
						}
						String downloadPath;
						String filePath;
						// APP goes to DOWNLOAD, anything else to IMAGE; chunks land in a _download
						// file that is renamed only when complete.
						if (kind.equalsIgnoreCase("APP")) {
							filePath = linkFilePath.get("DOWNLOAD") + "/" + fileName;
							downloadPath = linkFilePath.get("DOWNLOAD") + "/" + fileName + "_download";
						} else {
							filePath = linkFilePath.get("IMAGE") + "/" + fileName;
							downloadPath = linkFilePath.get("IMAGE") + "/" + fileName + "_download";
						}
						// Offset 0 starts fresh by removing any leftover partial file.
						if (byteOffset == 0L) {
							Utl.fileDelete(downloadPath);
						}
						byte[] chunk = new byte[byteCount];
						System.arraycopy(data.dataBuf, 85, chunk, 0, byteCount);
						Utl.downloadToFile(downloadPath, fileLength, byteOffset, byteCount, chunk);
						// With length 20000 after 16000, the next count is 4000.
						int nextCount = (int) Math.min(8000L, fileLength - nextOffset);
						// 尚未下載完成，要求下一段
						if (nextOffset < fileLength) {
							broadcastRefreshFileReceive(fileName, fileLength, nextOffset, 0, (String) loadFileStatus.get("TYPE"));
							sendLeadingCodeN(fileName, kind, fileLength, nextOffset, nextCount);
							return;
						}
						File file = new File(downloadPath);
						// The finished file must be exactly the announced length; otherwise it is
						// deleted and error 1 reported.
						if (file.length() != fileLength) {
							file.delete();
							broadcastRefreshFileReceive(fileName, fileLength, fileLength, 1, (String) loadFileStatus.get("TYPE"));
							resetLoadFileStatus();
							return;
						}
						Utl.fileDelete(filePath);
						file.renameTo(new File(filePath));
						broadcastRefreshFileReceive(fileName, fileLength, nextOffset, 0, (String) loadFileStatus.get("TYPE"));
						// Non-APP: stored as an ILL image row and the file deleted. No DATE means
						// an emoticon fetch with no talk. Otherwise the sender is acknowledged
						// unless it is the user, the talk marked received, and an alert raised per
						// NOTIFY.
						if (!kind.equalsIgnoreCase("APP")) {
							// 圖片存入資料庫
							NKGonLineDBUtl.dbInsertImage(this, "", filePath, fileName, "ILL", kind);
							Utl.fileDelete(filePath);
							boolean isSelf = Boolean.parseBoolean((String) loadFileStatus.get("IS_SELF"));
							if (((String) loadFileStatus.get("DATE")).length() == 0) {
								broadcastRefresh("REFRESH_EMOTICONS_DOWNLOAD_OK", fileName);
							} else if (((String) loadFileStatus.get("GROUP_ID")).length() == 0) {
								if (!loginId.equalsIgnoreCase((String) loadFileStatus.get("TARGET_ID"))) {
									sendLeadingCodeZG("", (String) loadFileStatus.get("TARGET_ID"),
											(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"));
								}
								NKGonLineDBUtl.dbUpdateTalkSend(this, (String) loadFileStatus.get("TARGET_ID"),
										(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
										isSelf);
								if (((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
									if (((String) loadFileStatus.get("NOTIFY")).equalsIgnoreCase("Y")) {
										receiveMessageOnlyNotify((String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TARGET_NAME"),
												(String) loadFileStatus.get("DATE")
												+ (String) loadFileStatus.get("TIME"), fileName, 0, true,
												(String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TYPE"),
												(String) loadFileStatus.get("SERVER_DATE_TIME"), isSelf);
									} else {
										receiveMessageOnlyNotify((String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TARGET_NAME"),
												(String) loadFileStatus.get("DATE")
												+ (String) loadFileStatus.get("TIME"), fileName, 0, false,
												(String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TYPE"),
												(String) loadFileStatus.get("SERVER_DATE_TIME"), isSelf);
									}
								}
							} else {
								if (!loginId.equalsIgnoreCase((String) loadFileStatus.get("TARGET_ID"))) {
									sendLeadingCodeZG((String) loadFileStatus.get("GROUP_ID"),
											(String) loadFileStatus.get("TARGET_ID"),
											(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"));
								}
								NKGonLineDBUtl.dbUpdateTalkSend(this, (String) loadFileStatus.get("GROUP_ID"),
										(String) loadFileStatus.get("DATE") + (String) loadFileStatus.get("TIME"),
										isSelf);
								if (((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
									if (((String) loadFileStatus.get("NOTIFY")).equalsIgnoreCase("Y")) {
										receiveMessageOnlyNotify((String) loadFileStatus.get("GROUP_ID"),
												(String) loadFileStatus.get("TARGET_NAME"),
												(String) loadFileStatus.get("DATE")
												+ (String) loadFileStatus.get("TIME"), fileName, 1, true,
												(String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TYPE"),
												(String) loadFileStatus.get("SERVER_DATE_TIME"), isSelf);
									} else {
										receiveMessageOnlyNotify((String) loadFileStatus.get("GROUP_ID"),
												(String) loadFileStatus.get("TARGET_NAME"),
												(String) loadFileStatus.get("DATE")
												+ (String) loadFileStatus.get("TIME"), fileName, 1, false,
												(String) loadFileStatus.get("TARGET_ID"),
												(String) loadFileStatus.get("TYPE"),
												(String) loadFileStatus.get("SERVER_DATE_TIME"), isSelf);
									}
								}
							}
						}
						resetLoadFileStatus();
						return;
					}
				}
				return;
			}
			// 非預期的分段，重新要求目前分段
			if ((Long) loadFileStatus.get("BYTE_OFFSET") < (Long) loadFileStatus.get("FILE_LENGTH")
					&& (Long) loadFileStatus.get("FILE_LENGTH") > 0L
					&& ((String) loadFileStatus.get("FILE_NAME")).length() > 0
					&& ((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")) {
				// Unexpected chunk: re-request the expected one if a valid download is active.
				sendLeadingCodeN((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("KIND"),
						(Long) loadFileStatus.get("FILE_LENGTH"), (Long) loadFileStatus.get("BYTE_OFFSET"),
						(Integer) loadFileStatus.get("BYTE_COUNT"));
			}
			return;
		} catch (Exception e) {
			// A parse failure ends the download.
			e.printStackTrace();
			Log.v("SocketService", "processLeadingCodeP error:" + e.getMessage());
			resetLoadFileStatus();
		}
	}

	private static boolean isPlainFileName(String name) {
		// True for a bare name: not empty, not a dot name, no path parts. "a/b.png" fails because
		// its last element is "b.png".
		return name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	// 前置碼Q: 對方沒有 NKGLINK
	private void processLeadingCodeQ(PackageData data) {
		// The id at 41-80 goes to screens in a bundle.
		if (data.packetLength < 81) {
			return;
		}
		try {
			String id = new String(data.dataBuf, 41, 40, "UTF-8").trim();
			Bundle bundle = new Bundle();
			bundle.putString("ID", id);
			broadcastRefresh("NO_NKGLINK", bundle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void processLeadingCodeW(PackageData received) {
        // Text for the user: when a mobile is saved, the id at 1-40 must equal country code plus
        // mobile. The text is read from 45 on.
        if (received.packetLength < 50)
            return;

        try {
            String countryCodeMobile = new String(received.dataBuf, 1, 40, "UTF-8").trim();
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
        // Count at 81-84, with the same mobile filter as W.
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
        // Friend status: name 41, organisation 101, status 131.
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
        // Group command: key 1-60, command 61, member 62-101, data 102-201, the layout
        // sendLeadingCode_b writes. Ignored when the group is unknown.
        if (received.packetLength < 202)
            return;

        SimpleDateFormat formatToday = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat formatNowTime = new SimpleDateFormat("HHmmss");
        String todayStr = formatToday.format(new Date());
        String nowTimeStr = formatNowTime.format(new Date());
        try {
            String listKey = new String(received.dataBuf, 1, 60, "UTF-8").trim();
            String command = new String(received.dataBuf, 61, 1, "UTF-8").trim();
            String targetId = new String(received.dataBuf, 62, 40, "UTF-8").trim();
            String data = new String(received.dataBuf, 102, 100, "UTF-8").trim();
            // The member id is lowered for storing; comparisons with the login id ignore case.
            String loginLowetIdTmp = targetId.toLowerCase();
            HashMap<String, String> friend = new HashMap<String, String>();
            if (!NKGonLineDBUtl.dbQueryFriend(this, listKey, friend))
                return;
            // command "1" and unknown commands change nothing
            int commandId = command.equals("2") ? 101 : (command.equals("3") ? 103 : (command.equals("4") ? 105 : (command.equals("5") ? 107 : (command.equals("6") ? 109 : 113))));
            // Command 4 maps to 105: the user leaving deletes the group and all its members, and
            // someone else leaving deletes just that member.
            switch (commandId) {
                case 101:   //刪除聊天紀錄
                    if (loginLowetIdTmp.equalsIgnoreCase(loginId))
                        NKGonLineDBUtl.dbClearChat(SocketService.this, listKey, 1, true);
                    else   //其他成員離開群組
                        NKGonLineDBUtl.dbDeleteGroupMember(SocketService.this, listKey, loginLowetIdTmp);
                    break;
                // 103: the user's own confirmation turns an invitation (type 9) into a group of
                // type 2; the member is marked confirmed.
                case 103:   //新成員加入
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
                // 109: the member in the member field becomes type 3, and the new admin named in
                // data becomes type 1.
                case 109:   //修改群組Admin
                    NKGonLineDBUtl.dbUpdateGroupAdmin(SocketService.this, listKey, data);
                    NKGonLineDBUtl.dbUpdateMemberType(SocketService.this, listKey, loginLowetIdTmp, 3);
                    NKGonLineDBUtl.dbUpdateMemberType(SocketService.this, listKey, data, 1);
                    break;
                default:
                    break;
            }
            // Both screens refresh after any command, including 1 and unknown ones.
            broadcastRefresh("REFRESH_CHAT");
            broadcastRefresh("REFRESH_FRIEND");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode_r(PackageData received) {
        // Personal file notice, 386 bytes: sender 41, name 81, date 111, time 119, notify 125,
        // server file name 126, original name 176-375, size 376.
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
            // Only the last path element of the sender's name is kept.
            String noCrtpFileName = downloadFileName(new String(received.dataBuf, 176, 200, "UTF-8").trim());
            String fileSize = new String(received.dataBuf, 376, 10, "UTF-8").trim();
            // Acknowledged before the local path is chosen.
            sendLeadingCodeZG("", fromId, sendDate + sendTime);

            // pick a download path that does not overwrite an existing file
            String ext = Utl.getFileExt(noCrtpFileName);
            String fileName = "";
            // Tries DOWNLOAD/name, then name-1 up to name-9 before the extension: with a.pdf and
            // a-1.pdf present, a-2.pdf is chosen. After nine the last candidate is used even if it
            // exists.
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
            // Maps the server name to that path, marked D.
            NKGonLineDBUtl.dbInsertMapFile(this, crtpFileName, sDownloadPath, fileSize, "D");
            // Y lets the talk alert.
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

    private static String downloadFileName(String name) {
        // Keeps the last path element; "." and ".." become "_" and "__".
        String base = new File(name).getName();
        if (base.equals(".") || base.equals(".."))
            return base.replace('.', '_');
        return base;
    }

    private void processLeadingCode_t(PackageData received) {
        // Group form of _r: the group id at 41-100 shifts the rest by 60, so 446 bytes are needed;
        // the sender's name is written to the member row.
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
        // Group definition: type 1, key 2-61, name 62-121, admin 122-161, admin name 162-175, then
        // members as id;name;confirm triples from 176.
        if (received.packetLength < 180 || received.packetLength > 8192)
            return;

        try {
            String group = new String(received.dataBuf, 1, 1, "UTF-8").trim();
            String listKey = new String(received.dataBuf, 2, 60, "UTF-8").trim();
            String groupName = new String(received.dataBuf, 62, 60, "UTF-8").trim();
            String adminId = new String(received.dataBuf, 122, 40, "UTF-8").trim();
            String adminName = new String(received.dataBuf, 162, 14, "UTF-8").trim();
            String members = new String(received.dataBuf, 176, received.packetLength - 176, "UTF-8").trim();
            // "u1;n1;1;u2;n2;0" gives two triples; an item count not divisible by three throws and
            // ends the handler.
            String[] memberArray = members.split(";");
            // true when the login user is listed as a member that has not confirmed yet
            boolean isTempGroup = false;
            for (int i = 0; i < memberArray.length; i += 3) {
                String userid = memberArray[i];
                String username = memberArray[i + 1];
                String isConfirm = memberArray[i + 2];
                if (userid.equalsIgnoreCase(loginId)) {
                    isTempGroup = !isConfirm.equals("1");
                    break;
                }
            }
            // A known group: refresh name and admin only.
            if (NKGonLineDBUtl.dbExistFriend(SocketService.this, listKey)) {   //已存在群組
                NKGonLineDBUtl.dbUpdateGroupNameAndAdmin(SocketService.this, listKey, groupName, adminId);
                NKGonLineDBUtl.dbUpdateMemberAdmin(this, listKey, adminId);
            } else {
                // Confirmed member: the group is created with its type; type 1 opens a temporary
                // chat, other types report a created group.
                if (isTempGroup == false) {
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
                        bundle.putString("NAME", groupName);
                        bundle.putString("IS_GROUP", group);
                        broadcastRefresh("GROUP_CREATE_OK", bundle);
                    }
                } else {
                    // Unconfirmed: type 1 is joined at once and confirmed with _b status 3; other
                    // types are stored as invitation type 9 with a notification.
                    if (group.equals("1")) {
                        NKGonLineDBUtl.dbInsertGroup(SocketService.this, 1, listKey, groupName, adminId, adminName, "");
                        sendLeadingCode_b(listKey, "3", loginId, "");
                        broadcastRefresh("REFRESH_CHAT");
                    } else {
                        NKGonLineDBUtl.dbInsertGroup(SocketService.this, 9, listKey, groupName, adminId, adminName, "");
                        broadcastRefresh("REFRESH_FRIEND");
                        notificationMessage(listKey, groupName, adminName, getResources().getString(R.string.group_invite_join) + " [" + groupName + "]", 9, "TEXT", adminName,
                                true);
                    }
                }
                // The new group's portrait time is requested.
                sendLeadingCodeZZ8(listKey);
            }
            // The user's own member row is removed and each other listed member inserted with its
            // id lowered.
            NKGonLineDBUtl.dbDeleteGroupMember(SocketService.this, listKey, loginId);
            for (int i = 0; i < memberArray.length; i += 3) {
                String userid = memberArray[i];
                String username = memberArray[i + 1];
                String isConfirm = memberArray[i + 2];
                if (userid.equalsIgnoreCase(loginId))
                    continue;
                NKGonLineDBUtl.dbInsertGroupMember(SocketService.this, listKey, userid.toLowerCase(), username, Integer.parseInt(isConfirm));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCode_d(PackageData received) {
        // Member list for the key at 1-60, triples from 61; entries are inserted only for a known
        // group and never for the user.
        if (received.packetLength < 70 || received.packetLength > 8192)
            return;

        try {
            String listKey = new String(received.dataBuf, 1, 60, "UTF-8").trim();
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
        // Broadcast from a channel: id 1-40, name 41, date 71, time 79, notify 85, text from 86.
        // Acknowledged with _o before it is stored.
        if (received.packetLength < 86)
            return;

        try {
            String countryCodeMobile = new String(received.dataBuf, 1, 40, "UTF-8").trim();
            String fromName = new String(received.dataBuf, 41, 30, "UTF-8").trim();
            String sendDate = new String(received.dataBuf, 71, 8, "UTF-8").trim();
            String sendTime = new String(received.dataBuf, 79, 6, "UTF-8").trim();
            String encrypt = new String(received.dataBuf, 85, 1, "UTF-8").trim();
            String content = new String(received.dataBuf, 86, received.packetLength - 86, "UTF-8").trim();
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
        // Outside 2 to 8000 an empty member list is still broadcast, so screens receive an empty
        // list rather than nothing.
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
        // Y or N at byte 1 is saved as the broadcast limit; Y also requests _j. Other values are
        // ignored.
        if (received.packetLength < 2)
            return;

        try {
            String notHide = new String(received.dataBuf, 1, 1, "UTF-8").trim();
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
        // name;count pairs; fewer than two items keep the table. Otherwise the table is emptied
        // and each pair inserted.
        if (received.packetLength < 2 || received.packetLength > 8000)
            return;

        try {
            String groups = new String(received.dataBuf, 1, received.packetLength - 1, "UTF-8").trim();
            String[] groupArray = groups.split(";");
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
        // 14-character stamp of a broadcast content confirmed as sent; its row is updated and
        // screens get the date and time.
        if (received.packetLength < 15)
            return;

        try {
            String sendDateTime = new String(received.dataBuf, 1, 14, "UTF-8").trim();
            NKGonLineDBUtl.dbUpdateBroadcastContentSend(SocketService.this, sendDateTime);
            broadcastRefreshCount("REFRESH_BROADCAST_SEND", "", sendDateTime.substring(0, 8), sendDateTime.substring(8, 14));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processLeadingCodeR(PackageData received) {
        // Friend found: match key 41-80, friend id 81-120, nickname 121-150 when present. Nothing
        // happens for a known friend.
        if (received.packetLength < 121)
            return;

        String nickName = "";
        String contactName = "";
        String licenceId = "";
        String friendId = "";
        String email = "";
        try {
            // The match key is an email or a country code plus mobile, compared case-insensitively
            // against contacts; friendId is the id the friend is stored under.
            licenceId = new String(received.dataBuf, 41, 40, "UTF-8").trim();
            friendId = new String(received.dataBuf, 81, 40, "UTF-8").trim();
            if (received.packetLength >= 151)
                nickName = new String(received.dataBuf, 121, 30, "UTF-8").trim();
            if (!NKGonLineDBUtl.dbExistFriend(this, friendId))   //沒有舊的
            {
                // The contact name wins over the nickname; no match stores the nickname without a
                // photo.
                synchronized (myFriends) {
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
                        contactName = friend.get("NAME");
                        if (contactName.length() > 0)
                            NKGonLineDBUtl.dbInsertFriend(SocketService.this, friendId, contactName, 0, photoBlob);
                        else
                            NKGonLineDBUtl.dbInsertFriend(SocketService.this, friendId, nickName, 0, photoBlob);
                        break;
                    }
                }
                if (found == false)
                    NKGonLineDBUtl.dbInsertFriend(SocketService.this, friendId, nickName, 0, null);
                }
                // Then refresh, ADD_FRIEND with id and nickname, and a portrait request.
                broadcastRefresh("REFRESH_FRIEND");

                Bundle bundle = new Bundle();
                bundle.putString("ID", friendId);
                bundle.putString("NAME", nickName);
                broadcastRefresh("ADD_FRIEND", bundle);
                sendLeadingCodeZZ8(friendId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("SocketService", "processLeadingCodeR error:" + e.getMessage());
        }
    }

    private void processLeadingCode_g(PackageData received) {
        if (received.packetLength < 1)
            return;

        isServerRestart = true;
    }

    private void processLeadingCodeZZ2(PackageData received) {
        // Size reply to ZZ1: name 3-102, size 103-112. A positive size asks for the first ZZ5
        // chunk of up to 8000 bytes.
        if (received.packetLength < 113)
            return;

        try {
            String fileName = new String(received.dataBuf, 3, 100, "UTF-8").trim();
            long fileSize = Long.parseLong(new String(received.dataBuf, 103, 10, "UTF-8").trim());
            // only answer for the download in progress or for a small-file load
            if ((!((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("DOWNLOAD")
                    || ((String) loadFileStatus.get("FILE_NAME")).length() == 0
                    || !((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName))
                    && !((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL"))
                return;
            loadFileCount = 0.0F;
            if (fileSize > 0L) {
                sendLeadingCodeZZ5(fileName, fileSize, 0L, (int) Math.min(8000L, fileSize));
            } else {
                // Size 0: a missing small photo is still acknowledged so the sender's count moves;
                // other types report failure to screens.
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

    private void processLeadingCodeZZ4(PackageData pdata) {

        try {
            // Upload acknowledgement: name 3, length 103, offset 113, count 123. It must name the
            // current upload. The next offset is offset plus count.
            if (pdata.packetLength < 128) {
                return;
            }

            String fileName = new String(pdata.dataBuf, 3, 100, "UTF-8").trim();
            long fileLength = Long.parseLong(new String(pdata.dataBuf, 103, 10, "UTF-8").trim());
            long byteOffset = Long.parseLong(new String(pdata.dataBuf, 113, 10, "UTF-8").trim());
            int byteCount = Integer.parseInt(new String(pdata.dataBuf, 123, 5, "UTF-8").trim());
            Log.v("SocketService", fileName + " byteOffset=" + byteOffset);
            Log.v("SocketService", fileName + " byteCount=" + byteCount);

            if (!((String) loadFileStatus.get("LOAD")).equalsIgnoreCase("UPLOAD") ||
                    ((String) loadFileStatus.get("FILE_NAME")).length() == 0 ||
                    !((String) loadFileStatus.get("FILE_NAME")).equalsIgnoreCase(fileName)) {
                Log.v("SocketService", "protect :" + loadFileStatus.get("FILE_NAME"));
                Log.v("SocketService", "LOAD :" + loadFileStatus.get("LOAD"));
                Log.v("SocketService", "filename :" + fileName);
                return;
            }

            loadFileCount = 0;
            // With length 20000, acknowledgements reach 8000, 16000, then 16000 + 4000 = 20000,
            // which ends the upload.
            byteOffset += byteCount;
            byte[] fileContent;
            int readByteCount;
            String loadFileName;
            if (byteOffset < fileLength) {
                fileContent = new byte[8000];
                readByteCount = (int) Math.min(8000, fileLength - byteOffset);
                if (!((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL") && fileLength > 0) {
                    // Progress for big files: 8000 of 20000 gives 40.
                    broadcastRefreshFileSend((String) loadFileStatus.get("FILE_NAME"), (String) loadFileStatus.get("DATE"), (String) loadFileStatus.get("TIME"), (int) ((float) byteOffset / fileLength * 100));
                }

                if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("PHOTO") ||
                        ((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("PORTRAIT")) {
                    // The name must stay inside the send folder.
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
                    loadFileName = (String) loadFileStatus.get("SOURCE_FILE_NAME");
                } else {
                    resetLoadFileStatus();
                    return;
                }
                if (Utl.getFileContent(loadFileName, fileContent, byteOffset, readByteCount) <= 0) {
                    resetLoadFileStatus();
                    return;
                }

                Log.v("SocketService", "z3  byteCount=" + readByteCount);
                sendLeadingCodeZZ3(fileName, fileLength, byteOffset, readByteCount, fileContent);
            } else {
                // Upload done. PHOTO or SOUND: a small file is just deleted; a big one is
                // announced with ZC or ZE, the talk marked sent, and 100 broadcast.
                if (((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("PHOTO") ||
                        ((String) loadFileStatus.get("TYPE")).equalsIgnoreCase("SOUND")) {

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
                            // Group types other than 1 send without a list; type 1 needs the
                            // current members, otherwise nothing is sent.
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
                    // FILE is announced as id;original name;length, the three parts ZD splits on
                    // receipt.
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
                    // PORTRAIT: tell the server with ZZ7, report group portraits to screens, and
                    // delete the sent copy.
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

                // Every finished upload returns the state to idle.
                resetLoadFileStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("SocketService", "ZZ4 error:" + e.getMessage());
            resetLoadFileStatus();
        }
    }

    private void processLeadingCodeZZ6(PackageData pdata) {
        String loadFileName;

        try {
            // Download chunk: name 3, length 103, offset 113, count 123, data from 128.
            if (pdata.packetLength < 128) {
                return;
            }

            String fileName = new String(pdata.dataBuf, 3, 100, "UTF-8").trim();
            long fileLength = Long.parseLong(new String(pdata.dataBuf, 103, 10, "UTF-8").trim());
            long byteOffset = Long.parseLong(new String(pdata.dataBuf, 113, 10, "UTF-8").trim());
            int byteCount = Integer.parseInt(new String(pdata.dataBuf, 123, 5, "UTF-8").trim());

            loadFileCount = 0;
            // Not the expected chunk: ask again for the one recorded. ZZ5 resets the state when
            // that range is not valid.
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

            // A changed length abandons the download.
            if ((Long) loadFileStatus.get("FILE_LENGTH") != fileLength) {
                resetLoadFileStatus();
                return;
            }

            if (fileLength <= 0) {
                if (!((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL")) {
                    broadcastRefreshFileReceive(fileName, fileLength, fileLength, 1, (String) loadFileStatus.get("TYPE"));
                }
                resetLoadFileStatus();
                return;
            }

            // The count must equal the data present, payload minus 128, and not exceed 8000.
            if ((byteCount != pdata.packetLength - 128) || (byteCount > 8000)) {
                resetLoadFileStatus();
                return;
            }

            byteOffset += byteCount;
            if (byteOffset > fileLength) {
                resetLoadFileStatus();
                return;
            }

            // Target path by type, checked to stay inside its folder; FILE uses the mapped path.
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

            String downloadFileName = loadFileName + "_download";
            byte[] fileContent = new byte[byteCount];
            System.arraycopy(pdata.dataBuf, 128, fileContent, 0, byteCount);
            // Written at offset - count, the start of this chunk.
            Utl.downloadToFile(downloadFileName, fileLength, byteOffset - byteCount, byteCount, fileContent);
            // The next count: with length 20000 after 16000, 4000.
            byteCount = (int) Math.min(8000, fileLength - byteOffset);
            if (byteOffset < fileLength) {
                if (!((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL")) {
                    broadcastRefreshFileReceive(fileName, fileLength, byteOffset, 0, (String) loadFileStatus.get("TYPE"));
                }
                sendLeadingCodeZZ5(fileName, fileLength, byteOffset, byteCount);
                return;
            }

            File file = new File(downloadFileName);
            // Length check, then rename, as in processLeadingCodeP.
            if (file.length() != fileLength) {
                file.delete();
                if (!((String) loadFileStatus.get("KIND")).equalsIgnoreCase("SMALL")) {
                    broadcastRefreshFileReceive(fileName, fileLength, fileLength, 1, (String) loadFileStatus.get("TYPE"));
                }

                resetLoadFileStatus();
                return;
            }

            file.renameTo(new File(loadFileName));

            // Small photo: stored as an image under the big file name, then the talk recorded.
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

                boolean isSelf = Boolean.parseBoolean((String) (loadFileStatus.get("IS_SELF")));
                if (((String) loadFileStatus.get("GROUP_ID")).length() == 0) {
                    // SOURCE_ID equal to the user: recorded as the user's own photo without an
                    // alert. Otherwise acknowledged, recorded under the sender, and alerted per
                    // NOTIFY.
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
                // Portrait: the user's own saves its time in preferences, a friend's in the friend
                // row; then the bitmap is updated.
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
                // Other types: final progress, and the media scanner is told about the file.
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

    private static boolean isInsideFolder(String folder, String name) throws IOException {
        // Canonical paths resolve ".." and links, so "../x" leaves the folder and fails. A null
        // folder becomes the text "null".
        File base = new File(String.valueOf(folder)).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    //處理接收到的資料
    private void processLeadingCodeZZ9(PackageData packageData) {

        // Portrait time: id 3-102, stamp 103-116. A stamp different from the saved one queues a
        // portrait download, unless it is already queued or loading.
        if(packageData.packetLength < 117) {
            return;
        }

        try {

            String portraitID = new String(packageData.dataBuf, 3, 100, "UTF-8").trim();
            String portraitUpdateDateTime = new String(packageData.dataBuf, 103, 14, "UTF-8").trim();
            String oldUpdateDateTime = "";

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
                // DATE and TIME are cut from the 14-character stamp.
                String fileName = Utl.getPortraitName(portraitID) + ".jpg";
                HashMap<String, Object> fileEntry = new HashMap<String, Object>();
                fileEntry.put("LOAD", "DOWNLOAD");
                fileEntry.put("FILE_NAME", fileName);
                fileEntry.put("TYPE", "PORTRAIT");
                fileEntry.put("KIND", "");
                fileEntry.put("DATE", portraitUpdateDateTime.substring(0, 8));
                fileEntry.put("TIME", portraitUpdateDateTime.substring(8, 14));
                fileEntry.put("TARGET_ID", portraitID);
                fileEntry.put("TARGET_NAME", "");
                fileEntry.put("GROUP_ID", "");
                fileEntry.put("NOTIFY", "N");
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
        // App version 2-41 and update time 42-56 go to screens.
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
        // Talk delivery: source 2, group 42, target 102, name 142, date 172, time 180, notify 186,
        // server time 187, receive 201, read 204, type 207, kind 217, device 227, 257, text from
        // 287. Only talks to or from the user are handled.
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
                // Same local time and target as the previous ZD: a repeat, dropped.
                if(localDateTime.equals(lastLocalDateTime) == true) {
                    if(targetId.equals(lastSourceId) == true) {
                        return;
                    }
                }

                lastLocalDateTime = localDateTime;
                lastSourceId = targetId;

                String notify = new String(packageData.dataBuf, 186, 1, "UTF-8").trim();
                String serverDateTime = new String(packageData.dataBuf, 187, 14, "UTF-8").trim();
                // Not during a refresh, and only forward.
                if( !isRenew && (serverDateTime.compareTo(lastTalkDateTime) > 0) ) {
                    lastTalkDateTime = serverDateTime;
                    PreferenceForLink.saveLastTalkDateTime(this, serverDateTime);
                }
                int receiveCount = Integer.parseInt(new String(packageData.dataBuf, 201, 3, "UTF-8").trim());
                int readCount = Integer.parseInt(new String(packageData.dataBuf, 204, 3, "UTF-8").trim());

                String type = new String(packageData.dataBuf, 207, 10, "UTF-8").trim();
                if(type.equalsIgnoreCase("F")) {type = "FILE";}
                else if(type.equalsIgnoreCase("I")) {type = "ILL";}
                else if(type.equalsIgnoreCase("P")) {type = "PHOTO";}
                else if(type.equalsIgnoreCase("S")) {type = "SOUND";}
                else if(type.equalsIgnoreCase("T")) {type = "TEXT";}

                String kind = new String(packageData.dataBuf, 217, 10, "UTF-8").trim();
                String tempId = new String(packageData.dataBuf, 227, 30, "UTF-8").trim();
                // A talk sent from this device carries its id.
                boolean isSelf = tempId.equals(fileDownloadId);
                String tempDateTime = new String(packageData.dataBuf, 257, 30, "UTF-8").trim();
                String credition = new String(packageData.dataBuf, 287, packageData.packetLength - 287, "UTF-8").trim();

                if(type.equalsIgnoreCase("TEXT") || type.equalsIgnoreCase("SOUND")) {

                    // targetId is the speaker. When it is the user, this is the user's own talk,
                    // filed under sourceId without an alert. Otherwise it is acknowledged with ZG
                    // and filed under the speaker's id, with an alert per notify.
                    if(groupId.length() == 0) {
                        if(targetId.equalsIgnoreCase(loginId)) {
                            receiveMessage(sourceId, "", localDateTime, credition, 0, false, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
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
                        if(targetId.equalsIgnoreCase(loginId)) {
                            receiveMessage(groupId, "", localDateTime, credition, 1, false, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                            broadcastRefresh("REFRESH_CHAT");
                        }
                        else {
                            sendLeadingCodeZG(groupId, targetId, localDateTime);
                            NKGonLineDBUtl.dbUpdateGroupMemberAnonymous(this, groupId, targetId, sourceName);

                            if(notify.equalsIgnoreCase("Y")) {
                                receiveMessage(groupId, sourceName, localDateTime, credition, 1, true, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                            }
                            else {
                                receiveMessage(groupId, sourceName, localDateTime, credition, 1, false, targetId, type, serverDateTime, isSelf, receiveCount, readCount);
                            }
                        }
                    }

                    // The user's own talk: mark the row sent.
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
                    // ILL: a stored image is delivered at once. Otherwise the download is queued
                    // and the talk filed without an alert; processLeadingCodeP alerts when the
                    // download finishes.
                    if(groupId.length() == 0) {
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
                            // NOTIFY is written twice; the second choice, below, is the one kept.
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
                                receiveMessage(sourceId, "", localDateTime, credition, 0, false, targetId, "ILL", serverDateTime, isSelf, receiveCount, readCount);
                                broadcastRefresh("REFRESH_CHAT");
                            }
                            else {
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
                    // PHOTO: the small image name is what gets queued; a talk from this device is
                    // filed at once.
                    String fileName = Utl.getSmallImageFileName(credition);
                    if(groupId.length() == 0) {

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
                                HashMap<String, Object> fileEntry = new HashMap<String, Object>();
                                fileEntry.put("LOAD", "DOWNLOAD");
                                fileEntry.put("FILE_NAME", fileName);
                                fileEntry.put("TYPE", "PHOTO");
                                fileEntry.put("KIND", "SMALL");
                                fileEntry.put("DATE", localDate);
                                fileEntry.put("TIME", localTime);
                                fileEntry.put("GROUP_ID", "");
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
                    // FILE text is id;name;size; fewer parts are only acknowledged.
                    String[] detailItems = credition.split(";");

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
                    // Only the last path element of the sender's name is used locally.
                    String localFileName = baseFileName(fileName);

                    // Not from this device: pick a free download path as in _r, and map the id to
                    // it, U when the user sent it, D otherwise.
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
                        while(tempFile.exists() && i < 10) {
                            savePath = linkFilePath.get("DOWNLOAD") + "/" + prefixName + "-" + Integer.toString(i) + fileExt;
                            tempFile = new File(savePath);
                            i++;
                        }

                        if(targetId.equalsIgnoreCase(loginId)) {
                            NKGonLineDBUtl.dbInsertMapFile(this, fileId, savePath, fileSize, "U");
                        }
                        else {
                            NKGonLineDBUtl.dbInsertMapFile(this, fileId, savePath, fileSize, "D");
                        }
                    }

                    if(groupId.length() == 0) {
                        if(targetId.equalsIgnoreCase(loginId)) {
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

    private static String baseFileName(String name) {
        // Last path element; "." and ".." give an empty name.
        String base = new File(name).getName();
        if(base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    private void processLeadingCodeZF(PackageData packageData) {

        // Server GMT at 2-11 is saved, and haveGmt makes isConnect true.
        if(packageData.packetLength < 12) {
            return;
        }

        try {
            String serverGmt = new String(packageData.dataBuf, 2, 10, "UTF-8").trim();
            haveGmt = true;
            broadcastRefresh("NETWORK_ON");
            PreferenceForLink.saveServerGMT(this, serverGmt);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZG(PackageData packageData) {

        // Receive count: source 2, group 42, target 102, date 142, time 150, count 186, server
        // time 189. Group talks update under the group id; the open chat is refreshed.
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

    private void processLeadingCodeZH(PackageData pData) {
        // Read count: reader 2, friend 42, group 102, date 142, time 150, count 186, server time
        // 189. Stored under the friend id, or under the reader id when the friend field is empty.
        if (pData.packetLength < 203) {
            return;
        }

        String readId;
        String friendId;
        String groupId;
        int readCount;
        String readDate;
        String readTime;
        String talkDateTime;
        try {
            readId = new String(pData.dataBuf, 2, 40, "UTF-8").trim();
            friendId = new String(pData.dataBuf, 42, 60, "UTF-8").trim();
            groupId = new String(pData.dataBuf, 102, 40, "UTF-8").trim();
            readDate = new String(pData.dataBuf, 142, 8, "UTF-8").trim();
            readTime = new String(pData.dataBuf, 150, 6, "UTF-8").trim();
            @SuppressWarnings("unused")
            String tmp = new String(pData.dataBuf, 156, 30, "UTF-8").trim();
            readCount = Integer.parseInt(new String(pData.dataBuf, 186, 3, "UTF-8").trim());
            talkDateTime = new String(pData.dataBuf, 189, 14, "UTF-8").trim();

            // LastTalkTime
            if (!isRenew) {
                if (talkDateTime.compareTo(lastTalkDateTime) > 0) {
                    lastTalkDateTime = talkDateTime;
                    PreferenceForLink.saveLastTalkDateTime(SocketService.this, talkDateTime);
                }
            }

            // ReadCount
            if (friendId.length() == 0) {
                NKGonLineDBUtl.dbUpdateReadCount(SocketService.this, readId, groupId, readDate + readTime, true, readCount);
                if (activityOnline && activityTargetId.equalsIgnoreCase(readId)) {
                    broadcastRefreshCount("REFRESH_READ_COUNT", readId, readDate, readTime, readCount);
                }
            } else {
                NKGonLineDBUtl.dbUpdateReadCount(SocketService.this, friendId, groupId, readDate + readTime, true, readCount);
                if (activityOnline && activityTargetId.equalsIgnoreCase(friendId)) {
                    broadcastRefreshCount("REFRESH_READ_COUNT", friendId, readDate, readTime, readCount);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZI(PackageData pData) {
        // Read receipt acknowledged: user 2-61, friend 62, group 102, time 116. The owed row is
        // deleted and the counts updated.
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
        // Refresh finished: the push flag clears, so the loop stops forcing connects, and the
        // server's stamp replaces the saved one even if it is earlier.
        if (pData.packetLength < 16) {
            return;
        }

        try {
            haveGcmMessage = false;

            // LastTalkTime
            String serverLastTalkDateTime = new String(pData.dataBuf, 2, 14, "UTF-8").trim();
            lastTalkDateTime = serverLastTalkDateTime;
            PreferenceForLink.saveLastTalkDateTime(SocketService.this, lastTalkDateTime);

            // Clear extra data before last talk time
            isRenew = false;
            if (!isClearTalkData) {
                isClearTalkData = true;
                Utl.clearTalkData(SocketService.this, lastTalkDateTime);
            }

            // Close the socket when no activity is open and no file transfer is pending
            if (syncTime > 1 && activityCount <= 0) {
                String status = (String) loadFileStatus.get("LOAD");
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
        // Text for the user: addressee 2-41, checked against country code plus mobile when one is
        // saved, sender 42-81, text from 46.
        if (pData.packetLength < 50) {
            return;
        }

        try {
            String toId = new String(pData.dataBuf, 2, 40, "UTF-8").trim();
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
        // Count reply for this device: type 42-61, count 62-66, broadcast as the type plus _COUNT,
        // such as PHOTO_COUNT.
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

            broadcastRefresh(fileType + "_COUNT", fileCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZT(PackageData pData) {
        // Content reply: needs more than 72 bytes; the content from 72, untrimmed, is broadcast as
        // the type plus _CONTENT.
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
            String fileContent = new String(pData.dataBuf, 72, dataLen, "UTF-8");

            broadcastRefresh(fileType + "_CONTENT", fileContent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processLeadingCodeZV(PackageData pData) {
        // Only-message-device notice: user 2, device 42. For this device the setting is saved on
        // and _Za sent; for another device it is saved off.
        if (pData.packetLength < 82) {
            return;
        }

        try {
            String userId = new String(pData.dataBuf, 2, 40, "UTF-8").trim();
            if (!userId.equalsIgnoreCase(loginId)) {
                return;
            }

            String mworkid = new String(pData.dataBuf, 42, 40, "UTF-8").trim();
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
        // Receipt setting: group 42-91, flag 92. Flag 0 updates the ORACLE info row to off and any
        // other flag except 2 to on; 2 only broadcasts.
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
        // Info received: infoId is marked not pending and, when the group field is this device,
        // confirmed with _Zc.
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
        // A terminated user: the user's own id blocks and clears the local state; another id
        // deletes that friend row and notifies screens.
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
        // Extension number 62-76 for the user at 2-61.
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
        // Group created elsewhere: type 2, id 3, name 63, owner 123, date 193, other id 207.
        // Confirmed with _b 3. An older local group with the same other id is left with _b 2 and
        // renamed to the new id; otherwise the group is inserted.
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

            sendLeadingCode_b(groupId, "3", loginId, "");

            String oldId = NKGonLineDBUtl.dbQueryFriendIdbyOther(SocketService.this, otherId, ownerId);
            if (oldId != null) {
                if (!oldId.equalsIgnoreCase(groupId)) {
                    sendLeadingCode_b(oldId, "2", loginId, "");
                    NKGonLineDBUtl.dbUpdateFriendId(SocketService.this, oldId, groupId);
                    NKGonLineDBUtl.dbUpdateTalkId(SocketService.this, oldId, groupId);
                }
            } else {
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

    /**
     * Binder for clients in this process; getService is package-private, so only classes in this
     * package can reach the service through it.
     */
    public class LocalBinder extends Binder {
        SocketService getService() {
            return SocketService.this;
        }
    }
}

package com.alrira.nkglink;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

public class SocketService extends Service {
    public static final int NOTIFY_ID=1;

    private String MY_BROADCAST;
    private boolean isTerminal;  //平板

    private boolean isRenew;  //實驗
    private String lastTalkDateTime,leadingCodeESourceId; //最後所有的talk時間,事件時間
    private long leadingCodeETime;
    private boolean networkConnect, activityOnline,
            activityPause,isClearTalkData, isDestroy,   haveRefreshPhoneBook,
                        onlyWifi;
    boolean isServerRestart;
    private boolean  haveGcmMessage = true, loginIdIsGroup;
    private int activityCount;
    private int totalNotiCount;
    private long syncTimeCount,preOffLine;
    private float reConnectCount;
    private HashMap<String, String> notifySetupMap;

    private LocalBinder myBind = new LocalBinder();

    //CLIENT socket
    private Socket clientSocket = null;
    private InputStream inStream = null;
    private OutputStream outStream = null;
    private Thread clientSocketThread = null;
    private Handler myHandler=new Handler();


    private String ipAddr="server.example";
    private int ipPort=443;
    private final int CLIENTDATABUFFERLENGTH = 64 * 256;
    private final byte LEADINGCODE = 0x1C;
    private PackageData clientPackage;

    private String   loginId,  loginName, activityTargetId = "",loginMobile;
    private String  loginCountryCode,fileDownloadId;
    private boolean  havePlayService, isRunVerify;
    private ArrayList<HashMap<String, String>> myFriends = null;  //自己的朋友
    private HashMap<String, String> linkFilePath = null;
    private LinkedList<HashMap<String, Object>> loadFileQueue = null;
    private HashMap<String, Object> loadFileStatus = null;
    private float loadFileCount = 0;
    private float clock = 200;  //迴圈每次等待的毫秒數
    private String lastLocalDateTime = "";
    //測試
    private float testSendPacketCount = 0, testReceiveCount = 0;
    private final float reConnectTime = 60f * 10;
    private String queryAppId;
    private float syncTime=0;
    private float gcmCount = 0;
    private String lastSourceId = "";
    private boolean haveGmt=false;

    private SocketServiceExt extCode=null;
    private String ssid="";

    public SocketService() {
        super();
    }

    // ---------------------- listener ----------------------
    public interface OnSocketServiceListener {
        void onSendResult(boolean result);
    }

    public OnSocketServiceListener onSocketServiceListener = null;

    // ---------------------- START override ----------------------
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("SocketService", "onCreate");
        initial();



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

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addDataScheme("file");
            registerReceiver(receiverUsb, filter);
        } catch (Exception ex) {
            Log.v("SocketService", "error=" + ex.getMessage());
        }


        if (clientSocketThread == null) {
            clientSocketThread = new Thread(ClientSocketRunnable);
            clientSocketThread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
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
        isDestroy = true;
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
        activityOnline = false;
        activityPause = false;
    }

    public void ActivityLoginService(String activityTargetId, boolean isGroup) {
        this.activityTargetId = activityTargetId;
        this.activityOnline = true;
        this.activityPause = false;
        this.loginIdIsGroup = isGroup;
        if (!isConnect())
            reConnectCount = Math.max(reConnectTime, syncTime) - 10;

        clearNotiCount();
    }

    public void ActivityLoginServiceResume(String activityTargetId, boolean isGroup) {
        sendLeadingCodeT(true);
        this.activityCount++;


        this.activityTargetId = activityTargetId;
        this.activityOnline = true;
        this.activityPause = false;
        this.loginIdIsGroup = isGroup;

        if (isConnect()) {
            broadcastRefresh("NETWORK_ON");
        } else {
            broadcastRefresh("NETWORK_OFF");
            reConnectCount = Math.max(reConnectTime, syncTime) - 10;
        }

        clearNotiCount();

    }

    private void clearNotiCount() {
        totalNotiCount = 0;
        PreferenceForLink.saveTotalNotifyCount(this, totalNotiCount);
        Utl.showIconCount(this, totalNotiCount);
    }

    public void ActivityLoginServicePause() {
        if(activityCount>0)
        this.activityCount--;
        activityPause = true;
    }

    public void ActivityOnResume() {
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
        if(activityCount>0)
           this.activityCount--;
    }

    // ---------------------- START initial and function ----------------------

    private void initial() {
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
        loadFileQueue = new LinkedList<HashMap<String, Object>>();
        loadFileCount = 0;
        loadFileStatus = new HashMap<String, Object>();
        resetLoadFileStatus();
        Utl.checkDefaultEmoticons(this);
        PreferenceForLink.checkMoveLinkImage(this);
        syncTime = PreferenceForLink.getSyncTime(this)*60*10f;
        havePlayService=Utl.checkPlayServices(this);
        ssid=Utl.getWifiSSID(this);
        changServerLocation(PreferenceForLink.getServerLocation(this),false);  //設定預設
    }

    private void resetLoadFileStatus() {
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
        HashMap<String, String> map = new HashMap<String, String>();
        PreferenceForLink.getSelfIdName(this, map);
        loginId = map.get("ID");
        loginName = map.get("NAME");
        getVerify();
        if(loginMobile.length()>0)
            queryAppId=loginCountryCode+loginMobile;
        else
            queryAppId=loginId;
        fileDownloadId=Build.SERIAL;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            fileDownloadId=Build.getSerial();
        }
        //沒有序號時改用保存的UUID
        if(fileDownloadId.equalsIgnoreCase(Build.UNKNOWN)){
            String uuid=PreferenceForLink.getUUID(this);
            if(uuid.length()==0){
                uuid=UUID.randomUUID().toString();
                PreferenceForLink.saveUUID(this,uuid);
            }
            fileDownloadId=uuid;
        }
    }
    private void getVerify(){
        HashMap<String, Object> dataMap=new HashMap<>();
        PreferenceForLink.getVerifyInfo(this,dataMap);
        isRunVerify=(Boolean)dataMap.get("IS_RUN_VERIFY");
        loginCountryCode=(String)dataMap.get("COUNTRY_CODE");
        loginMobile=(String)dataMap.get("MOBILE");
    }
    public void connectProcess(){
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
        if (notifySetupMap == null)
            return;
        PreferenceForLink.getNotifySetup(this, notifySetupMap);
    }

    public boolean sendMessage(String message) {
        if (outStream != null && message.length() != 0) {
            byte[] bytes = message.getBytes();
            return sendPacket(bytes, bytes.length);
        }
        return false;
    }

    public boolean sendTalk(String targetId, String targetName, String talkKey, String content) {
        //系統訊息不存也不送
        if (!targetId.equalsIgnoreCase("SYSTEM") && !targetId.equalsIgnoreCase("ORACLE")) {
            NKGonLineDBUtl.dbInsertTalk(this, targetId, targetName, loginId, "", 0, content, null, true, "TEXT", talkKey);
            if (clientSocket == null) {
                return false;
            }
            return sendLeadingCodeZC(targetId, content, "Y", "TEXT", "", "", talkKey);
        }
        return true;
    }

    private Runnable ClientSocketRunnable = new Runnable() {
        public void run() // Socket run
        {
            while (!isDestroy) {
                try {
                    Thread.sleep((long)clock);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (networkConnect) {
                    try {
                        boolean isSocketBreak=false;
                        if (clientSocket == null ) {
                            if(syncTime>1 && ((new Date().getTime() - preOffLine )/100 >= syncTime)) {
                                preOffLine += 60000;
                                isSocketBreak=true;
                            }
                            if(haveGcmMessage)
                                isSocketBreak=true;
                        }
                        if(!isTerminal && (clientSocket == null && reConnectCount >= Math.max(reConnectTime, syncTime) || isSocketBreak)){
                            reConnectCount = 0;
                          boolean f=activityCount>0|| loadFileQueue.size() > 0  || !havePlayService || ssid.equalsIgnoreCase("NKGWLAN") ||isSocketBreak;
                            if (f){
                                clientSocket = new Socket(ipAddr, ipPort);
                                clientSocket.setSoTimeout(10000);
                                inStream = clientSocket.getInputStream();
                                outStream = clientSocket.getOutputStream();
                                if (clientSocket == null) {
                                    Toast.makeText(SocketService.this, "ClientSocket connect false.", Toast.LENGTH_SHORT).show();
                                }

                            }
                                    if (clientSocket != null) {
                                        //使用keepalive可以自動保持連線
                                        clientSocket.setKeepAlive(true);
                                        if (loginId != null && loginId.length() > 0) {
                                            if (!loginSocketServer()) {
                                                myHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(SocketService.this, "Login失敗 !", Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                closeSocket();
                                            }else{
                                                syncTimeCount=(new Date

                                                        ()).getTime();
                                                try {
                                                    Thread.sleep(1000);  //先暫停1秒等資料送完
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                if (isConnect())
                                                    broadcastRefresh("NETWORK_ON");
                                                else {
                                                    broadcastRefresh("NETWORK_OFF");
                                                }
                                                broadcastRefresh("SOCKET_ON");
                                                PreferenceForLink.saveSocketOnline(SocketService.this, true);
                                                todoWhenOnline();
                                            }
                                        }
                                    }

                        }


                        if (clientSocket == null) {
                            reConnectCount += clock/100f;
                            gcmCount+=clock/100f;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeSocket();
                    }
                } else {
                    //沒有網路:關閉連線,稍後再檢查網路狀態
                    closeSocket();
                    clock = 200;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (activityCount > 0)
                        connectProcess();
                    reConnectCount = Math.max(reConnectTime, syncTime) - 10;
                    continue;
                }
                if (clientSocket != null) {
                    //開始接收訊息
                    String mode = (String) loadFileStatus.get("LOAD");
                    if (mode.equalsIgnoreCase("UPLOAD") || mode.equalsIgnoreCase("DOWNLOAD")) {
                        clock = 1;
                    } else {
                        clock = 200;
                        if(loadFileQueue.size()==0 &&(syncTime>1 || havePlayService && !ssid.equalsIgnoreCase("NKGWLAN")))  //沒有檔案要傳的情況,
                        if(activityCount<=0) {
                            if ((new Date().getTime() - syncTimeCount) / 100 >= 150) {
                                syncTimeCount = (new Date()).getTime();
                                closeSocket();
                            }
                        }else{
                            syncTimeCount=(new Date()).getTime();
                        }
                    }
                    if (!startGetData()) {
                        closeSocket();
                    }
                    //測試
                    testSendPacketCount += clock/100f;
                    if (testSendPacketCount >= 60 * 50) {
                        testSendPacketCount = 0;
                        loginSocketServer();
                        sendLeadingCodeZJ();
                    }
                    testReceiveCount += clock/100f;
                    if (testReceiveCount >= 20*10) {
                        testReceiveCount = 0;
                        closeSocket();
                        reConnectCount = Math.max(reConnectTime, syncTime) - 10;
                        Log.v("SocketService", "Time Out.");
                    }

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
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
                PreferenceForLink.saveOTG(SocketService.this, true);
            if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
                PreferenceForLink.saveOTG(SocketService.this, false);
        }
    };

    public class LocalBinder extends Binder {
        SocketService getService() {
            return SocketService.this;
        }
    }
}

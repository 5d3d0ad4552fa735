/*
 * Full-screen viewer that pages through the photos of one chat, taken from the local TALK table.
 * The ID and FILE_NAME extras pick the chat and the photo shown first, and each photo becomes a
 * string map in photoNameList. Buttons and fast horizontal swipes move nowIndex. Photos not yet on
 * disk are requested from the bound SocketService, which reports back through broadcasts that
 * drive the progress bar or the not-found message. Binding is asynchronous, so resume/pause
 * notices and a pending download are held until onServiceConnected replays them.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.data.NKGonLineDB;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/*

 開啟時傳入參數
 ID = link_id
 NAME = 頭像名稱，沒使用
 FILE_NAME = 開啟時顯示的照片

 接收廣播送出的參數
 TYPE = REFRESH_FILE_RECEIVE
 FILE_NAME = 已完成下載的檔名
 FILE_LENGTH = 檔案長度，若=0 表示檔案不存在
 BYTE_OFFSET = 實際完成長度
 ERROR = 存檔發生異常，0 = 成功
*/
public class ViewPhoto  extends Activity {

    /**
     * Non-null only between onServiceConnected and onStop or a disconnect; while null, calls are
     * queued in haveResume, havePause and haveDownload instead.
     */
    private SocketService myService = null;

    /**
     * Filled by Utl.getLinkFilePath; showPhoto takes the "IMAGE_SEND" folder for photos sent by
     * this user and "IMAGE" for received ones.
     */
    private HashMap<String, String> linkFilePath = null;

    private CustomImageView photo_iv = null;
    /**
     * Each map holds NAME, FILE_NAME, SEND and SELF from the database, plus REQUEST and
     * FILE_NOT_FOUND "Y"/"N" flags that start as "N" and are changed in place.
     */
    private ArrayList<HashMap<String, String>> photoNameList = null;//照片檔案名稱List
    /**
     * previosPhoto and nextPhoto keep it within 0..size-1 after initial has set it.
     */
    private int nowIndex;//目前瀏覽的照片index
    private TextView total_tv = null;

    private ImageButton previos_btn = null;
    private ImageButton next_btn = null;
    private LinearLayout progressBar_layout;
    private ProgressBar progressBar;
    private TextView percent_tv;
    private TextView message_tv;

    /**
     * Set in initial to the package name plus ".my_broadcast" and used as the receiver's only
     * filter action.
     */
    private String MY_BROADCAST;

    /**
     * Download asked for while the service was unbound; only the latest file name is kept, and
     * onServiceConnected sends it once.
     */
    private String downloadFileName;
    private boolean haveDownload;

    /**
     * 0 is normal browsing with the menu shown and swipe paging; 1 is the zoomed view with the
     * menu hidden, where one-finger touches go to photo_iv.
     */
    public int viewMode;
    /**
     * Time of the first tap of a possible double tap; 0 means no tap is pending.
     */
    private long dbClickTime;
    private float dbClickX;
    private float dbClickY;
    /**
     * Obtained on ACTION_DOWN and recycled on ACTION_UP in processTouch; null between gestures.
     */
    VelocityTracker tracker = null;
    private int moveDirect;//移動的方向, -1=沒移動, 1=上, 2=下, 3=左, 4=右
    /**
     * Pixels per millisecond, because computeCurrentVelocity is given 1; -1 until the gesture has
     * moved.
     */
    private float moveSpeed;//移動的速度

    private LinearLayout menu_layout = null;

    /**
     * Counts of onResume/onPause calls made while myService was null, replayed one by one in
     * onServiceConnected.
     */
    private int haveResume = 0;
    private int havePause = 0;

    /**
     * Stays null when the Play services check in initial fails, so the analytics calls in onStart
     * are skipped.
     */
    private Tracker mTracker = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_photo);

        initial();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //google 記錄事件
        if (mTracker != null) {
            mTracker.setScreenName("檢視照片");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        //註冊broadcast receiver
        Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST) );

        //bind到service
        myService = null;
        // The binding completes later in onServiceConnected; myService is cleared first so that
        // onResume, which runs next, queues its notice instead of calling the service.
        bindService(new Intent(this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        //移除broadcast receiver
        unregisterReceiver(myBroadcastReceiver);
        //unbind service
        unbindService(myServiceConnect);
        myService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Right after onStart the binding has normally not completed yet, so the resume is usually
        // counted rather than sent.
        if(myService != null)
        {
            myService.ActivityOnResume();
        }
        else
        {
            haveResume++;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(myService != null)
        {
            myService.ActivityOnPause();
        }
        else
        {
            havePause++;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        //方向改變時還原成一般瀏覽模式
        setViewMode(0);
    }

    private void initial()
    {
        //google 記錄事件
        if(Utl.checkPlayServices(this))
        {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }

        Bundle extras = getIntent().getExtras();

        String ID = extras.getString("ID");
        String NAME = extras.getString("NAME");
        String FILE_NAME = extras.getString("FILE_NAME");
        // If any of the three extras is missing, the activity closes before anything else is set
        // up.
        if(ID == null || FILE_NAME == null || NAME == null)
        {
            finish();
            return;
        }

        this.MY_BROADCAST = getPackageName() + ".my_broadcast";

        this.haveDownload = false;
        this.downloadFileName = "";

        this.viewMode = 0;
        this.dbClickTime = 0;
        this.dbClickX = -1;
        this.dbClickY = -1;

        this.linkFilePath = new HashMap<String, String>();
        Utl.getLinkFilePath(this, this.linkFilePath);

        //取得聊天室中所有照片名稱
        photoNameList = new ArrayList<HashMap<String, String>>();
        // Returns the list position of FILE_NAME, or -1 when it is not found or the first query
        // fails.
        nowIndex = QueryPhotoName(ID, FILE_NAME, photoNameList);

        // For example, with 5 photos and no match, nowIndex becomes 4.
        if(nowIndex < 0 && photoNameList.size() > 0)//找不到傳入檔名，以最後一張為準
            nowIndex = photoNameList.size() - 1;




        this.menu_layout = (LinearLayout) findViewById(R.id.activity_view_photo_menu_layout);

        this.previos_btn = (ImageButton) findViewById(R.id.activity_view_photo_previos_imageButton);
        this.next_btn = (ImageButton) findViewById(R.id.activity_view_photo_next_imageButton);

        this.photo_iv = (CustomImageView) findViewById(R.id.activity_view_photo_ImageView);

        this.total_tv = (TextView) findViewById(R.id.activity_view_photo_total_textView);

        this.progressBar_layout = (LinearLayout) findViewById(R.id.activity_view_photo_progressBar_layout);
        this.progressBar = (ProgressBar) findViewById(R.id.activity_view_photo_progressBar);
        this.percent_tv  = (TextView) findViewById(R.id.activity_view_photo_percent_textView);
        this.message_tv = (TextView) findViewById(R.id.activity_view_photo_message_textView);


        // If the chat has no photos, the activity closes without wiring up the buttons.
        if(photoNameList.size() > 0)
        {

            //顯示開啟的照片
            showPhoto(nowIndex);

            //更新頁碼
            updateTotalTag(nowIndex);

            //設置各項元件監聽功能
            setListeners();
        }
        else
        {
            //剛開進此頁面就沒有圖片
            finish();
        }
    }

    private void setListeners()
    {
        //上一張照片
        previos_btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previosPhoto();
            }
        });

        //下一張照片
        next_btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPhoto();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Double-tap detection: a second ACTION_DOWN within 500 ms and 80 px of the first toggles
        // zoom. For example, taps at 1000 ms and 1300 ms toggle. A second tap at 1550 ms clears
        // the pending tap without recording a new one, so the next tap starts over.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // A pending tap older than 600 ms is dropped, so this down counts as a new first tap.
            if(this.dbClickTime != 0 && Calendar.getInstance().getTimeInMillis() -  this.dbClickTime > 600)
            {//第一次點擊超過0.6秒，重設
                this.dbClickTime = 0;
            }

            if(this.dbClickTime == 0 )
            {//第一下點擊
                this.dbClickX = event.getX();
                this.dbClickY = event.getY();
                this.dbClickTime = Calendar.getInstance().getTimeInMillis();
            }
            else
            {//連續第二下點擊
                long differ = Calendar.getInstance().getTimeInMillis() - this.dbClickTime;
                if(differ < 500 && Utl.getDistance(this.dbClickX, this.dbClickY, event.getX(), event.getY()) < 80)
                {
                    if(this.viewMode == 0)
                    {//放大照片，以點擊位置為中心
                        photo_iv.showDoubleImage((int) event.getX(), (int) event.getY());
                        this.viewMode = 1;
                        this.menu_layout.setVisibility(View.GONE);
                    }
                    else if(this.viewMode == 1)
                    {//縮小照片，還原成原尺寸
                        photo_iv.showImageAtCenter();
                        this.menu_layout.setVisibility(View.VISIBLE);
                        this.viewMode = 0;
                    }
                    this.dbClickTime = 0;
                    // Returning here hides this ACTION_DOWN from processTouch, so no
                    // VelocityTracker is created and the following moves cannot page.
                    return true;
                }
                else
                {//間隔太久或位置相差太多，重新起算
                    this.dbClickTime = 0;
                }
            }
        }

        // Two-finger moves always go to the image view for pinch zoom, whatever viewMode is.
        if(event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2)
        {//兩根手指同時移動時進行縮放
            photo_iv.processTouch(event);
        }
        else
        {
            if(this.viewMode == 0)
            {//左右滑動功能要守 viewMode
                processTouch(event);
            }
            else if(this.viewMode == 1)
            {//畫面上下左右移動功能要守 viewMode
                photo_iv.processTouch(event);
            }
        }

        return true;
    }

    /**
     * Clears any pending first tap; processTouch calls it before a swipe changes the photo, so the
     * swipe is not half of a double tap.
     */
    public void reset()
    {
        this.dbClickTime = 0;
    }

    /**
     * Values other than 0 and 1 change nothing.
     */
    public void setViewMode(int mode)
    {
        if(mode == 0)
        {
            this.menu_layout.setVisibility(View.VISIBLE);
            this.viewMode = 0;
        }
        else if(mode == 1)
        {
            this.menu_layout.setVisibility(View.GONE);
            this.viewMode = 1;
        }
    }

    /**
     * Swipe paging for mode 0. Each move measures velocity on the stronger axis and records
     * direction and speed. On release, only a speed above 3.5 px/ms (3500 px/s) with direction 3
     * or 4 changes the photo. Vertical swipes are measured but ignored.
     */
    private void processTouch(MotionEvent event)
    {
        try
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    tracker = VelocityTracker.obtain();
                    moveDirect = -1;
                    moveSpeed = -1;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moves arriving without a preceding down, for example after a down consumed
                    // by the double-tap code, are ignored.
                    if(tracker == null) return;

                    tracker.addMovement(event);
                    tracker.computeCurrentVelocity(1);

                    // The axis with the larger absolute velocity decides the direction, so a
                    // diagonal swipe counts as whichever component is faster.
                    if(Math.abs(tracker.getXVelocity()) > Math.abs(tracker.getYVelocity()))
                    {//水平滑动
                        moveSpeed = Math.abs(tracker.getXVelocity());
                        if(tracker.getXVelocity() > 0)
                        {
                            moveDirect = 4;//向右滑動
                        }
                        else
                        {
                            moveDirect = 3;//向左滑动
                        }

                    }
                    else
                    {//垂直滑动
                        moveSpeed = Math.abs(tracker.getYVelocity());
                        if(tracker.getYVelocity() > 0)
                        {
                            moveDirect = 2;//向下滑動
                        }
                        else
                        {
                            moveDirect = 1;//向上滑動
                        }
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    if (tracker != null)
                    {
                        tracker.recycle();
                        tracker = null;
                    }

                    //移動速度大於設定值，進入左右移動功能
                    if(moveSpeed > 3.5f)
                    {
                        this.reset();

                        switch (moveDirect)
                        {
                            case 3://向左滑動
                                previosPhoto();
                                break;
                            case 4://向右滑动
                                nextPhoto();
                                break;
                        }
                    }

                    break;
            }

        }
        catch (Exception e)
        {
            // Errors are only logged, so a failed gesture leaves the current photo in place.
            e.printStackTrace();
            Log.v("ViewPhoto", "processTouch error=" + e.getMessage());
        }

    }

    private void previosPhoto()
    {
        // At the first photo this does nothing. Otherwise the progress and message views are
        // hidden because they describe the photo being left.
        if(nowIndex > 0)
        {
            progressBar_layout.setVisibility(View.GONE);
            message_tv.setVisibility(View.GONE);

            nowIndex = nowIndex - 1;
            showPhoto(nowIndex);
            updateTotalTag(nowIndex);
        }
    }
    private void nextPhoto()
    {
        // At the last photo this does nothing.
        if(nowIndex < photoNameList.size() -1)
        {
            progressBar_layout.setVisibility(View.GONE);
            message_tv.setVisibility(View.GONE);

            nowIndex = nowIndex + 1;
            showPhoto(nowIndex);
            updateTotalTag(nowIndex);
        }
    }
    /**
     * Loads the photo from disk when present. Otherwise it clears the image and picks one of three
     * cases: show not-found, wait for a request already sent, or send the first download request.
     * Indexes outside the list are ignored.
     */
    private void showPhoto(int index)
    {
        if(photoNameList == null) return;

        if(index >=0 && index < photoNameList.size())
        {
            HashMap<String, String> itemData = photoNameList.get(index);

            String file_name = itemData.get("FILE_NAME");
            String name = itemData.get("NAME");
            String request = itemData.get("REQUEST");
            String file_not_found = itemData.get("FILE_NOT_FOUND");
            String self = itemData.get("SELF");

            String filePathName = "";
            if(self.equalsIgnoreCase("Y"))
            {
                filePathName = this.linkFilePath.get("IMAGE_SEND") + "/" + file_name;
            }
            else
            {
                filePathName = this.linkFilePath.get("IMAGE") + "/" + file_name;
            }

            File file = new File(filePathName);
            if(file.exists())
            {//檔案已下載，直接顯示
                Utl.loadBitmap(filePathName, photo_iv);
            }
            else
            {
                photo_iv.setImageDrawable(null);

                // Photos sent by this user are never downloaded; if their local file is gone, only
                // the message is shown.
                if(self.equalsIgnoreCase("Y") || file_not_found.equalsIgnoreCase("Y"))
                {//自己送出的照片或已確認檔案不存在
                    message_tv.setText(getResources().getString(R.string.file_not_found));
                    message_tv.setVisibility(View.VISIBLE);
                }
                else if(request.equalsIgnoreCase("Y"))
                {//已經要求過下載
                    // A download is already under way; its progress arrives through
                    // myBroadcastReceiver.
                    return;
                }
                else
                {//將要求過下載的旗標打開，第一次要求下載檔案
                    // The flag is set before the request, so paging away and back does not ask for
                    // the same file again.
                    itemData.put("REQUEST", "Y");
                    photoNameList.set(index, itemData);

                    //開始下載照片
                    if(myService != null)
                        myService.downloadPhoto(file_name);
                    else
                    {
                        downloadFileName =file_name;
                        haveDownload = true;
                    }
                }
            }
        }
    }

    private void updateTotalTag(int index)
    {
        // Shows a 1-based position; for example, index 2 of 7 photos gives "3／7".
        total_tv.setText(Integer.toString(index + 1) + "／" + Integer.toString(photoNameList.size()));
    }

    /**
     * Called when the service reports a zero-length file. It flags the first entry whose name
     * matches, ignoring case, so showPhoto later shows not-found without asking again. If that
     * photo is on screen now, the 7-day message appears at once.
     */
    private void updateFileNotFound(String FILE_NAME)
    {
        if(photoNameList == null) return;

        //更新檔案是否不存在
        for(int i = 0; i < photoNameList.size(); i++)
        {
            HashMap<String, String> itemData = photoNameList.get(i);

            String file_name = itemData.get("FILE_NAME");
            if(file_name.equalsIgnoreCase(FILE_NAME))
            {
                itemData.put("FILE_NOT_FOUND", "Y");
                photoNameList.set(i, itemData);
                break;
            }
        }

        //判斷是不是正在顯示這個照片, 是則顯示找不到照片
        HashMap<String, String> itemData = photoNameList.get(nowIndex);
        String file_name = itemData.get("FILE_NAME");
        if(file_name.equalsIgnoreCase(FILE_NAME))
        {
            message_tv.setText(R.string.file_not_found_7days);
            message_tv.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the list in two passes. The first pass takes rows that have a server time, ordered by
     * that time and then by descending _ID. The second appends rows without a server time in _ID
     * order, but only when dbExistImage returns true for them. The returned index is that of the
     * last row matching FILE_NAME.
     */
    private int QueryPhotoName(String ID, String FILE_NAME, ArrayList<HashMap<String, String>> fileNameList)
    {
        fileNameList.clear();
        HashMap<String, String> itemData;

        Cursor cursor;
        NKGonLineDB dbHelper = NKGonLineDB.getInstance(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // ID is upper-cased and compared with UPPER(ID), so the chat ID matches regardless of
        // case.
        cursor = db.query("TALK", new String[]{"NAME", "TALK", "SEND", "SELF"}, "UPPER(ID)=? AND UPPER(TYPE)='PHOTO' AND SERVER_DATE_TIME IS NOT NULL",
                new String[]{ ID.toUpperCase() }, null, null, "SERVER_DATE_TIME,-_ID ASC");

        if(cursor == null)
            return -1;

        int pos = -1;
        try
        {
            while (cursor.moveToNext())
            {
                if (FILE_NAME.equalsIgnoreCase(cursor.getString(1)))
                    pos = fileNameList.size();

                itemData = new HashMap<String, String>();
                itemData.put("NAME", cursor.getString(0));
                itemData.put("FILE_NAME", cursor.getString(1));
                itemData.put("SEND", cursor.getString(2));
                itemData.put("SELF", cursor.getString(3));
                itemData.put("REQUEST", "N");
                itemData.put("FILE_NOT_FOUND", "N");

                fileNameList.add(itemData);
            }
            cursor.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (cursor != null)
                cursor.close();
            // Entries added before the failure stay in fileNameList, so initial falls back to the
            // last of them.
            return -1;
        }

        //尚未取得伺服器時間的照片，只加入本機已存在的
        cursor = db.query("TALK", new String[]{"NAME", "TALK", "SEND", "SELF"}, "UPPER(ID)=? AND UPPER(TYPE)='PHOTO' AND SERVER_DATE_TIME IS NULL",
                new String[]{ ID.toUpperCase() }, null, null, "_ID ASC");

        // If the second query returns no cursor, the list from the first pass is used as is.
        if(cursor == null)
            return pos;

        try
        {
            while (cursor.moveToNext())
            {
                if(NKGonLineDBUtl.dbExistImage(this, cursor.getString(1)))
                {
                    if (FILE_NAME.equalsIgnoreCase(cursor.getString(1)))
                        pos = fileNameList.size();

                    itemData = new HashMap<String, String>();
                    itemData.put("NAME", cursor.getString(0));
                    itemData.put("FILE_NAME", cursor.getString(1));
                    itemData.put("SEND", cursor.getString(2));
                    itemData.put("SELF", cursor.getString(3));
                    itemData.put("REQUEST", "N");
                    itemData.put("FILE_NOT_FOUND", "N");

                    fileNameList.add(itemData);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        cursor.close();

        return pos;
    }


    /**
     * On connection, the deferred work runs in a fixed order: all counted resumes, then all
     * counted pauses, then the one pending download. It does not follow the order in which they
     * actually happened.
     */
    private ServiceConnection myServiceConnect = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            // Called when the connection is made.
            myService = ((SocketService.LocalBinder)service).getService();

            if(myService != null)
            {
                while(haveResume > 0)
                {
                    haveResume--;
                    myService.ActivityOnResume();
                }
                while(havePause > 0)
                {
                    havePause--;
                    myService.ActivityOnPause();
                }
                if(haveDownload)
                {
                    myService.downloadPhoto(downloadFileName);
                    haveDownload = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(
                ComponentName className) {
            // Received when the service unexpectedly disconnects.
            myService = null;
        }
    };

    /**********************************************************************************
     myBroadcastReceiver : 廣播接收程式
     **********************************************************************************/
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver()
    {
        // Handles only REFRESH_FILE_RECEIVE. A zero length marks the file as missing. Progress for
        // the photo on screen updates the bar, and completion reloads the photo from disk.
        // Progress for other files is dropped, but showPhoto finds those files on disk once the
        // user pages to them.
        @Override
        public void onReceive(Context c, Intent i)
        {
            //收到「刷新檔案下載成功接收」事件
            String type = i.getStringExtra("TYPE");
            if(type.equalsIgnoreCase("REFRESH_FILE_RECEIVE"))
            {
                String file_name = i.getStringExtra("FILE_NAME");
                long file_length = i.getLongExtra("FILE_LENGTH", 0);
                long byte_offset = i.getLongExtra("BYTE_OFFSET", 0);
                int error = i.getIntExtra("ERROR", 0);

                if(file_length == 0)
                {
                    updateFileNotFound(file_name);
                    return;
                }

                //目前照片下載進度
                HashMap<String, String> itemData = photoNameList.get(nowIndex);
                String nowPhotoFileName = itemData.get("FILE_NAME");
                if (nowPhotoFileName.equalsIgnoreCase(file_name))
                {//目前正在顯示的照片在傳回此下載進度
                    if(byte_offset < file_length)
                    {
                        // The float cast avoids integer division; for example, 30000 of 120000
                        // bytes gives 25%.
                        int percent = (int) (((float)byte_offset / file_length) * 100);
                        progressBar.setProgress(percent);
                        percent_tv.setText(Integer.toString(percent) + "%");
                        progressBar_layout.setVisibility(View.VISIBLE);
                    }
                    else
                    {//下載完成，故除進度畫面
                        // An offset equal to or past the length counts as complete, and showPhoto
                        // now finds the file and loads it.
                        progressBar_layout.setVisibility(View.GONE);
                        showPhoto(nowIndex);//重新顯示照片
                    }

                    // Checked apart from progress, so a save error is reported whether the
                    // transfer ended or not.
                    if(error != 0)
                    {
                        message_tv.setText(R.string.save_file_error);
                        message_tv.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

}

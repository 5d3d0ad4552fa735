/*
 * Shows one conversation as a scrolling list and sends text, stickers, photos, voice clips and
 * files through the bound SocketService. It rebuilds the list from the local TALK table, then
 * updates single rows as broadcasts report delivery counts, read counts and transfer progress.
 * onStart registers the receiver and starts binding, and onStop undoes both. onServiceConnected
 * replays a resume that arrived before binding, starts the photo worker and sends any file picked
 * while unbound. messageList is the one list of row maps that TalkContentAdapter draws; rows are
 * found again by CONTENT_STRING and DATE_TIME, so send times need whole-second spacing.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.EmoticonsAdapter;
import com.alrira.nkglink.adapter.TalkContentAdapter;
import com.alrira.nkglink.adapter.TalkMenuAdapter;
import com.alrira.nkglink.adapter.TalkToolAdapter;
import com.alrira.nkglink.data.NKGonLineDB;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Implements MediaPlayer.OnCompletionListener so that a clip playing to its end goes through the
 * same stopPlayer path as a manual stop, which resets the row's play state.
 */
public class TalkGroup extends Activity implements MediaPlayer.OnCompletionListener{

    /**
     * Notification id cancelled whenever this screen starts, and on resume unless a message for
     * another conversation arrived while it was open.
     */
    private static final int NOTIFY_ID = 1;

    /**
     * Used for the TIME of rows with an empty sender name; the "a" in the pattern adds the AM/PM
     * marker before the hour.
     */
    private SimpleDateFormat shortTimeFormatter = null;

    /**
     * Used for the TIME of rows with a sender name; the pattern has a line break, so the date and
     * the time show on two lines.
     */
    private SimpleDateFormat monthDayTimeFormatter = null;

    /**
     * Gives the day key of each row; a change in this string between rows adds a date separator
     * row.
     */
    private SimpleDateFormat dateFormatter = null;

    /**
     * Parses the 14-digit server timestamps (year to second, no separators) after they are shifted
     * to the local offset.
     */
    private SimpleDateFormat dateTimeFormatter = null;

    private ImageButton add_btn = null;

    private ImageButton face_btn = null;

    private ImageButton send_btn = null;

    private EditText keyin_edit = null;

    private GridView tool_gv = null;

    private GridView menu_gv = null;

    /**
     * Icons for the attachment grid; the click handler maps position 0 to the album picker, 1 to
     * the camera, 2 to the voice recorder and 3 to the file browser.
     */
    private Integer[] toolImageID = {
            R.drawable.ic_insert_photo_black_24dp,
            R.drawable.ic_photo_camera_black_24dp,
            R.drawable.ic_mic_black_24dp,
            R.drawable.ic_file_upload_black_24dp,
            R.drawable.ic_call_black_24dp,
    };

    /**
     * Full path of the clip being recorded, set on mic press; askSendSoundFile later either
     * deletes this file or sends it.
     */
    private String recordName = null;

    /**
     * Non-null only between a mic press and its release or onDestroy; every stop is wrapped in
     * try/catch because stop can throw if recording never really began.
     */
    private MediaRecorder recorder = null;

    private LinearLayout mic_layout = null;

    private ImageView mic_record_iv = null;

    private TextView mic_record_time_tv = null;

    /**
     * True while the mic icon is held and recording runs; the ticker thread loops on it and
     * processMicActionUp ignores a release when it is false.
     */
    private boolean pressMic = false;

    /**
     * Whole seconds counted by the recording ticker; a value below 1 on release rejects the clip
     * as too short.
     */
    private int recordCount = 0;

    private ImageButton menu_btn = null;

    /**
     * Instance copy of the menu icons; index 1 is rewritten to show the current notification
     * state, and the menu click handler reads that same slot to decide which way to toggle.
     */
    private Integer[] menuImageID = {
            R.drawable.ic_person_add_black_24dp,
            R.drawable.ic_notifications_off_black_24dp,
            R.drawable.ic_music_note_black_24dp,
            R.drawable.ic_exit_to_app_black_24dp,
    };

    /**
     * Labels for the menu grid; index 1 is overwritten together with menuImageID[1] so the text
     * matches the icon.
     */
    private String[] menuText = null;

    private TalkMenuAdapter talkMenuAdapter = null;

    /**
     * Set when an incoming message broadcast names a conversation other than this one; onResume
     * then leaves the notification in place and clears the flag.
     */
    boolean refreshId = false;

    /**
     * Request codes told apart in onActivityResult; each must stay distinct from the other two.
     */
    private static final int selectAlbumRequestCode = 1;
    private static final int startCameraRequestCode = 2;
    private static final int fileExplorerRequestCode = 3;

    /**
     * Null until onServiceConnected and again after disconnect or onStop; every send path checks
     * it, and a failed check simply skips the send.
     */
    private SocketService myService = null;

    /**
     * Own id, reloaded from preferences on create, resume and friend refresh; rows whose sender id
     * equals it store an empty NAME.
     */
    private String myId = null;

    private String myName = null;

    private String myMobile = null;

    /**
     * Country code and mobile number are joined into fileDownloadId when a mobile number is
     * stored.
     */
    private String myCountryCode = null;

    /**
     * Passed to Utl.getLinkFileName to build names of outgoing files; it is country code plus
     * mobile when the mobile is non-empty, otherwise myId.
     */
    private String fileDownloadId = null;

    /**
     * Conversation id from the launching intent; all DB queries, sends and broadcasts are matched
     * against it.
     */
    private String groupId = null;

    private String groupName = null;

    /**
     * First part of the friend row's OTHER value when splitting on "@" gives exactly two parts, so
     * "abc@xyz" yields "abc"; it stays null otherwise.
     */
    private String publicName = null;

    /**
     * Flag string taken from the intent and then from the DB row; it is passed unchanged to the
     * adapter, the member list and every group send.
     */
    private String isGroup = null;

    /**
     * Records that onResume ran while unbound, so onServiceConnected can make the deferred resume
     * call and read report.
     */
    private boolean haveResume = false;

    /**
     * Broadcast action built from the package name plus ".my_broadcast"; the receiver registered
     * in onStart listens only for it.
     */
    private String MY_BROADCAST = null;

    private TalkContentAdapter talkContentAdapter = null;

    /**
     * Rows drawn by TalkContentAdapter, oldest first; date separators have TYPE "DATE" and no ID,
     * message rows carry TYPE, ID, DATE_TIME, CONTENT_STRING, counts and media state, all as
     * strings.
     */
    private ArrayList<HashMap<String,String>> messageList = null;

    /**
     * Directory map filled by Utl.getLinkFilePath; the keys read here are SOUND, SOUND_SEND, IMAGE
     * and IMAGE_SEND, and paths are built as directory + "/" + name.
     */
    private HashMap<String,String> linkFilePath = null;

    private TextView friendName_tv = null;

    /**
     * Shows the DATE of the first visible row while the list scrolls and is hidden once scrolling
     * stops.
     */
    private TextView topDate = null;

    private ListView talk_lv = null;

    /**
     * Photo jobs added on the UI thread in onActivityResult and polled by the worker in
     * processPhotoQueue; both sides lock on the queue itself.
     */
    private LinkedList<HashMap<String, Object>> photoQueue = null;

    /**
     * Texts typed while photos are being sent; its monitor also guards photoQueueBusy, so queueing
     * a text and ending the busy phase cannot interleave.
     */
    private LinkedList<HashMap<String, String>> talkQueue = null;

    /**
     * True while processPhotoQueue runs; the send button then queues text instead of sending it
     * directly.
     */
    private boolean photoQueueBusy = false;

    /**
     * Created with the activity on the UI thread, so worker threads post row additions, toasts and
     * ticks through it to run on that thread.
     */
    private Handler myHandler = new Handler();

    /**
     * Output URI returned by Utl.startCamera; the camera result either queues the photo it points
     * to or deletes it.
     */
    private Uri photoUri = null;

    private PopupWindow faceWindow = null;

    /**
     * Set after the add tile opens the sticker shop, so the next face button press rebuilds the
     * popup with any newly added sets.
     */
    private boolean reCreateFaceWindow = false;

    /**
     * Set tile currently highlighted in the popup strip; switching sets moves the highlight from
     * it to the tapped tile.
     */
    private View nowEmoticonsKindView = null;

    /**
     * Shared with the sticker grid adapter; it first holds one entry per set to build the tab
     * strip, then is refilled in place with the images of the selected set.
     */
    private ArrayList<HashMap<String,Object>> emoticonsDataList = null;

    private EmoticonsAdapter emoticonsAdapter = null;

    /**
     * Server time offset read from preferences on every resume, before the list is rebuilt,
     * because addTalkItem converts each server timestamp with it.
     */
    private String serverGMT = null;

    /**
     * Timestamp of the last text sent; the send button waits a second when the clock still shows
     * this value, so two texts never share a DATE_TIME.
     */
    private String lastTalkTime = null;

    /**
     * Day string of the last date separator added; DBToTalk seeds it with today's date plus "1",
     * an 11-character value no 10-character formatted date can equal, so the first timed row
     * always gets a separator.
     */
    private String preDateString = null;

    /**
     * Ticker thread of the current playback; stopPlayer interrupts it and clears the field, and
     * ticks already posted compare their thread against it to drop themselves.
     */
    private Thread showDurationThread = null;

    /**
     * DATE_TIME of the newest row when the list last jumped; DBToTalk repositions only when the
     * newest row changes, so reloads caused by count updates keep the scroll position.
     */
    private String lastRecordDateTime = null;

    /**
     * Non-null only while a clip is loaded; stopPlayer releases it and onCompletion calls
     * stopPlayer.
     */
    private MediaPlayer player = null;

    /**
     * FILE_NAME, DATE_TIME and DURATION of the clip playing or awaited from download; the ticker,
     * stopPlayer and the download-complete path all find the row through it.
     */
    private HashMap<String,String> playInfo = new HashMap<String,String>();

    /**
     * File path picked in the file browser, kept until onServiceConnected sends it and clears it.
     */
    private String uploadFileName = null;

    private ImageView friendPhoto_iv = null;

    /**
     * Set on every scroll callback when the last item is visible, e.g. first 40 + visible 10 =
     * total 50.
     */
    private boolean listViewIsScrollBottom = false;

    /**
     * True when scrolling stopped with the last item visible or after a jump to the end; tapping
     * or focusing the input then turns on always-scroll so the keyboard does not hide the newest
     * row.
     */
    private boolean listViewIsBottom = false;

    /**
     * Stays null when the Play Services check fails, and onResume then skips the screen view hit.
     */
    private Tracker mTracker = null;

    /**
     * Binding callbacks; every action that needs the service while the activity starts is deferred
     * to onServiceConnected.
     */
    private ServiceConnection myServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to SocketService.LocalBinder, which works only when the service
            // runs in this process.
            myService = ((SocketService.LocalBinder)service).getService();
            if (myService != null) {
                // A resume that happened before binding finished is replayed here: the service
                // learns which conversation is open and the read report is sent.
                if (haveResume) {
                    haveResume = false;
                    myService.ActivityLoginServiceResume(groupId,true);
                    Utl.sendAlreadyRead(TalkGroup.this,groupId,myService,1);
                }
                // Starts a worker on every connection; processPhotoQueue is synchronized, so a
                // second worker waits for the first and finds whatever is left in the queue.
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        processPhotoQueue();
                    }
                }).start();
                // A file picked while unbound is sent now and cleared, so a later reconnection
                // does not send it twice.
                if (uploadFileName != null) {
                    sendAnyFile(uploadFileName);
                    uploadFileName = null;
                }
                // Called with the conversation id on every connection, after the deferred steps.
                myService.sendLeadingCodeZZ8(groupId);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes later sends skip, and clearing haveResume stops a stale
            // deferred resume from firing.
            myService = null;
            haveResume = false;
        }
    };

    /**
     * One shared instance runs on each playback thread; its counter carries across plays and
     * returns to 0 only when a thread is interrupted.
     */
    private Runnable updatePlayStatusRunnable = new Runnable() {

        private int count = 0;

        @Override
        public void run() {
            // The thread identity is captured so each posted tick can check it is still the active
            // ticker.
            final Thread ticker = Thread.currentThread();
            try {
                while (true) {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A tick posted just before stopPlayer must not mark the row again.
                            if (ticker != showDurationThread) return;
                            // Runs on the UI thread and marks the row as playing ("Y") with the
                            // elapsed seconds as DURATION, giving 0, 1, 2 and so on one second
                            // apart.
                            updateAdapterDuration(playInfo.get("FILE_NAME"),playInfo.get("DATE_TIME"),"Y",Integer.toString(count++));
                        }
                    });
                    // The sleep is where stopPlayer's interrupt lands, ending the loop through the
                    // catch below.
                    Thread.sleep(1000);
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                // Resets the counter so the next clip starts again from 0.
                count = 0;
            }
        }
    };

    /**
     * Handles every broadcast sent under MY_BROADCAST; each TYPE updates rows in place or rebuilds
     * the list.
     */
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // TYPE is expected on every broadcast; it is compared without regard to case.
            String type = intent.getStringExtra("TYPE");

            // A new message of any content type rebuilds the list from the DB rather than
            // appending one row.
            if (type.equalsIgnoreCase("TEXT") || type.equalsIgnoreCase("PHOTO") || type.equalsIgnoreCase("ILL") ||
                    type.equalsIgnoreCase("SOUND") || type.equalsIgnoreCase("FILE")) {
                String you_id = intent.getStringExtra("ID");
                // A message for another conversation is only remembered; the list reloaded below
                // is still this conversation's.
                if (!groupId.equalsIgnoreCase(you_id)) {
                    refreshId = true;
                }
                DBToTalk(groupId,0);
            }
            else if (type.compareToIgnoreCase("REFRESH_RECEIVE_COUNT") == 0) {
                String receive_date = intent.getStringExtra("DATE");
                String receive_time = intent.getStringExtra("TIME");
                int receive_count = intent.getIntExtra("COUNT",0);
                updateAdapterReceiveCount(receive_date,receive_time,receive_count);
            }
            else if (type.compareToIgnoreCase("REFRESH_READ_COUNT") == 0) {
                String receive_date = intent.getStringExtra("DATE");
                String receive_time = intent.getStringExtra("TIME");
                int receive_count = intent.getIntExtra("COUNT",0);
                updateAdapterReadCount(receive_date,receive_time,receive_count);
            }
            else if (type.equalsIgnoreCase("REFRESH_SEND")) {
                String file_name = intent.getStringExtra("FILE_NAME");
                String date = intent.getStringExtra("DATE");
                String time = intent.getStringExtra("TIME");
                int percent = intent.getIntExtra("PERCENT",0);
                updateAdapterSend(file_name,date,time,percent);
            }
            else if (type.compareToIgnoreCase("REFRESH_FRIEND") == 0) {
                getSelfIdName();
                HashMap<String,String> friendData = new HashMap<String,String>();
                if (NKGonLineDBUtl.dbQueryFriend(TalkGroup.this,groupId,friendData)) {
                    groupName = friendData.get("NAME");
                    friendName_tv.setText(groupName);
                    Bitmap b = NKGonLineDBUtl.dbQueryFriendPhoto(TalkGroup.this,groupId);
                    if (b != null)
                        friendPhoto_iv.setImageBitmap(Utl.getCircleBitmap(b));
                }
                else
                    finish();
            }
            else if (type.equalsIgnoreCase("REFRESH_FILE_RECEIVE")) {
                String file_name = intent.getStringExtra("FILE_NAME");
                long file_length = intent.getLongExtra("FILE_LENGTH",0);
                long byte_offset = intent.getLongExtra("BYTE_OFFSET",0);
                int error_code = intent.getIntExtra("ERROR",0);
                String file_type = intent.getStringExtra("FILE_TYPE");
                updateAdapterReceive(file_name,file_length,byte_offset,error_code,file_type);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_talk_group);

        // All views, state and listeners are prepared here, before onStart binds the service.
        initial();
    }

    /**
     * Stops playback and any recording, then saves the trimmed draft text to the DB; initial
     * restores it from LAST_KEYIN next time.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayer();
        // Clearing the flag ends the recording ticker loop after its current sleep.
        pressMic = false;
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            recorder = null;
        }
        String keyin = keyin_edit.getText().toString().trim();
        NKGonLineDBUtl.dbUpdateFriendLastKeyin(TalkGroup.this,groupId,keyin);
    }

    /**
     * Runs after onStart, so the service may or may not be bound yet; the read report is then
     * either sent now or deferred through haveResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mTracker != null) {
            // Screen name sent with the screen view hit, as written in the source.
            mTracker.setScreenName("群組對話");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        getSelfIdName();
        // Must be read before DBToTalk, since addTalkItem shifts each server timestamp by this
        // offset.
        serverGMT = PreferenceForLink.getServerGMT(TalkGroup.this);
        DBToTalk(groupId,0);
        if (myService != null) {
            myService.ActivityLoginServiceResume(groupId,true);
            Utl.sendAlreadyRead(TalkGroup.this,groupId,myService,1);
        }
        else
            haveResume = true;
        // The notification stays when a message for another conversation arrived while this screen
        // was open.
        if (!refreshId) {
            NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifyMgr.cancel(NOTIFY_ID);
        }
        refreshId = false;
        HashMap<String,String> data = new HashMap<String,String>();
        if (NKGonLineDBUtl.dbQueryFriend(TalkGroup.this,groupId,data)) {
            groupName = data.get("NAME");
        }
        // The DB name, if present, wins over the name from the intent.
        friendName_tv.setText(groupName);
    }

    /**
     * Paired with onStop: the receiver is registered and binding starts on every return to the
     * foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(NOTIFY_ID);
        Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));
        // Cleared before binding so nothing uses a reference from an earlier binding until
        // onServiceConnected supplies the new one.
        myService = null;
        bindService(new Intent(TalkGroup.this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE);
    }

    /**
     * Tells the service the conversation is no longer in front; onResume or onServiceConnected
     * reverse this.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (myService != null) {
            myService.ActivityLoginServicePause();
        }
    }

    /**
     * Undoes onStart's registration and binding, then sets the update-chat and update-friend flags
     * in preferences.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(myBroadcastReceiver);
        unbindService(myServiceConnect);
        myService = null;
        PreferenceForLink.saveUpdateChat(TalkGroup.this,true);
        PreferenceForLink.saveUpdateFriend(TalkGroup.this,true);
    }

    /**
     * Closes the open panel first, checking mic panel, attachment grid and menu in that order, and
     * leaves the screen only when none is open.
     */
    @Override
    public void onBackPressed () {
        talk_lv.setAlpha(1.0f);
        if (mic_layout.getVisibility() == View.VISIBLE) {
            mic_layout.setVisibility(View.GONE);
        }
        else if (tool_gv.getVisibility() == View.VISIBLE) {
            tool_gv.setVisibility(View.GONE);
        }
        else if (menu_gv.getVisibility() == View.VISIBLE) {
            menu_gv.setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * The order matters: intent extras come first and the DB row then overrides name and group
     * flag, the adapter needs isGroup, and listeners are attached last because they reference the
     * views found here.
     */
    private void initial() {

        if (Utl.checkPlayServices(TalkGroup.this)) {
            mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        }

        // Must match the action used by the senders of these broadcasts, or the receiver sees
        // nothing.
        MY_BROADCAST = getPackageName() + ".my_broadcast";

        String[] toolText = getResources().getStringArray(R.array.talk_tool_text_array);

        menuText = getResources().getStringArray(R.array.talkGroup_menu_text_array);

        shortTimeFormatter = new SimpleDateFormat("a hh:mm");

        monthDayTimeFormatter = new SimpleDateFormat("MM/dd\na hh:mm");

        dateFormatter = new SimpleDateFormat("yyyy/MM/dd");

        dateTimeFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getString("ID");
            groupName = extras.getString("NAME");
            isGroup = extras.getString("IS_GROUP");
        }

        // Empty admin by default, so the adapter still gets a value when the conversation row is
        // missing.
        String group_admin = "";
        String is_notify = null;
        HashMap<String,String> data = new HashMap<String,String>();
        // When the conversation row exists its values replace those from the intent.
        if (NKGonLineDBUtl.dbQueryFriend(TalkGroup.this,groupId,data)) {
            groupName = data.get("NAME");
            group_admin = data.get("GROUP_ADMIN");
            isGroup = data.get("IS_GROUP");
            is_notify = data.get("IS_NOTIFY");
            String other = data.get("OTHER");
            if (other != null) {
                // Only a value with exactly one "@" sets publicName.
                String[] otherAry = other.split("@");
                if (otherAry != null && otherAry.length == 2) {
                    publicName = otherAry[0];
                }
            }
        }

        friendName_tv = (TextView) findViewById(R.id.talkGroup_friend_name_textView);
        friendName_tv.setText(groupName);

        topDate = (TextView) findViewById(R.id.talkGroup_date_textView);

        talk_lv = (ListView) findViewById(R.id.talkGroup_listView);

        messageList = new ArrayList<HashMap<String,String>>();

        // The adapter keeps a reference to messageList, so each change to the list is followed by
        // notifyDataSetChanged.
        talkContentAdapter = new TalkContentAdapter(this,messageList,isGroup,talk_lv);
        talkContentAdapter.setGroupAdmin(group_admin);
        talkContentAdapter.setPublicName(publicName);
        talk_lv.setAdapter(talkContentAdapter);

        // The header photo comes from the bytes in the intent, or from the DB when the intent
        // carries none; both are cut to a circle.
        if (extras != null) {
            byte[] friendPhoto = extras.getByteArray("Photo");
            friendPhoto_iv = (ImageView) findViewById(R.id.talkGroup_friend_imageview);
            if (friendPhoto != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(friendPhoto,0,friendPhoto.length);
                friendPhoto_iv.setImageBitmap(Utl.getCircleBitmap(bm));
            }
            else {
                Bitmap b = NKGonLineDBUtl.dbQueryFriendPhoto(TalkGroup.this,groupId);
                if (b != null)
                    friendPhoto_iv.setImageBitmap(Utl.getCircleBitmap(b));
            }
        }

        add_btn = (ImageButton) findViewById(R.id.talkGroup_add_imageButton);
        face_btn = (ImageButton) findViewById(R.id.talkGroup_face_imageButton);
        send_btn = (ImageButton) findViewById(R.id.talkGroup_send_imageButton);

        keyin_edit = (EditText) findViewById(R.id.talkGroup_edit);

        tool_gv = (GridView) findViewById(R.id.talkGroup_tool_gridview);
        TalkToolAdapter toolAdapter = new TalkToolAdapter(this,toolImageID,toolText,0);
        tool_gv.setAdapter(toolAdapter);

        mic_layout = (LinearLayout) findViewById(R.id.talkGroup_mic_layout);
        mic_record_iv = (ImageView) findViewById(R.id.talkGroup_mic_imageView);
        mic_record_time_tv = (TextView) findViewById(R.id.talkGroup_mic_time_textView);
        // Recording state starts cleared so a release without a successful press is ignored.
        pressMic = false;
        recordCount = 0;

        menu_btn = (ImageButton) findViewById(R.id.talkGroup_menu_imageButton);
        menu_gv = (GridView) findViewById(R.id.talkGroup_menu_gridview);
        talkMenuAdapter = new TalkMenuAdapter(this,menuImageID,menuText);
        menu_gv.setAdapter(talkMenuAdapter);

        refreshId = false;
        lastRecordDateTime = "";
        haveResume = false;
        reCreateFaceWindow = false;
        photoQueueBusy = false;

        listViewIsScrollBottom = false;
        listViewIsBottom = false;

        // Seeded with the current time, so a text sent within the first second waits one second.
        lastTalkTime = Utl.getDateTimeString();

        getSelfIdName();

        // Directories must be known before any recording, playback or photo job builds a path.
        linkFilePath = new HashMap<String,String>();
        Utl.getLinkFilePath(TalkGroup.this,linkFilePath);

        photoQueue = new LinkedList<HashMap<String,Object>>();
        talkQueue = new LinkedList<HashMap<String,String>>();

        // Built once up front; it is null when no sticker sets are stored or building fails, and
        // the face button then shows a toast.
        faceWindow = createEmoticonsPopupWindow();

        HashMap<String,String> notifySetup = new HashMap<String,String>();
        PreferenceForLink.getNotifySetup(TalkGroup.this,notifySetup);
        // A missing setting parses as false. The per-conversation IS_NOTIFY wins over the global
        // group setting; e.g. IS_NOTIFY "Y" shows the off icon and the notify_off text, offering
        // to turn it off.
        boolean group_notify = Boolean.parseBoolean(notifySetup.get("MESSAGE_GROUP_NOTIFY"));
        if (is_notify != null) {
            if (is_notify.equals("Y")) {
                menuImageID[1] = R.drawable.ic_notifications_off_black_24dp;
                menuText[1] = getResources().getString(R.string.notify_off);
            }
            else {
                menuImageID[1] = R.drawable.ic_notifications_black_24dp;
                menuText[1] = getResources().getString(R.string.notify_on);
            }
        }
        else {
            if (group_notify) {
                menuImageID[1] = R.drawable.ic_notifications_off_black_24dp;
                menuText[1] = getResources().getString(R.string.notify_off);
            }
            else {
                menuImageID[1] = R.drawable.ic_notifications_black_24dp;
                menuText[1] = getResources().getString(R.string.notify_on);
            }
        }

        // With no DB row the map is empty, so the draft is left unset.
        if (data.get("LAST_KEYIN") != null) {
            keyin_edit.setText(data.get("LAST_KEYIN"));
        }

        setListeners();
    }

    private void setListeners() {

        friendName_tv.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TalkGroup.this, ViewGroupMember.class);
                        intent.putExtra("GROUP_ID", groupId);
                        intent.putExtra("IS_GROUP", isGroup);
                        startActivity(intent);
                    }
                }
        );

        // The attachment grid and the menu never show together; while the mic panel is open the
        // button only closes that panel.
        add_btn.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mic_layout.getVisibility() == View.VISIBLE) {
                            mic_layout.setVisibility(View.GONE);
                            talk_lv.setAlpha(1.0f);
                        } else {
                            menu_gv.setVisibility(View.GONE);
                            if (tool_gv.getVisibility() == View.GONE) {
                                tool_gv.setVisibility(View.VISIBLE);
                                talk_lv.setAlpha(0.5f);
                            } else {
                                tool_gv.setVisibility(View.GONE);
                                talk_lv.setAlpha(1.0f);
                            }
                        }
                    }
                }
        );

        // Hides both grids, rebuilds the popup if a set was added, then shows it over the list
        // with the list dimmed.
        face_btn.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        menu_gv.setVisibility(View.GONE);
                        tool_gv.setVisibility(View.GONE);
                        // The old popup is dismissed before being replaced, so only one window is
                        // shown.
                        if (reCreateFaceWindow) {
                            if (faceWindow != null)
                                faceWindow.dismiss();
                            faceWindow = createEmoticonsPopupWindow();
                            reCreateFaceWindow = false;
                        }
                        if (faceWindow != null) {
                            faceWindow.showAtLocation(talk_lv, Gravity.START | Gravity.TOP,0,0);
                            talk_lv.setAlpha(0.5f);
                        }
                        else
                            Toast.makeText(TalkGroup.this,TalkGroup.this.getResources().getString(R.string.out_of_memory_emoticons),Toast.LENGTH_LONG).show();
                    }
                }
        );


        // Toggles the menu, hides attachment grid and mic panel, and dims the list while the menu
        // is open.
        menu_btn.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tool_gv.setVisibility(View.GONE);
                        mic_layout.setVisibility(View.GONE);
                        if (menu_gv.getVisibility() == View.GONE) {
                            menu_gv.setVisibility(View.VISIBLE);
                            talk_lv.setAlpha(0.5f);
                        } else {
                            menu_gv.setVisibility(View.GONE);
                            talk_lv.setAlpha(1.0f);
                        }
                    }
                }
        );

        // Sends typed text now, or queues it behind photos that are still being sent.
        send_btn.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Checking the busy flag and queueing run under the same lock the worker
                        // uses to end its busy phase, so a text cannot be queued just after the
                        // worker found the queue empty and be left unsent.
                        synchronized (talkQueue) {
                            if (photoQueueBusy) {
                                String text = keyin_edit.getText().toString();
                                // Empty text is not queued, but the field is still cleared.
                                if (text.length() > 0) {
                                    HashMap<String, String> queue_data = new HashMap<String, String>();
                                    queue_data.put("ID", groupId);
                                    queue_data.put("TALK", text);
                                    talkQueue.add(queue_data);
                                }
                                keyin_edit.setText("");
                                return;
                            }
                        }

                        // DATE_TIME has one-second resolution and rows are matched by it, so a
                        // second text in the same second waits one second, on the UI thread.
                        if (Utl.getDateTimeString().equals(lastTalkTime)) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // With no service the text stays in the field and nothing is sent.
                        if (myService != null) {
                            String text = keyin_edit.getText().toString();
                            if (text.length() > 0) {
                                final String dateTime = Utl.getDateTimeString();
                                lastTalkTime = dateTime;
                                // The row is added before sending, with SEND "N", so it appears at
                                // once; a failed send only shows a toast and the row stays.
                                addTalkItem("TEXT", myId, "", dateTime, null, text, 0, 0, "N", false, true, true);
                                if (!myService.sendTalkGroup(isGroup, groupId, text, dateTime)) {
                                    Toast.makeText(TalkGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                                }
                                keyin_edit.setText("");
                            }
                        }
                    }
                }
        );

        // Each choice closes the grid; album and file browser return through onActivityResult, and
        // the camera keeps its output URI for that result.
        tool_gv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,View v,int pos,long id) {
                        tool_gv.setVisibility(View.GONE);
                        switch(pos) {
                            case 0:
                                talk_lv.setAlpha(1.0f);
                                Intent toSelectAlbum = new Intent(TalkGroup.this,SelectAlbum.class);
                                startActivityForResult(toSelectAlbum,selectAlbumRequestCode);
                                break;
                            case 1:
                                talk_lv.setAlpha(1.0f);
                                photoUri = Utl.startCamera(TalkGroup.this,startCameraRequestCode);
                                break;
                            case 2:
                                // The mic panel stays open over the dimmed list until Back, the
                                // add button or a sent clip closes it.
                                talk_lv.setAlpha(0.5f);
                                mic_layout.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                talk_lv.setAlpha(1.0f);
                                Intent intent = new Intent(TalkGroup.this,FileExplorer.class);
                                startActivityForResult(intent,fileExplorerRequestCode);
                                break;
                            default:
                                break;
                        }
                    }
                }
        );

        // Menu actions, by position: invite members, toggle notifications, choose notify sound,
        // leave the group.
        menu_gv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,View v,int pos,long id) {

                        switch(pos) {
                            case 0:
                                talk_lv.setAlpha(1.0f);
                                menu_gv.setVisibility(View.GONE);
                                Intent toGroupSelectFriend = new Intent(TalkGroup.this,GroupSelectFriend.class);
                                toGroupSelectFriend.putExtra("SELF_ID",myId);
                                toGroupSelectFriend.putExtra("SELF_NAME",myName);
                                toGroupSelectFriend.putExtra("FRIEND_ID",groupId);
                                toGroupSelectFriend.putExtra("FRIEND_NAME",groupName);
                                toGroupSelectFriend.putExtra("IS_GROUP",isGroup);
                                startActivity(toGroupSelectFriend);
                                break;
                            case 1:
                                // The current icon decides the direction: the off icon means
                                // notifications are on, so a tap stores "N"; otherwise it stores
                                // "Y". The menu stays open to show the new state.
                                if (menuImageID[1] == R.drawable.ic_notifications_off_black_24dp) {
                                    menuImageID[1] = R.drawable.ic_notifications_black_24dp;
                                    menuText[1] = getResources().getString(R.string.notify_on);
                                    NKGonLineDBUtl.dbUpdateFriendIsNotify(TalkGroup.this,groupId,"N");
                                }
                                else {
                                    menuImageID[1] = R.drawable.ic_notifications_off_black_24dp;
                                    menuText[1] = getResources().getString(R.string.notify_off);
                                    NKGonLineDBUtl.dbUpdateFriendIsNotify(TalkGroup.this,groupId,"Y");
                                }
                                talkMenuAdapter.notifyDataSetChanged();
                                break;
                            case 2:
                                talk_lv.setAlpha(1.0f);
                                menu_gv.setVisibility(View.GONE);
                                Intent intent_notify = new Intent(TalkGroup.this,SelectNotifySound.class);
                                intent_notify.putExtra("ID",groupId);
                                startActivity(intent_notify);
                                break;
                            case 3:
                                talk_lv.setAlpha(1.0f);
                                menu_gv.setVisibility(View.GONE);
                                AlertDialog.Builder exitDialog = new AlertDialog.Builder(TalkGroup.this);
                                exitDialog.setTitle(getResources().getString(R.string.exit_group));
                                exitDialog.setMessage(getResources().getString(R.string.confirm_exit_group));
                                exitDialog.setPositiveButton(getResources().getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (myService != null) {
                                                    // The screen closes only when the service accepts
                                                    // the leave request; otherwise the user is asked to
                                                    // retry.
                                                    if (!myService.sendLeadingCode_b(groupId, "2", myId, "")) {
                                                        Toast.makeText(TalkGroup.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
                                                    }
                                                    else {
                                                        finish();
                                                    }
                                                }
                                                else {
                                                    Toast.makeText(TalkGroup.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                );
                                exitDialog.setNegativeButton(getResources().getString(R.string.no),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }
                                );
                                exitDialog.show();
                                break;
                            default:
                                break;
                        }
                    }
                }
        );

        // DATE separator rows and TEXT or ILL rows match none of the branches, so tapping them
        // does nothing.
        talk_lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,View v,int pos,long id) {
                        HashMap<String,String> data = messageList.get(pos);
                        if (data.get("TYPE").equalsIgnoreCase("PHOTO")) {
                            Intent intent = new Intent(TalkGroup.this,ViewPhoto.class);
                            intent.putExtra("FILE_NAME",data.get("CONTENT_STRING"));
                            intent.putExtra("ID",groupId);
                            intent.putExtra("NAME",data.get("NAME"));
                            intent.putExtra("SELF",data.get("SELF"));
                            startActivity(intent);
                        }
                        else if (data.get("TYPE").equalsIgnoreCase("SOUND")) {
                            processSoundClick(pos);
                        }
                        else if (data.get("TYPE").equalsIgnoreCase("FILE")) {
                            processFileClick(pos);
                        }
                    }
                }
        );

        // Offers different actions by row type; every delete removes the DB record and rebuilds
        // the whole list.
        talk_lv.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {

                        final String[] textItems = {
                                getResources().getString(R.string.share),
                                getResources().getString(R.string.copy),
                                getResources().getString(R.string.delete),
                        };

                        final String[] shareDeleteItems = {
                                getResources().getString(R.string.share),
                                getResources().getString(R.string.delete),
                        };

                        final String[] deleteItems = {
                                getResources().getString(R.string.delete),
                        };

                        final HashMap<String,String> data = messageList.get(pos);
                        final String content = data.get("CONTENT_STRING");
                        final String self = data.get("SELF");
                        final String senderId = data.get("ID");
                        final String dateTime = data.get("DATE_TIME");
                        final String type = data.get("TYPE");

                        // Rows without a TYPE get no menu, but the long press is still consumed.
                        if (type == null) {
                            return true;
                        }

                        if (type.equalsIgnoreCase("TEXT")) {
                            AlertDialog.Builder dialogText = new AlertDialog.Builder(new ContextThemeWrapper(TalkGroup.this,R.style.AlertDialogCustom));
                            dialogText.setCancelable(true);
                            dialogText.setInverseBackgroundForced(true);
                            dialogText.setItems(textItems,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch(which) {
                                                case 0:
                                                    Utl.shareTextTo(TalkGroup.this,content);
                                                    break;
                                                case 1:
                                                    Utl.copyTextTo(TalkGroup.this,content);
                                                    break;
                                                case 2:
                                                    // Text, sound and other deletes pass null as the
                                                    // last argument; only photo deletes pass the file
                                                    // name.
                                                    NKGonLineDBUtl.dbDeleteOneChat(TalkGroup.this,groupId,senderId,dateTime,type,null);
                                                    DBToTalk(groupId,0);
                                                    break;
                                            }
                                        }
                                    }
                            ).show();
                        }
                        else if (type.equalsIgnoreCase("PHOTO")) {
                            AlertDialog.Builder dialogPhoto = new AlertDialog.Builder(new ContextThemeWrapper(TalkGroup.this,R.style.AlertDialogCustom));
                            dialogPhoto.setCancelable(true);
                            dialogPhoto.setInverseBackgroundForced(true);
                            dialogPhoto.setItems(shareDeleteItems,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch(which) {
                                                case 0:
                                                    // A local map that shadows the field; own photos
                                                    // come from the IMAGE_SEND directory and received
                                                    // ones from IMAGE.
                                                    HashMap<String,String> linkFilePath = new HashMap<String,String>();
                                                    Utl.getLinkFilePath(TalkGroup.this,linkFilePath);
                                                    String imageDir = null;
                                                    if (self != null) {
                                                        if (self.equalsIgnoreCase("Y"))
                                                            imageDir = linkFilePath.get("IMAGE_SEND");
                                                        else
                                                            imageDir = linkFilePath.get("IMAGE");
                                                        // Share is skipped when SELF is missing, since the
                                                        // directory cannot be chosen.
                                                        Utl.shareImageTo(TalkGroup.this,imageDir,content);
                                                    }
                                                    break;
                                                case 1:
                                                    NKGonLineDBUtl.dbDeleteOneChat(TalkGroup.this,groupId,senderId,dateTime,type,content);
                                                    DBToTalk(groupId,0);
                                                    break;
                                            }
                                        }
                                    }
                            ).show();
                        }
                        else if (type.equalsIgnoreCase("SOUND")) {
                            AlertDialog.Builder dialogSound = new AlertDialog.Builder(new ContextThemeWrapper(TalkGroup.this,R.style.AlertDialogCustom));
                            dialogSound.setCancelable(true);
                            dialogSound.setInverseBackgroundForced(true);
                            dialogSound.setItems(shareDeleteItems,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch(which) {
                                                case 0:
                                                    // Voice clips are shared through the share screen
                                                    // with the user's own id and name, not the sender's.
                                                    Intent intent = new Intent(TalkGroup.this,ReceiveShare.class);
                                                    intent.putExtra("TYPE","SOUND");
                                                    intent.putExtra("ID",myId);
                                                    intent.putExtra("NAME",myName);
                                                    intent.putExtra("CONTENT_STRING",content);
                                                    startActivity(intent);
                                                    break;
                                                case 1:
                                                    NKGonLineDBUtl.dbDeleteOneChat(TalkGroup.this,groupId,senderId,dateTime,type,null);
                                                    DBToTalk(groupId,0);
                                                    break;
                                            }
                                        }
                                    }
                            ).show();
                        }
                        else {
                            AlertDialog.Builder dialogDelete = new AlertDialog.Builder(new ContextThemeWrapper(TalkGroup.this,R.style.AlertDialogCustom));
                            dialogDelete.setCancelable(true);
                            dialogDelete.setInverseBackgroundForced(true);
                            dialogDelete.setItems(deleteItems,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch(which) {
                                                case 0:
                                                    NKGonLineDBUtl.dbDeleteOneChat(TalkGroup.this,groupId,senderId,dateTime,type,null);
                                                    DBToTalk(groupId,0);
                                                    break;
                                            }
                                        }
                                    }
                            ).show();
                        }
                        // Returning true consumes the long press so the normal item click does not
                        // also fire.
                        return true;
                    }
                }
        );

        talk_lv.setOnScrollListener(
                new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // The date label shows only while the list moves, and is hidden when
                        // scrolling stops.
                        if (scrollState == SCROLL_STATE_IDLE)
                            topDate.setVisibility(View.GONE);
                        else
                            topDate.setVisibility(View.VISIBLE);
                        // Counts as at bottom only once scrolling has stopped with the last item
                        // visible.
                        listViewIsBottom = (scrollState == SCROLL_STATE_IDLE && listViewIsScrollBottom) ? true : false;
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {

                        // The date label follows the first visible row; separator rows carry a
                        // DATE too.
                        int pos = talk_lv.getFirstVisiblePosition();
                        if (messageList != null && messageList.size() > 0) {
                            HashMap<String,String> content = messageList.get(pos);
                            topDate.setText(content.get("DATE"));
                        }
                        // Any scroll turns off automatic scrolling, so a row added later does not
                        // pull the user away from older messages; tapping the input turns it back
                        // on only at the bottom.
                        talk_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        listViewIsScrollBottom = firstVisibleItem + visibleItemCount == totalItemCount;
                    }
                }
        );

        // Opening the keyboard shrinks the list; always-scroll is chosen only when the user was
        // already at the bottom, otherwise their position is kept.
        keyin_edit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listViewIsBottom)
                            talk_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        else
                            talk_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    }
                }
        );

        keyin_edit.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (listViewIsBottom)
                            talk_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        else
                            talk_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    }
                }
        );

        // Press starts recording and release stops it; consuming ACTION_DOWN is what makes the
        // view receive the matching ACTION_UP.
        mic_record_iv.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean ret = false;
                        switch(event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                processMicActionDown();
                                ret = true;
                                break;
                            case MotionEvent.ACTION_UP:
                                processMicActionUp();
                                ret = true;
                                break;
                            default:
                                break;
                        }
                        return ret;
                    }
                }
        );

        // The header photo opens PortraitImageViewClick for this conversation.
        friendPhoto_iv.setOnClickListener(
                new PortraitImageViewClick(TalkGroup.this,groupId,talk_lv)
        );

    }

    /**
     * Starts a recording into the outgoing sound directory and a one-second ticker for the time
     * label; on any start failure it cleans up and leaves pressMic false.
     */
    private void processMicActionDown() {

        mic_record_iv.setImageResource(R.drawable.ic_action_mic_black_red);

        // The time label is reset to 00:00 before recording starts.
        recordCount = 0;

        updateRecordTime(0);

        HashMap<String,String> fileNameData = new HashMap<String,String>();
        // A name for the new clip is built from a fixed source name and fileDownloadId; only the
        // FILE_NAME part is used, joined to the SOUND_SEND directory.
        Utl.getLinkFileName(TalkGroup.this,"test1.amr",fileDownloadId,fileNameData);
        recordName = linkFilePath.get("SOUND_SEND") + "/" + fileNameData.get("FILE_NAME");

        recorder = new MediaRecorder();
        // On failure the recorder is stopped and released (errors ignored), the partial file is
        // deleted and the release event will be ignored.
        if (!Utl.micToFile(recorder,recordName)) {
            mic_record_iv.setImageResource(R.drawable.ic_action_mic_blue);
            Utl.ShowMessage(TalkGroup.this, getResources().getString(R.string.record), getResources().getString(R.string.recorder_error));
            if (recorder != null) {
                try {
                    recorder.stop();
                    recorder.release();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
            Utl.fileDelete(recordName);
            pressMic = false;
            return;
        }

        pressMic = true;

        // The ticker sleeps first and posts after, so the count goes up once per full second held;
        // e.g. holding for 2.5 s gives 2 and shows 00:02.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        while(pressMic) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A tick posted just before release must not add a second
                                    // after the press ended.
                                    if (!pressMic) return;
                                    recordCount++;
                                    updateRecordTime(recordCount);
                                }
                            });
                        }
                    }
                }
        ).start();
    }

    /**
     * Stops and releases the recorder, then rejects clips shorter than one counted second or asks
     * whether to send.
     */
    private void processMicActionUp() {
        // A release after a failed start is ignored.
        if (!pressMic) return;
        pressMic = false;
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            recorder = null;
        }
        mic_record_iv.setImageResource(R.drawable.ic_action_mic_blue);
        if (recordCount < 1) {
            Utl.ShowMessage(TalkGroup.this, getResources().getString(R.string.record), getResources().getString(R.string.record_too_short));
            return;
        }
        askSendSoundFile();
    }

    /**
     * Plays a voice clip, stops the current one, or asks for a download when the file is not
     * stored locally.
     */
    private void processSoundClick(int pos) {

        HashMap<String,String> data = messageList.get(pos);
        String fileName = data.get("CONTENT_STRING");
        String name = data.get("NAME");
        String duration = data.get("DURATION");
        String request = data.get("REQUEST");
        String file_not_found = data.get("FILE_NOT_FOUND");
        String self = data.get("SELF");
        String audioPath = null;

        // Sound rows built by addTalkItem set all of these; a row lacking any of them is ignored.
        if (fileName == null || name == null || duration == null || request == null ||
                file_not_found == null || self == null) return;

        // Any tap during playback stops it; tapping the clip that is playing stops it and goes no
        // further, so the same row works as a play/stop toggle.
        if (player != null) {
            stopPlayer();
            String nowPlayFileName = playInfo.get("FILE_NAME");
            if (nowPlayFileName != null && fileName.equalsIgnoreCase(nowPlayFileName)) {
                return;
            }
        }

        // Own clips are looked for in SOUND_SEND first and received ones in SOUND, then the other
        // directory is tried.
        if (self.equalsIgnoreCase("Y"))
            audioPath = linkFilePath.get("SOUND_SEND") + "/" + fileName;
        else
            audioPath = linkFilePath.get("SOUND") + "/" + fileName;

        if (!new File(audioPath).exists()) {
            if (self.equalsIgnoreCase("Y"))
                audioPath = linkFilePath.get("SOUND") + "/" + fileName;
            else
                audioPath = linkFilePath.get("SOUND_SEND") + "/" + fileName;
        }

        if (!new File(audioPath).exists()) {
            // Own clips, and clips the server has reported missing, are never downloaded; the user
            // is told the file is gone.
            if (self.equalsIgnoreCase("Y") || file_not_found.equalsIgnoreCase("Y")) {
                Toast.makeText(TalkGroup.this,getResources().getString(R.string.file_not_found),Toast.LENGTH_LONG).show();
                return;
            }
            // A download already requested for this row is not requested again.
            if (request.equalsIgnoreCase("Y")) return;
            if (myService != null) {
                // The row is marked as requested and playInfo is set now, so the download-complete
                // path in updateAdapterReceive recognizes this clip and starts playing it.
                data.put("REQUEST","Y");
                messageList.set(pos,data);
                playInfo.put("FILE_NAME", fileName);
                playInfo.put("DATE_TIME", data.get("DATE_TIME"));
                playInfo.put("DURATION", duration);
                myService.downloadFile(fileName, "SOUND", "");
                updateAdapterReceive(fileName, -1, 0, 0, "SOUND");
            }
            return;
        }

        // playInfo is filled before playback so the ticker and stopPlayer can find the row by name
        // and DATE_TIME.
        playInfo.put("FILE_NAME", fileName);
        playInfo.put("DATE_TIME", data.get("DATE_TIME"));
        playInfo.put("DURATION", duration);

        player = new MediaPlayer();
        player.setOnCompletionListener(this);

        // The duration ticker starts only when playback actually began.
        if (Utl.playSound(player,audioPath)) {
            showDurationThread = new Thread(updatePlayStatusRunnable);
            showDurationThread.start();
        }
    }

    /**
     * Opens an attached file with an external viewer, or requests its download when it is not on
     * the device.
     */
    private void processFileClick(int pos) {

        HashMap<String,String> data = messageList.get(pos);
        String fileName = data.get("CONTENT_STRING");
        String name = data.get("NAME");
        String sourceFileName = data.get("SOURCE_FILE_NAME");
        String request = data.get("REQUEST");
        String file_not_found = data.get("FILE_NOT_FOUND");
        String self = data.get("SELF");

        // File rows built by addTalkItem set all of these; SOURCE_FILE_NAME is the full local path
        // of the file.
        if (fileName == null || name == null || sourceFileName == null ||
                request == null || file_not_found == null || self == null) return;

        String ext = Utl.getFileExt(sourceFileName);
        String mime = Utl.getMimeType(TalkGroup.this,ext);

        File file = new File(sourceFileName);
        // Missing files follow the same rules as voice clips: own or reported-missing files are
        // refused, already requested ones are ignored.
        if (!file.exists()) {
            if (self.equalsIgnoreCase("Y") || file_not_found.equalsIgnoreCase("Y")) {
                Toast.makeText(TalkGroup.this,getResources().getString(R.string.file_not_found),Toast.LENGTH_LONG).show();
                return;
            }
            if (request.equalsIgnoreCase("Y")) return;
            // The row is marked as requested even when no service is bound, so a later tap will
            // not retry.
            data.put("REQUEST","Y");
            messageList.set(pos,data);
            if (myService != null) {
                myService.downloadFile(fileName, "FILE", "");
                updateAdapterReceive(fileName, -1, 0, 0, "FILE");
            }
            return;
        }

        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // From API level 23 a content URI is built through FileProvider with the authority
            // package name plus ".provider"; older versions use a plain file URI.
            Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? FileProvider.getUriForFile(TalkGroup.this, TalkGroup.this.getPackageName() + ".provider", file) : Uri.fromFile(file);
            intent.setDataAndType(uri, mime);
            // Failures such as no app able to open the type are caught and only logged.
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the first row whose content matches as missing on the server, so later taps show a
     * message instead of downloading again.
     */
    private void updateFileNotFound(String fileName,String type) {
        if (messageList == null) return;
        for (int i = 0; i < messageList.size(); i++) {
            HashMap<String,String> data = messageList.get(i);
            String content = data.get("CONTENT_STRING");
            if (content != null && content.equalsIgnoreCase(fileName)) {
                data.put("FILE_NOT_FOUND","Y");
                messageList.set(i,data);
                break;
            }
        }
        // For voice clips the message appears only when it is the clip the user is waiting to
        // play; for other types it always appears.
        if (type.equalsIgnoreCase("SOUND")) {
            String nowPlayFileName = playInfo.get("FILE_NAME");
            if (nowPlayFileName.equalsIgnoreCase(fileName)) {
                Toast.makeText(TalkGroup.this,getResources().getString(R.string.file_not_found_7days),Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(TalkGroup.this,getResources().getString(R.string.file_not_found_7days),Toast.LENGTH_LONG).show();

    }

    /**
     * Stops playback and resets the row; the ticker is cleared first so ticks already posted see a
     * different thread and drop themselves.
     */
    private void stopPlayer() {
        if (showDurationThread != null) {
            showDurationThread.interrupt();
            showDurationThread = null;
        }
        try {
            // Puts the row back to not playing and restores the full DURATION saved in playInfo,
            // replacing the elapsed count shown by the ticker.
            updateAdapterDuration(playInfo.get("FILE_NAME"), playInfo.get("DATE_TIME"), "N", playInfo.get("DURATION"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlayer();
    }

    /**
     * Formats seconds as mm:ss; e.g. 75 gives min 1 and sec 15, shown as "01:15".
     */
    private void updateRecordTime(int second) {
        int min = second / 60;
        int sec = second % 60;
        String time = String.format("%02d:%02d",min,sec);
        mic_record_time_tv.setText(time);
    }

    /**
     * Asks whether to send the recording; the dialog's positive slot carries the cancel label and
     * deletes the file, and its negative slot carries the OK label and sends it.
     */
    private void askSendSoundFile() {

        AlertDialog.Builder saveDialog = new AlertDialog.Builder(TalkGroup.this);
        saveDialog.setTitle(getResources().getString(R.string.record));
        saveDialog.setMessage(getResources().getString(R.string.record_confirm));
        saveDialog.setPositiveButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utl.fileDelete(recordName);
                    }

                }
        );
        saveDialog.setNegativeButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        talk_lv.setAlpha(1.0f);
                        sendSoundFile(recordName);
                    }
                }
        );
        saveDialog.show();
    }

    /**
     * Sends a finished recording as a SOUND item and adds its row, after giving the media scanner
     * time to report a duration.
     */
    private void sendSoundFile(String fileName) {

        mic_layout.setVisibility(View.GONE);

        // The media scan is requested first so that getSoundInfo can report the clip's length.
        Utl.scanFile(TalkGroup.this,fileName);

        HashMap<String,Object> soundInfo = new HashMap<String,Object>();

        try {
            // Polls up to 20 times, 100 ms apart (about 2 s, on the UI thread), stopping at the
            // first non-zero DURATION and scanning again after each miss.
            for (int i = 0; i < 20; i++) {
                if (Utl.getSoundInfo(TalkGroup.this, fileName, soundInfo)) {
                    if (!((String)soundInfo.get("DURATION")).equalsIgnoreCase("0"))
                        break;
                }
                Thread.sleep(100);
                Utl.scanFile(TalkGroup.this,fileName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Only the bare file name is sent and stored in the row; the directory is found again from
        // SOUND_SEND when playing.
        String soundName = (new File(fileName)).getName();
        String dateTime = Utl.getDateTimeString();
        if (myService != null) {
            // The 14-character timestamp is split into an 8-character date (yyyyMMdd) and a
            // 6-character time (HHmmss), the same form the progress broadcasts use.
            if (!myService.sendFileGroup(isGroup, groupId, "SOUND", soundName, "", dateTime.substring(0, 8), dateTime.substring(8, 14), true)) {
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TalkGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        // The row is added even when the send fails or the service is unbound.
        addTalkItem("SOUND", myId, "", dateTime, null, soundName, 0, 0, "N", false, true, true);
    }

    /**
     * Sends a picked file under a link name built by Utl.getLinkFileName; the original path goes
     * along, and the row's content is the link name.
     */
    private void sendAnyFile(String fileName) {

        HashMap<String,String> fileNameData = new HashMap<String,String>();
        Utl.getLinkFileName(TalkGroup.this,fileName,fileDownloadId,fileNameData);
        String dateTime = Utl.getDateTimeString();
        if (myService != null) {
            if (!myService.sendFileGroup(isGroup, groupId, "FILE", fileNameData.get("FILE_NAME"), fileName, dateTime.substring(0, 8), dateTime.substring(8, 14), true)) {
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TalkGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        // addTalkItem later looks up this link name with dbQueryMapFile to get the size and the
        // local source path.
        addTalkItem("FILE", myId, "", dateTime, null, fileNameData.get("FILE_NAME"), 0, 0, "N", false, true, true);
    }

    /**
     * Photo results are only queued here; the worker started from onServiceConnected does the
     * sending, and a picked file likewise waits for that callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case selectAlbumRequestCode:
                if (resultCode == RESULT_OK) {
                    long[] idLgAry = data.getLongArrayExtra("ID");
                    String[] pathAry = data.getStringArrayExtra("FILE_NAME");
                    // Mismatched or missing arrays drop the whole batch.
                    if (idLgAry == null || pathAry == null || photoQueue == null) break;
                    if (idLgAry.length != pathAry.length) break;
                    for (int i = 0; i < pathAry.length; i++) {
                        HashMap<String,Object> queue_data = new HashMap<String,Object>();
                        queue_data.put("FILE_NAME", pathAry[i]);
                        queue_data.put("ID",idLgAry[i]);
                        // Only the last photo of a batch asks for a notification; e.g. three
                        // photos get false, false, true, and a single photo gets true.
                        if (pathAry.length < 2)
                            queue_data.put("NOTIFY",true);
                        else if (i < pathAry.length - 1)
                            queue_data.put("NOTIFY",false);
                        else
                            queue_data.put("NOTIFY",true);
                        // Locked because the worker thread polls the same queue.
                        synchronized (photoQueue) {
                            photoQueue.add(queue_data);
                        }
                    }
                }
                break;
            // The camera's path and id are queued with DELETE set, so the worker removes the
            // camera's own file after making its copies.
            case startCameraRequestCode:
                if (resultCode == RESULT_OK) {
                    if (photoUri != null) {
                        HashMap<String,Object> data_photo = Utl.getFileRealPath(TalkGroup.this,photoUri);
                        if (data_photo != null) {
                            data_photo.put("NOTIFY",true);
                            data_photo.put("DELETE",true);
                            synchronized (photoQueue) {
                                photoQueue.add(data_photo);
                            }
                        }
                    }
                }
                else {
                    // On cancel the file reserved for the camera is deleted and the URI forgotten.
                    if (photoUri != null) {
                        HashMap<String, Object> data_photo = Utl.getFileRealPath(TalkGroup.this, photoUri);
                        if (data_photo != null) {
                            Utl.deleteCameraFile(TalkGroup.this, (String) data_photo.get("FILE_NAME"), (Long) data_photo.get("ID"));
                        }
                        photoUri = null;
                    }
                }
                break;
            case fileExplorerRequestCode:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        File file = new File(bundle.getString("FILE_NAME"));
                        // Files over 50,000,000 bytes are refused with a message and nothing is
                        // stored for sending.
                        if (file.length() > 50000000) {
                            Utl.ShowMessage(TalkGroup.this, getResources().getString(R.string.file), getResources().getString(R.string.file_too_large));
                            break;
                        }
                        // The path waits in uploadFileName until the service connects.
                        uploadFileName = bundle.getString("FILE_NAME");
                    }
                }
                break;
        }
    }

    /**
     * Builds the sticker popup: a strip with one tile per set plus an add tile, over a grid of the
     * selected set's images. Returns null when no sets are stored or any step throws.
     */
    private PopupWindow createEmoticonsPopupWindow() {
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            LayoutInflater inflater = (LayoutInflater) TalkGroup.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.emoticons_popup_window, null);
            LinearLayout setIcon_layout = (LinearLayout) layout.findViewById(R.id.emoticons_popup_window_horscroll_layout);
            emoticonsDataList = new ArrayList<HashMap<String, Object>>();
            NKGonLineDBUtl.dbQueryAllEmoticons(TalkGroup.this, emoticonsDataList, "Y", "ASC");
            // No stored sets means no popup; callers treat null as nothing to show.
            if (emoticonsDataList.size() == 0) {
                return null;
            }
            PopupWindow pop = new PopupWindow(TalkGroup.this);
            pop.setBackgroundDrawable(new BitmapDrawable());
            // Full screen width and half the screen height.
            pop.setWidth(dm.widthPixels);
            pop.setHeight(dm.heightPixels / 2);
            pop.setOutsideTouchable(false);
            pop.setFocusable(true);
            pop.setContentView(layout);

            // Converts 50 dp to pixels: densityDpi / 160 × 50, e.g. 480 dpi gives 150 px per tile.
            int set_width = (int)((float)(dm.densityDpi)/DisplayMetrics.DENSITY_DEFAULT * 50f);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String tag = (String) v.getTag();
                        // The add tile opens the sticker shop and marks the popup for rebuilding,
                        // since new sets are only picked up by a fresh build.
                        if (tag.equalsIgnoreCase("ADD")) {
                            Intent intent = new Intent(TalkGroup.this, SelectNewEmoticons.class);
                            startActivity(intent);
                            if (faceWindow != null)
                                faceWindow.dismiss();
                            reCreateFaceWindow = true;
                            return;
                        }
                        // Tapping another set moves the highlight and refills the shared list in
                        // place with that set's images, so the grid adapter only needs a refresh.
                        if (v != nowEmoticonsKindView) {
                            nowEmoticonsKindView.setBackgroundResource(R.drawable.selector_talk_image_background);
                            v.setBackgroundResource(R.color.emoticons_kind_background);
                            nowEmoticonsKindView = v;
                            NKGonLineDBUtl.dbQueryImageByKind(TalkGroup.this, tag, emoticonsDataList);
                            emoticonsAdapter.notifyDataSetChanged();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.v("TalkGroup", "createEmoticonsPopupWindow ImageView.OnClickListener error:" + e.getMessage());
                    }
                }
            };

            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    try {
                        String now_dateTime = Utl.getDateTimeString();
                        // The row is added before sending so it appears at once; the send carries
                        // the image's FILE_NAME and its set KIND.
                        addTalkItem("ILL", myId, "", now_dateTime, null, (String)emoticonsDataList.get(pos).get("FILE_NAME"), 0, 0, "N", false, true, true);
                        if (myService != null) {
                            if (!myService.sendIllustrationGroup(isGroup, groupId, myId, myName, (String)emoticonsDataList.get(pos).get("FILE_NAME"), (String)emoticonsDataList.get(pos).get("KIND"), now_dateTime)) {
                                Toast.makeText(TalkGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (faceWindow != null) {
                            faceWindow.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.v("TalkGroup", "createEmoticonsPopupWindow GridView.OnItemClickListener error:" + e.getMessage());
                    }
                }
            };

            // Any dismissal, including after sending, restores the list's full opacity.
            pop.setOnDismissListener(
                    new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            talk_lv.setAlpha(1.0f);
                        }
                    }
            );

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(set_width,set_width);
            // Tiles are square at the computed size with a 20 px right margin.
            params.setMargins(0,0,20,0);
            for (int i = 0; i < emoticonsDataList.size(); i++) {
                HashMap<String,Object> data = emoticonsDataList.get(i);
                ImageView set = new ImageView(TalkGroup.this);
                set.setLayoutParams(params);
                // The tag holds the set KIND, which the tile click uses to load that set.
                set.setTag(data.get("KIND"));
                set.setOnClickListener(onClickListener);
                // The first tile starts highlighted, so the set switch has a view to remove the
                // highlight from.
                if (i == 0) {
                    set.setBackgroundResource(R.color.emoticons_kind_background);
                    nowEmoticonsKindView = set;
                }
                // Each tile's image is the file named "emoticons_" + KIND + "_1.png".
                String fileName = "emoticons_" + data.get("KIND") + "_1.png";
                Utl.loadBitmap(TalkGroup.this, fileName, set);
                setIcon_layout.addView(set);
            }

            // The add tile comes last, tagged "ADD", with padding around its icon.
            ImageView set = new ImageView(TalkGroup.this);
            set.setLayoutParams(params);
            set.setTag("ADD");
            set.setOnClickListener(onClickListener);
            set.setImageResource(R.drawable.ic_action_new_light);
            set.setPadding(15,0,15,0);
            setIcon_layout.addView(set);

            // The list used for the tiles is now refilled with the images of set "1", which the
            // grid shows first.
            NKGonLineDBUtl.dbQueryImageByKind(TalkGroup.this,"1",emoticonsDataList);
            GridView gv = (GridView) layout.findViewById(R.id.emoticons_popup_window_gridView);
            emoticonsAdapter = new EmoticonsAdapter(TalkGroup.this,emoticonsDataList);
            gv.setAdapter(emoticonsAdapter);
            gv.setOnItemClickListener(onItemClickListener);

            return pop;
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.v("Talk","createEmoticonsPopupWindow error : " + e.getMessage());
            return null;
        }
    }

    /**
     * Reloads own id and name, then derives fileDownloadId from the verified phone data; getVerify
     * must run first, and a null mobile value would fail the length check.
     */
    private void getSelfIdName() {
        HashMap<String,String> selfIdName = new HashMap<String,String>();
        PreferenceForLink.getSelfIdName(TalkGroup.this,selfIdName);

        myId = selfIdName.get("ID");
        myName = selfIdName.get("NAME");

        getVerify();
        // E.g. a country code and a mobile number are joined with nothing between; with no mobile
        // stored myId is used.
        if (myMobile.length() > 0)
            fileDownloadId = myCountryCode + myMobile;
        else
            fileDownloadId = myId;
    }

    /**
     * Reads country code and mobile from the stored verification data.
     */
    private void getVerify() {
        HashMap<String,Object> verifyData = new HashMap<String,Object>();
        PreferenceForLink.getVerifyInfo(TalkGroup.this,verifyData);
        myCountryCode = (String) verifyData.get("COUNTRY_CODE");
        myMobile = (String) verifyData.get("MOBILE");
    }

    /**
     * Appends one message row, first adding a date separator when the row's server day differs
     * from the previous one; returns true only when a separator was added. Rows without a server
     * time get null DATE and TIME.
     */
    private boolean addTalkItem(String type,String id,String name,String dateTime,
                             String serverDateTime,String content,int receive_count,
                             int read_count,String send,boolean isPort,boolean isSelf,boolean isScrollBottom) {

        boolean addDateRow = false;

        try {
            Date d = null;

            if (serverDateTime != null) {
                // The server timestamp is shifted to the local offset and then parsed as
                // yyyyMMddHHmmss.
                serverDateTime = Utl.GMT2GMT(serverDateTime,serverGMT);
                d = dateTimeFormatter.parse(serverDateTime);
                // A new day adds a separator row that also carries SERVER_DATE_TIME, so
                // time-ordered insertion can compare against it.
                if (!preDateString.equalsIgnoreCase(dateFormatter.format(d))) {
                    HashMap<String,String> dateData = new HashMap<String,String>();
                    dateData.put("TYPE","DATE");
                    dateData.put("DATE",dateFormatter.format(d));
                    dateData.put("SERVER_DATE_TIME",serverDateTime);
                    messageList.add(dateData);
                    preDateString = dateFormatter.format(d);
                    addDateRow = true;
                }
            }

            if (!id.equalsIgnoreCase(myId)) {
                // Other senders whose name is empty once full-width and ASCII spaces are removed
                // are shown by their id.
                if (name.replace("　", "").replace(" ", "").trim().length() == 0)
                    name = id;
            }
            HashMap<String, String> data = new HashMap<String, String>();

            data.put("TYPE", type);
            data.put("ID", id);
            data.put("DATE_TIME", dateTime);
            data.put("SERVER_DATE_TIME",serverDateTime);
            data.put("CONTENT_STRING", content);
            data.put("RECEIVE_COUNT", Integer.toString(receive_count));
            data.put("READ_COUNT", Integer.toString(read_count));
            data.put("SEND", send);
            // Own rows store an empty NAME while other senders keep theirs.
            if (!id.equalsIgnoreCase(myId))
                data.put("NAME", name);
            else
                data.put("NAME", "");
            if (d != null) {
                data.put("DATE", dateFormatter.format(d));
                // An empty name gets time only; a named row gets month/day and time on two lines.
                if (name.length() == 0)
                    data.put("TIME", shortTimeFormatter.format(d));
                else
                    data.put("TIME", monthDayTimeFormatter.format(d));
            }
            else {
                data.put("DATE",null);
                data.put("TIME",null);
            }
            if (isSelf)
                data.put("SELF","Y");
            else
                data.put("SELF","N");

            // Voice rows store the clip's duration, looked for in SOUND_SEND first when the name
            // is empty and in SOUND first otherwise, then in the other directory; a clip not found
            // gets "0".
            if (type.equalsIgnoreCase("SOUND")) {
                String soundPath = null;
                if (name.length() == 0)
                    soundPath = linkFilePath.get("SOUND_SEND") + "/" + content;
                else
                    soundPath = linkFilePath.get("SOUND") + "/" + content;
                if (!new File(soundPath).exists()) {
                    if (name.length() == 0)
                        soundPath = linkFilePath.get("SOUND") + "/" + content;
                    else
                        soundPath = linkFilePath.get("SOUND_SEND") + "/" + content;
                }
                HashMap<String, Object> soundInfo = new HashMap<String, Object>();
                if (Utl.getSoundInfo(TalkGroup.this, soundPath, soundInfo)) {
                    data.put("DURATION", soundInfo.get("DURATION").toString());
                } else {
                    data.put("DURATION", "0");
                }
                // New voice rows start stopped, not requested and not reported missing; the click
                // and download handlers change these flags.
                data.put("PLAY", "N");
                data.put("REQUEST","N");
                data.put("FILE_NOT_FOUND","N");
            }

            // File rows show a size and keep the local source path from the DB mapping; with no
            // mapping they get "0B" and an empty path.
            if (type.equalsIgnoreCase("FILE")) {
                HashMap<String,String> fileInfo = new HashMap<String,String>();
                if (NKGonLineDBUtl.dbQueryMapFile(TalkGroup.this,content,fileInfo)) {
                    long length = Long.parseLong(fileInfo.get("SOURCE_LENGTH"));
                    // Binary units with strict thresholds: 1,572,864 gives "1.50 MB", 2048 gives
                    // "2.00 KB", and exactly 1024 stays "1024 B".
                    if (length > 1048576) {
                        data.put("FILE_LENGTH", String.format("%.2f MB", (double) length / 1048576.0));
                    }
                    else if (length > 1024) {
                        data.put("FILE_LENGTH", String.format("%.2f KB", (double) length / 1024.0));
                    }
                    else {
                        data.put("FILE_LENGTH", String.format("%d B", length));
                    }
                    data.put("SOURCE_FILE_NAME",fileInfo.get("SOURCE_NAME"));
                }
                else {
                    data.put("FILE_LENGTH", "0B");
                    data.put("SOURCE_FILE_NAME", "");
                }
                data.put("REQUEST","N");
                data.put("FILE_NOT_FOUND","N");
            }

            messageList.add(data);

            // Sends refresh and jump to the end at once; the jump is delayed 200 ms so the list
            // has laid out the new row. DBToTalk passes false and positions the list itself.
            if (isScrollBottom) {
                talkContentAdapter.notifyDataSetChanged();
                talk_lv.postDelayed(
                    new Runnable() {
                        public void run() {
                            talk_lv.setSelection(talkContentAdapter.getCount() - 1);
                            listViewIsBottom = true;
                        }
                    }, 200
                );
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return addDateRow;
    }

    /**
     * Inserts a row by SERVER_DATE_TIME, walking from the end to the last row whose time sorts
     * before it; string order works because the times are fixed-width digits. Rows without a
     * server time are skipped.
     */
    private void messageInsertBySort(HashMap<String,String> messageData) {
        if (messageList.size() == 0) {
            messageList.add(messageData);
            return;
        }
        for (int i = messageList.size() - 1; i >= 0; i--) {
            String serverDateTime = messageList.get(i).get("SERVER_DATE_TIME");
            if (serverDateTime == null) continue;
            if (serverDateTime.compareTo(messageData.get("SERVER_DATE_TIME")) < 0) {
                if (i == messageList.size() - 1) {
                    messageList.add(messageData);
                }
                else {
                    messageList.add(i+1,messageData);
                }
                return;
            }
        }
    }

    /**
     * Rebuilds messageList from the DB, marks the conversation read and moves the list when the
     * newest row changed. Timed rows come first, oldest first, then rows that have no server time
     * yet, oldest first.
     */
    private void DBToTalk(String id,int queryCount) {

        // A deleted or left conversation closes the screen instead of loading.
        if (!NKGonLineDBUtl.dbExistFriend(TalkGroup.this,id)) {
            finish();
            return;
        }

        messageList.clear();

        // The sentinel makes the first timed row always get a separator.
        preDateString = dateFormatter.format(new Date()) + "1";

        SQLiteDatabase db = NKGonLineDB.getInstance(TalkGroup.this).getReadableDatabase();
        Cursor c = null;
        String name,dateTime,type;

        String last_talk_dateTime = "";

        try {
            int move_position = -1;
            int insert_offset = 0;
            if (queryCount > 0) {
                // Rows with a server time sort by it; equal times fall back to ascending _ID,
                // since (999999 - _ID) descending puts the smaller _ID first. A positive
                // queryCount limits the result to that many rows.
                c = db.query("TALK", new String[]{"SAY_ID", "NAME", "IS_GROUP", "DATE_TIME", "TYPE", "TALK", "RECEIVE_COUNT", "READ_COUNT", "SEND", "SERVER_DATE_TIME", "SELF"},
                        "ID=? AND TYPE != ? AND SERVER_DATE_TIME IS NOT NULL", new String[]{id.toUpperCase(), "PORTRAIT"}, null, null, "SERVER_DATE_TIME,(999999-_ID) DESC", Integer.toString(queryCount));
            }
            else {
                c = db.query("TALK", new String[]{"SAY_ID", "NAME", "IS_GROUP", "DATE_TIME", "TYPE", "TALK", "RECEIVE_COUNT", "READ_COUNT", "SEND", "SERVER_DATE_TIME", "SELF"},
                        "ID=? AND TYPE != ? AND SERVER_DATE_TIME IS NOT NULL", new String[]{id.toUpperCase(), "PORTRAIT"}, null, null, "SERVER_DATE_TIME,(999999-_ID) DESC");
            }
            if (c != null) {
                int count = c.getCount() - 1;
                for (int i = 0; i <= count; i++) {
                    c.moveToPosition(i);
                    name = c.getString(1);
                    dateTime = c.getString(3);
                    type = c.getString(4);
                    int read_count = c.getInt(7);
                    String serverDateTime = c.getString(9);
                    // SELF decides whether the row is drawn as own message.
                    boolean isSelf = c.getString(10).equalsIgnoreCase("Y") ? true : false;
                    if (i == count) {
                        // The last timed row's DATE_TIME becomes the newest-row marker unless
                        // pending rows follow.
                        last_talk_dateTime = dateTime;
                    }
                    boolean addDataRow = addTalkItem(type, c.getString(0), name, dateTime, serverDateTime, c.getString(5), c.getInt(6), c.getInt(7), c.getString(8), false, isSelf, false);
                    // Counts separators added so far, so a row index from the cursor can be turned
                    // into a list position.
                    if (addDataRow) insert_offset++;
                    // first unread message from others, shifted by the date rows inserted so far
                    if (move_position < 0 && name.length() != 0) {
                        // E.g. with two separators added and the first matching row at cursor
                        // index 3, the list position is 5.
                        if (read_count == 0) move_position = i + insert_offset;
                    }
                }
                c.close();
                c = null;
            }
            if (queryCount > 0) {
                // Rows without a server time, newest first by _ID; a limit here keeps the newest
                // ones.
                c = db.query("TALK", new String[]{"SAY_ID", "NAME", "IS_GROUP", "DATE_TIME", "TYPE", "TALK", "RECEIVE_COUNT", "READ_COUNT", "SEND", "SELF"},
                        "ID=? AND TYPE != ? AND SERVER_DATE_TIME IS NULL", new String[]{id.toUpperCase(), "PORTRAIT"}, null, null, "_ID DESC", Integer.toString(queryCount));
            }
            else {
                c = db.query("TALK", new String[]{"SAY_ID", "NAME", "IS_GROUP", "DATE_TIME", "TYPE", "TALK", "RECEIVE_COUNT", "READ_COUNT", "SEND", "SELF"},
                        "ID=? AND TYPE != ? AND SERVER_DATE_TIME IS NULL", new String[]{id.toUpperCase(), "PORTRAIT"}, null, null, "_ID DESC");
            }
            if (c != null) {
                int count = c.getCount() - 1;
                // Walked from the end of the cursor so these rows are appended oldest first, after
                // all timed rows.
                for (int i = count; i >= 0; i--) {
                    c.moveToPosition(i);
                    name = c.getString(1);
                    dateTime = c.getString(3);
                    type = c.getString(4);
                    boolean isSelf = c.getString(9).equalsIgnoreCase("Y") ? true : false;
                    if (i == 0) {
                        // Index 0 is the newest pending row, which replaces the newest-row marker.
                        last_talk_dateTime = dateTime;
                    }
                    addTalkItem(type, c.getString(0), name, dateTime, null, c.getString(5), c.getInt(6), c.getInt(7), c.getString(8), false, isSelf, false);
                }
                c.close();
                c = null;
            }
            // An empty conversation only refreshes the adapter; it is not marked read and not
            // repositioned.
            if (messageList.size() == 0) {
                talkContentAdapter.notifyDataSetChanged();
                return;
            }

            try {
                NKGonLineDBUtl.dbUpdateFriendIsRead(TalkGroup.this, id);
                talkContentAdapter.changeFontSize(PreferenceForLink.getTalkFontSzie(TalkGroup.this));
                talkContentAdapter.notifyDataSetChanged();
                // The list moves only when the newest row differs from the last jump, so reloads
                // for counts or deletes keep the scroll position.
                if (!last_talk_dateTime.equals(lastRecordDateTime)) {
                    final int jump = move_position;
                    // Posted so the selection applies after the adapter refresh has been laid out.
                    talk_lv.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (jump < 0) {
                                    // With no matching unread row the list goes to its end and
                                    // counts as at bottom.
                                    talk_lv.setSelection(talkContentAdapter.getCount() - 1);
                                    listViewIsBottom = true;
                                } else {
                                    talk_lv.setSelection(jump);
                                }
                            }
                        }
                    );
                    lastRecordDateTime = last_talk_dateTime;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closes a cursor left open when an exception cut the loops short.
            if (c != null) c.close();
            c = null;
        }
    }

    /**
     * Removes the newest row matching sender and joined date and time, searching from the end, and
     * refreshes.
     */
    private void deleteAdapterRecord(String id,String date,String time) {
        if (messageList == null) return;
        if (date == null || time == null || id == null) return;

        String dateTime = date + time;
        for (int i = messageList.size() - 1; i >= 0; i--) {
            HashMap<String,String> data = messageList.get(i);
            String senderId = data.get("ID");
            String messageDateTime = data.get("DATE_TIME");
            if (senderId == null || messageDateTime == null) continue;
            if (messageDateTime.equals(dateTime) && senderId.equalsIgnoreCase(id)) {
                messageList.remove(i);
                break;
            }
        }
        talkContentAdapter.notifyDataSetChanged();
    }

    /**
     * Updates RECEIVE_COUNT on every row whose DATE_TIME equals date + time, whatever the sender,
     * e.g. an 8-digit date and a 6-digit time joined into 14 digits.
     */
    private void updateAdapterReceiveCount(String date,String time,int count) {
        if (messageList == null) return;
        if (date == null || time == null) return;

        String dateTime = date + time;
        for (int i = 0; i < messageList.size(); i++) {
            HashMap<String,String> data = messageList.get(i);
            String id = data.get("ID");
            String messageDateTime = data.get("DATE_TIME");
            // Separator rows have no ID, so they are skipped.
            if (id == null || messageDateTime == null) continue;
            if (messageDateTime.compareTo(dateTime) == 0) {
                data.put("RECEIVE_COUNT",Integer.toString(count));
                messageList.set(i,data);
            }
        }
        talkContentAdapter.notifyDataSetChanged();
    }

    /**
     * Same matching as the receive count, but sets READ_COUNT.
     */
    private void updateAdapterReadCount(String date,String time,int count) {
        if (messageList == null) return;
        if (date == null || time == null) return;

        String dateTime = date + time;
        for (int i = 0; i < messageList.size(); i++) {
            HashMap<String,String> data = messageList.get(i);
            String id = data.get("ID");
            String messageDateTime = data.get("DATE_TIME");
            if (id == null || messageDateTime == null) continue;
            if (messageDateTime.compareTo(dateTime) == 0) {
                data.put("READ_COUNT",Integer.toString(count));
                messageList.set(i,data);
            }
        }
        talkContentAdapter.notifyDataSetChanged();
    }

    /**
     * Upload progress: matching rows get SEND "Y" at 100, otherwise SEND "N" with the PERCENT
     * shown; at 100 PERCENT is left as it was.
     */
    private void updateAdapterSend(String fileName,String date,String time,int percent) {
        if (messageList == null) return;

        String dateTime = date + time;
        for (int i = 0; i < messageList.size(); i++) {
            HashMap<String,String> data = messageList.get(i);
            String content = data.get("CONTENT_STRING");
            String messageDateTime = data.get("DATE_TIME");
            if (content == null || messageDateTime == null) continue;
            if (content.equalsIgnoreCase(fileName) && messageDateTime.equals(dateTime)) {
                if (percent == 100)
                    data.put("SEND","Y");
                else {
                    data.put("SEND","N");
                    data.put("PERCENT",Integer.toString(percent));
                }
                messageList.set(i,data);
            }
        }
        talkContentAdapter.notifyDataSetChanged();

    }

    /**
     * Download progress for a named file. A length of 0 means not found on the server, -1 means
     * just requested, and a non-zero error stops processing.
     */
    private void updateAdapterReceive(String fileName,long file_length,long byte_offset,int error_code,String file_type) {
        if (file_length == 0) {
            updateFileNotFound(fileName,file_type);
            return;
        }

        int percent;

        // -1 marks a download that has just been requested
        if (file_length == -1) {
            // Every row with this content starts at 0 percent, so the progress display appears at
            // once.
            for (int i = 0; i < messageList.size(); i++) {
                HashMap<String,String> data = messageList.get(i);
                String content = data.get("CONTENT_STRING");
                if (content == null) continue;
                if (content.equalsIgnoreCase(fileName)) {
                    data.put("PERCENT","0");
                    messageList.set(i,data);
                }
            }
            talkContentAdapter.notifyDataSetChanged();
            return;
        }

        // An error is reported to the user only when it concerns the clip they are waiting to
        // play.
        if (error_code != 0) {
            String nowPlayFileName = playInfo.get("FILE_NAME");
            if (nowPlayFileName != null && nowPlayFileName.equalsIgnoreCase(fileName))
                Toast.makeText(TalkGroup.this, getResources().getString(R.string.save_file_error), Toast.LENGTH_LONG).show();
            return;
        }

        // Progress from bytes received; e.g. 512 of 2048 gives 25, and the float cast avoids
        // integer division giving 0.
        percent = (int) ((float) byte_offset / (float) file_length * 100f);

        // Sticker (ILL) downloads do not touch row progress, but the adapter is still refreshed so
        // the image can be drawn.
        if (!file_type.equalsIgnoreCase("ILL")) {
            for (int i = 0; i < messageList.size(); i++) {
                HashMap<String, String> data = messageList.get(i);
                String content = data.get("CONTENT_STRING");
                if (content == null) continue;
                if (content.equalsIgnoreCase(fileName)) {
                    if (percent == 100)
                        data.put("SEND", "Y");
                    else
                        data.put("SEND", "N");
                    data.put("PERCENT", Integer.toString(percent));
                    messageList.set(i, data);
                }
            }
        }
        talkContentAdapter.notifyDataSetChanged();

        // On completion it waits one second on the calling thread, then reads the clip's duration
        // or opens the file.
        if (percent == 100) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (file_type.equalsIgnoreCase("SOUND")) {
                String audioPath = linkFilePath.get("SOUND") + "/" + fileName;
                Utl.scanFile(TalkGroup.this, audioPath);
                HashMap<String, Object> soundInfo = new HashMap<String, Object>();
                try {
                    // Polls up to 50 times, 100 ms apart, storing each DURATION in playInfo and
                    // stopping at the first non-zero one.
                    for (int i = 0; i < 50; i++) {
                        if (Utl.getSoundInfo(TalkGroup.this, audioPath, soundInfo)) {
                            playInfo.put("DURATION", (String) soundInfo.get("DURATION"));
                            if (!((String) soundInfo.get("DURATION")).equalsIgnoreCase("0"))
                                break;
                        }
                        Thread.sleep(100);
                        Utl.scanFile(TalkGroup.this, audioPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String nowPlayFileName = playInfo.get("FILE_NAME");

                // Playback starts automatically only for the clip the user tapped before the
                // download.
                if (nowPlayFileName != null && fileName.equalsIgnoreCase(nowPlayFileName)) {
                    String fullName = linkFilePath.get("SOUND") + "/" + fileName;

                    // Any other clip still playing is stopped first, so one player and one ticker
                    // exist at a time.
                    if (player != null) stopPlayer();

                    player = new MediaPlayer();
                    player.setOnCompletionListener(TalkGroup.this);
                    if (Utl.playSound(player, fullName)) {
                        showDurationThread = new Thread(updatePlayStatusRunnable);
                        showDurationThread.start();
                    }
                }
            }
            else if (file_type.equalsIgnoreCase("FILE")) {
                // A completed file download is opened at once with a viewer chosen by its
                // extension's MIME type, after a media scan.
                HashMap<String,String> fileInfo = new HashMap<String,String>();
                if (NKGonLineDBUtl.dbQueryMapFile(TalkGroup.this,fileName,fileInfo)) {
                    String sourceFileName = fileInfo.get("SOURCE_NAME");
                    if (sourceFileName != null) {
                        String ext = Utl.getFileExt(sourceFileName);
                        String mime = Utl.getMimeType(TalkGroup.this,ext);
                        Utl.scanFile(TalkGroup.this,sourceFileName);
                        try {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? FileProvider.getUriForFile(TalkGroup.this, TalkGroup.this.getPackageName() + ".provider", new File(sourceFileName)) : Uri.fromFile(new File(sourceFileName));
                            intent.setDataAndType(uri, mime);
                            startActivity(intent);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins separate date and time into DATE_TIME before updating; any null argument skips the
     * update.
     */
    private void updateAdapterDuration(String fileName,String date,String time,String play,String duration) {
        if (fileName == null || date == null || time == null || play == null || duration == null) return;
        String dateTime = date + time;
        updateAdapterDuration(fileName,dateTime,play,duration);
    }

    /**
     * Sets PLAY (uppercased) and DURATION on every row matching both file name and DATE_TIME, then
     * refreshes.
     */
    private void updateAdapterDuration(String fileName, String dateTime, String play, String duration) {
        if (messageList == null) return;
        if (fileName == null || dateTime == null || play == null || duration == null) return;

        for (int i = 0; i < messageList.size(); i++) {
            HashMap<String,String> data = messageList.get(i);
            String content = data.get("CONTENT_STRING");
            String messageDateTime = data.get("DATE_TIME");
            if (content == null || messageDateTime == null) continue;
            if (content.equalsIgnoreCase(fileName) && messageDateTime.equals(dateTime)) {
                data.put("PLAY",play.toUpperCase());
                data.put("DURATION",duration);
                messageList.set(i,data);
            }
        }
        talkContentAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on a worker thread started on each service connection, one thread at a time, so a
     * later connection waits for the batch in hand. For each queued picture it
     * compresses two sizes, records the thumbnail, sends the picture, and adds the row on the UI
     * thread. Texts queued meanwhile are sent afterwards, before the busy flag clears.
     */
    private synchronized void processPhotoQueue() {
        // Returning here leaves photoQueueBusy untouched.
        if (photoQueue == null || linkFilePath == null) return;

        // Set under the talkQueue lock so the send button sees the busy phase begin together with
        // queue changes.
        synchronized (talkQueue) {
            photoQueueBusy = true;
        }

        // One map reused for every photo; getLinkFileName refills FILE_NAME and SMALL_FILE_NAME
        // each round.
        HashMap<String,String> fileNameData = new HashMap<String,String>();

        while (true) {
            HashMap<String, Object> queue_item;
            synchronized (photoQueue) {
                queue_item = photoQueue.poll();
            }
            if (queue_item == null) break;
            final String fileName = (String) queue_item.get("FILE_NAME");
            // The queued ID must be a Long; unboxing a missing value would throw here.
            final long id = (Long) queue_item.get("ID");

            Utl.getLinkFileName(TalkGroup.this, fileName, fileDownloadId, fileNameData);

            // A large copy (size limit 1280) is written under the link name in IMAGE_SEND, then a
            // small copy (limit 400) under the small name.
            Utl.compressImageFile(fileName, linkFilePath.get("IMAGE_SEND") + "/" + fileNameData.get("FILE_NAME"), 1280);

            String smallFileName = linkFilePath.get("IMAGE_SEND") + "/" + fileNameData.get("SMALL_FILE_NAME");

            Utl.compressImageFile(fileName, smallFileName, 400);

            // The small copy is recorded in the DB as a PHOTO for this conversation.
            NKGonLineDBUtl.dbInsertImage(TalkGroup.this, groupId, smallFileName, fileNameData.get("FILE_NAME"), "PHOTO", "");

            // Only camera jobs carry DELETE; album jobs have no such key, so the cast throws and
            // the catch skips deletion.
            try {
                if ((Boolean) queue_item.get("DELETE"))
                    Utl.deleteCameraFile(TalkGroup.this, fileName, id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The timestamp is taken after compression, so it reflects when the photo is actually
            // sent.
            final String dateTime = Utl.getDateTimeString();
            if (myService != null) {
                // NOTIFY is passed through, so only the last photo of a batch asks for a
                // notification.
                if (!myService.sendPhotoGroup(isGroup, groupId, fileNameData.get("FILE_NAME"), fileNameData.get("SMALL_FILE_NAME"),
                        dateTime.substring(0, 8), dateTime.substring(8, 14), (Boolean) queue_item.get("NOTIFY"))) {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TalkGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            final String hdFileName = fileNameData.get("FILE_NAME");
            // The row is added through the handler because this runs on the worker thread and the
            // list belongs to the UI thread.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    addTalkItem("PHOTO", myId, "", dateTime, null, hdFileName, 0, 0, "N", false, true, true);
                }
            });
            // The one-second pause keeps each photo's DATE_TIME distinct.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Drains queued texts, then ends the busy phase only if the queue is still empty under the
        // lock; a text queued during the drain makes the loop run again.
        while (true) {
            processTalkQueue();
            synchronized (talkQueue) {
                if (talkQueue.isEmpty()) {
                    photoQueueBusy = false;
                    break;
                }
            }
        }
    }

    /**
     * Sends queued texts one by one on the worker thread; each gets a fresh timestamp, and its row
     * is added through the handler.
     */
    private void processTalkQueue() {
        if (talkQueue == null) return;

        while (true) {
            HashMap<String, String> queue_item;
            synchronized (talkQueue) {
                queue_item = talkQueue.poll();
            }
            if (queue_item == null) break;
            final String id = queue_item.get("ID");
            String talk = queue_item.get("TALK");
            final String dateTime = Utl.getDateTimeString();
            // Updated here too, so a text sent from the button right after still waits if the
            // second has not changed.
            lastTalkTime = dateTime;
            final String talk_final = talk;
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    addTalkItem("TEXT", myId, "", dateTime, null, talk_final, 0, 0, "N", false, true, true);
                }
            });
            // Read once into a local, because onStop or a disconnect can clear the field between
            // the check and the call.
            SocketService service = myService;
            // An unbound service counts as a failed send; the row has already been added and only
            // a toast follows.
            if (service == null || !service.sendTalkGroup(isGroup, id, talk, dateTime)) {
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TalkGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Spaces texts one second apart so their DATE_TIME values stay distinct.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

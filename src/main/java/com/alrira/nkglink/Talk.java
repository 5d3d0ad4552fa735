/*
 * Runs a one-to-one chat screen. It loads the conversation with one friend from the local TALK
 * table into messageList, which TalkContentAdapter displays, and keeps that list in step with
 * broadcasts from the bound SocketService. Those broadcasts report new messages, delivery and read
 * receipts, transfer progress and the friend's status. Outgoing text, emoticons, photos, voice
 * recordings and files are first added to messageList as own rows keyed by a local DATE_TIME
 * string, then handed to the service, whose later broadcasts find the row again by that key. The
 * service reference exists only between onServiceConnected and onStop, so work that needs it is
 * deferred to the connection callback. Photos, and texts typed while photos upload, go through two
 * queues drained on a background thread, with UI changes posted back through myHandler.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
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
import android.text.Editable;
import android.text.TextWatcher;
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

public class Talk extends Activity implements MediaPlayer.OnCompletionListener
{
    /**
     * friendId_tv's text is the conversation key used throughout: DB queries, service calls and
     * broadcast filtering all read the friend id from this view rather than from a field, and a
     * message broadcast for another id rewrites it to switch conversations.
     */
    private TextView friendName_tv, friendId_tv;
    private TextView topDate;
    private LinearLayout typing_layout;
    private TextView typingDot_tv;
    /**
     * Time in milliseconds of the last TYPING notice sent to the friend; 0 means the next
     * non-empty keystroke sends one at once.
     */
    private long typingTime;
    private ListView talk_lv;
    private ImageButton add_btn, face_btn, send_btn, menu_btn;
    private EditText keyin_edit;

    private GridView tool_gv, menu_gv;
    /**
     * Icons of the attachment grid by position: the tool click handler treats positions 0 to 4 as
     * album, camera, recording, file and extension call. The last toolText entry is replaced by
     * the friend's extension number when a soft phone is installed.
     */
    private Integer[] toolImageID =    {
                                        R.drawable.ic_insert_photo_black_24dp,
                                        R.drawable.ic_photo_camera_black_24dp,
                                        R.drawable.ic_mic_black_24dp,
                                        R.drawable.ic_file_upload_black_24dp,
                                        R.drawable.ic_call_black_24dp
                                       };
    private String[] toolText = null;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int selectAlbumRequestCode = 1, startCameraRequestCode = 2, fileExplorerRequestCode = 3;

    private LinearLayout mic_layout;
    private ImageView mic_record_iv;
    private TextView mic_record_time_tv;
    /**
     * True while a recording is in progress; the one-second tick thread loops on it, and
     * processMicActionUp ignores a release while it is false.
     */
    private boolean pressMic;
    /**
     * Whole seconds recorded so far, incremented on the main thread by the tick loop; a value
     * under 1 rejects the recording as too short.
     */
    private int recordCount;
    private String recordName = null;
    private MediaRecorder recorder = null;

    /**
     * Menu grid icons; element 1 also stores the friend's notification state, since the menu click
     * compares it with the notifications-off icon to decide which way to toggle.
     */
    private Integer[] menuImageID =    {
                                        R.drawable.ic_person_add_black_24dp,
                                        R.drawable.ic_notifications_off_black_24dp,
                                        R.drawable.ic_music_note_black_24dp
                                       };
    private String[] menuText = null;

    /**
     * Action name, package name plus ".my_broadcast", that the receiver is registered for in
     * onStart.
     */
    private String MY_BROADCAST;
    private SimpleDateFormat shortTimeFormatter, monthDayTimeFormatter, dateFormatter, dateTimeFormatter;
    /**
     * fileDownloadId is country code plus mobile when a mobile is stored, otherwise myId, and is
     * passed to Utl.getLinkFileName when naming sent photos, files and recordings.
     * lastRecordDateTime holds the newest row's DATE_TIME from the previous DBToTalk so the list
     * is repositioned only when that changes. preDateString is the day of the last date separator
     * added.
     */
    private String myId, myName, lastRecordDateTime, preDateString, myCountryCode, myMobile, fileDownloadId;
    /**
     * refreshId is set when a broadcast switches to another id and makes the next onResume skip
     * cancelling the service notification. haveResume records that onResume ran while unbound, so
     * onServiceConnected does its work. The two list flags track whether the list rests at its
     * last row.
     */
    private boolean refreshId, haveResume, listViewIsScrollBottom, listViewIsBottom;
    /**
     * Non-null only between onServiceConnected and onStop or a disconnect; every use checks it for
     * null first.
     */
    private SocketService myService = null;

    /**
     * Rows shown by talkContentAdapter and shared with it by reference, so each change here must
     * be followed by notifyDataSetChanged on the main thread. Each row is a string map with TYPE,
     * ID, NAME, DATE_TIME and CONTENT_STRING, plus per-type keys such as PLAY, DURATION, REQUEST,
     * PERCENT or FILE_NOT_FOUND; TYPE DATE rows are day separators.
     */
    private ArrayList<HashMap<String, String>> messageList = null;;
    /**
     * Folder paths by kind (SOUND, SOUND_SEND, IMAGE_SEND and others), filled once by
     * Utl.getLinkFilePath in initial.
     */
    private HashMap<String, String> linkFilePath = null;
    private TalkContentAdapter talkContentAdapter;

    /**
     * Photos waiting to be compressed and sent, filled on the main thread in onActivityResult and
     * drained by processPhotoQueue on a worker thread; each access is synchronized on the list
     * itself.
     */
    private LinkedList<HashMap<String, Object>> photoQueue = null;
    /**
     * True while processPhotoQueue runs; read and written only under the talkQueue lock. While it
     * is true the send button queues text in talkQueue instead of sending it, so texts do not
     * overtake photos still being sent.
     */
    private boolean photoQueueBusy;
    private LinkedList<HashMap<String, String>> talkQueue = null;

    /**
     * Created on the main thread, so runnables posted from worker threads touch views and
     * messageList on the main thread.
     */
    private Handler myHandler = new Handler();
    /**
     * Content URI returned by Utl.startCamera, kept until the camera result arrives; the file
     * behind it is deleted if the capture does not return RESULT_OK.
     */
    private Uri photoUri = null;

    private PopupWindow faceWindow = null;
    /**
     * Set after the user opens the emoticon picker, so the next face button press rebuilds the
     * popup.
     */
    private boolean reCreateFaceWindow;
    /**
     * The kind icon currently highlighted in the popup's top strip.
     */
    private View nowEmoticonsKindView = null;
    /**
     * One list used twice: first filled with one entry per emoticon kind to build the strip, then
     * refilled with the images of the chosen kind for the grid adapter.
     */
    private ArrayList<HashMap<String, Object>> emoticonsDataList = null;
    private EmoticonsAdapter emoticonsAdapter = null;

    /**
     * lastTalkTime is the timestamp of the last text sent, used to keep two texts from sharing a
     * DATE_TIME. serverGMT is the stored server offset that addTalkItem uses to convert
     * SERVER_DATE_TIME.
     */
    private String lastTalkTime = null, serverGMT;

    /**
     * Thread running updatePlayStatusRunnable for the current playback; posted ticks compare
     * themselves with it, so stale ticks are dropped.
     */
    private Thread showDurationThread = null;
    private MediaPlayer player = null;
    /**
     * FILE_NAME, DATE_TIME and DURATION of the sound being played or waited for; a completed
     * download of that FILE_NAME starts playback.
     */
    private HashMap<String, String> playInfo = new HashMap<>();

    /**
     * File picked in the file explorer, sent by onServiceConnected and then cleared.
     */
    private String uploadFileName = null;

    private ImageView friendPhoto_iv = null;
    private TalkMenuAdapter talkMenuAdapter;
    private TalkToolAdapter talkToolAdapter;

    /**
     * Makes onServiceConnected send the opening codes to the friend only on the first connection
     * of this activity instance.
     */
    private boolean runOnlyOne = false;
    private Tracker mTracker = null;

    private ProgressDialog progress = null;
    /**
     * Set by onResume when the friend is not in the local DB; the next service connection calls
     * sendLeadingCodeQ and closes the screen if that returns false.
     */
    boolean needSendCodeQ = false;
    /**
     * Number of the two checked soft-phone packages that are installed, 0 to 2. Above 0 the last
     * tool shows the extension, and above 1 a chooser is shown.
     */
    private int softPhoneInstall = 0;
    /**
     * Friend's extension number, from the friend row or a later EXT_NO broadcast; null when
     * unknown.
     */
    private String extNo = null;

    /**
     * Each bind made in onStart ends here. The callbacks run on the main thread, so the view reads
     * and deferred work below happen in order with other UI events.
     */
    private ServiceConnection myServiceConnect = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            myService = ((SocketService.LocalBinder)service).getService();

            if (myService != null)
            {
                // onResume ran before the service was bound, so its resume call and read receipt
                // are done now.
                if (haveResume)
                {
                    haveResume = false;
                    myService.ActivityLoginServiceResume(friendId_tv.getText().toString(), false);
                    Utl.sendAlreadyRead(Talk.this, friendId_tv.getText().toString(), myService, 0);
                }

                // Started on every connection even when photoQueue is empty; an empty queue just
                // drains talkQueue and clears photoQueueBusy.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processPhotoQueue();
                    }
                }).start();

                // A file chosen in onActivityResult waits until here because sending needs the
                // service; sendAnyFile runs on the main thread.
                if (uploadFileName != null)
                {
                    sendAnyFile(uploadFileName);
                    uploadFileName = null;
                }

                if (!runOnlyOne)
                {
                    myService.sendLeadingCodeZZ8(friendId_tv.getText().toString());
                    // sendLeadingCode_Zh goes out only when no extension number is known yet and
                    // Utl.isAlrira accepts the friend id.
                    if (extNo == null)
                    {
                        if (Utl.isAlrira(friendId_tv.getText().toString()))
                            myService.sendLeadingCode_Zh(friendId_tv.getText().toString());
                    }
                    runOnlyOne = true;
                }

                if (needSendCodeQ)
                {
                    needSendCodeQ = false;
                    // A false result from sendLeadingCodeQ closes the screen and any waiting
                    // progress dialog, because the friend lookup started in onResume cannot go on.
                    if (!myService.sendLeadingCodeQ(friendId_tv.getText().toString(), myId))
                    {
                        if (progress != null)
                        {
                            progress.dismiss();
                            progress = null;
                        }
                        finish();
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            myService = null;
            haveResume = false;
        }
    };

    /**
     * Counts playback seconds for the row named in playInfo: each loop posts one tick to the main
     * thread, which marks the row as playing with the elapsed count as its DURATION, then sleeps
     * one second. One instance serves every playback, so count is shared. stopPlayer's interrupt
     * ends the loop at the next sleep, and count goes back to 0 for the next play.
     */
    private Runnable updatePlayStatusRunnable = new Runnable() {
        private int count = 0;

        public void run() {
            final Thread ticker = Thread.currentThread();
            try {
                while (true) {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A tick posted just before stopPlayer must not mark the row again.
                            if (ticker != showDurationThread) return;
                            // count++ runs here on the main thread, so the first tick shows 0 and
                            // later ticks 1, 2, 3 at one-second spacing.
                            updateAdapterDuration(playInfo.get("FILE_NAME"), playInfo.get("DATE_TIME"), "Y", Integer.toString(count++));
                        }
                    });

                    Thread.sleep(1000);
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
                count = 0;
            }
        }
    };

    /**
     * Dispatches on the TYPE extra; a missing or unknown type is ignored.
     */
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String msgType = intent.getStringExtra("TYPE");
            if (msgType == null)
                return;

            // A new message for this or another friend reloads the whole conversation from the DB.
            // If the id differs, the screen switches to that friend, and refreshId keeps the next
            // onResume from cancelling the notification.
            if (msgType.equalsIgnoreCase("TEXT") || msgType.equalsIgnoreCase("PHOTO")
                    || msgType.equalsIgnoreCase("ILL") || msgType.equalsIgnoreCase("SOUND") || msgType.equalsIgnoreCase("FILE"))
            {
                typing_layout.setVisibility(View.GONE);

                String id = intent.getStringExtra("ID");
                String name = intent.getStringExtra("NAME");
                if (!friendId_tv.getText().toString().equalsIgnoreCase(id))
                {
                    friendName_tv.setText(name);
                    refreshId = true;
                }
                friendId_tv.setText(id);
                DBToTalk(id, 0);
            }
            else if (msgType.equalsIgnoreCase("ADD_FRIEND"))
            {
                // Reply to the lookup started in onResume: once the friend exists, the progress
                // dialog is dismissed and onResume runs again to load the conversation.
                String id = intent.getStringExtra("ID");
                if (id.equalsIgnoreCase(friendId_tv.getText().toString()))
                {
                    if (progress != null)
                    {
                        progress.dismiss();
                        progress = null;
                    }
                    onResume();
                }
            }
            else if (msgType.equalsIgnoreCase("CREATE_TEMP_GROUP"))
            {
                // A temporary group was created from this chat, so this screen is replaced by the
                // group screen with the same extras.
                Intent toTalkGroup = new Intent(Talk.this, TalkGroup.class);
                toTalkGroup.putExtra("IS_GROUP", intent.getStringExtra("IS_GROUP"));
                toTalkGroup.putExtra("NAME", intent.getStringExtra("NAME"));
                toTalkGroup.putExtra("ID", intent.getStringExtra("ID"));
                startActivity(toTalkGroup);
                finish();
                return;
            }
            else if (msgType.equalsIgnoreCase("FRIEND_STATUS"))
            {
                processFriendStatus(intent.getStringExtra("ID"), intent.getStringExtra("NAME"), intent.getStringExtra("STATUS"));
            }
            else if (msgType.equalsIgnoreCase("NO_NKGLINK"))
            {
                // A lookup answer for this friend that ends the chat: the waiting dialog is
                // closed, a message shows the id with R.string.not_install_nkglink, and OK
                // finishes the activity.
                String id = intent.getStringExtra("ID");
                if (id.equalsIgnoreCase(friendId_tv.getText().toString()))
                {
                    if (progress != null)
                    {
                        progress.dismiss();
                        progress = null;
                    }

                    String msg = String.format("%s\n%s", id, getResources().getString(R.string.not_install_nkglink));
                    new AlertDialog.Builder(context)
                            .setTitle("")
                            .setMessage (msg)
                            .setPositiveButton (R.string.ok, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    finish();
                                }
                            })
                            .show();
                }
            }
            else if (msgType.equalsIgnoreCase("REFRESH_RECEIVE_COUNT"))
            {
                // Receipts carry the message's date and time separately; the update methods join
                // them to match a row's DATE_TIME.
                updateAdapterReceiveCount(intent.getStringExtra("DATE"), intent.getStringExtra("TIME"));
            }
            else if (msgType.equalsIgnoreCase("REFRESH_READ_COUNT"))
            {
                updateAdapterReadCount(intent.getStringExtra("DATE"), intent.getStringExtra("TIME"));
            }
            else if (msgType.equalsIgnoreCase("REFRESH_SEND"))
            {
                // Upload progress for an own photo, sound or file row, matched by file name and
                // DATE_TIME.
                updateAdapterSend(intent.getStringExtra("FILE_NAME"), intent.getStringExtra("DATE"), intent.getStringExtra("TIME"), intent.getIntExtra("PERCENT", 0));
            }
            else if (msgType.equalsIgnoreCase("REFRESH_FILE_RECEIVE"))
            {
                // Download progress; a FILE_LENGTH of 0 or -1 is a special value handled in
                // updateAdapterReceive.
                updateAdapterReceive(intent.getStringExtra("FILE_NAME"), intent.getLongExtra("FILE_LENGTH", 0), intent.getLongExtra("BYTE_OFFSET", 0),
                        intent.getIntExtra("ERROR", 0), intent.getStringExtra("FILE_TYPE"));
            }
            else if (msgType.equalsIgnoreCase("REFRESH_FRIEND"))
            {
                Bitmap photo = NKGonLineDBUtl.dbQueryFriendPhoto(Talk.this, friendId_tv.getText().toString());
                if (photo != null)
                    friendPhoto_iv.setImageBitmap(Utl.getCircleBitmap(photo));
            }
            else if (msgType.equalsIgnoreCase("TERMINAL"))
            {
                String id = intent.getStringExtra("CONTENT");
                // Only a TERMINAL notice whose CONTENT equals the current friend id shows the
                // dialog that closes the screen.
                if (id != null && id.equalsIgnoreCase(friendId_tv.getText().toString()))
                {
                    new AlertDialog.Builder(context)
                            .setTitle("")
                            .setMessage (id + " invalid")
                            .setPositiveButton (R.string.ok, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    finish();
                                }
                            })
                            .show();
                }
            }
            else if (msgType.equalsIgnoreCase("EXT_NO"))
            {
                // The extension replaces the last tool label only when a soft phone is installed;
                // otherwise extNo is only stored for dialing and for onServiceConnected.
                extNo = intent.getStringExtra("CONTENT");

                if (extNo != null && toolText != null && talkToolAdapter != null && softPhoneInstall > 0 && toolText.length > 0)
                {
                    toolText[toolText.length - 1] = extNo;
                    talkToolAdapter.setHaveSoftPhone(softPhoneInstall);
                    talkToolAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * All setup happens in initial(); the receiver and the service binding come later, in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_talk);

        initial();
    }

    /**
     * Stops playback and any recording still running, then saves the unsent text as the friend's
     * last input, which initial() restores when no TALK_CONTENT extra is given.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayer();
        pressMic = false;
        if (recorder != null)
        {
            try {
                recorder.stop();
                recorder.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            recorder = null;
        }

        String draft = keyin_edit.getText().toString().trim();
        NKGonLineDBUtl.dbUpdateFriendLastKeyin(this, friendId_tv.getText().toString(), draft);
    }

    /**
     * Loads or reloads the conversation each time the screen returns. If the friend is unknown
     * locally, it instead shows a wait dialog and leaves the lookup to onServiceConnected via
     * needSendCodeQ.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!NKGonLineDBUtl.dbExistFriend(Talk.this, friendId_tv.getText().toString()))
        {
            needSendCodeQ = true;
            progress = ProgressDialog.show(Talk.this, getResources().getString(R.string.friend_menu), getResources().getString(R.string.seek_wait));
            return;
        }

        // Screen views are reported only when initial() found Play services and obtained a
        // tracker.
        if (mTracker != null)
        {
            mTracker.setScreenName("個人對話");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Own id, name and fileDownloadId are read again from preferences before the reload.
        getSelfIdName();
        DBToTalk(friendId_tv.getText().toString(), 0);
        // Without a bound service, the resume call and read receipt wait for onServiceConnected
        // through haveResume.
        if (myService != null) {
            myService.ActivityLoginServiceResume(friendId_tv.getText().toString(), false);
            Utl.sendAlreadyRead(Talk.this, friendId_tv.getText().toString(), myService, 0);
        }
        else
            haveResume = true;
        if (!refreshId)
        {
            NotificationManager mNotifyMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(SocketService.NOTIFY_ID);
        }
        refreshId = false;
    }

    /**
     * Registers the receiver and binds the service on every start; onStop undoes both, so each
     * start is matched by one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        NotificationManager mNotifyMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(SocketService.NOTIFY_ID);

        Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));
        // Cleared before binding, so nothing uses a reference from before the last onStop until
        // the new connection arrives.
        myService = null;
        bindService(new Intent(Talk.this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (myService != null)
            myService.ActivityLoginServicePause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Matches the registration and bind in onStart; myService is cleared here because
        // unbindService does not call onServiceDisconnected.
        unregisterReceiver(myBroadcastReceiver);
        unbindService(myServiceConnect);
        myService = null;
        PreferenceForLink.saveUpdateChat(this, true);
        PreferenceForLink.saveUpdateFriend(this, true);
    }

    /**
     * Each picker result only records work: photos go to photoQueue and a file to uploadFileName.
     * Both are sent from onServiceConnected once the binding made in onStart completes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // When a camera capture does not return RESULT_OK, the file behind photoUri is still
        // removed through Utl.deleteCameraFile.
        if (resultCode != RESULT_OK)
        {
            if (requestCode == startCameraRequestCode && photoUri != null)
            {
                HashMap<String, Object> fileMap = Utl.getFileRealPath(this, photoUri);
                if (fileMap != null)
                    Utl.deleteCameraFile(this, (String) fileMap.get("FILE_NAME"), (Long) fileMap.get("ID"));

                photoUri = null;
            }
            return;
        }

        switch(requestCode)
        {
            case selectAlbumRequestCode:
                long[] id = data.getLongArrayExtra("ID");
                String[] fileName = data.getStringArrayExtra("FILE_NAME");
                // The album screen returns parallel arrays of media-store ids and paths; both must
                // be present and of equal length, or nothing is queued.
                if (id == null || fileName == null || photoQueue == null)
                    return;
                if (id.length != fileName.length)
                    return;

                for (int i = 0; i < fileName.length; i++)
                {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("FILE_NAME", fileName[i]);
                    map.put("ID", id[i]);
                    map.put("DELETE", false);

                    // Only the last photo of a batch carries NOTIFY true: three photos give false,
                    // false, true, and a single photo gives true.
                    if (fileName.length < 2)
                        map.put("NOTIFY", true);
                    else
                    {
                        if (i < fileName.length - 1)
                            map.put("NOTIFY", false);
                        else
                            map.put("NOTIFY", true);
                    }

                    synchronized (photoQueue) {
                        photoQueue.add(map);
                    }
                }

                break;
            case startCameraRequestCode:
                // Camera photos are marked DELETE, so processPhotoQueue removes the original after
                // making the copies it sends.
                if (photoUri != null)
                {
                    HashMap<String, Object> map = Utl.getFileRealPath(this, photoUri);
                    if (map != null)
                    {
                        map.put("NOTIFY", true);
                        map.put("DELETE", true);
                        synchronized (photoQueue) {
                            photoQueue.add(map);
                        }
                    }
                    photoUri = null;
                }
                break;
            case fileExplorerRequestCode:
                Bundle bundle = data.getExtras();
                if (bundle != null)
                {
                    String file = bundle.getString("FILE_NAME");
                    File sourceFile = new File(file);

                    // Files over 50,000,000 bytes are refused with a message and are not recorded
                    // for upload.
                    if (sourceFile.length() > 50000000)
                    {
                        Utl.ShowMessage(Talk.this, getResources().getString(R.string.file), getResources().getString(R.string.file_too_large));
                        return;
                    }

                    uploadFileName = bundle.getString("FILE_NAME");
                }
                break;
        }
    }

    /**
     * Back first closes the open panel, checking mic, then tool, then menu, and leaves the screen
     * only when none is open; the list is undimmed in every case.
     */
    @Override
    public void onBackPressed()
    {
        talk_lv.setAlpha(1.0f);
        if (mic_layout.getVisibility() == View.VISIBLE)
            mic_layout.setVisibility(View.GONE);
        else if (tool_gv.getVisibility() == View.VISIBLE)
            tool_gv.setVisibility(View.GONE);
        else if (menu_gv.getVisibility() == View.VISIBLE)
            menu_gv.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    /**
     * The end of playback resets the row the same way a manual stop does.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        stopPlayer();
    }

    /**
     * Finds views and reads the friend from the intent extras: the ID lower-cased, NAME, Photo
     * bytes and TALK_CONTENT. It then fills the rest from the friend's DB row and preferences, and
     * attaches listeners. It must run before onStart, since the receiver and later callbacks use
     * the views and lists created here.
     */
    private void initial()
    {
        if (Utl.checkPlayServices(Talk.this))
        {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }

        MY_BROADCAST = getPackageName() + ".my_broadcast";
        toolText = getResources().getStringArray(R.array.talk_tool_text_array);
        menuText = getResources().getStringArray(R.array.talk_menu_text_array);
        // TIME for own rows uses shortTimeFormatter and for other rows monthDayTimeFormatter.
        // dateFormatter labels day separators, and dateTimeFormatter parses SERVER_DATE_TIME.
        shortTimeFormatter = new SimpleDateFormat("a hh:mm");
        monthDayTimeFormatter = new SimpleDateFormat("MM/dd\na hh:mm");
        dateFormatter = new SimpleDateFormat("yyyy/MM/dd");
        dateTimeFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

        Bundle bundle = getIntent().getExtras();
        friendName_tv = (TextView) findViewById(R.id.talk_friend_name_textView);
        friendId_tv = (TextView) findViewById(R.id.talk_friend_email_textView);
        if (bundle != null)
        {
            friendName_tv.setText(bundle.getString("NAME"));
            String idString = bundle.getString("ID");
            // The id is lower-cased here but upper-cased in DBToTalk's queries, and compared
            // case-insensitively elsewhere.
            if (idString != null)
                friendId_tv.setText(idString.toLowerCase());
        }
        topDate = (TextView) findViewById(R.id.talk_date_textView);
        typing_layout = (LinearLayout) findViewById(R.id.talk_friend_typing_layout);
        typingDot_tv = (TextView) findViewById(R.id.talk_friend_typing_dot_textView);
        typingTime = 0;

        messageList = new ArrayList<>();
        // messageList is passed to the adapter by reference; later code changes it in place and
        // then only notifies the adapter.
        talkContentAdapter = new TalkContentAdapter(this, messageList, "0", null);
        talk_lv = (ListView) findViewById(R.id.talk_listView);
        talk_lv.setAdapter(talkContentAdapter);

        byte[] portrait = null;
        if (bundle != null)
            portrait = bundle.getByteArray("Photo");
        friendPhoto_iv = (ImageView) findViewById(R.id.talk_friend_imageview);
        // A photo passed in the extras is used directly; otherwise the stored friend photo is
        // used, if there is one.
        if (portrait != null)
        {
            friendPhoto_iv.setImageBitmap(Utl.getCircleBitmap(BitmapFactory.decodeByteArray(portrait, 0, portrait.length)));
        }
        else
        {
            Bitmap photo = NKGonLineDBUtl.dbQueryFriendPhoto(Talk.this, friendId_tv.getText().toString());
            if (photo != null)
                friendPhoto_iv.setImageBitmap(Utl.getCircleBitmap(photo));
        }

        add_btn = (ImageButton)findViewById(R.id.talk_add_imageButton);
        face_btn = (ImageButton)findViewById(R.id.talk_face_imageButton);
        send_btn = (ImageButton)findViewById(R.id.talk_send_imageButton);
        keyin_edit = (EditText) findViewById(R.id.talk_edit);

        tool_gv = (GridView)findViewById(R.id.talk_tool_gridview);
        talkToolAdapter = new TalkToolAdapter(this, toolImageID, toolText, 0);
        tool_gv.setAdapter(talkToolAdapter);
        // Counts how many of the two soft-phone packages are installed; the extension tool and its
        // chooser depend on this count.
        softPhoneInstall = 0;
        if (Utl.checkAppInstall(this, "com.zoiper.android.app"))
            softPhoneInstall++;
        if (Utl.checkAppInstall(this, "com.yeastar.linkus"))
            softPhoneInstall++;

        mic_layout = (LinearLayout) findViewById(R.id.talk_mic_layout);
        mic_record_iv = (ImageView) findViewById(R.id.talk_mic_imageView);
        mic_record_time_tv = (TextView) findViewById(R.id.talk_mic_time_textView);
        pressMic = false;
        recordCount = 0;

        menu_btn = (ImageButton)findViewById(R.id.talk_menu_imageButton);
        menu_gv = (GridView)findViewById(R.id.talk_menu_gridview);
        talkMenuAdapter = new TalkMenuAdapter(this, menuImageID, menuText);
        menu_gv.setAdapter(talkMenuAdapter);

        // lastRecordDateTime starts empty, so the first DBToTalk that finds rows with a non-empty
        // newest DATE_TIME positions the list.
        lastRecordDateTime = "";
        refreshId = false;
        haveResume = false;
        reCreateFaceWindow = false;
        photoQueueBusy = false;
        listViewIsScrollBottom = false;
        listViewIsBottom = false;
        lastTalkTime = Utl.getDateTimeString();

        getSelfIdName();
        serverGMT = PreferenceForLink.getServerGMT(this);
        linkFilePath = new HashMap<>();
        Utl.getLinkFilePath(this, linkFilePath);
        photoQueue = new LinkedList<>();
        talkQueue = new LinkedList<>();
        // Built now so the face button can show it at once; null when there are no emoticons or
        // building failed.
        faceWindow = createEmoticonsPopupWindow();

        HashMap<String, String> setup = new HashMap<>();
        PreferenceForLink.getNotifySetup(this, setup);
        // Global default, used only when the friend row has no IS_NOTIFY value.
        boolean isNotify = Boolean.parseBoolean(setup.get("MESSAGE_PERSONAL_NOTIFY"));
        String friendIsNotify = null;

        HashMap<String, String> friendMap = new HashMap<>();
        if (NKGonLineDBUtl.dbQueryFriend(Talk.this, friendId_tv.getText().toString(), friendMap))
        {
            friendIsNotify = friendMap.get("IS_NOTIFY");

            extNo = friendMap.get("EXT_NO");
            // The last tool label shows the friend's extension only when it is non-empty and at
            // least one soft phone is installed.
            if (extNo != null && extNo.length() > 0 && softPhoneInstall > 0)
            {
                toolText[toolText.length - 1] = extNo;
                talkToolAdapter.setHaveSoftPhone(softPhoneInstall);
                talkToolAdapter.notifyDataSetChanged();
            }

            // The name from the DB is used only when the intent had extras but no NAME.
            if (bundle != null && bundle.getString("NAME") == null)
                friendName_tv.setText(friendMap.get("NAME"));
        }
        // Item 1 shows the action opposite to the current state: with notifications on (IS_NOTIFY
        // "Y", or the global default true) it offers to turn them off, and otherwise to turn them
        // on.
        if (friendIsNotify != null)
        {
            if (friendIsNotify.equals("Y"))
            {
                menuImageID[1] = R.drawable.ic_notifications_off_black_24dp;
                menuText[1] = getResources().getString(R.string.notify_off);
            }
            else
            {
                menuImageID[1] = R.drawable.ic_notifications_black_24dp;
                menuText[1] = getResources().getString(R.string.notify_on);
            }
        }
        else
        {
            if (isNotify)
            {
                menuImageID[1] = R.drawable.ic_notifications_off_black_24dp;
                menuText[1] = getResources().getString(R.string.notify_off);
            }
            else
            {
                menuImageID[1] = R.drawable.ic_notifications_black_24dp;
                menuText[1] = getResources().getString(R.string.notify_on);
            }
        }

        // An explicit TALK_CONTENT extra takes precedence over the draft saved by onDestroy.
        if (bundle != null && bundle.getString("TALK_CONTENT") != null)
            keyin_edit.setText(bundle.getString("TALK_CONTENT"));
        else if (friendMap.get("LAST_KEYIN") != null)
            keyin_edit.setText(friendMap.get("LAST_KEYIN"));

        setListeners();
    }

    /**
     * Wires every control. The panel buttons share one rule: the list is dimmed to half alpha
     * while a panel is open and restored to full alpha when it closes.
     */
    private void setListeners()
    {
        add_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // With the recording panel open, the add button closes it instead of toggling the
                // tool grid.
                if (mic_layout.getVisibility() == View.VISIBLE)
                {
                    mic_layout.setVisibility(View.GONE);
                    talk_lv.setAlpha(1.0f);
                }
                else
                {
                    menu_gv.setVisibility(View.GONE);
                    if (tool_gv.getVisibility() == View.GONE)
                    {
                        tool_gv.setVisibility(View.VISIBLE);
                        talk_lv.setAlpha(0.5f);
                    }
                    else
                    {
                        tool_gv.setVisibility(View.GONE);
                        talk_lv.setAlpha(1.0f);
                    }
                }
            }
        });

        face_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu_gv.setVisibility(View.GONE);
                tool_gv.setVisibility(View.GONE);
                // After new emoticons are chosen, the popup is rebuilt so its kind strip includes
                // them.
                if (reCreateFaceWindow)
                {
                    if (faceWindow != null)
                        faceWindow.dismiss();
                    faceWindow = createEmoticonsPopupWindow();
                    reCreateFaceWindow = false;
                }
                // A null window means createEmoticonsPopupWindow found no emoticons or failed, so
                // a message is shown instead.
                if (faceWindow != null)
                {
                    faceWindow.showAtLocation(talk_lv, Gravity.START | Gravity.TOP, 0, 0);
                    talk_lv.setAlpha(0.5f);
                }
                else
                    Toast.makeText(Talk.this, "記憶體不足， 無法叫出表情插圖的視窗。", Toast.LENGTH_LONG).show();
            }
        });

        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tool_gv.setVisibility(View.GONE);
                mic_layout.setVisibility(View.GONE);
                if (menu_gv.getVisibility() == View.GONE)
                {
                    menu_gv.setVisibility(View.VISIBLE);
                    talk_lv.setAlpha(0.5f);
                }
                else
                {
                    menu_gv.setVisibility(View.GONE);
                    talk_lv.setAlpha(1.0f);
                }
            }
        });

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked under the talkQueue lock that processPhotoQueue also uses, so a text
                // either joins the queue before the final drain or is sent directly after
                // photoQueueBusy is cleared.
                synchronized (talkQueue) {
                    if (photoQueueBusy)
                    {
                        String talk = keyin_edit.getText().toString();
                        if (talk.length() > 0)
                        {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ID", friendId_tv.getText().toString());
                            map.put("NAME", friendName_tv.getText().toString());
                            map.put("TALK", talk);
                            talkQueue.add(map);
                        }
                        keyin_edit.setText("");
                        return;
                    }
                }

                // DATE_TIME is the key that receipts and progress use to find a row. A text sent
                // with the same timestamp as the last one therefore waits one second on the main
                // thread to get a new timestamp.
                if (Utl.getDateTimeString().equals(lastTalkTime))
                {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Without a bound service, the typed text stays in the box and nothing is sent.
                if (myService != null)
                {
                    String talk = keyin_edit.getText().toString();
                    if (talk.length() > 0)
                    {
                        final String localDateTime = Utl.getDateTimeString();
                        lastTalkTime = localDateTime;
                        // The row is added before sending, so it shows at once with SEND N;
                        // receipts later update it by DATE_TIME.
                        addTalkItem("TEXT", "", "", localDateTime, null, talk, 0, 0, "N", false, true, true);
                        if (!myService.sendTalk(friendId_tv.getText().toString(), friendName_tv.getText().toString(), talk, localDateTime))
                            Toast.makeText(Talk.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                        keyin_edit.setText("");
                        // Resetting typingTime lets the next keystroke send a typing notice
                        // without the four-second wait.
                        typingTime = 0;
                    }
                }
            }
        });

        tool_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                tool_gv.setVisibility(View.GONE);
                switch (position)
                {
                    case 0: //相簿
                        talk_lv.setAlpha(1.0f);
                        Intent toSelectAlbum = new Intent(Talk.this, SelectAlbum.class);
                        startActivityForResult(toSelectAlbum, selectAlbumRequestCode);
                        break;
                    case 1:     //拍照
                        talk_lv.setAlpha(1.0f);
                        photoUri = Utl.startCamera(Talk.this, startCameraRequestCode);
                        break;
                    case 2: //錄音
                        talk_lv.setAlpha(0.5f);
                        mic_layout.setVisibility(View.VISIBLE);
                        break;
                    case 3: //檔案
                        talk_lv.setAlpha(1.0f);
                        Intent toFileExplorer = new Intent(Talk.this, FileExplorer.class);
                        startActivityForResult(toFileExplorer, fileExplorerRequestCode);
                        break;
                    case 4: //內線電話
                        talk_lv.setAlpha(1.0f);

                        // With both soft phones installed, the user picks one from a list whose
                        // index matches the launch switch below: 0 for the first package, 1 for
                        // the second.
                        if (softPhoneInstall > 1)
                        {
                            String[] list = new String[softPhoneInstall];

                            if (Utl.checkAppInstall(Talk.this, "com.zoiper.android.app"))
                                list[0] = "Zoiper";
                            if (Utl.checkAppInstall(Talk.this, "com.yeastar.linkus"))
                                list[1] = "Linkus";

                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The first package is opened with a plain VIEW intent
                                    // restricted to it; the second through its launch intent,
                                    // which getLaunchIntentForPackage returns as null if nothing
                                    // can be launched.
                                    Intent intent = new Intent();
                                    switch (which)
                                    {
                                        case 0:
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setPackage("com.zoiper.android.app");
                                            break;
                                        case 1:
                                            intent = getPackageManager().getLaunchIntentForPackage("com.yeastar.linkus");
                                            if (intent != null)
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            break;
                                    }

                                    // The extension number is passed as a tel URI; with no
                                    // extension the URI carries no number.
                                    if (intent != null)
                                    {
                                        if (extNo != null)
                                        {
                                            intent.setData(Uri.parse("tel://" + extNo));
                                        }
                                        else
                                        {
                                            intent.setData(Uri.parse("tel://"));
                                        }
                                    }

                                    // A missing handler is logged instead of ending the screen
                                    // with an exception.
                                    try {
                                        startActivity (intent);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.v("Test", "Intent.ACTION_VIEW:" + e.getMessage());
                                    }
                                }
                            };

                            ContextThemeWrapper ctw = new ContextThemeWrapper( Talk.this, R.style.AlertDialogCustom );
                            new AlertDialog.Builder(ctw)
                                    .setTitle("Dial " + extNo)
                                    .setCancelable(true)
                                    .setInverseBackgroundForced(true)
                                    .setIcon(R.drawable.phone)
                                    .setItems(list, listener)
                                    .show();
                        }
                        else
                        {
                            // With one soft phone installed, the VIEW intent is restricted to
                            // whichever of the two packages is present.
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            if (Utl.checkAppInstall(Talk.this, "com.zoiper.android.app"))
                                intent.setPackage("com.zoiper.android.app");
                            else if (Utl.checkAppInstall(Talk.this, "com.yeastar.linkus"))
                                intent.setPackage("com.yeastar.linkus");

                            if (extNo != null)
                                intent.setData(Uri.parse("tel://" + extNo));
                            else
                                intent.setData(Uri.parse("tel://"));
                            startActivity(intent);
                        }
                        break;
                }
            }
        });

        menu_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // For the id ORACLE the menu only closes, whichever item was clicked.
                if (friendId_tv.getText().toString().equalsIgnoreCase("ORACLE"))
                {
                    menu_gv.setVisibility(View.GONE);
                    return;
                }
                switch (position)
                {
                    case 0: //加入聊天群組
                        talk_lv.setAlpha(1.0f);
                        menu_gv.setVisibility(View.GONE);
                        Intent toGroupSelectFriend = new Intent(Talk.this, GroupSelectFriend.class);
                        toGroupSelectFriend.putExtra("SELF_ID", myId);
                        toGroupSelectFriend.putExtra("SELF_NAME", myName);
                        toGroupSelectFriend.putExtra("FRIEND_ID", friendId_tv.getText().toString());
                        toGroupSelectFriend.putExtra("FRIEND_NAME", friendName_tv.getText().toString());
                        toGroupSelectFriend.putExtra("IS_GROUP", "0");    //個人對話視窗加入群組
                        startActivity(toGroupSelectFriend);
                        break;
                    case 1: //開兒通知
                        // menuImageID[1] holds the state: the notifications-off icon means
                        // notifications are currently on, so a click turns them off and saves
                        // IS_NOTIFY N, and the other branch does the reverse.
                        if (menuImageID[1] == R.drawable.ic_notifications_off_black_24dp)
                        {
                            menuImageID[1] = R.drawable.ic_notifications_black_24dp;
                            menuText[1] = getResources().getString(R.string.notify_on);
                            NKGonLineDBUtl.dbUpdateFriendIsNotify(Talk.this, friendId_tv.getText().toString(), "N");
                        }
                        else
                        {
                            menuImageID[1] = R.drawable.ic_notifications_off_black_24dp;
                            menuText[1] = getResources().getString(R.string.notify_off);
                            NKGonLineDBUtl.dbUpdateFriendIsNotify(Talk.this, friendId_tv.getText().toString(), "Y");
                        }
                        talkMenuAdapter.notifyDataSetChanged();
                        break;
                    case 2: //通知音效
                        talk_lv.setAlpha(1.0f);
                        menu_gv.setVisibility(View.GONE);
                        Intent toSelectNotifySound = new Intent(Talk.this, SelectNotifySound.class);
                        toSelectNotifySound.putExtra("ID", friendId_tv.getText().toString());
                        startActivity(toSelectNotifySound);
                        break;
                }
            }
        });

        talk_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes messageList directly, including DATE separator rows, whose TYPE
                // matches no branch, so clicking them does nothing.
                HashMap<String, String> map = messageList.get(position);
                String type = map.get("TYPE");
                if (type != null)
                {
                    if (type.equalsIgnoreCase("PHOTO"))
                    {
                        Intent intent = new Intent(Talk.this, ViewPhoto.class);
                        intent.putExtra("FILE_NAME", map.get("CONTENT_STRING"));
                        intent.putExtra("ID", friendId_tv.getText().toString());
                        intent.putExtra("NAME", map.get("NAME"));
                        intent.putExtra("SELF", map.get("SELF"));
                        startActivity(intent);
                    }
                    else if (type.equalsIgnoreCase("SOUND"))
                    {
                        processSoundClick(position);
                    }
                    else if (type.equalsIgnoreCase("FILE"))
                    {
                        processFileClick(position);
                    }
                }
            }
        });

        talk_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Item arrays by row type: texts can be shared, copied and deleted; photos and
                // sounds shared and deleted; files and any other rows only deleted.
                final String[] textItems = {
                        getResources().getString(R.string.share),
                        getResources().getString(R.string.copy),
                        getResources().getString(R.string.delete)};
                final String[] shareDeleteItems = {
                        getResources().getString(R.string.share),
                        getResources().getString(R.string.delete)};
                final String[] deleteItems = {
                        getResources().getString(R.string.delete)};

                // Values are captured as finals before the dialog because its callbacks run later,
                // possibly after DBToTalk has rebuilt messageList.
                final HashMap<String, String> map = messageList.get(position);

                final String content = map.get("CONTENT_STRING");
                final String self = map.get("SELF");
                final String email = map.get("ID");
                final String name = map.get("NAME");
                final String dateTime = map.get("DATE_TIME");
                final String type = map.get("TYPE");

                if (type != null && type.equalsIgnoreCase("TEXT"))
                {
                    ContextThemeWrapper ctw = new ContextThemeWrapper( Talk.this, R.style.AlertDialogCustom );
                    new AlertDialog.Builder(ctw)
                            .setCancelable(true)
                            .setInverseBackgroundForced(true)
                            .setItems(textItems, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch(which)
                                    {
                                        case 0:
                                            Utl.shareTextTo(Talk.this, content);
                                            break;
                                        case 1:
                                            Utl.copyTextTo(Talk.this, content);
                                            break;
                                        case 2:
                                            // An empty NAME marks an own row, since local sends
                                            // add rows with an empty name and DBToTalk treats only
                                            // non-empty names as incoming. The delete therefore
                                            // passes myId as the sender for own rows and the
                                            // friend id otherwise.
                                            if (name != null && name.length() == 0)
                                                NKGonLineDBUtl.dbDeleteOneChat(Talk.this, email, myId, dateTime, type, null);
                                            else
                                                NKGonLineDBUtl.dbDeleteOneChat(Talk.this, email, email, dateTime, type, null);
                                            // The list is rebuilt from the DB after deleting,
                                            // which also removes the row from the screen.
                                            DBToTalk(email, 0);
                                            break;
                                    }
                                }
                            })
                            .show();
                }
                else if (type != null && type.equalsIgnoreCase("PHOTO"))
                {
                    ContextThemeWrapper ctw = new ContextThemeWrapper( Talk.this, R.style.AlertDialogCustom );
                    new AlertDialog.Builder(ctw)
                            .setCancelable(true)
                            .setInverseBackgroundForced(true)
                            .setItems(shareDeleteItems, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch(which)
                                    {
                                        case 0:
                                            // Own photos are stored in the IMAGE_SEND folder and
                                            // received ones in IMAGE, so the share path follows
                                            // the row's SELF flag.
                                            HashMap<String, String> filePathMap = new HashMap<>();
                                            Utl.getLinkFilePath(Talk.this, filePathMap);
                                            String path;
                                            if (self != null && self.equalsIgnoreCase("Y"))
                                                path = filePathMap.get("IMAGE_SEND");
                                            else
                                                path = filePathMap.get("IMAGE");
                                            Utl.shareImageTo(Talk.this, path, content);
                                            break;
                                        case 1:
                                            if (name != null && name.length() == 0)
                                                NKGonLineDBUtl.dbDeleteOneChat(Talk.this, email, myId, dateTime, type, content);
                                            else
                                                NKGonLineDBUtl.dbDeleteOneChat(Talk.this, email, email, dateTime, type, content);
                                            DBToTalk(email, 0);
                                            break;
                                    }
                                }
                            })
                            .show();
                }
                else if (type != null && type.equalsIgnoreCase("SOUND"))
                {
                    ContextThemeWrapper ctw = new ContextThemeWrapper( Talk.this, R.style.AlertDialogCustom );
                    new AlertDialog.Builder(ctw)
                            .setCancelable(true)
                            .setInverseBackgroundForced(true)
                            .setItems(shareDeleteItems, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch(which)
                                    {
                                        case 0:
                                            // Sounds are shared through ReceiveShare with this
                                            // user's own id and name.
                                            Intent intent = new Intent(Talk.this, ReceiveShare.class);
                                            intent.putExtra("TYPE", "SOUND");
                                            intent.putExtra("ID", myId);
                                            intent.putExtra("NAME", myName);
                                            intent.putExtra("CONTENT_STRING", content);
                                            startActivity(intent);
                                            break;
                                        case 1:
                                            if (name != null && name.length() == 0)
                                                NKGonLineDBUtl.dbDeleteOneChat(Talk.this, email, myId, dateTime, type, null);
                                            else
                                                NKGonLineDBUtl.dbDeleteOneChat(Talk.this, email, email, dateTime, type, null);
                                            DBToTalk(email, 0);
                                            break;
                                    }
                                }
                            })
                            .show();
                }
                else    //FILE or UNKNOW
                {
                    ContextThemeWrapper ctw = new ContextThemeWrapper( Talk.this, R.style.AlertDialogCustom );
                    new AlertDialog.Builder(ctw)
                            .setCancelable(true)
                            .setInverseBackgroundForced(true)
                            .setItems(deleteItems, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // A row without a TYPE is not deleted, but the list is still
                                    // reloaded.
                                    if (which == 0)
                                    {
                                        if (name != null && name.length() == 0)
                                        {
                                            if (type != null)
                                                NKGonLineDBUtl.dbDeleteOneChat(Talk.this, email, myId, dateTime, type, null);
                                        }
                                        else
                                        {
                                            if (type != null)
                                                NKGonLineDBUtl.dbDeleteOneChat(Talk.this, email, email, dateTime, type, null);
                                        }
                                        DBToTalk(email, 0);
                                    }
                                }
                            })
                            .show();
                }
                return true;
            }
        });

        talk_lv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // While scrolling, the header shows the DATE of the first visible row; separator
                // rows and server-timed rows carry DATE, while unsent rows have a null DATE.
                int pos = talk_lv.getFirstVisiblePosition();
                if (messageList != null && messageList.size() > 0)
                {
                    HashMap<String, String> map = messageList.get(pos);
                    topDate.setText(map.get("DATE"));
                }
                // Any scroll turns off auto-scroll; the input box turns it back on only when the
                // list was left at its bottom.
                talk_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

                // True when the last row is visible; for example, a first visible item of 10 with
                // 8 visible rows gives 18, which equals 18 total rows.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount)
                    listViewIsScrollBottom = true;
                else
                    listViewIsScrollBottom = false;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    topDate.setVisibility(View.GONE);
                else
                    topDate.setVisibility(View.VISIBLE);

                // listViewIsBottom needs both conditions: scrolling has stopped and the last row
                // is visible.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listViewIsScrollBottom)
                    listViewIsBottom = true;
                else
                    listViewIsBottom = false;
            }
        });

        keyin_edit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Tapping or focusing the input keeps the list pinned to its newest row only when
                // it was resting at the bottom; otherwise the reading position is kept.
                if (listViewIsBottom)
                    talk_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                else
                    talk_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            }
        });

        keyin_edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (listViewIsBottom)
                    talk_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                else
                    talk_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            }
        });

        keyin_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends at most one TYPING notice per four seconds while text is present; for
                // example, keystrokes at 0 s, 2 s and 5 s send notices at 0 s and 5 s.
                String talk = keyin_edit.getText().toString();
                Date nowTime = new Date();
                if (talk.length() > 0 && (nowTime.getTime() - typingTime) > 4000)
                {
                    if (myService != null)
                        myService.sendLeadingCodeY(friendId_tv.getText().toString(), "TYPING");
                    typingTime = nowTime.getTime();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mic_record_iv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Press starts and release stops the recording; other touch actions are not
                // consumed.
                boolean bRet = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        processMicActionDown();
                        break;
                    case MotionEvent.ACTION_UP:
                        processMicActionUp();
                        break;
                    default:
                        bRet = false;
                }
                return bRet;
            }
        });

        friendPhoto_iv.setOnClickListener(new PortraitImageViewClick(Talk.this, friendId_tv.getText().toString(), talk_lv));
    }

    /**
     * Starts a hold-to-record voice message. The file goes in the SOUND_SEND folder, named by
     * Utl.getLinkFileName from a base of test1.amr and fileDownloadId. A ticker then updates the
     * on-screen time once per second while the icon is held.
     */
    private void processMicActionDown()
    {
        mic_record_iv.setImageResource(R.drawable.ic_action_mic_black_red);
        recordCount = 0;
        updateRecordTime(recordCount);

        HashMap<String, String> map = new HashMap<>();
        Utl.getLinkFileName(this, "test1.amr", fileDownloadId, map);
        recordName = linkFilePath.get("SOUND_SEND") + "/" + map.get("FILE_NAME");

        recorder = new MediaRecorder();
        // A false result from Utl.micToFile means recording did not start: the recorder is stopped
        // and released with errors ignored, the file is deleted, and pressMic stays false so the
        // release is ignored.
        if (!Utl.micToFile(recorder, recordName))
        {
            mic_record_iv.setImageResource(R.drawable.ic_action_mic_blue);
            Utl.ShowMessage(Talk.this, getResources().getString(R.string.record), getResources().getString(R.string.recorder_error));
            if (recorder != null)
            {
                try {
                    recorder.stop();
                    recorder.release();
                }
                catch (Exception exp)
                {
                    exp.printStackTrace();
                }
                recorder = null;
            }
            Utl.fileDelete(recordName);
            pressMic = false;
            return;
        }

        pressMic = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (pressMic)
                {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The tick is posted to the main thread and checks pressMic again there, so a
                    // tick that lands after release adds no second.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pressMic)
                            {
                                recordCount++;
                                updateRecordTime(recordCount);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Ends the recording on release, if one was started, then either rejects it as too short or
     * asks whether to send it.
     */
    private void processMicActionUp()
    {
        if (!pressMic)
            return;

        pressMic = false;
        if (recorder != null)
        {
            try {
                recorder.stop();
                recorder.release();
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
            }
            recorder = null;
        }

        mic_record_iv.setImageResource(R.drawable.ic_action_mic_blue);
        // recordCount is still 0 when the icon is released before the first one-second tick, for
        // example after 0.8 s, and the recording is then not offered for sending.
        if (recordCount < 1)
        {
            Utl.ShowMessage(Talk.this, getResources().getString(R.string.record), getResources().getString(R.string.record_too_short));
            return;
        }
        askSendSoundFile();
    }

    /**
     * Plays, stops or fetches the voice message at position. A file not found locally is requested
     * from the service; playInfo is set to that file here, so updateAdapterReceive starts playback
     * when the download completes.
     */
    private void processSoundClick(int position)
    {
        HashMap<String, String> map = messageList.get(position);
        String fileName = map.get("CONTENT_STRING");
        String name = map.get("NAME");
        String duration = map.get("DURATION");
        String request = map.get("REQUEST");
        String fileNotFound = map.get("FILE_NOT_FOUND");
        String self = map.get("SELF");

        // All these keys are set by addTalkItem for SOUND rows; a row lacking any of them is
        // ignored.
        if (fileName == null || name == null || duration == null || request == null || fileNotFound == null || self == null)
            return;

        String filePath;
        if (player != null)
        {
            // Any playback is stopped first; clicking the file that is playing ends here, so a
            // second click acts as stop.
            stopPlayer();
            String lastFile = playInfo.get("FILE_NAME");
            if (lastFile != null)
            {
                if (fileName.equalsIgnoreCase(lastFile))
                    return;
            }
        }

        // Own recordings are looked for in SOUND_SEND first and received ones in SOUND first, each
        // falling back to the other folder.
        if (self.equalsIgnoreCase("Y"))
            filePath = linkFilePath.get("SOUND_SEND") + "/" + fileName;
        else
            filePath = linkFilePath.get("SOUND") + "/" + fileName;
        File file = new File(filePath);
        if (!file.exists())
        {
            if (self.equalsIgnoreCase("Y"))
                filePath = linkFilePath.get("SOUND") + "/" + fileName;
            else
                filePath = linkFilePath.get("SOUND_SEND") + "/" + fileName;
        }

        file = new File(filePath);
        if (!file.exists())
        {
            // No download is tried for an own recording or for a file the server already reported
            // missing; REQUEST Y stops repeated requests for the same row.
            if (self.equalsIgnoreCase("Y") || fileNotFound.equalsIgnoreCase("Y"))
                Toast.makeText(Talk.this, R.string.file_not_found, Toast.LENGTH_LONG).show();
            else if (!request.equalsIgnoreCase("Y"))
            {
                if (myService != null)
                {
                    map.put("REQUEST", "Y");
                    messageList.set(position, map);
                    playInfo.put("FILE_NAME", fileName);
                    playInfo.put("DATE_TIME", map.get("DATE_TIME"));
                    playInfo.put("DURATION", duration);
                    myService.downloadFile(fileName, "SOUND", "");
                    // A length of -1 resets the row's PERCENT to 0, so progress starts showing.
                    updateAdapterReceive(fileName, -1, 0, 0, "SOUND");
                }
            }
            return;
        }

        playInfo.put("FILE_NAME", fileName);
        playInfo.put("DATE_TIME", map.get("DATE_TIME"));
        playInfo.put("DURATION", duration);
        player = new MediaPlayer();
        player.setOnCompletionListener(Talk.this);
        if (Utl.playSound(player, filePath))
        {
            showDurationThread = new Thread(updatePlayStatusRunnable);
            showDurationThread.start();
        }
    }

    /**
     * Opens a sent or received file in another app by its stored source path, or requests its
     * download. SOURCE_FILE_NAME is the local path that addTalkItem took from the file-map table,
     * while the download request uses CONTENT_STRING, the link file name.
     */
    private void processFileClick(int position)
    {
        HashMap<String, String> map = messageList.get(position);
        String fileName = map.get("CONTENT_STRING");
        String name = map.get("NAME");
        String sourceFileName = map.get("SOURCE_FILE_NAME");
        String request = map.get("REQUEST");
        String fileNotFound = map.get("FILE_NOT_FOUND");
        String self = map.get("SELF");

        if (fileName == null || name == null || sourceFileName == null || request == null || fileNotFound == null || self == null)
            return;

        String sourceExt = Utl.getFileExt(sourceFileName);
        String mimeType = Utl.getMimeType(this, sourceExt);

        File file = new File(sourceFileName);
        if (!file.exists())
        {
            if (self.equalsIgnoreCase("Y") || fileNotFound.equalsIgnoreCase("Y"))
                Toast.makeText(Talk.this, R.string.file_not_found, Toast.LENGTH_LONG).show();
            else if (!request.equalsIgnoreCase("Y"))
            {
                map.put("REQUEST", "Y");
                messageList.set(position, map);
                if (myService != null)
                {
                    myService.downloadFile(fileName, "FILE", "");
                    updateAdapterReceive(fileName, -1, 0, 0, "FILE");
                }
            }
            return;
        }

        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Uri uri;
            // From API 23, the file is passed through this app's FileProvider, with authority
            // package name plus ".provider" and a read grant; earlier versions get a plain file
            // URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file);
            else
                uri = Uri.fromFile(file);
            intent.setDataAndType(uri, mimeType);
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.v("talk", "processFileClick=" + e.getMessage());
        }
    }

    /**
     * Marks the first row carrying fileName as FILE_NOT_FOUND, so later clicks show a message
     * instead of requesting again. A missing sound is reported only if it is the one waiting to
     * play, a missing portrait is not reported, and any other type always is.
     */
    private void updateFileNotFound(String fileName, String fileType)
    {
        if (messageList == null)
            return;

        for (int i = 0; i < messageList.size(); i++)
        {
            HashMap<String, String> map = messageList.get(i);
            String mapFileName = map.get("CONTENT_STRING");
            if (mapFileName != null)
            {
                if (mapFileName.equalsIgnoreCase(fileName))
                {
                    map.put("FILE_NOT_FOUND", "Y");
                    messageList.set(i, map);
                    break;
                }
            }
        }

        if (fileType.equalsIgnoreCase("SOUND"))
        {
            String fileLast = playInfo.get("FILE_NAME");
            if (fileLast != null && fileLast.equalsIgnoreCase(fileName))
                Toast.makeText(this, R.string.file_not_found_7days, Toast.LENGTH_LONG).show();
        }
        else if (fileType.equalsIgnoreCase("PORTRAIT"))
        {
            // no message for portraits
        }
        else
            Toast.makeText(this, R.string.file_not_found_7days, Toast.LENGTH_LONG).show();
    }

    /**
     * Stops the ticker first, so no further tick can mark the row. It then puts PLAY N and the
     * stored full DURATION back on the row and releases the player. When playInfo holds nulls, the
     * row update is skipped.
     */
    private void stopPlayer()
    {
        if (showDurationThread != null)
        {
            showDurationThread.interrupt();
            showDurationThread = null;
        }
        try {
            updateAdapterDuration(playInfo.get("FILE_NAME"), playInfo.get("DATE_TIME"), "N", playInfo.get("DURATION"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /**
     * Formats seconds as mm:ss; for example, 75 gives 01:15 and 600 gives 10:00.
     */
    private void updateRecordTime(int second)
    {
        String recordTime = String.format("%02d:%02d", second / 60, second % 60);
        mic_record_time_tv.setText(recordTime);
    }

    /**
     * Asks whether to send the finished recording: the positive button, labelled with
     * R.string.cancel, deletes the file, and the negative button, labelled with R.string.ok, sends
     * it.
     */
    private void askSendSoundFile()
    {
        new AlertDialog.Builder(this)
                .setTitle (getResources().getString(R.string.record))
                .setMessage(getResources().getString(R.string.record_confirm))
                .setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utl.fileDelete(recordName);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        talk_lv.setAlpha(1.0f);
                        sendSoundFile(recordName);
                    }
                })
                .show();
    }

    /**
     * Closes the panel and asks the media scanner to index the new recording. It waits up to 20
     * rounds of 100 ms, about two seconds, for Utl.getSoundInfo to report a non-zero DURATION,
     * then sends the file by its bare name and adds an own SOUND row.
     */
    private void sendSoundFile(String fileName)
    {
        mic_layout.setVisibility(View.GONE);
        Utl.scanFile(Talk.this, fileName);
        HashMap<String, Object> durationMap = new HashMap<>();
        String duration;
        int j;
        try {
            for (j = 0; j < 20; j++)
            {
                if (Utl.getSoundInfo(this, fileName, durationMap))
                {
                    duration = (String) durationMap.get("DURATION");
                    if (duration != null && !duration.equals("0"))
                        break;
                }
                Thread.sleep(100);
                Utl.scanFile(Talk.this, fileName);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        final String file = new File(fileName).getName();
        final String localDateTime = Utl.getDateTimeString();
        // The local timestamp must have at least 14 characters: its first eight and next six are
        // sent as separate date and time parts, which updateAdapterSend joins again to match this
        // row's DATE_TIME.
        if (myService != null && !myService.sendFile(friendId_tv.getText().toString(), friendName_tv.getText().toString(), "SOUND", file, "", localDateTime.substring(0, 8), localDateTime.substring(8, 14), true))
        {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Talk.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                }
            });
        }
        // The row is added with SEND N even when sendFile returned false, so the message stays
        // visible.
        addTalkItem("SOUND", "", "", localDateTime, null, file, 0, 0, "N", false, true, true);
    }

    /**
     * Sends a picked file under the link name that Utl.getLinkFileName derives from its path and
     * fileDownloadId. The source path is passed as well, and the row's CONTENT_STRING is the link
     * name that progress broadcasts match.
     */
    private void sendAnyFile(String fileName)
    {
        HashMap<String, String> map = new HashMap<>();
        Utl.getLinkFileName(this, fileName, fileDownloadId, map);
        final String localDateTime = Utl.getDateTimeString();
        if (myService != null && !myService.sendFile(friendId_tv.getText().toString(), friendName_tv.getText().toString(), "FILE", map.get("FILE_NAME"), fileName, localDateTime.substring(0, 8), localDateTime.substring(8, 14), true))
        {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Talk.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                }
            });
        }
        addTalkItem("FILE", "", "", localDateTime, null, map.get("FILE_NAME"), 0, 0, "N", false, true, true);
    }

    /**
     * Builds the emoticon popup: a strip with one icon per kind, tagged with its KIND, plus an ADD
     * icon, above a grid of the selected kind's images. Clicking a kind refills emoticonsDataList
     * in place and notifies the grid; clicking an image sends it as an ILL message. Returns null
     * when no kinds are stored or anything throws.
     */
    private PopupWindow createEmoticonsPopupWindow()
    {
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.emoticons_popup_window, null);
            LinearLayout kindLayout = (LinearLayout) view.findViewById(R.id.emoticons_popup_window_horscroll_layout);
            emoticonsDataList = new ArrayList<>();
            NKGonLineDBUtl.dbQueryAllEmoticons(this, emoticonsDataList, "Y", "ASC");
            if (emoticonsDataList.size() == 0)
                return null;
            PopupWindow popupWindow = new PopupWindow(this);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setWidth(metrics.widthPixels);
            // Full screen width and half the screen height, shown at the top-left by the face
            // button.
            popupWindow.setHeight(metrics.heightPixels / 2);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(true);
            popupWindow.setContentView(view);

            int iconWidth, iconHeight;
            // Icons are 50 dp: density is densityDpi divided by 160, so for example 480 dpi gives
            // 3.0 and icons of 150 px.
            float density = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            iconWidth = iconHeight = (int) (density * 50);
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (((String) view.getTag()).equalsIgnoreCase("ADD"))
                        {
                            Intent intent = new Intent(Talk.this, SelectNewEmoticons.class);
                            startActivity(intent);
                            if (faceWindow != null)
                                faceWindow.dismiss();
                            reCreateFaceWindow = true;
                        }
                        else
                        {
                            // Clicking the highlighted kind again does nothing; another kind moves
                            // the highlight and reloads the grid.
                            if (view != nowEmoticonsKindView)
                            {
                                nowEmoticonsKindView.setBackgroundResource(R.drawable.selector_talk_image_background);
                                view.setBackgroundResource(R.color.emoticons_kind_background);
                                nowEmoticonsKindView = view;
                                NKGonLineDBUtl.dbQueryImageByKind(Talk.this, (String) view.getTag(), emoticonsDataList);
                                emoticonsAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.v("Talk", "createEmoticonsPopupWindow ImageView.OnClickListener error:" + e.getMessage());
                    }
                }
            };
            AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    try {
                        final String localDateTime = Utl.getDateTimeString();
                        // The row is added before sending, so it appears at once; the image is
                        // sent by the FILE_NAME and KIND of the clicked grid entry.
                        addTalkItem("ILL", "", "", localDateTime, null, (String) emoticonsDataList.get(position).get("FILE_NAME"), 0, 0, "N", false, true, true);
                        if (myService != null && !myService.sendIllustration(friendId_tv.getText().toString(), friendName_tv.getText().toString(), (String) emoticonsDataList.get(position).get("FILE_NAME"), (String) emoticonsDataList.get(position).get("KIND"), localDateTime))
                            Toast.makeText(Talk.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                        if (faceWindow != null)
                            faceWindow.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.v("Talk", "createEmoticonsPopupWindow GridView.OnItemClickListener error:" + e.getMessage());
                    }
                }
            };
            // However the popup is dismissed, the list returns to the full alpha that the face
            // button lowered.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    talk_lv.setAlpha(1.0f);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconWidth, iconHeight);
            params.setMargins(0, 0, 20, 0);
            HashMap<String, Object> nowMap;
            for (int i = 0; i < emoticonsDataList.size(); i++)
            {
                nowMap = emoticonsDataList.get(i);
                ImageView iv = new ImageView(this);
                iv.setLayoutParams(params);
                iv.setTag(nowMap.get("KIND"));
                iv.setOnClickListener(onClick);
                if (i == 0)
                {
                    iv.setBackgroundResource(R.color.emoticons_kind_background);
                    nowEmoticonsKindView = iv;
                }
                // Each kind's strip icon is loaded from the image named emoticons_ plus the KIND
                // plus _1.png.
                Utl.loadBitmap(this, "emoticons_" + nowMap.get("KIND") + "_1.png", iv);
                kindLayout.addView(iv);
            }

            ImageView iv = new ImageView(this);
            iv.setLayoutParams(params);
            iv.setTag("ADD");
            iv.setOnClickListener(onClick);
            iv.setImageResource(R.drawable.ic_action_new_light);
            iv.setPadding(15, 0, 15 , 0);
            kindLayout.addView(iv);

            // The grid is filled with kind "1" only after the strip is built, because the same
            // list held the kind entries until now.
            NKGonLineDBUtl.dbQueryImageByKind(this, "1", emoticonsDataList);
            GridView grid_gv = (GridView) view.findViewById(R.id.emoticons_popup_window_gridView);
            emoticonsAdapter = new EmoticonsAdapter(this, emoticonsDataList);
            grid_gv.setAdapter(emoticonsAdapter);
            grid_gv.setOnItemClickListener(onItemClick);

            return popupWindow;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.v("Talk", "createEmoticonsPopupWindow error : " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads own id and name, then the verified mobile details, and sets fileDownloadId to country
     * code plus mobile when a mobile is stored, otherwise to the id.
     */
    private void getSelfIdName()
    {
        HashMap<String, String> map = new HashMap<>();
        PreferenceForLink.getSelfIdName(this, map);
        myId = map.get("ID");
        myName = map.get("NAME");
        getVerify();
        if (myMobile.length() > 0)
            fileDownloadId = myCountryCode + myMobile;
        else
            fileDownloadId = myId;
    }

    private void getVerify()
    {
        HashMap<String, Object> verify = new HashMap<>();
        PreferenceForLink.getVerifyInfo(this, verify);
        myCountryCode = (String) verify.get("COUNTRY_CODE");
        myMobile = (String) verify.get("MOBILE");
    }

    // Returns true when a date separator row was added before the item.
    private boolean addTalkItem(String p_type, String p_id, String p_name, String p_dateTime, String p_serverDateTime,
                             String p_content, int p_receiveCount, int p_readCount, String p_send, boolean p_isCurrentTop,
                             boolean p_self, boolean p_scrollToBottom)
    {
        // Appends one row to messageList, preceded by a DATE separator when its server day differs
        // from preDateString. Rows without a server time get a null DATE and TIME and never add a
        // separator.
        boolean isDateMsg = false;
        HashMap<String, String> dateMsgMap;

        String dtGMT = p_serverDateTime;
        Date dt = null;

        try {
            if (p_serverDateTime != null)   //server date time
            {
                // SERVER_DATE_TIME is shifted from the server's zone by Utl.GMT2GMT and then
                // parsed as yyyyMMddHHmmss; the row stores the shifted value.
                dtGMT = Utl.GMT2GMT(dtGMT, serverGMT);
                dt = dateTimeFormatter.parse(dtGMT);
                // A new separator is added each time the day changes, so rows on two days give:
                // separator, first day's rows, separator, second day's rows.
                if (!preDateString.equalsIgnoreCase(dateFormatter.format(dt)))
                {
                    dateMsgMap = new HashMap<>();
                    dateMsgMap.put("TYPE", "DATE");
                    dateMsgMap.put("DATE", dateFormatter.format(dt));
                    dateMsgMap.put("SERVER_DATE_TIME", dtGMT);
                    messageList.add(dateMsgMap);
                    preDateString = dateFormatter.format(dt);

                    isDateMsg = true;
                }
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("TYPE", p_type);
            map.put("ID", p_id);
            map.put("NAME", p_name);
            map.put("DATE_TIME", p_dateTime);
            map.put("SERVER_DATE_TIME", dtGMT);
            map.put("CONTENT_STRING", p_content);
            map.put("RECEIVE_COUNT", Integer.toString(p_receiveCount));
            map.put("READ_COUNT", Integer.toString(p_readCount));
            map.put("SEND", p_send);

            if (dt != null)
            {
                map.put("DATE", dateFormatter.format(dt));
                // Own rows, which have an empty name, show just the time; others show month and
                // day with the time.
                if (p_name.length() == 0)
                    map.put("TIME", shortTimeFormatter.format(dt));
                else
                    map.put("TIME", monthDayTimeFormatter.format(dt));
            }
            else
            {
                map.put("DATE", null);
                map.put("TIME", null);
            }

            if (p_self)
                map.put("SELF", "Y");
            else
                map.put("SELF", "N");

            // A sound's duration is read from the file, trying SOUND_SEND first for own rows and
            // SOUND first for others. An unreadable file gives DURATION 0, and the playing,
            // requested and not-found flags all start at N.
            if (p_type.equalsIgnoreCase("SOUND"))
            {
                String fileName;
                if (p_name.length() == 0)
                    fileName = linkFilePath.get("SOUND_SEND") + "/" + p_content;
                else
                    fileName = linkFilePath.get("SOUND") + "/" + p_content;
                if (!(new File(fileName)).exists())
                {
                    if (p_name.length() == 0)
                        fileName = linkFilePath.get("SOUND") + "/" + p_content;
                    else
                        fileName = linkFilePath.get("SOUND_SEND") + "/" + p_content;
                }

                HashMap<String, Object> durationMap = new HashMap<>();
                if (Utl.getSoundInfo(this, fileName, durationMap))
                {
                    Object obj = durationMap.get("DURATION");
                    if (obj != null)
                        map.put("DURATION", obj.toString());
                }
                else
                    map.put("DURATION", "0");
                map.put("PLAY", "N");
                map.put("REQUEST", "N");
                map.put("FILE_NOT_FOUND", "N");
            }
            else if (p_type.equalsIgnoreCase("FILE"))
            {
                HashMap<String, String> fileMap = new HashMap<>();
                if (NKGonLineDBUtl.dbQueryMapFile(this, p_content, fileMap))
                {
                    String fileLength = fileMap.get("SOURCE_LENGTH");
                    if (fileLength != null)
                    {
                        long length = Long.parseLong(fileLength);

                        // Sizes over 1 MiB show in MB and over 1 KiB in KB with two decimals,
                        // otherwise in bytes; for example, 1572864 gives 1.50 MB, 2048 gives 2.00
                        // KB and 1024 gives 1024 B.
                        if (length > 1024 * 1024)
                        {
                            double d = length;
                            fileLength = String.format("%.2f MB", d / (1024 * 1024));
                        }
                        else if (length > 1024)
                        {
                            double d = length;
                            fileLength = String.format("%.2f KB", d / 1024);
                        }
                        else
                            fileLength = String.format("%d B", length);

                        map.put("FILE_LENGTH", fileLength);
                    }

                    map.put("SOURCE_FILE_NAME", fileMap.get("SOURCE_NAME"));
                }
                else
                {
                    map.put("FILE_LENGTH", "0B");
                    map.put("SOURCE_FILE_NAME", "");
                }

                map.put("REQUEST", "N");
                map.put("FILE_NOT_FOUND", "N");
            }

            messageList.add(map);

            // Bulk loads pass false and notify once at the end. Single adds notify now and select
            // the last row after a 200 ms delay, marking the list as at the bottom.
            if (p_scrollToBottom)
            {
                talkContentAdapter.notifyDataSetChanged();
                talk_lv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        talk_lv.setSelection(talkContentAdapter.getCount() - 1);
                        listViewIsBottom = true;
                    }
                }, 200);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.v("Talk", "addTalkItem error=" + e.getMessage());
        }

        return isDateMsg;
    }

    private void messageInsertBySort(HashMap<String, String> map)
    {
        if (messageList.size() == 0)
        {
            messageList.add(map);
            return;
        }

        for (int i = messageList.size() - 1; i >= 0; i--)
        {
            String chkDateTime = messageList.get(i).get("SERVER_DATE_TIME");
            if (chkDateTime == null)
                continue;
            if (map.get("SERVER_DATE_TIME").compareTo(chkDateTime) >= 0)
            {
                if (i == messageList.size() - 1)
                    messageList.add(map);
                else
                    messageList.add(i + 1, map);
                break;
            }
        }
    }

    /**
     * Rebuilds messageList for one friend from the TALK table: first the rows that have a
     * SERVER_DATE_TIME, in server-time order, then the rows still without one, in insertion order.
     * Afterwards it marks the friend read and, if the newest row changed since the last load,
     * positions the list at the first unread incoming row or else at the bottom. A queryCount
     * above 0 limits each query to that many rows.
     */
    private void DBToTalk(String email, int queryCount)
    {
        messageList.clear();
        // Today's date plus "1" equals no formatted date, so the first server-timed row always
        // gets a separator.
        preDateString = dateFormatter.format(new Date()) + "1";

        SQLiteDatabase dbTalk = NKGonLineDB.getInstance(this).getReadableDatabase();
        Cursor cursor = null;

        int topUnreadPosition = -1, addTalkItemPosition = 0;
        String topDateTime = "";
        try {
            // Ordering by SERVER_DATE_TIME and then by (999999-_ID) descending puts rows with
            // equal server time in ascending _ID order.
            if (queryCount > 0)
                cursor = dbTalk.query("TALK",
                        new String[] {"ID", "NAME", "IS_GROUP", "DATE_TIME", "TYPE", "TALK", "RECEIVE_COUNT", "READ_COUNT", "SEND", "SERVER_DATE_TIME", "SELF"},
                        "ID=? AND TYPE != ? AND SERVER_DATE_TIME IS NOT NULL",
                        new String[] {email.toUpperCase(), "PORTRAIT"}, null, null, "SERVER_DATE_TIME," + "(999999-_ID)" + " DESC", Integer.toString(queryCount));
            else
                cursor = dbTalk.query("TALK",
                        new String[] {"ID", "NAME", "IS_GROUP", "DATE_TIME", "TYPE", "TALK", "RECEIVE_COUNT", "READ_COUNT", "SEND", "SERVER_DATE_TIME", "SELF"},
                        "ID=? AND TYPE != ? AND SERVER_DATE_TIME IS NOT NULL",
                        new String[] {email.toUpperCase(), "PORTRAIT"}, null, null, "SERVER_DATE_TIME," + "(999999-_ID)" + " DESC");

            if (cursor != null)
            {
                int cursorCount = cursor.getCount() - 1;
                for (int i = 0; i <= cursorCount; i++)
                {
                    cursor.moveToPosition(i);
                    String name = cursor.getString(1);
                    String dateTime = cursor.getString(3);
                    String type = cursor.getString(4);
                    int readCount = cursor.getInt(7);
                    String serverDateTime = cursor.getString(9);
                    String self = cursor.getString(10);
                    boolean isSelf;
                    if (self.equalsIgnoreCase("Y"))
                        isSelf = true;
                    else
                        isSelf = false;
                    // The last row read is the newest server-timed one; its DATE_TIME becomes
                    // topDateTime unless unsent rows follow.
                    if (i == cursorCount)
                        topDateTime = dateTime;

                    boolean addDate = addTalkItem(type, cursor.getString(0), name, dateTime, serverDateTime, cursor.getString(5),
                            cursor.getInt(6), readCount, cursor.getString(8), false, isSelf, false);
                    if (addDate)
                        addTalkItemPosition++;

                    // The first incoming unread row sets the jump target, with its index shifted
                    // by the separators added so far. For example, with separators before rows 0
                    // and 2 and row 2 unread, i of 2 plus 2 separators gives list index 4.
                    if (topUnreadPosition < 0)
                    {
                        if (name.length() != 0 && readCount == 0)
                            topUnreadPosition = i + addTalkItemPosition;
                    }
                }
                cursor.close();
                cursor = null;
            }

            if (queryCount > 0)
                cursor = dbTalk.query("TALK",
                        new String[] {"ID", "NAME", "IS_GROUP", "DATE_TIME", "TYPE", "TALK", "RECEIVE_COUNT", "READ_COUNT", "SEND", "SELF"},
                        "ID=? AND TYPE != ? AND SERVER_DATE_TIME IS NULL",
                        new String[] {email.toUpperCase(), "PORTRAIT"}, null, null, "_ID DESC", Integer.toString(queryCount));
            else
                cursor = dbTalk.query("TALK",
                        new String[] {"ID", "NAME", "IS_GROUP", "DATE_TIME", "TYPE", "TALK", "RECEIVE_COUNT", "READ_COUNT", "SEND", "SELF"},
                        "ID=? AND TYPE != ? AND SERVER_DATE_TIME IS NULL",
                        new String[] {email.toUpperCase(), "PORTRAIT"}, null, null, "_ID DESC");
            if (cursor != null)
            {
                // This query is newest first, so walking the cursor backwards appends unsent rows
                // oldest first, after all server-timed rows; having no server time, they add no
                // separator.
                for (int i = cursor.getCount() - 1; i >= 0; i--)
                {
                    cursor.moveToPosition(i);
                    String name = cursor.getString(1);
                    String dateTime = cursor.getString(3);
                    String type = cursor.getString(4);
                    int readCount = cursor.getInt(7);
                    String self = cursor.getString(9);
                    boolean isSelf;
                    if (self.equalsIgnoreCase("Y"))
                        isSelf = true;
                    else
                        isSelf = false;
                    if (i == 0)
                        topDateTime = dateTime;

                    addTalkItem(type, cursor.getString(0), name, dateTime, null, cursor.getString(5),
                            cursor.getInt(6), cursor.getInt(7), cursor.getString(8), false, isSelf, false);
                }
                cursor.close();
                cursor = null;
            }

            // dbUpdateFriendIsRead and the font size are applied only when rows were loaded.
            if (messageList.size() == 0)
                talkContentAdapter.notifyDataSetChanged();
            else
            {
                NKGonLineDBUtl.dbUpdateFriendIsRead(this, email);

                String fontsize = PreferenceForLink.getTalkFontSzie(this);
                talkContentAdapter.changeFontSize(fontsize);

                talkContentAdapter.notifyDataSetChanged();
                // Repositioning happens only when the newest DATE_TIME changed, so a reload that
                // brings no new newest row keeps the reading position.
                if (!topDateTime.equals(lastRecordDateTime))
                {
                    final int jump = topUnreadPosition;
                    // Posted so that the selection is applied after the adapter change above has
                    // taken effect.
                    talk_lv.post(new Runnable() {
                        @Override
                        public void run() {
                            if (jump < 0)
                            {
                                talk_lv.setSelection(talkContentAdapter.getCount() - 1);
                                listViewIsBottom = true;
                            }
                            else
                                talk_lv.setSelection(jump);
                        }
                    });
                    lastRecordDateTime = topDateTime;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On failure, the cursor still open is closed.
            if (cursor != null)
                cursor.close();
        }
    }

    private void deleteAdapterRecord(String email, String sendDate, String sendTime)
    {
        if (messageList == null || sendDate == null || sendTime == null || email == null)
            return;

        String sendDateTime = sendDate + sendTime;
        for (int i = messageList.size() - 1; i >= 0 ; i--)
        {
            HashMap<String,String> map = messageList.get(i);
            String id = map.get("ID");
            String name = map.get("NAME");
            String dateTime = map.get("DATE_TIME");
            if (id == null || name == null || dateTime == null)
                continue;
            if (dateTime.equals(sendDateTime) && name.equalsIgnoreCase(email))
            {
                messageList.remove(i);
                break;
            }
        }
        talkContentAdapter.notifyDataSetChanged();
    }

    /**
     * Marks every row whose DATE_TIME equals date plus time, joined without a separator, as
     * received with a count of 1. Rows without an ID, such as DATE separators, are skipped.
     */
    private void updateAdapterReceiveCount(String sendDate, String sendTime)
    {
        if (messageList == null || sendDate == null || sendTime == null)
            return;

        String sendDateTime = sendDate + sendTime;
        for (int i = 0; i < messageList.size(); i++)
        {
            HashMap<String,String> map = messageList.get(i);
            String id = map.get("ID");
            String dateTime = map.get("DATE_TIME");
            if (id == null || dateTime == null)
                continue;
            if (dateTime.equals(sendDateTime))
            {
                map.put("RECEIVE_COUNT", "1");
                messageList.set(i, map);
            }
        }
        talkContentAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the same matching as the receive count, but sets READ_COUNT to 1.
     */
    private void updateAdapterReadCount(String sendDate, String sendTime)
    {
        if (messageList == null || sendDate == null || sendTime == null)
            return;

        String sendDateTime = sendDate + sendTime;
        for (int i = 0; i < messageList.size(); i++)
        {
            HashMap<String,String> map = messageList.get(i);
            String id = map.get("ID");
            String dateTime = map.get("DATE_TIME");
            if (id == null || dateTime == null)
                continue;
            if (dateTime.equals(sendDateTime))
            {
                map.put("READ_COUNT", "1");
                messageList.set(i, map);
            }
        }
        talkContentAdapter.notifyDataSetChanged();
    }

    /**
     * Upload progress: rows match by file name, ignoring case, and by DATE_TIME. A percent of 100
     * sets SEND Y; any lower value sets SEND N and shows the PERCENT.
     */
    private void updateAdapterSend(String fileName, String sendDate, String sendTime, int percent)
    {
        if (messageList == null)
            return;

        String sendDateTime = sendDate + sendTime;
        for (int i = 0; i < messageList.size(); i++)
        {
            HashMap<String,String> map = messageList.get(i);
            String mapFileName = map.get("CONTENT_STRING");
            String dateTime = map.get("DATE_TIME");
            if (mapFileName == null || dateTime == null)
                continue;
            if (mapFileName.equalsIgnoreCase(fileName) && dateTime.equals(sendDateTime))
            {
                if (percent == 100)
                    map.put("SEND", "Y");
                else
                {
                    map.put("SEND", "N");
                    map.put("PERCENT", Integer.toString(percent));
                }
                messageList.set(i, map);
            }
        }
        talkContentAdapter.notifyDataSetChanged();
    }

    /**
     * Handles download progress for fileName. A length of 0 means the server has no such file, and
     * -1, set locally on request, resets the shown percent. A non-zero error only warns if the
     * file is the one waiting to play. Otherwise the percent updates every row with that name; at
     * 100, a sound waiting in playInfo starts playing and a FILE download is opened.
     */
    private void updateAdapterReceive(String fileName, long fileLength, long offset, int error, String fileType)
    {
        if (fileLength == 0) //file no find
        {
            updateFileNotFound(fileName, fileType);
            return;
        }
        else if (fileLength == -1)
        {
            for (int i = 0; i < messageList.size(); i++)
            {
                HashMap<String,String> map = messageList.get(i);
                String mapFileName = map.get("CONTENT_STRING");
                if (mapFileName == null)
                    continue;
                if (mapFileName.equalsIgnoreCase(fileName))
                {
                    map.put("PERCENT", "0");
                    messageList.set(i, map);
                }
            }
            talkContentAdapter.notifyDataSetChanged();
            return;
        }

        if (error != 0)
        {
            String path = playInfo.get("FILE_NAME");
            if (path != null)
            {
                if (path.equalsIgnoreCase(fileName))
                    Toast.makeText(this, R.string.save_file_error, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Percent is computed in floats and truncated: for example, 1536 of 2048 bytes gives 75
        // and 2047 of 2048 gives 99, so 100 is reached only at the full length.
        int percent = (int)((float)offset / (float)fileLength * 100);
        // Emoticon downloads update no row, but the adapter is still notified so the images can
        // redraw.
        if (!fileType.equalsIgnoreCase("ILL"))
        {
            for (int i = 0; i < messageList.size(); i++)
            {
                HashMap<String, String> map = messageList.get(i);
                String mapFileName = map.get("CONTENT_STRING");
                if (mapFileName == null)
                    continue;
                if (mapFileName.equalsIgnoreCase(fileName))
                {
                    if (percent == 100)
                        map.put("SEND", "Y");
                    else
                        map.put("SEND", "N");
                    map.put("PERCENT", Integer.toString(percent));
                    messageList.set(i, map);
                }
            }
        }

        talkContentAdapter.notifyDataSetChanged();

        if (percent == 100)
        {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (fileType.equalsIgnoreCase("SOUND"))
            {
                String filePath = linkFilePath.get("SOUND") + "/" + fileName;
                Utl.scanFile(Talk.this, filePath);

                HashMap<String, Object> durationMap = new HashMap<>();
                int j;
                try {
                    // Polls up to 50 times at 100 ms intervals, about five seconds, for a non-zero
                    // duration, storing each reading in playInfo.
                    for (j = 0; j < 50; j++)
                    {
                        if (Utl.getSoundInfo(this, filePath, durationMap))
                        {
                            playInfo.put("DURATION", (String) durationMap.get("DURATION"));
                            if (!((String) durationMap.get("DURATION")).equals("0"))
                                break;
                        }
                        Thread.sleep(100);
                        Utl.scanFile(Talk.this, filePath);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                String playFileName = playInfo.get("FILE_NAME");
                if (playFileName != null)
                {
                    // Only the sound that processSoundClick stored in playInfo starts playing
                    // after its download.
                    if (fileName.equalsIgnoreCase(playFileName))   //current
                    {
                        String soundPath = linkFilePath.get("SOUND") + "/" + fileName;
                        if (player != null)
                            stopPlayer();
                        player = new MediaPlayer();
                        player.setOnCompletionListener(Talk.this);
                        if (Utl.playSound(player, soundPath))
                        {
                            showDurationThread = new Thread(updatePlayStatusRunnable);
                            showDurationThread.start();
                        }
                    }
                }
            }
            else if (fileType.equalsIgnoreCase("FILE"))
            {
                // A completed FILE download is opened by its source path from the file-map table,
                // as in processFileClick.
                HashMap<String, String> fileMap = new HashMap<>();
                if (NKGonLineDBUtl.dbQueryMapFile(this, fileName, fileMap))
                {
                    String fileNameSource = fileMap.get("SOURCE_NAME");
                    String sourceExt = Utl.getFileExt(fileNameSource);
                    String mimeType = Utl.getMimeType(this, sourceExt);

                    Utl.scanFile(this, fileNameSource);
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    try {
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", new File(fileNameSource));
                        else
                            uri = Uri.fromFile(new File(fileNameSource));
                        intent.setDataAndType(uri, mimeType);
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reacts only to status for the current friend. TYPING shows the typing bar and animates the
     * dots on a background thread: four steps 500 ms apart, each posted to the main thread, cycle
     * through empty, two, four and six dots. The bar is then hidden, about two seconds later in
     * all.
     */
    private void processFriendStatus(String id, String name, String status)
    {
        if (!id.equalsIgnoreCase((String) friendId_tv.getText()))
            return;
        if (status.equalsIgnoreCase("TYPING"))
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            typing_layout.setVisibility(View.VISIBLE);
                        }
                    });

                    for (int i = 0; i < 4; i++)
                    {
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String now = (String) typingDot_tv.getText();
                                if (now.length() == 0)
                                    typingDot_tv.setText("..");
                                else if (now.equals(".."))
                                    typingDot_tv.setText("....");
                                else if (now.equals("...."))
                                    typingDot_tv.setText("......");
                                else if (now.equals("......"))
                                    typingDot_tv.setText("");
                            }
                        });

                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            typing_layout.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
        }
    }

    private void updateAdapterDuration(String fileName, String sendDate, String sendTime, String p_play, String p_duration)
    {
        if (fileName == null || sendDate == null || sendTime == null || p_play == null || p_duration == null)
            return;
        updateAdapterDuration(fileName, sendDate + sendTime, p_play, p_duration);
    }

    /**
     * Sets PLAY, upper-cased, and DURATION on each row matching both file name and DATE_TIME; the
     * ticker passes Y with the elapsed seconds, and stopPlayer passes N with the full length.
     */
    private void updateAdapterDuration(String fileName, String sendDateTime, String p_play, String p_duration)
    {
        if (messageList == null)
            return;
        if (fileName == null || sendDateTime == null || p_play == null || p_duration == null)
            return;

        for (int i = 0; i < messageList.size(); i++)
        {
            HashMap<String,String> map = messageList.get(i);
            String mapFileName = map.get("CONTENT_STRING");
            String dateTime = map.get("DATE_TIME");
            if (mapFileName == null || dateTime == null)
                continue;
            if (mapFileName.equalsIgnoreCase(fileName) && dateTime.equals(sendDateTime))
            {
                map.put("PLAY", p_play.toUpperCase());
                map.put("DURATION", p_duration);
                messageList.set(i, map);
            }
        }
        talkContentAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on a background thread started in onServiceConnected, one thread at a time, so a later
     * connection waits for the batch in hand. photoQueueBusy stays true until
     * queued texts have been sent too, so the send button keeps queuing during that time.
     */
    private synchronized void processPhotoQueue()
    {
        if (photoQueue == null)
            return;

        if (linkFilePath == null)
            return;

        // Set under the talkQueue lock, which the send button also takes, so a click after this
        // point queues its text.
        synchronized (talkQueue) {
            photoQueueBusy = true;
        }

        HashMap<String, String> map = new HashMap<>();
        while (true)
        {
            HashMap<String, Object> inMap;
            synchronized (photoQueue) {
                inMap = photoQueue.poll();
            }
            if (inMap == null) break;

            String fileName, fileNameSmall;
            // Each entry carries FILE_NAME (the source path), ID (the media-store id), DELETE and
            // NOTIFY, as built in onActivityResult.
            String fileNameFull = (String) inMap.get("FILE_NAME");
            long mediaStoreId = (long) inMap.get("ID");
            Utl.getLinkFileName(this, fileNameFull, fileDownloadId, map);
            fileName = map.get("FILE_NAME");

            // Two copies go to the IMAGE_SEND folder, one under FILE_NAME with argument 1280 and
            // one under SMALL_FILE_NAME with argument 400, and the small one is recorded in the
            // image table.
            Utl.compressImageFile(fileNameFull, linkFilePath.get("IMAGE_SEND") + "/" + map.get("FILE_NAME"), 1280);
            fileNameSmall = linkFilePath.get("IMAGE_SEND") + "/" + map.get("SMALL_FILE_NAME");
            Utl.compressImageFile(fileNameFull, fileNameSmall, 400);
            NKGonLineDBUtl.dbInsertImage(Talk.this, friendId_tv.getText().toString(), fileNameSmall, map.get("FILE_NAME"), "PHOTO", "");

            try {
                // Camera originals are removed only after both copies have been written.
                if ((boolean) inMap.get("DELETE"))
                    Utl.deleteCameraFile(this, fileNameFull, mediaStoreId);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.v("Talk", "processPhotoQueue delete photo error:" + e.getMessage());
            }

            // Date and time go to the service as the first eight and next six characters of the
            // local timestamp; the row added below keeps the whole string as DATE_TIME.
            final String localDateTime = Utl.getDateTimeString();
            if (myService != null && !myService.sendPhoto(friendId_tv.getText().toString(), friendName_tv.getText().toString(),
                                            fileName, map.get("SMALL_FILE_NAME"), localDateTime.substring(0, 8), localDateTime.substring(8, 14),
                                            (boolean)inMap.get("NOTIFY")))
            {
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Talk.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                    }
                });
            }

            final String photoFileName = fileName;
            // messageList and the adapter are changed only on the main thread, so the row is added
            // through the handler.
            myHandler.post(new Runnable() {
                public void run() {
                    addTalkItem("PHOTO", "", "", localDateTime, null, photoFileName, 0, 0, "N", false, true, true);
                }
            });

            // Photos are sent at most one per second.
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The talk queue is drained until a check made under its lock finds it empty. A text
        // queued during a drain is picked up by the next round, and none is left when
        // photoQueueBusy clears.
        while (true)
        {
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
     * Sends, in order and one per second, the texts queued by the send button during photo
     * uploads; each is added to the list through the handler and sent with the id and name
     * captured when it was queued.
     */
    private void processTalkQueue()
    {
        if (talkQueue == null) return;

        HashMap<String, String> map;
        while (true)
        {
            synchronized (talkQueue) {
                map = talkQueue.poll();
            }
            if (map == null) break;
            String id = map.get("ID");
            String name = map.get("NAME");
            final String talk = map.get("TALK");

            final String localDateTime = Utl.getDateTimeString();
            // lastTalkTime is updated here as well, so a direct send right afterwards goes through
            // the same same-timestamp wait check.
            lastTalkTime = localDateTime;
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    addTalkItem("TEXT", "", "", localDateTime, null, talk, 0, 0, "N", false, true, true);
                }
            });
            if (myService != null && !myService.sendTalk(id, name, talk, localDateTime))
            {
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Talk.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                    }
                });
            }

            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Shows one group's details and member list from the local database, and lets the user open a chat
 * with a member, add a member as a friend, delete members, hand over the admin role, rename the
 * group and change its photo. onCreate reads GROUP_ID and IS_GROUP from the launching intent.
 * initial() then wires the views, loads the group photo and fills the shared myFriends and
 * myFriendsPhoto lists through queryGroupMember(), and the adapter displays those lists by
 * position. onStart registers a broadcast receiver and binds SocketService and onStop undoes both;
 * resume and pause calls made before the binding completes are counted and replayed once the
 * service connects. Photo changes go through the gallery or camera and then SelectPortrait, with
 * every result handled in onActivityResult, while member deletion and admin transfer are sent as
 * requests through the service.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.ViewGroupMemberAdapter;
import com.alrira.nkglink.data.NKGonLineDB;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ViewGroupMember extends Activity
{
    private TextView groupName_tv = null;
    private TextView groupDate_tv = null;
    private ImageButton groupEdit_bn = null;
    private TextView totalFriends_tv;
    private ListView friends_lv;
    private ViewGroupMemberAdapter friendsAdapter;
    /**
     * Member rows, each a map with EMAIL, ID, FRIEND_TYPE, IS_CONFIRM and NAME keys. The adapter
     * holds this same list object, so queryGroupMember clears and refills it in place instead of
     * assigning a new list.
     */
    private ArrayList<HashMap<String, String>> myFriends;
    /**
     * Member bitmaps kept parallel to myFriends: each loop pass in queryGroupMember adds one entry
     * here and one row there, so index i here belongs to row i in myFriends, and the click handler
     * relies on that.
     */
    private ArrayList<Bitmap> myFriendsPhoto;
    /**
     * Current user's id from preferences; queryGroupMember compares it case-insensitively with the
     * group admin to decide whether the edit button shows.
     */
    private String myId;
    private String groupId;
    /**
     * Not read here beyond being passed unchanged to SelectPortrait.
     */
    private String isGroup;
    /**
     * Admin id taken trimmed from the group record in queryGroupMember; processAdminTransfer sends
     * it as the current admin.
     */
    private String admin;
    /**
     * Null until onServiceConnected delivers the service and null again after onStop or a
     * disconnect, so every use checks for null first.
     */
    private SocketService myService = null;
    /**
     * Number of onResume calls that arrived while myService was null; onServiceConnected forwards
     * that many calls and brings the count back to zero.
     */
    private int haveResume = 0;
    /**
     * Number of onPause calls that arrived while myService was null, drained the same way as
     * haveResume.
     */
    private int havePause = 0;
    /**
     * Action string built from the package name in initial(); onStart registers the receiver for
     * it.
     */
    private String MY_BROADCAST;
    private ImageView groupPhoto_iv = null;
    /**
     * Request codes 1 to 4 tell apart the gallery pick, camera capture, portrait selection and
     * rename results in onActivityResult.
     */
    private final static int selectPhotoRequestCode = 1;
    private final static int startCameraRequestCode = 2;
    private final static int selectPortraitRequestCode = 3;
    private final static int modifyGroupnameRequestCode = 4;
    /**
     * Uri of the camera output returned by Utl.startCamera. It is kept until SelectPortrait
     * returns or the capture is cancelled, so the temporary file can be deleted, and is then reset
     * to null.
     */
    private Uri photoUri = null;
    /**
     * Only set when the Play Services check in initial() passes; onStart skips screen reporting
     * while it is null.
     */
    private Tracker mTracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.view_group_member);

        // Without extras or without GROUP_ID the activity finishes before initial() runs, so
        // groupId is non-null in all later code.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            groupId = extras.getString("GROUP_ID");
            isGroup = extras.getString("IS_GROUP");
            if (groupId == null)
            {
                this.finish();
                return;
            }
        }
        else
        {
            this.finish();
            return;
        }

        initial();
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        if (mTracker != null)
        {
            mTracker.setScreenName("檢視群組成員");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Registered here and unregistered in onStop, so member refresh broadcasts are handled
        // only while the activity is started.
        Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));

        // Cleared before binding so the onResume that follows counts itself in haveResume until
        // the connection callback delivers the service.
        myService = null;

        Intent i = new Intent(this, SocketService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection result arrives
        // later through myServiceConnect.
        bindService(i, myServiceConnect, Context.BIND_AUTO_CREATE);
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // Undoes both registrations made in onStart; each onStart/onStop pair registers and binds
        // exactly once.
        unregisterReceiver(myBroadcastReceiver);
        unbindService(myServiceConnect);
        myService = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The call is forwarded when the service is bound, and otherwise counted for replay after
        // binding.
        if (myService != null)
        {
            myService.ActivityOnResume();
        }
        else
        {
            haveResume++;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (myService != null)
        {
            myService.ActivityOnPause();
        }
        else
        {
            havePause++;
        }
    }

    /**
     * Gets the service through its local binder, then replays the counted lifecycle calls. For
     * example, if onResume ran once before binding finished, haveResume is 1 and one
     * ActivityOnResume is sent here. All pending resumes are replayed before any pending pauses.
     */
    private ServiceConnection myServiceConnect = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            myService = ((SocketService.LocalBinder)service).getService();
            if (myService != null)
            {
                if (haveResume > 0)
                {
                    while (haveResume > 0)
                    {
                        haveResume--;
                        myService.ActivityOnResume();
                    }
                }

                if (havePause > 0)
                {
                    while (havePause > 0)
                    {
                        havePause--;
                        myService.ActivityOnPause();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Cleared so that later lifecycle calls fall back to counting.
            myService = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only RESULT_OK results change the screen; other results only remove a leftover camera
        // file.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case selectPhotoRequestCode:
                {
                    // The picked gallery Uri is resolved to a file path; when Utl.getFileRealPath
                    // returns null, nothing further happens.
                    Uri uri = intent.getData();
                    HashMap<String, Object> infoMap = Utl.getFileRealPath(this, uri);
                    if (infoMap != null)
                    {
                        Intent i = new Intent(this, SelectPortrait.class);
                        i.putExtra("FILE_NAME", (String)infoMap.get("FILE_NAME"));
                        i.putExtra("ID", groupId);
                        i.putExtra("IS_GROUP", isGroup);
                        // SelectPortrait reports back under selectPortraitRequestCode, which the
                        // third case below handles.
                        startActivityForResult(i, selectPortraitRequestCode);
                    }
                    break;
                }

                case startCameraRequestCode:
                {
                    // The camera writes to the Uri prepared before launch, so photoUri is used
                    // here and the result intent's data is ignored.
                    if (photoUri != null)
                    {
                        HashMap<String, Object> infoMap = Utl.getFileRealPath(this, photoUri);
                        if (infoMap != null)
                        {
                            Intent i = new Intent(this, SelectPortrait.class);
                            i.putExtra("FILE_NAME", (String)infoMap.get("FILE_NAME"));
                            i.putExtra("ID", groupId);
                            i.putExtra("IS_GROUP", isGroup);
                            startActivityForResult(i, selectPortraitRequestCode);
                        }
                    }
                    break;
                }

                case selectPortraitRequestCode:
                {
                    // After SelectPortrait succeeds, the new portrait is read back from the
                    // database rather than from the result intent, then shown as a circle.
                    Bitmap photo = NKGonLineDBUtl.dbQueryImageByPhotoWhthPortrait(this, groupId);
                    if (photo != null)
                    {
                        groupPhoto_iv.setImageBitmap(Utl.getCircleBitmap(photo));
                    }

                    // The camera file is deleted once the portrait is chosen. photoUri is null for
                    // gallery picks, so a picked gallery image is never deleted here.
                    if (photoUri != null)
                    {
                        HashMap<String, Object> infoMap = Utl.getFileRealPath(this, photoUri);
                        if (infoMap != null)
                        {
                            Utl.deleteCameraFile(this, (String)infoMap.get("FILE_NAME"), (Long)infoMap.get("ID"));
                        }

                        photoUri = null;
                    }

                    break;
                }

                case modifyGroupnameRequestCode:
                {
                    // The new name comes from the result extras; when they are missing, the old
                    // name text stays.
                    if ((intent.getExtras() != null) && (intent.getExtras().getString("GROUP_NAME") != null))
                    {
                        groupName_tv.setText(intent.getExtras().getString("GROUP_NAME"));
                    }

                    break;
                }
            }
        }
        else
        {
            // Not-OK results for gallery or rename requests need no cleanup and fall through the
            // switch.
            switch (requestCode)
            {
                case selectPortraitRequestCode:
                case startCameraRequestCode:
                {
                    // A cancelled or failed camera capture or portrait crop still leaves a file to delete.
                    if (photoUri != null)
                    {
                        HashMap<String, Object> infoMap = Utl.getFileRealPath(this, photoUri);
                        if (infoMap != null)
                        {
                            Utl.deleteCameraFile(this, (String)infoMap.get("FILE_NAME"), (Long)infoMap.get("ID"));
                        }

                        photoUri = null;
                    }
                    break;
                }
            }
        }
    }

    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only a TYPE of REFRESH_FRIEND, matched ignoring case, triggers a refresh; other
            // types are ignored.
            if (intent.getStringExtra("TYPE").compareToIgnoreCase("REFRESH_FRIEND") == 0)
            {
                //  refresh friend list
                getSelfIdName();
                queryGroupMember();
                // Called after the lists have been rebuilt in place, so the adapter redraws the
                // new rows.
                friendsAdapter.notifyDataSetChanged();
            }
        }
    };

    private void initial()
    {
        if (Utl.checkPlayServices(this))
        {
            // The tracker is fetched only when the Play Services check passes, leaving mTracker
            // null otherwise.
            mTracker = ((AnalyticsApplication)getApplication()).getDefaultTracker();
        }

        // Must be set before onStart registers the receiver with this action.
        MY_BROADCAST = getPackageName() + ".my_broadcast";

        // myId must be loaded before queryGroupMember, which compares it with the group admin.
        getSelfIdName();

        myFriends = new ArrayList<HashMap<String, String> >();
        myFriendsPhoto = new ArrayList<Bitmap>();
        groupName_tv = (TextView)findViewById(R.id.view_group_member_group_name_textView);
        groupDate_tv = (TextView)findViewById(R.id.view_group_member_group_date_textView);
        groupEdit_bn = (ImageButton)findViewById(R.id.view_group_member_edit_imageButton);

        friends_lv = (ListView)findViewById(R.id.view_group_member_listView);
        // The adapter receives the same list objects that queryGroupMember later clears and
        // refills.
        friendsAdapter = new ViewGroupMemberAdapter(this, myFriends, myFriendsPhoto, friends_lv);
        friends_lv.setAdapter(friendsAdapter);
        totalFriends_tv = (TextView)findViewById(R.id.view_group_member_count_textView);

        groupPhoto_iv = (ImageView)findViewById(R.id.view_group_member_photo_imageview);
        // The group's portrait is read from the database; without a stored photo the layout's
        // default image stays.
        Bitmap photo = NKGonLineDBUtl.dbQueryImageByPhotoWhthPortrait(this, groupId);
        if (photo != null)
        {
            groupPhoto_iv.setImageBitmap(Utl.getCircleBitmap(photo));
        }

        // Runs only after the lists and views exist, which is what the null guard in
        // queryGroupMember checks.
        queryGroupMember();

        setListeners();
    }

    private void setListeners()
    {
        friends_lv.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
            {
                // The list has no header rows, so position indexes myFriends directly.
                HashMap<String, String> map = myFriends.get(position);
                //  members of type 4 or 8 can be added as friends
                if (map.get("FRIEND_TYPE").equals("4") || map.get("FRIEND_TYPE").equals("8"))
                {
                    final String email = map.get("EMAIL");
                    final String name = map.get("NAME");
                    // The dialog has a single item, so only which == 0 is handled.
                    final String[] items = {getResources().getString(R.string.add_friend)};

                    new AlertDialog.Builder(new ContextThemeWrapper(ViewGroupMember.this, R.style.AlertDialogCustom))
                            .setCancelable(true)
                            .setInverseBackgroundForced(true)
                            .setItems(items, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case 0: //  add friend
                                        {
                                            // A new friend is inserted and its member type in this
                                            // group is set to 3; an existing friend only has its
                                            // is-group flag set to 0. Both paths then rebuild the
                                            // list.
                                            if (!NKGonLineDBUtl.dbExistFriend(ViewGroupMember.this, email))
                                            {
                                                NKGonLineDBUtl.dbInsertFriend(ViewGroupMember.this, email, name, 0, null);
                                                NKGonLineDBUtl.dbUpdateMemberType(ViewGroupMember.this, groupId, email, 3);
                                            }
                                            else
                                            {
                                                NKGonLineDBUtl.dbUpdateFriendIsGroup(ViewGroupMember.this, email, 0);
                                            }

                                            queryGroupMember();
                                            friendsAdapter.notifyDataSetChanged();
                                            break;
                                        }
                                    }
                                }
                            })
                            .show();
                    return;
                }

                // Other member types open Talk with the member's id, name and photo as PNG bytes,
                // and this activity then finishes; Talk starts only when a bitmap exists at that
                // position.
                Intent i = new Intent(ViewGroupMember.this, Talk.class);
                i.putExtra("IS_GROUP", map.get("IS_GROUP"));
                i.putExtra("NAME", map.get("NAME"));
                i.putExtra("ID", map.get("EMAIL"));
                Bitmap photo = null;
                if ((myFriendsPhoto != null) && (myFriendsPhoto.size() > 0))
                {
                    // Relies on myFriendsPhoto being parallel to myFriends.
                    photo = myFriendsPhoto.get(position);
                }
                if (photo != null)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    i.putExtra("Photo", baos.toByteArray());
                    startActivity(i);
                    ViewGroupMember.this.finish();
                }
            }
        });

        groupEdit_bn.setOnClickListener(new ImageButton.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //  modify groupname
                Intent i = new Intent(ViewGroupMember.this, ModifyGroupName.class);
                i.putExtra("GROUP_ID", groupId);
                i.putExtra("EMAIL", myId);
                // The new name comes back under modifyGroupnameRequestCode and replaces the group
                // name text.
                startActivityForResult(i, modifyGroupnameRequestCode);
            }
        });

        friends_lv.setOnItemLongClickListener(new ListView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                HashMap<String, String> map = myFriends.get(position);
                // Rows with FRIEND_TYPE "1" get no menu; returning true consumes the long press,
                // so no item click follows.
                if (map.get("FRIEND_TYPE").equals("1"))
                {
                    return true;
                }

                final String email = map.get("EMAIL");
                final String name = map.get("NAME");
                final String isConfirm = map.get("IS_CONFIRM");

                String[] items = {getResources().getString(R.string.delete)};
                // Admin transfer is added as a second item only when the edit button is visible,
                // meaning queryGroupMember found the user is the group admin, or when myId matches
                // one of two fixed account ids. Otherwise the menu holds only delete and which can
                // only be 0.
                if ((groupEdit_bn.getVisibility() == View.VISIBLE) || myId.equalsIgnoreCase("operator.one@corp.example") || myId.equalsIgnoreCase("OPERATOR.TWO@CORP.EXAMPLE"))
                {
                    String admin = getResources().getString(R.string.group_admin_transfer);
                    items = new String[] {getResources().getString(R.string.delete), admin};
                }

                new AlertDialog.Builder(new ContextThemeWrapper(ViewGroupMember.this, R.style.AlertDialogCustom))
                        .setCancelable(true)
                        .setInverseBackgroundForced(true)
                        .setItems(items, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case 0: //  delete member
                                    {
                                        processDeleteMember(email, name, isConfirm);
                                        break;
                                    }

                                    case 1: //  admin transfer
                                    {
                                        processAdminTransfer(email, name);
                                        break;
                                    }
                                }
                            }
                        })
                        .show();
                // Returning true consumes the long press so the short-click handler does not also
                // run.
                return true;
            }
        });

        groupPhoto_iv.setOnClickListener(new ImageView.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Reset so that a Uri left from an earlier capture is not deleted later; only the
                // camera choice sets it again.
                photoUri = null;
                final String[] items = ViewGroupMember.this.getResources().getStringArray(R.array.select_portrait_array);

                new AlertDialog.Builder(ViewGroupMember.this)
                        .setTitle(ViewGroupMember.this.getResources().getString(R.string.choose_photo_source))
                        .setCancelable(true)
                        .setInverseBackgroundForced(true)
                        .setIcon(R.drawable.ic_action_about_light)
                        .setItems(items, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case 0: // Photo Gallery
                                    {
                                        // The gallery pick result returns under
                                        // selectPhotoRequestCode with the chosen image Uri as
                                        // data.
                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(intent, selectPhotoRequestCode);
                                        break;
                                    }

                                    case 1: // Camera
                                    {
                                        // The returned Uri is kept so the file can be passed to
                                        // SelectPortrait and deleted afterwards.
                                        photoUri = Utl.startCamera(ViewGroupMember.this, startCameraRequestCode);
                                        break;
                                    }
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Asks for confirmation, then sends a removal request with the group id, a code and the member
     * id through the service; this method does not change the local lists itself.
     */
    private void processDeleteMember(final String mId, String mName, final String isConfirm)
    {
        String message = String.format(getResources().getString(R.string.group_delete_confirm), mName);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The code is "4" when IS_CONFIRM is "0" and "2" otherwise; a member row
                        // with IS_CONFIRM "0" sends "4".
                        String code = "2";
                        if (isConfirm.equals("0"))
                        {
                            code = "4";
                        }
                        // Without a bound service nothing is sent and no message appears; a lost
                        // connection or a failed send shows the retry prompt.
                        if (myService != null)
                        {
                            if (!myService.isConnect())
                            {
                                Toast.makeText(ViewGroupMember.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (!myService.sendLeadingCode_b(groupId, code, mId, ""))
                            {
                                Toast.makeText(ViewGroupMember.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Asks for confirmation, then sends code "6" with the group id, the current admin from the
     * admin field and the chosen member id through the service.
     */
    private void processAdminTransfer(final String mId, String mName)
    {
        String message = String.format(getResources().getString(R.string.group_admin_transfer_confirm), mName);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Same checks as in deletion: no service means nothing is sent, and a lost
                        // connection or a failed send shows the retry prompt.
                        if (myService != null)
                        {
                            if (!myService.isConnect())
                            {
                                Toast.makeText(ViewGroupMember.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (!myService.sendLeadingCode_b(groupId, "6", admin, mId))
                            {
                                Toast.makeText(ViewGroupMember.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .show();
    }
    /**
     * Preferences fill a temporary map and only its ID entry is kept.
     */
    private void getSelfIdName()
    {
        HashMap<String, String> myIdMap = new HashMap<String, String>();
        PreferenceForLink.getSelfIdName(this, myIdMap);
        myId = myIdMap.get("ID");
    }

    private void queryGroupMember()
    {
        // Guards against calls before initial() has created the lists and views; otherwise the
        // call does nothing.
        if ((myFriends != null) && (myFriendsPhoto != null) && (groupName_tv != null) && (groupDate_tv != null) && (groupEdit_bn != null))
        {
            // Both lists are emptied first, so when the group record is missing the list ends up
            // empty and the header views keep their old values.
            myFriends.clear();
            myFriendsPhoto.clear();
            HashMap<String, String> groupInfoMap = new HashMap<String, String>();
            if (!NKGonLineDBUtl.dbQueryFriend(this, groupId, groupInfoMap))
            {
                return;
            }

            // The edit button shows only for the group admin, with ids compared ignoring case.
            if (myId.equalsIgnoreCase(groupInfoMap.get("GROUP_ADMIN")))
            {
                groupEdit_bn.setVisibility(View.VISIBLE);
            }
            else
            {
                groupEdit_bn.setVisibility(View.INVISIBLE);
            }

            TextView title_tv = (TextView)findViewById(R.id.view_group_member_title_textView);
            title_tv.setText(getResources().getString(R.string.group_member));

            // An admin value that is empty after trimming triggers dbRefreshGroupMemberType before
            // the member query, so the member types read below reflect that refresh.
            admin = groupInfoMap.get("GROUP_ADMIN").trim();
            if (admin.length() == 0)
            {
                //  refresh group member type
                NKGonLineDBUtl.dbRefreshGroupMemberType(this, groupId);
            }

            groupName_tv.setText(groupInfoMap.get("NAME"));
            String strdate = groupInfoMap.get("GROUP_DATE").trim();
            // A value of at least 14 characters is parsed as year, month, day, hour, minute and
            // second, then shown after the label as year/month/day, an AM/PM marker and a 12-hour
            // time; a parse failure leaves the previous date text, and shorter values show only
            // the label.
            if (strdate.length() >= 14)
            {
                SimpleDateFormat fromformat = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat toformat = new SimpleDateFormat("yyyy/MM/dd a hh:mm");
                Date date = null;
                try
                {
                    date = fromformat.parse(strdate);
                    groupDate_tv.setText(getResources().getString(R.string.group_create) + toformat.format(date));
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                groupDate_tv.setText(getResources().getString(R.string.group_create));
            }

            ArrayList<HashMap<String, String>> input_array = new ArrayList<HashMap<String, String>>();
            NKGonLineDBUtl.dbQueryGroupMember(this, groupId, input_array, false);

            // The default person icon is looked up by name at runtime, and the one bitmap is
            // shared by every member without a photo.
            Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(getPackageName() + ":drawable/ic_action_person", null, null));
            Cursor c = null;
            SQLiteDatabase db = NKGonLineDB.getInstance(this).getReadableDatabase();
            try
            {
                String mId = null;
                String mName = null;
                String friendName = null;
                String anonymous = null;
                for (int i = 0; i < input_array.size(); i++)
                {
                    //  query friend data
                    HashMap<String, String> input = input_array.get(i);
                    mName = input.get("NAME");
                    anonymous = input.get("ANONYMOUS");
                    mId = input.get("EMAIL");
                    // The previous member's cursor is closed before each new query; the last one
                    // is closed after the loop.
                    if (c != null)
                    {
                        c.close();
                    }
                    // Ids are matched case-insensitively by upper-casing both sides of the
                    // comparison.
                    c = db.query("FRIEND",
                            new String[] {"NAME", "PHOTO", "IS_GROUP"},
                            "UPPER(ID) = ?", new String[]{mId.toUpperCase()},
                            null, null, null);

                    // ID and EMAIL both hold the member's email value.
                    HashMap<String, String> memberInfo = new HashMap<String, String>();
                    memberInfo.put("EMAIL", input.get("EMAIL"));
                    memberInfo.put("ID", input.get("EMAIL"));
                    memberInfo.put("FRIEND_TYPE", input.get("FRIEND_TYPE"));
                    memberInfo.put("IS_CONFIRM", input.get("IS_CONFIRM"));

                    //  IS_GROUP 8 turns the member into friend type 8
                    if ((c != null) && (c.getCount() > 0))
                    {
                        c.moveToFirst();
                        if (c.getInt(2) == 8)
                        {
                            memberInfo.put("FRIEND_TYPE", "8");
                        }
                    }

                    // For a known friend, the friend table's name wins and the group nickname is
                    // appended in parentheses when it is non-empty and differs. For example, name
                    // "alpha" with nickname "beta" gives "alpha(beta)", while nickname "ALPHA"
                    // gives just "alpha".
                    if ((c != null) && (c.getCount() > 0))
                    {
                        c.moveToFirst();
                        //  if nickname exist
                        if ((anonymous.length() > 0) && (!anonymous.equalsIgnoreCase(c.getString(0))))
                        {
                            friendName = c.getString(0) + "(" + anonymous + ")";
                        }
                        else
                        {
                            friendName = c.getString(0);
                        }
                        memberInfo.put("NAME", friendName);

                        byte[] photo = c.getBlob(1);
                        // A null or empty photo blob falls back to the default icon.
                        if ((photo == null) || (photo.length == 0))
                        {
                            myFriendsPhoto.add(defaultBitmap);
                        }
                        else
                        {
                            Bitmap photo_bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                            myFriendsPhoto.add(photo_bitmap);
                        }
                    }
                    else
                    {
                        //  if nickname exist
                        if ((mName.length() > 0) && (anonymous.length() > 0) && (!mName.equalsIgnoreCase(anonymous)))
                        {
                            friendName = mName + "(" + anonymous + ")";
                        }
                        else
                        {
                            friendName = mName;
                        }

                        memberInfo.put("NAME", friendName);
                        myFriendsPhoto.add(defaultBitmap);
                    }

                    myFriends.add(memberInfo);
                }

                // The shown total is the row count plus one; for example, 4 member rows display 5.
                totalFriends_tv.setText(getResources().getString(R.string.emoticons_total) + Integer.toString(myFriends.size() + 1));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Log.v("ViewGroupMember", ex.getMessage());
            }

            // Closes the last cursor opened in the loop; the database itself stays open.
            if (c != null)
            {
                c.close();
            }
        }
    }
}

/*
 * Runs the app's main tabbed screen: chats, info messages, friends, a broadcast-group picker and
 * settings, each a layout that setMenuWithPress shows one at a time. The list fields are shared
 * with their adapters, so every refresh refills those same lists and then notifies the adapter,
 * while update flags kept in PreferenceForLink let a tab tap skip reloading. onCreate builds the
 * views, then on Android M and later walks doPermissions step by step through
 * onRequestPermissionsResult before verifyForNKGLink starts SocketService and Firebase messaging.
 * Between onStart and onStop the activity binds SocketService and listens for TYPE-tagged
 * broadcasts that trigger refreshes. Lifecycle calls and a scanned QR id that arrive before the
 * binding completes are held in fields and replayed in onServiceConnected.
 */
package com.alrira.nkglink;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.alrira.nkglink.adapter.AllChatAdapter;
import com.alrira.nkglink.adapter.AllInfoAdapter;
import com.alrira.nkglink.adapter.BroadcastGroupAdapter;
import com.alrira.nkglink.adapter.FriendsAdapter;
import com.alrira.nkglink.adapter.MainSetupAdapter;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.fcm.MyFirebaseMessagingService;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class LinkMain extends Activity {
	/**
	 * Request code for the QR scanner launched from showFriendMenu; onActivityResult matches on
	 * it.
	 */
	private static final int scanQRcode = 0;
	/**
	 * Id read from a scanned QR code and waiting to be sent. onActivityResult fills it while the
	 * service is still unbound, and onServiceConnected sends it and empties it again; an empty
	 * string means nothing is pending.
	 */
	private String QRCodeId;
	private ListView chats_lv;
	private ImageView chat_iv;
	private ListView info_lv;
	private ImageView info_iv;
	private ListView friends_lv;
	private TextView broadcast_tv;
	private ImageView friend_iv;
	private ImageView setup_iv;
	private TextView status_tv;
	private ImageButton menu_btn;
	private LinearLayout infoMenu_layout;
	private TextView chatIsRead_tv;
	private TextView infoIsRead_tv;
	private TextView friendIsRead_tv;
	
	/**
	 * Own id and name, reloaded from preferences by getSelfIdName; a null or empty myId makes
	 * verifyForNKGLink open VerifyMail.
	 */
	private String myId;
	private String myName;
	private String myMobile;
	private boolean isRunVerify;
	
	private EditText seekInfo_et;
	private ImageButton seekInfo_bn;
    private ImageButton seekInfoClear_bn;
    /**
     * Filter text last applied to the info list, used by the search and clear buttons to skip
     * repeated queries; an empty string means unfiltered.
     */
    private String preInfoLikeString;	

	private LinearLayout info_layout;
	private LinearLayout chat_layout;
	private LinearLayout friend_layout;
	private LinearLayout broadcast_layout;
	private LinearLayout setup_layout;
	/**
	 * myChats and myChatsPhoto are parallel lists, so the photo at index i belongs to chat row i.
	 * The adapter holds these same instances, so they are refilled in place and never replaced.
	 */
	private ArrayList<HashMap<String, String>> myChats;
	private ArrayList<Bitmap> myChatsPhoto;
	private AllChatAdapter chatsAdapter;
	private ArrayList<HashMap<String, String>> myInfo;
	private AllInfoAdapter infoAdapter;
	
	private EditText seekFriend_et;
	private ImageButton seekFriend_bn;
    private ImageButton seekFriendClear_bn;
    /**
     * Filter text last applied to the friends list; an empty string means unfiltered.
     */
    private String preFriendLikeString;	
	/**
	 * Flattened friends list built by refreshAllFriends, mixing section header rows with entry
	 * rows; myFriendsPhoto stays parallel to it, with a placeholder photo on each header.
	 */
	private ArrayList<HashMap<String, String>> myFriends;
	private ArrayList<Bitmap> myFriendsPhoto;
	private FriendsAdapter friendsAdapter;
	
    private EditText seekGroup_et;
    private ImageButton seekGroup_bn;
    /**
     * Filter text last applied to the broadcast-group list. It starts as "nothing" rather than
     * empty, so a search with an empty box still runs the unfiltered query the first time.
     */
    private String preBroadcastLikeString;	
	private TextView broadcastGroupCount_tv;
	private ListView broadcastGroup_lv;
	private ArrayList<HashMap<String, String>> myBroadcastGroup;
	private BroadcastGroupAdapter broadcastGroupAdapter;
	private Button clearBroadcastGroup_bn;
	private Button confirmBroadcastGroup_bn;
	/**
	 * Number of broadcast-group rows currently marked INVITE=YES; the click listener keeps it at
	 * or below maxBroadcastGroup and clearBroadcastSelect resets it to 0.
	 */
	private int broadcastGroupCount;
	private boolean canBroadcast;
	
	private ImageView logo_iv;
	private ImageView network_iv;
	
	/**
	 * Action string of the broadcasts this screen listens for; initial sets it in onCreate, before
	 * onStart registers the receiver with it.
	 */
	private String MY_BROADCAST;

    /**
     * Icons of the settings list, one per row; positions 0 to 7 line up with mainSetupText and
     * with the switch in the settings click listener.
     */
    private Integer[] mainSetupImageID = {
    		R.drawable.ic_person_black_24dp,
    		R.drawable.ic_chat_black_24dp,
    		R.drawable.ic_notifications_black_24dp,
    		R.drawable.ic_wifi_black_24dp,
    		R.drawable.ic_refresh_black_24dp,
    		R.drawable.ic_description_black_24dp,
    		R.drawable.ic_access_time_black_24dp,
    		R.drawable.baseline_computer_black_24,
    		};

	  /**
	   * Labels of the settings list, loaded in initial; entry 3 is replaced with the current
	   * connection-mode label, and connectSetup rewrites it when the mode changes.
	   */
	  private String[] mainSetupText = null;

	/**
	 * Upper limit on selected broadcast groups, also shown as the denominator of the count label,
	 * e.g. "3/10".
	 */
	private int maxBroadcastGroup = 10;
	private SocketService myService = null;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * worker threads run on the main thread.
	 */
	private Handler myHandler = new Handler();
	private ListView mainSetup_lv;
	private MainSetupAdapter mainSetupAdapter;
	private boolean haveShowLogo;
	private boolean checkVersion;
	private boolean needShowUpdate;
	private String currentVersion = null;
    private Tracker mTracker = null;
    /**
     * Wait dialog shown after a receive/not-receive request; it is closed either by the user
     * cancelling it or by the TO_RECEIVE_MESSAGE broadcast.
     */
    private ProgressDialog toReceiveProgress = null;
    /**
     * haveResume and havePause count onResume and onPause calls made while no service was bound.
     * onServiceConnected replays them, e.g. one resume before binding leaves haveResume at 1, and
     * on connection ActivityOnResume is called once and the counter returns to 0.
     */
    private int haveResume = 0;
    private int havePause = 0;
    TextView version_tv = null;

	/**
	 * Expanded state of the three friends-list sections (TAG_NUMBER 0, 1 and 2); a tap on a header
	 * flips its flag and the list is rebuilt.
	 */
	private boolean tag_number0_expand;
	private boolean tag_number1_expand;
	private boolean tag_number2_expand;
	/**
	 * Count of plain friends from the last refreshAllFriends, shown in the friends tab title even
	 * when that section is collapsed.
	 */
	private int totalFriends = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Removing the title bar has to come before setContentView, and initial needs the inflated
		// layout to find its views.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //隱藏標題 
		setContentView(R.layout.main);
	    initial();
	      // From Android M on, permissions are granted at run time, so the permission chain runs
	      // first and ends in verifyForNKGLink; older versions grant them at install and go
	      // straight on.
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        	doPermissions(LinkMain.this, 0);
	      } else 
	    	  verifyForNKGLink();
	}

	/**
	 * Walks six runtime permissions in a fixed order, steps 0 to 5, and step 6 finishes with
	 * verifyForNKGLink. A granted permission recurses straight to the next step; a missing one is
	 * requested with request code step + 1, and onRequestPermissionsResult feeds that code back in
	 * as the next step. Example: storage granted and camera missing, so step 0 recurses to 1,
	 * which requests camera with code 2; the result then calls doPermissions(2), which checks
	 * contacts.
	 */
	private void doPermissions(Context myContext, int step) {
		  int perm;
		  // Copy of the step that is pre-incremented to pass the next step to the recursive call.
		  int alert_step = step;
		  
		  switch (step) {
		  case 0:
			//PERMISSION_GRANTED= 0   PERMISSION_DENIED= -1
			perm = ContextCompat.checkSelfPermission(myContext,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (perm != PackageManager.PERMISSION_GRANTED) {
				// When storage permission is missing, the stored preferences are cleared before it
				// is requested.
				PreferenceForLink.clearAll(myContext);
				ActivityCompat.requestPermissions((Activity)myContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			} else {
				doPermissions(myContext, ++alert_step);
			}
		    break;
		  case 1:
			perm = ContextCompat.checkSelfPermission(myContext,
		            Manifest.permission.CAMERA);
			if (perm != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions((Activity)myContext, new String[]{Manifest.permission.CAMERA}, 2);
			} else {
				doPermissions(myContext, ++alert_step);
			}
		    break;
		  case 2:
			perm = ContextCompat.checkSelfPermission(myContext,
		            Manifest.permission.READ_CONTACTS);
			if (perm != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions((Activity)myContext, new String[]{Manifest.permission.READ_CONTACTS}, 3);
			} else {
				doPermissions(myContext, ++alert_step);
			}
		    break;
		  case 3:
			perm = ContextCompat.checkSelfPermission(myContext,
		            Manifest.permission.GET_ACCOUNTS);
			if (perm != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions((Activity)myContext, new String[]{Manifest.permission.GET_ACCOUNTS}, 4);
			} else {
				doPermissions(myContext, ++alert_step);
			}
		    break;
		  case 4:
			perm = ContextCompat.checkSelfPermission(myContext,
		            Manifest.permission.RECORD_AUDIO);
			if (perm != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions((Activity)myContext, new String[]{Manifest.permission.RECORD_AUDIO}, 5);
			} else {
				doPermissions(myContext, ++alert_step);
			}
		    break;
		  case 5:
			perm = ContextCompat.checkSelfPermission(myContext,
		            Manifest.permission.READ_PHONE_STATE);
			if (perm != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions((Activity)myContext, new String[]{Manifest.permission.READ_PHONE_STATE}, 6);
			} else {
				doPermissions(myContext, ++alert_step);
			}
		    break;
		  case 6:
			verifyForNKGLink();
		    break;
		  // Unknown steps do nothing, so the chain simply stops.
		  default:
		    break;
		  }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
	       // grantResults is not consulted: the chain moves on to the next permission whether the
	       // user granted or denied, because the request code already equals the next step.
	       doPermissions(LinkMain.this, requestCode);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Registered here and unregistered in onStop, so refresh broadcasts are handled only while
		// the screen is visible.
		Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));
		
		// Cleared until onServiceConnected delivers the bound service; meanwhile service work is
		// either skipped or counted for replay.
		myService = null;
        Intent intent = new Intent(this, SocketService.class);
        // BIND_AUTO_CREATE creates the service if it is not yet running; the connection result
        // arrives later through myServiceConnect.
        if(myServiceConnect != null) 
        	bindService(intent, myServiceConnect, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only the visible tab is reloaded on return; the other tabs reload when tapped, according
		// to their update flags.
		if(chat_layout.getVisibility() == View.VISIBLE) {
			NKGonLineDBUtl.dbQueryAllChats(this, myId, myChats, myChatsPhoto);
			chatsAdapter.notifyDataSetChanged();
		}
		if(info_layout.getVisibility() == View.VISIBLE) {
			refreshAllInfo(preInfoLikeString);
			// The info menu is shown when there is any info entry or when Utl.isAlrira accepts
			// myId, and hidden otherwise.
			if(myInfo.size() > 0 || Utl.isAlrira(myId))
				infoMenu_layout.setVisibility(View.VISIBLE);
			else
				infoMenu_layout.setVisibility(View.GONE);
		    seekInfo_et.clearFocus();
		}
		if(friend_layout.getVisibility() == View.VISIBLE) {
			refreshAllFriends(preFriendLikeString);
		    seekFriend_et.clearFocus();
		}
	}

    @Override
    protected void onResume() 
    {
	    super.onResume();
	    // Forwarded at once when bound; otherwise counted so onServiceConnected can replay it.
	    if(myService != null)
	    	myService.ActivityOnResume();
	    else
	    	haveResume++;
        // mTracker is set only when verifyForNKGLink found Play Services, so analytics is skipped
        // without them.
        if(mTracker != null) {
	        mTracker.setScreenName("主畫面");
	        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Ids are reloaded on every resume, so changes saved to preferences by other screens show
        // up here.
        getSelfIdName();
        if(PreferenceForLink.getIsTerminal(LinkMain.this)) 
        	Toast.makeText(LinkMain.this, "Account invalid", Toast.LENGTH_LONG).show();
    	// needShowLogo is evaluated first, so it records today's date on every resume.
    	// checkVersion is set on the first resume of the activity or the first resume of a new
    	// day, and onServiceConnected then asks the service for the version.
    	if(needShowLogo(LinkMain.this) || !haveShowLogo) {
   		 haveShowLogo = true;
   		 checkVersion = true;
    	}
    	checkIsRead();
        // needShowUpdate is set by the APP_VERSION broadcast; the prompt is shown once, and
        // clearing checkVersion stops further version requests.
        if(needShowUpdate) {
      	    	needShowUpdate = false;
      	    	checkVersion = false;
      	    	Utl.ShowMessage(this, getResources().getString(R.string.have_new_version), getResources().getString(R.string.prompt_update_app));
        }
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        // Same pattern as onResume: forwarded when bound, counted for replay otherwise.
        if(myService != null)
        	myService.ActivityOnPause();
	    else
	    	havePause++;
    }
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Pairs with the registration in onStart; both happen exactly once per start/stop cycle.
		unregisterReceiver(myBroadcastReceiver);
		
		// The service keeps running after unbinding because verifyForNKGLink also started it with
		// startService.
		if(myServiceConnect != null) 
			unbindService(myServiceConnect);
		myService = null;
	}

    @Override
    protected void onDestroy() {
	    super.onDestroy();
    }
    
    @Override
	public void onBackPressed()
	{
    	// Sends the task to the background instead of finishing, so the activity and its lists
    	// survive a back press.
    	moveTaskToBack(true);
	}
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
		
        // A cancelled or failed scan returns without any message.
        if (resultCode != RESULT_OK) 
			return;
		
		switch (requestCode) 
    	{
    	case scanQRcode:
    		// The scanner returns its text and barcode format in the SCAN_RESULT and
    		// SCAN_RESULT_FORMAT extras.
    		String contents = intent.getStringExtra("SCAN_RESULT");
    		String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
    		// Only QR codes are accepted; any other barcode format shows a message and stops.
    		if(format.equalsIgnoreCase("QR_CODE"))
    			;
    		else {
  				 Utl.ShowMessage(this, getResources().getString(R.string.qrcode_add_friend), getResources().getString(R.string.only_qrcode));
  				 return;
    		}
    		// The content must contain an "@", since the id is treated as an email address.
    		if(contents.indexOf("@") >= 0)
    			;
    		else {
  				 Utl.ShowMessage(this, getResources().getString(R.string.qrcode_add_friend), getResources().getString(R.string.must_email));
  				 return;
    		}
    		String other_id = contents.replace("mailto:", "");
    		// The address is kept only if it is neither the user's own id (ignoring case) nor an
    		// existing friend. It is not sent here: the service was unbound in onStop, and the new
    		// binding from onStart completes later, where onServiceConnected sends it.
    		if(!other_id.equalsIgnoreCase(myId) && !NKGonLineDBUtl.dbExistFriend(this, other_id))
     			QRCodeId = other_id;
    		else
				Utl.ShowMessage(this, getResources().getString(R.string.qrcode_add_friend), other_id + "\n" + getResources().getString(R.string.already_your_friend));
    		break;
    	}
	}
    
    /**
     * Order matters here: the broadcast action and own ids are set before the queries that use
     * myId, each list exists before its adapter is built, and the listeners are attached last,
     * once every view has been found.
     */
    private void initial(){
    	MY_BROADCAST = getPackageName() + ".my_broadcast";
		getSelfIdName();
		getVerify();
	    myChats = new ArrayList<HashMap<String,String>>();
	    myChatsPhoto = new ArrayList<Bitmap>();
	    myInfo = new ArrayList<HashMap<String,String>>();
	    myFriends = new ArrayList<HashMap<String,String>>();
	    myFriendsPhoto = new ArrayList<Bitmap>();
	    myBroadcastGroup = new ArrayList<HashMap<String,String>>();

	status_tv = (TextView) findViewById(R.id.main_status_textView);
        
	chat_iv = (ImageView) findViewById(R.id.main_chat_imageView);
        info_iv = (ImageView) findViewById(R.id.main_info_imageView);
        // The info icon is tinted magenta in only-message-device mode and white otherwise; the
        // ONLY_MESSAGE_DEVICE broadcasts change it later.
        if(PreferenceForLink.getOnlyMessageDevice(this))
        	info_iv.setColorFilter(Color.MAGENTA);
        else
        	info_iv.setColorFilter(Color.WHITE);
        broadcast_tv = (TextView) findViewById(R.id.main_broadcast_textView);
        friend_iv = (ImageView) findViewById(R.id.main_friend_imageView);
        setup_iv = (ImageView) findViewById(R.id.main_setup_imageView);
        infoMenu_layout = (LinearLayout) findViewById(R.id.main_info_menu_layout);
        chatIsRead_tv = (TextView) findViewById(R.id.main_chat_is_read_textView);
        infoIsRead_tv = (TextView) findViewById(R.id.main_info_is_read_textView);
        friendIsRead_tv = (TextView) findViewById(R.id.main_friend_is_read_textView);
        chat_layout = (LinearLayout) findViewById(R.id.main_chat_layout);
        info_layout = (LinearLayout) findViewById(R.id.main_info_layout);
        friend_layout = (LinearLayout) findViewById(R.id.main_friend_layout);
        broadcast_layout = (LinearLayout) findViewById(R.id.main_broadcast_layout);
        setup_layout = (LinearLayout) findViewById(R.id.main_setup_layout);
        logo_iv = (ImageView) findViewById(R.id.main_logo_imageView);
        logo_iv.setImageResource(R.drawable.nkglink_google_play);
        network_iv = (ImageView) findViewById(R.id.main_network_imageview);
        version_tv = (TextView) findViewById(R.id.main_setup_version_textview);
        // The version label opens ShowUpdateDoc when tapped (see setListeners).
        version_tv.setText(getResources().getString(R.string.version) + "：" + Utl.getAppVersionName(this));
		checkVersion = true;
		needShowUpdate = false;

		// Chats are loaded into the lists before the adapter is built on them, so the first draw
		// already has data.
		NKGonLineDBUtl.dbQueryAllChats(this, myId, myChats, myChatsPhoto);
		chats_lv = (ListView) findViewById(R.id.main_chat_listView);
		chatsAdapter = new AllChatAdapter(this, myChats, myChatsPhoto, chats_lv);
		chats_lv.setAdapter(chatsAdapter);
		
	    NKGonLineDBUtl.dbQueryAllInfo(this, myInfo);
	    info_lv = (ListView) findViewById(R.id.main_info_listView);
	    infoAdapter = new AllInfoAdapter(this, myInfo);
		info_lv.setAdapter(infoAdapter);
		// Only ever made visible here; the layout's own default applies otherwise.
		if(myInfo.size() > 0 || Utl.isAlrira(myId))
			infoMenu_layout.setVisibility(View.VISIBLE);
		
	    seekInfo_et = (EditText) findViewById(R.id.main_info_edit);
	    seekInfo_bn = (ImageButton)findViewById(R.id.main_info_seek_imageButton);
        seekInfoClear_bn   = (ImageButton)findViewById(R.id.main_info_clear_imageButton);
	    preInfoLikeString = "";
		
        friends_lv = (ListView) findViewById(R.id.main_friend_listView);
        friendsAdapter = new FriendsAdapter(this, myFriends, myFriendsPhoto, friends_lv);
        friends_lv.setAdapter(friendsAdapter);

	    seekFriend_et = (EditText) findViewById(R.id.main_friend_edit);
	    seekFriend_bn = (ImageButton)findViewById(R.id.main_friend_seek_imageButton);
        seekFriendClear_bn   = (ImageButton)findViewById(R.id.main_friend_clear_imageButton);
	    preFriendLikeString = "";
	    // The friends list is not loaded at startup; setting this flag makes the first tap on the
	    // friends tab run refreshAllFriends.
	    PreferenceForLink.saveUpdateFriend(this, true);

        broadcastGroup_lv = (ListView) findViewById(R.id.main_broadcast_listView);
		broadcastGroupAdapter = new BroadcastGroupAdapter(this, myBroadcastGroup);
        broadcastGroup_lv.setAdapter(broadcastGroupAdapter);
	    clearBroadcastGroup_bn = (Button)findViewById(R.id.main_broadcast_clear_button);
	    confirmBroadcastGroup_bn = (Button)findViewById(R.id.main_broadcast_confirm_button);
	    seekGroup_et = (EditText) findViewById(R.id.main_broadcast_seek_edit);
        seekGroup_bn = (ImageButton) findViewById(R.id.main_broadcast_seek_imageButton);   
        broadcastGroupCount_tv = (TextView) findViewById(R.id.main_broadcast_count_textView);
        broadcastGroupCount = 0;
        // Called after the broadcast views are found, because clearBroadcastSelect touches the
        // adapter and the count label.
        initBroadcast();
        preBroadcastLikeString = "nothing";
        QRCodeId = "";
        
        // The resource array is copied into a field so entry 3 can be overwritten without touching
        // the resources.
        mainSetupText = getResources().getStringArray(R.array.main_setup_array);
        
        String connectArrays[] = getResources().getStringArray(R.array.connect_setup_array);
        // Index 0 of the connection array is the Wi-Fi-only label and index 1 the other one,
        // matching connectSetup.
        if(PreferenceForLink.getOnlyWifi(this))  //只連WI-FI
        	mainSetupText[3] = connectArrays[0];
        else
        	mainSetupText[3] = connectArrays[1];
        
        mainSetup_lv = (ListView) findViewById(R.id.main_setup_listView);
	    mainSetupAdapter = new MainSetupAdapter(this, mainSetupImageID, mainSetupText);
        mainSetup_lv.setAdapter(mainSetupAdapter);
        
	    menu_btn = (ImageButton) findViewById(R.id.main_menu_imageButton);
	    this.registerForContextMenu(menu_btn);
	    
	    // All three friends sections start expanded.
	    tag_number0_expand = true;
	    tag_number1_expand = true;
	    tag_number2_expand = true;
	    
	    // Cleared so the first onResume always sets checkVersion.
	    haveShowLogo = false;
	    // The screen opens on the chat tab.
	    setMenuWithPress(1);
	    setListeners();
	    
    }

	private void Test() {  //for debug
		long start = new Date().getTime();
		try {
			Thread.sleep(30000);  //30 sec
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long stop = new Date().getTime() - start;
		Log.v("SocketService", "test()=" + Long.toString(stop));
	}

private void setListeners(){
	    chat_iv.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
			// Switches to the chat tab, and reloads only when another screen has set the chat
			// update flag; the flag is cleared afterwards.
			setMenuWithPress(1);
	        if(PreferenceForLink.getUpdateChat(LinkMain.this)) {
	        	 NKGonLineDBUtl.dbQueryAllChats(LinkMain.this, myId, myChats, myChatsPhoto);
	        	 chatsAdapter.notifyDataSetChanged();
	        	 PreferenceForLink.saveUpdateChat(LinkMain.this, false);
	         }
		  }
	    });

	    info_iv.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
		    setMenuWithPress(2);
	        // Reloads with the current filter only when the info update flag is set, then clears
	        // it.
	        if(PreferenceForLink.getUpdateInfo(LinkMain.this)) {
		       refreshAllInfo(preInfoLikeString);
	           PreferenceForLink.saveUpdateInfo(LinkMain.this, false);
	        }
		  }
	    });

	    friend_iv.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
			  setMenuWithPress(3);
		    	// The flag is true after initial, so the first visit builds the friends list.
		    	if(PreferenceForLink.getUpdateFriend(LinkMain.this)) {
			       refreshAllFriends(preFriendLikeString);
		           PreferenceForLink.saveUpdateFriend(LinkMain.this, false);
		    	}
		  }
	    });

	    broadcast_tv.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
		     setMenuWithPress(4);
		  }
	    });

	    setup_iv.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
			 setMenuWithPress(5);
		  }
	    });

	    seekInfo_bn.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
		   // The trimmed input is compared with the last applied filter, ignoring case, so
		   // repeated searches do not query again; e.g. "Abc " after "abc" does nothing.
		   String inputLikeString = seekInfo_et.getText().toString();
	       inputLikeString = inputLikeString.trim();
		   if(inputLikeString.equalsIgnoreCase(preInfoLikeString))
			   return;
		   preInfoLikeString = inputLikeString;
		   refreshAllInfo(inputLikeString);
		  }
	    });
	    
	    seekInfoClear_bn.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
		   seekInfo_et.setText("");
		   // The box is always emptied, but the list is requeried only if a filter was in effect.
		   if(preInfoLikeString.length() == 0) return;
		   preInfoLikeString = "";
		   refreshAllInfo(preInfoLikeString);
		  }
	    });
	    
	    seekFriendClear_bn.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
		   seekFriend_et.setText("");
		   // Same as the info clear button: query again only if the friends list was filtered.
		   if(preFriendLikeString.length() == 0) return;
		   preFriendLikeString = "";
		   refreshAllFriends(preFriendLikeString);
		  }
	    });
	    
	    seekFriend_bn.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
		   // Same rule as the info search: trimmed, compared ignoring case, skipped when
		   // unchanged.
		   String inputLikeString = seekFriend_et.getText().toString();
	       inputLikeString = inputLikeString.trim();
		   if(inputLikeString.equalsIgnoreCase(preFriendLikeString))
			   return;
		   preFriendLikeString = inputLikeString;
		   refreshAllFriends(inputLikeString);
		  }
	    });
	    
	    chats_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) 
        {
  	      // Rows are looked up by position in myChats, the list the adapter shows.
  	      HashMap<String, String> chatItem = myChats.get(position);  			
		  // A row whose ID is the literal "廣播" opens Broadcast with TYPE "2" instead of a
		  // conversation.
		  if(chatItem.get("ID").equals("廣播"))
		  {
		   Intent intent = new Intent()
          .setClass(LinkMain.this, Broadcast.class);
           intent.putExtra("TYPE", "2");
		   LinkMain.this.startActivity(intent);
		  }
		  else 
		  {
			 Intent intent;
			 // IS_GROUP "0" opens a one-to-one Talk; any other value opens TalkGroup. Both receive
			 // IS_GROUP, NAME and ID.
			 if(chatItem.get("IS_GROUP").equals("0")) //not group  
		         intent = new Intent().setClass(LinkMain.this, Talk.class);  
			 else
		         intent = new Intent().setClass(LinkMain.this, TalkGroup.class);  
	         intent.putExtra("IS_GROUP", chatItem.get("IS_GROUP"));  
	         intent.putExtra("NAME", chatItem.get("NAME"));
	         intent.putExtra("ID", chatItem.get("ID"));
	         Bitmap photo = null;
			 // The photo list is read at the same position only when it is non-empty, relying on
			 // it being parallel to myChats.
			 if(myChatsPhoto != null && myChatsPhoto.size() > 0)
				 photo = myChatsPhoto.get(position);
			 if(photo != null) {
			     ByteArrayOutputStream stream = new ByteArrayOutputStream();
			     // The bitmap travels as PNG bytes in the "Photo" extra; PNG is lossless, so the
			     // quality value has no effect.
			     photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
	             intent.putExtra("Photo", stream.toByteArray());
			 }

	         LinkMain.this.startActivity(intent);  
		  }		
            
        }        
		
        });
	    
	    chats_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	  		 
	      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
	         long arg3) {
		    
  	      // STICKY "1" marks a pinned chat, and the first menu entry offers the opposite action;
  	      // the second entry deletes the chat.
  	      HashMap<String, String> chatItem = myChats.get(position);  			
	  	  final String friendId = chatItem.get("ID");	
	      final int isGroup = Integer.parseInt(chatItem.get("IS_GROUP"));
		  boolean sticky = Integer.parseInt(chatItem.get("STICKY")) == 1;  
		  final String[] context_memu_array;
		  if(sticky)
		      context_memu_array = new String[] { getResources().getString(R.string.sticky_disable), 
				      getResources().getString(R.string.delete_chat) };
		  else
			  context_memu_array = new String[] { getResources().getString(R.string.sticky_enable), 
				      getResources().getString(R.string.delete_chat) };
			  	
		  final boolean stickyFinal = sticky;
		  final AlertDialog context_dialog = new AlertDialog.Builder(new ContextThemeWrapper(LinkMain.this, R.style.AlertDialogCustom))
	      .setTitle(chatItem.get("NAME"))
	      .setCancelable(true)
	      .setInverseBackgroundForced(true)  
	      .setIcon(R.drawable.ic_action_about_light)
	      .setItems(context_memu_array, new DialogInterface.OnClickListener() 
	      {
	 	    public void onClick(DialogInterface dialog, int which) 
	 	    {
	 	    	switch (which)
	 	    	{
	 	    	case 0:
					 // Stores the inverted sticky flag, reloads the chats, and flags the friends
					 // tab for reload because it shows the same flag.
					 NKGonLineDBUtl.dbUpdateFriendSticky(LinkMain.this, friendId, !stickyFinal);
		             NKGonLineDBUtl.dbQueryAllChats(LinkMain.this, myId, myChats, myChatsPhoto);
		             chatsAdapter.notifyDataSetChanged();
		             PreferenceForLink.saveUpdateFriend(LinkMain.this, true);
	 	    		break;
	 	    	case 1:
	     	          if(mTracker != null)  mTracker.send(new HitBuilders.EventBuilder()
	     				.setCategory("對話").setAction("刪除").build());
		              // The chat is cleared and the list reloaded before any server call, so the
		              // local removal stands even if the send below fails.
		              NKGonLineDBUtl.dbClearChat(LinkMain.this, friendId, isGroup, false);
		              NKGonLineDBUtl.dbQueryAllChats(LinkMain.this, myId, myChats, myChatsPhoto);
		              chatsAdapter.notifyDataSetChanged();
		              // For a type-3 group whose GROUP_ADMIN is the user, the service is also sent
		              // code "b" with "2"; a failed send shows a retry toast and leaves onClick.
		              // Nothing is sent while the service is unbound.
		              if(isGroup == 3) {
		            	  if(myService != null) {
		            		 HashMap<String,String> groupItem = new HashMap<String,String>();
		            		 if(NKGonLineDBUtl.dbQueryFriend(LinkMain.this, friendId, groupItem)) {
		            	         String groupAdmin = groupItem.get("GROUP_ADMIN");  //admin
		            		     if(groupAdmin != null && groupAdmin.equalsIgnoreCase(myId)) {
        			                 boolean sent = myService.sendLeadingCode_b(friendId, "2", myId, "");
        			                 if(!sent)
        			                 {
        			                	 Toast.makeText(LinkMain.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
        		        		    	 return;
        			                 }
        		            	 }
		            		 }
		            	  }
		              }
	 	    	    break;
	 	    	}
	 	    	
	 	    }
	      }) 
	      .show();

		    		 // 關閉長按事件
		    		 return true;
		    		}
		    		 
			        });
	    
	    info_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

  		public void onItemClick(AdapterView<?> adapterView, View v, int position,
  			long arg3) {
  		 // Opens ViewOracleMessage with the entry's ID, NAME and list position.
  		 HashMap<String, String> infoItem = myInfo.get(position);  			
  		  Intent intent = new Intent()
		   .setClass(LinkMain.this, ViewOracleMessage.class);
           intent.putExtra("ID", infoItem.get("ID"));
           intent.putExtra("NAME", infoItem.get("NAME"));
           intent.putExtra("POSITION", position);
		   LinkMain.this.startActivity(intent);
  		}
  		
  	});
    
    info_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
 		 
     public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position,
        long arg3) {
  	   HashMap<String, String> infoItem = myInfo.get(position);  			
    	   final String infoId = infoItem.get("ID");
    	   final String infoName = infoItem.get("NAME");
    	   // TO_RECEIVE "0" means the entry is currently not received, so the second option is
    	   // relabelled to turn receiving back on.
    	   final String toReceive = infoItem.get("TO_RECEIVE");
       final String[] context_memu_array = new String[] { getResources().getString(R.string.delete_message), 
    		   getResources().getString(R.string.not_to_receive_message) };
       if(toReceive.equals("0"))
    	   context_memu_array[1] = getResources().getString(R.string.to_receive_message);
       final AlertDialog context_dialog = new AlertDialog.Builder(new ContextThemeWrapper(LinkMain.this, R.style.AlertDialogCustom))
	      .setTitle(infoItem.get("NAME"))
	      .setCancelable(true)
	      .setInverseBackgroundForced(true)  
	      .setIcon(R.drawable.ic_action_about_light)
	      .setItems(context_memu_array, new DialogInterface.OnClickListener() 
	      {
	 	    public void onClick(DialogInterface dialog, int which) 
	 	    {
	 	    	switch(which)
	 	    	{
	 	    	case 0://刪除訊息
	 	    	 // Deletion asks for confirmation; the negative button does nothing, and only the
	 	    	 // positive one clears and reloads the info list.
	 	    	 new AlertDialog.Builder(LinkMain.this).setTitle(infoName)
		         .setMessage(getResources().getString(R.string.confirm_to_delete))
		         .setNegativeButton(getResources().getString(R.string.cancel),
		           new DialogInterface.OnClickListener() {
	               public void onClick(
	                 DialogInterface dialog,
	                 int whichButton) {
		 
	               }
		           })
		          .setPositiveButton(getResources().getString(R.string.ok),
		          new DialogInterface.OnClickListener() {
	                public void onClick(
	                  DialogInterface dialog,
	                  int whichButton) {	
	               	     NKGonLineDBUtl.dbClearInfoChat(LinkMain.this, infoId, infoName);
	               	     NKGonLineDBUtl.dbQueryAllInfo(LinkMain.this, myInfo);
	               	     infoAdapter.notifyDataSetChanged();
	                  }
		            }).show();
	 	    		break;
	 	    	case 1://to receive / not to receive
					 if(myService != null) {
                         // Sends the opposite of the current state, "0" becoming "1" and anything
                         // else "0". A successful send opens the wait dialog, which the
                         // TO_RECEIVE_MESSAGE broadcast closes; nothing happens while the service
                         // is unbound.
                         boolean sent = myService.sendLeadingCodeZW(infoName, toReceive.equals("0") ? "1" : "0");
                         if(!sent)
                         {
                       	    Toast.makeText(LinkMain.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
                         }
                         else
                        	 showToReceiveWaitMessage();
					 }
	 	    	    break;
	 	    	}
	 	    	
	 	    }
	      }) 
	      .show();

	    		 return true;
	    		}
	    		 
		        });
    
		friends_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
		  public void onItemClick(AdapterView<?> adapterView, View v, int position,
			  long arg3) 
        {
  	     // Rows come from the flattened list built by refreshAllFriends, so a position may be a
  	     // section header or an entry.
  	     HashMap<String, String> friendItem = myFriends.get(position);  			
  	     // LAYOUT_TYPE "0" is a header row; its TAG_NUMBER selects which section's expand flag
  	     // flips before the list is rebuilt with the current filter.
  	     if(friendItem.get("LAYOUT_TYPE").equals("0")) {
  				 if(friendItem.get("TAG_NUMBER").equals("0")) 
  				    	tag_number0_expand = !tag_number0_expand;
  			 else 	 if(friendItem.get("TAG_NUMBER").equals("1")) 
 				    	tag_number1_expand = !tag_number1_expand;
  			 else 	 if(friendItem.get("TAG_NUMBER").equals("2")) 
  				    	tag_number2_expand = !tag_number2_expand;
  				 refreshAllFriends(preFriendLikeString);
  	     }
  	     else {
  	    	 // IS_GROUP "9" rows are group invitations (the first section of refreshAllFriends)
  	    	 // and open InviteJoinGroup with NAME and ID.
  	    	 if(friendItem.get("IS_GROUP").equals("9")) {
			   Intent intent = new Intent()
			      .setClass(LinkMain.this, InviteJoinGroup.class);
			   
			   intent.putExtra("NAME", friendItem.get("NAME"));
			   intent.putExtra("ID", friendItem.get("ID"));
			   LinkMain.this.startActivity(intent);
  	    	 }
  	    	 else 
  	    		if(friendItem.get("IS_GROUP").equals("0")) { //not group 
			     Intent intent = new Intent()
			     .setClass(LinkMain.this, Talk.class);
            intent.putExtra("IS_GROUP", friendItem.get("IS_GROUP"));
            intent.putExtra("NAME", friendItem.get("NAME"));
            intent.putExtra("ID", friendItem.get("ID"));
            Bitmap photo = null;
			 if(myFriendsPhoto != null && myFriendsPhoto.size() > 0)
				 photo = myFriendsPhoto.get(position);
			 if(photo != null) {
			     ByteArrayOutputStream stream = new ByteArrayOutputStream();
			     photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
	             intent.putExtra("Photo", stream.toByteArray());
			 }
	             LinkMain.this.startActivity(intent);
		         } 
  			  else {
               Intent intent = new Intent()
               .setClass(LinkMain.this, TalkGroup.class);
		       intent.putExtra("IS_GROUP", friendItem.get("IS_GROUP"));
	          intent.putExtra("NAME", friendItem.get("NAME"));
	          intent.putExtra("ID", friendItem.get("ID"));
	          LinkMain.this.startActivity(intent);
              }
  	     }
        }
        
        });
		 
		friends_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			 
		   public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position,
		     long arg3) 
		   {
		     HashMap<String, String> friendItem = myFriends.get(position);  			
	         final String friendId = friendItem.get("ID");
	         // Groups (any nonzero IS_GROUP) get only the sticky toggle; plain friends also get a
	         // delete entry.
	         final int isGroup = Integer.parseInt(friendItem.get("IS_GROUP"));
		     final boolean sticky = Integer.parseInt(friendItem.get("STICKY")) == 1;  
		     String[] context_memu_array;
		     if(isGroup != 0)
		    	 context_memu_array = new String[] { sticky ? getResources().getString(R.string.sticky_disable) : getResources().getString(R.string.sticky_enable) };
		     else
		         context_memu_array = new String[] { sticky ? getResources().getString(R.string.sticky_disable) : getResources().getString(R.string.sticky_enable),
		 		   getResources().getString(R.string.delete) };
		     final String[] context_memu_arrayFinal = context_memu_array;
		     
		     final AlertDialog context_dialog = new AlertDialog.Builder(new ContextThemeWrapper(LinkMain.this, R.style.AlertDialogCustom))
		      .setTitle(friendItem.get("NAME"))
		      .setCancelable(true)
		      .setInverseBackgroundForced(true)  
		      .setIcon(R.drawable.ic_action_about_light) 
		      .setItems(context_memu_arrayFinal, new DialogInterface.OnClickListener() {
		 	        public void onClick(DialogInterface dialog, int which) 
		 	        {
			 	    	// For groups the single menu entry toggles sticky, so which is not
			 	    	// checked.
			 	    	if(isGroup != 0) {
  			 	    	  NKGonLineDBUtl.dbUpdateFriendSticky(LinkMain.this, friendId, !sticky);
  			              LinkMain.this.refreshAllFriends(preFriendLikeString);
  			              // The chat update flag is set because the chat tab also shows the sticky
  			              // state.
  			              PreferenceForLink.saveUpdateChat(LinkMain.this, true);
			 	    	}
			 	    	else 
		 	    	    switch (which) 
		 	    	    {
		 	    	    case 0:
	    			             NKGonLineDBUtl.dbUpdateFriendSticky(LinkMain.this, friendId, !sticky);
	    			             LinkMain.this.refreshAllFriends(preFriendLikeString);
	    			             PreferenceForLink.saveUpdateChat(LinkMain.this, true);
		 	    	    	break;
		 	    	    case 1: //刪除好友
	    		              // Deletion does not remove the row; it sets the friend's group code
	    		              // to 8 and rebuilds the list.
	    		              NKGonLineDBUtl.dbUpdateFriendIsGroup(LinkMain.this, friendId, 8); //刪除好友
			                  LinkMain.this.refreshAllFriends(preFriendLikeString);
			                  break;
		 	    	   }
		 	    	  }
                    }) 
                    .show();

		    		 // 關閉長按事件
		    		 return true;
		    		}
		    		 
			       });
		
		broadcastGroup_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		  public void onItemClick(AdapterView<?> adapterView, View v, int position,
				  long arg3) {
			   HashMap<String, String> broadcastGroupItem;
			   broadcastGroupItem = myBroadcastGroup.get(position);  			
		  		// The row's checkbox holds the current selection and drives the toggle; the INVITE
		  		// value in the row map is kept in step for confirmBroadcastGroup.
		  		CheckBox select_cb = (CheckBox) v.findViewById(R.id.adapter_broadcast_group_checkBox);
		  		if(select_cb.isChecked()) {
			  		broadcastGroupCount--;
			  		select_cb.setChecked(false);
			  		broadcastGroupItem.put("INVITE", "NO");
			  		myBroadcastGroup.set(position, broadcastGroupItem);
		  		}
		  		else {
		  			// Selecting a row beyond the limit only shows a toast, e.g. with 10 of 10
		  			// chosen an eleventh tap changes nothing.
		  			if(broadcastGroupCount >= maxBroadcastGroup)
		  			{
		  				Toast.makeText(LinkMain.this, "最多只能選取" + Integer.toString(maxBroadcastGroup) + "個廣播群組", Toast.LENGTH_SHORT).show();
		  			}
		  			else {
		  		        broadcastGroupCount++;
		  		  		select_cb.setChecked(true);
		  		  		broadcastGroupItem.put("INVITE", "YES");
		  		  		myBroadcastGroup.set(position, broadcastGroupItem);
		  			}
		  		}
		  		// Updates the counter label, e.g. "3/10".
		  		broadcastGroupCount_tv.setText(Integer.toString(broadcastGroupCount) + "/" + Integer.toString(maxBroadcastGroup));
		  }
		  
		});
			
		broadcastGroup_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	  		 
	      public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position,
	         long arg3) {
	    	HashMap<String, String> broadcastGroupItem;
	   	    broadcastGroupItem = myBroadcastGroup.get(position);  
		    // Groups with more than 100 members cannot be turned into a chat; the toast is shown
		    // and false is returned without opening a menu.
		    if(Integer.parseInt(broadcastGroupItem.get("GROUP_COUNT")) > 100) {
 			   Toast.makeText(LinkMain.this, getResources().getString(R.string.broadcast_change_to_chat_error), Toast.LENGTH_LONG).show();
		       return false;
		    }
		    
	  	    final String groupName = broadcastGroupItem.get("GROUP_NAME");
		    String[] context_memu_array = new String[] { getResources().getString(R.string.broadcast_change_to_chat)
		    		};
		        final AlertDialog context_dialog = new AlertDialog.Builder(new ContextThemeWrapper(LinkMain.this, R.style.AlertDialogCustom))
		        .setTitle(broadcastGroupItem.get("GROUP_NAME"))
		        .setCancelable(true)
		        .setInverseBackgroundForced(true)  
		        .setIcon(R.drawable.ic_action_about_light)
		        .setItems(context_memu_array, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) 
		        {
		     	    switch (which)
		     	    {
		     	    case 0:
						// Works only while the service is bound and connected; it opens
						// CreateGroup with TYPE "2", the user's id and name, and the group name.
						if(myService != null && myService.isConnect()) {
							 Intent intent = new Intent(LinkMain.this, CreateGroup.class);
						     intent.putExtra("TYPE", "2");
						     intent.putExtra("SELF_ID", myId);
						     intent.putExtra("SELF_NAME", myName);
						     intent.putExtra("GROUP_NAME", groupName);
					         startActivity(intent);
					   	}
						else {
					        Toast.makeText(LinkMain.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
						}
						break;
		     	    }
		        }}) 
		          .show();

			    		 // 關閉長按事件
			    		 return true;
			    		}
			    		 
				    });
		
		clearBroadcastGroup_bn.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
			 // Resets the filter to "nothing", reloads every group and drops all selections.
			 seekGroup_et.setText("");
			 preBroadcastLikeString = "nothing";
	        NKGonLineDBUtl.dbQueryAllBroadcastGroup(LinkMain.this, myBroadcastGroup);
	        clearBroadcastSelect();
  	        broadcastGroupAdapter.notifyDataSetChanged();
		  }
	    });
		
		confirmBroadcastGroup_bn.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
			 confirmBroadcastGroup();
		  }
	    });
		
		seekGroup_bn.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
		   String inputLikeString = seekGroup_et.getText().toString();
		   inputLikeString = inputLikeString.trim();
	       // The same skip rule as the other searches, but against the "nothing" sentinel, so
	       // after a reset an empty search still reloads all groups.
	       if(preBroadcastLikeString.equalsIgnoreCase(inputLikeString))
			   return;
	       preBroadcastLikeString = inputLikeString;
	       if(inputLikeString.length() == 0)
	          NKGonLineDBUtl.dbQueryAllBroadcastGroup(LinkMain.this, myBroadcastGroup);
	       else
		      NKGonLineDBUtl.dbQueryAllBroadcastGroup(LinkMain.this, myBroadcastGroup, inputLikeString);
	       // A new query brings fresh rows, so the selection and count are reset to match them;
	       // clearBroadcastSelect also notifies the adapter.
	       clearBroadcastSelect();
		  }
	    });
		
		mainSetup_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	          public void onItemClick(AdapterView<?> adapterview, View view, int position, long l)
	          {
	        	  Intent intent;
	             // Positions follow the order of mainSetupImageID and mainSetupText; positions 5
	             // to 7 pass their row label on as the dialog title.
	             switch (position)
		             {
		             case 0: //個人資料
		     	    	  intent = new Intent(LinkMain.this, SetupInfo.class);
		     	          LinkMain.this.startActivity(intent);
		            	 break;
		             case 1: //聊天紀錄
		     	    	  intent = new Intent(LinkMain.this, TalkSetup.class);
		     	          LinkMain.this.startActivity(intent);
		            	 break;
		             case 2: //通知訊息
		     	    	  intent = new Intent(LinkMain.this, NotifySetup.class);
		     	          LinkMain.this.startActivity(intent);
		            	 break;
		             case 3: //Wifi連線
		            	 connectSetup();
		     	         break;
		             case 4:
		     	    	  intent = new Intent(LinkMain.this, ManualUpdate.class);
		     	          LinkMain.this.startActivity(intent);
		     	          break;
		             case 5: //訊息接收
		              	 messageReceiveSetting(mainSetupText[position]);
		     	    	  break;
		             case 6: //同步設定
		    	    	 syncSetting(mainSetupText[position]);
		    	          break;
		             case 7: //server定址
		            	 serverSetting(mainSetupText[position]);
		    	    	  break;
		             }
	          }
	    });
		
	    menu_btn.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
			 // The menu button is visible only on the friends tab (see setMenuWithPress).
			 showFriendMenu();
		  }
	    });
	    
	    version_tv.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v)
		  {
		       Intent intent = new Intent()
		         .setClass(LinkMain.this, ShowUpdateDoc.class);
		       LinkMain.this.startActivity(intent);
		  }
	    });
    
}

    /**
     * Dims every tab icon and hides every page and the menu button, then lights and shows only the
     * chosen one. Values 1, 2, 3 and 5 select chat, info, friends and settings; only the friends
     * tab shows the menu button.
     */
    private void setMenuWithPress(int menuNumber) {
    	chat_iv.setAlpha(0.5f);
    	info_iv.setAlpha(0.5f);
    	friend_iv.setAlpha(0.5f);
    	setup_iv.setAlpha(0.5f);
     	chat_layout.setVisibility(View.GONE);
     	info_layout.setVisibility(View.GONE);
     	friend_layout.setVisibility(View.GONE);
     	broadcast_layout.setVisibility(View.GONE);
     	setup_layout.setVisibility(View.GONE);
     	menu_btn.setVisibility(View.GONE);
    	switch(menuNumber) 
    	{
    	case 1:
        	status_tv.setText(getResources().getString(R.string.chat_menu));
    		chat_iv.setAlpha(1.0f);
        	chat_layout.setVisibility(View.VISIBLE);
    		break;
    	case 2:
        	status_tv.setText(getResources().getString(R.string.info_menu));
        	info_iv.setAlpha(1.0f);
           	info_layout.setVisibility(View.VISIBLE);
    		break;
    	case 3:
        	// The title carries the friend count from the last refreshAllFriends;
        	// refreshAllFriends also rewrites it while this title is showing.
        	status_tv.setText(getResources().getString(R.string.friend_menu) + "【" + Integer.toString(totalFriends) + "】");  //標題顯示好友數
        	menu_btn.setVisibility(View.VISIBLE);
    		friend_iv.setAlpha(1.0f);
        	friend_layout.setVisibility(View.VISIBLE);
    		break;
    	case 5:
        	status_tv.setText(getResources().getString(R.string.setup_menu));
        	setup_iv.setAlpha(1.0f);
        	setup_layout.setVisibility(View.VISIBLE);
    		break;
    	}    	
    }
    
    private void initBroadcast() {
    	// Cleared every time the broadcast setup runs; initial and both broadcast-refresh messages
    	// call this method.
    	canBroadcast = false;
    	if(0 == 1) {
    	     NKGonLineDBUtl.dbQueryAllBroadcastGroup(this, myBroadcastGroup);
    	     clearBroadcastSelect();
       	     broadcast_tv.setVisibility(View.VISIBLE);
       	     if(status_tv.getText().toString().equals("廣播"))
     	        broadcast_layout.setVisibility(View.VISIBLE);
    	}
    	else {
    		     // Hides the broadcast tab and its page.
    		     broadcast_tv.setVisibility(View.GONE);
    		     broadcast_layout.setVisibility(View.GONE);
         	}
    }
    
    /**
     * Marks every broadcast group INVITE "NO", resets the count to 0, redraws the list and shows
     * "0/10" with the default limit.
     */
    private void clearBroadcastSelect() {
    	HashMap <String, String> broadcastGroupItem;
	    for(int i = 0; i < myBroadcastGroup.size(); i++) {
		   broadcastGroupItem = myBroadcastGroup.get(i);  
		   broadcastGroupItem.put("INVITE", "NO");
           myBroadcastGroup.set(i, broadcastGroupItem);
	    }
	    broadcastGroupCount = 0;
	    broadcastGroupAdapter.notifyDataSetChanged();
        broadcastGroupCount_tv.setText(Integer.toString(broadcastGroupCount) + "/" + Integer.toString(maxBroadcastGroup));
    }
    
/**
 * Joins the names of all rows marked INVITE "YES" with ";" (e.g. rows A and C give "A;C") and
 * opens Broadcast with TYPE "1" and that string in GROUP_NAME.
 */
private void confirmBroadcastGroup() {
	HashMap <String, String> broadcastGroupItem;
	String selectedGroupNames = "";
	for(int i = 0; i < myBroadcastGroup.size(); i++) {
	   broadcastGroupItem = myBroadcastGroup.get(i);  
	   // compareToIgnoreCase returning 0 is a case-insensitive equality test on the INVITE value.
	   if(broadcastGroupItem.get("INVITE").compareToIgnoreCase("YES") == 0) {
		   if(selectedGroupNames.length() > 0)
			   selectedGroupNames = selectedGroupNames + ";";
		   selectedGroupNames = selectedGroupNames + broadcastGroupItem.get("GROUP_NAME"); 
	   }
    }
	
	// With no group selected, only a toast is shown.
	if(selectedGroupNames.length() <= 0) {
	   Toast.makeText(this, "您沒有選擇任何廣播群組.", Toast.LENGTH_SHORT).show();
	   return;
	}
    else {
       Intent intent = new Intent()
       .setClass(this, Broadcast.class);
        intent.putExtra("TYPE", "1");
        intent.putExtra("GROUP_NAME", selectedGroupNames); 
	    startActivity(intent);
    }
}

private void showFriendMenu() {
	// Menu positions 0 to 5 follow the order of the friend_other_menu_array resource.
	final String[] context_memu_array = getResources().getStringArray(R.array.friend_other_menu_array); 
    
	  final AlertDialog context_dialog = new AlertDialog.Builder(this)
      .setTitle(getResources().getString(R.string.choose))
      .setCancelable(true)
      .setInverseBackgroundForced(true)
      .setIcon(R.drawable.ic_action_about_light)
      .setItems(context_memu_array, new DialogInterface.OnClickListener() 
      {
 	    public void onClick(DialogInterface dialog, int which) 
 	    {
 	    	switch (which)
 	    	{
 	    	case 0: //通訊錄
		        // Opens the system contacts app on the contacts list.
		        Uri uri = ContactsContract.Contacts.CONTENT_URI; 
		        Intent addContact = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(addContact);
				break;
 	    	case 1://更新通訊錄
 	    		// Runs only while the service is bound and connected; an unbound service does
 	    		// nothing, and a bound but disconnected one shows a toast.
 	    		if(myService != null) {
 	    			if(myService.isConnect()) {
          	         final ProgressDialog progress = ProgressDialog.show(LinkMain.this, getResources().getString(R.string.contacts),
        		        getResources().getString(R.string.update_friends_wait));
 	    			    // The service is captured in a local so the worker thread keeps using it
 	    			    // even if onStop later sets myService to null.
 	    			    final SocketService service = myService;
 	    			    final Runnable runnable = new Runnable() {
							public void run() {
      	    	            // These service calls run on a worker thread, in order: phone-book
      	    	            // refresh, portrait check, codes "f" and "h", and the online notice.
      	    	            // Afterwards the dismissal is posted back to the main thread through
      	    	            // myHandler.
      	    	            service.refreshPhoneBook(5);
                            service.checkAllPortrait(); //update all phonebook users portrait
			                service.sendLeadingCode_f(); //request friends portrait
				        	service.sendLeadingCode_h();
				        	service.notifyOnLine();
		        	         myHandler.post(new Runnable() {
		        		     public void run() {
		        		    	 progress.dismiss();
		        		     }
		        	   });
		          }};
		            new Thread(runnable).start();
 	    			}
 	    			else 
				        Toast.makeText(LinkMain.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
 	    		}
 	    	    break;
 	    	case 2: //建立群組
				   Intent intent = new Intent(LinkMain.this, CreateGroup.class);
				   intent.putExtra("TYPE", "1");
				   intent.putExtra("SELF_ID", myId);
				   intent.putExtra("SELF_NAME", myName);
			       startActivity(intent); 
 	    		break;
 	    	case 3://添加員工
					 // Available only when Utl.isAlrira accepts myId; others get a toast.
					 if(Utl.isAlrira(myId)) {
						 // Reuses the intent variable declared in case 2, which shares this
						 // switch's scope.
						 intent = new Intent(LinkMain.this, SeekLinkUser.class);
						 startActivity(intent);
					 }
					 else
						Toast.makeText(LinkMain.this, R.string.only_alrira, Toast.LENGTH_LONG).show();
 	    		break;
 	    	case 4: //掃QR Code
				// Launches an external scanner through its SCAN intent in QR-only mode; the result
				// comes back in onActivityResult under scanQRcode.
				Intent scanQR = new Intent("com.google.zxing.client.android.SCAN");
				scanQR.putExtra("SCAN_MODE", "QR_CODE_MODE");
				startActivityForResult(scanQR, scanQRcode);
		        break;		
 	    	case 5://搜尋公開帳號
					 if(Utl.isAlrira(myId)) {
						 Intent seekIntent = new Intent(LinkMain.this, SeekLinkUser.class);
						 // Opens the user search preset to the "@public" query.
						 seekIntent.putExtra("INPUT_SEARCH", "@public");
						 startActivity(seekIntent);
					 }
					 else
						Toast.makeText(LinkMain.this, R.string.only_alrira, Toast.LENGTH_LONG).show();

 	    	}
 	    	
 	    }
      }) 
      .show();
}

/**
 * Single-choice dialog with the current mode preselected: 0 for Wi-Fi only, 1 otherwise.
 */
private void connectSetup() {
	String[] item = getResources().getStringArray(R.array.connect_setup_array);
    int findID = -1;
    if(PreferenceForLink.getOnlyWifi(this)) //只連WI-FI
    	findID = 0;
    else
    	findID = 1;
	  final AlertDialog context_dialog = new AlertDialog.Builder(this)
      .setTitle(getResources().getString(R.string.connect_setup))
      .setCancelable(true)
      .setInverseBackgroundForced(true)
      .setIcon(R.drawable.ic_action_about_light)
      .setSingleChoiceItems(item, findID, new DialogInterface.OnClickListener() 
      {
 	    public void onClick(DialogInterface dialog, int position) 
 	    {
 	    	switch (position)
 	    	{
 	    	case 0: //只連WI-FI
 		    	  PreferenceForLink.saveOnlyWifi(LinkMain.this, true);
 		    	  // The preference and the setup row label change together, so the settings list
 		    	  // shows the new mode after notifyDataSetChanged.
 		    	  mainSetupText[3] = item[0];
 	    		break;
 	    	case 1://連門號
 		    	  PreferenceForLink.saveOnlyWifi(LinkMain.this, false);
 		    	  mainSetupText[3] = item[1];
 	    	    break;
 	    	}
 	    	dialog.dismiss(); 
 	    	mainSetupAdapter.notifyDataSetChanged();
 	    	// A bound service reconnects under the new rule; when unbound, only the preference
 	    	// changes.
 	    	if(myService != null)
 	    		myService.connectProcess();
 	    }
      }) 
      .show();    

}
 
/**
 * One-item dialog; tapping it sends code "ZU" to the service and shows a retry toast if the send
 * fails. Nothing is sent while the service is unbound.
 */
private void messageReceiveSetting(String title) {
	  String[] context_memu_array = new String[] { getResources().getString(R.string.button_ok)};
      
	  final AlertDialog context_dialog = new AlertDialog.Builder(this)
      .setTitle(title)
      .setCancelable(true) 
      .setInverseBackgroundForced(true)
      .setIcon(R.drawable.ic_action_about_light)
      .setItems(context_memu_array, new DialogInterface.OnClickListener() 
      {
 	    public void onClick(DialogInterface dialog, int which) 
 	    {
 	    	switch (which)
 	    	{
 	    	case 0:
			    if(myService != null) {
			          boolean sent = myService.sendLeadingCodeZU();
        		      if(!sent)
        		      {
        			      Toast.makeText(LinkMain.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
        		      }				    	
			    }
 	    		break;
 	    	}
 	    	
 	    }
      }) 
      .show();

}

/**
 * Preselects the choice for the stored interval in minutes: 0, 15, 30, 60, 360 and 720 map to
 * items 0 to 5. Any other stored value leaves -1, so no item is checked.
 */
private void syncSetting(String title) {
	String[] context_memu_array = getResources().getStringArray(R.array.sync_memu_array); 
	int findID = -1;
	int time = PreferenceForLink.getSyncTime(this);
	if(time == 0) findID = 0;
	else if(time == 15) findID = 1;
	else if(time == 30) findID = 2;
	else if(time == 60) findID = 3;
	else if(time == 360) findID = 4;
	else if(time == 720) findID = 5;
      
	  final AlertDialog context_dialog = new AlertDialog.Builder(this)
      .setTitle(title)
      .setCancelable(true)
      .setInverseBackgroundForced(true)
      .setIcon(R.drawable.ic_action_about_light)
      .setSingleChoiceItems(context_memu_array, findID, new DialogInterface.OnClickListener() 
      {
 	    public void onClick(DialogInterface dialog, int which) 
 	    {
 	    	// Choices are ignored while the service is unbound, and the dialog stays open.
 	    	if(myService != null) {
 	    		// Item 0 means real-time mode "Y" with time 0; the others keep mode "N" with their
 	    		// minutes, e.g. item 3 sends "INFO_ONLINE;N" and stores 60.
 	    		int time = 0;
 	    		String mode = "N";
 	    	    switch (which)
 	    	    {
 	    	    case 0: //即時同步
 	    	    	mode = "Y";
 	    	    	break;
 	    	    case 1:
 	    	    	time = 15;
 	    	    	break;
 	    	    case 2:
 	    	    	time = 30;
 	    	    	break;
 	    	    case 3:
 	    	    	time = 60;
 	    	    	break;
 	    	    case 4:
 	    	    	time = 360;
 	    	    	break;
 	    	    case 5:
 	    	    	time = 720;
 	    	    	break;
 	    	    }
		        // Only a successful send closes the dialog, saves the interval and passes it to
		        // the service; a failed send leaves everything as it was so the user can pick
		        // again.
		        boolean sent = myService.sendLeadingCode_Ze("INFO_ONLINE;" + mode, true);
    		    if(!sent)
    		    {
    			   Toast.makeText(LinkMain.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
    		    }
    		    else {
 	    		   dialog.dismiss();
 	    		   PreferenceForLink.saveSyncTime(LinkMain.this, time);
 	    		   myService.changeSyncTime(time);
    		    }
 	    	}
 	    	
 	    }
      }) 
      .show();

}

/**
 * Preselects 0 for "TAIWAN" and 1 for "CHINA"; any other stored value leaves no choice checked.
 */
private void serverSetting(String title) {
	String[] context_memu_array = getResources().getStringArray(R.array.server_setup_array); 
	int findID = -1;
	String serverLocation = PreferenceForLink.getServerLocation(this);
	if(serverLocation.equals("TAIWAN")) findID = 0;
	else if(serverLocation.equals("CHINA")) findID = 1;
      
	  final AlertDialog context_dialog = new AlertDialog.Builder(this)
      .setTitle(title)
      .setCancelable(true)
      .setInverseBackgroundForced(true)
      .setIcon(R.drawable.ic_action_about_light)
      .setSingleChoiceItems(context_memu_array, findID, new DialogInterface.OnClickListener() 
      {
 	    public void onClick(DialogInterface dialog, int which) 
 	    {
 	    		String server = "TAIWAN";
 	    	    switch (which)
 	    	    {
 	    	    case 0: 
 	    	    	server = "TAIWAN";
 	    	    	break;
 	    	    case 1:
 	    	    	server = "CHINA";
 	    	    	break;
 	    	    }
	    	    // The choice is saved even while unbound; a bound service is switched to the new
	    	    // location right away.
	    	    PreferenceForLink.saveServerLocation(LinkMain.this, server);
 	    		dialog.dismiss();
		        if(myService != null)
		    	   myService.changServerLocation(server, true);
 	    }
      }) 
      .show();

}

private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	  // Dispatches on the TYPE extra, ignoring case; types not listed here are ignored.
	  String jobType = intent.getStringExtra("TYPE");
      // Rebuilds the friends list now and clears its update flag, since the next tab tap would
      // only repeat the work.
      if(jobType.equalsIgnoreCase("REFRESH_FRIEND")) {
	      getSelfIdName();
		  refreshAllFriends(preFriendLikeString);
          PreferenceForLink.saveUpdateFriend(LinkMain.this, false);
      }
      else  
        if(jobType.equalsIgnoreCase("REFRESH_CHAT")) {
	      getSelfIdName();
		  refreshAllFriends(preFriendLikeString);
       	  NKGonLineDBUtl.dbQueryAllChats(LinkMain.this, myId, myChats, myChatsPhoto);
     	  chatsAdapter.notifyDataSetChanged();
	      NKGonLineDBUtl.dbQueryAllInfo(LinkMain.this, myInfo);
		  infoAdapter.notifyDataSetChanged();
			if(myInfo.size() > 0 || Utl.isAlrira(myId))
				infoMenu_layout.setVisibility(View.VISIBLE);
     	  checkIsRead();
          PreferenceForLink.saveUpdateChat(LinkMain.this, false);
      }
      else  
      if(true == jobType.equalsIgnoreCase("REFRESH_INFO")) {
 		  refreshAllInfo(preInfoLikeString);
          PreferenceForLink.saveUpdateInfo(LinkMain.this, false);
      }
      else  if(jobType.equalsIgnoreCase("REFRESH_BROADCAST_LIMIT")) {
    	  // Both broadcast refresh types rerun initBroadcast.
    	  initBroadcast();
      }
      else  if(jobType.equalsIgnoreCase("REFRESH_BROADCAST_GROUP")) {
		  initBroadcast();
      }
      else  if(jobType.equalsIgnoreCase("NETWORK_ON")) {
    	  network_iv.setVisibility(View.VISIBLE);
      }
      else  if(jobType.equalsIgnoreCase("NETWORK_OFF")) {
    	  network_iv.setVisibility(View.GONE);
      }
      else  if(jobType.equalsIgnoreCase("APP_VERSION")) {
    	  // Compared only once onServiceConnected has recorded currentVersion; before that the
    	  // message is dropped.
    	  String newVersion = intent.getStringExtra("VERSION");
     	 if(currentVersion != null) {
     		         // Versions are compared part by part, numeric parts by value and others ignoring
     		         // case: "2.10" counts as newer than "2.9". The prompt is shown on the next onResume
     		         // through needShowUpdate.
     		         if(Utl.compareVersion(newVersion, currentVersion) > 0) //new  vs old
     		        	 needShowUpdate = true;
     		     }
      }
      else if(jobType.equalsIgnoreCase("ONLY_MESSAGE_DEVICE_ON"))
    	  info_iv.setColorFilter(Color.MAGENTA);
      else if(jobType.equalsIgnoreCase("ONLY_MESSAGE_DEVICE_OFF"))
    	  info_iv.setColorFilter(Color.WHITE);
      else if(jobType.equalsIgnoreCase("TO_RECEIVE_MESSAGE")) {
    	  // The wait dialog from showToReceiveWaitMessage is closed when the server's answer
    	  // arrives, if it is still open.
    	  if(toReceiveProgress != null) {
			    toReceiveProgress.dismiss();  //等待回覆後再關閉畫面  
			    toReceiveProgress = null;
    	  }
        	String result = intent.getStringExtra("CONTENT");
		    // CONTENT "2" means the setting cannot be changed, and a message says so; any other
		    // answer reloads the info list so the new receive state shows.
		    if(result.equals("2"))  //mode is no need to setup
		         Utl.ShowMessage(LinkMain.this, "", getResources().getString(R.string.can_not_set_function));
		    else
		    	 refreshAllInfo(preInfoLikeString);
      }
	}

};
    
/**
 * Copies the ID and NAME entries that PreferenceForLink puts in the map; a missing entry leaves
 * the field null.
 */
private void getSelfIdName()
{
	HashMap <String,String> selfInfo = new HashMap<String,String>();
	PreferenceForLink.getSelfIdName(this, selfInfo);
	myId = selfInfo.get("ID");
	myName = selfInfo.get("NAME");
}

/**
 * Reads IS_RUN_VERIFY and MOBILE from the verify preferences into fields.
 */
private void getVerify()
{
	HashMap <String,Object> verifyInfo = new HashMap<String,Object>();
	PreferenceForLink.getVerifyInfo(this, verifyInfo);
	isRunVerify = (boolean) verifyInfo.get("IS_RUN_VERIFY");
	myMobile = (String) verifyInfo.get("MOBILE");
}

  private ServiceConnection myServiceConnect = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		  // The binder is the service's LocalBinder, so the service object itself is returned and
		  // called directly in this process.
		  myService = ((SocketService.LocalBinder)service).getService();
		  if(myService != null)
		  {
		    if(myService != null)
		    	while(haveResume > 0) {
		    		haveResume--;
	    		    myService.ActivityOnResume();
		    	}
		    if(myService != null)
		    	while(havePause > 0) {
		    		havePause--;
	    		    myService.ActivityOnPause();
		    	}
			// A pending QR id is sent with the user's id. It is cleared whether or not the send
			// worked, so a failure only shows a message and is not retried.
			if(QRCodeId.length() > 0) {
     	               boolean sent = myService.sendLeadingCodeQ(QRCodeId, myId);
          		       if(!sent)
          		       {
          			         Utl.ShowMessage(LinkMain.this, getResources().getString(R.string.qrcode_add_friend), getResources().getString(R.string.retry_wait_prompt));
          		       }				    	
				QRCodeId = "";
			}
	     	 // checkVersion stays true until onResume shows the update prompt, so each new binding
	     	 // repeats the version request until then; currentVersion is recorded first for the
	     	 // APP_VERSION comparison.
	     	 if(checkVersion) {
	     		 currentVersion = Utl.getAppVersionName(LinkMain.this);
			     myService.sendLeadingCodeZA(Utl.getApplicationName(LinkMain.this)); //for version
	     	 }
		  }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service connection is lost unexpectedly; the next onStart binds
			// again.
			myService = null;
		}
	                    
    };
    
	/**
	 * Returns false only before the list exists. A null or blank filter loads all entries, and any
	 * other text runs the filtered query.
	 */
	private boolean refreshAllInfo(String likeString) {
	    if(myInfo == null) 
	    	return false;
	    if(likeString != null)
		likeString = likeString.trim();
	    if(likeString == null || likeString.length() == 0)
		    NKGonLineDBUtl.dbQueryAllInfo(this, myInfo);
		else
		    NKGonLineDBUtl.dbQueryAllInfo(this, myInfo, likeString);
		infoAdapter.notifyDataSetChanged();  //refresh view
		return true;
	}

	/**
	 * Rebuilds the flattened friends list from three queries in fixed order: invitations (code 9),
	 * groups (code 2) and friends (code 0). Each non-empty section adds a header row (LAYOUT_TYPE
	 * "0", TAG label with count, TAG_NUMBER, EXPAND) and, if expanded, its entries marked
	 * LAYOUT_TYPE "1". Example: 2 invitations expanded, no groups and 5 friends collapsed give 4
	 * rows: a header, two invitations and a header, with totalFriends = 5.
	 */
	private boolean refreshAllFriends(String likeString) {
	    if(myFriends == null || myFriendsPhoto == null) 
	    	return false;
	    else {
			myFriends.clear();
			myFriendsPhoto.clear();
		    if(likeString != null)
					likeString = likeString.trim();
			ArrayList<HashMap<String, String>> tempFriends = new ArrayList<HashMap<String,String>>();
			ArrayList<Bitmap> tempFriendsPhoto = new ArrayList<Bitmap>();
			// Placeholder bitmap looked up by resource name, added to the photo list for each
			// header so both lists stay the same length.
			Bitmap noPHOTO = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(getPackageName() + ":drawable/ic_action_person_light", null, null));
			HashMap<String,String> headItem;
            if(likeString == null || likeString.length() == 0)
				NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, tempFriends, tempFriendsPhoto, 9, true);
            else
            	NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, tempFriends, tempFriendsPhoto, 9, true, likeString); //9為邀請加入群組
			if(tempFriends.size() > 0) {
				headItem = new HashMap<String,String>();
				headItem.put("LAYOUT_TYPE", "0");  //tag layout
				headItem.put("TAG", getResources().getString(R.string.invite_join_group) + "(" + Integer.toString(tempFriends.size()) + ")");
                headItem.put("TAG_NUMBER", "0");
                if(tag_number0_expand == false) {
                	headItem.put("EXPAND", "0");
        		    myFriends.add(headItem);
        		    myFriendsPhoto.add(noPHOTO);
                }
                else {
                	headItem.put("EXPAND", "1");
        		    myFriends.add(headItem);
        		    myFriendsPhoto.add(noPHOTO);
		    	    for(int i = 0; i < tempFriends.size(); i++)
		    	    {
		    		 headItem = tempFriends.get(i);
		    		 headItem.put("LAYOUT_TYPE", "1");  
		    		 myFriends.add(headItem);
		    		 myFriendsPhoto.add(tempFriendsPhoto.get(i));
		    	    }
                }
			}
            if(likeString == null || likeString.length() == 0)
                NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, tempFriends, tempFriendsPhoto, 2, true);
            else
            	NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, tempFriends, tempFriendsPhoto, 2, true, likeString);
			if(tempFriends.size() > 0) {
				headItem = new HashMap<String,String>();
				headItem.put("LAYOUT_TYPE", "0");  //tag layout
				headItem.put("TAG", getResources().getString(R.string.group_menu) + "(" + Integer.toString(tempFriends.size()) + ")");
                headItem.put("TAG_NUMBER", "1");
                if(tag_number1_expand == false) {
                	headItem.put("EXPAND", "0");
        		    myFriends.add(headItem);
        		    myFriendsPhoto.add(noPHOTO);
                }
                else {
                	headItem.put("EXPAND", "1");
        		    myFriends.add(headItem);
        		    myFriendsPhoto.add(noPHOTO);
		    	    for(int i = 0; i < tempFriends.size(); i++)
		    	    {
		    		 headItem = tempFriends.get(i);
		    		 headItem.put("LAYOUT_TYPE", "1");  
		    		 myFriends.add(headItem);
		    		 myFriendsPhoto.add(tempFriendsPhoto.get(i));
		    	    }
                }
			}
            if(likeString == null || likeString.length() == 0)
            	NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, tempFriends, tempFriendsPhoto, 0, true);
            else
              	NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, tempFriends, tempFriendsPhoto, 0, true, likeString);
            // Taken from the friends query alone, whether or not that section is expanded.
            totalFriends = tempFriends.size();
			if(tempFriends.size() > 0) {
				headItem = new HashMap<String,String>();
				headItem.put("LAYOUT_TYPE", "0");  //tag layout
				headItem.put("TAG", getResources().getString(R.string.friend_menu) + "(" + Integer.toString(tempFriends.size()) + ")");
                headItem.put("TAG_NUMBER", "2");
                if(tag_number2_expand == false) {
                	headItem.put("EXPAND", "0");
        		    myFriends.add(headItem);
        		    myFriendsPhoto.add(noPHOTO);
                }
                else {
                	headItem.put("EXPAND", "1");
        		    myFriends.add(headItem);
        		    myFriendsPhoto.add(noPHOTO);
		    	    for(int i = 0; i < tempFriends.size(); i++)
		    	    {
		    		 headItem = tempFriends.get(i);
		    		 headItem.put("LAYOUT_TYPE", "1");  
		    		 myFriends.add(headItem);
		    		 myFriendsPhoto.add(tempFriendsPhoto.get(i));
		    	    }
                }
			}
			friendsAdapter.notifyDataSetChanged();
            // The title is rewritten only while it contains the friends label, that is while the
            // friends tab is showing.
            if(((String)status_tv.getText()).indexOf(getResources().getString(R.string.friend_menu)) >= 0) //標題顯示好友數
              status_tv.setText(getResources().getString(R.string.friend_menu) + "【" + Integer.toString(totalFriends) + "】");
		    return true;
	    }
	}
    
	/**
	 * Fades the logo in. A posted runnable first makes it fully transparent and visible on the
	 * main thread; a worker thread then sends alpha values 0 to 255 to logoHandler, 12 ms apart
	 * (256 steps, about 3 seconds).
	 */
	private void showLogo() {
		myHandler.post(new Runnable() {
		public void run() {
       		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
           		logo_iv.setAlpha(0);
       		else
         		logo_iv.setImageAlpha(0);
       		logo_iv.setVisibility(View.VISIBLE);
		}
		});
		// fade the logo in from a background thread
		Runnable runnable = new Runnable() {
			public void run() {
         	for(int i = 0; i<=255; i++) {
				try {
					Thread.sleep(12);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	  // The alpha travels as a boxed Integer in obj and is parsed back from its text in
        	  // logoHandler.
        	  Message message = new Message();
        	        message.obj = i;
        		logoHandler.sendMessage(message);
			  }
			}
		};
		
        Thread thread = new Thread(runnable);
        thread.start();
        
	}
	
    /**
     * Applies each alpha on the main thread, using setAlpha up to Jelly Bean and setImageAlpha
     * after it, and hides the logo when 255 is reached.
     */
    private Handler logoHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
       		int alpha = Integer.parseInt(message.obj.toString());
           	if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
               logo_iv.setAlpha(alpha);
           	else
             	logo_iv.setImageAlpha(alpha);
         	if(alpha >= 255)
           	    logo_iv.setVisibility(View.GONE);
        }
    };
	
	 /**
	  * Compares today's yyyyMMdd date with SHOW_LOGO_DATE in the "xLine" preferences. When they
	  * differ, it stores today and returns true, so the first call on a new day returns true and
	  * later calls that day return false.
	  */
	 private boolean  needShowLogo(Context context){
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String date = df.format(new Date());
		boolean needShow = !date.equals(context.getSharedPreferences("xLine",
			Context.MODE_PRIVATE)
			.getString("SHOW_LOGO_DATE", ""));
		if(needShow) {
			try {
			    context.getSharedPreferences("xLine",Context.MODE_PRIVATE)
					.edit()
					.putString("SHOW_LOGO_DATE", date).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    return needShow;
    }
	 
	/**
	 * Sets the three tab badges from the database counts: unread chats (false flag), unread info
	 * (true flag) and pending group joins; a count of 0 hides a badge.
	 */
	private void checkIsRead()
	{
      if(NKGonLineDBUtl.dbQueryAllIsRead(this, false, myId) > 0)
		chatIsRead_tv.setVisibility(View.VISIBLE);
	  else
		chatIsRead_tv.setVisibility(View.GONE);
      NKGonLineDBUtl.dbQueryAllIsRead(this, true, myId);
	  if(NKGonLineDBUtl.dbQueryAllIsRead(this, true, myId) > 0)
		infoIsRead_tv.setVisibility(View.VISIBLE);
	  else
		  infoIsRead_tv.setVisibility(View.GONE);
      if(NKGonLineDBUtl.dbQueryAllGroupJoin(this) > 0)
    	  friendIsRead_tv.setVisibility(View.VISIBLE);
	  else
		  friendIsRead_tv.setVisibility(View.GONE);
	}

    void showToReceiveWaitMessage()
    {
    	// Indeterminate, cancelable wait dialog; cancelling it clears the field, so the later
    	// TO_RECEIVE_MESSAGE broadcast finds nothing to dismiss.
    	toReceiveProgress = ProgressDialog.show(this, "", getResources().getString(R.string.wait_to_receive_setup), true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
		       if(toReceiveProgress != null) {
				    toReceiveProgress.dismiss();
				    toReceiveProgress = null;
		       }
			}
    	});
    }
    
	/**
	 * Final startup step, reached from onCreate or from the end of the permission chain.
	 */
	private void verifyForNKGLink() {
       try {
    	   // Asks the system to exclude the app from battery optimization; any exception from the
    	   // request is only logged, so startup goes on.
    	   startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:"+getPackageName())));
       }
       catch(Exception e) {
    	   Log.v("LinkMain", e.getMessage());
       }
       
        // Started as well as bound, so the socket service keeps running after onStop unbinds it.
        startService(new Intent(this, SocketService.class));
  	    // Firebase messaging and analytics are set up only when Play Services are available;
  	    // without them mTracker stays null.
  	    if(Utl.checkPlayServices(this))
        {
 	    	// A token is fetched only when none is stored. On success it is saved as both the
 	    	// general and the FCM token and broadcast under "<package>.gcm_broadcast" with
 	    	// DEVICE_TOKEN. The listener is tied to this activity, so it is dropped once the
 	    	// activity stops.
 	    	if(PreferenceForLink.getDeviceTokenFcm(this).length() == 0) {
				FirebaseInstanceId.getInstance().getInstanceId()
						.addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
							@Override
							public void onSuccess(InstanceIdResult instanceIdResult) {
			            		String deviceToken = instanceIdResult.getToken();
				        		PreferenceForLink.saveDeviceToken(LinkMain.this,        deviceToken);
			            		PreferenceForLink.saveDeviceTokenFcm(LinkMain.this,     deviceToken);
		        	            String my_gcm_broadcast = getPackageName() + ".gcm_broadcast";
		        	            Intent intentTemp = new Intent(my_gcm_broadcast);
			        			intentTemp.putExtra("DEVICE_TOKEN", deviceToken);
			        			sendBroadcast(intentTemp);
							}
						});
        	}

			startService(new Intent(this, MyFirebaseMessagingService.class));

            mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        }
  	    
        // Without a stored id the user is sent to VerifyMail; otherwise the update notes are
        // marked seen for this version name and shown only when the device language is Chinese.
        if(myId == null || myId.length() == 0) {
        	startActivity(new Intent(LinkMain.this, VerifyMail.class));
        }
        else if(!PreferenceForLink.getShowUpdateDoc(this, Utl.getAppVersionName(this))) {
        	PreferenceForLink.saveShowUpdateDoc(this, Utl.getAppVersionName(this));
        	if(getResources().getConfiguration().locale.getLanguage().equals("zh"))
        		startActivity(new Intent(LinkMain.this, ShowUpdateDoc.class));
        }

	}
	  
	}

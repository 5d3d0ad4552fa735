/*
 * Builds a new group from the user's friends, lets the user pick up to 100 members and an optional
 * photo, and asks the bound SocketService to create the group. onCreate reads the caller's ID,
 * name and TYPE. With TYPE "2" it also needs GROUP_NAME, and once the service binds it asks the
 * server for that group's members, which arrive through the broadcast receiver already selected.
 * Otherwise friends come from the local database and can be filtered by a keyword. selectItems
 * keeps the chosen friends across reloads, and a create click either uploads the photo first and
 * waits for the upload broadcast or sends the group data at once; a success broadcast closes the
 * screen.
 */
package com.alrira.nkglink;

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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.GroupFriendsAdapter;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CreateGroup extends Activity
{
	 /**
	  * Request codes that tell onActivityResult which step returned: gallery pick, camera shot, or
	  * the crop screen.
	  */
	 private static final int selectPhotoRequestCode = 1;
     private static final int startCameraRequestCode = 2;
     private static final int selectPortraitRequestCode = 3;
	/**
	 * Built in initial() from the package name and registered in onStart, so initial() must run
	 * first; onCreate runs before onStart, which guarantees this.
	 */
	private String MY_BROADCAST;
	private final int maxGroupFriends = 100;		// 每個群組朋友最多 100 個
	/**
	 * Null until onServiceConnected and reset in onStop and on disconnect, so callers test it
	 * before use.
	 */
	private SocketService myService = null;
	private Button create_bn;
	private EditText groupName_ed;
	private TextView count_tv;
	private EditText seek_et;
	private ImageButton seek_bn;
	private ImageButton seekClear_bn;
	private ListView  friends_lv;
	private GroupFriendsAdapter  friendsAdapter;
	/**
	 * myFriends and myFriendsPhoto are parallel lists shared with the adapter: index i of one
	 * matches index i of the other, so they are cleared and refilled together and followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> myFriends;
	private ArrayList<Bitmap> myFriendsPhoto;
	private String myId;
	private String myName;
	/**
	 * "2" starts from a named group whose members are fetched from the server; any other value
	 * lists local friends with search shown.
	 */
	private String type;
	private String inputGroupName;
	/**
	 * Read from the edit box on each create click and used later by readyToCreateGroup, which may
	 * run from the upload broadcast.
	 */
	private String groupName;
	/**
	 * Keeps the server member query to once per activity, although the service is rebound on every
	 * onStart.
	 */
	private boolean haveAsk;
	/**
	 * Last keyword applied to the list; a new keyword that matches it ignoring case does not
	 * reload.
	 */
	private String preLikeString;
	private ProgressDialog progress = null;
	/**
	 * Set true by the query thread and cleared by the receiver when members arrive; the delayed
	 * check after 30 seconds shows the failure toast only if it is still true.
	 */
	private boolean downloadError;
	private Handler myHandler = new Handler();
	/**
	 * Chosen friend maps, kept across keyword reloads so refreshAllFriends can restore checks by
	 * ID.
	 */
	ArrayList< HashMap<String, String> > selectItems = null;
	private Tracker mTracker = null;
	/**
	 * Count onResume and onPause calls made while no service is bound, so onServiceConnected can
	 * forward them later.
	 */
	private int haveResume = 0;
	private int havePause = 0;
	// 建立批次作業必須的
	private String groupId;
	/**
	 * 14-digit yyyyMMddHHmmss stamp of the create click; groupId is myId followed by it, and
	 * savePhotoFile splits it into its first 8 and last 6 digits.
	 */
	private String dateTimeStr;
	// 群組照片
	private ImageView groupPhoto_iv = null;
    /**
     * Decoded crop result; non-null on a create click selects the upload-first path.
     */
    private Bitmap groupBmp = null;
    /**
     * Camera output location, kept so the temporary file can be deleted after cropping or
     * cancelling.
     */
    private Uri photoUri = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView, so this order is required.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_group);
        
	     // 取得傳入的值 與 初始化
	    Bundle data = this.getIntent().getExtras();
	    myId = data.getString("SELF_ID");
	    myName = data.getString("SELF_NAME");
	    type = data.getString("TYPE");
	    // Without these extras the screen cannot build a group, so it closes before initial()
	    // touches any view.
	    if (myId == null || myName == null || type == null)
	    {
	    	this.finish();
	    	return;
	    }
	    if (type.equals("2"))
	    {
	    	inputGroupName = data.getString("GROUP_NAME");
	    	if (inputGroupName == null)
	    	{
		    	this.finish();
		    	return;
	    	}
	    }
 	    initial();
    }

    
    // 活動啟動時呼叫
    @Override
	protected void onStart()
    {
    	super.onStart();
    	
	   	// Null when the Play services check in initial() failed, and then no screen view is sent.
	   	if (mTracker != null)
	   	{
	        // Set screen name.
	   		mTracker.setScreenName("建立群組");

	        // Send a screen view.
	   		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    }   
    	
    	// 註冊廣播
    	IntentFilter MyIntentFilter = new IntentFilter();
    	// Registered on every onStart and unregistered in onStop, so the receiver only runs while
    	// the screen is visible.
    	MyIntentFilter.addAction(MY_BROADCAST);
    	Utl.registerAppReceiver(this, myBroadcastReceiver, MyIntentFilter);
    	
    	// Cleared so lifecycle calls made before the asynchronous connection completes are counted
    	// rather than forwarded.
    	myService = null;

    	// 連結服務程序
    	Intent i = new Intent(this, SocketService.class);
        bindService(i, myServiceConnect, Context.BIND_AUTO_CREATE);    	
    }
    
    // 活動停止時呼叫
    @Override
	protected void onStop()
    {
    	super.onStop();
    	
    	// 解除廣播
    	unregisterReceiver(myBroadcastReceiver);
        // 解除服務連結
        unbindService(myServiceConnect);
        myService = null;
    }
    
	// 回復動作
    @Override
    protected void onResume()
    {
    	super.onResume();

    	// On first launch onResume usually runs before the connection arrives; haveResume then
    	// becomes 1 and is forwarded once in onServiceConnected.
    	if (myService != null)
    		myService.ActivityOnResume();
    	else
    		haveResume++;
    }
    
	// 暫停動作
	@Override
	protected void onPause()
	{
		super.onPause();

    	if (myService != null)
    		myService.ActivityOnPause();
    	else
    		havePause++;
    }
	
    // 抓取服務類別的實體方法
    private ServiceConnection myServiceConnect = new ServiceConnection()
    {
    	// 當連線建立時會呼叫這個方法
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // 得到服務的實體
        	myService = ((SocketService.LocalBinder) service).getService();
        	if (myService != null)
        	{
        		// Forwards every counted resume, then every counted pause, so within the replay
        		// resumes always come before pauses.
        		while (haveResume > 0)
        		{
        			haveResume--;
        			myService.ActivityOnResume();
        		}
        		while (havePause > 0)
        		{
        			havePause--;
        			myService.ActivityOnPause();
        		}
        	}
        	
        	if (myService != null)
        	{
	        	// 向主機查詢廣播群組成員狀況
	        	if (type.equals("2") && !haveAsk)
	        	{
	        		haveAsk = true;
	        		
	        		// 目前伺服器有連線才執行
	        		if (myService != null && myService.isConnect())
	        		{
	        			// Stored in the field so the receiver can dismiss it when members arrive;
	        			// the final local copy lets the delayed runnable dismiss this same dialog
	        			// even if the field is replaced.
	        			progress = ProgressDialog.show(CreateGroup.this, "廣播群組", "查詢群組成員中, 請稍待......");
	        			final ProgressDialog queryProgress = progress;
	        	        new Thread(new Runnable()
	        	        {
	        	        	public void run()
	        	        	{
	        	        		// Marked as failed before the request; only the
	        	        		// REFRESH_GROUP_MEMBER reply clears it.
	        	        		downloadError = true;
	        	                // 向主機查詢群組成員
	        	        		myService.sendLeadingCode_p(inputGroupName, "Y");
		        	            try
		        	            {
		        	            	// Always waits the full 30 seconds; an early reply does not
		        	            	// end this wait, it only clears downloadError.
		        	            	Thread.sleep(30 * 1000);
		        	           	}
		        	            catch (InterruptedException e)
		        	            {
		        	            	e.printStackTrace();
		        	            }
		        	            myHandler.post(new Runnable()
		        	            {
		        	            	public void run()		// 活動回覆結果, 一定要用 Post 的方式執行
		        	            	{
		        	            		if (queryProgress != null)
		        	            			queryProgress.dismiss();
		        	            		if (downloadError)
		        	            			Toast.makeText(CreateGroup.this, "下載廣播群組成員失敗 ！", Toast.LENGTH_SHORT).show();
		        	            	}
		        	            });
	        	        	}
	        	        }).start();
	        		}
	        	}
        	}
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            // Cleared so later clicks and lifecycle calls see the service as unavailable.
            myService = null;
        }
    };
	  
    private void initial()
    {
    	haveAsk = false;
        
        // Obtain the shared Tracker instance.
        if (Utl.checkPlayServices(this))
        {
        	// The tracker is only fetched when Play services are available; otherwise mTracker
        	// stays null.
        	AnalyticsApplication application = (AnalyticsApplication) getApplication();
        	mTracker = application.getDefaultTracker();
        }
        
        // Must be set before onStart registers the receiver for it.
        MY_BROADCAST = getPackageName() + ".my_broadcast";
        
    	myFriends = new ArrayList< HashMap<String, String> >();
    	myFriendsPhoto = new ArrayList<Bitmap>();
    	selectItems = new ArrayList< HashMap<String, String> >();

    	create_bn   = (Button) findViewById(R.id.create_group_button);
    	groupName_ed = (EditText) findViewById(R.id.create_group_edit);
    	count_tv = (TextView) findViewById(R.id.create_group_count_textView);
    	seek_et = (EditText) findViewById(R.id.create_group_seek_edit);
    	seek_bn = (ImageButton) findViewById(R.id.create_group_seek_imageButton);
    	seekClear_bn = (ImageButton) findViewById(R.id.create_group_clear_imageButton);
    	
    	// 處理群組名稱
    	if (type.equals("2"))
    		groupName_ed.setText(inputGroupName);
    	else
    	{
    		// The search bar is shown only for a local-friend group; a server group keeps it
    		// hidden.
    		RelativeLayout seek_layout = (RelativeLayout) findViewById(R.id.create_group_seek_layout);
    		seek_layout.setVisibility(View.VISIBLE);
    	}
    	
    	friends_lv = (ListView) findViewById(R.id.create_group_listView);
 
    	// 將資料與 view 綁在一起
        friendsAdapter  = new GroupFriendsAdapter(this, myFriends, myFriendsPhoto, friends_lv);
        friends_lv.setAdapter(friendsAdapter);
        
        // 取得所有朋友
        if (!type.equals("2"))
        {
	        preLikeString = "";
			refreshAllFriends(preLikeString);
        }
        
        // 群組照片
        groupPhoto_iv = (ImageView) findViewById(R.id.create_group_photo_imageview);

    	setListeners();
    }
    
    private void setListeners()
    {
    	// 綁定 ListView 的 OnItemClick 事件
    	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
    	{
    		// Toggles the row's checkbox and INVITE value and keeps selectItems in step with the
    		// change.
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    		{
    			// 取出選定的 Item
    			HashMap<String, String> map = myFriends.get(position);
    			// 更新資料
  				// 加入
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.adapter_group_friends_checkBox);
				// Unchecking is always allowed, but checking is refused once selectItems holds
				// maxGroupFriends entries; for example, with 100 selected, the next tap only shows
				// the limit toast.
				if (checkBox.isChecked())
				{
					checkBox.setChecked(false);
					map.put("INVITE", "NO");
					myFriends.set(position, map);
      			
					// 更新選取項目
					updateSelectItem(map, "-");
				}
				else
				{
					if (selectItems.size() >= maxGroupFriends)
						Toast.makeText(CreateGroup.this, "每個群組最多只能" + Integer.toString(maxGroupFriends) + "人", Toast.LENGTH_SHORT).show();
					else
					{
						checkBox.setChecked(true);
						map.put("INVITE", "YES");
						myFriends.set(position, map);
      			
						// 更新選取項目
						updateSelectItem(map, "+");
					}
				}
				// 顯示人數
      			showCount();
    		}
    	};
    	friends_lv.setOnItemClickListener(listener);
    	
    	// 清除關鍵字
    	seekClear_bn.setOnClickListener(
    			new View.OnClickListener()
    			{
    				public void onClick(View v)
    				{
    					seek_et.setText("");
    					seek_et.clearFocus();
    					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    					imm.hideSoftInputFromWindow(seek_et.getWindowToken(), 0);
    					
    					// The setText("") above already fires onTextChanged, which reloads the
    					// list and clears preLikeString when a keyword was set, so this check
    					// usually returns early.
    					if (preLikeString.length() == 0)
    						return;
    					
    					//  要搜尋的關鍵字
    					preLikeString = "";
    					
    					// 取得所有朋友
    					refreshAllFriends(preLikeString);
    				}
    			}
    	);
    	
    	// 即時搜尋朋友
    	seek_et.addTextChangedListener(
    			new TextWatcher()
    			{
    				@Override
    				public void afterTextChanged(Editable s)
    				{
    				}

    				@Override
    				public void beforeTextChanged(CharSequence s, int start, int count, int after)
    				{
    				}

    				@Override
    				public void onTextChanged(CharSequence s, int start, int before, int count)
    				{
    					// Trimmed before the comparison, so typing "Ann " after "Ann", or changing
    					// "ann" to "Ann", does not reload.
    					String likeString = seek_et.getText().toString().trim();
    					if (likeString.equalsIgnoreCase(preLikeString))
    						return;
    			
    					//  要搜尋的關鍵字
    					preLikeString = likeString;
    				
    					// 取得所有朋友
    					refreshAllFriends(preLikeString);
    				}
    			}
    	);
    	
    	// 建立群組按鈕
    	create_bn.setOnClickListener(
    			new View.OnClickListener()
    			{
    				public void onClick(View v)
    				{
    					// Kept in a field because readyToCreateGroup reads it, possibly later from
    					// the upload broadcast.
    					groupName = groupName_ed.getText().toString().trim();
    					if (groupName.length() == 0)
    					{
    						Toast.makeText(CreateGroup.this, getResources().getString(R.string.group_name_invalid), Toast.LENGTH_SHORT).show();
    						return;
    					}
    					
    					HashMap<String, String> map;
    					boolean isValid = false;
    					// At least one selected entry must be marked YES; since unchecked entries
    					// are removed from selectItems, this rejects an empty selection.
    					for (int i=0; i<selectItems.size(); i++)
    					{
    						map = selectItems.get(i);
    						if (map.get("INVITE").compareToIgnoreCase("YES") == 0)
    						{
    							isValid = true;
    							break;
    						}
    					}
    					if (!isValid)
    					{
    						Toast.makeText(CreateGroup.this, getResources().getString(R.string.group_invalid_member), Toast.LENGTH_SHORT).show();
    						return;
    					}
    					
   						if (myService != null)
   						{
   							// 目前伺服器有連線才執行
   		   					if (myService.isConnect())
   		   					{   
								// 此次群組名稱與群組 ID
   		   					    SimpleDateFormat objDate = new SimpleDateFormat("yyyyMMddHHmmss");
   		   						// With whole-second resolution, two create clicks within the same
   		   						// second give the same groupId.
   		   						dateTimeStr = objDate.format(new Date());
   		   						groupId = myId + dateTimeStr;
   		   								
   		   						progress = ProgressDialog.show(CreateGroup.this, getResources().getString(R.string.group_menu), getResources().getString(R.string.wait_process));

   								// 如果有群組照片
   		   					    if (groupBmp != null)
								{
   		       						// 儲存相關檔案
   		       						if (!savePhotoFile())
   		       					    {
   		       							// savePhotoFile has already shown the retry toast on
   		       							// failure, so only the dialog is closed here.
   		       							if (progress != null)
   		       								progress.dismiss();
   		       					    }
								}
   		   					    else
   		   					    {
   		   					    	if (!readyToCreateGroup())
   		   					    	{
   		       							Toast.makeText(CreateGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
   		       				           	if (progress != null)
   		       		      					progress.dismiss();
   		       							return;  		   					    		
   		   					    	}
   		   					    }
   		   					}
   		   					else
   		   					{
   		       					Toast.makeText(CreateGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
   		       					return;
   		   					}
   						}
   						else
   						{
   							Toast.makeText(CreateGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
   							return;
   						}
    				}
    			}
    	);
    	
    	// 群組照片
    	groupPhoto_iv.setOnClickListener(
    			new View.OnClickListener()
    			{
    				public void onClick(View v)
    				{
    		        	// Any earlier photo is dropped before choosing, so cancelling the chooser
    		        	// leaves groupBmp null and the group is created without a photo.
    		        	if (groupBmp != null)
    		        	{
    		        		groupBmp.recycle();
    		        		groupBmp = null;
    		        	}
    		        	photoUri = null;
    		        	
	    		        final String[] portraitStr = getResources().getStringArray(R.array.select_portrait_array);
	    		        new AlertDialog.Builder(CreateGroup.this)
	    		       	.setTitle(getResources().getString(R.string.choose_photo_source))
	    		       	.setCancelable(true)
	    		       	.setInverseBackgroundForced(true)
	    		       	.setIcon(R.drawable.ic_action_about_light)
	    		       	.setItems(portraitStr, new DialogInterface.OnClickListener()
	    		       	{
	    		       		@Override
	    		       		public void onClick(DialogInterface dialog, int which)
	    		       		{
	    		       			// Item 0 opens the gallery and item 1 the camera; any other item
	    		       			// does nothing.
	    		       			switch (which)
	    		       			{
	    		       			case 0	:	// 從手機相簿選取
	    		       				Intent selectPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    		       		        startActivityForResult(selectPhotoIntent, selectPhotoRequestCode);
	    							break;
	    		       			case 1	:	// 使用照相機
	    		       				// The returned location is kept so onActivityResult can read
	    		       				// the shot and delete the temporary file.
	    		       				photoUri = Utl.startCamera(CreateGroup.this, startCameraRequestCode);
	    							break;
	    		       			}
	    		       		}
	    		       	}).show();
    				}
    			}
    	);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
    	super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    	
    	// A cancelled camera or crop step still deletes any camera temporary file; a cancelled
    	// gallery pick has nothing to clean.
    	if (resultCode != RESULT_OK)
    	{
    		if (requestCode == startCameraRequestCode || requestCode == selectPortraitRequestCode)
    		{
    			if (photoUri != null)
    			{
    				HashMap<String, Object> map = Utl.getFileRealPath(this, photoUri);
    				if (map != null)
    					Utl.deleteCameraFile(this, (String) map.get("FILE_NAME"), (Long) map.get("ID"));
    				photoUri = null;
    			}
    		}
    		return;
    	}

        switch(requestCode)
        {
        case selectPhotoRequestCode	:
        	// 處理被選取的圖庫相片 //
    	    HashMap<String, Object> map = Utl.getFileRealPath(this, imageReturnedIntent.getData());
            if (map != null)
         	{
            	Intent i = new Intent(this, SelectPortrait.class);
            	i.putExtra("FILE_NAME", (String) map.get("FILE_NAME"));
            	i.putExtra("ID", "");
                i.putExtra("IS_GROUP", "2");
            	startActivityForResult(i, selectPortraitRequestCode);
         	}
            break;
        case startCameraRequestCode	:
        	// 處理照相機的相片 //
			if (photoUri != null)
			{
				// Takes the same crop route as a gallery pick, using the file the camera wrote.
				map = Utl.getFileRealPath(this, photoUri);
	      		if (map != null)
	      		{
	      			// 開啟裁剪後的頭像顯示 //
	      			Intent i = new Intent(this, SelectPortrait.class);
	       			i.putExtra("FILE_NAME", (String) map.get("FILE_NAME"));
	       			i.putExtra("ID", "");
	       			i.putExtra("IS_GROUP", "2");
	       			startActivityForResult(i, selectPortraitRequestCode);
	      		}
			}
        	break;
        case selectPortraitRequestCode	:
        	// 處理裁剪後的頭像顯示
			Bundle bundle = imageReturnedIntent.getExtras();
			byte[] byteArray = bundle.getByteArray("Photo");
			if (byteArray != null)
			{
				// The full decoded bitmap is kept for upload, while the view shows only a circular
				// copy.
				groupBmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				groupPhoto_iv.setImageBitmap(Utl.getCircleBitmap(groupBmp));
			}
			// 刪除拍照產生的暫存檔
			if (photoUri != null)
			{
				// Runs whether or not crop bytes came back, so the camera temporary file is always
				// removed after cropping.
				map = Utl.getFileRealPath(this, photoUri);
    			if (map != null)
    				Utl.deleteCameraFile(this, (String) map.get("FILE_NAME"), (Long) map.get("ID"));
    			photoUri = null;
			}
        	break;
        }
    }
    
    // 建立或更新群組資料
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver()
	{  
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	// 群組成員更新
	        if (intent.getStringExtra("TYPE").equalsIgnoreCase("REFRESH_GROUP_MEMBER"))
	        {
	            String member = intent.getStringExtra("ALL_MEMBER");
	            // ALL_MEMBER holds semicolon-separated triples whose first two fields are ID and
	            // name; for example "a@x;Ann;0;b@y;Bob;1" gives 6 parts and two members. Fewer
	            // than 3 parts means there is no member at all.
	            String arr[] = member.split(";");
	            if (arr.length < 3)
	            {
		    		// 關閉訊息框
		            if (progress != null)
		            	progress.dismiss();
		            
	            	Toast.makeText(CreateGroup.this, "此廣播群組成員 , 都沒有安裝過App ！", Toast.LENGTH_SHORT).show();
		            // Cleared so the delayed check in the query thread does not also report a
		            // failure.
		            downloadError = false;
	       			return;
	            }
	            
	            // Default icon, looked up by name, used for any member with no stored photo.
	            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(context.getPackageName() + ":drawable/ic_action_person", null, null));
	            			    	    
	            // 存在陣列中
	            myFriends.clear();
	            myFriendsPhoto.clear();
	            selectItems.clear();
	            for (int i=0; i<arr.length; i+=3)
	            {
					HashMap<String, String> map = new HashMap<>();
					
					// 非自己
					if (arr[i].equalsIgnoreCase(myId))
						continue;
					map.put("EMAIL", arr[i].toLowerCase());
					map.put("NAME", arr[i+1]);
					// Every server member starts selected. These maps have no ID key, so
					// updateSelectItem finds them by map equality.
					map.put("INVITE", "YES");
					
	            	myFriends.add(map);
		        	
		        	selectItems.add(map);
		        	
		            // 取得照片
					Bitmap tmpBmp = NKGonLineDBUtl.dbQueryFriendPhoto(CreateGroup.this, arr[i]);
					if (tmpBmp != null)
						myFriendsPhoto.add(tmpBmp);
					else
						myFriendsPhoto.add(bmp);
	            }
	            
	            // 重新顯示
				friendsAdapter.notifyDataSetChanged();
				
				// View 顯示人數
      			showCount();
      			
	    		// 關閉訊息框
	            if (progress != null)
	            	progress.dismiss();
	            
	            downloadError = false;
	        }
	        
	        // 群組建立成功
	        else if (intent.getStringExtra("TYPE").equalsIgnoreCase("GROUP_CREATE_OK"))
	        {
	    		// 關閉訊息框
	            if (progress != null)
	            	progress.dismiss();
	       			
	            // The group exists on the server, so the screen closes.
	            CreateGroup.this.finish();
	        }
	        // 群組照片上傳完成
	        else if (intent.getStringExtra("TYPE").equalsIgnoreCase("PORTRAIT_UPLOAD_OK"))
	        {
				// 傳送群組資料給主機
				if (!readyToCreateGroup())
		       	{			
		       		Toast.makeText(CreateGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
		   			if (progress != null)
		   				progress.dismiss();
		   			return;  		   					    		
		       	}
	        }
	    }
	};
	
    // 資料重新載入
    private void refreshAllFriends(String likeString)
    {
    	// 取得好友狀況
   		ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String, String>>();
   		ArrayList<Bitmap> myPhoto = new ArrayList<Bitmap>();
   		// An empty keyword loads every friend; otherwise the filtered query is used.
   		if (likeString == null || likeString.length() == 0)
   			NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, myList, myPhoto, 0, true);
   		else
   			NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, myList, myPhoto, 0, true, likeString);
      
	   	myFriends.clear();
	   	myFriendsPhoto.clear();
	   	
     	// 存在陣列中
  	    for (int i=0; i<myList.size(); i++)
   	    {
  	    	HashMap<String, String> map = myList.get(i);
  	    	
  	    	// Restores the check mark of friends chosen before the reload, matching on ID while
  	    	// ignoring case.
  	    	int index = indexOfSelectItems(map.get("ID"));
  			if (index >= 0)
  				map.put("INVITE", "YES");
  			else
  				map.put("INVITE", "NO");
  			
  			myFriends.add(map);
  			// The photo is taken from the same index so both lists stay aligned.
  			myFriendsPhoto.add(myPhoto.get(i));
   	    }
  	    
  	    // 重新顯示
  	    friendsAdapter.notifyDataSetChanged();
  	    
  	    // View 顯示人數
  	    showCount();
    }
   
    // View 顯示人數
    private void showCount()
    {
    	// The +1 counts the creator, so 3 selected friends show "4/100".
    	String nstr = Integer.toString(selectItems.size() + 1) + "/" + Integer.toString(maxGroupFriends);
    	count_tv.setText(nstr);
    }
    
    // 檢查 ID 是否存在
    private int indexOfSelectItems(String id)
    {
    	for (int i=0; i<selectItems.size(); i++)
    	{
    		HashMap <String, String> map = selectItems.get(i);
    		// Server-loaded maps have no ID, and equalsIgnoreCase(null) is false, so they never
    		// match here.
    		if (id.equalsIgnoreCase(map.get("ID")))
    			return i;
    	}
    	return -1;
    }
    
    // 更新選取項目
    private void updateSelectItem(HashMap<String, String> map, String oper)
    {
    	// Maps with an ID are matched by ID because a reload creates new map objects; maps without
    	// one are matched with indexOf, which uses HashMap equality.
    	int index = (map.get("ID") != null) ? indexOfSelectItems(map.get("ID")) : selectItems.indexOf(map);
    	// "+" ignores an entry already present and "-" ignores a missing one, so repeated calls
    	// cannot create duplicates; any other oper changes nothing.
    	if (oper.equals("+"))
    	{
			if (index < 0)
				selectItems.add(map);
    	}
    	else if (oper.equals("-"))
    	{
    		if (index >= 0)
    			selectItems.remove(index);
    	}
    }
    
    // 傳送群組資料給主機
 	private boolean readyToCreateGroup()
 	{
 		HashMap<String, String> map;
 		// The member string is ID;name;flag triples, with the creator flagged 1 and everyone else
 		// 0. For example, "me"/"Me" plus friend "f@x" named "F;G" gives "me;Me;1;f@x;F G;0".
 		String members = myId + ";" + myName + ";1";
 		String email, name;
 		
 		for (int i=0; i<selectItems.size(); i++)
      	{
 			map = selectItems.get(i); 
 			// Semicolons inside a name become spaces because ';' separates the fields.
 			name = map.get("NAME").replace(';', ' ').trim();
 			email = map.get("EMAIL");
 			// Entries with an empty email or an empty name are left out of the group.
 			if (email.length() <= 0 || name.length() <= 0)
 				continue;
 			members += ";" + email + ";" + name + ";0";
      	}

   		if (myService != null)
   			return myService.sendLeadingCode_a("2", groupId, groupName, myId, dateTimeStr, members);
   		else
   			return false;
 	}
  
    // 儲存相關檔案
    private boolean savePhotoFile()
    {
     	// 產生頭像來源與目的檔案
        String portraitName = Utl.getPortraitName(groupId);
     	HashMap<String, String>	pathMap = new HashMap<String, String>();
       	Utl.getLinkFilePath(CreateGroup.this, pathMap);
       	String filName = portraitName + ".jpg";
       	String destName1 = pathMap.get("IMAGE_SEND") + "/" + filName;
       	try
       	{
       		// Any old file with this name is removed first so the new JPEG fully replaces it.
       		Utl.fileDelete(destName1);
       		FileOutputStream fos = new FileOutputStream(destName1);
       		String imageName = "";

    		// Writes the uncropped-size group bitmap as JPEG at quality 70.
    		groupBmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
    		fos.close();

       		// Passes the date part (yyyyMMdd) and time part (HHmmss) of dateTimeStr. A true result
       		// only means the upload started; group creation waits for PORTRAIT_UPLOAD_OK.
       		if (!myService.sendFile("", "", "PORTRAIT", filName, imageName, dateTimeStr.substring(0, 8), dateTimeStr.substring(8,14), false, groupId))
       		{
       			Toast.makeText(CreateGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
    			return false;
       		}
       		else
       			return true;
       	}
       	catch (Exception e)
       	{
       		// Any write or send exception ends with the retry toast and a false result, and the
       		// caller then closes the dialog.
       		e.printStackTrace();
       		Toast.makeText(CreateGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
       	}
       	return false;
    }
}

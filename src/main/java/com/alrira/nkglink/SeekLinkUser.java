/*
 * Runs a keyword search for link users through the bound SocketService, which answers by
 * broadcast. The search button sends the keyword. A LINK_USER_COUNT broadcast sets the total and
 * asks for the first page of at most maxSeek rows. Each LINK_USER_CONTENT broadcast appends parsed
 * user rows, re-adds one trailing "more" row while fewer rows than the total are listed, and
 * refreshes the count label. Tapping that row asks for the next page from linkUserCount. Resume
 * and pause calls made before the service binds are counted and replayed once it connects, and
 * GROUP_CREATE_OK opens TalkGroup and closes this screen.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.SeekLinkUserAdapter;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class SeekLinkUser extends Activity {
	/**
	 * Caps the size argument of each page request at min(maxSeek, linkUserTotal), so a total of
	 * 120 asks for 50 rows and a total of 7 asks for 7.
	 */
	private final int maxSeek = 50;
	/**
	 * Action of the broadcast filter; initial() builds it from the package name, so it is null
	 * until onCreate has run.
	 */
	private String MY_BROADCAST;
	private Handler myHandler = new Handler();
	/**
	 * Non-null only between onServiceConnected and onStop or a disconnect; every use is
	 * null-checked because clicks and broadcasts can arrive before binding completes.
	 */
	private SocketService myService = null;
	private String myId;
	/**
	 * preKeyword is the last keyword sent, compared ignoring case so a repeat search is skipped;
	 * it is reset to "" whenever a search fails, times out or finds nothing, so the same keyword
	 * can be sent again. inputSearch is an optional keyword from the launching intent.
	 */
	private String preKeyword, inputSearch;
	private EditText keyword_et;
	private ImageButton clear_ib, seek_ib;
	private TextView count_tv;
	/**
	 * linkUserTotal is the server's result count (-1 before any search, 0 from the moment a search
	 * is sent); linkUserCount is the 1-based index of the next row to request.
	 */
	private int linkUserTotal, linkUserCount;
	private ProgressDialog progress = null;
	/**
	 * Rows backing the adapter: TYPE "1" user rows, optionally followed by a single TYPE "2"
	 * "more" row.
	 */
	private ArrayList<HashMap<String, Object>> allAppUserList = null;
	private ListView appUser_lv = null;
	private SeekLinkUserAdapter appUserAdapter = null;
	/**
	 * Lifecycle calls made while myService is null, replayed in onServiceConnected.
	 */
	private int haveResume = 0,havePause = 0;
	private Tracker mTracker = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_seek_link_user);
		initial();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registration and binding here are undone in onStop, so broadcasts reach this screen only
		// while it is started.
		Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));
		myService = null;
		bindService(new Intent(this, SocketService.class),myServiceConnect,Service.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mTracker != null) {
			mTracker.setScreenName("關鍵字搜朋友");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		unregisterReceiver(myBroadcastReceiver);
		unbindService(myServiceConnect);
		myService = null;		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarded at once when bound, otherwise counted for replay after binding.
		if(myService != null)
			myService.ActivityOnResume();
		else
			haveResume++;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(myService != null)
			myService.ActivityOnPause();
		else
			havePause++;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the 40-second timeout posted by showWaitMessage so it cannot run after the
		// activity is destroyed.
		myHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(myService != null)
			myService.sendLeadingCodeX();
	}

	private void initial(){
		if(Utl.checkPlayServices(this)) {
			AnalyticsApplication application = (AnalyticsApplication) getApplication();
			mTracker = application.getDefaultTracker();
		}
		MY_BROADCAST = getPackageName() + ".my_broadcast";
		count_tv = (TextView)findViewById(R.id.activity_seek_link_user_count_textView);
		keyword_et = (EditText)findViewById(R.id.activity_seek_link_user_edit);
		clear_ib = (ImageButton)findViewById(R.id.activity_seek_link_user_clear_imageButton);
		seek_ib = (ImageButton)findViewById(R.id.activity_seek_link_user_seek_imageButton);
		
		allAppUserList  = new ArrayList<HashMap<String, Object>>();
		appUser_lv = (ListView)findViewById(R.id.activity_seek_link_user_listView);
		appUserAdapter = new SeekLinkUserAdapter(this, allAppUserList);
		appUser_lv.setAdapter(appUserAdapter);
		
		// Loads this user's ID, used to treat the user's own row as a friend.
		getSelfIdName();
		preKeyword = "";
		// -1 marks that no search has been sent yet.
		linkUserTotal = -1;
		linkUserCount = -1;

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("INPUT_SEARCH") != null)
			inputSearch = extras.getString("INPUT_SEARCH");
		else inputSearch = "";
		
		setListeners();
	}
	
	private void setListeners(){
		clear_ib.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyword_et.setText("");
			}
		});
		
		seek_ib.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty keywords, and a keyword equal to the last one sent (ignoring case), are
				// ignored.
				String keyword = keyword_et.getText().toString().trim();
				if (keyword.length() == 0) return;
				if(keyword.equalsIgnoreCase(preKeyword)) return;
				preKeyword = keyword;
				// The list is cleared and the label shows "0/0" before sending, so rows from the
				// old search never mix with the new one.
				allAppUserList.clear();
				appUserAdapter.notifyDataSetChanged();
				linkUserTotal = 0;
				showCount();				
				if(myService != null){
					boolean sendOK = myService.sendLeadingCodeZO(keyword);
					if(sendOK){
						showWaitMessage();
					}else{
						Toast.makeText(SeekLinkUser.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
						// Clearing preKeyword after a failed send lets the same keyword be
						// retried.
						preKeyword = "";
					}
				}
			}
		});
		
		appUser_lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the trailing "more" row (TYPE "2") loads the next page
				if(allAppUserList.get(position).get("TYPE").equals("2") == false) return;
				if(myService == null) return;
				// Asks for rows from linkUserCount with size min(maxSeek, total), not the
				// remaining count; e.g. with a total of 120 and 50 rows shown it asks from row 51
				// for 50.
				if(linkUserCount <= linkUserTotal){
					boolean sendOK = myService.sendLeadingCodeZM(linkUserCount,Math.min(maxSeek, linkUserTotal));
					if(sendOK){
						showWaitMessage();
					}else{
						Toast.makeText(SeekLinkUser.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		
	}

	/**
	 * Fills a map from preferences and keeps only its "ID" entry.
	 */
	private void getSelfIdName(){
		HashMap<String, String> sefldIn = new HashMap<String, String>();
		PreferenceForLink.getSelfIdName(SeekLinkUser.this, sefldIn);
		myId = sefldIn.get("ID");
	}

	private ServiceConnection myServiceConnect = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Replays pending resume calls before pause calls, hands the service to the adapter,
			// then runs the keyword from the intent if one was given.
			myService = ((SocketService.LocalBinder)service).getService();
			if(myService != null){
				while(haveResume > 0){
					haveResume--;
					myService.ActivityOnResume();
				}
				
				while(havePause > 0){
					havePause--;
					myService.ActivityOnPause();
				}
				
				if(appUserAdapter != null){
					appUserAdapter.setService(myService);
				}
				
			// Auto-search: fills the box and clicks seek, then makes the second layout focusable
			// so the edit text can give up focus.
			if(inputSearch.length() > 0){
					keyword_et.setText(inputSearch);
					seek_ib.performClick();
					RelativeLayout myLayoutt = (RelativeLayout)findViewById(R.id.activity_seek_link_user_second_layout);
					myLayoutt.setFocusable(true);
					myLayoutt.setFocusableInTouchMode(true);
					keyword_et.clearFocus();
				}else{
					Log.v("Test", "is null");
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}
	};
	
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// type is used without a null check, so every broadcast on this action must carry a
			// TYPE extra.
			String type = intent.getStringExtra("TYPE");
			
				// Stops the adapter's progress indicator, opens TalkGroup with the broadcast's
				// IS_GROUP, ID and NAME, and closes this screen.
				if(type.equalsIgnoreCase("GROUP_CREATE_OK")){
				if(appUserAdapter != null)
					appUserAdapter.setProgressStop();
				Intent talkGroupIntent = new Intent(SeekLinkUser.this, TalkGroup.class);
				talkGroupIntent.putExtra("IS_GROUP",intent.getStringExtra("IS_GROUP"));
				talkGroupIntent.putExtra("ID",intent.getStringExtra("ID"));
				talkGroupIntent.putExtra("NAME",intent.getStringExtra("NAME"));
				startActivity(talkGroupIntent);
				finish();
			}else if(type.equalsIgnoreCase("LINK_USER_COUNT")){
				try{
					String content = intent.getStringExtra("CONTENT");
					linkUserTotal = Integer.parseInt(content);
					// A negative total means the keyword must change and zero means no matches;
					// both dismiss the wait dialog, show a message and clear preKeyword so the
					// keyword can be sent again.
					if(linkUserTotal < 0){
						if(progress != null){
							progress.dismiss();
							progress = null;
						}
						Utl.ShowMessage(SeekLinkUser.this, 
								getResources().getString(R.string.seek_link_user_title), 
								getResources().getString(R.string.seek_change_keyword));
							
						preKeyword = "";
					}else if(linkUserTotal == 0){
						if(progress != null){
							progress.dismiss();
							progress = null;
						}
						Utl.ShowMessage(SeekLinkUser.this, 
								getResources().getString(R.string.seek_link_user_title), 
								getResources().getString(R.string.data_not_found));
							
						preKeyword = "";
					}else{
						// A positive total starts paging at row 1; the wait dialog stays up until
						// the content broadcast arrives or the timeout fires.
						linkUserCount = 1;
						if(myService != null){
							boolean sendOK = myService.sendLeadingCodeZM(linkUserCount,Math.min(maxSeek, linkUserTotal));
							if(sendOK == false){
								Toast.makeText(SeekLinkUser.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
							}
						}else{
							if(progress != null){
								progress.dismiss();
								progress = null;
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();;
				}
			}else if(type.equalsIgnoreCase("LINK_USER_CONTENT")){
				if(progress != null){
					progress.dismiss();
					progress = null;
				}
				// Removes the old "more" row before adding the new page, so at most one such row
				// stays, always last.
				if((allAppUserList.size() > 0) && (allAppUserList.size() <= linkUserTotal)){
					if(allAppUserList.get(allAppUserList.size() - 1).get("TYPE").equals("2"))
						allAppUserList.remove(allAppUserList.size() - 1);
				}
				String content = intent.getStringExtra("CONTENT");
				HashMap<String, String> friendInfo = new HashMap<String, String>();
				String[] email_c_dept_name_use;
				email_c_dept_name_use = content.split(";");
				// Records come in groups of four: email;name;dept;use
				for(int li = 0; li + 3 < email_c_dept_name_use.length; li = li + 4){
					String uEmail = email_c_dept_name_use[li].toLowerCase();
					String uName = email_c_dept_name_use[li + 1];
					String uDept = email_c_dept_name_use[li + 2].trim();
					String uUse = email_c_dept_name_use[li + 3];					
					HashMap<String, Object> uData = new HashMap<String, Object>();
					uData.put("TYPE", "1");
					uData.put("EMAIL", uEmail);
					uData.put("DEPT", uDept);
					uData.put("NAME", uName);
					// An email whose public marker appears after its first character is flagged
					// IS_PUBLIC and skips the friend check.
					if((uEmail.indexOf("@public.corp.example")) > 0){
						uData.put("IS_PUBLIC", true);
					}else{
						uData.put("IS_PUBLIC", false);
						// Counts as a friend only if the local friend lookup succeeds or the email
						// is the user's own ID, and the stored IS_GROUP is present and not "8".
						if((NKGonLineDBUtl.dbQueryFriend(SeekLinkUser.this, uEmail, friendInfo))
								||(myId.equalsIgnoreCase(uEmail))){
							if((friendInfo.get("IS_GROUP") != null)
									&&(friendInfo.get("IS_GROUP").equals("8") == false)){
								uData.put("IS_FRIEND", true);
							}else{
								uData.put("IS_FRIEND", false);
							}
						}else
							uData.put("IS_FRIEND", false);
					}
					if(uUse.equalsIgnoreCase("Y")) uData.put("USE", true);
					else uData.put("USE", false);
					
					allAppUserList.add(uData);
				}
					
				
				// The next request starts after the last user row; e.g. 50 rows give 51.
				linkUserCount = allAppUserList.size() + 1;
				// Append a "more" row while results remain on the server
				if(allAppUserList.size() < linkUserTotal){
					HashMap<String, Object> uData = new HashMap<String, Object>();
					uData.put("TYPE", "2");
					allAppUserList.add(uData);
				}
				appUserAdapter.notifyDataSetChanged();
				showCount();
			}
		}
	};

	/**
	 * Shows listed/total without the "more" row; e.g. 50 users plus the "more" row with a total of
	 * 120 gives "50/120".
	 */
	private void showCount(){
		if(allAppUserList.size() > 0){
			if(allAppUserList.get(allAppUserList.size() - 1).get("TYPE").equals("2"))
				count_tv.setText(String.format("%s/%s", Integer.toString(allAppUserList.size() - 1),Integer.toString(linkUserTotal)));
			else
				count_tv.setText(String.format("%s/%s", Integer.toString(allAppUserList.size()),Integer.toString(linkUserTotal)));
		}else
			count_tv.setText(String.format("%s/%s", Integer.toString(allAppUserList.size()),Integer.toString(linkUserTotal)));
	}
	
	/**
	 * Shows a cancelable wait dialog; cancelling it notifies the service and closes the screen.
	 * The 40-second timeout is posted on myHandler, so it runs on the main thread, and acts only
	 * if the dialog is still showing and the keyword captured here is still the current one.
	 */
	void showWaitMessage(){
		progress = ProgressDialog.show(SeekLinkUser.this, 
				getResources().getString(R.string.seek_link_user_title), 
				getResources().getString(R.string.seek_wait), 
				true, 
				true, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(progress != null){
							progress.dismiss();
							progress = null;
						}
						if(myService != null)
							myService.sendLeadingCodeX();
						finish();
					};
		});
		
		new Thread(new Runnable() {
			// Captured when the dialog opens, so a timeout left from an earlier search does
			// nothing once a different keyword has been sent.
			String myKeyword = preKeyword;
			@Override
			public void run() {
				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if((progress != null) && (myKeyword.equalsIgnoreCase(preKeyword))){
							progress.dismiss();
							progress = null;
							Utl.ShowMessage(SeekLinkUser.this, 
									getResources().getString(R.string.seek_link_user_title), 
									getResources().getString(R.string.server_not_response));
								
							preKeyword = "";
						}
					}
				}, 40000);
			}
			}).start();
	}
}

/*
 * Shows a scrolling list of broadcast messages in one of two modes chosen by the "TYPE" extra: "1"
 * lets the user type and send a message to the group named by "GROUP_NAME", and any other value
 * hides the input bar and only lists received broadcasts. Each time the screen resumes, the list
 * is rebuilt from the local database. While the screen is started, a bound SocketService sends
 * messages and is told which screen is showing. A package-scoped broadcast receiver appends
 * incoming group texts and marks sent messages as delivered by matching their timestamp.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrira.nkglink.adapter.BroadcastContentAdapter;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.Utl;
import com.alrira.nkglink.utility.PreferenceForLink;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Broadcast extends Activity {
	/**
	 * Id of the notification that this screen clears when it starts, and again on each resume in
	 * receive mode.
	 */
	private static final int NOTIFY_ID = 1;
	private TextView title;
	private SocketService myService = null;
	/**
	 * Action string built in initial() from the package name; onStart uses it to filter the
	 * broadcasts the receiver gets.
	 */
	private String MY_BROADCAST;
	private EditText keyin_edit;
	private ImageButton send_btn;
	private String type;
	private String groupName;
	private ListView broadcast_lv;
	private ArrayList<HashMap<String, String>> broadcastList;
	private BroadcastContentAdapter broadcastContentAdapter;
	private String myId;
	private String myName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_broadcast);
		// When initial() calls finish() because the mode or group name is missing, broadcastList
		// and the adapter are never created.
		initial();
	}

	@Override
	protected void onStart() {
		super.onStart();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFY_ID);
		// Registered here and unregistered in onStop, so the list only takes live updates while
		// the screen is visible.
		Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));
		myService = null;
		// Binding is asynchronous: the service reference is filled in by onServiceConnected, which
		// also sends the same screen notice as the block below.
		bindService(new Intent(this, SocketService.class),
				myServiceConnect, Context.BIND_AUTO_CREATE);
		if(myService != null) {
			if(type.equals("1")) {
				myService.ActivityLoginService(getResources().getString(R.string.broadcast_send),true);
			} else {
				myService.ActivityLoginService(getResources().getString(R.string.broadcast_receive),true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getSelfIdName();
		// Reloads the whole list from the database, so messages that arrived while the screen was
		// stopped also appear.
		DBToTalk(type, 0);
		if(type.equals("2")) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFY_ID);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(myService != null) {
			// Pairs with the ActivityLoginService call made on connect, so the service is told
			// when this screen goes to the background.
			myService.ActivityLoginServicePause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(myBroadcastReceiver);
		unbindService(myServiceConnect);
		myService = null;
	}

	private void initial() {
		MY_BROADCAST = getPackageName()+".my_broadcast";
		Bundle bundle = getIntent().getExtras();
		// A null mode closes the screen; "1" means send mode, and any other value is treated as
		// receive mode.
		type = bundle.getString("TYPE");
		if(type == null) {
			finish();
		} else {
			title = (TextView) findViewById(R.id.broadcast_title_textView);
			if(type.equals("1")) {
				groupName = bundle.getString("GROUP_NAME");
				if(groupName == null) {
					finish();
					return;
				} else {
					title.setText(getResources().getString(R.string.broadcast_send));
				}
			} else {
				// In receive mode the input bar is hidden, so the send button's listener can never
				// fire.
				LinearLayout layout = (LinearLayout) findViewById(R.id.broadcast_bottom_layout);
				layout.setVisibility(View.GONE);
				title.setText(getResources().getString(R.string.broadcast_receive));
			}
			broadcastList = new ArrayList<HashMap<String, String>>();
			broadcastContentAdapter = new BroadcastContentAdapter(Broadcast.this,broadcastList,type);
			broadcast_lv = (ListView) findViewById(R.id.broadcast_listView);
			broadcast_lv.setAdapter(broadcastContentAdapter);
			send_btn = (ImageButton) findViewById(R.id.broadcast_send_imageButton);
			keyin_edit = (EditText) findViewById(R.id.broadcast_edit);
			getSelfIdName();
			setListeners();
		}
	}

	private void setListeners() {
		send_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing until the service is bound, and an empty input is ignored.
				if(myService != null) {
					String message = keyin_edit.getText().toString();
					if(message.length()>0) {
						// The same timestamp string is stored as the item's DATETIME and sent to
						// the service. A later REFRESH_BROADCAST_SEND broadcast uses it as the key
						// to mark the item as sent.
						SimpleDateFormat timeformat = new SimpleDateFormat("yyyyMMddHHmmss");
						Date time = new Date();
						String retrieverDate = timeformat.format(time);
						// The item is added locally as not yet sent ("N") before the send is
						// attempted, so it stays in the list even when the send fails.
						addTalkItem("1", "", groupName, retrieverDate, message, false, true);
						if(!myService.sendBroadcastGroup("1", "", groupName, retrieverDate, message)) {
							Toast.makeText(Broadcast.this, R.string.retry_broadcast_prompt, Toast.LENGTH_LONG).show();
						}
						// The input is cleared whether or not the send succeeded.
						keyin_edit.setText("");
					}
				}
			}
		});
	}

	private void getSelfIdName() {
		HashMap<String, String> userHashMap = new HashMap<String, String>();
		PreferenceForLink.getSelfIdName(Broadcast.this,userHashMap);
		myId = userHashMap.get("ID");
		myName = userHashMap.get("NAME");
	}

	/**
	 * Converts the boolean flag into the "Y"/"N" strings the adapter and the database rows use,
	 * then passes the call on.
	 */
	private void addTalkItem(String type, String id, String name, String time, String message, boolean isSend, boolean changeAdapter) {//Add to ListView
		if(isSend) {
			addTalkItem(type, id, name, time, message, "Y", changeAdapter);
		} else {
			addTalkItem(type, id, name, time, message, "N", changeAdapter);
		}
	}

	private void addTalkItem(String type, String id, String name, String time, String message, String isSend, boolean changeAdapter) {//Add to ListView
		SimpleDateFormat displayTimeFormat = new SimpleDateFormat("yyyy/MM/dd a hh:mm:ss");
		SimpleDateFormat dbTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		try {
			// If the time string cannot be parsed, the item is shown with the current time
			// instead, while DATETIME still holds the raw string.
			date = dbTimeFormat.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HashMap<String, String> broadcastMessageHashMap = new HashMap<String, String>();
		broadcastMessageHashMap.put("DATETIME_FORMAT", displayTimeFormat.format(date));
		broadcastMessageHashMap.put("DATETIME", time);
		broadcastMessageHashMap.put("CONTENT", message);
		broadcastMessageHashMap.put("SEND", isSend);
		// Only mode "1" shows the bare name. Any other type, including "TEXT" from the receiver,
		// adds a second line with the lowercased id, and a null id would throw here.
		if(type.equals("1")) {
			broadcastMessageHashMap.put("NAME", name);
		} else {
			broadcastMessageHashMap.put("NAME", name+"\n"+id.toLowerCase());
		}
		broadcastList.add(broadcastMessageHashMap);
		// Callers adding many items pass false and refresh the adapter once at the end.
		if(changeAdapter)
			broadcastContentAdapter.notifyDataSetChanged();
	}

	private void DBToTalk(String type, int messageLast) {
		// Clears the list first, so each call rebuilds it instead of adding duplicates.
		broadcastList.clear();
		ArrayList<HashMap<String, String>> broadcastHashMapList = new ArrayList<HashMap<String, String>>();
		NKGonLineDBUtl.dbQueryBroadcastContent(Broadcast.this, type, broadcastHashMapList, messageLast);
		for(int i = 0; i < broadcastHashMapList.size(); i++) {
			HashMap<String, String> messageHashMap = broadcastHashMapList.get(i);
			String id = messageHashMap.get("ID");
			String datetime = messageHashMap.get("DATE_TIME");
			String name = messageHashMap.get("NAME");
			String content = messageHashMap.get("CONTENT");
			String send = messageHashMap.get("SEND");
			addTalkItem(type, id, name, datetime, content, send, false);
		}
		broadcastContentAdapter.changeFontSize(PreferenceForLink.getBroadcastFontSize(Broadcast.this));
		broadcastContentAdapter.notifyDataSetChanged();
		// Marks the broadcast conversation as read once its messages have been shown.
		NKGonLineDBUtl.dbUpdateFriendIsRead(Broadcast.this,getResources().getString(R.string.broadcast));
	}

	/**
	 * Sets SEND to "Y" on every item whose DATETIME equals the given timestamp. When two messages
	 * share the same second, both are marked.
	 */
	private void updateAdapterSend(String retrieverDate) {
		if(retrieverDate==null)
			return;
		HashMap<String, String> broadcastMessageHashMap;
		for(int i = 0; i < broadcastList.size(); i++) {
			broadcastMessageHashMap = broadcastList.get(i);
			String dateTime = broadcastMessageHashMap.get("DATETIME");
			if(dateTime!=null && dateTime.equals(retrieverDate)) {
				broadcastMessageHashMap.put("SEND", "Y");
				broadcastList.set(i, broadcastMessageHashMap);
			}
		}
		broadcastContentAdapter.notifyDataSetChanged();
	}

	private ServiceConnection myServiceConnect = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to SocketService.LocalBinder, which assumes the service runs in
			// this same process.
			myService = ((SocketService.LocalBinder) service).getService();
			if(myService != null) {
				if(type.equals("1")) {
					myService.ActivityLoginService(getResources().getString(R.string.broadcast_send),true);
				} else {
					myService.ActivityLoginService(getResources().getString(R.string.broadcast_receive),true);
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}
	};

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String action = bundle.getString("TYPE");
			// Only text messages whose IS_GROUP extra is "2" are shown here; they are added
			// already marked "Y".
			if("TEXT".equals(action) && "2".equals(bundle.getString("IS_GROUP"))) {
				String id = intent.getStringExtra("ID");
				String name = intent.getStringExtra("NAME");
				String date = intent.getStringExtra("DATE");
				String time = intent.getStringExtra("TIME");
				String message = intent.getStringExtra("MESSAGE");
				// DATE and TIME are joined to form the timestamp that addTalkItem parses with the
				// yyyyMMddHHmmss pattern.
				addTalkItem(action, id, name, date+time, message, true, true);
				NKGonLineDBUtl.dbUpdateFriendIsRead(Broadcast.this,getResources().getString(R.string.broadcast));
			} else if("REFRESH_BROADCAST_SEND".compareToIgnoreCase(action)==0) {
				String date = intent.getStringExtra("DATE");
				String time = intent.getStringExtra("TIME");
				// The joined DATE and TIME are matched against the DATETIME stored when the
				// message was sent.
				String retrieverDate = date+time;
				updateAdapterSend(retrieverDate);
			}
		}
	};
}

/*
 * Shows the stored message history for one sender, chosen by ID and NAME in the launching intent,
 * and steps through every sender in the info table with previous and next buttons. onStart
 * registers a broadcast receiver and binds SocketService, and onStop undoes both. onResume reloads
 * the list and either sends read reports at once or sets haveResume so onServiceConnected sends
 * them once binding completes. DBToTalk rebuilds messageList from the TALK table, newest first,
 * and addTalkItem inserts a date header row wherever the day changes. Broadcasts carrying text for
 * the shown sender reload the list, while text for another ID sets refreshId so the next onResume
 * keeps the notification.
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
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.ViewOracleMessageAdapter;
import com.alrira.nkglink.data.NKGonLineDB;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ViewOracleMessage extends Activity {


	/**
	 * Action string built in initial from the package name; onStart registers the receiver for it.
	 */
	private String MY_BROADCAST;
	private String infoId;
	private String infoName;
	/**
	 * Index into myInfo. It stays -1 when the intent has no POSITION and no entry matches, and
	 * showCount then displays "0／n".
	 */
	private int infoPosition;						// 目前在myInfo中的第幾筆
	private ArrayList<HashMap<String, String>> myInfo;

	private String myId;

	private String serverGmt;

	private TextView title_tv;

	private TextView totalItems_tv;

	/**
	 * Set during a previous or next step so a second step is refused until the first finishes.
	 */
	boolean isBusy;

	private Tracker mTracker;

	private ViewOracleMessageAdapter viewOracleMessageAdapter;
	private ArrayList<HashMap<String, String>> messageList;			// 訊息列表
	private ListView oracle_lv;

	/**
	 * Date of the last header row added. Resetting it to today's formatted date plus "1" means it
	 * can never equal a yyyy/MM/dd string, so the first message always gets a header.
	 */
	private String preDateString;
	private SimpleDateFormat timeFormatter;
	private SimpleDateFormat dateFormatter;


	// service object
	private SocketService myService = null;
	/**
	 * Records that read reports are owed while the service is not yet bound; onServiceConnected
	 * sends them and clears it.
	 */
	private boolean haveResume;
	/**
	 * Set by the receiver when text arrives for another ID, so the next onResume leaves that
	 * notification in place and then clears the flag.
	 */
	private boolean refreshId;

	private ImageButton previous_btn, next_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must precede setContentView, because Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_view_oracle_message);
		initial();
	}




	@Override
	protected void onResume() {
		super.onResume();

		if (mTracker != null) {
			mTracker.setScreenName("檢視訊息");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// DB to talk
		Date todayDate = new Date();
		preDateString = dateFormatter.format(todayDate)+"1";
		// Reloads on every resume so that messages stored while paused appear.
		DBToTalk(infoId, infoName, 0, true);
		
		// When the service is not bound yet, the resume work is deferred to onServiceConnected
		// through haveResume.
		if (myService != null) {
			myService.ActivityLoginServiceResume(infoId, false);
			
			sendAlreadyRead(infoName);
		}
		else {
			haveResume = true;
		}
		
		// Cancels the notification only when no other sender's text arrived while this screen was
		// shown.
		if (!refreshId) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.cancel(SocketService.NOTIFY_ID); 		// cancel notification
		}
		
		refreshId = false;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// cancel notification
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(SocketService.NOTIFY_ID);
				
		Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));
		// Cleared before binding so that only onServiceConnected sets a live reference.
		myService = null;
		// 綁定 service
		Intent intent = new Intent(this, SocketService.class);
		bindService(intent, myServiceConnect, BIND_AUTO_CREATE);
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (myService != null) {
			myService.ActivityLoginServicePause();
		}
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Pairs with the registration in onStart; the service reference is dropped so handlers
		// cannot use an unbound service.
		unregisterReceiver(myBroadcastReceiver);
		unbindService(myServiceConnect);
		myService = null;
		
		PreferenceForLink.saveUpdateInfo(this, true);
	}

	private void initial() {
		// Without Play services mTracker stays null, which onResume checks before sending a screen
		// view.
		if (Utl.checkPlayServices(this)) {
			AnalyticsApplication application = (AnalyticsApplication) getApplication();
			mTracker = application.getDefaultTracker();
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			infoId = bundle.getString("ID");
			infoName = bundle.getString("NAME");

			// Calling finish() inside onCreate makes Android skip onStart and onResume, so the
			// fields left unset here are never used.
			if (infoId == null || infoName == null) {
				finish();
				return;
			}

			MY_BROADCAST = getPackageName() + ".my_broadcast";

			serverGmt = PreferenceForLink.getServerGMT(this);
			
			// "a hh:mm" gives the AM/PM marker and 12-hour time for each row, and dateFormatter
			// supplies header text and the day comparison in addTalkItem.
			timeFormatter = new SimpleDateFormat("a hh:mm");
			dateFormatter = new SimpleDateFormat("yyyy/MM/dd");
			messageList = new ArrayList<HashMap<String, String>>();
			viewOracleMessageAdapter = new ViewOracleMessageAdapter(this, messageList);
			oracle_lv = (ListView) findViewById(R.id.activity_view_oracle_listView);
			oracle_lv.setAdapter(viewOracleMessageAdapter);

			refreshId = false;

			title_tv = (TextView) findViewById(R.id.activity_view_oracle_title_textView);
			previous_btn = (ImageButton) findViewById(R.id.activity_view_oracle_previous_imageButton);
			next_btn = (ImageButton) findViewById(R.id.activity_view_oracle_next_imageButton);
				
			haveResume = false;
			getSelfIdName();	

			// DB query all records
			myInfo = new ArrayList<HashMap<String, String>>();
			NKGonLineDBUtl.dbQueryAllInfo(this, myInfo);
			totalItems_tv = (TextView) findViewById(R.id.activity_view_oracle_count_textView); 

			// The fallback search needs an exact, case-sensitive match on both ID and NAME,
			// whereas the TALK query compares uppercased values.
			infoPosition = bundle.getInt("POSITION", -1);
			if (infoPosition == -1) {	// no "POSITION" information
				for (int i=0; i<myInfo.size(); i++) {
					HashMap<String, String> temp = myInfo.get(i);
					if (temp.get("ID").equals(infoId) && temp.get("NAME").equals(infoName) ) {
						infoPosition = i;
						break;
					}
				}
			}
			showCount();
			setListeners();
		}
		else {
			finish();
		}

	}

	
	private void setListeners() {
		oracle_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// items
				final String[] items = {
						getResources().getString(R.string.share), 
						getResources().getString(R.string.view_info_receiver), 
						getResources().getString(R.string.delete)
						};

				// position counts date header rows too, so it indexes messageList directly.
				HashMap<String, String> hashMap = messageList.get(position);
				final String content = hashMap.get("CONTENT_STRING");
				final String name = hashMap.get("NAME");
				final String dateTime = hashMap.get("DATE_TIME");
				String type = hashMap.get("TYPE");

				// Header rows carry no content, so a long press on them opens nothing, yet
				// returning true still consumes the event.
				if (!type.equalsIgnoreCase("DATE")) {		// 不是日期
				
					new AlertDialog.Builder(new ContextThemeWrapper(ViewOracleMessage.this, R.style.AlertDialogCustom))
					.setCancelable(true)
					.setInverseBackgroundForced(true)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent;
							switch (which) {
							case 0:		// share
								intent = new Intent(ViewOracleMessage.this, ReceiveShare.class);
								intent.putExtra("TYPE", "TEXT");
								intent.putExtra("ID", "ORACLE");
								intent.putExtra("NAME", name);
								// The shared text is "(myId shareLabel)", a newline, then the
								// message.
								intent.putExtra("CONTENT_STRING", String.format("(%s %s)\n", myId, getResources().getString(R.string.share))+content);
								startActivity(intent);
								break;
							case 1:		// view info
								// Nothing happens while the service is unbound; a toast appears
								// when it is bound but not connected.
								if (myService != null) {
									if (myService.isConnect()) {
										intent = new Intent(ViewOracleMessage.this, ViewInfoReceiver.class);
										intent.putExtra("ID", "ORACLE");
										intent.putExtra("NAME", name);
										intent.putExtra("DATE_TIME", dateTime);
										
										startActivity(intent);
									}
									else {
										Toast.makeText(ViewOracleMessage.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
									}
								}
								break;
							case 2:		// delete
								// Deletes the row whose raw DATE_TIME matches, then rebuilds the
								// whole list.
								NKGonLineDBUtl.dbDeleteOneChat(ViewOracleMessage.this, "ORACLE", "ORACLE", dateTime, "TEXT", null);
								DBToTalk(infoId, infoName, 0, true); 
								break;
							}
						}
					}).show();
				}		// end if

				return true;
			}
		});

		previous_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the first entry; next stops at size-1, so with 3 entries at index 2 a
				// next press does nothing.
				if (infoPosition > 0 && !isBusy) {
					isBusy = true;
					infoPosition--;
					HashMap<String, String> temp = myInfo.get(infoPosition);
					infoId =  temp.get("ID");
					infoName = temp.get("NAME");

					DBToTalk(infoId, infoName, 0, true);
					
					// Unlike onResume, no haveResume deferral is set when the service is unbound.
					if (myService != null) sendAlreadyRead(infoName);
					
					showCount();
					isBusy = false;
				}	
			}
		});
		next_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoPosition < myInfo.size()-1 && !isBusy) {
					isBusy = true;
					infoPosition++;
					HashMap<String, String> temp = myInfo.get(infoPosition);
					infoId =  temp.get("ID");
					infoName = temp.get("NAME");

					DBToTalk(infoId, infoName, 0, true);

					if (myService != null) sendAlreadyRead(infoName);

					showCount();
					isBusy = false;
				}	
			}
		});
	}






	// 自已的ID
	private void getSelfIdName() {
		HashMap<String, String> temp = new HashMap<String, String>();
		PreferenceForLink.getSelfIdName(this, temp);
		myId = temp.get("ID");
	}


	// add a talk item (and a date item when the date changes) to messageList
	private void addTalkItem(String TYPE, String id, String name, String date, String time, String talkString, boolean isRefresh) {
		// date (8 chars) plus time (6 chars) form the 14-digit string this pattern parses after
		// Utl.GMT2GMT converts it from server time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		Date d = new Date();
		String gmtDateTime = date + time;
		// If conversion or parsing fails, d keeps the current time and the row is shown under
		// today's header.
		try {
			d = sdf.parse(Utl.GMT2GMT(gmtDateTime, serverGmt));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 日期
		if (!preDateString.equals(dateFormatter.format(d)) ) {
			HashMap<String, String> dateKeyValue = new HashMap<String, String>();
			dateKeyValue.put("TYPE", "DATE");
			dateKeyValue.put("DATE", dateFormatter.format(d));
			messageList.add(dateKeyValue);

			preDateString = dateFormatter.format(d);
		}

		HashMap<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("TYPE", TYPE);
		keyValue.put("ID", id);
		keyValue.put("NAME", name);
		keyValue.put("DATE", dateFormatter.format(d));
		keyValue.put("TIME", timeFormatter.format(d));
		// Keeps the unconverted server string, which delete and view info use to identify the
		// message.
		keyValue.put("DATE_TIME", date+time);
		keyValue.put("CONTENT_STRING", talkString);

		messageList.add(keyValue);

		// DBToTalk passes false and notifies once after the loop, instead of once per row.
		if (isRefresh) viewOracleMessageAdapter.notifyDataSetChanged();
	}




	/**
	 * numeberOfTalk above 0 loads only that many newest rows; 0 or less loads all, and every call
	 * here passes 0.
	 */
	private void DBToTalk(final String id, final String name, int numeberOfTalk, boolean isRefresh) {
		// 清空訊息列表
		messageList.clear();
		// Forces a header before the first row of each rebuild.
		preDateString = dateFormatter.format(new Date())+"1";

		SQLiteDatabase myReadableDatabase = NKGonLineDB.getInstance(this).getReadableDatabase();
		Cursor cursor = null;
		
		try {
			if (numeberOfTalk > 0) {
				// 排序由新至舊, LIMIT(最新的)numeberOfTalk筆
				cursor = myReadableDatabase.query(
						"TALK", 			// table name
						new String[] { "ID", "NAME", "DATE_TIME", "TYPE", "TALK" },  // select columns
						"UPPER(ID)=? AND UPPER(NAME)=?", // parameters in "where" clause, use "?"
						new String[] { id.toUpperCase(), name.toUpperCase() }, 
						null, 					// "group by" clause
						null, 					// "having" clause
						"DATE_TIME DESC",		// "order by" clause
						Integer.toString(numeberOfTalk) // "limit" clause
						);
			}
			else {
				// 排序由新至舊, 全部
				cursor = myReadableDatabase.query(
						"TALK", 			// table name
						new String[] { "ID", "NAME", "DATE_TIME", "TYPE", "TALK" },  // select columns
						"UPPER(ID)=? AND UPPER(NAME)=?", // parameters in "where" clause, use "?"
						new String[] { id.toUpperCase(), name.toUpperCase() }, 
						null, 					// "group by" clause
						null, 					// "having" clause
						"DATE_TIME DESC"		// "order by" clause
						);				
			}

			if (cursor == null) {
				viewOracleMessageAdapter.notifyDataSetChanged();
				return;
			}

			int rowCount = cursor.getCount();

			// Each DATE_TIME is split at 8 and 14; a shorter value throws, and the catch below
			// keeps the rows added so far.
			for (int i=0; i<rowCount; i++) {	// 0 -> 最新，rowCount-1 -> 舊
				cursor.moveToPosition(i);

				String name1 = cursor.getString(1);
				String dateTime = cursor.getString(2);
				String typeString = cursor.getString(3);
				// Strips pre tags so the adapter shows plain text.
				String talkString = cursor.getString(4).replace("<pre>", "").replace("</pre>", "");
				addTalkItem(typeString, cursor.getString(0), name1, dateTime.substring(0, 8), 
						dateTime.substring(8, 14), talkString, false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached after a caught exception as well, since the catch does not rethrow.
		if (cursor != null) cursor.close();
		
		// Font size is reapplied on every reload so a changed preference takes effect.
		viewOracleMessageAdapter.changeFontSize(PreferenceForLink.getBroadcastFontSize(this));

		if (isRefresh) viewOracleMessageAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Sends read reports for name's unread messages: a leading T code, then one C code per unread
	 * DATE_TIME with a 5 ms pause between. It returns true when nothing was unread or every C code
	 * succeeded, and only then, if still connected, marks the info read locally.
	 */
	private boolean sendAlreadyRead(String name) {
		boolean result = false;
		if (myService != null && myService.isConnect()) {
			ArrayList<HashMap<String, String>> allNotRead = new ArrayList<HashMap<String, String>>();
			try {
				boolean allSent = true;
				// A failed T code is only logged; the C codes are still sent.
				if (!myService.sendLeadingCodeT(true)) {		// 開始發送作業系統未讀
					Log.v("Test", "sendLeadingCodeT false");
				}
				
				NKGonLineDBUtl.dbQueryNotReadForOracle(this, name, allNotRead);
				if (allNotRead.size() == 0) {
					if (myService.isConnect()) NKGonLineDBUtl.dbUpdateInfoIsRead(this, infoId, name);
					return true;
				}

				for (int i=0; i<allNotRead.size(); i++) {
					HashMap<String, String> hashMap = allNotRead.get(i);
					String dateTime = hashMap.get("DATE_TIME");
					if (!myService.sendLeadingCodeC("ORACLE", myId, dateTime, name)) allSent = false;
					Thread.sleep(5);
				}
				result = allSent;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (result) {
				if (myService.isConnect()) {
					NKGonLineDBUtl.dbUpdateInfoIsRead(this, infoId, name);
				}
			}
		}

		return result;
	}


	


	// service connection
	private ServiceConnection myServiceConnect = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Completes any resume that arrived before binding finished.
			myService = ((SocketService.LocalBinder) service).getService();
			if (myService != null && haveResume) {
				haveResume = false;
				myService.ActivityLoginServiceResume(infoId, false);
				sendAlreadyRead(infoName);
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
			// Drops pending work; onStart rebinds on the next start.
			haveResume = false;
		}
	};
	

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("TYPE");

			if (type.equalsIgnoreCase("TEXT")) {
				String id = intent.getStringExtra("ID");
				String name = intent.getStringExtra("NAME");

				// Text for another ID only flags refreshId; the same ID with a different NAME is
				// ignored.
				if (!infoId.equalsIgnoreCase(id)) {
					refreshId = true;
				}
				else if (name.equalsIgnoreCase(infoName)) {		// same
					DBToTalk(id, name, 0, true);
					if (myService != null) {
						sendAlreadyRead(infoName);
					}
					else {
						haveResume = true;
					}
					
				}
			}
			else if (type.equalsIgnoreCase("SOCKET_ON")) {
				if (myService != null) {
					sendAlreadyRead(infoName);
				}
				else {
					haveResume = true;
				}
			}
		}
	};

	private void showCount() {
		// Shows a 1-based position, so index 0 of 5 entries reads "1／5".
		totalItems_tv.setText(String.format("%s／%s", infoPosition+1, myInfo.size()));
		title_tv.setText("【"+infoName+"】"+getResources().getString(R.string.oracle_message));
	}
	
}

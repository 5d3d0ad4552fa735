/*
 * Shows a received group invitation: it lists the group's members and lets the user join or
 * refuse. initial() reads the group id from the launching intent and closes the screen if that id
 * is missing or the group is not in the local database. It then loads the member list into two
 * index-aligned lists, rows and photos, that the adapter reads. A bound SocketService sends the
 * join or refuse reply. A "REFRESH_FRIEND" broadcast rebuilds those lists in place. Resume and
 * pause events that arrive before the service binds are counted and replayed once it connects.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.InviteJoinGroupAdapter;
import com.alrira.nkglink.data.NKGonLineDB;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class InviteJoinGroup extends Activity {
	/**
	 * Id of the status notification this screen cancels; cancel only removes a notification posted
	 * under this same id.
	 */
	private static final int NOTIFY_ID = 1;

	private SocketService myService = null;
	private String MY_BROADCAST;
	/**
	 * Resume and pause events that arrive while myService is still null, counted so
	 * onServiceConnected can forward them later.
	 */
	private int haveResume = 0, havePause = 0;
	private String groupId;

	private Tracker mTracker = null;
	
	/**
	 * Kept index-aligned with myFriendsPhoto: every header or member row added here gets exactly
	 * one bitmap at the same index there.
	 */
	private ArrayList<HashMap<String, String>> myFriends;
	private ArrayList<Bitmap> myFriendsPhoto;
	private InviteJoinGroupAdapter friendsAdapter;

	/**
	 * Own id read from preferences in getSelfIdName and sent with the join or refuse reply; it is
	 * null if that preference has no "ID" entry.
	 */
	private String myId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.invite_join_group);
		initial();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mTracker != null) {
			mTracker.setScreenName("接受或拒絕邀請");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		// The receiver registration and the service binding are made on every start and undone in
		// onStop, so the two calls must stay paired.
		Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));
		// Cleared before binding so that an onResume arriving before onServiceConnected is counted
		// instead of going to a stale service.
		myService = null;
		bindService(new Intent(this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE);
		// 取消狀態通知
		NotificationManager notificationManager;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFY_ID);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(myBroadcastReceiver);
		unbindService(myServiceConnect);
		myService = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (myService != null) {
			myService.ActivityOnResume();
		} else {
			haveResume++;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myService != null) {
			myService.ActivityOnPause();
		} else {
			havePause++;
		}
	}

	private ServiceConnection myServiceConnect = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			myService = ((SocketService.LocalBinder) service).getService();
			if (myService == null) {
				// 連結service失敗。。。
			} else {
				// 連結service成功。。。
				while (haveResume > 0) {
					haveResume--;
					myService.ActivityOnResume();
				}
				while (havePause > 0) {
					havePause--;
					myService.ActivityOnPause();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}
	};

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String TYPE = intent.getStringExtra("TYPE");
			// Only "REFRESH_FRIEND" is handled. The lists are refilled in place, so the adapter,
			// which holds the same list objects, only needs to be notified.
			if (TYPE.compareToIgnoreCase("REFRESH_FRIEND") == 0) {
				refreshGroupMember();
				friendsAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 初始化
	 */
	private void initial() {
		if (Utl.checkPlayServices(this)) {
			mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
		}
		// The action the receiver registered in onStart listens for, built from the package name.
		MY_BROADCAST = getPackageName() + ".my_broadcast";
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			// With no extras there is no group id, so the screen closes without building any
			// views.
			finish();
			return;
		}
		groupId = bundle.getString("ID");
		if (groupId == null) {
			// 取消狀態通知
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFY_ID);
			finish();
			return;
		}
		
		// 沒有群組狀況...
		if (!NKGonLineDBUtl.dbExistFriend(this, groupId)) {
			// 取消狀態通知
			NotificationManager notificationManager;
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFY_ID);
			// The group is unknown locally, so the stale notification is cleared and the screen
			// closes.
			finish();
			return;
		}

		TextView tv = (TextView) findViewById(R.id.invite_join_group_title_textView);
		// The title is optional; without a "NAME" extra the layout's own text stays.
		if (bundle.getString("NAME") != null) {
			tv.setText(bundle.getString("NAME"));
		}
		getSelfIdName();
		Button refuse = (Button) findViewById(R.id.invite_join_group_refuse_button);
		Button join = (Button) findViewById(R.id.invite_join_group_join_button);
		myFriends = new ArrayList<HashMap<String,String>>();
		myFriendsPhoto = new ArrayList<Bitmap>();
		// The lists are filled before the adapter is created, so the list shows members on its
		// first draw.
		refreshGroupMember();
		ListView listView = (ListView) findViewById(R.id.invite_join_group_listView);
		listView.setAdapter(friendsAdapter = new InviteJoinGroupAdapter(this, myFriends, myFriendsPhoto));
	
		join.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (myService != null) {
					// Join sends code "3" and refuse sends "4". The screen closes only when the
					// send returns true; otherwise a prompt is shown and the user can tap again.
					if (!myService.sendLeadingCode_b(groupId, "3", myId, "")) {
						Toast.makeText(InviteJoinGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
					} else {
						finish();
					}
				} else {
					Toast.makeText(InviteJoinGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
				}
			}
		});
		refuse.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (myService != null) {
					if (!myService.sendLeadingCode_b(groupId, "4", myId, "")) {
						Toast.makeText(InviteJoinGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
					} else {
						finish();
					}
				} else {
					Toast.makeText(InviteJoinGroup.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void getSelfIdName() {
		HashMap<String, String> info = new HashMap<String, String>();
		PreferenceForLink.getSelfIdName(this, info);
		myId = info.get("ID");
	}
	
	private void refreshGroupMember() {
		// Returns early when initial() closed the screen before creating the lists.
		if (myFriends == null || myFriendsPhoto == null) {
			return;
		}
		
		myFriends.clear();
		myFriendsPhoto.clear();
		// The default person icon is decoded once per refresh and shared by the header rows and by
		// members without a stored photo.
		Bitmap personPhoto = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(getPackageName() + ":drawable/ic_action_person", null, null));
		Cursor c = null;
		try {
			SQLiteDatabase db = NKGonLineDB.getInstance(this).getReadableDatabase();
			ArrayList<HashMap<String, String>> member = new ArrayList<HashMap<String,String>>();
			HashMap<String, String> info;
			// cnt runs 1 and then 0, so the members passed to the query with 1 (labelled already
			// joined) come before those passed with 0 (labelled inviting). A section with no
			// members gets no header.
			for (int cnt = 1; cnt >= 0; cnt--) {
				NKGonLineDBUtl.dbQueryGroupMemberByConfirm(this, groupId, member, cnt, true);
				if (member.size() > 0) {
					HashMap<String, String> group = new HashMap<String, String>();
					// Header rows use LAYOUT_TYPE "0" and member rows use "1", which lets the
					// adapter pick the row layout.
					group.put("LAYOUT_TYPE", "0");
					switch (cnt) {
					case 1:
						// 已加入群組 ...
						group.put("TAG", String.format("%s(%d)", getResources().getString(R.string.already_join_member), member.size()));
						break;
					case 0:	
						// 群組邀請中 ...
						group.put("TAG", String.format("%s(%d)", getResources().getString(R.string.inviting), member.size()));
						break;
					}
					myFriends.add(group);
					// Headers need a bitmap too, or the photo indices would drift from the row
					// indices.
					myFriendsPhoto.add(personPhoto);
					for (int index = 0; index < member.size(); index++) {
						info = member.get(index);
						String oriName = info.get("NAME");
						// The cursor from the previous member is closed before the variable is
						// reused; the finally block closes the last one.
						if (c != null) {
							c.close();
						}
						// The id is matched case-insensitively by upper-casing both sides; an
						// "EMAIL" value of null would throw here and end the refresh.
						c = db.query("FRIEND", 
								     new String[] { "NAME", "PHOTO" }, 
								     "UPPER(ID) = ?", 
								     new String[] { info.get("EMAIL").toUpperCase() }, 
								     null, 
								     null, 
								     null);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("LAYOUT_TYPE", "1");
						map.put("EMAIL", info.get("EMAIL"));
						map.put("ID", info.get("EMAIL"));
						map.put("FRIEND_TYPE", info.get("FRIEND_TYPE"));
						if (c != null && c.getCount() > 0) {
							c.moveToFirst();
							if (oriName != null) {
								// The local friend name is shown, with the invitation's name in
								// brackets when it is non-empty and differs ignoring case. For
								// example, local "Amy" and invitation "amy.w" give "Amy(amy.w)",
								// while "amy" gives just "Amy".
								if (oriName.length() > 0 && !oriName.equalsIgnoreCase(c.getString(0))) {
									map.put("NAME", c.getString(0) + "(" + oriName + ")");
								} else {
									map.put("NAME", c.getString(0));
								}
							} else {
								map.put("NAME", c.getString(0));
							}
							byte[] b = c.getBlob(1);
							if (b == null || b.length == 0) {
								myFriendsPhoto.add(personPhoto);
							} else {
								myFriendsPhoto.add(BitmapFactory.decodeByteArray(b, 0, b.length));
							}
						} else {
							// The member is not a local friend, so the name from the group data
							// and the default icon are used.
							map.put("NAME", oriName);
							myFriendsPhoto.add(personPhoto);
						}
						myFriends.add(map);
					}
				}
			}
		} catch (Exception e) {
			// Any failure stops the rebuild, and the rows added so far stay in the lists.
			e.printStackTrace();
			Log.v("InviteJoinGroup", e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}

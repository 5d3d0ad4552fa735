/*
 * Lets the user pick friends to invite into a chat: it either turns a one-to-one chat into a new
 * group or adds people to an existing group, depending on the IS_GROUP extra. Friends come from
 * the local database, filtered by the search text, with anyone already in the chat left out. Picks
 * live in selectItems, which survives every re-query, so the list and the counter are rebuilt from
 * it each time. The socket service is bound between onStart and onStop. Lifecycle events that
 * arrive before the binding completes are counted and replayed once it connects. The invite button
 * builds a semicolon-separated message and hands it to that service.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.GroupFriendsAdapter;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GroupSelectFriend extends Activity {
	/**
	 * Upper bound on existing members plus new picks. It is checked only when a pick is added,
	 * never when one is removed.
	 */
	private final int maxGroupFriends = 100;
	private SocketService myService = null;
	private String myId;
	private String myName;
	private String isGroup;
	private String friendId;
	private String friendName;
	
	private GroupFriendsAdapter friendsAdapter;
	private ArrayList<HashMap<String, String> > myFriends;
	private ArrayList<Bitmap> myFriendsPhoto;
	/**
	 * Chosen friends, matched by ID without regard to case. It outlives filter changes, so picks
	 * hidden by the current search still count.
	 */
	ArrayList<HashMap<String, String>> selectItems = null;
	/**
	 * IDs already in the chat, always including myId. Friends with these IDs are never listed, and
	 * they count toward the 100 limit.
	 */
	ArrayList<HashMap<String, String>> memberItems = null;
	
	private Button invite_bn;
	private TextView count_tv;
	private EditText seek_et;
	private ImageButton seek_bn;
	private ImageButton seekClear_bn;
	private ListView friends_lv;
	private String preLikeString;
	/**
	 * Counts onResume and onPause calls made while myService was still null, so the connection
	 * callback can forward them later.
	 */
	private int haveResume = 0;
	private int havePause = 0;
	private Tracker mTracker = null;
	
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.select_friend);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
        	finish();
        	return;
        }
        isGroup = bundle.getString("IS_GROUP");
        friendId = bundle.getString("FRIEND_ID");
        friendName = bundle.getString("FRIEND_NAME");
        myId = bundle.getString("SELF_ID");
        myName = bundle.getString("SELF_NAME");
		// Every extra is required, and the later code compares or concatenates these strings
		// without null checks, so the activity closes if any one is missing.
		if (friendId == null || friendName == null
		 || myId == null || myName == null || isGroup == null) {
			finish();
			return;
		}
		
    	initial();
    }
    
    protected void onStart() {
    	super.onStart();

        if (mTracker != null) {
            mTracker.setScreenName("邀請加入群組");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

		// bind to the socket server
		myService = null;
		Intent intent = new Intent(this, SocketService.class);
		// The binding is asynchronous, so myService stays null until onServiceConnected runs. Code
		// that sends data checks for null and reports failure instead.
		bindService(intent, myServiceConnect, Context.BIND_AUTO_CREATE);
    }
    
    protected void onStop() {
    	super.onStop();

    	// Pairs with the bindService call in onStart, and drops the reference so no later call
    	// goes to an unbound service.
    	unbindService(myServiceConnect);
    	myService = null;
    }
    
    protected void onResume() {
    	super.onResume();

		if (myService != null)
			myService.ActivityOnResume();
		else
			haveResume++;
    }
    
    protected void onPause() {
    	super.onPause();

		if (myService != null)
			myService.ActivityOnPause();
		else
			havePause++;
    }
    
    /** Connect to chat service */
	private ServiceConnection myServiceConnect = new ServiceConnection() {
		// The replay sends every missed resume first and then every missed pause, not in their
		// original order. For example, with haveResume 1 and havePause 1 the service gets
		// ActivityOnResume followed by ActivityOnPause.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			myService = ((SocketService.LocalBinder)service).getService();
			if (myService != null) {
				// replay the resume/pause events that happened before binding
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

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed
			myService = null;
		}
	};

    private void initial() {
        // Obtain the shared Tracker instance.
        if (Utl.checkPlayServices(this)){
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }

    	invite_bn = (Button)findViewById(R.id.select_friend_invite_Button);
    	count_tv = (TextView)findViewById(R.id.select_friend_count_textView);
    	seek_et = (EditText)findViewById(R.id.select_friend_edit);
    	seek_bn = (ImageButton)findViewById(R.id.select_friend_seek_imageButton);
    	seekClear_bn = (ImageButton)findViewById(R.id.select_friend_clear_imageButton);    	
    	myFriends = new ArrayList<HashMap<String, String> >();
    	myFriendsPhoto = new ArrayList<Bitmap>();
    	selectItems = new ArrayList<HashMap<String, String> >();
    	memberItems = new ArrayList<HashMap<String, String> >();

        // initial friend list view
        friends_lv = (ListView)findViewById(R.id.select_friend_listView);
        // The adapter keeps the same myFriends and myFriendsPhoto lists, so refreshAllFriends
        // clears and refills them in place rather than replacing them.
        friendsAdapter = new GroupFriendsAdapter(GroupSelectFriend.this, myFriends, myFriendsPhoto, friends_lv);
        friends_lv.setAdapter(friendsAdapter);
        
        preLikeString = "";
        // query friends data from DB
        refreshAllFriends("");
        setListeners();
    }
    
    private void setListeners() {
    	friends_lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				HashMap<String, String> hashMap = myFriends.get(position);
				CheckBox box = (CheckBox)itemView
									.findViewById(R.id.adapter_group_friends_checkBox);
				// The checkbox state on the row view decides whether the click removes or adds.
				// When the limit is reached only additions are refused, so a pick can always be
				// removed.
				if (box.isChecked()) {
					box.setChecked(false);
					hashMap.put("INVITE", "NO");
					myFriends.set(position, hashMap);
					updateSelectItem(hashMap, "-");
				} else if (selectItems.size() + memberItems.size() >= maxGroupFriends) {
					Toast.makeText(GroupSelectFriend.this, "每間聊天室最多只能100人", Toast.LENGTH_SHORT).show();
				} else {
					box.setChecked(true);
					hashMap.put("INVITE", "YES");
					myFriends.set(position, hashMap);
					updateSelectItem(hashMap, "+");
				}
				showCount();
			}
        });
    	
    	seek_bn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String cmpString = seek_et.getText().toString().trim();
				// The search is trimmed and compared without regard to case, so "Amy " after "amy"
				// does not run a new query.
				if (cmpString.equalsIgnoreCase(preLikeString)) {
					return;
				}
				preLikeString = cmpString;
				// query friends data from DB
				refreshAllFriends(preLikeString);
			}
		});
    	
    	seekClear_bn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// clear the edit box and hide the keyboard

				seek_et.setText("");
				seek_et.clearFocus();

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(seek_et.getWindowToken(), 0);
				
				if (preLikeString.length() == 0) {
					return;
				}
				preLikeString = "";
				// query friends data from DB
				refreshAllFriends(preLikeString);
			}
		});
    	
    	seek_et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				String cmpString = seek_et.getText().toString().trim();
				if (cmpString.equalsIgnoreCase(preLikeString)) {
					return;
				}
				preLikeString = cmpString;
				// query friends data from DB
				refreshAllFriends(preLikeString);
			}
			public void beforeTextChanged(CharSequence text, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable editable) {
			}
		});
    	
    	invite_bn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// does they invite friends ?
				boolean doInvite = selectItems.size() > 0;
				// Picks hidden by the current filter still count, since selectItems holds them all.
				// On send failure the screen stays open so the user can retry; with nothing to
				// send it just closes.
				if (doInvite) {
					// IS_GROUP "0" means a one-to-one chat, so a new group is requested. Any other
					// value adds members to the existing group friendId.
					if (isGroup.equals("0")) {
						if (!readyToCreateGroup()) {
							Toast.makeText(GroupSelectFriend.this,
									R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						if (!readyToIncGroupember()) {
							Toast.makeText(GroupSelectFriend.this,
									R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
							return;
						}
						
					}
				}
				finish();
			}
		});
    }
    
    private void refreshAllFriends(String likeString) {
    	int i, j;
    	// For a group, the stored members are loaded and myId is added. For a one-to-one chat, the
    	// list is rebuilt as just myId and friendId.
    	if (isGroup.compareTo("0") != 0) {
	    	// group item ?
	    	NKGonLineDBUtl.dbQueryGroupMember(this, friendId, memberItems, false);
	    	HashMap<String, String> hashMap = new HashMap<String, String>();
	    	hashMap.put("ID", myId);
	    	memberItems.add(hashMap);
    	} else {
    		memberItems.clear();
    		// one-to-one chat: self and the friend are already members
    		HashMap<String, String> hashMap = new HashMap<String, String>();
    		hashMap.put("ID", myId);
    		memberItems.add(hashMap);
    		hashMap = new HashMap<String, String>();
    		hashMap.put("ID", friendId);
    		memberItems.add(hashMap);
    	}
    	ArrayList<HashMap<String, String> > getFriends = new ArrayList<HashMap<String, String> >();
    	ArrayList<Bitmap> getFriendsPhoto = new ArrayList<Bitmap>();

        if (likeString == null || likeString.length() == 0) {
        	NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, getFriends, getFriendsPhoto, 0, true);
        } else {
        	NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, getFriends, getFriendsPhoto, 0, true, likeString);
        }
        myFriends.clear();
        myFriendsPhoto.clear();
        // Index i walks getFriends and getFriendsPhoto together, so each row keeps the photo at
        // the same position while members are skipped.
        for (i = 0; i < getFriends.size(); i++) {
    		HashMap<String, String> hashMap = getFriends.get(i);
    		for (j = 0; j < memberItems.size(); j++) {
    			HashMap<String, String> member = memberItems.get(j);
    			// Member and friend IDs are matched without regard to case. When the inner loop
    			// ends early, j is less than the size, which marks a member.
    			if (hashMap.get("ID").equalsIgnoreCase(member.get("ID")))
    				break;
    		}
    		// skip friends who are already members
    		if (j < memberItems.size())
    			continue;
        	// Rows arrive as fresh maps from the database, so each one's INVITE flag is set again
        	// from selectItems to keep earlier picks checked.
        	if (indexOfSelectItems(hashMap.get("ID")) >= 0) {
        		hashMap.put("INVITE", "YES");
        	} else {
        		hashMap.put("INVITE", "NO");
        	}
        	myFriends.add(hashMap);
        	myFriendsPhoto.add(getFriendsPhoto.get(i));
        }
        friendsAdapter.notifyDataSetChanged();
        showCount();
    }
    
    private void showCount() {
    	count_tv.setText((selectItems.size() + memberItems.size()) + "/" + maxGroupFriends);
    }
    
    private int indexOfSelectItems(String id) {
    	for (int i = 0; i < selectItems.size(); i++) {
			HashMap<String, String> hashMap = selectItems.get(i);
    		if (id.equalsIgnoreCase(hashMap.get("ID"))) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * The "+" action adds only when the ID is absent, and "-" removes only when it is present. Any
     * other action string does nothing.
     */
    private void updateSelectItem(HashMap<String, String> hashMap, String action) {
    	int k = indexOfSelectItems(hashMap.get("ID"));
    	if (action.equals("+")) {
    		if (k < 0) {
    			selectItems.add(hashMap);
    		}
    	} else if (action.equals("-")) {
    		if (k >= 0) {
    			selectItems.remove(k);
    		}
    	}
    }

    // send the new group members to the server
    private boolean readyToIncGroupember() {
		StringBuilder message = new StringBuilder();
		// The level written for every new member is "0" when isGroup is "1", and "1" for any other
		// group value.
		String level = isGroup.equals("1") ? "0" : "1";
		for (int i = 0; i < selectItems.size(); i++) {
			HashMap<String, String> hashMap = selectItems.get(i);
			// A semicolon separates fields in the message, so any in a name is turned into a
			// space. Picks with an empty EMAIL or name are left out, as in "a@x;Amy;0;b@y;Bo;0".
			String name = hashMap.get("NAME").replace(';', ' ').trim();
			if (hashMap.get("EMAIL").length() > 0 && name.length() > 0) {
				if (message.length() > 0) message.append(";");
				message.append(hashMap.get("EMAIL"));
				message.append(";");
				message.append(name);
				message.append(";");
				message.append(level);
			}
		}
		if (myService != null) {
			// The result is whatever the service returns for the send. It is false when the
			// service is not bound yet.
			return myService.sendLeadingCode_d(friendId,
					message.toString());
		}
    	return false;
    }
    
    // ask the server to create a group
    private boolean readyToCreateGroup() {
    	SimpleDateFormat format;
		StringBuilder buffer = new StringBuilder();
		StringBuilder message = new StringBuilder();
		// The message starts with self and the friend as ID;name;1 triples, and each valid pick
		// appends another triple.
		message.append(String.format("%s;%s;1;%s;%s;1",
				myId, myName, friendId, friendName));
    	// The count starts at 2 for self and the friend and grows for every pick, including picks
    	// left out of the message for an empty ID or name.
    	int count = 2;
		for (int i = 0; i < selectItems.size(); i++) {
			HashMap<String, String> hashMap = selectItems.get(i);
			// Commas are also replaced because the picked names are joined with commas into the
			// leading text.
			String name = hashMap.get("NAME").replace(';', ' ').trim().replace(',', ' ').trim();

			if (hashMap.get("ID").length() > 0 && name.length() > 0) {
				message.append(";");
				message.append(hashMap.get("ID"));
				message.append(";");
				message.append(name);
				message.append(";1");
			}
			if (buffer.length() > 0) buffer.append(",");
			buffer.append(name);
			count++;
		}
		// For example, picks Amy and Bo give "(4)Amy,Bo,friendName,myName".
		String leading = String.format("(%d)%s,%s,%s",
				count, buffer.toString(), friendName, myName);
		format = new SimpleDateFormat("yyyyMMddHHmmss");
		// The group ID sent below is myId followed by this yyyyMMddHHmmss timestamp, so two
		// requests in the same second get the same ID.
		String modifytime = format.format(new Date());

		String state = "1";
		if (myService != null) {
			return myService.sendLeadingCode_a(state,
					myId + modifytime, leading, myId, modifytime,
					message.toString());
		} else {
			return false;
		}
    }

    // create talk group and switch to talk group
    // do DB operations and server operations (send group work to group members)
    private void readyToGroupTalk() {
    	String groupId;
		HashMap<String, String> hashMap = new HashMap<String, String>();
    	// This id is one to one ?
    	if (!NKGonLineDBUtl.dbQueryFriend(this, friendId, hashMap)) {
    		return;
    	}
    	// this id is one on one, create new group id
    	if (hashMap.get("IS_GROUP").compareTo("0") == 0) {
        	SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            groupId = myId + format.format(new Date());
    	} else {
    		groupId = friendId;
    	}
		// Invited rows are stored as members by their EMAIL value, not their ID.
		for (int i = 0; i < myFriends.size(); i++) {
			hashMap = myFriends.get(i);
			String invite = hashMap.get("INVITE");
			if (invite.compareToIgnoreCase("YES") == 0) {
				NKGonLineDBUtl.dbInsertGroupMember(this, groupId, hashMap.get("EMAIL"), 0);
			}
		}
    	// create group to database
		if (groupId.compareToIgnoreCase(friendId) != 0) {
			// will add friend to group item
			NKGonLineDBUtl.dbInsertGroupMember(this, groupId, friendId, 0);
			NKGonLineDBUtl.dbInsertFriend(this, groupId, "", 1, null);
			// notify group member that a new group is set
			if (myService != null) {
				myService.sendGroupWork(friendId, groupId, myId, "", "0");
			}
		}
		// notify all group member that a new group is set
		if (myService != null) {
			// Each invited friend is notified and their INVITE flag is reset to NO. This runs only
			// while the service is bound, so with no service the flags stay YES.
			for (int i = 0; i < myFriends.size(); i++) {
				hashMap = myFriends.get(i);
				String invite = hashMap.get("INVITE");
				if (invite.compareToIgnoreCase("YES") == 0) {
					myService.sendGroupWork(hashMap.get("EMAIL"), groupId,
											myId, "", "0");
					hashMap.put("INVITE", "NO");
					myFriends.set(i, hashMap);
				}
			}
		}
		// The stored group name is refreshed from the current members, with myName passed in,
		// before switching to the group chat screen.
		NKGonLineDBUtl.dbRefreshGroupName(this, groupId, myName);
		// switch to create group
		Intent newActivity = new Intent(GroupSelectFriend.this, TalkGroup.class);
		newActivity.putExtra("IS_GROUP", hashMap.get("IS_GROUP"));
		newActivity.putExtra("ID", groupId);
		startActivity(newActivity);
    }

}

/*
 * Receives shared content and lets the user pick recipients from three tabs (chats, friends and
 * groups), each loaded from the local database into a list and a photo list that feed a
 * GroupFriendsAdapter. Picked recipients collect in allList, and each row's INVITE flag is kept in
 * step with it across the tabs. On confirm, a worker thread walks allList. For each recipient it
 * sends either the TYPE/ID/NAME/CONTENT_STRING extras through sendLeadingCodeZC/ZE, or the text or
 * image of an incoming ACTION_SEND intent through SocketService, then finishes. SocketService is
 * bound in onStart and unbound in onStop, and resume/pause events seen before binding are counted
 * and replayed once connected.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.alrira.nkglink.adapter.GroupFriendsAdapter;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ReceiveShare extends Activity {
	/**
	 * Bound service, null from onStart until onServiceConnected and again after onStop; the send
	 * paths check it for null before using it.
	 */
	private SocketService myService = null;
	/**
	 * Filled by Utl.getLinkFilePath; the image code reads its "Temp" folder for downloaded copies
	 * and its "IMAGE_SEND" folder for resized images.
	 */
	private HashMap<String, String> linkFilePath =null;
	/**
	 * Download dialog created on the UI thread through myHandler while an image is copied;
	 * postDismissProgress dismisses it and sets it back to null.
	 */
	private ProgressDialog progress = null;
	/**
	 * Created while the activity is constructed on the main thread, so the send thread uses it to
	 * run dialog and finish calls there.
	 */
	private Handler myHandler = new Handler();
	/**
	 * Set in getSelfIdName and passed to Utl.getLinkFileName when naming outgoing images.
	 */
	private String fileDownloadId;
	/**
	 * Each row map carries ID, NAME, IS_GROUP and INVITE; the refresh methods refill these lists
	 * in place, so the adapters keep seeing the same list objects.
	 */
	private ArrayList<HashMap<String, String>> myChats;
	private ArrayList<HashMap<String, String>> myGroups;
	private ArrayList<HashMap<String, String>> myFriends;
	/**
	 * Each photo list runs parallel by index to its row list; an item click reads the photo at the
	 * clicked position.
	 */
	private ArrayList<Bitmap> myChatsPhoto, myFriendsPhoto, myGroupsPhoto;
	/**
	 * Selected recipients, one map per ID (matched case-insensitively) holding ID, NAME, IS_GROUP
	 * and PHOTO. It decides the checkbox state after every refresh and is the list the send loop
	 * walks.
	 */
	private ArrayList<HashMap<String, Object>> allList=null;
	private GroupFriendsAdapter chatsAdapter, friendsAdapter, groupsAdapter;
	private ImageView chat_iv, friend_iv, group_iv;
	private LinearLayout chat_layout, friend_layout, group_layout;
	private ListView chats_lv, friends_lv, groups_lv;
	private EditText seekFriend_et;
	private ImageButton seekFriend_bn, seekFriendClear_bn;
	private TextView title_tv;
	private Button cancel_bn, ok_bn;
	/**
	 * Set by cancelling the send dialog; the send loop checks it before each recipient, so the
	 * recipient in progress finishes and the rest are skipped.
	 */
	boolean isCancel;
	/**
	 * Last applied search term; the search button compares against it to skip a repeated query.
	 */
	private String preFriendLikeString;
	/**
	 * Extras from the launching intent, replaced by "" when missing; inType "TEXT" or "SOUND"
	 * routes sending through processOracleShare.
	 */
	private String inType, inId, inName, inContent, myId;
	private String myCountryCode, myMobile;
	/**
	 * File names, date and time of the first image that was prepared, so later recipients are sent
	 * the same files; null until one preparation gets that far.
	 */
	private HashMap<String, String> retLastData=null;
	/**
	 * Count resume and pause events that arrive while myService is still null, for replay in
	 * onServiceConnected.
	 */
	private int haveResume = 0, havePause = 0;
	/**
	 * Stays null when Utl.checkPlayServices fails, and onStart then skips screen tracking.
	 */
	private Tracker mTracker=null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView; the platform rejects the
	    // request once content has been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share);
        initial();
    }

    @Override
    protected void onStart() {
        super.onStart();

		if(mTracker!=null) {
			mTracker.setScreenName("接受分享");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

        // Cleared before binding, because binding completes later; the onResume that follows
        // onStart sees null and counts its event instead.
        myService=null;
        Intent intent = new Intent(this, SocketService.class);
        bindService(intent, myServiceConnect, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unBind Service
        unbindService(myServiceConnect);
        // A normal unbind does not call onServiceDisconnected, so the reference is dropped here.
        myService=null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(myService!=null){
            myService.ActivityOnResume();
        }else{
            // Remembered so onServiceConnected can forward it to the service once bound.
            haveResume++;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(myService!=null){
            myService.ActivityOnPause();
        }else{
            havePause++;
        }
    }

	private ServiceConnection myServiceConnect = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			myService = ((SocketService.LocalBinder)binder).getService();
			if(myService!=null){
                // Replay resume/pause events that happened before the service was bound
                while(haveResume>0) {
                    haveResume--;
                    myService.ActivityOnResume();
                }
                while(havePause>0) {
                    havePause--;
                    myService.ActivityOnPause();
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			myService = null;
		}
    };

	/**
	 * Reads intent extras and own identity, wires the three tabs to their adapters, loads all
	 * three lists unfiltered, shows the chats tab and installs listeners.
	 */
	private void initial() {
        // Detect condition to get Tracker (Google Analytics)
        if(Utl.checkPlayServices(this)) {
            mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        }
		Bundle data = getIntent().getExtras();
		if (data != null) {
			inType = data.getString("TYPE");
			inId = data.getString("ID");
			inName = data.getString("NAME");
			inContent = data.getString("CONTENT_STRING");
		}
		// Defaulting to "" lets startProcess and the send calls compare and pass these values
		// without null checks.
		if(inType==null) inType="";
		if(inId==null) inId="";
		if(inName==null) inName="";
		if(inContent==null) inContent="";

        // Must run before refreshAllChats, whose query uses myId; it also sets fileDownloadId for
        // image naming.
        getSelfIdName();

		chat_iv = (ImageView) findViewById(R.id.activity_share_chat_imageView);
		chat_layout = (LinearLayout) findViewById(R.id.activity_share_chat_layout);
		// The adapter holds the same list objects that refreshAllChats refills, so
		// notifyDataSetChanged is enough to redraw after a query.
		myChats = new ArrayList<HashMap<String, String>>();
		myChatsPhoto = new ArrayList<Bitmap>();
		chats_lv = (ListView) findViewById(R.id.activity_share_chat_listView);
		chatsAdapter = new GroupFriendsAdapter(this, myChats, myChatsPhoto,
				chats_lv);
		chats_lv.setAdapter(chatsAdapter);

		friend_iv = (ImageView) findViewById(R.id.activity_share_friend_imageView);
		friend_layout = (LinearLayout) findViewById(R.id.activity_share_friend_layout);
		myFriends = new ArrayList<HashMap<String, String>>();
		myFriendsPhoto = new ArrayList<Bitmap>();
		friends_lv = (ListView) findViewById(R.id.activity_share_friend_listView);
		friendsAdapter = new GroupFriendsAdapter(this, myFriends, myFriendsPhoto,
                friends_lv);
		friends_lv.setAdapter(friendsAdapter);

		group_iv = (ImageView) findViewById(R.id.activity_share_group_imageView);
		group_layout = (LinearLayout) findViewById(R.id.activity_share_group_layout);
		myGroups = new ArrayList<HashMap<String, String>>();
		myGroupsPhoto = new ArrayList<Bitmap>();
		groups_lv = (ListView) findViewById(R.id.activity_share_group_listView);
		groupsAdapter = new GroupFriendsAdapter(this, myGroups, myGroupsPhoto,
                groups_lv);
		groups_lv.setAdapter(groupsAdapter);

		seekFriend_et = (EditText) findViewById(R.id.activity_share_edit);
		seekFriend_bn = (ImageButton) findViewById(R.id.activity_share_seek_imageButton);
		seekFriendClear_bn = (ImageButton) findViewById(R.id.activity_share_clear_imageButton);
		// An empty term makes the refresh methods run their unfiltered query.
		preFriendLikeString="";

		linkFilePath = new HashMap<String, String>();
		Utl.getLinkFilePath(this, linkFilePath);

		title_tv = (TextView) findViewById(R.id.activity_share_title_textView);
		cancel_bn = (Button) findViewById(R.id.activity_share_cancel_button);
		ok_bn = (Button) findViewById(R.id.activity_share_confirm_button);

		// Must exist before the refresh calls below, because each of them calls existAllList,
		// which walks this list.
		allList = new ArrayList<HashMap<String, Object>>();

		refreshAllChats(preFriendLikeString);
		refreshAllFriends(preFriendLikeString);
		refreshAllGroups(preFriendLikeString);
		// Opens on the chats tab.
		setMenuWithPress(1);
		setListeners();
	}

	/**
	 * Dims all three icons and hides all three panels, then brightens and shows the one chosen: 1
	 * chats, 2 friends, 3 groups. Any other value leaves everything hidden.
	 */
	private void setMenuWithPress(int num) {
		chat_iv.setAlpha(0.5f);
		friend_iv.setAlpha(0.5f);
		group_iv.setAlpha(0.5f);
		chat_layout.setVisibility(View.GONE);
		friend_layout.setVisibility(View.GONE);
		group_layout.setVisibility(View.GONE);

		switch (num) {
		case 1:
			chat_iv.setAlpha(1.0f);
			chat_layout.setVisibility(View.VISIBLE);
			break;
		case 2:
			friend_iv.setAlpha(1.0f);
			friend_layout.setVisibility(View.VISIBLE);
			break;
		case 3:
			group_iv.setAlpha(1.0f);
			group_layout.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setListeners() {
		chat_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuWithPress(1);
			}
		});
		friend_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuWithPress(2);
			}
		});
		group_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuWithPress(3);
			}
		});
		// Toggles the checkbox in the clicked row view, flips the row's INVITE flag and adds it to
		// or removes it from allList, then updates the title count.
		chats_lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
                                    long id) {
                HashMap<String, String> hash = myChats.get(position);
				CheckBox cb = (CheckBox)itemView.findViewById(R.id.adapter_group_friends_checkBox);
				if(cb.isChecked()==true) {
					cb.setChecked(false);
					hash.put("INVITE", "NO");
                    deleteAllList(hash.get("ID"));
                }else{
                    cb.setChecked(true);
                    hash.put("INVITE", "YES");
                    // The photo is taken from the parallel photo list at the same position as the
                    // row.
                    addAllList(hash.get("ID"), hash.get("NAME"), hash.get("IS_GROUP"),
                            myChatsPhoto.get(position));
                }
				myChats.set(position, hash);
				// The same ID can also appear in the friends or groups tab, so the new INVITE
				// value is copied there to keep the checkboxes in step.
				checkFriendGroup(hash.get("ID"), hash.get("INVITE"));
				refreshTitle();
			}
		});
		friends_lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
					long id) {
				HashMap<String, String> hash = myFriends.get(position);
				CheckBox cb = (CheckBox)itemView.findViewById(R.id.adapter_group_friends_checkBox);
				if(cb.isChecked()==true){
					cb.setChecked(false);
					hash.put("INVITE", "NO");
                    deleteAllList(hash.get("ID"));
                }else{
					cb.setChecked(true);
					hash.put("INVITE", "YES");
                    addAllList(hash.get("ID"), hash.get("NAME"), hash.get("IS_GROUP"),
                            myFriendsPhoto.get(position));
				}
				myFriends.set(position, hash);
				// Friends are mirrored only into the chats tab.
				checkChat(hash.get("ID"), hash.get("INVITE"));
                refreshTitle();
			}
        });
        groups_lv.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
                                    long id) {
                HashMap<String, String> hash = myGroups.get(position);
                CheckBox cb = (CheckBox)itemView.findViewById(R.id.adapter_group_friends_checkBox);
                if(cb.isChecked()==true) {
                    deleteAllList(hash.get("ID"));
                    cb.setChecked(false);
                    hash.put("INVITE", "NO");
                }else{
                    cb.setChecked(true);
                    hash.put("INVITE", "YES");
                    addAllList(hash.get("ID"), hash.get("NAME"), hash.get("IS_GROUP"),
                            myGroupsPhoto.get(position));
				}
				myGroups.set(position, hash);
				// Groups are likewise mirrored only into the chats tab.
				checkChat(hash.get("ID"), hash.get("INVITE"));
                refreshTitle();
            }
        });

        seekFriendClear_bn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clears the field and, only if a filter was in force, reloads the visible tab
				// with the empty term; the other tabs are not reloaded.
				seekFriend_et.setText("");
				if(preFriendLikeString.length()==0) return;
				preFriendLikeString="";
				if(chat_layout.getVisibility() == View.VISIBLE)
					refreshAllChats(preFriendLikeString);
				else if(friend_layout.getVisibility() == View.VISIBLE)
					refreshAllFriends(preFriendLikeString);
				else if(group_layout.getVisibility() == View.VISIBLE)
					refreshAllGroups(preFriendLikeString);
			}});

		seekFriend_bn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String termString = seekFriend_et.getText().toString().trim();
				// Case-insensitive compare skips a re-query when the term is unchanged apart from
				// case, for example "ann" after "Ann".
				if(termString.equalsIgnoreCase(preFriendLikeString)==true) return;
				preFriendLikeString = termString;

				// Only the visible tab is re-queried with the new term.
				if(chat_layout.getVisibility() == View.VISIBLE)
					refreshAllChats(preFriendLikeString);
				else if(friend_layout.getVisibility() == View.VISIBLE)
					refreshAllFriends(preFriendLikeString);
				else if(group_layout.getVisibility() == View.VISIBLE)
					refreshAllGroups(preFriendLikeString);
			}});

		cancel_bn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without sending; nothing in allList is kept.
				finish();
			}
		});

		ok_bn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//-------- 沒有選擇任何聯絡人 --------
				if(allList.size()<1) return;

				// When the service is bound but not connected, only a toast is shown and sending
				// still starts; with no bound service there is no toast.
				if(myService!=null && myService.isConnect()==false) {
					Toast.makeText(ReceiveShare.this,
							R.string.retry_connect_prompt,
							Toast.LENGTH_LONG).show();
				}
				// Reset on every confirm so a cancel from an earlier attempt does not stop this
				// one.
				isCancel = false;
				// Indeterminate, cancelable dialog whose cancel only sets isCancel; sending stops
				// before the next recipient rather than immediately.
				final ProgressDialog waitProgress = ProgressDialog.show(ReceiveShare.this,
						getResources().getString(R.string.share),
						getResources().getString(R.string.data_sending), true, true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								isCancel = true;
							}
						});
				// Sending runs off the UI thread because it sleeps and does file and network work.
				// Afterwards it posts back to dismiss the dialog and finish, whatever the send
				// results were.
				Thread mythread = new Thread(new Runnable() {
					@Override
					public void run() {
						startProcess();
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								waitProgress.dismiss();
								finish();
							}
						});
					}
				});
				mythread.start();

			}
		});
	}

	// Check whether an id is already in allList
	boolean existAllList(String id) {
		for (int i = 0; i < allList.size(); i++) {
			if (id.equalsIgnoreCase((String) allList.get(i).get("ID"))) {
				return true;
			}
		}
		return false;
	}

	// Adding one record to allList
	void addAllList(String id, String name, String isGroup, Bitmap photo) {
		if (existAllList(id) == true) {
			return;
		}
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("ID", id);
		hash.put("NAME", name);
		hash.put("IS_GROUP", isGroup);
		hash.put("PHOTO", photo);
		allList.add(hash);
	}

	// Deleting one record from allList
	void deleteAllList(String id) {
		// Stops at the first match; addAllList keeps IDs unique, so there is no second one to
		// remove.
		for (int i = 0; i < allList.size(); i++) {
			if (id.equalsIgnoreCase((String) allList.get(i).get("ID")) == true) {
				allList.remove(i);
				break;
			}
		}
	}
	
	// ------------------- Thread of process share data -------------------
	private void startProcess() {
		boolean isOpenTalkScreen = false;
		// The chat screen is opened only for a single recipient: 1 selected gives true, 3 selected
		// give false. Zero cannot occur, because confirm returns early on an empty list.
		if (allList.size() > 1) isOpenTalkScreen = false;
		else isOpenTalkScreen = true;

		for (int i = 0; i < allList.size() && isCancel==false; i++) {
			HashMap<String, Object> hash = allList.get(i);
				
			if(inType.equalsIgnoreCase("TEXT") || inType.equalsIgnoreCase("SOUND")) {
				processOracleShare((String) hash.get("ID"),
						(String) hash.get("IS_GROUP"));
			} else {
				processShare((String) hash.get("ID"),
						(String) hash.get("NAME"),
						(String) hash.get("IS_GROUP"),
						(Bitmap) hash.get("PHOTO"), isOpenTalkScreen);
			}
		}
	}
	
	// ---------------- Process Link original Send --------------------
	private boolean processOracleShare(String id, String isGroup) {
		boolean ret = true;
		if (myService != null) {
			String currentDateTime = Utl.getDateTimeString();
			if (isGroup.equals("0")) {
				ret = myService.sendLeadingCodeZC(id, inId,
						inName,
						currentDateTime, "Y", inType, "", "",
						inContent);
			} else {
				// An empty member string skips sending for this group.
				String members = Utl.getGroupMember(this, id, true);
				if (members.length() > 0) {
					ret = myService.sendLeadingCodeZE(members, id, inId,
							inName,
							currentDateTime, "Y", inType, "", isGroup,
							"", inContent);
				}
			}
		}
		return ret;
	}
	
	// ---------------- Process Linking Mobile Send --------------------
	private boolean processShare(String id, String name, String isGroup, Bitmap photo, boolean isOpenTalkScreen) {
		boolean ret = true;
		String action;
		String type;
		
		Intent intent = this.getIntent();
		action = intent.getAction();
		type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				ret = processShareText(intent.getStringExtra(Intent.EXTRA_TEXT),
							id, name, isGroup, photo, isOpenTalkScreen);
			} else if (type.startsWith("image/")) {
				// The image is prepared once, later receivers reuse the stored file names
				if(retLastData==null) {
					retLastData = new HashMap<String, String>();
					ret = processShareImage((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM),
							id, name, isGroup, isOpenTalkScreen, retLastData);
					// TIME_STRING is present only if processShareImage got as far as filling
					// retData; otherwise the cache is reset so the next recipient tries the full
					// preparation again.
					if (!retLastData.containsKey("TIME_STRING")) retLastData = null;
				} else {
					// Copied to a local so the null check and the calls use the same reference,
					// since onStop can clear the field on the UI thread.
					SocketService service = myService;
					if (service == null) return false;
					// IS_GROUP "0" means a single contact; otherwise the IS_GROUP value itself is
					// passed as the first argument of sendPhotoGroup.
					if (isGroup.equals("0")) {
						ret = service.sendPhoto(id, name,
							retLastData.get("HD_FILENAME"), retLastData.get("SMALL_FILENAME"),
							retLastData.get("DATE_STRING"), retLastData.get("TIME_STRING"), true);
					} else {
						ret = service.sendPhotoGroup(isGroup, id, 
							retLastData.get("HD_FILENAME"), retLastData.get("SMALL_FILENAME"),
							retLastData.get("DATE_STRING"), retLastData.get("TIME_STRING"), true);
					}
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				// Multiple images are not handled
			}
		}
		return ret;
	}

	/**
	 * Returns false when the intent has no text or no service is bound. For a contact it calls
	 * sendTalk, and for a group sendTalkGroup; with a single recipient it then opens the matching
	 * chat screen with ID, NAME and IS_GROUP extras.
	 */
	private boolean processShareText(String sharedText, String id, String name, String isGroup, Bitmap photo, boolean isOpenTalkScreen) {
		if( sharedText==null || myService == null) return false;

		boolean ret = true;
        String currentDateTime = Utl.getDateTimeString();
		
		if (isGroup.equals("0")) {
			ret = myService.sendTalk(id, name, sharedText, currentDateTime);
			
			if (isOpenTalkScreen == true) {
				Intent openTalk = new Intent(this, Talk.class);
				openTalk.putExtra("IS_GROUP", isGroup);
				openTalk.putExtra("NAME", name);
				openTalk.putExtra("ID", id);
				// Set Photo PNG
				if (photo != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 has no effect; the bytes go into
					// the "Photo" extra.
					photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
					openTalk.putExtra("Photo", stream.toByteArray());
				}
				// open Talk Activity
				startActivity(openTalk);
			}
		} else {
			ret = myService.sendTalkGroup(isGroup, id, sharedText, currentDateTime);
			
			if (isOpenTalkScreen == true) {
				try {
					// Pauses 700 ms after a group send before opening TalkGroup.
					Thread.sleep(700);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Intent openTalkGroup = new Intent(this, TalkGroup.class);
				openTalkGroup.putExtra("IS_GROUP", isGroup);
				openTalkGroup.putExtra("NAME", name);
				openTalkGroup.putExtra("ID", id);
				// open TalkGroup Activity
				startActivity(openTalkGroup);
			}
		}
		return ret;
	}
	
	/**
	 * Resolves the shared image to a local path and media ID, copying it into the Temp folder when
	 * neither is available. It writes a big and a small resized copy, records the image in the
	 * database, fills retData and sends the photo. Any exception dismisses the dialog, logs and
	 * returns false.
	 */
	private boolean processShareImage(Uri imageUri, String id, String name, String isGroup, boolean isOpenTalkScreen, HashMap<String, String> retData) {
		if (imageUri == null) return false;
		
		boolean ret = true;
		try {
			HashMap<String, Object> mediaUri = Utl.getFileRealPath(this, imageUri);
			String imageFilePath;
			long fileId = -1L;
			boolean isTempFile = false;
			if(mediaUri!=null) {
				fileId = (Long) mediaUri.get("ID");
				imageFilePath = (String) mediaUri.get("FILE_NAME");
				imageFilePath = imageFilePath.replace("%20", " ").replace("file://", "");
			}else {
				// Get real file name
				imageFilePath = imageUri.toString().replace("%20", " ").replace("file://", "");
				// The file is scanned and, after a 500 ms pause, its media ID is looked up; a
				// negative ID means none was found.
				Utl.scanFile(this, imageFilePath);
				try { Thread.sleep(500); } catch(Exception ex) { ex.printStackTrace(); }
				fileId = Utl.getFileId(this, imageFilePath);
			}

			// Files inside the application's own data folder are never shared
			if (isAppDataFile(imageFilePath)) return false;

			// Check file exist or not
			if (new File(imageFilePath).exists() == false && fileId<0L) {
				// File not exist, so copy one
				File selectedFile = new File(imageUri.toString());
				String fileName = selectedFile.getName();

				// A leading dot is stripped from the copy's name, so ".img.jpg" becomes "img.jpg";
				// an empty name throws, and the outer catch returns false.
				if (selectedFile.getName().substring(0, 1).equals(".")) {
					fileName = selectedFile.getName().substring(1, selectedFile.getName().length());
				}

				imageFilePath = linkFilePath.get("Temp") + "/" + fileName;

				// --------- Copy file with Progress dialog ------------------
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(ReceiveShare.this,
								getResources().getString(R.string.share),
								"檔案下載中， 請稍待......");
					}
				});
				boolean getPhoto = Utl.downloadImageToFile(this, imageUri, imageFilePath);
				// Dismissed whether the download succeeded or not; posting it to the same handler
				// queue after the show keeps the two in order.
				postDismissProgress();
				if(getPhoto==false)
					return false;

				isTempFile = true;
				Utl.scanFile(this, imageFilePath);
				try { Thread.sleep(500); } catch(Exception ex) { ex.printStackTrace(); }
				fileId = Utl.getFileId(this, imageFilePath);
				if(fileId<0L)
					return false;
			}

			// ---- Get new file name for big and small image in one command ----
			HashMap<String, String> newFileName = new HashMap<String, String>();
			// Fills FILE_NAME and SMALL_FILE_NAME, the names under which the two resized copies
			// are saved in IMAGE_SEND.
			Utl.getLinkFileName(this, imageFilePath, fileDownloadId, newFileName);
			String toFilePath = linkFilePath.get("IMAGE_SEND") + "/" + newFileName.get("FILE_NAME");

			// ---- Resize and save big picture ----
			Utl.compressImageFile(imageFilePath, toFilePath, 1280);
			// ---- resize and save small picture ----
			toFilePath = linkFilePath.get("IMAGE_SEND") + "/" + newFileName.get("SMALL_FILE_NAME");
			// With a known media ID the overload that takes the context and ID is used for the
			// small copy.
			if(fileId>=0L) {
				Utl.compressImageFile(this, fileId, imageFilePath, toFilePath, 270);
			}else {
				Utl.compressImageFile(imageFilePath, toFilePath, 270);
			}
			// At this point toFilePath points to the small copy, and that path is what gets
			// recorded.
			NKGonLineDBUtl.dbInsertImage(this, id, toFilePath,
					newFileName.get("FILE_NAME"), "PHOTO", "");

			// Delete temp file
			if(isTempFile==true) {
				// The temporary download is removed only after both resized copies have been
				// written from it.
				new File(imageFilePath).delete();
			}

			// Send data to socket server
			String currentDateTime = Utl.getDateTimeString();
			// Filled before the send, so later recipients reuse these files even if this send
			// fails.
			if(retData!=null) {
				retData.put("HD_FILENAME", newFileName.get("FILE_NAME"));
				retData.put("SMALL_FILENAME", newFileName.get("SMALL_FILE_NAME"));
				retData.put("DATE_STRING", currentDateTime.substring(0, 8));
				retData.put("TIME_STRING", currentDateTime.substring(8, 14));
			}

			if (myService != null) {
				Intent openTalk=null;
				if (isGroup.equals("0")) {
					ret = myService.sendPhoto(id, name, newFileName.get("FILE_NAME"),
							newFileName.get("SMALL_FILE_NAME"),
							currentDateTime.substring(0, 8),
							currentDateTime.substring(8, 14), true);

					if (isOpenTalkScreen == true) {
						openTalk = new Intent(this, Talk.class);
					}
				} else {
					ret = myService.sendPhotoGroup(isGroup, id, newFileName.get("FILE_NAME"),
							newFileName.get("SMALL_FILE_NAME"),
							currentDateTime.substring(0, 8),
							currentDateTime.substring(8, 14), true);

					if (isOpenTalkScreen == true) {
						openTalk = new Intent(this, TalkGroup.class);
					}
				}

				try {
					// Pauses 500 ms after the send before any chat screen is opened.
					Thread.sleep(500);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// open Activity
				if (isOpenTalkScreen == true) {
					// openTalk is non-null here, because both branches above create it whenever
					// isOpenTalkScreen is true.
					openTalk.putExtra("IS_GROUP", isGroup);
					openTalk.putExtra("NAME", name);
					openTalk.putExtra("ID", id);
					startActivity(openTalk);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			postDismissProgress();
			Log.v("ReceiveShare", "processShareImage error : " + e.getMessage());
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Dismissal is posted to the UI thread; since the show runnable was posted to the same queue
	 * earlier, progress is already set when this one runs.
	 */
	private void postDismissProgress() {
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
			}
		});
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first:
	 * "/d/app/../app/f.jpg" counts as inside "/d/app". The separator suffix keeps "/d/apple" from
	 * matching "/d/app". An IOException is treated as inside, so the file is rejected.
	 */
	private boolean isAppDataFile(String path) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Trims the term and runs the filtered query when it is non-empty, otherwise the unfiltered
	 * one. It then re-derives INVITE from allList, so selections survive filtering and reloads.
	 */
	private boolean refreshAllChats(String likeString) {
		if (myChats == null || myChatsPhoto == null)
			return false;

		if(likeString!=null) likeString = likeString.trim();
		if (likeString != null && likeString.length() != 0) {
			NKGonLineDBUtl.dbQueryAllChats(this, myId, myChats, myChatsPhoto, likeString);
		} else {
			NKGonLineDBUtl.dbQueryAllChats(this, myId, myChats, myChatsPhoto);
		}

		HashMap<String, String> hash;
		for(int i=0; i<myChats.size(); i++) {
			hash = myChats.get(i);
			if (existAllList(hash.get("ID")) == true) {
				hash.put("INVITE", "YES");
			} else {
				hash.put("INVITE", "NO");
			}
			myChats.set(i, hash);
		}
		chatsAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Same steps as refreshAllChats, using the friends query with 0 as its group argument.
	 */
	private boolean refreshAllFriends(String likeString) {
		if (myFriends == null || myFriendsPhoto == null)
			return false;

		if(likeString!=null) likeString = likeString.trim();
		if (likeString != null && likeString.length() != 0) {
			NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, myFriends, myFriendsPhoto, 0, true, likeString);
		} else {
			NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, myFriends, myFriendsPhoto, 0, true);
		}

		HashMap<String, String> hash;
		for(int i=0; i<myFriends.size(); i++) {
			hash = myFriends.get(i);
			if (existAllList(hash.get("ID")) == true) {
				hash.put("INVITE", "YES");
			} else {
				hash.put("INVITE", "NO");
			}
			myFriends.set(i, hash);
		}
		
		friendsAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Same steps as refreshAllChats, using the same query as friends but with 2 as its group
	 * argument.
	 */
	private boolean refreshAllGroups(String likeString) {
		if (myGroups == null || myGroupsPhoto == null)
			return false;

		if(likeString!=null) likeString = likeString.trim();
		if (likeString != null && likeString.length() != 0) {
			NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, myGroups, myGroupsPhoto, 2, true, likeString);
		} else {
			NKGonLineDBUtl.dbQueryAllFriendsByGroup(this, myGroups, myGroupsPhoto, 2, true);
		}

		HashMap<String, String> hash;
		for(int i=0; i<myGroups.size(); i++) {
			hash = myGroups.get(i);
			if (existAllList(hash.get("ID")) == true) {
				hash.put("INVITE", "YES");
			} else {
				hash.put("INVITE", "NO");
			}
			myGroups.set(i, hash);
		}
		groupsAdapter.notifyDataSetChanged();
		return true;
	}

    /**
     * Loads the stored own ID and verification data. fileDownloadId becomes the country code
     * followed by the mobile number when a mobile is stored, otherwise myId; myMobile must be
     * non-null for the length check.
     */
    private void getSelfIdName() {
        HashMap<String, String> selfData = new HashMap<String, String>();
        PreferenceForLink.getSelfIdName(this, selfData);
        myId = selfData.get("ID");
        getVerify();
        if(myMobile.length()>0) {
            fileDownloadId = myCountryCode + myMobile;
        }else {
            fileDownloadId = myId;
        }
    }

    /**
     * Copies COUNTRY_CODE and MOBILE from the stored verification info into fields that
     * getSelfIdName reads.
     */
    private void getVerify() {
        HashMap<String, Object> verifyData = new HashMap<String, Object>();
        PreferenceForLink.getVerifyInfo(this, verifyData);
        myCountryCode = (String) verifyData.get("COUNTRY_CODE");
        myMobile = (String) verifyData.get("MOBILE");
    }

	/**
	 * Appends the selection count in brackets when anything is picked, for example 3 selected
	 * gives the title followed by "【3】".
	 */
	private void refreshTitle() {
		if(allList.size()>0) {
			title_tv.setText(getResources().getString(R.string.receive_share_title) + 
					"【" + Integer.toString(allList.size()) + "】");
		}else {
			title_tv.setText(getResources().getString(R.string.receive_share_title));
		}
	}

	/**
	 * Sets INVITE on the first row with a matching ID (case-insensitive) in friends and in groups;
	 * each adapter is notified only when it had a match.
	 */
	private void checkFriendGroup(String id, String invite) {
		for(int i=0; i<myFriends.size(); i++) {
			HashMap<String,String> hash = myFriends.get(i);
			if(id.equalsIgnoreCase(hash.get("ID"))) {
				hash.put("INVITE", invite);
				myFriends.set(i, hash);
				friendsAdapter.notifyDataSetChanged();
				break;
			}
		}

		for(int i=0; i<myGroups.size(); i++) {
			HashMap<String,String> hash = myGroups.get(i);
			if(id.equalsIgnoreCase(hash.get("ID"))) {
				hash.put("INVITE", invite);
				myGroups.set(i, hash);
				groupsAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Sets INVITE on the first chats row whose ID matches, case-insensitively, and redraws that
	 * tab.
	 */
	private void checkChat(String id, String invite) {
		for(int i=0; i<myChats.size(); i++) {
			HashMap<String,String> hash = myChats.get(i);
			if(id.equalsIgnoreCase(hash.get("ID"))) {
				hash.put("INVITE", invite);
				myChats.set(i, hash);
				chatsAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
}

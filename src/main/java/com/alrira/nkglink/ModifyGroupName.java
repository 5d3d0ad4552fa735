/*
 * Lets the user rename a group: it reads the group id and the user's id from the launching intent,
 * fills an edit box with the group's current name from the local database, and on save sends the
 * trimmed name through the bound socket service and returns it to the caller. The service is bound
 * in onStart and unbound in onStop. Resume and pause events that arrive before the binding
 * completes are counted and replayed once it connects.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

import java.util.HashMap;

public class ModifyGroupName extends Activity {
	private String myId;
	private String groupId;
	private String groupName;
	private EditText name_et;
	private SocketService myService = null;
	private static final int modifyGroupnameRequestCode = 4;
	private int haveResume = 0;
	private int havePause = 0;
	private Tracker mTracker = null;

	/**
	 * Replays queued lifecycle events on connect: all pending resumes first, then all pending
	 * pauses, so the last call the service gets is a pause whenever any pause was counted,
	 * whatever order the events came in.
	 */
	private ServiceConnection myServiceConnect = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			myService = ((SocketService.LocalBinder) service).getService();
			if (myService != null) {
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
			myService = null;
		} 
	};		

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_groupname);

		Bundle bundle = this.getIntent().getExtras();
		// A missing extras bundle ends the screen; the else branch keeps initial() from running on
		// it.
		if (bundle == null) {
			finish();
		}
		else {
			groupId = bundle.getString("GROUP_ID");
			myId = bundle.getString("EMAIL");
			// The screen closes only when both ids are missing; with just one present it still
			// proceeds.
			if (groupId == null && myId == null) {
				finish();
				return;
			}

			initial();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		  
		if (mTracker != null) {
			// Set screen name.
			// Where path is a String representing the screen name.
			mTracker.setScreenName("修改群組名稱");

			// Send a screen view.
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// Cleared before binding so resume and pause are queued until onServiceConnected runs.
		myService = null;
		Intent intent = new Intent(this, SocketService.class);
		bindService(intent, myServiceConnect, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(myServiceConnect);
		myService = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (myService != null) {
			myService.ActivityOnResume();
		}
		else {
			haveResume++;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (myService != null) {
			myService.ActivityOnPause();
		}
		else {
			havePause++;	
		}
	}

	private void initial() {
		if (Utl.checkPlayServices(this)) {
			// Obtain the shared Tracker instance.
			AnalyticsApplication application = (AnalyticsApplication) getApplication();
			mTracker = application.getDefaultTracker();
		} 
				
		Button button = (Button) this.findViewById(R.id.modify_groupname_save_Button);
		name_et = (EditText) this.findViewById(R.id.modify_groupname_name_editText);
		HashMap<String, String> map = new HashMap<String, String>();
		groupName = "";
		// If the lookup fails the box starts empty, since groupName was reset to an empty string.
		if (NKGonLineDBUtl.dbQueryFriend(this, groupId, map)) {
			groupName = map.get("NAME");
		}
		name_et.setText(groupName);

		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {						
				groupName = name_et.getText().toString().trim();
				// The name is trimmed first, so input of only spaces counts as empty and is
				// rejected.
				if (groupName.length() == 0) {
					Toast.makeText(ModifyGroupName.this, getResources().getString(R.string.group_name_invalid), Toast.LENGTH_SHORT).show();
				}
				else { 
					// With no bound service the screen closes without sending and without setting
					// a result. With a service that is disconnected or refuses the send, it stays
					// open after a retry prompt.
					if (myService != null) {
						if (!myService.isConnect()) {
							Toast.makeText(ModifyGroupName.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
							return;
						}
						else {
							if (!myService.sendLeadingCode_b(groupId, "5", myId, groupName)) {
								Toast.makeText(ModifyGroupName.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
								return;
							}

							Intent intent = new Intent();
							intent.putExtra("GROUP_NAME", groupName);
							// GROUP_NAME carries the trimmed name.
							setResult(RESULT_OK, intent);
						}
					}	

					finish();
				}				
			}
		});
	}
}

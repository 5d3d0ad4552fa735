/*
 * Shows the notification preference screen, which has a master checkbox for personal, group and
 * broadcast messages, each gating its own sound, vibrate and flash checkboxes. initial() loads the
 * stored on/off values into the master boxes, then listens on the default shared preferences. Each
 * change refreshes the affected group's enabled state and tells the bound socket service to reload
 * its notification setup. The service is bound in onStart and unbound in onStop, with early resume
 * and pause calls queued in counters and replayed on connect.
 */
package com.alrira.nkglink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.util.HashMap;

public class NotifySetup extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SocketService myService = null;
	private int haveResume = 0;
	private int havePause = 0;
	private Tracker mTracker = null;

	/**
	 * Pending resumes are replayed before pending pauses, whatever order they came in.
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

		addPreferencesFromResource(R.xml.notify_preference);

		initial();
	}

	@Override
	protected void onStart() {
		super.onStart();
		  
		if (mTracker != null) {
			// Set screen name.
			// Where path is a String representing the screen name.
			mTracker.setScreenName("通知設定");

			// Send a screen view.
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// Reset so onResume queues its call instead of using a service from an earlier binding.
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

	@Override
	protected void onDestroy() {
		// Pairs with the register call in initial(), so the listener lives from onCreate to
		// onDestroy.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private void initial() {
		if (Utl.checkPlayServices(this)) {
			// Obtain the shared Tracker instance.
			AnalyticsApplication application = (AnalyticsApplication) getApplication();
			mTracker = application.getDefaultTracker();
		}

		// Registered before the master boxes are set below, so a setChecked that writes a new
		// value can already reach onSharedPreferenceChanged. No service is bound yet then, so only
		// the refresh methods run.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
		HashMap<String, String> notifySetup = new HashMap<String, String>();
		// The map uses upper-case keys while the preferences use lower-case ones; a missing entry
		// makes Boolean.parseBoolean return false, so that box starts unchecked.
		PreferenceForLink.getNotifySetup(this, notifySetup);

		CheckBoxPreference messagePersonalNotify = (CheckBoxPreference) findPreference("message_personal_notify");
		messagePersonalNotify.setChecked(Boolean.parseBoolean(notifySetup.get("MESSAGE_PERSONAL_NOTIFY")));
		// Called right after setChecked so the dependent boxes and summary match the loaded value.
		refreshPersonalNotifyEnabled();

		CheckBoxPreference messageGroupNotify = (CheckBoxPreference) findPreference("message_group_notify");
		messageGroupNotify.setChecked(Boolean.parseBoolean(notifySetup.get("MESSAGE_GROUP_NOTIFY")));
		refreshGroupNotifyEnabled();

		CheckBoxPreference messageBroadcastNotify = (CheckBoxPreference) findPreference("message_broadcast_notify");
		messageBroadcastNotify.setChecked(Boolean.parseBoolean(notifySetup.get("MESSAGE_BROADCAST_NOTIFY")));
		refreshBroadcastNotifyEnabled();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Preference keys are lower-case, such as message_group_notify; equalsIgnoreCase lets them
		// match these upper-case names.
		if (key.equalsIgnoreCase("MESSAGE_PERSONAL_NOTIFY")) {
			refreshPersonalNotifyEnabled();			 
		}
		else if (key.equalsIgnoreCase("MESSAGE_GROUP_NOTIFY")) {
			refreshGroupNotifyEnabled();			 
		}	
		else if (key.equalsIgnoreCase("MESSAGE_BROADCAST_NOTIFY")) {
			refreshBroadcastNotifyEnabled();			 
		}	
		
		// Runs for every key, including the sound, vibrate and flash boxes, so the service rereads
		// the whole setup after any change, but only while bound.
		if (myService != null) {
			myService.refreshNotifySetup();
		}
	}	 
	
	/**
	 * With the personal master box off, its summary shows the off text and the sound, vibrate and
	 * flash boxes are greyed out; turning it on clears the summary and enables them. Disabling
	 * only blocks editing and leaves their stored values unchanged.
	 */
	private void refreshPersonalNotifyEnabled() {
		CheckBoxPreference personalNotify = (CheckBoxPreference) findPreference("message_personal_notify");
		CheckBoxPreference personalSound = (CheckBoxPreference) findPreference("message_personal_sound");
		CheckBoxPreference personalVibrate = (CheckBoxPreference) findPreference("message_personal_vibrate");
		CheckBoxPreference personalFlash = (CheckBoxPreference) findPreference("message_personal_flash");
		
		boolean enabled = personalNotify.isChecked();
		if (enabled) {
			personalNotify.setSummary("");
		}
		else {
			personalNotify.setSummary(getString(R.string.notify_preference_personal_notify_off));
		}
		personalSound.setEnabled(enabled);
		personalVibrate.setEnabled(enabled);
		personalFlash.setEnabled(enabled);
	}
	
	/**
	 * Same rule as refreshPersonalNotifyEnabled, applied to the group boxes.
	 */
	private void refreshGroupNotifyEnabled() {
		CheckBoxPreference groupNotify = (CheckBoxPreference) findPreference("message_group_notify");
		CheckBoxPreference groupSound = (CheckBoxPreference) findPreference("message_group_sound");
		CheckBoxPreference groupVibrate = (CheckBoxPreference) findPreference("message_group_vibrate");
		CheckBoxPreference groupFlash = (CheckBoxPreference) findPreference("message_group_flash");
		
		boolean enabled = groupNotify.isChecked();
		if (enabled) {
			groupNotify.setSummary("");
		}
		else {
			groupNotify.setSummary(getString(R.string.notify_preference_group_notify_off));
		}
		groupSound.setEnabled(enabled);
		groupVibrate.setEnabled(enabled);
		groupFlash.setEnabled(enabled);
	}
	
	/**
	 * Same rule again for the broadcast boxes.
	 */
	private void refreshBroadcastNotifyEnabled() {
		CheckBoxPreference broadcastNotify = (CheckBoxPreference) findPreference("message_broadcast_notify");
		CheckBoxPreference broadcastSound = (CheckBoxPreference) findPreference("message_broadcast_sound");
		CheckBoxPreference broadcastVibrate = (CheckBoxPreference) findPreference("message_broadcast_vibrate");
		CheckBoxPreference broadcastFlash = (CheckBoxPreference) findPreference("message_broadcast_flash");
		
		boolean enabled = broadcastNotify.isChecked();
		if (enabled) {
			broadcastNotify.setSummary("");
		}
		else {
			broadcastNotify.setSummary(getString(R.string.notify_preference_broadcast_notify_off));
		}
		broadcastSound.setEnabled(enabled);
		broadcastVibrate.setEnabled(enabled);
		broadcastFlash.setEnabled(enabled);
	}
	
}

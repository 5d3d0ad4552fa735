/*
 * A file picker: lists a storage root, steps into folders through a stack of saved paths and
 * scroll positions, and returns the chosen file's full path in the FILE_NAME extra with RESULT_OK.
 * Radio buttons switch between external storage and "/storage" for USB, and media mount and
 * unmount broadcasts enable or disable the USB choice. The activity binds SocketService while
 * started and forwards its resume and pause events. Events that arrive before the binding connects
 * are counted and replayed once it does.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.FileExplorerAdapter;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class FileExplorer extends Activity {
	private TextView nowPath_tv;
	private String rootPath;

	/**
	 * Backing list shared with the adapter; it is refilled in place, so each refill must be
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> allFilesList = null;
	/**
	 * Each entry holds the parent folder's PATH text and the POSITION tapped there, so back
	 * navigation can restore both.
	 */
	private Stack<HashMap<String, Object>> pathStack;

	private ListView allFiles_lv;
	private RadioButton  usb_rb;
	private RadioButton  external_rb;

	private FileExplorerAdapter fileAdapter;
	private SocketService myService = null;  // Socket Service
	/**
	 * Resume and pause events that arrived while no service was bound, replayed in
	 * onServiceConnected.
	 */
	private int haveResume = 0;
	private int havePause = 0;
	private Tracker mTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_file_explorer);

		initial();
	}

	private ServiceConnection myServiceConnect = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			myService = ((SocketService.LocalBinder) binder).getService();
			if (myService != null) {
				// All counted resumes are sent before any counted pause, whatever their real
				// order.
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

		@Override
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}

	};

	@Override
	protected void onStart() {
		super.onStart();

		if (mTracker != null) {
			mTracker.setScreenName("選擇要傳送的檔案");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		// Media broadcasts carry a file URI, so the filter needs the "file" data scheme to match
		// them.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addDataScheme("file");
		registerReceiver(receiverUsb, intentFilter);

		// Cleared before binding so onResume, which follows onStart, counts its event instead of
		// calling a service from an earlier binding.
		myService = null;
		bindService(new Intent(this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Receiver and binding are released in onStop to pair with their setup in onStart.
		unregisterReceiver(receiverUsb);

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

		// Mount broadcasts are not received while stopped, so the USB state is re-read from the
		// saved preference. Inside a folder only a change of that state relists the root.
		boolean otgOn = PreferenceForLink.getOTG(FileExplorer.this);
		if (otgOn != usb_rb.isEnabled() || pathStack.empty()) {
			setUsbStatus(otgOn);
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

	@Override
	public void onBackPressed() {
		HashMap<String, Object> lastPath;
		String lastPathStr;
		Object objectValue;
		int lastSelectedPosition;

		// The stack empty means the root is shown, so back falls through to the default and leaves
		// the activity.
		if (!pathStack.empty()) {
			lastPath = pathStack.pop();
			lastPathStr = (String) lastPath.get("PATH");
			nowPath_tv.setText(lastPathStr);
			Utl.getListFiles(rootPath + "/" + lastPathStr, allFilesList);
			fileAdapter.notifyDataSetChanged();
			objectValue = lastPath.get("POSITION");
			if (objectValue != null) {
				lastSelectedPosition = (int) objectValue;
				// The selection is posted so it runs after the list has taken in the new data.
				allFiles_lv.post(new Runnable() {
					@Override
					public void run() {
						allFiles_lv.setSelection(lastSelectedPosition);
					}
				});
			}
		} else {
			super.onBackPressed();
		}
	}

	private void initial() {
		// Analytics is set up only when Play Services is available; otherwise mTracker stays null
		// and onStart skips the screen hit.
		if (Utl.checkPlayServices(this)) {
			// Obtain the shared Tracker instance.
			AnalyticsApplication application = (AnalyticsApplication) getApplication();
			mTracker = application.getDefaultTracker();
		}

		usb_rb = (RadioButton) findViewById(R.id.file_explorer_usb_store_radioButton);
		external_rb = (RadioButton) findViewById(R.id.file_explorer_external_store_radioButton);

		// The USB choice is enabled here only when USB storage is found.
		if (Utl.getUsbStorage()) {
			usb_rb.setEnabled(true);
			usb_rb.setTextColor(Color.BLACK);
		}

		allFiles_lv = (ListView) findViewById(R.id.activity_file_explorer_listView);

		rootPath = Utl.getStorageRootPath(this);
		nowPath_tv = (TextView) findViewById(R.id.activity_file_explorer_path_textView);
		allFilesList = new ArrayList<HashMap<String, String>>();
		// why sdcard is external sd card
		Utl.getListFiles(Environment.getExternalStorageDirectory().getPath(), allFilesList);
		fileAdapter = new FileExplorerAdapter(this, allFilesList);
		allFiles_lv.setAdapter(fileAdapter);
		pathStack = new Stack<HashMap<String, Object>>();
		setListeners();
	}

	private void setListeners() {
		allFiles_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The label text is the path relative to rootPath, starting empty at the root.
				HashMap<String, String> hash = allFilesList.get(position);
				String isDirectory = hash.get("IS_DIRECTORY");
				if (isDirectory != null && isDirectory.equals("Y")) {
					HashMap<String, Object> hashPath = new HashMap<String, Object>();
					hashPath.put("PATH", nowPath_tv.getText().toString());
					hashPath.put("POSITION", position);
					pathStack.push(hashPath);

					String thisPath = nowPath_tv.getText().toString();

					String newPath = thisPath + "/" + hash.get("NAME");
					nowPath_tv.setText(newPath);
					Utl.getListFiles(rootPath + "/" + newPath, allFilesList);
					fileAdapter.notifyDataSetChanged();
					allFiles_lv.post(new Runnable() {
						@Override
						public void run() {
							allFiles_lv.setSelection(0);
						}
					});
				} else {
					// Example: a root R, path "/DCIM" and name "a.jpg" give "R/DCIM/a.jpg".
					String fileName = rootPath + nowPath_tv.getText().toString()
							+ "/" + hash.get("NAME");
					Intent resultIntent = new Intent();
					resultIntent.putExtra("FILE_NAME", fileName);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			}
		});
	}

	BroadcastReceiver receiverUsb = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					setUsbStatus(true);
				}
				if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					setUsbStatus(false);
				}
			}
		}
	};

	/**
	 * Unplugging disables the USB button and simulates a click on the external button.
	 */
	void setUsbStatus(boolean isOn) {
		if (isOn) {
			// plug in
			usb_rb.setEnabled(true);
			usb_rb.setTextColor(Color.BLACK);
		} else {
			// plug off
			usb_rb.setEnabled(false);
			usb_rb.setTextColor(0xff777777  );
			external_rb.performClick();
		}
	}

	/**
	 * The root changes only when the clicked button ends up checked, but the path, stack and
	 * listing are always reset to the root.
	 */
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch(view.getId()) {
			case R.id.file_explorer_external_store_radioButton:
				if (checked) {
					rootPath = Utl.getStorageRootPath(this);
				}
				break;
			case R.id.file_explorer_usb_store_radioButton:
				if (checked) {
					rootPath = "/storage";
				}
				break;
		}

		nowPath_tv.setText("");
		Utl.clearStack(pathStack);
		Utl.getListFiles(rootPath, allFilesList);
		fileAdapter.notifyDataSetChanged();
	}
}

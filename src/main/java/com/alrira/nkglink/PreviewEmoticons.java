/*
 * Previews one emoticon set before the user adds it: a large image view plus a grid of every image
 * in the set, whose file names are built from the kind and count passed in the intent. After the
 * socket service binds, any missing images are requested for download and a cancelable progress
 * dialog waits. Download broadcasts refresh the views, and once every file is in the local
 * database the add button appears, which marks the set as added and returns RESULT_OK. Binding and
 * the broadcast receiver live between onStart and onStop.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.EmoticonsAdapter;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class PreviewEmoticons extends Activity {
	private String emoticons_kind = null;
	private int emoticons_number;
	private String emoticons_fileName = null;
	private String MY_BROADCAST = null;
	private SocketService myService = null;
	private ImageView title_iv = null;
	private ArrayList<HashMap<String, Object>> allList = null;
	/**
	 * Makes the download check in onServiceConnected run once per activity instance, even though
	 * onStart rebinds each time the screen comes back.
	 */
	private boolean haveRefreshEmoticons;
	private EmoticonsAdapter emoticonsAdapter = null;
	private Button add_btn = null;
	private ProgressDialog waitProgress = null;
	private int haveResume = 0;
	private int havePause = 0;
	private Tracker mTracker = null;
	
	/**
	 * Pending resumes are replayed before pending pauses, as counted while unbound.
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
			
			if (myService != null && haveRefreshEmoticons == false) {
				// checkImageNumber(true) requests every missing file and returns true only when
				// none is missing; cancelling the dialog it then shows closes the screen.
				if (checkImageNumber(true)) {
					add_btn.setVisibility(View.VISIBLE);
				}
				else {
					waitProgress = ProgressDialog.show(PreviewEmoticons.this, 
						getResources().getString(R.string.emoticons), 
						getResources().getString(R.string.downloading), 
						true, true, new DialogInterface.OnCancelListener() {
					     @Override
				         public void onCancel(DialogInterface dialog) {
				           PreviewEmoticons.this.finish();
				    	}
				    });
				}
								
				// downloadFile was still called above for each missing file; this only adds a
				// prompt when the service reports no connection.
				if (!myService.isConnect()) {
					Toast.makeText(PreviewEmoticons.this, R.string.retry_emoticons_prompt, Toast.LENGTH_LONG).show();
				}
				
				// Set even when downloads were started or the service is disconnected, so a later
				// rebind does not request them again.
				haveRefreshEmoticons = true;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			myService = null;
		} 
	};	
	
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {	
			String type = intent.getStringExtra("TYPE");
			
			// CONTENT holds the file name just downloaded: the set's title file reloads the large
			// image, and any other file redraws the grid.
			if (type.equalsIgnoreCase("REFRESH_EMOTICONS_DOWNLOAD_OK")) {
				String result = intent.getStringExtra("CONTENT");
				if (result.equalsIgnoreCase(emoticons_fileName)) {
					Utl.loadBitmap(PreviewEmoticons.this, emoticons_fileName, title_iv);
				}
				else {
					emoticonsAdapter.notifyDataSetChanged();
				}	
				
				// Checked without downloading, stopping at the first missing file; the dialog
				// closes and the add button shows only when all files are stored.
				if (checkImageNumber(false)) {
					if (waitProgress != null) {
						waitProgress.dismiss();
						waitProgress = null;
					}

					add_btn.setVisibility(View.VISIBLE);
				}
			}
				
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_preview_emoticons);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle == null) {
			finish();
		}
		else {
			this.emoticons_kind = bundle.getString("KIND");
			String name = bundle.getString("NAME");
			// -1 marks a missing count; NAME is only required, not kept.
			this.emoticons_number = bundle.getInt("NUMBER", -1);
			this.emoticons_fileName = bundle.getString("FILE_NAME");

			if (emoticons_kind == null || name == null || emoticons_number == -1 || emoticons_fileName == null) {
				finish();
			}
			else { 
				this.initial();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (mTracker != null) {
			// Set screen name.
			// Where path is a String representing the screen name.
			mTracker.setScreenName("檢視貼圖");

			// Send a screen view.
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		
		Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));
		myService = null;
		Intent intent = new Intent(this, SocketService.class);
		bindService(intent, myServiceConnect, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(myBroadcastReceiver);
		unbindService(myServiceConnect);
		myService = null;
	}

	@Override
	protected void onDestroy() {
		if (waitProgress != null) {
			waitProgress.dismiss();
			waitProgress = null;
		}
		super.onDestroy();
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
		
		// onStart registers the receiver for this action, so initial() must run before onStart.
		this.MY_BROADCAST = getPackageName() + ".my_broadcast";
		this.haveRefreshEmoticons = false;
		
		this.add_btn = (Button) findViewById(R.id.activity_preview_emoticons_button);
		this.title_iv = (ImageView) findViewById(R.id.activity_preview_emoticons_imageView);
		Utl.loadBitmap(this, emoticons_fileName, this.title_iv);

		GridView gridView = (GridView) findViewById(R.id.activity_preview_emoticons_gridView);
		this.allList = new ArrayList<HashMap<String, Object>>();

		// Files are numbered from 1: for kind k and number 3 the grid holds emoticons_k_1.png,
		// emoticons_k_2.png and emoticons_k_3.png, while a number of 0 leaves it empty.
		for (int i = 1; i <= emoticons_number; i++) {
			String file_name = "emoticons_" + emoticons_kind + "_" + i + ".png";
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("FILE_NAME", file_name);
			allList.add(item);
		}
		this.emoticonsAdapter = new EmoticonsAdapter(this, allList);
		gridView.setAdapter(emoticonsAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
				HashMap<String, Object> item = allList.get(arg2);
				// A tapped image is shown large only if it has already been downloaded.
				if (NKGonLineDBUtl.dbExistImage(PreviewEmoticons.this, (String) item.get("FILE_NAME"))) {
					Utl.loadBitmap(PreviewEmoticons.this, (String) item.get("FILE_NAME"), title_iv);
				}
			}
		});

		this.add_btn.setOnClickListener(new Button.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Marks this kind with Y in the database before reporting RESULT_OK to the caller.
				NKGonLineDBUtl.dbUpdateEmoticons(PreviewEmoticons.this, emoticons_kind, "Y");
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * Returns false when no service is bound. With startDownload true it walks all numbers and
	 * asks for each missing file, so several downloads can start; with false it stops at the first
	 * gap. Example: number 3 with only file 2 missing requests file 2 and returns false.
	 */
	private boolean checkImageNumber(boolean startDownload) {
		if (myService == null) {
			return false;
		}
		
		boolean result = true;
			
		for (int i = 1; i <= emoticons_number; i++) {
			String file_name = "emoticons_" + emoticons_kind + "_" + i + ".png";
			if (!NKGonLineDBUtl.dbExistImage(this, file_name)) {
				if (startDownload) {
					myService.downloadFile(file_name, "ILL", emoticons_kind);
					result = false;
				}
				else {
					result = false;
					break;
				}	
			}					
		}			
	
		return result;
	}
}

/*
 * Checks the app's latest published version through the bound SocketService and offers an update
 * when that version is newer than the installed one. The version request is sent when the service
 * connects and again on a "SOCKET_CONNECT" broadcast, but only while no version has arrived yet.
 * Tapping update asks the service to download the APK. "REFRESH_FILE_RECEIVE" broadcasts then
 * drive the progress bar, and on completion the file is opened with ACTION_VIEW and the screen
 * closes. Resume and pause events are buffered until the service binds, as in the other screens.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

import java.io.File;
import java.util.HashMap;

public class ManualUpdate extends Activity {
	private SocketService myService = null;
	private String MY_BROADCAST;
	/**
	 * Installed version name, compared against lastVersion once it arrives.
	 */
	private String currentVersion = null;
	/**
	 * Stays null until an "APP_VERSION" broadcast arrives; while it is null, each connect or
	 * reconnect sends a new version request.
	 */
	private String lastVersion = null;
	private TextView lastVersion_tv = null;
	private Button update_bt = null;
	private LinearLayout progressBar_layout = null;
	private ProgressBar updateProgressBar = null;
	private TextView percent_tv = null;
	private String appName = null;
	/**
	 * Cancellable wait dialog shown while the version request is outstanding; cancelling it closes
	 * the screen.
	 */
	private ProgressDialog waitProgress = null;
	
	private int haveResume = 0, havePause = 0;
	private Tracker mTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.manual_update);
		initial();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mTracker != null) {
			mTracker.setScreenName("手動更新");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		// The receiver must be registered before binding so that the version reply, triggered from
		// onServiceConnected, is not missed.
		Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));
		myService = null;
		bindService(new Intent(this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE);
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
			// The dialog appears only when the request was handed to the service. A failed send
			// shows a retry prompt and leaves lastVersion null, so a later "SOCKET_CONNECT"
			// broadcast retries.
			if (myService != null && lastVersion == null) {
				if (!myService.sendLeadingCodeZA(appName)) {
					Toast.makeText(ManualUpdate.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
				} else {
					waitProgress = ProgressDialog.show(ManualUpdate.this, getResources().getString(R.string.manual_update), getResources().getString(R.string.seek_app_version), true, true, new DialogInterface.OnCancelListener() {
								    	                    @Override
								    	                    public void onCancel(DialogInterface dialog) {
								    	    					finish();
								    	                    }
                                    });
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
			String receiveMsg = intent.getStringExtra("TYPE");
			if (receiveMsg.equalsIgnoreCase("APP_VERSION")) {
				if (waitProgress != null) {
					waitProgress.dismiss();
					waitProgress = null;
				}
				// The received version is shown as it is. The update button appears only when
				// Utl.compareVersion(lastVersion, currentVersion) returns a positive value and the
				// installed version is known.
				lastVersion = intent.getStringExtra("VERSION");
				lastVersion_tv.setText(lastVersion);
				if (currentVersion != null) {
					if (Utl.compareVersion(lastVersion, currentVersion) > 0) {
						update_bt.setVisibility(View.VISIBLE);
					}
				}
			} else if (receiveMsg.equalsIgnoreCase("SOCKET_CONNECT")) {
				// After a reconnect the request is repeated if no version has arrived yet. Here
				// the dialog is shown before sending, and the send result is not checked.
				if (myService != null && lastVersion == null) {
					waitProgress = ProgressDialog.show(ManualUpdate.this, getResources().getString(R.string.manual_update), getResources().getString(R.string.seek_app_version), true, true, new DialogInterface.OnCancelListener() {
					                       	                   @Override
					                       	                   public void onCancel(DialogInterface dialog) {
					                    					finish();
					                       	                   }
                                       });
					myService.sendLeadingCodeZA(appName);
				}
			} else if (receiveMsg.equalsIgnoreCase("REFRESH_FILE_RECEIVE")) {
				String fileName = intent.getStringExtra("FILE_NAME");
				// The missing extras default to 0, so a broadcast without "FILE_LENGTH" is handled
				// as file not found.
				long fileLength = intent.getLongExtra("FILE_LENGTH", 0);
				long byteOffset = intent.getLongExtra("BYTE_OFFSET", 0);
				int err = intent.getIntExtra("ERROR", 0);
				
				if (fileLength == 0) {				// 檔案不存在 ...
					Toast.makeText(ManualUpdate.this, R.string.file_not_found, Toast.LENGTH_LONG).show();
					update_bt.setVisibility(View.GONE);
					return;
				}
				
				if (byteOffset < fileLength) {		// 檔案尚未接收完 ...
					// The float casts avoid integer division, which would give 0 until the
					// download ended. For example, 512000 of 2048000 bytes gives 0.25 × 100 = 25%.
					int percent = (int) (((float) byteOffset / (float) fileLength) * 100);
					updateProgressBar.setProgress(percent);
					percent_tv.setText(Integer.toString(percent) + "%");
				} else if (err == 0) {				// 檔案接收完成 ...
					progressBar_layout.setVisibility(View.GONE);
					HashMap<String, String> linkFilePath = new HashMap<String, String>();
					Utl.getLinkFilePath(ManualUpdate.this, linkFilePath);
					// The file is expected in the app's download folder under the name the service
					// reported.
					String path = linkFilePath.get("DOWNLOAD") + "/" + fileName;
					String ext = Utl.getFileExt(path);
					String type = Utl.getMimeType(ManualUpdate.this, ext);
					Uri uri;
					
					// 新版系統以FileProvider產生檔案URI ...
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				        // On Android M and later a content URI from FileProvider is used. Its
				        // authority, the package name plus ".provider", must match a provider
				        // declared in the manifest.
				        uri = FileProvider.getUriForFile(ManualUpdate.this, ManualUpdate.this.getPackageName() + ".provider", new File(path));
				    } else {
				        uri = Uri.fromFile(new File(path));
				    }
					
					Intent intentSend = new Intent();
					intentSend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The read grant lets the activity that opens the APK read the content URI;
					// NEW_TASK starts it in its own task.
					intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intentSend.setAction(android.content.Intent.ACTION_VIEW);
					intentSend.setDataAndType(uri, type);
					startActivity(intentSend);
					finish();
				}
				// This check is separate from the progress branches, so an error shows the toast
				// even when it arrives with a progress update.
				if (err != 0) {					// 錯誤 ...
					Toast.makeText(ManualUpdate.this, R.string.save_file_error, Toast.LENGTH_LONG).show();
				}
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
		MY_BROADCAST = getPackageName() + ".my_broadcast";
		
		// The logo is stretched to the screen width, with its height scaled to keep the aspect
		// ratio. For example, a 600×300 image on a 1080-pixel-wide screen gets 1080×540. Scaling
		// is skipped unless both sizes are positive.
		HashMap<String, Integer> size = Utl.getImageSzie(this, R.drawable.nkglink_google_play);
		int image_Width = size.get("WIDTH");
		int image_Height = size.get("HEIGHT");
		DisplayMetrics dms = getResources().getDisplayMetrics();
		ImageView logo = (ImageView) findViewById(R.id.manual_update_logo_imageView);
		logo.setImageResource(R.drawable.nkglink_google_play);
		if (image_Width > 0 && image_Height > 0) {
	        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
	        layoutParams.width = dms.widthPixels;
	        layoutParams.height = (int) ((float) dms.widthPixels * (float) image_Height / (float) image_Width);
	        logo.setLayoutParams(layoutParams);
		}
		
		// The app name is used three times: it is displayed, sent as the version query, and used
		// to name the requested file appName + ".apk".
		appName = Utl.getApplicationName(this);
		TextView appName_tv = (TextView) findViewById(R.id.manual_update_app_name_textView);
		appName_tv.setText(appName);
		ImageView appIcon = (ImageView) findViewById(R.id.manual_update_app_icon_imageView);
		appIcon.setImageResource(R.drawable.nkglink);
		TextView current_tv = (TextView) findViewById(R.id.manual_update_current_version_textView);
		currentVersion = Utl.getAppVersionName(this);
		current_tv.setText(currentVersion);
		lastVersion_tv = (TextView) findViewById(R.id.manual_update_last_version_textView);
		update_bt = (Button) findViewById(R.id.manual_update_update_button);
		progressBar_layout = (LinearLayout) findViewById(R.id.manual_update_progressBar_layout);
		updateProgressBar = (ProgressBar) findViewById(R.id.manual_update_progressBar);
		percent_tv = (TextView) findViewById(R.id.manual_update_percent_textView);
		
		setListeners();
	}

	private void setListeners() {
		update_bt.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The tap does nothing while the service is unbound.
				if (myService != null) {
					if (!myService.isConnect()) {
						Toast.makeText(ManualUpdate.this, R.string.retry_connect_prompt, Toast.LENGTH_LONG).show();
					} else {
						// The button is hidden so the download cannot be requested twice, and the
						// progress bar is reset before the first progress broadcast arrives.
						update_bt.setVisibility(View.GONE);
						updateProgressBar.setProgress(0);
						progressBar_layout.setVisibility(View.VISIBLE);
						myService.downloadFile(appName + ".apk", "APP", "APP");
					}
				}
			}
		});
	}

}

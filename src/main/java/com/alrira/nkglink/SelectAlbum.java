/*
 * Lists media albums read from the MediaStore, and on a tap opens SelectPhoto with that album's
 * PATH and NAME. An OK result from it is passed on unchanged as this screen's result, and the
 * screen closes. SocketService is bound here only to report resume and pause; calls made before
 * the connection are counted and replayed once it is set up.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.SelectAlbumAdapter;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectAlbum extends Activity {
	/**
	 * Matched in onActivityResult to recognise SelectPhoto's result.
	 */
	private final static int selectPhotoRequestCode = 1;
	private ArrayList<HashMap<String, Object>> allAlbumList = null;
	private SocketService myService = null;
	/**
	 * Counts of onResume and onPause calls that arrived before binding, replayed in
	 * onServiceConnected.
	 */
	private int haveResume = 0,havePause = 0;
	private Tracker mTracker = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_album);
		initial();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Sends a screen view each time the activity starts, when analytics is available.
		if (mTracker != null) {
			mTracker.setScreenName("選擇相簿");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		myService = null;
		bindService(new Intent(this, SocketService.class),myServiceConnect,Service.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The binding lasts from onStart to onStop; clearing myService makes later lifecycle calls
		// be counted instead.
		unbindService(myServiceConnect);
		myService = null;		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(myService != null)
			myService.ActivityOnResume();
		else
			haveResume++;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(myService != null)
			myService.ActivityOnPause();
		else
			havePause++;
	}

	private void initial(){
		if(Utl.checkPlayServices(this)) {
			AnalyticsApplication application = (AnalyticsApplication) getApplication();
			mTracker = application.getDefaultTracker();
		}
		allAlbumList = new ArrayList<HashMap<String,Object>>();
		// Fills allAlbumList before the adapter is built; the click handler reads each entry's
		// PATH and NAME keys.
		Utl.calculateFilesFromMediaStore(SelectAlbum.this,allAlbumList);
		
		SelectAlbumAdapter adapter = new SelectAlbumAdapter(this,allAlbumList, null);
		ListView myListView = (ListView)findViewById(R.id.activity_select_album_listView);
		myListView.setAdapter(adapter);
		myListView.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> album = allAlbumList.get(position);
				Intent selectPhotoIntent = new Intent(SelectAlbum.this, SelectPhoto.class);
				selectPhotoIntent.putExtra("PATH",(String)album.get("PATH"));
				selectPhotoIntent.putExtra("NAME",(String)album.get("NAME"));
				startActivityForResult(selectPhotoIntent, selectPhotoRequestCode);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result leaves the album list open.
		if(resultCode != Activity.RESULT_OK)
			return;

		if(requestCode == selectPhotoRequestCode){
			// Passes SelectPhoto's data intent back as this activity's own result.
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	private ServiceConnection myServiceConnect = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			myService = ((SocketService.LocalBinder)service).getService();
			if(myService != null){
				// Pending resume calls are replayed before pause calls, whatever order they first
				// arrived in.
				while(haveResume > 0){
					haveResume--;
					myService.ActivityOnResume();
				}
				
				while(havePause > 0){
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
}

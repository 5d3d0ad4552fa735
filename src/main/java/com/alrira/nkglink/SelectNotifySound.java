/*
 * Lets the user choose the notification sound for one friend, identified by the "ID" extra. The
 * sound list comes from Utl.getNotifiSound, and each row gets SELECTED set to YES or NO. The
 * friend's current NOTIFY_FILE is marked and scrolled into view. Tapping a row moves the mark and
 * previews that sound through a single MediaPlayer. The apply button stores the marked file and
 * title for the friend and closes. prePosition, the index of the marked row, is shared by the
 * setup code, the row listener and the apply button. SocketService is bound only to forward resume
 * and pause, with the same queued-counter scheme used by the other screens.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.SelectNotifySoundAdapter;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectNotifySound extends Activity implements OnCompletionListener
{
    private    ListView 					      sound_lv;
    private    Button 					          apply_bn;
    private    SelectNotifySoundAdapter 	    soundAdapter ;	
    private    ArrayList<HashMap<String, String>>   allSoundList = null;
    /**
     * At most one player exists; stopPlayer releases it and sets the field to null before any new
     * one is made.
     */
    private    MediaPlayer                          player         = null ;

    private    String                               friendNotifyFile = null ;
    private    String                               friendId ;
    /**
     * -1 means no row is marked; apply then saves nothing.
     */
    private    int                                  prePosition ;

    private    SocketService						myService = null;
    /**
     * These count resume and pause calls made before the service was bound, and onServiceConnected
     * replays them.
     */
    private    int 								haveResume = 0;
    private    int 								havePause = 0;
    private    Tracker 							mTracker = null;


    //<取得服務的連結物件>
    private ServiceConnection myServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {  //連結後用IBinder呼叫取得自定義的服務物件
            myService = ((SocketService.LocalBinder) service).getService();
            if( myService != null ) {
                while( haveResume > 0 ) {                              //跳轉頁回來時,連上服務才做resume
                    haveResume-- ;
                    myService.ActivityOnResume() ;
                }
                while( havePause > 0 ) {
                    havePause-- ;
                    myService.ActivityOnPause() ;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myService = null;
        }
    };
    //</取得服務的連結物件>


    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_notify_sound);
		initial() ;	
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
        if( mTracker != null ) {
            mTracker.setScreenName("\u9078\u64c7\u901a\u77e5\u97f3\u6548");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());   //記錄次數
        }

        // Cleared before binding so that early lifecycle calls go to the counters.
        myService = null ;
        bindService(new Intent(this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE) ;  //連繫服務
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
        unbindService(myServiceConnect); 					//中斷服務
        myService = null ;
	}
	
	@Override
	protected void onResume() {   //重新取得焦點
	    super.onResume();
        if( myService != null )
            myService.ActivityOnResume() ;
        else
            haveResume++ ;
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
        if( myService != null )
            myService.ActivityOnPause() ;
        else
            havePause++ ;
	}

	@Override
	protected void onDestroy() {
	    // Releases any preview still playing so the player does not outlive the activity.
	    stopPlayer() ;
	    super.onDestroy();
	}

    //<實作接口方法>
    @Override
    public void onCompletion(MediaPlayer player)
    {
        // Releasing at the end of playback leaves player null, and that is what lets a second tap
        // on the same row play it again.
        stopPlayer() ;
    }
    //</實作接口方法>

    private void initial()
	{
        if( Utl.checkPlayServices(this) ) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }

	    Bundle bundle = getIntent().getExtras();
        if( bundle != null ) {
            // Without extras, friendId stays null and is still used for the query below and for
            // the update on apply.
            friendId = bundle.getString("ID");
        }
        HashMap<String, String> friendData = new HashMap<String, String>() ;
        // NOTIFY_FILE is read only when the friend row was found; otherwise friendNotifyFile stays
        // null and no row is marked.
        if( NKGonLineDBUtl.dbQueryFriend(this, friendId, friendData) == true ) {
            friendNotifyFile = friendData.get("NOTIFY_FILE") ; //取得朋友通知音效檔
        }

        prePosition = -1 ;
		apply_bn = (Button)findViewById(R.id.activity_select_notify_sound_button);
		allSoundList = new ArrayList<HashMap<String, String>>() ;
        Utl.getNotifiSound(this, allSoundList) ;
        for( int i = 0; i < allSoundList.size(); i++ ) {
            HashMap<String, String> map = allSoundList.get(i) ;
            // Matching ignores case. If several rows match, each is marked YES but prePosition
            // keeps the last one.
            if( friendNotifyFile != null && friendNotifyFile.equalsIgnoreCase(map.get("FILE_NAME")) ) {
                map.put("SELECTED", "YES") ;
                prePosition = i ;
            }
            else
                map.put("SELECTED", "NO") ;

            allSoundList.set(i, map) ;
        }

		sound_lv = (ListView)findViewById(R.id.activity_select_notify_sound_listView);
        soundAdapter = new SelectNotifySoundAdapter(this, allSoundList) ;
		sound_lv.setAdapter(soundAdapter);
		if( prePosition >= 0 ) {
		    // post defers setSelection until the ListView has handled its new adapter, so the
		    // marked row can be scrolled into view.
		    sound_lv.post(new Runnable() {
                @Override
                public void run() {
                    sound_lv.setSelection(prePosition);
                }
            }) ;
        }

		setListeners();
	}
	
	private void setListeners()
	{
		sound_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> map = null ;
                // The old mark is cleared first, so only one row is YES after the tap.
                if( prePosition >= 0 ) {
                    map = allSoundList.get(prePosition) ;
                    map.put("SELECTED", "NO") ;
                    allSoundList.set(prePosition, map) ;
                }
                map = allSoundList.get(position) ;
                map.put("SELECTED", "YES") ;
                allSoundList.set(position, map) ;
                soundAdapter.notifyDataSetChanged();
                // Tapping the row that is already playing does not restart it. A different row, or
                // the same row after playback ended (player null), starts a new player. For
                // example, tapping row 2 twice quickly plays it once.
                if( prePosition != position || player == null ) {
                    stopPlayer() ;
                    player = new MediaPlayer() ;  //播放新音效
                    player.setOnCompletionListener(SelectNotifySound.this);
                    Utl.playSound(player, map.get("FILE_NAME")) ;
                }
                prePosition = position ;
			}
		});

		apply_bn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // With nothing marked, apply just closes without writing.
                if( prePosition >= 0 ) {
                    HashMap<String, String> map = allSoundList.get(prePosition) ;
                    NKGonLineDBUtl.dbUpdateFriendNotifyFile(SelectNotifySound.this, friendId, map.get("FILE_NAME"), map.get("TITLE") ) ;
                    stopPlayer() ;
                }
                finish() ;
			}
		});
	}

    /**
     * Safe to call repeatedly: the null check skips the release when no player exists.
     */
    private void stopPlayer() {
	    if( player != null ) {
            player.release();
            player = null;
        }
    }
}

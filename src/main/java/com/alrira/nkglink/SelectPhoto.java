/*
 * Shows the images from the folder given by the "PATH" extra in a grid and lets the user tick up
 * to maxImageSelect of them. The ids and file names of the ticked images are returned to the
 * caller through setResult. If the extras, PATH or NAME is missing, the activity finishes at once;
 * NAME is only checked for null. imageCount is the shared state that tracks ticks and drives the
 * counter text, the send button's enabled state and the size of the result arrays. SocketService
 * is bound only to forward resume and pause calls, queued in counters until the connection
 * arrives.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.SelectPhotoAdapter;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectPhoto extends Activity 
{
    private TextView 	           count_tv;
    private Button                 send_bn;

    private SelectPhotoAdapter     selectPhotoAdapter = null ;
    private ArrayList<HashMap<String, Object>>  allPhotoList = null;

    /**
     * Must equal the number of rows whose SELECT is true, because the send handler sizes its
     * arrays from it.
     */
    private int                    imageCount ;
    private final int              maxImageSelect = 10 ;

    private SocketService	       myService         = null;
    /**
     * These count resume and pause calls made before the service was bound, and onServiceConnected
     * replays them.
     */
    private int 				   haveResume        = 0;
    private int 				   havePause         = 0;
    private Tracker 			   mTracker          = null ;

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
		setContentView(R.layout.activity_select_photo);
		initial() ;
	}
	
	@Override
	protected void onStart() 
	{
	    super.onStart();
        if( mTracker != null ) {
            mTracker.setScreenName("\u9078\u64c7\u8981\u50b3\u9001\u7684\u7167\u7247");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());   //記錄次數
        }

	    // Cleared before binding so early lifecycle calls are counted rather than sent.
	    myService = null ;
        bindService(new Intent(this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE) ;  //連繫服務
	}
	
	@Override
	protected void onStop() 
	{
	    super.onStop();
        unbindService(myServiceConnect); 					//中斷服務
        myService = null ;
	}
	
	@Override
	protected void onResume()   //重新取得焦點
	{
	    super.onResume();
        if( myService != null )
            myService.ActivityOnResume() ;
        else
            haveResume++ ;
	}
	
	@Override
	protected void onPause() 
	{
	    super.onPause();
        if( myService != null )
            myService.ActivityOnPause() ;
        else
            havePause++ ;
	}

    private void initial() {
        if( Utl.checkPlayServices(this) ) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }

        Bundle bundle = getIntent().getExtras();
        // Returning here skips building the grid and its listeners; finish only takes effect after
        // onCreate returns.
        if( bundle == null ) {
            finish() ;
            return ;
        }
        String target_path = bundle.getString("PATH");
        String owner       = bundle.getString("NAME");
        if( target_path == null || owner == null ) {
            finish() ;
            return ;
        }


        imageCount = 0 ;
        allPhotoList = new ArrayList<HashMap<String, Object>>() ;
        // Each row is expected to carry FILE_NAME as a String and ID as a Long, which the send
        // handler reads.
        Utl.selectFilesFromMediaStore(this, target_path, allPhotoList); //取得資料夾裡的所有圖片

        //設定每個圖片項目是否被選到
        for( int i = 0; i < allPhotoList.size(); i++ ) {
            HashMap<String, Object> rowData = allPhotoList.get(i) ;
            // Every row starts unticked with a Boolean SELECT, so the send loop can unbox SELECT
            // for every row.
            rowData.put( "SELECT", false);
            allPhotoList.set(i, rowData);
        }

        selectPhotoAdapter = new SelectPhotoAdapter(this, allPhotoList ) ;
        GridView grid_view = (GridView)findViewById(R.id.activity_select_photo_gridView) ;
        grid_view.setAdapter(selectPhotoAdapter);

        send_bn = (Button)findViewById(R.id.activity_select_photo_send_Button) ;
        send_bn.setEnabled(false);

        grid_view.setOnScrollListener( new AbsListView.OnScrollListener() {
            // Each listener instance keeps its own flag.
            private boolean isBusy = false;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch(scrollState) {
                    case SCROLL_STATE_FLING :
                        isBusy = true ;
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL :
                        isBusy = false ;
                        break;
                    // The grid redraws once when a fling comes to rest; a touch scroll clears the
                    // flag, so it causes no extra redraw.
                    case SCROLL_STATE_IDLE :
                        if(isBusy) {
                            selectPhotoAdapter.notifyDataSetChanged();
                            isBusy = false ;
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        } );

        count_tv = (TextView)findViewById(R.id.activity_select_photo_count_textView);
        count_tv.setText(Integer.toString(imageCount) + "/" + Integer.toString(maxImageSelect));

        grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> rowData = allPhotoList.get(position);
                // The tapped row's CheckBox, not the SELECT value, decides whether this tap
                // unticks or ticks.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.adapter_select_photo_checkBox);
                if (checkBox.isChecked())  //取消選到的圖片
                {
                    imageCount-- ;
                    checkBox.setChecked(false);
                    rowData.put( "SELECT", false);
                    allPhotoList.set(position, rowData);
                } else if (imageCount >= maxImageSelect) {
                    Toast.makeText(SelectPhoto.this, "最多只能選" + Integer.toString(maxImageSelect) + "張", Toast.LENGTH_SHORT).show();
                } else  //選到圖片
                {
                    imageCount++ ;
                    checkBox.setChecked(true); // 打勾
                    rowData.put( "SELECT", true);
                    allPhotoList.set(position, rowData);
                }

                // 顯示選擇照片數目
                count_tv.setText(Integer.toString(imageCount) + "/" + Integer.toString(maxImageSelect));

                // 設定是否能發送
                if (imageCount > 0)
                    send_bn.setEnabled(true);
                else
                    send_bn.setEnabled(false);
            }
        });

        //<設定發送事件聆聽器>
        send_bn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Guards the array allocation below against a zero count.
                if (imageCount <= 0)
                    return;

                // Both arrays have exactly imageCount slots. For example, 3 ticks among 50 photos
                // give arrays of length 3, filled at idx 0 to 2 in grid order.
                String[] imageArray = new String[imageCount];
                long[] idArray = new long[imageCount];

                // 取得選擇的圖片
                int idx = 0;
                for (int i = 0; i < allPhotoList.size(); i++) {

                    // 取得選擇的檔名
                    HashMap<String, Object> map = allPhotoList.get(i);
                    if ((Boolean) map.get("SELECT")) {
                        imageArray[idx] = (String) map.get("FILE_NAME");  //檔名
                        idArray[idx] = (Long) map.get("ID");               //流水號
                        idx++;
                    }
                }
                Intent intent = new Intent();
                // ID is sent as a long[] and FILE_NAME as a String[], and matching indexes
                // describe the same photo.
                intent.putExtra("ID", idArray);
                intent.putExtra("FILE_NAME", imageArray);
                setResult(RESULT_OK, intent);
                finish();   //回上次頁面
            }
        });
        //</設定發送事件聆聽器>
    }
}

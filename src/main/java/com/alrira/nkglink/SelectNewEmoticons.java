/*
 * Lists the emoticon sets stored locally with status "N" (queried with "DESC" ordering) and opens
 * PreviewEmoticons for a tapped set. While started, it listens on a package-scoped broadcast and
 * binds SocketService. It asks the service for emoticon data through sendLeadingCodeJ, either when
 * the binding completes or when a SOCKET_CONNECT broadcast arrives. An EMOTICONS_CONTENT reply is
 * merged into the database, reloaded into the list, and used to request any missing first images.
 * allEmoticonsList is the one list the adapter holds, so every reload passes that same object to
 * dbQueryAllEmoticons and then calls notifyDataSetChanged instead of replacing the reference.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.SelectNewEmoticonsAdapter;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectNewEmoticons extends Activity 
{
    /**
     * Built in initial from the package name, and onStart uses the same string for its filter, so
     * initial (run from onCreate) must come before any registration.
     */
    private String 							MY_BROADCAST;              //自定義廣播名字
    /**
     * onActivityResult matches this code to know that a PreviewEmoticons result has come back.
     */
    private final static int                previewEmoticonsRequestCode = 1;
    private    ListView 				        emoticons_lv;
    private    SelectNewEmoticonsAdapter    selectNewEmoticonsAdapter   = null;
    private    ArrayList<HashMap<String, Object>> allEmoticonsList     = null;

    private    SocketService						myService = null;
    /**
     * haveResume and havePause count lifecycle calls made while myService was null;
     * onServiceConnected replays them. For example, onStart binds asynchronously and onResume runs
     * before the connection, so haveResume becomes 1 and ActivityOnResume is sent once after
     * binding.
     */
    private    int 								haveResume = 0;
    private    int 								havePause = 0;
    private    Tracker 							mTracker = null;
    /**
     * Reset only in initial, not in onStart, so stopping and restarting the same activity does not
     * send the request again.
     */
    private    boolean                          haveRefreshEmoticons;

    //<取得服務的連結物件>
    private ServiceConnection myServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {  //連結後用IBinder呼叫取得自定義的服務物件
            // The cast relies on SocketService returning its LocalBinder for this in-process
            // binding.
            myService = ((SocketService.LocalBinder) service).getService();
            if( myService != null ) {                                  //服務有連上
                // Each loop drains its counter to zero, so every queued call is forwarded exactly
                // once, with all resumes sent before all pauses.
                while( haveResume > 0 ) {                              //跳轉頁回來時,連上服務才做resume
                    haveResume-- ;
                    myService.ActivityOnResume() ;
                }
                while( havePause > 0 ) {
                    havePause-- ;
                    myService.ActivityOnPause() ;
                }
            }
            // A successful request sets haveRefreshEmoticons, so it goes out at most once per
            // activity instance. A failed send leaves it false, so a later SOCKET_CONNECT broadcast
            // can try again.
            if( myService != null && !haveRefreshEmoticons )  {  //已連上服務,檢查表情圖片
                if( myService.sendLeadingCodeJ() == false ) {
                    //提示使用者重試
                    Toast.makeText(SelectNewEmoticons.this, R.string.retry_emoticons_prompt, Toast.LENGTH_LONG).show() ;
                }
                else
                    haveRefreshEmoticons = true ;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With myService null again, later onResume and onPause calls go back to the counters.
            myService = null;
        }
    };
	//</取得服務的連結物件>

    //<自定義廣播接收器>
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // TYPE chooses the action, and CONTENT carries its payload.
            String type     = intent.getStringExtra("TYPE") ;
            if( type.equalsIgnoreCase("EMOTICONS_CONTENT") ) {
                String content  = intent.getStringExtra("CONTENT") ;
                updateEmoticonsContent(content) ;  //更新表情圖片相關資料
            }
            else if( type.equalsIgnoreCase("SOCKET_CONNECT") )  {  //與伺服器連線後
                // This uses the same guard as onServiceConnected, so whichever of the two finds
                // the service ready first sends the request.
                if( myService != null && !haveRefreshEmoticons) {  //取得表情資料
                    if( myService.sendLeadingCodeJ() == false ) {
                        //提示使用者重試
                        Toast.makeText(SelectNewEmoticons.this, R.string.retry_emoticons_prompt, Toast.LENGTH_LONG).show() ;
                    }
                    else
                        haveRefreshEmoticons = true ;
                }
            }
            else if( type.equalsIgnoreCase("REFRESH_EMOTICONS_DOWNLOAD_OK") ) {   //表情圖片檔下載完成
                String name = intent.getStringExtra("CONTENT");
                // Only a set's first image (compared upper-cased, so letter case does not matter)
                // triggers a redraw, matching the "_1.png" names requested in
                // updateEmoticonsContent.
                if( name.toUpperCase().contains("_1.PNG") )
                    selectNewEmoticonsAdapter.notifyDataSetChanged();
            }
        }
    };
	//</自定義廣播接收器>

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_new_emoticons);
        initial() ;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mTracker exists only when the Play Services check in initial passed; otherwise no
        // screen-view hit is sent.
        if( mTracker != null ) {
            mTracker.setScreenName("\u8868\u60c5\u5716\u5eab");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());   //記錄次數
        }

        // Android 13 (TIRAMISU) added the exported flag for runtime receivers;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
            registerReceiver(myBroadcastReceiver, new IntentFilter(MY_BROADCAST), Context.RECEIVER_NOT_EXPORTED);  //註冊自定義廣播接收器
        else
            registerReceiver(myBroadcastReceiver, new IntentFilter(MY_BROADCAST));  //註冊自定義廣播接收器

        // Cleared before binding so onResume and onPause calls made before the connection arrives
        // are counted, not sent.
        myService = null ;
        bindService(new Intent(this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE) ;  //連繫服務
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This pairs with the registration and bind in onStart, so each start/stop cycle registers
        // and binds once.
        unregisterReceiver(myBroadcastReceiver);   //取消註冊自定義廣播接收器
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled preview leaves the list as it is.
        if( resultCode != RESULT_OK )
            return ;
        if( requestCode == previewEmoticonsRequestCode ) {
            // The preview may have changed a set's status, so the "N" rows are reloaded; when none
            // remain, this screen closes.
            NKGonLineDBUtl.dbQueryAllEmoticons(this, allEmoticonsList, "N", "DESC");
            selectNewEmoticonsAdapter.notifyDataSetChanged();
            if(allEmoticonsList.size() == 0 )  //如果沒有新表情圖片,則返回表情圖片庫頁
                finish() ;
        }
    }


    private void initial() {
        if( Utl.checkPlayServices(this) ) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }
        MY_BROADCAST    = getPackageName() + ".my_broadcast" ;   //自定義廣播名字

        allEmoticonsList = new ArrayList<HashMap<String, Object>>() ;
        // The first fill comes from the local database before any server data arrives.
        NKGonLineDBUtl.dbQueryAllEmoticons(this, allEmoticonsList, "N", "DESC") ;
        selectNewEmoticonsAdapter = new SelectNewEmoticonsAdapter(this, allEmoticonsList) ;

        emoticons_lv = (ListView)findViewById(R.id.activity_select_emoticons_listView);
        emoticons_lv.setAdapter(selectNewEmoticonsAdapter);

        haveRefreshEmoticons = false ;

        setListeners() ;  //設定事件聆聽器
    }

    private void setListeners() {
        emoticons_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter shows.
                HashMap<String, Object> rowData = allEmoticonsList.get(position) ;
                Intent previewEmoticonsIntent = new Intent(SelectNewEmoticons.this, PreviewEmoticons.class);
                previewEmoticonsIntent.putExtra("KIND",     (String)rowData.get("KIND")) ;
                previewEmoticonsIntent.putExtra("NAME",     (String)rowData.get("NAME")) ;
                // NUMBER is stored in the row as an Integer, so it is sent as an int extra.
                previewEmoticonsIntent.putExtra("NUMBER",   (Integer)rowData.get("NUMBER")) ;
                previewEmoticonsIntent.putExtra("FILE_NAME", (String)rowData.get("FILE_NAME"));
                startActivityForResult(previewEmoticonsIntent, previewEmoticonsRequestCode);
            }
        });
    }

    /**
     * content is a flat ";"-separated list of kind;name;number triples. For "A;Cats;8;B;Dogs;6":
     * i=0 gives kind A, name Cats, number 8; i=3 gives B, Dogs, 6. An incomplete trailing triple
     * or a non-numeric number throws, and the exception is caught below. Rows written before the
     * throw stay in the database, but the list is not reloaded.
     */
    private void updateEmoticonsContent(String content) {
        try {
            String [] collection      = content.split(";") ;                        //拆解表情圖片相關資料
            for( int i = 0; i < collection.length; i += 3 ) {                       //每三筆表情圖片相關資料放入資料庫
                String kind        = collection[i] ;
                String name        = collection[i + 1] ;
                int    number      = Integer.parseInt(collection[i + 2]);
                //確認資料庫是否有該表情圖片相關資料
                long id = NKGonLineDBUtl.dbInsertEmoticons(this, kind, name, "N", number) ;
                if( id < 0 )
                    NKGonLineDBUtl.dbUpdateEmoticons(this, kind, name, number) ;
            }

            NKGonLineDBUtl.dbQueryAllEmoticons(this, allEmoticonsList, "N", "DESC");
            if( allEmoticonsList.size() > 0 ) {  //下載新表情圖片
                for( int i = 0; i < allEmoticonsList.size(); i++ ) {
                    HashMap<String, Object> rowData = allEmoticonsList.get(i) ;
                    // For example, KIND "A" gives "emoticons_A_1.png", the set's first image,
                    // which the download-complete broadcast is checked against.
                    String image_file_name = "emoticons_" + rowData.get("KIND") + "_" + 1 + ".png";
                    // Only images not yet recorded are requested, and only while the service is
                    // bound; otherwise the download waits for a later content message.
                    if( NKGonLineDBUtl.dbExistImage(this, image_file_name) == false ) {
                        if( myService != null )
                            myService.downloadFile(image_file_name, "ILL", (String)rowData.get("KIND")) ;
                    }
                }
                // Rows are redrawn now with whatever images exist; each finished "_1" download
                // redraws again through the receiver.
                selectNewEmoticonsAdapter.notifyDataSetChanged();
            }
            else {  //沒有新表情圖片,則告知用戶
                Toast.makeText(this, getResources().getString(R.string.no_new_emoticons), Toast.LENGTH_LONG).show() ;
            }
        }
        catch (Exception e) {  //捕捉例外
            e.printStackTrace();
        }
    }
}

/*
 * Shows the update notes screen: a fixed logo image and the app's version name from
 * Utl.getAppVersionName. Between onStart and onStop it binds SocketService only to forward resume
 * and pause events. Events that arrive before the binding connects are counted, then replayed in
 * onServiceConnected, resumes first and pauses after. A screen view goes to Analytics on each
 * start when initial obtained a tracker.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

public class ShowUpdateDoc extends Activity {
    private SocketService myService = null;
    /**
     * Events seen while unbound, replayed and counted down to zero once the service connects.
     */
    private int haveResume = 0,havePause = 0;
    private Tracker mTracker =  null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_update);
        initial();
    }
    @Override
    protected void onStart() {
        super.onStart();

        if(mTracker != null) {
            mTracker.setScreenName("更新說明");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Cleared so nothing calls a previous instance before the asynchronous binding connects.
        myService = null;
        Intent intent = new Intent(this, SocketService.class);
        bindService(intent, myServiceConnect, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bindService call in onStart.
        unbindService(myServiceConnect);
        myService = null;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Counted rather than lost when the binding has not connected yet, as on the first
        // onResume after onStart.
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
    private ServiceConnection myServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            // The cast expects the service's LocalBinder, whose getService gives the instance used
            // for forwarding.
            myService = binder.getService();
            if(myService != null) {
                // replay lifecycle events that happened before the service was bound
                while(haveResume > 0) {
                    haveResume--;
                    myService.ActivityOnResume();
                }
                while(havePause > 0) {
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
    private void initial() {
        // The tracker stays null when this check fails, and onStart then skips the screen view.
        if(Utl.checkPlayServices(ShowUpdateDoc.this)) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }
        ImageView logo_iv = (ImageView)findViewById(R.id.show_update_logo_imageView);
        logo_iv.setImageResource(R.drawable.nkglink_doc);
        TextView version_tv = (TextView)findViewById(R.id.show_update_version_textView);
        // The version name is shown exactly as returned, with no prefix.
        String appVersion = Utl.getAppVersionName(ShowUpdateDoc.this);
        version_tv.setText(appVersion);
    }
}

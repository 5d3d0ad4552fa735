/*
 * Asks for a mobile number and passes it, with the device's country code, to WaitVerify. onCreate
 * builds the view, reads the stored verification info, records that verification is running, and
 * shows a toast if a number was already verified. SocketService is bound from onStart to onStop,
 * and each resume and pause is forwarded to it or counted until the connection arrives. Analytics
 * runs only when the Play Services check passes.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.util.HashMap;

public class VerifyPhoneNumber extends Activity{
    /**
     * Set once by initial from Utl.getCountryCode, shown on screen and passed on to WaitVerify.
     */
    private String countryCode;
    /**
     * The number read by getVerify from the stored verification info; a non-empty value makes
     * onCreate show the already-verified toast.
     */
    private String myMobile;

    private EditText phoneNumber_et;
    private Button startVerify_bn;

    private SocketService myService = null;
    private int haveResume = 0, havePause = 0;

    private Tracker mTracker = null;

    private ServiceConnection myServiceConnect = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            myService = ((SocketService.LocalBinder)service).getService();
            if(myService!=null){
                while(haveResume>0){
                    haveResume--;
                    myService.ActivityOnResume();
                }
                while(havePause>0){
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
        setContentView(R.layout.activity_verify_phonenumber);

        initial();

        // Saved every time this screen is created, before the user enters anything.
        PreferenceForLink.saveIsRunVerify(this);

        // myMobile is set by initial through getVerify, so this check has to stay after initial.
        if(myMobile.length()>0){
            Toast.makeText(this, getResources().getString(R.string.phone_number) +" : "+ myMobile +
                    getResources().getString(R.string.already_verify), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mTracker != null) {
            mTracker.setScreenName("驗證手機號碼");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Cleared so that lifecycle events before the new connection are counted and replayed by
        // onServiceConnected.
        myService = null;
        bindService(new Intent(VerifyPhoneNumber.this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE);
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
        if(myService!=null){myService.ActivityOnResume();}
        else{haveResume += 1;}
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(myService!=null){myService.ActivityOnPause();}
        else{havePause += 1;}
    }

    private void initial(){
        if(Utl.checkPlayServices(this)) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }

        countryCode = Utl.getCountryCode(this);

        TextView countryCode_tv = (TextView) findViewById(R.id.activity_verify_phonenumber_countrycode_textView);
        countryCode_tv.setText(getResources().getString(R.string.country_code) + "：" + countryCode);

        phoneNumber_et = (EditText) findViewById(R.id.activity_verify_phonenumber_editText);
        startVerify_bn = (Button) findViewById(R.id.activity_verify_phonenumber_button);

        getVerify();

        startVerify_bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = phoneNumber_et.getText().toString().trim();
                // A number shorter than six characters after trimming is ignored, and no message
                // is shown.
                if(mobile.length() < 6){ return; }

                Intent gotowaitVerify = new Intent(VerifyPhoneNumber.this, WaitVerify.class);
                gotowaitVerify.putExtra("COUNTRY_CODE", countryCode);
                gotowaitVerify.putExtra("MOBILE", mobile);
                // Started without asking for a result, and this screen finishes, so WaitVerify
                // takes over the flow.
                startActivity(gotowaitVerify);

                VerifyPhoneNumber.this.finish();
            }
        });
    }


    private void getVerify(){
        HashMap<String, Object> verifyCfg = new HashMap<>();
        // getVerifyInfo fills the map passed in; only its MOBILE entry is read here.
        PreferenceForLink.getVerifyInfo(this, verifyCfg);
        myMobile = (String) verifyCfg.get("MOBILE");
    }
}

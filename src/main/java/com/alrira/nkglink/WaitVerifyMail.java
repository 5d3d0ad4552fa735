/*
 * Confirms a mail address by checking a code the user types against a code passed in the launching
 * intent, along with the mail address and a name. Like the phone screen, it binds SocketService
 * between onStart and onStop and replays counted resume and pause events once connected. A match
 * shows a success dialog whose OK button saves the mail and name, notifies the service and returns
 * RESULT_OK. A mismatch shows an error dialog that closes the activity without setting a result,
 * so the caller receives RESULT_CANCELED.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.alrira.nkglink.utility.PreferenceForLink;

public class WaitVerifyMail extends Activity {
	
	private SocketService myService = null;
	private EditText code_et = null;
	private Button ok_bt = null;
	
	/**
	 * The three values come from the intent extras, and all must be present and non-empty.
	 */
	private String inpMail = null;
    private String inpName = null;
    private String inpCode = null;
	
	/**
	 * Resume and pause events received while the service is not yet connected are counted here.
	 */
	private int haveResume = 0;
    private int havePause = 0;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wait_verify_mail);
		initial();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		myService = null;
		Intent myIntent = new Intent(WaitVerifyMail.this, SocketService.class);
		bindService(myIntent, myServiceConnect, BIND_AUTO_CREATE);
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
        if(myService != null)
              myService.ActivityOnResume();
        else
              haveResume = haveResume + 1;
	}

	@Override
	protected void onPause() {
		super.onPause();
        if(myService != null)
              myService.ActivityOnPause();
        else
              havePause = havePause + 1;
	}

	private void initial(){
		Intent intent = getIntent();
		Bundle mBundle = intent.getExtras();
		
		this.inpMail = mBundle.getString("MAIL");
		this.inpName = mBundle.getString("NAME");
		this.inpCode = mBundle.getString("CODE");
		
		if(inpMail == null || inpName == null || inpCode == null || 
				inpMail.length() == 0 || inpName.length() == 0 || inpCode.length() == 0){
			// Ends the screen without attaching listeners when any extra is missing or empty.
			finish();
		}
		else {
			code_et = (EditText)findViewById(R.id.wait_verify_mail_code_edit);
			ok_bt = (Button)findViewById(R.id.wait_verify_mail_next_Button);
			setListeners();
		}
		
	}
	
    private ServiceConnection myServiceConnect = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            myService = ((SocketService.LocalBinder) service).getService();
            if (myService != null) {
                  // Replays all counted resumes first and then all pauses.
                  while (haveResume > 0) {
                        haveResume = haveResume - 1;
                        myService.ActivityOnResume();
                  }
                  while (havePause > 0) {
                        havePause = havePause - 1;
                        myService.ActivityOnPause();
                  }
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            myService = null;
        } 
    };
    
    private void setListeners(){
    	
    	ok_bt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Surrounding spaces are trimmed, so " 1234 " matches "1234"; otherwise the
				// comparison is exact and case-sensitive.
				String mCode = code_et.getText().toString().trim();
				try{
					if(mCode.equals(inpCode)){
						
						String title = getResources().getString(R.string.verify_mail);
                        String message =getResources().getString(R.string.verify_success);
						
						AlertDialog.Builder dialog = new AlertDialog.Builder(WaitVerifyMail.this)
                        .setTitle(title)
                        .setMessage(message);
                        dialog.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0,  int arg1) {
								// Saving happens only on OK; dismissing the dialog another way
								// leaves nothing saved and keeps the screen open.
								PreferenceForLink.saveIdName(WaitVerifyMail.this,inpMail,inpName);
					        	
						        if(myService != null){
						            myService.idChanegeProcess();
						        }
						        
						        setResult(RESULT_OK);
						        finish();
							}});
                        dialog.show(); 
					}
					else{
						String title=getResources().getString(R.string.verify_mail);
						String message=getResources().getString(R.string.verify_error);
						
						AlertDialog.Builder dialog = new AlertDialog.Builder(WaitVerifyMail.this)
						.setTitle(title)
                        .setMessage(message);
						
						dialog.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// Finishes without setResult, so the caller gets the default
								// RESULT_CANCELED.
								finish();							
							}});
                        dialog.show(); 		
					}
				}catch (Exception e) {
					// Errors are only printed and logged, and the screen stays as it was.
					e.printStackTrace();
					Log.v("WaitVerifyMail","error="+e.getMessage());
				}
			}
		});
    }
}

/*
 * Verifies a phone number by texting a random four-digit code to it through SmsManager, then
 * accepting that code either typed by the user or read from the incoming SMS. The activity binds
 * to SocketService between onStart and onStop. Resume and pause events that arrive while unbound
 * are counted and replayed to the service when it connects, and the first connection also sends
 * the first SMS. verifyCode is the shared state: the send paths set it, the button and the SMS
 * receiver compare against it, and a failed attempt clears it. On success the country code and
 * mobile are saved and the service is notified.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

public class WaitVerify extends Activity{

	/**
	 * Null whenever the activity is not bound; lifecycle calls made while it is null are counted
	 * rather than forwarded.
	 */
	private SocketService myService = null;
	
	private String mobile,countryCode;
	/**
	 * Set false in initial and true on the first service connection, so the automatic SMS goes out
	 * once per activity instance even though onStart rebinds each time; the resend button ignores
	 * it.
	 */
	private boolean isSendMessage;
	/**
	 * Empty until a code is sent and emptied again by doVerifyFalse, so only a freshly sent code
	 * can match.
	 */
	private String verifyCode;
	/**
	 * The SMS receiver uses this prefix both to recognise the verification message and to strip it
	 * off, leaving just the code.
	 */
	private final String verifyMessage = "Your Link verify code : ";
	
	private EditText verify_et = null;
	private Button startVerift_bn = null,resend_bn = null;
	
	/**
	 * Counts resumes and pauses that happened before onServiceConnected, because bindService
	 * completes asynchronously.
	 */
	private int haveResume = 0;
    private int havePause = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wait_verify);
		
		Intent intent = getIntent();
		Bundle mBundle = intent.getExtras();
		
		// If either extra is missing, initial is skipped and neither button gets a listener.
		countryCode = mBundle.getString("COUNTRY_CODE");
		mobile = mBundle.getString("MOBILE");
		
		if(countryCode != null && mobile != null){
			initial();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Cleared before binding so that onResume, which typically runs before the connection
		// completes, counts instead of calling a service from an earlier binding.
		myService = null;
		Intent myIntent = new Intent(WaitVerify.this, SocketService.class);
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// sendSmsMessage registers both; each unregisters itself once its broadcast has come
		try {
			unregisterReceiver(myBroadcastReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {
			unregisterReceiver(sendBroadcastReceiver);
		} catch (IllegalArgumentException e) {
		}
	}
	
	private void initial() {
		
		TextView mobile_tv = (TextView)findViewById(R.id.activity_wait_verify_mobile_textView);
		mobile_tv.setText(this.getResources().getString(R.string.phone_number)+"："+this.mobile);
		
		this.verify_et = (EditText)findViewById(R.id.activity_wait_verify_editText);
		this.startVerift_bn = (Button)findViewById(R.id.activity_wait_verify_start_button);
		this.resend_bn = (Button)findViewById(R.id.activity_wait_verify_resend_button);
		this.isSendMessage = false;
		this.verifyCode = "";
		
		startVerift_bn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				String en_verifyCode = verify_et.getText().toString();
				if(en_verifyCode.length() != 4){
					//驗證碼，輸入四碼數字
					Utl.ShowMessage(WaitVerify.this, getResources().getString(R.string.phone_verify), 
							getResources().getString(R.string.phone_verify_digits));
					return ;
				}
				
				// verifyCode has length 4 only after a send that has not been followed by a
				// failure, so after one wrong entry every entry fails until a resend.
				if(verifyCode.length() == 4){
					if(en_verifyCode.equals(verifyCode)){
						doVerifySuccess(false);
					}
					else{
						doVerifyFalse();
					}
				}
				else
					doVerifyFalse();
			}
		});
		
		resend_bn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(WaitVerify.this)
				.setTitle(getResources().getString(R.string.phone_verify))
				.setMessage(getResources().getString(R.string.phone_verify_reSend)+"\n"+ 
						getResources().getString(R.string.phone_verify_charge))
				.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {						
					}});
				
				dialog.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {						
						// The new code replaces the old one, so an earlier SMS no longer matches.
						verifyCode = getVerifyCode();
						sendSmsMessage(mobile, verifyMessage + verifyCode);						
					}});
					
				dialog.show();
			}
		});
	}

	private ServiceConnection myServiceConnect = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            myService = ((SocketService.LocalBinder) service).getService();
            if (myService != null) {
                  // Replays all counted resumes and then all counted pauses; the two are not
                  // interleaved in their original order.
                  while (haveResume > 0) {
                        haveResume = haveResume - 1;
                        myService.ActivityOnResume();
                  }
                  while (havePause > 0) {
                        havePause = havePause - 1;
                        myService.ActivityOnPause();
                  }
            }
            // send the verification SMS only on the first connection
            if(myService != null){
            	if(!isSendMessage){
            		isSendMessage = true;
            		verifyCode = getVerifyCode();
                	sendSmsMessage(mobile, verifyMessage + verifyCode);
                }
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            myService = null;
        } 
    };
	
    /**
     * Sends the SMS and registers two receivers: one for the send result delivered through the
     * PendingIntent, and one for incoming SMS so the code can be filled in automatically. Any
     * exception shows the same error message as a failed send.
     */
    private void sendSmsMessage(String mobile,String message) {

		try {
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SEND"), 0);
			//register the Broadcast Receivers
			registerReceiver(sendBroadcastReceiver, new IntentFilter("SMS_SEND"));
			
			IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			// Maximum priority makes this receiver one of the first to see the ordered SMS
			// broadcast, which lets abortBroadcast below keep it from lower-priority receivers.
			filter.setPriority(Integer.MAX_VALUE);
			registerReceiver(myBroadcastReceiver, filter);

			SmsManager sm = SmsManager.getDefault();
			// A null service-centre address uses the default one, and with no delivery intent only
			// the send result is reported.
			sm.sendTextMessage(mobile, null, message, pi, null);
			
			Toast.makeText(WaitVerify.this, 
					getResources().getString(R.string.phone_verify_wait), 
					Toast.LENGTH_LONG).show();
			
		} catch (Exception e) {
			e.printStackTrace();
			Utl.ShowMessage(WaitVerify.this, getResources().getString(R.string.phone_verify), 
					getResources().getString(R.string.phone_verify_error_online));
		} 
	}
    
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver(){

		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
				Bundle mbundle = intent.getExtras();
				// Only the first PDU is decoded, so a message split across several PDUs is read
				// only up to the end of its first part.
				Object[] mobj = (Object[]) mbundle.get("pdus");
				SmsMessage sm = SmsMessage.createFromPdu((byte[]) mobj[0]);				
				String smsText = sm.getMessageBody();
				// Removes the prefix wherever it appears, e.g. "Your Link verify code : 0427"
				// gives "0427"; the result is used only if the prefix was found.
				final String smsCode = smsText.replace(verifyMessage, "");
				
				 if(smsText.indexOf(verifyMessage) >= 0){
					 abortBroadcast();
					 unregisterReceiver(myBroadcastReceiver);
					 
					 verify_et.setText(smsCode);
					 // the code stays in view for 3 seconds before it is checked, without holding the screen
					 verify_et.postDelayed(new Runnable() {
						public void run() {
						 if(isDestroyed())
							 return;
						 // Compares against verifyCode as it stands when the delayed check runs,
						 // so a resend within those 3 seconds changes the expected code.
						 if(smsCode.equals(verifyCode)){
							 doVerifySuccess(true);
						 }
						 else{
							 doVerifyFalse();
						 }
					}}, 3000);
				 }
			}			
		}
	};
	
	private BroadcastReceiver sendBroadcastReceiver = new BroadcastReceiver() {  
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	        // RESULT_OK needs no action; the four listed failures show an error, and any other
	        // code passes silently.
	        switch(getResultCode()) {  
	           case Activity.RESULT_OK:  
	              break;  
	           case SmsManager.RESULT_ERROR_GENERIC_FAILURE:  
	           case SmsManager.RESULT_ERROR_RADIO_OFF:  
	           case SmsManager.RESULT_ERROR_NULL_PDU:  
	           case SmsManager.RESULT_ERROR_NO_SERVICE:  
	        	  Utl.ShowMessage(WaitVerify.this, getResources().getString(R.string.phone_verify), 
	        			  getResources().getString(R.string.phone_verify_error_online));
	              break;  
	        }  
	        // The receiver handles one result and then removes itself, so the next send must
	        // register it again.
	        unregisterReceiver(sendBroadcastReceiver);    
	     }  
	 };
	 
    private String getVerifyCode(){
    	// nextInt(10000) yields 0 to 9999 and %04d pads it to four digits, e.g. 42 becomes "0042",
    	// matching the length checks.
    	String number = String.format("%04d", new SecureRandom().nextInt(10000));
    	return number;
    }
    
    private void doVerifySuccess(boolean fromSms){
    	
    	// The number is saved before the service is told, so the identity change can use the new
    	// values.
    	PreferenceForLink.saveVerifyInfo(this, countryCode, mobile);
    	if(myService != null){
            myService.idChanegeProcess();
        }
    	
    	String message = getResources().getString(R.string.phone_verify_success);
    	
    	AlertDialog.Builder dialog = new AlertDialog.Builder(WaitVerify.this)
		.setTitle(getResources().getString(R.string.phone_verify))
		.setMessage(message);
		
		dialog.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {	
					 // The activity closes only when OK is tapped; if the dialog is dismissed
					 // another way, the screen stays open with the number already saved.
					 finish(); 
				}});
				
		dialog.show();
    }
    
    private void doVerifyFalse(){
    	// Clearing the code means the user must request a new SMS before any entry can succeed.
    	verifyCode = "";
    	verify_et.setText("");
    	Utl.ShowMessage(WaitVerify.this, getResources().getString(R.string.phone_verify), 
    			getResources().getString(R.string.phone_verify_error_reSend));
    }
}

/*
 * Collects an email address and a display name and starts mail verification through the bound
 * SocketService. The next button checks both fields. It then either saves a fixed demo account
 * directly, or asks the service to send a code and opens WaitVerifyMail for a result; a RESULT_OK
 * from that screen closes this one. The service is bound from onStart to onStop, and counters hold
 * resume and pause events that arrive before the connection.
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
import android.widget.Toast;

import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

public class VerifyMail extends Activity{
    private SocketService myService = null;
    private EditText mail_et = null, name_et = null;
    private Button next_bt = null;

    /**
     * Lifecycle events seen while myService was null; onServiceConnected replays every resume
     * before any pause.
     */
    private int haveResume = 0, havePause = 0;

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
        setContentView(R.layout.verify_mail);

        initial();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared so that events before the new connection are counted rather than sent to the old
        // service.
        myService = null;
        bindService(new Intent(VerifyMail.this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result ends this screen, whatever the request code; any other result leaves the
        // user here to try again.
        if(resultCode != RESULT_OK){return;}
        VerifyMail.this.finish();
    }

    /**
     * Left empty so the back key does nothing; this screen closes only through finish, after
     * verification or on the demo path.
     */
    @Override
    public void onBackPressed() {
    }

    private void initial(){
        mail_et = (EditText) findViewById(R.id.verify_mail_id_edit);
        name_et = (EditText) findViewById(R.id.verify_mail_name_edit);

        next_bt = (Button) findViewById(R.id.verify_mail_next_Button);

        setListeners();
    }

    private void setListeners(){
        next_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mail = mail_et.getText().toString().trim();
                String user = name_et.getText().toString().trim();
                // The address is trimmed first; fewer than six characters or a failed
                // Utl.isValidEmail check stops here with a toast.
                if(mail.length() < 6 || !Utl.isValidEmail(mail)){
                    Toast.makeText(VerifyMail.this, "Mail account error.", Toast.LENGTH_LONG).show();
                    mail_et.performClick();
                    return;
                }

                // Commas, semicolons and full-width spaces are removed from the name before it is
                // checked or used; a name made only of these becomes empty and is refused below.
                user = user.replace(",","");
                user = user.replace(";","");
                user = user.replace("　","");
                if(user.length()==0){
                    name_et.performClick();
                    return;
                }

                if(mail.equalsIgnoreCase("DEMOTEST@DEMO.EXAMPLE") && user.equalsIgnoreCase("DEMOUSER")){
                    // demo account is saved without mail verification
                    PreferenceForLink.saveIdName(VerifyMail.this, mail, user);
                    // The service is told of the new identity only if it is bound at this moment.
                    if(myService!=null){myService.idChanegeProcess();}
                    VerifyMail.this.finish();
                }else {
                    // send login command
                    String mycode = Utl.getVerifyCode();
                    // While the service is not yet bound the click does nothing, and no message is
                    // shown.
                    if (myService != null) {
                        // The generated code goes both to the service and to WaitVerifyMail; the
                        // fields are cleared only when the send succeeds, and otherwise a retry
                        // prompt is shown.
                        if (myService.sendLeadingCodeZL("1", mail, "", mycode)) {
                            Intent gotowait = new Intent(VerifyMail.this, WaitVerifyMail.class);
                            gotowait.putExtra("MAIL", mail);
                            gotowait.putExtra("NAME", user);
                            gotowait.putExtra("CODE", mycode);
                            startActivityForResult(gotowait, 1);
                            mail_et.setText("");
                            name_et.setText("");
                        } else {
                            Toast.makeText(VerifyMail.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }
}

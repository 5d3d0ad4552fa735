/*
 * Lets the user view and edit their own account: the display name, the id (fixed text or, under
 * other package names, a choice from a list), a QR code of the id, and a portrait picked from the
 * gallery or taken with the camera and then cropped in SelectPortrait. While the screen is started
 * it binds SocketService and forwards resume and pause events to it. Events that arrive before the
 * binding connects are counted, and onServiceConnected replays them. Saving writes the name
 * through PreferenceForLink and calls the service's idChanegeProcess only when the id or name
 * changed. A broadcast with TYPE REFRESH_FRIEND reloads the portrait from the local database.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.util.ArrayList;
import java.util.HashMap;

public class SetupInfo extends Activity {
    /**
     * Bound service instance. It is null from onStop, and from each onStart until
     * onServiceConnected runs, so every use checks for null first.
     */
    private SocketService myService = null;
    private Button qrcode_bn,save_bn;
    private Spinner id_sp;
    private EditText name_et;
    /**
     * Ids offered by the spinner, with the own id at index 0. It is built only in initial's
     * non-default-package branch, and spinner positions index straight into it.
     */
    private ArrayList<String> allEmail;
    /**
     * myId is the id being edited and follows the spinner. preId and preName keep the values
     * loaded in initial so the save button can tell whether either changed. MY_BROADCAST is the
     * receiver's action string, built in initial.
     */
    private String myId,preId,MY_BROADCAST,preName;
    /**
     * Content Uri of the camera picture, set only by the camera choice. Once the crop finishes, or
     * the camera or crop is cancelled, its file is deleted and this is reset to null.
     */
    private Uri photoUri = null;
    /**
     * Request codes that let onActivityResult tell the gallery pick, the camera shot and the crop
     * apart, so the three values must stay distinct.
     */
    private static final int selectPhotoRequestCode = 1;
    private static final int startCameraRequestCode = 2;
    private ImageView portrait_iv = null;
    private ImageButton pen_ib = null;
    /**
     * Resume and pause events seen while myService was null, replayed and counted down to zero in
     * onServiceConnected.
     */
    private int haveResume = 0,havePause = 0;
    private static final int selectPortraitRequestCode = 3;
    /**
     * Stays null when Utl.checkPlayServices fails in initial, and then no screen views are sent.
     */
    private Tracker mTracker =  null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setup_info);
        // Keeps the soft keyboard closed on entry even though name_et can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // initial sets MY_BROADCAST, which onStart needs for the receiver filter, so it must run
        // here first.
        initial();
    }
    @Override
    protected void onStart() {
        super.onStart();

        if(mTracker != null) {
            mTracker.setScreenName("個人帳號");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Registered for the action built in initial and unregistered in onStop, so the two calls
        // stay paired per start and stop.
        Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));
        // Cleared because binding is asynchronous; nothing may use a previous instance before the
        // new connection arrives.
        myService = null;
        Intent intent = new Intent(this, SocketService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the instance arrives later
        // through myServiceConnect.
        bindService(intent, myServiceConnect, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Undoes both registrations made in onStart and drops the reference, so later handlers
        // stop calling the service.
        unregisterReceiver(myBroadcastReceiver);
        unbindService(myServiceConnect);
        myService = null;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded at once when bound. Otherwise the event is counted, for example when onResume
        // runs after onStart but before onServiceConnected, which gives haveResume 1.
        if(myService != null)
            myService.ActivityOnResume();
        else
            haveResume++;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Same pattern as onResume, counted in havePause.
        if(myService != null)
            myService.ActivityOnPause();
        else
            havePause++;
    }
    private ServiceConnection myServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects the service's LocalBinder, and getService then returns the service
            // instance directly.
            SocketService.LocalBinder binder = (SocketService.LocalBinder) service;
            myService = binder.getService();
            if(myService != null) {
                // replay lifecycle events that happened before the service was bound
                while(haveResume > 0) {
                    haveResume--;
                    myService.ActivityOnResume();
                }
                // All counted resumes are replayed before all counted pauses, not in their
                // original interleaving. Counts of 1 and 1 become one ActivityOnResume and then
                // one ActivityOnPause.
                while(havePause > 0) {
                    havePause--;
                    myService.ActivityOnPause();
                }
                // On each new binding the current myId is sent through the service with
                // sendLeadingCodeZZ8.
                myService.sendLeadingCodeZZ8(myId);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nulled so later handlers skip their service calls.
            myService = null;
        }
    };
    /**
     * Drives the portrait flow. A gallery pick or camera shot is resolved to a file name by
     * Utl.getFileRealPath and handed to SelectPortrait. The crop result then reloads the portrait
     * from the database and deletes any camera file. If the camera or crop does not return
     * RESULT_OK, the camera file is deleted; a cancelled gallery pick does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case selectPhotoRequestCode: {
                    // The gallery puts the picked image's Uri in data; when Utl.getFileRealPath
                    // gives a null map, the crop step is skipped.
                    HashMap data_hm = Utl.getFileRealPath(SetupInfo.this,data.getData());
                    if(data_hm != null) {
                        // SelectPortrait gets the file name, the id being edited and IS_GROUP "0",
                        // and its result comes back under selectPortraitRequestCode.
                        Intent cropIntent = new Intent(SetupInfo.this,SelectPortrait.class);
                        cropIntent.putExtra("FILE_NAME",(String)data_hm.get("FILE_NAME"));
                        cropIntent.putExtra("ID",myId);
                        cropIntent.putExtra("IS_GROUP","0");
                        startActivityForResult(cropIntent,selectPortraitRequestCode);
                    }
                    break;
                }
                case startCameraRequestCode:
                    // The camera result is located through photoUri, set when the camera was
                    // started, not through data.
                    if(photoUri != null) {
                        HashMap data_hm = Utl.getFileRealPath(SetupInfo.this,photoUri);
                        if(data_hm != null) {
                            Intent cropIntent = new Intent(SetupInfo.this,SelectPortrait.class);
                            cropIntent.putExtra("FILE_NAME",(String)data_hm.get("FILE_NAME"));
                            cropIntent.putExtra("ID",myId);
                            cropIntent.putExtra("IS_GROUP","0");
                            startActivityForResult(cropIntent,selectPortraitRequestCode);
                        }
                    }
                    break;
                case selectPortraitRequestCode:
                    // The cropped portrait is read back from the database by myId, not from the
                    // result intent; a null bitmap leaves the old image in place.
                    Bitmap photoBitmap = NKGonLineDBUtl.dbQueryImageByPhotoWhthPortrait(SetupInfo.this,myId);
                    if(photoBitmap != null)
                        portrait_iv.setImageBitmap(photoBitmap);
                    // photoUri is null after a gallery pick, because the pen handler clears it and
                    // only the camera choice sets it, so a gallery file is not deleted here. The
                    // map's FILE_NAME and ID locate the camera file.
                    if(photoUri != null) {
                        HashMap data_hm = Utl.getFileRealPath(SetupInfo.this,photoUri);
                        if(data_hm != null)
                            Utl.deleteCameraFile(SetupInfo.this,(String)data_hm.get("FILE_NAME"),(Long)data_hm.get("ID"));
                        // Cleared so a later result cannot try to delete the same file again.
                        photoUri = null;
                    }
                    break;
            }
        } else if(requestCode == startCameraRequestCode || requestCode == selectPortraitRequestCode) {
            if(photoUri != null) {
                HashMap data_hm = Utl.getFileRealPath(SetupInfo.this,photoUri);
                if(data_hm != null)
                    Utl.deleteCameraFile(SetupInfo.this,(String)data_hm.get("FILE_NAME"),(Long)data_hm.get("ID"));
                photoUri = null;
            }
        }
    }
    /**
     * Wires the screen in this order: tracker, broadcast action, views, own id and name, the id
     * widget, the stored portrait, then the listeners, which need every view found above.
     */
    private void initial() {
        if(Utl.checkPlayServices(SetupInfo.this)) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }
        // For example "com.alrira.nkglink.my_broadcast"; only broadcasts with this action reach
        // myBroadcastReceiver.
        MY_BROADCAST = getPackageName() + ".my_broadcast";
        qrcode_bn = (Button)findViewById(R.id.setup_info_qrcode_Button);
        save_bn = (Button)findViewById(R.id.setup_info_save_Button);
        id_sp = (Spinner)findViewById(R.id.setup_info_id_spinner);
        TextView id_tv = (TextView) findViewById(R.id.setup_info_id_textView);
        name_et = (EditText)findViewById(R.id.setup_info_name_editText);

        HashMap<String,String> myId_hm = new HashMap<>();
        // Fills myId_hm under the keys ID and NAME.
        PreferenceForLink.getSelfIdName(SetupInfo.this,myId_hm);
        myId = myId_hm.get("ID");
        // preId and preName keep the loaded values as the baseline for the save check.
        preId = myId_hm.get("ID");
        name_et.setText(myId_hm.get("NAME"));
        preName = myId_hm.get("NAME");
        // Under the com.alrira.nkglink package the id is shown as fixed text. Any other package
        // name gets a spinner listing the own id first (index 0), then the ids added by
        // Utl.getAllEmailId.
        if(getPackageName().equalsIgnoreCase("com.alrira.nkglink")) {
            id_tv.setText(myId);
            id_sp.setVisibility(View.GONE);
            id_tv.setVisibility(View.VISIBLE);
        } else {
            allEmail = new ArrayList<>();
            allEmail.add(myId);
            Utl.getAllEmailId(SetupInfo.this,myId_hm.get("ID"),allEmail);
            ArrayAdapter<String> idList_aa = new ArrayAdapter<>(SetupInfo.this,
                    android.R.layout.simple_spinner_item,
                    allEmail);
            id_sp.setAdapter(idList_aa);
            id_tv.setVisibility(View.GONE);
            id_sp.setVisibility(View.VISIBLE);
        }
        portrait_iv = (ImageView)findViewById(R.id.setup_info_user_imageView);
        // With no stored portrait, the image from the layout stays.
        Bitmap photoBitmap = NKGonLineDBUtl.dbQueryImageByPhotoWhthPortrait(SetupInfo.this,myId);
        if(photoBitmap != null) {
            portrait_iv.setImageBitmap(photoBitmap);
        }
        pen_ib = (ImageButton)findViewById(R.id.setup_info_pen_imageView_imageView);
        setListeners();
    }
    /**
     * Attaches the four handlers. Each reads myId and photoUri when clicked, not when attached, so
     * a spinner change is picked up.
     */
    private void setListeners() {
        qrcode_bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks an app handling the ZXing ENCODE action to show the current id as an
                // email-type QR code.
                Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
                intent.putExtra("ENCODE_TYPE","EMAIL_TYPE");
                intent.putExtra("ENCODE_DATA",myId);
                startActivity(intent);
            }
        });
        save_bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String idName = name_et.getText().toString().trim();
                // The trimmed name needs at least 2 characters and no ';' or ','. For example, " A
                // " trims to "A" and is refused with a toast, while "Amy" passes.
                if(idName.length() < 2 || idName.contains(";") || idName.contains(",")) {
                    Toast.makeText(SetupInfo.this,"名稱長度不能小於2字元。也不能有逗號跟分號。",Toast.LENGTH_LONG).show();
                    return;
                }
                // Saved under myId, which differs from preId if another id was picked in the
                // spinner.
                PreferenceForLink.saveIdName(SetupInfo.this,myId,idName);
                // The service is told only when it is bound and the id or name differs, ignoring
                // case, from the loaded values. Saving "amy" as "Amy" sends nothing. When unbound,
                // the name is still saved.
                if(myService != null && (!myId.equalsIgnoreCase(preId) || !idName.equalsIgnoreCase(preName)))
                    myService.idChanegeProcess();
                finish();
            }
        });
        id_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position matches the index in allEmail because the adapter was built from
                // that same list.
                myId = allEmail.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        pen_ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so a stale camera Uri is not deleted after a later gallery pick.
                photoUri = null;
                String[] editPortraitItem = getResources().getStringArray(R.array.select_portrait_array);
                AlertDialog.Builder dialog_ab = new AlertDialog.Builder(SetupInfo.this)
                        .setTitle(getResources().getString(R.string.choose_photo_source))
                        .setCancelable(true)
                        .setInverseBackgroundForced(true)
                        .setIcon(R.drawable.ic_action_about_light)
                        .setItems(editPortraitItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 opens the gallery and item 1 the camera; Utl.startCamera
                                // returns the Uri that later results use. Any other index does
                                // nothing.
                                switch (which) {
                                    case 0:
                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(intent,selectPhotoRequestCode);
                                        break;
                                    case 1:
                                        photoUri = Utl.startCamera(SetupInfo.this,startCameraRequestCode);
                                        break;
                                }
                            }
                        });

                dialog_ab.show();
            }
        });
    }
    /**
     * Only TYPE REFRESH_FRIEND, compared ignoring case, reloads the portrait for myId; other types
     * are ignored.
     */
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("TYPE");
            if (type.equalsIgnoreCase("REFRESH_FRIEND")) {
                Bitmap bitmap = NKGonLineDBUtl.dbQueryImageByPhotoWhthPortrait(SetupInfo.this,myId);
                if(bitmap != null)
                    portrait_iv.setImageBitmap(bitmap);
            }
        }
    };
    /**
     * Asks the bound service to download the own portrait when none is stored for myId. The file
     * name is Utl.getPortraitName(myId) plus ".jpg", sent with type PORTRAIT and an empty third
     * argument.
     */
    private void checkSelfPortrait() {
        if(!NKGonLineDBUtl.dbExistImagePortrait(SetupInfo.this,myId) && myService != null) {
            String portraitFileName = Utl.getPortraitName(myId) + ".jpg";
            myService.downloadFile(portraitFileName, "PORTRAIT", "", myId);
        }
    }
}

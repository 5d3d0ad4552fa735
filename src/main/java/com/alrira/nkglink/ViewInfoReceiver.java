/*
 * Shows who received a given info item and whether each recipient has read it, loading the list
 * page by page through the bound SocketService. initial() reads the ID, NAME and DATE_TIME extras
 * and sets up the list and adapter. onStart registers the broadcast receiver and binds the
 * service. On the first connection a ZP request asks for the total count. A "_COUNT" broadcast
 * then triggers the first ZR page request, and each "_CONTENT" broadcast appends records plus a
 * trailing "load more" row. Tapping that row requests the next page, and a wait dialog gives up
 * after 60 seconds.
 */
package com.alrira.nkglink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.adapter.ViewInfoReceiverAdapter;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.PreferenceForLink;
import com.alrira.nkglink.utility.Utl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ViewInfoReceiver extends Activity {
    /**
     * Prefix of the broadcast TYPE values this screen accepts, and the table argument of every
     * service request.
     */
    private final String tableName = "DEF74J";
    /**
     * Page size cap: each ZR request asks for Math.min(maxSeek, tableTotal) records.
     */
    private final int maxSeek = 50;
    /**
     * Set in initial() to the package name plus ".my_broadcast"; onStart builds its IntentFilter
     * from it, so initial() must have run first.
     */
    private String MY_BROADCAST;
    private String infoId;
    private String infoName;
    private String infoDateTime;
    private String serverGmt;
    private TextView count_tv;
    /**
     * Set to true before the count request is sent, so the request goes out once per activity
     * instance even though the service is rebound on every onStart.
     */
    private boolean doFirst;
    /**
     * -1 until a "_COUNT" broadcast supplies the real total.
     */
    private int tableTotal;
    /**
     * 1-based index of the next record to request; -1 before the first count arrives.
     */
    private int tableCount;
    private SocketService myService = null;
    /**
     * Rows whose "TYPE" is "1" hold a recipient; one row with "TYPE" "2" may sit last and acts as
     * the "load more" entry.
     */
    private ArrayList<HashMap<String, Object>> allUserList = null;
    private ListView receiver_lv = null;
    private ViewInfoReceiverAdapter receiverAdapter = null;
    private Handler myHandler = new Handler();
    private ProgressDialog progress = null;
    /**
     * Resume and pause calls that happened while no service was bound; onServiceConnected replays
     * them.
     */
    private int haveResume = 0;
    private int havePause = 0;
    private Tracker mTracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_info_receiver);
        initial();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mTracker != null) {
            mTracker.setScreenName("檢視收件者");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Paired with unregisterReceiver in onStop, so broadcasts are handled only between onStart
        // and onStop.
        Utl.registerAppReceiver(this, myBroadcastReceiver, new IntentFilter(MY_BROADCAST));
        // Cleared so that an onResume arriving before the new binding completes is counted instead
        // of going to the old service.
        myService = null;
        Intent my_service = new Intent(this, SocketService.class);
        bindService(my_service, myServiceConnect, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(myBroadcastReceiver);
        unbindService(myServiceConnect);
        myService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding is asynchronous, so right after onStart the service is usually still null and
        // the call is only counted.
        if (myService != null) {
            myService.ActivityOnResume();
        } else {
            haveResume += 1;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (myService != null) {
            myService.ActivityOnPause();
        } else {
            havePause += 1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending 60-second timeout so it cannot show a dialog for a destroyed activity.
        myHandler.removeCallbacksAndMessages(null);
    }

    private ServiceConnection myServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myService = ((SocketService.LocalBinder) service).getService();
            if (myService != null) {
                // Replays every counted resume first and then every counted pause.
                while (haveResume > 0) {
                    haveResume -= 1;
                    myService.ActivityOnResume();
                }
                while (havePause > 0) {
                    havePause -= 1;
                    myService.ActivityOnPause();
                }
                if (!doFirst) {
                    doFirst = true;
                    // A ZP request for the count; the answer comes back as a "_COUNT" broadcast.
                    // Because doFirst is already true, a failed send only shows a toast and is not
                    // resent on later connections.
                    boolean success = myService.sendLeadingCodeZP(tableName, infoName, infoDateTime, "");
                    if (!success) {
                        Toast.makeText(ViewInfoReceiver.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
                    } else {
                        showWaitMessage();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myService = null;
        }
    };

    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("TYPE");
            // If the CONTENT extra does not parse as an integer, the exception is caught and
            // tableTotal keeps its old value.
            if (type.equalsIgnoreCase(tableName + "_COUNT")) {
                try {
                    String content = intent.getStringExtra("CONTENT");
                    tableTotal = Integer.parseInt(content);
                    // A total of zero closes the wait dialog and reports that no data was found.
                    if (tableTotal == 0) {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                        Utl.ShowMessage(ViewInfoReceiver.this, getResources().getString(R.string.seek_receiver), getResources().getString(R.string.data_not_found));
                    } else {
                        // The first page starts at record 1. For example, a total of 120 gives a
                        // request for records from 1 with a size of 50. The wait dialog stays open
                        // until the content arrives.
                        tableCount = 1;
                        if (myService != null) {
                            boolean success = myService.sendLeadingCodeZR(tableName, infoName, infoDateTime, "", tableCount, Math.min(maxSeek, tableTotal), "1");
                            if (!success) {
                                Toast.makeText(ViewInfoReceiver.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
                            }
                        } else if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (type.equalsIgnoreCase(tableName + "_CONTENT")) {
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
                String content = intent.getStringExtra("CONTENT");
                // Removes the old "load more" row before new records are appended, so the
                // placeholder stays last.
                if (allUserList.size() > 0 && allUserList.size() <= tableTotal) {
                    if (allUserList.get(allUserList.size() - 1).get("TYPE").equals("2")) {
                        allUserList.remove(allUserList.size() - 1);
                    }
                }
                content = intent.getStringExtra("CONTENT");
                SimpleDateFormat serverTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                Date date = new Date();
                if (content.length() > 0) {
                    if (content.substring(content.length() - 1).equals(" ")) {
                        content += ";";
                    }
                }
                String[] fields = content.split(";");
                // Each receiver record spans eight ';'-separated fields
                for (int x = 0; x < fields.length; x += 8) {
                    if ((x + 7) >= fields.length) {
                        break;
                    }
                    String email = fields[x].trim().toLowerCase();
                    String name = fields[x + 1].trim();
                    String receive = fields[x + 2].trim();
                    String read = fields[x + 3].trim();
                    String receive_date = fields[x + 4].trim();
                    String read_date = fields[x + 5].trim();
                    String dept = fields[x + 6].trim();
                    String position = fields[x + 7].trim();
                    // Converts both server timestamps with the stored server GMT before they are
                    // parsed as yyyyMMddHHmmss.
                    receive_date = Utl.GMT2GMT(receive_date, serverGmt);
                    read_date = Utl.GMT2GMT(read_date, serverGmt);
                    // Caps the list at tableTotal and drops any extra records.
                    if (allUserList.size() < tableTotal) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("TYPE", "1");
                        map.put("EMAIL", email);
                        map.put("NAME", name);
                        map.put("RECEIVE", receive);
                        map.put("READ", read);
                        map.put("DEPT", dept);
                        map.put("POSI", position);
                        // If both dates are present, the read branch runs second and blanks the
                        // receive fields. If neither is present, no date keys are stored. If
                        // parsing fails, the date from the previous assignment is shown.
                        if (receive_date.length() > 0) {
                            try {
                                date = serverTimeFormat.parse(receive_date);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            map.put("RECEIVE_DATE", dateFormat.format(date));
                            map.put("RECEIVE_TIME", timeFormat.format(date));
                            map.put("READ_DATE", "");
                            map.put("READ_TIME", "");
                        }
                        if (read_date.length() > 0) {
                            try {
                                date = serverTimeFormat.parse(read_date);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            map.put("RECEIVE_DATE", "");
                            map.put("RECEIVE_TIME", "");
                            map.put("READ_DATE", dateFormat.format(date));
                            map.put("READ_TIME", timeFormat.format(date));
                        }
                        allUserList.add(map);
                    }
                }
                // The next page starts right after the records held so far. For example, 50
                // records give a tableCount of 51.
                tableCount = allUserList.size() + 1;
                // The "load more" row is added only while fewer than tableTotal records are held.
                if (allUserList.size() < tableTotal) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("TYPE", "2");
                    allUserList.add(map);
                }
                receiverAdapter.notifyDataSetChanged();
                showCount();
            }
        }
    };

    /**
     * The ID, NAME and DATE_TIME extras are all required; if the bundle or any of them is missing,
     * the activity finishes without setting up its views.
     */
    private void initial() {
        if (Utl.checkPlayServices(this)) {
            mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        }
        MY_BROADCAST = getPackageName() + ".my_broadcast";
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            infoId = bundle.getString("ID");
            if (infoId != null) {
                infoName = bundle.getString("NAME");
                if (infoName != null) {
                    infoDateTime = bundle.getString("DATE_TIME");
                    if (infoDateTime != null) {
                        TextView title_tv = (TextView) findViewById(R.id.activity_view_info_receiver_title_textView);
                        title_tv.setText(infoName);
                        serverGmt = PreferenceForLink.getServerGMT(this);
                        SimpleDateFormat serverTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date date = new Date();
                        try {
                            // If parsing fails, date keeps the current time, which is then
                            // displayed.
                            date = serverTimeFormat.parse(Utl.GMT2GMT(infoDateTime, serverGmt));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/MM/dd a hh:mm");
                        TextView date_tv = (TextView) findViewById(R.id.activity_view_info_receiver_date_textView);
                        date_tv.setText(displayFormat.format(date));
                        allUserList = new ArrayList<>();
                        receiver_lv = (ListView) findViewById(R.id.activity_view_info_receiver_listView);
                        receiverAdapter = new ViewInfoReceiverAdapter(this, allUserList);
                        receiver_lv.setAdapter(receiverAdapter);
                        count_tv = (TextView) findViewById(R.id.activity_view_info_receiver_count_textView);
                        doFirst = false;
                        // Both values stay -1 until a "_COUNT" broadcast arrives.
                        tableTotal = -1;
                        tableCount = -1;
                        setListeners();
                        return;
                    }
                }
            }
        }
        finish();
    }

    private void setListeners() {
        receiver_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the "load more" row reacts to a tap. The page size sent is still
                // Math.min(maxSeek, tableTotal), not the number of records left.
                if (allUserList.get(position).get("TYPE").equals("2")) {
                    if (myService != null && tableCount <= tableTotal) {
                        boolean success = myService.sendLeadingCodeZR(tableName, infoName, infoDateTime, "", tableCount, Math.min(maxSeek, tableTotal), "1");
                        if (!success) {
                            Toast.makeText(ViewInfoReceiver.this, R.string.retry_wait_prompt, Toast.LENGTH_LONG).show();
                        } else {
                            showWaitMessage();
                        }
                    }
                }
            }
        });
    }

    private void showCount() {
        // The placeholder row is not counted. For example, 51 rows ending in a placeholder with a
        // total of 120 show "50/120".
        if (allUserList.size() > 0 && allUserList.get(allUserList.size() - 1).get("TYPE").equals("2")) {
            count_tv.setText(Integer.toString(allUserList.size() - 1) + "/" + Integer.toString(tableTotal));
        } else {
            count_tv.setText(Integer.toString(allUserList.size()) + "/" + Integer.toString(tableTotal));
        }

    }

    private void showWaitMessage() {
        // Clears an earlier timeout before a new dialog and timer start.
        myHandler.removeCallbacksAndMessages(null);
        // The dialog is cancelable, and cancelling it closes the whole screen rather than just the
        // wait.
        progress = ProgressDialog.show(ViewInfoReceiver.this, getResources().getString(R.string.view_info_receiver), getResources().getString(R.string.seek_wait), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                        finish();
                    }
                });
        // The worker thread only posts the runnable. myHandler was created with the activity, so
        // the timeout itself runs on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // progress is still non-null only if no "_CONTENT" reply or zero count
                        // closed the dialog within 60000 ms.
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                            Utl.ShowMessage(ViewInfoReceiver.this, getResources().getString(R.string.view_info_receiver), getResources().getString(R.string.server_not_response));
                        }
                    }
                }, 60000);
            }
        }).start();
    }

}

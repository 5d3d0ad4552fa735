/*
 * Settings screen for chat font sizes and automatic clear-day counts, built from the
 * talk_preference XML. initial looks up four preferences, sets their titles from the stored
 * values, and attaches a 0-999 check to both day fields; onSharedPreferenceChanged keeps the
 * titles current after that. SocketService is bound from onStart to onStop, and each resume and
 * pause is forwarded to it, or counted while the binding is still pending and replayed once it
 * connects.
 */
package com.alrira.nkglink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrira.nkglink.ga.AnalyticsApplication;
import com.alrira.nkglink.utility.Utl;

public class TalkSetup extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference talk_lp, broadcast_lp;
    private EditTextPreference clear_chat_ep, clear_info_ep;

    /**
     * Null until onServiceConnected delivers the bound service, and set back to null in onStart,
     * onStop and on disconnect, so every use checks it first.
     */
    private SocketService myService = null;
    /**
     * Resume and pause events that arrived while myService was null; onServiceConnected sends them
     * on and counts them back down to zero.
     */
    private int haveResume = 0, havePause = 0;

    /**
     * Stays null when the Play Services check in initial fails, which skips the screen-view hit in
     * onStart.
     */
    private Tracker mTracker = null;

    private ServiceConnection myServiceConnect = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            myService = ((SocketService.LocalBinder)service).getService();
            if(myService!=null){
                // Replays every pending resume before any pending pause, whatever their real
                // order: one resume then one pause before binding gives haveResume=1 and
                // havePause=1, and the service receives resume, then pause.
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
        addPreferencesFromResource(R.xml.talk_preference);

        initial();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // bindService reports the connection asynchronously, so myService can still be null on the
        // first resume, and the event is counted for later replay.
        if(myService!=null){myService.ActivityOnResume();}
        else{haveResume += 1;}
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if(myService!=null){myService.ActivityOnPause();}
        else{havePause += 1;}
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mTracker != null) {
            mTracker.setScreenName("對話設定");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Cleared before binding so that events before the new connection are queued rather than
        // sent to the old service.
        myService = null;
        bindService(new Intent(TalkSetup.this, SocketService.class), myServiceConnect, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bindService in onStart; nulling myService makes any later lifecycle call
        // queue instead.
        unbindService(myServiceConnect);
        myService = null;
    }

    private void initial(){
        if(Utl.checkPlayServices(this)) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Registers for changes on the default preferences so that the titles set below follow any
        // change to the stored values.
        settings.registerOnSharedPreferenceChangeListener(this);

        talk_lp = (ListPreference) findPreference("talk_font_size");
        broadcast_lp = (ListPreference) findPreference("broadcast_font_size");
        clear_chat_ep = (EditTextPreference) findPreference("clear_talk_chat_days");
        clear_info_ep = (EditTextPreference) findPreference("clear_talk_info_days");

        // The defaults match those in onSharedPreferenceChanged: talk size 2, broadcast size 1,
        // and 0 for both clear-day counts.
        refreshTalkFontTitle(settings.getString("talk_font_size", "2"));
        refreshBroadcastFontTitle(settings.getString("broadcast_font_size", "1"));
        refreshClearDaysTitle(clear_chat_ep, settings.getString("clear_talk_chat_days", "0"));
        refreshClearDaysTitle(clear_info_ep, settings.getString("clear_talk_info_days", "0"));

        // When numberCheck returns false the edit is rejected, so an invalid entry is never stored
        // and no change event updates the title.
        clear_chat_ep.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            public boolean onPreferenceChange(Preference preference, Object new_value){
                return numberCheck(new_value);
            }
        });

        clear_info_ep.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            public boolean onPreferenceChange(Preference preference, Object new_value){
                return numberCheck(new_value);
            }
        });
    }

    /**
     * Keys are matched without regard to case, and any other key is ignored; each branch reads the
     * stored value again with the same default that initial uses.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equalsIgnoreCase("talk_font_size")){
            refreshTalkFontTitle(sharedPreferences.getString("talk_font_size", "2"));
        }else if(key.equalsIgnoreCase("broadcast_font_size")){
            refreshBroadcastFontTitle(sharedPreferences.getString("broadcast_font_size", "1"));
        }else if(key.equalsIgnoreCase("clear_talk_chat_days")){
            String title = sharedPreferences.getString("clear_talk_chat_days", "0");
            refreshClearDaysTitle(clear_chat_ep, title);
        }else if(key.equalsIgnoreCase("clear_talk_info_days")){
            String title = sharedPreferences.getString("clear_talk_info_days", "0");
            refreshClearDaysTitle(clear_info_ep, title);
        }
    }

    private void refreshTalkFontTitle(String get_str){
        if(get_str==null){ return; }

        // Maps the stored values 1, 2 and 3 to the small, middle and large strings after the
        // font-size label; any other value leaves the current title unchanged.
        switch(get_str){
            case "1":
                talk_lp.setTitle(getString(R.string.talk_preference_font_size) +"："+ getResources().getString(R.string.small));
                break;
            case "2":
                talk_lp.setTitle(getString(R.string.talk_preference_font_size) +"："+ getResources().getString(R.string.middle));
                break;
            case "3":
                talk_lp.setTitle(getString(R.string.talk_preference_font_size) +"："+ getResources().getString(R.string.large));
                break;
        }
    }

    private void refreshBroadcastFontTitle(String get_str){
        if(get_str==null){ return; }

        switch(get_str){
            case "1":
                // Uses the same font-size label as the talk entry; the only difference is which
                // preference's title changes.
                broadcast_lp.setTitle(getString(R.string.talk_preference_font_size) +"："+ getResources().getString(R.string.small));
                break;
            case "2":
                broadcast_lp.setTitle(getString(R.string.talk_preference_font_size) +"："+ getResources().getString(R.string.middle));
                break;
            case "3":
                broadcast_lp.setTitle(getString(R.string.talk_preference_font_size) +"："+ getResources().getString(R.string.large));
                break;
        }
    }

    private void refreshClearDaysTitle(EditTextPreference ep, String get_str){
        // Shows the stored text as it is, so a value of 30 gives the clear-days label, a
        // full-width colon, then 30.
        ep.setTitle(getString(R.string.talk_preference_clear_days) + "：" + get_str);
    }

    private boolean numberCheck(Object new_value){
        // Empty text and any text with a non-digit, such as 12a, fail here; the digits-only
        // pattern also rules out a sign.
        if(new_value.toString().equals("") || !new_value.toString().matches("\\d*")){
            Toast.makeText(TalkSetup.this, "must (0-999)", Toast.LENGTH_SHORT).show();
            return false;
        }else {
            try {
                // A digit string too long for int, such as 9999999999, makes parseInt throw and is
                // rejected in the catch; 1000 parses but fails the 999 limit, while 0 and 999
                // pass.
                int days = Integer.parseInt(new_value.toString());
                if (days < 0 || days > 999) {
                    Toast.makeText(TalkSetup.this, "must (0-999)", Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(TalkSetup.this, "must (0-999)", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

}

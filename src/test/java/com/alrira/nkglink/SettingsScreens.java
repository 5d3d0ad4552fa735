package com.alrira.nkglink;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;


/** Drives the settings screens the way the user does: a tap on an entry, then its dialog. */
final class SettingsScreens {
    private SettingsScreens() {
    }

    /** Taps the preference's row in the screen's list. */
    static Preference tap(PreferenceActivity screen, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference)
                list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    /** Picks the item of a ListPreference's dialog. */
    static void choose(PreferenceActivity screen, String key, int item) {
        tap(screen, key);
        AppTest.choose(item);  // the dialog's dismissal stores the choice
    }

    /** Types the text into an EditTextPreference's dialog and presses OK. */
    static void type(PreferenceActivity screen, String key, String text) {
        EditTextPreference preference = (EditTextPreference) tap(screen, key);
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

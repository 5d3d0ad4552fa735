/*
 * Posts two info channels whose names share a tag taken from the user id, and waits until the
 * database holds both. It then types text into LinkMain's info tab and checks that the search
 * button filters the list and the clear button restores it. The match ignores case and covers
 * message text as well as names: "weather" finds the Weather channel by its name, and "NOODLES"
 * finds Canteen by its message.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.alrira.nkglink.data.NKGonLineDBUtl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chatserver.ChatServer;

/** Job 7: LinkMain's info tab filters its channels by the typed text. */
@RunWith(RobolectricTestRunner.class)
public class InfoSearchTest extends JobTest {

    @Test
    public void theInfoTabShowsTheChannelsThatMatchTheText() {
        loginMe();
        // The tag is a slice of this test's user id, so the two channel names belong to this run.
        String tag = me.substring(3, 11);
        ChatServer.postInfo("Weather " + tag, "rain tonight", me);
        ChatServer.postInfo("Canteen " + tag, "noodles today", me);
        await("the infos", () -> NKGonLineDBUtl.dbExistInfo(app, "ORACLE", "Weather " + tag)
                && NKGonLineDBUtl.dbExistInfo(app, "ORACLE", "Canteen " + tag));
        LinkMain main = start(LinkMain.class);
        main.findViewById(R.id.main_info_imageView).performClick();
        ListView infos = main.findViewById(R.id.main_info_listView);
        EditText text = main.findViewById(R.id.main_info_edit);
        // Before any search, the tab lists both channels.
        assertEquals(2, infos.getAdapter().getCount());

        text.setText("weather");
        main.findViewById(R.id.main_info_seek_imageButton).performClick();
        assertEquals(1, infos.getAdapter().getCount());
        assertEquals(0, rowOf(infos, "NAME", "Weather " + tag));

        text.setText("NOODLES");
        main.findViewById(R.id.main_info_seek_imageButton).performClick();
        assertEquals(1, infos.getAdapter().getCount());
        assertEquals(0, rowOf(infos, "NAME", "Canteen " + tag));

        // Clearing the text brings back both channels.
        main.findViewById(R.id.main_info_clear_imageButton).performClick();
        assertEquals(2, infos.getAdapter().getCount());
    }
}

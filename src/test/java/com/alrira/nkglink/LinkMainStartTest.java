/*
 * Logs in with a null id and name, starts LinkMain, and checks three things: the chat list is
 * visible, the next started activity is VerifyMail, and the service connects to the chat server.
 */
package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkMainStartTest extends AppTest {

    @Test
    public void startsWithItsServiceAndSendsANewUserToVerifyMail() {
        login(null, null);
        LinkMain main = start(LinkMain.class);

        assertEquals(View.VISIBLE, main.findViewById(R.id.main_chat_listView).getVisibility());
        Intent next = nextActivity(main);
        assertEquals(VerifyMail.class.getName(), next.getComponent().getClassName());
        await("the service's connection to the chat server", service::isConnect);
    }
}

package com.alrira.nkglink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.support.v4.content.FileProvider;

import com.alrira.nkglink.data.NKGonLineDB;
import com.alrira.nkglink.data.NKGonLineDBUtl;
import com.alrira.nkglink.utility.PreferenceForLink;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import chatserver.ChatServer;

/** Starts the stand-in chat server once, and the app's real SocketService the way the host binds it. */
public abstract class AppTest {
    /** The runtime permissions that LinkMain asks for, granted as a user would. */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};
    protected Application app;
    protected SocketService service;
    protected String me;  // the id of the user logged in
    private ServiceController<SocketService> serviceController;
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @BeforeClass
    public static void startChatServer() throws Exception {
        ChatServer.start();
    }

    /** A new user id for each test, so that tests share the server without meeting. */
    protected static String newUserId(String name) {
        return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
    }

    /** Stores the user as a verified one (as WaitVerifyMail does) and starts the service. */
    protected SocketService login(String id, String name) {
        app = RuntimeEnvironment.getApplication();
        me = id;
        if (serviceController != null)  // a second login is a new start of the app
            serviceController.destroy();
        newProcess();
        shadowOf(app).grantPermissions(PERMISSIONS);
        if (id != null)
            PreferenceForLink.saveIdName(app, id, name);
        serviceController = Robolectric.buildService(SocketService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SocketService.class), service.onBind(null));
        // The host announces the network, as Android does with its sticky broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Each peer becomes a friend as a phone-book entry does: the service's Q, answered by R. */
    protected void befriend(Peer... friends) {
        for (Peer friend : friends) {
            service.sendLeadingCodeQ(friend.id, me);
            await(friend.id + " as a friend", () -> NKGonLineDBUtl.dbExistFriend(app, friend.id));
        }
    }

    /** Each test is a new start of the app: what a process keeps (database helper, FileProvider roots) is dropped. */
    protected static void newProcess() {
        try {
            Field instance = NKGonLineDB.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            NKGonLineDB.getInstance(RuntimeEnvironment.getApplication());  // this app's, before a thread of the last test opens it
            Field roots = FileProvider.class.getDeclaredField("sCache");  // the folders of the last process
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, null);
    }

    /** Starts the activity by the intent that another screen sent (null: a plain start). */
    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass,
                intent == null ? null : new Intent(intent).setClass(RuntimeEnvironment.getApplication(), activityClass)).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Starts the activity that the given one started last, as the host does. */
    protected <T extends Activity> T open(Activity from, Class<T> expected) {
        Intent intent = nextActivity(from);
        assertNotNull(from.getLocalClassName() + " started nothing", intent);
        return open(intent, expected);
    }

    /** Starts the activity that the intent names, as the host does. */
    protected <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertEquals("started", expected.getName(), intent.getComponent().getClassName());
        T activity = start(expected, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The controller of an activity started with start(), to take it through the host's lifecycle. */
    protected ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : activities)
            if (controller.get() == activity)
                return controller;
        throw new IllegalArgumentException("not started with start(): " + activity);
    }

    /** Brings the activity back to the front, as coming back from a screen that it started does. */
    protected void restart(Activity activity) {
        controllerOf(activity).pause().stop().restart().resume();
    }

    /** Closes the activity, as the back key does. */
    protected void close(Activity activity) {
        ActivityController<?> controller = controllerOf(activity);
        controller.pause().stop().destroy();
        activities.remove(controller);
    }

    /** The next activity that the given one started, skipping the host's own screens. */
    protected static Intent nextActivity(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** The adapter item of the list's row at the position. */
    protected static Map<?, ?> row(ListView list, int position) {
        return (Map<?, ?>) list.getAdapter().getItem(position);
    }

    /** The position of the first row whose adapter item matches, or -1. */
    @SuppressWarnings("unchecked")
    protected static int rowOf(ListView list, Predicate<Map<String, ?>> row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row.test((Map<String, ?>) list.getAdapter().getItem(i)))
                return i;
        return -1;
    }

    /** The position of the row with the ID (ignoring case), or -1. */
    protected static int rowOf(ListView list, String id) {
        return rowOf(list, "ID", id);
    }

    /** The position of the first row whose value under the key is the given one (ignoring case), or -1. */
    protected static int rowOf(ListView list, String key, String value) {
        return rowOf(list, row -> value.equalsIgnoreCase(String.valueOf(row.get(key))));
    }

    /** Long-presses the list's row at the position, as the user opens its menu, and gives the menu. */
    protected static ShadowAlertDialog menuAt(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Picks an item of the latest list dialog, or its positive button if it has none. */
    protected static void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (item < 0)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        else
            shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the service's thread works. */
    protected static void await(String what, BooleanSupplier condition) {
        await(what, 30, condition);
    }

    /** The same, for what the app's own timers take longer to bring (e.g. its 20 s receive watchdog). */
    protected static void await(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @After
    public void stopApp() {
        for (ActivityController<?> controller : activities)
            controller.pause().stop().destroy();
        if (serviceController != null)
            serviceController.destroy();
    }
}

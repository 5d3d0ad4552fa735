package com.alrira.nkglink;


import android.widget.ListView;



import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

/** Group jobs: the app's user logged in with friends made as the app makes them, and peers sending group codes. */
public abstract class GroupTest extends AppTest {
    protected LinkMain main;

    /** Logs the app's user in, connects, and makes each peer a friend through Q, answered by R. */
    protected void loginWithFriends(String name, Peer... friends) {
        loginWithFriends(newUserId(name.toLowerCase()), name, friends);
    }

    protected void loginWithFriends(String id, String name, Peer... friends) {
        login(id, name);
        await("login", service::isConnect);
        befriend(friends);
    }

    /** Waits for the first row whose adapter item matches, and taps it. */
    protected static void clickRow(ListView list, Predicate<Map<String, ?>> row) {
        await("the row", () -> rowOf(list, row) >= 0);
        int i = rowOf(list, row);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Long-presses the first row whose adapter item matches. */
    protected static void longClickRow(ListView list, Predicate<Map<String, ?>> row) {
        int i = rowOf(list, row);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
    }

    /** Opens the group from LinkMain's friend list. */
    protected TalkGroup openGroup(String groupId) {
        main = start(LinkMain.class);
        main.findViewById(R.id.main_friend_imageView).performClick();
        clickRow(main.findViewById(R.id.main_friend_listView), row -> groupId.equals(row.get("ID")));
        return open(main, TalkGroup.class);
    }

    /** A peer sends a group command _b. */
    protected static void peerCommand(Peer peer, String groupId, String command, String target, String data)
            throws Exception {
        byte[] b = new byte[202];
        Arrays.fill(b, (byte) ' ');
        b[0] = 'b';
        Peer.put(b, 1, 60, groupId);
        Peer.put(b, 61, 1, command);
        Peer.put(b, 62, 40, target);
        Peer.put(b, 102, 100, data);
        peer.send(b);
    }
}

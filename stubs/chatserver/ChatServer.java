// Stand-in for the app's chat server, which can't be had: this is not the real server, but a small
// in-memory one written from what SocketService sends and expects (shared/PROTOCOL.md). It listens
// on the client's own host names (chat-primary.example:443, chat-secondary.example:8000) as the
// hosts file resolves them, frames and checks packets as the client does, keeps users, messages,
// groups, the broadcast group, info channels and files in memory, and answers each leading code
// from that state. Each client runs on its own thread; the state is shared under one lock.
// Start: java -Djdk.net.hosts.file=stubs/hosts stubs/chatserver/ChatServer.java [port ...]
// Settings (system properties): chatserver.appVersion (the version that ZB offers, default 7.06),
// chatserver.emoticons (the sticker folder), chatserver.broadcastGroup (the name of the broadcast
// group of all users), chatserver.ext.<user id> (a user's extension number), chatserver.directory
// ("id;name;..." people that the user search finds who have not installed the app).
// Operator calls (static, from the same JVM): postInfo, stopInfo, drop and terminate (an account ends: Zd).
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ChatServer {
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final String ORACLE = "ORACLE";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
    private static final String BROADCAST_GROUP = System.getProperty("chatserver.broadcastGroup", "\u5168\u9ad4");
    private static ChatServer instance;

    private final Map<Integer, ServerSocket> listeners = new HashMap<>();
    private final Set<Conn> conns = new HashSet<>();
    private final Map<String, Conn> online = new HashMap<>();
    private final Map<String, List<byte[]>> pending = new HashMap<>();  // events kept for offline users
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();               // in server-time order
    private final Map<String, Msg> messageIndex = new HashMap<>();      // author|conversation|date-time
    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, Set<String>> infoChannels = new LinkedHashMap<>();  // channel -> users who stopped it
    private final Map<String, String> portraits = new HashMap<>();      // user or group -> portrait date-time
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> terminated = new HashSet<>();             // accounts the operator ended
    private final StringBuilder stickers = new StringBuilder();          // catalogue "kind;name;count;..."
    private String lastStamp = "";

    private static final class User {
        String id, name = "", countryCode = "", mobile = "", fdid = "", token = "", messageDevice = "";
    }

    private static final class Msg {
        String author, authorName, group, dt, notify, type, kind, fdid, body, serverTime;
        boolean info;
        final List<String> to = new ArrayList<>();
        final Map<String, String> received = new LinkedHashMap<>(), read = new LinkedHashMap<>();
    }

    private static final class Group {
        String type, id, name, admin, date, other = "";
        final Map<String, String[]> members = new LinkedHashMap<>();  // key -> {id, name, confirm}
    }

    /** Listens on the given ports (none: 443 and 8000); ports already open in this JVM are kept. */
    public static synchronized ChatServer start(int... ports) throws IOException {
        if (instance == null)
            instance = new ChatServer();
        for (int port : ports.length == 0 ? new int[] {443, 8000} : ports)
            instance.listen(port);
        return instance;
    }

    public static void main(String[] args) throws Exception {
        int[] ports = new int[args.length];
        for (int i = 0; i < args.length; i++)
            ports[i] = Integer.parseInt(args[i]);
        start(ports);
        System.out.println("Chat server stand-in listening on ports " + instance.listeners.keySet());
        Thread.currentThread().join();
    }

    /** ORACLE delivers a text on an info channel to the given users, or to every user receiving it. */
    public static void postInfo(String channel, String text, String... userIds) {
        ChatServer server = running();
        synchronized (server) {
            Set<String> stopped = server.channel(channel);
            List<String> to = new ArrayList<>(Arrays.asList(userIds));
            if (to.isEmpty())
                for (User u : server.users.values())
                    if (!stopped.contains(key(u.id)))
                        to.add(u.id);
            Msg m = server.store(ORACLE, channel, "", "", "Y", "T", "", "", text, to);
            m.info = true;
            m.dt = m.serverTime;
            server.messageIndex.put(msgKey(ORACLE, channel, m.dt), m);
            for (String id : to) {
                server.messageIndex.put(msgKey(ORACLE, id, m.dt), m);
                server.deliver(id, server.zd(m, id), false);
            }
        }
    }

    /** The server stops an info channel for a user and tells the user's device (Zb). */
    public static void stopInfo(String userId, String channel) {
        ChatServer server = running();
        synchronized (server) {
            server.channel(channel).add(key(userId));
            User u = server.users.get(key(userId));
            server.deliver(userId, new Pkt("Zb").f(userId, 40).f(u == null ? "" : u.fdid, 40).f(channel, 50).bytes(), true);
        }
    }

    /** The operator ends the account: it no longer takes part, and every device is told (Zd), offline ones at their login. */
    public static void terminate(String userId) {
        ChatServer server = running();
        synchronized (server) {
            server.terminated.add(key(userId));
            server.users.remove(key(userId));
            byte[] zd = new Pkt("Zd").f(userId, 40).bytes();
            server.deliver(userId, zd, false);  // and again at each login (x)
            server.online.remove(key(userId));
            for (String id : server.users.keySet())
                server.deliver(id, zd, true);
        }
    }

    /** The push token that the user's device last logged in with (the real server pushes to it). */
    public static String deviceToken(String userId) {
        ChatServer server = running();
        synchronized (server) {
            User u = server.users.get(key(userId));
            return u == null ? null : u.token;
        }
    }

    /** Drops the user's connections, as a server or network failure would. */
    public static void drop(String userId) {
        ChatServer server = running();
        List<Conn> closing = new ArrayList<>();
        synchronized (server) {
            for (Conn c : server.conns)
                if (c.user.equalsIgnoreCase(userId))
                    closing.add(c);
        }
        for (Conn c : closing)
            c.close();
    }

    private static synchronized ChatServer running() {
        if (instance == null)
            throw new IllegalStateException("chat server not started");
        return instance;
    }

    private ChatServer() throws IOException {
        loadStickers(new File(System.getProperty("chatserver.emoticons", "stubs/chatserver/emoticons")));
        Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "chatserver-keepalive"))
                .scheduleAtFixedRate(this::keepAlive, 10, 10, TimeUnit.SECONDS);
    }

    private void listen(int port) throws IOException {
        if (listeners.containsKey(port))
            return;
        String host = port == 8000 ? "chat-secondary.example" : "chat-primary.example";
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new UnknownHostException(host + " unknown: run the JVM with -Djdk.net.hosts.file=stubs/hosts");
        }
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        listeners.put(port, server);
        daemon(() -> {
            while (true) {
                try {
                    Conn c = new Conn(server.accept());
                    synchronized (this) {
                        conns.add(c);
                    }
                    c.send(zf());  // the client's receive watchdog may already be running
                    daemon(c, "chatserver-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "chatserver-" + port).start();
    }

    private void loadStickers(File dir) throws IOException {
        File[] sets = dir.listFiles(File::isDirectory);
        if (sets == null)
            return;
        Arrays.sort(sets);
        for (File set : sets) {
            File[] images = set.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".png"));
            if (images == null || images.length == 0)
                continue;
            for (File image : images)
                files.put(key(image.getName()), Files.readAllBytes(image.toPath()));
            File nameFile = new File(set, "name.txt");
            String name = nameFile.isFile() ? new String(Files.readAllBytes(nameFile.toPath()), UTF8).trim() : set.getName();
            stickers.append(stickers.length() > 0 ? ";" : "").append(set.getName()).append(';').append(name)
                    .append(';').append(images.length);
        }
    }

    private void keepAlive() {
        List<Conn> all;
        synchronized (this) {
            all = new ArrayList<>(conns);
        }
        for (Conn c : all)
            c.send(new byte[] {'T'});  // a frame the client ignores; it only resets its watchdog
    }

    private synchronized void gone(Conn c) {
        conns.remove(c);
        if (online.get(key(c.user)) == c)
            online.remove(key(c.user));
    }

    /** Sends to the user's connection; an offline user gets it at the next login if keep is set. */
    private void deliver(String id, byte[] payload, boolean keep) {
        if (id.isEmpty())
            return;
        Conn c = online.get(key(id));
        if (c != null && c.send(payload))
            return;
        if (keep) {
            List<byte[]> waiting = pending.get(key(id));
            if (waiting == null)
                pending.put(key(id), waiting = new ArrayList<>());
            waiting.add(payload);
        }
    }

    private void handle(Conn c, byte[] p) {
        String code = p[0] != 'Z' || p.length < 2 ? s(p, 0, 1) : p[1] == 'Z' && p.length >= 3 ? s(p, 0, 3) : s(p, 0, 2);
        try {
            synchronized (this) {
                dispatch(c, code, p);
            }
        } catch (RuntimeException e) {
            System.err.println("chatserver: " + code + " packet dropped: " + e);
        }
    }

    private void dispatch(Conn c, String code, byte[] p) {
        switch (code) {
            case "x": {  // login: register or update the user
                String id = s(p, 464, 40);
                if (id.isEmpty())
                    break;
                if (terminated.contains(key(id))) {
                    c.send(new Pkt("Zd").f(id, 40).bytes());
                    break;
                }
                User u = users.get(key(id));
                if (u == null)
                    users.put(key(id), u = new User());
                u.id = id;
                u.name = s(p, 28, 30);
                u.countryCode = s(p, 11, 3);
                u.mobile = s(p, 14, 14);
                u.fdid = s(p, 69, 40);
                u.token = s(p, 159, 255);
                if (online.get(key(c.user)) == c)
                    online.remove(key(c.user));
                c.user = id;
                online.put(key(id), c);
                c.send(zf());
                List<byte[]> waiting = pending.remove(key(id));
                if (waiting != null)
                    for (byte[] w : waiting)
                        c.send(w);
                break;
            }
            case "T":
                c.send(zf());
                break;
            case "ZJ": {  // the messages since the given server time, then ZK
                String id = s(p, 2, 40), since = s(p, 102, 14);
                for (Msg m : messages) {
                    if (m.serverTime.compareTo(since) <= 0)
                        continue;
                    if (!m.info && m.author.equalsIgnoreCase(id))
                        c.send(zd(m, null));
                    else if (has(m.to, id))
                        c.send(zd(m, id));
                }
                c.send(new Pkt("ZK").f(stamp(), 14).bytes());
                break;
            }
            case "ZC": {  // 1:1 message: stored once per key, echoed, sent to the recipient if online
                String to = s(p, 2, 40), author = s(p, 42, 40), dt = s(p, 112, 14);
                Msg m = messageIndex.get(msgKey(author, to, dt));
                if (m == null) {
                    m = store(author, s(p, 82, 30), "", dt, s(p, 126, 1), s(p, 127, 10), s(p, 137, 10), s(p, 147, 40),
                            rest(p, 207), Collections.singletonList(to));
                    messageIndex.put(msgKey(author, to, dt), m);
                    deliver(to, zd(m, to), false);
                }
                c.send(zd(m, null));
                break;
            }
            case "ZE": {  // group message: to the confirmed members and those the head lists
                int n = (p[2] & 0xFF) | (p[3] & 0xFF) << 8, b = 4 + n;
                String group = s(p, b, 60), author = s(p, b + 60, 40), dt = s(p, b + 130, 14);
                Msg m = messageIndex.get(msgKey(author, group, dt));
                if (m == null) {
                    Map<String, String> to = new LinkedHashMap<>();
                    Group g = groups.get(key(group));
                    if (g != null)
                        for (String[] member : g.members.values())
                            if (member[2].equals("1"))
                                to.put(key(member[0]), member[0]);
                    for (String id : s(p, 4, n).split(";"))
                        if (!id.trim().isEmpty())
                            to.put(key(id), id.trim());
                    to.remove(key(author));
                    m = store(author, s(p, b + 100, 30), group, dt, s(p, b + 144, 1), s(p, b + 145, 10), s(p, b + 155, 10),
                            s(p, b + 165, 30), rest(p, b + 226), to.values());
                    messageIndex.put(msgKey(author, group, dt), m);
                    for (String id : m.to)
                        deliver(id, zd(m, id), false);
                }
                c.send(zd(m, null));
                break;
            }
            case "ZG":
            case "ZH": {  // received / read: counted, forwarded to the author; ZI confirms a read
                String who = s(p, 2, 40), group = s(p, 42, 60), author = s(p, 102, 40), dt = s(p, 142, 14);
                Msg m = messageIndex.get(msgKey(author, group.isEmpty() ? who : group, dt));
                boolean known = m != null && has(m.to, who);
                if (known) {
                    m.received.putIfAbsent(key(who), now());
                    if (code.equals("ZH"))
                        m.read.putIfAbsent(key(who), now());
                    if (!m.info)
                        deliver(m.author, new Pkt("").raw(p, 186).f((code.equals("ZG") ? m.received : m.read).size(), 3)
                                .f(m.serverTime, 14).bytes(), true);
                }
                if (code.equals("ZH"))
                    c.send(new Pkt("ZI").f(group, 60).f(author, 40).f(dt, 14).f(known ? m.serverTime : dt, 14).bytes());
                break;
            }
            case "Y":  // typing, and the legacy receipt / presence / group-work notes: relayed to the user at @1
            case "5":
            case "6":
            case "E":
            case "7":
                deliver(s(p, 1, 40), p, false);
                break;
            case "Q": {  // look up a user by id or country code + mobile
                String wanted = s(p, 1, 40), asker = s(p, 41, 40);
                User u = find(wanted);
                c.send(u != null ? new Pkt("R").f(asker, 40).f(wanted, 40).f(u.id, 40).f(u.name, 30).bytes()
                        : new Pkt("Q").f(asker, 40).f(wanted, 40).bytes());
                break;
            }
            case "ZO": {  // search the users by id, name or mobile; the pages come with ZM
                String asker = s(p, 2, 40), word = s(p, 42, 40).toLowerCase(Locale.ROOT);
                c.found = new ArrayList<>();
                List<User> people = new ArrayList<>(users.values());
                String[] directory = System.getProperty("chatserver.directory", "").split(";");
                for (int i = 0; i + 1 < directory.length; i += 2)
                    if (!users.containsKey(key(directory[i]))) {
                        User u = new User();
                        u.id = directory[i];
                        u.name = directory[i + 1];
                        people.add(u);
                    }
                for (User u : people)
                    if (!word.isEmpty() && (key(u.id).contains(word) || u.name.toLowerCase(Locale.ROOT).contains(word)
                            || (!u.mobile.isEmpty() && (u.countryCode + u.mobile).contains(word))))
                        c.found.add(u);
                c.send(new Pkt("U").f(asker, 40).f("", 40).f(c.found.size() > 9999 ? -1 : c.found.size(), 4).bytes());
                break;
            }
            case "ZM": {
                int first = (int) num(p, 42, 4), rows = (int) num(p, 46, 4);
                StringBuilder body = new StringBuilder();
                for (int i = Math.max(first, 1) - 1; i < Math.min(c.found.size(), first - 1 + rows); i++)
                    body.append(c.found.get(i).id).append(';').append(c.found.get(i).name)
                            .append(users.containsKey(key(c.found.get(i).id)) ? "; ;Y;" : "; ;N;");
                c.send(new Pkt("ZN").f(s(p, 2, 40), 40).f(first, 4).t(body, 4).bytes());
                break;
            }
            case "X":
                c.found = new ArrayList<>();
                break;
            case "a": {  // create a group: kept, and sent to every listed member
                Group g = new Group();
                g.type = s(p, 1, 1);
                g.id = s(p, 2, 60);
                g.name = s(p, 62, 60);
                g.admin = s(p, 122, 40);
                g.date = s(p, 162, 14);
                addMembers(g, rest(p, 176));
                groups.put(key(g.id), g);
                byte[] a = groupPacket(g);
                for (String[] member : g.members.values())
                    deliver(member[0], a, true);
                if (!g.members.containsKey(key(c.user)))
                    c.send(a);
                break;
            }
            case "b": {  // group command: applied, relayed to the members, the sender and the target
                String id = s(p, 1, 60), command = s(p, 61, 1), target = s(p, 62, 40), data = s(p, 102, 100);
                Group g = groups.get(key(id));
                Map<String, String> to = new LinkedHashMap<>();
                if (g != null)
                    for (String[] member : g.members.values())
                        to.put(key(member[0]), member[0]);
                to.put(key(c.user), c.user);
                to.put(key(target), target);
                if (g != null) {
                    if (command.equals("2") || command.equals("4"))
                        g.members.remove(key(target));
                    else if (command.equals("3")) {
                        String[] member = g.members.get(key(target));
                        if (member == null)
                            g.members.put(key(target), member = new String[] {target, nameOf(target), "1"});
                        member[2] = "1";
                    } else if (command.equals("5"))
                        g.name = data;
                    else if (command.equals("6"))
                        g.admin = data;
                }
                byte[] relay = new Pkt("").raw(p, 202).bytes();
                for (String u : to.values())
                    deliver(u, relay, true);
                break;
            }
            case "d": {  // add members: d to the members so far, the whole group (a) to the new ones
                Group g = groups.get(key(s(p, 1, 60)));
                if (g == null)
                    break;
                List<String> before = new ArrayList<>();
                for (String[] member : g.members.values())
                    before.add(member[0]);
                List<String[]> added = addMembers(g, rest(p, 61));
                if (added.isEmpty())
                    break;
                byte[] d = new Pkt("d").f(g.id, 60).t(memberList(added), 9).bytes();
                for (String u : before)
                    deliver(u, d, true);
                byte[] a = groupPacket(g);
                for (String[] member : added)
                    deliver(member[0], a, true);
                break;
            }
            case "Zj": {  // public-account chat: a group of the user and the account, relayed to both
                Group g = new Group();
                g.type = s(p, 2, 1);
                g.id = s(p, 3, 60);
                g.name = s(p, 63, 60);
                g.admin = s(p, 123, 40);
                g.date = s(p, 193, 14);
                g.other = s(p, 207, 60);
                g.members.put(key(g.admin), new String[] {g.admin, s(p, 163, 30), "1"});
                g.members.put(key(g.other), new String[] {g.other, nameOf(g.other), "1"});
                groups.put(key(g.id), g);
                byte[] relay = new Pkt("").raw(p, 267).bytes();
                for (String[] member : g.members.values())
                    deliver(member[0], relay, true);
                break;
            }
            case "p": {  // members of a broadcast group
                StringBuilder list = new StringBuilder();
                if (s(p, 41, 60).equals(BROADCAST_GROUP))
                    for (User u : users.values())
                        list.append(u.id).append(';').append(u.name).append(";Y;");
                c.send(new Pkt("q").t(list, 1).bytes());
                break;
            }
            case "h":  // broadcast permission
                c.send(new Pkt("i").f("Y", 1).bytes());
                break;
            case "j":  // broadcast groups
                c.send(new Pkt("k").t(BROADCAST_GROUP + ";" + (users.size() - (users.containsKey(key(s(p, 1, 40))) ? 1 : 0)), 1).bytes());
                break;
            case "l": {  // broadcast: m to the sender, n to each member of the group
                int n = (p[1] & 0xFF) | (p[2] & 0xFF) << 8, b = 3 + n;
                String group = s(p, 3, n), from = s(p, b, 40), date = s(p, b + 70, 8), time = s(p, b + 78, 6);
                c.send(new Pkt("m").f(date + time, 14).bytes());
                byte[] text = new Pkt("n").f(from, 40).f(s(p, b + 40, 30), 30).f(date, 8).f(time, 6).f(s(p, b + 84, 1), 1)
                        .t(rest(p, b + 85), 0).bytes();
                if (group.equals(BROADCAST_GROUP))
                    for (User u : users.values())
                        if (!u.id.equalsIgnoreCase(from))
                            deliver(u.id, text, true);
                break;
            }
            case "ZZ3": {  // upload chunk: written at its offset, echoed
                String name = s(p, 103, 100);
                long total = num(p, 203, 10), offset = num(p, 213, 10);
                int count = (int) num(p, 223, 5);
                byte[] f = files.get(key(name));
                if (f == null || f.length != total || offset == 0)
                    files.put(key(name), f = new byte[(int) total]);
                System.arraycopy(p, 228, f, (int) offset, count);
                c.send(new Pkt("ZZ4").f(name, 100).f(total, 10).f(offset, 10).f(count, 5).bytes());
                break;
            }
            case "ZZ1": {  // download: size, 0 if there is no such file
                String name = s(p, 103, 100);
                byte[] f = files.get(key(name));
                c.send(new Pkt("ZZ2").f(name, 100).f(f == null ? 0 : f.length, 10).bytes());
                break;
            }
            case "ZZ5": {  // download chunk
                String name = s(p, 103, 100);
                long offset = num(p, 213, 10);
                int count = (int) num(p, 223, 5);
                byte[] f = files.get(key(name));
                c.send(new Pkt("ZZ6").f(name, 100).f(f == null ? 0 : f.length, 10).f(offset, 10).f(count, 5)
                        .raw(slice(f, offset, count)).bytes());
                break;
            }
            case "L": {  // sticker or app file: length
                String name = s(p, 41, 50);
                byte[] f = files.get(key(name));
                c.send(new Pkt("M").f(name, 50).f(s(p, 91, 10), 10).f(f == null ? 0 : f.length, 10).bytes());
                break;
            }
            case "N": {  // sticker or app file: chunk
                String name = s(p, 41, 50);
                long offset = num(p, 111, 10);
                int count = (int) num(p, 121, 4);
                byte[] f = files.get(key(name));
                c.send(new Pkt("P").f(name, 50).f(s(p, 91, 10), 10).f(f == null ? 0 : f.length, 10).f(offset, 10).f(count, 4)
                        .raw(slice(f, offset, count)).bytes());
                break;
            }
            case "J":  // sticker catalogue
                c.send(new Pkt("K").t(stickers, 4).bytes());
                break;
            case "ZZ7":  // portrait uploaded: its date-time kept for the user or group
                portraits.put(key(s(p, 3, 100)), s(p, 103, 14));
                break;
            case "ZZ8": {
                String id = s(p, 103, 100), time = portraits.get(key(id));
                c.send(new Pkt("ZZ9").f(id, 100).f(time == null ? "" : time, 14).bytes());
                break;
            }
            case "ZA": {  // app version; the server holds the app file of that version
                String app = s(p, 42, 40), version = System.getProperty("chatserver.appVersion", "7.06");
                files.put(key(app + ".apk"), ("Stand-in app file: " + app + " " + version + "\n").getBytes(UTF8));
                c.send(new Pkt("ZB").f(app, 40).f(version, 15).bytes());
                break;
            }
            case "ZL":  // e-mail verification: the mail the server would send
                System.out.println("chatserver: mail to " + s(p, 3, 40) + ": your verification code is " + s(p, 63, 10));
                break;
            case "ZW": {  // receive an info channel or not; 2 = no such channel
                String user = s(p, 2, 40), channel = s(p, 82, 50);
                Set<String> stopped = infoChannels.get(channel);
                String result = stopped == null ? "2" : s(p, 132, 1).equals("0") ? "0" : "1";
                if (result.equals("0"))
                    stopped.add(key(user));
                else if (result.equals("1"))
                    stopped.remove(key(user));
                c.send(new Pkt("ZX").f(user, 40).f(channel, 50).f(result, 1).bytes());
                break;
            }
            case "ZU": {  // this device becomes the one that gets the messages
                String user = s(p, 2, 40), device = s(p, 42, 40);
                if (users.containsKey(key(user)))
                    users.get(key(user)).messageDevice = device;
                c.send(new Pkt("ZV").f(user, 40).f(device, 40).bytes());
                break;
            }
            case "ZP":
            case "ZR": {  // the receivers of one info message: count, then pages
                String fdid = s(p, 2, 40), table = s(p, 42, 20);
                Msg m = messageIndex.get(msgKey(ORACLE, s(p, 62, 50), s(p, 112, 50)));
                List<String> to = m == null ? Collections.<String>emptyList() : m.to;
                if (code.equals("ZP")) {
                    c.send(new Pkt("ZQ").f(fdid, 40).f(table, 20).f(to.size(), 5).bytes());
                    break;
                }
                int first = (int) num(p, 212, 5), rows = (int) num(p, 217, 5);
                StringBuilder body = new StringBuilder();
                for (int i = Math.max(first, 1) - 1; i < Math.min(to.size(), first - 1 + rows); i++) {
                    String id = to.get(i), got = m.received.get(key(id)), read = m.read.get(key(id));
                    User u = users.get(key(id));
                    body.append(id).append(';').append(u == null ? " " : u.name).append(';').append(got == null ? "0" : "1")
                            .append(';').append(read == null ? "0" : "1").append(';').append(got == null ? " " : got)
                            .append(';').append(read == null ? " " : read).append("; ; ;");
                }
                c.send(new Pkt("ZT").f(fdid, 40).f(table, 20).f(first, 5).f(rows, 5).t(body, 1).bytes());
                break;
            }
            case "C": {  // an info message read: recorded, confirmed with D
                String user = s(p, 41, 40), dt = s(p, 81, 14);
                Msg m = messageIndex.get(msgKey(ORACLE, user, dt));
                if (m != null && has(m.to, user)) {
                    m.received.putIfAbsent(key(user), now());
                    m.read.putIfAbsent(key(user), now());
                }
                byte[] d = new Pkt("").raw(p, 155).bytes();
                d[0] = 'D';
                c.send(d);
                break;
            }
            case "Zh": {  // extension number of a user
                String friend = s(p, 42, 60);
                c.send(new Pkt("Zi").f(friend, 60).f(System.getProperty("chatserver.ext." + key(friend), ""), 15).bytes());
                break;
            }
            default:  // e f o Za Zc Ze 8 A G ...: nothing to answer
                break;
        }
    }

    private Msg store(String author, String name, String group, String dt, String notify, String type, String kind,
                      String fdid, String body, Collection<String> to) {
        Msg m = new Msg();
        m.author = author;
        m.authorName = name;
        m.group = group;
        m.dt = dt;
        m.notify = notify;
        m.type = type;
        m.kind = kind;
        m.fdid = fdid;
        m.body = body;
        m.serverTime = stamp();
        m.to.addAll(to);
        messages.add(m);
        return m;
    }

    /** ZD for a recipient (viewer), or the echo to the author (viewer null). */
    private byte[] zd(Msg m, String viewer) {
        String to = viewer != null ? viewer : m.group.isEmpty() && !m.to.isEmpty() ? m.to.get(0) : m.author;
        return new Pkt("ZD").f(to, 40).f(m.group, 60).f(m.author, 40).f(m.authorName, 30).f(m.dt, 14).f(m.notify, 1)
                .f(m.serverTime, 14).f(m.received.size(), 3).f(m.read.size(), 3).f(m.type, 10).f(m.kind, 10).f(m.fdid, 30)
                .f("", 30).t(m.body, 2).bytes();
    }

    private byte[] zf() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return new Pkt("ZF").f(String.format(Locale.ROOT, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+",
                Math.abs(minutes) / 60, Math.abs(minutes) % 60), 10).bytes();
    }

    private static byte[] groupPacket(Group g) {
        return new Pkt("a").f(g.type, 1).f(g.id, 60).f(g.name, 60).f(g.admin, 40).f(g.date, 14)
                .t(memberList(g.members.values()), 4).bytes();
    }

    /** Adds "id;name;confirm;..." triples, skipping stray empty separators; returns the new ones. */
    private static List<String[]> addMembers(Group g, String list) {
        List<String[]> added = new ArrayList<>();
        String[] t = list.split(";", -1);
        for (int i = 0; i + 2 < t.length; ) {
            if (t[i].trim().isEmpty()) {
                i++;
                continue;
            }
            String[] member = {t[i].trim(), t[i + 1].trim(), t[i + 2].trim()};
            i += 3;
            if (g.members.put(key(member[0]), member) == null)
                added.add(member);
        }
        return added;
    }

    private static String memberList(Collection<String[]> members) {
        StringBuilder list = new StringBuilder();
        for (String[] member : members)
            list.append(list.length() > 0 ? ";" : "").append(member[0]).append(';').append(member[1]).append(';').append(member[2]);
        return list.toString();
    }

    private User find(String wanted) {
        User u = users.get(key(wanted));
        if (u == null)
            for (User each : users.values())
                if (!each.mobile.isEmpty() && (each.countryCode + each.mobile).equals(wanted))
                    return each;
        return u;
    }

    private String nameOf(String id) {
        User u = users.get(key(id));
        return u == null ? id : u.name;
    }

    private Set<String> channel(String channel) {
        Set<String> stopped = infoChannels.get(channel);
        if (stopped == null)
            infoChannels.put(channel, stopped = new HashSet<>());
        return stopped;
    }

    /** A server time, unique and increasing, so that "since" in ZJ never misses one. */
    private String stamp() {
        String time = now();
        if (time.compareTo(lastStamp) <= 0)
            time = LocalDateTime.parse(lastStamp, STAMP).plusSeconds(1).format(STAMP);
        return lastStamp = time;
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    private static byte[] slice(byte[] f, long offset, int count) {
        if (f == null || offset < 0 || count < 0 || offset + count > f.length)
            return new byte[0];
        return Arrays.copyOfRange(f, (int) offset, (int) offset + count);
    }

    private static boolean has(List<String> ids, String id) {
        for (String each : ids)
            if (each.equalsIgnoreCase(id))
                return true;
        return false;
    }

    private static String key(String id) {
        return id.trim().toLowerCase(Locale.ROOT);
    }

    private static String msgKey(String author, String conversation, String dt) {
        return key(author) + "|" + key(conversation) + "|" + dt;
    }

    private static String s(byte[] p, int off, int width) {
        if (off >= p.length)
            return "";
        return new String(p, off, Math.min(width, p.length - off), UTF8).trim();
    }

    private static String rest(byte[] p, int off) {
        return s(p, off, Integer.MAX_VALUE);
    }

    private static long num(byte[] p, int off, int width) {
        String text = s(p, off, width);
        return text.isEmpty() ? 0 : Long.parseLong(text);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** 0x1C, length (payload + 1) little-endian, payload, checksum of the length bytes and payload. */
    private static byte[] frame(byte[] payload) {
        int length = payload.length + 1, sum = (length & 0xFF) + (length >> 8 & 0xFF);
        byte[] frame = new byte[payload.length + 4];
        frame[0] = 0x1C;
        frame[1] = (byte) length;
        frame[2] = (byte) (length >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        for (byte b : payload)
            sum += b & 0xFF;
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    /** Payload builder: fixed fields are UTF-8, cut at a whole character and space-padded. */
    private static final class Pkt {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Pkt(String code) {
            raw(code.getBytes(UTF8));
        }

        Pkt raw(byte[] data) {
            out.write(data, 0, data.length);
            return this;
        }

        Pkt raw(byte[] data, int width) {
            out.write(data, 0, Math.min(width, data.length));
            for (int i = data.length; i < width; i++)
                out.write(' ');
            return this;
        }

        Pkt f(Object value, int width) {
            byte[] data = String.valueOf(value).getBytes(UTF8);
            int n = Math.min(width, data.length);
            while (n < data.length && n > 0 && (data[n] & 0xC0) == 0x80)
                n--;
            return raw(Arrays.copyOf(data, n), width);
        }

        Pkt t(Object value, int minWidth) {
            byte[] data = String.valueOf(value).getBytes(UTF8);
            return raw(data, Math.max(minWidth, data.length));
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    private final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        String user = "";
        List<User> found = new ArrayList<>();

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized boolean send(byte[] payload) {
            try {
                out.write(frame(payload));
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            byte[] buf = new byte[65536];
            int end = 0, n;
            try {
                InputStream in = socket.getInputStream();
                while ((n = in.read(buf, end, buf.length - end)) > 0) {
                    end += n;
                    int start = parse(buf, end);
                    System.arraycopy(buf, start, buf, 0, end - start);
                    end -= start;
                }
            } catch (IOException ignored) {
            } finally {
                close();
                gone(this);
            }
        }

        /** Handles each whole frame; hunts for 0x1C past bad lengths and checksums. Returns the unused start. */
        private int parse(byte[] buf, int end) {
            int i = 0;
            while (true) {
                while (i < end && buf[i] != 0x1C)
                    i++;
                if (end - i < 3)
                    return i;
                int length = (buf[i + 1] & 0xFF) | (buf[i + 2] & 0xFF) << 8;
                if (length < 2 || length >= 16384) {
                    i++;
                    continue;
                }
                if (end - i < length + 3)
                    return i;
                int sum = 0;
                for (int k = i + 1; k < i + 2 + length; k++)
                    sum += buf[k] & 0xFF;
                if ((sum & 0xFF) == (buf[i + 2 + length] & 0xFF)) {
                    handle(this, Arrays.copyOfRange(buf, i + 3, i + 2 + length));
                    i += length + 3;
                } else
                    i++;
            }
        }
    }
}

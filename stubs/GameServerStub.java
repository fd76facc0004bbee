import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game server, which is not to be had: a plain server on this machine that
 * speaks the client's socket mode and HTTP polling mode and answers its commands from what it is
 * sent. Accounts register on their first login; characters are the ones the client created.
 * All is kept in memory.
 *
 * Lines it sends that only a server can give (the core reads them): "<sid>ID,KEY" the session id
 * and packet key, "<auto>server,seconds,tries" the auto-login parameters, "<ver>X.Y" the newest
 * client version.
 */
public final class GameServerStub {
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, List<String>> characters = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Random random = new Random();
    static final List<ServerSocket> listeners = new ArrayList<>();
    static HttpServer http;
    /** Where the client checks billing, and the game's notice page. */
    static String billing, notices;

    /** A binary record: two bytes the client skips, its tag (124..127), then its fields. */
    static byte[] record(int tag, byte[]... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(tag);
        for (byte[] field : fields) {
            out.write(field, 0, field.length);
        }
        return out.toByteArray();
    }

    /** A name, its 0 and a two-byte length before data. */
    static byte[] named(String name, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
        out.write(0);
        out.write(data.length);
        out.write(data.length >> 8);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /** One logged-in client; it outlives its connections, so a socket link can resume it. */
    static final class Session {
        String id = "";
        int key;
        String server;
        String account;
    }

    /** Listens for socket links on socketPort and HTTP polls on httpPort, on this machine only. */
    public static void start(int socketPort, int httpPort) throws IOException {
        ServerSocket sockets = new ServerSocket();
        sockets.bind(new InetSocketAddress("127.0.0.1", socketPort));
        listeners.add(sockets);
        accept(sockets, GameServerStub::serveSocket);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/notice.jsp", exchange -> SignInStub.answer(exchange, NOTICE));
        http.createContext("/", exchange -> {
            byte[] reply = poll(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(), readAll(exchange.getRequestBody()));
            exchange.sendResponseHeaders(reply == null ? 204 : 200, reply == null ? -1 : reply.length);
            if (reply != null) {
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        http.start();
    }

    /** Stops listening and drops every link, as a server that went away. */
    public static void stop() throws IOException {
        for (ServerSocket listener : listeners) {
            listener.close();
        }
        listeners.clear();
        synchronized (open) {
            for (Socket socket : open) {
                socket.close();
            }
            open.clear();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    interface Handler {
        void serve(Socket socket) throws IOException;
    }

    static final List<Socket> open = new ArrayList<>();

    static void accept(ServerSocket listener, Handler handler) {
        Thread thread = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    synchronized (open) {
                        open.add(socket);
                    }
                    new Thread(() -> {
                        try {
                            handler.serve(socket);
                        } catch (IOException e) {
                            // the peer went away
                        } finally {
                            close(socket);
                        }
                    }).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (open) {
            open.remove(socket);
        }
    }

    // ---- the game ---------------------------------------------------------------------------

    /** Answers one command of a session's client; the answer's lines go to reply. */
    static synchronized void handle(Session session, String line, List<Object> reply) {
        String[] words = line.split(" ", -1);
        if (words[0].equals("login")) {
            String account = words.length > 1 ? words[1] : "";
            String password = words.length > 2 ? words[2] : "";
            String known = passwords.get(account);
            if (account.isEmpty() || known != null && !known.equals(password)) {
                reply.add("<pmg>\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef");
                return;
            }
            passwords.put(account, password);
            characters.putIfAbsent(account, new ArrayList<>());
            session.account = account;
            session.id = "S" + (1000 + sessions.size());
            session.key = 1 + random.nextInt(30000);
            sessions.put(session.id, session);
            reply.add("<sid>" + session.id + "," + session.key);
            reply.add("<auto>" + session.server + ",2,3");
            reply.add("<ver>1.2");
            reply.add(characterList(account));
        } else if (session.account == null) {
            reply.add("<pmg>\u8bf7\u5148\u767b\u5f55");
        } else if (line.startsWith("<create>")) {
            List<String> list = characters.get(session.account);
            if (list.size() < 3) {
                list.add(line.substring(8));
            }
            reply.add(characterList(session.account));
        } else if (words[0].equals("del") || words[0].equals("sel")) {
            List<String> list = characters.get(session.account);
            int slot = Integer.parseInt(words[1]) - 1;
            if (slot < 0 || slot >= list.size()) {
                reply.add(characterList(session.account));
            } else if (words[0].equals("del")) {
                list.remove(slot);
                reply.add(characterList(session.account));
            } else {
                String name = list.get(slot).substring(list.get(slot).indexOf(':') + 1);
                reply.add("<keys>" + KEY_LABELS);
                World.enter(name, reply);
                reply.add("<pmg(c:[]\u786e\u5b9a|)>{." + name + "}\u001d\u6b22\u8fce\u6765\u5230\u6e38\u620f\u4e16\u754c\u3002");
            }
        } else if (line.startsWith("#") || line.startsWith("npc ") || line.startsWith("~npc ") || line.equals("kill") || line.startsWith("t l ")) {
            World.answer(line, reply);
        } else if (line.endsWith("?")) {
            reply.add(MAIN_MENU);
        } else if (line.equals("m news")) {
            reply.add("<http>1,1," + notices + ",<pmg(c:[]\u786e\u5b9a|)>");
        } else if (line.equals("m pay")) {
            reply.add("<http>2,0," + billing + ",");
        } else if (line.startsWith("upsession ")) {
            reply.add(line.equals("upsession 0") ? "<smg>\u5145\u503c\u6210\u529f" : "<smg>\u672a\u4ed8\u8d39\uff1a" + line.substring(10));
        } else if (line.equals("m photo")) {
            reply.add("<photo>");
        } else if (ANSWERS.containsKey(line)) {
            reply.add(ANSWERS.get(line));
        } else {
            reply.add("<smg>" + line.replace('\u001c', '*'));
        }
    }

    /** The labels of option letters a..r. */
    static final String KEY_LABELS = "\u67e5\u770b|\u4f7f\u7528|\u4e22\u5f03|\u88c5\u5907|\u5378\u4e0b|\u51fa\u552e|\u8d60\u9001|\u5408\u6210|\u4fee\u7406"
            + "|\u9274\u5b9a|\u5f3a\u5316|\u9576\u5d4c|\u62c6\u5206|\u5b58\u5165|\u53d6\u51fa|\u4ea4\u6613|\u5c55\u793a|\u8bf4\u660e";

    /** The game's menu, sent for "?" (a back past the first menu level): each row sends "m " + its command. */
    static final String MAIN_MENU = "<menu(g:a)(x:m )(t:\u4e3b\u83dc\u5355)>\u001b9\u8bf7\u9009\u62e9\uff1a"
            + "|[board]\u67e5\u770b\u516c\u544a|[sign]\u7b7e\u5230|[chat]\u95f2\u804a|[bag]\u80cc\u5305\u0018bcd;[give]\u8d60\u9001;[~sell]\u51fa\u552e"
            + "|[rank]\u6392\u884c\u699c|[memo]\u7559\u8a00\u7c3f|[set]\u8bbe\u7f6e|[news]\u6e38\u620f\u65b0\u95fb|[pay]\u5145\u503c|[photo]\u4e0a\u4f20\u7167\u7247";

    static final String NOTICE = "\u6e38\u620f\u65b0\u95fb\u001d\u65b0\u533a\u201c\u6d77\u9614\u5929\u7a7a\u201d\u5f00\u653e\u3002\u001a\u672c\u5468\u6d3b\u52a8\u7ecf\u9a8c\u52a0\u500d\u3002";

    static final Map<String, String> ANSWERS = new HashMap<>();

    static {
        StringBuilder board = new StringBuilder("<pmg(g:b)(c:[m read]\u5df2\u8bfb|[\u001b]\u5173\u95ed)>\u516c\u544a\u001d");
        for (int i = 1; i <= 24; i++) {
            board.append("\u001b1\u7b2c").append(i).append("\u6761\u001b9\uff1a\u672c\u5468\u6d3b\u52a8\u7ecf\u9a8c\u52a0\u500d\u3002\u001a");
        }
        ANSWERS.put("m board", board.toString());
        ANSWERS.put("m sign", "<smg>\u7b7e\u5230\u6210\u529f\uff0c\u83b7\u5f9710\u91d1\u5e01");
        ANSWERS.put("m chat", "<pmg(g:b)>\u4eca\u5929\u5929\u6c14\u4e0d\u9519\u3002");
        StringBuilder rank = new StringBuilder("<table(cells:18*3)(x:rank )(spl:1*4)(align:c)>\u6392\u884c\u699c");
        String[] names = {"\u7532", "\u4e59", "\u4e19", "\u4e01", "\u620a", "\u5df1"};
        for (int i = 0; i < 18; i++) {
            String name = names[i % names.length] + (i / names.length + 1);
            rank.append(i == 0 ? "|" : "/|").append(i + 1).append("|[").append(name).append(']').append(name).append('|').append(200 - i * 7);
        }
        ANSWERS.put("m rank", rank.toString());
        ANSWERS.put("m memo", "<menu(e)(g:c)(x:\u7559\u8a00)>\u7559\u8a00\u7c3f|[1\u6b22\u8fce\u5149\u4e34]\u6b22\u8fce\u5149\u4e34|[\u001cmemo new]\u5199\u65b0\u7559\u8a00");
        ANSWERS.put("\u001cmemo new", "<input(x:memo add )(20)>\u7559\u8a00\u5185\u5bb9");
        ANSWERS.put("m set", "<menu(g:b)(x:set )(o:[ sound]\u97f3\u6548|[ music]\u97f3\u4e50|[ vibrate]\u632f\u52a8)>\u8bbe\u7f6e|[on]\u5f00\u542f\u0018z|[off]\u5173\u95ed\u001801");
    }

    /** "<r>charset|[1]54:name|..." with the account's characters, or "<r>create" when it has none. */
    static String characterList(String account) {
        List<String> list = characters.get(account);
        if (list.isEmpty()) {
            return "<r>create";
        }
        StringBuilder sb = new StringBuilder("<r>charset");
        for (int i = 0; i < list.size(); i++) {
            sb.append("|[").append(i + 1).append(']').append(list.get(i));
        }
        return sb.toString();
    }

    static void answer(Session session, byte[] commands, List<Object> reply) {
        for (String line : new String(commands, StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty()) {
                handle(session, line, reply);
            }
        }
    }

    /** Text lines end in '\n'; binary records (byte[]) go as they are. */
    static byte[] lines(List<Object> reply) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object line : reply) {
            byte[] data = line instanceof byte[] ? (byte[]) line : (line + "\n").getBytes(StandardCharsets.UTF_8);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    // ---- coding -----------------------------------------------------------------------------

    /** Each byte xored with the coded byte before it, the first with key; decode undoes it. */
    static void encode(byte[] data, byte key) {
        byte previous = key;
        for (int i = 0; i < data.length; i++) {
            data[i] ^= previous;
            previous = data[i];
        }
    }

    static void decode(byte[] data, byte key) {
        byte previous = key;
        for (int i = 0; i < data.length; i++) {
            byte coded = data[i];
            data[i] ^= previous;
            previous = coded;
        }
    }

    // ---- socket mode ------------------------------------------------------------------------

    /**
     * "CONNECT server\n", the handshake (0x80 '^' "xx" or "rr" 0x80 "kawa\n", and for "rr" the
     * session id, '\n' and four header bytes), then packets: six header bytes whose bytes 4-5
     * hold the body length rotated by a step of the client's random seed, and a coded body.
     * Every packet is answered, so keep-alives too.
     */
    static void serveSocket(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String server = readLine(in).substring(8);
        byte[] handshake = readFully(in, 10);
        Session session;
        if (handshake[2] == 'r') {
            session = sessions.get(readLine(in));
            readFully(in, 4);
            if (session == null) {
                return;
            }
        } else {
            session = new Session();
        }
        session.server = server;
        int seed = 0;
        int sent = 0;
        while (true) {
            byte[] head = readFully(in, 6);
            seed = 214013 * seed + 0x269ec3;
            int shift = (head[0] + ((seed & 0xf0000) >>> 16)) & 0xf;
            int rotated = (head[4] & 0xff) + ((head[5] & 0xff) << 8);
            int length = ((rotated << shift) | (rotated >>> (16 - shift))) & 0xffff;
            byte[] body = readFully(in, length);
            decode(body, head[4]);
            List<Object> reply = new ArrayList<>();
            answer(session, body, reply);
            byte[] data = lines(reply);
            int coded = data.length ^ 0xa5a5;
            byte[] header = {(byte) (1 + sent++ % 100), 0, 0, 0, (byte) coded, (byte) (coded >> 8)};
            encode(data, header[4]);
            byte[] packet = new byte[6 + data.length];
            System.arraycopy(header, 0, packet, 0, 6);
            System.arraycopy(data, 0, packet, 6, data.length);
            out.write(packet);
            out.flush();
        }
    }

    // ---- HTTP polling -----------------------------------------------------------------------

    /**
     * "POST /server/sessionId.jsp?sn=N": two length bytes xored with (packet key + N) and a
     * coded body. The answer: two length bytes xored with the packet key and a coded body; null
     * (204) ends a poll for an unknown session.
     */
    static byte[] poll(String path, String query, byte[] request) {
        String[] parts = path.split("/");
        if (parts.length < 3 || request.length < 2) {
            return null;
        }
        String id = parts[2].substring(0, parts[2].length() - 4);
        Session session;
        synchronized (GameServerStub.class) {
            session = id.isEmpty() ? new Session() : sessions.get(id);
        }
        if (session == null) {
            return null;
        }
        session.server = parts[1];
        int key = session.key;
        int serial = query != null && query.startsWith("sn=") ? Integer.parseInt(query.substring(3)) : 0;
        int length = ((request[0] & 0xff) + ((request[1] & 0xff) << 8)) ^ ((key + serial) & 0xffff);
        byte[] body = new byte[Math.min(length, request.length - 2)];
        System.arraycopy(request, 2, body, 0, body.length);
        decode(body, request[0]);
        List<Object> reply = new ArrayList<>();
        answer(session, body, reply);
        byte[] data = lines(reply);
        int coded = data.length ^ key;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(coded);
        out.write(coded >> 8);
        encode(data, (byte) coded);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    // ---- streams ----------------------------------------------------------------------------

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("closed");
            }
            line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int at = 0; at < length;) {
            int n = in.read(data, at, length - at);
            if (n < 0) {
                throw new IOException("closed");
            }
            at += n;
        }
        return data;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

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
    static synchronized void handle(Session session, String line, List<String> reply) {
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
                reply.add("<pmg(c:[]\u786e\u5b9a|)>{." + name + "}\u001d\u6b22\u8fce\u6765\u5230\u6e38\u620f\u4e16\u754c\u3002");
            }
        }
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

    static void answer(Session session, byte[] commands, List<String> reply) {
        for (String line : new String(commands, StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty()) {
                handle(session, line, reply);
            }
        }
    }

    static byte[] lines(List<String> reply) {
        StringBuilder sb = new StringBuilder();
        for (String line : reply) {
            sb.append(line).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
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
            List<String> reply = new ArrayList<>();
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
        List<String> reply = new ArrayList<>();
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

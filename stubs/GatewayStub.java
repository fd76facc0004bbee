import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the carrier gateway, which is not to be had: on this machine, a plain HTTP request
 * carrying X-Online-Host is passed on to that host as it came, and "CONNECT host:port HTTP/1.1"
 * opens a tunnel to host:port.
 */
public final class GatewayStub {
    static ServerSocket listener;

    public static void start(int port) throws IOException {
        listener = new ServerSocket();
        listener.bind(new InetSocketAddress("127.0.0.1", port));
        GameServerStub.accept(listener, GatewayStub::serve);
    }

    static void serve(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                return;
            }
            head.write(c);
        }
        String text = head.toString("ISO-8859-1");
        String target = null;
        if (text.startsWith("CONNECT ")) {
            target = text.substring(8, text.indexOf(' ', 8));
        } else {
            for (String line : text.split("\r\n")) {
                if (line.toLowerCase().startsWith("x-online-host:")) {
                    target = line.substring(14).trim();
                }
            }
        }
        if (target == null) {
            client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        int colon = target.lastIndexOf(':');
        Socket server = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
        try {
            if (text.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                server.getOutputStream().write(head.toByteArray());
            }
            Thread back = new Thread(() -> copy(server, client));
            back.start();
            copy(client, server);
            back.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            server.close();
        }
    }

    /** Copies from one socket to the other until either closes, then closes both. */
    static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side went away
        }
        GameServerStub.close(from);
        GameServerStub.close(to);
    }
}

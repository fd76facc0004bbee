import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the photo upload endpoint, which is not to be had, on this machine. It undoes the
 * upload's coding (each byte was xored with the coded byte before it, the first with 0x5a), reads
 * account \u001d password \u001a name \0, a two-byte little-endian length and the PNG, and answers
 * 200 when the game server stand-in knows the account with that password and the image is a
 * whole PNG; else 400.
 */
public final class UploadStub {
    public static void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] data = GameServerStub.readAll(exchange.getRequestBody());
            GameServerStub.decode(data, (byte) 0x5a);
            String photo = read(data);
            System.out.println(photo == null ? "upload refused" : "photo received: " + photo);
            exchange.sendResponseHeaders(photo == null ? 400 : 200, -1);
            exchange.close();
        });
        server.start();
    }

    /** "name from account, N bytes" for a good upload, else null. */
    static String read(byte[] data) {
        int password = indexOf(data, 29, 0);
        int name = indexOf(data, 26, password + 1);
        int end = indexOf(data, 0, name + 1);
        if (password < 0 || name < 0 || end < 0 || end + 3 > data.length) {
            return null;
        }
        String account = new String(data, 0, password, StandardCharsets.UTF_8);
        String secret = new String(data, password + 1, name - password - 1, StandardCharsets.UTF_8);
        int length = (data[end + 1] & 0xff) + ((data[end + 2] & 0xff) << 8);
        boolean png = length == data.length - end - 3 && length > 8 && data[end + 4] == 'P' && data[end + 5] == 'N' && data[end + 6] == 'G';
        if (!png || !secret.equals(GameServerStub.passwords.get(account))) {
            return null;
        }
        return new String(data, name + 1, end - name - 1, StandardCharsets.UTF_8) + " from " + account + ", " + length + " bytes";
    }

    static int indexOf(byte[] data, int value, int from) {
        for (int i = Math.max(from, 0); i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }
}

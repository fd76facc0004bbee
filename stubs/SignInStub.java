import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the carrier's sign-in check and billing service, which are not to be had, on this
 * machine. "/ua.jsp" signs a handset in: each request gets a new user id and key, as
 * "hRet=", "status=", "userId=", "key=" lines ending in '\r'. "/pay.jsp" answers the billing
 * check: always unpaid (hRet=1), unless code among the tests sets paid.
 */
public final class SignInStub {
    /** Whether the billing check answers paid; only tests set it. */
    public static boolean paid;
    static int users;
    static final Random random = new Random();

    public static void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ua.jsp", exchange -> {
            synchronized (SignInStub.class) {
                users++;
            }
            answer(exchange, "hRet=0\rstatus=0\ruserId=U" + (1000 + users) + "\rkey=" + Integer.toHexString(random.nextInt(0xfffff)) + "\r");
        });
        server.createContext("/pay.jsp", exchange -> answer(exchange, paid ? "hRet=0\rstatus=0\r" : "hRet=1\rstatus=1001\r"));
        server.start();
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}

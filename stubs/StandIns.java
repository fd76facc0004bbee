import java.io.InputStream;
import java.util.Properties;

/**
 * Starts the stand-ins (see each file) on this machine, on the ports the shipped settings
 * (/settings.txt) name, and keeps them running until the process ends.
 */
public final class StandIns {
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-ins running");
        Thread.currentThread().join();
    }

    public static void start() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = StandIns.class.getResourceAsStream("/settings.txt")) {
            settings.load(in);
        }
        GatewayStub.start(port(settings.getProperty("gateway")));
        GameServerStub.start(port(settings.getProperty("socketHosts")), port(settings.getProperty("httpHosts")));
        String signIn = settings.getProperty("uaUrl");
        SignInStub.start(port(signIn));
        UploadStub.start(port(settings.getProperty("photo")));
        GameServerStub.billing = signIn.substring(0, signIn.lastIndexOf('/')) + "/pay.jsp";
        GameServerStub.notices = "http://" + settings.getProperty("httpHosts") + "/notice.jsp";
    }

    /** The port of "host:port" or of "http://host:port/path". */
    static int port(String address) {
        String rest = address.substring(address.lastIndexOf(':') + 1);
        int end = 0;
        while (end < rest.length() && Character.isDigit(rest.charAt(end))) {
            end++;
        }
        return Integer.parseInt(rest.substring(0, end));
    }
}

/*
 * Runs one HTTP GET or POST on its own thread, with a TimeoutWatcher started beside it. The two
 * threads share the pending flag: whichever finishes first clears it, and the other then reports
 * nothing. The body is decoded as UTF-8, retried at most once, and then either parsed as a login
 * or upsession reply or posted to AppCanvas.messages with the prefix in front. Failures and
 * timeouts also post the prefix, after changing the userId setting.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest implements Runnable {
    private boolean online;
    private String prefix;
    private String url;
    private byte[] postData;
    public String result;
    public byte type;
    public int attempts;
    /**
     * Shared with TimeoutWatcher. The request thread checks it before reporting and the watcher
     * stops polling once it is false.
     */
    public boolean pending;
    public long startTime;
    public int timeout;

    public HttpRequest() {
        this.result = null;
    }

    /**
     * Starts the request and returns at once. The outcome arrives later as an entry in
     * AppCanvas.messages.
     */
    public final void send(final boolean online, final String url, final byte[] postData, final String prefix, final byte type) {
        this.online = online;
        this.url = url;
        this.postData = postData;
        this.prefix = prefix;
        this.type = type;
        this.pending = true;
        this.timeout = 180000;
        if (AppCanvas.getSetting("zhuoTimeOut") != null) {
            try {
                // If the setting is not a number, the 180000 ms default stays.
                this.timeout = Integer.parseInt(AppCanvas.getSetting("zhuoTimeOut"));
            } catch (Exception ex) {}
        }
        // startTime is set before either thread starts, so the watcher measures from this call.
        this.startTime = System.currentTimeMillis();
        new Thread(this).start();
        new TimeoutWatcher(this).start();
    }

    public final void run() {
        this.attempts = 0;
        do {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            HttpConnection httpConnection = null;
            this.result = null;
            try {
                final String path = this.url.substring(this.url.indexOf('/', 8));
                final String gatewayUrl = "http://" + AppCanvas.getSetting("gateway") + path;
                final String host = this.url.substring(7, this.url.indexOf('/', 8));
                if (this.online) {
                    // go through the WAP gateway and pass the real host in a header
                    httpConnection = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE);
                    httpConnection.setRequestProperty("X-Online-Host", host);
                } else {
                    httpConnection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE);
                }
                httpConnection.setRequestProperty("User-Agent", "Openwave");
                // A null postData sends a GET.
                if (this.postData == null) {
                    httpConnection.setRequestMethod("GET");
                } else {
                    httpConnection.setRequestMethod("POST");
                    outputStream = httpConnection.openOutputStream();
                    outputStream.write(this.postData);
                    outputStream.flush();
                    // The request body is written and closed before the response stream is opened.
                    outputStream.close();
                    outputStream = null;
                }
                inputStream = httpConnection.openInputStream();
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                byte[] bytes = null;
                if (inputStream != null) {
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                    bytes = body.toByteArray();
                }
                this.result = new String(bytes, 0, bytes.length, "UTF-8");
            } catch (IOException ex2) {
                ex2.printStackTrace();
            } catch (Throwable t) {
                ++this.attempts;
                try {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                throw t;
            }
            ++this.attempts;
            try {
                if (httpConnection != null) {
                    httpConnection.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex3) {
                ex3.printStackTrace();
            }
        } while ((this.result == null || (this.attempts == 1 && this.result.indexOf("<wml>") >= 0)) && this.attempts <= 1);
        // The watcher has already timed out and reported.
        if (!this.pending) {
            return;
        }
        if (this.result != null) {
            // Type 0 is parsed as a login reply and type 2 as an upsession reply. Every other type
            // posts the prefix followed by the raw body.
            switch (this.type) {
                case 0: {
                    this.parseLoginResponse(this.result);
                    break;
                }
                case 2: {
                    parseUpsession(this.result);
                    break;
                }
                case 1: {
                    AppCanvas.messages.addElement(this.prefix + this.result);
                    break;
                }
                default: {
                    AppCanvas.messages.addElement(this.prefix + this.result);
                    break;
                }
            }
        } else if (this.prefix != null) {
            AppCanvas.putSetting("userId", "other");
            AppCanvas.putSetting("key", "");
            AppCanvas.messages.addElement(this.prefix);
        }
        this.pending = false;
    }

    /**
     * Needs all four fields, in order. Each value runs from just after its name to the next "\r",
     * and the first missing field stops the search.
     */
    private void parseLoginResponse(final String response) {
        final String[] fields = {"hRet=", "status=", "userId=", "key="};
        final String[] values = new String[4];
        boolean complete = true;
        int i = 0;
        while (i < values.length) {
            final int index = response.indexOf(fields[i]);
            final int endIndex = response.indexOf("\r", index);
            if (index >= 0 && endIndex > index) {
                values[i] = response.substring(index + fields[i].length(), endIndex);
                ++i;
            } else {
                complete = false;
                break;
            }
        }
        if (complete) {
            // A userId of "null" is stored as "smart".
            if ("null".equals(values[2])) {
                values[2] = "smart";
            }
            AppCanvas.putSetting("userId", values[2]);
            AppCanvas.putSetting("key", values[3]);
        } else if (response.length() < 20 && response.length() > 4) {
            AppCanvas.putSetting("userId", "sjboy");
        } else {
            AppCanvas.putSetting("userId", "");
            AppCanvas.putSetting("key", "");
        }
        // The prefix is posted in every branch, so a caller waiting on it is always notified.
        AppCanvas.messages.addElement(this.prefix);
    }

    /**
     * Sends "upsession 0" when hRet is "0" and "upsession 1 " plus the status for any other hRet.
     * If either field is missing, it sends just "upsession 1".
     */
    private static void parseUpsession(final String response) {
        final String[] fields = {"hRet=", "status="};
        final String[] values = new String[2];
        boolean complete = true;
        int i = 0;
        while (i < values.length) {
            final int index = response.indexOf(fields[i]);
            final int endIndex = response.indexOf("\r", index);
            if (index >= 0 && endIndex > index) {
                values[i] = response.substring(index + fields[i].length(), endIndex);
                ++i;
            } else {
                complete = false;
                break;
            }
        }
        if (complete) {
            if ("0".equals(values[0])) {
                AppCanvas.sendMessage("upsession 0");
            } else {
                AppCanvas.sendMessage("upsession 1 " + values[1]);
            }
        } else {
            AppCanvas.sendMessage("upsession 1");
        }
    }

    /**
     * Static accessor for the private prefix, used by TimeoutWatcher when it reports a timeout.
     */
    public static String getPrefix(final HttpRequest httpRequest) {
        return httpRequest.prefix;
    }
}

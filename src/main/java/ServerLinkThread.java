/*
 * Keeps the game's link to the server running on its own thread, either by repeated HTTP POST
 * polling (connectionMode below 2) or over a persistent socket. In socket mode run connects to the
 * first host that answers, then starts three threads: a writer that turns AppCanvas.sendQueue into
 * framed, XOR-chained packets and sends keep-alive headers, a reader that reads six-byte headers
 * and bodies, and a watchdog for silence. pollHttp posts queued commands and reads one
 * length-prefixed reply per request. Decrypted bodies are split into text lines, raw messages,
 * images, resources, page tables and records, all stored in AppCanvas or PageText. Every loop ends
 * once AppCanvas.linkThread stops referring to this instance, and onDisconnect then chooses
 * between reconnecting, auto-login and quitting.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * The timing and retry counters are static, so they carry over to the new instance that
 * onDisconnect starts when it reconnects.
 */
public final class ServerLinkThread extends Thread {
    /**
     * The connection and both streams are set to null once closed; the writer and reader loops
     * test for null to know when to stop.
     */
    private StreamConnection connection;
    private OutputStream outputStream;
    private InputStream inputStream;

    public Thread writerThread = null;
    public Thread readerThread = null;

    /**
     * Body of the packet being received; bufferPos counts the bytes filled so far. In HTTP mode
     * both carry over between requests so a partial body can be resumed.
     */
    private byte[] buffer;
    private int bufferPos = 0;

    /**
     * Outcome code in HTTP mode: 0 after a completed cycle, 1 after a markup reply, and 10 or more
     * (204, 11, 12+, 13, 100) to leave the host loop.
     */
    private int state = 0;

    /**
     * hostIndex is the host being tried; startIndex is where the socket rotation began, so a full
     * circle can be detected.
     */
    private int hostIndex;
    private int startIndex;
    /**
     * Tick of the last send. It sets the keep-alive delay in socket mode, the 13-tick poll
     * interval in HTTP mode and the wait in retryLogin.
     */
    private static int lastSendTime;

    /**
     * Holds "?pos=N" while an HTTP body is incomplete, so the next request fetches the rest
     * instead of posting new commands.
     */
    private String resumeQuery;
    /**
     * Last POST body built; kept so that after a markup reply the same commands can be resent,
     * since buildPostBody has already removed them from the queue.
     */
    private byte[] requestBody;
    private int expectedLength;

    /**
     * Reset to 0 by each complete socket packet. At 5, onDisconnect stops reconnecting and the
     * watchdog hands off to handleError.
     */
    public static int retryCount;
    /**
     * Tick of the last real activity; the watchdog treats 600 ticks past it as silence.
     */
    private static int lastRecvTime;
    /**
     * Auto-login attempts so far, compared with autoLoginParams[2] in retryLogin.
     */
    private static int loginAttempts;

    /**
     * Entry point of the link thread. HTTP modes return from pollHttp only after it has called
     * onDisconnect; socket modes return once the helper threads are started.
     */
    public final void run() {
        if (AppCanvas.connectionMode < 2) {
            // Picks the first host from the clock modulo the host count; for example 1234 ms with
            // 3 hosts starts at index 1.
            hostIndex = (int) (System.currentTimeMillis() % AppCanvas.httpHosts.length);
            startIndex = hostIndex;
            pollHttp();
            return;
        }

        hostIndex = (int) (System.currentTimeMillis() % AppCanvas.socketHosts.length);
        startIndex = hostIndex;

        // Tries each socket host once, wrapping to 0. Once the rotation comes back to startIndex,
        // retryCount is forced to 5, so onDisconnect goes to auto-login or quitting instead of
        // starting another instance.
        while (!openSocket()) {
            hostIndex++;
            if (hostIndex > AppCanvas.socketHosts.length - 1) hostIndex = 0;
            if (hostIndex == startIndex) {
                retryCount = 5;
                onDisconnect();
                return;
            }
        }

        writerThread = new Thread() {
            public final void run() {
                try {
                    // Keep-alive delays in ticks. They step from 10 to 60 to 300, stay at 300, and
                    // go back to 10 after each packet that carries commands.
                    int[] delays = new int[]{10, 60, 300};
                    int delayIndex = 0;
                    // Runs until another link replaces this one or another thread closes and nulls
                    // the output stream.
                    while (AppCanvas.linkThread == ServerLinkThread.this && ServerLinkThread.getOutputStream(ServerLinkThread.this) != null) {
                        byte[] data = null;
                        if (AppCanvas.sendQueue.size() > 0) {
                            // buildPacket removes the commands it packs from the queue, so a
                            // failed write loses them.
                            data = ServerLinkThread.nextPacket(ServerLinkThread.this);
                            if (data != null) {
                                ServerLinkThread.getOutputStream(ServerLinkThread.this).write(data);
                                ServerLinkThread.getOutputStream(ServerLinkThread.this).flush();
                                // Longer than the six-byte header means at least one command was
                                // sent, which counts as activity for the watchdog and resets the
                                // keep-alive delay.
                                if (data.length > 6) {
                                    ServerLinkThread.setLastRecvTime(AppCanvas.ticks);
                                    delayIndex = 0;
                                }
                            }
                        }
                        // buildPacket also updates lastSendTime, so each real send pushes the next
                        // keep-alive back.
                        if (AppCanvas.ticks - ServerLinkThread.getLastSendTime() >= delays[delayIndex]) {
                            // Returns null until a nonzero header has been received, so nothing is
                            // sent as keep-alive before the first server packet.
                            data = ServerLinkThread.nextKeepAliveHeader(ServerLinkThread.this);
                            if (data != null) {
                                ServerLinkThread.getOutputStream(ServerLinkThread.this).write(data);
                                ServerLinkThread.getOutputStream(ServerLinkThread.this).flush();
                            }
                            // Updated even when nothing was written, so the next delay is counted
                            // from this check.
                            ServerLinkThread.setLastSendTime(AppCanvas.ticks);

                            if (delayIndex < delays.length - 1) delayIndex++;
                        }
                        yield();
                        sleep(10L);
                    }
                    // The writer closes only the output stream and the connection; the reader
                    // closes the input side when its own loop ends.
                    if (ServerLinkThread.getOutputStream(ServerLinkThread.this) != null) {
                        ServerLinkThread.getOutputStream(ServerLinkThread.this).close();
                        ServerLinkThread.setOutputStream(ServerLinkThread.this, null);
                    }
                    if (ServerLinkThread.getConnection(ServerLinkThread.this) != null) {
                        ServerLinkThread.getConnection(ServerLinkThread.this).close();
                        ServerLinkThread.setConnection(ServerLinkThread.this, null);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    ServerLinkThread.handleError(ServerLinkThread.this, e);
                }
            }
        };

        readerThread = new Thread() {
            public final void run() {
                try {
                    byte[] headerBuf = null;
                    byte[] readBuf = null;

                    ServerLinkThread.setBufferPos(ServerLinkThread.this, 0);

                    while (AppCanvas.linkThread == ServerLinkThread.this && ServerLinkThread.getInputStream(ServerLinkThread.this) != null) {
                        int length;
                        // A null buffer means the previous packet is finished, so the next six
                        // bytes are a new header.
                        if (ServerLinkThread.getBuffer(ServerLinkThread.this) == null) {
                            headerBuf = new byte[6];
                            int got = 0;
                            // Loops until six bytes arrive or read returns 0 or -1.
                            for (int read; got < headerBuf.length && (read = ServerLinkThread.getInputStream(ServerLinkThread.this).read(headerBuf, got, headerBuf.length - got)) > 0; ) {
                                got += read;
                            }
                            // A short header means the stream ended; the loop is left and all
                            // streams are closed below.
                            if (got != headerBuf.length) {
                                break;
                            }
                            // An all-zero header carries no body and is skipped.
                            if (headerBuf[0] == 0 && headerBuf[1] == 0 && headerBuf[2] == 0 && headerBuf[3] == 0 && headerBuf[4] == 0 && headerBuf[5] == 0) {
                                ServerLinkThread.setBufferPos(ServerLinkThread.this, 0);
                                continue;
                            }

                            // Body length is bytes 4 and 5 little-endian, XORed with 0xa5a5. Bytes
                            // 0x10 and 0xa5 give 0xa510, which XOR 0xa5a5 is 0x00b5, a 181-byte
                            // body.
                            length = (headerBuf[4] & 0xff) + ((headerBuf[5] & 0xff) << 8);
                            ServerLinkThread.setBuffer(ServerLinkThread.this, new byte[length ^ 0xa5a5]);
                            ServerLinkThread.setBufferPos(ServerLinkThread.this, 0);
                        }

                        // Continues filling from bufferPos until the body is full or read returns
                        // -1.
                        int totalRead = ServerLinkThread.getBufferPos(ServerLinkThread.this);
                        if (totalRead < ServerLinkThread.getBuffer(ServerLinkThread.this).length) {
                            do {
                                int read = ServerLinkThread.getInputStream(ServerLinkThread.this).read(ServerLinkThread.getBuffer(ServerLinkThread.this), ServerLinkThread.getBufferPos(ServerLinkThread.this), ServerLinkThread.getBuffer(ServerLinkThread.this).length - ServerLinkThread.getBufferPos(ServerLinkThread.this));

                                // If the stream ends early, the partial body fails the check below
                                // and is dropped at the next step.
                                if (read == -1) {
                                    break;
                                }
                                ServerLinkThread.addBufferPos(ServerLinkThread.this, read);
                            } while (ServerLinkThread.getBufferPos(ServerLinkThread.this) < ServerLinkThread.getBuffer(ServerLinkThread.this).length);
                        }

                        // The body is decrypted with header byte 4 as the key before it is parsed.
                        if (ServerLinkThread.getBufferPos(ServerLinkThread.this) >= ServerLinkThread.getBuffer(ServerLinkThread.this).length) {
                            AppCanvas.decryptPacket(ServerLinkThread.getBuffer(ServerLinkThread.this), headerBuf[4]);
                            ServerLinkThread.processBuffer(ServerLinkThread.this, ServerLinkThread.getBuffer(ServerLinkThread.this));
                            readBuf = new byte[4];
                            // The first four header bytes become the newest entry in
                            // packetHeaders. buildPacket and buildHandshake trim the list to its
                            // last element, so outgoing packets repeat this header.
                            System.arraycopy(headerBuf, 0, readBuf, 0, readBuf.length);
                            AppCanvas.packetHeaders.addElement(readBuf);
                            // A complete packet re-enables reconnection by clearing retryCount.
                            ServerLinkThread.retryCount = 0;
                            ServerLinkThread.setLastRecvTime(AppCanvas.ticks);
                        }

                        // Cleared whether or not the body arrived in full, so each pass starts
                        // with a fresh header.
                        ServerLinkThread.setBuffer(ServerLinkThread.this, null);

                        sleep(10L);
                    }
                    if (ServerLinkThread.getInputStream(ServerLinkThread.this) != null) {
                        ServerLinkThread.getInputStream(ServerLinkThread.this).close();
                        ServerLinkThread.setInputStream(ServerLinkThread.this, null);
                    }
                    if (ServerLinkThread.getOutputStream(ServerLinkThread.this) != null) {
                        ServerLinkThread.getOutputStream(ServerLinkThread.this).close();
                        ServerLinkThread.setOutputStream(ServerLinkThread.this, null);
                    }
                    if (ServerLinkThread.getConnection(ServerLinkThread.this) != null) {
                        ServerLinkThread.getConnection(ServerLinkThread.this).close();
                        ServerLinkThread.setConnection(ServerLinkThread.this, null);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    ServerLinkThread.handleError(ServerLinkThread.this, e);
                }
            }
        };

        writerThread.start();
        readerThread.start();

        // Watchdog for a silent server, ending with the link like the other two threads.
        new Thread() {
            public final void run() {
                try {
                    while (AppCanvas.linkThread == ServerLinkThread.this) {
                        // After 600 ticks without activity lastRecvTime is reset, so the next
                        // timeout needs another 600 ticks.
                        if (AppCanvas.ticks - lastRecvTime > 600) {
                            lastRecvTime = AppCanvas.ticks;
                            // Acts only while logged in. Timeouts raise event 610 while retryCount
                            // is 0 to 4; once it reaches 5, the next timeout calls handleError,
                            // and onDisconnect then does not reconnect.
                            if (AppCanvas.loginState > 0) {
                                if (retryCount < 5) {
                                    AppCanvas.pendingEvent = 610;
                                    AppCanvas.onLinkTimeout();
                                    retryCount++;
                                } else ServerLinkThread.handleError(ServerLinkThread.this, null);
                            }
                        }
                        sleep(10L);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    ServerLinkThread.handleError(ServerLinkThread.this, e);
                }
            }
        }.start();
    }

    /**
     * HTTP polling loop over httpHosts. Each inner pass either resumes a partial body or posts
     * queued commands and reads one reply, then parses it, closes the connection and sleeps 150
     * ms. Exceptions raise state, the host index advances after every exit from the inner loop,
     * and a state of 10 or more ends polling with onDisconnect.
     */
    private void pollHttp() {
        while (true) {
            String server = AppCanvas.serverAddress;
            // Text from '#' onward is dropped from the path; "s1#2" becomes "s1".
            if (server.indexOf('#') >= 0) server = server.substring(0, server.indexOf('#'));

            String httpUrl = "http://" + AppCanvas.httpHosts[hostIndex] + '/' + server;
            String host = AppCanvas.httpHosts[hostIndex];
            // Even connection modes send requests to the gateway setting and name the real host in
            // the X-Online-Host header; odd modes call the host directly.
            String proxyUrl = "http://" + AppCanvas.getSetting("gateway") + "/" + server;

            HttpConnection httpConn = null;

            // The first reply byte is kept outside the inner loop because it is also the
            // decryption key passed to decryptPacket.
            byte byte1 = 0;
            int byte2 = 0;

            try {
                while (AppCanvas.linkThread == this) {
                    // While resuming, the reply is appended to the existing buffer from bufferPos;
                    // nothing new is posted.
                    if (resumeQuery != null) {
                        if (AppCanvas.connectionMode % 2 == 0) {
                            httpConn = (HttpConnection) Connector.open(proxyUrl + '/' + AppCanvas.sessionId + ".jsp" + resumeQuery, Connector.READ_WRITE, true);
                            httpConn.setRequestProperty("X-Online-Host", host);
                        } else httpConn = (HttpConnection) Connector.open(httpUrl + '/' + AppCanvas.sessionId + ".jsp" + resumeQuery, Connector.READ_WRITE, true);
                        setRequestHeaders(httpConn);
                        int response = httpConn.getResponseCode();
                        // Replies of 300 or more are ignored and the request repeats on the next
                        // pass.
                        if (response < 300) {
                            if (response == 204) {
                                state = 204;
                                break;
                            }
                            inputStream = httpConn.openDataInputStream();
                            readBody(inputStream);
                        }
                    } else {
                        // Posts every 13 ticks, or at once when commands are waiting.
                        if (AppCanvas.ticks - lastSendTime >= 13 || AppCanvas.sendQueue.size() > 0) {
                            lastSendTime = AppCanvas.ticks;

                            String url = AppCanvas.connectionMode % 2 == 0 ? (proxyUrl + '/' + AppCanvas.sessionId + ".jsp" + "?sn=" + AppCanvas.serialNumber) : (httpUrl + '/' + AppCanvas.sessionId + ".jsp" + "?sn=" + AppCanvas.serialNumber);

                            if (AppCanvas.connectionMode % 2 == 0) {
                                httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                                httpConn.setRequestProperty("X-Online-Host", host);
                            } else {
                                httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
                            }

                            setRequestHeaders(httpConn);
                            // Builds a new body only after a completed cycle (state 0) or when
                            // none exists. In state 1 the earlier body is sent again.
                            if (state == 0 || requestBody == null) requestBody = buildPostBody();
                            httpConn.setRequestProperty("Content-Length", "" + requestBody.length);
                            outputStream = httpConn.openDataOutputStream();
                            outputStream.write(requestBody);
                            outputStream.close();
                            outputStream = null;
                            int response = httpConn.getResponseCode();
                            if (response == 204) {
                                state = 204;
                                break;
                            }
                            // The connection is closed and the inner loop starts over.
                            if (response >= 300) {
                                httpConn.close();
                                continue;
                            }
                            inputStream = httpConn.openDataInputStream();
                            byte1 = (byte) inputStream.read();
                            byte2 = inputStream.read();
                            // The two-byte prefix is little-endian and XORed with packetKey; with
                            // key 0, bytes 0x20 and 0x01 give a 288-byte body.
                            int key = ((byte1 & 0xff) + ((byte2 & 0xff) << 8)) ^ AppCanvas.packetKey;
                            // reply starts with "<?", i.e. markup instead of a packet
                            if (AppCanvas.packetKey == 0 && byte1 == '<' && key == 0x3f3c) {
                                // Setting lastSendTime to -100 makes the next pass post at once,
                                // and state 1 makes that post reuse the same body.
                                lastSendTime = -100;
                                state = 1;
                                inputStream.close();
                                httpConn.close();
                                continue;
                            }
                            // 0xffff after the XOR sets state 11, which ends both the inner loop
                            // and the host loop.
                            if (key == 0xffff) {
                                state = 11;
                                break;
                            }
                            // readBody may leave resumeQuery set if the stream ends before
                            // expectedLength bytes arrive.
                            expectedLength = key;
                            buffer = new byte[expectedLength];
                            bufferPos = 0;
                            readBody(inputStream);
                        }
                    }
                    // Parses only a complete body; while resumeQuery is set, the buffer is kept
                    // for the next request.
                    if (buffer != null && resumeQuery == null) {
                        AppCanvas.decryptPacket(buffer, byte1);
                        parseMessages(buffer);
                        buffer = null;
                        bufferPos = 0;
                    }

                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                    if (httpConn != null) {
                        httpConn.close();
                        httpConn = null;
                    }
                    // A completed cycle clears state, so the count of I/O failures starts again
                    // from 0.
                    state = 0;
                    Thread.sleep(150);
                }
                // After a 204 or 11 break, control falls through to the host rotation and the
                // check for 10 or more; a replaced link sets 100 instead.
                if (AppCanvas.linkThread != this) {
                    state = 100;
                    break;
                }
            } catch (IOException io) {
                io.printStackTrace();
                // Each IOException adds 1, so ten failing cycles with no completed cycle between
                // them reach 10 and stop polling; a SecurityException adds 12 and stops at once.
                state += 1;
            } catch (SecurityException e) {
                e.printStackTrace();
                state += 12;
            } catch (Exception e) {
                e.printStackTrace();
                state = 13;
            } finally {
                // Each close has its own try, so a failing close does not skip the others.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                } catch (Exception e) {
                }

                try {
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                } catch (Exception e) {
                }

                try {
                    if (httpConn != null) {
                        httpConn.close();
                    }
                } catch (Exception e) {
                }

            }
            // Moves to the next host after every exit from the inner loop, wrapping; with 3 hosts,
            // index 2 goes to 0.
            hostIndex++;
            if (hostIndex == AppCanvas.httpHosts.length) hostIndex = 0;
            if (state >= 10) break;
        }
        onDisconnect();
    }


    /**
     * Builds an HTTP body: a two-byte length word, then newline-terminated UTF-8 commands taken
     * from the head of sendQueue, encrypted by chained XOR.
     */
    private static byte[] buildPostBody() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);

        // Counts the queue once at entry, so commands added while the body is built wait for the
        // next post.
        int packetMsgCount = AppCanvas.sendQueue.size();

        while (packetMsgCount > 0 && AppCanvas.sendQueue.size() > 0) {
            String command1 = (String) AppCanvas.sendQueue.elementAt(0);
            byte[] txt = command1.getBytes("UTF-8");

            // A command too long for one body goes alone.
            if (out.size() + txt.length > 512 && out.size() > 2) break;
            out.write(txt);
            out.write('\n');
            AppCanvas.sendQueue.removeElementAt(0);
            packetMsgCount--;
        }
        byte[] keepAlive = out.toByteArray();
        out.close();

        // length header
        int keepAliveKey = (keepAlive.length - 2) ^ AppCanvas.packetKey + (int) AppCanvas.serialNumber;
        keepAlive[0] = (byte) (keepAliveKey & 0xFF);
        keepAlive[1] = (byte) ((keepAliveKey >> 8) & 0xFF);

        // Each body byte is XORed with the previous encrypted byte, starting from the low length
        // byte; header 0x09 and plain 0x41 give 0x48, and the next byte is XORed with 0x48.
        byte seed = keepAlive[0];
        // encrypt data
        for (int i = 2; i < keepAlive.length; i++) {
            keepAlive[i] ^= seed;
            seed = keepAlive[i];
        }

        lastSendTime = AppCanvas.ticks;
        return keepAlive;
    }


    /**
     * Reads into buffer from bufferPos in chunks of at most 128 bytes until expectedLength is
     * reached, and returns the bytes held. If the stream ends first, resumeQuery records the
     * position; for example, a 300-byte body that stops after 200 bytes gives "?pos=200".
     */
    private int readBody(InputStream inputStream) throws IOException {
        while (bufferPos < expectedLength) {
            int len = (expectedLength - bufferPos) > 128 ? 128 : expectedLength - bufferPos;
            int read;

            if ((read = inputStream.read(buffer, bufferPos, len)) < 0) {
                resumeQuery = "?pos=" + bufferPos;
                break;
            }
            bufferPos += read;
        }

        // Needs buffer to be allocated; resumeQuery is cleared once the body is complete.
        if (bufferPos >= buffer.length) resumeQuery = null;
        return bufferPos;
    }

    /**
     * Every request is a POST with connection close, no-cache and a binary content type.
     */
    private static void setRequestHeaders(HttpConnection conn) throws IOException {
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("accept", "*/*");
    }

    /**
     * Opens a socket to the current host, directly or, in mode 3, through the gateway with an HTTP
     * CONNECT tunnel. It then sends the server name line and the handshake. On any exception it
     * closes the streams and returns false, so run moves on to the next host.
     */
    private boolean openSocket() {
        try {
            if (AppCanvas.connectionMode == 3) {
                connection = (StreamConnection) Connector.open("socket://" + AppCanvas.getSetting("gateway"));
                outputStream = connection.openOutputStream();
                inputStream = connection.openInputStream();

                String s = "CONNECT " + AppCanvas.socketHosts[hostIndex] + " HTTP/1.1\r\n\r\n";
                outputStream.write(s.getBytes());
                outputStream.flush();

                int available;
                // The gateway gets as long to answer as the watchdog gives a silent server.
                int asked = AppCanvas.ticks;
                // Polls available() every 50 ms; the gateway's reply is read into b and not
                // inspected.
                while ((available = inputStream.available()) <= 0) {
                    if (AppCanvas.ticks - asked > 600) throw new IOException("no answer to CONNECT");
                    sleep(50L);
                }
                byte[] b = new byte[available];
                inputStream.read(b);
            } else {
                connection = (StreamConnection) Connector.open("socket://" + AppCanvas.socketHosts[hostIndex]);
                outputStream = connection.openOutputStream();
                inputStream = connection.openInputStream();
            }

            String server = AppCanvas.serverAddress;
            if (server.indexOf('#') >= 0) server = server.substring(0, server.indexOf('#'));

            String s = "CONNECT " + server + "\n";
            outputStream.write(s.getBytes());
            outputStream.flush();

            // Resets the generator that buildPacket and buildKeepAliveHeader advance. Its first
            // step gives 0x269ec3, and (0x269ec3 & 0xf0000) >>> 16 is 6.
            AppCanvas.randomSeed = 0;

            byte[] buff = buildHandshake();
            outputStream.write(buff);
            outputStream.flush();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeStreams();
            return false;
        }
    }

    /**
     * Handshake bytes: a marker pair "xx" when sessionId is shorter than two characters, otherwise
     * "rr". For an existing session, the session id and the latest received header follow.
     */
    private static byte[] buildHandshake() throws IOException {
        // Guarantees exactly one header: a zero header if none exists, otherwise only the newest.
        if (AppCanvas.packetHeaders.size() == 0) AppCanvas.packetHeaders.addElement(new byte[]{0x00, 0x00, 0x00, 0x00});
        while (AppCanvas.packetHeaders.size() > 1) AppCanvas.packetHeaders.removeElementAt(0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x80);
        o.write('^');
        if (AppCanvas.sessionId.length() < 2) {
            o.write('x');
            o.write('x');
        } else {
            o.write('r');
            o.write('r');
        }
        o.write(0x80);
        o.write("kawa".getBytes());
        o.write('\n');

        if (AppCanvas.sessionId.length() > 1) {
            o.write(AppCanvas.sessionId.getBytes());
            o.write('\n');
            o.write((byte[]) AppCanvas.packetHeaders.firstElement());
        }

        byte[] bytes = o.toByteArray();
        o.close();
        return bytes;
    }

    /**
     * Synchronized because the writer, reader and watchdog can each call it. It acts only if
     * auto-reconnect is on and this is still the current link. Socket modes below 5 retries start
     * a fresh instance; otherwise auto-login runs if it is configured, or the link is dropped with
     * an exit prompt.
     */
    private synchronized void onDisconnect() {
        closeStreams();
        if (AppCanvas.autoReconnect && AppCanvas.linkThread == this) {
            if (retryCount < 5 && AppCanvas.connectionMode > 1) {
                retryCount += 1;
                AppCanvas.linkThread = new ServerLinkThread();
                AppCanvas.linkThread.start();
            } else {
                if (AppCanvas.loginSettings.autoLoginParams != null) {
                    AppCanvas.loginSettings.active = false;
                    AppCanvas.messages.addElement("<pmg(c:[]确定|[\u001b<quitgame]退出)>准备启动自动连接");
                    retryLogin();
                } else {
                    AppCanvas.loginState = -1;
                    AppCanvas.linkThread = null;
                    AppCanvas.messages.addElement("<pmg(c:[\u001b<quitgame]确定|)>连接中断，退出程序。");
                }
            }
        }
    }

    /**
     * Uses autoLoginParams as [0] passed to relogin, [1] seconds to wait, [2] maximum attempts. It
     * returns true with the queue cleared once the maximum is reached, and false after starting a
     * relogin.
     */
    private static boolean retryLogin() {
        int max = Integer.parseInt(AppCanvas.loginSettings.autoLoginParams[2]);
        int delayseconds;
        if (loginAttempts >= max) {
            AppCanvas.sendQueue.removeAllElements();
            AppCanvas.messages.addElement("<pmg>登录次数已满，请电话联系客服，确认当前此服此线是否正在维护，或者确认本机的网络连接是否正常。");
            return true;
        }
        try {
            // Converts seconds to 150 ms ticks, so 3 seconds is 3000 / 150 = 20 ticks to wait
            // after lastSendTime. A parse failure skips the wait.
            delayseconds = Integer.parseInt(AppCanvas.loginSettings.autoLoginParams[1]) * 1000 / 150;
            while (AppCanvas.ticks - lastSendTime < delayseconds) sleep(150L);
        } catch (Exception e) {
        }

        AppCanvas.messages.addElement("<smg>第" + (loginAttempts + 1) + "次重新登陆");
        // Clearing linkThread first ends the loops of this link's threads before relogin runs.
        AppCanvas.linkThread = null;
        AppCanvas.relogin(AppCanvas.loginSettings.autoLoginParams[0]);
        loginAttempts += 1;
        return false;
    }

    /**
     * Closes the connection, then the streams. All three share one try, so a throwing close leaves
     * the later fields set.
     */
    public final void closeStreams() {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Socket packet layout: the four-byte latest header, a two-byte rotated length word, then
     * newline-terminated UTF-8 commands. The body is chain-XORed starting from the low length
     * byte. It returns null only for a bare all-zero header.
     */
    private static byte[] buildPacket() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (AppCanvas.packetHeaders.size() > 1) AppCanvas.packetHeaders.removeElementAt(0);
        byte[] head = (byte[]) AppCanvas.packetHeaders.firstElement();
        out.write(head);
        out.write(0);
        out.write(0);

        int count = AppCanvas.sendQueue.size();
        while (count > 0 && AppCanvas.sendQueue.size() > 0) {
            String command1 = (String) AppCanvas.sendQueue.elementAt(0);
            byte[] txt = command1.getBytes("UTF-8");

            // A command too long for one packet goes alone.
            if (out.size() + txt.length > 512 && out.size() > 6) break;
            out.write(txt);
            out.write('\n');
            AppCanvas.sendQueue.removeElementAt(0);
            count--;
        }
        byte[] pkt = out.toByteArray();
        out.close();

        if (pkt.length == 6 && pkt[0] == 0 && pkt[1] == 0 && pkt[2] == 0 && pkt[3] == 0 && pkt[4] == 0 && pkt[5] == 0) {
            lastSendTime = AppCanvas.ticks;
            return null;
        }

        AppCanvas.randomSeed = 214013 * AppCanvas.randomSeed + 0x269ec3;
        // The rotation amount is head[0] plus bits 16 to 19 of the new seed, kept to 0 to 15;
        // head[0] = 5 with seed 0x269ec3 gives 5 + 6 = 11.
        int s = (head[0] + ((AppCanvas.randomSeed & 0xf0000) >>> 16)) & 0xf;
        int k = pkt.length - 6;
        // Rotates the body length right within 16 bits. For k = 100 and s = 11, 100 >>> 11 is 0
        // and 100 << 5 is 3200, so the bytes written are 0x80 and 0x0c. With s = 0, the << 16 bits
        // fall outside the two bytes, leaving k unchanged.
        k = (k >>> s | (k << (16 - s)));

        pkt[4] = (byte) (k & 0xff);
        pkt[5] = (byte) ((k >> 8) & 0xff);

        byte s2 = pkt[4];
        for (int i = 6; i < pkt.length; i++) {
            pkt[i] ^= s2;
            s2 = pkt[i];
        }
        lastSendTime = AppCanvas.ticks;
        return pkt;
    }

    /**
     * Walks a decrypted body. A record whose first byte is 0 to 8 is binary: a third byte of 124
     * to 127 picks a record parser, otherwise it is a raw message. Other bytes start a text line
     * ending at '\n'. After the body, serialNumber is incremented, which changes the key in the
     * next buildPostBody.
     */
    private void parseMessages(byte[] source_) {
        int offset = 0;
        int newlineIndex;
        String trimmed;

        for (; offset < source_.length - 2; ) {
            if (source_[offset] >= 0 && source_[offset] <= 8) {
                if (source_[offset + 2] == 127)
                    offset = parseResourceRecord(source_, offset + 3);
                else if (source_[offset + 2] == 126) offset = parseImageRecord(source_, offset + 3);
                else if (source_[offset + 2] == 125) offset = parseTableRecord(source_, offset + 3);
                else if (source_[offset + 2] == 124) offset = parseRecord(source_, offset + 3);
                else {
                    // Size is a big-endian count plus the two prefix bytes; 0x01 0x05 copies 256 +
                    // 5 + 2 = 263 bytes including the prefix.
                    int size = source_[offset] * 256 + ((source_[offset + 1]) & 0xff) + 2;
                    if (offset + size > buffer.length) break;
                    byte[] bytes = new byte[size];
                    System.arraycopy(source_, offset, bytes, 0, bytes.length);
                    AppCanvas.messages.addElement(bytes);
                    offset += size;
                }
                continue;
            } else {
                newlineIndex = offset;
                while (newlineIndex < source_.length) {
                    if (source_[newlineIndex] == '\n') {
                        // Keeps lines whose first byte is -64 to -17 (0xC0 to 0xEF) or above 8.
                        // Other lines are skipped, but offset still moves past them.
                        if ((source_[offset] <= -17 && source_[offset] >= -64) || source_[offset] > 8) {
                            byte[] bytes = new byte[newlineIndex - offset];
                            System.arraycopy(source_, offset, bytes, 0, bytes.length);
                            String str = null;
                            try {
                                str = new String(bytes, "UTF-8");
                            } catch (Exception e) {
                                str = new String(bytes);
                            }
                            StringBuffer sb = new StringBuffer(str);
                            int i = 0;
                            for (; i < sb.length(); ) {
                                // Removes characters below '\n'; the loop advances only when
                                // nothing was deleted, so runs of them are all removed.
                                if (sb.charAt(i) < '\n') sb.deleteCharAt(i);
                                else i++;
                            }
                            trimmed = sb.toString();

                            AppCanvas.messages.addElement(trimmed.trim());
                        }
                        offset = newlineIndex + 1;
                        break;
                    } else newlineIndex++;
                }
                // Text with no closing newline is left unparsed.
                if (newlineIndex >= source_.length) break;
            }
        }
        AppCanvas.serialNumber += 1L;
    }

    /**
     * Image record: a zero-terminated name, a two-byte little-endian size, then the image bytes,
     * cached under the name. A one-byte name clears the cache instead. A truncated record returns
     * source.length, which ends parseMessages.
     */
    private static int parseImageRecord(byte[] source, int offset) {
        int i = offset;
        while (i < source.length && source[i] != 0) i++;

        if (i == (offset + 1)) {
            AppCanvas.imageCache.clear();
            return i;
        }

        byte[] textBytes = new byte[i - offset];
        System.arraycopy(source, offset, textBytes, 0, textBytes.length);

        String key = new String(textBytes);
        if (i + 3 > source.length) return source.length;
        int byteSize = (source[i + 1] & 0xff) + ((source[i + 2] & 0xff) << 8);

        offset = i + 3;
        if (offset + byteSize > source.length) return source.length;
        AppCanvas.imageCache.put(key, Image.createImage(source, offset, byteSize));

        return offset + byteSize;
    }

    /**
     * Resource record with the same name and size layout; each one replaces AppCanvas.resourceName
     * and resourceData.
     */
    private static int parseResourceRecord(byte[] source_, int offset) {
        int bytesSize;
        int i = offset;
        while (i < source_.length && source_[i] != 0) i++;
        if (i + 3 > source_.length) return source_.length;

        byte[] keyBytes = new byte[i - offset];
        System.arraycopy(source_, offset, keyBytes, 0, keyBytes.length);
        AppCanvas.resourceName = new String(keyBytes);

        offset = i + 1;
        bytesSize = (source_[offset + 0] & 0xff) + ((source_[offset + 1] & 0xff) << 8);

        offset += 2;
        if (offset + bytesSize > source_.length) return source_.length;
        byte[] resourceBytes = new byte[bytesSize];
        System.arraycopy(source_, offset, resourceBytes, 0, resourceBytes.length);
        AppCanvas.resourceData = resourceBytes;
        return offset += bytesSize;
    }

    /**
     * Table record: a signed count byte (values of 128 and up give no entries), then entries of
     * two-byte length, two-byte number and data. The number in decimal is the page name, so 0x2a
     * 0x00 stores page "42".
     */
    private static int parseTableRecord(byte[] source_, int offset) {
        if (offset >= source_.length) return source_.length;
        int counter = source_[offset];

        offset += 1;
        for (int i = 0; i < counter; i++) {
            if (offset + 4 > source_.length) return source_.length;
            int keyCount = (source_[offset + 0] & 0xff) + ((source_[offset + 1] & 0xff) << 8);
            int keySize = (source_[offset + 2] & 0xff) + ((source_[offset + 3] & 0xff) << 8);
            if (offset + 4 + keyCount > source_.length) return source_.length;

            String moduleName = "" + keySize;
            byte[] bytes = new byte[keyCount];

            System.arraycopy(source_, offset + 4, bytes, 0, keyCount);
            offset += 4 + keyCount;

            PageText.storePage(moduleName, bytes);
        }

        PageText.lastMissingName = null;
        return offset;
    }

    /**
     * Record layout after the zero-terminated name: content size, critical size, two flag bytes
     * and payload size, all two-byte little-endian except the flags, then the payload for
     * ParsedRecord.decode. The i + 9 check covers the terminator and these eight header bytes.
     */
    private static int parseRecord(byte[] source_, int offset) {
        ParsedRecord node = new ParsedRecord();
        int i = offset;
        while (i < source_.length && source_[i] != 0) i++;
        if (i + 9 > source_.length) return source_.length;

        byte[] nameBytes = new byte[i - offset];
        System.arraycopy(source_, offset, nameBytes, 0, nameBytes.length);

        node.name = new String(nameBytes);

        offset = i + 1;
        int contentSize = (source_[offset + 0] & 0xff) + ((source_[offset + 1] & 0xff) << 8);
        int criticalSize = (source_[offset + 2] & 0xff) + ((source_[offset + 3] & 0xff) << 8);

        node.flags = new byte[2];
        node.flags[0] = source_[offset + 4];
        node.flags[1] = source_[offset + 5];

        offset += 6;
        int bytesSize = (source_[offset + 0] & 0xff) + ((source_[offset + 1] & 0xff) << 8);

        offset += 2;
        if (offset + bytesSize > source_.length) return source_.length;
        byte[] receiveBytes = new byte[bytesSize];
        System.arraycopy(source_, offset, receiveBytes, 0, receiveBytes.length);

        node.decode(receiveBytes, contentSize, criticalSize);

        return offset += bytesSize;
    }

    /**
     * Copies the latest header. If any byte is nonzero, it advances randomSeed as buildPacket does
     * and writes the rotated length word, which is 0 because the keep-alive has no body. An
     * all-zero header gives null.
     */
    private static byte[] buildKeepAliveHeader() {
        byte[] header = new byte[6];

        byte[] elementAt = (byte[]) AppCanvas.packetHeaders.elementAt(0);
        System.arraycopy(elementAt, 0, header, 0, elementAt.length);

        if (header.length != 6 || header[0] != 0 || header[1] != 0 || header[2] != 0 || header[3] != 0 || header[4] != 0 || header[5] != 0) {
            AppCanvas.randomSeed = 214013 * AppCanvas.randomSeed + 0x269ec3;

            int index = (elementAt[0] + ((AppCanvas.randomSeed & 0xf0000) >>> 16)) & 0xf;
            int tmp = header.length - 6;
            tmp = (tmp >>> index | (tmp << (16 - index)));

            header[4] = (byte) (tmp & 0xff);
            header[5] = (byte) ((tmp >> 8) & 0xff);

            return header;
        }
        return null;
    }

    public static OutputStream getOutputStream(ServerLinkThread link) {
        return link.outputStream;
    }

    /**
     * The link argument is not used; the packet comes from shared static state.
     */
    public static byte[] nextPacket(ServerLinkThread link) throws IOException {
        return buildPacket();
    }

    public static int setLastRecvTime(int time) {
        lastRecvTime = time;
        return time;
    }

    public static int getLastSendTime() {
        return lastSendTime;
    }

    public static byte[] nextKeepAliveHeader(ServerLinkThread link) {
        return buildKeepAliveHeader();
    }

    public static int setLastSendTime(int time) {
        lastSendTime = time;
        return time;
    }

    public static OutputStream setOutputStream(ServerLinkThread link, OutputStream stream) {
        link.outputStream = stream;
        return stream;
    }

    public static StreamConnection getConnection(ServerLinkThread link) {
        return link.connection;
    }

    public static StreamConnection setConnection(ServerLinkThread link, StreamConnection connection) {
        link.connection = connection;
        return connection;
    }

    /**
     * The exception is not inspected; every error leads to the same onDisconnect.
     */
    public static void handleError(ServerLinkThread link, Exception error) {
        link.onDisconnect();
    }

    public static int getLastRecvTime() {
        return lastRecvTime;
    }

    public static int setBufferPos(ServerLinkThread link, int pos) {
        link.bufferPos = pos;
        return pos;
    }

    public static InputStream getInputStream(ServerLinkThread link) {
        return link.inputStream;
    }

    public static byte[] getBuffer(ServerLinkThread link) {
        return link.buffer;
    }

    public static byte[] setBuffer(ServerLinkThread link, byte[] buffer) {
        link.buffer = buffer;
        return buffer;
    }

    public static int getBufferPos(ServerLinkThread link) {
        return link.bufferPos;
    }

    public static int addBufferPos(ServerLinkThread link, int count) {
        return link.bufferPos += count;
    }

    /**
     * Parses on the given instance, so its buffer field is the one parseMessages checks
     * raw-message sizes against.
     */
    public static void processBuffer(ServerLinkThread link, byte[] data) {
        link.parseMessages(data);
    }

    public static InputStream setInputStream(ServerLinkThread link, InputStream stream) {
        link.inputStream = stream;
        return stream;
    }
}

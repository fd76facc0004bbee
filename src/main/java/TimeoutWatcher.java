/**
 * Polls its HttpRequest every 150 ms and exits quietly once pending is cleared. If the time since
 * startTime passes timeout first, it clears pending, sets userId to "timeo" and posts the
 * request's prefix to AppCanvas.messages.
 */
public final class TimeoutWatcher extends Thread {
    private final HttpRequest owner;

    TimeoutWatcher(HttpRequest owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        do {
            try {
                Thread.sleep(150L);
            } catch (Exception ex) {}
            if (!owner.pending) {
                return;
            }
        } while (System.currentTimeMillis() - owner.startTime <= owner.timeout);
        owner.pending = false;
        AppCanvas.putSetting("userId", "timeo");
        AppCanvas.messages.addElement(HttpRequest.getPrefix(owner));
    }
}

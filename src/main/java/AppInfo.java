/** What the client knows of itself and its network. */
public final class AppInfo {
    /** The newest client version, as the server tells it; "" until told. */
    public static String latestVersion = "";

    /**
     * Starts the first-run network test on network type (0 through the gateway, 1 direct) against
     * the sign-in check at url (the "uaUrl" setting when null) and marks the type tested. Its
     * result reaches the title screen as "<r>finish_getua".
     */
    public static void setNetworkState(int type, String url) {
        AppCanvas.putSetting("ua_ed" + type, "1");
        new HttpRequest().send(type == 0, url != null ? url : AppCanvas.getSetting("uaUrl"), null, "<r>finish_getua", (byte) 0);
    }
}

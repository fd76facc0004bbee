public class ResourceStrings {
    /**
     * "[cmd]label" for each soft key gives {cmd, label, cmd, label}; an empty side gives nulls,
     * which disables that key.
     */
    public static String[] pair(String left, String right) {
        String[] keys = new String[4];
        split(left, keys, 0);
        split(right, keys, 2);
        return keys;
    }

    private static void split(String side, String[] keys, int at) {
        int close = side.indexOf(']');
        if (side.length() == 0 || side.charAt(0) != '[' || close < 0) {
            return;
        }
        keys[at] = side.substring(1, close);
        keys[at + 1] = side.substring(close + 1);
    }
}

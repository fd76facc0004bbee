/**
 * Splits one string on a separator, token by token. next() returns the text from the position to
 * the next separator (or the end) and moves to one past the separator's first character, so with
 * "|[" each later token begins with '['. After the last token it returns null.
 */
public class StringSplitter {
    private static String source;
    private static String separator;
    private static int position;

    public static void reset(String s, int from, String sep) {
        source = s;
        position = from;
        separator = sep;
    }

    public static String next() {
        if (source == null || position >= source.length()) {
            return null;
        }
        int end = source.indexOf(separator, position);
        if (end < 0) {
            end = source.length();
        }
        String token = source.substring(position, end);
        position = end + 1;
        return token;
    }
}

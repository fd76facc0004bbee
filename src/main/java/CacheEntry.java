/** One page held by the PageText page cache. */
public final class CacheEntry {
    public final byte[] data;
    public final String name;

    public CacheEntry(byte[] data, String name) {
        this.data = data;
        this.name = name;
    }
}

/** A map record (124) from the server: the map the player walks on. */
public final class ParsedRecord {
    public String name;
    /** flags[0]: the map's encounter rate (0 for none). */
    public byte[] flags;

    /** bytes holds contentSize columns by criticalSize rows of four-byte cells. */
    public void decode(byte[] bytes, int contentSize, int criticalSize) {
        TileMap map = new TileMap(contentSize, criticalSize, bytes);
        map.encounterRate = flags[0] & 0xff;
        AppCanvas.map = map;
    }
}

/**
 * The map the player walks on: columns x rows cells of four bytes each. Bytes 0-1 hold the
 * cell's encounter value (little-endian), byte 3 the movement bits. Positions count half cells.
 */
public final class TileMap {
    public static int lastEncounterTick;
    public static int encounterCooldown = 20;

    public int columns;
    public int rows;
    public byte[] flags;
    public int encounterRate;
    public int stepCount;

    public TileMap(int columns, int rows, byte[] flags) {
        this.columns = columns;
        this.rows = rows;
        this.flags = flags;
    }

    /** The encounter value of the cell one step from position x, y in direction dir. */
    public int encounterValue(int x, int y, int dir) {
        int cx = x / 2 + (dir == 2 ? -1 : dir == 5 ? 1 : 0);
        int cy = y / 2 + (dir == 1 ? -1 : dir == 6 ? 1 : 0);
        if (cx < 0 || cy < 0 || cx >= columns || cy >= rows) {
            return 0;
        }
        int at = (cy * columns + cx) * 4;
        return (flags[at] & 0xff) + ((flags[at + 1] & 0xff) << 8);
    }

    /** Whether an NPC stands at position x, y. */
    public boolean isBlocked(int x, int y) {
        for (int i = 0; i < AppCanvas.npcs.size(); i++) {
            PageText npc = (PageText) AppCanvas.npcs.elementAt(i);
            if (npc.posX == x && npc.posY == y) {
                return true;
            }
        }
        return false;
    }
}

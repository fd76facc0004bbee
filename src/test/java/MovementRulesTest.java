/*
 * Checks PageText.move and processCommands on a 3 by 3 TileMap whose flags hold four bytes per
 * cell: a 16-bit value in bytes 0 and 1, and bits in byte 3. Positions are twice the cell
 * coordinates. Each test starts with a fresh send queue and no npcs, so lastElement shows only
 * what these calls sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class MovementRulesTest {
    private TileMap map;
    private PageText entity;

    @Before
    public void smallMap() {
        AppCanvas.sendQueue = new Vector();
        AppCanvas.npcs.removeAllElements();
        map = new TileMap(3, 3, new byte[3 * 3 * 4]);
        entity = new PageText();
    }

    private void cell(int x, int y, int bits, int value) {
        // For cell (2,1) the block starts at byte (1*3+2)*4 = 20. The value is written low byte
        // first.
        int at = (y * 3 + x) * 4;
        map.flags[at] = (byte) value;
        map.flags[at + 1] = (byte) (value >> 8);
        map.flags[at + 3] = (byte) bits;
    }

    private void at(int x, int y, int direction) {
        // pos and lastPos are set equal, so the entity starts still on that cell.
        entity.posX = entity.lastPosX = x * 2;
        entity.posY = entity.lastPosY = y * 2;
        entity.direction = direction;
    }

    @Test
    public void aStepNeedsTheTargetsBitElseItSlidesOrStays() {
        // Cell (0,1) carries bit 4, so the step in direction 2 from (1,1) lands on it at posX 0
        // and queues "#3".
        cell(0, 1, 4, 0);
        at(1, 1, 2);
        entity.move(2, map, true, true);
        assertEquals(0, entity.posX);
        assertEquals("#3", AppCanvas.sendQueue.lastElement());

        // With the target's bit cleared, bit 16 on the current cell and bit 8 on (1,0) turn the
        // step into a slide to (1,0), queued as "#11".
        cell(0, 1, 0, 0);
        cell(1, 1, 16, 0);
        cell(1, 0, 8, 0);
        at(1, 1, 2);
        entity.move(2, map, true, true);
        assertEquals(2, entity.posX);
        assertEquals(0, entity.posY);
        assertEquals("#11", AppCanvas.sendQueue.lastElement());

        // With no bits set, the step leaves posX at 2 and queues nothing. From column 0 it stays
        // at 0.
        cell(1, 1, 0, 0);
        at(1, 1, 2);
        int before = AppCanvas.sendQueue.size();
        entity.move(2, map, true, true);
        assertEquals(2, entity.posX);
        assertEquals(before, AppCanvas.sendQueue.size());
        at(0, 1, 2);
        entity.move(2, map, true, true);
        assertEquals(0, entity.posX);
    }

    @Test
    public void npcsAndFightCellsStopTheStepAndServerMovesOnlyTurn() {
        // The npc at posX 4, posY 2 stands on cell (2,1) and blocks the step even though that cell
        // has bit 2.
        cell(2, 1, 2, 0);
        at(1, 1, 5);
        PageText npc = new PageText();
        npc.posX = 4;
        npc.posY = 2;
        AppCanvas.npcs.addElement(npc);
        entity.move(5, map, true, true);
        assertEquals(2, entity.posX);
        AppCanvas.npcs.removeAllElements();

        // A value of 2500 on the target cell keeps the entity in place and queues "t l 2500".
        cell(2, 1, 2, 2500);
        entity.move(5, map, true, true);
        assertEquals(2, entity.posX);
        assertEquals("t l 2500", AppCanvas.sendQueue.lastElement());

        at(1, 1, 6);
        // With the third argument false, the entity only turns: facing becomes 6 and posX stays 2.
        entity.move(5, map, false, true);
        assertEquals(2, entity.posX);
        assertEquals(6, entity.facing);
    }

    @Test
    public void queuedCommandsTurnStepAndMoveFreely() {
        at(1, 1, 6);
        // From "c7", the first call returns 2 and turns facing to 4. The second steps to posX 0,
        // and the third returns 2 again. After lastPos catches up, the fourth returns 0 and resets
        // facing from 5 to 4, all without queuing anything.
        entity.pendingCommands = "c7";
        assertEquals(2, entity.processCommands(map));
        assertEquals(4, entity.facing);
        entity.processCommands(map);
        assertEquals(0, entity.posX);
        assertEquals(2, entity.processCommands(map));
        entity.lastPosX = entity.posX;
        entity.facing = 5;
        assertEquals(0, entity.processCommands(map));
        assertEquals(4, entity.facing);
        assertTrue(AppCanvas.sendQueue.isEmpty());
    }
}

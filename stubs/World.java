import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * The game-server stand-in's world: after "sel N" it sends the images, a resource, the map, the
 * player and three NPCs, and it answers steps, fights, talk and page requests.
 */
final class World {
    static final int COLUMNS = 12;
    static final int ROWS = 10;
    static final Random random = new Random();

    /** The map: walls round the edge and across part of row 5; two cells that start a fight. */
    static byte[] cells() {
        byte[] cells = new byte[COLUMNS * ROWS * 4];
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLUMNS; x++) {
                boolean wall = x == 0 || y == 0 || x == COLUMNS - 1 || y == ROWS - 1 || y == 5 && x > 3 && x < 9;
                int at = (y * COLUMNS + x) * 4;
                int value = x == 9 && y == 7 ? 3000 : x == 10 && y == 2 ? 5000 : 0;
                cells[at] = (byte) value;
                cells[at + 1] = (byte) (value >> 8);
                cells[at + 3] = (byte) (wall ? 0 : 15);
            }
        }
        return cells;
    }

    static void enter(String name, List<Object> reply) {
        reply.add("<messages><pmg>\u4eca\u5929\u5929\u6c14\u771f\u597d\u3002\u001f<pmg>\u542c\u8bf4\u4e1c\u8fb9\u6709\u602a\u7269\u3002");
        reply.add("<tip>\u001b1\u5c0f\u5fc3\uff1a\u001b9\u5f3a\u654c\u51fa\u6ca1");
        reply.add(GameServerStub.record(126, "c".getBytes()));
        reply.add(GameServerStub.record(126, GameServerStub.named("tou7", png(240, 320))));
        reply.add(GameServerStub.record(127, GameServerStub.named("7", new byte[] {(byte) 0xe0, (byte) 0xb0, 0x20})));
        byte[] cells = cells();
        reply.add(GameServerStub.record(124, "town".getBytes(), new byte[] {0, COLUMNS, 0, ROWS, 0, 6, 0, (byte) cells.length, (byte) (cells.length >> 8)}, cells));
        reply.add("<me>2,2," + name);
        reply.add("<npc>1,5,2,7,\u6751\u957f|ab;[x1]\u4e70\u836f;[~x2]\u79bb\u5f00|\u6751\u91cc\u7684\u957f\u8005\u001e80ff80");
        reply.add("<npc>2,3,7,12,\u8def\u4eba||\u8def\u4eba");
        reply.add("<npc>3,8,4,0,\u536b\u5175|<pmg>\u536b\u5175\u001d\u6b64\u8def\u4e0d\u901a\u3002|\u536b\u5175");
    }

    static void answer(String line, List<Object> reply) {
        if (line.startsWith("#ch ")) {
            int page = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
            reply.add(GameServerStub.record(125, new byte[] {1, 3, 0, (byte) page, (byte) (page >> 8), (byte) 0x40, (byte) 0x80, (byte) 0xff}));
        } else if (line.matches("#\\d+")) {
            reply.add("<mv>2," + (1 + random.nextInt(4)));
        } else if (line.startsWith("t l ")) {
            reply.add("<smg>\u9047\u5230\u5f3a\u654c\uff08" + line.substring(4) + "\uff09\uff0c\u6218\u6597\u80dc\u5229");
        } else if (line.equals("kill")) {
            reply.add("<smg>\u9047\u5230\u602a\u7269\uff0c\u6218\u6597\u80dc\u5229");
        } else if (line.startsWith("npc ")) {
            String[] words = line.split(" ");
            reply.add("<say>" + words[1] + ",\u4f60\u9009\u4e86" + words[2] + "\u3002\u001e40c0ff\u001d\u8fd8\u6709\u4ec0\u4e48\u4e8b\uff1f\u001f30,\u597d\u7684\uff01,n");
        }
    }

    /** A PNG of a blue gradient, standing in for the server's panel art. */
    static byte[] png(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x305080), 0, height, new Color(0x102030)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}

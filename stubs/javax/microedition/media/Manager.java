package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for the handset's media manager, whose capture player MicroEmulator 2.0.4 lacks (its
 * createPlayer returns null). It comes before MicroEmulator on the class path. "capture://video"
 * gives a camera: its viewfinder is an image item, and a snapshot is a PNG of the asked size.
 * Other locators give null, as MicroEmulator's does.
 */
public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        return "capture://video".equals(locator) ? new Camera() : null;
    }

    /** The camera: a player that is also its own video control. */
    static final class Camera implements Player, VideoControl {
        private int state = UNREALIZED;
        private int shots;

        public void realize() {
            state = REALIZED;
        }

        public void prefetch() {
            state = PREFETCHED;
        }

        public void start() {
            state = STARTED;
        }

        public void stop() {
            state = PREFETCHED;
        }

        public void deallocate() {
            state = REALIZED;
        }

        public void close() {
            state = CLOSED;
        }

        public int getState() {
            return state;
        }

        public Control getControl(String type) {
            return "VideoControl".equals(type) ? this : null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        /** The viewfinder: an image item showing a framed scene. */
        public Object initDisplayMode(int mode, Object arg) {
            Image view = Image.createImage(160, 120);
            Graphics g = view.getGraphics();
            g.setColor(0x406080);
            g.fillRect(0, 0, 160, 120);
            g.setColor(0xFFFFFF);
            g.drawRect(10, 10, 139, 99);
            g.drawString("camera", 80, 52, Graphics.HCENTER | Graphics.TOP);
            return new ImageItem(null, view, ImageItem.LAYOUT_CENTER, "camera");
        }

        public void setVisible(boolean visible) {
        }

        /** A PNG of the size "width=..&height=.." asks for (160x120 by default). */
        public byte[] getSnapshot(String imageType) throws MediaException {
            BufferedImage image = new BufferedImage(number(imageType, "width=", 160), number(imageType, "height=", 120), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x406080 + 0x102030 * (shots++ % 4)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
            return out.toByteArray();
        }

        private static int number(String spec, String name, int otherwise) {
            int at = spec == null ? -1 : spec.indexOf(name);
            if (at < 0) {
                return otherwise;
            }
            int end = spec.indexOf('&', at);
            return Integer.parseInt(spec.substring(at + name.length(), end < 0 ? spec.length() : end));
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/x-camera";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
        }

        public void removePlayerListener(PlayerListener listener) {
        }
    }
}

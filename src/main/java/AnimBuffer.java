import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite bank: one image and the rectangles of its frames. Stored as the image's name (a PNG
 * under /bin/), a frame count and x, y, width and height per frame.
 */
public final class AnimBuffer {
    private Image image;
    private short[] frames;

    public static AnimBuffer read(DataInputStream stream) throws IOException {
        AnimBuffer bank = new AnimBuffer();
        bank.image = GraphicsUtil.loadImage(stream.readUTF());
        // Four shorts per frame (x, y, width, height), so a count of 3 reads 12 shorts.
        bank.frames = new short[stream.readShort() * 4];
        for (int i = 0; i < bank.frames.length; i++) {
            bank.frames[i] = stream.readShort();
        }
        return bank;
    }

    public int getWidth(int frame) {
        // Slot 2 of the frame is its width; Animation uses it to place mirrored parts.
        return frames[(frame << 2) + 2];
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        int i = frame << 2;
        g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], transform, x, y, anchor);
    }
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames built from parts of the active bank table, actions that play frames in steps, and boxes.
 * A frame part is {bank, bank frame, dx, dy}; an action step is {frame, duration, flag, event,
 * cue}; a box is {kind, id, index, x1, y1, x2, y2}.
 */
public final class Animation {
    private static AnimBuffer[] banks;

    public int actionCount;
    private short[][] frames;
    private short[][] steps;
    private short[][] boxes;

    public static void setBuffers(AnimBuffer[] table) {
        // One table serves every animation; the bank numbers in frame parts index whichever table
        // was set last.
        banks = table;
    }

    /** Advances a scene clock {ticks, unused} by one tick. */
    public static void update(short[] clock) {
        clock[0]++;
    }

    static Animation read(DataInputStream stream) throws IOException {
        Animation anim = new Animation();
        anim.frames = readRows(stream, 4);
        anim.steps = readRows(stream, 5);
        anim.actionCount = anim.steps.length;
        anim.boxes = readRows(stream, 7);
        return anim;
    }

    /** Reads a count, then per row a count of groups of the given width. Boxes are one group. */
    private static short[][] readRows(DataInputStream stream, int width) throws IOException {
        short[][] rows = new short[stream.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            // Boxes are stored without a group count, while frames and steps read one first. A
            // frame of 3 parts reads 3, then 12 shorts.
            rows[i] = new short[(width == 7 ? 1 : stream.readShort()) * width];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = stream.readShort();
            }
        }
        return rows;
    }

    private short step(int action, int index, int field) {
        return steps[action][index * 5 + field];
    }

    /** Draws raw frame frameId with its anchor at (x, y); flip mirrors it left to right. */
    public void drawFrame(Graphics g, int frameId, int x, int y, boolean flip) {
        short[] parts = frames[frameId];
        for (int i = 0; i < parts.length; i += 4) {
            AnimBuffer bank = banks[parts[i]];
            if (flip) {
                // Mirrored, the offset goes left and the part's width is taken off, so the part
                // lands mirrored about x: x 100, dx 10, width 16 draws from 74 to 90 instead of
                // 110 to 126. Anchor 20 is TOP | LEFT.
                bank.drawFrame(g, parts[i + 1], x - parts[i + 2] - bank.getWidth(parts[i + 1]), y + parts[i + 3], 20, Sprite.TRANS_MIRROR);
            } else {
                bank.drawFrame(g, parts[i + 1], x + parts[i + 2], y + parts[i + 3], 20, Sprite.TRANS_NONE);
            }
        }
    }

    /** Draws step frame of the action. */
    public void drawFrame(Graphics g, int action, int frame, int x, int y, boolean flip) {
        drawFrame(g, step(action, frame, 0), x, y, flip);
    }

    /** Draws the action at its state {step, tick}, then advances the state. */
    public void drawActionState(Graphics g, int action, short[] state, int x, int y, boolean flip) {
        drawFrame(g, action, state[0], x, y, flip);
        advance(action, state);
    }

    /** Draws one glyph with its left edge at x and its middle at y, clipped to the glyph's 7 px. */
    public void drawClippedFrame(Graphics g, int action, int frame, int x, int y, boolean flip) {
        // The clip stays set after the call.
        g.setClip(x, 0, 7, 320);
        drawFrame(g, action, frame, x, y, flip);
    }

    /** One tick: the step ends after its duration, and the last step wraps the state to {0, 0}. */
    public void advance(int action, short[] state) {
        // A step of duration d is drawn d times. With d = 3 and a start at tick 0, the third
        // advance moves to the next step. A duration of 0 or 1 lasts one draw.
        if (++state[1] >= step(action, state[0], 1)) {
            state[1] = 0;
            if (++state[0] >= getFrameCount(action)) {
                state[0] = 0;
            }
        }
    }

    public int getFrameCount(int action) {
        // Five shorts per step, so a 15-short row holds 3 steps.
        return steps[action].length / 5;
    }

    public int getFrameDuration(int action, int frame) {
        return step(action, frame, 1);
    }

    public int getFrameFlag(int action, int frame) {
        return step(action, frame, 2);
    }

    public boolean hasEvent(int action, int frame) {
        return step(action, frame, 3) != 0;
    }

    public int getFrameSpan(int action, int frame) {
        return step(action, frame, 4);
    }

    /** A new copy of the box {x1, y1, x2, y2} of that kind, id and index, or an empty box. */
    public short[] getBox(byte kind, int id, int index) {
        for (int i = 0; i < boxes.length; i++) {
            short[] box = boxes[i];
            // The first matching box wins; no match gives {0, 0, 0, 0}.
            if (box[0] == kind && box[1] == id && box[2] == index) {
                return new short[] {box[3], box[4], box[5], box[6]};
            }
        }
        return new short[4];
    }
}

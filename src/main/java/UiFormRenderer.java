/*
 * Loads UI form layouts and draws their cells: fills, borders, animation frames, text and digit
 * glyphs. The constructor reads the form file; the static initializer and initAnimations prepare
 * animation data from another resource. Each form item is a fixed record of 18 shorts, and every
 * drawing method finds its colors, bounds, animation ids and text mode through the small getters.
 * The animId, actionId and frameId fields are shared scratch values that each draw call
 * overwrites. Each animation draw switches Animation to this class's buffers and switches back to
 * GameData.defaultBuffers afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UiFormRenderer {
    private static int currentForm = 0;
    private static int currentItem = 0;
    // Per form, per item: 18 shorts (2 animation id, 3 action id, 4 frame id, 5 fill color index,
    // 6 border color index, 9..12 bounds, 13 anchor index, 14 text mode)
    private static short[][][] formItems;
    private static String[] formNames;
    private static short[][] formLinks;
    // Per animation, per action: a two-element state
    private static short[][][] animFrames;
    private static int scrollOffset = 0;
    private static int scrollKey = 0;
    /**
     * Milliseconds that scrolling text stays still before it starts moving.
     */
    private static int scrollDelay = 1500;
    private static long scrollStartTime;
    /**
     * Last text drawn in scrolling mode, compared with new text to decide whether to restart the
     * scroll.
     */
    private static String scrollText = "";
    /**
     * Graphics anchor flag combinations, chosen by field 13 of an item; for example 20 is TOP|LEFT
     * and 17 is TOP|HCENTER.
     */
    private static int[] anchors = new int[]{20, 6, 36, 17, 3, 65, 33, 24, 10, 40};
    private static Animation[] animations = new Animation[20];
    private static AnimBuffer[] animBuffers = new AnimBuffer[35];
    private static short animId;
    private static short actionId;
    private static short frameId;

    static {
        try {
            // Reads only the header of the animation resource: the first short sizes animFrames,
            // and the second is skipped.
            DataInputStream stream = GameData.openResource("uires_1.bin");
            short animCount = stream.readShort();
            stream.readShort();
            animFrames = new short[animCount][][];
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public UiFormRenderer() {
        this.currentForm = 0;
        this.currentItem = 0;
        String path = "/bin/uiform_1.bin";
        DataInputStream stream = null;

        try {
            // Links must be read before items because both sections come one after the other from
            // the same stream.
            stream = new DataInputStream("".getClass().getResourceAsStream(path));
            readFormLinks(stream);
            readFormItems(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Format: a form count, then for each form a link count, that many shorts, and a UTF name.
     */
    private static void readFormLinks(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        formNames = new String[count];
        formLinks = new short[count][];

        for(int form = 0; form < count; ++form) {
            short linkCount = stream.readShort();
            formLinks[form] = new short[linkCount];

            for(int link = 0; link < linkCount; ++link) {
                formLinks[form][link] = stream.readShort();
            }

            formNames[form] = stream.readUTF();
        }

    }

    private static void readFormItems(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        formItems = new short[count][][];

        for(int form = 0; form < count; ++form) {
            short itemCount = stream.readShort();
            formItems[form] = new short[itemCount][];

            for(int item = 0; item < itemCount; ++item) {
                // Every item has exactly 18 shorts, so the stream must hold count times 18 values
                // per form with no separators.
                formItems[form][item] = new short[18];

                for(int field = 0; field < 18; ++field) {
                    formItems[form][item][field] = stream.readShort();
                }
            }
        }

    }

    public static void initAnimations() {
        // Animations are loaded only once, but the action states below are reset to zero on every
        // call; initAnimations must run before any draw that reads animFrames[0].
        if (animations[0] == null) {
            GameData.loadAnimations("uires_1.bin", new int[]{0}, animations, animBuffers);
        }

        // All action states start at zero, which is the condition isCellFinished tests for.
        animFrames[0] = new short[animations[0].actionCount][2];

        for(int action = 0; action < animFrames[0].length; ++action) {
            animFrames[0][action][0] = 0;
            animFrames[0][action][1] = 0;
        }

    }

    private static short getAnimId(int form, int item) {
        return formItems[form][item][2];
    }

    private static short getActionId(int form, int item) {
        return formItems[form][item][3];
    }

    private static short getFrameId(int form, int item) {
        return formItems[form][item][4];
    }

    private static int getFillColor(int form, int item) {
        // A negative palette index means the item has no fill, reported as -1; otherwise the index
        // selects a color from GameData.colors.
        return formItems[form][item][5] < 0 ? -1 : GameData.colors[formItems[form][item][5]];
    }

    private static int getBorderColor(int form, int item) {
        return formItems[form][item][6] < 0 ? -1 : GameData.colors[formItems[form][item][6]];
    }

    public static int[] getRect(int form, int item) {
        short[] raw = new short[5];
        // Copies fields 9 to 12 (x, y, width, height) into the first four slots of the result.
        System.arraycopy(formItems[form][item], 9, raw, 0, 4);
        int[] bounds = new int[5];

        for(int index = 0; index < 4; ++index) {
            bounds[index] = raw[index];
        }

        return bounds;
    }

    public static void drawCell(Graphics graphics, int form, int item, int frame) {
        // Passes null text, so only the fill, border and animation are drawn.
        drawCellWithText(graphics, form, item, -1, -1, -1, null, frame);
    }

    public static void drawCellWithText(Graphics graphics, int form, int item, int unusedX, int unusedY, int textColor, String text, int frame) {
        // Layers are drawn in order fill, border, animation, text, so each later layer sits on top
        // of the earlier ones.
        if (item != -1) {
            int color;
            if (getFillColor(form, item) != -1) {
                color = getFillColor(form, item);
                int[] fillBounds = getRect(form, item);
                if (-1 == color) {
                    color = getFillColor(form, item);
                }

                graphics.setColor(color);
                graphics.fillRect(fillBounds[0], fillBounds[1], fillBounds[2], fillBounds[3]);
            }

            if (getBorderColor(form, item) != -1) {
                color = getBorderColor(form, item);
                int[] borderBounds = getRect(form, item);
                if (-1 == color) {
                    color = getBorderColor(form, item);
                }

                graphics.setColor(color);
                // MIDP drawRect covers width plus one pixels, so subtracting one keeps the outline
                // inside the item bounds.
                graphics.drawRect(borderBounds[0], borderBounds[1], borderBounds[2] - 1, borderBounds[3] - 1);
            }

            if (getAnimId(form, item) >= 0) {
                drawAnim(graphics, form, item, getRect(form, item), frame);
            }

            if (text != null) {
                // The key passed on is 1 for this one text color and 0 otherwise; in scrolling
                // mode a change of key restarts the scroll.
                if (15335567 == textColor) {
                    drawTextInItem(graphics, text, form, item, 0, textColor, 16272, 1);
                } else {
                    drawTextInItem(graphics, text, form, item, 0, textColor, 16272, 0);
                }
            }
        }

    }

    public static void drawAnim(Graphics graphics, int form, int item, int[] bounds, int frame) {
        animId = getAnimId(form, item);
        actionId = getActionId(form, item);
        frameId = getFrameId(form, item);
        short animIndex;
        if (animId < 0) {
            System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
        } else {
            // The animation is anchored at the center of the bounds; for example bounds {10, 20,
            // 40, 30} give the point (30, 35).
            int centerX = bounds[0] + bounds[2] / 2;
            int centerY = bounds[1] + bounds[3] / 2;
            Animation.setBuffers(animBuffers);
            // A frame id of -1 means the item plays an action: an explicit frame argument draws
            // that frame, and -1 draws the stored action state.
            if (frameId == -1) {
                animIndex = animId;
                if (frame != -1) {
                    animations[animIndex].drawFrame(graphics, actionId, frame, centerX, centerY, false);
                } else {
                    animations[animIndex].drawActionState(graphics, actionId, animFrames[animIndex][actionId], centerX, centerY, false);
                }
            } else {
                animations[animId].drawFrame(graphics, frameId, centerX, centerY, false);
            }

            // Restoring the default buffers keeps later Animation draws elsewhere from using this
            // class's buffers.
            Animation.setBuffers(GameData.defaultBuffers);
        }

    }

    /**
     * Same selection logic as drawAnim, but draws at the given point instead of the center of the
     * bounds.
     */
    public static void drawAnimAt(Graphics graphics, int form, int item, int x, int y, int frame) {
        animId = getAnimId(form, item);
        actionId = getActionId(form, item);
        frameId = getFrameId(form, item);
        short animIndex;
        if (animId < 0) {
            System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
        } else {
            Animation.setBuffers(animBuffers);
            if (frameId == -1) {
                animIndex = animId;
                if (frame != -1) {
                    animations[animIndex].drawFrame(graphics, actionId, frame, x, y, false);
                } else {
                    animations[animIndex].drawActionState(graphics, actionId, animFrames[animIndex][actionId], x, y, false);
                }
            } else {
                animations[animId].drawFrame(graphics, frameId, x, y, false);
            }

            Animation.setBuffers(GameData.defaultBuffers);
        }

    }

    public static boolean isCellFinished(int form, int item) {
        animId = getAnimId(12, 1);
        actionId = getActionId(12, 1);
        frameId = getFrameId(12, 1);
        short[] state;
        // Returns true only when both shorts of the stored action state are zero, the value
        // initAnimations sets.
        if ((state = animFrames[animId][actionId])[0] == 0 && state[1] == 0) {
            return true;
        }

        return false;
    }

    private static void drawTextInItem(Graphics graphics, String text, int form, int item, int anchor, int color, int outlineColor, int key) {
        int[] bounds = getRect(form, item);
        switch(formItems[form][item][14]) {
        case 0:
            // Draws wrapped text with its top placed so that one line is centered vertically; for
            // example a height of 30 and a line height of 16 move it down 7 pixels.
            TextRenderer.drawWrapped(graphics, text, new Rect(bounds[0], bounds[1] + (bounds[3] - UiConstants.lineHeight) / 2, bounds[2], bounds[3]), color, outlineColor, key);
            break;
        case 1:
            // Restart the scrolling whenever the text or its key changes
            if (scrollKey != key || !scrollText.equals(text)) {
                scrollText = text;
                scrollOffset = 0;
                scrollKey = key;
                scrollStartTime = System.currentTimeMillis();
            }

            int textHeight = GraphicsUtil.drawWrappedLines(graphics, text, scrollOffset, bounds[0], bounds[1], bounds[2], bounds[3], anchor, color, outlineColor);
            // Once the delay has passed and the text is taller than the box, each call moves it up
            // one pixel. For a box 40 high and text 100 high, the offset falls 0, -1, … until it
            // passes -100.
            if (System.currentTimeMillis() - scrollStartTime >= scrollDelay && textHeight > bounds[3]) {
                --scrollOffset;
            }

            if (-scrollOffset > textHeight) {
                // After the text has scrolled fully out of view, it restarts just below the box.
                // scrollStartTime is not reset here, so it moves again without a pause.
                scrollOffset = bounds[3];
            }
            break;
        default:
            int textY;
            int textX;
            // Anchor 17 places the text at the horizontal center; any other anchor uses a 2-pixel
            // left inset.
            if (anchor == 17) {
                textX = bounds[0] + bounds[2] / 2;
                textY = bounds[1] + (bounds[3] - UiConstants.lineHeight) / 2;
            } else {
                textX = bounds[0] + 2;
                textY = bounds[1] + (bounds[3] - UiConstants.lineHeight) / 2;
            }

            // The outline is four copies offset by one pixel in each direction, with the main text
            // drawn over them last.
            if (outlineColor >= 0) {
                graphics.setColor(outlineColor);
                graphics.drawString(text, textX + 1, textY, anchor);
                graphics.drawString(text, textX - 1, textY, anchor);
                graphics.drawString(text, textX, textY + 1, anchor);
                graphics.drawString(text, textX, textY - 1, anchor);
            }

            graphics.setColor(color);
            graphics.drawString(text, textX, textY, anchor);
        }

    }

    public static final void drawTextCell(Graphics graphics, String text, int form, int item, int color, int outlineColor, int key) {
        if (text != null) {
            short anchorIndex = formItems[form][item][13];
            drawTextInItem(graphics, text, form, item, anchors[anchorIndex], color, outlineColor, key);
        }

    }

    public static final void drawSymbolText(Graphics graphics, String text, int[] bounds, int style) {
        if (text != null) {
            int length = text.length();
            // Right-aligns the glyphs using 6 pixels per character, plus 2. For bounds {10, 0, 60,
            // 20} and "12", x starts at 60, and each glyph advances 7.
            short x = (short)(bounds[0] + (bounds[2] - length * 6) + 2);
            short y = (short)(bounds[1] + bounds[3] / 2);

            for(int position = 0; position < length; ++position) {
                char ch;
                // Digits map to 0..9 by subtracting '0', and the symbols map to 10..16. Any other
                // character gives whatever index ch - 48 yields.
                int glyph = (ch = text.charAt(position)) == '/' ? 12 : (ch == '-' ? 11 : (ch == '+' ? 10 : (ch == ':' ? 14 : (ch == '%' ? 13 : (ch == 'D' ? 15 : (ch == 'U' ? 16 : ch - 48))))));
                // Styles 2 and 3 add 500 or 1000 to choose the glyph set, and drawDigit decodes
                // this offset. Other styles use the first set.
                switch(style) {
                case 2:
                    glyph += 500;
                    break;
                case 3:
                    glyph += 1000;
                }

                drawDigit(graphics, y, x, (short)glyph);
                x += 7;
            }

            // Resets the clip to a 240 by 320 rectangle after the glyphs are drawn.
            graphics.setClip(0, 0, 240, 320);
        }

    }

    /**
     * Same copy as getRect, taking short indices.
     */
    public static int[] getCellRect(short form, short item) {
        short[] raw = new short[5];
        System.arraycopy(formItems[form][item], 9, raw, 0, 4);
        int[] bounds = new int[5];

        for(int index = 0; index < 4; ++index) {
            bounds[index] = raw[index];
        }

        return bounds;
    }

    // Glyph indices from 500 and 1000 on select the second and third digit set
    private static void drawDigit(Graphics graphics, short y, short x, short glyph) {
        // For example glyph 501 gives 501 / 500 = 1, so it uses item 2 of form 7 with glyph 1.
        // Values of 1500 and above match no case and keep the ids from the previous call.
        switch(glyph / 500) {
        case 0:
            animId = getAnimId(7, 1);
            actionId = getActionId(7, 1);
            break;
        case 1:
            animId = getAnimId(7, 2);
            actionId = getActionId(7, 2);
            glyph = (short)(glyph - 500);
            break;
        case 2:
            animId = getAnimId(7, 3);
            actionId = getActionId(7, 3);
            glyph = (short)(glyph - 1000);
        }

        if (animId < 0) {
            System.out.println("\u52a8\u753bID\u4e0d\u5b58\u5728");
        } else {
            Animation.setBuffers(animBuffers);
            animations[animId].drawClippedFrame(graphics, actionId, glyph, x, y, false);
            Animation.setBuffers(GameData.defaultBuffers);
        }

    }
}

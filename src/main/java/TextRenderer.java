import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    /**
     * Wraps the text inside r, left aligned, '&' breaking a line. Key 1 is the highlighted text
     * colour's slot; both keys draw the same way here.
     */
    public static void drawWrapped(Graphics g, String text, Rect r, int color, int outlineColor, int key) {
        // Anchor 20 is TOP | LEFT, and the 0 draws from the first line, unscrolled.
        GraphicsUtil.drawWrappedLines(g, text, 0, r.x, r.y, r.w, r.h, 20, color, outlineColor);
    }
}

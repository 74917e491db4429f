// Stand-in for the Nokia UI API (com.nokia.mid.ui), which the Maven registry does not serve.
// The game only fills axis-aligned rectangles, so fillPolygon fills the bounding box. It draws an
// ARGB image with drawImage, which blends in MicroEmulator (drawRGB does not).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils implements DirectGraphics {
    private final Graphics g;

    private DirectUtils(Graphics g) {
        this.g = g;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectUtils(g);
    }

    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        if (n <= 0) {
            return;
        }
        int x0 = xs[xOffset], x1 = x0, y0 = ys[yOffset], y1 = y0;
        for (int i = 1; i < n; i++) {
            x0 = Math.min(x0, xs[xOffset + i]);
            x1 = Math.max(x1, xs[xOffset + i]);
            y0 = Math.min(y0, ys[yOffset + i]);
            y1 = Math.max(y1, ys[yOffset + i]);
        }
        // clip to the current clip so a huge box does not make a huge image
        int cx = g.getClipX(), cy = g.getClipY();
        x0 = Math.max(x0, cx);
        y0 = Math.max(y0, cy);
        x1 = Math.min(x1, cx + g.getClipWidth());
        y1 = Math.min(y1, cy + g.getClipHeight());
        int w = x1 - x0, h = y1 - y0;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            px[i] = argb;
        }
        g.drawImage(Image.createRGBImage(px, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
    }
}

// Stand-in for the Nokia UI API (com.nokia.mid.ui), which the Maven registry does not serve.
// Only the member the game calls is here.
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Fills the polygon's bounding box with an ARGB colour, blended over what is there. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}

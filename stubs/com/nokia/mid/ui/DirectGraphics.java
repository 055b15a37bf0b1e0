// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Fills the polygon of nPoints corners with the ARGB colour, honouring its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}

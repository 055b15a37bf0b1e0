// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member the game calls.
// Its DirectGraphics fills a polygon with an ARGB colour on the plain MIDP Graphics, blending by alpha through an ARGB image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[xOffset + i]);
                    maxX = Math.max(maxX, xPoints[xOffset + i]);
                    minY = Math.min(minY, yPoints[yOffset + i]);
                    maxY = Math.max(maxY, yPoints[yOffset + i]);
                }
                int w = maxX - minX + 1, h = maxY - minY + 1;
                if (nPoints < 3 || w <= 0 || h <= 0) return;
                int[] rgb = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, minX + x, minY + y)) rgb[y * w + x] = argbColor;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }

    // Even-odd test of the pixel's centre against the polygon's edges.
    private static boolean inside(int[] xs, int xo, int[] ys, int yo, int n, int px, int py) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int xi = xs[xo + i], yi = ys[yo + i], xj = xs[xo + j], yj = ys[yo + j];
            double cy = py + 0.5;
            if ((yi > cy) != (yj > cy) && px + 0.5 < xi + (xj - xi) * (cy - yi) / (yj - yi)) in = !in;
        }
        return in;
    }
}

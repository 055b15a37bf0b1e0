/*
 * Draws one image from frames: either a whole image chosen by frameIndex or, when animated, one
 * band of a vertical strip held in frames[0]. transform is passed through to drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int frameCount;
    public int transform;
    public int frameWidth;
    public int height;
    public int x;
    public int y;
    public int frameIndex;
    private boolean visible;
    public Image[] frames;

    public Sprite() {
        animated = false;
        frameCount = 0;
        transform = 0;
        frameIndex = 0;
        visible = true;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Non-animated sprites draw frames[frameIndex] directly when transform is 0. Animated sprites
     * need frameCount of at least 1, and frameIndex is clamped down to the last frame.
     */
    public final void paint(Graphics g) {
        if (!visible)
            return;
        if (!animated) {
            if (transform == 0)
                g.drawImage(frames[frameIndex], x, y, 0);
            else
                g.drawRegion(frames[frameIndex], 0, 0, frames[frameIndex].getWidth(), frames[frameIndex].getHeight(), transform, x, y, 0);
        } else {
            // Animated sprites keep all frames stacked vertically in one image
            if (frameIndex > frameCount - 1)
                frameIndex = frameCount - 1;
            // Each band is the image height divided by frameCount; the multiplication runs before
            // the integer division. For example, a 120-pixel strip with frameCount 4 and
            // frameIndex 2 draws rows 60 to 89, at width frameWidth.
            g.drawRegion(frames[0], 0, frameIndex * frames[0]
                    .getHeight() / frameCount, frameWidth, frames[0]
                    .getHeight()
                    / frameCount, transform, x, y, 0);
        }
    }

    public boolean animated;
    static {
        new Rect();
        new Rect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
    }
}

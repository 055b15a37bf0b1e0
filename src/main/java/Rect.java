/**
 * Axis-aligned box with a current position and size in x, y, width and height. The constructor
 * also copies the starting box into originX, originY, originWidth, originHeight, startX and
 * startY. contains includes the left and top edges but not the right and bottom, so for a box at
 * 0,0 of width 10, x 9 is inside and x 10 is not. intersects tests overlap of the current boxes,
 * and intersectsOrigin tests the other box against this one's original box. Both use strict
 * comparisons, so boxes that only touch edges do not intersect. The remaining fields hold
 * per-object game state, with target and lastBounceTick starting at -1 and branchSide at -100.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
    public int originX;
    public int originY;
    public int startX;
    public int startY;
    public int originWidth;
    public int originHeight;
    public int endX;
    public int endY;
    public byte kind;
    public boolean enabled;
    public byte state;
    public boolean hit;
    public boolean dead;
    public int[] values;
    public int score;
    public int target;
    public int lastBounceTick;
    public int branchSide;
    public int branchX;
    public int branchY;

    public Rect() {
        this(0, 0, 0, 0);
    }

    public Rect(int x, int y, int width, int height) {
        enabled = true;
        state = 0;
        hit = false;
        dead = false;
        target = -1;
        lastBounceTick = -1;
        branchSide = -100;
        branchX = 0;
        branchY = 0;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        originX = x;
        originY = y;
        startX = x;
        startY = y;
        originWidth = width;
        originHeight = height;
        enabled = true;
    }

    public Rect(int width, int height) {
        this(0, 0, width, height);
    }

    public final boolean contains(int x, int y) {
        return containsPoint(x, y);
    }

    private boolean containsPoint(int x, int y) {
        if (x >= this.x && x - this.x < width && y >= this.y && y - this.y < height) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean intersects(Rect r) {
        if (r.x + r.width > x && r.y + r.height > y && r.x < x + width && r.y < y + height) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean intersectsOrigin(Rect r) {
        if (r.x + r.width > originX && r.y + r.height > originY && r.x < originX + originWidth && r.y < originY + originHeight) {
            return true;
        } else {
            return false;
        }
    }
}

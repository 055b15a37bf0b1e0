/**
 * Holds an integer rectangle for one game object, together with its previous rectangle, its
 * origin, a velocity and several public status fields that callers read and change directly. Every
 * constructor sets the current, previous and origin positions to the same values, so
 * intersectsPrev tests against the starting rectangle until a caller moves the prev fields. The
 * contains check uses half-open bounds, and both intersection checks use strict inequalities, so
 * boxes that only touch along an edge do not intersect.
 */
public final class BoundingBox
{
	 public BoundingBox()
	    {
	        this(0, 0, 0, 0);
	    }

	    public BoundingBox(int newX, int newY, int newWidth, int newHeight)
	    {
	        active = true;
	        state = 0;
	        dead = false;
	        blinking = false;
	        targetIndex = -1;
	        lastIndex = -1;
	        fallLimit = -100;
	        counter = 0;
	        count = 0;
	        x = newX;
	        y = newY;
	        width = newWidth;
	        height = newHeight;
	        prevX = newX;
	        prevY = newY;
	        prevWidth = newWidth;
	        prevHeight = newHeight;
	        originX = newX;
	        originY = newY;
	        active = true;
	    }

	    public BoundingBox(int newWidth, int newHeight)
	    {
	        this(0, 0, newWidth, newHeight);
	    }

	    public final boolean contains(int pointX, int pointY)
	    {
	        return containsPoint(pointX, pointY);
	    }

	    private boolean containsPoint(int pointX, int pointY)
	    {
	        // Half-open bounds: with x=10 and width=5 the box covers 10 to 14, so pointX 15 gives
	        // 15-10=5, which is not below 5, and the point is outside. A zero or negative width or
	        // height contains nothing.
	        return pointX >= x && pointX - x < width && pointY >= y && pointY - y < height;
	    }

	    public final boolean intersects(BoundingBox other)
	    {
	        // Strict comparisons mean that when other.x+other.width equals x, the boxes touch but
	        // are not counted as overlapping.
	        return other.x + other.width > x && other.y + other.height > y && other.x < x + width && other.y < y + height;
	    }

	    public final boolean intersectsPrev(BoundingBox other)
	    {
	        return other.x + other.width > prevX && other.y + other.height > prevY && other.x < prevX + prevWidth && other.y < prevY + prevHeight;
	    }

	    public int x;
	    public int y;
	    public int width;
	    public int height;
	    public int prevX;
	    public int prevY;
	    public int originX;
	    public int originY;
	    public int prevWidth;
	    public int prevHeight;
	    public int velX;
	    public int velY;
	    public byte kind;
	    public boolean active;
	    public byte state;
	    public boolean dead;
	    public boolean blinking;
	    public int data[];
	    public int timer;
	    public int targetIndex;
	    public int lastIndex;
	    public int fallLimit;
	    public int counter;
	    public int count;
}

/*
 * Simulates a hanging chain of joints in 1/256-pixel fixed point below a movable anchor. It draws
 * a helicopter at the anchor, with a rotor blade and rudder lines, a rope of link lines, and body
 * and head sprites near the chain's end. Each frame, applyPull moves the anchor. update then runs
 * one Verlet-style step per joint, refreshes the hit boxes and advances any released pieces, and
 * render draws everything. fire releases the rotor and rudder as free particles, and applyPull
 * also fires once the anchor leaves the play area, setting crashed when it reaches the ground.
 * Static fields hold sprites, score, lives, level and the head index shared with other code.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 {
	
	/**
	 * Joint 0 is the anchor, moved only by applyPull, reset and restart, and the joints after it
	 * hang from it in order. Values are in 1/256 pixel units, so a right shift by 8 gives pixels,
	 * and update and render add originX to each joint's x.
	 */
	public int[][]	segments;	// [segment][0=x,1=y]		Coordinates of the joints of the chain

	/**
	 * updateSegment overwrites each entry with the joint's net movement over the step, after the
	 * length constraint, so it carries the momentum for the next step; entry 0 changes only in
	 * reverseVelocities and shiftVelocities.
	 */
	public int[]	velX;		// [segment]				Verlet velocity for each segment
	
	public int[]	velY;		// [segment]
	public int		originX;	// X pixel pos of joint0	Chain "anchor" position in screen coordinates

	public int		originY;	// Y pixel pos of joint0

	public int		segLength;	// Constraint distance between segments
	
	/**
	 * Whole pixels per segment; it is the rest spacing for reset and restart and the base of
	 * segLength and rotateTick.
	 */
	private int		segSpacing;	// (segLength >> 8)			Helper for pixel estimates

	/**
	 * render divides the last joint's downward drop by this value to choose a head frame.
	 */
	private int		rotateTick;	// Head segment rise per head frame
	
	
	/**
	 * Scratch for a single updateSegment call: the joint's position before the step, later
	 * subtracted to rebuild its velocity.
	 */
	private int		prevX;		// Temporary Verlet previous X position during simulation
	
	private int		prevY;		// Temporary Verlet previous Y position during simulation
	/**
	 * Added to each joint's velY before damping; 1152 / 256 is 4.5 pixels per step.
	 */
	public int		gravity	= 1152;	// Downward acceleration
	
	/**
	 * Vertical move, in 1/256 pixels, from the last applyPull that was accepted, or 0 when it was
	 * refused; render picks the tilted chopper frame from it.
	 */
	private int pullOffset = 0;
	
	// Positions
	public int[]	midPoint = new int[2];
	
	public int[]	tipPoint = new int[2];			// First is X, second is Y (below)
	
	public int bodyHalfWidth = 6;
	
	// Animated
	public static Sprite[] headSprites = new Sprite[5];
	
	public static Sprite[] bodySprites = new Sprite[5];
											
	
	public static Sprite	chopperSprite;
	
	private static Sprite	faceSprite;
	
	public static Sprite	chopperHeadSprite;
	
	/**
	 * Rotation applied to the rudder lines, advanced by update.
	 */
	private	int			angle = 0; 						// Rudder spin angle
	
	/**
	 * Four unrotated (x, y) endpoints of the two rudder lines, relative to tailPhysics; update
	 * writes rotated copies into swingBuffer, which render draws, so swingBuffer keeps its last
	 * rotation once rotating stops.
	 */
	private int[]		swingOffsets = new int[] { 4,0,
														   -4,0, 
														    4,1,
														   -4,1 };
	
	private int[]		swingBuffer = new int[] {  4,0,
													    -4,0, 
													     4,1,
													    -4,1 };
	/**
	 * Before launch, render pins it to the chopper using rudderOffsets; after fire its values array
	 * drives the motion and x, y hold the pixel result.
	 */
	public Rect tailPhysics = new Rect();				// Rudder position and falling physics
	
	/**
	 * Handled like tailPhysics, but pinned with rotorOffsets and drawn as the blade.
	 */
	public Rect headPhysics = new Rect();				// Rotor position and falling physics
	
	/**
	 * The constructor replaces this with half the loaded chopper frame width.
	 */
	public int chopperOffsetX			// half pixel width of the chopper
		= GameScreen.percentOf( 25, 60);
	
	/**
	 * World-space centre of one chopper frame, worked out in update from the sprite position
	 * render last set plus the scroll offsets.
	 */
	public int[] 		chopperPos = new int[2];	// cached x,y positions in pixels
	
	// Rotor offsets from the chopper per chopper frame (x, y)
	private int[]		rotorOffsets = new int[] {				
			GameScreen.percentOf( 18, 60 ),
			GameScreen.percentOf( 3, 60 ),
							
			GameScreen.percentOf( 23, 60 ),
			GameScreen.percentOf( 3, 60 ),
							
			GameScreen.percentOf( 24, 60 ),
			GameScreen.percentOf( 3, 60 ),
	};
	
	// Rudder offsets from the chopper per chopper frame (x, y)
	private int[]		rudderOffsets = new int[] {				
			GameScreen.percentOf( 4, 60 ),
			GameScreen.percentOf( 23, 60 ),
							
			GameScreen.percentOf( 4, 60 ),
			GameScreen.percentOf( 21, 60 ),
							
			GameScreen.percentOf( 4, 60 ),
			GameScreen.percentOf( 16, 60 ),
	};
	
	/**
	 * Blade length in pixels; render recomputes it only while the rotor is attached or its
	 * values[3] is positive, and otherwise keeps the last value.
	 */
	private int rotorWidth;
	
	public boolean launched 			= false;
	public boolean crashed				= false;
	
	/**
	 * GameScreen.frameCount of the last accepted shot, or -1 when none; while it is -1, update
	 * leaves the released pieces alone.
	 */
	public int	lastFireTick			= -1;
	
	/**
	 * Accepted shots since reset or restart; fire accepts at most two.
	 */
	public int	fireCount				= 0;
	
	public int[]		fireOrigin		= new int[2];
	
	/**
	 * Cleared at the start of every update and set by updateSegment when a joint lands while
	 * moving right, so it describes only the latest step.
	 */
	public boolean hitGround			= false;
	
	/**
	 * Both boxes are repositioned every update; the constructor resizes chopperHitBox to one
	 * chopper frame.
	 */
	public Rect tailHitBox				= new Rect(7, 7);
	
	public Rect chopperHitBox			= new Rect(7, 7);
	
	public static int score		= 0;

	public static int coins		= 0;
	
	public static int lives				= 5;
	
	public static int damage			= 0;
	
	
	public static int[]	thresholds = new int[] { 200, 700, 1333, 1833, 2666 };

	/**
	 * Index into headSprites and bodySprites; render clamps it to the last body sprite.
	 */
	public static int currentHead = 0;
	
	public static boolean defeated = false;
	
	/**
	 * Holds currentHead as it was when markDefeated ran, or -1 before that.
	 */
	public static int savedHead = -1;
	
	/**
	 * Nothing shown clears defeated; while it is set, update moves tipPoint onto midPoint and
	 * render skips the head sprite.
	 */
	public static void markDefeated() {
		
		defeated = true;
		
		savedHead = currentHead;

	}
	
	
	/**
	 * Splits totalLength evenly over numSegments with integer division. For example, 64 over 6
	 * gives segSpacing 10 and segLength 2560, and with 4 head frames rotateTick is 2560 / 5 = 512.
	 */
	public Player2(int	numSegments,			// Number of joints
				   int	totalLength,			// Total pixel length (sum of segment distances)
				   int	x, int y			 	// Starting screen coordinates	
		) {					
		
		try {
			
			loadSprites();
			
		} catch (Exception e) {}
	
		// The hit box takes one frame's size: the full sheet height divided by frameCount, which
		// loadSprites sets to 3.
		chopperOffsetX = chopperSprite.frameWidth / 2;
		
		chopperHitBox.width = chopperSprite.frameWidth;
		
		chopperHitBox.height = chopperSprite.height / chopperSprite.frameCount;
				
		 // Pixels per segment
		segSpacing = totalLength / numSegments;
		
		// Internal Verlet constraint distance
		segLength = segSpacing << 8;
		
		// Head tilt step per head frame
		rotateTick = (segSpacing << 8) / (headSprites[0].frameCount + 1);
		
		System.out.println("rotateTick: " + rotateTick);
		
		// Must run after segSpacing is set, because reset lays the joints out with it.
		reset(x, y, numSegments);
	}
	
	/**
	 * Loads into static fields, so every instance shares these sprites; frameCount and animated
	 * are set by hand after each load.
	 */
	public static void loadSprites() {
				
		chopperSprite = SpriteLoader.getSprite("chopper.kspr");
		
		chopperSprite.frameCount = 3;
		
		chopperSprite.animated = true;
		
		chopperHeadSprite = SpriteLoader.getSprite("chopperHead.kspr");
		
		faceSprite = SpriteLoader.getSprite("chopperFaces.kspr");
		
		faceSprite.frameCount = 6;
		
		faceSprite.animated = true;
		
		String buddySegmentFormat = "giggles";
		
		// selectedCharacter 0, 1 or 2 picks the SpriteLoader group and the file-name prefix; any
		// other value keeps the default prefix and loads no group.
		if ( GameScreen.selectedCharacter == 0 ) {
			
			SpriteLoader.loadSprites(2);
		}
		
		if ( GameScreen.selectedCharacter == 1 ) {

			SpriteLoader.loadSprites( 3 );
			
			buddySegmentFormat = "cuddles";
		}
	
		if ( GameScreen.selectedCharacter == 2 ) {
			
			SpriteLoader.loadSprites( 4 );
			
			buddySegmentFormat = "toothy";
		}
		
		// Heads and bodies follow one pattern: prefix, part name and a digit from 1 to 5, each
		// with four frames.
		headSprites[0] = SpriteLoader.getSprite( buddySegmentFormat + "Heads0" + "1.kspr");
		
		headSprites[0].frameCount = 4;
		
		headSprites[0].animated = true;
		
		headSprites[1] = SpriteLoader.getSprite( buddySegmentFormat + "Heads0" + "2.kspr");
		
		headSprites[1].frameCount = 4;
		
		headSprites[1].animated = true;
		
		headSprites[2] = SpriteLoader.getSprite( buddySegmentFormat + "Heads0" + "3.kspr");
		
		headSprites[2].frameCount = 4;
		
		headSprites[2].animated = true;
		
		headSprites[3] = SpriteLoader.getSprite( buddySegmentFormat + "Heads0" + "4.kspr");
		
		headSprites[3].frameCount = 4;
		
		headSprites[3].animated = true;
		
		headSprites[4] = SpriteLoader.getSprite( buddySegmentFormat + "Heads0" + "5.kspr");
		
		headSprites[4].frameCount = 4;
		
		headSprites[4].animated = true;
		
		bodySprites[0] = SpriteLoader.getSprite( buddySegmentFormat + "Body0" + "1.kspr");
				
		bodySprites[0].frameCount = 4;
				
		bodySprites[0].animated = true;
				
		bodySprites[1] = SpriteLoader.getSprite( buddySegmentFormat + "Body0" + "2.kspr");
		
		bodySprites[1].frameCount = 4;
		
		bodySprites[1].animated = true;
		
		bodySprites[2] = SpriteLoader.getSprite( buddySegmentFormat + "Body0" + "3.kspr");
		
		bodySprites[2].frameCount = 4;
		
		bodySprites[2].animated = true;
		
		bodySprites[3] = SpriteLoader.getSprite( buddySegmentFormat + "Body0" + "4.kspr");
		
		bodySprites[3].frameCount = 4;
		
		bodySprites[3].animated = true;
		
		bodySprites[4] = SpriteLoader.getSprite( buddySegmentFormat + "Body0" + "5.kspr");
		
		bodySprites[4].frameCount = 4;
		
		bodySprites[4].animated = true;
		
		// Body head blood sprite
		
		GameLevel.goreSprite = SpriteLoader.getSprite("gore.kspr");
		
	}
	
	/**
	 * Allocates fresh arrays, so every joint starts at zero velocity, and stacks the joints
	 * straight down from y, segSpacing pixels apart. x is first scaled through
	 * GameScreen.percentOf and then stored both as originX and as each joint's x.
	 */
	public final void reset(int	x, int y, int numSegments) {
		
		currentHead = 0;
		
		launched = false;
		
		fireCount = 0;
		
		crashed = false;
		
		x = GameScreen.percentOf( x, GameScreen.ratioOf(128, FlippysFlyingFrenzy.screenWidth) 
				);
				
		originX = x;
		
		originY = y;

		// There is one more joint than segments, because joint 0 is the anchor.
		segments = new int[numSegments+1][2];		// Joint positions
		
		velX = new int[numSegments+1];					// Verlet velocities
		
		velY = new int[numSegments+1];
		
		for (int i = 0; i < numSegments+1; i++) {
			
			int[] joint = new int[] { x << 8,  (y + i * segSpacing) << 8};		
			
			segments[i] = joint;
		}
	}
	
	/**
	 * Takes the joint count from velX.length and rebuilds the chain hanging from y 64 at
	 * GameLevel.resumeX + originX, after GameLevel.resetLevel; clearing lastFireTick stops update
	 * from advancing the released pieces.
	 */
	public final void restart() {
		
		GameLevel.resetLevel();
		
		originY = 64;
		
		for (int i = 0; i < velX.length; i++) {
			
			int[] joint = new int[] { (GameLevel.resumeX + originX) << 8, (originY + i * segSpacing) << 8};		
			
			segments[i] = joint;
		}
		
		launched = false;
		
		fireCount = 0;
		
		lastFireTick = -1;

		crashed = false;
	}
	
	public final void update() {
		
		// angle steps by 36 and the modulo keeps it in 0..360: 0, 36, ..., 360, then 396 % 361 =
		// 35.
		angle += 36;
		
		angle %= 361;
		
		// The rudder lines keep rotating before launch, and after it only while
		// tailPhysics.values[3] is positive.
		if (launched == false || tailPhysics.values[3] > 0) {
		
			int[] point = GameScreen.rotatePoint(0, 0, swingOffsets[0], swingOffsets[1], angle);
		
			swingBuffer[0] = point[0];
			
			swingBuffer[1] = point[1];
			
			point = GameScreen.rotatePoint(0, 0, swingOffsets[2], swingOffsets[3], angle);
			
			swingBuffer[2] = point[0];
			
			swingBuffer[3] = point[1];
			
			point = GameScreen.rotatePoint(0, 0, swingOffsets[4], swingOffsets[5], angle);
			
			swingBuffer[4] = point[0];
			
			swingBuffer[5] = point[1];
		
			point = GameScreen.rotatePoint(0, 0, swingOffsets[6], swingOffsets[7], angle);
			
			swingBuffer[6] = point[0];
			
			swingBuffer[7] = point[1];
		}
		
		// Cleared before the joints move, so hitGround reflects this step alone.
		clearHitFlag();
	
		// Joint 0 is skipped because only applyPull moves the anchor; going outward, each joint is
		// constrained against a predecessor that has already moved this step.
		for (int i = 1; i < segments.length; i++)			
			updateSegment(i);
		
		// The split point
		midPoint[0] = (segments[segments.length-3][0] >> 8) + originX;
		
		// midPoint is joint length-3 in pixels, with originX added to x and 6 added to y, so the
		// chain needs at least three joints.
		midPoint[1] = (segments[segments.length-3][1] >> 8) + 6;
		
		// Last segment is where the head is
		tipPoint[0] = (segments[segments.length - 1][0] >> 8) + originX; 
		
		// tipPoint is the last joint, with 4 added to y.
		tipPoint[1] = (segments[segments.length - 1][1] >> 8) + 4;
		
		// When defeated, tipPoint is moved onto midPoint, so the tail hit box follows midPoint
		// instead of the last joint.
		if (defeated) { 
		
			tipPoint[0] = midPoint[0];

			tipPoint[1] = midPoint[1];
		}
		
		// The tail box's corner and its origin both go 7 pixels left of and above tipPoint.
		tailHitBox.x = tipPoint[0] - 7;
		
		tailHitBox.y = tipPoint[1] - 7;
		
		tailHitBox.originX = tipPoint[0] - 7;
		
		tailHitBox.originY = tipPoint[1] - 7;
		
		// Reads the chopper position that render set on the previous frame, adds the scroll
		// offsets and centres it on one frame; the hit box is then centred on that point.
		chopperPos[0] = (GameLevel.cameraX 
							+ chopperSprite.x + chopperSprite.frameWidth / 2);
		
		chopperPos[1] = (GameLevel.realY
							+ chopperSprite.y 
								+ chopperSprite.height / chopperSprite.frameCount / 2);
		
		chopperHitBox.x = chopperPos[0] - chopperHitBox.width / 2;
		
		chopperHitBox.y = chopperPos[1] - chopperHitBox.height / 2;
		
		chopperHitBox.originX = chopperPos[0] - chopperHitBox.width / 2;
		
		chopperHitBox.originY = chopperPos[1] - chopperHitBox.height / 2;
		
		// update physics if fired
		if (lastFireTick != -1) {
			
			// Particle values hold positions in 1/256 pixels; only after a shot are they advanced
			// and shifted down into x and y.
			GameLevel.stepChaser(tailPhysics.values);
			
			GameLevel.stepChaser(headPhysics.values);
			
			tailPhysics.x = tailPhysics.values[0] >> 8;
			
			tailPhysics.y = tailPhysics.values[1] >> 8;
			
			headPhysics.x = headPhysics.values[0] >> 8;
			
			headPhysics.y = headPhysics.values[1] >> 8;
		}
	}

	private void clearHitFlag() {
		
		hitGround = false;
	}
	
	/**
	 * px moves the anchor sideways at once. pz (pixels) and py (1/256 pixels) together form the
	 * vertical move, which is kept only while the new y stays above GameLevel.groundY and above
	 * GameLevel.offsetTop - 10.
	 */
	public final void applyPull(int px, int pz, int py) {		// "Pull" force applied at segment[0]
		
		segments[0][0] += px;
		
		// Inside the play area: move the anchor
		
		int newY = segments[0][1] + (pz << 8) + py;
		
		// Stays zero unless the move is accepted, so a refused pull shows the level chopper frame.
		pullOffset = 0;
		
		if (newY >> 8 < GameLevel.groundY
				&& newY > GameLevel.offsetTop - 10) {
		
			segments[0][1] = newY;
			
			pullOffset = (pz << 8) + py;
			
			return;
		}
		
		// Leaving the play area
		
		if (newY >> 8 > GameLevel.offsetTop - 20
					&& newY > 0) {
			
			fire();
			
			// For example, with groundY 200, an anchor at y 199 << 8, pz 1 and py 0 give newY >>
			// 8 = 200. That was refused above, and here it counts as ground: provided offsetTop -
			// 20 is below 200, fire is tried, px is undone and crashed is set.
			if (newY >> 8 >= GameLevel.groundY ) {
				
				// Undo the horizontal move
				
				segments[0][0] -= px;

				
				crashed = true;
			}
		}
	}
	
	/**
	 * Acts only in GameScreen.screenState 0, where launched is set on every call. A shot is taken the
	 * first time, and once more no sooner than 26 frames later; each accepted shot plays sound 6
	 * and records the tick.
	 */
	public final void fire() {		// Releases the rotor and rudder pieces
		
		if ( GameScreen.screenState != 0) return;
		
		launched = true;
		
		if ( (lastFireTick == -1
				|| 
					(GameScreen.frameCount - lastFireTick > 25
						&& lastFireTick != -1
								&& fireCount < 2))
				) {

			Sound.playSound(6);
			
			lastFireTick = GameScreen.frameCount;

			// fireOrigin is half a frame right of and below chopperPos.
			fireOrigin[0] = chopperPos[0] + chopperSprite.frameWidth / 2;
			
			fireOrigin[1] = chopperPos[1] + chopperSprite.height / chopperSprite.frameCount / 2;
			
			fireCount++;
			
			// Only the first shot builds particle data. It starts from the pieces' current world
			// positions, which render keeps on the chopper until launch, with a third value of
			// |velX[4]| plus 500 to 999 and a random fourth value below 1400 for the rotor and
			// 2500 for the rudder. velX[4] needs at least five joints.
			if (fireCount == 1) {
			
				headPhysics.values = new int[]
					    { headPhysics.x << 8,
					      headPhysics.y << 8,
					      	Math.abs(velX[4]) + Math.abs(FlippysFlyingFrenzy.random.nextInt() % 500) + 500,
					      	Math.abs(FlippysFlyingFrenzy.random.nextInt() % 1400),
					      -1, 0, 0,
					      -1,
					      0,
					      0	};
			
			tailPhysics.values = new int[]
		    { tailPhysics.x << 8,
		      tailPhysics.y << 8,
		      	Math.abs(velX[4]) + Math.abs(FlippysFlyingFrenzy.random.nextInt() % 500) + 500,
		      	Math.abs(FlippysFlyingFrenzy.random.nextInt() % 2500),
		      -1, 0, 0,
		      -1,
		      0,
		      0	};
			} // if first fire
			
			// Marks both pieces released; score records the frame of the shot.
			tailPhysics.dead = true;
			
			tailPhysics.score = GameScreen.frameCount;
			
			headPhysics.dead = true;
			
			headPhysics.score = GameScreen.frameCount;
		
		}
		
		// Once fireCount is 2, every call in state 0 shows the life message.
		if ( fireCount == 2
				
				&& GameScreen.screenState == 0
				
					) {
			
			GameScreen.showLifeResult();
		}
	}	
	
	/**
	 * Draws in a fixed order, later items on top: chopper, blade, rudder, chopper head and face,
	 * rope, body, head. When clipping is on, the clip limits drawing to above groundY + offsetTop.
	 */
	public final void render(Graphics g) {
		
		if ( GameScreen.world.hitTriggered)
			
			g.setClip(0,0,FlippysFlyingFrenzy.screenWidth, GameLevel.groundY + GameLevel.offsetTop);
		
		// The screen position is the anchor joint plus originX minus the scroll, centred on the
		// frame and shifted 2 pixels left, with the frame's bottom 4 pixels below the anchor.
		chopperSprite.setPosition(
					originX - GameLevel.cameraX
					+ (segments[0][0] >> 8) 
					- chopperSprite.frameWidth / 2 
					- 2,
					(segments[0][1] >> 8) - GameLevel.realY
					- chopperSprite.height / chopperSprite.frameCount
					+ 4
		);
		
		// Frame 1 is level; frame 2 is used when the last accepted pull moved down past the
		// threshold, and frame 0 when it moved up past it.
		int frame = 1;
		
		if (pullOffset > GameScreen.percentOf( 768, 60 ) ) 
		{
			
			frame = 2;
		}
		
		if (pullOffset < GameScreen.percentOf(-768, 60 ) )
			
			frame = 0;
		
		chopperSprite.frameIndex = frame;
		
		// Draw helicopter
				
		chopperSprite.paint(g);

		boolean perma = false;
		
		// perma marks a blade that has been released but whose width is still being animated.
		if (!headPhysics.dead || headPhysics.values[3] > 0) {
			
			// frameCounter * 32 wraps modulo the table length, stepping 32 entries per frame.
			int beatIndex = GameScreen.frameCount 
								* 32 % SpriteLoader.sineTable.length;
			
			rotorWidth = GameScreen.percentOf( 
					Math.abs(SpriteLoader.sineTable[beatIndex] / 6),60 );			
			
			if (headPhysics.dead) perma = true;
		}
		
		int startLeft = 0;
		
		if (chopperSprite.frameIndex == 0) {
			
			startLeft = -1;
		}
		
		if (chopperSprite.frameIndex == 2) {
			
			startLeft = 1;
		}
		
		int rotorStep;
		
		// The blade tilts by moving its ends up and down by rotorStep, a twelfth of its width and
		// at least 1. For example, rotorWidth 30 gives step 2, so in frame 2 the left end sits 2
		// pixels higher and the right end 2 lower; a perma blade always takes the frame 2 tilt.
		if ((rotorStep = rotorWidth / 12) == 0) rotorStep = 1;
		
		if (perma) startLeft = 1;
		
		startLeft *= rotorStep;
		
		// Until launch, rotor and rudder are pinned in world coordinates to the chopper's current
		// frame, so fire starts them from where they were last drawn.
		if (!launched) {
			
		// Rotor position
		headPhysics.x = chopperSprite.x 
				+ rotorOffsets[chopperSprite.frameIndex * 2]
							+ GameLevel.cameraX;
		
		headPhysics.y = chopperSprite.y 
				+ rotorOffsets[chopperSprite.frameIndex * 2 + 1]
							+ GameLevel.realY;
		
		// Rudder position
			
		tailPhysics.x = chopperSprite.x 
				+ rudderOffsets[chopperSprite.frameIndex * 2]
							+ GameLevel.cameraX;
		
		tailPhysics.y = chopperSprite.y 
				+ rudderOffsets[chopperSprite.frameIndex * 2 + 1]
							+ GameLevel.realY;
		
		}
		
		// Draw blade
			
			g.drawLine( headPhysics.x
							- GameLevel.cameraX
									- rotorWidth/ 2, headPhysics.y - GameLevel.realY 
							- startLeft,
							
						headPhysics.x - GameLevel.cameraX
								+ rotorWidth / 2, headPhysics.y - GameLevel.realY
							+ startLeft
							
						);
			
			// A second copy one pixel lower makes the blade two pixels thick; the rudder that
			// follows is the two swingBuffer lines around tailPhysics.
			g.drawLine( headPhysics.x 
					- GameLevel.cameraX
							- rotorWidth / 2, 
						
						headPhysics.y - GameLevel.realY  
						+ 1
						- startLeft,
						
						headPhysics.x - GameLevel.cameraX
						+ rotorWidth 
						/ 2,
						
						headPhysics.y 
						- GameLevel.realY
						+ 1
								+ startLeft
							);
		
		// Draw rudder
		
	g.drawLine(tailPhysics.x 
			- GameLevel.cameraX + swingBuffer[0], 
			tailPhysics.y - GameLevel.realY 
				+ swingBuffer[1], 
			tailPhysics.x - GameLevel.cameraX+ swingBuffer[2], 
			tailPhysics.y - GameLevel.realY + swingBuffer[3]);

		// Draw rudder
		g.drawLine(tailPhysics.x - GameLevel.cameraX + swingBuffer[4], 
		tailPhysics.y - GameLevel.realY + swingBuffer[5], tailPhysics.x
				- GameLevel.cameraX + swingBuffer[6], tailPhysics.y - GameLevel.realY +
						swingBuffer[7]);
		
		// The head overlay shares the chopper frame; the face is drawn only on level frame 1,
		// switching to frame 0 for 6 frames after GameLevel.lastCollectTick.
		chopperHeadSprite.frameIndex = chopperSprite.frameIndex;
		
		chopperHeadSprite.setPosition(chopperSprite.x+GameScreen.percentOf(20, 60), chopperSprite.y+GameScreen.percentOf(6, 60));
		
		chopperHeadSprite.paint(g);
		
		// Limited frame - Blink when hit
		if (chopperHeadSprite.frameIndex == 1) {
			
			faceSprite.frameIndex = 1;
			
			if ((GameScreen.frameCount - GameLevel.lastCollectTick < 6) )
				
				faceSprite.frameIndex = 0;
		
			faceSprite.setPosition(chopperHeadSprite.x+GameScreen.percentOf(5, 60), chopperHeadSprite.y+GameScreen.percentOf(6, 60));
			
			faceSprite.paint(g);
		}
				
		// Draws the links from joint 0 up to joint length-3, each doubled one pixel to the right;
		// the last two links get no lines, with the body sprite at joint length-3 and the head at
		// the last joint.
		for (int i = 1; i < segments.length - 2 ;i++) {
		
			int x1, y1, x2, y2;
			
			g.drawLine(x1 = originX - GameLevel.cameraX + (segments[i-1][0] >> 8), 
					   y1 = (segments[i-1][1] >> 8) - GameLevel.realY,
					   x2 = originX - GameLevel.cameraX + (segments[i][0] >> 8), 
					   y2 = (segments[i][1] >> 8) - GameLevel.realY);
			
			g.drawLine(x1 + 1, y1, x2 + 1, y2);
		
		}
		
		int i = segments.length-1;
		
		g.setColor( 0xfFffff);
		
		// Frame for head (tilt up/level/down)
		
		int yDelta = (segments[i][1] - segments[i-1][1]);
		
		// yDelta is how far the last joint hangs below its predecessor, with rising counted as 0,
		// and face = 4 - yDelta / rotateTick, floored at 0. With rotateTick 512, level gives 4, a
		// drop of 1024 gives 2, and hanging straight down by 2560 gives -1, clamped to 0; the body
		// uses face + 1.
		if (yDelta < 0) 
			
			yDelta = 0;
		
		int face = headSprites[0].frameCount - yDelta / rotateTick;
		
		if (face < 0) 
			
			face = 0;
		
		// Keeps currentHead within the five sprite slots.
		if (currentHead > bodySprites.length - 1) currentHead = bodySprites.length - 1;
		
		// Draw the body head
		
		bodySprites[currentHead].frameIndex = face+1;
	
		bodySprites[currentHead].setPosition(originX - GameLevel.cameraX
				+ (segments[i-2][0] >> 8) 
					+ GameScreen.percentOf(-14, 60), 
			
				(segments[i-2][1] >> 8) - GameLevel.realY 
					-1
					);
		
		bodySprites[currentHead].paint(g);		
		
		// draw the buddy head
		
		if (!defeated) {
		
			// The head frame is face itself, one below the body frame chosen above.
			headSprites[currentHead].frameIndex = face;
		
			headSprites[currentHead].setPosition(originX - GameLevel.cameraX
					+ (segments[i][0] >> 8) + GameScreen.percentOf(-18, 60),
				
					(segments[i][1] >> 8) - GameLevel.realY);
		
			headSprites[currentHead].paint(g);
		
		}
		
		// Restores the full-screen clip for whatever draws next.
		g.setClip(0,0,FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
	}
	
	/**
	 * One Verlet-style step for joint i against joint i-1: add gravity, damp, move, then snap back
	 * onto a circle of radius segLength around the predecessor and take the net movement as the
	 * new velocity.
	 */
	private void updateSegment(int	i) {
		
		prevX = segments[i][0];
		
		prevY = segments[i][1];
		
		velY[i] += gravity;
		
		// Damping keeps 192/256 = 0.75 of horizontal speed and 160/256 = 0.625 of vertical speed;
		// from rest, velY becomes 1152 * 160 >> 8 = 720.
		velX[i] = (velX[i] * 192) >> 8; 		// Damping
		
		velY[i] = (velY[i] * 160) >> 8;
		
		segments[i][0] += velX[i];
		
		segments[i][1] += velY[i];
		
		int dx = segments[i][0] - segments[i-1][0];
		
		int dy = segments[i][1] - segments[i-1][1];
		
		long dist = SpriteLoader.sqrt((long) (dx*dx) + (dy*dy));		// Euclidean dist
		
		// Multiplying before dividing scales the offset to exactly segLength. For example, dx 0,
		// dy 3000 and segLength 2560 give dist 3000 and desDY = 3000 * 2560 / 3000 = 2560; when
		// dist is 0 the offset is already 0, so the joint sits on its predecessor.
		int desDX = dx * segLength;
		
		int desDY = dy * segLength;
		
		if (dist != 0) {

			desDX /= dist;									// Normalize
			
			desDY /= dist;
		}
		
		segments[i][0] = segments[i-1][0] + desDX;
		
		segments[i][1] = segments[i-1][1] + desDY;
		
		// Taken from the real displacement, so the constraint's correction becomes part of the
		// momentum.
		velX[i] = segments[i][0] - prevX;
		
		velY[i] = segments[i][1] - prevY;
		
		// Ground collision
		
		if (GameScreen.world.hitTriggered == false 
				&& segments[i][1] >> 8 > GameLevel.groundY-5) {
			
			// With clipping off, a joint below groundY - 5 is clamped to that line and stopped.
			// hitGround is set only when it was moving right by at least one pixel (256 units),
			// and particles spawn only if GameLevel.chainIndex is -1 and the pieces are not
			// launched.
			segments[i][1] = (GameLevel.groundY-5) << 8;
			
			if (velX[i] >> 8 > 0) {
				
				hitGround = true;
				
				if ( 	GameLevel.chainIndex == -1
						&&
						launched == false) {
					
					GameLevel.spawnParticles(11, -1, -1, false);
				}
			}
			
			velX[i] = 0;
			
			velY[i] = 0;
		}
	}
	
	/**
	 * Negates every entry including entry 0, so the next update carries the joints the other way.
	 */
	public final void reverseVelocities() {
		
		for (int i = 0; i < velX.length; i++) {
			
			velX[i] *= -1;
			
			velY[i] *= -1;
		}
	}
	
	/**
	 * Subtracts x from every horizontal velocity, shifting the chain's momentum sideways on the
	 * next update.
	 */
	public final void shiftVelocities(int x) {
		
		for (int i = 0; i < velX.length; i++) {
			
			velX[i] -= x;
		}
	}
}

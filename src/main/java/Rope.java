/*
 * Simulates and draws a hanging chain of points stored in 8-bit fixed point. Point 0 is steered
 * from outside through nudge, and the other points follow under gravity, damping and a fixed
 * segment length. Each update rotates the sway offsets and steps every later point in order from
 * the head outward. It then derives the head, tail and ball positions and the hit boxes from the
 * result. update reads the head sprite position that paint last set, so paint must run between
 * updates. launch releases the two balls on the first hook and calls GameScreen.showLifeResult
 * once a second hook exists; reset and restart lay the chain out again.
 */
import javax.microedition.lcdui.Graphics;

public final class Rope  
{
	/**
	 * Point i holds {x, y} scaled by 256; point 0 is the head moved by nudge, and paint draws x at
	 * anchorX + (x >> 8) - scrollX.
	 */
	public int[][]	points;                                         
	/**
	 * Per-point velocities in the same fixed-point units; updateSegment replaces each with the
	 * point's actual displacement after constraining it.
	 */
	public int[]	velocityX;                                         
	public int[]	velocityY;
	public int anchorX;
	public int anchorY;
	/**
	 * Segment spacing in fixed point: for length 60 and pointCount 6 the spacing is 10 pixels and
	 * segmentLength is 2560.
	 */
	public int segmentLength;
	private int segmentSpacing;
	/**
	 * Fixed-point drop per tail frame step: with spacing 10 and frameCount 4 it is (10 << 8) / 5 =
	 * 512.
	 */
	private int stepScale;
	/**
	 * 4.5 pixels in fixed point, 1152, added to each vertical velocity before damping.
	 */
	public int gravity;
	private int prevX;
	private int prevY;	
	public int[] headPosition;
	public int[] tailPosition;
	public int iterations;
	/**
	 * Shared by every Rope and filled by loadSprites; indexed by currentFrame.
	 */
	public static Sprite[] smallFrames = new Sprite[5];
	public static Sprite[] largeFrames = new Sprite[5];
	public static Sprite headSprite;
	public static Sprite bodySprite;
	/**
	 * Advanced 36 per update and wrapped mod 361, so after 360 it becomes 35 rather than 0.
	 */
	private int swayPhase;
	private int[] leftSwayOffsets = { 4, 0, -4, 0, 4, 1, -4, 1 };
	private int[] swayPoints = new int[8];
	public BoundingBox playerBall = new BoundingBox();	
	public BoundingBox targetBall = new BoundingBox();		
	public int centerX = GameScreen.percentOf( 25, 60 );
	public int[] ballPosition = new int[2];
	/**
	 * Three (x, y) pairs, picked by the head sprite's frameIndex, that pin the target ball to the
	 * head before release; rightSpriteOffsets does the same for the player ball.
	 */
	private int[] leftSpriteOffsets= new int[] { GameScreen.percentOf( 18, 60 ), GameScreen.percentOf( 3, 60 ),
					GameScreen.percentOf( 23, 60 ), GameScreen.percentOf( 3, 60 ),
					GameScreen.percentOf( 24, 60 ), GameScreen.percentOf( 3, 60 ) };
	private int[] rightSpriteOffsets = new int[] { GameScreen.percentOf( 4, 60 ), GameScreen.percentOf( 23, 60 ),
					GameScreen.percentOf( 4, 60 ), GameScreen.percentOf( 21, 60 ),
					GameScreen.percentOf( 4, 60 ), GameScreen.percentOf( 16, 60 ) };	
	private int swayDelta;
	public boolean released = false;
	public boolean crashed;
	/**
	 * GameScreen.frameCount at the last accepted hook, or -1 before any; update moves the balls
	 * only once it is set.
	 */
	public int hookIndex = -1;	
	public int hookCount;
	public int[] hookPosition = new int[2];
	public boolean hitFlag;
	public BoundingBox hitbox;	
	public BoundingBox ballBox;
	public static int frameCounter = 0;
	public static int levelCounter = 0;
	public static int maxHooks = 5;
	public static int lastLevel = 0;
	public static int[] hookSpeeds = { 200, 700, 1333, 1833, 2666 };
	public static int currentFrame;
	public static boolean noTail;
 

	public Rope( int pointCount, int length, int anchorX, int anchorY )
	{
		swayPhase = 0;
		// Sway points equal the unrotated offsets until the first update rotates them.
		swayPoints = new int[] { 4, 0, -4, 0, 4, 1, -4, 1 };
		gravity = (int) ( 4.5 * 256 );
		headPosition = new int[2];
		tailPosition = new int[2];
		iterations = 6;
		crashed = false;
		hitFlag = false;
		hitbox = new BoundingBox( 7, 7 );		
		ballBox = new BoundingBox( 7, 7 );
		
		try
		{
			// Must run before the lines below, which read the head sprite's clip size and
			// smallFrames[0].frameCount; any failure is swallowed.
			loadSprites();
		}
		catch (Exception ex ) {}
		
		centerX = headSprite.clipWidth / 2;       
		ballBox.width = headSprite.clipWidth;
		ballBox.height = headSprite.clipHeight;
		segmentSpacing = length / pointCount;
		segmentLength = segmentSpacing << 8;
		stepScale = ( segmentSpacing << 8 ) / ( smallFrames[0].frameCount + 1 );
		// segmentSpacing has to be set first because reset lays the points out with it.
		reset( anchorX, anchorY, pointCount );
	}

	
	/**
	 * Looks up the head, body, five small and five large tail animations, forcing each tail
	 * animation to four frames and marking it animated.
	 */
	public static void loadSprites()
	{	
		headSprite = ResourceLoader.findAnimation( "ch1" );		
		bodySprite = ResourceLoader.findAnimation( "ch2" );				
		final String DRAGON = "cu";
		ResourceLoader.loadGroup( 2 );
		
		smallFrames[0] = ResourceLoader.findAnimation( DRAGON + "d1" );
		smallFrames[0].frameCount = 4;
		smallFrames[0].animated = true;
		smallFrames[1] = ResourceLoader.findAnimation( DRAGON + "d2" );
		smallFrames[1].frameCount = 4;
		smallFrames[1].animated = true;
		smallFrames[2] = ResourceLoader.findAnimation( DRAGON + "d3" );
		smallFrames[2].frameCount = 4;
		smallFrames[2].animated = true;
		smallFrames[3] = ResourceLoader.findAnimation( DRAGON + "d4" );
		smallFrames[3].frameCount = 4;
		smallFrames[3].animated = true;
		smallFrames[4] = ResourceLoader.findAnimation( DRAGON + "d5" );
		smallFrames[4].frameCount = 4;
		smallFrames[4].animated = true;

		largeFrames[0] = ResourceLoader.findAnimation( DRAGON + "1" );
		largeFrames[0].frameCount = 4;
		largeFrames[0].animated = true;
		largeFrames[1] = ResourceLoader.findAnimation( DRAGON + "2" );
		largeFrames[1].frameCount = 4;
		largeFrames[1].animated = true;
		largeFrames[2] = ResourceLoader.findAnimation( DRAGON + "3" );
		largeFrames[2].frameCount = 4;
		largeFrames[2].animated = true;
		largeFrames[3] = ResourceLoader.findAnimation( DRAGON + "4" );
		largeFrames[3].frameCount = 4;
		largeFrames[3].animated = true;
		largeFrames[4] = ResourceLoader.findAnimation( DRAGON + "5" );
		largeFrames[4].frameCount = 4;
		largeFrames[4].animated = true;
	}


	public final void reset( int anchorX, int anchorY, int pointCount )
	{
		currentFrame = 0;
		released = false;
		hookCount = 0;
		crashed = false;
		// Converts the caller's anchor x through GameScreen.ratioOf and percentOf against the
		// current screen width.
		this.anchorX = GameScreen.percentOf( anchorX, GameScreen.ratioOf( 128, FlippysFlyingFrenzy.screenWidth) );
		this.anchorY = anchorY;
		// One more point than segments; the new velocity arrays start at zero, so the chain begins
		// at rest.
		points = new int[ pointCount + 1 ][2];
		velocityX = new int[ pointCount + 1 ];
		velocityY = new int[ pointCount + 1 ];

		// point coordinates are 8-bit fixed point
		for ( int i = 0; i < pointCount + 1; ++i )
		{
			// Points start in a vertical line exactly segmentSpacing apart, so the length
			// constraint already holds on the first step.
			int[] point = { this.anchorX << 8, ( anchorY + ( i * segmentSpacing ) ) << 8 };
			points[i] = point;
		}
	}


	/**
	 * Re-lays the chain vertically from y 64 at the run's reset x, keeping the point count from
	 * the last reset and clearing release and hook state.
	 */
	public final void restart()
	{
		GameWorld.restartRun();
		anchorY = 64;

		for ( int i = 0; i < velocityX.length; ++i )
		{
			// Addition binds tighter than shift, so this is (resetTargetX + anchorX) << 8.
			int[] point = { GameWorld.resetTargetX + anchorX << 8, ( anchorY + ( i * segmentSpacing ) ) << 8};
			points[i] = point;
		}

		released = false;
		hookCount = 0;
		hookIndex = -1;
		crashed = false;
	}


	public final void update()
	{		
		swayPhase += 36;
		swayPhase %= 361;		
		int[] swayPosition = null;

		// Sway keeps rotating until release, and after it only while playerBall.data[3] is
		// positive; the short-circuit reads data only once released.
		if ( !released || playerBall.data[3] > 0 )
		{ 
			swayPosition = GameScreen.rotatePoint( 0, 0, leftSwayOffsets[0], leftSwayOffsets[1], swayPhase );
			swayPoints[0] = swayPosition[0];
			swayPoints[1] = swayPosition[1];
			swayPosition = GameScreen.rotatePoint( 0, 0, leftSwayOffsets[2], leftSwayOffsets[3], swayPhase );
			swayPoints[2] = swayPosition[0];
			swayPoints[3] = swayPosition[1];
			swayPosition = GameScreen.rotatePoint( 0, 0, leftSwayOffsets[4], leftSwayOffsets[5], swayPhase );
			swayPoints[4] = swayPosition[0];
			swayPoints[5] = swayPosition[1];
			swayPosition = GameScreen.rotatePoint( 0, 0, leftSwayOffsets[6], leftSwayOffsets[7], swayPhase );
			swayPoints[6] = swayPosition[0];
			swayPoints[7] = swayPosition[1];            
		}

		clearHitFlag();
		
		// Starts at 1 because point 0 moves only through nudge; going head to tail lets each point
		// constrain against its already updated predecessor.
		for ( int i = 1; i < points.length ; i++ )
		{
			updateSegment( i );
		}

		// The head is taken from the third-from-last point, so the chain needs at least three
		// points.
		headPosition[0] = ( points[ points.length - 3][0] >> 8) + anchorX;		
		headPosition[1] = ( points[ points.length - 3][1] >> 8 ) + 6;
		tailPosition[0] = ( points[ points.length - 1][0] >> 8 ) + anchorX;
		tailPosition[1] = ( points[ points.length - 1][1] >> 8 ) + 4;

		if ( noTail )
		{
			tailPosition[0] = headPosition[0];
			tailPosition[1] = headPosition[1];
		}

		// The hit box sits 7 pixels up and left of the tail, with its previous position set equal
		// to the current one.
		hitbox.x = tailPosition[0] - 7;
		hitbox.y = tailPosition[1] - 7;
		hitbox.prevX = tailPosition[0] - 7;
		hitbox.prevY = tailPosition[1] - 7;
		// World-space centre of the head sprite: the screen position from the last paint plus the
		// scroll offsets.
		ballPosition[0] = ( GameWorld.scrollX + headSprite.x + ( headSprite.clipWidth / 2 ) );
		ballPosition[1] = ( GameWorld.scrollY + headSprite.y + ( headSprite.clipHeight / 2 ) );
		ballBox.x = ballPosition[0] - ( ballBox.width / 2 );
		ballBox.y = ballPosition[1] - ( ballBox.height / 2 );
		ballBox.prevX = ballPosition[0] - ( ballBox.width / 2 );
		ballBox.prevY = ballPosition[1] - ( ballBox.height / 2 );

		if ( hookIndex != -1 )
		{
			// GameWorld.updateSpike advances both balls' fixed-point data, and their pixel
			// positions are read back from its first two entries.
			GameWorld.updateSpike( playerBall.data );
			GameWorld.updateSpike( targetBall.data );
			playerBall.x = playerBall.data[0] >> 8;
			playerBall.y = playerBall.data[1] >> 8;
			targetBall.x = targetBall.data[0] >> 8;
			targetBall.y = targetBall.data[1] >> 8;
		}
	}


	private void clearHitFlag()
	{
		hitFlag = false;
	}
        
    
	/**
	 * dx is added to x as a raw fixed-point value, dy is in pixels and shifted by 8, and
	 * gravOverride is a raw fixed-point addition to y.
	 */
	public final void nudge( int dx, int dy, int gravOverride )
	{
		points[0][0] += dx;

		int y = points[0][1] + ( dy << 8 );

		y += gravOverride;  

		// The new y is kept only while its pixel value is above groundLevel and its raw value
		// exceeds horizonY - 10; if neither branch matches, only x changes.
		if( ( y >> 8 ) < GameWorld.groundLevel && y > GameWorld.horizonY - 10 )
		{
			points[0][1] = y; 
		}
		else if( ( y >> 8 ) > GameWorld.horizonY - 20 && y > 0 )
		{
			// A pixel y greater than horizonY - 20 with a positive raw value triggers launch;
			// reaching the ground also undoes the x move and marks the rope crashed.
			launch();

			if( y >> 8 >= GameWorld.groundLevel )
			{
				points[0][0] -= dx;
				crashed = true;
			}
		}
	}


	public final void launch()
	{
		if ( GameScreen.screenState != 0 )
		{
			return;
		}
		
		released = true;

		// A hook is accepted when none exists yet, or when more than 25 frames have passed since
		// the last one and fewer than two have been made, so hookCount stops at 2.
		if ( hookIndex == -1 || ( ( ( GameScreen.frameCount - hookIndex ) > 25 ) && hookIndex != -1 && hookCount < 2 ) )
		{
			hookIndex = GameScreen.frameCount;
			hookPosition[0] = ballPosition[0] + headSprite.clipWidth / 2;
			hookPosition[1] = ballPosition[1] + headSprite.clipHeight / 2;
			++hookCount;

			// The first hook builds both balls' data for updateSpike: fixed-point x and y, then
			// |velocityX[4]| + |rand % 500| + 500, then |rand % 1400| for the target or |rand %
			// 2500| for the player. For velocityX[4] = -300 and rand % 500 = -120, the third entry
			// is 300 + 120 + 500 = 920.
			if ( hookCount == 1 )
			{
				targetBall.data = new int[] { targetBall.x << 8, targetBall.y << 8, 
												( Math.abs( velocityX[4] ) + Math.abs( FlippysFlyingFrenzy.random.nextInt() % 500 ) + 500  ), Math.abs( ( FlippysFlyingFrenzy.random.nextInt() % 1400 ) ),
												-1, 0, 0, -1, 0, 0 };                                 
				playerBall.data = new int[] { playerBall.x << 8, playerBall.y << 8,
				( Math.abs( velocityX[4] ) + Math.abs( FlippysFlyingFrenzy.random.nextInt() % 500 ) + 500  ), Math.abs( ( FlippysFlyingFrenzy.random.nextInt() % 2500 ) ), 
												-1, 0, 0, -1, 0, 0 };
			}			
			
			playerBall.blinking = true;
			playerBall.timer = GameScreen.frameCount; 
			targetBall.blinking = true;
			targetBall.timer = GameScreen.frameCount; 
		}

		// Checked on every call, so any later launch in screen state 0 while two hooks exist calls
		// showLifeResult again.
		if ( hookCount == 2 && GameScreen.screenState == 0 )
		{
			GameScreen.showLifeResult();
		}
	}
	
	public final void paint( Graphics g )
	{                
		// While the player's hitFlag is set, drawing is clipped to a height of groundLevel +
		// horizonY; the clip goes back to the full screen at the end.
		if ( GameScreen.player.hitFlag )
		{
			g.setClip( 0, 0, FlippysFlyingFrenzy.screenWidth, GameWorld.groundLevel + GameWorld.horizonY );
		}		
		
		// Centres the head sprite horizontally on point 0, shifted 2 left, with its bottom 4
		// pixels below the point.
		headSprite.setPosition( anchorX - GameWorld.scrollX + (points[0][0] >> 8) - headSprite.clipWidth / 2 - 2, ( points[0][1] >> 8 ) - GameWorld.scrollY - headSprite.clipHeight + 4 );
		headSprite.paint( g );

		if ( !targetBall.blinking || targetBall.data[3] > 0 )
		{
			// Samples ResourceLoader.shortData at frameCount * 32 wrapped to the table length,
			// divides by 6, takes the absolute value and passes it through percentOf with 60.
			swayDelta = Math.abs( ( ResourceLoader.shortData[(int)( ( ( GameScreen.frameCount * 32 ) ) % ResourceLoader.shortData.length )] / 6 ) );
			swayDelta = GameScreen.percentOf( swayDelta, 60 );            
		}		
		
		if ( !released )
		{
			targetBall.x = headSprite.x + leftSpriteOffsets[(headSprite.frameIndex * 2 ) ] + GameWorld.scrollX;
			targetBall.y = headSprite.y + leftSpriteOffsets[( headSprite.frameIndex * 2 ) + 1] + GameWorld.scrollY;
			playerBall.x = headSprite.x + rightSpriteOffsets[(headSprite.frameIndex * 2 ) ] + GameWorld.scrollX;
			playerBall.y = headSprite.y + rightSpriteOffsets[( headSprite.frameIndex * 2 ) + 1] + GameWorld.scrollY;
		}
                
		// The target ball is a horizontal line swayDelta wide, centred 4 pixels right of it; the
		// player ball is a line between the first two rotated sway points.
		g.drawLine( targetBall.x - GameWorld.scrollX - swayDelta / 2 + 4, targetBall.y - GameWorld.scrollY - 0, targetBall.x - GameWorld.scrollX + swayDelta / 2 + 4, targetBall.y - GameWorld.scrollY + 0 );
		g.drawLine( playerBall.x - GameWorld.scrollX + swayPoints[0], playerBall.y - GameWorld.scrollY + swayPoints[1], playerBall.x - GameWorld.scrollX + swayPoints[2], playerBall.y - GameWorld.scrollY + swayPoints[3] );

		bodySprite.setPosition( headSprite.x + 12, headSprite.y + 3 );
		bodySprite.paint( g );

		// Lines join point 0 through point length-3; the tail sprites cover the last two segments.
		for ( int i = 1; i < points.length - 2; ++i )
		{
			g.drawLine( anchorX - GameWorld.scrollX + ( points[i - 1][0] >> 8 ), ( points[i - 1][1] >> 8 ) - GameWorld.scrollY, anchorX - GameWorld.scrollX + ( points[i ][0] >> 8 ), ( points[i ][1] >> 8 ) - GameWorld.scrollY ); 
		}           		        
                
		int tailIndex = points.length - 1;
		int frameOffset;                
		g.setColor( 0xFFFFFF );

		// With stepScale 512, frameOffset = 4 - diff / 512, clamped at 0: a level tail (diff 0)
		// gives 4, a tail hanging straight down (diff 2560) gives -1, clamped to 0, and a tail
		// above its predecessor counts as level.
		int diff = points[tailIndex][1] - points[tailIndex - 1][1];
		if ( diff < 0 ) { diff = 0; }
		frameOffset = smallFrames[0].frameCount - diff / stepScale;

		if ( frameOffset < 0 ) frameOffset = 0;
		if ( currentFrame > largeFrames.length - 1 ) { currentFrame = largeFrames.length - 1; }
		// The large frame uses one frame more than the small one and sits at the third-from-last
		// point.
		largeFrames[currentFrame].frameIndex = frameOffset + 1;
		largeFrames[currentFrame].setPosition( anchorX - GameWorld.scrollX + ( points[tailIndex - 2][0] >> 8 ) - 8, ( points[tailIndex - 2][1] >> 8 ) - GameWorld.scrollY - 1 );
		largeFrames[currentFrame].paint( g );

		if ( !noTail )  
		{
			smallFrames[currentFrame].frameIndex = frameOffset;
			smallFrames[currentFrame].setPosition( anchorX - GameWorld.scrollX + ( points[tailIndex][0] >> 8 ) - 11, ( points[tailIndex][1] >> 8 ) - GameWorld.scrollY );
			smallFrames[currentFrame].paint( g );
		}                

		g.setClip( 0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight );
	}


	private void updateSegment( int index )
	{
		prevX = points[index][0];
		prevY = points[index][1];

		// Adds gravity, then scales x velocity by 192/256 and y velocity by 160/256; from rest vy
		// becomes 1152 * 160 >> 8 = 720, about 2.8 pixels.
		velocityY[index] += gravity;

		velocityX[index] = ( ( velocityX[index] * ( 256 - 64 ) ) >> 8 );
		velocityY[index] = ( ( velocityY[index] * ( 256 - 96 ) ) >> 8 );
		points[index][0] += velocityX[index];
		points[index][1] += velocityY[index];

		// pull the point back to segment length from its predecessor
		int dx = points[index][0] - points[index - 1][0];
		int dy = points[index][1] - points[index - 1][1];       
		// Scaling (dx, dy) by segmentLength / length puts the point exactly one segment from its
		// predecessor: with dx 0, dy 3000 and segmentLength 2560, dy becomes 2560. If both are
		// zero the point lands on its predecessor.
		long length = ResourceLoader.integerSqrt( (long) ( dx * dx ) + dy * dy );
		dx *= segmentLength;
		dy *= segmentLength;

		if ( length != 0 )
		{
			dx = (int) ( dx / length );
			dy = (int) ( dy / length );
		}

		points[index][0] = points[index - 1][0] + dx;
		points[index][1] = points[index - 1][1] + dy;
		// The constraint's correction carries into the next step through these velocities.
		velocityX[index] = points[index][0] - prevX;
		velocityY[index] = points[index][1] - prevY;
    
		// Skipped while the player's hitFlag is set. Otherwise a point below groundLevel - 5 is
		// clamped there and stopped; if it was moving right by at least one pixel, hitFlag is
		// raised, and with no magnet and before release a particle spawns.
		if ( !( GameScreen.player.hitFlag ) )
		{
			if ( ( points[index][1] >> 8 ) > ( GameWorld.groundLevel - 5 ) )
			{ 
				points[index][1] = ( GameWorld.groundLevel - 5 ) << 8; 
				if( ( velocityX[index] >> 8 ) > 0 ) 
				{ 
					hitFlag = true;

					if ( GameWorld.magnetIndex == -1 && !released )
					{
						GameWorld.spawnParticle( 11, -1, -1, false );
					}
				}
				velocityX[index] = 0; 
				velocityY[index] = 0;
			}
		}
	}


	/**
	 * Negates every velocity, point 0 included, although updateSegment never reads point 0's.
	 */
	public final void reverseVelocities()
	{    
		for ( int i = 0; i < velocityX.length; i++ )
		{
			velocityX[i] *= -1;
			velocityY[i] *= -1;
		}
	}


	/**
	 * Subtracts val in raw fixed point; updateSegment uses the shifted value for one step, then
	 * replaces it with the real displacement.
	 */
	public final void shiftVelocities( int val )
	{
		for ( int i = 0; i < velocityX.length; i++ )
		{
			velocityX[i] -= val;
		}    
	} 
}

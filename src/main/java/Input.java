/*
 * Records key state and draws frames on demand for the full-screen canvas. keyPressed and
 * keyReleased map raw codes through the FlippysFlyingFrenzy key lists into slots of the static
 * keyDown array, and each press also snapshots keyDown into keyPrevDown, which clearKeyPrev
 * empties. refresh draws at once through cached buffer graphics and flushes, preferring the
 * intro over the game screen. Hiding the canvas opens the pause menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/** 
 * Input handling and frame rendering for canvas.
 */
public final class Input
				extends GameCanvas {
	/**
	 * Key states for current frame.
	 */
	public static boolean[]			keyDown = new boolean[] { 
							false,
							false,
							false,
							false,
							false,
							false, 
							false,
							false, 
							false, 
							false
	};
	
	/**
	 * Key states copied on the last key press.
	 */
	public static boolean[]			keyPrevDown = new boolean[] { 
							false,
							false,
							false,
							false,
							false,
							false, 
							false,
							false, 
							false, 
							false
	};
	
	/**
	 * Screen graphics for rendering.
	 */
	public static Graphics			screenGraphics;
		
	/**
	 * Flag to indicate a repaint has been requested.
	 */
	public boolean					repaintPending = false;
	
	/**
	 * Constructor. Sets up the canvas for full screen mode.
	 */
	public Input() {							
		
		// false keeps key events flowing to keyPressed and keyReleased instead of suppressing
		// them.
		super(false);
		
		setFullScreenMode(true);
	}

	/**
	 * Handles the hiding of the game, pause it while we are away.
	 */
	public final void hideNotify() {
		
		// Opens the pause menu only once gameScreen exists.
		if (FlippysFlyingFrenzy.gameCanvas != null) GameScreen.openPauseMenu();
	} 
	
	/**
	 * Reads the screen size from the canvas.
	 */
	public final void readScreenSize() {

		// Stores the canvas size and builds Camera.polyX and polyY as a rectangle inset 15 pixels
		// on each side, corners clockwise from top-left: on 240 by 320, x is 15, 225, 225, 15 and
		// y is 15, 15, 305, 305. An exception leaves earlier values in place.
		try {
			
			FlippysFlyingFrenzy.screenWidth = getWidth();
			
			FlippysFlyingFrenzy.screenHeight = getHeight();
		
			int inset = 15;
		
				Camera.polyX = new int[] { 	
						inset, 
						FlippysFlyingFrenzy.screenWidth - inset,
					   	FlippysFlyingFrenzy.screenWidth - inset,
					   	inset
				};
		
				Camera.polyY = new int[] { 	
						inset, 
						inset, 
						FlippysFlyingFrenzy.screenHeight - inset,
						FlippysFlyingFrenzy.screenHeight - inset
		
				};
			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Shows the off-screen buffer that drawFrame draws into, for hosts whose flushGraphics
	 * repaints through paint.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
	}
	
	/**
	 * Draws the current screen if a repaint has been requested.
	 */
	private final void drawFrame(Graphics g) {
		// gameScreen draws only while running. The flag is cleared only after a screen has
		// painted, so a call with no screen, or one that throws, leaves the request pending.
		if ( repaintPending == false) return;
		
		try {
			if (FlippysFlyingFrenzy.intro != null) {
			
				FlippysFlyingFrenzy.intro.paint(g);
				
				repaintPending = false;
			}
			
			else if (FlippysFlyingFrenzy.gameCanvas != null 
					&& FlippysFlyingFrenzy.gameCanvas.running) {
				
				FlippysFlyingFrenzy.gameCanvas.paint(g);
				
				repaintPending = false;
			}
		
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Force a repaint. Sets repaintPending = true.
	 */
	public final void refresh() {
		
		repaintPending = true;
		
		// The graphics object is fetched once and reused; on a GameCanvas it draws into the
		// off-screen buffer, which flushGraphics copies to the display, so the frame is drawn
		// inside this call.
		if (screenGraphics == null) 
			
			screenGraphics = getGraphics();
		
		if (screenGraphics != null) {
			
			drawFrame(screenGraphics);
			
			flushGraphics();
		}
	}
	
	public final void keyPressed(int	keyCode) {
		
		// Maps the code to slots 0 to 6 (fire, left soft, right soft, left, right, up, down); a
		// code found in several lists sets each of those slots, and slots 7 to 9 are never touched
		// here.
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.fireKeys)) 	
									keyDown[0] = true;

		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.leftSoftKeys)) 
									keyDown[1] = true;
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.rightSoftKeys)) 
									keyDown[2] = true;
		
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.leftKeys)) 	
									keyDown[3] = true;
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.rightKeys)) 	
									keyDown[4] = true;
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.upKeys)) 		
									keyDown[5] = true;
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.downKeys)) 	
									keyDown[6] = true;

		// keyPrevDown becomes a snapshot taken after the latest press and stays that way until
		// clearKeyPrev, because releases do not change it.
		for (int i = 0; i < keyDown.length; i++)
			keyPrevDown[i] = keyDown[i];
		
		// While the intro is showing, the raw code is also passed to it.
		if (FlippysFlyingFrenzy.intro != null) {
			
			FlippysFlyingFrenzy.intro.handleKey(keyCode);
			
			return;
		}
	}
	
	public final void keyReleased(int keyCode) {
		
		// A release clears the same slots that keyPressed sets.
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.fireKeys)) 	
									keyDown[0] = false;

		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.leftSoftKeys)) 
									keyDown[1] = false;
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.rightSoftKeys)) 
									keyDown[2] = false;
		
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.leftKeys)) 	
									keyDown[3] = false;
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.rightKeys)) 	
									keyDown[4] = false;
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.upKeys)) 		
									keyDown[5] = false;
		if (FlippysFlyingFrenzy.contains(keyCode, FlippysFlyingFrenzy.downKeys)) 	
									keyDown[6] = false;
	}
	
	public static void clearKeyPrev() {

		for (int i = 0; i < keyPrevDown.length; i++) keyPrevDown[i] = false;
	}
}

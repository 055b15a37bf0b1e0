/*
 * Runs the fixed-rate frame loop and the screen state machine for play, in-game dialogs and menus,
 * and draws each screen. gameLoop calls updateFrame and then the canvas refresh, padding every
 * frame out to frameDelay. updateFrame loads a level when screenState is 200; otherwise it reads
 * input and then advances play (states 0 to 2) or the menu animations (100 and up), and paint
 * draws whatever screenState selects. Screen state lives in static fields shared by these methods:
 * wrapText fills lines and sets currentRect, which drawText, drawDialogBox and drawButtonAt then
 * read, so text must be wrapped before its screen is shown. Menu changes go through
 * setPendingState, whose stamped start frame updateZoom turns into a zoom animation before it
 * switches screenState to nextState.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen 
{
	/**
	 * Screen width as a percentage of 128, from ratioOf in the constructor; the larger of this and
	 * scaledHeight scales the menu ball sizes.
	 */
	public static int scaledWidth;
	public static int scaledHeight;
	/**
	 * Zero-based level index: the loading screen shows level + 1 and enterLevel passes level + 1
	 * to GameLevel.startLevel. In mode 0, levelCompleted treats 17 as the last level.
	 */
	public static int level = 0;
	/**
	 * 0 is set by the Start menu entry and runs levels in sequence with unlocking and highscores;
	 * 1 is set when a level is picked from the Practice list and returns to the menu after one
	 * level.
	 */
	public static int gameMode = 0;
	public static Player2 player;
	public static GameLevel world;
	public boolean running = false;
	/**
	 * Advanced only by paint, and not while the pause menu is open, so every animation and
	 * transition timer here freezes during pause.
	 */
	public static int frameCount = 1;
	/**
	 * Target frame length in milliseconds; gameLoop sleeps for whatever part of it the frame did
	 * not use.
	 */
	public static long frameDelay = 85L;
	private boolean dragging = false;
	/**
	 * Set by levelCompleted so that later calls in the same level do nothing; cleared again only
	 * by enterLevel. While set, updatePlayer resets the aim and stops the world scrolling.
	 */
	public static boolean transitioning = false;
	/**
	 * Set when completing a level writes its levellock record for the first time; enterLevel
	 * consumes it to show the new-item dialog (state 3) once.
	 */
	public static boolean levelUnlocked = false;
	public static boolean newHighscore = false;
	/**
	 * Indexed by item id (1 to 21); gives the zero-based level whose levellock record must be 1
	 * for that item to be shown. Filled in the constructor.
	 */
	public static final int[] levelIndexMap;
	/**
	 * Indexed by preview position (0 to 20); gives the item id. Positions 0 to 3 are the four
	 * items whose levelIndexMap entry is 0, and position level + 3 is the item unlocked on
	 * reaching that level.
	 */
	public static final int[] levelIndexInverse;
	/**
	 * aimX, aimY and aimAngle are passed to player.applyPull each play frame. aimAngle is fixed
	 * point with 8 fraction bits, which is why it is compared after >> 8 and capped at 1536 (6 <<
	 * 8) or 15360 (60 << 8).
	 */
	public int aimX;
	public int aimY;
	public int aimAngle;
	/**
	 * While true, updatePlayer only animates the pause highlight and handleInput routes keys to
	 * the two pause entries.
	 */
	public static boolean pauseMenuOpen;
	/**
	 * Seven localized labels; each index is tied to one action in the state-100 branch of
	 * handleInput, so reordering them changes what each entry does.
	 */
	public static String[] menuItems;
	public static int menuIndex;
	/**
	 * succeedFrame and failFrame hold the frameCount at which the latest zoom-in or zoom-out
	 * began, or -1 when none is running; the larger one tells updateZoom which direction to
	 * animate.
	 */
	public static int succeedFrame;
	public static int failFrame;
	/**
	 * Length of a zoom transition in frames; updateZoom steps zoom by 200 / 7 = 28 per frame.
	 */
	public static int windowFrames;
	/**
	 * 0 play, 1 life-lost dialog, 2 level-done dialog, 3 new item, 4 bonus lives, 5 get ready, 100
	 * title menu, 101 highscores, 103 about, 104 instructions, 105 items, 108 practice list, 109
	 * name entry, 110 game completed, 200 loading.
	 */
	public static int screenState;
	/**
	 * Target state written by setPendingState and finishLevel; updateZoom copies it into
	 * screenState when the transition window has elapsed.
	 */
	private static int nextState;
	/**
	 * True from setPendingState until updateZoom finishes; while true, setPendingState ignores new
	 * requests and paint skips every screen's foreground.
	 */
	private static boolean transitionActive;
	/**
	 * Pivot for the rotating menu balls: the screen centre.
	 */
	public static int[] ballCenter;
	/**
	 * x, y offset pairs from ballCenter, one pair per ball; the constructor scales them once for
	 * screen size.
	 */
	public static int[] ballSizes;
	public static int[] ballSizesScaled;
	/**
	 * Screen positions of the balls, rewritten every menu frame by updateBallAnimation from the
	 * rotated offsets.
	 */
	public static int[] ballPositions;
	/**
	 * Ball diameters, scaled for screen size in the constructor; ballRadii holds these times zoom
	 * percent and is what gets drawn.
	 */
	public static int[] ballBaseRadii;
	public static int[] ballRadii;
	/**
	 * Percent applied to ball diameters; it starts at 0, eases up to 100 on the menu, and runs
	 * between 100 and 300 during transitions.
	 */
	public static int zoom;
	public static int fadeLevel;
	/**
	 * One marquee offset per scrolling text drawn in a frame; scrollSlot picks the entry and is
	 * reset to 0 by updateFrame, so each marquee keeps its offset only if the draw order stays the
	 * same from frame to frame. Ten slots limit a frame to ten marquees.
	 */
	private static int[] scrollOffsets;
	private static int scrollSlot;
	public static int alignLeft;
	public static int alignCenter;
	public static int alignRight;
	/**
	 * Width cap for footer texts; longer texts scroll as a marquee inside it.
	 */
	private static int maxTextWidth;
	/**
	 * The three button ids are compared against the id argument of drawButton and drawButtonAt to
	 * choose a sprite.
	 */
	private int buttonIdPrev;
	private int buttonIdNext;
	private int buttonIdAction;
	private static int margin;
	/**
	 * Layout rectangles are { x, y, width, height }, filled in the constructor from margin,
	 * padding, the fonts and the screen size.
	 */
	private static int[] titleRect;
	private static int[] listRect;
	private static int[] dialogRect;
	private static int[] completedRect;
	private static int[] bigDialogRect;
	private static int[] overlayRect;
	private static int padding;
	/**
	 * Output of wrapText, one string per wrapped line, with null after the last one; drawText
	 * stops at the first null.
	 */
	private static String[] lines;
	/**
	 * Scratch list of words for wrapText; it is cleared before and after each use.
	 */
	private static String[] words;
	/**
	 * The rectangle the dialog, text, arrow and button helpers draw in; wrapText, the pause menu
	 * and several state changes repoint it.
	 */
	private static int[] currentRect;
	/**
	 * Vertical offset added to text rows; key 6 makes it more negative to reveal lower lines, and
	 * drawArrows compares its absolute value with scrollLimit.
	 */
	private static int scrollOffset;
	/**
	 * Index of the last line wrapText produced, so the line count minus one.
	 */
	private static int lineCount;
	/**
	 * Full height of the current scrollable content in pixels; the scroll keys and drawArrows stop
	 * when the part below currentRect is used up.
	 */
	private static int scrollLimit;
	/**
	 * Height of the highscore list: two bold-font rows per score.
	 */
	private static int textScrollLimit;
	/**
	 * Position in the items screen, wrapping within 0 to 20; levelIndexInverse turns it into an
	 * item id.
	 */
	private int previewIndex;
	private static Sprite arrowSprite;
	private static Sprite backButton;
	private static Sprite nextButton;
	private static Sprite playButton;
	private static Sprite eraseButton;
	private static Sprite doneButton;
	private static Sprite cornerSprite;
	private static Sprite borderLeft;
	private static Sprite borderRight;
	private static Sprite borderBottom;
	/**
	 * Picks the buddy's sprite group: 0 giggles, 1 cuddles, 2 toothy.
	 */
	public static int selectedCharacter;
	/**
	 * Row height of the pause menu and the practice list; the static block derives it from the
	 * bold font but the constructor overwrites it with 15.
	 */
	private static int lineHeight;
	/**
	 * Remaining pixels the list highlight moves per frame; each key press adds or subtracts
	 * lineHeight / 2 and updateLevelScroll halves it every frame.
	 */
	private static int scrollVelocity;
	private static int selectedIndex;
	private int levelCountMax;
	/**
	 * scrollPos is the highlight's pixel position within the list and scrollBase the list pixel
	 * shown at the top of the rectangle; the difference gives the highlight's drawn offset.
	 */
	private static int scrollPos;
	private static int scrollBase;
	/**
	 * 1 after a move down and -1 after a move up; updateLevelScroll only pulls scrollBase along in
	 * that direction.
	 */
	private int scrollDirection;
	public int tick;
	/**
	 * Cursor column (0 to 6) and row (0 to 3) in the name-entry letter grid.
	 */
	private static int nameCursorX;
	private static int nameCursorY;
	/**
	 * Name typed on the name-entry screen, kept to at most 8 characters.
	 */
	private static String nameInput;
	/**
	 * Five twinkling question marks shown for locked items, each with a position inside a 40 by 40
	 * box, a colour, a fade direction and a fade phase from 0 to 100.
	 */
	private static int[] starX;
	private static int[] starY;
	private static int[] starColor;
	private static int[] starDir;
	private static int[] starPhase;
	/**
	 * Background colour of the item preview boxes; at phase 0 a star has exactly this colour.
	 */
	public static int bgColor;
	/**
	 * Amount subtracted from each colour channel of bgColor at phase 100, so stars fade from
	 * bgColor toward the channel values 33, 58 and 57 as their phase rises.
	 */
	private static int colorDeltaR;
	private static int colorDeltaG;
	private static int colorDeltaB;
	private long frameStart;
	private long frameEnd;
	private long frameTime;
	/**
	 * Lives granted at the start of each story level after the first, shown as "+2" by
	 * drawBonusText.
	 */
	private int extraLives;
	
	
	/**
	 * Builds the lookup tables, layouts and sprites and must run before the first frame, since
	 * later methods read these statics without checks.
	 */
	public GameScreen()
	{
		this.buttonIdPrev = 0;
		this.buttonIdNext = 1;
		this.buttonIdAction = 2;
		this.tick = 0;
		this.extraLives = 2;
		this.previewIndex = 0;
		this.scrollDirection = 0;
		this.aimX = 0;
		this.aimY = 0;
		this.aimAngle = 0;
		this.levelCountMax = 18;
		// Item id to unlocking level; for example items 18, 3, 5 and 6 are shown from the start,
		// and item 13 once level 1 has been unlocked.
		GameScreen.levelIndexMap[18] = 0;
		GameScreen.levelIndexMap[3] = 0;
		GameScreen.levelIndexMap[5] = 0;
		GameScreen.levelIndexMap[6] = 0;
		GameScreen.levelIndexMap[13] = 1;
		GameScreen.levelIndexMap[10] = 2;
		GameScreen.levelIndexMap[11] = 3;
		GameScreen.levelIndexMap[9] = 4;
		GameScreen.levelIndexMap[15] = 5;
		GameScreen.levelIndexMap[21] = 6;
		GameScreen.levelIndexMap[1] = 7;
		GameScreen.levelIndexMap[7] = 8;
		GameScreen.levelIndexMap[2] = 9;
		GameScreen.levelIndexMap[4] = 10;
		GameScreen.levelIndexMap[20] = 11;
		GameScreen.levelIndexMap[14] = 12;
		GameScreen.levelIndexMap[17] = 13;
		GameScreen.levelIndexMap[16] = 14;
		GameScreen.levelIndexMap[12] = 15;
		GameScreen.levelIndexMap[8] = 16;
		GameScreen.levelIndexMap[19] = 17;
		// Preview order of items. Reaching level 1 shows levelIndexInverse[1 + 3] = 13 in the
		// new-item dialog, and levelIndexMap[13] is 1, so the two tables must stay consistent with
		// each other.
		GameScreen.levelIndexInverse[0] = 5;
		GameScreen.levelIndexInverse[1] = 6;
		GameScreen.levelIndexInverse[2] = 18;
		GameScreen.levelIndexInverse[3] = 3;
		GameScreen.levelIndexInverse[4] = 13;
		GameScreen.levelIndexInverse[5] = 10;
		GameScreen.levelIndexInverse[6] = 11;
		GameScreen.levelIndexInverse[7] = 9;
		GameScreen.levelIndexInverse[8] = 15;
		GameScreen.levelIndexInverse[9] = 21;
		GameScreen.levelIndexInverse[10] = 1;
		GameScreen.levelIndexInverse[11] = 7;
		GameScreen.levelIndexInverse[12] = 2;
		GameScreen.levelIndexInverse[13] = 4;
		GameScreen.levelIndexInverse[14] = 20;
		GameScreen.levelIndexInverse[15] = 14;
		GameScreen.levelIndexInverse[16] = 17;
		GameScreen.levelIndexInverse[17] = 16;
		GameScreen.levelIndexInverse[18] = 12;
		GameScreen.levelIndexInverse[19] = 8;
		GameScreen.levelIndexInverse[20] = 19;
		// ratioOf(128, w) computes w as a percent of 128; for a 176 pixel wide screen it gives
		// (176 << 8) / 327 = 137.
		scaledWidth = ratioOf(128, FlippysFlyingFrenzy.screenWidth);
		scaledHeight = ratioOf(128, FlippysFlyingFrenzy.screenHeight);
		int i = 0;
		final int n = GameScreen.ballSizes.length;
		int index = 0;
		// Scales each ball offset by the larger screen ratio; an offset of 10 at ratio 137 becomes
		// ((10 << 8) / 100) * 137 >> 8 = 13.
		while (i < n) {
			GameScreen.ballSizes[index] = percentOf(GameScreen.ballSizes[index], Math.max(scaledWidth, scaledHeight));
			++index;
			++i;
		}
		int j = 0;
		final int k = GameScreen.ballBaseRadii.length;
		index = 0;
		// Same scaling for diameters; 300 at ratio 137 becomes 768 * 137 >> 8 = 411.
		while (j < k) {
			GameScreen.ballBaseRadii[index] = percentOf(GameScreen.ballBaseRadii[index], Math.max(scaledWidth, scaledHeight));
			++index;
			++j;
		}
		GameScreen.arrowSprite = SpriteLoader.getSprite("arrow.kspr");
		GameScreen.backButton = SpriteLoader.getSprite("button_back.kspr");
		GameScreen.nextButton = SpriteLoader.getSprite("button_close.kspr");
		GameScreen.playButton = SpriteLoader.getSprite("button_ok.kspr");
		GameScreen.eraseButton = SpriteLoader.getSprite("highscore_erase.kspr");
		GameScreen.doneButton = SpriteLoader.getSprite("highscore_ok.kspr");
		GameScreen.cornerSprite = SpriteLoader.getSprite("menuCorner.kspr");
		GameScreen.borderLeft = SpriteLoader.getSprite("border_left.kspr");
		GameScreen.borderRight = SpriteLoader.getSprite("border_right.kspr");
		GameScreen.borderBottom = SpriteLoader.getSprite("border_bot.kspr");
		GameScreen.lineHeight = 15;
		// Each score takes two bold-font rows, name above and score below, as drawHighscoreScreen
		// lays them out.
		GameScreen.textScrollLimit = HighScores.scores.length * FlippysFlyingFrenzy.boldFont.getHeight() * 2;
		// Area under the title line, inset by margin on every side; the menu background clips to
		// it.
		GameScreen.titleRect = new int[] { GameScreen.margin,
				GameScreen.margin * 2 + FlippysFlyingFrenzy.titleFont.getHeight(),
				FlippysFlyingFrenzy.screenWidth - 2 * GameScreen.margin,
				FlippysFlyingFrenzy.screenHeight - 3 * GameScreen.margin - FlippysFlyingFrenzy.titleFont.getHeight() };
		// titleRect shrunk by padding on each side; used for the lists and long texts.
		GameScreen.listRect = new int[] { GameScreen.margin + GameScreen.padding,
				GameScreen.margin * 2 + FlippysFlyingFrenzy.titleFont.getHeight() + GameScreen.padding,
				FlippysFlyingFrenzy.screenWidth - 2 * GameScreen.margin - GameScreen.padding * 2,
				FlippysFlyingFrenzy.screenHeight - 4 * GameScreen.margin - FlippysFlyingFrenzy.titleFont.getHeight() - GameScreen.padding * 2 };
		// A box two and a half rows tall centred vertically; with lineHeight 15 it starts 18
		// pixels above the screen middle and is 37 pixels high.
		GameScreen.dialogRect = new int[] { GameScreen.margin + GameScreen.padding,
				FlippysFlyingFrenzy.screenHeight / 2 - GameScreen.lineHeight - GameScreen.lineHeight / 4,
				FlippysFlyingFrenzy.screenWidth - 2 * GameScreen.margin - 2 * GameScreen.padding,
				2 * GameScreen.lineHeight + GameScreen.lineHeight / 2 };
		// dialogRect moved up by half of its own y, so the game-completed text sits higher on
		// screen.
		GameScreen.completedRect = new int[] { GameScreen.dialogRect[0],
				GameScreen.dialogRect[1] - GameScreen.dialogRect[1] / 2,
				GameScreen.dialogRect[2],
				GameScreen.dialogRect[3] };
		// A single bold-font line centred on the screen; wrapText("") points currentRect here
		// before the bonus and get-ready dialogs.
		GameScreen.overlayRect = new int[] { GameScreen.margin + GameScreen.padding,
				FlippysFlyingFrenzy.screenHeight / 2 - FlippysFlyingFrenzy.boldFont.getHeight() / 2,
				FlippysFlyingFrenzy.screenWidth - 2 * GameScreen.margin - 2 * GameScreen.padding,
				FlippysFlyingFrenzy.boldFont.getHeight() };
		// Tall enough for three bold-font lines, three paddings and the 45 pixel preview box drawn
		// by drawNewItemDialog, centred vertically.
		GameScreen.bigDialogRect = new int[] { GameScreen.margin + GameScreen.padding,
				FlippysFlyingFrenzy.screenHeight / 2 - (45 + 3 * FlippysFlyingFrenzy.boldFont.getHeight() + 3 * GameScreen.padding) / 2,
				FlippysFlyingFrenzy.screenWidth - 2 * GameScreen.margin - 2 * GameScreen.padding,
				45 + 3 * FlippysFlyingFrenzy.boldFont.getHeight() + 3 * GameScreen.padding };
		// world must exist before the first updatePlayer or drawBackground call.
		GameScreen.world = new GameLevel();
		GameScreen.menuItems[0] = Strings.localize("Start");
		GameScreen.menuItems[1] = Strings.localize("Practice");
		GameScreen.menuItems[2] = Strings.localize("Instructions");
		GameScreen.menuItems[3] = Strings.localize("About");
		GameScreen.menuItems[4] = Strings.localize("Items");
		GameScreen.menuItems[5] = Strings.localize("Highscore");
		GameScreen.menuItems[6] = Strings.localize("Exit");
		int l = 0;
		final int n2 = GameScreen.starX.length;
		index = 0;
		while (l < n2) {
			// Math.abs of nextInt() % 40 yields 0 to 39, matching the 40 pixel box that drawStars
			// centres on the icon.
			GameScreen.starX[index] = Math.abs(FlippysFlyingFrenzy.random.nextInt() % 40);
			GameScreen.starY[index] = Math.abs(FlippysFlyingFrenzy.random.nextInt() % 40);
			// Phases are even, from 2 to 98. updateStars steps them by 2 and reverses only on
			// exactly 0 or 100, so an odd phase would never turn around.
			final int phase = 2 + 2 * Math.abs(FlippysFlyingFrenzy.random.nextInt() % 49);
			// Gives the star its colour for the starting phase, computed the same way as in
			// updateStars.
			GameScreen.starColor[index] = packRgb((GameScreen.bgColor >> 16 & 0xFF) - percentOf(GameScreen.colorDeltaR, phase), (GameScreen.bgColor >> 8 & 0xFF) - percentOf(GameScreen.colorDeltaG, phase), (GameScreen.bgColor & 0xFF) - percentOf(GameScreen.colorDeltaB, phase));
			GameScreen.starDir[index] = 1;
			// About half the stars start fading in and half fading out, so they do not blink in
			// step.
			if (FlippysFlyingFrenzy.random.nextInt() > 0) {
				GameScreen.starDir[index] = -1;
			}
			GameScreen.starPhase[index] = phase;
			++index;
			++l;
		}
	}
	
	// Combines red, green and blue components into a 0xRRGGBB color.
	private static int packRgb(final int r, final int g, final int b) {
		// Components are added without masking, so each must stay within 0 to 255 or it spills
		// into the neighbouring channel.
		return (r << 16) + (g << 8) + b;
	}
	
	/**
	 * Never returns: each pass times updateFrame plus the canvas refresh and sleeps for the rest
	 * of frameDelay, so a 30 ms frame sleeps 55 ms and a frame slower than 85 ms does not sleep at
	 * all.
	 */
	public final void gameLoop() {
		this.running = true;
		while (true) {
			try {
				while (true) {
					this.frameStart = System.currentTimeMillis();
					this.updateFrame();
					FlippysFlyingFrenzy.canvas.refresh();
					this.frameEnd = System.currentTimeMillis();
					this.frameTime = this.frameEnd - this.frameStart;
					if (GameScreen.frameDelay > this.frameTime) {
						Thread.sleep(GameScreen.frameDelay - this.frameTime);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
	}
	
	/**
	 * Called when the player loses a life; lives is decremented before the test, so with 1 life
	 * left the decrement reaches 0 and the game-over text is chosen. Every branch wraps its text
	 * into dialogRect and switches to state 1, whose confirm key either resumes play or ends the
	 * game.
	 */
	public static void showLifeResult() {
		if (--Player2.lives > 0) {
			wrapText(Strings.localize("GetReadyLife"), FlippysFlyingFrenzy.boldFont, GameScreen.dialogRect);
		}
		else if (HighScores.qualifiesForScore(Player2.score) && GameScreen.gameMode == 0) {
			wrapText(Strings.localize("GameOverHS"), FlippysFlyingFrenzy.boldFont, GameScreen.dialogRect);
			GameScreen.newHighscore = true;
		}
		else {
			wrapText(Strings.localize("GameOverText"), FlippysFlyingFrenzy.boldFont, GameScreen.dialogRect);
		}
		GameScreen.screenState = 1;
	}
	
	/**
	 * Guarded by transitioning, so a completion already handled in this level is ignored until
	 * enterLevel clears the flag.
	 */
	public static void levelCompleted() {
		if (!GameScreen.transitioning) {
			GameScreen.transitioning = true;
			if (GameScreen.gameMode == 0) {
				// Level 17 is the last: newHighscore is forced on, so finishLevel goes to state
				// 110, where the confirm key checks the score again before any name entry.
				if (GameScreen.level == 17) {
					wrapText(Strings.localize("GameCompleted"), FlippysFlyingFrenzy.boldFont, GameScreen.completedRect);
					GameScreen.newHighscore = true;
					finishLevel(true);
				}
				else {
					wrapText(Strings.localize("LevelCompletedText"), FlippysFlyingFrenzy.boldFont, GameScreen.dialogRect);
					// level now names the next level; its levellock record is read before it is
					// written, so levelUnlocked is set only on the first time the level is
					// reached.
					++GameScreen.level;
					if (Persistence.readInt(new StringBuffer().append("levellock").append(GameScreen.level).toString()) == 0) {
						GameScreen.levelUnlocked = true;
					}
					// writeInt runs before updateRecord with the same key, so the unlock is
					// written before that record is updated.
					Persistence.writeInt(new StringBuffer().append("levellock").append(GameScreen.level).toString(), 1);
					Persistence.updateRecord(new StringBuffer().append("levellock").append(GameScreen.level).toString());
					GameScreen.screenState = 2;
				}
			}
			else if (GameScreen.gameMode == 1) {
				// Practice completions unlock nothing; the confirm key in state 2 returns to the
				// menu in mode 1.
				wrapText(Strings.localize("LevelCompletedArcadeText"), FlippysFlyingFrenzy.boldFont, GameScreen.dialogRect);
				GameScreen.screenState = 2;
			}
		}
	}
	
	/**
	 * First request wins: while a transition is running, later calls are dropped. A zoom-in also
	 * puts the level camera back at the start, since drawBackground paints world behind the
	 * zooming balls.
	 */
	private static void setPendingState(final int state, final boolean zoomIn) {
		if (GameScreen.transitionActive) {
			return;
		}
		GameScreen.transitionActive = true;
		GameScreen.nextState = state;
		if (zoomIn) {
			GameLevel.cameraX = 0;
			GameLevel.scrollPos = 0L;
			GameLevel.viewRect.x = 0;
			GameScreen.succeedFrame = GameScreen.frameCount;
		}
		else {
			GameScreen.failFrame = GameScreen.frameCount;
		}
	}
	
	private static void updateZoom() {
		// The newer stamp chooses the direction: zoom grows 28 per frame for 7 frames (100 reaches
		// 296), then zoom is pinned at 300, screenState takes nextState and the transition ends.
		if (GameScreen.succeedFrame > GameScreen.failFrame && GameScreen.succeedFrame != -1) {
			if (GameScreen.frameCount - GameScreen.succeedFrame < GameScreen.windowFrames) {
				if (GameScreen.zoom <= 300) {
					GameScreen.zoom += 200 / GameScreen.windowFrames;
				}
				else {
					GameScreen.zoom = 300;
				}
			}
			else {
				GameScreen.screenState = GameScreen.nextState;
				GameScreen.transitionActive = false;
				GameScreen.zoom = 300;
			}
		}
		// Zoom-out shrinks zoom by 28 per frame and clamps at 100; a stamp at frame 50 animates
		// frames 50 to 56 and switches state at frame 57.
		if (GameScreen.failFrame > GameScreen.succeedFrame && GameScreen.failFrame != -1) {
			if (GameScreen.frameCount - GameScreen.failFrame < GameScreen.windowFrames) {
				if (GameScreen.zoom >= 100) {
					GameScreen.zoom -= 200 / GameScreen.windowFrames;
				}
				else {
					GameScreen.zoom = 100;
				}
			}
			else {
				GameScreen.screenState = GameScreen.nextState;
				GameScreen.transitionActive = false;
				GameScreen.zoom = 100;
			}
			if (GameScreen.zoom < 100) {
				GameScreen.zoom = 100;
			}
		}
		// The completed screen keeps the balls at normal size whatever the stamps say.
		if (GameScreen.screenState == 110) {
			GameScreen.zoom = 100;
		}
		// Only the balls at even indexes (0, 2, 4), the ones drawn in the second colour, are
		// resized here; updateBallAnimation resizes all of them when no transition is stamped.
		for (int i = 0; i < GameScreen.ballPositions.length; i += 2) {
			if (i % 4 == 0) {
				GameScreen.ballRadii[i / 2] = percentOf(GameScreen.ballBaseRadii[i / 2], GameScreen.zoom);
			}
		}
	}
	
	private void updateFrame() {
		// While loading, no input or update runs; enterLevel itself moves to the next state.
		if (GameScreen.screenState == 200) {
			this.enterLevel();
		}
		else {
			// Resets the marquee slot counter so the next paint starts reusing slot 0 in the same
			// order.
			GameScreen.scrollSlot = 0;
			this.handleInput();
			if (GameScreen.screenState == 0 || GameScreen.screenState == 1 || GameScreen.screenState == 2) {
				this.updatePlayer();
			}
			if (GameScreen.screenState >= 100) {
				this.updateMenus();
			}
			// Runs after every handler for this frame, so each of them saw the same one-shot key
			// flags.
			Input.clearKeyPrev();
		}
	}
	
	private void updateMenus() {
		// Ball animation runs first so updateZoom's resizing of the even balls wins during
		// transitions.
		updateBallAnimation();
		updateZoom();
		if (GameScreen.screenState == 108) {
			this.updateLevelScroll();
		}
		if (GameScreen.screenState == 105) {
			// Four calls move each star's phase by 8 per frame, so a full fade in and out of 100
			// steps of 2 lasts 25 frames.
			updateStars();
			updateStars();
			updateStars();
			updateStars();
		}
	}
	
	// Eases the selection highlight toward the selected row and keeps it inside the visible list.
	private void updateLevelScroll() {
		// Example: moving from row 0 to row 1 sets velocity 7 toward target 15; the position goes
		// 7, then 10, then 11, and when velocity halves to 0 it snaps to 15.
		if (GameScreen.scrollPos != GameScreen.selectedIndex * GameScreen.lineHeight) {
			GameScreen.scrollPos += GameScreen.scrollVelocity;
		}
		GameScreen.scrollVelocity /= 2;
		if (GameScreen.scrollVelocity == 0) {
			GameScreen.scrollPos = GameScreen.selectedIndex * GameScreen.lineHeight;
		}
		// When moving down and the highlight's bottom passes below the rectangle, scrollBase is
		// raised just enough to put that bottom on the rectangle's edge.
		if (GameScreen.scrollPos + GameScreen.lineHeight - GameScreen.scrollBase > GameScreen.currentRect[3] && this.scrollDirection == 1) {
			GameScreen.scrollBase = GameScreen.scrollPos + GameScreen.lineHeight - GameScreen.currentRect[3];
		}
		// When moving up, the top of the view follows the highlight so it never goes above the
		// visible area.
		if (this.scrollDirection == -1 && GameScreen.scrollPos < GameScreen.scrollBase) {
			GameScreen.scrollBase = GameScreen.scrollPos;
		}
		// Copied into scrollOffset so drawArrows can show the up arrow whenever the list is
		// scrolled.
		GameScreen.scrollOffset = GameScreen.scrollBase;
	}
	
	/**
	 * Builds the level for the current level index, then picks the first dialog: the new-item
	 * dialog if one was unlocked, the bonus-lives dialog for story levels after the first, or the
	 * get-ready dialog otherwise.
	 */
	private void enterLevel() {
		GameScreen.transitioning = false;
		this.tick = 0;
		Camera.logo = null;
		// Releases the logo and the player's first sprite frames and runs the collector before
		// loading the level sprites, to free memory first.
		if (Player2.chopperSprite != null) {
			int i = 0;
			final int n = Player2.bodySprites.length;
			while (i < n) {
				Player2.headSprites[i].frames[0] = null;
				Player2.bodySprites[i].frames[0] = null;
				++i;
			}
			Player2.chopperSprite.frames[0] = null;
			Player2.chopperHeadSprite.frames[0] = null;
		}
		System.gc();
		GameLevel.startLevel(GameScreen.level + 1);
		SpriteLoader.loadSprites(1);
		if (GameScreen.player == null) {
			// The first level creates the player; later ones reload its sprites and reset it.
			// percentOf(30, 60) is 17 and percentOf(25, 60) is 15.
			GameScreen.player = new Player2(5, percentOf(30, 60), percentOf(25, 60), 64);
		}
		else {
			Player2.loadSprites();
			GameScreen.player.reset(percentOf(25, 60), 64, 5);
		}
		Player2.damage = 0;
		// A story run starting at level 0 begins with score 0 and 5 lives; later story levels keep
		// their totals.
		if (GameScreen.gameMode == 0 && GameScreen.level == 0) {
			Player2.score = 0;
			Player2.lives = 5;
		}
		if (GameScreen.levelUnlocked) {
			GameScreen.screenState = 3;
			// bigDialogRect has room for the item name, preview box and damage bar that
			// drawNewItemDialog draws.
			GameScreen.currentRect = GameScreen.bigDialogRect;
			GameScreen.levelUnlocked = false;
		}
		else if (GameScreen.level >= 1 && GameScreen.gameMode == 0) {
			// wrapText with an empty text clears the previous lines and points currentRect at
			// overlayRect for the bonus dialog.
			wrapText("", FlippysFlyingFrenzy.boldFont, GameScreen.overlayRect);
			Player2.lives += this.extraLives;
			GameScreen.screenState = 4;
		}
		else {
			GameScreen.currentRect = GameScreen.dialogRect;
			wrapText("", FlippysFlyingFrenzy.boldFont, GameScreen.overlayRect);
			GameScreen.screenState = 5;
		}
	}
	
	/**
	 * Advances play for states 0 to 2: automatic aim steering, the world tick, pull on the player,
	 * the player update and the world scroll. While paused, only the highlight moves.
	 */
	private void updatePlayer() {
		if (!GameScreen.pauseMenuOpen) {
			if (!this.dragging && !GameLevel.fastForward) {
				if (!GameScreen.transitioning) {
					// Without key 0 held, and always after launch, the angle rises by 60 + |angle|
					// / 16 per frame; from 0 it goes 60, then 123, and keeps accelerating.
					if (this.aimAngle >> 8 < 6 && !Input.keyDown[0] || GameScreen.player.launched) {
						int absAngle = Math.abs(this.aimAngle);
						this.aimAngle += 60 + Math.abs(absAngle / 16);
					}
					// Before launch the angle stops at 6 (1536); after launch it may rise to 60
					// (15360).
					if (this.aimAngle >> 8 > 6) {
						if (!GameScreen.player.launched) {
							this.aimAngle = 1536;
						}
						else if (this.aimAngle >> 8 > 60) {
							this.aimAngle = 15360;
						}
					}
				}
				else {
					this.aimAngle = 0;
					this.aimY = 0;
				}
				// Constant pull of percentOf(1024, 60) = 2621 * 60 >> 8 = 614.
				this.aimX = percentOf(1024, 60);
			}
			GameScreen.world.tick();
			// Pull stops on the life-lost dialog, during fast forward, and from the second fire
			// count on.
			if (GameScreen.screenState != 1 && !GameLevel.fastForward && GameScreen.player.fireCount < 2) {
				GameScreen.player.applyPull(this.aimX, this.aimY, this.aimAngle);
			}
			GameScreen.player.update();
			// The world scrolls at 614 only while the player has not crashed, has a fire count of
			// at most 1, and no level completion is pending; otherwise it is updated with 0.
			if (GameScreen.player.fireCount <= 1 && !GameScreen.player.crashed) {
				if (!this.dragging && !GameScreen.transitioning) {
					GameScreen.world.update(percentOf(1024, 60));
				}
				else {
					GameScreen.world.update(0);
				}
			}
			else {
				GameScreen.world.update(0);
			}
		}
		else {
			this.updateLevelScroll();
		}
	}
	
	/**
	 * Handles this frame's keys for the current screenState. keyDown is read for held keys (aiming
	 * and text scrolling); keyPrevDown is read for one-shot presses (menu actions).
	 */
	private void handleInput() {
		if (GameScreen.screenState == 0) {
			// Aiming is only possible before launch; key 0 lowers the angle while above -3, keys 5
			// and 6 nudge it within small ranges.
			if (!GameScreen.player.launched) {
				int absAngle = Math.abs(this.aimAngle);
				if (Input.keyDown[3]) {
					if (this.dragging) {
						this.aimX = -5;
					}
				}
				else if (Input.keyDown[4]) {
					if (this.dragging) {
						this.aimX = 5;
					}
				}
				else {
					this.aimX = 0;
				}
				if (Input.keyDown[0]) {
					if (!this.dragging && this.aimAngle >> 8 > -3) {
						this.aimAngle -= absAngle / 2 + 60;
					}
				}
				else if (Input.keyDown[5]) {
					if (this.dragging) {
						this.aimY = -5;
					}
					else if (Math.abs(this.aimAngle >> 8) <= 2) {
						this.aimAngle -= absAngle / 16 + 60;
					}
				}
				else if (Input.keyDown[6]) {
					if (this.dragging) {
						this.aimY = 5;
					}
					else if (Math.abs(this.aimAngle >> 8) <= 4) {
						this.aimAngle += 60 + absAngle / 8;
					}
				}
				else {
					this.aimY = 0;
				}
			}
			// The pause menu has two rows: index 0 resumes, index 1 clears score, damage, level
			// and lives back to their start values and returns to the title menu.
			if (GameScreen.pauseMenuOpen) {
				if (Input.keyPrevDown[6] && GameScreen.selectedIndex < 1) {
					this.scrollDirection = 1;
					++GameScreen.selectedIndex;
					GameScreen.scrollVelocity += GameScreen.lineHeight / 2;
				}
				if (Input.keyPrevDown[5]) {
					this.scrollDirection = -1;
					if (GameScreen.selectedIndex > 0) {
						--GameScreen.selectedIndex;
						GameScreen.scrollVelocity -= GameScreen.lineHeight / 2;
					}
				}
				if (Input.keyPrevDown[0]) {
					if (GameScreen.selectedIndex == 0) {
						GameScreen.pauseMenuOpen = false;
					}
					if (GameScreen.selectedIndex == 1) {
						Player2.damage = 0;
						Player2.score = 0;
						Player2.lives = 5;
						GameScreen.level = 0;
						resetToMenu();
						GameScreen.pauseMenuOpen = false;
					}
				}
				// Clears the presses and returns so the generic text-scrolling block below cannot
				// also react to keys 5 and 6.
				Input.clearKeyPrev();
				return;
			}
			else if (Input.keyPrevDown[2]) {
				openPauseMenu();
			}
		}
		else if (GameScreen.screenState == 1) {
			// Confirming the life-lost dialog revives the player; with no lives left, finishLevel
			// opens name entry if showLifeResult flagged a highscore, or returns to the menu.
			if (Input.keyPrevDown[1]) {
				this.aimAngle = 0;
				GameScreen.player.headPhysics.dead = false;
				GameScreen.player.tailPhysics.dead = false;
				GameScreen.player.restart();
				if (Player2.lives > 0) {
					GameScreen.screenState = 0;
				}
				else {
					finishLevel(false);
				}
				Input.clearKeyPrev();
				return;
			}
		}
		else if (GameScreen.screenState == 110) {
			// The completed screen checks the score only now; in mode 0 a qualifying score leads
			// finishLevel to state 109, otherwise to the menu.
			if (Input.keyPrevDown[1]) {
				GameScreen.newHighscore = false;
				if (HighScores.qualifiesForScore(Player2.score) && GameScreen.gameMode == 0) {
					GameScreen.newHighscore = true;
				}
				finishLevel(false);
				Input.clearKeyPrev();
				return;
			}
		}
		else if (GameScreen.screenState == 3) {
			// New-item dialog confirmed: particles from the preview are cleared and the bonus
			// lives are added before the bonus dialog shows them.
			if (Input.keyPrevDown[1]) {
				GameLevel.clearParticles();
				Player2.lives += this.extraLives;
				wrapText("", FlippysFlyingFrenzy.boldFont, GameScreen.overlayRect);
				GameScreen.screenState = 4;
			}
		}
		else if (GameScreen.screenState == 4) {
			if (Input.keyPrevDown[1]) {
				GameScreen.currentRect = GameScreen.dialogRect;
				wrapText("", FlippysFlyingFrenzy.boldFont, GameScreen.overlayRect);
				GameScreen.screenState = 5;
			}
		}
		else if (GameScreen.screenState == 5) {
			if (Input.keyPrevDown[1]) {
				GameScreen.screenState = 0;
			}
		}
		else if (GameScreen.screenState == 2) {
			// In mode 0, level was already advanced by levelCompleted, so state 200 loads the next
			// level; practice runs return to the menu.
			if (Input.keyPrevDown[1]) {
				if (GameScreen.gameMode == 0) {
					this.aimAngle = 0;
					GameScreen.player.headPhysics.dead = false;
					GameScreen.player.tailPhysics.dead = false;
					GameScreen.player.restart();
					GameScreen.screenState = 200;
				}
				else if (GameScreen.gameMode == 1) {
					resetToMenu();
				}
			}
		}
		else if (GameScreen.screenState == 100) {
			// Start goes straight to loading without a zoom; About and Instructions wrap their
			// text into listRect before zooming, and Highscore and Practice set up the scroll
			// state their screens read.
			if (Input.keyPrevDown[0]) {
				if (GameScreen.menuIndex == 0) {
					GameScreen.gameMode = 0;
					GameScreen.screenState = 200;
					GameScreen.nextState = 200;
				}
				if (GameScreen.menuIndex == 3) {
					// The about text ends with the MIDlet-Version property of the running
					// application.
					wrapText(new StringBuffer().append(Strings.localize("AboutText")).append(" ").append(SpriteLoader.game.getAppProperty("MIDlet-Version")).toString(), FlippysFlyingFrenzy.boldFont, GameScreen.listRect);
					setPendingState(103, true);
				}
				if (GameScreen.menuIndex == 2) {
					wrapText(Strings.localize("InstrText"), FlippysFlyingFrenzy.boldFont, GameScreen.listRect);
					setPendingState(104, true);
				}
				if (GameScreen.menuIndex == 5) {
					GameScreen.scrollLimit = GameScreen.textScrollLimit;
					GameScreen.scrollOffset = 0;
					setPendingState(101, true);
				}
				if (GameScreen.menuIndex == 4) {
					setPendingState(105, true);
				}
				if (GameScreen.menuIndex == 1) {
					GameScreen.currentRect = GameScreen.listRect;
					GameScreen.scrollPos = 0;
					GameScreen.selectedIndex = 0;
					GameScreen.scrollLimit = this.levelCountMax * GameScreen.lineHeight;
					setPendingState(108, true);
				}
				if (GameScreen.menuIndex == 6) {
					// destroyApp(true) is called on the game object for the Exit entry.
					SpriteLoader.game.destroyApp(true);
				}
			}
			// Keys 4 and 3 step through the seven entries with wraparound: 6 + 1 gives 0 and 0 - 1
			// gives 6.
			if (Input.keyPrevDown[4]) {
				++GameScreen.menuIndex;
				GameScreen.menuIndex %= GameScreen.menuItems.length;
			}
			if (Input.keyPrevDown[3]) {
				--GameScreen.menuIndex;
				if (GameScreen.menuIndex < 0) {
					GameScreen.menuIndex = GameScreen.menuItems.length - 1;
				}
			}
		}
		else if (GameScreen.screenState == 103) {
			if (Input.keyPrevDown[2]) {
				setPendingState(100, false);
			}
		}
		else if (GameScreen.screenState == 104) {
			if (Input.keyPrevDown[2]) {
				setPendingState(100, false);
			}
		}
		else if (GameScreen.screenState == 101) {
			if (Input.keyPrevDown[2]) {
				setPendingState(100, false);
			}
		}
		else if (GameScreen.screenState == 109) {
			// Columns wrap within 0 to 6 and rows within 0 to 3.
			if (Input.keyPrevDown[4]) {
				++GameScreen.nameCursorX;
				GameScreen.nameCursorX %= 7;
			}
			if (Input.keyPrevDown[3]) {
				--GameScreen.nameCursorX;
				if (GameScreen.nameCursorX < 0) {
					GameScreen.nameCursorX = 6;
				}
			}
			if (Input.keyPrevDown[6]) {
				++GameScreen.nameCursorY;
				GameScreen.nameCursorY %= 4;
			}
			if (Input.keyPrevDown[5]) {
				--GameScreen.nameCursorY;
				if (GameScreen.nameCursorY < 0) {
					GameScreen.nameCursorY = 3;
				}
			}
			if (Input.keyPrevDown[0]) {
				// The last two cells of row 3 are the done and erase buttons; any other cell
				// appends 'A' + row * 7 + column, so (0, 0) is 'A' and column 4 of row 3 is 21 + 4
				// = 25, 'Z'.
				if (GameScreen.nameCursorX == 6 && GameScreen.nameCursorY == 3) {
					HighScores.addScore(GameScreen.nameInput, Player2.score);
					FlippysFlyingFrenzy.highScores.saveScores();
					// Cleared first because setPendingState ignores requests while a transition is
					// marked active, and the menu return would otherwise be dropped.
					GameScreen.transitionActive = false;
					setPendingState(100, false);
				}
				else if (GameScreen.nameCursorX == 5 && GameScreen.nameCursorY == 3) {
					if (GameScreen.nameInput.length() > 0) {
						GameScreen.nameInput = GameScreen.nameInput.substring(0, GameScreen.nameInput.length() - 1);
					}
				}
				else if (GameScreen.nameInput.length() < 8) {
					GameScreen.nameInput = new StringBuffer().append(GameScreen.nameInput).append((char)(65 + (GameScreen.nameCursorY * 7 + GameScreen.nameCursorX))).toString();
				}
			}
		}
		else if (GameScreen.screenState == 108) {
			if (Input.keyPrevDown[2]) {
				setPendingState(100, false);
			}
			// Selection stays within 0 to levelCountMax - 1, that is 0 to 17.
			if (Input.keyPrevDown[6] && GameScreen.selectedIndex < this.levelCountMax - 1) {
				this.scrollDirection = 1;
				++GameScreen.selectedIndex;
				GameScreen.scrollVelocity += GameScreen.lineHeight / 2;
			}
			if (Input.keyPrevDown[5]) {
				this.scrollDirection = -1;
				if (GameScreen.selectedIndex > 0) {
					--GameScreen.selectedIndex;
					GameScreen.scrollVelocity -= GameScreen.lineHeight / 2;
				}
			}
			// Only levels whose levellock record is 1 can be started. setPendingState stamps the
			// zoom-in and resets the camera, then the state is forced to 200 and the transition
			// flag cleared, so loading starts at once instead of waiting for the zoom.
			if ((Input.keyPrevDown[1] || Input.keyPrevDown[0]) && Persistence.readInt(new StringBuffer().append("levellock").append(GameScreen.selectedIndex).toString()) == 1) {
				GameScreen.gameMode = 1;
				GameScreen.level = GameScreen.selectedIndex;
				GameScreen.selectedIndex = 0;
				GameScreen.scrollPos = 0;
				GameScreen.scrollBase = 0;
				setPendingState(200, true);
				GameScreen.screenState = 200;
				GameScreen.transitionActive = false;
				Player2.lives = 5;
			}
		}
		else if (GameScreen.screenState == 105) {
			if (Input.keyPrevDown[2]) {
				setPendingState(100, false);
			}
			// Preview index wraps within 0 to 20; particles are cleared so the previous item's
			// effects do not show on the next one.
			if (Input.keyPrevDown[4]) {
				++this.previewIndex;
				if (this.previewIndex > 20) {
					this.previewIndex = 0;
				}
				GameLevel.clearParticles();
			}
			if (Input.keyPrevDown[3]) {
				--this.previewIndex;
				if (this.previewIndex < 0) {
					this.previewIndex = 20;
				}
				GameLevel.clearParticles();
			}
		}
		// Text scrolling for the info screens and the life-lost and level-done dialogs; the
		// practice list is excluded because keys 5 and 6 move its selection.
		if (GameScreen.screenState > 100 && GameScreen.screenState != 108 || GameScreen.screenState == 1 || GameScreen.screenState == 2) {
			// The check happens before the step, so with 50 pixels left below the rectangle the
			// offset goes -48 then -56, passing the limit by up to 7 pixels.
			if (Input.keyDown[6] && Math.abs(GameScreen.scrollOffset) < GameScreen.scrollLimit - GameScreen.currentRect[3]) {
				GameScreen.scrollOffset -= 8;
			}
			// Offsets are always multiples of 8, so scrolling up returns exactly to 0.
			if (Input.keyDown[5] && Math.abs(GameScreen.scrollOffset) > 0) {
				GameScreen.scrollOffset += 8;
			}
		}
	}
	
	/**
	 * Repoints currentRect to overlayRect, draws the box, then centres the life icon and "+amt"
	 * label together; the label is visible only on frames where frameCount % 11 is 6 to 10.
	 */
	private static void drawBonusText(final Graphics g, final int amt) {
		GameScreen.currentRect = GameScreen.overlayRect;
		drawDialogBox(g);
		final String label = new StringBuffer().append("+").append(amt).toString();
		final int lw = GameLevel.lifeSprite.frameWidth + g.getFont().stringWidth(label);
		GameLevel.lifeSprite.setPosition(GameScreen.currentRect[0] + GameScreen.currentRect[2] / 2 - lw / 2, GameScreen.currentRect[1] + GameScreen.currentRect[3] / 2 - GameLevel.lifeSprite.height / 2);
		GameLevel.lifeSprite.paint(g);
		if (GameScreen.frameCount % 11 > 5) {
			g.drawString(new StringBuffer().append("+").append(amt).toString(), GameScreen.currentRect[0] + GameScreen.currentRect[2] / 2 - lw / 2 + GameLevel.lifeSprite.frameWidth, FlippysFlyingFrenzy.screenHeight / 2 - FlippysFlyingFrenzy.boldFont.getHeight() / 2, 0);
		}
	}
	
	/**
	 * Advances the frame counter unless paused, draws the menu background for states 100 and up
	 * (except loading), then the foreground of the current state. During a transition only the
	 * background is drawn.
	 */
	public final void paint(final Graphics g) {
		if (!GameScreen.pauseMenuOpen) {
			++GameScreen.frameCount;
		}
		if (GameScreen.screenState >= 100) {
			if (GameScreen.screenState != 200) {
				if (GameScreen.screenState != 110) {
					drawBackground(g);
				}
				else {
					// The completed screen shows just the balls, back to front, without the
					// bordered panel.
					for (int i = GameScreen.ballPositions.length - 2; i >= 0; i -= 2) {
						g.setColor(2177593);
						if (i % 4 == 0) {
							g.setColor(3827813);
						}
						g.fillArc(GameScreen.ballPositions[i] - GameScreen.ballRadii[i / 2] / 2, GameScreen.ballPositions[i + 1] - GameScreen.ballRadii[i / 2] / 2, GameScreen.ballRadii[i / 2], GameScreen.ballRadii[i / 2], 0, 360);
					}
				}
			}
			g.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		}
		if (!GameScreen.transitionActive) {
			if (GameScreen.screenState == 0) {
				this.drawHud(g);
			}
			if (GameScreen.screenState == 1) {
				this.drawHud(g);
				drawDialogBox(g);
				this.drawButtonAt(g, this.buttonIdAction, GameScreen.alignLeft);
			}
			if (GameScreen.screenState == 2) {
				this.drawHud(g);
				drawDialogBox(g);
				this.drawButtonAt(g, this.buttonIdAction, GameScreen.alignLeft);
			}
			if (GameScreen.screenState == 5) {
				this.drawHud(g);
				drawDialogBox(g);
				g.setColor(255, 255, 255);
				g.setFont(FlippysFlyingFrenzy.boldFont);
				drawCenteredText(g, Strings.localize("GetReady"), FlippysFlyingFrenzy.screenHeight / 2 - FlippysFlyingFrenzy.boldFont.getHeight() / 2, GameScreen.currentRect[2]);
				this.drawButtonAt(g, this.buttonIdAction, GameScreen.alignLeft);
			}
			if (GameScreen.screenState == 3) {
				this.drawHud(g);
				// The item shown is the one unlocked on reaching level; for level 1 that is
				// levelIndexInverse[4] = 13.
				this.drawNewItemDialog(g, GameScreen.levelIndexInverse[GameScreen.level + 3]);
				this.drawButtonAt(g, this.buttonIdAction, GameScreen.alignLeft);
			}
			if (GameScreen.screenState == 4) {
				this.drawHud(g);
				drawBonusText(g, this.extraLives);
				this.drawButtonAt(g, this.buttonIdAction, GameScreen.alignLeft);
			}
			if (GameScreen.screenState == 100) {
				this.drawTitleScreen(g);
			}
			if (GameScreen.screenState == 104) {
				this.drawInstructionsScreen(g);
			}
			if (GameScreen.screenState == 103) {
				this.drawAboutScreen(g);
			}
			if (GameScreen.screenState == 101) {
				this.drawHighscoreScreen(g);
			}
			if (GameScreen.screenState == 105) {
				this.drawItemsScreen(g);
			}
			if (GameScreen.screenState == 108) {
				this.drawPracticeScreen(g);
			}
			if (GameScreen.screenState == 200) {
				drawLoading(g);
			}
			if (GameScreen.screenState == 109) {
				drawNameEntry(g);
			}
			if (GameScreen.screenState == 110) {
				this.drawCompletedScreen(g);
			}
		}
	}
	
	/**
	 * Fills the whole screen and centres the localized loading text followed by the one-based
	 * level number.
	 */
	private static void drawLoading(final Graphics g) {
		g.setColor(2177593);
		g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		g.setColor(255, 255, 255);
		g.setFont(FlippysFlyingFrenzy.boldFont);
		drawCenteredText(g, new StringBuffer().append(Strings.localize("LoadingLevel")).append(" ").append(GameScreen.level + 1).toString(), FlippysFlyingFrenzy.screenHeight / 2 - FlippysFlyingFrenzy.boldFont.getHeight() / 2, FlippysFlyingFrenzy.screenWidth);
	}
	
	/**
	 * Draws the level, the player and the level's HUD, then a bottom track with end markers and a
	 * camera marker, and the pause menu last so it sits on top.
	 */
	private void drawHud(final Graphics g) {
		GameScreen.world.paint(g);
		g.setColor(0);
		GameScreen.player.render(g);
		GameScreen.world.paintHud(g);
		// current equals total, so this bar is drawn completely filled and serves as the track.
		drawProgressBar(g, 2, FlippysFlyingFrenzy.screenHeight - 5, FlippysFlyingFrenzy.screenWidth - 4, 3, GameLevel.levelEndX, GameLevel.levelEndX, 3298642, 8182218);
		// Maps cameraX to the track width in 16.16 fixed point; with levelEndX 4000 on a 176 pixel
		// screen, (4000 << 16) / 172 = 1524093, and cameraX 2000 gives 131072000 / 1524093 = 86.
		// The shifts keep this within int only while levelEndX and cameraX stay below 32768.
		final int cx = (GameLevel.cameraX << 16) / ((GameLevel.levelEndX << 16) / (FlippysFlyingFrenzy.screenWidth - 4));
		g.setColor(3298642);
		g.fillRect(1, FlippysFlyingFrenzy.screenHeight - 6, 4, 5);
		g.setColor(255, 255, 255);
		g.fillRect(2, FlippysFlyingFrenzy.screenHeight - 6 + 1, 2, 3);
		g.setColor(3298642);
		g.fillRect(FlippysFlyingFrenzy.screenWidth - 5, FlippysFlyingFrenzy.screenHeight - 6, 4, 5);
		g.setColor(255, 255, 255);
		g.fillRect(FlippysFlyingFrenzy.screenWidth - 4, FlippysFlyingFrenzy.screenHeight - 6 + 1, 2, 3);
		g.setColor(3298642);
		g.fillRect(1 + cx, FlippysFlyingFrenzy.screenHeight - 6, 5, 5);
		g.setColor(255, 255, 255);
		g.fillRect(2 + cx, FlippysFlyingFrenzy.screenHeight - 6 + 1, 3, 3);
		if (GameScreen.pauseMenuOpen) {
			drawPauseMenu(g);
		}
	}
	
	/**
	 * Draws an outer frame 6 pixels larger than the padded inner box, the scroll arrows under the
	 * box, then the wrapped lines; currentRect must already point at the intended rectangle.
	 */
	private static void drawDialogBox(final Graphics g) {
		g.setColor(2177593);
		g.fillRoundRect(GameScreen.currentRect[0] - GameScreen.padding - 6, GameScreen.currentRect[1] - GameScreen.padding - 6, GameScreen.currentRect[2] + GameScreen.padding * 2 + 12, GameScreen.currentRect[3] + GameScreen.padding * 2 + 12, 10, 10);
		g.setColor(3827813);
		g.fillRoundRect(GameScreen.currentRect[0] - GameScreen.padding, GameScreen.currentRect[1] - GameScreen.padding, GameScreen.currentRect[2] + GameScreen.padding * 2, GameScreen.currentRect[3] + GameScreen.padding * 2, 10, 10);
		drawArrows(g, FlippysFlyingFrenzy.screenWidth / 2 - GameScreen.arrowSprite.frameWidth - 3, GameScreen.currentRect[1] + GameScreen.currentRect[3]);
		g.setColor(16777215);
		drawText(g);
	}
	
	/**
	 * Layout from the top of currentRect: the heading, a box with the item name, a 45 pixel
	 * preview area clipped to a 29 pixel window, and a damage bar out of 200.
	 */
	private void drawNewItemDialog(final Graphics g, final int itemId) {
		g.setColor(2177593);
		g.fillRoundRect(GameScreen.currentRect[0] - GameScreen.padding - 6, GameScreen.currentRect[1] - GameScreen.padding - 6, GameScreen.currentRect[2] + GameScreen.padding * 2 + 12, GameScreen.currentRect[3] + GameScreen.padding * 2 + 12, 10, 10);
		g.setColor(255, 255, 255);
		g.setFont(FlippysFlyingFrenzy.boldFont);
		drawCenteredText(g, Strings.localize("NewItem"), GameScreen.currentRect[1] - 6, GameScreen.currentRect[2]);
		g.setColor(3827813);
		g.fillRoundRect(GameScreen.currentRect[0] - 6, GameScreen.currentRect[1] - 6 + FlippysFlyingFrenzy.boldFont.getHeight() + 6, GameScreen.currentRect[2] + 12, GameScreen.currentRect[3] + 12 - (FlippysFlyingFrenzy.boldFont.getHeight() + 6), 10, 10);
		g.setColor(255, 255, 255);
		drawCenteredText(g, Strings.localize(new StringBuffer().append("OBS").append(itemId).toString()), GameScreen.currentRect[1] + FlippysFlyingFrenzy.boldFont.getHeight() + 6, GameScreen.currentRect[2] - 2 * GameScreen.padding);
		g.setColor(GameScreen.bgColor);
		g.fillRoundRect(GameScreen.currentRect[0] - 6 + GameScreen.padding, GameScreen.currentRect[1] - 6 + 2 * FlippysFlyingFrenzy.boldFont.getHeight() + 6 + 12, GameScreen.currentRect[2], 45, 10, 10);
		// The clip confines the animated preview, including its particles, to the window in the
		// preview box.
		g.setClip(FlippysFlyingFrenzy.screenWidth / 2 - (GameScreen.currentRect[2] - GameScreen.padding) / 2, GameScreen.currentRect[1] - 6 + 2 * FlippysFlyingFrenzy.boldFont.getHeight() + 6 + 12 + 8, GameScreen.currentRect[2] - GameScreen.padding, 29);
		drawLevelIcon(g, itemId, FlippysFlyingFrenzy.screenWidth / 2, GameScreen.currentRect[1] - 6 + 2 * FlippysFlyingFrenzy.boldFont.getHeight() + 6 + 12 + GameLevel.realY + 14 + 10);
		g.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		final int previewDamage = GameLevel.damageValues[itemId];
		drawProgressBar(g, FlippysFlyingFrenzy.screenWidth / 2 - (GameScreen.currentRect[2] - GameScreen.padding * 3) / 2, GameScreen.currentRect[1] - 6 + 2 * FlippysFlyingFrenzy.boldFont.getHeight() + 6 + 12 + (51 + FlippysFlyingFrenzy.boldFont.getHeight() / 2), GameScreen.currentRect[2] - GameScreen.padding * 3, 6, previewDamage, 200, 2177593, 13639715);
	}
	
	/**
	 * Always uses dialogRect; the highlight is placed from scrollPos - scrollBase, which
	 * updateLevelScroll animates while paused.
	 */
	private static void drawPauseMenu(final Graphics g) {
		g.setFont(FlippysFlyingFrenzy.boldFont);
		g.setColor(255, 255, 255);
		GameScreen.currentRect = GameScreen.dialogRect;
		g.setColor(2177593);
		g.fillRoundRect(GameScreen.currentRect[0] - GameScreen.padding - 6, GameScreen.currentRect[1] - GameScreen.padding - 6, GameScreen.currentRect[2] + GameScreen.padding * 2 + 12, GameScreen.currentRect[3] + GameScreen.padding * 2 + 12, 10, 10);
		g.setColor(3827813);
		g.fillRoundRect(GameScreen.currentRect[0] - GameScreen.padding, GameScreen.currentRect[1] - GameScreen.padding, GameScreen.currentRect[2] + GameScreen.padding * 2, GameScreen.currentRect[3] + GameScreen.padding * 2, 10, 10);
		g.setColor(2177593);
		g.fillRoundRect(GameScreen.currentRect[0] - 5, GameScreen.currentRect[1] + GameScreen.scrollPos - GameScreen.scrollBase + GameScreen.lineHeight / 2 - g.getFont().getHeight() / 2 - GameScreen.lineHeight / 4, GameScreen.currentRect[2] + 10, g.getFont().getHeight() + GameScreen.lineHeight / 4 * 2, 6, 6);
		g.setColor(255, 255, 255);
		drawCenteredText(g, Strings.localize("Resume"), GameScreen.currentRect[1] + 0 * GameScreen.lineHeight + GameScreen.lineHeight / 2 - g.getFont().getHeight() / 2, GameScreen.currentRect[2]);
		drawCenteredText(g, Strings.localize("ExitToMenu"), GameScreen.currentRect[1] + 1 * GameScreen.lineHeight + GameScreen.lineHeight / 2 - g.getFont().getHeight() / 2, GameScreen.currentRect[2]);
		drawArrows(g, FlippysFlyingFrenzy.screenWidth / 2 - GameScreen.arrowSprite.frameWidth - 3, GameScreen.currentRect[1] + GameScreen.currentRect[3]);
	}
	
	/**
	 * The title menu: the current entry as a marquee between two arrows, the logo centred in
	 * titleRect and a centred button. Both parts are drawn only when zoom is at least 100.
	 */
	private void drawTitleScreen(final Graphics g) {
		g.setColor(255, 255, 255);
		g.setFont(FlippysFlyingFrenzy.titleFont);
		if (GameScreen.zoom >= 100) {
			drawScrollingText(g, GameScreen.menuItems[GameScreen.menuIndex], FlippysFlyingFrenzy.screenWidth / 2 - Math.min(g.getFont().stringWidth(GameScreen.menuItems[GameScreen.menuIndex]), FlippysFlyingFrenzy.screenWidth - 30) / 2, 10, Math.min(g.getFont().stringWidth(GameScreen.menuItems[GameScreen.menuIndex]), FlippysFlyingFrenzy.screenWidth - 30));
			final int y = 10 + (g.getFont().getHeight() / 2 - 1) - GameScreen.arrowSprite.height / 2;
			GameScreen.arrowSprite.transform = 0;
			GameScreen.arrowSprite.setPosition(10, y);
			GameScreen.arrowSprite.paint(g);
			GameScreen.arrowSprite.transform = 2;
			GameScreen.arrowSprite.setPosition(FlippysFlyingFrenzy.screenWidth - 10 - GameScreen.arrowSprite.frameWidth, y);
			GameScreen.arrowSprite.paint(g);
		}
		if (GameScreen.zoom >= 100) {
			// The logo is loaded lazily after releasing the player's sprite frames; a failed load
			// is ignored, leaving logo null so the next frame tries again.
			if (Camera.logo == null) {
				// Release the game's sprite frames before loading the logo image.
				if (Player2.chopperSprite != null) {
					int i = 0;
					final int length = Player2.bodySprites.length;
					while (i < length) {
						Player2.headSprites[i].frames[0] = null;
						Player2.bodySprites[i].frames[0] = null;
						++i;
					}
					Player2.chopperSprite.frames[0] = null;
					Player2.chopperHeadSprite.frames[0] = null;
				}
				System.gc();
				if (Camera.logo == null) {
					try {
						Camera.logo = Image.createImage("/res/logo.png");
					}
					catch (Exception ex) {}
				}
			}
			if (Camera.logo != null) {
				g.drawImage(Camera.logo, FlippysFlyingFrenzy.screenWidth / 2 - Camera.logo.getWidth() / 2, GameScreen.titleRect[1] + GameScreen.titleRect[3] / 2 - Camera.logo.getHeight() / 2, 0);
			}
		}
		this.drawButton(g, this.buttonIdAction, GameScreen.alignCenter);
	}
	
	private void drawAboutScreen(final Graphics g) {
		drawTitle(g, GameScreen.menuItems[3]);
		drawText(g);
		this.drawButton(g, this.buttonIdPrev, GameScreen.alignRight);
		drawBackArrow(g);
	}
	
	/**
	 * Draws the level rows clipped to listRect, the highlight from scrollPos - scrollBase, and a
	 * marker on the selected row once scrolling has settled.
	 */
	private void drawPracticeScreen(final Graphics g) {
		drawTitle(g, Strings.localize("Practice"));
		g.setFont(FlippysFlyingFrenzy.boldFont);
		g.setColor(2177593);
		g.fillRoundRect(GameScreen.listRect[0] - 5, GameScreen.listRect[1] + GameScreen.scrollPos - GameScreen.scrollBase + GameScreen.lineHeight / 2 - g.getFont().getHeight() / 2 - GameScreen.lineHeight / 4, GameScreen.listRect[2] + 10, g.getFont().getHeight() + GameScreen.lineHeight / 4 * 2, 6, 6);
		g.setClip(GameScreen.listRect[0], GameScreen.listRect[1], GameScreen.listRect[2], GameScreen.listRect[3]);
		g.setColor(255, 255, 255);
		for (int i = 0; i < this.levelCountMax; ++i) {
			g.drawString(new StringBuffer().append(Strings.localize("Level")).append(" ").append(i + 1).toString(), GameScreen.listRect[0], GameScreen.listRect[1] + i * GameScreen.lineHeight - GameScreen.scrollBase + GameScreen.lineHeight / 2 - g.getFont().getHeight() / 2, 0);
		}
		g.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		// The marker is drawn only when the highlight has stopped, using the play sprite for
		// unlocked levels and the close sprite for locked ones.
		if (GameScreen.scrollVelocity == 0) {
			Sprite nb = GameScreen.nextButton;
			if (Persistence.readInt(new StringBuffer().append("levellock").append(GameScreen.selectedIndex).toString()) == 1) {
				nb = GameScreen.playButton;
			}
			nb.setPosition(GameScreen.listRect[0] + GameScreen.listRect[2] - nb.frameWidth - 5, GameScreen.listRect[1] + GameScreen.selectedIndex * GameScreen.lineHeight - GameScreen.scrollBase + GameScreen.lineHeight / 2 - nb.height / 2);
			nb.paint(g);
		}
		this.drawButton(g, this.buttonIdPrev, GameScreen.alignRight);
		this.drawButton(g, this.buttonIdAction, GameScreen.alignLeft);
		drawBackArrow(g);
	}
	
	private void drawInstructionsScreen(final Graphics g) {
		drawTitle(g, GameScreen.menuItems[2]);
		drawText(g);
		this.drawButton(g, this.buttonIdPrev, GameScreen.alignRight);
		drawBackArrow(g);
	}
	
	/**
	 * Each star is a "?" in the bold font, drawn at its offset in a 40 by 40 box whose corner is
	 * (x, y).
	 */
	private static void drawStars(final Graphics g, final int x, final int y) {
		g.setFont(FlippysFlyingFrenzy.boldFont);
		for (int i = 0; i < GameScreen.starX.length; ++i) {
			g.setColor(GameScreen.starColor[i]);
			g.drawString("?", x + GameScreen.starX[i], y + GameScreen.starY[i], 0);
		}
	}
	
	/**
	 * Moves each star's phase by 2 toward 0 or 100 and recomputes its colour as bgColor minus
	 * phase percent of the channel deltas.
	 */
	private static void updateStars() {
		for (int i = 0; i < GameScreen.starX.length; ++i) {
			GameScreen.starPhase[i] += GameScreen.starDir[i] * 2;
			GameScreen.starColor[i] = packRgb((GameScreen.bgColor >> 16 & 0xFF) - percentOf(GameScreen.colorDeltaR, GameScreen.starPhase[i]), (GameScreen.bgColor >> 8 & 0xFF) - percentOf(GameScreen.colorDeltaG, GameScreen.starPhase[i]), (GameScreen.bgColor & 0xFF) - percentOf(GameScreen.colorDeltaB, GameScreen.starPhase[i]));
			// At phase 0 the star matches the preview background, so it is moved to a new random
			// spot while invisible and starts fading in again.
			if (GameScreen.starDir[i] == -1 && GameScreen.starPhase[i] == 0) {
				GameScreen.starDir[i] = 1;
				GameScreen.starX[i] = Math.abs(FlippysFlyingFrenzy.random.nextInt() % 40);
				GameScreen.starY[i] = Math.abs(FlippysFlyingFrenzy.random.nextInt() % 40);
			}
			if (GameScreen.starDir[i] == 1 && GameScreen.starPhase[i] == 100) {
				GameScreen.starDir[i] = -1;
			}
		}
	}
	
	/**
	 * Shows one item per previewIndex: level number, name, animated preview and damage bar; locked
	 * items show "?" and an empty bar.
	 */
	private void drawItemsScreen(final Graphics g) {
		drawTitle(g, GameScreen.menuItems[4]);
		// Box width is 126 at a 176 pixel screen width and scales with it: at 240, ratioOf gives
		// 136 and percentOf(126, 136) = 322 * 136 >> 8 = 171.
		final int size = percentOf(126, ratioOf(176, FlippysFlyingFrenzy.screenWidth));
		// c is the top of the 45 pixel preview box, centred in listRect; the icon is clipped to a
		// 29 pixel window starting 8 below it.
		final int c = GameScreen.listRect[1] + GameScreen.listRect[3] / 2 - 22 + 5;
		g.setColor(GameScreen.bgColor);
		g.fillRoundRect(FlippysFlyingFrenzy.screenWidth / 2 - size / 2, c, size, 45, 8, 8);
		g.setClip(FlippysFlyingFrenzy.screenWidth / 2 - size / 2, c + 8, size, 29);
		drawLevelIcon(g, GameScreen.levelIndexInverse[this.previewIndex], FlippysFlyingFrenzy.screenWidth / 2, c + 22 - Math.abs(GameLevel.offsetTop));
		g.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		GameScreen.arrowSprite.transform = 0;
		GameScreen.arrowSprite.setPosition(GameScreen.titleRect[0] + 2 - 0, c + 22 - GameScreen.arrowSprite.height / 2);
		GameScreen.arrowSprite.paint(g);
		GameScreen.arrowSprite.transform = 2;
		GameScreen.arrowSprite.x = GameScreen.titleRect[0] + GameScreen.titleRect[2] - 2 - GameScreen.arrowSprite.frameWidth + 0;
		GameScreen.arrowSprite.paint(g);
		g.setFont(FlippysFlyingFrenzy.boldFont);
		g.setColor(16777215);
		// An item is locked while the levellock record of its unlocking level is 0.
		final boolean locked = Persistence.readInt(new StringBuffer().append("levellock").append(GameScreen.levelIndexMap[GameScreen.levelIndexInverse[this.previewIndex]]).toString()) == 0;
		drawCenteredText(g, new StringBuffer().append(Strings.localize("Level")).append(" ").append(GameScreen.levelIndexMap[GameScreen.levelIndexInverse[this.previewIndex]] + 1).toString(), GameScreen.listRect[1] + GameScreen.listRect[3] / 2 - 22 - 2 * g.getFont().getHeight() + 2, GameScreen.listRect[2]);
		String itemName = Strings.localize(new StringBuffer().append("OBS").append(GameScreen.levelIndexInverse[this.previewIndex]).toString());
		if (locked) {
			itemName = "?";
		}
		drawCenteredText(g, itemName, GameScreen.listRect[1] + GameScreen.listRect[3] / 2 - 22 - g.getFont().getHeight() + 2, GameScreen.listRect[2]);
		drawCenteredText(g, Strings.localize("Damage"), GameScreen.listRect[1] + GameScreen.listRect[3] / 2 - 22 + 45 + 1 + 5, GameScreen.listRect[2]);
		int previewDamage = GameLevel.damageValues[GameScreen.levelIndexInverse[this.previewIndex]];
		if (locked) {
			previewDamage = 0;
		}
		drawProgressBar(g, FlippysFlyingFrenzy.screenWidth / 2 - size / 2 + 5, GameScreen.listRect[1] + GameScreen.listRect[3] / 2 - 22 + 45 + 8 + 12, size - 10, 6, previewDamage, 200, 2177593, 13639715);
		this.drawButton(g, this.buttonIdPrev, GameScreen.alignRight);
	}
	
	// Draws the preview of an item; locked items show twinkling question marks instead.
	private static void drawLevelIcon(final Graphics g, final int id, final int cx, final int cy) {
		// The lock is looked up through levelIndexMap, so id must be an item id from 1 to 21.
		if (Persistence.readInt(new StringBuffer().append("levellock").append(GameScreen.levelIndexMap[id]).toString()) == 0) {
			drawStars(g, cx - 20 - GameLevel.cameraX, cy - 20 - GameLevel.realY);
			return;
		}
		// Several cases also update a particle list, so those previews animate only while they are
		// drawn every frame.
		switch (id) {
		case 1: {
			GameLevel.drawLogs(g, cx, cy);
			GameLevel.updateEmbers();
			break;
		}
		case 2: {
			GameLevel.drawLake(g, cx, cy, 36);
			GameScreen.world.updateParticles(GameLevel.sparks);
			GameScreen.world.drawParticles(g, GameLevel.sparks);
			break;
		}
		case 3: {
			GameLevel.drawPowerline(g, cx, cy - 6, 36, 18, null, false);
			// Over each 30-frame cycle the first bolt shows on frames 0 to 7 and the second on 6
			// to 10, so both appear on frames 6 and 7.
			if (GameScreen.frameCount % 30 < 8) {
				GameLevel.drawLightning(g, cx - 18, cy - 6, cx + 18, cy + 6 - 6, false, 6, false);
			}
			if (GameScreen.frameCount % 30 >= 6 && GameScreen.frameCount % 30 < 11) {
				GameLevel.drawLightning(g, cx, cy + 13 - 6, cx + 18, cy + 6 - 6, false, 6, false);
				break;
			}
			break;
		}
		case 4: {
			// Bobbing height comes from the first half of the sine table, stepping 12 entries per
			// frame.
			final int logY = cy + SpriteLoader.sineTable[GameScreen.frameCount * 12 % (SpriteLoader.sineTable.length / 2)] / 24;
			GameLevel.drawLog(g, cx - Math.abs(SpriteLoader.sineTable[GameScreen.frameCount * 6 % SpriteLoader.sineTable.length] / 5) + 25, logY - 5, 38, 12, cx, cy - 30 - 5);
			break;
		}
		case 5: {
			GameLevel.drawRock(g, cx, cy);
			break;
		}
		case 6: {
			GameLevel.drawSpikes(g, cx, cy);
			break;
		}
		case 7: {
			GameLevel.drawGrenade(g, cx, cy, -1, false, -1, null);
			break;
		}
		case 8: {
			GameLevel.drawFlamethrower(g, cx + 6, cy);
			// Two flame particles are spawned on every frame the flamethrower preview is drawn.
			GameLevel.spawnParticles(6, cx + 6 + 4, cy + 4, false);
			GameLevel.spawnParticles(6, cx + 6 + 4, cy + 4, false);
			GameScreen.world.updateParticles(GameLevel.particles);
			GameScreen.world.drawParticles(g, GameLevel.particles);
			break;
		}
		case 9: {
			GameLevel.drawLaser(g, cx - 9, cy - 9, cx + 12, cy + 6, null, false);
			GameScreen.world.updateParticles(GameLevel.particles);
			GameScreen.world.drawParticles(g, GameLevel.particles);
			break;
		}
		case 10: {
			GameLevel.drawTorch(g, cx + 6, cy);
			break;
		}
		case 11: {
			GameLevel.drawTrap(g, cx, cy);
			break;
		}
		case 12: {
			GameLevel.drawSaw(g, cx, cy);
			if (GameScreen.frameCount % 8 == 0) {
				// A spark is spawned every 8th frame; the iron case below does the same every 5th
				// frame.
				GameLevel.spawnParticles(101, cx + 7, cy, true);
			}
			GameScreen.world.updateParticles(GameLevel.sparks);
			GameScreen.world.drawParticles(g, GameLevel.sparks);
			break;
		}
		case 13: {
			GameLevel.drawBirdie(g, cx, cy);
			break;
		}
		case 14: {
			final int wireX = cx - 12;
			final int wireY = cy + 12;
			GameLevel.drawTripwire(g, wireX, wireY, wireX + 12, wireY - 12, null);
			break;
		}
		case 15: {
			GameLevel.drawBattery(g, cx, cy, null, false);
			break;
		}
		case 16: {
			GameLevel.drawFireworks(g, cx, cy);
			break;
		}
		case 17: {
			GameLevel.drawBarbwire(g, cx, cy);
			break;
		}
		case 18: {
			GameLevel.drawKnife(g, cx, cy);
			break;
		}
		case 19: {
			GameLevel.drawTalisman(g, cx, cy);
			break;
		}
		case 20: {
			GameLevel.drawFan(g, cx, cy);
			break;
		}
		case 21: {
			GameLevel.drawIron(g, cx, cy);
			if (GameScreen.frameCount % 5 == 0) {
				GameLevel.spawnParticles(1, cx, cy, true);
			}
			GameScreen.world.updateParticles(GameLevel.sparks);
			GameScreen.world.drawParticles(g, GameLevel.sparks);
			break;
		}
		}
	}
	
	/**
	 * Shows the up arrow when the content is scrolled away from the top and the down arrow while
	 * content remains below currentRect; both bob by 1 pixel, switching every 5 frames.
	 */
	private static void drawArrows(final Graphics g, final int x, final int y) {
		if (Math.abs(GameScreen.scrollOffset) > 0) {
			GameScreen.arrowSprite.transform = 5;
			GameScreen.arrowSprite.setPosition(x - 1, y - GameScreen.frameCount / 5 % 2);
			GameScreen.arrowSprite.paint(g);
		}
		if (Math.abs(GameScreen.scrollOffset) < GameScreen.scrollLimit - GameScreen.currentRect[3]) {
			GameScreen.arrowSprite.transform = 6;
			GameScreen.arrowSprite.setPosition(x + GameScreen.arrowSprite.frameWidth + 2 + 1, y + GameScreen.frameCount / 5 % 2);
			GameScreen.arrowSprite.paint(g);
		}
	}
	
	/**
	 * Points currentRect at listRect so the shared scroll and arrow logic uses the list area; each
	 * score takes two rows, with the name on the first and the right-aligned score on the second.
	 */
	private void drawHighscoreScreen(final Graphics g) {
		drawTitle(g, GameScreen.menuItems[5]);
		GameScreen.currentRect = GameScreen.listRect;
		g.setFont(FlippysFlyingFrenzy.boldFont);
		g.setClip(GameScreen.currentRect[0], GameScreen.currentRect[1], GameScreen.currentRect[2], GameScreen.currentRect[3]);
		for (int i = 0; i < HighScores.scores.length; ++i) {
			g.drawString(HighScores.names[i], GameScreen.currentRect[0], GameScreen.currentRect[1] + i * 2 * g.getFont().getHeight() + GameScreen.scrollOffset, 0);
			g.drawString(HighScores.scores[i], GameScreen.currentRect[0] + GameScreen.currentRect[2] - g.getFont().stringWidth(HighScores.scores[i]), GameScreen.currentRect[1] + i * 2 * g.getFont().getHeight() + GameScreen.scrollOffset + FlippysFlyingFrenzy.boldFont.getHeight(), 0);
		}
		g.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		drawBackArrow(g);
		this.drawButton(g, this.buttonIdPrev, GameScreen.alignRight);
	}
	
	/**
	 * Relies on the text and completedRect set by levelCompleted before state 110 was entered.
	 */
	private void drawCompletedScreen(final Graphics g) {
		drawDialogBox(g);
		this.drawButton(g, this.buttonIdAction, GameScreen.alignLeft);
	}
	
	/**
	 * Draws a 7 by 4 grid of cells across listRect holding 'A' to 'Z', with erase and done buttons
	 * in the last two cells of row 3, a highlight under the cursor cell, and the quoted name below
	 * the grid.
	 */
	private static void drawNameEntry(final Graphics g) {
		drawTitle(g, Strings.localize("EnterHS"));
		final Font scoreFont = FlippysFlyingFrenzy.boldFont;
		final int cwidth = GameScreen.listRect[2] / 7;
		final int cheight = scoreFont.getHeight() + 2;
		g.setFont(scoreFont);
		// Starts the grid two and a half cell heights above the middle of listRect, so the four
		// rows sit roughly centred.
		int yoffset = GameScreen.listRect[3] / 2 - 2 * cheight - cheight / 2 + 2;
		g.setColor(2177593);
		g.fillRoundRect(GameScreen.listRect[0] + GameScreen.nameCursorX * cwidth + cwidth / 2 - cwidth / 2, GameScreen.listRect[1] + GameScreen.nameCursorY * cheight + yoffset - 2, cwidth, scoreFont.getHeight() + 2, 6, 6);
		g.setColor(255, 255, 255);
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 7; ++j) {
				if (i == 3 && j > 4) {
					if (j == 5) {
						GameScreen.eraseButton.setPosition(GameScreen.listRect[0] + j * cwidth + cwidth / 2 - GameScreen.eraseButton.frameWidth / 2, GameScreen.listRect[1] + i * cheight + yoffset + (scoreFont.getHeight() / 2 - 1) - GameScreen.eraseButton.height / 2);
						GameScreen.eraseButton.paint(g);
					}
					if (j == 6) {
						GameScreen.doneButton.setPosition(GameScreen.listRect[0] + j * cwidth + cwidth / 2 - GameScreen.doneButton.frameWidth / 2, GameScreen.listRect[1] + i * cheight + yoffset + (scoreFont.getHeight() / 2 - 1) - GameScreen.doneButton.height / 2);
						GameScreen.doneButton.paint(g);
					}
				}
				else {
					final String letter = new StringBuffer().append("").append((char)(65 + (i * 7 + j))).toString();
					g.drawString(letter, GameScreen.listRect[0] + j * cwidth + cwidth / 2 - scoreFont.stringWidth(letter) / 2, GameScreen.listRect[1] + i * cheight + yoffset, 0);
				}
			}
		}
		yoffset += 4 * cheight;
		drawCenteredText(g, new StringBuffer().append("\"").append(GameScreen.nameInput).append("\"").toString(), GameScreen.listRect[1] + yoffset, FlippysFlyingFrenzy.screenWidth - 30);
	}
	
	/**
	 * Draws the scroll arrows just above the bottom edge of the screen, centred horizontally.
	 */
	private static void drawBackArrow(final Graphics g) {
		drawArrows(g, FlippysFlyingFrenzy.screenWidth / 2 - GameScreen.arrowSprite.frameWidth, FlippysFlyingFrenzy.screenHeight - GameScreen.arrowSprite.height - 3);
	}
	
	/**
	 * Fills cw = current * width / total pixels, computed in 16.16 fixed point; with current 100,
	 * total 200 and width 120, (200 << 16) / 120 = 109226 and 6553600 / 109226 = 60. total must be
	 * non-zero and large enough that (total << 16) / width is not 0.
	 */
	public static void drawProgressBar(final Graphics g, final int x, final int y, final int width, final int height, final int current, final int total, final int bg, final int fg) {
		final int cw = (current << 16) / ((total << 16) / width);
		g.setColor(bg);
		// The background runs 1 pixel past each end and the fill is inset 1 pixel at top and
		// bottom, which leaves a border.
		g.fillRect(x - 1, y, width + 2, height);
		g.setColor(fg);
		g.fillRect(x, y + 1, cw, height - 2);
	}
	
	/**
	 * Title text at y 10, centred and capped at the screen width minus 30; longer titles scroll.
	 */
	private static void drawTitle(final Graphics g, final String title) {
		g.setColor(255, 255, 255);
		g.setFont(FlippysFlyingFrenzy.titleFont);
		drawScrollingText(g, title, FlippysFlyingFrenzy.screenWidth / 2 - Math.min(g.getFont().stringWidth(title), FlippysFlyingFrenzy.screenWidth - 30) / 2, 10, Math.min(g.getFont().stringWidth(title), FlippysFlyingFrenzy.screenWidth - 30));
	}
	
	/**
	 * With no transition stamped, eases zoom from its starting 0 toward 100 by 8 per frame (13
	 * frames: ... 96, then 100) and resizes every ball; it then rotates each ball's offset around
	 * ballCenter.
	 */
	static void updateBallAnimation() {
		if (GameScreen.succeedFrame == -1 && GameScreen.failFrame == -1) {
			if (GameScreen.zoom < 100) {
				GameScreen.zoom += 8;
				if (GameScreen.zoom > 100) {
					GameScreen.zoom = 100;
				}
			}
			else {
				// Once zoom has settled, the camera is held at the start each frame so the level
				// shown behind the next zoom starts there.
				GameLevel.cameraX = 0;
				GameLevel.viewRect.x = 0;
				GameLevel.scrollPos = 0L;
				GameScreen.zoom = 100;
			}
		}
		if (GameScreen.screenState == 110) {
			GameScreen.zoom = 100;
		}
		if (GameScreen.zoom > 20) {
			if (GameScreen.fadeLevel < 100) {
				GameScreen.fadeLevel += 4;
			}
			else {
				GameScreen.fadeLevel = 102;
			}
		}
		for (int i = 0; i < GameScreen.ballPositions.length; i += 2) {
			if (GameScreen.succeedFrame == -1 && GameScreen.failFrame == -1) {
				GameScreen.ballRadii[i / 2] = percentOf(GameScreen.ballBaseRadii[i / 2], GameScreen.zoom);
				GameScreen.ballSizesScaled[i / 2] = percentOf(GameScreen.ballSizes[i / 2], GameScreen.zoom);
			}
			// Each ball turns 8 degrees per frame, and ball k is 88 degrees ahead of ball k - 1
			// because of the k * 11 term.
			final int[] rotatedPoint = rotatePoint(GameScreen.ballCenter[0], GameScreen.ballCenter[1], GameScreen.ballSizesScaled[i], GameScreen.ballSizesScaled[i + 1], (GameScreen.frameCount + i / 2 * 11) * 8 % 360);
			GameScreen.ballPositions[i] = rotatedPoint[0];
			GameScreen.ballPositions[i + 1] = rotatedPoint[1];
		}
	}
	
	// Returns p percent of a, using 8-bit fixed point.
	public static int percentOf(final int p, final int a) {
		// Example: percentOf(50, 30) = (12800 / 100 = 128) * 30 >> 8 = 15. The percent is
		// truncated to 1/256 steps first, so percentOf(1, 100) gives 0.
		return (p << 8) / 100 * a >> 8;
	}
	
	// Returns p as a percentage of a, using 8-bit fixed point.
	public static int ratioOf(final int a, final int p) {
		// For a 176 pixel dimension against 128, (176 << 8) / 327 = 137. a must be non-zero.
		return (p << 8) / ((a << 8) / 100);
	}
	
	// Rotates the offset (x, y) by the given angle around (cx, cy) using the sine table.
	public static int[] rotatePoint(final int cx, final int cy, final int x, final int y, final int angleDegrees) {
		final int[] rotated = new int[2];
		// Cosine is read 90 entries ahead in the same table, so the table needs at least 360
		// entries, and angleDegrees must not be negative since % would then give a negative index.
		final int s = SpriteLoader.sineTable[angleDegrees % 360] << 8;
		final int c = SpriteLoader.sineTable[(angleDegrees + 90) % 360] << 8;
		rotated[0] = (x * c - y * s >> 16) + cx;
		rotated[1] = (y * c + x * s >> 16) + cy;
		return rotated;
	}
	
	/**
	 * Fills the screen, then inside titleRect shows the level during a zoom below 100, the balls
	 * back to front, or a solid panel once a zoom-in has finished, and finally draws one corner
	 * sprite at each corner of titleRect.
	 */
	static void drawBackground(final Graphics g) {
		g.setColor(2177593);
		g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		g.setClip(GameScreen.titleRect[0], GameScreen.titleRect[1], GameScreen.titleRect[2], GameScreen.titleRect[3]);
		if (GameScreen.zoom < 100) {
			GameScreen.world.paint(g);
			GameScreen.world.paintHud(g);
		}
		// After a zoom-in's window has elapsed, the panel replaces the balls, which are then
		// larger than the area.
		if (GameScreen.succeedFrame > GameScreen.failFrame && GameScreen.succeedFrame != -1 && GameScreen.frameCount - GameScreen.succeedFrame >= GameScreen.windowFrames) {
			g.setColor(3827813);
			g.fillRect(GameScreen.titleRect[0], GameScreen.titleRect[1], GameScreen.titleRect[2], GameScreen.titleRect[3]);
		}
		else {
			for (int i = GameScreen.ballPositions.length - 2; i >= 0; i -= 2) {
				g.setColor(2177593);
				if (i % 4 == 0) {
					g.setColor(3827813);
				}
				g.fillArc(GameScreen.ballPositions[i] - GameScreen.ballRadii[i / 2] / 2, GameScreen.ballPositions[i + 1] - GameScreen.ballRadii[i / 2] / 2, GameScreen.ballRadii[i / 2], GameScreen.ballRadii[i / 2], 0, 360);
			}
		}
		// The same corner sprite is drawn with a different transform value at each of the four
		// corners.
		GameScreen.cornerSprite.transform = 0;
		GameScreen.cornerSprite.setPosition(GameScreen.titleRect[0], GameScreen.titleRect[1]);
		GameScreen.cornerSprite.paint(g);
		GameScreen.cornerSprite.transform = 5;
		GameScreen.cornerSprite.setPosition(1 + GameScreen.titleRect[0] + GameScreen.titleRect[2] - GameScreen.cornerSprite.frameWidth, GameScreen.titleRect[1]);
		GameScreen.cornerSprite.paint(g);
		GameScreen.cornerSprite.transform = 3;
		GameScreen.cornerSprite.setPosition(1 + GameScreen.titleRect[0] + GameScreen.titleRect[2] - GameScreen.cornerSprite.frameWidth, GameScreen.titleRect[1] + GameScreen.titleRect[3] - GameScreen.cornerSprite.height + 1);
		GameScreen.cornerSprite.paint(g);
		GameScreen.cornerSprite.transform = 6;
		GameScreen.cornerSprite.setPosition(GameScreen.titleRect[0], GameScreen.titleRect[1] + GameScreen.titleRect[3] - GameScreen.cornerSprite.height + 1);
		GameScreen.cornerSprite.paint(g);
	}
	
	// Draws the intro character's body at Camera.targetY plus the wobble and places its head on
	// top for Camera to paint; raised adds the hand beside the head.
	public static void drawIntroCharacter(final Graphics g, final boolean raised, final int offsetX) {
		// The head's position is set here but it is not painted; drawIntroFace and the caller rely
		// on head.x and head.y, so this must run first each frame.
		g.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		final Sprite head = FlippysFlyingFrenzy.flippyHeadSprite;
		final Sprite body = FlippysFlyingFrenzy.flippyBodySprite;
		final int x = FlippysFlyingFrenzy.screenWidth / 2 + Camera.wobbleX + offsetX;
		final int y = Camera.targetY + Camera.wobbleY;
		body.setPosition(x - body.frameWidth / 2, y + head.height - 7);
		body.paint(g);
		head.setPosition(x - head.frameWidth / 2, y);
		if (raised) {
			FlippysFlyingFrenzy.flippyHandSprite.setPosition(x + head.frameWidth / 2, y + head.height - 7 - FlippysFlyingFrenzy.flippyHandSprite.height);
			FlippysFlyingFrenzy.flippyHandSprite.paint(g);
		}
	}
	
	// Draws the intro character's face for the stage (0 to 4) over the head placed by drawIntroCharacter.
	public static void drawIntroFace(final Graphics g, final int stage) {
		// Sets the face frame to the stage and centres it on the head's frame.
		final Sprite face = FlippysFlyingFrenzy.flippyFaceSprite;
		final Sprite head = FlippysFlyingFrenzy.flippyHeadSprite;
		face.frameIndex = stage;
		face.setPosition(head.x + (head.frameWidth - face.frameWidth) / 2, head.y + (head.height - face.height) / 2);
		face.paint(g);
	}
	
	// Tiles the border sprites down the left and right edges and along the bottom.
	public static void drawBorders(final Graphics g) {
		// Tiles start at 0 and step by the sprite size, so the last tile on each edge can extend
		// past the screen.
		for (int y = 0; y < FlippysFlyingFrenzy.screenHeight; y += GameScreen.borderLeft.height) {
			GameScreen.borderLeft.setPosition(0, y);
			GameScreen.borderLeft.paint(g);
			GameScreen.borderRight.setPosition(FlippysFlyingFrenzy.screenWidth - GameScreen.borderRight.frameWidth, y);
			GameScreen.borderRight.paint(g);
		}
		for (int x = 0; x < FlippysFlyingFrenzy.screenWidth; x += GameScreen.borderBottom.frameWidth) {
			GameScreen.borderBottom.setPosition(x, FlippysFlyingFrenzy.screenHeight - GameScreen.borderBottom.height);
			GameScreen.borderBottom.paint(g);
		}
	}
	
	// Draws text at x; text wider than width scrolls as a marquee inside that width.
	private static void drawScrollingText(final Graphics g, final String text, final int x, final int y, final int width) {
		// Text fits when its width is at most width. Otherwise two copies of "text " are drawn one
		// period apart and shifted by this marquee's slot offset, so as one scrolls out the next
		// fills the gap; the period is the text width plus one space.
		int fw;
		if ((fw = g.getFont().stringWidth(text)) < width + 1) {
			g.drawString(text, x, y, 0);
		}
		else {
			final int scrollLength = fw + g.getFont().stringWidth(" ");
			g.setClip(x, 0, width, FlippysFlyingFrenzy.screenHeight);
			final String scrollText = new StringBuffer().append(text).append(" ").toString();
			g.drawString(scrollText, -currentScroll() + x, y, 0);
			g.drawString(scrollText, -currentScroll() + scrollLength + x, y, 0);
			// Must come after both currentScroll calls, since it moves on to the next slot.
			advanceScroll(scrollLength);
			g.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		}
	}
	
	/**
	 * Centres on the screen rather than on a rectangle; width only caps the visible width, beyond
	 * which the text scrolls.
	 */
	private static void drawCenteredText(final Graphics g, final String text, final int y, final int width) {
		final int fw = g.getFont().stringWidth(text);
		drawScrollingText(g, text, FlippysFlyingFrenzy.screenWidth / 2 - Math.min(fw, width) / 2, y, Math.min(fw, width));
	}
	
	/**
	 * Advances the current slot by one pixel, wrapping at the period, then moves to the next slot
	 * for the next marquee drawn this frame.
	 */
	private static void advanceScroll(final int period) {
		++GameScreen.scrollOffsets[GameScreen.scrollSlot];
		GameScreen.scrollOffsets[GameScreen.scrollSlot] %= period;
		++GameScreen.scrollSlot;
	}
	
	private static int currentScroll() {
		return GameScreen.scrollOffsets[GameScreen.scrollSlot];
	}
	
	/**
	 * Black small-font text on the bottom line, placed 2 pixels from the left, centred, or 2
	 * pixels from the right; text wider than maxTextWidth scrolls.
	 */
	public static void drawFooterText(final Graphics g, final String text, final int pos) {
		g.setColor(0, 0, 0);
		g.setFont(FlippysFlyingFrenzy.smallFont);
		final int fw = g.getFont().stringWidth(text);
		final int fh = g.getFont().getHeight();
		if (pos == GameScreen.alignLeft) {
			drawScrollingText(g, text, 2, FlippysFlyingFrenzy.screenHeight - fh + 1, Math.min(fw, GameScreen.maxTextWidth));
		}
		if (pos == GameScreen.alignCenter) {
			drawScrollingText(g, text, FlippysFlyingFrenzy.screenWidth / 2 - Math.min(fw, GameScreen.maxTextWidth) / 2, FlippysFlyingFrenzy.screenHeight - fh + 1, Math.min(fw, GameScreen.maxTextWidth));
		}
		if (pos == GameScreen.alignRight) {
			drawScrollingText(g, text, FlippysFlyingFrenzy.screenWidth - 2 - Math.min(fw, GameScreen.maxTextWidth), FlippysFlyingFrenzy.screenHeight - fh + 1, Math.min(fw, GameScreen.maxTextWidth));
		}
	}
	
	/**
	 * id must be one of the three button ids, or button stays null.
	 */
	private void drawButton(final Graphics g, final int id, final int pos) {
		// Positions are along the screen's bottom edge, 2 pixels in from the sides and the bottom.
		Sprite button = null;
		if (id == this.buttonIdPrev) {
			button = GameScreen.backButton;
		}
		if (id == this.buttonIdNext) {
			button = GameScreen.nextButton;
		}
		if (id == this.buttonIdAction) {
			button = GameScreen.playButton;
		}
		if (pos == GameScreen.alignLeft) {
			button.setPosition(2, FlippysFlyingFrenzy.screenHeight - 2 - button.height);
		}
		if (pos == GameScreen.alignCenter) {
			button.setPosition(FlippysFlyingFrenzy.screenWidth / 2 - button.frameWidth / 2, FlippysFlyingFrenzy.screenHeight - 2 - button.height);
		}
		if (pos == GameScreen.alignRight) {
			button.setPosition(FlippysFlyingFrenzy.screenWidth - button.frameWidth - 2, FlippysFlyingFrenzy.screenHeight - 2 - button.height);
		}
		button.paint(g);
	}
	
	/**
	 * Places the button straddling the bottom edge of currentRect; the left position is two
	 * paddings left of the rectangle.
	 */
	private void drawButtonAt(final Graphics g, final int id, final int pos) {
		Sprite button = null;
		if (id == this.buttonIdPrev) {
			button = GameScreen.backButton;
		}
		if (id == this.buttonIdNext) {
			button = GameScreen.nextButton;
		}
		if (id == this.buttonIdAction) {
			button = GameScreen.playButton;
		}
		if (pos == GameScreen.alignLeft) {
			button.setPosition(GameScreen.currentRect[0] - 2 * GameScreen.padding, GameScreen.currentRect[1] + GameScreen.currentRect[3] - button.height / 2 + GameScreen.padding);
		}
		if (pos == GameScreen.alignCenter) {
			button.setPosition(GameScreen.currentRect[0] + GameScreen.currentRect[2] / 2 - button.frameWidth / 2, GameScreen.currentRect[1] + GameScreen.currentRect[3] - button.height / 2 + GameScreen.padding);
		}
		if (pos == GameScreen.alignRight) {
			button.setPosition(GameScreen.currentRect[0] + GameScreen.currentRect[2] - button.frameWidth / 2 + GameScreen.padding, GameScreen.currentRect[1] + GameScreen.currentRect[3] - button.height / 2 + GameScreen.padding);
		}
		button.paint(g);
	}
	
	// Splits text into words, then packs them into lines that fit the width of rect.
	private static void wrapText(final String text, final Font f, final int[] rect) {
		// Also resets scrollOffset, so new text always starts unscrolled.
		GameScreen.currentRect = rect;
		GameScreen.scrollOffset = 0;
		int lineIndex = 0;
		int wordIndex = 0;
		String word = "";
		for (int i = 0; i < GameScreen.lines.length; ++i) {
			GameScreen.lines[i] = null;
		}
		for (int i = 0; i < GameScreen.words.length; ++i) {
			GameScreen.words[i] = null;
		}
		// Spaces and newlines end a word; a newline also adds a "\n" marker word that forces a
		// line break when packing. Words wider than the rectangle are cut with splitWord first.
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) != ' ' && text.charAt(i) != '\n') {
				word = new StringBuffer().append(word).append(text.charAt(i)).toString();
			}
			else {
				if (f.stringWidth(word) > rect[2]) {
					final String[] separated = splitWord(word, rect[2], f);
					for (int j = 0; j < separated.length - 1; ++j) {
						GameScreen.words[wordIndex] = separated[j];
						++wordIndex;
					}
					word = separated[separated.length - 1];
				}
				GameScreen.words[wordIndex] = word;
				word = "";
				++wordIndex;
				if (text.charAt(i) == '\n') {
					GameScreen.words[wordIndex] = "\n";
					++wordIndex;
				}
			}
		}
		// The text after the last separator becomes the final word; for empty text this is "",
		// which yields a single line holding one space.
		GameScreen.words[wordIndex] = word;
		// A word is appended with a trailing space if the line stays strictly narrower than the
		// rectangle, otherwise it starts the next line. The buffers hold 400 words and 80 lines;
		// text that needs more overruns the arrays.
		for (int i = 0; i <= wordIndex; ++i) {
			if (GameScreen.lines[lineIndex] == null) {
				GameScreen.lines[lineIndex] = "";
			}
			if (GameScreen.words[i].equals("\n")) {
				++lineIndex;
				if (GameScreen.lines[lineIndex] == null) {
					GameScreen.lines[lineIndex] = "";
				}
			}
			else if (f.stringWidth(new StringBuffer().append(GameScreen.lines[lineIndex].toString()).append(GameScreen.words[i]).append(" ").toString()) < GameScreen.currentRect[2]) {
				GameScreen.lines[lineIndex] = new StringBuffer().append(GameScreen.lines[lineIndex]).append(GameScreen.words[i]).append(" ").toString();
			}
			else {
				++lineIndex;
				if (GameScreen.lines[lineIndex] == null) {
					GameScreen.lines[lineIndex] = "";
				}
				GameScreen.lines[lineIndex] = new StringBuffer().append(GameScreen.lines[lineIndex]).append(GameScreen.words[i]).append(" ").toString();
			}
			GameScreen.words[i] = null;
		}
		GameScreen.lineCount = lineIndex;
		GameScreen.scrollLimit = (GameScreen.lineCount + 1) * f.getHeight();
		for (int i = 0; i < GameScreen.words.length; ++i) {
			GameScreen.words[i] = null;
		}
	}
	
	/**
	 * Cuts a word into countLines pieces of equal character count, the last taking the remainder,
	 * each with a trailing space. Example: 25 characters 250 pixels wide in 100 gives 4 pieces,
	 * interval 25 / 4 = 6 plus 1 = 7, so characters 0-6, 7-13, 14-20 and 21-24.
	 */
	private static String[] splitWord(final String word, final int width, final Font f) {
		final String[] pieces = new String[countLines(f.stringWidth(word), width)];
		int interval = word.length() / pieces.length;
		if (f.stringWidth(word) % width != 0) {
			++interval;
		}
		for (int i = 0; i < pieces.length; ++i) {
			if (i == pieces.length - 1) {
				pieces[i] = new StringBuffer().append(word.substring(i * interval, word.length())).append(" ").toString();
			}
			else {
				pieces[i] = new StringBuffer().append(word.substring(i * interval, i * interval + interval)).append(" ").toString();
			}
		}
		return pieces;
	}
	
	/**
	 * a / b + 1 when b divides a, else a / b + 2; 200 in 100 gives 3 and 250 in 100 gives 4.
	 */
	private static int countLines(final int a, final int b) {
		if (a % b == 0) {
			return a / b + 1;
		}
		return a / b + 2;
	}
	
	/**
	 * Draws wrapped lines one font height apart from the top of currentRect plus scrollOffset,
	 * clipped to the rectangle; rows that lie fully outside it are skipped.
	 */
	private static void drawText(final Graphics g) {
		g.setFont(FlippysFlyingFrenzy.boldFont);
		g.setClip(GameScreen.currentRect[0], GameScreen.currentRect[1], GameScreen.currentRect[2], GameScreen.currentRect[3]);
		for (int i = 0; i < GameScreen.lines.length; ++i) {
			final int drawY = GameScreen.currentRect[1] + i * g.getFont().getHeight() + GameScreen.scrollOffset;
			if (GameScreen.lines[i] == null) {
				break;
			}
			if (drawY + g.getFont().getHeight() > GameScreen.currentRect[1] && drawY < GameScreen.currentRect[1] + GameScreen.currentRect[3]) {
				g.drawString(GameScreen.lines[i].toString(), GameScreen.currentRect[0], GameScreen.currentRect[1] + i * g.getFont().getHeight() + GameScreen.scrollOffset, 0);
			}
		}
		g.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
	}
	
	/**
	 * Ends a run. For a mode 0 run with the highscore flag set, it stamps the transition frames so
	 * updateZoom sees a zoom-in already 8 frames old against a 7-frame window and switches to
	 * nextState on its next call; otherwise it returns to the menu.
	 */
	private static void finishLevel(final boolean completed) {
		GameScreen.level = 0;
		if (GameScreen.newHighscore && GameScreen.gameMode == 0) {
			GameScreen.nameCursorX = 0;
			GameScreen.nameCursorY = 0;
			GameScreen.zoom = 300;
			// succeedFrame is later than failFrame, so the finished zoom-in is chosen and
			// drawBackground shows the solid panel.
			GameScreen.succeedFrame = GameScreen.frameCount - GameScreen.windowFrames - 1;
			GameScreen.failFrame = GameScreen.frameCount - GameScreen.windowFrames * 2 - 1;
			if (!completed && GameScreen.newHighscore) {
				GameScreen.screenState = 109;
				GameScreen.nextState = 109;
			}
			else {
				GameScreen.screenState = 110;
				GameScreen.nextState = 110;
			}
			GameScreen.newHighscore = false;
		}
		else {
			resetToMenu();
		}
	}
	
	/**
	 * Clearing both stamps lets updateBallAnimation ease the balls back in; the menu state is
	 * entered at once without a transition.
	 */
	private static void resetToMenu() {
		GameScreen.level = 0;
		Player2.score = 0;
		GameScreen.succeedFrame = -1;
		GameScreen.failFrame = -1;
		GameScreen.scrollBase = 0;
		GameScreen.screenState = 100;
	}
	
	/**
	 * The highlight and scroll fields are shared with the practice list, so they are reset here to
	 * start on the Resume row.
	 */
	public static void openPauseMenu() {
		// Opens only during play, before the chopper is hit; scrollLimit covers its two
		// entries.
		if (GameScreen.screenState == 0 && !GameScreen.pauseMenuOpen && !GameScreen.player.launched) {
			GameScreen.scrollPos = 0;
			GameScreen.scrollBase = 0;
			GameScreen.scrollVelocity = 0;
			GameScreen.selectedIndex = 0;
			GameScreen.scrollLimit = 2 * GameScreen.lineHeight;
			GameScreen.currentRect = GameScreen.dialogRect;
			GameScreen.pauseMenuOpen = true;
		}
	}
	
	static {
		// levelIndexMap has 22 entries so item ids up to 21 index it directly; levelIndexInverse
		// has one entry per preview position 0 to 20.
		levelIndexMap = new int[22];
		levelIndexInverse = new int[21];
		GameScreen.menuItems = new String[7];
		GameScreen.menuIndex = 0;
		GameScreen.succeedFrame = -1;
		GameScreen.failFrame = -1;
		GameScreen.windowFrames = 7;
		// The program starts on the title menu, with zoom at 0 so the balls grow in.
		GameScreen.screenState = 100;
		GameScreen.nextState = -1;
		GameScreen.transitionActive = false;
		GameScreen.ballCenter = new int[] { FlippysFlyingFrenzy.screenWidth / 2, FlippysFlyingFrenzy.screenHeight / 2 };
		GameScreen.ballSizes = new int[] { 5, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0 };
		GameScreen.ballSizesScaled = new int[] { 5, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0 };
		// There are 6 balls, each with an x and y offset.
		GameScreen.ballPositions = new int[GameScreen.ballSizes.length];
		// Base diameters per ball before screen and zoom scaling; there is one entry per offset
		// pair in ballSizes.
		GameScreen.ballBaseRadii = new int[] { 35, 60, 130, 180, 230, 300 };
		GameScreen.ballRadii = new int[] { 35, 60, 130, 180, 230, 300 };
		GameScreen.zoom = 0;
		GameScreen.fadeLevel = 100;
		GameScreen.scrollOffsets = new int[10];
		GameScreen.scrollSlot = 0;
		FlippysFlyingFrenzy.titleFont.getHeight();
		FlippysFlyingFrenzy.boldFont.getHeight();
		GameScreen.alignLeft = 0;
		GameScreen.alignCenter = 1;
		GameScreen.alignRight = 2;
		// Footer texts may use a third of the screen width minus 10 before scrolling.
		GameScreen.maxTextWidth = FlippysFlyingFrenzy.screenWidth / 3 - 10;
		GameScreen.margin = 10;
		GameScreen.titleRect = new int[4];
		GameScreen.listRect = new int[4];
		GameScreen.dialogRect = new int[4];
		GameScreen.completedRect = new int[4];
		GameScreen.bigDialogRect = new int[4];
		GameScreen.overlayRect = new int[4];
		GameScreen.padding = 6;
		// Capacities of the wrapText buffers: 80 lines and 400 words.
		GameScreen.lines = new String[80];
		GameScreen.words = new String[400];
		GameScreen.lineHeight = FlippysFlyingFrenzy.boldFont.getHeight() + 12;
		GameScreen.scrollVelocity = 0;
		GameScreen.selectedIndex = 0;
		GameScreen.scrollPos = 0;
		GameScreen.scrollBase = 0;
		GameScreen.nameCursorX = 0;
		GameScreen.nameCursorY = 0;
		GameScreen.nameInput = "";
		GameScreen.starX = new int[5];
		GameScreen.starY = new int[5];
		GameScreen.starColor = new int[5];
		GameScreen.starDir = new int[5];
		GameScreen.starPhase = new int[5];
		GameScreen.bgColor = 6920598;
		// Each delta is how far a channel drops from bgColor at phase 100, making the star colours
		// approach 33, 58 and 57.
		GameScreen.colorDeltaR = (GameScreen.bgColor >> 16 & 0xFF) - 33;
		GameScreen.colorDeltaG = (GameScreen.bgColor >> 8 & 0xFF) - 58;
		GameScreen.colorDeltaB = (GameScreen.bgColor & 0xFF) - 57;
	}
}

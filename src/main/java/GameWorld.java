/*
 * Runs the scrolling play field. It loads the sprites, keeps level objects, obstacles and three
 * particle buffers in static arrays, moves the camera, tests the player and ball against objects,
 * and draws the world and the HUD. The constructor seeds a 20-value random table and loads
 * sprites. resetLevel empties the arrays, calls ResourceLoader.loadLevel and aims the loaded
 * objects, while spawnObject and addObstacle append at objectCount and obstacleCount. update
 * advances score transfer, clouds, collisions, object behaviour and particles; updateScroll moves
 * the camera; render and then renderHud paint. Most per-frame loops touch only a window of objects
 * or obstacles starting at firstObject or firstObstacle, and most state is public static.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {
	/**
	 * Digit strip used by drawNumber. The constructor marks it animated with 10 frames, so
	 * frameIndex 0 to 9 selects a digit.
	 */
	private static Sprite digitFont;
	public static Sprite hudIcon;
	private static Sprite barFill;
	private static Sprite barFrame;
	/**
	 * World x that ends the level. On every update call while scrollX exceeds it, the pending
	 * Rope.levelCounter is flushed into Rope.frameCounter and GameScreen.clearLevel is called.
	 */
	public static int finishDistance = 10000;
	/**
	 * Camera x in world pixels, which the draw helpers subtract from world coordinates.
	 * updateScroll derives it from scrollFixed >> 8 and may then add a shake offset that viewport
	 * does not receive.
	 */
	public static int scrollX;
	/**
	 * Camera y. The constructor sets it from horizonY, and updateScroll copies it into viewport.y.
	 */
	public static int scrollY;
	/**
	 * Scroll x that restartRun asks the camera to ease back to. It is 180 pixels behind scrollX,
	 * clamped at 0, and updateScroll reads it only while resetting is true.
	 */
	public static int resetTargetX;
	/**
	 * True while the camera eases back after restartRun. updateObjects and checkCollisions do
	 * nothing while it is set. updateScroll clears it when the ease ends, and resetLevel also
	 * clears it.
	 */
	public static boolean resetting = false;
	/**
	 * Camera x in fixed point with 8 fraction bits, so a moveTime of 256 in updateScroll advances
	 * the camera by one pixel.
	 */
	public static long scrollFixed;
	/**
	 * These initializers read FlippysFlyingFrenzy.screenHeight once, when the class loads, so
	 * later changes to it are not seen. Half of the height beyond 128: a 160-pixel screen gives
	 * 16, a 128-pixel screen 0, and shorter screens a negative value.
	 */
	public static int horizonY = (FlippysFlyingFrenzy.screenHeight - 128) / 2;
	/**
	 * Static fields are resolved by type, so the null casts here and below read horizonY and
	 * groundOffset without a NullPointerException. Declaration order matters because horizonY must
	 * already be set. For a 160-pixel screen this is -(160 - 128 - 16) = -16.
	 */
	public static int groundOffset = (FlippysFlyingFrenzy.screenHeight - 128 - ((GameWorld) null).horizonY) * -1;
	/**
	 * Screen-sized box that updateScroll moves to scrollX, scrollY. checkCollisions, updateObjects
	 * and drawParticles skip what lies outside it, and spawnParticle refuses most origins outside
	 * it.
	 */
	public static BoundingBox viewport = new BoundingBox(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
	/**
	 * Ground line where particles land and several object kinds sit. For a 160-pixel screen the
	 * initializer gives 160 + 16 + 16 - 20 = 172. The constructor replaces it with 0x80 -
	 * GameScreen.percentOf(20, 60) on screens of 128 pixels or more.
	 */
	public static int groundLevel = FlippysFlyingFrenzy.screenHeight + Math.abs(((GameWorld) null).groundOffset) + Math.abs(((GameWorld) null).horizonY) - 20;
	/**
	 * Level objects in load order. Update, collision and search loops index from firstObject to
	 * firstObject + objectWindow without checking the array length, so firstObject must stay at or
	 * below 118. spawnObject writes at objectCount unchecked, so at most 130 objects fit.
	 */
	public static BoundingBox objects[] = new BoundingBox[130];
	/**
	 * Single slot that renderHud draws through drawObjects. clearTargets empties it at the start
	 * of each update.
	 */
	private BoundingBox tempObjects[] = new BoundingBox[1];
	/**
	 * Obstacles, including kind 101 boxes that drawObjects paints with the boss sprite.
	 * clearObjects fills all 30 slots with boxes 200 pixels apart, resetLevel nulls them before a
	 * load, and addObstacle appends. drawBackground and collidesHazard use only obstacleWindow
	 * slots from firstObstacle.
	 */
	private static BoundingBox obstacles[] = new BoundingBox[30];
	/**
	 * Next free slot for spawnObject. resetLevel and clearObjects set it to 0.
	 */
	public static int objectCount;
	/**
	 * Next free slot for addObstacle. In this class only resetLevel sets it back to 0.
	 */
	public static int obstacleCount;
	/**
	 * Ten rows using the slot layout described at spawnParticle. The constructor and resetLevel
	 * fill them with mode 2 spawns, updateSparks moves them instead of updateParticles, and
	 * drawCoinRow paints them relative to a coin stack.
	 */
	public static final int particles[][] = new int[10][10];
	/**
	 * Next particles row for a mode 2 spawn. spawnParticle increments it without wrapping, so it
	 * must be 0 before the ten rows are refilled, as resetLevel ensures.
	 */
	public static int particleCount = 0;
	public static Sprite spikeSprite;
	public static Sprite plateSprite;
	public static Sprite ballSprite;
	public static Sprite alertSprite;
	public static Sprite alertDigits;
	public static Sprite trackSprite;
	public static Sprite speedSprite;
	public static Sprite coinSprite;
	public static Sprite starSprite;
	public static Sprite fireSprite;
	public static Sprite mineSprite;
	public static Sprite gemSprite;
	public static Sprite laserSprite;
	public static Sprite chainSprite;
	public static Sprite sparkSprite;
	public static Sprite ringSprite;
	public static Sprite shieldSprite;
	public static Sprite pickupSprite;
	public static Sprite bonusSprite;
	public static Sprite orbSprite;
	public static Sprite hookSprite;
	public static Sprite flagSprite;
	public static Sprite waveSprite;
	public static Sprite alertBubble;
	public static Sprite bubbleSprite;
	public static Sprite lightSprite;
	public static Sprite wingSprite;
	public static Sprite arrowSprite;
	public static Sprite smokeSprite;
	public static Sprite sparkleSprite;
	/**
	 * Eight-step vertical bob cycle indexed by a frame count modulo 8. render uses it for the boss
	 * bubble and wobbleObject for its objects.
	 */
	public static final byte bounceOffsets[] = {
			
		0, 1, 1, 1, 0, -1, -1, -1
	};
	/**
	 * Points per object kind. collectObject indexes it by kind and divides by 6 before adding to
	 * Rope.levelCounter, so kind 7 gives 170 / 6 = 28. Its 22 entries cover kinds 0 to 21.
	 */
	public static final int heightTable[] = {
			
		40, 90, 120, 110, 140, 10, 50, 170, 100, 60, 130, 30, 160, 30, 
		180, 80, 150, 70, 20, 200, 85, 35
	};
	/**
	 * Same values as heightTable. collectObject adds a sixth of each entry to Rope.lastLevel,
	 * which drives Rope.currentFrame and forceSpawn.
	 */
	public static final int heightTableCopy[] = {
			
		40, 90, 120, 110, 140, 10, 50, 170, 100, 60, 130, 30, 160, 30, 
		180, 80, 150, 70, 20, 200, 85, 35
	};
	/**
	 * Start of the object window. During play it is only incremented, by updateObjects and
	 * restartRun. resetLevel and clearObjects set it back to 0.
	 */
	private static int firstObject = 0;
	private static int objectWindow = 12;
	/**
	 * Start of the obstacle window. update advances it by at most one per call, and restartRun
	 * rewinds it to 0 and then skips forward.
	 */
	private static int firstObstacle = 0;
	private int obstacleWindow = 5;
	/**
	 * Only index 2 is loaded and drawn, as a strip tiled at the full camera scroll.
	 */
	public Sprite mountainLayers[];
	/**
	 * World y where the top band ends and the mountain strip begins, before scrollY is subtracted.
	 */
	public static int skyHeight;
	/**
	 * Triples of x, y offset and drift step for three clouds. update recycles and drifts them, and
	 * drawBackground paints them shifted by scrollX >> 3.
	 */
	public int cloudPositions[] = {
			
		10, 0, 1, FlippysFlyingFrenzy.screenWidth / 2, 0, 1, FlippysFlyingFrenzy.screenWidth - 30, 0, 1
	};
	/**
	 * Only index 1 is loaded; drawBackground tiles it three times at half the camera scroll.
	 */
	public Sprite hillSprites[] = new Sprite[2];
	/**
	 * Base height from which bossY is derived. It is set in the static block and again in the
	 * constructor on screens of 128 pixels or more.
	 */
	public static short hillLevelA;
	/**
	 * World y of the hill strip; the ground fill starts below the strip.
	 */
	public static short hillY;
	/**
	 * Holds one sprite, used by drawFinish. addObstacle also reads its first frame's height to
	 * size finish boxes.
	 */
	public static Sprite bossSprites[];
	/**
	 * World y used by drawFinish, computed as hillLevelA - GameScreen.percentOf(115, 60).
	 */
	public static short bossY;
	/**
	 * Two bush variants, chosen by the first entry of each bushPositions triple.
	 */
	public Sprite bushSprites[] = new Sprite[2];
	/**
	 * Six triples of variant (0 or 1), world x and y offset. drawBackground moves a bush ahead of
	 * the camera once it has left the left edge.
	 */
	public int bushPositions[] = {
			
		0, 10, 0, 1, 20, 0, 0, FlippysFlyingFrenzy.screenWidth - 30, 0, 1, FlippysFlyingFrenzy.screenWidth / 2, 0, 
		1, 110, 0, 0, 60, 0
	};
	/**
	 * Row count of projectiles and the modulus that projectileIndex wraps at.
	 */
	private static int historyLength;
	/**
	 * Ring of 150 rows for non-sparkle spawns other than mode 2. The oldest row is overwritten
	 * when the ring wraps.
	 */
	public static int projectiles[][];
	/**
	 * Ring of 35 rows for sparkle spawns, painted by renderHud rather than render.
	 */
	public static int effects[][];
	private static int projectileIndex;
	private static int effectIndex;
	/**
	 * Buffer that spawnParticle wrote its latest row into.
	 */
	public static int currentBuffer[][];
	/**
	 * Scratch box shared by drawObjects, updateParticles and drawParticles. Its values are valid
	 * only within a single step.
	 */
	public BoundingBox hitBox;
	/**
	 * Set when the player touches a kind 2 object in checkCollisions. clearTargets resets it on
	 * each update, so it describes the current frame only.
	 */
	public boolean hitFlag;
	/**
	 * Per-frame targets that checkCollisions writes and clearTargets clears. drawBall,
	 * drawTargetMarkers and drawLaser compare objects against them by reference to draw links or
	 * spawn sparks.
	 */
	public static BoundingBox hookTarget;
	public static BoundingBox ballTarget;
	public static BoundingBox targetA;
	public static BoundingBox targetB;
	public static BoundingBox rideTarget;
	/**
	 * Row index of the held mode 11 bar particle, or -1 when none is held. updateParticles
	 * releases it when the board stops boosting.
	 */
	public static int magnetIndex;
	/**
	 * One-shot request for the next mode 0 spawn to use a large random speed. Mode 0 reads it only
	 * on even frames, so a request made on an odd frame waits.
	 */
	private static boolean forceSpawn;
	/**
	 * Twenty values from FlippysFlyingFrenzy.random, filled once by the constructor. nextRandom
	 * cycles through them, so the sequence repeats every 20 calls. Values may be negative, so for
	 * example % 3 yields -2 to 2.
	 */
	private static int randomTable[];
	private static int randomPos;
	private int cloudOffset;
	private int cloudStep;
	private int scrollTemp;
	/**
	 * Indices of the last two collected objects, oldest first, with -2 meaning none. Touching the
	 * latest one again does not extend the combo.
	 */
	private static int recentObjects[];
	/**
	 * Number of distinct objects collected in a row. It resets when the latest one scrolls 25
	 * pixels off the left edge, and renderHud shows it as the bar fill.
	 */
	private static int comboCount;
	/**
	 * Frame of the last combo of three or more, or -1 if none. drawHearts blinks the fill for 20
	 * frames after it.
	 */
	private static int lastComboTime;
	/**
	 * Set once the player touches a kind 19 object. render then draws the bubble and update queues
	 * points. bossStartTime holds the activation frame.
	 */
	private static boolean bossActive;
	private static int bossStartTime;
	/**
	 * Horizontal world position of the bubble while bossActive is set: it is compared with
	 * ballPos[0] and drawn minus scrollX. It starts 300 pixels ahead of the ball.
	 */
	private static int bossYTwo;

	static {
		skyHeight = GameScreen.percentOf(32, 60);
		short[] ss = new short[3];
		ss[0] = 15;
		ss[1] = 60;
		ss[2] = 120;
		// Same form as groundLevel: screen height plus both offset magnitudes, minus a scaled
		// margin instead of 20.
		hillLevelA = (short) (FlippysFlyingFrenzy.screenHeight + Math.abs(((GameWorld) null).groundOffset) + Math.abs(((GameWorld) null).horizonY) - GameScreen.percentOf(80, 60));
		hillY = (short) (FlippysFlyingFrenzy.screenHeight + Math.abs(((GameWorld) null).groundOffset) + Math.abs(((GameWorld) null).horizonY) - GameScreen.percentOf(60, 60));
		bossSprites = new Sprite[1];
		bossY = (short) (hillLevelA - GameScreen.percentOf(115, 60));
		historyLength = 150;
		// Every row has 10 slots, and new rows are all zero, so the alive slot 9 is 0 and nothing
		// is drawn until a spawn.
		projectiles = new int[historyLength][10];
		effects = new int[35][10];
		projectileIndex = 0;
		effectIndex = 0;
		hookTarget = null;
		ballTarget = null;
		targetA = null;
		targetB = null;
		rideTarget = null;
		// -1 means no mode 11 row is held.
		magnetIndex = -1;
		forceSpawn = false;
		randomTable = new int[20];
		randomPos = 0;
		recentObjects = new int[]{
				
			-2, -2
		};
		comboCount = 0;
		lastComboTime = -1;
		bossActive = false;
		bossStartTime = -1;
		bossYTwo = -1;
	}

	public GameWorld() {
		// hitBox belongs to the instance, so the helpers that use it are instance methods.
		hitBox = new BoundingBox();
		mountainLayers = new Sprite[3];
		hitFlag = false;
		int idx = 0;
		// The outer loop fills randomTable first. When idx reaches its length, the loop body
		// performs the rest of construction and returns from inside, so sprite loading and
		// particle spawns see a filled table.
		do {
			if (idx >= randomTable.length) {
				barFrame = ResourceLoader.findAnimation("c1");
				barFill = ResourceLoader.findAnimation("c2");
				hudIcon = ResourceLoader.findAnimation("l4");
				digitFont = ResourceLoader.findAnimation("f8");
				// Without these flags drawNumber could not select digits by frameIndex.
				digitFont.animated = true;
				digitFont.frameCount = 10;
				// On screens shorter than 128 pixels horizonY is negative, so scrollY is positive:
				// 96 pixels gives horizonY -16 and scrollY 16. On taller screens scrollY is
				// negative, and the ground, hill and finish heights are recomputed from y 0x80,
				// replacing the static values.
				if (FlippysFlyingFrenzy.screenHeight < 128) {
					scrollY = Math.abs(horizonY);
				} else {
					scrollY = -Math.abs(horizonY);
					groundLevel = 0x80 - GameScreen.percentOf(20, 60);
					hillLevelA = (short) (0x80 - GameScreen.percentOf(80, 60));
					hillY = (short) (0x80 - GameScreen.percentOf(60, 60));
					bossY = (short) (hillLevelA - GameScreen.percentOf(115, 60));
				}
				// Sprites are looked up by resource key. The frameCount values set after some
				// lookups are also read by callers: drawCrate divides clipHeight by it, and
				// drawLaser cycles frames modulo it.
				spikeSprite = ResourceLoader.findAnimation("s3");
				plateSprite = ResourceLoader.findAnimation("r1");
				ballSprite = ResourceLoader.findAnimation("p1");
				alertSprite = ResourceLoader.findAnimation("G1");
				alertDigits = ResourceLoader.findAnimation("n1");
				alertDigits.animated = true;
				alertDigits.frameCount = 5;
				trackSprite = ResourceLoader.findAnimation("l1");
				speedSprite = ResourceLoader.findAnimation("l5");
				coinSprite = ResourceLoader.findAnimation("l6");
				starSprite = ResourceLoader.findAnimation("t3");
				fireSprite = ResourceLoader.findAnimation("t4");
				fireSprite.animated = true;
				fireSprite.frameCount = 4;
				mineSprite = ResourceLoader.findAnimation("s1");
				gemSprite = ResourceLoader.findAnimation("b3");
				laserSprite = ResourceLoader.findAnimation("l2");
				laserSprite.animated = true;
				laserSprite.frameCount = 1;
				chainSprite = ResourceLoader.findAnimation("t7");
				sparkSprite = ResourceLoader.findAnimation("d2");
				ringSprite = ResourceLoader.findAnimation("b2");
				shieldSprite = ResourceLoader.findAnimation("b1");
				pickupSprite = ResourceLoader.findAnimation("f4");
				bonusSprite = ResourceLoader.findAnimation("k1");
				orbSprite = ResourceLoader.findAnimation("t1");
				hookSprite = ResourceLoader.findAnimation("f1");
				flagSprite = ResourceLoader.findAnimation("i1");
				waveSprite = ResourceLoader.findAnimation("f5");
				alertBubble = ResourceLoader.findAnimation("t2");
				mountainLayers[2] = ResourceLoader.findAnimation("T6");
				hillSprites[1] = ResourceLoader.findAnimation("G2");
				lightSprite = ResourceLoader.findAnimation("l3");
				bubbleSprite = ResourceLoader.findAnimation("b4");
				bossSprites[0] = ResourceLoader.findAnimation("T5");
				bushSprites[0] = ResourceLoader.findAnimation("F6");
				bushSprites[1] = ResourceLoader.findAnimation("F7");
				wingSprite = ResourceLoader.findAnimation("f2");
				wingSprite.animated = true;
				wingSprite.frameCount = 3;
				arrowSprite = ResourceLoader.findAnimation("f3");
				arrowSprite.animated = true;
				arrowSprite.frameCount = 4;
				smokeSprite = ResourceLoader.findAnimation("d1");
				smokeSprite.animated = true;
				smokeSprite.frameCount = 6;
				sparkleSprite = ResourceLoader.findAnimation("s2");
				sparkleSprite.animated = true;
				sparkleSprite.frameCount = 6;
				idx = 0;
				// Fills the ten particles rows. Each call passes originX 0, so spawnParticle first
				// checks viewport.contains(0, groundLevel); a row is filled only when that passes
				// or a splash screen is set.
				do {
					if (idx >= particles.length) {
						// clearObjects runs last, leaving the objects empty and the obstacles at
						// their defaults.
						clearObjects();
						return;
					}
					spawnParticle(2, 0, groundLevel, false);
					idx++;
				} while (true);
			}
			randomTable[idx] = FlippysFlyingFrenzy.random.nextInt();
			idx++;
		} while (true);
	}

	/**
	 * Empties objects and resets both windows, then gives every obstacle slot a 30-by-100 box at x
	 * = idx * 200 with kind 101, so obstacle 3 sits at x 600. obstacleCount is left unchanged.
	 */
	private static void clearObjects() {
		for (int idx = 0; idx < objects.length; idx++) {
			objects[idx] = null;
		}

		firstObject = 0;
		objectCount = 0;
		firstObstacle = 0;
		for (int idx = 0; idx < obstacles.length; idx++) {
			obstacles[idx] = new BoundingBox(idx * 200, 0, 30, 100);
			obstacles[idx].kind = 101;
		}
	}

	private static void drawNumber(Graphics graphics, String number, int posX, int p_y, int digitCount) {
		// Left-pads with zeros up to digitCount, so "42" with 6 becomes "000042". Longer strings
		// are drawn in full.
		for (; number.length() < digitCount; number = (new StringBuffer()).append(0).append(number).toString()) {
			;
		}

		for (int i = 0; i < number.length(); i++) {
			// Subtracting 48, the code of '0', turns a digit character into frame 0 to 9.
			digitFont.frameIndex = number.charAt(i) - 48;
			// Digits step by clipWidth - 3, so neighbours overlap by 3 pixels; a 9-pixel strip
			// places digits 6 pixels apart.
			digitFont.setPosition(posX + (digitFont.clipWidth - 3) * i, p_y);
			digitFont.paint(graphics);
		}
	}

	public static void resetLevel(int levelIndex) {
		// Rebuilds a level. The nested do loops run one after another, not inside each other: null
		// obstacles, null objects, load, aim every slot, clear projectile and effect alive flags,
		// refill the ten sparks, then reset the reset and combo state.
		int idx = 0;
		bossStartTime = -1;
		bossActive = false;
		bossYTwo = -1;
		magnetIndex = -1;
		// clearParticles zeroes projectiles and effects; the particles rows are refilled at the
		// end instead.
		clearParticles();
		Rope.lastLevel = 0;
		Rope.noTail = false;
		scrollX = 0;
		scrollFixed = 0L;
		resetTargetX = 0;
		viewport.x = 0;
		firstObstacle = 0;
		firstObject = 0;
		idx = 0;
		do {
			if (idx >= obstacles.length) {
				idx = 0;
				do {
					if (idx >= objects.length) {
						// Both counts are zeroed before the load, so anything appended through
						// spawnObject or addObstacle starts at slot 0.
						obstacleCount = (objectCount = 0);
						System.gc();
						try {
							// A failing load is printed and swallowed, and the level then runs
							// with whatever the arrays hold.
							ResourceLoader.loadLevel(levelIndex);
						} catch (Exception e) {
							e.printStackTrace();
						}
						idx = 0;
						do {
							if (idx >= objects.length) {
								idx = 0;
								do {
									if (idx >= projectiles.length) {
										idx = 0;
										do {
											if (idx >= effects.length) {
												// particleCount must be 0 here because mode 2 spawns
												// index particles by it without wrapping.
												particleCount = 0;
												idx = 0;
												do {
													if (idx >= particles.length) {
														resetting = false;
														lastComboTime = -1;
														comboCount = 0;
														recentObjects[0] = -2;
														recentObjects[1] = -2;
														return;
													}
													spawnParticle(2, 0, groundLevel, false);
													idx++;
												} while (true);
											}
											effects[idx][9] = 0;
											idx++;
										} while (true);
									}
									projectiles[idx][9] = 0;
									idx++;
								} while (true);
							}
							// Called for every slot; aimObject skips nulls and the kinds it does
							// not handle.
							aimObject(idx);
							idx++;
						} while (true);
					}
					objects[idx] = null;
					idx++;
				} while (true);
			}
			obstacles[idx] = null;
			idx++;
		} while (true);
	}

	/**
	 * Appends one object at objectCount with a square default size, then shapes it by kind. x, y,
	 * width and height are the drawn centre and size, since the draw helpers subtract half the
	 * sprite size. prevX, prevY, prevWidth and prevHeight are the collision shape read by
	 * checkCollisions. state picks its test: 0 circles, 1 boxes, 2 lines. objectCount must be
	 * below 130.
	 */
	public static void spawnObject(byte kind, int startX, int startY, int fallFactor, int bounceHeight) {
		objects[objectCount] = new BoundingBox(startX, startY, GameScreen.percentOf(20, 60), GameScreen.percentOf(20, 60));
		objects[objectCount].kind = kind;
		switch (kind) {
			default:
				break;
				
			// Kind 1 is drawn just above the ground with a larger collision box, and starts
			// inactive.
			case 1:
				objects[objectCount].kind = 1;
				objects[objectCount].y = groundLevel - GameScreen.percentOf(10, 60);
				objects[objectCount].prevY = groundLevel - GameScreen.percentOf(20, 60);
				objects[objectCount].prevWidth = GameScreen.percentOf(35, 60);
				objects[objectCount].prevHeight = GameScreen.percentOf(35, 60);
				objects[objectCount].active = false;
				break;
				
			// Kind 2 lies on the ground with a box test. Its collision box is then shifted up and
			// left by half its height and width.
			case 2:
				objects[objectCount].state = 1;
				objects[objectCount].kind = 2;
				objects[objectCount].y = groundLevel;
				objects[objectCount].prevY = objects[objectCount].y + GameScreen.percentOf(15, 60);
				objects[objectCount].width = GameScreen.percentOf(58, 60);
				objects[objectCount].prevWidth = GameScreen.percentOf(68, 60);
				objects[objectCount].prevHeight = GameScreen.percentOf(48, 60);
				objects[objectCount].prevY = objects[objectCount].prevY - objects[objectCount].prevHeight / 2;
				objects[objectCount].prevX = objects[objectCount].prevX - objects[objectCount].prevWidth / 2;
				objects[objectCount].active = false;
				break;
				
			// Kind 3 sits at y 0 with a box test whose width, GameScreen.percentOf(100, 60), is
			// centred on x.
			case 3:
				objects[objectCount].state = 1;
				objects[objectCount].kind = 3;
				objects[objectCount].y = 0;
				objects[objectCount].prevY = 0;
				objects[objectCount].width = GameScreen.percentOf(100, 60);
				objects[objectCount].prevWidth = GameScreen.percentOf(100, 60);
				objects[objectCount].prevX = objects[objectCount].x - objects[objectCount].prevWidth / 2;
				objects[objectCount].active = false;
				break;
				
			// Kind 4 keeps its start in originX and originY and is drawn shifted right of it. Its
			// y comes from ResourceLoader.shortData indexed by 80 + originX - x, the same formula
			// updateDropper and restartRun use to move and re-arm it.
			case 4:
				centerObject(speedSprite.clipWidth, speedSprite.clipHeight);
				objects[objectCount].originY = GameScreen.percentOf(20, 60);
				objects[objectCount].y = GameScreen.percentOf(20, 60);
				objects[objectCount].state = 1;
				objects[objectCount].width = GameScreen.percentOf(0x3c, 60);
				objects[objectCount].prevWidth = GameScreen.percentOf(0x3c, 60);
				objects[objectCount].prevY = GameScreen.percentOf(20, 60) - objects[objectCount].prevHeight / 2;
				objects[objectCount].originX = objects[objectCount].x;
				objects[objectCount].x = objects[objectCount].originX + GameScreen.percentOf(80, 60);
				objects[objectCount].y = GameScreen.percentOf(objects[objectCount].originY + ResourceLoader.shortData[(80 + objects[objectCount].originX - objects[objectCount].x) % ResourceLoader.shortData.length] / 5, 0x3c);
				objects[objectCount].prevX = objects[objectCount].x - objects[objectCount].prevWidth / 2;
				break;
				
			// Kind 5, like kinds 6, 15 and 19, uses groundLevel for its drawn, origin and
			// collision y. Its collision box is 3 pixels narrower than the sprite in both
			// directions.
			case 5:
				centerObject(plateSprite.clipWidth, plateSprite.clipHeight);
				objects[objectCount].width = plateSprite.clipWidth;
				objects[objectCount].height = plateSprite.clipHeight;
				objects[objectCount].prevWidth = plateSprite.clipWidth - 3;
				objects[objectCount].prevHeight = plateSprite.clipWidth - 3;
				objects[objectCount].y = groundLevel;
				objects[objectCount].originY = groundLevel;
				objects[objectCount].prevY = groundLevel;
				break;
				
			case 6:
				centerObject(spikeSprite.clipWidth, spikeSprite.clipHeight);
				objects[objectCount].width = spikeSprite.clipWidth;
				objects[objectCount].height = spikeSprite.clipHeight;
				objects[objectCount].prevWidth = 6;
				objects[objectCount].prevHeight = 6;
				objects[objectCount].y = groundLevel;
				objects[objectCount].originY = groundLevel;
				objects[objectCount].prevY = groundLevel;
				break;
				
			case 7:
				centerObject(alertSprite.clipWidth, alertSprite.clipHeight);
				objects[objectCount].width = alertSprite.clipWidth;
				objects[objectCount].height = alertSprite.clipHeight;
				objects[objectCount].prevWidth = alertSprite.clipWidth;
				objects[objectCount].prevHeight = alertSprite.clipWidth;
				break;
				
			case 8:
				objects[objectCount].originX = objects[objectCount].x;
				objects[objectCount].prevX = objects[objectCount].x - GameScreen.percentOf(25, 60);
				objects[objectCount].prevY = objects[objectCount].y - 6;
				objects[objectCount].prevWidth = GameScreen.percentOf(25, 60);
				objects[objectCount].prevHeight = GameScreen.percentOf(25, 60);
				break;
				
			// Kind 9 is a line from x, y to the point fallFactor, bounceHeight, which is stored in
			// velX and velY. drawLaser paints it and lineHits tests it under state 2.
			case 9:
				centerObject(laserSprite.clipWidth, laserSprite.clipHeight / laserSprite.frameCount);
				objects[objectCount].velY = bounceHeight;
				objects[objectCount].velX = fallFactor;
				objects[objectCount].state = 2;
				break;
				
			// The collision point sits 6 pixels above the drawn centre and percentOf(15, 60) to
			// its left.
			case 10:
				centerObject(starSprite.clipWidth, starSprite.clipHeight);
				objects[objectCount].originX = objects[objectCount].x;
				objects[objectCount].prevX = objects[objectCount].x - GameScreen.percentOf(15, 60);
				objects[objectCount].prevY -= 6;
				break;
				
			case 11:
				objects[objectCount].y = groundLevel;
				objects[objectCount].originY = groundLevel;
				objects[objectCount].prevY = groundLevel;
				objects[objectCount].originX = objects[objectCount].x;
				objects[objectCount].prevX = objects[objectCount].x;
				break;
				
			case 12:
				centerObject(mineSprite.clipWidth, mineSprite.clipHeight);
				objects[objectCount].originX = objects[objectCount].x;
				objects[objectCount].prevX = objects[objectCount].x;
				break;
				
			case 13:
				centerObject(gemSprite.clipWidth, gemSprite.clipHeight);
				objects[objectCount].originX = objects[objectCount].x;
				objects[objectCount].prevX = objects[objectCount].x;
				objects[objectCount].width = gemSprite.clipWidth;
				objects[objectCount].height = gemSprite.clipHeight;
				objects[objectCount].prevWidth = gemSprite.clipWidth;
				objects[objectCount].prevHeight = gemSprite.clipHeight;
				break;
				
			// Kind 14 is a line like kind 9 with its far end 5 pixels lower. prevX and prevY are
			// set near that end (6 to the right) because checkCollisions switches the object to
			// state 0 after the first player touch and then tests a circle there.
			case 14:
				centerObject(chainSprite.clipWidth, chainSprite.clipHeight);
				objects[objectCount].velY = bounceHeight + 5;
				objects[objectCount].y += 5;
				objects[objectCount].velX = fallFactor;
				objects[objectCount].state = 2;
				objects[objectCount].prevX = objects[objectCount].velX + 6;
				objects[objectCount].prevY = objects[objectCount].velY;
				break;
				
			// Drawn and collision sizes are both half the ring sprite's width.
			case 15:
				centerObject(ringSprite.clipWidth, ringSprite.clipHeight);
				objects[objectCount].width = ringSprite.clipWidth / 2;
				objects[objectCount].height = ringSprite.clipWidth / 2;
				objects[objectCount].prevWidth = ringSprite.clipWidth / 2;
				objects[objectCount].prevHeight = ringSprite.clipWidth / 2;
				objects[objectCount].y = groundLevel;
				objects[objectCount].originY = groundLevel;
				objects[objectCount].prevY = groundLevel;
				break;
				
			// Kind 16 uses a box test. updateFlyIn later moves the drawn and collision x together.
			case 16:
				centerObject(pickupSprite.clipWidth, pickupSprite.clipHeight);
				objects[objectCount].originX = objects[objectCount].x;
				objects[objectCount].width = pickupSprite.clipWidth;
				objects[objectCount].height = pickupSprite.clipHeight;
				objects[objectCount].prevWidth = pickupSprite.clipWidth;
				objects[objectCount].prevHeight = pickupSprite.clipHeight;
				objects[objectCount].prevX = objects[objectCount].x - objects[objectCount].prevWidth / 2;
				objects[objectCount].prevY = objects[objectCount].y - objects[objectCount].prevHeight / 2;
				objects[objectCount].state = 1;
				break;
				
			// Placing y half the sprite height above groundLevel puts the sprite's lower edge on
			// the ground line.
			case 17:
				centerObject(shieldSprite.clipWidth, shieldSprite.clipHeight);
				objects[objectCount].y = groundLevel - shieldSprite.clipHeight / 2;
				objects[objectCount].originX = objects[objectCount].x;
				objects[objectCount].width = shieldSprite.clipWidth;
				objects[objectCount].height = shieldSprite.clipHeight;
				objects[objectCount].prevWidth = shieldSprite.clipWidth;
				objects[objectCount].prevHeight = shieldSprite.clipHeight;
				objects[objectCount].prevX = objects[objectCount].x - objects[objectCount].prevWidth / 2;
				objects[objectCount].prevY = objects[objectCount].y - objects[objectCount].prevHeight / 2;
				objects[objectCount].state = 1;
				break;
				
			case 18:
				centerObject(bonusSprite.clipWidth, bonusSprite.clipHeight);
				objects[objectCount].width = bonusSprite.clipWidth;
				objects[objectCount].height = bonusSprite.clipHeight;
				objects[objectCount].prevWidth = bonusSprite.clipWidth;
				objects[objectCount].prevHeight = bonusSprite.clipWidth;
				break;
				
			case 19:
				centerObject(orbSprite.clipWidth, orbSprite.clipHeight);
				objects[objectCount].width = orbSprite.clipWidth;
				objects[objectCount].height = orbSprite.clipHeight;
				objects[objectCount].prevWidth = 6;
				objects[objectCount].prevHeight = 6;
				objects[objectCount].y = groundLevel;
				objects[objectCount].originY = groundLevel;
				objects[objectCount].prevY = groundLevel;
				break;
				
			// The collision box is 2 pixels narrower than the sprite and shifted 2 pixels up and
			// left.
			case 20:
				centerObject(hookSprite.clipWidth, hookSprite.clipHeight);
				objects[objectCount].width = hookSprite.clipWidth;
				objects[objectCount].height = hookSprite.clipHeight;
				objects[objectCount].prevWidth = hookSprite.clipWidth - 2;
				objects[objectCount].prevHeight = hookSprite.clipWidth - 2;
				objects[objectCount].prevX -= 2;
				objects[objectCount].prevY -= 2;
				break;
				
			case 21:
				centerObject(flagSprite.clipWidth, flagSprite.clipHeight);
				objects[objectCount].width = flagSprite.clipWidth;
				objects[objectCount].height = flagSprite.clipHeight;
				objects[objectCount].prevWidth = flagSprite.clipWidth;
				objects[objectCount].prevHeight = flagSprite.clipWidth;
				break;
		} 
		// Incremented last because centerObject and every case write to objects[objectCount].
		objectCount++;
	}

	/**
	 * Works on objects[objectCount], the slot spawnObject is filling, so it must run before that
	 * index is incremented. Adding half the sprite size turns a top-left spawn point into the
	 * centre the draw helpers expect, and the collision point is copied from that centre.
	 */
	private static void centerObject(int offsetX, int offsetY) {
		objects[objectCount].x += offsetX / 2;
		objects[objectCount].y += offsetY / 2;
		objects[objectCount].prevX = objects[objectCount].x;
		objects[objectCount].prevY = objects[objectCount].y;
	}

	/**
	 * For kinds 9, 10, 12, 18, 20 and 21, chooses a bubble drawn beside the object. It needs an
	 * obstacle within GameScreen.percentOf(90, 60) horizontally and the object more than
	 * percentOf(35, 60) above y 0x80 - percentOf(20, 60). fallLimit records the choice for
	 * drawObjects, and counter and count hold the bubble's world position. Objects failing a test
	 * keep their earlier fields.
	 */
	private static void aimObject(int index) {
		BoundingBox obstacle;

		if (objects[index] != null && (objects[index].kind == 9 || objects[index].kind == 12 || objects[index].kind == 18 || objects[index].kind == 21 || objects[index].kind == 20 || objects[index].kind == 10)) {
			if ((obstacle = findNearObstacle(objects[index].x, GameScreen.percentOf(90, 60))) != null) {
				// xDiff is obstacle x minus object x. Between -percentOf(20) and percentOf(30) it
				// gives -1, below -percentOf(50) it gives 1, and from -percentOf(50) to
				// -percentOf(20) it gives 0. From percentOf(30) upward nothing changes.
				int xDiff = obstacle.x - objects[index].x;
				int yDiff;

				if ((yDiff = 0x80 - GameScreen.percentOf(20, 60) - objects[index].y) > GameScreen.percentOf(35, 60)) {
					if (xDiff > 0 - GameScreen.percentOf(20, 60) && xDiff < GameScreen.percentOf(30, 60)) {
						objects[index].fallLimit = -1;
						objects[index].counter = objects[index].x;
						objects[index].count = objects[index].y;
					}

					if (xDiff < GameScreen.percentOf(-50, 60)) {
						objects[index].fallLimit = 1;
						objects[index].counter = objects[index].x - bubbleSprite.frames[2].getWidth();
						objects[index].count = objects[index].y;
					}

					if (xDiff >= GameScreen.percentOf(-50, 60) && xDiff <= GameScreen.percentOf(-20, 60)) {
						objects[index].fallLimit = 0;
						objects[index].counter = objects[index].x - bubbleSprite.frames[1].getWidth() / 2;
						objects[index].count = objects[index].y;
					}

					// A laser's bubble is lowered by one frame of its strip, less 6 pixels.
					if (objects[index].kind == 9) {
						objects[index].count += laserSprite.clipHeight / laserSprite.frameCount - 6;
					}
				}
			}
		}
	}

	// Particle slots: 0/1 position (<<8), 2/3 speed, 4 horizontal direction, 5 type,
	// 6 size, 7 vertical direction, 8 spawn frame, 9 alive flag.
	public static void spawnParticle(int mode, int originX, int originY, boolean sparkle) {
		// Mode 2 rows go to particles at particleCount without wrapping. Otherwise sparkle picks
		// the effects ring of 35 or the projectiles ring of 150, and either ring overwrites its
		// oldest row when it wraps.
		int idx = 0;

		// Origins outside the viewport are ignored unless originX is -1, which stands for the
		// player position, or a splash screen is shown. originY -1 alone does not bypass the test.
		if (!viewport.contains(originX, originY) && originX != -1 && FlippysFlyingFrenzy.splashScreen == null) {
			return;
		}
		
		if (mode != 2) {
			if (!sparkle) {
				currentBuffer = projectiles;
				idx = projectileIndex;
				projectileIndex++;
				projectileIndex %= historyLength;
			} else {
				currentBuffer = effects;
				idx = effectIndex;
				effectIndex++;
				effectIndex %= 35;
			}
		} else {
			currentBuffer = particles;
			idx = particleCount;
			particleCount++;
		}
		// Dispatches on mode modulo 50, so 51 and 101 share the mode 1 setup and 69 the mode 19
		// setup. Slot 5 keeps the raw mode, so drawParticles still tells them apart.
		switch (mode % 50) {
			case 0:
				// Mode 0 writes motion only on even frames. On odd frames the row keeps whatever
				// it held, while the mode, alive flag and spawn frame below are still written.
				if (GameScreen.frameCount % 2 == 0) {
					// Positions are shifted left 8 bits, so a player x of 100 is stored as 25600.
					currentBuffer[idx][0] = GameScreen.board.playerPos[0] << 8;
					currentBuffer[idx][1] = GameScreen.board.playerPos[1] << 8;
					
					// forceSpawn swaps the board-based speed for a random burst and is cleared
					// here, so one request affects one particle.
					if (!forceSpawn) {
						currentBuffer[idx][2] = 10 + Math.abs(GameScreen.board.speedX[4]);
						currentBuffer[idx][3] = 10 + Math.abs(GameScreen.board.speedY[4]);
					} else {
						currentBuffer[idx][2] = 1000 + Math.abs(nextRandom() % 3500);
						currentBuffer[idx][3] = Math.abs(nextRandom() % 1500);
						forceSpawn = false;
					}
					
					// Slot 4 becomes 1 when the board moves left. The update code subtracts speed
					// when slot 4 is positive, so the particle drifts the same way as the board.
					currentBuffer[idx][4] = -1;
					
					if (GameScreen.board.speedX[4] < 0) {
						currentBuffer[idx][4] = 1;
					}
					
					currentBuffer[idx][6] = 4 + Math.abs(nextRandom() % 2);
					currentBuffer[idx][7] = -1;
				}
				break;
				
			case 1:
				// -1 in either coordinate selects the player x or the ground line.
				if (originX == -1) {
					currentBuffer[idx][0] = GameScreen.board.playerPos[0] << 8;
				} else {
					currentBuffer[idx][0] = originX << 8;
				}
				
				if (originY == -1) {
					currentBuffer[idx][1] = groundLevel << 8;
				} else {
					currentBuffer[idx][1] = originY << 8;
				}
				
				currentBuffer[idx][2] = Math.abs(nextRandom() % 100);
				currentBuffer[idx][3] = 202 + Math.abs(nextRandom() % 50);
				// nextRandom() % 2 is -1, 0 or 1. Only a positive value makes the row move left.
				currentBuffer[idx][4] = nextRandom() % 2;
				currentBuffer[idx][6] = 8 + nextRandom() % 6;
				currentBuffer[idx][7] = -1;
				break;
				
			case 2:
				// The shift binds after the subtraction, so this stores (originY minus 0 to 119)
				// << 8.
				currentBuffer[idx][1] = originY - Math.abs(nextRandom() % 120) << 8;
				initParticleMotion(originX, currentBuffer[idx]);
				currentBuffer[idx][6] = 4 + nextRandom() % 3;
				currentBuffer[idx][7] = -1;
				break;
				
			case 6:
				currentBuffer[idx][0] = originX << 8;
				currentBuffer[idx][1] = originY << 8;
				currentBuffer[idx][2] = 700 + Math.abs(nextRandom() % 450);
				currentBuffer[idx][3] = 300 + Math.abs(nextRandom() % 350);
				currentBuffer[idx][4] = 1;
				currentBuffer[idx][6] = 4 + nextRandom() % 3;
				currentBuffer[idx][7] = -1;
				break;
				
			case 7: {
				currentBuffer[idx][0] = originX << 8;
				currentBuffer[idx][1] = originY << 8;
				int speed = 10;
				
				// idx % 72 picks a speed tier: rows 0 to 17 use 7, 18 to 35 use 4, 36 to 53 use 2,
				// and 54 to 71 keep 10. Seventy-two consecutive rows therefore form four rings.
				if (idx % 72 < 18) {
					speed = 7;
				} else if (idx % 72 >= 18 && idx % 72 < 36) {
					speed = 4;
				} else if (idx % 72 >= 36 && idx % 72 < 54) {
					speed = 2;
				}
				
				// idx % 18 * 20 steps through 18 directions, 20 table entries apart. The second
				// lookup is 90 entries further, wrapped at 360, and supplies the other axis.
				short cos = ResourceLoader.shortData[idx % 18 * 20];
				short sin = ResourceLoader.shortData[(idx % 18 * 20 + 90) % 360];
				
				// Zero entries are raised to 1 so the sign divisions below never divide by zero.
				// Each sign becomes slot 4 or slot 7.
				if (cos == 0) {
					cos = 1;
				}
				
				if (sin == 0) {
					sin = 1;
				}
				
				currentBuffer[idx][2] = Math.abs(cos * speed);
				currentBuffer[idx][3] = Math.abs(sin * speed);
				int cosline = cos / Math.abs(cos);
				currentBuffer[idx][4] = cosline;
				int sinline = sin / Math.abs(sin);
				currentBuffer[idx][7] = sinline;
				break;
			}
				
			case 9:
				currentBuffer[idx][0] = originX << 8;
				currentBuffer[idx][1] = originY << 8;
				currentBuffer[idx][2] = 300 + Math.abs(nextRandom() % 1500);
				currentBuffer[idx][3] = 3000 + Math.abs(nextRandom() % 3500);
				currentBuffer[idx][4] = nextRandom() % 2;
				currentBuffer[idx][6] = 3 + nextRandom() % 2;
				currentBuffer[idx][7] = -1;
				break;
				
			case 11:
				// At most one row is held as the magnet: one is created only when none is held and
				// Rope.lastLevel exceeds 200. Its width in slot 6 starts at 0 and grows in
				// updateParticles.
				if (magnetIndex == -1 && Rope.lastLevel > 200) {
					magnetIndex = idx;
					// The shift binds last, so this stores (player x + 6) << 8.
					currentBuffer[idx][0] = GameScreen.board.playerPos[0] + 6 << 8;
					currentBuffer[idx][1] = groundLevel << 8;
					currentBuffer[idx][6] = 0;
				}
				break;
				
			case 17:
				currentBuffer[idx][0] = originX << 8;
				currentBuffer[idx][1] = originY << 8;
				currentBuffer[idx][2] = Math.abs(nextRandom() % 250);
				currentBuffer[idx][3] = 500 + Math.abs(nextRandom() % 50);
				currentBuffer[idx][4] = nextRandom() % 2;
				currentBuffer[idx][6] = 4 + nextRandom() % 3;
				currentBuffer[idx][7] = nextRandom() % 2;
				break;
				
			case 19:
				// Mode 19 stores an unshifted offset from the player, not a world position. The
				// remainder of % 4 spans -3 to 3, so offsets run from -5 to 1.
				currentBuffer[idx][0] = nextRandom() % 4 - 2;
				currentBuffer[idx][1] = nextRandom() % 4 - 2;
				currentBuffer[idx][2] = 0;
				currentBuffer[idx][3] = 0;
				currentBuffer[idx][4] = 0;
				currentBuffer[idx][6] = 4 + nextRandom() % 3;
				currentBuffer[idx][7] = -1;
				break;
		}
		
		currentBuffer[idx][5] = mode;
		currentBuffer[idx][9] = 1;
		
		// Slot 8 is the spawn frame that ages are measured from. Modes 1, 51 and 7 are backdated
		// by up to 29 frames and mode 101 by 15 to 29, so they reach their frame and life limits
		// sooner. Without a game loop the spawn frame is 0.
		if (FlippysFlyingFrenzy.gameLoop != null) {
			currentBuffer[idx][8] = GameScreen.frameCount;
			if (mode == 1 || mode == 51 || mode == 7) {
				currentBuffer[idx][8] -= Math.abs(nextRandom() % 30);
			}
			if (mode == 101) {
				currentBuffer[idx][8] -= 15 + Math.abs(nextRandom() % 15);
			}
		} else {
			currentBuffer[idx][8] = 0;
		}
		
		// Speeds of rows other than mode 2 are scaled once here through GameScreen.percentOf, so
		// the values set above are base speeds.
		if (mode != 2) {
			currentBuffer[idx][2] = GameScreen.percentOf(currentBuffer[idx][2], 60);
			currentBuffer[idx][3] = GameScreen.percentOf(currentBuffer[idx][3], 60);
		}
	}

	/**
	 * Places a spark near originX on the ground line with an upward speed of 125 to 184. Its
	 * sideways speed and direction come from comparing buffer[0] with originX. Used by mode 2
	 * spawns and by updateSparks to recycle rows.
	 */
	private static void initParticleMotion(int originX, int buffer[]) {
		// The shift binds last, so this stores (originX + r) << 8 with r between -5 and 5.
		buffer[0] = originX + nextRandom() % 6 << 8;
		buffer[1] = groundLevel << 8;
		buffer[2] = Math.abs(originX - buffer[0] >> 8) * 6;
		buffer[3] = 125 + Math.abs(nextRandom() % 60);
		buffer[4] = -1;
		if (buffer[0] > originX) {
			buffer[4] = 1;
		}
	}

	/**
	 * Paints the world layer: the background including obstacles, then projectiles, then the
	 * object window. While the boss is active and past its first 30 frames, a flashing zigzag
	 * links the bubble to the player on frames where frameCount % 20 is below 7, and the bubble
	 * bobs by bounceOffsets.
	 */
	public final void render(Graphics graphics) {
		drawBackground(graphics);
		drawParticles(graphics, projectiles);
		drawObjects(graphics, objects, firstObject, objectWindow);

		if (bossActive) {
			if (GameScreen.frameCount - bossStartTime > 30 && GameScreen.frameCount % 20 < 7) {
				drawZigzag(graphics, bossYTwo, GameScreen.board.ballPos[1], GameScreen.board.playerPos[0], GameScreen.board.playerPos[1], true, 10, true);
			}

			alertBubble.setPosition(bossYTwo - scrollX - alertBubble.clipWidth / 2, GameScreen.board.ballPos[1] - scrollY - alertBubble.clipHeight / 2 + bounceOffsets[GameScreen.frameCount % bounceOffsets.length]);
			alertBubble.paint(graphics);
		}
	}

	/**
	 * Paints above the world: a blast flash while the board explodes, the tempObjects slot,
	 * effects, the icon with Rope.maxHooks, the combo bar, and Rope.frameCounter.
	 */
	public final void renderHud(Graphics graphics) {
		if (GameScreen.board != null && GameScreen.board.exploding) {
			drawFlash(graphics, 75, null, GameScreen.board.blastPos[0], GameScreen.board.blastPos[1], GameScreen.board.blastFrame);
		}

		drawObjects(graphics, tempObjects, 0, tempObjects.length);
		drawParticles(graphics, effects);
		hudIcon.setPosition(2, 2);
		hudIcon.paint(graphics);
		drawNumber(graphics, "" + Rope.maxHooks, 2 + hudIcon.clipWidth - 4, 2, 1);
		// The bar has 5 segments, and comboCount is measured against a maximum of 5.
		drawHearts(graphics, 5, comboCount, 5);
		// Right-aligns six digits, each clipWidth - 3 wide, plus a 4-pixel margin: a 9-pixel strip
		// starts 40 pixels from the right edge.
		drawNumber(graphics, "" + Rope.frameCounter, FlippysFlyingFrenzy.screenWidth - 6 * (digitFont.clipWidth - 3) - 4, 2, 6);
	}

	/**
	 * Draws total frame segments centred at the top, then clips to a width derived from health and
	 * max through GameScreen.ratioOf and percentOf, so only part of the fill shows. The caller's
	 * clip is restored at the end.
	 */
	private static void drawHearts(Graphics graphics, int total, int health, int max) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int startX = FlippysFlyingFrenzy.screenWidth / 2 - total * barFrame.clipWidth / 2;

		for (int c = 0; c < total; c++) {
			barFrame.setPosition(startX + c * barFrame.clipWidth, 2);
			barFrame.paint(graphics);
		}

		graphics.clipRect(startX, 2, GameScreen.percentOf(total * barFill.clipWidth, GameScreen.ratioOf(max, health)), barFill.clipHeight);

		// Equivalent to skipping the fill only on odd frames within 20 frames of lastComboTime,
		// which makes the bar blink after a combo. With lastComboTime at -1 the fill shows on
		// every frame from frameCount 19 on.
		if (GameScreen.frameCount - lastComboTime >= 20 || GameScreen.frameCount - lastComboTime < 20 && GameScreen.frameCount % 2 == 0) {
			for (int c = 0; c < total; c++) {
				// The fill steps one pixel further per segment than the frames do.
				barFill.setPosition(startX + c * (barFill.clipWidth + 1), 2);
				barFill.paint(graphics);
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws count slots from start, so it serves objects, obstacles and tempObjects alike; start +
	 * count must not exceed the array length. For each object it tests it against a box of its own
	 * size centred on x, y, draws its aim bubble, then dispatches on kind.
	 */
	private void drawObjects(Graphics graphics, BoundingBox objects[], int start, int count) {
		int index = 0;

		for (index = start; index < start + count; index++) {
			if (objects[index] != null) {
				hitBox.x = objects[index].x - (objects[index].width >> 1);
				hitBox.y = objects[index].y - (objects[index].height >> 1);
				hitBox.width = objects[index].width;
				hitBox.height = objects[index].height;

				if (objects[index].intersects(hitBox)) {
					// -100 means no bubble. -1, 1 and 0 select bubble frames 0, 2 and 1, with the
					// light sprite centred on the bubble's left corner, right corner or top
					// middle.
					if (objects[index].fallLimit != -100) {
						if (objects[index].fallLimit == -1) {
							bubbleSprite.frameIndex = 0;
							bubbleSprite.setPosition(objects[index].counter - scrollX, objects[index].count - scrollY);
							bubbleSprite.paint(graphics);
							lightSprite.frameIndex = 1;
							lightSprite.setPosition(bubbleSprite.x - lightSprite.frames[lightSprite.frameIndex].getWidth() / 2, bubbleSprite.y - lightSprite.frames[lightSprite.frameIndex].getHeight() / 2);
							lightSprite.paint(graphics);
						}
						if (objects[index].fallLimit == 1) {
							bubbleSprite.frameIndex = 2;
							bubbleSprite.setPosition(objects[index].counter - scrollX, objects[index].count - scrollY);
							bubbleSprite.paint(graphics);
							lightSprite.frameIndex = 1;
							lightSprite.setPosition(bubbleSprite.x - lightSprite.frames[lightSprite.frameIndex].getWidth() / 2 + bubbleSprite.frames[2].getWidth(), bubbleSprite.y - lightSprite.frames[lightSprite.frameIndex].getHeight() / 2);
							lightSprite.paint(graphics);
						}
						if (objects[index].fallLimit == 0) {
							bubbleSprite.frameIndex = 1;
							bubbleSprite.setPosition(objects[index].counter - scrollX, objects[index].count - scrollY);
							bubbleSprite.paint(graphics);
							lightSprite.frameIndex = 1;
							lightSprite.setPosition(bubbleSprite.x - lightSprite.frames[lightSprite.frameIndex].getWidth() / 2 + bubbleSprite.frames[1].getWidth() / 2, bubbleSprite.y - lightSprite.frames[lightSprite.frameIndex].getHeight() / 2);
							lightSprite.paint(graphics);
						}
					}
					switch (objects[index].kind) {
						case 4:
							drawSpeedLines(graphics, objects[index].x, objects[index].y, objects[index].width, objects[index].height, objects[index].originX, 0);
							break;

						case 6:
							drawBlade(graphics, objects[index].x, objects[index].y);
							break;

						case 5:
							drawPlate(graphics, objects[index].x, objects[index].y);
							break;

						case 15:
							drawTargetMarkers(graphics, objects[index].x, objects[index].y, objects[index], true);
							break;

						case 1:
							drawCoinStack(graphics, objects[index].x, objects[index].y);
							break;

						case 3:
							drawBall(graphics, objects[index].x, objects[index].y, objects[index].width, objects[index].height, objects[index], true);
							break;

						case 2:
							drawTrack(graphics, objects[index].x, objects[index].y, objects[index].width);
							break;

						case 7:
							drawAlert(graphics, objects[index].x, objects[index].y, objects[index].targetIndex, objects[index].blinking, objects[index].timer, objects[index]);
							break;

						case 10:
							drawStar(graphics, objects[index].x, objects[index].y);
							break;

						case 16:
							if (!objects[index].blinking) {
								drawCoin(graphics, objects[index].x, objects[index].y);
							}
							break;

						case 11:
							int step = 0;

							// For a blinking crate, step is its age since data[8], capped at the
							// last fire frame. The assignment sits inside the condition, so a
							// crate that is not blinking shows frame 0.
							if (objects[index].blinking && (step = GameScreen.frameCount - objects[index].data[8]) > fireSprite.frameCount - 1) {
								step = fireSprite.frameCount - 1;
							}
							
							fireSprite.frameIndex = step;
							drawCrate(graphics, objects[index].x, objects[index].y);
							break;

						case 17:
							drawShield(graphics, objects[index].x, objects[index].y);
							break;

						case 12:
							drawMine(graphics, objects[index].x, objects[index].y);
							break;

						case 18:
							drawBonus(graphics, objects[index].x, objects[index].y);
							break;

						case 19:
							drawOrb(graphics, objects[index].x, objects[index].y);
							break;

						case 20:
							drawHook(graphics, objects[index].x, objects[index].y);
							break;

						case 21:
							drawFlag(graphics, objects[index].x, objects[index].y);
							break;

						case 9:
							drawLaser(graphics, objects[index].x, objects[index].y, objects[index].velX, objects[index].velY, objects[index], true);
							break;

						case 14:
							drawRope(graphics, objects[index].x, objects[index].y, objects[index].velX, objects[index].velY, objects[index]);
							break;

						case 8:
							drawWave(graphics, objects[index].x, objects[index].y);
							break;

						case 13:
							if (objects[index].active) {
								drawGem(graphics, objects[index].x, objects[index].y);
							}
							break;

						case 101:
							// Finish boxes draw the boss sprite with its top-left at the box x and
							// bossY, not centred like the other kinds.
							drawFinish(graphics, objects[index].x - scrollX, bossY - scrollY);
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public static void drawBonus(Graphics graphics, int posX, int p_y) {
		bonusSprite.setPosition(posX - scrollX - bonusSprite.clipWidth / 2, p_y - scrollY - bonusSprite.clipHeight / 2);
		bonusSprite.paint(graphics);
	}

	/**
	 * Scans all 30 obstacles rather than the window. It returns the first in array order within
	 * range, which need not be the nearest, or null if none is.
	 */
	private static BoundingBox findNearObstacle(int x, int range) {
		for (int idx = 0; idx < obstacles.length; idx++) {
			if (obstacles[idx] != null && Math.abs(x - obstacles[idx].x) < range) {
				return obstacles[idx];
			}
		}

		return null;
	}

	public static void drawCoin(Graphics graphics, int origin_x, int origin_y) {
		// wobble is between -2 and 2, so the orange ellipse is 10 to 14 pixels wide and flickers
		// as the random table cycles.
		int wobble = nextRandom() % 3;
		int ellipseWidth = 0xc + wobble;
		int ellipseHeight = 6 + wobble;
		pickupSprite.setPosition(origin_x - scrollX - pickupSprite.clipWidth / 2, origin_y - scrollY - pickupSprite.clipHeight / 2);
		graphics.setColor(0xffa200);
		graphics.fillArc(origin_x + pickupSprite.clipWidth / 2 - scrollX - 9, origin_y - ellipseHeight / 2 - scrollY + 1, ellipseWidth, ellipseHeight, 0, 360);
		graphics.setColor(0xffdd71);
		graphics.fillArc(origin_x + pickupSprite.clipWidth / 2 - scrollX - 9, origin_y - ellipseHeight / 4 - scrollY + 1, ellipseWidth / 2 + 2, ellipseHeight / 2, 0, 360);
		pickupSprite.paint(graphics);
	}

	/**
	 * Draws the ring, then three zigzags from its bottom and sides, to the board anchor when it is
	 * targetA or to the ball when it is targetB. A null target uses the sprite size. Glints show
	 * on frames 0 to 7 and 6 to 10 of each 30-frame cycle, so both show on frames 6 and 7.
	 */
	public static void drawTargetMarkers(Graphics graphics, int baseX, int baseY, BoundingBox target, boolean active) {
		ringSprite.setPosition(baseX - scrollX - ringSprite.clipWidth / 2, baseY - scrollY - ringSprite.clipHeight / 2);
		ringSprite.paint(graphics);
		int tWidth = ringSprite.clipWidth;
		int tHeight = ringSprite.clipHeight;
		
		if (target != null) {
			tWidth = target.width;
			tHeight = target.height;
		}
		
		if (active) {
			if (targetA == target) {
				drawZigzag(graphics, baseX, baseY + tHeight / 2, GameScreen.board.anchorPos[0], GameScreen.board.anchorPos[1], true, 6, false);
				drawZigzag(graphics, baseX - tWidth / 2, baseY, GameScreen.board.anchorPos[0], GameScreen.board.anchorPos[1], false, 6, false);
				drawZigzag(graphics, baseX + tWidth / 2, baseY, GameScreen.board.anchorPos[0], GameScreen.board.anchorPos[1], false, 6, false);
			}
			
			if (targetB == target) {
				drawZigzag(graphics, baseX, baseY + tHeight / 2, GameScreen.board.ballPos[0], GameScreen.board.ballPos[1], true, 6, false);
				drawZigzag(graphics, baseX - tWidth / 2, baseY, GameScreen.board.ballPos[0], GameScreen.board.ballPos[1], false, 6, false);
				drawZigzag(graphics, baseX + tWidth / 2, baseY, GameScreen.board.ballPos[0], GameScreen.board.ballPos[1], false, 6, false);
			}
		}
		
		if (GameScreen.frameCount % 30 < 8) {
			drawZigzag(graphics, baseX - 6, baseY - 6, baseX + 6, baseY - 3, false, 6, false);
		}
		
		if (GameScreen.frameCount % 30 >= 6 && GameScreen.frameCount % 30 < 0xb) {
			drawZigzag(graphics, baseX, baseY + 4 - 6, baseX + 6, baseY - 3, false, 6, false);
		}
	}

	public static void drawMine(Graphics graphics, int posX, int p_y) {
		mineSprite.setPosition(posX - scrollX - mineSprite.clipWidth / 2, p_y - scrollY - mineSprite.clipHeight / 2);
		mineSprite.paint(graphics);
	}

	public static void drawCrate(Graphics graphics, int p_x, int p_y) {
		fireSprite.setPosition(p_x - scrollX - fireSprite.clipWidth / 2, p_y - scrollY - fireSprite.clipHeight / fireSprite.frameCount / 2);
		fireSprite.paint(graphics);
	}

	/**
	 * Draws the emitter sprite 5 pixels up and left of the start, changing frame every 2 frames,
	 * plus a 2-pixel line to the end point with a random green level so the beam flickers. While
	 * the player rides this laser, sparkles spawn at the player on even frames, and a mode 17
	 * spark spawns at the end on every fourth frame.
	 */
	public static void drawLaser(Graphics graphics, int idx, int y, int velX, int velY, BoundingBox object, boolean doParticles) {
		laserSprite.setPosition(idx - 5 - scrollX, y - 5 - scrollY);
		laserSprite.frameIndex = GameScreen.frameCount / 2 % laserSprite.frameCount;
		laserSprite.paint(graphics);

		if (rideTarget == object && doParticles && GameScreen.frameCount % 2 == 0) {
			spawnParticle(51, GameScreen.board.playerPos[0], GameScreen.board.playerPos[1], false);
		}
		
		graphics.setColor(0xff, 150 + Math.abs(nextRandom() % 105), 0);
		graphics.drawLine(idx - scrollX, y - scrollY, velX - scrollX, velY - scrollY);
		graphics.drawLine(idx - scrollX + 1, y - scrollY, velX - scrollX + 1, velY - scrollY);
		
		if (GameScreen.frameCount % 4 == 0) {
			spawnParticle(17, velX, velY, false);
		}
	}

	/**
	 * An untriggered rope (targetIndex -1) or a null object shows a spark above the end point and
	 * a plain 2-pixel line. Once checkCollisions has stored a trigger frame in targetIndex,
	 * drawFlash is anchored to it and the line is no longer drawn. Chain sprites mark both ends in
	 * either case.
	 */
	public static void drawRope(Graphics graphics, int startX, int startY, int endX, int endY, BoundingBox object) {
		if (object == null || object.targetIndex == -1) {
			sparkSprite.setPosition(endX + chainSprite.clipWidth / 2 - scrollX, endY - 5 - 10 - scrollY);
			sparkSprite.paint(graphics);
		}
		
		chainSprite.setPosition(endX - 5 - scrollX, endY - 5 - scrollY);
		chainSprite.paint(graphics);
		
		if (object != null && object.targetIndex != -1) {
			drawFlash(graphics, 100, object, endX + chainSprite.clipWidth, endY, -1);
			chainSprite.setPosition(startX - 5 - scrollX, startY - 5 - scrollY);
			chainSprite.paint(graphics);
		} else {
			graphics.setColor(0x485800);
			graphics.drawLine(startX - scrollX, startY - scrollY, endX - scrollX, endY - scrollY);
			graphics.drawLine(startX - scrollX + 1, startY - scrollY, endX - scrollX + 1, endY - scrollY);
			chainSprite.setPosition(startX - 5 - scrollX, startY - 5 - scrollY);
			chainSprite.paint(graphics);
		}
	}

	/**
	 * startFrame is the object's targetIndex, so the sprite shows only until the flash starts.
	 * While queueUpdate is set, a countdown digit 1 + elapsed / 16 is shown: 40 frames after delay
	 * it is 3. From frame 64 on, the first call stores the current frame in targetIndex and
	 * drawFlash takes over.
	 */
	public static void drawAlert(Graphics graphics, int targetX, int baseY, int startFrame, boolean queueUpdate, int delay, BoundingBox object) {
		if (startFrame == -1) {
			alertSprite.setPosition(targetX - scrollX - alertSprite.clipWidth / 2, baseY - scrollY - alertSprite.clipHeight / 2);
			alertSprite.paint(graphics);
		}
		
		if (queueUpdate) {
			int frame;
			if ((frame = 1 + (GameScreen.frameCount - delay) / 16) < 5) {
				alertDigits.frameIndex = frame;
				alertDigits.setPosition(2 + targetX - scrollX - alertSprite.clipWidth / 2, baseY - scrollY - alertSprite.clipHeight / 2 - 10);
				alertDigits.paint(graphics);
			} else {
				if (object != null) {
					if (object.targetIndex == -1) {
						object.targetIndex = GameScreen.frameCount;
					}

					drawFlash(graphics, 75, object, object.x, object.y, -1);
				}
			}
		}
	}

	public static void drawBlade(Graphics graphics, int baseX, int baseY) {
		spikeSprite.setPosition(baseX - scrollX - spikeSprite.clipWidth / 2, baseY - scrollY - spikeSprite.clipHeight / 2);
		spikeSprite.paint(graphics);
	}

	public static void drawShield(Graphics graphics, int posX, int p_y) {
		graphics.setColor(0, 0, 0);
		shieldSprite.setPosition(posX - scrollX - shieldSprite.clipWidth / 2, p_y - scrollY - shieldSprite.clipHeight / 2);
		shieldSprite.paint(graphics);
	}

	public static void drawPlate(Graphics graphics, int origin_x, int origin_y) {
		plateSprite.setPosition(origin_x - scrollX - plateSprite.clipWidth / 2, origin_y - scrollY - plateSprite.clipHeight / 2);
		plateSprite.paint(graphics);
	}

	public static void drawFlag(Graphics graphics, int origin_x, int origin_y) {
		flagSprite.setPosition(origin_x - scrollX - flagSprite.clipWidth / 2, origin_y - scrollY - flagSprite.clipHeight / 2);
		flagSprite.paint(graphics);
	}

	public static void drawHook(Graphics graphics, int origin_x, int origin_y) {
		hookSprite.setPosition(origin_x - scrollX - hookSprite.clipWidth / 2, origin_y - scrollY - hookSprite.clipHeight / 2);
		hookSprite.paint(graphics);
	}

	public static void drawOrb(Graphics graphics, int origin_x, int origin_y) {
		orbSprite.setPosition(origin_x - scrollX - orbSprite.clipWidth / 2, origin_y - scrollY - orbSprite.clipHeight / 2);
		orbSprite.paint(graphics);
	}

	public static void drawGem(Graphics graphics, int posX, int p_y) {
		gemSprite.setPosition(posX - scrollX - gemSprite.clipWidth / 2, p_y - scrollY - gemSprite.clipHeight / 2);
		gemSprite.paint(graphics);
	}

	/**
	 * Draws the sprite centred on its position, plus two lines from points near anchorX, anchorY
	 * to the sprite's top edge, 12 pixels inside the left and 6 inside the right. drawObjects
	 * passes originX and 0, so the lines hang from world y 0 above the start position.
	 */
	public static void drawSpeedLines(Graphics graphics, int origin_x, int origin_y, int width, int height, int anchorX, int anchorY) {
		graphics.setColor(0xff);
		speedSprite.setPosition(origin_x - scrollX - width / 2, origin_y - scrollY - height / 2);
		speedSprite.paint(graphics);
		graphics.setColor(0x485800);
		graphics.drawLine(anchorX - (width >> 1) - scrollX + 12, anchorY - scrollY, origin_x - (width >> 1) - scrollX + 12, origin_y - (height >> 1) - scrollY);
		graphics.drawLine(anchorX + (width >> 1) - scrollX - 6, anchorY - scrollY, origin_x + (width >> 1) - scrollX - 6, origin_y - (height >> 1) - scrollY);
	}

	/**
	 * Draws two black ellipse outlines 5 pixels apart, each clipped from its own vertical centre
	 * down so only the lower halves show. It then resets the clip to the whole screen, replacing
	 * any clip the caller had set. Links to the anchor or the ball are added when this object is
	 * hookTarget or ballTarget and active is true.
	 */
	public static void drawBall(Graphics graphics, int ball_x, int ball_y, int ball_width, int ball_height, BoundingBox target, boolean active) {
		graphics.setColor(0);
		graphics.setClip(0, ball_y - scrollY - ball_height / 2 + ball_height / 2, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		graphics.drawArc(ball_x - scrollX - ball_width / 2, ball_y - scrollY - ball_height / 2, ball_width, ball_height, 0, 360);
		graphics.setClip(0, ball_y - scrollY - ball_height / 2 + 5 + ball_height / 2, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		graphics.drawArc(ball_x - scrollX - ball_width / 2, ball_y - scrollY - ball_height / 2 + 5, ball_width, ball_height, 0, 360);
		graphics.setClip(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
		ballSprite.setPosition(ball_x - scrollX - ball_width / 2 - 18, ball_y - scrollY - ball_height / 2 + ballSprite.clipHeight / 2 - 5);
		ballSprite.paint(graphics);
		ballSprite.setPosition(ball_x - scrollX + ball_width / 2 - 2, ball_y - scrollY - ball_height / 2 + ballSprite.clipHeight / 2 - 5);
		ballSprite.paint(graphics);
		
		if (hookTarget == target && active) {
			drawZigzag(graphics, ball_x, ball_y + ball_height / 2, GameScreen.board.anchorPos[0], GameScreen.board.anchorPos[1], true, 10, false);
			drawZigzag(graphics, ball_x - ball_width / 2, ball_y, GameScreen.board.anchorPos[0], GameScreen.board.anchorPos[1], false, 10, false);
			drawZigzag(graphics, ball_x + ball_width / 2, ball_y, GameScreen.board.anchorPos[0], GameScreen.board.anchorPos[1], false, 10, false);
		}
		
		if (ballTarget == target && active) {
			drawZigzag(graphics, ball_x, ball_y + ball_height / 2, GameScreen.board.ballPos[0], GameScreen.board.ballPos[1], true, 10, false);
			drawZigzag(graphics, ball_x - ball_width / 2, ball_y, GameScreen.board.ballPos[0], GameScreen.board.ballPos[1], false, 10, false);
			drawZigzag(graphics, ball_x + ball_width / 2, ball_y, GameScreen.board.ballPos[0], GameScreen.board.ballPos[1], false, 10, false);
		}
	}

	/**
	 * Fills the track body between two end caps, each cap overlapping the fill by a third of its
	 * width, and adds a darker 3-pixel strip along the top. Frame 0 is the left cap and frame 1
	 * the right.
	 */
	public static void drawTrack(Graphics graphics, int origin_x, int origin_y, int track_width) {
		graphics.setColor(9620790);
		graphics.fillRect(origin_x - scrollX - track_width / 2 + trackSprite.clipWidth / 3, origin_y - scrollY - trackSprite.clipHeight / 2, track_width - trackSprite.clipWidth / 3 * 2, trackSprite.clipHeight);
		graphics.setColor(6713889);
		graphics.fillRect(origin_x - scrollX - track_width / 2 + trackSprite.clipWidth / 3, origin_y - scrollY - trackSprite.clipHeight / 2, track_width - trackSprite.clipWidth / 3 * 2, 3);
		trackSprite.frameIndex = 0;
		trackSprite.setPosition(origin_x - scrollX - track_width / 2 - trackSprite.clipWidth + trackSprite.clipWidth / 3, origin_y - scrollY - trackSprite.clipHeight / 2);
		trackSprite.paint(graphics);
		trackSprite.frameIndex = 1;
		trackSprite.setPosition(origin_x - scrollX + track_width / 2 - trackSprite.clipWidth / 3, origin_y - scrollY - trackSprite.clipHeight / 2);
		trackSprite.paint(graphics);
	}

	/**
	 * Draws the coin sprite, then three wing sprites stepped left by half a sprite, with the
	 * middle one using a different transform, and then the spark row from drawCoinRow.
	 */
	public static void drawCoinStack(Graphics graphics, int posX, int p_y) {
		coinSprite.setPosition(posX - scrollX - coinSprite.clipWidth / 2, p_y - scrollY + 5);
		coinSprite.paint(graphics);
		
		for (int c = 0; c < 3; c++) {
			wingSprite.frameIndex = GameScreen.frameCount / 2 % 3;
			
			if (c == 1) {
				wingSprite.transform = 8192;
			} else {
				wingSprite.transform = 0;
			}
			
			wingSprite.setPosition(posX - scrollX - c * wingSprite.clipWidth / 2, p_y - scrollY);
			wingSprite.paint(graphics);
		}

		drawCoinRow(graphics, posX, p_y);
	}

	public static void drawWave(Graphics graphics, int baseX, int baseY) {
		waveSprite.setPosition(baseX - scrollX, baseY - scrollY + 3);
		waveSprite.paint(graphics);
	}

	/**
	 * Same flickering ellipse as drawCoin, but placed from the star sprite's top-left after
	 * setPosition.
	 */
	public static void drawStar(Graphics graphics, int posX, int p_y) {
		starSprite.setPosition(posX - scrollX - starSprite.clipWidth / 2, p_y - scrollY - starSprite.clipHeight / 2);
		int wobble = nextRandom() % 3;
		int ellipseWidth = 0xc + wobble;
		int ellipseHeight = 5 + wobble;
		graphics.setColor(0xffa200);
		graphics.fillArc(starSprite.x - ellipseWidth + 2, starSprite.y - ellipseHeight / 2 + 1, ellipseWidth, ellipseHeight, 0, 360);
		graphics.setColor(0xffdd71);
		graphics.fillArc(starSprite.x - ellipseWidth / 2 - 3 + 2, starSprite.y - ellipseHeight / 4 + 1, ellipseWidth / 2 + 2, ellipseHeight / 2, 0, 360);
		starSprite.paint(graphics);
	}

	/**
	 * Age comes from anchor.targetIndex when an anchor is given, otherwise from startFrame. At age
	 * 1 only, it fills the screen white and spawns radius_total / 3 sparkles and two mode 9
	 * particles; radius_total must be at least 5 so the remainder divisors are not zero. While
	 * radius_total exceeds 8 * age, three triangles form a shrinking star. With radius_total 45,
	 * that gives 15 sparkles and arms of 45, 37, 29, 21, 13 and 5 for ages 0 to 5.
	 */
	private static void drawFlash(Graphics graphics, int radius, BoundingBox anchor, int origin_x, int origin_y, int startFrame) {
		int frame = 0;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		int radius_total;
		radius_total = GameScreen.percentOf(radius, 60);

		if (anchor != null) {
			frame = GameScreen.frameCount - anchor.targetIndex;
		} else {
			frame = GameScreen.frameCount - startFrame;
		}

		int c;
		int spawnCount;

		if (frame == 1) {
			graphics.setColor(0xff, 0xff, 0xff);
			graphics.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);

			for (c = 0, spawnCount = (radius_total / 3); c < spawnCount; c++) {
				spawnParticle(51, origin_x + nextRandom() % (radius_total / 4), origin_y + nextRandom() % (radius_total / 5), true);
			}

			spawnParticle(9, origin_x, origin_y, false);
			spawnParticle(9, origin_x, origin_y, false);
		}

		if (radius_total > frame * 8) {
			c = radius_total - frame * 8;
			graphics.setColor(0xff, 0xff, 0);
			directGraphics.fillTriangle(origin_x - scrollX, origin_y - scrollY - c / 6, origin_x - scrollX + c, origin_y - scrollY, origin_x - scrollX, origin_y - scrollY + c / 6, 0xffff00);
			directGraphics.fillTriangle(origin_x - scrollX, origin_y - scrollY - c / 6, origin_x - scrollX - c, origin_y - scrollY, origin_x - scrollX, origin_y - scrollY + c / 6, 0xffff00);
			directGraphics.fillTriangle(origin_x - scrollX - c / 6, origin_y - scrollY, origin_x - scrollX, origin_y - scrollY - c, origin_x - scrollX + c / 6, origin_y - scrollY, 0xffff00);
		}
	}

	/**
	 * Thickens a line by drawing it at the given position and again one pixel up-left and
	 * up-right.
	 */
	private static void drawWiggle(Graphics graphics, int x_one, int y_one, int x_two, int y_two) {
		graphics.drawLine(x_one - 1, y_one - 1, x_two - 1, y_two - 1);
		graphics.drawLine(x_one, y_one, x_two, y_two);
		graphics.drawLine(x_one + 1, y_one - 1, x_two + 1, y_two - 1);
	}

	/**
	 * Draws a three-segment bolt between two world points. The inner corners sit at one third and
	 * two thirds of the way, each coordinate shifted by a FlippysFlyingFrenzy.random remainder
	 * between -(amount - 1) and amount - 1. Each segment is drawn twice, one pixel apart, in
	 * 0xffff00 plus a nextRandom remainder. doFlash first whitens the screen on even frames, and
	 * doWiggle adds two 10-pixel branches that do not branch further.
	 */
	public static void drawZigzag(Graphics graphics, int x_one, int y_one, int x_two, int y_two, boolean doFlash, int amount, boolean doWiggle) {
		if (doFlash) {
			graphics.setColor(0xff, 0xff, 0xff);

			if (GameScreen.frameCount % 2 == 0) {
				graphics.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
			}
		}

		int x_from = x_one + (x_two - x_one) / 3 + FlippysFlyingFrenzy.random.nextInt() % amount;
		int y_from = y_one + (y_two - y_one) / 3 + FlippysFlyingFrenzy.random.nextInt() % amount;
		int x_to = x_two - (x_two - x_one) / 3 + FlippysFlyingFrenzy.random.nextInt() % amount;
		int y_to = y_two - (y_two - y_one) / 3 + FlippysFlyingFrenzy.random.nextInt() % amount;
		int start = nextRandom() % 255;
		int mid = nextRandom() % 255;
		int end = nextRandom() % 255;

		// start segment
		graphics.setColor(0xffff00 + start);
		graphics.drawLine(x_one - scrollX + 1, y_one - scrollY, x_from - scrollX + 1, y_from - scrollY);

		graphics.setColor(0xffff00 + mid);
		graphics.drawLine(x_one - scrollX, y_one - scrollY, x_from - scrollX, y_from - scrollY);

		// middle segment
		graphics.setColor(0xffff00 + end);
		graphics.drawLine(x_from - scrollX + 1, y_from - scrollY, x_to - scrollX + 1, y_to - scrollY);

		graphics.setColor(0xffff00 + mid);
		graphics.drawLine(x_from - scrollX, y_from - scrollY, x_to - scrollX, y_to - scrollY);

		// final segment
		graphics.setColor(0xffff00 + mid);
		graphics.drawLine(x_to - scrollX + 1, y_to - scrollY, x_two - scrollX + 1, y_two - scrollY);

		graphics.setColor(0xffff00 + start);
		graphics.drawLine(x_to - scrollX, y_to - scrollY, x_two - scrollX, y_two - scrollY);

		if (doWiggle) {
			drawZigzag(graphics, x_from, y_from, x_from + 10, y_from + 10, false, amount, false);
			drawZigzag(graphics, x_to, y_to, x_to - 10, y_to + 10, false, amount, false);
		}
	}

	/**
	 * Returns the first window object within range plus half its width of the point, using squared
	 * distances. The && binds tighter than ||, so an exact kind match ignores active and exclude,
	 * while kind -1 matches any active object other than exclude.
	 */
	private BoundingBox findObjectNear(int origin_x, int origin_y, int range, int kind, BoundingBox exclude) {
		for (int idx = firstObject; idx < firstObject + objectWindow; idx++) {
			if (objects[idx] != null && (objects[idx].kind == kind || kind == -1 && objects[idx].active && exclude != objects[idx])) {
				int x_diff = Math.abs(objects[idx].x - origin_x);
				int y_diff = Math.abs(objects[idx].y - origin_y);
				int x_diffLimit = range + objects[idx].width / 2;

				if (distSq(x_diff, y_diff) < x_diffLimit * x_diffLimit) {
					return objects[idx];
				}
			}
		}

		return null;
	}

	/**
	 * Advances every live row of projectiles or effects by its mode modulo 50; the particles rows
	 * are moved by updateSparks instead. In most modes a row rises while slot 3 stays at or above
	 * a threshold and slot 7 is -1, slowing down. It then sets slot 7 to 1 and falls, speeding up,
	 * until groundLevel.
	 */
	public final void updateParticles(int buffer[][]) {
		for (int c = 0; c < buffer.length; c++) {
			int p[] = null;
			p = buffer[c];
			if (p[9] != 0) {
				switch (p[5] % 50) {
					case 0:
						hitBox.x = (p[0] >> 8) - (p[6] >> 1);
						hitBox.y = (p[1] >> 8) - (p[6] >> 1);
						hitBox.width = p[6];
						hitBox.height = p[6];
						
						// A mode 0 row that touches an obstacle stops and gets slot 4 = -100,
						// which drawParticles draws squashed. It grows toward size 15 while
						// sinking one pixel (256 in fixed point) per frame.
						if (collidesHazard(hitBox)) {
							p[4] = -100;
							p[2] = 0;
							p[3] = 0;
							
							if (p[6] < 15) {
								p[6]++;
								p[1] += 256;
							}
						}
						
						if (p[2] != 0) {
							if (p[4] > 0) {
								p[0] -= p[2];
							} else {
								p[0] += p[2];
							}
						}
						
						// Rising speed loses a quarter each frame: 400 becomes 300, 225, 169, 127
						// and then 96, which is below 120 and turns the row to falling.
						if (p[3] >= 120 && p[7] == -1) {
							p[1] -= p[3];
							p[3] -= p[3] / 4;
						} else if (p[3] < 120 && p[7] == -1) {
							p[7] = 1;
						} else if (p[1] >> 8 < groundLevel) {
							p[1] += p[3];
							p[3] += p[3] / 4;
						} else {
							// On landing the size doubles once, because the speed is nonzero only
							// on the first landed frame. The speeds then stop, and the size grows
							// by one per frame up to 18.
							if (p[3] != 0) {
								p[6] *= 2;
							}
							p[2] = 0;
							p[3] = 0;
							
							if (p[6] < 18) {
								p[6]++;
							}
						} 
						break;
						
					case 1:
						if (p[2] != 0) {
							if (p[4] > 0) {
								p[0] -= p[2];
							} else {
								p[0] += p[2];
							}
						}
						
						// Mode 1 rows, which include 51 and 101, live 35 frames from their
						// possibly backdated spawn frame. They rise 1/64 faster each frame and
						// never fall.
						if (GameScreen.frameCount - p[8] > 35) {
							buffer[c][9] = 0;
						} else {
							if (p[3] >= 120 && p[7] == -1) {
								p[1] -= p[3];
								p[3] += p[3] / 64;
							} 
						} 
						break;
						
					case 6:
						if (p[2] != 0) {
							if (p[4] > 0) {
								p[0] -= p[2];
							} else {
								p[0] += p[2];
							}
						}
						
						if (p[3] >= 120 && p[7] == -1) {
							p[1] -= p[3];
							p[3] += p[3] / 64;
						} else if (p[1] >> 8 < groundLevel) {
							p[1] += p[3];
							p[3] += p[3] / 4;
						}
						
						// After 10 frames a mode 6 row becomes a sparkle at its position.
						if (GameScreen.frameCount - p[8] > 10) {
							spawnParticle(51, p[0] >> 8, p[1] >> 8, false);
							buffer[c][9] = 0;
						} 
						break;
						
					case 7:
						if (p[2] != 0) {
							if (p[4] > 0) {
								p[0] -= p[2];
							} else {
								p[0] += p[2];
							}
							
							p[2] -= p[2] / 32;
						}
						
						// Mode 7 rises only while its speed is at least 200. A row at 120 to 199
						// with slot 7 still -1 skips both rising branches and falls at once. It
						// disappears on reaching the ground.
						if (p[3] >= 200 && p[7] == -1) {
							p[1] -= p[3];
							p[3] -= p[3] / 12;
						} else if (p[3] < 120 && p[7] == -1) {
							p[7] = 1;
						} else if (p[1] >> 8 < groundLevel) {
							p[1] += p[3];
							p[3] += p[3] / 32;
						} else if (p[1] >> 8 >= groundLevel) {
							buffer[c][9] = 0;
						} 
						break;
						
					case 9:
						if (p[2] != 0) {
							if (p[4] > 0) {
								p[0] -= p[2];
							} else {
								p[0] += p[2];
							}
						}
						
						if (p[3] >= 120 && p[7] == -1) {
							p[1] -= p[3];
							p[3] -= p[3] / 4;
						} else if (p[3] < 120 && p[7] == -1) {
							p[7] = 1;
						} else if (p[1] >> 8 < groundLevel) {
							p[1] += p[3];
							p[3] += p[3] / 4;
						}
						
						// Mode 9 lives 35 frames and sheds a mode 101 sparkle on every sixth
						// frame.
						if (GameScreen.frameCount - p[8] > 35) {
							buffer[c][9] = 0;
						} else {
							if (GameScreen.frameCount % 6 == 0) {
								spawnParticle(101, p[0] >> 8, p[1] >> 8, false);
							}
						} 
						break;
						
					case 17:
						if (p[2] != 0) {
							if (p[4] > 0) {
								p[0] -= p[2];
							} else {
								p[0] += p[2];
							}
						}
						
						if (p[3] >= 120 && p[7] == -1) {
							p[1] -= p[3];
							p[3] -= p[3] / 4;
						} else if (p[3] < 120 && p[7] == -1) {
							p[7] = 1;
						} else if (p[1] >> 8 < groundLevel) {
							p[1] += p[3];
							p[3] += p[3] / 16;
						}
						
						// Mode 17 falls with a gentler 1/16 acceleration and lives 15 frames.
						if (GameScreen.frameCount - p[8] > 15) {
							buffer[c][9] = 0;
						} 
						break;
						
					case 11:
						// The held bar widens each frame while the board boosts. When boosting
						// stops it is released but stays alive in the buffer.
						if (magnetIndex == c && magnetIndex != -1) {
							if (GameScreen.board.boosting) {
								buffer[magnetIndex][6] += GameScreen.percentOf(1024, 60);
							} else {
								magnetIndex = -1;
							}
						}
						break;
						
					case 19:
						// Raw mode 69 shares this case but never expires here. Mode 19 spawns a
						// sparkle at its player-relative position after 15 frames and dies.
						if (buffer[c][5] != 69 && GameScreen.frameCount - p[8] > 15) {
							if (buffer[c][5] == 19) {
								spawnParticle(51, GameScreen.board.playerPos[0] + p[0], GameScreen.board.playerPos[1] + p[1], true);
							}
							buffer[c][9] = 0;
						} 
						break;
				}
				
				// Rows whose right edge passes the viewport's left edge die, except raw modes 19
				// and 69. Mode 11 escapes the first test but meets the same condition in the
				// second, so it is culled too.
				if ((p[0] >> 8) + p[6] < viewport.x && p[5] != 19 && p[5] != 69 && p[5] != 11) {
					buffer[c][9] = 0;
				}
				
				if (p[5] == 11 && (p[0] >> 8) + p[6] < viewport.x) {
					buffer[c][9] = 0;
				}
			}
		}
	}

	/**
	 * Moves the ten particles rows; sideways speed decays by 1/32. A row at world y 78 or less
	 * restarts through initParticleMotion, which sets its y to groundLevel, with a new spawn frame
	 * and size 3 to 7. Restart speeds begin at 125 and only grow, so rows keep rising and
	 * restarting and never die.
	 */
	public static void updateSparks() {
		for (int idx = 0; idx < particles.length; idx++) {
			int prt[] = particles[idx];
			
			if (prt[2] != 0) {
				if (prt[4] > 0) {
					prt[0] -= prt[2];
				} else {
					prt[0] += prt[2];
				}
				
				prt[2] -= prt[2] / 32;
			}
			
			if (prt[1] >> 8 <= 78) {
				prt[1] = FlippysFlyingFrenzy.screenHeight - 12 << 8;
				initParticleMotion(prt[0] >> 8, prt);
				prt[8] = GameScreen.frameCount;
				prt[6] = 5 + nextRandom() % 3;
			} else if (prt[3] >= 120 && prt[7] == -1) {
				prt[1] -= prt[3];
				prt[3] += prt[3] / 8;
			} 
		}
	}

	/**
	 * Draws live rows by raw mode, skipping those outside the viewport except modes 19, 69 and 11.
	 * Modes 2 and 69 have no case here.
	 */
	public final void drawParticles(Graphics graphics, int buffer[][]) {
		for (int i = 0; i < buffer.length; i++) {
			int prt[] = null;
			prt = buffer[i];

			if (prt[9] != 0) {
				hitBox.x = (prt[0] >> 8) - (prt[6] >> 1);
				hitBox.y = (prt[1] >> 8) - (prt[6] >> 1);
				hitBox.width = prt[6];
				hitBox.height = prt[6];
				
				if (hitBox.intersects(viewport) || prt[5] == 19 || prt[5] == 69 || prt[5] == 11) {
					int diam;
					int age;

					age = GameScreen.frameCount - prt[8];

					switch (prt[5]) {
						case 0:
							graphics.setColor(0xff0000);
							diam = prt[6];
							
							// Above size 6 one axis is halved: a normal row is drawn wide and
							// flat, one with slot 4 = -100 narrow and tall.
							if (prt[6] > 6) {
								diam >>= 1;
							}
							
							if (prt[4] == -100) {
								graphics.fillArc((prt[0] >> 8) - scrollX - (diam >> 1), (prt[1] >> 8) - scrollY - (prt[6] >> 1), diam, prt[6], 0, 360);
							} else {
								graphics.fillArc((prt[0] >> 8) - scrollX - (prt[6] >> 1), (prt[1] >> 8) - scrollY - (diam >> 1), prt[6], diam, 0, 360);
							}
							break;
							
						case 1:
							smokeSprite.frameIndex = (GameScreen.frameCount - prt[8]) / 10;
							smokeSprite.setPosition((prt[0] >> 8) - scrollX - (smokeSprite.clipWidth >> 1), (prt[1] >> 8) - scrollY - 10);
							smokeSprite.paint(graphics);
							break;
							
						case 6:
							// The arrow frame counts down from frameCount, one step every 3 frames
							// of age.
							arrowSprite.frameIndex = arrowSprite.frameCount - (GameScreen.frameCount - prt[8]) / 3;
							arrowSprite.setPosition((prt[0] >> 8) - scrollX - (prt[6] >> 1), (prt[1] >> 8) - scrollY - (prt[6] >> 1));
							arrowSprite.paint(graphics);
							break;
							
						case 7:
							// The red and green levels cycle with age, 15 per frame, wrapping
							// within a range of 105.
							graphics.setColor(150 + age * 15 % 105, 150 + age * 15 % 105, 0xff);

							// nextRandom() > 0 picks the thick or thin stroke at random on each
							// frame.
							if (nextRandom() > 0) {
								drawWiggle(graphics, (prt[0] >> 8) - scrollX, (prt[1] >> 8) - scrollY, (prt[0] >> 8) - scrollX, (prt[1] >> 8) - scrollY + 2);
							} else {
								graphics.drawLine((prt[0] >> 8) - scrollX, (prt[1] >> 8) - scrollY, (prt[0] >> 8) - scrollX, (prt[1] >> 8) - scrollY + 2);
							}
							break;
							
						case 9:
							graphics.setColor(0xffff00);
							diam = prt[6];
							if (prt[6] > 6) {
								diam >>= 1;
							}
							graphics.fillRect((prt[0] >> 8) - scrollX - (prt[6] >> 1), (prt[1] >> 8) - scrollY - (diam >> 1), prt[6], diam);
							break;
							
						case 11:
							graphics.setColor(0xff, 0, 0);
							// Slot 6 of mode 11 is a fixed-point width; shifting right by 8 gives
							// pixels.
							graphics.fillRoundRect((prt[0] >> 8) - scrollX, (prt[1] >> 8) - scrollY, prt[6] >> 8, 3, 6, 6);
							break;
							
						case 17:
							// Green fades by 3 per frame of age, from 255 at spawn to about 210 at
							// the end of the 15-frame life.
							graphics.setColor(0xff, 0xff - age * 3, 0);
							if (nextRandom() > 0) {
								drawWiggle(graphics, (prt[0] >> 8) - scrollX, (prt[1] >> 8) - scrollY, (prt[0] >> 8) - scrollX, (prt[1] >> 8) - scrollY + 2);
							} else {
								graphics.drawLine((prt[0] >> 8) - scrollX, (prt[1] >> 8) - scrollY, (prt[0] >> 8) - scrollX, (prt[1] >> 8) - scrollY + 2);
							}
							break;
							
						case 19:
							// arrowSprite is shared with other draws, so its transform is set back
							// to 0 afterwards.
							arrowSprite.transform = 180;
							arrowSprite.frameIndex = ((GameScreen.frameCount - prt[8]) / 2) % 3;
							arrowSprite.setPosition(GameScreen.board.playerPos[0] + prt[0] - scrollX - (prt[6] >> 1), GameScreen.board.playerPos[1] + prt[1] - scrollY - (prt[6] >> 1));
							arrowSprite.paint(graphics);
							arrowSprite.transform = 0;
							break;
							
						// Modes 51 and 101 move as mode 1 rows but draw with the sparkle strip,
						// advancing a frame every 10 frames.
						case 51:
							sparkleSprite.frameIndex = (GameScreen.frameCount - prt[8]) / 10;
							sparkleSprite.setPosition((prt[0] >> 8) - scrollX - (sparkleSprite.clipWidth >> 1), (prt[1] >> 8) - scrollY - 10);
							sparkleSprite.paint(graphics);
							break;
							
						case 101:
							sparkleSprite.frameIndex = (GameScreen.frameCount - prt[8]) / 10;
							sparkleSprite.setPosition((prt[0] >> 8) - scrollX - (sparkleSprite.clipWidth >> 1), (prt[1] >> 8) - scrollY - 10);
							sparkleSprite.paint(graphics);
							break;
							
						default:
							break;
					}
				} 
			}
		}
	}

	/**
	 * Draws all ten particles rows, alive or not, offset by p_x and raised by groundLevel - p_y,
	 * so sparks rising from the ground line appear to rise from the coin stack. Frames advance
	 * every 7 frames of age.
	 */
	private static void drawCoinRow(Graphics graphics, int p_x, int p_y) {
		for (int idx = 0; idx < particles.length; idx++) {
			int prt[] = particles[idx];
			arrowSprite.frameIndex = (GameScreen.frameCount - prt[8]) / 7;
			arrowSprite.setPosition(p_x + (prt[0] >> 8) - scrollX - (prt[6] >> 1), (prt[1] >> 8) - scrollY - (prt[6] >> 1) - (groundLevel - p_y));
			arrowSprite.paint(graphics);
		}
	}

	/**
	 * Paints back to front: sky, clouds at 1/8 scroll, the hill strip at 1/2 scroll, ground fill,
	 * the obstacle window, the top band to skyHeight, the mountain strip at full scroll, then
	 * bushes. The top band and mountains paint over obstacles where they overlap.
	 */
	private void drawBackground(Graphics graphics) {
		graphics.setColor(11923455);
		graphics.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);

		for (int c = 0; c < cloudPositions.length; c += 3) {
			graphics.setColor(255, 255, 255);
			graphics.fillArc(cloudPositions[c] - cloudStep, cloudPositions[c + 1] + 64 - scrollY, 25, 12, 0, 360);
			graphics.fillArc(cloudPositions[c] - cloudStep + 10, cloudPositions[c + 1] + 64 - scrollY - 5, 25, 12, 0, 360);
		}

		// -cloudOffset % width lies from -(width - 1) to 0, so three copies cover at least two
		// tile widths of the screen.
		hillSprites[1].setPosition(-cloudOffset % hillSprites[1].clipWidth, hillY - scrollY);
		hillSprites[1].paint(graphics);
		hillSprites[1].x += hillSprites[1].clipWidth;
		hillSprites[1].paint(graphics);
		hillSprites[1].x += hillSprites[1].clipWidth;
		hillSprites[1].paint(graphics);
		graphics.setColor(8117966);

		graphics.fillRect(0, hillY + hillSprites[1].clipHeight - scrollY, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight - hillY + scrollY);
		drawObjects(graphics, obstacles, firstObstacle, obstacleWindow);
		graphics.setColor(3373427);

		graphics.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, skyHeight - scrollY);
		mountainLayers[2].setPosition(-scrollX % mountainLayers[2].clipWidth, skyHeight - scrollY);
		mountainLayers[2].paint(graphics);
		mountainLayers[2].x += mountainLayers[2].clipWidth;
		mountainLayers[2].paint(graphics);
		mountainLayers[2].x += mountainLayers[2].clipWidth;
		mountainLayers[2].paint(graphics);

		for (int c = 0; c < bushPositions.length; c += 3) {
			// A bush wholly past the left edge moves to between one and two screen widths ahead of
			// the camera, with a new y offset of -9 to 9 and a random variant.
			if (bushPositions[c + 1] - scrollX < -bushSprites[bushPositions[c]].clipWidth) {
				bushPositions[c + 1] = scrollX + FlippysFlyingFrenzy.screenWidth + Math.abs(nextRandom() % FlippysFlyingFrenzy.screenWidth);
				bushPositions[c + 2] = nextRandom() % 10;
				bushPositions[c] = Math.abs(nextRandom() % 2);
			}

			bushSprites[bushPositions[c]].setPosition(bushPositions[c + 1] - scrollX, bushPositions[c + 2] + 0x80 - 12 - scrollY);
			bushSprites[bushPositions[c]].paint(graphics);
		}
	}

	/**
	 * Outside a reset, moveTime is added to scrollFixed, so 256 moves one pixel. While resetting,
	 * each call moves a quarter of the remaining distance back: 400 toward 220 gives 355, then
	 * 322. It snaps to the target within 4 pixels. On arrival scrollFixed jumps to
	 * GameScreen.board.segments[0][0] less a margin scaled to the screen width, resetting ends,
	 * and no moveTime is added on that call.
	 */
	public final void updateScroll(int moveTime) {
		boolean resetJustCompleted = false;

		if (resetTargetX <= scrollX && resetting) {
			scrollTemp = scrollX;
			scrollTemp -= (scrollX - resetTargetX) / 4;
			scrollFixed = scrollTemp << 8;

			if (scrollX - resetTargetX < 4) {
				scrollX = resetTargetX;
			}

			if (resetTargetX == scrollX) {
				scrollFixed = GameScreen.board.segments[0][0] - (GameScreen.percentOf(15, GameScreen.ratioOf(0x80, FlippysFlyingFrenzy.screenWidth)) << 8);
				scrollX = (int) (scrollFixed >> 8);
				scrollTemp = scrollX;
				resetting = false;
				resetJustCompleted = true;
			}
		}

		// This value is temporary; scrollX is recomputed from scrollFixed a few lines below.
		scrollX = scrollTemp;
		
		if (!resetting && !resetJustCompleted) {
			scrollFixed += (long) moveTime;
		}

		scrollX = (int) (scrollFixed >> 8);
		viewport.x = scrollX;
		viewport.y = scrollY;
		scrollTemp = scrollX;
		
		// For the first 10 frames of an explosion the camera shakes by a table value divided by
		// 50, with the sign alternating each frame. It is applied after viewport and scrollTemp
		// are set, so only drawing shifts.
		if (GameScreen.board != null && GameScreen.board.exploding && GameScreen.frameCount - GameScreen.board.blastFrame < 10) {
			int shake = ResourceLoader.shortData[ResourceLoader.shortData.length / 4 + (GameScreen.frameCount - GameScreen.board.blastFrame) * 4 + 50] / 50;
			
			if (GameScreen.frameCount % 2 == 0) {
				scrollX -= shake;
				return;
			}
			
			scrollX += shake;
		}
	}

	public final void update() {
		if (Rope.levelCounter > 2) {
			// Moves pending points from Rope.levelCounter into Rope.frameCounter, which renderHud
			// prints, a third at a time: 90 pending adds 30, then 20, then 13. Two or fewer move
			// all at once.
			int delta = Rope.levelCounter / 3;
			Rope.frameCounter += delta;
			Rope.levelCounter -= delta;
		} else {
			Rope.frameCounter += Rope.levelCounter;
			Rope.levelCounter = 0;
		}
		
		if (scrollX > finishDistance) {
			Rope.frameCounter += Rope.levelCounter;
			Rope.levelCounter = 0;
			GameScreen.clearLevel();
		}

		if (bossActive) {
			// The bubble eases toward 20 pixels plus its own width ahead of the ball, closing an
			// eighth of the gap per call, then locks there. While locked, past 30 frames and in
			// screen state 0, 200 points are queued; the two modulo tests together hold only when
			// frameCount % 20 == 0, so once every 20 frames.
			if (bossYTwo > GameScreen.board.ballPos[0] + 20 + alertBubble.clipWidth) {
				bossYTwo -= (bossYTwo - (GameScreen.board.ballPos[0] + 20 + alertBubble.clipWidth)) / 8;
			} else {
				bossYTwo = GameScreen.board.ballPos[0] + 20 + alertBubble.clipWidth;

				if (GameScreen.frameCount - bossStartTime > 30 && GameScreen.screenState == 0 && GameScreen.frameCount % 20 < 7 && GameScreen.frameCount % 20 == 0) {
					Rope.levelCounter += 200;
				}
			}
		}

		// Parallax offsets that drawBackground reads: half of scrollX for the hill strip and an
		// eighth for the clouds.
		cloudOffset = scrollX >> 1;
		cloudStep = scrollX >> 3;

		for (int c = 0; c < cloudPositions.length; c += 3) {
			// A cloud more than 50 pixels past the left edge in parallax space returns at the
			// right with a new y offset. Otherwise it drifts by its own step on every other frame.
			if (cloudPositions[c] - cloudStep < -50) {
				cloudPositions[c] = cloudStep + FlippysFlyingFrenzy.screenWidth;
				cloudPositions[c + 1] = nextRandom() % 10;
			} else {
				if (GameScreen.frameCount % 2 == 0) {
					cloudPositions[c] -= cloudPositions[c + 2];
				}
			}
		}

		// Advances the obstacle window by at most one per call, once its first obstacle is 100
		// pixels behind the camera.
		if (obstacles[firstObstacle] != null && obstacles[firstObstacle].x < scrollX - 100) {
			firstObstacle++;
		}

		// Targets are cleared before checkCollisions, so when render reads them they reflect only
		// this frame's contacts.
		clearTargets();
		
		if (!GameScreen.transitioning && GameScreen.screenState == 0) {
			checkCollisions();
		}

		// Collisions are tested against positions from the previous update, and objects and
		// particles move afterwards.
		updateObjects();
		updateParticles(projectiles);
		updateParticles(effects);
		updateSparks();
		
		if (GameScreen.board != null && GameScreen.board.boosting && GameScreen.frameCount % 2 == 0) {
			spawnParticle(1, -1, -1, false);
		}
		
		// While Rope.lastLevel exceeds 200, a mode 0 spark is requested every 20 frames. Those are
		// even frames, so spawnParticle fills it.
		if (Rope.lastLevel > 200 && GameScreen.frameCount % 20 == 0) {
			spawnParticle(0, -1, -1, false);
		}
	}

	/**
	 * Runs per-kind behaviour for the object window unless resetting. Kind 4 drops only within a
	 * band around the camera, kinds 7, 11, 13 and 16 act only once near or on screen, and kinds 8,
	 * 12 and 21 emit particles at fixed frame intervals.
	 */
	private void updateObjects() {
		if (resetting) {
			return;
		}

		for (int index = firstObject; index < firstObject + objectWindow; index++) {
			if (objects[index] != null) {
				switch (objects[index].kind) {
					case 4:
						if (objects[index].x > scrollX - 60 && objects[index].x < scrollX + 0x80 + 30) {
							updateDropper(objects[index]);
						} 
						break;
						
					case 7:
						if (objects[index].x >= scrollX - 30) {
							updateSeeker(objects[index]);
						} 
						break;
						
					case 8:
						if (GameScreen.frameCount % 2 == 0) {
							spawnParticle(6, objects[index].x + 5, objects[index].y + 6, false);
						} 
						break;
						
					case 11:
						if (objects[index].x >= scrollX - 30) {
							updateHoming(objects[index]);
						}
						break;
						
					case 12:
						if (GameScreen.frameCount % 8 == 0) {
							spawnParticle(51, objects[index].x + 7, objects[index].y, true);
						}
						break;
						
					case 13:
						if (objects[index].x >= scrollX - 30 && objects[index].intersects(viewport)) {
							wobbleObject(objects[index]);
						}
						break;
						
					case 16:
						if (objects[index].x >= scrollX - 30 && objects[index].intersects(viewport)) {
							updateFlyIn(objects[index]);
						}
						break;
						
					case 21:
						if (GameScreen.frameCount % 6 == 0) {
							spawnParticle(1, objects[index].x, objects[index].y, true);
						}
						break;
						
					default:
						break;
				}
				
				// Letting the most recently collected object scroll 25 pixels off screen ends the
				// combo.
				if (objects[index].x + objects[index].width < viewport.x - 25 && index == recentObjects[1]) {
					comboCount = 0;
				}
				
				// The loop bound rereads firstObject, so when the start advances, the next index
				// is again the start; a run of passed objects can advance it several steps in one
				// call, and a null slot ends the run. Kind 7 gets a 150-pixel margin and other
				// kinds 60, measured from originX.
				if ((objects[index].originX + objects[index].width < viewport.x - 60 && objects[index].kind != 7 || objects[index].originX + objects[index].width < viewport.x - 150 && objects[index].kind == 7) && index == firstObject) {
					firstObject++;
				}
			}
		}
	}

	/**
	 * Once the object is within 10 pixels of the right screen edge, it sets dead, which here marks
	 * the flight as started, and records the frame. From then on it and its collision box move 2
	 * pixels left per call.
	 */
	private static void updateFlyIn(BoundingBox object) {
		if (object.x < scrollX + FlippysFlyingFrenzy.screenWidth + 10 && !object.dead) {
			object.dead = true;
			object.timer = GameScreen.frameCount;
		}
		
		if (object.dead) {
			object.x -= 2;
			object.prevX -= 2;
		}
	}

	/**
	 * Gives the object a random phase in timer the first time. Each call then moves it and its
	 * collision point 1 pixel left and bobs them by bounceOffsets at that phase.
	 */
	private static void wobbleObject(BoundingBox object) {
		if (object.timer == 0) {
			object.timer = Math.abs(FlippysFlyingFrenzy.random.nextInt());
		}

		byte yShift = bounceOffsets[(GameScreen.frameCount + object.timer) % bounceOffsets.length];
		object.x--;
		object.y -= yShift;
		object.prevX--;
		object.prevY -= yShift;
	}

	/**
	 * True when the box meets the collision box of any obstacle in the window. updateParticles
	 * uses it to stop mode 0 rows.
	 */
	private boolean collidesHazard(BoundingBox object) {
		for (int index = firstObstacle; index < firstObstacle + obstacleWindow; index++) {
			if (obstacles[index] != null && obstacles[index].intersectsPrev(object)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Credits one contact with an object and does nothing while the board explodes.
	 * checkCollisions calls it on every overlapping frame, so points accrue per frame, but
	 * recentObjects makes an object count toward the combo only once in a row.
	 */
	private static void collectObject(int object_index) {
		if (!GameScreen.board.exploding) {
			Rope.levelCounter += heightTable[objects[object_index].kind] / 6;
			Rope.lastLevel += heightTableCopy[objects[object_index].kind] / 6;

			// Rope.currentFrame rises at most one step per contact and never past the
			// second-to-last index of Rope.hookSpeeds.
			if (Rope.lastLevel > Rope.hookSpeeds[Rope.currentFrame] && Rope.currentFrame < Rope.hookSpeeds.length - 2) {
				Rope.currentFrame++;
			}

			if (recentObjects[recentObjects.length - 1] != object_index) {
				recentObjects[0] = recentObjects[1];
				recentObjects[1] = object_index;
				comboCount++;

				// From the third distinct object on, each adds a bonus of comboCount * 20: 60,
				// then 80.
				if (comboCount > 2) {
					lastComboTime = GameScreen.frameCount;
					Rope.levelCounter += comboCount * 20;
				}
			}

			// Past the first step and below the last threshold, there is a 5 percent chance of a
			// forced burst. Between hookSpeeds[0] and hookSpeeds[1] a burst is always requested.
			if (Rope.currentFrame > 0 && Rope.lastLevel < Rope.hookSpeeds[Rope.hookSpeeds.length - 1] && Math.abs(FlippysFlyingFrenzy.random.nextInt() % 100) < 5) {
				forceSpawn = true;
			}

			if (Rope.lastLevel > Rope.hookSpeeds[0]) {
				if (Rope.lastLevel < Rope.hookSpeeds[1]) {
					forceSpawn = true;
				}
				
				if (Rope.lastLevel < Rope.hookSpeeds[1]) {
					Math.abs(FlippysFlyingFrenzy.random.nextInt() % 100);
				}
			}
			
		}
	}

	/**
	 * Zeroes every slot of projectiles and effects, alive flags included; the ten particles rows
	 * are left alone.
	 */
	public static void clearParticles() {
		for (int idx = 0; idx < projectiles.length; idx++) {
			if (projectiles[idx] != null) {
				for (int c = 0; c < projectiles[idx].length; c++) {
					projectiles[idx][c] = 0;
				}
			}
		}

		for (int idx = 0; idx < effects.length; idx++) {
			if (effects[idx] != null) {
				for (int c = 0; c < effects[idx].length; c++) {
					effects[idx][c] = 0;
				}
			}
		}
	}

	/**
	 * Clears the boss and particles, re-arms dropped kind 4 objects at their start, returns kind
	 * 13 objects to their origin, and begins the eased scroll back to resetTargetX that
	 * updateScroll performs. The obstacle window restarts at 0 and skips obstacles more than 30
	 * pixels behind the target.
	 */
	public static void restartRun() {
		bossStartTime = -1;
		bossActive = false;
		bossYTwo = -1;
		magnetIndex = -1;
		clearParticles();
		firstObstacle = 0;
		
		for (int index = firstObject; index < firstObject + objectWindow; index++) {
			if (objects[index] != null && objects[index].kind == 4 && objects[index].dead) {
				objects[index].dead = false;
				objects[index].y = 12;
				objects[index].x = objects[index].originX + GameScreen.percentOf(80, 60);
				objects[index].y = GameScreen.percentOf(objects[index].originY + ResourceLoader.shortData[(80 + objects[index].originX - objects[index].x) % ResourceLoader.shortData.length] / 5, 0x3c);
				objects[index].prevY = objects[index].y;
				objects[index].prevX = objects[index].x;
				objects[index].timer = 0;
				continue;
			}
			
			if (objects[index] != null && objects[index].kind == 13) {
				objects[index].y = objects[index].originY;
				objects[index].x = objects[index].originX;
				objects[index].prevY = objects[index].originY;
				objects[index].prevX = objects[index].originX;
				continue;
			}
			
			// Same chained window advance as in updateObjects, but using x with no margin. The
			// continue statements skip this for kinds 4 and 13, so such an object at the window
			// start ends the chain.
			if (objects[index] != null && objects[index].x + objects[index].width < viewport.x && index == firstObject) {
				firstObject++;
			}
		}
		
		resetTargetX = scrollX - 180;
		
		if (resetTargetX < 0) {
			resetTargetX = 0;
		}

		// Stops at the first obstacle within 30 pixels of the target, or at a null slot.
		for (; obstacles[firstObstacle] != null && obstacles[firstObstacle].x < resetTargetX - 30; firstObstacle++) {
			;
		}

		// updateObjects and checkCollisions pause until updateScroll finishes the ease.
		resetting = true;
		lastComboTime = -1;
		comboCount = 0;
		
		recentObjects[0] = -2;
		recentObjects[1] = -2;
	}

	/**
	 * Tests the player and ball against window objects that meet the viewport, plus every kind 9
	 * object. state 0 uses circles, 2 lines and 1 boxes. Nothing runs while a splash screen is
	 * shown or the camera is resetting.
	 */
	private void checkCollisions() {
		if (FlippysFlyingFrenzy.splashScreen == null && !resetting) {
			for (int idx = firstObject; idx < firstObject + objectWindow; idx++) {
				if (objects[idx] != null && (objects[idx].intersects(viewport) || objects[idx].kind == 9)) {
					if (objects[idx].state == 0) {
						// Circle test on the collision centre: with prevWidth 12 and playerRadius
						// 8, the player touches when dx² + dy² < (6 + 8)² = 196.
						int xPlayer = Math.abs(objects[idx].prevX - GameScreen.board.playerPos[0]);
						int yPlayer = Math.abs(objects[idx].prevY - GameScreen.board.playerPos[1]);
						int playerHalf = objects[idx].prevWidth / 2;
						int playerRadius = GameScreen.board.playerRadius;
						boolean playerTouches = distSq(xPlayer, yPlayer) < (playerHalf + playerRadius) * (playerHalf + playerRadius);
						int xBall = Math.abs(objects[idx].prevX - GameScreen.board.ballPos[0]);
						int yBall = Math.abs(objects[idx].prevY - GameScreen.board.ballPos[1]);
						int ballHalf = objects[idx].prevWidth / 2;
						int ballRadius = GameScreen.board.ballRadius;
						boolean ballTouches = distSq(xBall, yBall) < (ballHalf + ballRadius) * (ballHalf + ballRadius);

						if (playerTouches || ballTouches) {
							// Effects repeat on every frame of overlap unless a frame modulo or a
							// flag gates them.
							switch (objects[idx].kind) {
								default:
									break;

								case 1:
									if (playerTouches) {
										collectObject(idx);

										if (GameScreen.frameCount % 4 == 0) {
											spawnParticle(19, GameScreen.board.playerPos[0], GameScreen.board.playerPos[1], true);
										}
									}
									if (ballTouches) {
										GameScreen.board.hitBall();
									}
									break;

								case 5:
									if (playerTouches) {
										collectObject(idx);

										if (GameScreen.frameCount % 2 == 0) {
											spawnParticle(0, -1, -1, false);
										}

										GameScreen.board.hitPlayer();
									}
									if (ballTouches) {
										GameScreen.board.hitBall();
									}
									break;

								case 18:
									if (playerTouches) {
										collectObject(idx);
										spawnParticle(0, -1, -1, false);

										if (GameScreen.frameCount % 5 == 0) {
											GameScreen.board.hitPlayer();
										}
									}
									
									if (ballTouches) {
										GameScreen.board.hitBall();
									}
									break;

								case 10:
									if (playerTouches) {
										collectObject(idx);
										if (GameScreen.frameCount % 2 == 0) {
											spawnParticle(19, GameScreen.board.playerPos[0], GameScreen.board.playerPos[1], true);
										}
									}
									
									if (ballTouches) {
										GameScreen.board.hitBall();
									}
									break;

								case 6:
									if (playerTouches) {
										collectObject(idx);
										spawnParticle(0, -1, -1, false);
										GameScreen.board.hitPlayer();
									}
									
									if (ballTouches) {
										GameScreen.board.hitBall();
									}
									break;

								case 12:
									if (playerTouches) {
										collectObject(idx);
										forceSpawn = true;
										spawnParticle(0, -1, -1, false);
										forceSpawn = true;
										spawnParticle(0, -1, -1, false);
										GameScreen.board.hitPlayer();
									}
									
									if (ballTouches) {
										GameScreen.board.hitBall();
									}
									break;

								case 20:
									if (playerTouches) {
										collectObject(idx);
										forceSpawn = true;
										forceSpawn = true;
										spawnParticle(0, -1, -1, false);
										forceSpawn = true;
										spawnParticle(0, -1, -1, false);
										
										if (GameScreen.frameCount % 5 == 0) {
											GameScreen.board.hitPlayer();
										}
									}
									if (ballTouches) {
										GameScreen.board.hitBall();
									}
									break;

								case 21:
									if (playerTouches) {
										collectObject(idx);
										spawnParticle(0, -1, -1, false);
										GameScreen.board.hitPlayer();
									}
									
									if (ballTouches) {
										GameScreen.board.hitBall();
									}
									break;

								case 11:
									if (playerTouches) {
										collectObject(idx);
										
										if (!objects[idx].blinking) {
											startHoming(objects[idx]);
										}
										
										spawnParticle(0, -1, -1, false);
										GameScreen.board.hitPlayer();
									}
									break;

								case 7:
									if (playerTouches || ballTouches) {
										// lockTarget starts the countdown on first contact.
										// Collection needs the elapsed frames divided by 1000 /
										// GameScreen.frameDelay to equal 4; with frameDelay 50
										// that is frames 80 to 99 after locking.
										lockTarget(objects[idx], -1, -1);
										int step;
										if (objects[idx].blinking && playerTouches && (step = (int) ((GameScreen.frameCount - objects[idx].timer) / (1000L / GameScreen.frameDelay))) == 4) {
											collectObject(idx);

											if (GameScreen.frameCount % 2 == 0) {
												spawnParticle(19, GameScreen.board.playerPos[0], GameScreen.board.playerPos[1], true);
												spawnParticle(0, -1, -1, false);
											}
										}
									}
									break;

								case 15:
									if (playerTouches) {
										collectObject(idx);

										if (GameScreen.frameCount % 2 == 0) {
											spawnParticle(19, GameScreen.board.playerPos[0], GameScreen.board.playerPos[1], true);
										}

										targetA = objects[idx];
									}
									
									if (ballTouches) {
										targetB = objects[idx];
										GameScreen.board.hitBall();
									}
									break;

								case 8:
									if (playerTouches) {
										collectObject(idx);
										
										if (GameScreen.frameCount % 2 == 0) {
											spawnParticle(19, GameScreen.board.playerPos[0], GameScreen.board.playerPos[1], true);
										}
									}
									
									if (ballTouches) {
										GameScreen.board.hitBall();
									}
									break;

								case 19:
									if (playerTouches) {
										// The boss starts only once, with the bubble 300 pixels
										// ahead of the ball.
										if (!bossActive) {
											bossStartTime = GameScreen.frameCount;
											bossActive = true;
											bossYTwo = GameScreen.board.ballPos[0] + 300;
										}

										GameScreen.board.hitPlayer();
									}
									break;

								case 13:
									if (objects[idx].active) {
										if (playerTouches) {
											collectObject(idx);
											GameScreen.board.hitPlayer();
										}
										
										if (ballTouches) {
											GameScreen.board.hitBall();
											objects[idx].active = false;
										}
									}
									break;

								case 14:
									// A triggered rope scores, and hits the ball, only in the 10
									// frames after its trigger frame.
									if (playerTouches && GameScreen.frameCount - objects[idx].targetIndex < 10 && objects[idx].targetIndex != -1) {
										collectObject(idx);
										spawnParticle(19, GameScreen.board.playerPos[0], GameScreen.board.playerPos[1], true);
										spawnParticle(0, -1, -1, false);
									}
									
									if (ballTouches && GameScreen.frameCount - objects[idx].targetIndex < 10 && objects[idx].targetIndex != -1) {
										GameScreen.board.hitBall();
									}
									break;
							}
						}
					} else if (objects[idx].state == 2) {
						boolean playerTouches = lineHits(GameScreen.board.playerPos[0], GameScreen.board.playerPos[1], objects[idx], 10, true);
						boolean ballTouches = lineHits(GameScreen.board.ballPos[0], GameScreen.board.ballPos[1], objects[idx], GameScreen.board.ballRadius, false);

						switch (objects[idx].kind) {
							default:
								break;

							case 9:
								if (playerTouches) {
									collectObject(idx);
									rideTarget = objects[idx];
									
									if (GameScreen.frameCount % 2 == 0) {
										spawnParticle(19, GameScreen.board.playerPos[0], GameScreen.board.playerPos[1], true);
									}
								}
								
								if (ballTouches) {
									GameScreen.board.hitBall();
								}
								break;

							case 14:
								if (playerTouches) {
									collectObject(idx);
									
									// The first player touch stores the trigger frame and switches
									// to state 0. Later frames then use the circle test at prevX,
									// prevY set by spawnObject.
									if (objects[idx].targetIndex == -1) {
										objects[idx].targetIndex = GameScreen.frameCount;
										objects[idx].state = 0;
									}
								}
								break;
						}
					} else if (objects[idx].state == 1) {
						boolean playerTouches = objects[idx].intersectsPrev(GameScreen.board.playerBox);
						boolean ballTouches = objects[idx].intersectsPrev(GameScreen.board.ballBox);

						if (playerTouches || ballTouches) {
							switch (objects[idx].kind) {
								case 3:
									if (playerTouches) {
										collectObject(idx);
										
										if (GameScreen.frameCount % 2 == 0) {
											spawnParticle(19, GameScreen.board.playerPos[0], GameScreen.board.playerPos[1], true);
										}
										
										hookTarget = objects[idx];
									}
									
									if (ballTouches) {
										ballTarget = objects[idx];
										GameScreen.board.hitBall();
									}
									break;

								case 17:
									if (playerTouches) {
										collectObject(idx);
										
										if (GameScreen.frameCount % 2 == 0) {
											GameScreen.board.hitPlayer();
										}
										
										spawnParticle(0, -1, -1, false);
										spawnParticle(0, -1, -1, false);
									}
									break;

								case 16:
									// The blinking flag makes this happen once per object: 36
									// radial mode 7 sparks, two mode 19 rows, ten forced mode 0
									// rows and ten mode 101 sparkles, then boost(2000). A ball
									// touch also sets blinking, which blocks later player
									// collection.
									if (playerTouches && !objects[idx].blinking) {
										collectObject(idx);
										objects[idx].blinking = true;
										
										for (int i = 0; i < 36; i++) {
											spawnParticle(7, objects[idx].x, objects[idx].y, false);
										}
										spawnParticle(19, -1, -1, true);
										spawnParticle(19, -1, -1, true);
										for (int i = 0; i < 10; i++) {
											forceSpawn = true;
											spawnParticle(0, -1, -1, false);
											spawnParticle(101, objects[idx].x, objects[idx].y, false);
										}
										GameScreen.board.boost(2000);
									}
									if (ballTouches && !objects[idx].blinking) {
										objects[idx].blinking = true;
										GameScreen.board.hitBall();
									}
									break;

								case 4:
									if (playerTouches) {
										collectObject(idx);
										spawnParticle(0, -1, -1, false);
										GameScreen.board.boost(6000);
									}
									
									if (ballTouches) {
										GameScreen.board.hitBall();
									}
									break;

								case 2:
									if (playerTouches) {
										// hitFlag holds only until the next clearTargets.
										hitFlag = true;
										collectObject(idx);
									}
									break;

								default:
									break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tests a point against the segment from x, y to velX, velY. For the player (doFlash true) the
	 * distance to the line must be within cutoff and the player box must meet the segment's
	 * bounding box. For the ball the distance must be within cutoff and the ball centre inside
	 * that box grown by half the ball radius. If x equals velX, width is 0 and the long division
	 * below throws ArithmeticException.
	 */
	private boolean lineHits(long origin_x, long origin_y, BoundingBox line, int cutoff, boolean doFlash) {
		int flash = 0;
		long flashOffsetX = origin_x - Math.min(line.x, line.velX);
		// The y reference is -velY when the end lies left of the start, otherwise the start y. The
		// offset is then forced to zero or below.
		long flashOffsetY = origin_y - (line.velX < line.x ? (long) (-line.velY) : (long) line.y);
		if (flashOffsetY > 0L) {
			flashOffsetY *= -1L;
		}
		long width = Math.abs(line.velX - line.x);
		long height = Math.abs(line.velY - line.y);
		BoundingBox flashCircle;
		if (doFlash) {
			flashCircle = new BoundingBox(Math.min(line.x, line.velX), Math.min(line.y, line.velY), (int) width, (int) height);
		} else {
			flashCircle = new BoundingBox(Math.min(line.x, line.velX) - GameScreen.board.ballRadius / 2, Math.min(line.y, line.velY) - GameScreen.board.ballRadius / 2, (int) width + GameScreen.board.ballRadius / 2, (int) height + GameScreen.board.ballRadius / 2);
		}

		// distance from the point to the line through the segment, in 16.16 fixed point
		long diamC = (height << 16) / width;
		// For a segment rising 50 over 100, the slope is 32768. With point offsets dx 50 and dy
		// -30, the numerator is |-32768 * 50 + 30 * 65536| = 327680, or 5 after the shift. The
		// divisor squares only the integer part of the negated slope, which here is -1.
		long num = Math.abs(diamC * -1L * flashOffsetX + 0L - (flashOffsetY << 16));
		long divisor = ResourceLoader.sqrtNewton((diamC * -1L >> 16) * (diamC * -1L >> 16) + 1L);
		if ((flash = (int) ((num >> 16) / divisor)) <= cutoff && GameScreen.board.playerBox.intersects(flashCircle) && doFlash) {
			return true;
		}

		if (flash <= cutoff && flashCircle.contains(GameScreen.board.ballPos[0], GameScreen.board.ballPos[1]) && !doFlash) {
			return true;
		}
		return false;
	}

	private void clearTargets() {
		// Resets all per-frame contact state. update calls it before checkCollisions refills it.
		hitFlag = false;
		hookTarget = null;
		ballTarget = null;
		targetA = null;
		targetB = null;
		rideTarget = null;
		tempObjects[0] = null;
	}

	/**
	 * Squared length; components above 46340 overflow int.
	 */
	private static int distSq(int p_x, int y) {
		return p_x * p_x + y * y;
	}

	private static void drawFinish(Graphics graphics, int posX, int p_y) {
		bossSprites[0].frameIndex = 0;
		bossSprites[0].setPosition(posX, p_y);
		bossSprites[0].paint(graphics);
	}

	/**
	 * The first call, made once the object is near the camera, sets dead to mark the drop as
	 * started, records the frame, and places the object 0x30 right of its origin with y from the
	 * table. While y stays greater than originY it moves left by a step that grows with elapsed
	 * frames, y follows the table at the new x, and the collision box is recentred. Once y is at
	 * or above originY it stops.
	 */
	private static void updateDropper(BoundingBox object) {
		if (!object.dead) {
			object.dead = true;
			object.timer = GameScreen.frameCount;
			object.y = GameScreen.percentOf(object.originY + ResourceLoader.shortData[(80 + object.originX - object.x) % ResourceLoader.shortData.length] / 5, 60);
			object.x = object.originX + 0x30;
		}
		if (object.dead && object.y > object.originY) {
			int offset = GameScreen.frameCount - object.timer;
			// The step comes from half the elapsed frames in 8-bit fixed point through
			// GameScreen.percentOf, so it grows as the drop goes on.
			int step = GameScreen.percentOf(offset / 2 << 8, 50) >> 8;
			object.x -= step;
			object.y = GameScreen.percentOf(object.originY + ResourceLoader.shortData[(80 + object.originX - object.x) % ResourceLoader.shortData.length] / 5, 75);
			object.prevX = object.x - object.prevWidth / 2;
			object.prevY = object.y - object.prevHeight / 2;
		}
	}

	/**
	 * Drives kind 7 objects once locked. When more than 3 frames have passed since lastIndex, an
	 * active object within half its width makes it flip slot 4 if it is moving toward that object,
	 * and start falling if it lies lower while rising. An unlocked kind 7 it meets is locked with
	 * its own speeds. Position follows updateSpike.
	 */
	private void updateSeeker(BoundingBox object) {
		if (!object.dead) {
			object.dead = true;
		}
		if (object.blinking) {
			BoundingBox seeking;
			seeking = findObjectNear(object.prevX, object.prevY, object.width / 2, -1, object);
			if (seeking != null && GameScreen.frameCount - object.lastIndex > 3) {
				if (object.x < seeking.x && object.data[4] == -1) {
					object.data[4] = 1;
					if (object.y > seeking.y && object.data[7] == -1) {
						object.data[7] = 1;
					}
				}
				if (object.x > seeking.x && object.data[4] == 1) {
					object.data[4] = -1;
					if (object.y > seeking.y && object.data[7] == -1) {
						object.data[7] = 1;
					}
				}
				object.lastIndex = GameScreen.frameCount;

				if (seeking.kind == 7 && !seeking.blinking) {
					lockTarget(seeking, object.data[2], object.data[3]);
				}
			}

			updateSpike(object.data);
			int step;
			// Uses the same elapsed measure as checkCollisions: the collision size is 30 during
			// step 4 and 0 after it.
			if ((step = (int) ((GameScreen.frameCount - object.timer) / (1000L / GameScreen.frameDelay))) == 4) {
				object.prevWidth = 30;
				object.prevHeight = 30;
			}
			if (step > 4) {
				object.prevWidth = 0;
				object.prevHeight = 0;
			}
			object.x = object.data[0] >> 8;
			object.y = object.data[1] >> 8;
			object.prevX = object.x;
			object.prevY = object.y;
		}
	}

	/**
	 * Gives a kind 11 object particle-style motion: fixed-point position, half the board's
	 * sideways speed, upward speed 0x640, and a rightward direction (slot 4 = -1). data[8] records
	 * the start frame that drawObjects uses for the fire frame.
	 */
	private static void startHoming(BoundingBox object) {
		object.blinking = true;
		object.timer = GameScreen.frameCount;
		object.data = new int[10];
		object.data[0] = object.x << 8;
		object.data[1] = object.y << 8;
		object.data[2] = Math.abs(GameScreen.board.speedX[4] >> 1);
		object.data[3] = 0x640;
		object.data[4] = -1;
		object.data[6] = 4 + nextRandom() % 3;
		object.data[7] = -1;
		object.data[8] = GameScreen.frameCount;
	}

	/**
	 * Marks the object in range, then copies the updateSpike motion into its drawn and collision
	 * position while it is blinking.
	 */
	private static void updateHoming(BoundingBox object) {
		if (!object.dead) {
			object.dead = true;
		}
		if (object.blinking) {
			updateSpike(object.data);

			object.x = object.data[0] >> 8;
			object.y = object.data[1] >> 8;
			object.prevX = object.x;
			object.prevY = object.y;
		}
	}

	/**
	 * One-shot: only an object not yet blinking gets motion data, with the current frame as timer.
	 * -1 for either offset derives that speed from the board's speed, with 0x4b0 added sideways.
	 * Horizontally it moves the same way as the board.
	 */
	private static void lockTarget(BoundingBox object, int xOffset, int yOffset) {
		if (!object.blinking) {
			object.blinking = true;
			object.timer = GameScreen.frameCount;
			object.data = new int[10];
			object.data[0] = object.x << 8;
			object.data[1] = object.y << 8;
			
			if (xOffset == -1) {
				object.data[2] = 0x4b0 + Math.abs(GameScreen.board.speedX[4]);
			} else {
				object.data[2] = xOffset;
			}
			
			if (yOffset == -1) {
				object.data[3] = 10 + Math.abs(GameScreen.board.speedY[4]);
			} else {
				object.data[3] = yOffset;
			}
			
			object.data[4] = -1;
			
			if (GameScreen.board.speedX[4] < 0) {
				object.data[4] = 1;
			}
			
			object.data[6] = 4 + nextRandom() % 3;
			object.data[7] = -1;
		}
	}

	/**
	 * Shared motion for objects with data; null data means nothing moves. Rising speed loses a
	 * quarter per frame while at or above 200: from 1600 it goes 1200, 900, 675, 507, 381, 286,
	 * 215, then 162 turns it to falling. Falling gains a quarter per frame until groundLevel,
	 * where y is clamped, the object is set rising again, and both speeds drop to a third, so it
	 * bounces lower until the motion dies out.
	 */
	public static void updateSpike(int buffer[]) {
		if (buffer == null) {
			return;
		}
		
		if (buffer[2] != 0) {
			if (buffer[4] > 0) {
				buffer[0] -= buffer[2];
			} else {
				buffer[0] += buffer[2];
			}
		}
		
		if (buffer[3] >= 200 && buffer[7] == -1) {
			buffer[1] -= buffer[3];
			buffer[3] -= buffer[3] / 4;
		} else if (buffer[3] < 200 && buffer[7] == -1) {
			buffer[7] = 1;
		} else if (buffer[1] >> 8 < groundLevel) {
			buffer[1] += buffer[3];
			buffer[3] += buffer[3] / 4;
		}
		
		if (buffer[1] >> 8 >= groundLevel) {
			buffer[1] = groundLevel << 8;
			buffer[7] = -1;
			buffer[2] /= 3;
			buffer[3] /= 3;
		} 
	}

	/**
	 * Returns the next of the 20 stored values. The wrap check comes before the read, so randomPos
	 * always indexes inside the table.
	 */
	private static int nextRandom() {
		if (randomPos > randomTable.length - 1) {
			randomPos = 0;
		}

		return randomTable[randomPos++];
	}

	/**
	 * Appends a kind 101 box at x with its top at bossY + 24, 12 wide and 36 shorter than the boss
	 * frame, and shifts its collision x right by 13. The constructor must have loaded
	 * bossSprites[0], and obstacleCount must be below 30.
	 */
	public static void addObstacle(int x) {
		obstacles[obstacleCount] = new BoundingBox(x, bossY + 24, 12, bossSprites[0].frames[0].getHeight() - 36);
		obstacles[obstacleCount].kind = 101;
		obstacles[obstacleCount].prevX += 13;
		obstacleCount++;
	}
}

/*
 * Runs one scrolling level: it loads the level's sprites, keeps obstacles, background trees and
 * three particle pools in static arrays, and advances and draws them each frame. tick runs the
 * game logic: coins drain into the score, the level-end check, the talisman, parallax and
 * decorations, collision tests, object motion and particle physics. update moves the camera along
 * scrollPos, including the eased rewind that resetLevel starts. paint draws the world and paintHud
 * draws the overlay, sparks and HUD. All positions are world coordinates and every draw subtracts
 * cameraX and realY. Player contacts feed coins, damage and combo counters kept in Player2.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Most fields are static and shared by all users. The constructor also writes many of those
 * statics, so a second instance reloads every sprite and re-runs the layout for the current screen
 * height.
 */
public final class GameLevel {

    /**
     * Colours sampled from single pixels of the ground and canopy sprites in the constructor;
     * paintBackground fills the areas beyond each strip with them so the strips appear to reach
     * the screen edge.
     */
    private static int groundColorBottom,groundColorFront;
    private static int treeColorTop,treeColorMid,treeColorBack;
    /**
     * Digit font: drawNumber uses the character minus '0' as the frame index, so frame n must hold
     * digit n.
     */
    private static Sprite fontSprite;
    public static Sprite lifeSprite;
    private static Sprite comboOnSprite,comboOffSprite;
    /**
     * Remaining spawns allowed for particle ids 163, 113, 13, 263, 63, 213 and 413. spawnParticles
     * decrements the matching count on each spawn and returns early once it is zero, and
     * startLevel restores these starting values. With a count of 2, a third request for id 113 in
     * the same level writes nothing.
     */
    public static int uses163=2,uses113=2,uses13=2,uses263=1,uses63=1,uses213=1,uses413 = 1;


    /**
     * tick flushes the remaining coins and completes the level once cameraX passes this world x.
     */
    public static int levelEndX = 10000;

    /**
     * cameraX is the world x at the left screen edge and realY the world y at the top edge; every
     * draw routine subtracts them. update copies cameraX into viewRect before it adds any firing
     * shake.
     */
    public static int cameraX, realY;
    /**
     * Camera x that resetLevel sets as the rewind target; update eases the camera back to it while
     * fastForward is set.
     */
    public static int resumeX;
    public static boolean fastForward = false;

    /**
     * Camera position with 8 fractional bits: update adds loops to it and derives cameraX =
     * scrollPos >> 8, so adding 512 moves the camera 2 pixels.
     */
    public static long scrollPos;
    /**
     * Half of the height difference between the screen and a 128-pixel playfield. Integer division
     * gives 16 on a 160-high screen and -4 on a 120-high one; the constructor derives realY from
     * it.
     */
    public static int offsetTop = (FlippysFlyingFrenzy.screenHeight-128)/2;
    /**
     * The rest of that difference, negated: 160 high gives -(160-128-16) = -16, and 120 high gives
     * -(120-128+4) = 4.
     */
    public static int offsetBottom = (FlippysFlyingFrenzy.screenHeight-128-offsetTop)*-1;



    /**
     * World-space rectangle of the visible screen. update moves its x and y with the camera, and
     * it is used to cull particles, drop off-screen spawns and skip off-screen collisions.
     */
    public static Rect viewRect = new Rect(0,0,FlippysFlyingFrenzy.screenWidth,FlippysFlyingFrenzy.screenHeight);
    /**
     * World y of the floor used by particles, grenades, traps and ground objects. On a 160-high
     * screen this start value is 160+16+16-20 = 172, but the constructor replaces it on any screen
     * at least 128 high.
     */
    public static int groundY = FlippysFlyingFrenzy.screenHeight+Math.abs(offsetBottom)+Math.abs(offsetTop) - 20;

    /**
     * Frame of the last collectObject call that got past its launched check; -1 until then.
     */
    public static int lastCollectTick = -1;

    /**
     * Obstacles in the order spawnObject appended them, with objectCount as the next free slot.
     * Only slots firstObject to firstObject+objectWindow-1 are updated, tested and drawn each
     * frame.
     */
    public static Rect[] objects = new Rect[200];
    /**
     * One-slot list drawn in the HUD pass; clearTargets empties it at the start of every tick.
     */
    private Rect[] pendingTargets = new Rect[1];
    /**
     * Background trees, drawn as the small tree layer, which stop blood drops and hold the
     * branches of nearby objects. clearObjects fills all 100 slots, startLevel nulls them and
     * addTree appends at treeCount.
     */
    private static Rect[] trees = new Rect[100];
    public static int objectCount,treeCount;

    /**
     * Ten rising sparks drawn over campfires. Slots are taken at emberCount with no wrap-around,
     * so emberCount has to be zeroed before the ten are spawned again, as startLevel does.
     */
    public static final int[][] embers = new int[10][10];
    public static int emberCount = 0;

    public static Sprite spikesSprite,rockSprite,powerlineSprite,grenadeSprite,
            numbersSprite,lakeSprite,signSprite,logSprite,logsSprite,torchSprite,
            trapSprite,sawSprite,birdieSprite,laserSprite,tripwireSprite,dynamiteSprite,
            batterySprite,barbwireSprite,fireworksSprite,knifeSprite,talismanSprite,
            fanSprite,fanbladeSprite,ironSprite,flamethrowerSprite,thundercloudSprite,
            cuddlesSprite,gigglesSprite,toothySprite;


    /**
     * Flap order 0,1,2,3,2,1, so the wings go down and come back up; drawBirdie advances one entry
     * every two game frames.
     */
    public static final byte[] birdFrames = {0,1,2,3,2,1};


    /**
     * Per-frame vertical steps for a bob. The twelve values sum to zero, so an object stepped
     * through a full cycle ends at its starting height.
     */
    public static final byte[] bobOffsets = {
        0,1,2,2,2,1,0,-1,-2,-2,-2,-1
    };
    /**
     * Indexed by object kind. collectObject adds a sixth of the entry on each frame of contact, so
     * a rock (kind 5, value 10) adds 1 coin per frame and spikes (kind 6, value 50) add 8.
     */
    public static final int[] coinValues = {
        40,90,120,110,140,10,50,170,100,60,130,30,160,30,180,80,150,70,20,200,85,35
    };

    /**
     * Same values as coinValues, also indexed by kind. A sixth of the entry goes to
     * Player2.damage, which drives head changes, gore and defeat in collectObject.
     */
    public static final int[] damageValues = {
        40,90,120,110,140,10,50,170,100,60,130,30,160,30,180,80,150,70,20,200,85,35
    };



    /**
     * Branch frames chosen by updateObjectSide's branchSide: frame 0 for side -1, frame 2 for side
     * 1 and frame 1 for side 0. Each branch also gets a leaf cluster (frame 1) at its end.
     */
    public static Sprite branchesSprite,leafClustersSprite;
    /**
     * firstObject is the first slot still examined and only moves forward as objects fall behind
     * the camera; objectWindow is the number of slots examined from there.
     */
    private static int firstObject = 0,objectWindow = 17;
    /**
     * Start of the five-tree window used for drawing and for blood-drop tree hits.
     */
    private static int firstTree = 0;
    /**
     * Number of trees from firstTree that are drawn and tested by hitsTree.
     */
    private int treeWindow = 5;

    /**
     * Canopy strips for the back, middle and front layers. Each is tiled twice side by side, and
     * the area above it is filled with its sampled colour.
     */
    public Sprite[] treeTopSprites = new Sprite[3];
    /**
     * World rows of the back, middle and front canopies, scaled through GameScreen.percentOf.
     */
    public static int treeTopBackY = GameScreen.percentOf(70, 60), treeTopMidY = GameScreen.percentOf(56, 60),treeTopFrontY = GameScreen.percentOf(32, 60);
    public Sprite cloudsSprite;
    /**
     * Three clouds stored as (frame, world x, y jitter, drift speed). tick drifts and recycles
     * them, and paintBackground draws each at x minus farScroll and 64 plus the jitter.
     */
    public int[] cloudPositions = {
        0,10,0,1, 1,FlippysFlyingFrenzy.screenWidth/2,0,1, 2,FlippysFlyingFrenzy.screenWidth-30,0,1
    };
    public Sprite skySprite;
    public static int skyY;
    /**
     * Ground strips: [0] is drawn at groundBandY and scrolls at nearScroll, [1] is drawn at
     * farGroundY and scrolls at midScroll.
     */
    public Sprite[] groundSprites = new Sprite[2];
    /**
     * World y of the back ground strip. The constructor recomputes it from 128 instead of the
     * screen height when the screen is at least 128 high.
     */
    public static short groundBandY = (short) (FlippysFlyingFrenzy.screenHeight + Math.abs(offsetBottom) + Math.abs(offsetTop) - GameScreen.percentOf(80, 60));
    public static short farGroundY = (short) (FlippysFlyingFrenzy.screenHeight + Math.abs(offsetBottom) + Math.abs(offsetTop) - GameScreen.percentOf(60, 60));
    public Sprite[] farTreeSprites = new Sprite[3];
    /**
     * Row of the far tree strips, set relative to groundBandY and recomputed in the constructor
     * after groundBandY may change.
     */
    public static short farTreeY = (short) (groundBandY - GameScreen.percentOf(28, 60));
    /**
     * Starting x of the repeated far, big and mid tree layers before parallax and wrapping.
     */
    public static final short[] layerOffsets = {15, 60, 120};
    public Sprite leavesSprite;
    /**
     * Six falling leaves stored as (world x, y, dx, dy). tick moves them and respawns any that
     * leave the screen sideways or drop below groundY.
     */
    public int[] leafPositions = {
        0,0,1,2, 90,120,2,1, 30,0,1,2, 90,50,2,1, 89,90,1,2, 190,20,2,1
    };
    /**
     * Tree images by size: [0] for the trees array, [1] for the middle layer and [2] for the big
     * back layer. Each draw routine paints frames 1 and 2 as side parts, then frame 0 on top.
     */
    public static Sprite[] treeSprites = new Sprite[3];
    public static short tree3Y = (short) (groundBandY - GameScreen.percentOf(65, 60));
    public static short tree2Y = (short) (groundBandY - GameScreen.percentOf(85, 60));
    public static short tree1Y = (short) (groundBandY - GameScreen.percentOf(115, 60));
    public Sprite[] flowerSprites = new Sprite[2];
    /**
     * Six flowers stored as (frame, world x, y jitter). paintBackground recycles each one to the
     * right once it scrolls past the left edge.
     */
    public int[] flowerPositions = {
        0,10,0, 1,20,0, 0,FlippysFlyingFrenzy.screenWidth-30,0, 1,FlippysFlyingFrenzy.screenWidth/2,0, 1,110,0, 0,60,0
    };
    public Sprite bushSprite;
    /**
     * Three foreground bushes stored as (frame, x), where x is measured against cameraX*2, so they
     * scroll twice as fast as the camera.
     */
    public int[] bushPositions = {
        0,60, 1,137, 0,237
    };

    private static int particleCapacity = 400;
    /**
     * Main particle ring. spawnParticles takes the slot at particleIndex and wraps at
     * particleCapacity, so the 401st spawn overwrites the oldest slot whether it is alive or not.
     * Record layout: [0],[1] position with 8 fractional bits; [2],[3] horizontal and vertical
     * speed; [4] horizontal direction (positive moves left, -100 stuck on a tree); [5] id; [6]
     * size; [7] vertical phase in most ids (-1 rising); [8] spawn frame; [9] alive flag.
     */
    public static int[][] particles = new int[particleCapacity][10];
    /**
     * Second ring of 50 records with the same layout, used when spawnParticles gets spark=true. It
     * is updated with the main ring but drawn in paintHud, above the objects.
     */
    public static int[][] sparks = new int[50][10];
    private static int particleIndex = 0;
    private static int sparkIndex = 0;
    /**
     * The pool that the latest spawnParticles call wrote into.
     */
    public static int[][] targetParticles;




    /**
     * Scratch rectangle rewritten by object drawing, particle culling and tree tests; its contents
     * are valid only right after they are filled.
     */
    public Rect hitBox = new Rect();

    public static Sprite fireSprite,fireSparkSprite,dustSprite,smokeSprite,
            baloonBlueSprite,baloonRedSprite,baloonYellowSprite,baloonPopSprite,
            bubbleSprite,goreSprite,featherSprite;

    /**
     * Read by balloon particles: once it is set, a balloon at least 149 frames old starts its pop,
     * calls Camera.setPhaseTimes and plays a sound, and it dies after 155 frames.
     */
    public boolean levelDone = false;
    /**
     * Set when the player's tail touches a lake during this tick; clearTargets resets it at the
     * start of every tick.
     */
    public boolean hitTriggered = false;
    /**
     * Objects currently shocking the player's body or chopper, compared by reference in the draw
     * routines. checkCollisions sets them and clearTargets clears them at the start of each tick,
     * so their lightning is drawn only on frames with contact.
     */
    public static Rect powerlineOnBody = null;
    public static Rect powerlineOnChopper = null;
    public static Rect batteryOnBody = null;
    public static Rect batteryOnChopper = null;
    public static Rect laserOnBody = null;

    /**
     * tick flips the sign when offsetTop is negative and realY is 0 or at the full offset span;
     * none of the code shown reads it.
     */
    private int spinDirection = 1;
    /**
     * Slot of the one growing chain particle (id 11), or -1 when none is tracked. The index refers
     * to whichever pool that particle was written into.
     */
    public static int chainIndex = -1;
    /**
     * One-shot flag that gives the next blood or gore particle (physics case 0 or 13) a large
     * random speed. Only those cases clear it, so if a spawn returns early, the flag stays set for
     * the next drop.
     */
    private static boolean bigSpawn = false;
    /**
     * One-shot flag that makes the next case-13 particle start with zero speed; that case clears
     * it.
     */
    private static boolean zeroSize = false;
    /**
     * Twenty ints drawn once in the constructor. nextRandom cycles through them, so the pattern of
     * random effects repeats every twenty calls.
     */
    private static int[] randomTable = new int[20];
    private static int randomIndex = 0;

    /**
     * Parallax offsets set by tick: midScroll is half of cameraX, nearScroll a quarter and
     * farScroll an eighth. For example, cameraX 800 gives 400, 200 and 100.
     */
    private int midScroll;
    private int nearScroll;
    private int farScroll;

    /**
     * Indexes of the last two distinct objects collected, with -2 meaning none. The combo grows
     * only when a new index replaces the last one.
     */
    private static int[] recentObjects = {
        -2,-2
    };
    private static int comboCount = 0;
    /**
     * Camera x kept between updates; the rewind branch computes each eased step into it.
     */
    private int stepX;
    /**
     * Frame when the combo bonus was last paid; the lit combo icons blink for 20 frames after it.
     * With -1 the meter is steady from frame 19 on.
     */
    private static int comboTick = -1;
    /**
     * Damage level above which collectObject defeats the player. The constructor places it 833
     * above the last Player2 threshold.
     */
    private static int bonusDistance = 1200;

    /**
     * Talisman effect. Once picked up, a thundercloud starts 300 pixels ahead of the chopper and
     * closes in; after 30 frames it strikes and pays coins. startLevel and resetLevel switch it
     * off.
     */
    private static boolean talismanActive = false;
    private static int talismanStartTick = -1;
    private static int talismanX = -1;

    /**
     * Seeds the random table before anything calls nextRandom; the ember spawn near the end of
     * this constructor depends on it. Then loads the sprites, lays out the background rows for the
     * screen height, samples the fill colours, starts the embers and places the intro objects and
     * trees.
     */
    public GameLevel() {
        bonusDistance = Player2.thresholds[Player2.thresholds.length-1] + 833;
        for(int i = 0;i < randomTable.length;i++) {
            randomTable[i] = FlippysFlyingFrenzy.random.nextInt();
        }

        skySprite = SpriteLoader.getSprite("Sky.kspr");
        comboOffSprite = SpriteLoader.getSprite("combo_off.kspr");
        comboOnSprite = SpriteLoader.getSprite("combo_on.kspr");
        lifeSprite = SpriteLoader.getSprite("life.kspr");
        fontSprite = SpriteLoader.getSprite("font.kspr");
        // Sprites marked animated get their frame count here. Draw code divides the sheet height
        // by frameCount to get one frame's height, so these counts must match the sprite sheets.
        fontSprite.animated = true;
        fontSprite.frameCount = 10;
        // Centres the sky vertically on the screen; taller screens re-centre it on row 64 below.
        skyY = (FlippysFlyingFrenzy.screenHeight>>1)-(skySprite.height>>1);

        // Screens under 128 high keep the screen-based rows and set realY to |offsetTop|. Taller
        // screens rebuild the rows from a fixed 128-pixel playfield and set realY negative, so
        // world row 0 is drawn offsetTop pixels below the top: 16 pixels on a 160-high screen.
        if(FlippysFlyingFrenzy.screenHeight < 128) realY = Math.abs(offsetTop);
        else {
            realY = -Math.abs(offsetTop);
            groundY = 128-GameScreen.percentOf(20, 60);
            groundBandY = (short) (128-GameScreen.percentOf(80, 60));
            farGroundY = (short) (128- GameScreen.percentOf(60, 60));
            tree3Y = (short) (groundBandY-GameScreen.percentOf(65,60));
            tree2Y = (short) (groundBandY-GameScreen.percentOf(88, 60));
            tree1Y = (short) (groundBandY-GameScreen.percentOf(115, 60));
            skyY = 64-(skySprite.height>>1);
        }
        // Recomputed after the branch because groundBandY may just have changed.
        farTreeY = (short) (groundBandY-GameScreen.percentOf(28, 60));
        System.out.println("OFFSET TOP: "+offsetTop);
        System.out.println("OFFSET BOTTOM: "+offsetBottom);
        System.out.println("realY: "+realY);

        // Obstacle and effect sprites, one per object kind; spawnObject and the draw routines use
        // their frame sizes.
        spikesSprite = SpriteLoader.getSprite("spikes.kspr");
        rockSprite = SpriteLoader.getSprite("rock.kspr");
        powerlineSprite = SpriteLoader.getSprite("powerline.kspr");
        grenadeSprite = SpriteLoader.getSprite("Grenade.kspr");
        numbersSprite = SpriteLoader.getSprite("numbers.kspr");
        numbersSprite.animated = true;
        numbersSprite.frameCount = 5;
        lakeSprite = SpriteLoader.getSprite("lake.kspr");
        signSprite = SpriteLoader.getSprite("sign.kspr");
        logSprite = SpriteLoader.getSprite("log.kspr");
        logsSprite = SpriteLoader.getSprite("logs.kspr");
        torchSprite = SpriteLoader.getSprite("torch.kspr");
        trapSprite = SpriteLoader.getSprite("trap.kspr");
        trapSprite.animated = true;
        trapSprite.frameCount = 4;
        sawSprite = SpriteLoader.getSprite("saw.kspr");
        sawSprite.animated = true;
        sawSprite.frameCount = 3;
        birdieSprite = SpriteLoader.getSprite("birdie.kspr");
        birdieSprite.animated = true;
        birdieSprite.frameCount = 4;
        laserSprite = SpriteLoader.getSprite("laserGadget.kspr");
        laserSprite.animated = true;
        laserSprite.frameCount = 4;
        featherSprite = SpriteLoader.getSprite("feather.kspr");
        featherSprite.animated = true;
        featherSprite.frameCount = 6;
        tripwireSprite = SpriteLoader.getSprite("tripwire.kspr");
        dynamiteSprite = SpriteLoader.getSprite("dynamite.kspr");
        batterySprite = SpriteLoader.getSprite("battery.kspr");
        barbwireSprite = SpriteLoader.getSprite("barbwire.kspr");
        fireworksSprite = SpriteLoader.getSprite("fireworks.kspr");
        knifeSprite = SpriteLoader.getSprite("knife.kspr");
        talismanSprite = SpriteLoader.getSprite("talisman.kspr");
        fanSprite = SpriteLoader.getSprite("fan.kspr");
        fanbladeSprite = SpriteLoader.getSprite("fanblade.kspr");
        fanbladeSprite.animated = true;
        fanbladeSprite.frameCount = 3;
        ironSprite = SpriteLoader.getSprite("iron.kspr");
        flamethrowerSprite = SpriteLoader.getSprite("flamethrower.kspr");
        thundercloudSprite = SpriteLoader.getSprite("thundercloud.kspr");
        cuddlesSprite = SpriteLoader.getSprite("cuddlesIntro.kspr");
        cuddlesSprite.animated = true;
        cuddlesSprite.frameCount = 3;
        gigglesSprite = SpriteLoader.getSprite("gigglesIntro.kspr");
        gigglesSprite.animated = true;
        gigglesSprite.frameCount = 3;
        toothySprite = SpriteLoader.getSprite("toothyIntro.kspr");
        toothySprite.animated = true;
        toothySprite.frameCount = 3;


        treeTopSprites[0] = SpriteLoader.getSprite("TreeTopBack.kspr");
        treeTopSprites[1] = SpriteLoader.getSprite("TreeTopMid.kspr");
        treeTopSprites[2] = SpriteLoader.getSprite("TreeTopFront.kspr");
        groundSprites[0] = SpriteLoader.getSprite("GroundBag.kspr");
        groundSprites[1] = SpriteLoader.getSprite("GroundFront.kspr");
        // Image.getRGB copies the pixel at the given x, y into rgb[0]; the same one-element array
        // is reused for every sample.
        int[] rgb = new int[1];
        groundSprites[1].frames[0].getRGB(rgb, 0, 1, 68, 7, 1, 1);
        groundColorBottom = rgb[0];
        groundSprites[0].frames[0].getRGB(rgb, 0, 1, 56, 3, 1, 1);
        groundColorFront = rgb[0];
        treeTopSprites[2].frames[0].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        treeColorTop = rgb[0];
        treeTopSprites[1].frames[0].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        treeColorMid = rgb[0];
        treeTopSprites[0].frames[0].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        treeColorBack = rgb[0];


        cloudsSprite = SpriteLoader.getSprite("clouds.kspr");
        leafClustersSprite = SpriteLoader.getSprite("leafClusters.kspr");
        branchesSprite = SpriteLoader.getSprite("branches.kspr");
        farTreeSprites[0] = SpriteLoader.getSprite("TreesFarBack01.kspr");
        farTreeSprites[1] = SpriteLoader.getSprite("TreesFarBack02.kspr");
        farTreeSprites[2] = SpriteLoader.getSprite("TreesFarBack03.kspr");
        leavesSprite = SpriteLoader.getSprite("leaves.kspr");
        leavesSprite.animated = true;
        leavesSprite.frameCount = 5;
        treeSprites[2] = SpriteLoader.getSprite("Tree03.kspr");
        treeSprites[1] = SpriteLoader.getSprite("Tree02.kspr");
        treeSprites[0] = SpriteLoader.getSprite("Tree01.kspr");
        flowerSprites[0] = SpriteLoader.getSprite("Flower.kspr");
        flowerSprites[1] = SpriteLoader.getSprite("FlowerCluster.kspr");
        bushSprite = SpriteLoader.getSprite("Bush.kspr");

        fireSprite = SpriteLoader.getSprite("fire.kspr");
        fireSprite.animated = true;
        fireSprite.frameCount = 3;
        fireSparkSprite = SpriteLoader.getSprite("firespark.kspr");
        fireSparkSprite.animated = true;
        fireSparkSprite.frameCount = 4;
        dustSprite = SpriteLoader.getSprite("dust.kspr");
        dustSprite.animated = true;
        dustSprite.frameCount = 6;

        smokeSprite = SpriteLoader.getSprite("smoke.kspr");
        smokeSprite.animated = true;
        smokeSprite.frameCount = 6;
        baloonBlueSprite = SpriteLoader.getSprite("baloonBlue.kspr");
        baloonBlueSprite.animated = true;
        baloonBlueSprite.frameCount = 4;
        baloonRedSprite = SpriteLoader.getSprite("baloonRed.kspr");
        baloonRedSprite.animated = true;
        baloonRedSprite.frameCount = 4;
        baloonYellowSprite = SpriteLoader.getSprite("baloonYellow.kspr");
        baloonYellowSprite.animated = true;
        baloonYellowSprite.frameCount = 4;
        baloonPopSprite = SpriteLoader.getSprite("baloonPop.kspr");
        baloonPopSprite.animated = true;
        baloonPopSprite.frameCount = 4;
        bubbleSprite = SpriteLoader.getSprite("bubble.kspr");
        bubbleSprite.animated = true;
        bubbleSprite.frameCount = 4;
        goreSprite = SpriteLoader.getSprite("gore.kspr");



        // Fills the ember slots through spawnParticles with id 2, which writes into embers instead
        // of either ring; the call still goes through spawnParticles' visibility check.
        for(int i = 0;i<embers.length;i++) {
            spawnParticles(2, 0, groundY, false);
        }

        // Puts the intro characters and the default tree row in place before any level is loaded.
        clearObjects();
    }

    /**
     * Empties the object list and appends the three intro characters (kinds 32, 31, 33) into slots
     * 0 to 2. Then it fills all 100 tree slots with kind-101 rectangles spaced 200 pixels apart
     * from x 0. treeCount is left unchanged.
     */
    private static void clearObjects() {
        for(int i = 0;i < objects.length;i++) {
            objects[i] = null;
        }
        firstObject = 0;
        objectCount = 0;
        firstTree = 0;

        spawnObject((byte) 32,-1,-1,-1,-1);
        spawnObject((byte) 31,-1,-1,-1,-1);
        spawnObject((byte) 33,-1,-1,-1,-1);

        for(int i = 0;i < trees.length;i++) {
            trees[i] = new Rect(i*200, 0, 30, 100);
            trees[i].kind = 101;
        }
    }

    /**
     * Draws a non-negative decimal string with the digit font, left-padded with zeros to minSize.
     * For example, score 42 with minSize 6 becomes "000042" and is drawn as six glyphs.
     */
    private static void drawNumber(Graphics g,String number,int x,int y,int minSize) {
        while(number.length() < minSize) {
            // Adding int 0 to a String concatenates, so each pass prepends one '0' character.
            number = 0+number;
        }
        for(int i = 0;i < number.length();i++) {
            fontSprite.frameIndex = number.charAt(i)-48;
            // Glyphs overlap by 3 pixels: each digit sits frameWidth-3 to the right of the one
            // before.
            fontSprite.setPosition(x+(fontSprite.frameWidth-3)*i, y);
            fontSprite.paint(g);
        }
    }

    /**
     * Resets all per-level state, loads the level data through SpriteLoader.loadLevel, then
     * computes tree branches for every object slot. The branch pass needs the trees and objects
     * already in place, so it must follow the load. The embers are then respawned from slot 0.
     */
    public static void startLevel(int levelNumber) {
        talismanStartTick = -1;
        talismanActive = false;
        talismanX = -1;
        chainIndex = -1;

        clearParticles();

        // Restores the per-level spawn limits of the capped particle ids.
        uses163=2;uses113=2;uses13=2;uses263=1;uses63=1;uses213=1;uses413=1;
        Player2.damage = 0;
        Player2.defeated = false;
        Player2.savedHead = -1;

        cameraX = 0;
        scrollPos = 0;
        resumeX = 0;
        viewRect.x = 0;
        firstTree = 0;
        firstObject = 0;
        for(int i = 0;i < trees.length;i++) {
            trees[i] = null;
        }
        for(int i = 0;i < objects.length;i++) {
            objects[i] = null;
        }
        treeCount = 0;
        objectCount = 0;
        // Any exception from loading is printed and not rethrown, so the reset continues with the
        // arrays as the load left them.
        try {
            SpriteLoader.loadLevel(levelNumber);
        } catch(Exception e) {
            System.out.println("Error during loading level");
            e.printStackTrace();
        }

        // Runs over all 200 slots; updateObjectSide ignores empty ones.
        for(int i = 0;i < objects.length;i++) {
            updateObjectSide(i);
        }

        for(int i = 0;i < particles.length;i++) {
            particles[i][9] = 0;
        }
        for(int i = 0;i < sparks.length;i++) {
            sparks[i][9] = 0;
        }
        // emberCount must be zero before the ten ember spawns, because ember slots are taken in
        // order with no wrap.
        emberCount = 0;
        for(int i = 0;i<embers.length;i++) {
            spawnParticles(2, 0, groundY, false);
        }
        fastForward = false;
        // Clears the combo so the first collection of the new level starts a fresh count.
        comboTick = -1;
        comboCount=0;
        recentObjects[0] = -2;
        recentObjects[1] = -2;
    }

    /**
     * Appends one obstacle at objects[objectCount]; callers must keep objectCount below
     * objects.length. Each object starts as a square of percentOf(20,60) with its kind. The case
     * then sets the drawn size (width, height), the collision shape (originX, originY,
     * originWidth, originHeight), the anchor (startX, startY) and the collision mode in state: 0
     * circle test, 1 box test, 2 line test, as checkCollisions reads it. Kinds that do not set
     * state keep the Rect default.
     */
    public static void spawnObject(byte objectType,int x,int y,int xEnd, int yEnd) {
        Rect object = objects[objectCount] = new Rect(x,y,GameScreen.percentOf(20, 60),GameScreen.percentOf(20, 60));
        object.kind = objectType;
        switch(objectType) {
            // Campfire: the collision circle sits above the logs. enabled=false keeps it out of
            // findObject's any-object search used by flying grenades.
            case 1:
                object.kind = 1;
                object.y = groundY-GameScreen.percentOf(10,60);
                object.originY = groundY-GameScreen.percentOf(20,60);
                object.originWidth = GameScreen.percentOf(35,60);
                object.originHeight = GameScreen.percentOf(35,60);
                object.enabled = false;
                break;
                // Lake: box-tested and sitting on the ground. The origin box is shifted up by half
                // its height and left by half its width, and enabled=false keeps grenades from
                // bouncing off it.
                case 2:
                    object.state = 1;
                    object.kind = 2;
                    object.y = groundY;
                    object.originY = object.y+GameScreen.percentOf(15,60);
                    object.width = GameScreen.percentOf(58, 60);
                    object.originWidth = GameScreen.percentOf(68,60);
                    object.originHeight = GameScreen.percentOf(48,60);
                    object.originY -= object.originHeight/2;
                    object.originX -= object.originWidth/2;
                    object.enabled = false;
                    break;
                // Power line at world row 0 with a box centred on x; disabled for grenade bounces.
                case 3:
                    object.state=1;
                    object.kind = 3;
                    object.y = 0;
                    object.originY = 0;
                    object.width = GameScreen.percentOf(100,60);
                    object.originWidth = GameScreen.percentOf(100,60);
                    object.originX = object.x-(object.originWidth/2);
                    object.enabled=false;
                    break;
                // Swinging log. addPadding runs first because it rewrites x, y and the origin.
                // startX keeps the anchor, x is moved percentOf(80,60) to the right, and y follows
                // the sine table from the distance to the anchor. updateLog later swings it back
                // from there.
                case 4:
                    addPadding(logSprite.frameWidth,logSprite.height);
                    object.startY = GameScreen.percentOf(20,60);
                    object.y = GameScreen.percentOf(20,60);
                    object.state = 1;
                    object.width = GameScreen.percentOf(60,60);
                    object.originWidth = GameScreen.percentOf(60,60);
                    object.originY = (GameScreen.percentOf(20,60)-(object.originHeight/2));
                    object.startX = object.x;
                    object.x = object.startX+GameScreen.percentOf(80,60);
                    object.y = GameScreen.percentOf(object.startY+(SpriteLoader.sineTable[((object.startX+80)-object.x)%SpriteLoader.sineTable.length]/5),60);
                    object.originX = object.x-(object.originWidth/2);
                    break;
                // Rock on the ground line; its collision circle is 3 pixels narrower than the
                // sprite.
                case 5:
                    addPadding(rockSprite.frameWidth,rockSprite.height);
                    object.width = rockSprite.frameWidth;
                    object.height = rockSprite.height;
                    object.originWidth = rockSprite.frameWidth-3;
                    object.originHeight = rockSprite.frameWidth-3;
                    object.y = groundY;
                    object.startY = groundY;
                    object.originY = groundY;
                    break;
                // Spikes on the ground with a small fixed 6-pixel collision circle.
                case 6:
                    addPadding(spikesSprite.frameWidth,spikesSprite.height);
                    object.width = spikesSprite.frameWidth;
                    object.height = spikesSprite.height;
                    object.originWidth = 6;
                    object.originHeight = 6;
                    object.y = groundY;
                    object.startY = groundY;
                    object.originY = groundY;
                    break;
                // Grenade: the circle follows the sprite width. launchGrenade sends it flying on
                // first contact.
                case 7:
                    addPadding(grenadeSprite.frameWidth,grenadeSprite.height);
                    object.width = grenadeSprite.frameWidth;
                    object.height = grenadeSprite.height;
                    object.originWidth = grenadeSprite.frameWidth;
                    object.originHeight = grenadeSprite.frameWidth;
                    break;
                // Flamethrower: the circle sits percentOf(25,60) left of x and 6 pixels above y,
                // and updateObjects emits fire sparks from it every tick.
                case 8:
                    object.startX = object.x;
                    object.originX = object.x-GameScreen.percentOf(25, 60);
                    object.originY = object.y-6;
                    object.originWidth = GameScreen.percentOf(25, 60);
                    object.originHeight = GameScreen.percentOf(25, 60);
                    break;
                // Laser: a line test between (x, y) and (xEnd, yEnd), drawn as a beam between the
                // two.
                case 9:
                    addPadding(laserSprite.frameWidth,laserSprite.height/laserSprite.frameCount);
                    object.endY = yEnd;
                    object.endX = xEnd;
                    object.state = 2;
                    break;
                // Torch: the collision origin is shifted left by percentOf(15,60) and up by 6 from
                // the padded centre.
                case 10:
                    addPadding(torchSprite.frameWidth,torchSprite.height);
                    object.startX = object.x;
                    object.originX = object.x-GameScreen.percentOf(15,60);
                    object.originY -=6;
                    break;
                // Trap (the leaper): sits on the ground and springs through initLeaper when the
                // body touches it.
                case 11:
                    object.y = groundY;
                    object.startY = groundY;
                    object.originY = groundY;
                    object.startX = object.x;
                    object.originX = object.x;
                    break;
                // Saw: the circle is centred on x; the draw code uses one animation frame's
                // height.
                case 12:
                    addPadding(sawSprite.frameWidth,sawSprite.height/sawSprite.frameCount);
                    object.startX = object.x;
                    object.originX = object.x;
                    break;
                // Birdie: drawn and collided at one frame's size; updateBirdie moves it left, and
                // resetLevel returns it to startX and startY.
                case 13:
                    addPadding(birdieSprite.frameWidth,birdieSprite.height/birdieSprite.frameCount);
                    object.startX = object.x;
                    object.originX = object.x;
                    object.width = birdieSprite.frameWidth;
                    object.height = birdieSprite.height/birdieSprite.frameCount;
                    object.originWidth = birdieSprite.frameWidth;
                    object.originHeight = birdieSprite.height/birdieSprite.frameCount;
                    break;
                // Tripwire: both ends are lowered 5 pixels and line-tested until triggered.
                // checkCollisions then switches it to circle mode around originX/originY, 6 pixels
                // beyond the far end.
                case 14:
                    addPadding(tripwireSprite.frameWidth,tripwireSprite.height);
                    object.endY = yEnd+5;
                    object.y+=5;
                    object.endX = xEnd;
                    object.state = 2;
                    object.originX = object.endX+6;
                    object.originY = object.endY;
                    break;
                // Battery on the ground, sized at half the sprite width.
                case 15:
                    addPadding(batterySprite.frameWidth,batterySprite.height);
                    object.width = batterySprite.frameWidth/2;
                    object.height = batterySprite.frameWidth/2;
                    object.originWidth = batterySprite.frameWidth/2;
                    object.originHeight = batterySprite.frameWidth/2;
                    object.y = groundY;
                    object.startY = groundY;
                    object.originY = groundY;
                    break;
                // Fireworks: a box centred on the sprite. updateFireworks starts it flying left as
                // it nears the screen.
                case 16:
                    addPadding(fireworksSprite.frameWidth,fireworksSprite.height);
                    object.startX = object.x;
                    object.width = fireworksSprite.frameWidth;
                    object.height = fireworksSprite.height;
                    object.originWidth = fireworksSprite.frameWidth;
                    object.originHeight = fireworksSprite.height;
                    object.originX = object.x-(object.originWidth/2);
                    object.originY = object.y-(object.originHeight/2);
                    object.state = 1;
                    break;
                // Barbed wire placed with its centre half its height above groundY, box-tested.
                case 17:
                    addPadding(barbwireSprite.frameWidth,barbwireSprite.height);
                    object.y = groundY-(barbwireSprite.height/2);
                    object.startX = object.x;
                    object.width = barbwireSprite.frameWidth;
                    object.height = barbwireSprite.height;
                    object.originWidth = barbwireSprite.frameWidth;
                    object.originHeight = barbwireSprite.height;
                    object.originX = object.x-(object.originWidth/2);
                    object.originY = object.y-(object.originHeight/2);
                    object.state = 1;
                    break;
                case 18:
                    addPadding(knifeSprite.frameWidth,knifeSprite.height);
                    object.width = knifeSprite.frameWidth;
                    object.height = knifeSprite.height;
                    object.originWidth = knifeSprite.frameWidth;
                    object.originHeight = knifeSprite.frameWidth;
                    break;
                // Talisman on the ground with a small 6-pixel circle; touching it starts the
                // thundercloud.
                case 19:
                    addPadding(talismanSprite.frameWidth,talismanSprite.height);
                    object.width = talismanSprite.frameWidth;
                    object.height = talismanSprite.height;
                    object.originWidth = 6;
                    object.originHeight = 6;
                    object.y = groundY;
                    object.startY = groundY;
                    object.originY = groundY;
                    break;
                // Fan: the circle is 2 pixels smaller than the sprite and shifted 2 pixels up and
                // left.
                case 20:
                    addPadding(fanSprite.frameWidth,fanSprite.height);
                    object.width = fanSprite.frameWidth;
                    object.height = fanSprite.height;
                    object.originWidth = fanSprite.frameWidth-2;
                    object.originHeight = fanSprite.frameWidth-2;
                    object.originX -=2;
                    object.originY -=2;
                    break;
                case 21:
                    addPadding(ironSprite.frameWidth,ironSprite.height);
                    object.width = ironSprite.frameWidth;
                    object.height = ironSprite.height;
                    object.originWidth = ironSprite.frameWidth;
                    object.originHeight = ironSprite.frameWidth;
                    break;
                // Intro characters sit on a 176-pixel-wide layout centred on the real screen. On a
                // 240-wide screen the 32-pixel margin puts kinds 32, 31 and 33 at x 328, 352 and
                // 376, and all three take their height from cuddlesSprite.
                case 31:
                    object.x = 320+((FlippysFlyingFrenzy.screenWidth-176)/2);
                    object.startX = 320+((FlippysFlyingFrenzy.screenWidth-176)/2);
                    object.y = groundY-((cuddlesSprite.height/cuddlesSprite.frameCount)/2);
                    break;
                case 32:
                    object.x = 296+((FlippysFlyingFrenzy.screenWidth-176)/2);
                    object.startX = 296+((FlippysFlyingFrenzy.screenWidth-176)/2);
                    object.y = groundY-((cuddlesSprite.height/cuddlesSprite.frameCount)/2)+3;
                    break;
                case 33:
                    object.x = 344+((FlippysFlyingFrenzy.screenWidth-176)/2);
                    object.startX = 344+((FlippysFlyingFrenzy.screenWidth-176)/2);
                    object.y = groundY-((cuddlesSprite.height/cuddlesSprite.frameCount)/2)+3;
                    break;
            default:
                break;
        }
        // Counting happens last because addPadding and each case address the new object through
        // objects[objectCount].
        objectCount++;
    }


    /**
     * Treats the spawn point as the sprite's top-left corner and turns it into the centre, then
     * moves the collision origin to that centre. For example, x 100 with a 20-wide sprite becomes
     * 110. It works on objects[objectCount], so it is only valid while spawnObject is filling that
     * slot.
     */
    private static void addPadding(int width,int height) {
        objects[objectCount].x+=width/2;
        objects[objectCount].y+=height/2;
        objects[objectCount].originX = objects[objectCount].x;
        objects[objectCount].originY = objects[objectCount].y;
    }

    /**
     * Gives lasers, saws, knives, irons, fans and torches a branch from the first tree within
     * percentOf(90,60) of them. difference is the tree's x minus the object's x. From
     * -percentOf(20,60) (exclusive) up to percentOf(30,60) the branch is frame 0 at the object;
     * below -percentOf(50,60) it is frame 2 ending at the object; between the two it is frame 1
     * centred on the object. Objects outside these cases keep their default branchSide.
     */
    private static void updateObjectSide(int index) {
        if(objects[index] != null) {
            if(objects[index].kind == 9 || objects[index].kind == 12 || objects[index].kind == 18 || objects[index].kind == 21 || objects[index].kind == 20 || objects[index].kind == 10) {
                // findTreeNear returns the first tree in array order within range, which is not
                // always the closest.
                Rect tree = findTreeNear(objects[index].x, GameScreen.percentOf(90,60));
                if(tree != null) {
                    int difference = tree.x-objects[index].x;
                    // Only objects more than percentOf(35,60) above the ground row of the
                    // 128-pixel playfield get a branch; lower objects stand on their own.
                    if((128-GameScreen.percentOf(20,60)-objects[index].y)
                            > GameScreen.percentOf(35,60)) {
                        if(difference > 0-GameScreen.percentOf(20,60)
                                && difference < GameScreen.percentOf(30,60)) {
                            objects[index].branchSide = -1;
                            objects[index].branchX = objects[index].x;
                            objects[index].branchY = objects[index].y;
                        }
                        if(difference < GameScreen.percentOf(-50,60)) {
                            objects[index].branchSide = 1;
                            objects[index].branchX = objects[index].x-branchesSprite.frames[2].getWidth();
                            objects[index].branchY = objects[index].y;
                        }
                        if(difference >= GameScreen.percentOf(-50,60) && difference <= GameScreen.percentOf(-20, 60)) {
                            objects[index].branchSide = 0;
                            objects[index].branchX = objects[index].x-(branchesSprite.frames[1].getWidth()/2);
                            objects[index].branchY = objects[index].y;
                        }
                        // A laser's branch is lowered by one animation frame height minus 6 so it
                        // sits under the gadget.
                        if(objects[index].kind == 9) {
                            objects[index].branchY+=laserSprite.height/laserSprite.frameCount-6;
                        }
                    }
                }
            }
        }
    }







    /**
     * Writes one particle record. id % 50 chooses the start values and, in updateParticles, the
     * physics, while drawParticles matches the whole id for the look. For example, 13, 63 and 463
     * all move as gore chunks but show different gore frames. Spawns outside viewRect are dropped
     * unless x is -1 or the intro is running. Every id except the embers' 2 has its speeds scaled
     * with percentOf.
     */
    public static void spawnParticles(int id,int x,int y,boolean spark) {
        // x == -1 is what the player-based spawns pass, so those pass the visibility test
        // regardless of where the player is.
        if(!viewRect.contains(x,y) && x != -1 && FlippysFlyingFrenzy.intro == null)return;

        // Each capped id spends one use, or returns before touching any pool when none are left.
        if(id == 163 && uses163 > 0){uses163--;} else if(id == 163 && uses163 ==0)return;
        if(id == 113 && uses113 > 0){uses113--;} else if(id == 113 && uses113 ==0)return;
        if(id ==63 && uses63 > 0){uses63--;} else if(id ==63 && uses63 ==0)return;
        if(id == 213 && uses213 > 0){uses213--;} else if(id == 213 && uses213 ==0)return;
        if(id ==263 && uses263 > 0){uses263--;} else if(id ==263 && uses263 ==0)return;
        if(id ==13 && uses13 > 0){uses13--;} else if(id ==13 && uses13 ==0)return;
        if(id ==413 && uses413 > 0){uses413--;} else if(id ==413 && uses413 ==0)return;

        // pIndex records the slot used; the fireworks case uses it to choose direction and speed
        // ring.
        int[] particle;int pIndex=0;
        if(id != 2) {
            if(!spark) {
                targetParticles = particles;
                // Ring allocation: the slot is reused regardless of its alive flag, so a burst
                // larger than the ring overwrites its own earliest particles.
                particle = targetParticles[pIndex =particleIndex];
                particleIndex++;
                particleIndex %= particleCapacity;
            } else {
                targetParticles = sparks;
                particle = targetParticles[pIndex =sparkIndex];
                sparkIndex++;
                sparkIndex %= 50;
            }
        } else {
            // Embers take slots in order and emberCount is never wrapped here.
            targetParticles = embers;
            particle = targetParticles[pIndex =emberCount];
            emberCount++;
        }

        switch (id%50) {
            // Blood drop from the player's tip. Normally its speeds are 10 plus the player's
            // current velocity. With bigSpawn it is flung with 1000 to 4499 horizontally and 0 to
            // 1499 vertically before scaling, and the flag is cleared.
            case 0: {
                particle[0] = GameScreen.player.tipPoint[0]<<8;
                particle[1] = GameScreen.player.tipPoint[1]<<8;
                if(!bigSpawn) {
                    particle[2] = 10+Math.abs(GameScreen.player.velX[4]);
                    particle[3] = 10+Math.abs(GameScreen.player.velY[4]);
                } else {
                    particle[2] = 1000+Math.abs(nextRandom()%3500);
                    particle[3] = Math.abs(nextRandom()%1500);
                    bigSpawn = false;
                }

                // A negative player x velocity stores 1, which the update subtracts, so the drop
                // moves left when the player does.
                particle[4] = -1;
                if(GameScreen.player.velX[4]  < 0) {
                    particle[4] = 1;
                }
                // nextRandom()%3 ranges from -2 to 2, so sizes run from 2 to 6.
                particle[6] = 4+nextRandom()%3;
                particle[7] = -1;
            }
            break;
            // Dust or smoke, at the player's tip x and on the ground unless coordinates are given.
            // [4] comes out as -1, 0 or 1, and only 1 moves left, so 0 and -1 both drift right.
            case 1: {
                if(x == -1){
                    particle[0] = GameScreen.player.tipPoint[0]<<8;
                } else {
                    particle[0] = x<<8;
                }
                if(y == -1) {
                    particle[1] = groundY<<8;
                } else {
                    particle[1] = y<<8;
                }




                particle[2] = Math.abs(nextRandom()%100);
                particle[3] = 202+Math.abs(nextRandom()%50);
                particle[4] = nextRandom()%2;
                particle[6] = 8+nextRandom()%6;
                particle[7] = -1;
            }
            break;
            // Ember: initParticle puts it on the ground near x and sets its rising speed.
            case 2: {
                particle[1] = ((y-Math.abs(nextRandom()%120))<<8);
                initParticle(x,particle);
                particle[6] = 4+nextRandom()%3;
                particle[7] = -1;
            }
            break;
            // Bubble: [7] comes out as -1, 0 or 1 and multiplies the vertical step, so the bubble
            // rises, hangs or sinks.
            case 3: {
                if(x==-1) {
                    particle[0] = GameScreen.player.tipPoint[0]<<8;
                } else {
                    particle[0] = x<<8;
                }
                if(y== -1) {
                    particle[1] = (groundY+2)<<8;
                } else {
                    particle[1] = y<<8;
                }
                particle[2] = 20+Math.abs(nextRandom()%64);
                particle[3] = 20+Math.abs(nextRandom()%64);
                particle[4] = nextRandom()%2;

                particle[7] = (nextRandom()%2);
            }
            break;
            // Fire spark: fast, leftward (direction 1) and rising; after 10 frames its update
            // turns it into smoke.
            case 6: {
                particle[0] = x<<8;
                particle[1] = y<<8;
                particle[2] = 700+Math.abs(nextRandom()%450);
                particle[3] = 300+Math.abs(nextRandom()%350);
                particle[4] = 1;
                particle[6] = 4+nextRandom()%3;
                particle[7] = -1;
            }
            break;
            // Fireworks streak. The slot index picks one of 18 directions 20 table steps apart
            // (pIndex%18), and pIndex%72 picks the speed ring: 7, 4, 2 or 10. For example, slot 25
            // gets multiplier 4, sine index 140 and cosine index 230.
            case 7: {
                particle[0] = x<<8;
                particle[1] = y<<8;
                int mult = 10;
                if(pIndex%72 < 18) {
                    mult = 7;
                } else if(pIndex%72>= 18 && pIndex%72 < 36) {
                    mult = 4;
                } else if(pIndex%72>=36 && pIndex%72<54) {
                    mult = 2;
                }
                short xMult = SpriteLoader.sineTable[(pIndex%18)*20];
                short yMult = SpriteLoader.sineTable[(((pIndex%18)*20)+90)%360];
                // A zero component is bumped to 1 so the sign division below never divides by
                // zero.
                if(xMult == 0)xMult = 1;
                if(yMult == 0)yMult = 1;
                particle[2] = Math.abs(xMult*mult);
                particle[3] = Math.abs(yMult*mult);
                particle[4] = xMult/Math.abs(xMult);
                particle[7] = yMult/Math.abs(yMult);
            }
            break;
            // Explosion debris: strong upward speed of 3000 to 6499 before scaling. It trails
            // smoke while alive.
            case 9: {
                particle[0] = x<<8;
                particle[1] = y<<8;
                particle[2] = 300+Math.abs(nextRandom()%1500);
                particle[3] = 3000+Math.abs(nextRandom()%3500);
                particle[4] = nextRandom()%2;
                particle[6] = 3+nextRandom()%2;

                particle[7] = -1;
            }
            break;
            // Balloon: steady climb speed 242 to 291 and size 13 to 23. Ids 10, 60 and 110 share
            // this motion and differ only in colour.
            case 10: {
                particle[0] = x<<8;
                particle[1] = y<<8;
                particle[2] = Math.abs(nextRandom()%100);
                particle[3] = 242+Math.abs(nextRandom()%50);
                particle[4] = nextRandom()%2;
                particle[6] = 18+nextRandom()%6;
                particle[7] = -1;
            }
            break;
            // Chain: only one can be tracked at a time, and only while damage exceeds 200. It
            // starts 6 pixels right of the tip on the ground with zero length.
            case 11: {
                if(chainIndex == -1 && Player2.damage > 200) {
                    chainIndex = pIndex;
                    particle[0] = (GameScreen.player.tipPoint[0]+6)<<8;
                    particle[1] = groundY<<8;
                    particle[6] =  0;

                }
            }
            break;
            // Gore chunk: like a blood drop but with a bigSpawn horizontal speed of 700 to 4199.
            // zeroSize makes the chunk stationary instead.
            case 13: {
                particle[0] = GameScreen.player.tipPoint[0]<<8;
                particle[1] = GameScreen.player.tipPoint[1]<<8;
                if(!bigSpawn) {
                    particle[2] = 10+Math.abs(GameScreen.player.velX[4]);
                    particle[3] = 10+Math.abs(GameScreen.player.velY[4]);
                } else {
                    particle[2] = 700+Math.abs(nextRandom()%3500);
                    particle[3] = Math.abs(nextRandom()%1500);
                    bigSpawn = false;
                }

                particle[4] = -1;
                if(GameScreen.player.velX[4]  < 0) {
                    particle[4] = 1;
                }
                particle[6] = 4+nextRandom()%3;
                particle[7] = -1;

                if(zeroSize) {
                    particle[2] = 0;
                    particle[3] = 0;
                    zeroSize = false;
                }
            }
            break;
            // Laser spark: small random drift, quick upward start and a random vertical phase.
            case 17: {
                particle[0] = x<<8;
                particle[1] = y<<8;
                particle[2] = Math.abs(nextRandom()%250);
                particle[3] = 500+Math.abs(nextRandom()%50);
                particle[4] = nextRandom()%2;
                particle[6] = 4+nextRandom()%3;
                particle[7] = nextRandom()%2;
            }
            break;
            // Sparkle attached to the player. [0] and [1] are plain pixel offsets of -5 to 1 from
            // the tip, not fixed-point positions.
            case 19: {
                particle[0] = nextRandom()%4-2;
                particle[1] = nextRandom()%4-2;
                particle[2] = 0;
                particle[3] = 0;
                particle[4] = 0;
                particle[6] = 4+nextRandom()%3;
                particle[7] = -1;
            }
            break;
            default: break;
        }
        // Every id, including those no case handles, gets its id and alive flag.
        particle[5] = id;
        particle[9] = 1;

        // [8] holds the spawn frame that lifetimes and animation frames are measured from. Without
        // a game canvas it is 0.
        if(FlippysFlyingFrenzy.gameCanvas != null) {
            particle[8] = GameScreen.frameCount;
            // Ids 1, 51 and 7 start up to 29 frames old, so a burst does not animate or expire in
            // lockstep.
            if(id == 1 || id == 50+1||id == 7) {
                particle[8]=GameScreen.frameCount-Math.abs(nextRandom()%30);
            }
            // Id 101 smoke starts 15 to 29 frames old. Its physics case removes particles past 35
            // frames, so it lives 7 to 21 frames.
            if(id == 100+1) {
                particle[8]=GameScreen.frameCount-(15+Math.abs(nextRandom()%15));
            }
        } else{
            particle[8] = 0;
        }

        // Embers skip this scaling; their speeds come from initParticle as they are.
        if(id != 2) {
            particle[2] = GameScreen.percentOf(particle[2],60);
            particle[3] = GameScreen.percentOf(particle[3],60);
        }
     }

    /**
     * Resets an ember on the ground, jittered by -5 to 5 pixels around x, with x stored with 8
     * fractional bits and an upward speed of 125 to 184.
     */
    private static void initParticle(int x,int[] particle) {
        particle[0] = (x+(nextRandom()%6))<<8;
        particle[1] = groundY<<8;
        particle[2] = Math.abs((x-particle[0])>>8)*6;
        particle[3] = 125+Math.abs(nextRandom()%60);
        particle[4] = -1;
        if(particle[0] > x) {
            particle[4] = 1;
        }
    }



    /**
     * Draws back to front: background layers, the main particle ring, the object window, then the
     * talisman lightning and cloud over everything.
     */
    public final void paint(Graphics g) {
        paintBackground(g);
        drawParticles(g, particles);
        drawObjects(g, objects, firstObject, objectWindow);
        // After 30 frames, lightning with side branches runs from the cloud, at the chopper's
        // height, to the player's tip during the first 7 frames of every 20.
        if(talismanActive) {
            if(GameScreen.frameCount-talismanStartTick > 30) {
                if((GameScreen.frameCount)%20 < 7) {
                    drawLightning(g, talismanX, GameScreen.player.chopperPos[1], GameScreen.player.tipPoint[0], GameScreen.player.tipPoint[1], true, 10,true);
                }
            }
            // The cloud is centred on talismanX and bobs through bobOffsets, one step per frame.
            thundercloudSprite.setPosition(talismanX-cameraX-(thundercloudSprite.frameWidth/2), GameScreen.player.chopperPos[1]-realY-(thundercloudSprite.height/2)+bobOffsets[GameScreen.frameCount%bobOffsets.length]);
            thundercloudSprite.paint(g);
        }
    }

    /**
     * Overlay pass drawn after paint: muzzle flash, pending target, spark ring, HUD numbers and
     * the foreground bushes last.
     */
    public final void paintHud(Graphics g) {
        // drawFlash measures the flash age from the player's lastFireTick, since it gets no target
        // object.
        if(GameScreen.player != null && GameScreen.player.launched) {
            drawFlash(g,75,null,GameScreen.player.fireOrigin[0],GameScreen.player.fireOrigin[1],GameScreen.player.lastFireTick);
        }
        drawObjects(g, pendingTargets, 0, pendingTargets.length);
        drawParticles(g,sparks);
        // The HUD is hidden during the intro and while GameScreen.zoom is below 100.
        if(FlippysFlyingFrenzy.intro == null && GameScreen.zoom >= 100) {
            lifeSprite.setPosition(2, 2);
            lifeSprite.paint(g);
            drawNumber(g, Player2.lives+"", 2+lifeSprite.frameWidth-4, 2, 1);
            drawComboMeter(g, 5, comboCount, 5);
            // Right-aligns six digits. With a 9-pixel glyph frame each digit steps 6 pixels, so
            // the score starts 36+4 pixels left of the screen edge.
            drawNumber(g, Player2.score+"", FlippysFlyingFrenzy.screenWidth-(6*(fontSprite.frameWidth-3))-4 , 2, 6);
        }
        drawBushes(g);
    }

    /**
     * Draws amount dim icons centred at the top, then the lit icons clipped to a width that grows
     * with value/total through GameScreen.ratioOf and percentOf. The caller's clip is saved first
     * and restored at the end, because clipRect only narrows it.
     */
    private static void drawComboMeter(Graphics g,int amount,int value,int total) {

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int startX = FlippysFlyingFrenzy.screenWidth/2-((amount*comboOffSprite.frameWidth)/2);
        for(int i = 0;i<amount;i++) {
            comboOffSprite.setPosition(startX+(i*comboOffSprite.frameWidth), 2);
            comboOffSprite.paint(g);
        }
        g.clipRect(startX, 2,
                GameScreen.percentOf(amount*comboOnSprite.frameWidth, GameScreen.ratioOf(total, value)),
                comboOnSprite.height);
        // For 20 frames after a combo bonus the lit icons show only on even frames, so they blink;
        // afterwards they stay on.
        if(GameScreen.frameCount - comboTick >= 20
                || (GameScreen.frameCount-comboTick < 20 && GameScreen.frameCount%2==0)) {
            for(int i = 0;i<amount;i++) {
                comboOnSprite.setPosition(startX+(i*(comboOnSprite.frameWidth+1)), 2);
                comboOnSprite.paint(g);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Foreground bushes scrolling at twice the camera speed, drawn with their bottoms on the
     * screen's bottom edge.
     */
    private void drawBushes(Graphics g) {
        for(int i = 0;i < bushPositions.length;i+=2) {
            bushSprite.frameIndex = bushPositions[i];
            // Once a bush has gone fully past the left edge it is moved one to two screen widths
            // ahead and given a random frame, 0 or 1.
            if(bushPositions[i+1]-cameraX*2 < -bushSprite.frames[bushPositions[i]].getWidth()) {
                bushPositions[i+1] = (cameraX*2)+FlippysFlyingFrenzy.screenWidth+Math.abs(nextRandom()%FlippysFlyingFrenzy.screenWidth);
                bushPositions[i] = Math.abs(nextRandom()%2);
            }
            bushSprite.frameIndex = bushPositions[i];
            bushSprite.setPosition(bushPositions[i+1]-(cameraX*2), FlippysFlyingFrenzy.screenHeight-bushSprite.frames[bushPositions[i]].getHeight());
            bushSprite.paint(g);
        }
    }

    /**
     * Draws slots start to start+range-1 of source, skipping empty ones. Branches are painted
     * before the object so it covers them, then the kind picks the draw routine. It serves the
     * object window, the tree window (kind 101) and the pending-target slot.
     */
    private void drawObjects(Graphics g,Rect[] source,int start,int range) {
        for(int i = start;i < start+range;i++) {
            if(source[i] == null)continue;
            hitBox.x = source[i].x-(source[i].width>>1);
            hitBox.y = source[i].y-(source[i].height>>1);
            hitBox.width = source[i].width;
            hitBox.height = source[i].height;
            if(!source[i].intersects(hitBox))continue;
            // A branchSide of -100 means the object has no branch.
            if(source[i].branchSide != -100) {
                if(source[i].branchSide == -1) {
                    branchesSprite.frameIndex = 0;
                    branchesSprite.setPosition(source[i].branchX-cameraX, source[i].branchY-realY);
                    branchesSprite.paint(g);
                    leafClustersSprite.frameIndex = 1;
                    leafClustersSprite.setPosition(branchesSprite.x-(leafClustersSprite.frames[leafClustersSprite.frameIndex].getWidth()/2), branchesSprite.y-(leafClustersSprite.frames[leafClustersSprite.frameIndex].getHeight()/2));
                    leafClustersSprite.paint(g);
                }
                if(source[i].branchSide == 1) {
                    branchesSprite.frameIndex = 2;
                    branchesSprite.setPosition(source[i].branchX-cameraX, source[i].branchY-realY);
                    branchesSprite.paint(g);
                    leafClustersSprite.frameIndex = 1;
                    leafClustersSprite.setPosition((branchesSprite.x-(leafClustersSprite.frames[leafClustersSprite.frameIndex].getWidth()/2))+branchesSprite.frames[2].getWidth(), branchesSprite.y-(leafClustersSprite.frames[leafClustersSprite.frameIndex].getHeight()/2));
                    leafClustersSprite.paint(g);
                }
                if(source[i].branchSide == 0) {
                    branchesSprite.frameIndex = 1;
                    branchesSprite.setPosition(source[i].branchX-cameraX, source[i].branchY-realY);
                    branchesSprite.paint(g);
                    leafClustersSprite.frameIndex = 1;
                    leafClustersSprite.setPosition((branchesSprite.x-(leafClustersSprite.frames[leafClustersSprite.frameIndex].getWidth()/2))+(branchesSprite.frames[1].getWidth()/2), branchesSprite.y-(leafClustersSprite.frames[leafClustersSprite.frameIndex].getHeight()/2));
                    leafClustersSprite.paint(g);
                }
            }
            // Frames since the object's score field was set; the intro characters animate from it.
            int elapsed = GameScreen.frameCount-source[i].score;
            switch(source[i].kind) {
                // Kind 0 has no sprite and is drawn as a black disc of its own size.
                case 0:
                    g.setColor(0x000000);
                    g.fillArc(source[i].x-cameraX-(source[i].width/2), source[i].y-realY-(source[i].height/2), source[i].width, source[i].height, 0, 360);
                    break;
                case 1:
                    drawLogs(g, source[i].x, source[i].y);
                    break;
                case 2:
                    drawLake(g, source[i].x, source[i].y,source[i].width);
                    break;
                case 3:
                    drawPowerline(g,source[i].x,source[i].y,source[i].width,source[i].height,source[i],true);
                    break;
                case 4:
                    drawLog(g,source[i].x,source[i].y,source[i].width,source[i].height,source[i].startX,0);
                    break;
                case 5:
                    drawRock(g, source[i].x, source[i].y);
                    break;
                case 6:
                    drawSpikes(g,source[i].x,source[i].y);
                    break;
                case 7:
                    drawGrenade(g,source[i].x,source[i].y,source[i].target,source[i].dead,source[i].score,source[i]);
                    break;
                case 8:
                    drawFlamethrower(g, source[i].x, source[i].y);
                    break;
                case 9:
                    drawLaser(g, source[i].x, source[i].y, source[i].endX, source[i].endY,source[i],true);
                    break;
                case 10:
                    drawTorch(g, source[i].x, source[i].y);
                    break;
                // values is read only for dead traps because && short-circuits, and initLeaper
                // creates it with values[8] as the spring frame. The frame then advances once per
                // game frame and stops on the last: with 4 frames, a trap sprung 10 frames ago
                // shows frame 3.
                case 11: {
                    int frameIndex = 0;
                    if(source[i].dead && (frameIndex=(GameScreen.frameCount-source[i].values[8])) > trapSprite.frameCount-1)frameIndex = trapSprite.frameCount-1;
                    trapSprite.frameIndex = frameIndex;
                    drawTrap(g, source[i].x, source[i].y);
                }
                    break;
                case 12:
                    drawSaw(g, source[i].x, source[i].y);
                    break;
                case 13:
                    // A birdie the chopper has hit has enabled false and is no longer drawn.
                    if(source[i].enabled)
                        drawBirdie(g, source[i].x, source[i].y);
                    break;
                case 14:
                    drawTripwire(g, source[i].x, source[i].y,source[i].endX,source[i].endY,source[i]);
                    break;
                case 15:
                    drawBattery(g, source[i].x, source[i].y,source[i],true);
                    break;
                case 16:
                    // Fireworks that have gone off are no longer drawn.
                    if(!source[i].dead)
                    drawFireworks(g,source[i].x,source[i].y);
                    break;
                case 17:
                    drawBarbwire(g, source[i].x, source[i].y);
                    break;
                case 18:
                    drawKnife(g, source[i].x, source[i].y);
                    break;
                case 19:
                    drawTalisman(g, source[i].x, source[i].y);
                    break;
                case 20:
                    drawFan(g, source[i].x, source[i].y);
                    break;
                case 21:
                    drawIron(g,source[i].x,source[i].y);
                    break;
                // During the first 79 frames after score, and outside screen state 106, the
                // character alternates frames 1 and 2 every 10 frames (age 25 gives frame 1, age
                // 35 frame 2); otherwise it shows frame 0.
                case 31:
                    if(GameScreen.frameCount-source[i].score <= 79 && GameScreen.screenState != 106) {
                        cuddlesSprite.frameIndex = 1+((elapsed/10)%2);
                    } else {
                        cuddlesSprite.frameIndex = 0;
                    }
                    cuddlesSprite.setPosition(source[i].x-cameraX-(cuddlesSprite.frameWidth/2), source[i].y-realY-((cuddlesSprite.height/cuddlesSprite.frameCount)/2));
                    cuddlesSprite.paint(g);
                    break;
                case 32:
                    if(GameScreen.frameCount-source[i].score <= 79 && GameScreen.screenState != 106) {
                        gigglesSprite.frameIndex = 1+((elapsed/10)%2);
                    } else {
                        gigglesSprite.frameIndex = 0;
                    }
                    gigglesSprite.setPosition(source[i].x-cameraX-(gigglesSprite.frameWidth/2), source[i].y-realY-((gigglesSprite.height/gigglesSprite.frameCount)/2));
                    gigglesSprite.paint(g);break;
                case 33:
                    if(GameScreen.frameCount-source[i].score <= 79 && GameScreen.screenState != 106) {
                        toothySprite.frameIndex = 1+((elapsed/10)%2);
                    } else {
                        toothySprite.frameIndex = 0;
                    }
                    toothySprite.setPosition(source[i].x-cameraX-(toothySprite.frameWidth/2), source[i].y-realY-((toothySprite.height/toothySprite.frameCount)/2));
                    toothySprite.paint(g);break;
                // Trees are drawn on the tree1Y row whatever their rectangle's y is.
                case 101:
                    drawTreeSmall(g,source[i].x-cameraX,tree1Y-realY);
                    break;
                default: break;
            }
        }
    }

    public static void drawKnife(Graphics g,int x,int y) {
        knifeSprite.setPosition(x-cameraX-(knifeSprite.frameWidth/2), y-realY-(knifeSprite.height/2));
        knifeSprite.paint(g);
    }

    /**
     * Scans all 100 slots and returns the first tree whose x lies strictly within range of xPos,
     * or null.
     */
    private static Rect findTreeNear(int xPos,int range) {
        for(int i = 0;i < trees.length;i++) {
            if(trees[i] != null)
            if(Math.abs((xPos-trees[i].x)) < range) {
                return trees[i];
            }
        }
        return null;
    }



    /**
     * Two flame ellipses behind the rocket flicker with pulse, which nextRandom()%3 makes -2 to 2.
     * The outer flame is then 10 to 14 pixels wide, and the sprite is painted last so it covers
     * the flames' base.
     */
    public static void drawFireworks(Graphics g,int x,int y) {
        int pulse = nextRandom()%3;
        int arrowWidth = 12+pulse;
        int arrowHeight = 6+pulse;
        fireworksSprite.setPosition(x-cameraX-(fireworksSprite.frameWidth/2), y-realY-(fireworksSprite.height/2));
        g.setColor(0xffa200);
        g.fillArc((x+(fireworksSprite.frameWidth/2))-cameraX-9, (y-(arrowHeight/2))-realY+1, arrowWidth, arrowHeight, 0, 360);
        g.setColor(0xffed51);
        g.fillArc((x+(fireworksSprite.frameWidth/2))-cameraX-9, (y-(arrowHeight/4))-realY+1, arrowWidth/2+2, arrowHeight/2, 0, 360);
        fireworksSprite.paint(g);
    }

        /**
         * Draws the battery, then lightning from its bottom and both sides to the body or chopper
         * it is attached to, when loop is true. target decides which attachment matches, by
         * reference.
         */
        public static void drawBattery(Graphics g,int x,int y,Rect target,boolean loop) {
        batterySprite.setPosition(x-cameraX-(batterySprite.frameWidth/2), y-realY-(batterySprite.height/2));
        batterySprite.paint(g);
        int width = batterySprite.frameWidth;
        int height = batterySprite.height;
        if(target != null) {
            width = target.width;
            height = target.height;
        }
        if(loop) {
            if(batteryOnBody == target) {
                drawLightning(g, x, y+(height/2), GameScreen.player.midPoint[0], GameScreen.player.midPoint[1], true, 6,false);
                drawLightning(g, x-(width/2), y, GameScreen.player.midPoint[0], GameScreen.player.midPoint[1], false, 6,false);
                drawLightning(g, x+(width/2), y, GameScreen.player.midPoint[0], GameScreen.player.midPoint[1], false, 6,false);
            }

            if(batteryOnChopper == target) {
                drawLightning(g, x, y+(height/2), GameScreen.player.chopperPos[0], GameScreen.player.chopperPos[1], true, 6,false);
                drawLightning(g, x-(width/2), y, GameScreen.player.chopperPos[0], GameScreen.player.chopperPos[1], false, 6,false);
                drawLightning(g, x+(width/2), y, GameScreen.player.chopperPos[0], GameScreen.player.chopperPos[1], false, 6,false);
            }
        }
        // Idle crackles on frames 0 to 7 and 6 to 10 of every 30, so both show on frames 6 and 7.
        if(GameScreen.frameCount%30 < 8) {
            drawLightning(g, x-6, y-6, x+6, y-3, false, 6,false);
        }
        if(GameScreen.frameCount%30 >= 6 && GameScreen.frameCount%30 < 11) {
            drawLightning(g, x, y+4-6, x+6, y-3, false, 6,false);
        }
    }

    public static void drawSaw(Graphics g,int x,int y) {
        // One saw frame per game frame, wrapping at frameCount.
        sawSprite.frameIndex = GameScreen.frameCount%sawSprite.frameCount;
        sawSprite.setPosition(x-cameraX-(sawSprite.frameWidth/2), y-realY-((sawSprite.height/sawSprite.frameCount)/2));
        sawSprite.paint(g);
    }

    /**
     * The trap's frame is chosen by the caller before this call.
     */
    public static void drawTrap(Graphics g,int x,int y) {
        trapSprite.setPosition(x-cameraX-(trapSprite.frameWidth/2), y-realY-((trapSprite.height/trapSprite.frameCount)/2));
        trapSprite.paint(g);
    }

    /**
     * Draws the laser gadget and a flickering two- or four-line beam to (xEnd, yEnd). When target
     * is the laser burning the body and doDamage is set, smoke also rises from the player's tip on
     * even frames.
     */
    public static void drawLaser(Graphics g,int x,int y,int xEnd,int yEnd,Rect target,boolean doDamage) {
        laserSprite.setPosition(x-5-cameraX, y-5-realY);
        laserSprite.frameIndex = (GameScreen.frameCount/2)%laserSprite.frameCount;
        laserSprite.paint(g);
        int targetX = xEnd;
        int targetY = yEnd;

        if(laserOnBody == target && doDamage) {
            if(GameScreen.frameCount%2 == 0) {
                spawnParticles(51, GameScreen.player.tipPoint[0], GameScreen.player.tipPoint[1], false);
            }
        }
        // Beam colour is full red with green 150 to 254, changing every frame.
        g.setColor(255, 150+Math.abs(nextRandom()%105), 0);
        g.setStrokeStyle(0);
        // About half of the table values are positive, so the beam switches between solid and
        // dotted.
        if(nextRandom() > 0) g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(x-cameraX, y-realY, targetX-cameraX, targetY-realY);
        g.drawLine(x-cameraX+1, y-realY, targetX-cameraX+1, targetY-realY);

        // Some frames add a second pair of lines outside the first for a thicker, darker beam.
        if(nextRandom() > 0) {
            g.setStrokeStyle(0);
            if(nextRandom() > 0) g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(255, 125+Math.abs(nextRandom()%55), 0);
            g.drawLine(x-cameraX+2, y-realY, targetX-cameraX+2, targetY-realY);
            g.drawLine(x-cameraX-1, y-realY, targetX-cameraX-1, targetY-realY);
        }
        // Stroke style goes back to solid so later drawing is not dotted.
        g.setStrokeStyle(0);
        // Sparks fly from the beam's end every other frame.
        if(GameScreen.frameCount%2 == 0) {
            spawnParticles(17, targetX, targetY, false);
        }
    }

    /**
     * Before triggering (target -1) it draws the dynamite and a green wire between the two posts.
     * After triggering it draws only the posts and the explosion flash, which is measured from
     * object.target, just past the far post.
     */
    public static void drawTripwire(Graphics g,int x,int y,int xEnd,int yEnd,Rect object) {
        if(object == null || object.target == -1) {
            dynamiteSprite.setPosition((xEnd+(tripwireSprite.frameWidth/2))-cameraX, yEnd-5-10-realY);
            dynamiteSprite.paint(g);
        }

        tripwireSprite.setPosition(xEnd-5-cameraX, yEnd-5-realY);
        tripwireSprite.paint(g);
        int targetX = xEnd;
        int targetY = yEnd;

        if(object != null && object.target != -1) {
            drawFlash(g,100,object,xEnd+(tripwireSprite.frameWidth),yEnd,-1);
            tripwireSprite.setPosition(x-5-cameraX, y-5-realY);
            tripwireSprite.paint(g);
            return;
        }

        g.setColor(0x485800);
        g.drawLine(x-cameraX, y-realY, targetX-cameraX, targetY-realY);
        g.drawLine(x-cameraX+1, y-realY, targetX-cameraX+1, targetY-realY);

        tripwireSprite.setPosition(x-5-cameraX, y-5-realY);
        tripwireSprite.paint(g);
    }

    /**
     * An unexploded grenade (target -1) is drawn as a sprite. Once lit, a countdown 1 to 4 shows
     * for 16 frames per digit, ages 0 to 63. From age 64 the blast is drawn, its start frame
     * stored once in object.target together with the sound.
     */
    public static void drawGrenade(Graphics g,int x,int y,int target,boolean ignited,int start,Rect object) {
        if(target == -1) {
            grenadeSprite.setPosition(x-cameraX-(grenadeSprite.frameWidth/2), y-realY-(grenadeSprite.height/2));
            grenadeSprite.paint(g);
        }
        if(ignited) {
            int frame = 1+((GameScreen.frameCount-start)/16);
            if(frame < 5) {
                numbersSprite.frameIndex = frame;
                numbersSprite.setPosition(2+(x-cameraX-(grenadeSprite.frameWidth/2)), y-realY-(grenadeSprite.height/2)-10);
                numbersSprite.paint(g);
            } else if(object != null){
                if(object.target == -1) {
                    Sound.playSound(6);
                    object.target = GameScreen.frameCount;
                }
                drawFlash(g, 75, object, object.x, object.y, -1);
            }
        }
    }

    /**
     * Like the other single-sprite draw routines, centres the sprite on the world point and
     * offsets it by the camera.
     */
    public static void drawSpikes(Graphics g,int x,int y) {
        spikesSprite.setPosition(x-cameraX-(spikesSprite.frameWidth/2), y-realY-(spikesSprite.height/2));
        spikesSprite.paint(g);
    }

    public static void drawBarbwire(Graphics g,int x,int y) {
        g.setColor(0,0,0);
        barbwireSprite.setPosition(x-cameraX-(barbwireSprite.frameWidth/2), y-realY-(barbwireSprite.height/2));
        barbwireSprite.paint(g);
    }

    public static void drawRock(Graphics g,int x,int y) {
        rockSprite.setPosition(x-cameraX-(rockSprite.frameWidth/2), y-realY-(rockSprite.height/2));
        rockSprite.paint(g);
    }

    public static void drawIron(Graphics g,int x,int y) {
        ironSprite.setPosition(x-cameraX-(ironSprite.frameWidth/2), y-realY-(ironSprite.height/2));
        ironSprite.paint(g);
    }

    /**
     * The blade is painted before the body so the fan housing covers it.
     */
    public static void drawFan(Graphics g,int x,int y) {
        fanSprite.setPosition(x-cameraX-(fanSprite.frameWidth/2), y-realY-(fanSprite.height/2));
        fanbladeSprite.setPosition(fanSprite.x, fanSprite.y+2);
        fanbladeSprite.frameIndex = GameScreen.frameCount%fanbladeSprite.frameCount;
        fanbladeSprite.paint(g);
        fanSprite.paint(g);
    }

    public static void drawTalisman(Graphics g,int x,int y) {
        talismanSprite.setPosition(x-cameraX-(talismanSprite.frameWidth/2), y-realY-(talismanSprite.height/2));
        talismanSprite.paint(g);
    }

    /**
     * Called with the log's position as xEnd/yEnd and its anchor startX with y 0 as x/y, so the
     * two green ropes run from the top of the world down to the log's top corners.
     */
    public static void drawLog(Graphics g,int xEnd,int yEnd,int width,int height,int x,int y) {
        g.setColor(255);
        logSprite.setPosition(xEnd-cameraX-(width/2), yEnd-realY-(height/2));
        logSprite.paint(g);
        g.setColor(0x485800);
        g.drawLine(x-(width>>1)-cameraX+12,y-realY,xEnd-(width>>1)-cameraX+12,yEnd-(height>>1)-realY);
        g.drawLine(x+(width>>1)-cameraX-6,y-realY,xEnd+(width>>1)-cameraX-6,yEnd-(height>>1)-realY);
    }

    /**
     * Draws two sagging wires and the poles at both ends. When target is the power line attached
     * to the body or chopper and doDamage is set, three lightning bolts also run to that part.
     */
    public static void drawPowerline(Graphics g,int x,int y,int width,int height, Rect target,boolean doDamage) {
        g.setColor(0,0,0);
        // Clipping to the rows below the ellipse's centre leaves only its lower half, the sagging
        // wire; the second wire is the same shape 5 pixels lower.
        g.setClip(0,(y-realY-(height/2))+(height/2), FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
        g.drawArc(x-cameraX-(width/2), y-realY-(height/2), width, height, 0, 360);
        g.setClip(0,(y-realY-(height/2))+5+(height/2), FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
        g.drawArc(x-cameraX-(width/2), (y-realY-(height/2))+5, width, height, 0, 360);
        // The clip is set back to the whole screen before the poles are painted.
        g.setClip(0,0,FlippysFlyingFrenzy.screenWidth,FlippysFlyingFrenzy.screenHeight);
        powerlineSprite.setPosition((x-cameraX-(width/2))-GameScreen.percentOf(31,60), (y-realY-(height/2))+(powerlineSprite.height/2)-5);
        powerlineSprite.paint(g);
        powerlineSprite.setPosition((x-cameraX+(width/2))-2, (y-realY-(height/2))+(powerlineSprite.height/2)-5);
        powerlineSprite.paint(g);

        if(powerlineOnBody == target && doDamage) {
            drawLightning(g, x, y+(height/2), GameScreen.player.midPoint[0], GameScreen.player.midPoint[1], true, 10,false);
            drawLightning(g, x-(width/2), y, GameScreen.player.midPoint[0], GameScreen.player.midPoint[1], false, 10,false);
            drawLightning(g, x+(width/2), y, GameScreen.player.midPoint[0], GameScreen.player.midPoint[1], false, 10,false);
        }

        if(powerlineOnChopper == target && doDamage) {
            drawLightning(g, x, y+(height/2), GameScreen.player.chopperPos[0], GameScreen.player.chopperPos[1], true, 10,false);
            drawLightning(g, x-(width/2), y, GameScreen.player.chopperPos[0], GameScreen.player.chopperPos[1], false, 10,false);
            drawLightning(g, x+(width/2), y, GameScreen.player.chopperPos[0], GameScreen.player.chopperPos[1], false, 10,false);
        }
    }

    /**
     * The water body fills the span between the two end caps, with a 3-pixel darker top edge. The
     * caps (frames 0 and 1) overlap the fill by a third of their width, and the sign stands on the
     * left cap.
     */
    public static void drawLake(Graphics g,int x,int y,int width) {
        g.setColor(0x92CD36);
        g.fillRect((x-cameraX)-(width/2)+(lakeSprite.frameWidth/3), y-realY-(lakeSprite.height/2), width-((lakeSprite.frameWidth/3)*2), lakeSprite.height);
        g.setColor(0x667221);
        g.fillRect((x-cameraX)-(width/2)+(lakeSprite.frameWidth/3), y-realY-(lakeSprite.height/2), width-((lakeSprite.frameWidth/3)*2), 3);
        lakeSprite.frameIndex = 0;
        lakeSprite.setPosition(((x-cameraX)-(width/2))-lakeSprite.frameWidth+(lakeSprite.frameWidth/3), y-realY-(lakeSprite.height/2));
        lakeSprite.paint(g);
        lakeSprite.frameIndex = 1;
        lakeSprite.setPosition(((x-cameraX)+(width/2))-(lakeSprite.frameWidth/3), y-realY-(lakeSprite.height/2));
        lakeSprite.paint(g);
        signSprite.setPosition(lakeSprite.x-3, lakeSprite.y-10);
        signSprite.paint(g);
    }


    /**
     * Wing frame comes from birdFrames, advancing every two game frames.
     */
    public static void drawBirdie(Graphics g,int x,int y) {
        birdieSprite.frameIndex = birdFrames[(GameScreen.frameCount/2)%birdFrames.length];
        birdieSprite.setPosition(x-cameraX-(birdieSprite.frameWidth/2), y-realY-((birdieSprite.height/birdieSprite.frameCount)/2));
        birdieSprite.paint(g);
    }

    /**
     * Campfire: the log pile sits 5 pixels below the point, with three flames half a frame width
     * apart, the middle one mirrored (transform 2), and the rising embers on top.
     */
    public static void drawLogs(Graphics g,int x,int y) {
        logsSprite.setPosition(x-cameraX-(logsSprite.frameWidth/2), y-realY+5);
        logsSprite.paint(g);
        for(int i = 0;i<3;i++) {
            fireSprite.frameIndex = (GameScreen.frameCount/2)%3;
            if(i == 1) fireSprite.transform = 2;
            else fireSprite.transform = 0;
            fireSprite.setPosition(x-cameraX-((i*fireSprite.frameWidth)/2), y-realY);
            fireSprite.paint(g);
        }
        drawSparkTrail(g, x, y);
    }

    public static void drawFlamethrower(Graphics g,int x,int y) {
        flamethrowerSprite.setPosition(x-cameraX, y-realY+3);
        flamethrowerSprite.paint(g);
    }

    /**
     * Torch flame as two flickering ellipses left of the sprite, their size varying by -2 to 2
     * each frame, with the torch painted over them.
     */
    public static void drawTorch(Graphics g,int x,int y) {
        torchSprite.setPosition(x-cameraX-(torchSprite.frameWidth/2), y-realY-(torchSprite.height/2));
        int pulse = nextRandom()%3;
        int flameWidth = 12+pulse;
        int flameHeight = 5+pulse;
        g.setColor(0xffa200);
        g.fillArc(torchSprite.x-flameWidth+2, torchSprite.y-(flameHeight/2)+1, flameWidth, flameHeight, 0, 360);
        g.setColor(0xffed51);
        g.fillArc(torchSprite.x-(flameWidth/2)-3+2, torchSprite.y-(flameHeight/4)+1, (flameWidth/2)+2, flameHeight/2, 0, 360);
        torchSprite.paint(g);
    }
    /**
     * Explosion flash of nominal width (scaled by percentOf), aged from target.target when a
     * target is given, otherwise from start. Its effects start at age 1, and it shrinks 8 pixels
     * per frame: a scaled width of 75 is drawn through age 9, since 72 < 75, and not at age 10.
     */
    private static void drawFlash(Graphics g,int width,Rect target,int x,int y,int start) {
        width = GameScreen.percentOf(width,60);
        int flashTime = 0;
        if(target != null) {
            flashTime = GameScreen.frameCount-target.target;
        } else flashTime = GameScreen.frameCount-start;
        // At age 1 only: a full-screen white frame, width/3 smoke sparks scattered around the
        // point and four debris particles.
        if(flashTime == 1) {
            g.setColor(255,255,255);
            g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
            for(int i = 0;i < width/3;i++) {
                spawnParticles(51, x+(nextRandom()%(width/4)), y+(nextRandom()%(width/5)), true);
            }
            spawnParticles(9, x, y,false);
            spawnParticles(9, x, y,false);
            spawnParticles(9, x, y,false);
            spawnParticles(9, x, y,false);
        }

        // Three yellow triangles pointing right, left and up form the star, each size long and a
        // third of that wide.
        if(width > flashTime*8) {
            int size = width-flashTime*8;
            g.setColor(0xffff00);
            g.fillTriangle(x-cameraX, y-realY-(size/6),
                    x-cameraX+size, y-realY,
                    x-cameraX, y-realY+(size/6));
            g.fillTriangle(x-cameraX, y-realY-(size/6),
                    x-cameraX-size, y-realY,
                    x-cameraX, y-realY+(size/6));
            g.fillTriangle(x-cameraX-(size/6), y-realY,
                    x-cameraX, y-realY-size,
                    x-cameraX+(size/6), y-realY);
        }
    }

    /**
     * Draws the line three times, the outer two raised by 1 pixel and shifted 1 pixel left and
     * right, to make a thick streak.
     */
    private static void drawStreak(Graphics g,int x1,int y1,int x2,int y2) {
        g.drawLine(x1-1, y1-1, x2-1, y2-1);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1+1, y1-1, x2+1, y2-1);
    }

    /**
     * Draws a bolt from start to end in three jittered segments, each stroked three times in
     * randomly shaded yellow. doFlash blanks the screen white on even frames. doBranches adds two
     * 10-pixel stubs from the inner points, drawn without further branches so the recursion stops
     * after one level.
     */
    public static void drawLightning(Graphics g,int xStart,int yStart,int xEnd,int yEnd,boolean doFlash,int width,boolean doBranches) {

        if(doFlash) {
            g.setColor(0xffffff);
            if(GameScreen.frameCount%2 == 0) g.fillRect(0, 0, FlippysFlyingFrenzy.screenWidth, FlippysFlyingFrenzy.screenHeight);
        }
        // The inner points sit at a third and two thirds of the way, each jittered by up to
        // width-1 pixels either way, since Random.nextInt()%width keeps the sign.
        int xMid1 = xStart+((xEnd-xStart)/3)+(FlippysFlyingFrenzy.random.nextInt()%width);
        int yMid1 = yStart+((yEnd-yStart)/3)+(FlippysFlyingFrenzy.random.nextInt()%width);
        int xMid2 = xEnd-((xEnd-xStart)/3)+(FlippysFlyingFrenzy.random.nextInt()%width);
        int yMid2 = yEnd-((yEnd-yStart)/3)+(FlippysFlyingFrenzy.random.nextInt()%width);
        int shade1 = nextRandom()%255;
        int shade2 = nextRandom()%255;
        int shade3 = nextRandom()%255;
        g.setColor(0xffff00+shade1);
        g.drawLine(xStart-cameraX+1, yStart-realY, xMid1-cameraX+1, yMid1-realY);
        g.setColor(0xffff00+shade2);
        g.drawLine(xStart-cameraX, yStart-realY, xMid1-cameraX, yMid1-realY);
        g.setColor(0xffff00+shade3);
        g.drawLine(xStart-cameraX-1, yStart-realY, xMid1-cameraX, yMid1-realY);

        g.setColor(0xffff00+shade3);
        g.drawLine(xMid1-cameraX+1, yMid1-realY, xMid2-cameraX+1, yMid2-realY);
        g.setColor(0xffff00+shade2);
        g.drawLine(xMid1-cameraX, yMid1-realY, xMid2-cameraX, yMid2-realY);
        g.setColor(0xffff00+shade1);
        g.drawLine(xMid1-cameraX-1, yMid1-realY, xMid2-cameraX-1, yMid2-realY);

        g.setColor(0xffff00+shade2);
        g.drawLine(xMid2-cameraX+1, yMid2-realY, xEnd-cameraX+1, yEnd-realY);
        g.setColor(0xffff00+shade1);
        g.drawLine(xMid2-cameraX, yMid2-realY, xEnd-cameraX, yEnd-realY);
        g.setColor(0xffff00+shade3);
        g.drawLine(xMid2-cameraX-1, yMid2-realY, xEnd-cameraX-1, yEnd-realY);

        if(doBranches) {
            drawLightning(g, xMid1, yMid1, xMid1+10, yMid1+10, false,width,false);
            drawLightning(g, xMid2, yMid2, xMid2-10, yMid2+10, false,width,false);
        }
    }

    /**
     * Returns the first object in the window whose centre lies closer to (x, y) than width plus
     * half the object's own width, or null. kind -1 matches any enabled object other than origin;
     * any other kind matches only that kind. Example: width 6 and an object 20 wide give a limit
     * of 16, so an object 12 across and 9 down (144+81 = 225 < 256) is found.
     */
    private Rect findObject(int x,int y,int width,int kind,Rect origin) {
        for(int i = firstObject;i < firstObject+objectWindow;i++) {
            if(objects[i] == null)continue;
            if(objects[i].kind != kind && !(kind == -1 && objects[i].enabled && origin != objects[i]) ) continue;
            int difX = Math.abs(objects[i].x-x);
            int difY = Math.abs(objects[i].y-y);
            int difWidth = (objects[i].width/2)+width;
            if(distanceSquared(difX,difY) < (difWidth*difWidth)) {
                return objects[i];
            }
        }
        return null;
    }

    private static int distanceSquared(int x,int y) {
        return (x*x)+(y*y);
    }













    /**
     * Advances every live record in target by one frame, choosing the physics by id % 50, then
     * kills particles whose right edge has passed left of viewRect. Positions keep 8 fractional
     * bits, so 256 units are one pixel.
     */
    public final void updateParticles(int[][] target) {
        for(int i = 0;i < target.length;i++) {
            int[] particle;
            if((particle = target[i])[9] == 0)continue;
            switch(particle[5]%50) {
                // Blood drop: it rises while its vertical speed is at least 120, losing a quarter
                // of that speed each frame (400, 300, 225, 169, 127, then 96), then falls, gaining
                // a quarter per frame until it reaches groundY.
                case 0: {
                    hitBox.x = (particle[0]>>8)-(particle[6]>>1);
                    hitBox.y = (particle[1]>>8)-(particle[6]>>1);
                    hitBox.width = particle[6];
                    hitBox.height = particle[6];
                    // Touching one of the five window trees stops it, marks it stuck (-100) and
                    // lets it grow to size 15 while sliding down one pixel per frame.
                    if(hitsTree(hitBox)) {
                        particle[4] = -100;
                        particle[2] = 0;
                        particle[3] = 0;
                        if(particle[6] < 15) {
                            particle[6]++;
                            particle[1]+=256;
                        }
                    }

                    if(particle[2] != 0) {
                        if(particle[4] > 0) {
                            particle[0]-=particle[2];
                        } else {
                            particle[0]+=particle[2];
                        }
                    }
                    if(particle[3] >= 120 && particle[7] == -1) {
                        particle[1]-=particle[3];
                        particle[3]-=particle[3]/4;
                    } else if(particle[3] < 120 && particle[7] == -1){
                        particle[7] = 1;
                    } else {
                        // On landing, a drop that was still moving doubles its size once; after
                        // that it only grows by one per frame up to 18.
                        if(particle[1]>>8 < groundY) {
                            particle[1]+=particle[3];
                            particle[3]+=particle[3]/4;
                        } else {
                            if(particle[3] != 0) {
                                particle[6]*=2;
                            }
                            particle[2] = 0;
                            particle[3] = 0;
                            if(particle[6] < 18) {
                                particle[6]++;
                            }
                        }
                    }
                }
                break;
                // Dust and smoke drift sideways, rise with speed growing by 1/64 per frame, and
                // die after 35 frames.
                case 1: {
                    if(particle[2] != 0) {
                        if(particle[4] > 0) {
                            particle[0]-=particle[2];
                        } else {
                            particle[0]+=particle[2];
                        }
                    }
                    if(GameScreen.frameCount-particle[8] > 35) {
                        target[i][9] = 0;
                    } else {
                        if(particle[3] >= 120 && particle[7] == -1) {
                            particle[1]-=particle[3];
                            particle[3]+=particle[3]/64;
                        }
                    }
                }
                break;
                // Bubbles move by speed times their direction in [7] and die after 25 frames.
                case 3: {
                    if(particle[2] != 0) {
                        if(particle[4] > 0) {
                            particle[0]-=particle[2];
                        } else {
                            particle[0]+=particle[2];
                        }
                    }
                    if(GameScreen.frameCount-particle[8] > 25) {
                        target[i][9] = 0;
                    } else {
                        particle[1]-=particle[3]*particle[7];
                    }
                }
                break;
                // Fire spark: rises while fast and falls otherwise; after 10 frames it is replaced
                // by a smoke puff at its position.
                case 6: {
                    if(particle[2] != 0) {
                        if(particle[4] > 0) {
                            particle[0]-=particle[2];
                        } else {
                            particle[0]+=particle[2];
                        }
                     }
                    if(particle[3] >= 120 && particle[7] == -1) {
                        particle[1]-=particle[3];
                        particle[3]+=particle[3]/64;
                    } else if(particle[1]>>8 < groundY){
                        particle[1]+=particle[3];
                        particle[3]+=particle[3]/4;
                    }
                    if(GameScreen.frameCount-particle[8] > 10) {
                        spawnParticles(51,particle[0]>>8,particle[1]>>8,false);
                        target[i][9] = 0;
                    }
                }
                break;
                // Fireworks streak: horizontal speed decays by 1/32 per frame. Rising loses 1/12
                // per frame while the speed is at least 200. It is removed once it reaches the
                // ground.
                case 7: {
                    if(particle[2] != 0) {
                        if(particle[4] > 0) {
                            particle[0]-=particle[2];
                        } else {
                            particle[0]+=particle[2];
                        }
                        particle[2]-=particle[2]/32;
                    }
                    if(particle[3] >= 200 && particle[7] == -1) {
                        particle[1]-=particle[3];
                        particle[3]-=particle[3]/12;
                    } else if(particle[3] < 120 && particle[7] == -1){
                        particle[7] = 1;
                    } else {
                        if(particle[1]>>8 < groundY) {
                            particle[1]+=particle[3];
                            particle[3]+=particle[3]/32;
                        } else if(particle[1]>>8 >= groundY) {
                            target[i][9] = 0;
                        }
                    }
                }
                break;
                // Debris: arcs up and back down like a blood drop, emits smoke every other frame
                // and dies after 35 frames.
                case 9: {
                    if(particle[2] != 0) {
                        if(particle[4] > 0) {
                            particle[0]-=particle[2];
                        } else {
                            particle[0]+=particle[2];
                        }
                    }
                    if(particle[3] >= 120 && particle[7] == -1) {
                        particle[1]-=particle[3];
                        particle[3]-=particle[3]/4;
                    } else if(particle[3] < 120 && particle[7] == -1){
                        particle[7] = 1;
                    } else
                    if(particle[1]>>8 < groundY) {
                        particle[1]+=particle[3];
                        particle[3]+=particle[3]/4;
                    }
                    if(GameScreen.frameCount-particle[8] > 35) {
                        target[i][9] = 0;
                    } else {
                        if(GameScreen.frameCount%2 == 0) {
                            spawnParticles(101,particle[0]>>8,particle[1]>>8,false);
                        }
                    }
                }
                break;
                // Balloon timeline: idle until age 65, then drifting and climbing. With levelDone
                // set, movement stops at 149, the pop starts with a sound each frame, and the
                // balloon is removed after 155. It is also removed once it rises 20 pixels above
                // the playfield top.
                case 10:
                    if(GameScreen.frameCount-particle[8] >= 149 && levelDone) {
                        if(Camera.openTime == Integer.MAX_VALUE) {
                            Camera.setPhaseTimes();
                        }
                        Sound.playSound(2);
                    }
                    if((GameScreen.frameCount-particle[8] > 155 && levelDone)
                            || (particle[1]>>8) < -offsetTop-20) {
                        target[i][9] = 0;
                    } else {
                        if((GameScreen.frameCount-particle[8] > 65
                                   && (GameScreen.frameCount-particle[8] < 149 || !levelDone))) {
                            if(particle[2] != 0) {
                                if(particle[4] > 0) {
                                    particle[0]-=particle[2];
                                } else {
                                    particle[0]+=particle[2];
                                }
                            }
                            if(particle[3] >= 120 && particle[7] == -1) {
                                particle[1]-=particle[3];
                                particle[3]+=particle[3]/128;
                            }
                        }
                    }
                    break;
                // The tracked chain grows by percentOf(1024,60) per frame while the player is on
                // the ground. Leaving the ground releases chainIndex, so the next chain spawn can
                // take over.
                case 11: {
                    if(chainIndex == i && chainIndex != -1) {
                        if(GameScreen.player.hitGround) {
                            target[chainIndex][6]+=GameScreen.percentOf(1024, 60);
                        } else {
                            chainIndex = -1;
                        }
                    }
                }
                break;
                // Gore chunk: like a blood drop, but the tree test only applies while falling. The
                // hit box is taken before the move, so the test uses last frame's position.
                case 13: {
                    hitBox.x = (particle[0]>>8)-(particle[6]>>1);
                    hitBox.y = (particle[1]>>8)-(particle[6]>>1);
                    hitBox.width = particle[6];
                    hitBox.height = particle[6];
                    if(particle[2] != 0) {
                        if(particle[4] > 0) {
                            particle[0]-=particle[2];
                        } else {
                            particle[0]+=particle[2];
                        }
                    }
                    if(particle[3] >= 120 && particle[7] == -1) {
                        particle[1]-=particle[3];
                        particle[3]-=particle[3]/4;
                    } else if(particle[3] < 120 && particle[7] == -1){
                        particle[7] = 1;
                    } else {
                        if(hitsTree(hitBox)) {
                            particle[4] = -100;
                            particle[2] = 0;
                            particle[3] = 0;
                            if(particle[6] < 18) {
                                particle[6]++;
                                particle[1]+=256;
                            }
                        } else
                        if(particle[1]>>8 < groundY) {
                            particle[1]+=particle[3];
                            particle[3]+=particle[3]/4;
                        } else if(particle[1]>>8 >= groundY){
                            particle[2] = 0;
                            particle[3] = 0;
                        } else {
                            if(particle[3] != 0) {
                                particle[6]*=2;
                            }
                            particle[2] = 0;
                            particle[3] = 0;
                            if(particle[6] < 18) {
                                particle[6]++;
                            }
                        }
                    }
                }
                break;
                // Laser spark: a short arc whose fall speeds up by 1/16 per frame; it dies after
                // 15 frames.
                case 17: {
                    if(particle[2] != 0) {
                        if(particle[4] > 0) {
                            particle[0]-=particle[2];
                        } else {
                            particle[0]+=particle[2];
                        }
                    }
                    if(particle[3] >= 120 && particle[7] == -1) {
                        particle[1]-=particle[3];
                        particle[3]-=particle[3]/4;
                    } else if(particle[3] < 120 && particle[7] == -1){
                        particle[7] = 1;
                    } else
                    if(particle[1]>>8 < groundY) {
                        particle[1]+=particle[3];
                        particle[3]+=particle[3]/16;
                    }
                    if(GameScreen.frameCount-particle[8] > 15) {
                        target[i][9] = 0;
                    }
                }
                break;
                // Id 19 sparkles die after 15 frames and leave a smoke puff at the player's tip.
                // Id 69 shares this case but is never timed out here.
                case 19:
                    if(target[i][5] != 69 && GameScreen.frameCount-particle[8] > 15) {
                        if(target[i][5] == 19) {
                            spawnParticles(51, GameScreen.player.tipPoint[0]+particle[0], GameScreen.player.tipPoint[1]+particle[1], true);
                        }
                        target[i][9] = 0;
                    }
                    break;
                default: break;
            }
            // Together with the next check, the only particles kept when they pass left of the
            // view are ids 19 and 69, whose coordinates are offsets from the player's tip.
            if((particle[0]>>8)+particle[6] < viewRect.x && particle[5] != 19 && particle[5] != 69 && particle[5] != 11) {
                target[i][9] = 0;
            }
            if(particle[5] == 11 && ((particle[0]>>8)+particle[6]) < viewRect.x) {
                target[i][9] = 0;
            }
        }
    }

    /**
     * Moves the ten embers. Their x is relative to the campfire drawing them, because
     * drawSparkTrail adds the fire's x. Once an ember's y reaches percentOf(130,60) or less, it is
     * reset onto the ground with a fresh spawn frame and size 2 to 7; otherwise it keeps rising,
     * speeding up by 1/8 per frame.
     */
    public static void updateEmbers() {
        for(int i = 0;i < embers.length;i++) {
            int[] part;
            if((part = embers[i])[2] != 0) {
                if(part[4] > 0) {
                    part[0]-=part[2];
                } else {
                    part[0]+=part[2];
                }
                part[2]-=part[2]/32;
            }
            if(((part[1])>>8) <= GameScreen.percentOf(130, 60)) {
                part[1] = (FlippysFlyingFrenzy.screenHeight-12)<<8;
                initParticle(part[0]>>8,part);
                part[8] = GameScreen.frameCount;
                part[6] = 5+nextRandom()%3;
            } else {
                if(part[3] >= 120 && part[7] == -1) {
                    part[1]-=part[3];
                    part[3]+=part[3]/8;
                }
            }
        }
    }

    /**
     * Draws every live record in target, choosing the look by the full id. Records whose box
     * misses viewRect are skipped, except ids 19, 69 and 11.
     */
    public final void drawParticles(Graphics g,int[][] target) {
        for(int i = 0;i < target.length;i++) {
            int[] part;
            if((part = target[i])[9] == 0)continue;
            hitBox.x = (part[0]>>8)-(part[6]>>1);
            hitBox.y = (part[1]>>8)-(part[6]>>1);
            hitBox.width = part[6];
            hitBox.height = part[6];



            if(!hitBox.intersects(viewRect) && part[5] != 19 && part[5] != 69 && part[5] != 11)continue;
            int elapsed = (GameScreen.frameCount-part[8]);
            switch (part[5]) {
                // The drop is drawn as a red oval. Above size 6 the other axis is halved: sideways
                // for stuck drops (-100), vertically for moving ones.
                case 0: {
                    g.setColor(0xff0000);
                    int width = part[6];
                    if(part[6] > 6) width>>=1;
                    if(part[4] == -100) g.fillArc((part[0]>>8)-cameraX-(width>>1), (part[1]>>8)-realY-(part[6]>>1), width, part[6],0,360);
                    else g.fillArc((part[0]>>8)-cameraX-(part[6]>>1), (part[1]>>8)-realY-(width>>1), part[6], width,0,360);
                }
                break;
                case 1: {
                    // One smoke-puff frame per 10 frames of age, so the 35-frame life shows frames
                    // 0 to 3.
                    dustSprite.frameIndex = (GameScreen.frameCount-part[8])/10;
                    dustSprite.setPosition((part[0]>>8)-cameraX-(dustSprite.frameWidth>>1), (part[1]>>8)-realY-10);
                    dustSprite.paint(g);
                }
                break;
                // Bubble frames: 0 for ages 0 to 11, 1 for 12 to 21, 2 for 22 to 23 and 3 for 24
                // to 25, just before it dies.
                case 3: {
                    if(elapsed < 22) {
                        bubbleSprite.frameIndex = elapsed/12;
                    } else {
                        if(elapsed == 22 || elapsed == 23) bubbleSprite.frameIndex = 2;
                        if(elapsed == 24 || elapsed == 25) bubbleSprite.frameIndex = 3;
                    }
                    bubbleSprite.setPosition((part[0]>>8)-cameraX-(bubbleSprite.frameWidth>>1), (part[1]>>8)-realY-10);
                    bubbleSprite.paint(g);
                }
                break;
                case 6: {
                    // Fire spark frames count down one step per 3 frames, from the last frame
                    // towards 0 when the spark turns to smoke.
                    fireSparkSprite.frameIndex = fireSparkSprite.frameCount-1-((GameScreen.frameCount-part[8])/3);
                    fireSparkSprite.setPosition((part[0]>>8)-cameraX-(part[6]>>1), (part[1]>>8)-realY-(part[6]>>1));
                    fireSparkSprite.paint(g);
                }
                break;
                case 7: {
                    // Red and green cycle from 150 through 240 and wrap, in steps of 15 per frame
                    // of age; blue stays full.
                    g.setColor(150+((elapsed*15)%105), 150+((elapsed*15)%105), 255);
                    if(nextRandom() > 0) {
                        drawStreak(g, (part[0]>>8)-cameraX, (part[1]>>8)-realY, (part[0]>>8)-cameraX, (part[1]>>8)-realY+2);
                    } else {
                        g.drawLine((part[0]>>8)-cameraX, (part[1]>>8)-realY, (part[0]>>8)-cameraX, (part[1]>>8)-realY+2);
                    }
                }
                break;
                case 9: {
                    g.setColor(0xffff00);
                    int width = part[6];
                    if(part[6] > 6) width>>=1;
                    g.fillRect((part[0]>>8)-cameraX-(part[6]>>1), (part[1]>>8)-realY-(width>>1), part[6], width);
                }
                break;
                case 10:
                    if(elapsed >= 149 && levelDone) {
                        // Pop frames advance every 2 frames from age 149, giving 0 to 3 before
                        // removal.
                        baloonPopSprite.frameIndex = (elapsed-149)/2;
                            baloonPopSprite.setPosition((part[0]>>8)-cameraX-(baloonPopSprite.frameWidth>>1), (part[1]>>8)-realY-((baloonPopSprite.height/4)>>1));
                            baloonPopSprite.paint(g);
                    } else {
                        baloonBlueSprite.frameIndex = (GameScreen.frameCount-part[8])/20;
                        baloonBlueSprite.setPosition((part[0]>>8)-cameraX-(baloonBlueSprite.frameWidth>>1), (part[1]>>8)-realY-((baloonBlueSprite.height/4)>>1));
                        baloonBlueSprite.paint(g);
                    }
                    break;
                case 11: {
                    g.setColor(255,0,0);
                    // The chain's length is kept in [6] with 8 fractional bits.
                    g.fillRoundRect((part[0]>>8)-cameraX, (part[1]>>8)-realY, part[6]>>8, 3, 6, 6);
                }
                break;
                // Gore frame = (id - 13) / 50, so 13 shows frame 0, 113 frame 2 and 363 frame 7.
                // Id 463 uses frame 9 plus spawn frame % 3, giving 9 to 11. A stuck chunk also
                // gets a red oval behind it.
                case 13:
                case 50+13:
                case 100+13:
                case 150+13:
                case 200+13:
                case 250+13:
                case 300+13:
                case 350+13:
                case 450+13: {
                    /* blood */
                    goreSprite.frameIndex = (part[5]-13)/50;
                    if(part[5] == 450+13) goreSprite.frameIndex+=part[8]%3;
                    g.setColor(0xff0000);
                    if(part[4] == -100) g.fillArc((part[0]>>8)-cameraX-(goreSprite.frames[goreSprite.frameIndex].getWidth()>>1), (part[1]>>8)-realY-(part[6]>>1), goreSprite.frames[goreSprite.frameIndex].getWidth(), part[6],0,360);
                    goreSprite.setPosition((part[0]>>8)-cameraX-(goreSprite.frames[goreSprite.frameIndex].getWidth()/2), (part[1]>>8)-realY-(goreSprite.frames[goreSprite.frameIndex].getHeight()/2)+(part[6]>>1));
                    goreSprite.paint(g);
                }
                break;
                case 17: {
                    // Green falls by 3 per frame of age, fading the spark from yellow towards
                    // orange over its 15 frames.
                    g.setColor(255, 255-(elapsed*3), 0);
                    if(nextRandom() > 0) {
                        drawStreak(g, (part[0]>>8)-cameraX, (part[1]>>8)-realY, (part[0]>>8)-cameraX, (part[1]>>8)-realY+2);
                    } else {
                        g.drawLine((part[0]>>8)-cameraX, (part[1]>>8)-realY, (part[0]>>8)-cameraX, (part[1]>>8)-realY+2);
                    }
                }
                break;
                case 19: {
                    // The shared spark sprite is mirrored only for this draw and reset to 0
                    // afterwards, so other users see it untransformed.
                    fireSparkSprite.transform = 3;
                    fireSparkSprite.frameIndex = ((GameScreen.frameCount-part[8])/2)%3;
                    fireSparkSprite.setPosition((GameScreen.player.tipPoint[0]+part[0]-cameraX-(part[6]>>1)), GameScreen.player.tipPoint[1]+part[1]-realY-(part[6]>>1));
                                fireSparkSprite.paint(g);
                    fireSparkSprite.transform = 0;
                }
                break;
                case 51:
                    smokeSprite.frameIndex = (GameScreen.frameCount-part[8])/10;
                    smokeSprite.setPosition((part[0]>>8)-cameraX-(smokeSprite.frameWidth>>1), (part[1]>>8)-realY-10);
                    smokeSprite.paint(g);
                break;
                case 60:
                    if(elapsed >= 149 && levelDone) {
                        baloonPopSprite.frameIndex = (elapsed-149)/2;
                        baloonPopSprite.setPosition((part[0]>>8)-cameraX-(baloonPopSprite.frameWidth>>1), (part[1]>>8)-realY-((baloonPopSprite.height/4)>>1));
                        baloonPopSprite.paint(g);
                    } else {
                        baloonRedSprite.frameIndex = (GameScreen.frameCount-part[8])/20;
                        baloonRedSprite.setPosition((part[0]>>8)-cameraX-(baloonRedSprite.frameWidth>>1), (part[1]>>8)-realY-((baloonRedSprite.height/4)>>1));
                        baloonRedSprite.paint(g);
                    }
                    break;
                case 67: {
                    // The multiply binds after %, so the frame is 2*((age/2)%6); values above 6
                    // are folded back, giving 0, 2, 4, 6, 4, 2.
                    int frame = ((GameScreen.frameCount-part[8])/2)%featherSprite.frameCount*2;
                    if(frame > featherSprite.frameCount) frame = (featherSprite.frameCount*2)-frame;
                    featherSprite.frameIndex = frame;
                    featherSprite.setPosition((part[0]>>8)-cameraX-(dustSprite.frameWidth>>1), (part[1]>>8)-realY-10);
                    featherSprite.paint(g);
                }
                break;
                case 101:
                    smokeSprite.frameIndex = (GameScreen.frameCount-part[8])/10;
                    smokeSprite.setPosition((part[0]>>8)-cameraX-(smokeSprite.frameWidth>>1), (part[1]>>8)-realY-10);
                    smokeSprite.paint(g);
                break;
                case 110:
                    if(elapsed >= 149 && levelDone) {
                        baloonPopSprite.frameIndex = (elapsed-149)/2;
                        baloonPopSprite.setPosition((part[0]>>8)-cameraX-(baloonPopSprite.frameWidth>>1), (part[1]>>8)-realY-((baloonPopSprite.height/4)>>1));
                        baloonPopSprite.paint(g);
                    } else {
                        baloonYellowSprite.frameIndex = (GameScreen.frameCount-part[8])/20;
                        baloonYellowSprite.setPosition((part[0]>>8)-cameraX-(baloonYellowSprite.frameWidth>>1), (part[1]>>8)-realY-((baloonYellowSprite.height/4)>>1));
                        baloonYellowSprite.paint(g);
                    }
                    break;
                // Draws the head sprite selected by Player2.savedHead at the particle, lowered by
                // half the particle size.
                case 413: {
                    Player2.headSprites[Player2.savedHead].setPosition((part[0]>>8)-cameraX-(Player2.headSprites[Player2.savedHead].frameWidth/2), ((part[1]>>8)-realY-(Player2.headSprites[Player2.savedHead].height/Player2.headSprites[Player2.savedHead].frameCount)/2)+(part[6]>>1));
                    Player2.headSprites[Player2.savedHead].paint(g);
                }
                break;
                default: break;
            }

        }
    }

    /**
     * Draws the shared ember column over one campfire at (x, y), changing frame every 7 frames of
     * each ember's age.
     */
    private static void drawSparkTrail(Graphics g,int x,int y) {
        for(int i = 0;i<embers.length;i++) {
            int[] cur = embers[i];
            fireSparkSprite.frameIndex = (GameScreen.frameCount-cur[8])/(7);
            // Embers move relative to groundY, so subtracting groundY - y lifts the whole column
            // to the campfire's height.
            fireSparkSprite.setPosition((x+(cur[0]>>8))-cameraX-(cur[6]>>1), (cur[1]>>8)-realY-(cur[6]>>1)-(groundY-y));
            fireSparkSprite.paint(g);
        }
    }

    /**
     * Paints the layers back to front: sky, clouds, far trees, back ground with its fill, big
     * trees, back canopy, mid trees, leaves, mid canopy, front ground with its fill, the tree
     * window, front canopy and flowers. Each later layer covers the earlier ones.
     */
    private void paintBackground(Graphics g) {
        for(int i = 0;(i*skySprite.frameWidth) < FlippysFlyingFrenzy.screenWidth;i++) {
            skySprite.setPosition((i*skySprite.frameWidth), skyY-realY);
            skySprite.paint(g);
        }

        for(int i = 0;i < cloudPositions.length;i+=4) {
            cloudsSprite.frameIndex = cloudPositions[i];
            cloudsSprite.setPosition(cloudPositions[i+1]-farScroll, 64+cloudPositions[i+2]-realY);
            cloudsSprite.paint(g);
        }

        for(int i = 0;i < farTreeSprites.length;i++) {
            // Java's % keeps the sign, so the wrapped x lies between -(screenWidth+59) and 0 once
            // scrolling starts. The second copy, screenWidth+60 further right, fills the rest of
            // the width.
            farTreeSprites[i].setPosition(((layerOffsets[i]-farScroll)%(FlippysFlyingFrenzy.screenWidth+60)), farTreeY-realY);
            farTreeSprites[i].paint(g);
            farTreeSprites[i].x+=FlippysFlyingFrenzy.screenWidth+60;
            farTreeSprites[i].paint(g);
        }

        groundSprites[0].setPosition(-nearScroll%groundSprites[0].frameWidth, groundBandY-realY);
        groundSprites[0].paint(g);
        groundSprites[0].x+=groundSprites[0].frameWidth;
        groundSprites[0].paint(g);
        g.setColor(groundColorFront);
        // Fills from the bottom of the back ground strip down to the screen's bottom with its
        // sampled colour.
        g.fillRect(0, (groundBandY+(groundSprites[0].height))-realY, FlippysFlyingFrenzy.screenWidth, (FlippysFlyingFrenzy.screenHeight-groundBandY)+realY);

        // With a 176-wide screen, offset 15 and nearScroll 100: (15-100) % 236 = -85, so the
        // copies are drawn at -85 and 151.
        drawTreeBig(g,((layerOffsets[0]-nearScroll)%(FlippysFlyingFrenzy.screenWidth+60))+0, tree3Y-realY);
        drawTreeBig(g,((layerOffsets[0]-nearScroll)%(FlippysFlyingFrenzy.screenWidth+60))+(FlippysFlyingFrenzy.screenWidth+60), tree3Y-realY);

        drawTreeBig(g,((layerOffsets[1]+24-nearScroll)%(FlippysFlyingFrenzy.screenWidth+60))+0, tree3Y-realY);
        drawTreeBig(g,((layerOffsets[1]+24-nearScroll)%(FlippysFlyingFrenzy.screenWidth+60))+(FlippysFlyingFrenzy.screenWidth+60), tree3Y-realY);

        g.setColor(treeColorBack);
        g.fillRect(0,0,FlippysFlyingFrenzy.screenWidth,treeTopBackY-realY);
        treeTopSprites[0].setPosition(-nearScroll%treeTopSprites[0].frameWidth, treeTopBackY-realY);
        treeTopSprites[0].paint(g);
        treeTopSprites[0].x+=treeTopSprites[0].frameWidth;
        treeTopSprites[0].paint(g);

        drawTreeMid(g,((layerOffsets[0]+30-midScroll)%(FlippysFlyingFrenzy.screenWidth+60))+0, tree2Y-realY);
        drawTreeMid(g,((layerOffsets[0]+30-midScroll)%(FlippysFlyingFrenzy.screenWidth+60))+(FlippysFlyingFrenzy.screenWidth+60), tree2Y-realY);

        drawTreeMid(g,((layerOffsets[1]+24+30-midScroll)%(FlippysFlyingFrenzy.screenWidth+60))+0, tree2Y-realY);
        drawTreeMid(g,((layerOffsets[1]+24+30-midScroll)%(FlippysFlyingFrenzy.screenWidth+60))+(FlippysFlyingFrenzy.screenWidth+60), tree2Y-realY);



        // All leaves share one animation frame derived from the game frame.
        for(int i = 0;i < leafPositions.length;i+=4) {
            leavesSprite.frameIndex = (GameScreen.frameCount%5);
            leavesSprite.setPosition(leafPositions[i]-cameraX, leafPositions[i+1]-realY);
            leavesSprite.paint(g);
        }

        g.setColor(treeColorMid);
        g.fillRect(0,0,FlippysFlyingFrenzy.screenWidth,treeTopMidY-realY);
        treeTopSprites[1].setPosition(-midScroll%treeTopSprites[1].frameWidth, treeTopMidY-realY);
        treeTopSprites[1].paint(g);
        treeTopSprites[1].x+=treeTopSprites[1].frameWidth;
        treeTopSprites[1].paint(g);

        groundSprites[1].setPosition(-midScroll%groundSprites[1].frameWidth, farGroundY-realY);
        groundSprites[1].paint(g);
        groundSprites[1].x+=groundSprites[1].frameWidth;
        groundSprites[1].paint(g);
        g.setColor(groundColorBottom);
        g.fillRect(0, (farGroundY+(groundSprites[1].height))-realY, FlippysFlyingFrenzy.screenWidth, (FlippysFlyingFrenzy.screenHeight-farGroundY)+realY);

        // The tree window is drawn between the front ground and the front canopy, so the canopy
        // hides the trees' tops.
        drawObjects(g, trees, firstTree, treeWindow);

        g.setColor(treeColorTop);
        g.fillRect(0,0,FlippysFlyingFrenzy.screenWidth,treeTopFrontY-realY);
        // The front canopy scrolls at full camera speed, matching the trees and objects.
        treeTopSprites[2].setPosition(-cameraX%treeTopSprites[2].frameWidth, treeTopFrontY-realY);
        treeTopSprites[2].paint(g);
        treeTopSprites[2].x+=treeTopSprites[2].frameWidth;
        treeTopSprites[2].paint(g);

        for(int i = 0;i < flowerPositions.length;i+=3) {
            if(flowerPositions[i+1]-cameraX < -flowerSprites[flowerPositions[i]].frameWidth) {
                flowerPositions[i+1] = cameraX+FlippysFlyingFrenzy.screenWidth+Math.abs(nextRandom()%FlippysFlyingFrenzy.screenWidth);
                flowerPositions[i+2] = nextRandom()%10;
                flowerPositions[i] = Math.abs(nextRandom()%2);
            }
            // Flowers stand on row 128-12 of the playfield, shifted by their jitter of -9 to 9.
            flowerSprites[flowerPositions[i]].setPosition(flowerPositions[i+1]-cameraX, 128-12+flowerPositions[i+2]-realY);
            flowerSprites[flowerPositions[i]].paint(g);
        }
    }



    /**
     * Moves the camera. During a rewind it eases back to resumeX and then snaps to a position set
     * from the player; otherwise it advances scrollPos by loops, in 1/256-pixel units. viewRect
     * follows the camera before a short shake after firing is added to cameraX only.
     */
    public final void update(int loops) {
        boolean fastForwarded = false;
        // Rewind step: a quarter of the remaining gap per call. For example, 1000 towards 820 goes
        // 1000, 955, 922 and so on. A gap under 4 snaps straight to resumeX, since a quarter of it
        // would round down to 0.
        if(resumeX <= cameraX && fastForward) {
            stepX = cameraX;
            stepX-=(cameraX-resumeX)/4;
            scrollPos=stepX<<8;
            if(((cameraX-resumeX) < 4)) cameraX = resumeX;
            if(resumeX == cameraX) {
                // Once the rewind arrives, the camera is placed a scaled distance to the left of
                // the player's first segment. The subtraction uses scrollPos's 8-fractional-bit
                // units.
                scrollPos=GameScreen.player.segments[0][0]-(GameScreen.percentOf(GameScreen.percentOf(25, 60), GameScreen.ratioOf(128, FlippysFlyingFrenzy.screenWidth))<<8);
                cameraX = (int) (scrollPos>>8);
                stepX = cameraX;
                fastForward = false;
                fastForwarded = true;
            }
        }
        cameraX = stepX;

        // Normal scrolling is paused for the whole rewind, including the frame on which it
        // finishes.
        if(!fastForward && !fastForwarded) {
            scrollPos+=loops;
        }
        cameraX=(int) (scrollPos>>8);
        // viewRect takes the camera before the shake, so culling and collisions ignore it.
        viewRect.x = cameraX;
        viewRect.y = realY;

        stepX = cameraX;

        // For 10 frames after the player fires, cameraX swings alternately left and right by an
        // amount read from the sine table.
        if(GameScreen.player != null && GameScreen.player.launched && GameScreen.frameCount-GameScreen.player.lastFireTick < 10) {
            int offset = (SpriteLoader.sineTable[(SpriteLoader.sineTable.length/4)+((GameScreen.frameCount-GameScreen.player.lastFireTick)*4)+50])/(50);
            if((GameScreen.frameCount)%2 == 0) {
                cameraX-=offset;
            } else {
                cameraX+=offset;
            }
        }
    }

    /**
     * Runs one frame of level logic. It drains coins into the score, checks the level end, runs
     * the talisman, moves the parallax and decorations, clears the previous frame's contact flags,
     * tests collisions, moves objects and all particle pools, then adds ground dust and damage
     * blood.
     */
    public final void tick() {
        // Coins pour into the score a third at a time. For example, 30 coins become 20 with +10
        // score, then 14 with +6. Two or fewer move in one step.
        if(Player2.coins > 2) {
            Player2.score+=Player2.coins/3;
            Player2.coins-=Player2.coins/3;
        } else {
            Player2.score+=Player2.coins;
            Player2.coins=0;
        }
        // Past the end, any coins left go straight to the score before the level is completed.
        if(cameraX > levelEndX) {
            Player2.score+=Player2.coins;
            Player2.coins=0;
            GameScreen.levelCompleted();
        }
        // The cloud closes an eighth of its distance to a point 20 pixels plus its own width ahead
        // of the chopper each tick (with a 30-wide cloud, a 250-pixel gap becomes 219, then 192).
        // Once it is at or left of that point it is pinned there.
        if(talismanActive) {
            if(talismanX > GameScreen.player.chopperPos[0]+20+thundercloudSprite.frameWidth) talismanX-=(talismanX-(GameScreen.player.chopperPos[0]+20+thundercloudSprite.frameWidth))/8;
            else {
                talismanX=GameScreen.player.chopperPos[0]+20+thundercloudSprite.frameWidth;
                // Once pinned and 30 frames after pickup, in screen state 0 it plays the strike
                // sound during the first 7 frames of every 20, and pays 200 coins on the first of
                // them.
                if(GameScreen.frameCount-talismanStartTick > 30 && GameScreen.screenState == 0) {
                    if((GameScreen.frameCount)%20 < 7) {
                        if((GameScreen.frameCount)%20 == 0) {
                            Player2.coins+=200;
                        }
                        Sound.playSound(8);
                    }
                }
            }
        }

        midScroll=cameraX>>1;
        nearScroll=cameraX>>2;
        farScroll=cameraX>>3;

        // A cloud that has drifted fully off the left edge reappears at the right edge with a
        // random frame (0 to 2) and jitter. Otherwise it drifts left by its speed every other
        // frame.
        for(int i = 0;i < cloudPositions.length;i+=4) {
            if(cloudPositions[i+1]-farScroll < -cloudsSprite.frames[cloudPositions[i]].getWidth()) {
                cloudPositions[i+1] = farScroll+FlippysFlyingFrenzy.screenWidth;
                cloudPositions[i+2] = nextRandom()%10;
                cloudPositions[i] = Math.abs(nextRandom()%3);
            } else {
                if(GameScreen.frameCount%2 == 0)
                    cloudPositions[i+1]-=cloudPositions[i+3];
            }
        }

        // A leaf is respawned within the visible width and near the top once it leaves the screen
        // sideways or passes groundY. Its new dx is -3 to 3 and dy 1 to 3.
        for(int i = 0;i < leafPositions.length;i+=4) {
            if(leafPositions[i]-cameraX < 0
                    || (leafPositions[i]-cameraX > FlippysFlyingFrenzy.screenWidth
                    || leafPositions[i+1] > groundY)) {
                leafPositions[i] = cameraX+Math.abs(nextRandom()%FlippysFlyingFrenzy.screenWidth);
                leafPositions[i+2] = nextRandom()%4;
                leafPositions[i+1] = Math.abs(nextRandom()%40);
                leafPositions[i+3] = 1+(Math.abs(nextRandom()%3));
            }
            leafPositions[i]+=leafPositions[i+2];
            leafPositions[i+1]+=leafPositions[i+3];
        }

        // firstTree moves by at most one tree per tick, once that tree is 100 pixels behind the
        // camera.
        if(trees[firstTree] != null) {
            if(trees[firstTree].x < (cameraX-100)) {
                firstTree++;
            }
        }
        // Contact flags are cleared before collisions run, so a flag stays set only while the
        // contact lasts.
        clearTargets();
        if(!GameScreen.transitioning && GameScreen.screenState == 0)
            checkCollisions();
        updateObjects();
        updateParticles(particles);
        updateParticles(sparks);
        updateEmbers();

        // Dust rises from the ground under the player every other frame while the player is on the
        // ground.
        if(GameScreen.player != null && GameScreen.player.hitGround && GameScreen.frameCount%2 == 0) {
            spawnParticles(1, -1, -1, false);
        }

        if(offsetTop < 0
                && (realY >= Math.abs(offsetBottom)+Math.abs(offsetTop)
                ||realY == 0)) {
            spinDirection*=-1;
        }
        // Past 200 damage the player drips a blood drop every 20 frames.
        if(Player2.damage > 200) {
            if(GameScreen.frameCount%20 == 0) {
                spawnParticles(0, -1, -1, false);
            }
        }
    }

    /**
     * Moves or animates each object in the window by kind, resets the combo when the last
     * collected object scrolls away, and advances firstObject past objects far enough behind the
     * view. Nothing moves during a rewind.
     */
    private void updateObjects() {
        if(fastForward)return;
        for(int i = firstObject;i < firstObject+objectWindow;i++) {
            if(objects[i] == null)continue;
            switch(objects[i].kind) {
                case 2:
                    // A lake bubbles about 5 frames in 100, into the spark ring.
                    if(Math.abs(FlippysFlyingFrenzy.random.nextInt()%100) < 5) {
                        spawnParticles(3, (objects[i].x)+FlippysFlyingFrenzy.random.nextInt()%14, objects[i].y+4, true);
                    }
                    break;
                case 4:
                    // A log swings only while it is between 60 pixels behind and 158 pixels past
                    // the camera's left edge.
                    if(!(objects[i].x > cameraX-60 && objects[i].x < cameraX+128+30))break;
                    updateLog(objects[i]);
                    break;
                case 7:
                    if(objects[i].x >= cameraX-30)
                        updateGrenade(objects[i]);
                    break;
                case 8:
                    spawnParticles(6, (objects[i].x+5),objects[i].y+6,false);
                    break;
                case 11:
                    if(objects[i].x >= cameraX-30)
                        updateLeaper(objects[i]);
                    break;
                case 12:
                    if(GameScreen.frameCount%8 == 0)
                    spawnParticles(51, objects[i].x+7, objects[i].y, true);
                    break;
                case 13:
                    if(objects[i].x >= cameraX-30 && objects[i].intersects(viewRect))
                        updateBirdie(objects[i]);
                    break;
                case 16:
                    if(objects[i].x >= cameraX-30 && objects[i].intersects(viewRect))updateFireworks(objects[i]);
                    break;
                case 21:
                    if(GameScreen.frameCount%6 == 0)spawnParticles(1, objects[i].x, objects[i].y, true);
                    break;
                default: break;
            }
            // Losing sight of the most recently collected object, 25 pixels past the view's left
            // edge, breaks the combo.
            if(objects[i].x+objects[i].width < (viewRect.x-25)
                    && i == recentObjects[1]) {
                comboCount=0;
            }
            // firstObject moves only while the slot at firstObject is behind the view: 60 pixels
            // for most kinds, percentOf(250,60) for grenades, which can fly back. The loop bound
            // reads firstObject too, so several slots can be passed in one call.
            if(((objects[i].startX+objects[i].width < viewRect.x-60 && objects[i].kind != 7)
                    || (objects[i].startX+objects[i].width < viewRect.x-GameScreen.percentOf(250,60) && objects[i].kind == 7))
                    && i == firstObject) {
                firstObject++;
            }
        }
    }

    /**
     * Starts the rocket once it comes within 10 pixels of the right screen edge, recording the
     * start frame; from then on it and its box move 2 pixels left per tick.
     */
    private static void updateFireworks(Rect object) {
        if(object.x < cameraX+FlippysFlyingFrenzy.screenWidth+10 && !object.hit) {
            object.hit = true;
            object.score = GameScreen.frameCount;
        }
        if(object.hit) {
            object.x-=2;
            object.originX-=2;
        }
    }

    /**
     * The first call gives the bird a random bob phase in score. After that it moves 1 pixel left
     * per tick and bobs through bobOffsets, carrying its collision origin along.
     */
    private static void updateBirdie(Rect object) {
        if(object.score == 0) object.score=Math.abs(FlippysFlyingFrenzy.random.nextInt());
        byte off = bobOffsets[(GameScreen.frameCount+object.score)%bobOffsets.length];
        object.x--;
        object.y-=off;
        object.originX--;
        object.originY-=off;
    }

    /**
     * Tests a box against the collision area of the five trees in the window only.
     */
    private boolean hitsTree(Rect box) {
        for(int i = firstTree;i < firstTree+treeWindow;i++) {
            if(trees[i] != null)
                if(trees[i].intersectsOrigin(box))
                    return true;
        }
        return false;
    }

    /**
     * Applies one frame of contact with object index: coins, damage, head change, combo and gore
     * effects, and defeat. Contact is ignored while the player is launched.
     */
    private static void collectObject(int index) {
        if(GameScreen.player.launched)return;
        lastCollectTick = GameScreen.frameCount;
        Player2.coins+=coinValues[objects[index].kind]/6;
        Player2.damage+=damageValues[objects[index].kind]/6;
        // The head advances at most one step per call, when damage passes the current head's
        // threshold, and never beyond thresholds.length-2.
        if(Player2.damage > Player2.thresholds[Player2.currentHead]
                && Player2.currentHead < Player2.thresholds.length-2) {
            Player2.currentHead++;
        }
        // Touching the same object on consecutive frames counts once. From the third distinct
        // object on, the bonus is comboCount*20 coins (60 for the third) and the meter blinks.
        if(recentObjects[recentObjects.length-1] != index) {
            recentObjects[0] = recentObjects[1];
            recentObjects[1] = index;
            comboCount++;
            if(comboCount > 2) {
                comboTick = GameScreen.frameCount;
                Player2.coins+=comboCount*20;
            }

        }
        // With a changed head and damage still below the last threshold, about 5 contacts in 100
        // throw a large gore chunk (id 463).
        if(Player2.currentHead > 0) {
            if(Player2.damage < Player2.thresholds[Player2.thresholds.length-1]) {
                if(Math.abs(FlippysFlyingFrenzy.random.nextInt()%100) < 5) {
                    bigSpawn = true;
                    spawnParticles(463, -1, -1, false);
                }
            }
        }

        // Between the first two thresholds, a large id 113 chunk follows (two per level). An id 13
        // chunk is added only while uses13 is above 1, so this path adds it at most once per
        // level.
        if(Player2.damage > Player2.thresholds[0]) {
            if(Player2.damage < Player2.thresholds[1]) {
                bigSpawn = true;
                spawnParticles(113, -1, -1, false);
                if(uses13 > 1) {
                    bigSpawn = true;
                    spawnParticles(13, -1, -1, false);
                }
            }
            if(Player2.damage < Player2.thresholds[1])Math.abs(FlippysFlyingFrenzy.random.nextInt()%100);
            // Past bonusDistance the player is defeated and the head particle (id 413) is thrown
            // into the spark ring; its limit of 1 keeps that to once per level.
            if(Player2.damage > bonusDistance) {
                Player2.markDefeated();
                spawnParticles(413, -1, -1, true);
            }
        }
    }

    /**
     * Zeroes every field of both rings, so the next spawns and the lifetime checks start from
     * clean records. Embers are left alone.
     */
    public static void clearParticles() {
        for(int i = 0;i<particles.length;i++) {
            if(particles[i] != null) {
                particles[i][9] = 0;
                particles[i][8] = 0;
                particles[i][7] = 0;
                particles[i][6] = 0;
                particles[i][5] = 0;
                particles[i][4] = 0;
                particles[i][3] = 0;
                particles[i][2] = 0;
                particles[i][1] = 0;
                particles[i][0] = 0;
            } else System.out.println("PARTICLE NULL");
        }
        for(int i = 0;i<sparks.length;i++) {
            if(sparks[i] != null) {
                sparks[i][9] = 0;
                sparks[i][8] = 0;
                sparks[i][7] = 0;
                sparks[i][6] = 0;
                sparks[i][5] = 0;
                sparks[i][4] = 0;
                sparks[i][3] = 0;
                sparks[i][2] = 0;
                sparks[i][1] = 0;
                sparks[i][0] = 0;
            } else System.out.println("PARTICLE NULL");
        }
    }

    /**
     * Rewinds within the current level. It switches off the talisman and chain, empties both
     * rings, restores swung logs and moved birdies in the window to their starting poses, and sets
     * resumeX 180 pixels behind the camera (not below 0). fastForward then makes update ease the
     * camera back.
     */
    public static void resetLevel() {
        talismanStartTick = -1;
        talismanActive = false;
        talismanX = -1;

        chainIndex = -1;
        clearParticles();
        firstTree = 0;
        // A swung log gets its spawn pose back: startX plus percentOf(80,60), a height from the
        // sine table, its collision origin on that point and its timer cleared.
        for(int i = firstObject;i < firstObject+objectWindow;i++) {
            if(objects[i] != null)
            if(objects[i].kind == 4 && objects[i].hit) {
                objects[i].hit = false;
                objects[i].y = 12;
                objects[i].x = objects[i].startX + GameScreen.percentOf(80,60);
                objects[i].y = GameScreen.percentOf(objects[i].startY + (SpriteLoader.sineTable[((objects[i].startX+80)-objects[i].x)%SpriteLoader.sineTable.length]/5),60);
                objects[i].originY = objects[i].y;
                objects[i].originX = objects[i].x;
                objects[i].score = 0;
            } else if(objects[i] != null && objects[i].kind == 13) {
                   objects[i].y = objects[i].startY;
                    objects[i].x=(objects[i].startX);
                    objects[i].originY=(objects[i].startY);
                    objects[i].originX=(objects[i].startX);
            } else {
                if(objects[i]!= null)
                if(objects[i].x+objects[i].width < viewRect.x && i == firstObject) {
                    firstObject++;
                }
            }
        }
        resumeX = cameraX-180;
        if(resumeX < 0)resumeX = 0;
        // The tree window restarts at 0 and moves to the first tree no more than 30 pixels left of
        // resumeX.
        while(trees[firstTree] != null && trees[firstTree].x < (resumeX-30)) {
            firstTree++;
        }
        fastForward = true;
        comboTick = -1;
        comboCount=0;
        recentObjects[0] = -2;
        recentObjects[1] = -2;
    }

    /**
     * Tests each object in the window against the player and applies the effect for its kind;
     * nothing is tested during the intro or a rewind. Objects off screen are skipped, except
     * lasers, whose beam can reach into view. In the usual pattern a body hit calls collectObject
     * and a chopper hit calls fire().
     */
    private void checkCollisions() {
        if(FlippysFlyingFrenzy.intro != null || fastForward)return;
        for(int i = firstObject;i < firstObject+objectWindow;i++) {
            if(objects[i] == null)continue;
            if(!objects[i].intersects(viewRect) && objects[i].kind != 9)continue;
            // Circle mode: the body is a circle of bodyHalfWidth at the tip and the chopper a
            // circle of chopperOffsetX at chopperPos. A part is hit when its squared distance is
            // below the squared sum of radii: originWidth 20 and bodyHalfWidth 5 give 15, so dx 9
            // and dy 11 (202 < 225) hit.
            if(objects[i].state == 0) {
                int difX = Math.abs(objects[i].originX-GameScreen.player.tipPoint[0]);
                int difY = Math.abs(objects[i].originY-GameScreen.player.tipPoint[1]);
                int difWidth = (objects[i].originWidth/2)+GameScreen.player.bodyHalfWidth;
                boolean pBody = false;
                if(distanceSquared(difX,difY) < (difWidth*difWidth)) {
                    pBody = true;
                }
                difX = Math.abs(objects[i].originX-GameScreen.player.chopperPos[0]);
                difY = Math.abs(objects[i].originY-GameScreen.player.chopperPos[1]);
                difWidth = (objects[i].originWidth/2)+GameScreen.player.chopperOffsetX;
                boolean pHand = false;
                if(distanceSquared(difX,difY) < (difWidth*difWidth)) {
                    pHand = true;
                }
                if(!pBody && !pHand)continue;
                switch(objects[i].kind) {
                    case 0:
                        if(pBody) {
                            collectObject(i);
                            spawnParticles(0, -1, -1, false);
                            GameScreen.player.reverseVelocities();
                        }
                    break;
                    case 1:
                        if(pBody) {
                            collectObject(i);
                            if(GameScreen.frameCount%2 == 0)spawnParticles(19, GameScreen.player.tipPoint[0], GameScreen.player.tipPoint[1], true);
                        }
                        if(pHand) {
                            GameScreen.player.fire();
                        }
                    break;
                    case 5:
                        if(pBody) {
                            Sound.playSound(3);
                            collectObject(i);
                            if(GameScreen.frameCount%2 == 0)spawnParticles(0, -1, -1, false);
                            GameScreen.player.reverseVelocities();
                        }
                        if(pHand) {
                            GameScreen.player.fire();
                        }
                    break;
                    case 6:
                        if(pBody) {
                            Sound.playSound(3);
                            collectObject(i);
                            spawnParticles(0, -1, -1, false);
                            spawnParticles(0, -1, -1, false);
                            GameScreen.player.reverseVelocities();
                        }
                        if(pHand) {
                            GameScreen.player.fire();
                        }
                    break;
                    case 7:
                        // The first contact lights the grenade. A later body contact hurts only
                        // while its timer reads exactly 4 seconds, the blast window that
                        // updateGrenade also widens.
                        if(pBody || pHand) {
                            if(!objects[i].dead)
                            Sound.playSound(7);
                            launchGrenade(objects[i], -1, -1);
                            if(objects[i].dead && pBody) {
                                // Frames since ignition divided by frames per second. If
                                // frameDelay were 50, 20 frames would make a second and ages 80 to
                                // 99 would read 4.
                                int seconds = (int)((GameScreen.frameCount-objects[i].score) / (1000L / GameScreen.frameDelay));
                                if(seconds == 4) {
                                    collectObject(i);
                                    spawnParticles(19, GameScreen.player.tipPoint[0], GameScreen.player.tipPoint[1], true);
                                    spawnParticles(0, -1, -1, false);
                                    spawnParticles(0, -1, -1, false);
                                }
                            }
                        }
                    break;
                    case 8:
                        if(pBody) {
                            collectObject(i);
                            if(GameScreen.frameCount%2 == 0)spawnParticles(19, GameScreen.player.tipPoint[0], GameScreen.player.tipPoint[1], true);
                        }
                        if(pHand) {
                            GameScreen.player.fire();
                        }
                    break;
                    case 10:
                        if(pBody) {
                            collectObject(i);
                            if(GameScreen.frameCount%2 == 0)spawnParticles(19, GameScreen.player.tipPoint[0], GameScreen.player.tipPoint[1], true);
                        }
                        if(pHand) {
                            GameScreen.player.fire();
                        }
                    break;
                    // Touching a trap springs it once, through initLeaper; later contacts still
                    // bleed and bounce.
                    case 11:
                        if(pBody) {
                            collectObject(i);
                            if(!objects[i].dead) {
                                Sound.playSound(0);
                                initLeaper(objects[i]);
                            }
                            spawnParticles(0, -1, -1, false);
                            spawnParticles(0, -1, -1, false);
                            GameScreen.player.reverseVelocities();
                        }
                    break;
                    // Saws throw gore: id 313 every third frame, id 213 every seventh (once per
                    // level), two large blood drops and one normal drop.
                    case 12:
                        if(pBody) {
                            collectObject(i);
                            if(GameScreen.frameCount%3 == 0) {
                                bigSpawn = true;
                                spawnParticles(313, -1, -1, false);
                            }
                            if(GameScreen.frameCount%7 == 0) {
                                bigSpawn = true;
                                spawnParticles(213, -1, -1, false);
                            }
                            bigSpawn = true;
                            spawnParticles(0, -1, -1, false);
                            bigSpawn = true;
                            spawnParticles(0, -1, -1, false);
                            spawnParticles(0, -1, -1, false);
                            GameScreen.player.reverseVelocities();
                        }
                        if(pHand) {
                            GameScreen.player.fire();
                        }
                    break;
                    // The chopper knocks a birdie out in a burst of eight feathers and disables
                    // it. A disabled birdie is neither drawn nor tested again.
                    case 13:
                        if(objects[i].enabled) {
                            if(pBody) {
                                Sound.playSound(3);
                                collectObject(i);
                                GameScreen.player.reverseVelocities();
                            }
                            if(pHand) {
                                spawnParticles(67, objects[i].x, objects[i].y, false);
                                spawnParticles(67, objects[i].x, objects[i].y, false);
                                spawnParticles(67, objects[i].x, objects[i].y, false);
                                spawnParticles(67, objects[i].x, objects[i].y, false);
                                spawnParticles(67, objects[i].x, objects[i].y, false);
                                spawnParticles(67, objects[i].x, objects[i].y, false);
                                spawnParticles(67, objects[i].x, objects[i].y, false);
                                spawnParticles(67, objects[i].x, objects[i].y, false);
                                GameScreen.player.fire();
                                objects[i].enabled = false;
                            }
                        }
                    break;
                    // Once triggered, the tripwire is tested in circle mode at its far end; for 10
                    // frames after the trigger frame that spot hurts the body and makes the
                    // chopper fire.
                    case 14:
                        if(pBody) {
                            if(GameScreen.frameCount-objects[i].target < 10 && objects[i].target != -1) {
                                collectObject(i);
                                Sound.playSound(6);
                                spawnParticles(19, GameScreen.player.tipPoint[0], GameScreen.player.tipPoint[1], true);
                                spawnParticles(0, -1, -1, false);
                                spawnParticles(0, -1, -1, false);
                            }
                        }
                        if(pHand) {
                            if(GameScreen.frameCount-objects[i].target < 10 && objects[i].target != -1) GameScreen.player.fire();
                        }
                    break;
                    // Recording the battery lets drawBattery arc lightning to the part touching
                    // it.
                    case 15:
                        if(pBody) {
                            Sound.playSound(8);
                            collectObject(i);
                            if(GameScreen.frameCount%2 == 0)spawnParticles(19, GameScreen.player.tipPoint[0], GameScreen.player.tipPoint[1], true);
                            batteryOnBody = objects[i];
                         }
                        if(pHand) {
                            batteryOnChopper = objects[i];
                            GameScreen.player.fire();
                        }
                    break;
                    case 18:
                        if(pBody) {
                            Sound.playSound(3);
                            collectObject(i);
                            spawnParticles(0, -1, -1, false);
                            spawnParticles(0, -1, -1, false);
                            if(GameScreen.frameCount%5 == 0) GameScreen.player.reverseVelocities();
                        }
                        if(pHand) {
                            GameScreen.player.fire();
                        }
                    break;
                    // Only the first touch starts the talisman; later touches just bounce the
                    // player.
                    case 19:
                        if(pBody) {
                            Sound.playSound(7);
                            if(!talismanActive) {
                                talismanStartTick = GameScreen.frameCount;
                                talismanActive = true;
                                talismanX = GameScreen.player.chopperPos[0] + 300;
                            }
                            GameScreen.player.reverseVelocities();
                        }
                    break;
                    // Fans throw three large blood drops; on every fifth frame they also add gore
                    // chunks 313 and 363 and a bounce.
                    case 20:
                        if(pBody) {
                            Sound.playSound(1);
                            collectObject(i);
                            bigSpawn = true;
                            spawnParticles(0, -1, -1, false);
                            bigSpawn = true;
                            spawnParticles(0, -1, -1, false);
                            bigSpawn = true;
                            spawnParticles(0, -1, -1, false);

                            if(GameScreen.frameCount%5 == 0) {
                                spawnParticles(313, -1, -1, false);
                                spawnParticles(363, -1, -1, false);
                            }
                            if(GameScreen.frameCount%5 == 0) GameScreen.player.reverseVelocities();
                        }
                        if(pHand) {
                            GameScreen.player.fire();
                        }
                    break;
                    case 21:
                        if(pBody) {
                            Sound.playSound(1);
                            collectObject(i);
                            spawnParticles(0, -1, -1, false);
                            spawnParticles(0, -1, -1, false);
                            GameScreen.player.reverseVelocities();
                        }
                        if(pHand) {
                            GameScreen.player.fire();
                        }
                    break;
                    default: break;
                }
            } else if(objects[i].state == 2) {
                boolean pBody = isNearLine(GameScreen.player.tipPoint[0], GameScreen.player.tipPoint[1], objects[i],10,true);
                boolean pHand = isNearLine(GameScreen.player.chopperPos[0], GameScreen.player.chopperPos[1], objects[i],GameScreen.player.chopperOffsetX,false);

                switch(objects[i].kind) {
                    case 9:
                        if(pBody) {
                            Sound.playSound(8);
                            collectObject(i);
                            laserOnBody = objects[i];
                            if(GameScreen.frameCount%2 == 0)spawnParticles(19, GameScreen.player.tipPoint[0], GameScreen.player.tipPoint[1], true);
                        }
                        if(pHand) {
                            GameScreen.player.fire();
                        }
                    break;
                    // Stepping on the wire records the trigger frame and switches it to circle
                    // mode, where the dynamite end explodes.
                    case 14:
                        if(pBody) {
                            collectObject(i);
                            if(objects[i].target== -1) {
                                objects[i].target = GameScreen.frameCount;
                                objects[i].state = 0;
                            }
                        }
                    break;
                    default: break;
                }
            } else if(objects[i].state == 1) {
                boolean pBody = (objects[i].intersectsOrigin(GameScreen.player.tailHitBox));
                boolean pHand = (objects[i].intersectsOrigin(GameScreen.player.chopperHitBox));
                if(!pBody && !pHand)continue;
                switch(objects[i].kind) {
                    case 2:
                        if(pBody) {
                            hitTriggered = true;
                            collectObject(i);
                            spawnParticles(3, -1, -1, true);
                        }
                    break;
                    // The shock sound plays on any contact, before checking which part touched.
                    case 3:
                        Sound.playSound(8);
                        if(pBody) {
                            collectObject(i);
                            if(GameScreen.frameCount%2 == 0)spawnParticles(19, GameScreen.player.tipPoint[0], GameScreen.player.tipPoint[1], true);
                            powerlineOnBody = objects[i];
                        }
                        if(pHand) {
                            powerlineOnChopper = objects[i];
                            GameScreen.player.fire();
                        }
                    break;
                    case 4:
                        if(pBody) {
                            Sound.playSound(3);
                            collectObject(i);
                            spawnParticles(0, -1, -1, false);
                            // A log hit shifts the player's velocities by 6000 instead of
                            // reversing them.
                            GameScreen.player.shiftVelocities(6000);
                        }
                        if(pHand) {
                            GameScreen.player.fire();
                        }
                    break;
                    // A body hit sets the fireworks off once: 72 streaks (four speed rings of 18
                    // directions), five sparkles, ten large blood drops with debris smoke, and a
                    // velocity shift of 2000.
                    case 16:
                        if(pBody && !objects[i].dead) {
                            Sound.playSound(6);
                            collectObject(i);
                            objects[i].dead = true;
                            for(int j = 0;j < 72;j++) {
                                spawnParticles(7,objects[i].x,objects[i].y,false);
                            }
                            spawnParticles(19,-1,-1,true);
                            spawnParticles(19,-1,-1,true);
                            spawnParticles(19,-1,-1,true);
                            spawnParticles(19,-1,-1,true);
                            spawnParticles(19,-1,-1,true);
                            for(int j = 0;j < 10;j++) {
                                bigSpawn = true;
                                spawnParticles(0, -1, -1, false);
                                spawnParticles(101, objects[i].x, objects[i].y, false);
                            }
                            GameScreen.player.shiftVelocities(2000);
                        }
                        if(pHand && !objects[i].dead) {
                            objects[i].dead = true;
                            GameScreen.player.fire();
                        }
                    break;
                    // Barbed wire: about 10 contacts in 100 drop a stationary gore chunk (id 463)
                    // into the spark ring, and every second frame bounces the player.
                    case 17:
                        if(pBody) {
                            collectObject(i);

                            if(GameScreen.frameCount%2 == 0) {
                                GameScreen.player.reverseVelocities();
                            }
                            if(Math.abs(FlippysFlyingFrenzy.random.nextInt()%100) < 10) {
                                zeroSize = true;
                                spawnParticles(463, -1, -1, true);
                            }
                            spawnParticles(0, -1, -1, false);
                            spawnParticles(0, -1, -1, false);
                            spawnParticles(0, -1, -1, false);
                            spawnParticles(0, -1, -1, false);
                            spawnParticles(0, -1, -1, false);
                        }
                    break;
                    default: break;
                }
            }
        }
    }

    // distance (16.16 fixed point) from the point to the line through the object's two ends
    private boolean isNearLine(long x,long y,Rect target,int hitWidth,boolean intersect) {
        // Moves the point into coordinates based on the segment's left end: x relative to the
        // smaller end x, and y relative to the y of whichever end lies on the left.
        x-=(Math.min(target.x,target.endX));
        long m = 0;
        if(target.endX < target.x) y-=target.endY;
        else y-=target.y;
        // The vertical offset is folded to be non-positive and the slope negated below, so the
        // test treats the segment as running from its left end towards negative y.
        if(y > 0) y*=-1;
        long dif = Math.abs(target.endX-target.x);
        long h = Math.abs(target.endY-target.y);
        Rect t = null;
        // Body test box: the segment's bounding box. Chopper box: the same box with its left and
        // top edges moved out by half of chopperOffsetX, and its right and bottom edges left in
        // place.
        if(intersect) t = new Rect(Math.min(target.x,target.endX),Math.min(target.y,target.endY),(int)dif,(int)h);
        else t = new Rect(Math.min(target.x,target.endX)-(GameScreen.player.chopperOffsetX/2),Math.min(target.y,target.endY)-(GameScreen.player.chopperOffsetX/2),(int)dif+(GameScreen.player.chopperOffsetX/2),(int)h+(GameScreen.player.chopperOffsetX/2));

        // Slope in 16.16: h << 16 over the horizontal span, with the span clamped to at least 1 so
        // a vertical segment does not divide by zero. A 10-pixel rise over 40 gives 16384, a
        // quarter.
        m = (h<<16)/Math.max(dif,1);
        m*=-1;
        // |m·x − y| in 16.16 units, the numerator of the point-to-line distance |mx − y| / √(m² +
        // 1).
        long numerator = Math.abs((m*x)+0-(y<<16));
        // m >> 16 floors the negative slope to whole units: m = -16384 (-0.25) gives -1 and
        // slopeSquared 2, and a flat segment (m 0) gives 1.
        long slopeSquared = ((m>>16)*(m>>16)) + 1;
        long norm = SpriteLoader.sqrtFixed(slopeSquared);
        int d = (int) ((numerator>>16)/norm);
        // A hit needs the distance within hitWidth and the bounding-box test for that part: the
        // tail box overlapping it for the body, or the chopper point inside it for the chopper.
        if(d <= hitWidth && GameScreen.player.tailHitBox.intersects(t) && intersect) {
            return true;
        } else if(d <= hitWidth && t.contains(GameScreen.player.chopperPos[0],GameScreen.player.chopperPos[1]) && !intersect) {
            return true;
        }
        return false;
    }

    /**
     * Clears the per-frame contact results at the start of each tick, so shocks and the lake flag
     * last only while contact lasts.
     */
    private void clearTargets() {
        hitTriggered = false;
        powerlineOnBody = null;
        powerlineOnChopper = null;
        batteryOnBody = null;
        batteryOnChopper = null;
        laserOnBody = null;
        pendingTargets[0] = null;
    }


    /**
     * Draws a big back-layer tree: frame 1 to the left, frame 2 to the right and lower, and frame
     * 0 on top at (x, y). The mid and small routines below use the same three-part order with
     * their own offsets.
     */
    private static void drawTreeBig(Graphics g,int x,int y) {
        treeSprites[2].frameIndex = 1;
        treeSprites[2].x = x-GameScreen.percentOf(12, 60);
        treeSprites[2].y = y;
        treeSprites[2].paint(g);
        treeSprites[2].frameIndex = 2;
        treeSprites[2].x = x+GameScreen.percentOf(25, 60);
        treeSprites[2].y = y+GameScreen.percentOf(15, 60);
        treeSprites[2].paint(g);

        treeSprites[2].frameIndex = 0;
        treeSprites[2].setPosition(x, y);
        treeSprites[2].paint(g);
    }

    private static void drawTreeMid(Graphics g,int x,int y) {
        treeSprites[1].frameIndex = 1;
        treeSprites[1].x = x-GameScreen.percentOf(16, 60);
        treeSprites[1].y = y+GameScreen.percentOf(15, 60);
        treeSprites[1].paint(g);
        treeSprites[1].frameIndex = 2;
        treeSprites[1].x = x+GameScreen.percentOf(35, 60);
        treeSprites[1].y = y+6;
        treeSprites[1].paint(g);
        treeSprites[1].frameIndex = 0;
        treeSprites[1].setPosition(x, y);
        treeSprites[1].paint(g);
    }

    private static void drawTreeSmall(Graphics g,int x,int y) {
        treeSprites[0].frameIndex = 1;
        treeSprites[0].x = x-GameScreen.percentOf(24, 60);
        treeSprites[0].y = y+6;
        treeSprites[0].paint(g);
        treeSprites[0].frameIndex = 2;
        treeSprites[0].x = x+GameScreen.percentOf(51, 60);
        treeSprites[0].y = y+12;
        treeSprites[0].paint(g);
        treeSprites[0].frameIndex = 0;
        treeSprites[0].setPosition(x, y);
        treeSprites[0].paint(g);
    }

   /**
    * The first call starts the swing, recording its start frame and putting the log at its spawn
    * pose. Each later call moves it left by an amount that grows with time since the start, with y
    * following the sine table from its distance to the anchor, until y is no longer below startY.
    */
   private static void updateLog(Rect object) {
        if(!object.hit) {
            object.hit = true;
            object.score = GameScreen.frameCount;
            object.y = GameScreen.percentOf(object.startY + (SpriteLoader.sineTable[((object.startX+80)-object.x)%SpriteLoader.sineTable.length]/5),60);
            object.x = object.startX + GameScreen.percentOf(80,60);
        }
        if(object.hit && object.y > object.startY) {
            int elapsed = GameScreen.frameCount-object.score;
            int offsetX = (GameScreen.percentOf(elapsed/2<<8, 50)>>8);
            object.x-=offsetX;
            object.y = GameScreen.percentOf(object.startY + (SpriteLoader.sineTable[((object.startX+80)-object.x)%SpriteLoader.sineTable.length]/5),75);
            object.originX = object.x-(object.originWidth/2);
            object.originY = object.y-(object.originHeight/2);
        }
    }

    /**
     * Moves a lit grenade. It bounces off the first enabled object it overlaps, no more than once
     * every 3 frames, and lights any unlit grenade it hits with its own speeds. It then steps the
     * arc, widens the blast circle during its fourth second, removes it afterwards, and copies the
     * position back into x, y and the origin.
     */
    private void updateGrenade(Rect object) {
        if(!object.hit) {
            object.hit=true;
        }
        if(!object.dead) return;
        Rect target = findObject(object.originX, object.originY, object.width/2, -1,object);
        if(target != null) {
            if(GameScreen.frameCount - object.lastBounceTick > 3) {
                // Horizontal direction is flipped to move away from the object hit. A grenade
                // still rising when it hits from below starts falling.
                if(object.x < target.x && object.values[4] == -1) {
                    object.values[4] = 1;
                    if(object.y > target.y
                            && object.values[7] == -1) {
                        object.values[7] = 1;
                    }
                }
                if(object.x > target.x && object.values[4] == 1) {
                    object.values[4] = -1;
                    if(object.y > target.y
                            && object.values[7] == -1) {
                        object.values[7] = 1;
                    }
                }
                object.lastBounceTick=GameScreen.frameCount;
                if(target.kind == 7 && !target.dead)
                launchGrenade(target, object.values[2], object.values[3]);
            }
        }

        stepChaser(object.values);

        int seconds = (int)((GameScreen.frameCount-object.score) / (1000L / GameScreen.frameDelay));
        if(seconds == 4) {
            object.originWidth = GameScreen.percentOf(50, 60);
            object.originHeight = GameScreen.percentOf(50, 60);
        }
        if(seconds > 4) {
            object.originWidth = 0;
            object.originHeight = 0;
        }
        object.x = (object.values[0]>>8);
        object.y = (object.values[1]>>8);
        object.originX = object.x;
        object.originY = object.y;
    }

    /**
     * Springs a trap: marks it dead, records the frame for the animation, and starts an arc from
     * its position. The horizontal speed is half the player's velocity and the vertical speed
     * 1600, moving right.
     */
    private static void initLeaper(Rect object) {
        object.dead = true;
        object.score = GameScreen.frameCount;
        object.values = new int[10];
        object.values[0] = object.x<<8;
        object.values[1] = object.y<<8;
        object.values[2] = Math.abs(GameScreen.player.velX[4]>>1);
        object.values[3] = 1600;
        object.values[4] = -1;
        object.values[6] = 4+nextRandom()%3;
        object.values[7] = -1;
        object.values[8] = GameScreen.frameCount;
    }

    /**
     * Moves a sprung trap along its arc and keeps its collision origin on it; traps that have not
     * sprung stay put.
     */
    private static void updateLeaper(Rect object) {
        if(!object.hit) {
            object.hit=true;
        }
        if(!object.dead) return;
        stepChaser(object.values);
        object.x = (object.values[0]>>8);
        object.y = (object.values[1]>>8);
        object.originX = object.x;
        object.originY = object.y;
    }

    /**
     * Lights a grenade once. It records the ignition frame and starts an arc from its position,
     * using the player's velocity (1200 plus the horizontal speed) unless another grenade passes
     * its own speeds. Direction follows the player's horizontal velocity, as for blood drops.
     */
    private static void launchGrenade(Rect object,int speedX,int speedY) {
        if(!object.dead) {
            object.dead = true;
            object.score = GameScreen.frameCount;
            object.values = new int[10];
            object.values[0] = object.x<<8;
            object.values[1] = object.y<<8;
            if(speedX == -1)object.values[2] = 1200+Math.abs(GameScreen.player.velX[4]);
            else object.values[2] = speedX;
            if(speedY == -1)object.values[3] = 10+Math.abs(GameScreen.player.velY[4]);
            else object.values[3] = speedY;
            object.values[4] = -1;
            if(GameScreen.player.velX[4]  < 0) {
                object.values[4] = 1;
            }
            object.values[6] = 4+nextRandom()%3;
            object.values[7] = -1;
        }
    }

    /**
     * Steps an arc stored in particle layout. It rises while the vertical speed is at least 200,
     * losing a quarter per frame, then falls, gaining a quarter per frame. On reaching the ground
     * it is clamped to groundY, starts rising again, and both speeds drop to a third: landing at
     * 900 leaves 300, which rises once to 225 and then falls.
     */
    public static void stepChaser(int[] values) {
        if(values == null)return;
        if(values[2] != 0) {
            if(values[4] > 0) {
                values[0]-=values[2];
            } else {
                values[0]+=values[2];
            }
        }
        if(values[3] >= 200 && values[7] == -1) {
            values[1]-=values[3];
            values[3]-=values[3]/4;
        } else if(values[3] < 200 && values[7] == -1){
            values[7] = 1;
        } else {
            if(values[1]>>8 < groundY) {
                values[1]+=values[3];
                values[3]+=values[3]/4;
            }
        }
        if(values[1]>>8 >= groundY) {
            values[1] = groundY<<8;
            values[7] = -1;
            values[2]/=3;
            values[3]/=3;
        }
    }

    /**
     * Returns the next value of the twenty-entry table and wraps back to the first after the last.
     * Values can be negative, so callers take Math.abs of remainders where they need non-negative
     * ranges.
     */
    private static int nextRandom() {
        if(randomIndex > randomTable.length-1) randomIndex = 0;
        return randomTable[randomIndex++];
    }

    /**
     * Appends a tree at world x to the trees array on the tree1Y row, 12 wide with its collision
     * area shifted 13 pixels right; callers must keep treeCount below trees.length.
     */
    public static void addTree(int x) {
        trees[treeCount] = new Rect(x,tree1Y+24,12,treeSprites[0].frames[0].getHeight()-36);
        trees[treeCount].kind = 101;
        trees[treeCount].originX+=13;
        treeCount++;
    }



}

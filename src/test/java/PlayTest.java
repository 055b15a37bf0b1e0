/*
 * Plays one game in test-name order on a single MIDlet, each test picking up where the previous
 * one left GameScreen. Test a fires Start from the menu into level 1 and goes past Get ready to
 * state 0. The later tests pause, fly, get hit, lose lives, finish levels and unlock items.
 * Hazards are forced by moving the level's first object onto points of the player through
 * reflection. Level ends are reached by writing GameLevel.scrollPos directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing: level loading, flying, hazards, lives, level completion and unlocks, pause. Runs in name order on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMenu(Emulator.RIGHT_SOFT);
    }

    private static int state() throws Exception {
        return Emulator.getInt("GameScreen", "screenState");
    }

    private static void waitState(int s) throws Exception {
        Emulator.waitFor("screen state " + s, 20000, () -> state() == s);
    }

    private static Object player() throws Exception {
        return Emulator.get("GameScreen", "player");
    }

    /**
     * Reads element i of an int array field, for example index 1 of chopperPos for the chopper's
     * height.
     */
    private static int at(Object target, String array, int i) throws Exception {
        return Array.getInt(Emulator.get(target, array), i);
    }

    /**
     * Writes an instance field directly, which Emulator.set cannot do because it only reaches
     * static fields.
     */
    private static void put(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }


    /** Puts the level's first object (kind 5, tested as a circle) on the given point of the player, 2 px wide. */
    private static void placeObjectAt(String point) throws Exception {
        // Setting originWidth to 2 and both the origin and the current position to the point puts
        // a tiny object exactly on the player, so the tests can wait for the hit it causes.
        Object o = Array.get(Emulator.get("GameLevel", "objects"), 0);
        int x = at(player(), point, 0), y = at(player(), point, 1);
        put(o, "originWidth", 2);
        put(o, "originX", x);
        put(o, "originY", y);
        put(o, "x", x);
        put(o, "y", y);
    }

    /** From the menu, Start loads level 1; left soft key past Get ready. */
    private static void startGame() throws Exception {
        // Requires the menu with Start highlighted, because fire must lead to state 5 and the left
        // soft key to play at state 0.
        waitState(100);
        Emulator.press(Emulator.FIRE);
        waitState(5);
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(0);
    }

    private static void scrollToLevelEnd() throws Exception {
        // Stops two pixels short of levelEndX in 8-bit fixed point, e.g. 2998 << 8 for an end of
        // 3000. The game's own scrolling is left to cross the end and reach state 2.
        Emulator.set("GameLevel", "scrollPos", (long) (Emulator.getInt("GameLevel", "levelEndX") - 2) << 8);
        waitState(2);
    }

    private static String dialogText() throws Exception {
        // Only the first wrapped line is read, which is enough for the startsWith checks.
        return (String) Array.get(Emulator.get("GameScreen", "lines"), 0);
    }

    @Test
    public void a_startLoadsLevelOneWithChopperAndBuddyThenGetReady() throws Exception {
        // Later tests rely on level 1's end at 3000, its first object of kind 5 and the starting 5
        // lives.
        Emulator.press(Emulator.FIRE);
        waitState(5);
        assertEquals(3000, Emulator.getInt("GameLevel", "levelEndX"));
        assertEquals((byte) 5, Emulator.get(Array.get(Emulator.get("GameLevel", "objects"), 0), "kind"));
        assertNotNull(player());
        assertNotNull(Emulator.get("Player2", "chopperSprite"));
        assertNotNull(Array.get(Emulator.get("Player2", "headSprites"), 0));
        assertEquals(5, Emulator.getInt("Player2", "lives"));
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(0);
    }

    @Test
    public void b_pauseOnRightSoftKeyOrHidingFreezesPlayAndOffersResumeOrMenu() throws Exception {
        // Pausing must freeze cameraX for 400 ms, and fire resumes play. hideNotify must also open
        // the pause menu, whose second entry returns to the menu with lives still 5. startGame
        // then begins a fresh run.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue((Boolean) Emulator.get("GameScreen", "pauseMenuOpen"));
        int cam = Emulator.getInt("GameLevel", "cameraX");
        Thread.sleep(400);
        assertEquals(cam, Emulator.getInt("GameLevel", "cameraX"));
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get("GameScreen", "pauseMenuOpen"));

        Emulator.callOn(Emulator.get("FlippysFlyingFrenzy", "canvas"), "hideNotify");
        assertTrue((Boolean) Emulator.get("GameScreen", "pauseMenuOpen"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        waitState(100);
        assertEquals(5, Emulator.getInt("Player2", "lives"));
        startGame();
    }

    @Test
    public void c_fireClimbsTheWorldScrollsAndTheGroundBreaksTheChopperForALife() throws Exception {
        // Holding fire must make the chopper's y smaller and advance the camera. Holding DOWN
        // afterwards must make y grow again.
        int y = at(player(), "chopperPos", 1), cam = Emulator.getInt("GameLevel", "cameraX");
        Emulator.hold(Emulator.FIRE, 700);
        assertTrue(at(player(), "chopperPos", 1) < y);
        assertTrue(Emulator.getInt("GameLevel", "cameraX") > cam);
        y = at(player(), "chopperPos", 1);
        Emulator.hold(Emulator.DOWN, 1000);
        assertTrue(at(player(), "chopperPos", 1) > y);
        // aimAngle is in 8-bit fixed point, so shifting right by 8 gives whole units, which must
        // be 6 here.
        assertEquals(6, (Integer) Emulator.get(Emulator.get("FlippysFlyingFrenzy", "gameCanvas"), "aimAngle") >> 8);

        // Left alone, the chopper hits the ground. That sets launched, takes lives from 5 to 4 and
        // shows the lost-life dialog.
        waitState(1);
        assertTrue((Boolean) Emulator.get(player(), "launched"));
        assertEquals(4, Emulator.getInt("Player2", "lives"));
        assertTrue(dialogText().startsWith("You lost a life."));
        cam = Emulator.getInt("GameLevel", "cameraX");
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(0);
        assertFalse((Boolean) Emulator.get(player(), "launched"));
        // After continuing, fastForward runs until the restart catches up. Once it clears, the
        // camera must be behind where the crash happened.
        Emulator.waitFor("the run restarting behind", 5000, () -> !(Boolean) Emulator.get("GameLevel", "fastForward"));
        assertTrue(Emulator.getInt("GameLevel", "cameraX") < cam);
    }

    @Test
    public void d_anObjectHurtsTheBuddyButBreaksTheChopper() throws Exception {
        // At 200 damage one hit does not defeat the buddy. An object at the tip must raise damage,
        // switch currentHead to 1 and add score without launching the chopper.
        Emulator.set("Player2", "damage", 200);
        int score = Emulator.getInt("Player2", "score");
        placeObjectAt("tipPoint");
        Emulator.waitFor("the buddy's hit", 3000, () -> Emulator.getInt("Player2", "damage") > 200);
        assertEquals(1, Emulator.getInt("Player2", "currentHead"));
        Emulator.waitFor("the score", 3000, () -> Emulator.getInt("Player2", "score") > score);
        assertFalse((Boolean) Emulator.get(player(), "launched"));

        // At 3499 damage the next hit must set defeated, with savedHead matching currentHead.
        Emulator.set("Player2", "damage", 3499);
        placeObjectAt("tipPoint");
        Emulator.waitFor("the head flying off", 3000, () -> (Boolean) Emulator.get("Player2", "defeated"));
        assertEquals(Emulator.get("Player2", "currentHead"), Emulator.get("Player2", "savedHead"));

        // An object on the chopper itself must launch it with fireCount 1 and kill the head
        // physics, and buddy damage stays the same. The crash then costs a life through state 1.
        int damage = Emulator.getInt("Player2", "damage");
        placeObjectAt("chopperPos");
        Emulator.waitFor("the chopper's hit", 3000, () -> (Boolean) Emulator.get(player(), "launched"));
        assertEquals(1, Emulator.get(player(), "fireCount"));
        assertTrue((Boolean) Emulator.get(Emulator.get(player(), "headPhysics"), "dead"));
        assertEquals(damage, Emulator.getInt("Player2", "damage"));
        waitState(1);
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(0);
    }

    /** Turns the level's first object into a tripwire from (x + dx, y + dy) to (x - ex, y - dy) around the buddy's tip. */
    private static void stretchTripwire(int dx, int ex, int dy) throws Exception {
        // With dx = ex = 40 and dy = 20, the wire runs from (x + 40, y + 20) to (x - 40, y - 20),
        // a diagonal through the tip whose end lies left of its start. With dx = -1 and ex = 1, it
        // runs from (x - 1, y + 20) to (x - 1, y - 20), upright. A target of -1 means nothing is
        // caught yet.
        Object o = Array.get(Emulator.get("GameLevel", "objects"), 0);
        int x = at(player(), "tipPoint", 0), y = at(player(), "tipPoint", 1);
        put(o, "kind", (byte) 14);
        put(o, "target", -1);
        put(o, "endX", x - ex);
        put(o, "endY", y - dy);
        put(o, "x", x + dx);
        put(o, "y", y + dy);
        put(o, "state", (byte) 2);
    }

    @Test
    public void da_aTripwireCatchesTheBuddyWhenItsEndLiesLeftOfItsStartAndWhenUpright() throws Exception {
        // Waits out the fastForward left over from the previous crash before the wire is laid.
        Emulator.waitFor("the run", 5000, () -> !(Boolean) Emulator.get("GameLevel", "fastForward"));
        Object o = Array.get(Emulator.get("GameLevel", "objects"), 0);
        stretchTripwire(40, 40, 20);
        Emulator.waitFor("the buddy caught", 3000, () -> (Integer) Emulator.get(o, "target") != -1);
        stretchTripwire(-1, 1, 20);
        Emulator.waitFor("the buddy caught upright", 3000, () -> (Integer) Emulator.get(o, "target") != -1);
    }

    @Test
    public void db_aFlamethrowerSparkPlaysDownToItsFirstFrame() throws Exception {
        // Spawns kind 6 particles 150 px right of the camera at the tip's height. One second later
        // the spark sprite must be back on frame 0.
        Emulator.call("GameLevel", "spawnParticles", 6, Emulator.getInt("GameLevel", "cameraX") + 150, at(player(), "tipPoint", 1), false);
        Thread.sleep(1000);
        assertEquals(0, Emulator.get(Emulator.get("GameLevel", "fireSparkSprite"), "frameIndex"));
    }

    @Test
    public void e_theLastLifeEndsTheGameWithNameEntryOnlyForAQualifyingScore() throws Exception {
        // With one life and a score of 0, the next crash must show the plain game-over dialog and
        // return to the menu.
        Emulator.set("Player2", "lives", 1);
        Emulator.set("Player2", "score", 0);
        waitState(1);
        assertTrue(dialogText().startsWith("Game over."));
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(100);

        startGame();
        Emulator.set("Player2", "lives", 1);
        // A score of 100000 qualifies and opens name entry. LEFT then UP from cell (0, 0) wrap to
        // (6, 3), the OK cell, so fire saves and the score heads the table.
        Emulator.set("Player2", "score", 100000);
        waitState(1);
        assertTrue(dialogText().startsWith("Game over -"));
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(109);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        waitState(100);
        assertEquals("100000", ((String[]) Emulator.get("HighScores", "scores"))[0]);
    }

    @Test
    public void f_passingTheLevelEndUnlocksTheNextLevelAndLevel18EndsTheGame() throws Exception {
        // levellock1 is forced to 0 and stored, so reaching the end must set it back to 1. loadAll
        // rereads storage to show the new value was saved.
        startGame();
        Emulator.call("Persistence", "writeInt", "levellock1", 0);
        Emulator.call("Persistence", "updateRecord", "levellock1");
        scrollToLevelEnd();
        assertEquals(1, Emulator.getInt("GameScreen", "level"));
        Emulator.call("Persistence", "loadAll");
        assertEquals(1, Emulator.call("Persistence", "readInt", "levellock1"));
        int lives = Emulator.getInt("Player2", "lives");
        Emulator.press(Emulator.LEFT_SOFT);
        // State 3 is the new-item dialog, shown because level 2 was locked.
        waitState(3);
        // the new item's damage bar is its own, whichever item the items screen showed last
        Object screen = Emulator.get("FlippysFlyingFrenzy", "gameCanvas");
        // previewIndex is set to 0 and then to 2. The bar must not change, showing it belongs to
        // the new item rather than to the preview index.
        put(screen, "previewIndex", 0);
        List<Integer> shown = MenuTest.frames().barFills;
        put(screen, "previewIndex", 2);
        List<Integer> again = MenuTest.frames().barFills;
        assertEquals(shown.get(shown.size() - 1), again.get(again.size() - 1));
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(4);
        // Passing state 4 must have added two lives.
        assertEquals(lives + 2, Emulator.getInt("Player2", "lives"));
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(5);
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(0);

        // an already open level skips the new-item dialog
        Emulator.call("Persistence", "writeInt", "levellock2", 1);
        // With levellock2 already 1, the left soft key goes from the end straight to state 4. Two
        // more presses pass it and Get ready.
        scrollToLevelEnd();
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(4);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(0);

        // At level 17, crossing the end must give state 110 and the game-completed dialog.
        Emulator.set("GameScreen", "level", 17);
        Emulator.set("Player2", "score", 0);
        Emulator.set("GameLevel", "scrollPos", (long) (Emulator.getInt("GameLevel", "levelEndX") - 2) << 8);
        waitState(110);
        assertTrue(dialogText().startsWith("Game completed!"));
        Emulator.press(Emulator.LEFT_SOFT);
        waitState(100);
    }
}

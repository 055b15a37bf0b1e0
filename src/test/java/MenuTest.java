/*
 * Walks the menu reached through the shared Emulator. A BeforeClass hook collects every throwable
 * the emulator's logger reports, answers the sound prompt with the right soft key and waits for
 * the menu. A Before hook brings the screen back to state 100 before each test. Tests pick an
 * entry by pressing right until GameScreen.menuIndex matches, then press fire and wait for the
 * target state with no transition running. Drawing is checked by putting a recording Graphics into
 * Input.screenGraphics for 400 ms. Name order matters: t3 unlocks items in memory and t6 ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/** The menu reached after the intro and the screens it opens; Exit runs last as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * t3 clears this list before stepping through the unlocked items and then requires it to stay
     * empty.
     */
    static final List<Throwable> caught = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // Only events that carry a throwable are kept, so exceptions reported through the
        // emulator's logger become visible to the tests.
        Logger.addAppender((LoggingEvent e) -> { if (e.getThrowable() != null) caught.add(e.getThrowable()); });
        Emulator.start();
        Emulator.toMenu(Emulator.RIGHT_SOFT);
    }

    @Before
    public void backToTheMenu() throws Exception {
        // One right soft press is expected to lead back from whatever screen the previous test
        // left open. If it does not, waitForScreen fails after ten seconds.
        if (state() != 100) Emulator.press(Emulator.RIGHT_SOFT);
        waitForScreen(100);
    }

    static int state() throws Exception {
        return Emulator.getInt("GameScreen", "screenState");
    }

    static void waitForScreen(int s) throws Exception {
        // Waiting for transitionActive to clear as well as the state keeps the next key press from
        // arriving while the screen is still changing.
        Emulator.waitFor("screen " + s, 10000, () -> state() == s && !(Boolean) Emulator.get("GameScreen", "transitionActive"));
    }

    static void pick(int entry, int screen) throws Exception {
        // At most seven right presses are made, so an entry that is never reached still falls
        // through to fire on whatever is highlighted. Going from index 1 to entry 4, for example,
        // takes three presses.
        for (int i = 0; i < 7 && Emulator.getInt("GameScreen", "menuIndex") != entry; i++) Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        waitForScreen(screen);
    }


    /** Records what the game draws in its next frames, in place of the canvas's graphics. */
    static final class Recorder extends Graphics {
        /**
         * Each string drawn is followed by '|', so tests can match whole strings such as |?| or
         * name|score.
         */
        final StringBuilder text = new StringBuilder();
        /**
         * Only 4-pixel-high filled rectangles are kept, taken as the damage bar. The last width in
         * a recording belongs to the latest frame.
         */
        final List<Integer> barFills = new ArrayList<>();
        final List<Image> images = new ArrayList<>();
        /**
         * Keeps whatever font the game sets, starting from the default, so getFont never hands
         * back null.
         */
        Font font = Font.getDefaultFont();
        public void setFont(Font f) { font = f; }
        public Font getFont() { return font; }
        public void drawString(String s, int x, int y, int anchor) { text.append(s).append('|'); }
        public void fillRect(int x, int y, int w, int h) { if (h == 4) barFills.add(w); }
        public void drawImage(Image i, int x, int y, int anchor) { images.add(i); }
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { images.add(i); }
        /**
         * The remaining drawing calls are swallowed, so nothing is actually drawn.
         */
        public void setColor(int rgb) { }
        public void setColor(int r, int g, int b) { }
        public void setClip(int x, int y, int w, int h) { }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
        public void fillArc(int x, int y, int w, int h, int s, int a) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
        public void drawArc(int x, int y, int w, int h, int s, int a) { }
    }

    /**
     * Swaps the recorder in for the canvas graphics and afterwards sets the field back to null.
     * The sleep in between lets several frames be painted into it.
     */
    static Recorder frames() throws Exception {
        Recorder r = new Recorder();
        Emulator.set("Input", "screenGraphics", r);
        Thread.sleep(400);
        Emulator.set("Input", "screenGraphics", null);
        return r;
    }

    static String localize(String key) throws Exception {
        return (String) Emulator.call("Strings", "localize", key);
    }

    /** The dialog's wrapped lines hold the text of the given key. */
    static boolean dialogShows(String key) throws Exception {
        // Spaces are stripped on both sides so the match does not depend on how wrapping split the
        // words. Only the start of the dialog has to agree.
        String shown = String.join("", (String[]) Emulator.get("GameScreen", "lines"));
        return shown.replace(" ", "").startsWith(localize(key).replace(" ", ""));
    }

    @Test
    public void t1PracticeListScrollsAndOnlyAnUnlockedLevelStartsAndReturnsAfterCompletion() throws Exception {
        // Entry 1 opens screen 108, where DOWN moves selectedIndex.
        pick(1, 108);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("GameScreen", "selectedIndex"));
        // Index 1 is still locked. The frames must draw the first frame of nextButton's sprite,
        // taken as the locked marker, and fire must leave the state at 108.
        Image lockedButton = ((Image[]) Emulator.get(Emulator.get("GameScreen", "nextButton"), "frames"))[0];
        assertTrue(frames().images.contains(lockedButton));
        Emulator.press(Emulator.FIRE);
        assertEquals(108, state());
        // Seventeen down presses reach index 17, far enough to move scrollBase. Seventeen up
        // presses must scroll it back to 0.
        for (int i = 0; i < 17; i++) Emulator.press(Emulator.DOWN);
        assertEquals(17, Emulator.getInt("GameScreen", "selectedIndex"));
        assertTrue(Emulator.getInt("GameScreen", "scrollBase") > 0);
        for (int i = 0; i < 17; i++) Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.getInt("GameScreen", "scrollBase"));
        // Back at index 0, the locked marker must no longer be drawn.
        assertFalse(frames().images.contains(lockedButton));

        // Fire on index 0 starts practice: state 5 with gameMode 1 and level 0. The left soft key
        // then leaves that state.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("get ready", 20000, () -> state() == 5);
        assertEquals(1, Emulator.getInt("GameScreen", "gameMode"));
        assertEquals(0, Emulator.getInt("GameScreen", "level"));
        Emulator.press(Emulator.LEFT_SOFT);
        // scrollPos keeps pixels shifted left by 8 bits. An end of 3000 becomes (3000 + 1) << 8 =
        // 768256, one pixel past the end.
        Emulator.set("GameLevel", "scrollPos", (long) (Emulator.getInt("GameLevel", "levelEndX") + 1) << 8);
        Emulator.waitFor("the level's end", 5000, () -> state() == 2);
        // Completing the level in practice shows the arcade completion text, and the left soft key
        // returns to the menu.
        assertTrue(dialogShows("LevelCompletedArcadeText"));
        Emulator.press(Emulator.LEFT_SOFT);
        waitForScreen(100);
    }

    @Test
    public void t2InstructionsScrollAndAboutShowsTheDescriptorsVersion() throws Exception {
        // Entry 2 opens screen 104 at offset 0. Holding down for three seconds drives the offset
        // negative until it stops.
        pick(2, 104);
        assertEquals(0, Emulator.getInt("GameScreen", "scrollOffset"));
        Emulator.hold(Emulator.DOWN, 3000);
        int bottom = Emulator.getInt("GameScreen", "scrollOffset");
        int[] rect = (int[]) Emulator.get("GameScreen", "currentRect");
        // The floor is scrollLimit minus the view height rect[3] minus 8. A limit of 400 with a
        // height of 200 needs at least 192 pixels scrolled.
        assertTrue(bottom < 0 && -bottom >= Emulator.getInt("GameScreen", "scrollLimit") - rect[3] - 8);
        // Another half second of DOWN must not move past that floor. Holding UP must bring the
        // offset back to exactly 0.
        Emulator.hold(Emulator.DOWN, 500);
        assertEquals(bottom, Emulator.getInt("GameScreen", "scrollOffset"));
        Emulator.hold(Emulator.UP, 3000);
        assertEquals(0, Emulator.getInt("GameScreen", "scrollOffset"));
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForScreen(100);

        pick(3, 103);
        // The version comes from the same manifest the emulator was started with. The About screen
        // must draw it and must not draw any string containing null.
        String version = new Manifest(new FileInputStream("target/classes/META-INF/MANIFEST.MF")).getMainAttributes().getValue("MIDlet-Version");
        String about = frames().text.toString();
        assertTrue(about, about.contains(version) && !about.contains("null"));
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForScreen(100);
    }

    @Test
    public void t3ItemsShowNameDamageAndPreviewWhenUnlockedAndAQuestionMarkWhenLocked() throws Exception {
        // Entry 4 opens screen 105. previewIndex wraps from 0 to 20 on LEFT and back to 0 on
        // RIGHT, so there are 21 slots.
        pick(4, 105);
        Object screen = Emulator.get("FlippysFlyingFrenzy", "gameCanvas");
        Emulator.press(Emulator.LEFT);
        assertEquals(20, Emulator.get(screen, "previewIndex"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.get(screen, "previewIndex"));
        for (int i = 0; i < 4; i++) Emulator.press(Emulator.RIGHT);
        Recorder locked = frames();                       // slot 4: item 13, level 2, locked
        assertTrue(locked.text.toString().contains("|?|"));
        assertFalse(locked.text.toString().contains(localize("OBS13")));
        // The last bar width of the frame must be 0 for a locked item.
        assertEquals(0, (int) locked.barFills.get(locked.barFills.size() - 1));

        // every item unlocked (in memory only; the later tests do not read the locks)
        for (int l = 1; l < 18; l++) Emulator.call("Persistence", "writeInt", "levellock" + l, 1);
        // Throwables logged earlier are dropped, so only failures raised while drawing the
        // unlocked items count.
        caught.clear();
        int[] damage = (int[]) Emulator.get("GameLevel", "damageValues");
        // Slots 4 to 24 visit all 21 slots once, because slot % 21 turns 21 to 24 into 0 to 3.
        // levelIndexInverse maps each slot to the item id shown there.
        for (int slot = 4; slot < 25; slot++) {
            int id = ((int[]) Emulator.get("GameScreen", "levelIndexInverse"))[slot % 21];
            Recorder r = frames();
            assertTrue(id + ": " + r.text, r.text.toString().contains("|" + localize("OBS" + id) + "|"));
            // An item with damage above 1 must draw a non-empty bar, and one with damage of 1 or
            // less an empty one.
            assertEquals(damage[id] > 1, r.barFills.get(r.barFills.size() - 1) > 0);
            // Item 20 must also draw the first frame of the fan sprite as its preview.
            if (id == 20) {
                Object fan = Emulator.get("GameLevel", "fanSprite");
                assertTrue(r.images.contains(((Image[]) Emulator.get(fan, "frames"))[0]));
            }
            Emulator.press(Emulator.RIGHT);
        }
        // Comparing against an empty string puts the first logged throwable into the failure
        // message.
        assertEquals("", caught.isEmpty() ? "" : caught.get(0).toString());
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForScreen(100);
    }

    @Test
    public void t4HighscoreTableScrollsAndReturns() throws Exception {
        // Entry 5 opens screen 101. The first name and score must be drawn one after the other.
        pick(5, 101);
        String table = frames().text.toString();
        String[] names = (String[]) Emulator.get("HighScores", "names");
        String[] scores = (String[]) Emulator.get("HighScores", "scores");
        assertTrue(table, table.contains(names[0] + "|" + scores[0]));
        Emulator.hold(Emulator.DOWN, 4000);
        int[] rect = (int[]) Emulator.get("GameScreen", "currentRect");
        // Holding DOWN for four seconds must reach the same floor as the instructions screen.
        assertTrue(-Emulator.getInt("GameScreen", "scrollOffset") >= Emulator.getInt("GameScreen", "scrollLimit") - rect[3] - 8);
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForScreen(100);
    }

    @Test
    public void t5NameEntryAfterAQualifyingGameTakesEightLettersErasesAndSavesToTheTable() throws Exception {
        // Entry 0 starts a game. With one life and a score of 500, the next crash must end it with
        // the high-score dialog and lead to name entry at state 109.
        pick(0, 5);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.set("Player2", "lives", 1);
        Emulator.set("Player2", "score", 500);
        Emulator.waitFor("the crash", 30000, () -> state() == 1);
        assertTrue(dialogShows("GameOverHS"));
        Emulator.press(Emulator.LEFT_SOFT);
        waitForScreen(109);

        for (int i = 0; i < 7; i++) Emulator.press(Emulator.FIRE);      // A x7 at cell (0, 0)
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);                                     // cell (1, 1) is I
        Emulator.press(Emulator.FIRE);                                     // a ninth letter is refused
        assertEquals("AAAAAAAI", Emulator.get("GameScreen", "nameInput"));
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);                                       // wraps to row 3
        for (int i = 0; i < 3; i++) Emulator.press(Emulator.LEFT);       // wraps to cell (5, 3)
        Emulator.press(Emulator.FIRE);
        assertEquals("AAAAAAA", Emulator.get("GameScreen", "nameInput"));
        // The score is read before OK so the saved row can be compared against it afterwards.
        int score = Emulator.getInt("Player2", "score");
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);                                     // cell (6, 3) is OK
        waitForScreen(100);

        // The record store is opened directly to show the name reached storage. The first seven
        // bytes of record 1 must spell the name.
        RecordStore rs = RecordStore.openRecordStore("FlippyS60.N", false);
        assertTrue(new String(rs.getRecord(1), 0, 7).equals("AAAAAAA"));
        rs.closeRecordStore();
        pick(5, 101);
        // The table must then show the new row as the name followed by the same score.
        assertTrue(frames().text.toString().contains("|AAAAAAA|" + score + "|"));
    }

    @Test
    public void t6ExitEndsTheMidlet() throws Exception {
        // The running MIDlet is captured first so the test can tell when the emulator switches
        // away from it.
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        // Exit is entry 6. pick passes because the state is still 100; the real check is the wait
        // for the current MIDlet to change.
        pick(6, 100);
        Emulator.waitFor("the launcher", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
        // MIDlet's private destroyed flag shows the game was destroyed, not just replaced.
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue((Boolean) destroyed.get(game));
    }
}

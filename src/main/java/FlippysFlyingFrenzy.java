/*
 * Drives the MIDlet lifecycle. The constructor loads localized strings and saved settings, writing
 * defaults on first run. startApp starts a single worker thread, and run moves through sound
 * loading, two intro loop passes, sprite loading and then the game loop, after which the app
 * destroys itself. Static fields serve as globals shared with the other classes: screen size,
 * key-code tables tested through contains, fonts, a shared Random and the main screen objects. An
 * exception on the setup path is printed and shown in an error alert for five seconds.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class FlippysFlyingFrenzy extends MIDlet implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static HighScores highScores;
    public static GameScreen gameCanvas;
    public static Camera intro;
    public static Input canvas;
    public static int[] leftKeys;
    public static int[] rightKeys;
    public static int[] upKeys;
    public static int[] downKeys;
    public static int[] fireKeys;
    public static int[] leftSoftKeys;
    public static int[] rightSoftKeys;
    public static int loadCount;
    public static Random random;
    public static final Font smallFont;
    public static final Font boldFont;
    public static final Font titleFont;
    public static Sprite flippyBodySprite;
    public static Sprite flippyFaceSprite;
    public static Sprite flippyHandSprite;
    public static Sprite flippyHeadSprite;
    private Thread game;

    /**
     * Linear scan of a key table that returns false for an empty array. A key counts if it matches
     * any of the alternative codes listed for an action, so contains(k, fireKeys) is true for both
     * 53 and -5.
     */
    public static boolean contains(int key, int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return true;
            }
        }
        return false;
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Asks the runtime for a garbage collection; nothing is returned or stored.
     */
    public static void collectGarbage() {
        Runtime.getRuntime().gc();
        Runtime.getRuntime().totalMemory();
        Runtime.getRuntime().freeMemory();
    }

    /**
     * Opens the pause menu only once the game screen exists, so pausing during loading or the
     * intro just reports the paused state.
     */
    public final void pauseApp() {
        if (gameCanvas != null) {
            GameScreen.openPauseMenu();
        }
        notifyPaused();
    }

    /**
     * Settings come first: Strings.loadStrings and Persistence.loadAll run before any screen is
     * built. When loadAll reports no readable store, defaults are written and saved in one go:
     * sound and vibra set to 1, levellock0 set to 1, and levellock1 to levellock19 set to 0.
     */
    public FlippysFlyingFrenzy() {
        try {
            System.out.println("constructor");
            // Must be set before showError can run, because the alert is shown on the Display of
            // this MIDlet.
            SpriteLoader.game = this;
            Strings.loadStrings();
            if (!Persistence.loadAll()) {
                System.out.println("TEST 1");
                Persistence.writeInt("sound", 1);
                Persistence.writeInt("vibra", 1);
                for (int i = 0; i < 20; i++) {
                    if (i == 0) {
                        Persistence.writeInt(new StringBuffer().append("levellock").append(i).toString(), 1);
                    } else {
                        Persistence.writeInt(new StringBuffer().append("levellock").append(i).toString(), 0);
                    }
                }
                Persistence.saveAll();
                System.out.println("TEST 2");
            } else {
                Persistence.readInt("sound");
            }
            highScores = new HighScores();
        } catch (Exception ex) {
            ex.printStackTrace();
            showError(ex.getMessage());
        }
        System.gc();
    }

    /**
     * Shows the message in an error alert and then blocks the calling thread for five seconds,
     * ignoring interruption. In run, the caller then goes straight on to destroyApp.
     */
    private static void showError(String s) {
        Alert alert = new Alert("Error", s, null, AlertType.ERROR);
        Display.getDisplay(SpriteLoader.game).setCurrent(alert);
        try {
            Thread.sleep(5000L);
        } catch (Exception ex) {
        }
    }

    /**
     * The game field stops a second thread from starting when startApp is called again on resume,
     * so only the first call starts run.
     */
    public final void startApp() {
        try {
            if (game == null) {
                game = new Thread(this);
                game.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showError(ex.getMessage());
        }
    }

    /**
     * The Input canvas is made current before sounds load, and its screen size is read after a 500
     * ms pause. The intro loop then runs twice: once as-is, and once with gameRunning set after
     * sprites and the GameScreen are built. Slot 0's title music is played before sprite loading
     * and replaced by the trap sound only after the second intro pass, just before the game loop
     * takes over.
     */
    public final void run() {
        try {
            canvas = new Input();
            System.gc();
            Display.getDisplay(this).setCurrent(canvas);
            try {
                Sound.loadSounds();
                Thread.sleep(500L);
                canvas.readScreenSize();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            intro = new Camera();
            intro.runLoop();
            loadCount = -1;
            intro.showingMenu = true;
            Sound.playSound(0);
            SpriteLoader.loadSprites(0);
            gameCanvas = new GameScreen();
            intro.showingMenu = false;
            intro.gameRunning = true;
            intro.runLoop();
            Sound.loadTrapSound();
            gameCanvas.gameLoop();
        } catch (Exception ex) {
            ex.printStackTrace();
            showError(ex.getMessage());
        }
        // Reached when the game loop returns or when a setup step throws an Exception, so the app
        // exits in both cases.
        destroyApp(true);
    }

    /**
     * Call at most once, after run has created the intro; the field is nulled, so a second call
     * would fail on the null reference.
     */
    public static void releaseIntro() {
        intro.releaseResources();
        intro = null;
    }

    static {
        // Default screen size is 176 by 208. Each key table lists the alternative codes that map
        // to one action.
        screenWidth = 176;
        screenHeight = 208;
        leftKeys = new int[]{52, -3};
        rightKeys = new int[]{54, -4};
        upKeys = new int[]{50, -1};
        downKeys = new int[]{56, -2};
        fireKeys = new int[]{53, -5};
        leftSoftKeys = new int[]{-6};
        rightSoftKeys = new int[]{-7};
        loadCount = 0;
        random = new Random();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** From the MIDlet's start to the menu: sound prompt, splashes, loading bar, intro. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void promptSplashesLoadingAndIntroLeadToTheMenu() throws Exception {
        Emulator.waitFor("the sound prompt", 10000, () -> Emulator.get("FlippysFlyingFrenzy", "intro") != null);
        Object camera = Emulator.get("FlippysFlyingFrenzy", "intro");

        // pausing and resuming while it still loads starts no second game thread
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.callOn(midlet, "pauseApp");
        Emulator.callOn(midlet, "startApp");
        Thread.sleep(300);
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals("FlippysFlyingFrenzy") && f.getMethodName().equals("run"))).count());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.call("Persistence", "readInt", "sound"));
        assertEquals(false, Emulator.call("Sound", "playSound", 7));

        // fire while the loading bar is not yet full does not end the intro
        Emulator.waitFor("the loading bar", 20000, () -> (Boolean) Emulator.get(camera, "showingMenu"));
        Emulator.press(Emulator.FIRE);
        assertNotNull(Emulator.get("FlippysFlyingFrenzy", "intro"));

        // the intro plays its stages by itself and hands over to the menu at zoom 100
        Emulator.waitFor("the intro", 30000, () -> (Boolean) Emulator.get(camera, "gameRunning"));
        Emulator.waitFor("the character's rise", 60000, () -> (Boolean) Emulator.get(camera, "accelerating"));
        // ticks painted past a stage's exact tick (here the end of the rise) still start the stage
        Emulator.set("Camera", "tickCount", Emulator.getInt("Camera", "tickCount") + 45);
        Emulator.waitFor("the last face stage", 60000, () -> (Integer) Emulator.get(camera, "tickCount") >= Emulator.getInt("Camera", "openTime"));
        Emulator.waitFor("the menu", 60000, () -> Emulator.get("FlippysFlyingFrenzy", "intro") == null
                && Emulator.getInt("GameScreen", "screenState") == 100 && Emulator.getInt("GameScreen", "zoom") == 100);
        assertEquals(false, Emulator.get(camera, "running"));
    }
}

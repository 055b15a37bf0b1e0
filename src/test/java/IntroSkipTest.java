/*
 * Drives the intro from the sound prompt to the menu. The left soft key turns sound on, which
 * reads back as 1. Once the intro object reports gameRunning, a fire press must end the intro
 * before its tick count reaches 220, leaving GameScreen at state 100 and zoom 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fire, once the loading bar is full, skips the rest of the intro. */
public class IntroSkipTest {
    @Test
    public void fireAfterLoadingGoesStraightToTheMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("the sound prompt", 10000, () -> Emulator.get("FlippysFlyingFrenzy", "intro") != null);
        // The intro object is held in a local because the static field goes null when the intro
        // ends, and its tick count is still read after that.
        Object camera = Emulator.get("FlippysFlyingFrenzy", "intro");
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, Emulator.call("Persistence", "readInt", "sound"));
        Emulator.waitFor("the intro", 30000, () -> (Boolean) Emulator.get(camera, "gameRunning"));
        assertTrue((Integer) Emulator.get(camera, "tickCount") < 100);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the menu", 5000, () -> Emulator.get("FlippysFlyingFrenzy", "intro") == null);
        assertTrue((Integer) Emulator.get(camera, "tickCount") < 220);
        Emulator.waitFor("the menu text", 5000, () -> Emulator.getInt("GameScreen", "zoom") == 100);
        assertEquals(100, Emulator.getInt("GameScreen", "screenState"));
    }
}

/*
 * Checks game data through the game's own loaders inside the running emulator, after the menu is
 * up. Each pack in SpriteLoader.spriteFiles is loaded in turn. Every entry must be a non-null
 * sprite, distinct from the one before, with non-null frames numbering at least a per-file
 * minimum. Each level from 1 to 18 is started and must set a levelEndX from 1 to 32767, place
 * trees and spawn its item kinds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sprite packs and level files, read by the game's own loaders in the running MIDlet. */
public class ResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        // at the menu group 0 is loaded, GameLevel and GameScreen (its tables, the loader's gameCanvas) exist
        Emulator.start();
        Emulator.toMenu(Emulator.RIGHT_SOFT);
    }

    @Test
    public void everyPackLoadsEachEntryWithTheFramesTheCodeIndexes() throws Exception {
        Map<String, Integer> frames = new HashMap<>();
        // Minimum frame counts for files whose frames are indexed; any other file needs at least
        // one frame.
        for (String s : "branches clouds Tree01 Tree02 Tree03 chopperHead".split(" ")) frames.put(s + ".kspr", 3);
        for (String s : "lake leafClusters Bush".split(" ")) frames.put(s + ".kspr", 2);
        frames.put("flippyFace.kspr", 5);
        frames.put("gore.kspr", 12);
        String[][] files = (String[][]) Emulator.get("SpriteLoader", "spriteFiles");
        for (int id = 0; id < files.length; id++) {
            Emulator.call("SpriteLoader", "loadSprites", id);
            Object sprites = Emulator.get("SpriteLoader", "sprites");
            assertEquals("pack " + id, files[id].length, Array.getLength(sprites));
            Object previous = null;
            for (int i = 0; i < files[id].length; i++) {
                String what = "pack " + id + " " + files[id][i];
                Object sprite = Array.get(sprites, i);
                assertNotNull(what, sprite);
                assertNotSame(what + " (an unknown entry repeats the one before)", previous, sprite);
                Object[] images = (Object[]) Emulator.get(sprite, "frames");
                assertTrue(what + " frames " + images.length, images.length >= frames.getOrDefault(files[id][i], 1));
                for (Object image : images) assertNotNull(what, image);
                previous = sprite;
            }
        }
    }

    @Test
    public void everyLevelFileSpawnsItsItemsAndSetsTheLevelEnd() throws Exception {
        int[] items = (int[]) Emulator.get("GameScreen", "levelIndexInverse");
        for (int n = 1; n <= 18; n++) {
            // Resetting levelEndX to -1 first makes sure the value checked was written by this
            // startLevel call.
            Emulator.set("GameLevel", "levelEndX", -1);
            Emulator.call("GameLevel", "startLevel", n);
            int end = Emulator.getInt("GameLevel", "levelEndX");
            // The end must be positive and fit in a signed 16-bit value.
            assertTrue("level " + n + " end " + end, end > 0 && end <= 32767);
            assertTrue("level " + n + " trees", Emulator.getInt("GameLevel", "treeCount") > 0);
            Set<Integer> kinds = new HashSet<>();
            for (Object o : (Object[]) Emulator.get("GameLevel", "objects")) {
                if (o != null) kinds.add(((Number) Emulator.get(o, "kind")).intValue());
            }
            Set<Integer> want = new HashSet<>();
            // Level n must spawn the kind at levelIndexInverse[n + 2], and level 1 also the first
            // three. Level 1 therefore needs entries 0 to 3, and level 18 needs entry 20.
            want.add(items[n + 2]);
            if (n == 1) for (int k = 0; k < 3; k++) want.add(items[k]);
            assertTrue("level " + n + " kinds " + kinds + " want " + want, kinds.containsAll(want));
        }
    }
}

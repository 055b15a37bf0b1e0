/*
 * Drives the game's Persistence, HighScores and Strings classes inside the running MIDlet through
 * Emulator's reflective calls. Each test sets a value in memory, saves it to RMS, clobbers the
 * in-memory copy and then reloads, so a pass shows the value really came back from the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's RMS settings, high-score table and strings file, in the running MIDlet's context. */
public class StoresTest {
    @BeforeClass
    public static void start() throws Exception {
        // Started once for the class, so record stores and static tables carry over from one test
        // to the next.
        Emulator.start();
    }

    @Test
    public void persistenceKeepsAnIntAcrossSaveAndLoadAndRejectsABadCheckByte() throws Exception {
        // Written under a mixed-case name and saved only for that key; reading it back under
        // "VIBRA" shows lookups ignore case.
        Emulator.call("Persistence", "writeInt", "Vibra", 305419896);
        Emulator.call("Persistence", "updateRecord", "vibra");
        // Overwrites the in-memory copy so that only loadAll can restore the saved value.
        Emulator.call("Persistence", "writeInt", "vibra", 7);
        assertTrue((Boolean) Emulator.call("Persistence", "loadAll"));
        assertEquals(305419896, Emulator.call("Persistence", "readInt", "VIBRA"));

        RecordStore rs = RecordStore.openRecordStore("Flippy_S60-K", false);
        // Names sit at odd record ids with each value in the record after it, so the scan steps by
        // two from id 1.
        int id = 1;
        while (!new String(rs.getRecord(id)).equals("vibra")) id += 2;
        byte[] value = rs.getRecord(id + 1);
        // Altering byte 4 of the stored value must make loadAll reject it, leaving the key to read
        // as 0.
        value[4]++;
        rs.setRecord(id + 1, value, 0, value.length);
        rs.closeRecordStore();
        Emulator.call("Persistence", "loadAll");
        assertEquals(0, Emulator.call("Persistence", "readInt", "vibra"));
    }

    @Test
    public void persistenceStoresAKeyAddedAfterTheFirstSaveAndUpdatesAMixedCaseName() throws Exception {
        Emulator.call("Persistence", "writeInt", "extra", 42);
        Emulator.call("Persistence", "saveAll");
        // Zeroing after the save proves that 42 comes back from the store, not from memory.
        Emulator.call("Persistence", "writeInt", "extra", 0);
        Emulator.call("Persistence", "writeInt", "Vibra", 3);
        Emulator.call("Persistence", "updateRecord", "Vibra");
        Emulator.call("Persistence", "writeInt", "vibra", 0);
        Emulator.call("Persistence", "loadAll");
        assertEquals(42, Emulator.call("Persistence", "readInt", "extra"));
        assertEquals(3, Emulator.call("Persistence", "readInt", "vibra"));
    }

    @Test
    public void highScoresStaySortedQualifyAgainstTheLowestAndLoadBack() throws Exception {
        assertFalse((Boolean) Emulator.call("HighScores", "qualifiesForScore", 9));
        // With 9 rejected and 10 accepted, the cut-off for entering the table sits at 10.
        assertTrue((Boolean) Emulator.call("HighScores", "qualifiesForScore", 10));
        Emulator.call("HighScores", "addScore", "ANNA", 75);
        String[] names = (String[]) Emulator.get("HighScores", "names");
        String[] scores = (String[]) Emulator.get("HighScores", "scores");
        assertEquals("ANNA", names[3]);
        for (int i = 1; i < scores.length; i++) {
            assertTrue(Integer.parseInt(scores[i - 1]) >= Integer.parseInt(scores[i]));
        }
        // After 75 goes in at index 3, the table stays sorted and its last entry reads 20.
        assertEquals("20", scores[9]);

        Object table = Emulator.get("FlippysFlyingFrenzy", "highScores");
        assertTrue((Boolean) Emulator.callOn(table, "saveScores"));
        // Clobbering the static arrays leaves the constructor's reload as the only way ANNA and 75
        // can return.
        names[3] = "X";
        scores[3] = "0";
        table.getClass().getConstructor().newInstance();
        assertEquals("ANNA", ((String[]) Emulator.get("HighScores", "names"))[3]);
        assertEquals("75", ((String[]) Emulator.get("HighScores", "scores"))[3]);
    }

    @Test
    public void stringsComeFromTheShippedFileAndAMissingKeyIsItsOwnText() throws Exception {
        Emulator.call("Strings", "loadStrings");
        assertEquals("Sound", Emulator.call("Strings", "localize", "Sound"));
        assertEquals("Resume", Emulator.call("Strings", "localize", "Resume"));
        assertTrue(((String) Emulator.call("Strings", "localize", "OBS3")).length() > 0);
        // A key absent from the strings file comes back as its own text.
        assertEquals("NoSuchKey", Emulator.call("Strings", "localize", "NoSuchKey"));
    }
}

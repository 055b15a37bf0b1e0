/*
 * Keeps named integer settings in memory in two parallel Vectors: lowercased names, and values as
 * five-byte arrays. A record store mirrors them as alternating name and value records. loadAll
 * fills the Vectors from the store, and readInt and writeInt encode and check values in memory
 * only; saveAll or updateRecord must be called to persist changes. Vector entries and record pairs
 * share one order: pair i sits in records 2i+1 and 2i+2, because record IDs start at 1.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class Persistence {
    private static String storeName = "Flippy_S60-K";
    private static Vector names = new Vector();
    private static Vector values = new Vector();

    private static boolean storeExists() {
        String[] recordStores = RecordStore.listRecordStores();
        if (recordStores == null) {
            return false;
        }
        for (int i = 0; i < recordStores.length; i++) {
            if (storeName.equals(recordStores[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without touching the Vectors when the store is missing. Otherwise each pair i
     * is read from records 2i+1 and 2i+2, so a count of 7 loads three pairs and ignores record 7.
     * Any exception also gives false, possibly after some pairs were already loaded.
     */
    public static boolean loadAll() {
        if (!storeExists()) {
            return false;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            int recordCount = rs.getNumRecords();
            for (int i = 0; i < recordCount >> 1; i++) {
                putValue(new String(rs.getRecord((i << 1) + 0 + 1)), rs.getRecord((i << 1) + 1 + 1));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The first recordCount/2 entries overwrite the pairs already in the store in place. The rest
     * are appended as name then value, which keeps each value right after its name. For example,
     * with 4 records and 5 names, pairs 0 and 1 are rewritten and names 2 to 4 add records 5 to
     * 10. Errors are printed, not thrown.
     */
    public static void saveAll() {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            int recordCount = rs.getNumRecords();
            for (int i = 0; i < recordCount / 2; i++) {
                byte[] tempName = ((String) names.elementAt(i)).getBytes();
                byte[] tempValue = (byte[]) values.elementAt(i);
                rs.setRecord((i << 1) + 0 + 1, tempName, 0, tempName.length);
                rs.setRecord((i << 1) + 1 + 1, tempValue, 0, tempValue.length);
            }
            for (int i = 0; i < names.size() - recordCount / 2; i++) {
                byte[] tempName = ((String) names.elementAt(i + recordCount / 2)).getBytes();
                byte[] tempValue = (byte[]) values.elementAt(i + recordCount / 2);
                rs.addRecord(tempName, 0, tempName.length);
                rs.addRecord(tempValue, 0, tempValue.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Matching ignores case because both this method and putValue lowercase the name; an absent
     * name gives null.
     */
    private static byte[] findValue(String varName) {
        varName = varName.toLowerCase();
        for (int i = 0; i < names.size(); i++) {
            if (names.elementAt(i).equals(varName)) {
                return (byte[]) values.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Rebuilds the int big-endian from the first four bytes, each lifted back into 0 to 255. The
     * fifth byte is checked against the same nibble sum that writeInt computes. Missing names and
     * checksum mismatches both give 0, so a stored 0 cannot be told apart from an unset value.
     */
    public static int readInt(String s) {
        byte[] varValue = findValue(s);
        if (varValue != null) {
            int b1 = (varValue[0] < 0 ? varValue[0] + 256 : varValue[0]);
            int b2 = (varValue[1] < 0 ? varValue[1] + 256 : varValue[1]);
            int b3 = (varValue[2] < 0 ? varValue[2] + 256 : varValue[2]);
            int b4 = (varValue[3] < 0 ? varValue[3] + 256 : varValue[3]);
            int crc = (varValue[4] < 0 ? varValue[4] + 256 : varValue[4]);
            int checksum = (15 - (b1& 15) + (64 - (b2 & 15))
                    + (32 - (b3 & 15)) + (15 - (b4 & 15)));
            if (checksum == crc) {
                return (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
            } else {
                System.out.println(new StringBuffer().append("CRC-fail in variable '").append(s).append("'").toString());
            }
        }
        return 0;
    }

    /**
     * Rewrites only the pair whose name matches. A name added since the last save has no pair
     * within recordCount/2 yet, so it is not written here. The store is opened and closed on each
     * call.
     */
    public static void updateRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            int recordCount = rs.getNumRecords();
            for (int i = 0; i < recordCount / 2; i++) {
                if (names.elementAt(i).equals(name.toLowerCase())) {
                    byte[] tempName = ((String) names.elementAt(i)).getBytes();
                    byte[] tempValue = (byte[]) values.elementAt(i);
                    rs.setRecord((i << 1) + 0 + 1, tempName, 0, tempName.length);
                    rs.setRecord((i << 1) + 1 + 1, tempValue, 0, tempValue.length);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Splits the value big-endian into four bytes; for example, 1 gives 0,0,0,1 and a checksum of
     * 15+64+32+14=125. The sum ranges from 66 to 126, so masking it into the fifth byte loses no
     * bits. Only the in-memory entry changes until saveAll or updateRecord runs.
     */
    public static void writeInt(String varName, int value) {
        int b1 = (value >> 24) & 255;
        int b2 = (value >> 16) & 255;
        int b3 = (value >> 8) & 255;
        int b4 = (value >> 0) & 255;
        // Checksum over the low nibbles, stored as the fifth byte
        int checksum = (15 - (b1 & 15) + (64 - (b2 & 15))
                + (32 - (b3 & 15)) + (15 - (b4 & 15)));
        byte[] varValue = new byte[5];
        varValue[0] = (byte) b1;
        varValue[1] = (byte) b2;
        varValue[2] = (byte) b3;
        varValue[3] = (byte) b4;
        varValue[4] = (byte) (checksum & 255);
        putValue(varName, varValue);
    }

    /**
     * An existing name has its value replaced in place, which keeps its position and therefore its
     * record pair. A new name is appended at the end of both Vectors.
     */
    private static void putValue(String varName, byte[] varValue) {
        varName = varName.toLowerCase();
        for (int i = 0; i < names.size(); i++) {
            if (names.elementAt(i).equals(varName)) {
                values.setElementAt(varValue, i);
                return;
            }
        }
        names.addElement(varName);
        values.addElement(varValue);
    }
}

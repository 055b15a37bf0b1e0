/*
 * Keeps a string-to-bytes map in two parallel Vectors and mirrors it into a single RMS record
 * store. Each pair is stored as two consecutive records: the key at id 2j+1 and the value at 2j+2.
 * loadEntries fills the map from the store. putValue and getValue encode an int as four big-endian
 * bytes plus a checksum byte. saveEntries rewrites or appends every pair, and updateEntry rewrites
 * only pairs already stored. Keys are lower-cased on insert and lookup, so names are
 * case-insensitive.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{

    public SaveStore()
    {
    }

    private static boolean storeExists()
    {
        String as[];
        // A null list means no record stores exist yet, which is treated as nothing to load.
        if((as = RecordStore.listRecordStores()) == null)
            return false;
        for(int i = 0; i < as.length; i++)
            if(storeName.equals(as[i]))
                return true;

        return false;
    }

    public static boolean loadEntries()
    {
        if(!storeExists())
            return false;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
            int i = recordstore.getNumRecords();
            // Assumes record ids start at 1 and are contiguous. An odd trailing record is ignored.
            for(int j = 0; j < i >> 1; j++)
            {
                int k = 0;
                int l = 1;
                // The key bytes are decoded with the platform default encoding, the same one
                // getBytes uses when saving.
                String s = new String(recordstore.getRecord(k + (j << 1) + l));
                byte valueBytes[] = recordstore.getRecord(l + (j << 1) + l);
                putEntry(s, valueBytes);
            }

            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    public static void saveEntries()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
            int i = recordstore.getNumRecords();
            // The first i/2 pairs overwrite existing records in place. The second loop appends
            // pairs added since, keeping id order equal to Vector order.
            for(int j = 0; j < i / 2; j++)
            {
                byte keyBytes[] = ((String)keys.elementAt(j)).getBytes();
                byte valueBytes[] = (byte[])values.elementAt(j);
                int offset = 0;
                int firstId = 1;
                recordstore.setRecord(offset + (j << 1) + firstId, keyBytes, 0, keyBytes.length);
                offset = 1;
                firstId = 1;
                recordstore.setRecord(offset + (j << 1) + firstId, valueBytes, 0, valueBytes.length);
            }

            for(int k = 0; k < keys.size() - i / 2; k++)
            {
                byte keyBytes[] = ((String)keys.elementAt(k + i / 2)).getBytes();
                byte valueBytes[] = (byte[])values.elementAt(k + i / 2);
                recordstore.addRecord(keyBytes, 0, keyBytes.length);
                recordstore.addRecord(valueBytes, 0, valueBytes.length);
            }

            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.out.println(exception);
        }
    }

    private static byte[] findEntry(String s)
    {
        s = s.toLowerCase();
        for(int i = 0; i < keys.size(); i++)
        {
            String key = (String)keys.elementAt(i);
            if(key.equals(s))
                return (byte[])values.elementAt(i);
        }

        return null;
    }

    public static int getValue(String s)
    {
        byte entry[];
        if((entry = findEntry(s)) != null)
        {
            // Each stored byte is mapped back to 0 to 255 before the checksum test.
            int i = entry[0] >= 0 ? entry[0] : entry[0] + 256;
            int j = entry[1] >= 0 ? entry[1] : entry[1] + 256;
            int k = entry[2] >= 0 ? entry[2] : entry[2] + 256;
            int l = entry[3] >= 0 ? entry[3] : entry[3] + 256;
            int checksum = entry[4] >= 0 ? entry[4] : entry[4] + 256;
            // Example: the value 258 is stored as bytes 0,0,1,2, giving 15+64+31+13=123. A
            // mismatch returns 0, the same result as a missing key.
            if(15 - (i & 0xf) + (64 - (j & 0xf)) + (32 - (k & 0xf)) + (15 - (l & 0xf)) != checksum)
            {
                System.out.println("CRC-fail in variable '" + s + "'");
                return 0;
            } else
            {
                // A top byte of 128 or more makes the result negative, matching the int that
                // putValue split.
                return (i << 24) + (j << 16) + (k << 8) + (l << 0);
            }
        } else
        {
            return 0;
        }
    }

    /**
     * Rewrites only an already stored pair. The key is lower-cased to match, as stored keys are.
     */
    public static void updateEntry(String s)
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
            int i = recordstore.getNumRecords();
            for(int j = 0; j < i / 2; j++)
            {
                // A key added by putValue after loading has no record yet and is not written here.
                // saveEntries appends it.
                if(keys.elementAt(j).equals(s.toLowerCase()))
                {
                    byte keyBytes[] = ((String)keys.elementAt(j)).getBytes();
                    byte valueBytes[] = (byte[])values.elementAt(j);
                    int offset = 0;
                    int firstId = 1;
                    recordstore.setRecord(offset + (j << 1) + firstId, keyBytes, 0, keyBytes.length);
                    offset = 1;
                    firstId = 1;
                    recordstore.setRecord(offset + (j << 1) + firstId, valueBytes, 0, valueBytes.length);
                }
            }

            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.out.println(exception);
        }
    }

    public static void putValue(String s, int i)
    {
        // Splits the int into big-endian bytes, for example 258 gives 0,0,1,2.
        int j = i >> 24 & 0xff;
        int k = i >> 16 & 0xff;
        int l = i >> 8 & 0xff;
        int lowByte = i >> 0 & 0xff;
        // four value bytes followed by a checksum over their low nibbles
        byte entry[] = {
            (byte)j, (byte)k, (byte)l, (byte)lowByte, (byte)((15 - (j & 0xf) + (64 - (k & 0xf)) + (32 - (l & 0xf)) + (15 - (lowByte & 0xf))) & 0xff)
        };
        putEntry(s, entry);
    }

    private static void putEntry(String s, byte value[])
    {
        s = s.toLowerCase();
        // Replacing a value in place keeps its index, so its record pair ids stay the same across
        // saves.
        for(int i = 0; i < keys.size(); i++)
        {
            String key = (String)keys.elementAt(i);
            if(key.equals(s))
            {
                values.setElementAt(value, i);
                return;
            }
        }

        // New keys are appended, so their position gives the record pair they will take on the
        // next save.
        keys.addElement(s);
        values.addElement(value);
    }

    private static String storeName = "Flippy_S60-K";
    private static Vector keys = new Vector();
    private static Vector values = new Vector();

}

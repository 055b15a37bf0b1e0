/*
 * Loads key-to-text pairs from a UTF-16 resource into two parallel Vectors and looks them up by
 * key. loadStrings must run before localize. Until it does, or if loading fails, localize returns
 * each key unchanged.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class Strings {
    private static Vector keys = new Vector();
    private static Vector values = new Vector();

    public static void loadStrings() {
        try {
            String fileName = "/res/language.txt";
            DataInputStream dis;
            // The first two bytes must read as 0xFFFE, the little-endian byte order mark, and
            // every later character is assembled low byte first.
            if ((dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName))).readUnsignedShort() != 0xFFFE) {
                System.out.println("Not a valid UNICODE file.");
            } else {
                boolean endOfFile = false;
                boolean br;
                while (!endOfFile) {
                    br = true;
                    String s = "";
                    Character c0 = null;
                    Character c1 = null;
                    while (br) {
                        try {
                            // CR and LF characters are dropped, a backslash followed by n becomes
                            // a real newline, and a CR then LF pair ends the line. Reading past
                            // the end throws, which ends both loops; the last partial line is
                            // still processed.
                            c1 = new Character((char) (dis.readUnsignedByte() + (dis.readUnsignedByte() << 8)));
                            if (c0 == null) {
                                c0 = c1;
                            }
                            if (c1.charValue() != '\n' && c1.charValue() != '\r') {
                                if (c1.charValue() == 'n' && s.length() > 0 && s.charAt(s.length() - 1) == '\\') {
                                    s = s.substring(0, s.length() - 1);
                                    s = new StringBuffer().append(s).append("\n").toString();
                                } else {
                                    s = new StringBuffer().append(s).append(c1).toString();
                                }
                            }
                            if (c1.charValue() == '\n' && c0.charValue() == '\r') {
                                br = false;
                            }
                            c0 = c1;
                        } catch (Exception ex) {
                            br = false;
                            endOfFile = true;
                        }
                    }
                    if (s != null) {
                        String line = s;
                        line = line.trim();
                        // Lines without = are skipped. The key is the trimmed text before the
                        // first =, and the value is the trimmed rest minus its first and last
                        // characters, so title = "Play" gives key title and value Play. A value
                        // shorter than two characters throws, and the outer catch stops loading
                        // there.
                        if (line.indexOf("=") != -1) {
                            int dataStartAt = line.indexOf("=") + 1;
                            int dataEndAt = line.length();
                            String entry = line.substring(0, line.indexOf("=")).trim();
                            line = line.substring(dataStartAt, dataEndAt).trim();
                            // Strip the surrounding quotes
                            line = line.substring(1, line.length() - 1);
                            keys.addElement(entry);
                            values.addElement(line);
                        }
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Linear search that returns the first match, so a duplicated key resolves to its earliest
     * line. Unknown keys are logged and returned as they are.
     */
    public static String localize(String inputString) {
        for (int i = 0, j = keys.size(); i < j; i++) {
            if (keys.elementAt(i).equals(inputString)) {
                if (values.elementAt(i) == null) {
                    System.out.println(new StringBuffer().append("Could not find '").append(inputString).append("'").toString());
                }
                return (String) values.elementAt(i);
            }
        }
        System.out.println(new StringBuffer().append("Could not find '").append(inputString).append("'").toString());
        return inputString; //-- Return the source as the destination.
    }
}

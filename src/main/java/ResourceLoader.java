/*
 * Loads bundled JAR resources: sprite groups packed into .dat files, level object lists from
 * lvl.dat, tables of shorts, and the title tune. loadGroup replaces the static animations array,
 * which findAnimation then searches by name in resourceNames order for that group, so loadGroup
 * must run before any lookup. loadLevel reads records and passes them to GameWorld, after skipping
 * earlier levels using frameSizes. While sprites load, progress counters are advanced and repaints
 * requested so the splash or in-game screen can redraw. loadShortTable and loadTitleMusic share
 * the static stream field.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{

    public ResourceLoader()
    {
    }

    private static int unsignedByte(byte b)
    {
        // Maps a signed byte to the range 0 to 255, for example -1 becomes 255.
        if(b < 0)
            return b + 256;
        else
            return b;
    }

    public static void loadGroup(int i)
    {
        // The old array is dropped before System.gc so its images can be reclaimed before the new
        // group is allocated.
        animations = null;
        System.gc();
        currentNames = resourceNames[i];
        animations = new Sprite[currentNames.length];
        String s[] = {
            "/res/intro.dat", "/res/ingame.dat", "/res/cuddles.dat"
        };
        try
        {
            InputStream inputstream = "".getClass().getResourceAsStream(s[i]);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // Each entry starts with an 8-byte header: byte 2 is the frame count, bytes 4-5 and
            // 6-7 are big-endian width and height, for example 1 and 44 give 300.
            byte header[] = new byte[8];
            Sprite sprite = null;
            for(int j = 0; j < currentNames.length; j++)
            {
                if(FlippysFlyingFrenzy.splashScreen != null)
                {
                    try
                    {
                        Thread.sleep(30L);
                        FlippysFlyingFrenzy.screenState++;
                        FlippysFlyingFrenzy.splashScreen.selectedOption++;
                        FlippysFlyingFrenzy.menuScreen.requestRepaint();
                        FlippysFlyingFrenzy.collectGarbage();
                    }
                    catch(Exception exception) { }
                    Thread.yield();
                }
                // Groups 1 and 2 advance the game loop tick and pause 50 ms per entry, so the
                // screen shows loading progress.
                if(i >= 1)
                {
                    FlippysFlyingFrenzy.gameLoop.tick++;
                    FlippysFlyingFrenzy.menuScreen.requestRepaint();
                    try
                    {
                        Thread.sleep(50L);
                    }
                    catch(Exception exception1)
                    {
                        exception1.printStackTrace();
                    }
                }
                readFully(datainputstream, header);
                // Frames are read only when byte 3 equals 17. Otherwise sprite keeps the previous
                // entry's object, or null for the first entry, and that value is stored in this
                // slot.
                if(unsignedByte(header[3]) == 17)
                {
                    int k = unsignedByte(header[2]);
                    int width = (unsignedByte(header[4]) << 8) + unsignedByte(header[5]);
                    int height = (unsignedByte(header[6]) << 8) + unsignedByte(header[7]);
                    sprite = new Sprite();
                    sprite.frames = new Image[k];
                    sprite.clipWidth = width;
                    sprite.clipHeight = height;
                    for(int frame = 0; frame < k; frame++)
                    {
                        // Each frame has a 4-byte big-endian length before it, for example bytes
                        // 0,0,2,0 give 512.
                        int b0 = unsignedByte((byte)inputstream.read());
                        int b1 = unsignedByte((byte)inputstream.read());
                        int b2 = unsignedByte((byte)inputstream.read());
                        int b3 = unsignedByte((byte)inputstream.read());
                        int frameLength = (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
                        byte frameData[] = new byte[frameLength];
                        readFully(datainputstream, frameData);
                        sprite.frames[frame] = Image.createImage(frameData, 0, frameData.length);
                    }

                }
                animations[j] = sprite;
                System.gc();
            }

            closeStream(datainputstream);
        }
        catch(Exception exception2)
        {
            exception2.printStackTrace();
        }
    }

    public static Sprite findAnimation(String s)
    {
        int i;
        // The search is linear and uses case-sensitive equals, so "F6" and "f6" are different
        // names. On a miss, the name is printed and null is returned.
        for(i = 0; i < currentNames.length && !s.equals(currentNames[i]); i++);
        if(i < currentNames.length)
            return animations[i];
        System.out.println(s + " not found.");
        return null;
    }

    private static DataInputStream openResource(String s)
    {
        try
        {
            InputStream inputstream = "".getClass().getResourceAsStream("/res/" + s);
            return new DataInputStream(inputstream);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    private static boolean closeStream(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.close();
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. It stops once the buffer
     * is full or read returns -1, and returns false only if read throws.
     */
    private static boolean readFully(DataInputStream datainputstream, byte buffer[])
    {
        int i = 0;
        try
        {
            int k;
            do
            {
                int j = buffer.length - i;
                k = datainputstream.read(buffer, i, j);
                i += k;
            } while(k != -1 && i < buffer.length);
        }
        catch(Exception exception)
        {
            return false;
        }
        return true;
    }

    // Bitwise integer square root.
    public static long integerSqrt(long l) {
	long root = 0L;
	// Starting at bit 2^30 gives a 16-bit root, which is enough for inputs below 2^32. Example
	// l=16: at bit 16 the trial 16 fits, so root becomes 16. Each later halving leaves 4, which is
	// floor(sqrt(16)).
	for (long bit = 0x40000000L; bit != 0L; bit >>= 2) {
	    long trial = root + bit;
	    root >>= 1;
	    if (trial <= l) {
		l -= trial;
		root += bit;
	    }
	}
	return root;
    }

    // Fixed-point square root by Newton iteration.
    public static long sqrtNewton(long l) {
	// Java reduces a long shift of 64 (shiftBits<<1) modulo 64 to 0, so each step is (root +
	// l/root)/2. For l=100 the root goes 50, 26, 14, 10, 10. The root != 0 guard stops division by
	// zero, and inputs below 2 return 0.
	long root = l >> 1;
	for (int i = 0; i < maxIterations && root != 0L; i++) 
	    root = root + (l << (shiftBits << 1)) / root >> 1;
	return root;
    }

    private static int readShort(DataInputStream datainputstream)
        throws Exception
    {
        int i = 0;
        try
        {
            return datainputstream.readShort();
        }
        catch(Exception exception)
        {
            throw exception;
        }
    }

    public static void loadLevel(int i)
        throws Exception
    {
        // Sums the block sizes of levels 1 to i-1 to get the byte offset of level i, for example
        // i=3 gives 368+620=988. Level 1 starts at 0.
        int k = 0;
        int l = 1;
        do
        {
            if(l >= i)
                break;
            k += frameSizes[l - 1];
            l++;
        } while(true);
        DataInputStream datainputstream;
        datainputstream = openResource("lvl.dat");
        datainputstream.skip(k);
        // Header: an object count, the level length (scaled through percentOf), then five shorts
        // that are read and discarded.
        int j = readShort(datainputstream);
        int i1 = GameWorld.levelLength = GameScreen.percentOf(readShort(datainputstream), 60);
        
        i1 = readShort(datainputstream);
        i1 = readShort(datainputstream);
        i1 = readShort(datainputstream);
        i1 = readShort(datainputstream);
        i1 = readShort(datainputstream);
        int k1 = 0;
        int ai[] = new int[6];
        int k2 = 0;
        boolean isRope = false;
        // Records are three shorts (kind, x, y), or six shorts when the second one is negative.
        // Six-short records use shorts 2 to 5 as coordinates. k1 cycles modulo 3 or 6 and resets
        // isRope when a record completes. Kind 101 adds an obstacle using only x.
        while(k2 < j)
                try
                {
                    ai[k1] = readShort(datainputstream);
                    if(k1 == 1 && ai[1] < 0)
                        isRope = true;
                    if(!isRope && k1 == 2)
                    {
                        if(ai[0] == 101)
                            GameWorld.addObstacle(GameScreen.percentOf(ai[1], 60));
                        else
                            GameWorld.spawnObject((byte)ai[0], GameScreen.percentOf(ai[1], 60), GameScreen.percentOf(ai[2], 60), -1, -1);
                        k2++;
                    }
                    if(isRope && k1 == 5)
                    {
                        GameWorld.spawnObject((byte)ai[0], GameScreen.percentOf(ai[2], 60), GameScreen.percentOf(ai[3], 60), GameScreen.percentOf(ai[4], 60), GameScreen.percentOf(ai[5], 60));
                        k2++;
                    }
                    k1++;
                    if(!isRope)
                        k1 %= 3;
                    else
                        k1 %= 6;
                    if(k1 == 0)
                        isRope = false;
                }
                catch(EOFException eofexception)
                    {break;}
                catch(Exception exception) {
                	exception.printStackTrace();
                	break;
                }
        closeStream(datainputstream);
    }

    public static short[] loadShortTable(String s)
    {
        try
        {
            stream = openResource(s);
            byte abyte0[] = new byte[4];
            readFully(stream, abyte0);
            // The count is a 4-byte big-endian value. Each following 4-byte entry is truncated to
            // its low 16 bits by the short cast. Any exception returns null.
            int i = (unsignedByte(abyte0[0]) << 24) + (unsignedByte(abyte0[1]) << 16) + (unsignedByte(abyte0[2]) << 8) + unsignedByte(abyte0[3]);
            byte abyte1[] = new byte[i * 4];
            short aword0[] = new short[i];
            readFully(stream, abyte1);
            for(int j = 0; j < abyte1.length; j += 4)
            {
                int k = (unsignedByte(abyte1[j]) << 24) + (unsignedByte(abyte1[j + 1]) << 16) + (unsignedByte(abyte1[j + 2]) << 8) + unsignedByte(abyte1[j + 3]);
                aword0[j / 4] = (short)k;
            }

            closeStream(stream);
            System.gc();
            return aword0;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static void loadTitleMusic()
    {
        try
        {
            stream = openResource("title01.ott");
            // The tune data is preceded by a 2-byte length. On failure, music keeps its earlier
            // value.
            byte tune[] = new byte[stream.readShort()];
            readFully(stream, tune);
            music = new Sound(tune, 1);
            System.gc();
            closeStream(stream);
            System.gc();
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public static void playMusic()
    {
        music.play(1);
    }

    public static void stopMusic()
    {
        // A repeat call, or a call before any load, does nothing.
        if(music == null)
            return;
        music.stop();
        music = null;
        System.gc();
    }

    /**
     * Byte lengths of each level's block in lvl.dat. Index l-1 holds the size for level l, and
     * loadLevel adds them up to find an offset.
     */
    private static int frameSizes[] = {
        368, 620, 644, 692, 644, 764, 752, 800, 872, 842, 
        878, 806, 866, 884, 806, 854, 878, 1070
    };
    public static FlippysFlyingFrenzy game = null;
    public static DataInputStream stream = null;
    public static short shortData[];
    public static Sound music;
    /**
     * One row per group, matching the loadGroup index and the .dat path at the same position. The
     * row order must match the entry order inside that file.
     */
    public static String resourceNames[][] = {
        {
            "a1", "b1", "b2", "b3", "b4", "c1", "c2", "d1", "d2", "f1", 
            "f2", "f3", "f4", "f5", "F6", "F7", "f8", "G1", "G2", "h1", 
            "h2", "i1", "k1", "l1", "l2", "l3", "l4", "l5", "l6", "m1", 
            "n1", "b5", "b6", "b7", "p1", "r1", "s1", "s2", "s3", "t1", 
            "t2", "t3", "t4", "T5", "T6", "t7"
        }, {
            "ch1", "ch2"
        }, {
            "cu1", "cu2", "cu3", "cu4", "cu5", "cud1", "cud2", "cud3", "cud4", "cud5"
        }
    };
    public static Sprite animations[];
    private static String currentNames[];
    private static int maxIterations = 8;
    private static int shiftBits = 32;
}

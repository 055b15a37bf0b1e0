/*
 * Loads sprite images and level layouts from bundled resource files, and holds integer math
 * helpers. loadSprites(id) picks one row of spriteFiles and reads the matching .dat resource,
 * building one Sprite per name in row order. getSprite then finds names in that same row, so it
 * only works after a loadSprites call. While sprites load, it bumps loading and tick counters and
 * refreshes the canvas so progress is drawn. loadLevel reads a level resource as a stream of ints,
 * scales each coordinate with GameScreen.percentOf(..., 60) and passes objects and trees to
 * GameLevel.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteLoader {

  public static FlippysFlyingFrenzy game = null;
  public static Sprite[] sprites;
  /**
   * Each row is one load group, picked by the id given to loadSprites and paired with
   * resources[id]. A name's position in its row must match the order of sprite records in that
   * resource, because sprites[i] is filled from the i-th record and getSprite returns by that
   * position.
   */
  public static String spriteFiles[][] = {
    { // 0. intro and game
      "arrow.kspr",
      "baloonBlue.kspr",
      "baloonPop.kspr",
      "baloonRed.kspr",
      "baloonYellow.kspr",
      "barbwire.kspr",
      "battery.kspr",
      "birdie.kspr",
      "bubble.kspr",
      "border_bot.kspr",
      "border_left.kspr",
      "border_right.kspr",
      "branches.kspr",
      "Bush.kspr",
      "clouds.kspr",
      "combo_off.kspr",
      "combo_on.kspr",
      "cuddlesIntro.kspr",
      "dust.kspr",
      "dynamite.kspr",
      "fan.kspr",
      "fanblade.kspr",
      "feather.kspr",
      "fire.kspr",
      "firespark.kspr",
      "fireworks.kspr",
      "flamethrower.kspr",
      "flippyBody.kspr",
      "flippyFace.kspr",
      "flippyHand.kspr",
      "flippyHead.kspr",
      "Flower.kspr",
      "FlowerCluster.kspr",
      "font.kspr",
      "gigglesIntro.kspr",
      "Grenade.kspr",
      "GroundBag.kspr",
      "GroundFront.kspr",
      "highscore_erase.kspr",
      "highscore_ok.kspr",
      "iron.kspr",
      "jackhammer.kspr",
      "knife.kspr",
      "lake.kspr",
      "laserGadget.kspr",
      "leafClusters.kspr",
      "leaves.kspr",
      "life.kspr",
      "loading.kspr",
      "lock_Locked.kspr",
      "log.kspr",
      "logs.kspr",
      "megafon.kspr",
      "menuCorner.kspr",
      "numbers.kspr",
      "button_back.kspr",
      "button_close.kspr",
      "button_ok.kspr",
      "powerline.kspr",
      "rock.kspr",
      "saw.kspr",
      "sign.kspr",
      "Sky.kspr",
      "smoke.kspr",
      "spikes.kspr",
      "talisman.kspr",
      "thundercloud.kspr",
      "toothyIntro.kspr",
      "torch.kspr",
      "trap.kspr",
      "Tree01.kspr",
      "Tree02.kspr",
      "Tree03.kspr",
      "TreesFarBack01.kspr",
      "TreesFarBack02.kspr",
      "TreesFarBack03.kspr",
      "TreeTopBack.kspr",
      "TreeTopFront.kspr",
      "TreeTopMid.kspr",
      "tripwire.kspr",
      "unlock.kspr"
    }, { // 1. helicopter
      "chopper.kspr",
      "chopperFaces.kspr",
      "chopperHead.kspr"
    }, { // 2. giggles
      "gigglesBody01.kspr",
      "gigglesBody02.kspr",
      "gigglesBody03.kspr",
      "gigglesBody04.kspr",
      "gigglesBody05.kspr",
      "gigglesHeads01.kspr",
      "gigglesHeads02.kspr",
      "gigglesHeads03.kspr",
      "gigglesHeads04.kspr",
      "gigglesHeads05.kspr",
      "gore.kspr"
    }, { // 3. cuddles
      "cuddlesBody01.kspr",
      "cuddlesBody02.kspr",
      "cuddlesBody03.kspr",
      "cuddlesBody04.kspr",
      "cuddlesBody05.kspr",
      "cuddlesHeads01.kspr",
      "cuddlesHeads02.kspr",
      "cuddlesHeads03.kspr",
      "cuddlesHeads04.kspr",
      "cuddlesHeads05.kspr",
      "gore.kspr"
    }, { // 4. toothy
      "toothyBody01.kspr",
      "toothyBody02.kspr",
      "toothyBody03.kspr",
      "toothyBody04.kspr",
      "toothyBody05.kspr",
      "toothyHeads01.kspr",
      "toothyHeads02.kspr",
      "toothyHeads03.kspr",
      "toothyHeads04.kspr",
      "toothyHeads05.kspr",
      "gore.kspr"
    }
  };
  /**
   * Row chosen by the last loadSprites call; it stays null until then, so getSprite needs a load
   * first.
   */
  private static String[] currentFiles;

  /**
   * Maps a signed byte to 0..255, e.g. -1 becomes 255 and 0x11 stays 17.
   */
  private static int toUnsigned(byte b) {
    return b < 0 ? b + 256 : b;
  }

  public static void loadSprites(int id) {
    // Drops the old sprite array before the collection request, so its images can be freed before
    // the new group is allocated.
    sprites = null;
    System.gc();
    currentFiles = spriteFiles[id];
    sprites = new Sprite[currentFiles.length];
    String resources[] = {
      "/res/intro.dat",
      "/res/ingame.dat",
      "/res/giggles.dat",
      "/res/cuddles.dat",
      "/res/toothy.dat"
    };
    DataInputStream dataStream;
    Sprite s = null;
    try {
      InputStream is = "".getClass().getResourceAsStream(resources[id]);
      dataStream = new DataInputStream(is);
      byte[] data;
      byte[] imageData;
      data = new byte[8];
      // One header-plus-frames record is read per name, and the progress updates run before each
      // record.
      for(int i = 0; i < currentFiles.length; i++) {
        // Exceptions from the progress update are swallowed so a drawing failure does not stop
        // loading.
        if(FlippysFlyingFrenzy.intro != null) { // update loadbar
          try {
            FlippysFlyingFrenzy.loadCount++;
            FlippysFlyingFrenzy.intro.loadProgress++;
            FlippysFlyingFrenzy.canvas.refresh();
            FlippysFlyingFrenzy.collectGarbage();
          } catch(Exception e) {
          }
          Thread.yield();
        }
        // For every group except 0, each sprite adds a tick, a redraw and a 50 ms pause, so an
        // 11-name character group waits about 550 ms in total.
        if(id >= 1) {
          FlippysFlyingFrenzy.gameCanvas.tick++;
          FlippysFlyingFrenzy.canvas.refresh();
          
          try {
            Thread.sleep(50);
          } catch(Exception e) {
            System.out.println("Error during loading");
          }
        }
        
        // Header layout: byte 2 is the frame count, byte 3 the type tag, bytes 4-5 the big-endian
        // frame width and bytes 6-7 the height. For example, width bytes 0x01,0x20 give 256 + 32 =
        // 288.
        readFully(dataStream, data);
        if(toUnsigned(data[3]) == 0x11) { // Anim sprite
          int frameCount = toUnsigned(data[2]);
          int frameWidth = (toUnsigned(data[4]) << 8) + toUnsigned(data[5]);
          int frameHeight = (toUnsigned(data[6]) << 8) + toUnsigned(data[7]);
          s = new Sprite();
          s.frames = new Image[frameCount];
          s.frameWidth = frameWidth;
          s.height = frameHeight;
          for(int j = 0; j < frameCount; j++) {
            // Read 4 bytes of size.
            int imageSize = (toUnsigned((byte) is.read()) << 24) + (toUnsigned((byte) is.read()) << 16) + (toUnsigned((byte) is.read()) << 8) + toUnsigned((byte) is.read());
            imageData = new byte[imageSize];
            readFully(dataStream, imageData);
            // Each frame is decoded from its own byte array.
            s.frames[j] = Image.createImage(imageData, 0, imageData.length);
          }
        } else {
          System.out.println("Unknown sprite");
        }
        // s is only replaced for tag 0x11 records; otherwise this slot gets the sprite built
        // earlier, or null if none was built yet.
        sprites[i] = s;
      }
      closeStream(dataStream);
    } catch(Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Linear search with exact, case-sensitive matching; the first match wins, and a missing name
   * gives a console message and null.
   */
  public static Sprite getSprite(String name) {
    int i = 0;
    while(i < currentFiles.length && !name.equals(currentFiles[i])) {
      i++;
    }
    if(i < currentFiles.length) {
      return sprites[i];
    }
    System.out.println(name + " not found.");
    return null;
  }

  private static DataInputStream openResource(String name) {
    try {
      // Names are resolved under /res/; an exception while opening gives null.
      InputStream is = "".getClass().getResourceAsStream("/res/" + name);
      return new DataInputStream(is);
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Reports a failed close as false instead of throwing.
   */
  private static boolean closeStream(DataInputStream s) {
    try {
      s.close();
    } catch(Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Repeats read because one call may return fewer bytes than requested; it stops when the buffer
   * is full or the stream reports its end.
   */
  private static boolean readFully(DataInputStream s, byte[] data) {
    try {
      int bytesRead = 0;
      int count;
      do {
        count = s.read(data, bytesRead, data.length - bytesRead);
        bytesRead += count;
      } while(count != -1 && bytesRead < data.length);
      return true;
    } catch(Exception e) {
      return false;
    }
  }

  // square root settings
  private static int sqrtIterations = 8, fixedPointBits = 32;

  // Sine of each whole degree, scaled to the range -255 to +255
  public static short[] sineTable = {
    0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99,
    103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173,
    177, 180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227,
    229, 231, 232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253,
    253, 254, 254, 254, 254, 254, 255, 254, 254, 254, 254, 254, 253, 253, 252, 251, 251, 250, 249, 248,
    247, 246, 245, 243, 242, 241, 239, 238, 236, 234, 232, 231, 229, 227, 225, 223, 220, 218, 216, 213,
    211, 208, 206, 203, 200, 198, 195, 192, 189, 186, 183, 180, 177, 173, 170, 167, 163, 160, 156, 153,
    149, 146, 142, 138, 135, 131, 127, 123, 119, 115, 111, 107, 103, 99, 95, 91, 87, 83, 78, 74,
    70, 65, 61, 57, 53, 48, 44, 39, 35, 31, 26, 22, 17, 13, 8, 4,
    0, -4, -8, -13, -17, -22, -26, -31, -35, -39, -44, -48, -53, -57, -61, -65, -70, -74,
    -78, -83, -87, -91, -95, -99, -103, -107, -111, -115, -119, -123, -127, -131, -135, -138, -142, -146,
    -149, -153, -156, -160, -163, -167, -170, -173, -177, -180, -183, -186, -189, -192, -195, -198, -200, -203,
    -206, -208, -211, -213, -216, -218, -220, -223, -225, -227, -229, -231, -232, -234, -236, -238, -239, -241,
    -242, -243, -245, -246, -247, -248, -249, -250, -251, -251, -252, -253, -253, -254, -254, -254, -254, -254,
    -255, -254, -254, -254, -254, -254, -253, -253, -252, -251, -251, -250, -249, -248, -247, -246, -245, -243,
    -242, -241, -239, -238, -236, -234, -232, -231, -229, -227, -225, -223, -220, -218, -216, -213, -211, -208,
    -206, -203, -200, -198, -195, -192, -189, -186, -183, -180, -177, -173, -170, -167, -163, -160, -156, -153,
    -149, -146, -142, -138, -135, -131, -127, -123, -119, -115, -111, -107, -103, -99, -95, -91, -87, -83,
    -78, -74, -70, -65, -61, -57, -53, -48, -44, -39, -35, -31, -26, -22, -17, -13, -8, -4
  };

  /**
   * Bit-by-bit integer square root that returns the floor for arguments below 2^32. For x = 10:
   * one passes 2^30 down to 16 without change; at one = 4, op becomes 6 and res becomes 4; at one
   * = 1, op becomes 1 and res becomes 3, which is returned.
   */
  public static long sqrt(long x) {
    // The unsigned integer square root of a 32-bit number will also fit into a 32-bit number.
    long op = x;
    long res = 0;
    long one = 1L << 30; // The second-to-top bit of a 32-bit value is set

    // "one" starts at the highest power of four <= than the argument.
    while(one != 0) {
      if(op >= res + one) {
        op -= res + one;
        res += one << 1;
      }
      res >>= 1;
      one >>= 2;
    }
    return res;
  }

  public static long sqrtFixed(long x) {
    long t;
    long y;

    // Starts Newton's method at x/2. When x is 0 or 1, y starts at 0, the loop never runs and 0 is
    // returned, which also avoids dividing by zero.
    y = x >> 1;
    for(int i = 0; i < sqrtIterations && y != 0; i++) {
      // Java masks long shift counts to six bits, so a shift by 64 leaves x unchanged. For x = 16
      // the steps are y = 8, then (8+2)/2 = 5, then (5+3)/2 = 4, then (4+4)/2 = 4.
      t = x << (fixedPointBits << 1);
      y = y + t / y;
      y >>= 1;
    }

    return y;
  }

  /**
   * Rethrows unchanged, so an EOFException reaches loadLevel's end-of-file handler.
   */
  private static int readInt(DataInputStream s) throws Exception {
    try {
      return s.readInt();
    } catch(Exception e) {
      throw e;
    }
  }

  /**
   * Reads a header of seven ints, of which only the second is used, then records of three ints
   * (type, x, y) or six ints (type, marker, x, y, w, h) until end of file.
   */
  public static void loadLevel(int lvl) throws Exception {
    DataInputStream dataStream;

    dataStream = openResource("REAL-LEVEL" + lvl);

    // time
    readInt(dataStream); // the time
    // The second header int becomes the level end position, scaled like every coordinate read
    // here.
    GameLevel.levelEndX = GameScreen.percentOf(readInt(dataStream), 60);

    readInt(dataStream); // name
    readInt(dataStream); // desc

    readInt(dataStream); // extra
    readInt(dataStream);
    readInt(dataStream);

    int[] values = new int[6];
    int i = 0;
    boolean hillObject = false;
    while(true) {
      try {
        values[i] = readInt(dataStream);
        // A negative second value switches the current record to the six-int layout; that value
        // itself is never passed on.
        if(i == 1 && values[1] < 0) { // "hills" followed by special/multiuseable tile
          hillObject = true;
        }
        if(!hillObject && i == 2) { // 3 is the smallest amount of values: type, x, y
          // Type 101 adds a tree at x only; the y value is read but dropped.
          if(values[0] == 101) {
            GameLevel.addTree(GameScreen.percentOf(values[1], 60));
          } else {
            // Three-int objects are spawned with -1 for width and height.
            GameLevel.spawnObject((byte) values[0], GameScreen.percentOf(values[1], 60), GameScreen.percentOf(values[2], 60), -1, -1);
          }
        }
        if(hillObject && i == 5) { // 6 is the amount of values type, numvertices, x, y, w, h
          GameLevel.spawnObject((byte) values[0], GameScreen.percentOf(values[2], 60), GameScreen.percentOf(values[3], 60), GameScreen.percentOf(values[4], 60), GameScreen.percentOf(values[5], 60));
        }
        // The index wraps at the record length, e.g. 5 -> 0 for a six-int record or 2 -> 0 for a
        // three-int one, and each wrap resets the layout to three ints.
        i = (i + 1) % (!hillObject ? 3 : 6);
        if(i == 0) {
          hillObject = false;
        }
      } catch(EOFException e) {
        System.out.println("end of file reached");
        closeStream(dataStream);
        return;
      } catch(Exception e) {
        // Other errors are only logged, and the loop reads the next int into the same slot.
        System.out.println("ERROR during loading: " + e.getMessage());
        e.printStackTrace();
      }
    }
  }
}

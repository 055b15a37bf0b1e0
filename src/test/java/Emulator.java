import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host inside the test JVM, loaded by the emulator's
 * own MIDlet class loader, and reaches the running game's classes through that loader.
 */
final class Emulator {
    static final int FIRE = 53, LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static ClassLoader loader;

    static synchronized void start() throws Exception {
        if (loader != null) return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
                "--appclasspath", "target/classes", "FlippysFlyingFrenzy"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Calls a static method whose parameter types are taken from the arguments (int for Integer). */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : Class.forName(cls, true, loader).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    static Object callOn(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key on the game's canvas, as the phone's keypad does. */
    static void press(int key) throws Exception {
        hold(key, 250);
    }

    static void hold(int key, long millis) throws Exception {
        Object canvas = get("FlippysFlyingFrenzy", "canvas");
        callOn(canvas, "keyPressed", key);
        Thread.sleep(millis);
        callOn(canvas, "keyReleased", key);
        Thread.sleep(150);
    }

    /** Answers the sound prompt with the given soft key and waits for GameScreen's menu after the intro. */
    static void toMenu(int softKey) throws Exception {
        waitFor("the sound prompt", 10000, () -> get("FlippysFlyingFrenzy", "intro") != null);
        press(softKey);
        waitFor("the menu", 60000, () -> get("FlippysFlyingFrenzy", "intro") == null
                && getInt("GameScreen", "screenState") == 100 && getInt("GameScreen", "zoom") == 100);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts cMIDlet in MicroEmulator's headless host inside the test JVM and reaches the game's classes
 * through the MIDlet class loader, as the host loads them.
 */
final class Host {
    static ClassLoader loader;
    static Class<?> battle;
    static Object game;

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "cMIDlet"});
        Object midlet = null;
        for (int i = 0; i < 100 && midlet == null; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            Thread.sleep(50);
        }
        loader = midlet.getClass().getClassLoader();
        battle = loader.loadClass("Battle");
        Class<?> main = loader.loadClass("cMIDlet");
        for (int i = 0; i < 100 && game == null; i++) {
            game = main.getField("game").get(null);
            Thread.sleep(50);
        }
    }

    static Object get(String name) throws Exception {
        return field(battle, name).get(game);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(battle, name).set(game, value);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int screen() throws Exception {
        return getInt("screenId");
    }

    /** A tap: press and release, which the game sees as one fresh press on its next frame. */
    static void tap(int code) throws Exception {
        hold(code);
        release(code);
        frames(2);
    }

    static void hold(int code) throws Exception {
        battle.getMethod("keyPressed", int.class).invoke(game, code);
    }

    static void release(int code) throws Exception {
        battle.getMethod("keyReleased", int.class).invoke(game, code);
    }

    /** Waits about n frames of the game's 83 ms loop. */
    static void frames(int n) throws Exception {
        Thread.sleep(90L * n);
    }

    static boolean until(long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    static boolean untilScreen(long millis, int id) throws Exception {
        return until(millis, () -> {
            try {
                return screen() == id;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

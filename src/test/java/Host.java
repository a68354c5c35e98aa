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
        // The record store is kept in memory, so nothing the game saves outlives this JVM; restart
        // hands the same store to the next MIDlet.
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "cMIDlet"});
        Object midlet = null;
        // Headless.main can return before the MIDlet exists, so this polls for up to 100 × 50 ms,
        // about 5 s. If none appears, midlet stays null and the next line throws
        // NullPointerException.
        for (int i = 0; i < 100 && midlet == null; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            Thread.sleep(50);
        }
        // The game's classes must come from the MIDlet's own loader. A Battle class loaded by the
        // test loader would be a different class, and its Fields would not read this instance.
        loader = midlet.getClass().getClassLoader();
        battle = loader.loadClass("Battle");
        Class<?> main = loader.loadClass("cMIDlet");
        // Polls only while game is null, so restart clears it first; otherwise this would return
        // the old instance at once. Also about 5 s at most, after which game may still be null.
        for (int i = 0; i < 100 && game == null; i++) {
            game = main.getField("game").get(null);
            Thread.sleep(50);
        }
    }

    /**
     * Only fields declared on Battle itself are reached, not inherited ones.
     */
    static Object get(String name) throws Exception {
        return field(battle, name).get(game);
    }

    static int getInt(String name) throws Exception {
        // Going through Number lets byte, short and int fields all read as int; a char field would
        // throw ClassCastException.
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

    static void hold(int code) throws Exception {
        // getMethod finds public methods, inherited ones included. The call runs on the test
        // thread, not on the host's event thread.
        battle.getMethod("keyPressed", int.class).invoke(game, code);
    }

    static void release(int code) throws Exception {
        battle.getMethod("keyReleased", int.class).invoke(game, code);
    }

    /** Waits about n frames of the game's 83 ms loop. */
    static void frames(int n) throws Exception {
        // 90 ms per frame leaves a margin over the 83 ms loop, e.g. frames(4) sleeps 360 ms.
        Thread.sleep(90L * n);
    }

    /**
     * Checks once more after the deadline, so a condition that becomes true at the very end still
     * counts. A timeout returns false rather than throwing.
     */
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
                // BooleanSupplier cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Starts the MIDlet again in this JVM on the record store of the last start, as a handset keeps it
     * (the game first opens the store on the sound prompt, long after start returns).
     */
    static void restart() throws Exception {
        // Taken before start so that the new MIDlet can be given the old records.
        Object store = MIDletBridge.getRecordStoreManager();
        game = null;
        start();
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager((org.microemu.RecordStoreManager) store);
    }

    /**
     * From a start to the main menu as a user goes: sound off (the test host has no audio line, and
     * every failed music player costs time), any key on the title.
     */
    static void toMenu() throws Exception {
        // Loading can take long, hence 20 s for the sound prompt (1); it then moves down to the
        // second row, sound off. The wait results are ignored, so a missed screen only shows up in
        // a later assertion.
        untilScreen(20000, 1);
        press(-2);
        press(-5);
        untilScreen(3000, 65);
        press(-5);
        untilScreen(3000, 6);
    }

    /** Moves the main-menu cursor down to item 1-9 and selects it, once the menu takes keys (after 3 frames). */
    static void pick(int item) throws Exception {
        // menuKeyDelay counts down after the menu opens; keys pressed before it reaches 0 are not
        // taken. At most 50 frames are waited.
        for (int i = 0; i < 50 && getInt("menuKeyDelay") > 0; i++) {
            frames(1);
        }
        // The selected item is mode + highlightRow. Down wraps from 9 to 1, so any item is reached
        // within 9 of the 20 presses.
        for (int i = 0; i < 20 && getInt("mode") + getInt("highlightRow") != item; i++) {
            press(-2);
        }
        press(-5);
    }

    /**
     * A tap that returns once the game has taken it: a frame took the press in and the next frame has
     * begun, so a second press of the same key is fresh.
     */
    static void press(int code) throws Exception {
        // Both the press and the release reach the game before a frame runs; pressedKeys holds the
        // press until a frame takes it.
        hold(code);
        release(code);
        // Waits up to 200 × 5 ms = 1 s for a frame to take the key.
        for (int i = 0; i < 200 && getInt("pressedKeys") != 0; i++) {
            Thread.sleep(5);
        }
        // Then waits for blinkTick to change, meaning the next frame has begun, so a repeated tap
        // of the same key is not merged into this one. Each wait gives up after 1 s without
        // failing.
        int tick = getInt("blinkTick");
        for (int i = 0; i < 200 && getInt("blinkTick") == tick; i++) {
            Thread.sleep(5);
        }
    }

    static Field fighterField(String name) throws Exception {
        return field(loader.loadClass("Fighter"), name);
    }

    static int fighter(int i, String name) throws Exception {
        // Index 0 is the player and 1 the opponent.
        return fighterField(name).getInt(java.lang.reflect.Array.get(get("fighters"), i));
    }

    static void setFighter(int i, String name, int value) throws Exception {
        fighterField(name).setInt(java.lang.reflect.Array.get(get("fighters"), i), value);
    }

    /** Waits for screen id and shortens its countdown (animCounter) while it shows; returns the next screen. */
    static int hurry(int id) throws Exception {
        untilScreen(20000, id);
        long end = System.currentTimeMillis() + 20000;
        // Keeps lowering animCounter every 10 ms, for at most 20 s, until the screen changes; it
        // is held at 2, not 0, and the game's own countdown ends the screen.
        while (screen() == id && System.currentTimeMillis() < end) {
            if (getInt("animCounter") > 2) {
                set("animCounter", 2);
            }
            Thread.sleep(10);
        }
        return screen();
    }

    /** The round intro (29), shortened; true once the fight (30) runs. */
    static boolean fight() throws Exception {
        return hurry(29) == 30;
    }

    /** Leaves the opponent 1 health (to shorten the fight), walks in and punches; returns the screen after the round end. */
    static int knockOut() throws Exception {
        setFighter(1, "health", 1);
        for (int i = 0; i < 40 && screen() == 30; i++) {
            // Walks ('6') while the fighters are more than 40 apart, otherwise punches ('5'). The
            // loop stops after at most 40 × 4 frames, about 14 s.
            int key = Math.abs(fighter(1, "x") - fighter(0, "x")) > 40 ? '6' : '5';
            hold(key);
            frames(2);
            release(key);
            frames(2);
        }
        return hurry(32);
    }
}

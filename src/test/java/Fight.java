import java.util.function.BooleanSupplier;

/** Steps the fight tests share: a mode-1 fight from the main menu, keys in step with the game's frames, fighter fields. */
final class Fight {
    /** Set by tests of the player's moves: each round's CPU presses nothing by itself (see {@link #round}). */
    static boolean quiet;

    /** Starts the MIDlet to the main menu (sound off); sets the rounds to win and the full-power option. */
    static void start(int rounds, boolean fullPower) throws Exception {
        Host.start();
        Host.toMenu();
        // roundSetting holds the rounds to win minus one. When both options already match, the
        // options screen is skipped entirely.
        if (num("roundSetting") == rounds - 1 && (Boolean) Host.get("fullPowerStart") == fullPower) return;
        Host.pick(6);
        must(Host.untilScreen(3000, 13), "options");
        Host.press(-2); // row 1: rounds to win
        // At most three presses of '6', stopping as soon as the setting matches the wanted value.
        for (int i = 0; i < 3 && num("roundSetting") != rounds - 1; i++) Host.press('6');
        for (int i = 0; i < 3; i++) Host.press(-1); // row 5 (the rows wrap): full power
        if ((Boolean) Host.get("fullPowerStart") != fullPower) Host.press('5');
        Host.press(-7);
        must(Host.untilScreen(3000, 6), "main menu");
    }

    /** Mode 1: own fighter and opponent picked on the grid ('6' steps right), then to the fight (30). */
    static void mode1(int own, int opponent) throws Exception {
        Host.pick(2);
        must(Host.untilScreen(3000, 9), "fighter select");
        for (int i = 0; i < own; i++) Host.press('6');
        Host.press(-5);
        must(Host.untilScreen(3000, 10), "opponent select");
        for (int i = 0; i < opponent; i++) Host.press('6');
        Host.press(-5);
        round();
    }

    /**
     * Waits through the round intro (29) to the fight (30); the camera's rise (to its resting height, where it starts
     * to follow the fighters) and the countdown are cut short. A quiet CPU gets a negative press chance (handicap +
     * weight, at most 60 %); tests press its buttons with {@link #cpu}.
     */
    static void round() throws Exception {
        must(Host.untilScreen(20000, 29), "round intro");
        // Set during the intro, so the handicap is in place before the fight's first frame.
        if (quiet) set(1, "difficultyBonus", -100);
        Host.set("cameraY", -45);
        must(Host.until(3000, () -> num("mode") == 1), "intro countdown");
        // A low animCounter ends the countdown early; the wait for mode 1 before it keeps the
        // camera jump from being skipped.
        Host.set("animCounter", 2);
        must(Host.untilScreen(3000, 30), "fight");
        // cameraFollow is only set once the camera has reached its resting height.
        must((Boolean) Host.get("cameraFollow"), "the camera following");
        step(1); // the fight's first frame sets the distance
    }

    /** The CPU presses one input (a Fighter byte such as btnFHeld, as its decision tree sets) for a frame or two. */
    static void cpu(String input) throws Exception {
        set(1, input, (byte) 1);
        // Two frames, so the press spans at least one whole frame wherever in a frame it was set.
        step(2);
        set(1, input, (byte) 0);
    }

    /** Walks forward ('6', or '4' when the player faces left) until the fighters are at most d px apart. */
    static void approach(int d) throws Exception {
        step(2); // a key let go and pressed again within one frame counts as a tap
        int key = (Boolean) of(0, "facingRight") ? '6' : '4';
        Host.hold(key);
        // Gives up after 80 frames, which fails the test.
        must(until(80, () -> num("fighterDistance") <= d), "distance " + d);
        Host.release(key);
        step(1);
    }

    /** Waits for n of the game's frames, counted by its own tick. */
    static void step(int n) throws Exception {
        // Relies on blinkTick rising by one each frame. The timeout is 3 s plus 200 ms per frame
        // waited.
        int end = num("blinkTick") + n;
        must(Host.until(3000 + 200L * n, () -> num("blinkTick") >= end), "frame " + end);
    }

    /** Steps at most n frames until done holds; true if it did. */
    static boolean until(int n, BooleanSupplier done) throws Exception {
        // The condition is checked before each step, so no frame passes if it already holds. It is
        // checked once more after the last step.
        for (int i = 0; i < n && !done.getAsBoolean(); i++) step(1);
        return done.getAsBoolean();
    }

    /** A key press seen on exactly one frame, then one frame with the key up. */
    static void tap(int key) throws Exception {
        // Pressed and released with no step between, so the game sees the key on one frame only.
        hold(key, 0);
        step(2);
    }

    /** A key held for n frames. */
    static void hold(int key, int n) throws Exception {
        Host.hold(key);
        if (n > 0) step(n);
        Host.release(key);
    }

    /** A Battle field (unchecked, for waits). */
    static Object val(String name) {
        try {
            return Host.get(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(String name) {
        return ((Number) val(name)).intValue();
    }

    /** The HUD message shown, or null. */
    static String message() {
        return (String) val("message");
    }

    /** The game's text n (TEXT.pak). */
    static String text(int n) {
        // Decoded with the platform's default charset.
        return new String(((byte[][]) val("textTable"))[n]);
    }

    /** Fighter i's field (0 the player, 1 the CPU). */
    static Object of(int i, String name) {
        try {
            return Host.fighterField(name).get(((Object[]) val("fighters"))[i]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int get(int i, String name) {
        return ((Number) of(i, name)).intValue();
    }

    static void set(int i, String name, Object value) throws Exception {
        Host.fighterField(name).set(((Object[]) val("fighters"))[i], value);
    }

    static void must(boolean ok, String what) throws Exception {
        // The current screen is part of the message, to show where the flow stopped.
        if (!ok) throw new AssertionError("did not reach " + what + " (on screen " + Host.screen() + ")");
    }
}

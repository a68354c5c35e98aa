import java.lang.reflect.Method;

/** Steps of a story run that the story tests share, played through the keys. */
final class Story {
    /** Starts the MIDlet; in the options sets the rounds to win and turns the tutorial hints off; stops on the main menu. */
    static void start(int rounds) throws Exception {
        Host.start();
        Host.toMenu();
        // Screen 13 is options; the cursor then moves down to row 2, the rounds row.
        menu(6, 13);
        Host.press(-2);
        // Presses left until roundSetting = rounds - 1, e.g. 0 for one round; it stops after 20
        // presses.
        for (int i = 0; i < 20 && Host.getInt("roundSetting") != rounds - 1; i++) Host.press(-3);
        // Two ups from row 2 wrap round to row 6, the story hints.
        Host.press(-1);
        Host.press(-1);
        // Right is pressed only when the hints are on, so they always end up off.
        if ((Boolean) Host.get("tutorialEnabled")) Host.press(-4);
        Host.press(-7);
        reach(6, 3000, "main menu");
    }

    /** Moves the main-menu cursor to item n (1-9), selects it and waits for screen next. */
    static void menu(int n, int next) throws Exception {
        // Waits out the menu's key delay before pressing.
        Host.frames(4);
        for (int i = 0; i < 20 && Host.getInt("mode") + Host.getInt("highlightRow") != n; i++) Host.press(-1);
        Host.press(-5);
        reach(next, 3000, "screen " + next);
    }

    /** Waits for a screen, then two frames so that the next key is a fresh press there. */
    static void reach(int id, long ms, String what) throws Exception {
        must(Host.untilScreen(ms, id), what);
        Host.frames(2);
    }

    static void must(boolean ok, String what) {
        if (!ok) throw new AssertionError("did not reach " + what + " (on " + screen() + ")");
    }

    static int screen() {
        try {
            return Host.screen();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plays a round from its intro (29) through its end (32). To shorten waiting, the intro's camera,
     * the countdowns and the loser's health are cut; a win still needs the player's blow, a loss
     * comes by the CPU's blow or by time.
     */
    static void fight(boolean win) throws Exception {
        reach(29, 15000, "round intro");
        // Cuts the intro's camera travel.
        Host.set("cameraY", -45);
        // The set only sticks once the game has started the intro countdown above 22; setting it
        // earlier would be overwritten.
        must(Host.until(3000, () -> screen() != 29 || get("animCounter") > 22), "intro countdown");
        Host.set("animCounter", 22);
        reach(30, 5000, "fight");
        // The loser's health drops to 1, so a single blow ends the round; a loss can also come by
        // time.
        Host.setFighter(win ? 1 : 0, "health", 1);
        if (!win) Host.set("roundTimer", 1);
        for (int i = 0; i < 150 && screen() == 30; i++) {
            if (win) {
                // Holds '6' while tapping '5'. The loop gives up after 150 frames, which the check
                // below reports.
                Host.hold('6');
                Host.press('5');
                Host.release('6');
            }
            Host.frames(1);
        }
        must(screen() == 32, "round end");
        // Clears animCounter on every check until screen 32 gives way.
        must(Host.until(5000, () -> {
            if (screen() != 32) return true;
            if (get("animCounter") > 0) set("animCounter", 0);
            return false;
        }), "the round's result");
    }

    /** Like the tally's own skip keys: '5' skips the count, then RSK leaves (45 → 33). */
    static void tally() throws Exception {
        reach(45, 10000, "round tally");
        Host.press('5');
        // Six frames pass between the skip and the leave.
        Host.frames(6);
        Host.press(-7);
    }

    static int get(String name) {
        try {
            return Host.getInt(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Host.set(name, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls one of the game's own methods on its instance. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : Host.battle.getMethods()) {
            // Only public methods are found. The first match by name and argument count is taken,
            // so overloads of the same arity are not told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(Host.game, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** Stops the game loop as the phone does on an interruption (hideNotify), so its state can be read and set. */
    static void freeze() throws Exception {
        // Three frames let a frame already running finish before fields are touched.
        call("hideNotify");
        Host.frames(3);
    }

    static void thaw() throws Exception {
        call("showNotify");
    }

    /**
     * Writes the open story run that the game keeps in record 2 of "ROK", by the game's own
     * saveRecord: stage, player 0 against the given opponent, score and continues left.
     */
    static void saveRun(int stage, int opponent, int score, int continues) throws Exception {
        freeze();
        Host.set("storyStage", stage);
        ((int[]) Host.get("characterIds"))[1] = opponent;
        ((int[]) Host.get("scores"))[0] = score;
        Host.set("continuesLeft", continues);
        call("saveRecord", true, 2);
        thaw();
    }

    /** Whether the game finds an open story run in record 2 (its own loadRecord, read while the loop stands still). */
    static boolean runOpen() throws Exception {
        freeze();
        boolean open = (Boolean) call("loadRecord", false, 2);
        thaw();
        return open;
    }

    /** Pause menu (RSK), "main menu" row, "yes" on 64. */
    static void quitToMenu() throws Exception {
        Host.press(-7);
        reach(2, 3000, "pause menu");
        // cursorRow 4 is the "main menu" row; up wraps round to it.
        for (int i = 0; i < 20 && get("cursorRow") != 4; i++) Host.press(-1);
        Host.press(-5);
        reach(64, 3000, "quit prompt");
        Host.press(-1);
        Host.press(-5);
        reach(6, 8000, "main menu");
    }
}

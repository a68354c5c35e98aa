/*
 * Plays the player's side of a mode-1 fight against a CPU that presses nothing (Fight.quiet), and
 * checks each move through the fighter fields: state, x and y, health, power and the player's
 * score. The steps build on each other, so each assertion depends on where the fighters stood
 * after the last one. Positions, damage and score are checked as exact sums over the run: the
 * CPU's health goes 100, 80, 64, 44, 28, 18 and then 0, and the score goes 540, 870, 960 and 990.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player's moves and attacks against a CPU that stands still: walking, dashing, jumping, crouching, turning
 * round after a jump over it; a jump-in combo, punch, low kick, throws and a throw KO.
 */
public class FightMovesTest {
    static int x() {
        return Fight.get(0, "x");
    }

    static int state() {
        return Fight.get(0, "state");
    }

    static int cpuHealth() {
        return Fight.get(1, "health");
    }

    /**
     * Index 0 of scores is the player's.
     */
    static int score() {
        return ((int[]) Fight.val("scores"))[0];
    }

    /** Once the CPU is idle, walks to d px. */
    static void near(int d) throws Exception {
        Fight.must(Fight.until(60, () -> Fight.get(1, "state") == 0), "the CPU idle");
        Fight.approach(d);
    }

    /** Forward ('6') and '5' at close range: the throw. */
    static void toss() throws Exception {
        // From 28 px, '5' pressed while holding forward makes a throw instead of a punch.
        near(28);
        Host.hold('6');
        Fight.tap('5');
        Host.release('6');
    }

    @Test
    public void movesAndAttacks() throws Exception {
        Fight.quiet = true;
        Fight.start(2, false);
        Fight.mode1(0, 1);
        Fight.tap('#'); // not a fight key
        assertEquals("'#' does nothing", 0, state());
        // The player starts at x 60.
        assertEquals(60, x());

        Fight.hold('6', 6);
        assertEquals("'6' walks forward", 1, state());
        // Six frames at 2 px from 60 give 72; the range allows a frame of slack either way.
        assertTrue("2 px a frame: " + x(), x() >= 68 && x() <= 74);
        Fight.step(2);
        assertEquals("idle again", 0, state());
        int from = x();
        Fight.hold('4', 6);
        assertEquals("'4' walks back", 2, state());
        assertTrue(x() < from);

        // Two taps, each a frame down and a frame up, fall within the double-tap window.
        from = x();
        Fight.tap('6');
        Fight.tap('6');
        assertEquals("a double tap dashes", 27, state());
        Fight.must(Fight.until(20, () -> state() == 0), "the dash's end");
        assertTrue("twice the walk's speed: " + (x() - from), x() - from >= 30);

        Fight.step(3); // the slide ends
        from = x();
        // Screen y grows downward, so the lowest y seen is the apex; 99 is only a start above any
        // jump height.
        int top = 99;
        Fight.tap('2');
        assertEquals("'2' jumps", 3, state());
        for (int i = 0; i < 20 && state() != 0; i++, Fight.step(1)) top = Math.min(top, Fight.get(0, "y"));
        assertEquals("apex", 53, top);
        assertEquals("lands where it took off", from, x());
        Fight.tap('2');
        // velocityY reaching zero marks the top, where a second '2' counts as the double jump.
        Fight.must(Fight.until(10, () -> Fight.get(0, "velocityY") <= 0), "the top of the jump");
        Fight.tap('2'); // up again while falling: the double jump
        assertEquals(26, state());
        top = 99;
        for (int i = 0; i < 25 && state() != 0; i++, Fight.step(1)) top = Math.min(top, Fight.get(0, "y"));
        assertTrue("higher: " + top, top < 40);

        Fight.hold('8', 3);
        assertEquals("'8' crouches while held", 4, state());
        Fight.step(2);
        assertEquals(0, state());
        Fight.hold('7', 3);
        assertEquals("'7' crouch guard", 6, state());

        Fight.approach(28);
        Fight.tap('3'); // forward jump over the CPU
        assertEquals(22, state());
        Fight.must(Fight.until(20, () -> state() == 0), "landing");
        assertTrue("landed on the far side", x() > Fight.get(1, "x"));
        Fight.step(2);
        from = x();
        // After landing past the CPU the player faces left, so '6' now walks away but still raises
        // x.
        Fight.hold('6', 4);
        assertEquals("turned round: '6' now walks back", 2, state());
        assertTrue(x() > from);
        Fight.approach(28); // with '4', now forward
        Fight.tap('1'); // and '1' is the forward jump: back over
        assertEquals(22, state());
        Fight.must(Fight.until(20, () -> state() == 0), "landing");
        assertTrue(x() < Fight.get(1, "x"));

        // Backing off to 72 px and walking in to 70 fixes the take-off distance, so the jump lands
        // in punch range.
        Host.hold('4');
        Fight.must(Fight.until(40, () -> Fight.num("fighterDistance") >= 72), "the start distance");
        Host.release('4');
        Fight.approach(70);
        Fight.tap('3'); // jump in, attack on the way down, punch on landing
        // The attack button is held only once the player is falling and low enough for the air
        // attack to connect.
        Fight.must(Fight.until(15, () -> Fight.get(0, "y") >= 70 && Fight.get(0, "velocityY") < 0), "the fall");
        Host.hold('5');
        Fight.must(Fight.until(6, () -> cpuHealth() < 100), "the air attack's hit");
        // 100 - 20 = 80.
        assertEquals("level 2, doubled at difficulty 0", 80, cpuHealth());
        assertEquals(Fight.text(64), Fight.message());
        assertEquals("30 power for 20 damage", 30, Fight.get(0, "power"));
        assertEquals("90 for the hit, 450 for the first hit", 540, score());
        Fight.must(Fight.until(10, () -> cpuHealth() < 80), "the punch's hit");
        Host.release('5');
        assertEquals("punch: level 1", 64, cpuHealth());
        assertEquals("2 HITS", Fight.message());
        Fight.must(Fight.until(20, () -> "GREAT!".equals(Fight.message())), "the combo's end");
        // 540 + 30 for the punch + 300 for the 2-hit combo = 870.
        assertEquals("30 for the punch, 300 for the 2-hit combo", 870, score());

        near(40);
        Fight.tap('9'); // low kick
        Fight.must(Fight.until(8, () -> cpuHealth() < 64), "the kick's hit");
        assertEquals(44, cpuHealth());
        // 870 + 90 for the kick's hit.
        assertEquals(960, score());
        Fight.must(Fight.until(15, () -> Fight.message() == null), "the message's end");
        near(40);
        Fight.tap('5');
        Fight.must(Fight.until(8, () -> cpuHealth() < 44), "the punch's hit");
        // 44 - 16 = 28.
        assertEquals(28, cpuHealth());
        assertEquals("a single hit is no combo", null, Fight.message());
        assertEquals("power is capped at 100", 100, Fight.get(0, "power"));

        toss();
        assertEquals("grabbed (the second throw hit lets the thrower go)", 20, Fight.get(1, "state"));
        Fight.must(Fight.until(20, () -> Fight.get(1, "state") == 10), "the CPU thrown down");
        assertEquals("two throw hits of 5, not doubled", 18, cpuHealth());
        // 960 rises by 30 over the punch and the two throw hits.
        assertEquals(990, score());
        Fight.set(1, "health", 5); // to shorten the round: the next throw knocks out
        toss();
        // The CPU's health is set to 5, below the throw's 10, so the round ends by KO on screen
        // 32.
        Fight.must(Host.untilScreen(3000, 32), "the round's end");
        assertEquals("by KO", 0, Host.getInt("mode"));
        assertEquals("a throw KO scores 3000, once", 990 + 3000, score());
        assertTrue("and shows " + Fight.text(213), (Boolean) Host.get("throwKo"));
    }
}

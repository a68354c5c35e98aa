import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With the full-power option, two rounds to win and a CPU that stands still: the power bar spent on a projectile,
 * the key-sequence super with its arrow prompt, the heavy blow; the KO, the round result and the next round
 * (the power carries over), where a wrong key ends the prompt; the auto-guard option set in the pause menu.
 */
public class FightSpecialTest {
    static int cpuHealth() {
        return Fight.get(1, "health");
    }

    static int state() {
        return Fight.get(0, "state");
    }

    /** The key for prompt entry i: U '2', D '8', and back/forward '4'/'6' (the player stands on the left). */
    static int key(int i) throws Exception {
        int mask = ((char[]) Fight.of(0, "keyChars"))[i];
        // 512 is up, 32768 down, 2048 back; any other mask is taken as forward.
        return mask == 512 ? '2' : mask == 32768 ? '8' : mask == 2048 ? '4' : '6';
    }

    /** Holds '0' until the power has all gone into the charge and the prompt (state 14) is up. */
    static void chargeFull() throws Exception {
        Fight.must(Fight.until(40, () -> Fight.get(1, "state") == 0 && state() == 0), "both idle");
        Fight.approach(40);
        Host.hold('0');
        Fight.must(Fight.until(20, () -> state() == 14), "the key prompt");
        // A full charge takes all 100 power and leaves 0.
        assertEquals("all the power charged", 100, Fight.get(0, "charge"));
        assertEquals(0, Fight.get(0, "power"));
        Host.release('0');
        Fight.step(1);
        assertEquals("the arrows show from the first key", 0, Fight.get(0, "keyIndex"));
    }

    @Test
    public void specialsAndTheNextRound() throws Exception {
        Fight.quiet = true;
        Fight.start(2, true);
        Fight.mode1(0, 1);
        assertEquals("full power", 100, Fight.get(0, "power"));

        Fight.approach(66);
        Fight.tap('0'); // a short charge: the projectile
        assertEquals(12, state());
        // 100 - 25.
        assertEquals("25 power charged", 75, Fight.get(0, "power"));
        Fight.must(Fight.until(20, () -> cpuHealth() < 100), "the projectile's hit");
        assertTrue("out of reach of any blow", Fight.num("fighterDistance") > 56);
        assertEquals("level 2, doubled", 80, cpuHealth());
        // 75 + 30 = 105, capped at 100.
        assertEquals("75 + 30, capped", 100, Fight.get(0, "power"));

        chargeFull();
        int meter = Fight.get(0, "meterTimer");
        assertTrue("the countdown bar: " + meter, meter > 40 && meter <= 60);
        for (int i = 0; i < 4; i++) {
            // Each correct key advances the state by one, from 14 through 17.
            assertEquals("prompt step " + i, 14 + i, state());
            Fight.tap(key(i));
        }
        assertEquals("all four keys: the super", 18, state());
        assertEquals("the arrows are gone", -1, Fight.get(0, "keyIndex"));
        Fight.must(Fight.until(10, () -> cpuHealth() < 80), "the super's hit");
        // 80 - 36.
        assertEquals("level 4, doubled", 44, cpuHealth());
        assertEquals("knocked down", 10, Fight.get(1, "state"));
        assertEquals(54, Fight.get(0, "power"));

        Fight.must(Fight.until(60, () -> Fight.get(1, "state") == 0), "the CPU up");
        Fight.approach(40);
        // Eight frames of '0' with 54 power charge all 54, which gives the heavy blow and not the
        // projectile.
        Fight.hold('0', 8); // 54 power: charge 54, the heavy blow
        assertEquals(13, state());
        Fight.must(Fight.until(10, () -> cpuHealth() < 44), "the heavy blow's hit");
        // 44 - 36.
        assertEquals(8, cpuHealth());
        assertEquals(10, Fight.get(1, "state"));

        Fight.must(Fight.until(60, () -> Fight.get(1, "state") == 0 && state() == 0), "both idle");
        Fight.approach(40);
        Fight.tap('5');
        assertEquals("KO, the round's tally", 45, Host.hurry(32));
        // '5' skips the tally count, and the right soft key leaves it after a few frames.
        Host.press('5');
        Host.frames(3);
        Host.press(-7);
        Fight.round();
        assertEquals("round won", 1, ((byte[]) Host.get("roundsWon"))[0]);
        assertEquals("one round played", 1, Host.getInt("roundNumber"));
        assertEquals("health back", 100, cpuHealth());
        // 54 + 24.
        assertEquals("the power carries over (54 + 24 for the punch)", 78, Fight.get(0, "power"));

        Fight.approach(40);
        Fight.tap('5');
        Fight.must(Fight.until(8, () -> cpuHealth() < 100), "the punch's hit");
        assertEquals(100, Fight.get(0, "power"));
        chargeFull();
        // The opposite of the expected key, so it can never be the right one.
        int wrong = key(0) == '2' ? '8' : key(0) == '8' ? '2' : key(0) == '4' ? '6' : '4';
        Fight.tap(wrong);
        assertEquals("a wrong key ends the prompt", 0, state());
        assertEquals(-1, Fight.get(0, "keyIndex"));
        Fight.step(10);
        // 100 - 16 from the punch alone.
        assertEquals("no super", 84, cpuHealth());

        Host.press(-7); // pause menu, row 3: auto guard on
        Fight.must(Host.untilScreen(3000, 2), "the pause menu");
        // At most six rows down, stopping on row 3.
        for (int i = 0; i < 6 && Fight.num("cursorRow") != 3; i++) Fight.tap(-2);
        Fight.tap(-5);
        Fight.tap(-6);
        Fight.must(Host.untilScreen(3000, 30), "the fight again");
        assertTrue((Boolean) Host.get("autoGuard"));
        Fight.approach(45);
        Fight.cpu("btnFHeld");
        Fight.must(Fight.until(10, () -> state() == 5), "the guard, with no key held");
        Fight.step(6);
        // 100 - 8 / 8.
        assertEquals("chip damage 8 / 8", 99, Fight.get(0, "health"));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Against the CPU's punch (8 damage), as fighter 3, whose guard has stamina: escape, crouch, a clean hit, the
 * standing guard until it breaks, chip damage after; the CPU's projectile dodged back at it; then the clash of
 * two punches and its duel prompt.
 */
public class FightDefenceTest {
    static int health() {
        return Fight.get(0, "health");
    }

    /** The CPU punches from about 45 px; the player holds key (0: none) meanwhile; waits until the CPU is idle again. */
    static void cpuPunch(int key) throws Exception {
        // Starts from idle, so the walk is not swallowed by a move still running.
        Fight.must(Fight.until(30, () -> Fight.get(0, "state") == 0 && Fight.get(1, "state") == 0), "both idle");
        Fight.approach(45);
        if (key != 0) {
            Host.hold(key);
            Fight.step(2); // the new stance's boxes are painted first
        }
        Fight.cpu("btnFHeld");
        Fight.step(2);
        Fight.must(Fight.until(20, () -> Fight.get(1, "state") == 0), "the punch's end");
        // Released only after the punch ends, so the crouch or guard covers the whole attack.
        if (key != 0) Host.release(key);
    }

    /** True while a colliding sprite (a projectile) is within d px of the player. */
    static boolean projectileWithin(int d) {
        int[] flags = (int[]) Fight.val("particleFlags");
        int[] x = (int[]) Fight.val("particleX");
        for (int i = 0; i < flags.length; i++) {
            // Flag bit 4 marks a colliding sprite. The distance must be strictly under d.
            if ((flags[i] & 4) != 0 && Math.abs(x[i] - Fight.get(0, "x")) < d) return true;
        }
        return false;
    }

    @Test
    public void guardsAndClashes() throws Exception {
        Fight.quiet = true;
        Fight.start(2, false);
        Fight.mode1(3, 0);
        assertEquals(3, ((int[]) Host.get("characterIds"))[0]);

        Fight.approach(45);
        Fight.tap('4'); // back, then the CPU's hit within 800 ms
        Fight.cpu("btnFHeld");
        Fight.must(Fight.until(12, () -> Fight.message() != null), "the punch");
        // Health starts at 100.
        assertEquals("escaped", 100, health());
        assertEquals("ESCAPE", Fight.message());
        Fight.step(12);
        cpuPunch('8');
        assertEquals("the high punch passes over the crouch", 100, health());
        cpuPunch(0);
        // 100 - 8.
        assertEquals("a clean hit", 92, health());
        // 8 / 3 is 2 in integer division.
        assertEquals("it costs stamina too (damage / 3)", 48, Fight.get(0, "stamina"));
        // 16 - 8 = 8 after the first block, 0 after the second.
        Fight.set(0, "stamina", 16); // to shorten: two blocks break the guard

        cpuPunch('4');
        assertEquals("blocked: the stamina takes it", 8, Fight.get(0, "stamina"));
        Fight.approach(45);
        Host.hold('4');
        Fight.cpu("btnFHeld");
        // Waits on the stamina itself, since the break happens on whichever frame the punch lands.
        Fight.must(Fight.until(10, () -> Fight.get(0, "stamina") <= 0), "the last block");
        assertEquals("guard break: white flash", 16777215, Host.getInt("flashColor"));
        assertNotNull("and a freeze", Host.get("freezeOwner"));
        Fight.must(Fight.until(16, () -> Fight.val("freezeOwner") == null), "the freeze's end");
        Host.release('4');
        assertEquals(92, health());
        cpuPunch('4');
        // 8 / 8 = 1, so 92 - 1.
        assertEquals("after the break, a blocked punch chips 8 / 8", 91, health());

        Fight.must(Fight.until(30, () -> Fight.get(0, "state") == 0), "idle");
        Fight.hold('4', 8);
        int cpuHealth = Fight.get(1, "health");
        assertTrue("the CPU gained power from the blocked punches", Fight.get(1, "power") >= 25);
        Fight.cpu("btnGHeld"); // the CPU's projectile
        Fight.must(Fight.until(30, () -> projectileWithin(36)), "the projectile near");
        Fight.tap('5'); // a punch let go as it comes: the dodge sends it back
        Fight.must(Fight.until(10, () -> "DODGE".equals(Fight.message())), "the dodge");
        Fight.must(Fight.until(30, () -> Fight.get(1, "health") < cpuHealth), "the CPU hit by its own projectile");
        assertEquals("now the player's, doubled", cpuHealth - 20, Fight.get(1, "health"));
        assertEquals(91, health());

        Fight.must(Fight.until(30, () -> Fight.get(1, "state") == 0), "the CPU idle");
        Fight.approach(64);
        // Past the punches' reach, the two punches meet as a clash instead of a hit.
        assertTrue(Fight.num("fighterDistance") > 56); // out of the punches' reach
        // Set directly instead of through cpu(), so the CPU's press lands on the same frame as the
        // player's tap.
        Fight.set(1, "btnFHeld", (byte) 1); // both punch at once
        Fight.tap('5');
        Fight.must(Fight.until(4, () -> Fight.get(0, "state") == 29), "the clash");
        assertEquals(29, Fight.get(1, "state"));
        int prompt = Fight.num("effectId");
        assertTrue("prompt 8 (punch) or 9 (forward): " + prompt, prompt == 8 || prompt == 9);
        Fight.tap(prompt == 8 ? '5' : '6');
        assertEquals("FAST!", Fight.message());
        assertEquals(3, Fight.get(0, "duelPoints"));
        Fight.must(Fight.until(40, () -> Fight.get(1, "duelPoints") == 4), "the CPU's answer when the player waits");
        assertEquals("TOO SLOW", Fight.message());
        Fight.step(2);
        prompt = Fight.num("effectId");
        Fight.tap(prompt == 8 ? '6' : '5'); // the wrong key
        assertEquals("TOO SLOW", Fight.message());
        // -1 means the CPU won the duel.
        assertEquals("three rounds, the CPU won 7 to 5", -1, Fight.num("duelState"));
        Fight.step(2);
        assertEquals("the loser is knocked down", 10, Fight.get(0, "state"));
        assertEquals(0, Fight.get(1, "state"));
        assertEquals("without damage", 91, health());
    }
}

/*
 * Tests training mode in two ordered methods; NAME_ASCENDING with the a_ and b_ prefixes makes b_
 * start from the fight a_ leaves running. a_ gets into the fight through the training menu,
 * punches the dummy and checks that it is refilled with no KO and no clock, then picks a jumping
 * action. b_ picks DEFENCE and ESCAPE, checks that hits are dodged, and answers no at the exit
 * prompt. taps and punch hold the shared key handling.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main-menu entry 4 (gameMode 5): a dummy set from the training menu (screen 3); no clock, no KO. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {
    /**
     * Presses each key once, in the order given.
     */
    static void taps(int... keys) throws Exception {
        for (int k : keys) {
            Host.press(k);
        }
    }

    /** Leaves the dummy 21 health (to shorten), then walks in and punches until done. */
    static boolean punch(Callable<Boolean> done) throws Exception {
        // With 21 health, one hit brings the dummy below the 20 that the refill check in a_ relies
        // on.
        Host.setFighter(1, "health", 21);
        // At most 30 tries. While the fighters are more than 40 apart in x, key '6' walks in;
        // closer than that, '5' punches. With x 150 and 100 the distance is 50, so the player
        // walks. Each key is held 2 frames and then released for 2.
        for (int i = 0; i < 30 && !done.call(); i++) {
            int key = Math.abs(Host.fighter(1, "x") - Host.fighter(0, "x")) > 40 ? '6' : '5';
            Host.hold(key);
            Host.frames(2);
            Host.release(key);
            Host.frames(2);
        }
        // The condition is checked once more so that one met on the last try still counts.
        return done.call();
    }

    @Test
    public void a_menuSetsTheDummyThatNeverFalls() throws Exception {
        Host.start();
        Host.toMenu();
        Host.pick(4);
        assertTrue(Host.untilScreen(3000, 9));
        Host.press(-5);
        assertTrue(Host.untilScreen(3000, 10));
        Host.press(-5);
        assertTrue("the training menu opens by itself", Host.untilScreen(20000, 3));
        assertEquals("over the intro", 29, Host.getInt("returnScreen"));
        assertEquals(5, Host.getInt("gameMode"));
        assertEquals("dummy palette", 2, ((int[]) Host.get("palettes"))[1]);
        Host.press(-6);
        assertTrue(Host.fight());
        assertTrue("hit", punch(() -> Host.fighter(1, "health") != 21));
        // Three frames give the game time to refill before the health check.
        Host.frames(3);
        assertEquals("under 20: refilled", 100, Host.fighter(1, "health"));
        assertEquals("no KO", 30, Host.screen());
        assertEquals("no clock", -1, Host.getInt("roundTimer"));

        Host.press(-7);
        assertTrue("RSK reopens the menu", Host.untilScreen(2000, 3));
        taps(-2, -4, -4);
        // In trainingPicks, category 2 is JUMPING and action 0 is NORMAL.
        assertArrayEquals("JUMPING, NORMAL", new int[] {2, 0}, (int[]) Host.get("trainingPicks"));
        Host.press(-6);
        assertTrue(Host.untilScreen(2000, 30));
        // Host.fighter throws checked exceptions, so the lambda rethrows them unchecked. A y under
        // 90 is taken as the dummy in the air.
        assertTrue("the dummy jumps", Host.until(10000, () -> {
            try {
                return Host.fighter(1, "y") < 90;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    /** Row 1 steps back (wrapping) and resets the action; row 2 cycles within DEFENCE; ESCAPE dodges hits; exit, no. */
    @Test
    public void b_escapingDummyAndExitNo() throws Exception {
        Host.press(-7);
        assertTrue(Host.untilScreen(2000, 3));
        taps(-2, -2, -4); // JUMPING, JUMP ATTACK
        taps(-1, -3, -3, -3); // category 2 -> 1 -> 0 -> 3: DEFENCE, action back to 0
        taps(-2, -4, -4, -3); // GUARD -> ESCAPE -> GUARD -> ESCAPE
        assertArrayEquals("DEFENCE, ESCAPE", new int[] {3, 1}, (int[]) Host.get("trainingPicks"));
        Host.press(-6);
        assertTrue(Host.untilScreen(2000, 30));
        assertTrue("escaped", punch(() -> "ESCAPE".equals(Host.get("message"))));
        // The health is still the 21 that punch set, so no hit landed.
        assertEquals("no damage", 21, Host.fighter(1, "health"));

        Host.press(-7);
        assertTrue(Host.untilScreen(2000, 3));
        taps(-1, -5); // row 0 -> 4: exit
        assertTrue("exit?", Host.untilScreen(2000, 50));
        Host.press(-6);
        assertTrue("LSK: no, back to the training menu", Host.untilScreen(2000, 3));
    }
}

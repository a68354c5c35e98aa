import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The CPU fights back (its decision tree presses its keys) and the round clock runs; rounds on time: lost on
 * health, drawn, lost again, which loses the match (two rounds to win) and ends the run.
 */
public class FightRoundsTest {
    static byte[] won() {
        return (byte[]) Fight.val("roundsWon");
    }

    /** Ends the round on time: a clock near zero, to shorten the wait. */
    static int timeOver() throws Exception {
        // With 1 second left, the round ends on the next clock tick.
        Host.set("roundTimer", 1);
        Fight.must(Host.untilScreen(3000, 32), "time over");
        assertEquals("on time", 1, Host.getInt("mode"));
        return Host.getInt("roundWinner");
    }

    @Test
    public void theCpuFightsBackAndRoundsEndOnTime() throws Exception {
        // quiet is left as it is here, so the CPU's decision tree presses its keys in the first
        // round.
        Fight.start(2, false);
        Fight.mode1(0, 1);
        long start = System.currentTimeMillis();
        int cpuX = Fight.get(1, "x");
        Fight.must(Fight.until(300, () -> Fight.get(0, "health") < 100), "the CPU's first hit on a player who does nothing");
        assertTrue("the CPU came to the player", Fight.get(1, "x") < cpuX);
        int seconds = (int) ((System.currentTimeMillis() - start) / 1000);
        int clock = Host.getInt("roundTimer");
        // The clock starts at 60. The ±1 s allows for rounding between wall-clock and game
        // seconds.
        assertTrue("the clock counts seconds: " + clock + " after " + seconds + " s", clock <= 60 - seconds + 1 && clock >= 60 - seconds - 1);

        assertEquals("the CPU is ahead on health and wins", 1, timeOver());
        assertEquals("YOU LOSE", Fight.text(60));
        assertEquals(1, Fight.get(1, "roundResult"));
        assertEquals("lost on time", 3, Fight.get(0, "roundResult"));
        // For a lost round, the screen after 32 is not the tally (45).
        assertTrue("no tally for a lost round", Host.hurry(32) != 45);
        Fight.quiet = true; // from now on
        Fight.round();
        assertEquals(1, won()[1]);
        assertEquals("second round", 1, Host.getInt("roundNumber"));

        // Both fighters are still at 100, so there is no winner (-1).
        assertEquals("equal health: a draw, " + Fight.text(57), -1, timeOver());
        Host.hurry(32);
        Fight.round();
        assertEquals("a draw is no round won", 1, won()[1]);
        assertEquals(0, won()[0]);
        // roundNumber stays 1 after a draw.
        assertEquals("nor a round played", 1, Host.getInt("roundNumber"));

        Fight.approach(45);
        Fight.cpu("btnFHeld");
        Fight.must(Fight.until(10, () -> Fight.get(0, "health") < 100), "the CPU's punch");
        assertEquals(1, timeOver());
        Host.hurry(32);
        Fight.must(Host.untilScreen(10000, 36), "two rounds lost: the match is lost, game over");
        Host.press('5');
        Fight.must(Host.untilScreen(10000, 6), "the main menu");
    }
}

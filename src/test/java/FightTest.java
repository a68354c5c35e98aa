/*
 * Plays one round as a player would: it picks mode 1 with one round to win, walks in and punches
 * until the CPU is knocked out, then checks the round's result, the winner's pose and the tally.
 * It also checks that mode 1 moves on to choosing the next opponent with the beaten one marked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fight as a player plays it: mode 1 from the main menu, walk in and punch the CPU until the round ends by KO. */
public class FightTest {
    @Test
    public void punchesTheCpuOutAndWinsTheRound() throws Exception {
        Fight.start(1, false);
        Fight.mode1(0, 1);
        assertEquals(60, Host.getInt("roundTimer"));
        Fight.set(1, "health", 30); // to shorten the fight: two or three punches
        boolean hurt = false;
        // Each pass either steps one frame toward the CPU while it is beyond 48 px, or punches and
        // waits 3 frames. The loop stops when the screen leaves 30, or after 400 passes.
        for (int i = 0; i < 400 && Host.screen() == 30; i++) {
            if (Host.getInt("fighterDistance") > 48) {
                Fight.hold('6', 1);
            } else {
                int before = Fight.get(1, "health");
                Fight.tap('5');
                Fight.step(3);
                hurt |= Fight.get(1, "health") < before;
            }
        }
        assertTrue("a punch took health off the CPU", hurt);
        assertEquals("round end", 32, Host.screen());
        assertEquals("by KO, not on time", 0, Host.getInt("mode"));
        assertEquals("the player won: text " + Fight.text(59), 0, Host.getInt("roundWinner"));
        assertEquals("YOU WIN", Fight.text(59));
        assertEquals(1, ((byte[]) Host.get("roundsWon"))[0]);
        Fight.must(Fight.until(100, () -> Fight.get(0, "state") == 21), "the winner's pose");
        assertEquals("the loser stays down", 10, Fight.get(1, "state"));

        Fight.must(Host.untilScreen(10000, 45), "round tally");
        int[] tally = (int[]) Host.get("roundStats");
        // The tally is worked out from the final state; for example, 92 health left gives 5060.
        assertEquals("health x 55", Fight.get(0, "health") * 55, tally[0]);
        assertEquals("seconds left x 60", Host.getInt("roundTimer") * 60, tally[1]);
        assertEquals("perfect: 900", Fight.get(0, "health") == 100 ? 900 : 0, tally[2]);
        Host.press('5'); // skip the count
        Host.frames(3);
        Host.press(-7);
        Fight.must(Host.untilScreen(15000, 9), "mode 1 goes on to pick the next opponent");
        int opponent = ((int[]) Host.get("characterIds"))[1];
        // beatenMask holds one bit per character id, so opponent 1 is bit 2.
        assertTrue("the opponent is marked beaten", (Host.getInt("beatenMask") & 1 << opponent) != 0);
    }
}

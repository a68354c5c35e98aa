/*
 * Plays survival mode from the main menu: two won rounds with the player's health set by hand,
 * then a loss on time. It follows game over and name entry through to the wins ranking. The helper
 * opponent reads the current opponent id, and win finishes a won round. After the first win the
 * test checks the HUD win count, the carried health and that a different opponent was drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main-menu item 3 (gameMode 2): random opponents, one round each, health carried over, ranked by wins. */
public class SurvivalTest {
    static int opponent() throws Exception {
        return ((int[]) Host.get("characterIds"))[1];
    }

    /** A won round: the tally, left with '5' '5', then the next stage. */
    static void win() throws Exception {
        // Host.knockOut must report 45, the tally screen that the two '5' presses then leave.
        assertEquals("won: the tally", 45, Host.knockOut());
        Host.press('5');
        Host.press('5');
        assertTrue("next stage, straight on", Host.fight());
    }

    @Test
    public void twoWinsThenALossReachTheWinsTable() throws Exception {
        Host.start();
        Host.toMenu();
        Host.pick(3);
        assertTrue("bonusSpawns", Host.untilScreen(3000, 7));
        Host.press(-5);
        assertTrue("own fighter", Host.untilScreen(3000, 9));
        Host.press(-5);
        assertTrue(Host.fight());
        assertEquals(2, Host.getInt("gameMode"));
        assertEquals("one round a match", 1, Host.getInt("roundsToWin"));
        int first = opponent();
        assertTrue("otherOpponents[0]: a random fighter 1-4", first > 0 && first < 5);

        // With health set to 30 before the knockout, the carried value cannot be above 30.
        Host.setFighter(0, "health", 30); // as if hurt in the fight
        win();
        assertEquals(1, Host.getInt("storyStage"));
        assertEquals("the HUD's win count", 1, Host.getInt("challengeScore"));
        int carried = Host.getInt("carriedHealth");
        assertTrue("the health at the win", carried > 0 && carried <= 30);
        // The next stage starts with the carried health plus 50: a win at 30 health gives 80.
        assertEquals("carried + (11 - 1) * 5", carried + 50, Host.fighter(0, "health"));
        assertNotEquals("otherOpponents[1]: not the one before", first, opponent());
        assertNotEquals(0, opponent());

        win();
        // The second top-up goes past the limit and is held at 100, which is why 100 is asserted
        // exactly.
        assertEquals("topped up to at most 100", 100, Host.fighter(0, "health"));
        Host.setFighter(0, "health", 50);
        Host.set("roundTimer", 1); // time runs out with the opponent ahead
        assertEquals(33, Host.hurry(32));
        assertTrue("the first loss: game over", Host.untilScreen(20000, 36));
        Host.press(-5);
        assertTrue("2 wins rank: name entry", Host.untilScreen(3000, 52));
        // Name entry starts on AAAAA, so one press turns it into BAAAA. The stored name has a
        // trailing space, and rankSlot indexes both the names and the wins.
        Host.press(-2); // A -> B
        Host.press(-7);
        assertTrue("ranking", Host.untilScreen(3000, 14));
        assertEquals("the wins pages", 2, Host.getInt("rankingPage"));
        int slot = Host.getInt("rankSlot");
        assertEquals("BAAAA ", ((String[]) Host.get("rankingNames"))[slot]);
        assertEquals(2, ((char[]) Host.get("rankingWins"))[slot]);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main-menu item 2 (gameMode 1): pick your fighter, then each opponent in turn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Mode1Test {
    /** Own fighter 0 on 9; on 10 the cursor starts on slot 4 (UP: 0, then LEFT: 3); into the fight. */
    static void pick(int... keys) throws Exception {
        // Screen 9 is the own-fighter pick and 10 the opponent pick.
        assertTrue("own fighter", Host.untilScreen(20000, 9));
        Host.press(-5);
        assertTrue("opponent", Host.untilScreen(3000, 10));
        for (int k : keys) {
            // From slot 4, -1 moves to 0 and -3 then to 3, which gives characterIds[1] == 3 below.
            Host.press(k);
        }
        Host.press(-5);
        assertTrue(Host.fight());
    }

    static void leaveTally() throws Exception {
        Host.press('5');
        Host.press('5');
    }

    /** A win marks the opponent beaten and leads back to the pick; LSK on the pick backs out. */
    @Test
    public void a_wonMatchMarksTheOpponentBeaten() throws Exception {
        Host.start();
        Host.toMenu();
        // Set after the menu shows, because the menu reloads the saved options; one round makes a
        // single knockout end the match.
        Host.set("roundSetting", 0); // the saved option "1 round a match"
        Host.pick(2);
        pick(-1, -3);
        assertEquals(1, Host.getInt("gameMode"));
        assertEquals(3, ((int[]) Host.get("characterIds"))[1]);
        // 45 is the tally.
        assertEquals("won: the tally", 45, Host.knockOut());
        leaveTally();
        assertTrue("back to the pick", Host.untilScreen(20000, 9));
        // One bit per fighter id: beating 3 sets 1 << 3 = 8.
        assertEquals("3 beaten (greyed on 10)", 1 << 3, Host.getInt("beatenMask"));
        Host.press(-5);
        assertTrue(Host.untilScreen(3000, 10));
        Host.press(-6);
        assertTrue("LSK leaves for the main menu", Host.untilScreen(3000, 6));
    }

    /** Beating the last available fighter runs the unlock check: locked fighter 5 becomes available. */
    @Test
    public void b_allBeatenRunsTheUnlockCheck() throws Exception {
        Host.set("roundSetting", 0); // the menu reloaded the saved options
        Host.pick(2);
        assertTrue(Host.untilScreen(3000, 9));
        // 0x1E = 2 + 4 + 8 + 16 sets bits 1-4, leaving fighter 0, which pick(-1) takes from slot
        // 4.
        Host.set("beatenMask", 0x1E); // fighters 1-4 already beaten this run, to shorten it
        // Both low bits set: fighters 5 and 6 are still locked.
        assertEquals(3, Host.getInt("unlockFlags") & 3);
        pick(-1);
        assertEquals(45, Host.knockOut());
        leaveTally();
        assertTrue("fighter 5 unlocked", Host.untilScreen(20000, 55));
        // Bit 0 clears once fighter 5 is unlocked.
        assertEquals(0, Host.getInt("unlockFlags") & 1);
        Host.press(-7);
        assertTrue("back to the pick", Host.untilScreen(3000, 9));
    }

    /** A lost match ends the run in game over, then the main menu. */
    @Test
    public void c_lossEndsInGameOver() throws Exception {
        // b_ ended on screen 9, which pick waits for; with no keys the opponent stays on slot 4.
        pick();
        // The player at 50 health against an opponent at full health is behind when time runs out.
        Host.setFighter(0, "health", 50);
        Host.set("roundTimer", 1); // time runs out with the opponent ahead
        assertEquals(33, Host.hurry(32));
        assertTrue("game over", Host.untilScreen(20000, 36));
        Host.press(-5);
        assertTrue(Host.untilScreen(3000, 6));
    }
}

/*
 * Checks that a story run survives leaving for the menu. It wins round 1 with a random fighter,
 * takes a snapshot at round 2 and quits. Entering story mode again must reach the resume prompt
 * (58). The test backs out once, then continues and compares the restored ids, palettes, score and
 * round progress, and wins again to reach stage 1. Last it starts a new game, refusing the erase
 * prompt (59) once before accepting it, and checks that no run is left open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Story mode (issue 6, part 5): the run is saved after each round; story mode again shows 58, where
 * "continue" restores the run and "new game" asks on 59 and erases it.
 */
public class StorySavedRunTest {
    @Test
    public void savedRunContinuesOrIsErased() throws Exception {
        Story.start(2);
        Story.menu(1, 7);
        Host.press(-5);
        Story.reach(9, 3000, "fighter select");
        Host.press(-2);
        Host.press(-3);                       // slot 7: a random fighter
        // Waiting for mode 7 makes sure the confirming press lands on the random slot and not on
        // the row before it.
        Story.must(Host.until(2000, () -> Story.get("mode") == 7), "slot 7");
        Host.press(-5);
        Story.reach(10, 3000, "the CPU's pick");
        int player = ((int[]) Host.get("characterIds"))[0];
        assertTrue("an available fighter: " + player, player >= 0 && player <= 4);
        assertEquals("palette 0 on select", 0, ((int[]) Host.get("palettes"))[0]);
        Story.fight(true);
        Story.tally();
        Story.reach(29, 8000, "round 2");
        // The arrays are cloned because the game keeps writing to the live ones; the copies hold
        // the round-2 state for assertArrayEquals after the resume.
        int[] ids = ((int[]) Host.get("characterIds")).clone();
        int[] palettes = ((int[]) Host.get("palettes")).clone();
        int score = ((int[]) Host.get("scores"))[0];
        Story.quitToMenu();

        Story.menu(1, 58);
        Host.press(-6);                       // back out of the prompt
        Story.reach(6, 3000, "main menu");
        Story.menu(1, 58);
        Host.press(-5);                       // continue (the preselected row)
        Story.reach(29, 8000, "round 2 again");
        assertArrayEquals(ids, (int[]) Host.get("characterIds"));
        assertArrayEquals(palettes, (int[]) Host.get("palettes"));
        assertEquals(score, ((int[]) Host.get("scores"))[0]);
        // Besides the stage, the resume must also bring back the progress inside the match: one
        // round played and that round won.
        assertEquals("rounds played", 1, Host.getInt("roundNumber"));
        assertEquals("the round already won", 1, ((byte[]) Host.get("roundsWon"))[0]);
        Story.fight(true);
        Story.tally();
        // Here the first won round leads to round 2, so the stage only advances after this second
        // win.
        Story.must(Host.until(8000, () -> Story.get("storyStage") == 1), "next stage after the second round won");
        Story.reach(29, 8000, "stage 1");
        Story.quitToMenu();

        Story.menu(1, 58);
        Host.press(-2);
        Host.press(-5);                       // new game
        // The erase prompt is reached once, refused, and reached again, so both of its answers are
        // tested in one run.
        Story.reach(59, 3000, "erase prompt");
        Host.press(-6);                       // no
        Story.reach(58, 3000, "resume prompt");
        Host.press(-5);
        Story.reach(59, 3000, "erase prompt");
        Host.press(-7);                       // yes
        Story.reach(7, 3000, "difficulty select");
        assertFalse("the run is erased", Story.runOpen());
    }
}

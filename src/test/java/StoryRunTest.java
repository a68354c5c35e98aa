/*
 * Drives one story run through the game's screens with simulated key presses and checks the state
 * at each stop. It first backs out of the difficulty screen to show the menu comes back, then
 * picks a difficulty and a fighter and checks the CPU's draw and palettes. It then wins the fight
 * and checks that the tally reaches the score before stage 1 starts. Each press follows a wait
 * (Story.reach or Host.until) on the screen it is meant for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Story mode (issue 6, part 1): difficulty, fighter, the CPU's opponent, loading, intro, fight, tally, next stage. */
public class StoryRunTest {
    @Test
    public void wonMatchLeadsToTheNextStage() throws Exception {
        Story.start(1);
        Story.menu(1, 7);
        Host.press(-2);
        Host.press(-6);                       // back out of the difficulty screen
        Story.reach(6, 3000, "main menu");
        Story.menu(1, 7);
        Host.press(-2);
        Host.press(-5);                       // NORMAL
        Story.reach(9, 3000, "fighter select");
        assertEquals("bonusSpawns", 1, Host.getInt("difficultyLevel"));
        Host.press(-4);
        Host.press('0');                      // fighter 1 in its second palette
        Story.reach(10, 3000, "the CPU's pick shown at stage 0");
        int[] ids = (int[]) Host.get("characterIds");
        int[] palettes = (int[]) Host.get("palettes");
        // The draw is kept to compare with stage 1, and ids is not fetched again, so the last
        // assertion reads ids[1] from this same array.
        int first = ids[1];
        assertEquals(1, ids[0]);
        assertEquals(1, palettes[0]);
        assertTrue("stage 0 draws a fighter 0-4 other than the player's: " + first, first >= 0 && first <= 4 && first != 1);
        assertEquals("the opponent takes the other palette", 0, palettes[1]);
        Story.fight(true);
        // The score is read before the tally so its addition can be checked: a score of 1000 with
        // roundStats[4] at 200 must end as 1200.
        int score = ((int[]) Host.get("scores"))[0];
        Story.tally();
        Story.must(Host.until(3000, () -> Story.get("storyStage") == 1), "next stage: one round won is the match");
        int[] stats = (int[]) Host.get("roundStats");
        assertEquals("the tally is added to the score", score + stats[4], ((int[]) Host.get("scores"))[0]);
        // Either screen ends the wait, so landing on 10 fails the next assertion instead of timing
        // out.
        Story.must(Host.until(15000, () -> Story.screen() == 10 || Story.screen() == 29), "stage 1 intro");
        assertEquals("later stages skip the pick screen", 29, Host.screen());
        assertTrue("stage 1 draws a third fighter: " + ids[1], ids[1] >= 0 && ids[1] <= 4 && ids[1] != 1 && ids[1] != first);
    }
}

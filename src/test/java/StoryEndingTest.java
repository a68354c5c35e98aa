import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Story mode (issue 6, parts 1 and 4): the last stage won at EASY unlocks fighter 5 (55), the ending
 * (53) offers the next difficulty, game over (36) leads to name entry (51/52) and the ranking (14);
 * at HARD it unlocks fighter 6 (56) and shows the final ending (54).
 */
public class StoryEndingTest {
    @Test
    public void lastStageLeadsToUnlockEndingAndRanking() throws Exception {
        Story.start(1);
        // 3725 s is 1 h 2 min 5 s.
        Host.set("totalPlaySeconds", 3725);        // the run's time so far, kept in the record
        // Stage 8, opponent 6, score 4500, both continues.
        Story.saveRun(8, 6, 4500, 2);
        Story.menu(1, 58);
        Host.press(-5);                       // continue the saved run at the last stage
        Story.fight(true);
        Story.tally();
        Story.reach(55, 8000, "fighter 5 unlocked");
        // 6 = bit 1 (fighter 6 locked) + bit 2 (new), with bit 0 clear (fighter 5 unlocked).
        assertEquals("fighter 5 no longer locked, marked new; 6 still locked", 6, Host.getInt("unlockFlags") & 7);
        assertFalse("the run is closed", Story.runOpen());
        Host.press(-7);
        Story.reach(53, 3000, "ending");
        Host.press(-5);                       // play the next difficulty
        Story.reach(52, 3000, "name entry");
        assertEquals("next difficulty saved", 1, Host.getInt("difficultyLevel"));
        int score = ((int[]) Host.get("scores"))[0];
        // Rank slot 0 means the score beats the old first place, 10000.
        assertEquals("rank of " + score, 0, Host.getInt("rankSlot"));
        int t = Host.getInt("totalPlaySeconds");
        assertTrue("time " + t, t >= 3725);
        // e.g. 3725 s shows as TIME 01:02:05.
        assertEquals(String.format("TIME %02d:%02d:%02d", t / 3600, t / 60 % 60, t % 60), Host.get("titleText"));
        Host.press(-2);                       // A -> B
        Host.press(-4);
        Host.press(-1);                       // A -> _ (blank)
        Host.press(-3);
        Host.press(-3);                       // to the last letter
        Host.press(-2);
        Host.press(-2);                       // A -> C
        // The right soft key confirms the name.
        Host.press(-7);
        Story.reach(14, 3000, "ranking");
        String[] names = (String[]) Host.get("highScoreNames");
        int[] scores = (int[]) Host.get("highScores");
        assertEquals("B AAC ", names[0]);
        assertEquals(score, scores[0]);
        assertEquals("the old first place moves down", 10000, scores[1]);
        Story.freeze();
        // loadStats reads the record again, so the name checked next comes from the store. There
        // the trailing blank of "B AAC " is gone.
        Story.call("loadStats");
        assertEquals("the ranking is saved", "B AAC", ((String[]) Host.get("highScoreNames"))[0]);
        Story.thaw();
        Host.press(-6);
        Story.reach(7, 3000, "difficulty select");
        // The cursor opens on row 1, the next difficulty.
        assertEquals("the next difficulty is offered", 1, Host.getInt("cursorRow"));

        Host.press(-2);
        Host.press(-5);                       // HARD
        Story.reach(9, 3000, "fighter select");
        Host.press(-6);                       // back out of the fighter select
        Story.reach(6, 3000, "main menu");
        // The same last-stage run, now at HARD.
        Story.saveRun(8, 6, 4500, 2);
        Story.menu(1, 58);
        Host.press(-5);
        Story.fight(true);
        Story.tally();
        Story.reach(56, 8000, "fighter 6 unlocked");
        Host.press(-7);
        Story.reach(54, 3000, "final ending");
        Host.press(-5);
        Story.reach(52, 3000, "name entry");
        Host.press(-6);                       // skip the name
        Story.reach(6, 3000, "main menu");
        // Both lock bits are clear.
        assertEquals("both fighters unlocked", 0, Host.getInt("unlockFlags") & 3);
        assertTrue("HARD cleared is kept", (Boolean) Host.get("hardModeCleared"));
    }
}

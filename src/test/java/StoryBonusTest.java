import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Story mode (issue 6, part 2): the bonus stages at stages 2 (37/38/39, flying targets) and 5 (40/41/42,
 * rolling targets); the result shows hits, percentage and bonus, and adds the score to the run.
 */
public class StoryBonusTest {
    @Test
    public void bonusStagesCountHitsAndAddTheScore() throws Exception {
        Story.start(1);
        // Stage 2 with opponent code 7 plays on 38 and shows its result on 39.
        bonus(2, 7, 38, 39);
        Story.reach(29, 15000, "stage 3");
        // Leaving to the menu lets the next saveRun set up stage 5.
        Story.quitToMenu();
        bonus(5, 8, 41, 42);
    }

    static void bonus(int stage, int code, int play, int result) throws Exception {
        Story.saveRun(stage, code, 1000, 2);
        // Menu item 1 leads to 58, and fire continues the saved run.
        Story.menu(1, 58);
        Host.press(-5);
        Story.must(Host.untilScreen(10000, play), "bonus stage " + code);
        Host.set("animCounter", 1);         // shortens the intro: the first target comes in now
        // Read once and then polled, so this relies on the game updating these arrays in place.
        int[] x = (int[]) Host.get("particleX");
        int[] flags = (int[]) Host.get("particleFlags");
        long end = System.currentTimeMillis() + 40000;
        while (Story.get("bonusHits") < 1 && System.currentTimeMillis() < end) {
            int x0 = Host.fighter(0, "x");
            for (int i = 0; i < 15; i++) {
                // Looks for a particle with flag bit 4 set between 5 and 45 in front of the
                // player.
                if ((flags[i] & 4) != 0 && x[i] - x0 > 5 && x[i] - x0 < 45) {
                    // Which key is tapped depends on whether bonusSpawns is even.
                    Host.press(Story.get("bonusSpawns") % 2 == 0 ? '5' : '9');
                    break;
                }
            }
            Thread.sleep(20);
        }
        assertTrue("a target hit", Story.get("bonusHits") > 0);
        // Shortens the 30 s clock: it runs out just after the next target comes in.
        int spawns = Story.get("bonusSpawns");
        Story.must(Host.until(8000, () -> Story.get("bonusSpawns") > spawns), "next target");
        // Setting the clock to 0 ends the stage just after a spawn.
        Host.set("roundTimer", 0);
        Story.must(Host.untilScreen(3000, result), "bonus result");
        int[] stats = (int[]) Host.get("roundStats");
        int hits = Story.get("bonusHits"), targets = Story.get("bonusSpawns");
        assertEquals("hits", hits, stats[0]);
        // Example: 3 hits of 4 targets give 75 %, no bonus and a score of 6000; 4 of 4 give 100 %,
        // 1200 and 9200.
        assertEquals("percentage", hits * 100 / targets, stats[1]);
        assertEquals("bonus", hits == targets ? 1200 : 0, stats[2]);
        assertEquals("score", hits * 2000 + stats[2], stats[3]);
        Story.must(Host.until(10000, () -> Story.get("storyStage") == stage + 1), "next stage");
        // The score from the save, 1000, plus the stage score, and only once.
        assertEquals("score added once", 1000 + stats[3], ((int[]) Host.get("scores"))[0]);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Rules the story run rests on (issue 6): the opponents per stage, the unlocks at the end, the ranking. */
public class StoryRulesTest {
    @Test
    public void rules() throws Exception {
        Story.start(1);
        // The game stays held from here until thaw, which must stay the last step, after screenId
        // is set back.
        Story.freeze();
        Host.set("gameMode", 0);
        // Ten runs with run % 7 give every fighter 0-6 at least once; 0, 1 and 2 play twice.
        for (int run = 0; run < 10; run++) {
            int player = run % 7;
            int[] drawn = opponents(player);
            Set<Integer> random = new HashSet<>();
            // Stages 0, 1, 3 and 4 are the random draws, and the set fails on any repeat among
            // them.
            for (int stage : new int[] {0, 1, 3, 4}) {
                assertTrue("stage " + stage + " draws a fighter 0-4: " + drawn[stage], drawn[stage] >= 0 && drawn[stage] <= 4);
                assertTrue("not the player's", drawn[stage] != player);
                assertTrue("all different", random.add(drawn[stage]));
            }
            assertEquals("bonus stage 1", 7, drawn[2]);
            assertEquals("bonus stage 2", 8, drawn[5]);
            // A player from 0-4 has exactly four others, so the draws use them all and stage 6 is
            // the mirror. Fighters 5 and 6 have five candidates, and stage 6 must be the one left.
            if (player < 5) {
                assertEquals("mirror match", player, drawn[6]);
            } else {
                assertFalse("the fighter not met yet", random.contains(drawn[6]) || drawn[6] > 4);
            }
            assertEquals(5, drawn[7]);
            assertEquals(6, drawn[8]);
        }

        // Unlocks after the last stage, per difficulty (clearedDifficulty) and unlock flags (unlockFlags).
        assertUnlock(0, 3, 55, 0x46);                // EASY unlocks fighter 5
        assertUnlock(1, 0x40 | 2, 56, 0x68);         // NORMAL after EASY unlocks fighter 6
        assertUnlock(1, 3, 55, 0x26);                // NORMAL first unlocks fighter 5
        assertUnlock(2, 3, 57, 12);                  // HARD unlocks both
        assertUnlock(2, 0, -1, 0);                   // nothing left: the final ending (54)

        // Ranking against the default table 10000, 9000 ... 1000.
        int[] ranks = {10001, 0, 5000, 5, 1001, 9, 1000, -1, 0, -1};
        for (int i = 0; i < ranks.length; i += 2) {
            assertEquals("score " + ranks[i], ranks[i + 1] >= 0, Story.call("findScoreRank", ranks[i]));
            if (ranks[i + 1] >= 0) assertEquals("place of " + ranks[i], ranks[i + 1], Host.getInt("rankSlot"));
        }
        // opponents leaves screenId at 11. Setting 5 before thaw keeps the game from starting
        // another draw.
        Host.set("screenId", (byte) 5);
        Story.thaw();
    }

    /** Runs the game's opponent draw (screen 11) for each stage of a run with the given fighter. */
    static int[] opponents(int player) throws Exception {
        // ids[0] is written and ids[1] read through this array, so the draw must use and fill this
        // same array.
        int[] ids = (int[]) Host.get("characterIds");
        ids[0] = player;
        int[] drawn = new int[9];
        for (int stage = 0; stage < 9; stage++) {
            Host.set("storyStage", stage);
            Host.set("screenId", (byte) 11);
            // The loop gives up after 100 frames without failing. A draw that never ends leaves
            // the previous stage's ids[1] in place.
            for (int i = 0; i < 100 && Host.screen() == 11; i++) Story.call("updateFrame");
            drawn[stage] = ids[1];
        }
        return drawn;
    }

    static void assertUnlock(int difficulty, int flags, int screen, int after) throws Exception {
        Host.set("clearedDifficulty", difficulty);
        Host.set("unlockFlags", (byte) flags);
        assertEquals("difficulty " + difficulty + ", flags " + flags, (byte) screen, Story.call("awardUnlocks"));
        assertEquals("flags after", after, Host.getInt("unlockFlags") & 0x7f);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Story mode (issue 6, parts 3 and 4): a lost match with continues left asks on 35; "no" ends the run
 * (36), "yes" refights the stage; with the two continues of a run used, a loss is game over at once.
 */
public class StoryContinueTest {
    @Test
    public void lostMatchOffersContinuesThenGameOver() throws Exception {
        Story.start(1);
        // Parameters: stage 1, opponent 2, score 0.
        Story.saveRun(1, 2, 0, 2);          // stage 1 of a run with both continues left
        Story.menu(1, 58);
        Host.press(-5);
        Story.fight(false);
        Story.reach(35, 5000, "continue prompt");
        // Two were saved; one is left once the prompt shows.
        assertEquals("continues left", 1, Host.getInt("continuesLeft"));
        Host.press(-6);                       // a key the prompt ignores
        // Down moves to "no".
        Host.press(-2);
        Host.press(-5);                       // no
        Story.reach(36, 8000, "game over");
        assertFalse("the run is closed", Story.runOpen());
        Host.press('5');
        // A score of 0 skips name entry.
        Story.reach(6, 3000, "main menu (a score of 0 does not rank)");

        Story.saveRun(1, 2, 0, 1);          // the same stage with one continue left
        Story.menu(1, 58);
        Host.press(-5);
        Story.fight(false);
        Story.reach(35, 5000, "continue prompt");
        // '5' confirms the row the prompt opens on, "yes".
        Host.press('5');                      // yes
        Story.fight(false);
        assertEquals("the same stage is fought again", 1, Host.getInt("storyStage"));
        // Waits for either screen, so that a prompt shown by mistake fails the assertion instead
        // of timing out.
        Story.must(Host.until(8000, () -> Story.screen() == 35 || Story.screen() == 36), "game over");
        assertEquals("no continue is left to offer", 36, Host.screen());
    }
}

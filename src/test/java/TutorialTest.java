/*
 * Tests the tutorial screen 46 in three ordered methods, each starting from the menu the previous
 * one leaves: entered from the main menu, skipped through both parts, and reached from story mode
 * with hints on. text reads a line from the text table. shown waits for the instructions and
 * returns the buffer the screen shows, and step reads the current step. assertSame checks that the
 * shown buffer is the very table entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main-menu entry 5 (gameMode 6), and story mode with the hints option on: the tutorial fight, screen 46. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    static byte[] text(int id) throws Exception {
        return ((byte[][]) Host.get("textTable"))[id];
    }

    /** The step text 46 shows once the instructions are up. */
    static Object shown() throws Exception {
        // Waits up to 10000 for animCounter to drop below 19, taken here as the instructions being
        // on screen.
        assertTrue("instructions", Host.until(10000, () -> {
            try {
                return Host.getInt("animCounter") < 19;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        // Returned as an Object so the callers can compare it by identity with assertSame.
        return Host.get("tempBytes");
    }

    static int step() throws Exception {
        return Host.getInt("tutorialStep");
    }

    @Test
    public void a_doAStepSkipOneAndLeave() throws Exception {
        Host.start();
        Host.toMenu();
        Host.pick(5);
        assertTrue(Host.untilScreen(20000, 46));
        assertEquals(6, Host.getInt("gameMode"));
        assertSame("[187]", text(187), shown());
        // Presses '5' at most ten times, three frames apart, stopping as soon as the step counts
        // as cleared.
        for (int i = 0; i < 10 && !(Boolean) Host.get("stepClearPending"); i++) {
            Host.press('5');
            Host.frames(3);
        }
        assertTrue("[74] flashes", (Boolean) Host.get("stepClearPending"));
        assertTrue("done: the next step", Host.until(20000, () -> {
            try {
                return step() == 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        assertSame("[188]", text(188), shown());
        Host.press(-7);
        // No wait is needed here: the press moves the step from 1 straight to 2.
        assertEquals("RSK skips a step", 2, step());
        Host.press(-6);
        assertTrue("LSK leaves for the main menu", Host.untilScreen(20000, 6));
        assertEquals(2, Host.getInt("timeSetting"));
    }

    /** Skipping all five steps leads into the second part (four steps); its end returns to the menu. */
    @Test
    public void b_skipThroughBothParts() throws Exception {
        Host.pick(5);
        assertTrue(Host.untilScreen(20000, 46));
        // Waiting for each step's text before skipping makes every press land on a shown step.
        // Five presses end the first part.
        for (int i = 0; i < 5; i++) {
            shown();
            Host.press(-7);
        }
        assertFalse("second part", (Boolean) Host.get("inPhaseA"));
        assertEquals(0, step());
        assertSame("[192]", text(192), shown());
        // Step 0 of the second part was just checked. This loop skips three more and waits on each
        // one, and the press after it skips the fourth and last.
        for (int i = 0; i < 3; i++) {
            Host.press(-7);
            shown();
        }
        Host.press(-7);
        assertTrue("the last step ends it", Host.untilScreen(20000, 6));
    }

    /** Story mode with hints on starts stage 0 in the tutorial; LSK goes on into the real stage fight. */
    @Test
    public void c_storyHintsLeadIntoTheStageFight() throws Exception {
        // Hints must already be on when this method starts, so the method order matters.
        assertTrue("hints on", (Boolean) Host.get("tutorialEnabled"));
        Host.pick(1);
        assertTrue("bonusSpawns", Host.untilScreen(3000, 7));
        Host.press(-5);
        assertTrue(Host.untilScreen(3000, 9));
        Host.press(-5);
        assertTrue(Host.untilScreen(20000, 46));
        assertEquals(0, Host.getInt("gameMode"));
        assertSame("[187]", text(187), shown());
        Host.press(-6);
        assertTrue("the stage fight", Host.fight());
        // fighters is read reflectively as an array, and the opponent's isCpu field is read
        // through reflection as well.
        Object opponent = java.lang.reflect.Array.get(Host.get("fighters"), 1);
        assertTrue("against the CPU", Host.field(opponent.getClass(), "isCpu").getBoolean(opponent));
        assertEquals(0, Host.getInt("storyStage"));
        // Unlike training, where roundTimer is -1, the stage fight runs with a 60 clock.
        assertEquals("with the clock", 60, Host.getInt("roundTimer"));
    }
}

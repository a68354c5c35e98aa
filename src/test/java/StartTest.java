import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet started by MicroEmulator's host: cMIDlet makes Battle, whose thread loads and reaches the main menu. */
public class StartTest {
    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        Host.start();
        assertEquals("Battle", Host.game.getClass().getName());
        assertTrue("loading ends on the sound prompt", Host.untilScreen(20000, 1));
        Host.tap(-5);
        assertTrue("title", Host.untilScreen(3000, 65));
        Host.tap('7');
        assertTrue("main menu", Host.untilScreen(3000, 6));
    }
}

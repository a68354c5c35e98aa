/*
 * Follows a first start: the sound prompt's cursor wraps, its first row turns music and effects
 * on, a new "ROK" store gets only its stats record with defaults, and the main-menu cursor wraps
 * over items 1 to 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The MIDlet started by MicroEmulator's host: cMIDlet makes Battle, whose thread loads and reaches the main menu. */
public class StartTest {
    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        Host.start();
        assertEquals("Battle", Host.game.getClass().getName());
        assertTrue("loading ends on the sound prompt", Host.untilScreen(20000, 1));
        Host.press(-1);
        assertEquals("up from the first row wraps to the second", 1, Host.getInt("cursorRow"));
        Host.press(-2);
        assertEquals("down from the second row wraps to the first", 0, Host.getInt("cursorRow"));
        Host.press('1');
        assertEquals("a key the prompt ignores", 1, Host.screen());
        Host.press(-5);
        assertTrue("title", Host.untilScreen(3000, 65));
        assertTrue("the first row turns the music on", (Boolean) Host.get("musicOn"));
        assertTrue("and the effects", (Boolean) Host.get("sfxOn"));

        // The store is read only after the prompt is left, since the game opens it on the prompt.
        RecordStore store = RecordStore.openRecordStore("ROK", false);
        byte[] stats = store.getRecord(1);
        assertEquals("only the stats record", 1, store.getNumRecords());
        store.closeRecordStore();
        byte[][] text = (byte[][]) Host.get("textTable");
        assertEquals("a new store gets a 60 s round", 2, stats[1]);
        // The 11 bytes from offset 12 hold the first default score's digits followed by the first
        // default name.
        assertEquals("and the default ranking", new String(text[130]) + new String(text[120]), new String(stats, 12, 11));

        Host.press('7');
        assertTrue("main menu", Host.untilScreen(3000, 6));
        // Four frames let the menu's key delay run out so the next press is taken.
        Host.frames(4);
        Host.press(-1);
        assertEquals("up from the first entry wraps to the ninth", 9, Host.getInt("mode") + Host.getInt("highlightRow"));
        Host.press(-2);
        assertEquals("down from the ninth wraps to the first", 1, Host.getInt("mode") + Host.getInt("highlightRow"));
    }
}

/*
 * One test goes through the options twice. The first time it edits and then drops the edits with
 * the left soft key. The second time it edits and saves with the right soft key, reads record 1 of
 * "ROK" through RMS, then exits and restarts on the same record store to show the saved values
 * load again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options (menu entry 6): the soft keys drop or save the edits, and a saved choice outlives the MIDlet. */
public class OptionsTest {
    @Test
    public void savesChoicesThatOutliveARestart() throws Exception {
        Host.start();
        Host.toMenu();
        Host.pick(6);
        assertTrue("options", Host.untilScreen(3000, 13));
        // The options cursor is kept in mode, with rows 0 to 6. Down from 6 wraps to row 0, the
        // round time row, and right there raises timeSetting from 2 to 3.
        Host.press(-1);
        assertEquals("up from the first row wraps to the last", 6, Host.getInt("mode"));
        Host.press(-2);
        Host.press(-4);
        assertEquals("right raises the round time", 3, Host.getInt("timeSetting"));
        Host.press(-2);
        Host.press(-2);
        Host.press(-2);
        Host.press(-5); // row 3
        // toMenu picked the sound prompt's second row, which turned the music off, so toggling it
        // counts as an edit.
        assertTrue("music edited (the sound prompt turned it off)", (Boolean) Host.get("musicOptionEdit"));
        Host.press(-6);
        assertTrue("the left soft key goes back", Host.untilScreen(3000, 6));
        // timeSetting falls back to the saved value 2.
        assertEquals("and drops the round time", 2, Host.getInt("timeSetting"));
        assertFalse("and the music edit", (Boolean) Host.get("musicOn"));

        Host.pick(6);
        assertTrue(Host.untilScreen(3000, 13));
        Host.press(-3);
        Host.press(-3);
        // '4' acts like left: timeSetting goes 2 to 1 to 0, then wraps to 4.
        Host.press('4');
        assertEquals("left from 30 s wraps to no limit", 4, Host.getInt("timeSetting"));
        Host.press(-2);
        // From 1, left gives 0 and then wraps to 2, so roundSetting runs 0 to 2.
        Host.press(-3);
        Host.press(-3);
        assertEquals("rounds to win wrap from 1 to 3", 2, Host.getInt("roundSetting"));
        // Up twice goes from row 1 to 0 and then wraps to 6; up three more times goes 6, 5, 4, 3.
        Host.press(-1);
        Host.press(-1);
        Host.press(-5); // row 6, story hints: off
        Host.press(-1);
        Host.press(-1);
        Host.press(-1);
        Host.press(-5); // row 3, music: on
        Host.press(-7);
        assertTrue("the right soft key saves and goes back", Host.untilScreen(3000, 6));
        assertTrue("the music edit is taken", (Boolean) Host.get("musicOn"));
        // The test opens the store directly; bytes 1, 2 and 5 of record 1 hold the saved options.
        RecordStore store = RecordStore.openRecordStore("ROK", false);
        byte[] stats = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("record 1: round time", 4, stats[1]);
        assertEquals("rounds", 2, stats[2]);
        assertEquals("story hints off", 0, stats[5]);

        Host.pick(9); // the user exits and starts the game again
        Host.press(-1);
        Host.press(-5);
        assertTrue("exit", Host.untilScreen(3000, -1));
        // restart puts back the record store manager of the last start, so record 1 survives.
        Host.restart();
        Host.toMenu();
        assertEquals("after a restart: round time", 4, Host.getInt("timeSetting"));
        assertEquals("rounds", 2, Host.getInt("roundSetting"));
        assertFalse("story hints off", (Boolean) Host.get("tutorialEnabled"));
    }
}

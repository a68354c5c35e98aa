/*
 * Runs in name order on one MIDlet: only the first test starts it, and each test ends on the main
 * menu (screen 6) so the next can pick from it. Host.press returns only after the game has taken
 * the key, so each assert reads the state that key left. The last test exits, ending the MIDlet
 * for good.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Main-menu entries 8 (help), 7 (ranking) and 9 (exit), on one MIDlet that the last test ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @Test
    public void a_helpTurnsItsPagesAndGoesBack() throws Exception {
        // The later tests call no start, so they rely on this one running first, which the name
        // order guarantees.
        Host.start();
        Host.toMenu();
        Host.pick(8);
        assertTrue("help", Host.untilScreen(3000, 16));
        byte[][] lines = (byte[][]) Host.get("helpLines");
        // Fifty lines over five pages gives ten lines per page.
        assertEquals("five pages of TEXT.pak entry 1", 50, lines.length);
        // The help text must carry the version the host reports, so the version is filled in at
        // run time.
        assertEquals("line 2 and the version the host reports", "VERSION " + MIDletBridge.getAppProperty("MIDlet-Version"), new String(lines[2]));
        assertEquals(0, Host.getInt("helpPage"));
        // From page 0, right gives 1 and the right soft key gives 2. Three more presses would
        // reach 5, but the page stops at 4, so pages run 0 to 4.
        Host.press(-4);
        Host.press(-7);
        assertEquals("right and the right soft key turn pages", 2, Host.getInt("helpPage"));
        Host.press(-7);
        Host.press(-7);
        Host.press(-7);
        assertEquals("no page after the fifth", 4, Host.getInt("helpPage"));
        // Left takes page 4 back to 3, and up leaves it there.
        Host.press(-3);
        Host.press(-1);
        assertEquals("left goes back a page; up is ignored", 3, Host.getInt("helpPage"));
        assertEquals(16, Host.screen());
        Host.press(-6);
        assertTrue("the left soft key leaves", Host.untilScreen(3000, 6));

        // Opening help again resets helpPage to 0, so the page is not kept between visits.
        Host.pick(8);
        assertTrue(Host.untilScreen(3000, 16));
        assertEquals("help opens on the first page", 0, Host.getInt("helpPage"));
        // On page 0, left leaves help instead of staying on the first page.
        Host.press(-3);
        assertTrue("left on the first page leaves", Host.untilScreen(3000, 6));
    }

    @Test
    public void b_rankingShowsTheDefaultTablesPageByPage() throws Exception {
        // This starts from the main menu the help test left open.
        Host.pick(7);
        assertTrue("ranking", Host.untilScreen(3000, 14));
        byte[][] text = (byte[][]) Host.get("textTable");
        int[] scores = (int[]) Host.get("highScores");
        String[] names = (String[]) Host.get("highScoreNames");
        String[] winners = (String[]) Host.get("rankingNames");
        char[] wins = (char[]) Host.get("rankingWins");
        // The default tables come from textTable: rows 130-139 hold the scores as digits and rows
        // 120-129 the names, and both tables use the same names. Wins count down from 10 for row 0
        // to 1 for row 9.
        for (int i = 0; i < 10; i++) {
            assertEquals(Integer.parseInt(new String(text[130 + i])), scores[i]);
            assertEquals(new String(text[120 + i]), names[i]);
            assertEquals(new String(text[120 + i]), winners[i]);
            assertEquals(10 - i, wins[i]);
        }
        assertEquals("page 0", 0, Host.getInt("rankingPage"));
        // rankingSlide counts down as frames pass, so this waits up to 30 frames for the rows to
        // settle.
        for (int i = 0; i < 30 && Host.getInt("rankingSlide") > 0; i++) {
            Host.frames(1);
        }
        assertEquals("the rows have slid in", 0, Host.getInt("rankingSlide"));
        // Three right soft presses take page 0 to page 3, the last of four pages.
        Host.press(-7);
        Host.press(-7);
        Host.press(-7);
        assertEquals("the wins table, last page", 3, Host.getInt("rankingPage"));
        Host.press(-7);
        Host.press(-4);
        assertEquals("no page after it; right is ignored", 3, Host.getInt("rankingPage"));
        assertEquals(14, Host.screen());
        Host.press(-6);
        assertTrue("the left soft key leaves", Host.untilScreen(3000, 6));
    }

    @Test
    public void c_exitEndsTheMidletAfterYesAndTheHostLivesOn() throws Exception {
        // Kept before the exit, so the destroyed flag and the host context can still be checked
        // afterwards.
        MIDlet midlet = (MIDlet) MIDletBridge.getCurrentMIDlet();
        Host.pick(9);
        assertTrue("exit asks first", Host.untilScreen(1000, 50));
        // confirmRow 1 is "no" and is where the prompt opens, so fire goes straight back.
        assertEquals("on no", 1, Host.getInt("confirmRow"));
        Host.press(-5);
        assertTrue("no goes back", Host.untilScreen(1000, 6));
        Host.pick(9);
        // Down moves from 1 to 0. The left soft key then backs out even with "yes" marked.
        Host.press(-2);
        assertEquals("down toggles to yes", 0, Host.getInt("confirmRow"));
        Host.press(-6);
        assertTrue("the left soft key goes back", Host.untilScreen(1000, 6));
        Host.pick(9);
        // Up also moves from "no" to "yes".
        Host.press(-1);
        Host.press(-5);
        // Screen -1 means the run loop has stopped.
        assertTrue("yes ends the run loop", Host.untilScreen(1000, -1));
        // Two frames give the game time to free its images before they are checked.
        Host.frames(2);
        assertNull("releaseImages freed the images", Host.get("images"));
        // MIDlet keeps its destroyed flag private, so it is read through reflection.
        assertTrue("notifyDestroyed", (Boolean) Host.field(MIDlet.class, "destroyed").get(midlet));
        assertNull("the host has let the MIDlet go", MIDletBridge.getMIDletContext(midlet));
    }
}

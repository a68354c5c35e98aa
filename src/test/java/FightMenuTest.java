/*
 * Drives the menus over a running fight by pressing keys through Host and reading the game's
 * fields. The tests run in name order and share one game. a_ starts it and enters a mode-1 fight.
 * b_ and c_ each begin on the fight screen (30) that the test before left. d_ quits from there to
 * the main menu, and e_ starts training from that menu. Run alone or in another order, the later
 * tests start on the wrong screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus over a fight (right soft key): pause and resume, interruptions, the exit dialog, quitting to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightMenuTest {
    /** Main-menu item 2 (mode 1) or 4 (training), both fighters picked with fire, until the given screen. */
    static void pickFighters(int item, int screen) throws Exception {
        Host.pick(item);
        assertTrue(Host.untilScreen(5000, 9));
        Host.press(-5);
        assertTrue(Host.untilScreen(5000, 10));
        Host.press(-5);
        // The last wait is the longest because the screen after the second pick only comes up once
        // the fight has loaded.
        assertTrue(Host.untilScreen(20000, screen));
    }

    /** Lets the intro's camera rise, then cuts its countdown short, to the fight. */
    static void skipIntro() throws Exception {
        // Unlike Fight.round, the camera is not moved: the loop waits up to 100 frames while mode
        // stays 0, so the rise plays out.
        for (int i = 0; i < 100 && Host.getInt("mode") == 0; i++) {
            Host.frames(1);
        }
        Host.set("animCounter", 0);
        assertTrue(Host.untilScreen(3000, 30));
    }

    /**
     * Returns true as soon as roundTimer drops below from within 25 frames. Pass the full time
     * (60) for a fresh round, or a value just read to check whether the clock moves.
     */
    static boolean clockRuns(int from) throws Exception {
        for (int i = 0; i < 25; i++) {
            Host.frames(1);
            if (Host.getInt("roundTimer") < from) {
                return true;
            }
        }
        return false;
    }

    /** Once the pause menu has used up showNotify's redraw request (else it would open again), the left soft key. */
    static void resume() throws Exception {
        // If the flag is still set after 50 frames, the press goes ahead anyway and the screen
        // assertion below decides.
        for (int i = 0; i < 50 && (Boolean) Host.get("pauseOnResume"); i++) {
            Host.frames(1);
        }
        Host.press(-6);
        assertTrue(Host.untilScreen(1000, 30));
    }

    @Test
    public void a_pausesAndResumesTheFight() throws Exception {
        Host.start();
        Host.toMenu();
        pickFighters(2, 29);
        skipIntro();
        assertTrue("the clock runs", clockRuns(60));
        Host.press(-7);
        assertTrue("the right soft key opens the pause menu", Host.untilScreen(1000, 2));
        // While paused, the game object itself is the freeze owner; on resume it must be cleared
        // again.
        assertSame("both fighters frozen", Host.game, Host.get("freezeOwner"));
        int time = Host.getInt("roundTimer");
        Host.press('4');
        // The timer stays at the value read while paused for all 25 frames.
        assertFalse("the clock stops", clockRuns(time));
        assertEquals("a key the first row ignores", 2, Host.screen());
        Host.press(-6);
        assertTrue("the left soft key resumes", Host.untilScreen(1000, 30));
        assertNull(Host.get("freezeOwner"));
        // Resuming continues the same fight, so the timer is where the pause left it.
        assertEquals("the same fight", time, Host.getInt("roundTimer"));
        assertTrue("the clock runs again", clockRuns(time));
        // The pause menu's cursor opens on its first row, so fire alone resumes.
        Host.press(-7);
        Host.press(-5);
        assertTrue("the first row resumes", Host.untilScreen(1000, 30));
    }

    /**
     * Wraps the checked exception so the call can be used inside a BooleanSupplier lambda.
     */
    static boolean paused() {
        try {
            return (Boolean) Host.get("appPaused");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void b_anInterruptionStopsPaintingAndOpensThePauseMenu() throws Exception {
        MIDlet midlet = (MIDlet) MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        Form call = new Form("call");
        // Making another Displayable current hides the game canvas, which per MIDP triggers its
        // hideNotify.
        display.setCurrent(call);
        assertTrue("hideNotify pauses", Host.until(2000, () -> call.isShown() && paused()));
        int tick = Host.getInt("blinkTick");
        Host.frames(5);
        // blinkTick counts the game's own frames, so an unchanged value means its loop is stopped.
        assertEquals("no frames run", tick, Host.getInt("blinkTick"));
        display.setCurrent((Displayable) Host.game);
        assertTrue("showNotify opens the pause menu", Host.untilScreen(2000, 2));
        resume();
        // Calls pauseApp directly, as the platform would, before hiding and showing the canvas
        // again.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue("pauseApp pauses", (Boolean) Host.get("appPaused"));
        display.setCurrent(call);
        Host.until(2000, call::isShown);
        display.setCurrent((Displayable) Host.game);
        assertTrue(Host.untilScreen(2000, 2));
        resume();
    }

    @Test
    public void c_noOnTheExitDialogGoesBackToThePauseMenu() throws Exception {
        // Right soft key, then up from the first row wraps to the last row, then fire opens the
        // exit dialog (50).
        Host.press(-7);
        Host.press(-1);
        Host.press(-5);
        assertTrue("up wraps to the exit row", Host.untilScreen(1000, 50));
        assertEquals("the dialog opens on no", 1, Host.getInt("confirmRow"));
        Host.press(-5);
        assertTrue("no goes back", Host.untilScreen(1000, 2));
        Host.press(-6);
        assertTrue(Host.untilScreen(1000, 30));
    }

    @Test
    public void d_quitsToTheMainMenu() throws Exception {
        Host.press(-7);
        // Four steps down from the first row reach the quit row.
        for (int i = 0; i < 4; i++) {
            Host.press(-2);
        }
        Host.press(-5);
        assertTrue("quit asks first", Host.untilScreen(1000, 64));
        Host.press(-6);
        assertTrue("the left soft key cancels", Host.untilScreen(1000, 2));
        // Fire asks again, and up moves the cursor to yes before fire confirms.
        Host.press(-5);
        Host.press(-1);
        Host.press(-5);
        assertTrue("yes reloads the menus", Host.untilScreen(2000, 4));
        assertTrue("main menu", Host.untilScreen(10000, 6));
        // Quitting also clears the freeze, so the next fight is not left frozen.
        assertNull(Host.get("freezeOwner"));
    }

    @Test
    public void e_trainingOpensItsOwnMenuAndQuittingRestoresTheRoundTime() throws Exception {
        pickFighters(4, 3);
        assertEquals("no clock in training", 4, Host.getInt("timeSetting"));
        // Training first shows screen 3, and the left soft key leaves it for the intro.
        Host.press(-6);
        skipIntro();
        Host.press(-7);
        assertTrue("the right soft key opens the training menu", Host.untilScreen(1000, 3));
        // Down three times to the training menu's quit row, then the same fire, up, fire
        // confirmation that d_ uses.
        for (int i = 0; i < 3; i++) {
            Host.press(-2);
        }
        Host.press(-5);
        Host.press(-1);
        Host.press(-5);
        assertTrue("main menu", Host.untilScreen(10000, 6));
        assertEquals("the round time is back", 2, Host.getInt("timeSetting"));
    }
}

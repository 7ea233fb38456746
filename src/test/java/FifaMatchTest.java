import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emutest.EmuHarness;

import org.junit.Test;

/** A friendly from the play menu: kick-off, live play with the clock, pause (key and pauseApp), resume, quit. */
public class FifaMatchTest {

    static void waitScreen(final int screen) throws InterruptedException {
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return FifaCanvas.screenId == screen;
            }
        }, 30000);
        Thread.sleep(300);
    }

    /** Presses the key until the canvas shows the screen (a menu takes keys once drawn; screen 13 drops a key on release). */
    static void keyUntil(int code, int screen) throws InterruptedException {
        for (int i = 0; i < 10 && FifaCanvas.screenId != screen; i++) {
            FifaStartupTest.hold(code);
        }
        waitScreen(screen);
    }

    @Test
    public void friendlyPausesResumesAndQuits() throws Exception {
        FifaStartupTest.startMode(0);
        FifaStartupTest.kickOff();
        assertEquals(-1, FifaStartupTest.canvas("leftOffset", null)); // the team names slid in as the teams walked on
        Thread.sleep(2000);
        float[][][][] slots = (float[][][][]) FifaPenaltyTest.field("slotTable");
        int shown = 0;
        for (float[][][] side : slots) {
            for (float[][] bank : side) {
                for (float[] group : bank) {
                    shown += (int) group[0] - 1;
                }
            }
        }
        assertTrue(shown > 1); // the players around the ball project onto the screen and are drawn
        FifaStartupTest.hold(-6); // pause
        waitScreen(7);
        assertEquals(3, MenuSystem.menuId);
        int clock = FifaStartupTest.canvas("phase", null) * 60 + FifaStartupTest.canvas("pauseCount", null);
        assertTrue(clock > 0);
        Thread.sleep(1500);
        keyUntil(-5, 6); // continue
        int resumed = FifaStartupTest.canvas("phase", null) * 60 + FifaStartupTest.canvas("pauseCount", null);
        assertTrue(resumed >= clock && resumed < clock + 20);
        java.lang.reflect.Method pause = javax.microedition.midlet.MIDlet.class.getDeclaredMethod("pauseApp");
        pause.setAccessible(true);
        pause.invoke(EmuHarness.midlet());
        waitScreen(7);
        FifaStartupTest.key(-2);
        FifaStartupTest.key(-5); // quit
        FifaStartupTest.waitMenu(1, 2);
    }
}

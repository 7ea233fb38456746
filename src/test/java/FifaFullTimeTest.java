import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A friendly at the shortest length, played by keys: set pieces are taken, each half ends on the clock, full time shows the results. */
public class FifaFullTimeTest {

    /**
     * Plays as a user until the results screen: fire, # and left/right in live play and at the human
     * side's set pieces, -6 past replays (continue if it paused). Fails if play stays out of live
     * play for 45 s.
     */
    static void playToResults() throws Exception {
        int[] keys = { -5, 35, -3, -5, 35, -4 };
        int last = -1;
        long since = System.currentTimeMillis();
        for (int n = 0; FifaCanvas.screenId != 14; n++) {
            int flags = FifaStartupTest.canvas("inputFlags", null);
            if (flags != last) {
                last = flags;
                since = System.currentTimeMillis();
            }
            assertTrue("play stopped in phase 0x" + Integer.toHexString(flags),
                    flags == 64 || System.currentTimeMillis() - since < 45000);
            if (FifaCanvas.screenId == 7) { // -6 came just after a replay ended: the pause menu, continue
                FifaMatchTest.keyUntil(-5, 6);
            } else if (FifaCanvas.screenId != 6) {
                Thread.sleep(100);
            } else if (flags == 0x200000) {
                FifaStartupTest.hold(-6);
            } else if (flags == 64 || FifaCanvas.sideConfig[FifaStartupTest.canvas("activeSide", null)][0] == 1) {
                FifaStartupTest.hold(keys[n % keys.length]);
            } else {
                Thread.sleep(100);
            }
        }
        Thread.sleep(300);
    }

    /** On the results screen: the goals shown, the home side first, are the match's; then fire leaves it. */
    static void results() throws Exception {
        int local = FifaCanvas.flipped ? 1 : 0; // the home side: the opponent, side 1, in an away fixture
        assertEquals(FifaCanvas.sideConfig[local][8], MenuSystem.variables[102]);
        assertEquals(FifaCanvas.sideConfig[1 - local][8], MenuSystem.variables[103]);
        FifaStartupTest.key(-5);
    }

    /** Both halves, with the half-time menu between them, to the final results screen. */
    static void playBothHalves() throws Exception {
        playToResults();
        results();
        FifaMatchTest.waitScreen(13); // half time
        FifaMatchTest.keyUntil(-5, 6); // continue
        playToResults();
        assertEquals(2, FifaStartupTest.canvas("difficulty", null)); // second half
    }

    @Test
    public void friendlyIsPlayedToFullTime() throws Exception {
        FifaStartupTest.play(0, true);
        FifaStartupTest.waitMenu(1, 8);
        FifaStartupTest.key(-5);
        FifaMatchTest.waitScreen(6);
        assertEquals(3, FifaCanvas.timeScale); // minutes of a match
        playBothHalves();
        results();
        FifaStartupTest.waitMenu(1, 2); // full time: back to the menus
    }
}

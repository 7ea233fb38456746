import static org.junit.Assert.assertEquals;

import emutest.EmuHarness;

import org.junit.Test;

/** Rules of a full match: a ball over the goal line counts, a period ends on the clock, full time shows the results. */
public class FifaFullTimeTest {

    /** Winds the match clock on to the given minute. */
    static void clock(int minute) throws Exception {
        int frameTime = FifaStartupTest.canvas("frameTime", null);
        FifaStartupTest.canvas("startTime", Integer.valueOf((int) System.currentTimeMillis() - minute * 60 * frameTime));
    }

    /** Holds fire through the end-of-period whistle to the results screen; returns the away goals shown, then leaves it. */
    static int results() throws Exception {
        for (int i = 0; i < 40 && palmCockatoo.screenId != 14; i++) {
            FifaStartupTest.hold(-5);
        }
        assertEquals(14, palmCockatoo.screenId);
        Thread.sleep(300);
        int away = MenuSystem.variables[103];
        FifaStartupTest.key(-5);
        return away;
    }

    @Test
    public void goalCountsAndTheMatchEndsAfterTwoHalves() throws Exception {
        FifaStartupTest.startMode(0);
        FifaStartupTest.kickOff();
        java.lang.reflect.Field f = palmCockatoo.class.getDeclaredField("ballState");
        f.setAccessible(true);
        int[] ball = (int[]) f.get(null);
        ball[0] = 48 << 16; // centre of the goal mouth, rolling over side 0's goal line
        ball[1] = 3 << 16;
        ball[4] = -(2 << 16);
        ball[18] = 3; // last touched by side 1, unit 1
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return palmCockatoo.birdConfig[1][8] == 1;
            }
        }, 5000);
        assertEquals(0, palmCockatoo.birdConfig[0][8]);
        FifaStartupTest.kickOff();
        clock(46);
        assertEquals(1, results()); // away goals on the results screen
        FifaMatchTest.waitScreen(13); // half time
        FifaMatchTest.keyUntil(-5, 6); // continue
        FifaStartupTest.kickOff();
        assertEquals(2, FifaStartupTest.canvas("difficulty", null)); // second half
        clock(91);
        assertEquals(1, results());
        FifaStartupTest.waitMenu(1, 2); // full time: back to the menus
    }
}

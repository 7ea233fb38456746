import static org.junit.Assert.assertEquals;

import emutest.EmuHarness;

import org.junit.Test;

/** A quick match from the menus: both sides play, a goal counts and the goal limit ends the match. */
public class StreetMatchTest {

    @Test
    public void quickMatchPlaysAndEndsAtTheGoalLimit() throws Exception {
        StreetStartupTest.startGame2(false, StreetStartupTest.save(0, 1)); // goal limit 1
        StreetStartupTest.keys(-5, -5); // PLAY, QUICK MATCH
        StreetStartupTest.waitFor(baldEagle.class, "gameState", 6, 15000);
        assertEquals(0, lanner.matchType);
        StreetStartupTest.waitFor(baldEagle.class, "gameMode", 32, 8000); // after the kick-off countdown
        final int[] cpu = baldEagle.carStates[1][2];
        final int y = cpu[1];
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return cpu[1] != y; // the computer side comes for the ball
            }
        }, 3000);
        assertEquals(0x287828, EmuHarness.pixel(2, 200)); // the pitch

        StreetStartupTest.scoreGoal();
        int[][] teams = (int[][]) StreetStartupTest.get(baldEagle.class, "gaugeData");
        assertEquals(1, teams[0][5]);
        assertEquals(0, teams[1][5]);
        StreetStartupTest.waitFor(baldEagle.class, "gameState", 4, 20000); // replay, full time, results
        assertEquals(42, StreetStartupTest.menu());
        assertEquals(1, lanner.scores[0]);
        assertEquals(0, lanner.scores[1]);
    }
}

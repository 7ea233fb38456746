import static org.junit.Assert.assertEquals;

import emutest.EmuHarness;

import org.junit.Test;

/** A quick match from the menus, played by keys: both sides play, goals count, keepers kick out, the goal limit ends it. */
public class StreetMatchTest {

    @Test
    public void quickMatchIsPlayedToTheGoalLimit() throws Exception {
        StreetStartupTest.startGame2(false, StreetStartupTest.save(0, 3)); // goal limit 3
        StreetStartupTest.keys(-5, -5); // PLAY, QUICK MATCH
        StreetStartupTest.waitFor(StreetCanvas.class, "gameState", 6, 15000);
        assertEquals(0, StreetGame.matchType);
        StreetStartupTest.waitFor(StreetCanvas.class, "gameMode", 32, 8000); // after the kick-off countdown
        final int[] cpu = StreetCanvas.carStates[1][2];
        final int y = cpu[1];
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return cpu[1] != y; // the computer side comes for the ball
            }
        }, 3000);
        assertEquals(0x287828, EmuHarness.pixel(2, 200)); // the pitch

        int[][] teams = (int[][]) StreetStartupTest.get(StreetCanvas.class, "gaugeData");
        while (teams[0][5] < 3 && teams[1][5] < 3) {
            StreetStartupTest.scoreGoal(); // after each goal the computer's keeper restarts play
        }
        StreetStartupTest.waitFor(StreetCanvas.class, "gameState", 4, 30000); // replay, full time, results
        assertEquals(42, StreetStartupTest.menu());
        assertEquals(teams[0][5], StreetGame.scores[0]);
        assertEquals(teams[1][5], StreetGame.scores[1]);
    }
}

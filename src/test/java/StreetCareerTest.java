import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Career: a won league match and a won cup match are recorded (league level up, next cup round). */
public class StreetCareerTest {

    static void winMatch(int matchType) throws Exception {
        StreetStartupTest.waitFor(StreetCanvas.class, "gameState", 6, 15000);
        assertEquals(matchType, StreetGame.matchType);
        StreetStartupTest.scoreGoal();
        StreetStartupTest.hold(53); // skips the replay
        StreetStartupTest.waitFor(StreetCanvas.class, "gameState", 4, 20000);
        assertEquals(42, StreetStartupTest.menu()); // match statistics
        StreetStartupTest.keys(-5, -5); // points, then the level hub
        assertEquals(28, StreetStartupTest.menu());
    }

    @Test
    public void leagueAndCupWinsAreRecorded() throws Exception {
        StreetStartupTest.startGame2(false, StreetStartupTest.save(1, 1)); // career begun, goal limit 1
        StreetStartupTest.keys(-5, -2, -2, -5, -5, -5, -5); // PLAY, CAREER, level 1, LEAGUE, START
        winMatch(18);
        assertEquals(1, ((int[]) StreetStartupTest.get(StreetGame.class, "levels"))[0]);
        assertEquals(1, ((int[]) StreetStartupTest.get(StreetGame.class, "playerIds"))[0]); // next opponent

        StreetStartupTest.keys(-2, -2, -5, -5, -5); // CUP, line-up, bracket: START
        winMatch(34);
        assertEquals(1, ((int[]) StreetStartupTest.get(StreetGame.class, "playerProgress"))[0]); // next round
    }
}

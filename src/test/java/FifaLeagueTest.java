import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A league from the play menu: the round's match played to full time, its result in the table, then the next round's match. */
public class FifaLeagueTest {

    /** From the launcher: Play, League, a new league with team 1, to the league menu. */
    static void newLeague(boolean shortest) throws InterruptedException {
        FifaStartupTest.play(5, shortest);
        FifaStartupTest.waitMenu(1, 9);
        FifaStartupTest.key(-2);
        FifaStartupTest.key(-4); // team 1
        FifaStartupTest.key(-5); // new league
        FifaStartupTest.waitMenu(1, 14);
    }

    @Test
    public void resultEntersTheTableAndTheNextRoundIsPlayed() throws Exception {
        newLeague(true);
        FifaStartupTest.key(-5); // next match: the fixture
        FifaStartupTest.waitMenu(1, 28);
        assertTrue(MenuSystem.settings[233] == 1 || MenuSystem.settings[234] == 1);
        FifaStartupTest.key(-5);
        FifaMatchTest.waitScreen(6);
        FifaFullTimeTest.playBothHalves();
        int home = FifaCanvas.sideConfig[0][8]; // the player's goals: the player's team is side 0, also away
        int away = FifaCanvas.sideConfig[1][8];
        FifaFullTimeTest.results();
        FifaStartupTest.waitMenu(1, 23); // round results, the table read back from the record store
        int[] s = MenuSystem.settings;
        assertEquals(home > away ? 3 : home == away ? 1 : 0, s[35]); // team 1, the player's
        assertEquals(home > away ? 1 : 0, s[36]);
        for (int t = 0; t < 4; t++) {
            assertEquals(1, s[31 + 5 * t] + s[32 + 5 * t] + s[33 + 5 * t]); // one match each
            assertEquals(3 * s[31 + 5 * t] + s[32 + 5 * t], s[30 + 5 * t]); // 3 points a win, 1 a draw
        }
        FifaStartupTest.key(-5);
        FifaStartupTest.waitMenu(1, 14);
        assertEquals(1, MenuSystem.settings[163]); // second round
        FifaStartupTest.key(-5);
        FifaStartupTest.waitMenu(1, 28);
        FifaStartupTest.key(-5);
        FifaMatchTest.waitScreen(6);
        FifaStartupTest.kickOff(); // a new match, from the first half
        assertEquals(1, FifaStartupTest.canvas("difficulty", null));
    }
}

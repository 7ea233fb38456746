import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Penalties from the play menu: the human side kicks with # and the shoot-out ends on its winner. */
public class FifaPenaltyTest {

    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = FifaCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Holds # on the human side's turns until the given round is reached or the shoot-out is left. */
    static void kicksUntil(int round) throws Exception {
        for (int i = 0; i < 200 && FifaCanvas.screenId == 6 && FifaStartupTest.canvas("penaltyRound", null) < round; i++) {
            if (FifaStartupTest.canvas("activeSide", null) == 0) {
                FifaStartupTest.hold(35);
            } else {
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void shootOutReachesItsWinner() throws Exception {
        FifaStartupTest.startMode(1);
        assertEquals(3, FifaCanvas.gameMode);
        int[][] score = (int[][]) field("sideConfig");
        score[1][8] = 6; // team 1 six up: whatever the first kick gives, it ends the shoot-out
        kicksUntil(99);
        boolean[][] scored = (boolean[][]) field("acted");
        assertEquals(scored[0][0] ? 1 : 0, score[0][8]);
        assertTrue((Boolean) field("shootoutOver"));
        assertEquals(1, FifaStartupTest.canvas("penaltyRound", null));
        FifaMatchTest.waitScreen(3); // results, then back to the menus
    }
}

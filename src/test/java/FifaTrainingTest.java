import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emutest.EmuHarness;

import org.junit.Test;

/**
 * The training drill from the play menu: a free kick is set up with a wall,
 * the arrows move the aiming cursor, # takes aim and kicks, the ball flies, quit from the pause menu.
 */
public class FifaTrainingTest {

    static void waitFlags(final int flags) throws InterruptedException {
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                try {
                    return FifaStartupTest.canvas("inputFlags", null) == flags;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 20000);
    }

    @Test
    public void freeKickIsTakenAndQuit() throws Exception {
        FifaStartupTest.startMode(3);
        assertEquals(4, FifaCanvas.gameMode);
        waitFlags(0x10000); // free kick set up, the human side aims
        int[][][] units = (int[][][]) FifaPenaltyTest.field("units");
        int wall = 0;
        for (int i = 1; i < 11; i++) {
            wall += units[1][i][25] == 21 ? 1 : 0;
        }
        assertTrue(wall > 0 && wall <= 5);
        int[] cursor = (int[]) FifaPenaltyTest.field("cursorPos");
        int[] ball = (int[]) FifaPenaltyTest.field("ballState");
        int spot = ball[1];
        int[] before = cursor.clone();
        FifaStartupTest.hold(-3); // the aiming cursor moves
        assertFalse(java.util.Arrays.equals(before, cursor));
        FifaStartupTest.hold(35); // aim
        FifaStartupTest.hold(35); // power
        EmuHarness.display().keyPressed(35);
        Thread.sleep(400);
        EmuHarness.display().keyReleased(35);
        waitFlags(64); // the kicker reached the ball: play is live
        float[][][][] slots = (float[][][][]) FifaPenaltyTest.field("slotTable");
        slots[0][0][0][0] = 0;
        Thread.sleep(200);
        assertTrue(slots[0][0][0][0] >= 1); // live play's 3D frame is drawn
        Thread.sleep(800); // the kick flies toward the goal at y 160 (or the wall or keeper takes it), not back to the kicker
        assertTrue(ball[1] - spot > 6 << 16 || FifaStartupTest.canvas("activeSide", null) == 1);
        FifaStartupTest.hold(-6);
        FifaMatchTest.waitScreen(7);
        FifaStartupTest.key(-2);
        FifaStartupTest.key(-5); // quit
        FifaStartupTest.waitMenu(1, 2);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emutest.EmuHarness;

import org.junit.Test;

/** A friendly: the human side's carrier turns with a direction key, dribbles, passes with fire, and team-mates run forward. */
public class FifaControlTest {

    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = FifaCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void humanDribblesTurnsAndPasses() throws Exception {
        FifaStartupTest.startMode(0);
        FifaStartupTest.kickOff();
        final int[] ball = (int[]) field("ballState");
        final int[][][] units = (int[][][]) field("units");
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() { // the kick-off pass reaches side 0 (human): its receiver carries the ball
                return (ball[18] & 1) == 0 && units[0][ball[18] >> 1][25] == 9;
            }
        }, 3000);
        final int carrier = ball[18];
        int[] man = units[0][carrier >> 1];
        int x = man[0];
        FifaStartupTest.hold(-2); // a direction key turns the carrier and the ball with him
        assertEquals(carrier, ball[18]);
        assertTrue(ball[19] != 0 && man[0] > x && ball[0] > x);
        FifaStartupTest.hold(53); // fire: charge, then on release the pass leaves the carrier
        assertTrue(man[25] != 9);
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return ball[18] != carrier && units[ball[18] & 1][ball[18] >> 1][25] == 9;
            }
        }, 5000);
        assertEquals(0, ball[18] & 1); // a team-mate received it
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() { // with the ball in the far third, side 0 sends runners forward (state 74)
                ball[1] = 140 << 16;
                for (int i = 0; i < 11; i++) {
                    if (units[0][i][25] == 74) {
                        return true;
                    }
                }
                return false;
            }
        }, 3000);
    }
}

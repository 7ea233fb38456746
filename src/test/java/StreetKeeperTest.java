import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** A keeper who holds the ball (phase 64) kicks it out, and open play (phase 32) goes on. */
public class StreetKeeperTest {

    static Object call(String name, Object... args) throws Exception {
        for (Method m : StreetCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        return null;
    }

    /** The keeper of side t takes the ball, as updateCars does when the ball reaches him. */
    static void take(int t) throws Exception {
        call("tryActivateCar", StreetCanvas.carStates[t][0], t);
        int[] ball = (int[]) StreetStartupTest.get(StreetCanvas.class, "playerState");
        ball[0] = StreetCanvas.carStates[t][0][0]; // the ball is at his hands, in his half
        ball[1] = StreetCanvas.carStates[t][0][1];
        ball[18] = t ^ 1;
        assertEquals(64, StreetStartupTest.get(StreetCanvas.class, "gameMode"));
    }

    @Test
    public void keepersKickOut() throws Exception {
        StreetStartupTest.startGame2(false, StreetStartupTest.save(0, 5));
        StreetStartupTest.keys(-5, -5); // PLAY, QUICK MATCH
        StreetStartupTest.waitFor(StreetCanvas.class, "gameMode", 32, 23000);
        int[] keeper = StreetCanvas.carStates[1][0];
        int[][] teams = (int[][]) StreetStartupTest.get(StreetCanvas.class, "gaugeData");
        call("issueCommand", keeper, teams[1], keeper[0], keeper[1], 18); // the computer's keeper dives
        keeper[8] = 6 << 16;
        take(1); // and catches the ball in the air
        StreetStartupTest.waitFor(StreetCanvas.class, "gameMode", 32, 6000);

        take(0); // the human's keeper takes it and holds it; the player waits, then passes
        Thread.sleep(3000);
        StreetStartupTest.hold(53); // '5' kicks out
        StreetStartupTest.waitFor(StreetCanvas.class, "gameMode", 32, 3000);
    }
}

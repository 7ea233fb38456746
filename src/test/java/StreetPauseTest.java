import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A friendly match: keys move the carrier and start a trick; hiding the game or a minute without
 * a key opens the pause menu, resume goes on with the same match, quit leaves it for the menus.
 */
public class StreetPauseTest {

    @Test
    public void pauseResumeAndQuit() throws Exception {
        StreetStartupTest.startGame2(false, StreetStartupTest.save(0, 5));
        StreetStartupTest.keys(-5, -2, -5, -5, -5, -5); // PLAY, FRIENDLY, teams, line-up, versus: start
        StreetStartupTest.waitFor(StreetCanvas.class, "gameState", 6, 15000);
        assertEquals(1, StreetGame.matchType);
        StreetStartupTest.waitFor(StreetCanvas.class, "gameMode", 32, 8000);
        int[] human = StreetCanvas.carStates[0][2];
        int x = human[0];
        StreetStartupTest.hold(-2);
        assertTrue(human[0] > x); // the ball carrier ran down the screen
        StreetStartupTest.hold(42); // '*'
        assertEquals(22, human[17]); // a trick

        Object ring = StreetStartupTest.get(StreetCanvas.class, "eventQueue");
        MIDletBridge.getMIDletAccess().pauseApp(); // the launcher hides the game
        StreetStartupTest.waitFor(StreetCanvas.class, "gameState", 7, 8000);
        assertEquals(44, StreetStartupTest.menu());
        MIDletBridge.getMIDletAccess().startApp();
        StreetStartupTest.hold(-5); // RESUME
        StreetStartupTest.waitFor(StreetCanvas.class, "gameState", 6, 8000);
        assertEquals(7, StreetCanvas.matchType);
        assertSame(ring, StreetStartupTest.get(StreetCanvas.class, "eventQueue")); // the same match goes on
        assertTrue((Integer) StreetStartupTest.get(StreetCanvas.class, "gameMode") != 1); // no new kick-off

        java.lang.reflect.Field deadline = StreetCanvas.class.getDeclaredField("deadline");
        deadline.setAccessible(true);
        deadline.setLong(null, System.currentTimeMillis() - 1); // a minute without a key
        StreetStartupTest.waitFor(StreetCanvas.class, "gameState", 7, 8000);
        StreetStartupTest.keys(-2, -5); // RESTART: a new kick-off with a new replay ring
        StreetStartupTest.waitFor(StreetCanvas.class, "gameMode", 1, 8000);
        assertTrue(StreetStartupTest.get(StreetCanvas.class, "eventQueue") != null);
        StreetStartupTest.hold(-7); // the right soft key pauses
        StreetStartupTest.waitFor(StreetCanvas.class, "gameState", 7, 8000);
        StreetStartupTest.keys(-2, -2, -5, -5); // QUIT, YES
        assertEquals(9, StreetStartupTest.menu());
        assertEquals(4, StreetCanvas.matchType);
    }
}

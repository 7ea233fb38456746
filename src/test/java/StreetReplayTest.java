import static org.junit.Assert.assertEquals;

import emutest.EmuHarness;

import org.junit.Test;

/** After a goal the recorded frames play back from the event ring, between black bars; fire skips to the restart. */
public class StreetReplayTest {

    @Test
    public void goalIsReplayedAndFireSkips() throws Exception {
        StreetStartupTest.startGame2(false, StreetStartupTest.save(0, 5));
        StreetStartupTest.keys(-5, -5); // PLAY, QUICK MATCH
        StreetStartupTest.waitFor(StreetCanvas.class, "gameState", 6, 15000);
        StreetStartupTest.scoreGoal();
        final int start = (Integer) StreetStartupTest.get(StreetCanvas.class, "queueWriteIndex");
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                try {
                    return (Integer) StreetStartupTest.get(StreetCanvas.class, "queueWriteIndex") != start;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 2000); // the replay steps through the recorded frames
        assertEquals(0, EmuHarness.pixel(5, 5));
        assertEquals(0, EmuHarness.pixel(5, 300));
        assertEquals(0x287828, EmuHarness.pixel(2, 200));
        StreetStartupTest.hold(53); // long before the 120 frames are shown
        assertEquals(6, StreetCanvas.gameState);
        assertEquals(1, ((int[][]) StreetStartupTest.get(StreetCanvas.class, "gaugeData"))[0][5]);
    }
}

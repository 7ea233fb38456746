import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emutest.EmuHarness;

import org.junit.Test;

/** A goal in a friendly: the replay plays the recorded frames from the ring buffer, then -6 leaves it. */
public class FifaReplayTest {

    /** Sum of the positions in the recorded frame the replay is at (marker, 22 players, ball: 5 ints each). */
    static long frame() throws Exception {
        int[] moves = (int[]) FifaControlTest.field("moveBuffer");
        int at = FifaStartupTest.canvas("bufferPos", null);
        assertEquals(-0x8000, moves[at]);
        long sum = 0;
        for (int i = 1; i < 24; i++) {
            sum += moves[(at + i * 5 + 1) % 6500] + moves[(at + i * 5 + 2) % 6500];
        }
        return sum;
    }

    @Test
    public void goalReplayPlaysTheRecordedFrames() throws Exception {
        FifaStartupTest.startMode(0);
        FifaStartupTest.kickOff();
        int[] ball = (int[]) FifaControlTest.field("ballState");
        ball[0] = 48 << 16; // over side 0's goal line, as in FifaFullTimeTest
        ball[1] = 3 << 16;
        ball[4] = -(2 << 16);
        ball[18] = 3;
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                try {
                    return FifaStartupTest.canvas("inputFlags", null) == 0x200000;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 15000);
        long first = frame();
        int start = FifaStartupTest.canvas("bufferPos", null);
        Thread.sleep(1000);
        assertTrue(FifaStartupTest.canvas("bufferPos", null) != start); // playback moves on through the ring
        assertTrue(frame() != first); // and draws other recorded positions
        FifaStartupTest.kickOff(); // -6 leaves the replay for the kick-off
    }
}

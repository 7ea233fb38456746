import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Every restart of a friendly (throw-in, corner, goal kick, free kick, penalty) is taken by the
 * side that has it, the computer's alone and the human's by keys, and live play goes on, also when
 * the ball is thrown to a team-mate on either touch line, and when every unit is busy as runners
 * are placed.
 */
public class FifaSetPieceTest {

    @Test
    public void restartsAreTakenByEitherSide() throws Exception {
        FifaStartupTest.startMode(0);
        Method stop = FifaCanvas.class.getDeclaredMethod("executeCommand", int.class, int.class);
        stop.setAccessible(true);
        int[] restarts = { 0x100, 0x400, 0x2000, 0x20000, 0x1000000 };
        int[] ball = (int[]) FifaControlTest.field("ballState");
        boolean receiverView = false;
        boolean cursorMoved = false;
        boolean crossToCursor = false;
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < restarts.length; i++) {
                FifaStartupTest.kickOff();
                FifaStartupTest.canvas("savedX", Integer.valueOf(30 << 16)); // where a foul was
                FifaStartupTest.canvas("savedY", Integer.valueOf(120 << 16));
                ball[0] = (i == 0 ? 1 : 30) << 16; // by the touch line, by the goal line, or in the field
                ball[1] = (i == 1 || i == 2 ? 159 : 100) << 16;
                FifaStartupTest.canvas("activeSide", Integer.valueOf(side ^ 1)); // play stops: the other side restarts
                stop.invoke(null, 0x4000, restarts[i]);
                long start = System.currentTimeMillis();
                while (System.currentTimeMillis() - start < 30000 && (FifaStartupTest.canvas("inputFlags", null) != 64
                        || System.currentTimeMillis() - start < 3000)) {
                    int flags = FifaStartupTest.canvas("inputFlags", null);
                    int view = FifaStartupTest.canvas("cameraMode", null);
                    receiverView |= flags == 0x2000 && side == 0 && (view == 15 || view == 16);
                    crossToCursor |= flags == 0x200 && side == 0 && FifaControlTest.field("fallbackPath") == FifaControlTest.field("cursorPos");
                    if (flags == 0x200000) {
                        FifaStartupTest.hold(-6);
                    } else if (flags == 0x400 && side == 0 && !cursorMoved) {
                        for (int k = 0; k < 10; k++) { // the human's corner: the cursor goes to a corner of its box, where no one stands
                            FifaStartupTest.hold(-3);
                            FifaStartupTest.hold(-1);
                        }
                        cursorMoved = true;
                    } else if (side == 0 && flags != 0x4000 && flags != 64) {
                        FifaStartupTest.hold(i > 2 ? 35 : -5); // # for a free kick or penalty, else fire
                    } else {
                        Thread.sleep(50);
                    }
                }
                assertEquals("restart 0x" + Integer.toHexString(restarts[i]) + " of side " + side, 64,
                        FifaStartupTest.canvas("inputFlags", null));
            }
        }
        assertTrue(receiverView); // the human's goal kick: the camera looks at the receiver
        assertTrue(crossToCursor); // the human's corner with no team-mate at the cursor goes to the cursor
        // The computer's throw-in when its team-mates stand on a touch line (x 0 or 96): play goes on.
        int[][][] units = (int[][][]) FifaControlTest.field("units");
        for (int line = 0; line < 2; line++) {
            FifaStartupTest.kickOff();
            ball[0] = line == 0 ? -1 << 16 : 97 << 16;
            ball[1] = 100 << 16;
            FifaStartupTest.canvas("activeSide", Integer.valueOf(0));
            stop.invoke(null, 0x4000, 0x100);
            long start = System.currentTimeMillis();
            while (FifaStartupTest.canvas("inputFlags", null) != 0x80 && System.currentTimeMillis() - start < 30000) {
                for (int j = 1; j < 11; j++) {
                    if (units[1][j][25] != 11 && units[1][j][25] != 12) { // all but the taker
                        units[1][j][0] = line * (96 << 16);
                        units[1][j][1] = 100 + j - 6 << 16;
                    }
                }
                Thread.sleep(20);
            }
            while (FifaStartupTest.canvas("inputFlags", null) != 64 && System.currentTimeMillis() - start < 40000) {
                Thread.sleep(50);
            }
            assertEquals("throw-in to touch line " + line, 64, FifaStartupTest.canvas("inputFlags", null));
        }
        // Runners for a restart are placed when every unit is busy: the walk stops at the last slot.
        for (int[][] side : units) {
            for (int[] unit : side) {
                unit[25] = 12;
            }
        }
        Method place = FifaCanvas.class.getDeclaredMethod("placeSprites");
        place.setAccessible(true);
        place.invoke(null);
    }
}

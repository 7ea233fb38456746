import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emutest.EmuHarness;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Game 2 as the launcher starts it: logos, the first-run language menu, then the main menu. */
public class StreetStartupTest {

    /**
     * Chooses game 2 on the launcher, with save (if not null) as the record an earlier run left,
     * and waits until its menus take keys (state 4).
     */
    static void startGame2(boolean checkLogos, byte[] save) throws Exception {
        EmuHarness.start("--rms", "memory", "--device", "emudevice/240x320/device.xml", "com.cyreria.Selector",
                "--propertiesjad", "src/main/jad/Selector.jad");
        if (save != null) {
            RecordStore rs = RecordStore.openRecordStore("rmsData", true);
            rs.addRecord(save, 0, save.length);
            rs.closeRecordStore();
        }
        EmuHarness.press(-2);
        EmuHarness.press(-5);
        if (checkLogos) {
            Thread.sleep(2500);
            assertTrue(EmuHarness.current() instanceof StreetCanvas);
            assertEquals(2, StreetCanvas.gameState);
            assertEquals(0xFFFFFF, EmuHarness.pixel(5, 5)); // a logo on white
            assertTrue(EmuHarness.pixel(120, 160) != 0xFFFFFF);
        }
        waitFor(StreetCanvas.class, "gameState", 4, 20000);
        Thread.sleep(300);
    }

    /** Holds a key for two frames: the game loop reads held keys once per 66 ms frame. */
    static void hold(int key) throws Exception {
        EmuHarness.display().keyPressed(key);
        Thread.sleep(150);
        EmuHarness.display().keyReleased(key);
        Thread.sleep(150);
    }

    static int menu() throws Exception {
        return (Integer) get(StreetGame.class, "currentMenu");
    }

    static Object get(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A saved record: English, career begun (progress 1) or not, the given goal limit, no handicap. */
    static byte[] save(int progress, int goals) {
        byte[] b = new byte[1024];
        b[3] = 20;
        b[11] = (byte) progress;
        b[703] = 5;
        b[707] = (byte) goals;
        return b;
    }

    static boolean humanHolds() {
        for (int[] car : StreetCanvas.carStates[0]) {
            if (car[20] != 0) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(final Class<?> c, final String name, final int value, long ms) throws Exception {
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                try {
                    return ((Integer) get(c, name)) == value;
                } catch (Exception e) {
                    return false;
                }
            }
        }, ms);
    }

    /** Holds each key in turn, e.g. keys(-2, -5): down, then fire. */
    static void keys(int... codes) throws Exception {
        for (int k : codes) {
            hold(k);
        }
    }

    /**
     * Scores a goal by keys: 9 runs the carrier diagonally at goal, 5 shoots once the ball passes y 97;
     * again each time the human side has the ball in open play, until it scores or the match ends. On
     * the way the human's keeper kicks out with 5; fails if play is not back in the open (phase 32)
     * within 20 s, or if the human side goes 60 s without the ball.
     */
    static void scoreGoal() throws Exception {
        int[][] teams = (int[][]) get(StreetCanvas.class, "gaugeData");
        int goals = teams[0][5];
        long held = System.currentTimeMillis();
        for (int i = 0; teams[0][5] == goals && (Integer) get(StreetCanvas.class, "gameMode") != 4; i++) {
            assertTrue("no goal by keys", i < 20);
            long end = System.currentTimeMillis() + 20000;
            int mode;
            while ((mode = (Integer) get(StreetCanvas.class, "gameMode")) != 32 && mode != 4) { // open play, or the end
                assertTrue("open play did not come back from phase " + mode + ", keepers' commands "
                        + StreetCanvas.carStates[0][0][17] + " " + StreetCanvas.carStates[1][0][17], System.currentTimeMillis() < end);
                if (StreetCanvas.carStates[0][0][20] != 0 || StreetCanvas.gameState == 10) {
                    hold(53);
                }
                Thread.sleep(100);
            }
            if (mode == 4) {
                break;
            }
            if (!humanHolds()) { // the computer's attack goes on until a goal or the human side wins the ball
                i--;
                assertTrue("the human side did not get the ball", System.currentTimeMillis() - held < 60000);
                Thread.sleep(100);
                continue;
            }
            held = System.currentTimeMillis();
            EmuHarness.display().keyPressed(57);
            Thread.sleep(500);
            EmuHarness.display().keyReleased(57);
            int[] ball = (int[]) get(StreetCanvas.class, "playerState");
            for (int t = 0; t < 100 && ball[1] >> 16 <= 97; t++) {
                Thread.sleep(20);
            }
            EmuHarness.display().keyPressed(53);
            Thread.sleep(350);
            EmuHarness.display().keyReleased(53);
            Thread.sleep(1000);
        }
        if (teams[0][5] != goals) {
            waitFor(StreetCanvas.class, "gameState", 10, 8000); // the goal's replay
        }
    }

    @Test
    public void logosThenLanguageMenuThenMainMenu() throws Exception {
        startGame2(true, null);
        assertEquals(2, menu()); // no saved language yet
        assertEquals(-1, StreetGame.languageIndex);
        hold(-2);
        hold(-5);
        assertEquals(1, StreetGame.languageIndex);
        assertEquals(0, menu());
        assertEquals(0x204080, EmuHarness.pixel(5, 30)); // the menu's title bar
        assertEquals(0xC8C8C8, EmuHarness.pixel(30, 138)); // the highlight bar of the first row
    }
}

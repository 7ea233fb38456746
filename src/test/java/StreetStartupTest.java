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
            assertTrue(EmuHarness.current() instanceof baldEagle);
            assertEquals(2, baldEagle.gameState);
            assertEquals(0xFFFFFF, EmuHarness.pixel(5, 5)); // a logo on white
            assertTrue(EmuHarness.pixel(120, 160) != 0xFFFFFF);
        }
        waitFor(baldEagle.class, "gameState", 4, 20000);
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
        return (Integer) get(lanner.class, "currentMenu");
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

    /** After kick-off, the human's ball carrier is put before the right-hand goal and runs in. */
    static void scoreGoal() throws Exception {
        waitFor(baldEagle.class, "gameMode", 32, 8000);
        int[] car = baldEagle.carStates[0][2];
        car[0] = 58 << 16;
        car[1] = 154 << 16;
        for (int i = 0; i < 5 && (Integer) get(baldEagle.class, "gameMode") == 32; i++) {
            hold(-4);
        }
        waitFor(baldEagle.class, "gameState", 10, 5000);
    }

    @Test
    public void logosThenLanguageMenuThenMainMenu() throws Exception {
        startGame2(true, null);
        assertEquals(2, menu()); // no saved language yet
        assertEquals(-1, lanner.languageIndex);
        hold(-2);
        hold(-5);
        assertEquals(1, lanner.languageIndex);
        assertEquals(0, menu());
        assertEquals(0x204080, EmuHarness.pixel(5, 30)); // the menu's title bar
        assertEquals(0xC8C8C8, EmuHarness.pixel(30, 138)); // the highlight bar of the first row
    }
}

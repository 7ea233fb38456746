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
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return baldEagle.gameState == 4;
            }
        }, 20000);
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
        java.lang.reflect.Field f = lanner.class.getDeclaredField("currentMenu");
        f.setAccessible(true);
        return f.getInt(null);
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
        assertEquals(0xC8C8C8, EmuHarness.pixel(20, 150)); // the highlight bar of the first row
    }
}

import static org.junit.Assert.assertEquals;

import emutest.EmuHarness;

import org.junit.Test;

/** Game 1 as the launcher starts it: logos, language (first run), sound prompt, main menu. */
public class FifaStartupTest {

    /** Waits for the canvas's menu screen showing the given menu and screen. */
    static void waitMenu(final int menu, final int screen) throws InterruptedException {
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return FifaCanvas.screenId == 4 && MenuSystem.menuId == menu && MenuSystem.screenId == screen;
            }
        }, 30000);
        Thread.sleep(300);
    }

    /** A key, then time for the game thread (it polls keyState once a frame). */
    static void key(int code) throws InterruptedException {
        EmuHarness.press(code);
        // A slow frame could take two keys at once, and the later would replace the earlier.
        for (int i = 0; i < 40 && FifaCanvas.keyState != 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(250);
    }

    /** A key held for a few frames: in a match the canvas drops the key on release. */
    static void hold(int code) throws InterruptedException {
        EmuHarness.display().keyPressed(code);
        Thread.sleep(250);
        EmuHarness.display().keyReleased(code);
        Thread.sleep(100);
    }

    /** A static field of the canvas, read or (with a value) written. */
    static int canvas(String name, Integer value) throws Exception {
        java.lang.reflect.Field f = FifaCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.setInt(null, value.intValue());
        }
        return f.getInt(null);
    }

    /** Holds fire until the match is in live play (walk-on, line-up and kick-off skipped; a replay left with -6). */
    static void kickOff() throws Exception {
        for (int i = 0; i < 80 && canvas("inputFlags", null) != 64; i++) {
            hold(canvas("inputFlags", null) == 0x200000 ? -6 : -5);
        }
        assertEquals(64, canvas("inputFlags", null));
    }

    /** From the launcher to the main menu, then Play and the given item of the play list. */
    static void play(int item) throws InterruptedException {
        play(item, false);
    }

    /** As play(item), with the shortest match length set first in Match settings if asked. */
    static void play(int item, boolean shortest) throws InterruptedException {
        start("memory");
        waitMenu(2, 1);
        key(-5);
        waitMenu(2, 0);
        key(-5);
        waitMenu(1, 2);
        if (shortest) {
            key(-2);
            key(-5); // Match settings
            key(-3); // length: 3 minutes
            key(-7);
            waitMenu(1, 2);
        }
        key(-2);
        key(-2);
        key(-5);
        waitMenu(1, 7);
        for (int i = 0; i < item; i++) {
            key(-2);
        }
        key(-5);
    }

    /** From the launcher to the given item of the play list, started: the match screen. */
    static void startMode(int item) throws InterruptedException {
        play(item);
        waitMenu(1, 8);
        key(-5);
        FifaMatchTest.waitScreen(6);
    }

    static void start(String rms) throws InterruptedException {
        EmuHarness.start("--rms", rms, "--device", "emudevice/240x320/device.xml", "com.cyreria.Selector",
                "--propertiesjad", "src/main/jad/Selector.jad");
        key(-5);
    }

    @Test
    public void startUpReachesTheMainMenu() throws Exception {
        start("memory");
        waitMenu(2, 1); // no stored language yet: the language list
        key(-5);
        waitMenu(2, 0); // sound prompt
        key(-5);
        // more-games mode is on in the JAD, so menu 1 opens screen 2 for screen 1
        waitMenu(1, 2);
        assertEquals(0xFFC800, EmuHarness.pixel(200, 80)); // first item selected
        key(-2);
        assertEquals(0xC8C8C8, EmuHarness.pixel(200, 80));
        assertEquals(0xFFC800, EmuHarness.pixel(200, 110));
    }
}

import static org.junit.Assert.assertEquals;

import emutest.EmuHarness;

import org.junit.Test;

/** Game 1 as the launcher starts it: logos, language (first run), sound prompt, main menu. */
public class FifaStartupTest {

    /** Waits for the canvas's menu screen showing the given menu and screen. */
    static void waitMenu(final int menu, final int screen) throws InterruptedException {
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return palmCockatoo.screenId == 4 && MenuSystem.menuId == menu && MenuSystem.screenId == screen;
            }
        }, 30000);
        Thread.sleep(300);
    }

    /** A key, then time for the game thread (it polls keyState once a frame). */
    static void key(int code) throws InterruptedException {
        EmuHarness.press(code);
        Thread.sleep(250);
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

import static org.junit.Assert.assertEquals;

import emutest.EmuHarness;

import java.io.File;

import org.junit.Test;

/**
 * Options changed in one run are kept in the next (record stores menu1 and menu30, file RMS): the
 * first run goes here, the second in a child JVM (one emulator per JVM) with the same user.home.
 */
public class FifaOptionsTest {

    static final File HOME = new File("target/emu-home/fifa-options").getAbsoluteFile();

    @Test
    public void optionsSurviveARestart() throws Exception {
        deleteAll(HOME);
        System.setProperty("user.home", HOME.getPath());
        FifaStartupTest.start("file");
        FifaStartupTest.waitMenu(2, 1);
        FifaStartupTest.key(-2); // French
        FifaStartupTest.key(-5);
        FifaStartupTest.waitMenu(2, 0);
        FifaStartupTest.key(-5);
        FifaStartupTest.waitMenu(1, 2);
        // options: vibration off, language German; settings: length 7 min, speed normal, skill 3
        int[] keys = { -5, -2, -4, -2, -4, -7, -2, -5, -4, -2, -4, -2, -3, -7, -1, -5 };
        for (int i = 0; i < keys.length; i++) {
            FifaStartupTest.key(keys[i]);
        }
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return !(EmuHarness.midlet() instanceof com.cyreria.Selector);
            }
        }, 10000);
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + HOME, "-cp", cp, "org.junit.runner.JUnitCore", "FifaOptionsTest$SecondRun")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    public static class SecondRun {
        @Test
        public void optionsAreKept() throws Exception {
            FifaStartupTest.start("file");
            FifaStartupTest.waitMenu(2, 0); // language known: straight to the sound prompt
            assertEquals(2, MenuSystem.language);
            FifaStartupTest.key(-5);
            FifaStartupTest.waitMenu(1, 2);
            int[] slots = { 1, 2, 3, 4, 9 }; // vibration, language, match length, speed, skill
            int[] kept = { 0, 2, 2, 1, 3 };
            for (int i = 0; i < slots.length; i++) {
                assertEquals(kept[i], MenuSystem.settings[slots[i]]);
            }
        }
    }

    static void deleteAll(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            deleteAll(in[i]);
        }
        f.delete();
    }
}

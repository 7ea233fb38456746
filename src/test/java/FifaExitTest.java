import emutest.EmuHarness;

import org.junit.Test;

/** Game 1's main-menu exit quits the program. */
public class FifaExitTest {

    @Test
    public void exitItemQuits() throws Exception {
        FifaStartupTest.start("memory");
        FifaStartupTest.waitMenu(2, 1);
        FifaStartupTest.key(-5);
        FifaStartupTest.waitMenu(2, 0);
        FifaStartupTest.key(-5);
        FifaStartupTest.waitMenu(1, 2);
        FifaStartupTest.key(-1); // up wraps to the last item, exit
        FifaStartupTest.key(-5);
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return !(EmuHarness.midlet() instanceof com.cyreria.Selector);
            }
        }, 10000);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import emutest.EmuHarness;

import org.junit.Test;

/**
 * The tutorial from the play menu after a league was begun: Back leaves the play menus, the tutorial
 * plays two teams in the friendly mode, runs its lessons and returns to the main menu.
 */
public class FifaTutorialTest {

    /** Down to the given item of the open list, then select. */
    static void item(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            FifaStartupTest.key(-2);
        }
        FifaStartupTest.key(-5);
    }

    @Test
    public void lessonsRunAndTheMenusReturn() throws Exception {
        FifaLeagueTest.newLeague(false);
        FifaStartupTest.key(-7);
        for (int pass = 0; pass < 2; pass++) {
            FifaStartupTest.waitMenu(1, 2);
            item(2);
            FifaStartupTest.waitMenu(1, 7);
            item(4);
            FifaStartupTest.waitMenu(1, 8);
            if (pass == 0) {
                FifaStartupTest.key(-7); // back to the play list, and from there to the main menu
                FifaStartupTest.waitMenu(1, 7);
                FifaStartupTest.key(-7);
            }
        }
        FifaStartupTest.key(-5);
        FifaMatchTest.waitScreen(6);
        assertEquals(5, FifaCanvas.gameMode);
        assertEquals(2, FifaCanvas.choiceFlag); // not the league's match
        assertFalse(new String(FifaCanvas.fontGlyphs[0]).equals(new String(FifaCanvas.fontGlyphs[1])));
        FifaCanvas.bannerId = 23; // as a league match's end leaves it: the league results screen
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return FifaCanvas.screenId == 3;
            }
        }, 90000); // lessons 0 to 8, then back to the menus
        assertEquals(9, FifaStartupTest.canvas("level", null));
        FifaStartupTest.waitMenu(1, 2);
    }
}

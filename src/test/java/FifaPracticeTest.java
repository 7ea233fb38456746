import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Practice against the keeper from the play menu: it loads and play starts. */
public class FifaPracticeTest {

    @Test
    public void practiceStartsPlay() throws Exception {
        FifaStartupTest.play(2);
        FifaStartupTest.waitMenu(1, 8);
        FifaStartupTest.key(-5);
        FifaMatchTest.waitScreen(6);
        assertEquals(2, palmCockatoo.gameMode);
        FifaStartupTest.kickOff();
    }
}

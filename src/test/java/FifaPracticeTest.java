import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Practice against the keeper from the play menu: it loads and play starts. */
public class FifaPracticeTest {

    @Test
    public void practiceStartsPlay() throws Exception {
        FifaStartupTest.startMode(2);
        assertEquals(2, palmCockatoo.gameMode);
        FifaStartupTest.kickOff();
    }
}

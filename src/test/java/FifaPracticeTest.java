import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Practice against the keeper from the play menu: play starts, and a throw-in after the ball goes out is taken by keys. */
public class FifaPracticeTest {

    /** Holds the key until the match phase is no longer the given one. */
    static int holdWhile(int code, int flags) throws Exception {
        for (int i = 0; i < 150 && FifaStartupTest.canvas("inputFlags", null) == flags; i++) {
            FifaStartupTest.hold(code);
        }
        return FifaStartupTest.canvas("inputFlags", null);
    }

    @Test
    public void practiceStartsAndAThrowInIsTaken() throws Exception {
        FifaStartupTest.startMode(2);
        assertEquals(2, FifaCanvas.gameMode);
        FifaStartupTest.kickOff();
        assertEquals(0x4000, holdWhile(-3, 64)); // the carrier runs over the left touch line
        assertEquals(0x100, holdWhile(-3, 0x4000)); // throw-in
        assertEquals(0x80, holdWhile(-5, 0x100)); // fire throws the ball in
        assertEquals(64, holdWhile(-5, 0x80));
    }
}

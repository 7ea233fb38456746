import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A restart reads the options back from the record an earlier run saved. */
public class StreetOptionsTest {

    @Test
    public void savedLanguageAndSoundAreUsedAtStart() throws Exception {
        byte[] save = new byte[1024]; // int32 big-endian: 0 format 20, 4 language, 712 sound (0 off)
        save[3] = 20;
        save[7] = 2;
        StreetStartupTest.startGame2(false, save);
        assertEquals(0, StreetStartupTest.menu()); // main menu: the language menu is skipped
        assertEquals(2, StreetGame.languageIndex);
        assertFalse(SoundPlayer.getSoundEnabled());
        StreetStartupTest.keys(-2, -5); // options
        assertEquals(1, StreetStartupTest.menu());
        StreetStartupTest.hold(-2);
        StreetStartupTest.hold(-2);
        StreetStartupTest.hold(-4); // the sound row: on
        assertEquals(true, SoundPlayer.getSoundEnabled());
    }
}

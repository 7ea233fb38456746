import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import emutest.EmuHarness;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The main menu's exit saves the options, runs quit() and ends the launcher MIDlet. */
public class StreetExitTest {

    @Test
    public void exitSavesAndQuits() throws Exception {
        StreetStartupTest.startGame2(false, null);
        StreetStartupTest.hold(-2);
        StreetStartupTest.hold(-2);
        StreetStartupTest.hold(-5); // language 2
        StreetStartupTest.keys(-2, -5); // options
        StreetStartupTest.hold(-2);
        StreetStartupTest.hold(-2);
        StreetStartupTest.hold(-3); // sound off
        StreetStartupTest.hold(-7); // back to the main menu
        StreetStartupTest.keys(-2, -2); // exit
        StreetStartupTest.hold(-5);
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return !(EmuHarness.midlet() instanceof com.cyreria.Selector);
            }
        }, 5000);
        assertEquals(8, StreetCanvas.gameState);
        assertNull(FIFAStreet2.streetCanvas); // quit() ran destroyApp

        RecordStore rs = RecordStore.openRecordStore("rmsData", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        assertEquals(20, in.readInt());
        assertEquals(2, in.readInt()); // language
        in.skipBytes(712 - 8);
        assertEquals(0, in.readInt()); // sound off
    }
}

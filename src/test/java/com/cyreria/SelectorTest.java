package com.cyreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emutest.EmuHarness;

import org.junit.Test;

/** The launcher's job, as the emulator starts it: the menu of the two games and its keys. */
public class SelectorTest {

    @Test
    public void menuShowsBothGamesMovesWrapsAndQuits() throws Exception {
        EmuHarness.start("--rms", "memory", "--device", "emudevice/240x320/device.xml", "com.cyreria.Selector",
                "--propertiesjad", "src/main/jad/Selector.jad");
        assertTrue(EmuHarness.current() instanceof SelectorCanvas);
        // 240x320, bar 28, two 40-high entries: gap (320-28-80)/3 = 70, entries at y 70 and 180
        assertEquals(0x808080, EmuHarness.pixel(120, 90));
        assertEquals(0x808080, EmuHarness.pixel(120, 200));
        assertEquals(0xFFFFFF, EmuHarness.pixel(58, 90)); // frame around entry 0
        assertEquals(0x6BACC0, EmuHarness.pixel(58, 200));

        int[] keys = { -2, -2, -1, -1, 56, 50 };
        int[] selected = { 1, 0, 1, 0, 1, 0 };
        for (int i = 0; i < keys.length; i++) {
            EmuHarness.press(keys[i]);
            assertEquals(selected[i], Selector.selectedMIDlet);
        }
        EmuHarness.press(-1);
        assertEquals(0xFFFFFF, EmuHarness.pixel(58, 200));

        EmuHarness.display().keyPressed(-7);
        // notifyDestroyed: the emulator's own launcher takes over
        EmuHarness.waitFor(new EmuHarness.Condition() {
            public boolean ok() {
                return !(EmuHarness.midlet() instanceof Selector);
            }
        }, 5000);
    }
}

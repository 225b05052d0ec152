/*
 * Feeds raw key codes and press, release and update calls to a KeyHandler on a bare Canvas and
 * checks the bitmasks it yields, including the state-44 exception and how new presses, holds and
 * taps between frames are counted.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** Key codes as MicroEmulator delivers them (host.md §3) against the masks the game tests (jobs.md §1). */
class KeyHandlerTest {
    private KeyHandler keys;

    /**
     * Only when no device exists yet: the Headless emulator's private field is read by reflection
     * to set up a 320x240 resizable default device.
     */
    @BeforeAll
    static void device() throws Exception {
        // A Canvas needs an emulator device; reuse the running one if a game test started it.
        if (DeviceFactory.getDevice() == null) {
            Headless h = new Headless();
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            ((Common) f.get(h)).initParams(new ArrayList(Arrays.asList("--resizableDevice", "320", "240")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
    }

    @BeforeEach
    void handler() {
        keys = new KeyHandler(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        // Pressed and held keys are read through static members of KeyHandler, so the handler is
        // reset to keep an earlier test's keys out.
        keys.reset();
    }

    @Test
    void everyKeyCodeGivesItsMask() {
        // Each row is a code and then its mask; several codes share one mask, for example -5, 53
        // and 103 all give 32.
        int[][] codeMask = {
            {-6, 4096}, {21, 4096}, {-21, 4096}, {-7, 8192}, {22, 8192}, {-22, 8192},
            {-5, 32}, {53, 32}, {103, 32},
            {-1, 4}, {50, 16384}, {116, 16384}, {-2, 256}, {56, 131072}, {98, 131072},
            {-3, 16}, {52, 32768}, {102, 32768}, {-4, 64}, {54, 65536}, {104, 65536},
            {48, 1}, {109, 1}, {57, 512}, {110, 512}, {49, 2}, {114, 2}, {51, 8}, {121, 8},
            {55, 128}, {118, 128}, {42, 1024}, {117, 1024}, {35, 2048}, {106, 2048}};
        for (int i = 0; i < codeMask.length; i++) {
            assertEquals(codeMask[i][1], keys.mapKeyCode(codeMask[i][0]), "key code " + codeMask[i][0]);
        }
    }

    @Test
    void fiveIsTheSpecialConfirmInState44() {
        // currentState is static and shared with the other tests, so it is saved here and restored
        // in finally even when an assertion fails.
        int saved = dream.Game.currentState;
        dream.Game.currentState = 44;
        try {
            // In state 44 the codes 53 and 103 give 262144, while -5 still gives 32.
            assertEquals(262144, keys.mapKeyCode(53));
            assertEquals(262144, keys.mapKeyCode(103));
            assertEquals(32, keys.mapKeyCode(-5));
        } finally {
            dream.Game.currentState = saved;
        }
    }

    @Test
    void anUnmappedKeyPressesNothing() {
        // Escape (0), BackSpace (-8), space (32); KP_5 sends 53 and then 0.
        keys.pressKey(keys.mapKeyCode(53));
        keys.pressKey(keys.mapKeyCode(0));
        keys.pressKey(keys.mapKeyCode(-8));
        keys.pressKey(keys.mapKeyCode(32));
        // After the updates the 32 from code 53 is still held; codes 0, -8 and 32 are pressed in
        // between.
        keys.update();
        keys.update();
        keys.update();
        assertTrue(KeyHandler.isHeld(32));
        assertFalse(KeyHandler.isHeld(~32));
    }

    @Test
    void aPressCountsOnceAndOnlyForItsNewBits() {
        keys.pressKey(4096);
        keys.update();
        assertEquals(4096, KeyHandler.pressedKeys);
        keys.pressKey(32);
        keys.update();
        // pressedKeys holds just the bits new since the last update, so 4096, still held, is not
        // counted again.
        assertEquals(32, KeyHandler.pressedKeys);
        assertTrue(KeyHandler.isHeld(4096) && KeyHandler.isHeld(32));
        keys.update();
        // With no new press the next update clears pressedKeys, though both keys stay held.
        assertEquals(0, KeyHandler.pressedKeys);
        keys.releaseKey(4096);
        keys.update();
        assertFalse(KeyHandler.isHeld(4096));
        assertTrue(KeyHandler.isHeld(32));
    }

    @Test
    void aTapBetweenTwoFramesIsNotLost() {
        keys.pressKey(8192);
        keys.releaseKey(8192);
        keys.update();
        // A press and release before one update still leave the key pressed for that frame; the
        // following update drops it.
        assertTrue(KeyHandler.isPressed(8192));
        keys.update();
        assertFalse(KeyHandler.isHeld(8192));
    }
}

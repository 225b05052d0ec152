package dream;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the real MIDlet in MicroEmulator once per JVM and drives it with keys, as a player does. */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    private static DisplayAccess display;

    static synchronized Game game() throws Exception {
        if (display == null) {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "320", "240",
                    "--appclassloader", "system", "dream.MainMidlet",
                    "--propertiesjad", new File("src/test/resources/test.jad").getAbsolutePath()});
            assertNotNull(MainMidlet.mid, "MIDlet not started");
            display = MIDletBridge.getMIDletAccess(MainMidlet.mid).getDisplayAccess();
            waitFor(() -> Display.getDisplay(MainMidlet.mid).getCurrent() instanceof Game);
        }
        return (Game) Display.getDisplay(MainMidlet.mid).getCurrent();
    }

    static void waitFor(BooleanSupplier c) throws InterruptedException {
        waitFor(c, 10000);
    }

    static void waitFor(BooleanSupplier c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(c.getAsBoolean(), "timed out");
    }

    /** A key press and release, through Display's event queue, with a frame or two between. */
    static void press(int code) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(200);
        display.keyReleased(code);
        Thread.sleep(200);
    }

    /** Holds a key for some frames (walking). */
    static void hold(int code, long ms) throws InterruptedException {
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
        Thread.sleep(200);
    }

    private GameHarness() {
    }
}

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

    /** From the start: the logo's sound question (LSK = on), the title, a new game, the first map. */
    static Game onMap() throws Exception {
        Game g = game();
        waitFor(() -> Game.currentState == 2 || g.splashScreen != null && g.splashScreen.state == 1, 20000);
        if (Game.currentState == 0) press(LSK);
        waitFor(() -> Game.currentState == 2, 20000);
        while (Game.currentState == 2) press(FIRE);
        waitFor(() -> Game.currentState == 10, 30000);
        return g;
    }

    /** Right soft key until the map shows again (out of menu pages and a shop). */
    static void backToMap() throws InterruptedException {
        for (int i = 0; i < 4 && (Game.currentState != 10 || Game.renderer.state == 3); i++) press(RSK);
    }

    /** The strings one frame of the current state draws, a line each, and "<s>" for each map shadow (paint into a recording Graphics). */
    static String drawnText(Game g) throws InterruptedException {
        final StringBuffer sb = new StringBuffer();
        org.microemu.device.j2se.J2SEMutableImage img = new org.microemu.device.j2se.J2SEMutableImage(320, 240);
        java.awt.Graphics2D awt = (java.awt.Graphics2D) img.getImage().getGraphics();
        awt.setClip(0, 0, 320, 240);
        javax.microedition.lcdui.Graphics rec = new org.microemu.device.j2se.J2SEDisplayGraphics(awt, img) {
            public void drawString(String s, int x, int y, int anchor) {
                sb.append(s).append('\n');
            }

            public void drawImage(javax.microedition.lcdui.Image i, int x, int y, int anchor) {
                if (i == Game.mapShadowImage) sb.append("<s>\n");
            }
        };
        // paint returns at once while the game's own frame is being painted: try again
        for (int i = 0; i < 100 && sb.length() == 0; i++, Thread.sleep(10)) g.paint(rec);
        return sb.toString();
    }

    /** How many of an item the party holds, in the bag and the consumables. */
    static int held(int id) {
        int n = 0;
        for (int i = 0; i < Game.bagItems.size() + Game.consumables.size(); i++) {
            unnamed.ScriptEntry e = (unnamed.ScriptEntry) (i < Game.bagItems.size() ? Game.bagItems.get(i) : Game.consumables.get(i - Game.bagItems.size()));
            if (e.scriptId == id) n += e.flag;
        }
        return n;
    }

    /** A private field of the game's code (an instance's, or a static one with owner null). */
    static Object field(Class<?> c, Object owner, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private GameHarness() {
    }
}

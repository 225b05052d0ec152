package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dream.Game;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** Searches on the shipped /map/002.j11: a 3x3 wall ring at columns 8-10, rows 4-6, closing tile (9,5). */
class PathFinderTest {
    private static TileMap map;

    @BeforeAll
    static void shippedMap() throws Exception {
        // Game's static fonts need an emulator device; reuse the running one if another test started it.
        if (DeviceFactory.getDevice() == null) {
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            ((Common) f.get(new Headless())).initParams(new ArrayList(Arrays.asList("--resizableDevice", "320", "240")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        // Image.createImage(String) finds resources through the current MIDlet's class
        if (MIDletBridge.getCurrentMIDlet() == null) {
            MIDletBridge.setCurrentMIDlet(new MIDlet() {
                protected void startApp() {
                }

                protected void pauseApp() {
                }

                protected void destroyApp(boolean unconditional) {
                }
            });
        }
        map = new TileMap(320, 240, 16, 16);
        map.load("/map/002.j11", new int[] {0, 1, 2, 3, 4});
        Game.background = new MapView(null);
        Game.background.tileMap = map;
    }

    @Test
    void goesAroundTheWallByAShortestPath() {
        // from row 5 col 7 to row 5 col 11, as MapView.assignPath passes them: (row, col, goal col, goal row)
        ObjectList path = new PathFinder((byte) 15, (byte) 20).findPath(5, 7, 11, 5, 16);
        assertEquals(8, path.size());
        assertEquals("[11, 5]", Arrays.toString((int[]) path.get(0)));
        int[] last = {7, 5};
        for (int i = path.size() - 1; i >= 0; i--) {
            int[] step = (int[]) path.get(i);
            assertEquals(1, Math.abs(step[0] - last[0]) + Math.abs(step[1] - last[1]));
            assertEquals(0, map.getTile(1, step[1], step[0]));
            last = step;
        }
    }

    @Test
    void noPathOutOfAnEnclosedTile() {
        assertNull(new PathFinder((byte) 15, (byte) 20).findPath(5, 9, 2, 7, 16));
    }

    /** Walls at (1,3), (2,1), (2,2) close the corner tiles (1,1) and (1,2) off; the same finder searches twice. */
    @Test
    void aSearchThatRanEmptyLeavesTheNextOneItsCells() throws Exception {
        Field f = TileMap.class.getDeclaredField("layers");
        f.setAccessible(true);
        short[][] walls = ((short[][][]) f.get(map))[1];
        walls[1][3] = walls[2][1] = walls[2][2] = 1;
        try {
            PathFinder finder = new PathFinder((byte) 15, (byte) 20);
            assertNull(finder.findPath(1, 1, 5, 5, 16));
            ObjectList path = finder.findPath(1, 1, 2, 1, 16);
            assertEquals("[2, 1]", Arrays.toString((int[]) path.get(0)));
        } finally {
            walls[1][3] = walls[2][1] = walls[2][2] = 0;
        }
    }
}

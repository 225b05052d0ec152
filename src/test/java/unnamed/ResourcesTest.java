/*
 * Walks every regular file under src/main/resources and feeds each one through the game's reader
 * for its kind. Script tables go to checkTable, .j10 sprites are drawn frame by frame into an
 * offscreen image, .png files go through Tools.loadImage, and dialogue files and word.txt go
 * section by section through LyricView. Each test first calls startPhone, because image decoding
 * needs both an emulator device and a current MIDlet. After the walk, the word.txt section names
 * gathered on the way are checked against a fixed list, and the hero tables are cross-checked
 * against the sprite files found.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

class ResourcesTest {
    static final Path ROOT = Paths.get("src/main/resources");

    /** The phone's image decoder needs a device and a current MIDlet (unless the game already runs). */
    public static class Host extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }

    static void startPhone() {
        // Returns early only when both a device and a MIDlet are set; if just one is present, both
        // are installed again below.
        if (DeviceFactory.getDevice() != null && MIDletBridge.getCurrentMIDlet() != null) return;
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            final InputMethod input = new J2SEInputMethod();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources resolve through the Host class, so a name such as /script/hero.txt is
            // looked up from the classpath root.
            public java.io.InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        MIDletBridge.setCurrentMIDlet(new Host());
    }

    @Test
    void everyShippedTableSpriteImageAndTextLoadsThroughTheGameReaders() throws Exception {
        startPhone();
        List<String> files = Files.walk(ROOT).filter(Files::isRegularFile)
                .map(p -> "/" + ROOT.relativize(p).toString().replace(File.separatorChar, '/')).sorted()
                .collect(Collectors.toList());
        Set<String> sections = new HashSet<>();
        for (String path : files) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            // The table name is the file name without ".txt", so /script/hero.txt is checked as
            // "hero"; word.txt is excluded here because it is read as tagged text below.
            if (path.startsWith("/script/") && name.endsWith(".txt") && !name.equals("word.txt")) {
                checkTable(path, name.substring(0, name.length() - 4));
            } else if (name.endsWith(".j10")) {
                // a malformed file throws in the constructor or leaves no frames, and a part whose
                // image is missing or cut from outside its image throws in drawRegion
                Sprite sprite = new Sprite(path);
                assertTrue(sprite.getSubCount(0) > 0, path);
                Graphics g = Image.createImage(100, 100).getGraphics();
                // Every sub index from 0 up to getSubCount(0) is drawn once, so a bad part in any
                // frame fails the test.
                for (int sub = 0; sub < sprite.getSubCount(0); sub++) sprite.draw(g, 50, 80, 0, sub, 0, 0, 0, 0);
            } else if (name.endsWith(".png")) {
                assertNotNull(Tools.loadImage(path), path);
            } else if (name.endsWith(".dlg") || name.equals("word.txt")) {
                // every </TAG>text</TAG> section reads back whole through LyricView
                String text = new String(Files.readAllBytes(ROOT.resolve(path.substring(1))), StandardCharsets.UTF_16LE);
                // The bytes are decoded as UTF-16LE, so the byte-order mark shows up as the first
                // character and must be there, as must a trailing CRLF.
                assertTrue(text.startsWith("\uFEFF") && text.endsWith("\r\n"), path);
                // A tag is one capital letter plus word characters, with a backreference forcing
                // the same closing tag. For example, </D104>text</D104> gives "D", "104" and
                // "text". Because there is no DOTALL flag, a section cannot span a line break.
                Matcher m = Pattern.compile("</([A-Z])(\\w*)>(.*?)</\\1\\2>").matcher(text);
                LyricView view = new LyricView(12);
                while (m.find()) {
                    // The tag letter's position in "HASDIGCTPKR" is the kind passed to the loader;
                    // for example, D gives 3.
                    view.loadFromResource(path, "HASDIGCTPKR".indexOf(m.group(1)), m.group(2));
                    assertEquals(m.group(3), new String(view.getText()), path + " " + m.group(1) + m.group(2));
                    if (name.equals("word.txt")) sections.add(m.group(1) + m.group(2));
                }
            }
        }
        // the word.txt sections the help, about and charge screens load
        for (String s : "H A D104 D201 R P0 P8 P10 K0 K10 T0 T4".split(" ")) assertTrue(sections.contains(s), s);
        // the three heroes a new game builds, with their map sprites
        short[] heroes = Tools.readShortTable("/script/hero.txt");
        String[] heroNames = Tools.readStringGrid("/script/hero_des.txt");
        for (int i = 0; i < 3; i++) {
            // Hero records are 26 shorts wide, so hero i's id is at i*26 and must read 1001, 1002,
            // 1003.
            assertEquals(1001 + i, heroes[i * 26]);
            // hero_des rows have four cells, with the id in column 1 and the sprite file name in
            // column 2.
            assertEquals("" + (1001 + i), heroNames[i * 4 + 1]);
            assertTrue(files.contains("/hero/" + heroNames[i * 4 + 2] + ".j10"), heroNames[i * 4 + 2]);
        }
    }

    @Test
    void aSpriteWhoseImageIsMissingStillLoads() {
        startPhone();
        // frames.j10 names /loading00.png and /none.png, which does not exist
        assertEquals(1, new Sprite("/frames.j10").getSubCount(1));
    }

    /** The record width each loader indexes by, per table name; a table with no known reader fails. */
    static void checkTable(String path, String name) {
        // Any enemy_ table except the _des and index ones gets width 27; a name with no width here
        // gets 0 and falls through to the string branches below.
        int width = name.equals("hero") ? 26 : name.equals("medicien") ? 14 : name.equals("equipment") ? 13
                : name.equals("skill") ? 24 : name.startsWith("enemy_") && !name.endsWith("_des") && !name.endsWith("index") ? 27 : 0;
        if (width > 0) {
            short[] t = Tools.readShortTable(path);
            // The length must be a whole number of records; for example, three hero records need
            // 78 shorts.
            assertTrue(t != null && t.length > 0 && t.length % width == 0, path);
            // a value that does not parse leaves the rest of the table 0
            for (int i = 0; i < t.length; i += width) assertNotEquals(0, t[i], path + " record " + i / width);
        } else if (name.equals("map_des")) {
            for (String[] row : Tools.readStringTable(path)) assertTrue(row != null && row.length >= 4, path);
        } else if (name.endsWith("_des") || name.equals("enemy_index")) {
            // hero_des has 4 columns, enemy_index has 2 and every other _des table has 3, so the
            // cell count must divide evenly by that number.
            int columns = name.equals("hero_des") ? 4 : name.equals("enemy_index") ? 2 : 3;
            String[] cells = Tools.readStringGrid(path);
            assertTrue(cells != null && cells.length > 0 && cells.length % columns == 0, path);
            for (int i = 0; i < cells.length; i++) assertNotNull(cells[i], path + " cell " + i);
            // the id column the lookups parse with Integer.parseInt
            int id = name.equals("hero_des") || name.equals("enemy_des") ? 1 : 0;
            // A cell that is not an integer makes parseInt throw NumberFormatException, which
            // fails the test.
            for (int i = id; i < cells.length; i += columns) Integer.parseInt(cells[i]);
        } else if (name.equals("box") || name.endsWith("_syn") || name.startsWith("shop")) {
            // These tables are read as rows of shorts, and each row must hold at least one value.
            for (short[] row : Tools.readShortGrid(path)) assertTrue(row != null && row.length > 0, path);
        } else {
            fail("no reader known for " + path);
        }
    }
}

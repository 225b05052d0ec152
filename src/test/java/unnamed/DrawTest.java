/*
 * Draws into a 100x100 mutable image on the emulator and compares the resulting ARGB pixels,
 * checking that a scaled frame draw with zero extra arguments matches the plain draw and that text
 * appears and finishes its fade.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import dream.Game;
import java.util.function.Consumer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DrawTest {

    @BeforeAll
    static void phone() {
        ResourcesTest.startPhone();
    }

    /** The pixels of a white 100x100 image after the drawing. */
    static int[] pixels(Consumer<Graphics> drawing) {
        // MIDP mutable images start all white, so any other pixel came from the drawing.
        Image image = Image.createImage(100, 100);
        drawing.accept(image.getGraphics());
        int[] rgb = new int[100 * 100];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 100);
        return rgb;
    }

    @Test
    void theScaledDrawShowsTheSequenceAsked() {
        // frames.j10: sequence 0 shows 10x10 pixels of /loading00.png, sequence 1 shows 20x20
        FrameAnimator animator = new FrameAnimator(new Sprite("/frames.j10"));
        // Both images must match pixel for pixel for sequence 1 drawn at the same point.
        assertArrayEquals(pixels(g -> animator.drawFrame(g, 50, 50, 1, 0)),
                pixels(g -> animator.drawFrameScaled(g, 50, 50, 1, 0, 0, 0, 0, 0)));
    }

    @Test
    void textDrawsAtTheTopLeftCornerAndItsFadeEnds() {
        LyricView view = new LyricView(12);
        view.setText("日日");
        view.layout(Game.smallFont, 0, 100, 100);
        assertTrue(java.util.Arrays.stream(pixels(g -> view.drawAt(g, 1, 0, 0))).anyMatch(p -> p != 0xFFFFFFFF));
        view.startFade(0x808080, 4, 2);
        // Only these six draws run between startFade and the check, so they alone must carry the
        // colour to the target.
        for (int i = 0; i < 6; i++) pixels(g -> view.drawAt(g, 1, 10, 10));
        assertEquals(0x808080, view.currentColor);
    }
}

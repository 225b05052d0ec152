/*
 * Checks that FlagTable writes a save record which read restores to the same flags and slots, and
 * that the table takes at most ten keys.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.jupiter.api.Test;

class FlagTableTest {
    @Test
    void flagsAndSlotsSurviveTheSaveRecord() throws Exception {
        FlagTable t = new FlagTable("ab");
        assertEquals(-1, t.getFlag(7));
        t.setFlag(7, true);
        t.setFlag(9, false);
        t.setFlag(7, false);
        t.slotPairs[3] = 42;
        t.slotFlags[1] = true;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        t.write(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The record opens with the name's length as a byte and then each of its chars; the rest
        // is what read consumes.
        assertEquals(2, in.readByte());
        assertEquals('a', in.readChar());
        assertEquals('b', in.readChar());
        FlagTable u = new FlagTable("ab");
        u.read(in);
        assertEquals(1, u.getFlag(7));
        assertEquals(1, u.getFlag(9));
        assertEquals(42, u.slotPairs[3]);
        assertTrue(u.slotFlags[1]);
        // Nothing is left over, so read takes exactly what write produced.
        assertEquals(0, in.available());
    }

    @Test
    void aFullTableIgnoresNewKeys() {
        FlagTable t = new FlagTable("x");
        for (int k = 1; k <= 10; k++) t.setFlag(k, true);
        t.setFlag(11, true);
        // The eleventh key is dropped and reads -1, like a key never set.
        assertEquals(-1, t.getFlag(11));
        assertEquals(0, t.getFlag(10));
    }
}

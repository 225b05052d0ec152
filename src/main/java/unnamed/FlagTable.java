/*
 * Stores a name, five int pairs each with a flag, and up to ten integer keys mapped to booleans,
 * and streams them out and back in. Key 0 marks an unused entry, and entries are filled front to
 * back. write emits the name, then the pairs, then the entries; read starts directly at the pairs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Named record of slot pairs and boolean flags keyed by integer ids,
 * written to and read from data streams.
 */
public final class FlagTable {
    private static int SLOT_COUNT = 5;
    private static int ENTRY_COUNT = 10;

    public String name;
    public int[] slotPairs;
    public boolean[] slotFlags;
    private int[] entryKeys;
    private boolean[] entryValues;

    public FlagTable(String name) {
        this.name = name;
        // Pair i lives at slotPairs[2i] and slotPairs[2i+1], so five pairs take ten ints, all
        // preset to -1.
        slotPairs = new int[SLOT_COUNT << 1]; slotFlags = new boolean[SLOT_COUNT];
        entryKeys = new int[ENTRY_COUNT]; entryValues = new boolean[ENTRY_COUNT];
        for (int i = 0; i < slotPairs.length; i++) slotPairs[i] = -1;
        for (int i = 0; i < slotFlags.length; i++) slotFlags[i] = false;
    }

    public final void setFlag(int key, boolean value) {
        for (int i = 0; i < entryKeys.length; i++) {
            if (entryKeys[i] == key) { entryValues[i] = value; return; }
            // The first zero key is a free entry; when all ten entries hold other keys, the value
            // is dropped.
            if (entryKeys[i] == 0) { entryKeys[i] = key; entryValues[i] = value; return; }
        }
    }

    public final int getFlag(int key) {
        // Returns 0 for true, 1 for false, and -1 if the key is absent.
        for (int i = 0; i < entryKeys.length; i++) if (entryKeys[i] == key) return entryValues[i] ? 0 : 1;
        return -1;
    }

    public final void write(DataOutputStream os) throws IOException {
        // A single length byte, then two bytes per char from writeChars.
        os.writeByte(name.length()); os.writeChars(name);
        for (int i = 0; i < SLOT_COUNT; i++) {
            os.writeInt(slotPairs[i << 1]); os.writeInt(slotPairs[(i << 1) + 1]); os.writeBoolean(slotFlags[i]);
        }
        for (int i = 0; i < ENTRY_COUNT; i++) {
            os.writeInt(entryKeys[i]); os.writeBoolean(entryValues[i]);
        }
    }

    public final void read(DataInputStream is) throws IOException {
        for (int i = 0; i < SLOT_COUNT; i++) {
            slotPairs[i << 1] = is.readInt(); slotPairs[(i << 1) + 1] = is.readInt(); slotFlags[i] = is.readBoolean();
        }
        for (int i = 0; i < ENTRY_COUNT; i++) {
            entryKeys[i] = is.readInt(); entryValues[i] = is.readBoolean();
        }
    }
}

/*
 * Serves per-id script records from a flat short table, loaded alongside a description grid and a
 * synonym grid. Each record is 14 shorts: its id first, then attribute and type values, an op
 * count, three shorts per op, and cost, weight and range at positions 11 to 13. Lookups scan the
 * records linearly by their first short. applyTo feeds a record's ops to a target and may change
 * the target's status.
 */
package unnamed;

public final class ScriptData extends TimedObject {
    private short[] data;
    private short[][] synonyms;
    private String[] descriptions;
    private int idOffset = 1, typeOffset = idOffset + 1, infoOffset = typeOffset + 1;
    private int countOffset = infoOffset + 1, costOffset = 11, weightOffset = 12;
    private int recordSize = 14, descStride = 3;

    public ScriptData(String groupName) {
        data = Tools.readShortTable("/script/" + groupName + ".txt");
        descriptions = Tools.readStringGrid("/script/" + groupName + "_des" + ".txt");
        synonyms = Tools.readShortGrid("/script/" + groupName + "_syn" + ".txt");
    }

    /**
     * For an unknown id indexOf returns -1, so the index goes negative and the array access
     * throws.
     */
    public final int getAttribute(int itemId) { return data[indexOf(itemId) * recordSize + idOffset]; }

    public final ObjectList getScriptOps(int scriptId) {
        ObjectList result = new ObjectList(); int offset = 0;
        int idx = indexOf(scriptId);
        // Op n occupies the three shorts after the count, shifted by 3n; with a count of 2 they
        // are record shorts 5-7 and 8-10.
        for (int i = 0; i < data[idx * recordSize + countOffset]; i++) {
            int[] e;
            // The array size depends on the record's table position idx, not its id: positions
            // 17-25 give 3 ints; elsewhere a first short of 1 or 3 gives 5 ints ending 1,100, and
            // any other first short gives 4 ints ending 1.
            if (idx >= 17 && idx <= 25) {
                e = new int[3];
                e[0] = data[idx * recordSize + countOffset + 1 + offset];
                e[1] = data[idx * recordSize + countOffset + 2 + offset];
                e[2] = data[idx * recordSize + countOffset + 3 + offset];
            } else if (data[idx * recordSize + countOffset + 1 + offset] != 1 && data[idx * recordSize + countOffset + 1 + offset] != 3 || data[idx * recordSize + countOffset + 1 + offset] == 177) {
                e = new int[4]; e[0] = data[idx * recordSize + countOffset + 1 + offset]; e[1] = data[idx * recordSize + countOffset + 2 + offset]; e[2] = data[idx * recordSize + countOffset + 3 + offset]; e[3] = 1;
            } else { e = new int[5]; e[0] = data[idx * recordSize + countOffset + 1 + offset]; e[1] = data[idx * recordSize + countOffset + 2 + offset]; e[2] = data[idx * recordSize + countOffset + 3 + offset]; e[3] = 1; e[4] = 100; }
            result.add(e);
            offset += 3;
        }
        return result;
    }

    public final int getType(int scriptId) {
        for (int i = 0; i < data.length / recordSize; i++) if (data[i * recordSize] == scriptId) return data[i * recordSize + typeOffset];
        return 0;
    }

    public final void applyTo(ScriptEntry entry, HeroUnit target) {
        ObjectList ops = getScriptOps(entry.scriptId);
        for (int i = 0; i < ops.size(); i++) target.applyEffect((int[])ops.get(i));
        int requiredClass = data[indexOf(entry.scriptId) * recordSize + typeOffset]; byte currentClass = target.status;
        // Status becomes 11 unless it already is, when the record type is 12 or equals the status:
        // type 4 on status 4 gives 11, while type 4 on status 5 keeps 5.
        if ((currentClass != 11) && (requiredClass == 12 || requiredClass == currentClass)) target.status = 11;
    }

    public final String getDescription(int scriptId) {
        if (scriptId < 0) return "无";
        // Rows are three cells: id, description and extra text. Fixed placeholder strings answer
        // negative ids and unmatched ids, and a non-numeric id cell makes parseInt throw.
        for (int i = 0; i < (descriptions.length / descStride); i++) if (scriptId == Integer.parseInt(descriptions[i * descStride])) return descriptions[(i * descStride) + 1];
        return "找不到";
    }

    public final String getExtra(int scriptId) {
        if (scriptId < 0) return "无";
        for (int i = 0; i < (descriptions.length / descStride); i++) if (scriptId == Integer.parseInt(descriptions[i * descStride])) return descriptions[(i * descStride) + 2];
        return "找不到";
    }

    public final int getCost(int itemId) { for (int i = 0; i < data.length / recordSize; i++) if (data[i * recordSize] == itemId) return data[i * recordSize + costOffset]; return 0; }
    public final int getRange(int itemId) { for (int i = 0; i < data.length / recordSize; i++) if (data[i * recordSize] == itemId) return data[i * recordSize + costOffset + 2]; return 0; }

    private int indexOf(int id) {
        for (int i = 0; i < data.length / recordSize; i++) if (data[i * recordSize] == id) return i;
        return -1;
    }

    public final ObjectList getAllSynonyms() { ObjectList r = new ObjectList(); for (int i = 0; i < synonyms.length; i++) r.add(synonyms[i]); return r; }
    /**
     * A missing id gives -1 here, where the other lookups give 0.
     */
    public final int getWeight(int itemId) { for (int i = 0; i < data.length / recordSize; i++) if (data[i * recordSize] == itemId) return data[i * recordSize + weightOffset]; return -1; }
}

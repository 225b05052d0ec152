/*
 * Loads a table of short values, 24 per row with the skill id first, plus a text grid of three
 * fields per entry (id, name, description), both from /script resources named after the
 * constructor argument. Every lookup scans linearly for the id, and the getters read the found row
 * at fixed column offsets; buildEffect packs selected columns into int arrays held in an
 * ObjectList.
 */
package unnamed;

public final class SkillTable {
    public short[] data;
    private String[] descriptions;
    /**
     * Column offsets resolve in declaration order to 0 through 8 from skill id to effect base,
     * then 10 for MP cost, 17 for effect count and 23 for damage, the last of the 24 columns.
     */
    private int colSkillId = 0;
    private int colType = 1;
    public int colTarget = this.colType + 1;
    private int colPower = this.colTarget + 1;
    private int colCooldown = this.colPower + 1;
    private int colRange = this.colCooldown + 1;
    public int colCost = this.colRange + 1;
    private int colAux = this.colCost + 1;
    private int colEffectBase = this.colAux + 1;
    private int colMpCost = this.colEffectBase + 1 + 1;
    private int colEffectCount = this.colEffectBase + 9;
    private int colDamage = colEffectCount + 5 + 1;
    public int columnCount = 24;
    private int fieldsPerEntry;

    public SkillTable(String name) {
        this.fieldsPerEntry = 3;
        this.data = Tools.readShortTable("/script/" + name + ".txt");
        this.descriptions = Tools.readStringGrid("/script/" + name + "_des" + ".txt");
    }

    public final String getName(int skillId) {
        int i = 0;
        // A first field that is not a number makes parseInt throw; an id with no entry yields a
        // fixed fallback name.
        while (i < this.descriptions.length / this.fieldsPerEntry) {
            if (Integer.parseInt(this.descriptions[i * this.fieldsPerEntry]) == skillId) {
                return this.descriptions[i * this.fieldsPerEntry + 1];
            }
            ++i;
        }
        return "无名技";
    }

    public final String getDescription(int skillId) {
        int i = 0;
        while (i < this.descriptions.length / this.fieldsPerEntry) {
            if (Integer.parseInt(this.descriptions[i * this.fieldsPerEntry]) == skillId) {
                return this.descriptions[i * this.fieldsPerEntry + 2];
            }
            ++i;
        }
        return "无描述";
    }

    /**
     * Returns the row index, not the array offset; an unknown id prints a message and returns -1,
     * which makes every getter below compute a negative index and throw.
     */
    public final int findRow(int skillId) {
        int i = 0;
        while (i < this.data.length / this.columnCount) {
            if (this.data[this.columnCount * i] == skillId) {
                return i;
            }
            ++i;
        }
        System.out.println("can't find this skill id = " + skillId);
        return -1;
    }

    public final int getRange(int skillId) {
        return this.data[this.findRow(skillId) * this.columnCount + this.colRange];
    }

    /**
     * Integer arithmetic: base 10 at level 3 gives 10 + 40 / 2 = 30, and base 5 at level 0 gives 5
     * + 5 / 2 = 7.
     */
    public final int calcDamage(int skillId, int level) {
        short base = this.data[this.findRow(skillId) * this.columnCount + this.colDamage];
        return base + base * (level + 1) / 2;
    }

    public final int getEffectCount(int skillId) {
        return this.data[this.findRow(skillId) * this.columnCount + this.colEffectCount];
    }

    /**
     * Reads columns 13, 14 and 18, searching for the row once per element.
     */
    public final int[] getEffectValues(int skillId) {
        return new int[]{
            this.data[this.findRow(skillId) * this.columnCount + this.colEffectBase + 5],
            this.data[this.findRow(skillId) * this.columnCount + this.colEffectBase + 6],
            this.data[this.findRow(skillId) * this.columnCount + this.colEffectBase + 10]
        };
    }

    public final int getMpCost(int skillId) {
        return this.data[this.findRow(skillId) * this.columnCount + this.colMpCost];
    }

    public final ObjectList buildEffect(int skillId) {
        ObjectList effect = new ObjectList();
        int row = this.findRow(skillId);
        int[] damage;
        // When column 8 is 1 the first array holds 1, columns 9 and 10, the count from column 17,
        // then that many values from column 18 on, so a count of 3 gives length 7 filled from
        // columns 18 to 20 and counts up to 6 stay within the row; otherwise columns 8 to 11 are
        // copied into a four-element array.
        if (this.data[row * this.columnCount + this.colEffectBase] == 1) {
            (damage = new int[4 + this.data[row * this.columnCount + this.colEffectCount]])[0] = 1;
            damage[1] = this.data[row * this.columnCount + this.colEffectBase + 1];
            damage[2] = this.data[row * this.columnCount + this.colEffectBase + 2];
            damage[3] = this.data[row * this.columnCount + this.colEffectCount];
            int j = 0;
            while (j < this.data[row * this.columnCount + this.colEffectCount]) {
                damage[j + 4] = this.data[row * this.columnCount + this.colEffectCount + j + 1];
                ++j;
            }
            effect.add(damage);
        } else {
            (damage = new int[4])[0] = this.data[row * this.columnCount + this.colEffectBase];
            damage[1] = this.data[row * this.columnCount + this.colEffectBase + 1];
            damage[2] = this.data[row * this.columnCount + this.colEffectBase + 2];
            damage[3] = this.data[row * this.columnCount + this.colEffectBase + 3];
            effect.add(damage);
        }
        // A second four-element array from columns 13 to 16 is added only when column 12 is
        // neither 177 nor 0.
        if (this.data[row * this.columnCount + this.colEffectBase + 4] != 177
                && this.data[row * this.columnCount + this.colEffectBase + 4] != 0) {
            (damage = new int[4])[0] = this.data[row * this.columnCount + this.colEffectBase + 5];
            damage[1] = this.data[row * this.columnCount + this.colEffectBase + 6];
            damage[2] = this.data[row * this.columnCount + this.colEffectBase + 7];
            damage[3] = this.data[row * this.columnCount + this.colEffectBase + 8];
            effect.add(damage);
        }
        return effect;
    }

    public final int getCooldown(int skillId) {
        return this.data[this.findRow(skillId) * this.columnCount + this.colCooldown];
    }
}

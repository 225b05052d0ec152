package unnamed;

/*
 * 类说明：此类用来解析表格内容，继承TimedObject类
 */
public final class ScriptTable2 extends TimedObject {
    private String[] descriptions;
    public short[] table;
    private int valueColumn;
    private int nameColumn;
    private int dataStart;
    public int costColumn;
    public int rowLength;

    public ScriptTable2(String file) {
	// The offsets chain together: valueColumn 1, nameColumn 2, dataStart 3, costColumn 10.
	this.valueColumn = 1;
	this.nameColumn = this.valueColumn + 1;
	this.dataStart = this.nameColumn + 1;
	this.costColumn = this.dataStart + 7;
	this.rowLength = 13;

	// note：在file表中加载所有元素
	table = Tools.readShortTable("/script/" + file + ".txt");

	// note：在file表的描述文件中加载所有元素
	descriptions = Tools.readStringGrid("/script/" + file + "_des" + ".txt");
    }

    /*
     * 函数作用：找到id在id表中的相应值column_value
     */
    public final int lookupValue(int id) {
	for (int i = 0; i < table.length / rowLength; ++i) {
	    if (table[i * rowLength] == id) {
		return table[i * rowLength + valueColumn];
	    }
	}
	// -1 means no row has this id.
	return -1;
    }

    public final int lookupNameColumn(int id) {
	for (int i = 0; i < table.length / rowLength; ++i) {
	    if (table[i * rowLength] == id)
		return table[i * rowLength + nameColumn];
	}

	return -1;
    }

    /*
     * 函数作用：找到id对应属性数据中的一行数据，并把这个数据装进array数组
     */
    public final int[] lookupRow(int id) {
	final int[] array = new int[7];
	for (int i = 0; i < table.length / rowLength; ++i) {
	    if (table[i * rowLength] == id) {
		// Copies the 7 stat columns 3 to 9; an unknown id yields all zeros rather than null.
		for (int j = this.dataStart; j < array.length + this.dataStart; ++j) {
		    array[j - this.dataStart] = table[i * rowLength + j];
		}
		return array;
	    }
	}
	return array;
    }

    public static boolean matchesCondition(ScriptEntry script, HeroUnit hero) {
	// Categories 3 and 5 match only when hero.isUnlocked() is false, 4 and 6 only when it is true,
	// and 8 always. Any other category matches only when it equals hero.getMaxLevel().
	switch (script.category) {
	case 3:
	case 5:
	    if (!hero.isUnlocked()) {
		return true;
	    }
	    break;
	case 4:
	case 6:
	    if (hero.isUnlocked()) {
		return true;
	    }
	    break;
	case 8:
	    return true;
	default:
	    if (script.category == hero.getMaxLevel()) {
		return true;
	    }
	    break;
	}
	return false;
    }

    /*
     * 函数作用：求两个script的差值
     */
    private static int[] diffStats(ScriptEntry newEntry, ScriptEntry oldEntry) {
	int[] newStats = new int[7];
	int[] oldStats = new int[7];
	// A null entry counts as all-zero stats, so diffStats(null, old) is the negation of old.
	if (newEntry != null) {
	    newStats = newEntry.getValues();
	}
	if (oldEntry != null) {
	    oldStats = oldEntry.getValues();
	}
	for (int i = 0; i < newStats.length; ++i) {
	    newStats[i] -= oldStats[i];
	}
	return newStats;
    }

    /*
     * 函数作用：使用该script，给hero加属性
     */
    public final void applyEffect(ScriptEntry script, HeroUnit hero, int index) {
	if (script != null) {
	    // The slot comes from the table's value column: 3 or 4 go to slot 1, 5, 6 or 8 to slot 2,
	    // and anything else to slot 0. Only the difference from the slot's current entry is
	    // applied, so replacing stats {5,...} with {8,...} adds 3 to the first stat.
	    switch (lookupValue(script.scriptId)) {
	    default:
		hero.applyBonus(diffStats(script, hero.getSkill(0)));
		hero.skills[0] = script;
		break;
	    case 3:
	    case 4:
		hero.applyBonus(diffStats(script, hero.getSkill(1)));
		hero.skills[1] = script;
		break;
	    case 5:
	    case 6:
	    case 8:
		hero.applyBonus(diffStats(script, hero.getSkill(2)));
		hero.skills[2] = script;
		break;
	    }
	} else {
	    // A null script clears the given slot and subtracts that slot's current stats from the
	    // hero.
	    hero.applyBonus(diffStats(null, hero.getSkill(index)));
	    hero.skills[index] = null;
	}
    }

    /*
     * 函数作用：在id表的描述文件中获得对应id的名称
     */
    public final String getName(int id) {
	// -100 and other negative ids get fixed strings before the grid is searched, and an id missing
	// from the grid gets a third fixed string.
	if (id == -100) {
	    return "卸下";
	}
	if (id < 0) {
	    return "无";
	}
	// Rows are triples, so row i starts at index 3i; Integer.parseInt throws if an id cell is not
	// a number.
	for (int i = 0; i < descriptions.length / 3; ++i) {
	    if (id == Integer.parseInt(descriptions[i * 3])) {
		return descriptions[i * 3 + 1];
	    }
	}
	return "找不到";
    }

    /*
     * 函数作用：通过行标id在属性描述表中找到属性的描述
     */
    public final String getDescriptionById(int id) {
	if (id < 0) {
	    return "无";
	}
	for (int i = 0; i < descriptions.length / 3; ++i) {
	    if (id == Integer.parseInt(descriptions[i * 3])) {
		return descriptions[i * 3 + 2];
	    }
	}
	return "找不到";
    }
}

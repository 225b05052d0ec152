/*
 * Represents one entry of the script tables: its id decides a type, and the type decides whether
 * its name, stats, category, cost and range come from the ScriptTable2 table or from ScriptData.
 * Both tables are held in static fields that every constructor overwrites, so all entries and the
 * static isSpecialId use the last pair passed in. An entry's stats are seven base values from the
 * table plus seven per-entry level values.
 */
package unnamed;

import dream.GameConfig;

/*
 * 类说明：此类表示表格中的一项内容
 */
public final class ScriptEntry implements GameConfig {
    private String label; // 这里可能存放的要显示在游戏中的很多信息
    public int scriptId;
    public int type; // 标明属性
    public int bonus;
    public int flag;
    public int[] levels;
    /**
     * Seven values copied from the table row, or all zeros for special types; getValue and
     * getValues add levels to them.
     */
    private int[] baseValues;

    private static ScriptTable2 scripts;
    private static ScriptData extraScripts;
    public int category;

    public ScriptEntry(int scriptId, ScriptTable2 scripts, ScriptData extraScripts) {
	this.scriptId = scriptId;
	bonus = 0;

	// note：将两个表类赋值给ScriptEntry类的static变量
	ScriptEntry.scripts = scripts;
	ScriptEntry.extraScripts = extraScripts;

	// note：解析来的顺序不能改，否则很多东西没有初始化好了就使用了
	computeType();
	loadCategory();

	if (!isSpecialType()) {
	    baseValues = ScriptEntry.scripts.lookupRow(this.scriptId); // 获得一行数据

	    // Ids -1 and -2, which computeType maps to types -1 and -2, get flag 0; every other
	    // non-special id gets 1.
	    if (this.scriptId != -1 && this.scriptId != -2) {
		flag = 1;
	    } else {
		flag = 0;
	    }

	    label = ScriptEntry.scripts.getName(this.scriptId);
	} else {
	    baseValues = new int[7];

	    label = ScriptEntry.extraScripts.getDescription(this.scriptId);
	}
	levels = new int[7];
	for (int n = 0; n < levels.length; n++) {
	    levels[n] = 0;
	}
    }

    /**
     * Rebuilds an entry from saved values laid out as id, flag, bonus, then one level per base
     * value. Because baseValues always has 7 entries here, values needs at least 10 items.
     */
    public ScriptEntry(int[] values, ScriptTable2 scripts, ScriptData extraScripts) {
	scriptId = values[0];
	flag = values[1];
	bonus = values[2];

	// note：将两个表类赋值给ScriptEntry类的static变量
	ScriptEntry.scripts = scripts;
	ScriptEntry.extraScripts = extraScripts;

	// note：解析来的顺序不能改，否则很多东西没有初始化好了就使用了
	computeType();
	loadCategory();

	if (!isSpecialType()) {
	    baseValues = ScriptEntry.scripts.lookupRow(this.scriptId); // 获得一行数据

	    label = ScriptEntry.scripts.getName(this.scriptId);
	} else {
	    baseValues = new int[7];

	    label = ScriptEntry.extraScripts.getDescription(this.scriptId);
	}
	levels = new int[baseValues.length];
	for (int n = 0; n < levels.length; n++) {
	    levels[n] = values[n + 3];
	}
    }

    public final int getValue(int n) {
	return baseValues[n] + levels[n];
    }

    public final int[] getValues() {
	// Returns a fresh array of 7 sums, so callers can change it without touching this entry.
	int[] bv = new int[7];
	if (baseValues != null) {
	    for (int i = 0; i < bv.length; ++i) {
		bv[i] = baseValues[i] + levels[i];
	    }
	}
	return bv;
    }

    public final String getDescription() {
	if (isSpecialType()) {
	    return extraScripts.getExtra(scriptId);
	} else {
	    return scripts.getDescriptionById(scriptId);
	}

    }

    public final String getLabel() {
	if (bonus == 0) {
	    return label;
	} else {
	    // With bonus 2, a label "X" is shown as "X+2".
	    return new StringBuffer().append(label).append("+").append(bonus).toString();
	}
    }

    /*
     * 函数作用：获取消耗值（表格中costColumn起两列数值之积）
     */
    public final int getCost() {
	if (isSpecialType()) {
	    return extraScripts.getCost(scriptId);
	} else {
	    ScriptTable2 scripts = ScriptEntry.scripts;
	    int scriptId = this.scriptId;

	    // Scans the rows for the id in column 0. With costColumn 10, a row holding 5 and 3 in
	    // columns 10 and 11 gives a cost of 15; a missing id gives 0.
	    for (int i = 0; i < scripts.table.length / scripts.rowLength; i++) {
		if (scripts.table[i * scripts.rowLength] == scriptId)
		    return scripts.table[i * scripts.rowLength + scripts.costColumn] * scripts.table[i * scripts.rowLength + scripts.costColumn + 1];
	    }
	    return 0;
	}
    }

    /*
     * 函数作用：获取表格中该行costColumn之后第三列的数值
     */
    public final int getRange() {
	if (isSpecialType()) {
	    return extraScripts.getRange(scriptId);
	} else {
	    ScriptTable2 scripts = ScriptEntry.scripts;
	    int scriptId = this.scriptId;

	    for (int i = 0; i < scripts.table.length / scripts.rowLength; i++) {
		// Reads column costColumn + 2, which is 12, the last column of a 13-wide row; a missing id
		// gives 0.
		if (scripts.table[i * scripts.rowLength] == scriptId)
		    return scripts.table[i * scripts.rowLength + scripts.costColumn + 2];
	    }
	    return 0;
	}
    }

    public static boolean isSpecialId(int id) {
	// Builds a throwaway entry only to run computeType, so it uses the tables left by the last
	// constructor call and also runs that constructor's table lookups.
	ScriptEntry script = new ScriptEntry(id, scripts, extraScripts);
	if (script.type == 3 || script.type == 100 || script.type == 101) {
	    return true;
	} else {
	    return false;
	}
    }

    public final boolean isSpecialType() {
	if (type == 3 || type == 100 || type == 101) {
	    return true;
	}
	return false;
    }

    private void computeType() {
	// Ids outside every listed range, such as 0 or 700, match no branch and keep type 0, the same
	// type as ids 100 to 199.
	if (scriptId == -1) {
	    type = -1;
	} else if (scriptId == -2) {
	    type = -2;
	} else if (this.scriptId >= 1 && this.scriptId <= 99) {
	    type = 3;
	} else if (this.scriptId >= 100 && this.scriptId <= 199) {
	    type = 0;
	} else if (this.scriptId >= 200 && this.scriptId <= 299) {
	    type = 1;
	} else if (this.scriptId >= 300 && this.scriptId <= 399) {
	    type = 2;
	} else if (this.scriptId >= 400 && this.scriptId <= 499) {
	    type = 100;
	} else if (this.scriptId >= 500 && this.scriptId <= 599) {
	    type = 101;
	} else if (this.scriptId >= 600 && this.scriptId <= 699) {
	    type = 101;
	}
    }

    private void loadCategory() {
	// Needs type to be set first, which is why both constructors call computeType before this.
	if (!isSpecialType()) {
	    category = scripts.lookupValue(scriptId);
	} else {
	    category = extraScripts.getWeight(scriptId);
	}
    }
}

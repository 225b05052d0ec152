/*
 * Holds one script command's ids, kind, label, short arguments and flags, along with a shared
 * table of command names grouped by category.
 */
package unnamed;

public final class ScriptCommands {
	
	public short commandId, commandIndex;
	public byte kind;
	public String label;
	public short[] args;
	public int flags;
	
	/**
	 * There are four rows, in the order map, NPC, war and script, holding 7, 15, 12 and 12 names.
	 * A name is looked up by row and then by position, so an index valid in one row can overrun
	 * another.
	 */
	public final static String[][] COMMAND_NAMES = {
		
		{ // MAP COMMANDS
			"bindCameraWith", "setCamera", "moveCamera", "cameraQuake", "setMapTileLayerColor",
			"restoreMapTileLayerColor", "flushScreen"
		},
		
		{ // NPC COMMANDS
			"createNpc", "delNpc", "setNpcAction", "setNpcLocation", "setNpcProperty",
			"moveNpc", "setNpcPopFace", "addItem", "removeItem", "equipItem", "unEquipItem",
			"addNpcSkill", "addGroup", "removeGroup", "addLevelItem"
		},
		
		{ // WAR COMMANDS
			"startRealWar", "teachInitWar", "teachEndWar", "teachAttack", "teachBeAttacked",
			"teachUseItem", "teachDefend", "teachDie", "teachWarSelectBaseAction",
			"teachWarSelectSkillAction", "teachWarSelectItemAction", "teachWarSetObject"
		},
		
		{ // SCRIPT COMMANDS
			"wait", "openPopWindow", "openDialogWindow", "openSaveWindow", "setFrontColor",
			"restoreFrontColor", "paintString", "openChargeWindow", "playEnd", "setLoadingTip",
			"playMusic", "setAppear"
		}		
		
	};
}

/*
 * Holds one script record: a task key, type, flag and group, plus two-level arrays of condition
 * codes, arguments and operators and of action codes, states and arguments. The static tables list
 * 11 condition names, 20 action names and the two operator strings.
 */
package unnamed;

public final class ScriptTable {

    public short taskKey;
    public byte type;
    public byte flag;
    public byte group;
    public short[][] conditionCodes;
    public String[][] conditionArgs;
    public byte[][] conditionOps;
    public short[][] actionCodes;
    public short[][] actionStates;
    public String[][] actionArgs;
    public static final String[] operators = {
        "&&", "!"
    };
    public static final String[] conditionNames = {
        "ifTaskComplete", "ifTaskCompleteInAnotherFile", "ifNpcCollidesMap", "ifTeamSize", "ifNpcInTeam", "ifHasItem", "ifNpcTrigger", "ifSelectWindow", "ifLatestTask", "ifNpcAction",
        "ifQueryCharge"
    };
    public static final String[] actionNames = {
        "readScript", "readMap", "createNpc", "setNpcPatrol", "setNpcDialog", "playGut", "setNpcAction", "readText", "openSaveWindow", "openShopWindow",
        "openSelectWindow", "playMusic", "openChargeWindow", "setLoadingTip", "setFlyingLicence", "setFightShopList", "setAppear", "addstone", "setbox", "startNewtask"
    };

    /**
     * Every field stays null or zero until assigned from outside through the public fields.
     */
    public ScriptTable() {
    }
}

/*
 * Callback interface covering the camera, screen effects, NPCs, bag items, team membership,
 * battles, tutorial steps, waits, popups, dialogs, the save window, tint, floating text, music and
 * appear flags. Most timed actions come as a pair: a start or begin method launches it, and a
 * matching is...Done, isWaitOver or isPopupClosed query reports when it has finished, so a caller
 * starts the action and then polls.
 */
package unnamed;

public interface UnitEventListener {

    void bindCamera(int id);

    void setPosition(int x, int y);

    void startCameraMove(int x, int y, int speed);

    boolean isCameraMoveDone();

    void startCameraQuake(int first, int second, int third);

    boolean isCameraQuakeDone();

    void setTileLayerColor(int value);

    void restoreTileLayerColor();

    void startScreenFlush(int startId, int color, int duration);

    boolean isScreenFlushDone();

    void addNpc(int dx, int dy);

    void removeUnit(int unitId);

    void playNpcAction(int id, int action, int frame, int direction);

    void placeNpc(int id, int x, int y);

    void changeNpcProperty(int id, int code, int mode, int value);

    void startNpcMove(int id, int first, int second, int third, int fourth);

    /**
     * This query takes an id, as do isPopFaceDone, isWaitOver, isFloatingTextDone,
     * isTeachDefendDone and isTeachDieDone, so each can be polled per target. The camera, quake,
     * flush and other done queries take no argument.
     */
    boolean isNpcMoveDone(int id);

    void startPopFace(int id, int face, int frames);

    boolean isPopFaceDone(int id);

    void addBagItem(int x, int y);

    void addLeveledItem(int type, int flag, int level);

    void removeBagItem(int x, int y);

    void equipNpcItem(int first, int second, int third, int height);

    void unequipNpcItem(int first, int second);

    void giveNpcSkill(int first, int second, int third);

    void joinTeam(int value);

    void leaveTeam(int id);

    /**
     * The real and tutorial battle starts receive a script id with two parallel int arrays; their
     * completion is polled through isRealWarDone and isTeachInitWarDone.
     */
    void beginRealWar(int scriptId, int[] scriptValues, int[] scriptFlags);

    boolean isRealWarDone();

    void beginTeachInitWar(int scriptId, int[] scriptValues, int[] scriptFlags);

    boolean isTeachInitWarDone();

    void beginTeachEndWar();

    boolean isTeachEndWarDone();

    void beginTeachAttack(int first, int second, int third, int fourth, int fifth, int sixth, int seventh);

    boolean isTeachAttackDone();

    void beginTeachBeAttacked(int first, int second, int third, int fourth);

    boolean isTeachBeAttackedDone();

    void beginTeachUseItem(int first, int second);

    boolean isTeachUseItemDone();

    void beginTeachDefend(int value);

    boolean isTeachDefendDone(int value);

    void beginTeachDie(int value);

    boolean isTeachDieDone(int value);

    void beginTeachBaseAction(int first, int second, int third);

    boolean isTeachBaseActionDone();

    void beginTeachSkillAction(int first, int second, int third);

    boolean isTeachSkillActionDone();

    void beginTeachItemAction(int first, int second, int third);

    boolean isTeachItemActionDone();

    void beginTeachSetObject(int first, int second);

    boolean isTeachSetObjectDone();

    void startWait(int id, int count);

    boolean isWaitOver(int id);

    void openPopup(int i, int frames, int autoClose);

    boolean isPopupClosed();

    void openDialog(int[][] dialogOptions);

    boolean isDialogDone();

    void beginSaveWindow();

    boolean isSaveWindowDone();

    void setFrontTint(int color);

    void restoreFrontTint();

    void startFloatingText(int textId, int x, int y, int targetX, int targetY, int duration);

    boolean isFloatingTextDone(int textId);

    void skipNextLoading(int value);

    void playTrack(int track);

    void setAppearFlag(int index, int value);
}

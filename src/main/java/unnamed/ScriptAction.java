/*
 * Gives scripts boolean queries and commands on the shared Game instance and Game's static state.
 * Longer actions come as start-and-poll pairs: startSelectWindow, then runSelectWindow until it
 * returns true, then isSelectedOption; startShop then isShopClosed; startGut then isGutDone;
 * beginSaveWindow then isSaveWindowDone. The select window keeps its progress in step, tick,
 * finished and selectArgs, so only one can be in progress at a time. loadTextFile has to come
 * before setNpcDialogs, because dialogs are keyed by the title it stores, and enterScene sets what
 * nameEquals compares against.
 */
package unnamed;

import dream.Game;
import dream.GameConfig;

public class ScriptAction
{
    Game game;
    int stepSize;
    public ObjectList[] shopSprites;
    /**
     * Current step of runSelectWindow, from 0 to 4.
     */
    public int step;
    /**
     * Set by the last step of runSelectWindow; it stays true until startSelectWindow or
     * clearSelection clears it.
     */
    public boolean finished;
    /**
     * Arguments handed to layoutDialog in the first step of runSelectWindow.
     */
    int[] selectArgs;
    /**
     * Frames spent in the drawDialog step; reset when that step begins.
     */
    public int tick;

    public ScriptAction(Game game)
    {
        this.stepSize = 3 * Game.spriteRects[0][Game.COL_HEIGHT];
        this.game = game;
    }

    /**
     * The first argument goes to lastText and the second to hintText.
     */
    public void startNewTask(String name, String id)
    {
        this.game.hintText = id;
        this.game.lastText = name;
    }

    /**
     * chapterName is the map path that enterScene saved before switching, so this tests the map
     * that was just left.
     */
    public boolean nameEquals(String expected)
    {
        return this.game.chapterName.equals(expected);
    }

    public boolean isTaskComplete(int taskKey, int progress)
    {
        return Game.effects.matches(taskKey, progress);
    }

    public boolean isTaskCompleteIn(String scriptPath, int taskKey, int progress)
    {
        return Game.effects.matchesInScript(scriptPath, taskKey, progress);
    }

    public boolean isNpcHit(int index, int dx, int dy, int dw, int dh)
    {
        // In state 32 no object counts as inside a region.
        if (Game.currentState == 32) {
            return false;
        }
        int objectIndex;
        GameObject object;
        // actorList is searched first, and only an id missing there is looked up in the party
        // list. Bounds are inclusive on both sides, so dx 100 with dw 16 accepts posX 100 through
        // 116.
        if ((objectIndex = Game.findIndexByGutId(this.game.actorList, index)) >= 0) {
            object = (GameObject)this.game.actorList.get(objectIndex);
            if (object.posX >= dx && object.posX <= dx + dw && object.posY >= dy && object.posY <= dy + dh) {
                // An object in state 17 counts only while the player is on the tile.
                if (object.angle == 17 && !this.game.isPlayerOnTile()) {
                    return false;
                }
                return true;
            }
        }
        else if ((objectIndex = Game.findIndexByGutId(Game.teamList, index)) >= 0) {
            object = (GameObject)Game.teamList.get(objectIndex);
            if (object.posX >= dx && object.posX <= dx + dw && object.posY >= dy && object.posY <= dy + dh) {
                if (object.angle == 17 && !this.game.isPlayerOnTile()) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public boolean hasNpcCount(int minCount)
    {
        // A minimum of 0 or less is always met.
        if (Game.teamList.size() >= minCount) {
            return true;
        }
        return false;
    }

    public boolean hasNpcWithId(int npcId)
    {
        for (int i = 0; i < Game.teamList.size(); ++i) {
            // Matches on type, not pid.
            if (((GameObject)Game.teamList.get(i)).type == npcId) {
                return true;
            }
        }
        return false;
    }

    public boolean hasItem(int itemId, int quantity)
    {
        int j = 0;
        // Ids that isSpecialId accepts, except -1 and -2, are counted in the consumables list; all
        // others in the bag.
        if (ScriptEntry.isSpecialId(itemId) && itemId != -1 && itemId != -2) {
            if (ScriptEntry.isSpecialId(itemId)) {
                // The first consumable entry with the id decides, and an id with no entry gives
                // false.
                for (int i = 0; i < Game.consumables.size(); ++i) {
                    if (((ScriptEntry)Game.consumables.get(i)).scriptId == itemId) {
                        if (((ScriptEntry)Game.consumables.get(i)).flag >= quantity) {
                            return true;
                        }
                        return false;
                    }
                }
            }
            else {
                System.out.println("Wrong in dreamScriptAct::ifHasItem()! your itemID exceed");
            }
            return false;
        }
        // A single bag entry that holds enough returns at once; otherwise j keeps the count of the
        // last matching entry, not a sum.
        for (int i = 0; i < Game.bagItems.size(); ++i) {
            if (((ScriptEntry)Game.bagItems.get(i)).scriptId == itemId) {
                if (((ScriptEntry)Game.bagItems.get(i)).flag >= quantity) {
                    return true;
                }
                j = ((ScriptEntry)Game.bagItems.get(i)).flag;
            }
        }
        // skills held by the party members also count toward the quantity
        for (int i = 0; i < Game.teamList.size(); ++i) {
            for (int m = 0; m < ((HeroUnit)Game.teamList.get(i)).skills.length; ++m) {
                if (((HeroUnit)Game.teamList.get(i)).getSkill(m).scriptId == itemId) {
                    ++j;
                }
            }
        }
        // A bag entry of 2 plus one party member with that skill gives 3, which meets a quantity
        // of 3.
        if (j >= quantity) {
            return true;
        }
        return false;
    }

    /**
     * Id 401 reads as not interactable while the game is locked; any other id, and 401 when
     * unlocked, returns the object's own flag. The id is expected to be in actorList, since its
     * index is used without a check.
     */
    public boolean isInteractable(int objectId)
    {
        if (objectId == 401 && !this.game.locked) {
            return ((GameObject)this.game.actorList.get(this.game.indexOfGutId(objectId))).interactable;
        }
        if (objectId != 401) {
            return ((GameObject)this.game.actorList.get(this.game.indexOfGutId(objectId))).interactable;
        }
        return false;
    }

    public void clearNpcTrigger()
    {
        this.game.selectSlot(-1);
    }

    public boolean isSelectedOption(int sceneId)
    {
        // Holds only after runSelectWindow has reached its final step and the player chose this option
        // (drawDialog stores 1 or 2 in result).
        if (this.game.result == sceneId && this.finished) {
            return true;
        }
        return false;
    }

    public void clearSelection()
    {
        // Clears the finished mark before the restart, so a later isSelectedOption check stays false
        // until runSelectWindow completes again.
        this.finished = false;
        this.game.clearResult();
    }

    public boolean isNpcAction(int objectId, int action, int frame)
    {
        GameObject object = null;
        // A negative index falls back to the party list, where the last member with a matching pid
        // wins.
        int objectIndex = this.game.indexOfGutId(objectId);
        if (objectIndex < 0) {
            for (int i = 0; i < Game.teamList.size(); ++i) {
                if (((GameObject)Game.teamList.get(i)).pid == objectId) {
                    object = (GameObject)Game.teamList.get(i);
                }
            }
        }
        else {
            object = (GameObject)this.game.actorList.get(objectIndex);
        }
        // The frame argument is one-based, while the sprite frame is zero-based. An id found in
        // neither list is not in that action.
        if (object != null && object.spriteData.sequence == action && object.spriteData.frame == frame - 1) {
            return true;
        }
        return false;
    }

    public void enterScene(String mapId)
    {
        this.game.sceneChanged = true;
        // The previous name has to be saved before currentMapPath is overwritten, because
        // nameEquals compares against it.
        this.game.chapterName = this.game.currentMapPath;
        this.game.currentMapPath = mapId;
        this.game.startTransition(0, 0, 0, false);
        this.game.transitionReason = 0;
        Game.currentState = 10;
        // needsReset acts once: the camera is bound to 0 on the first scene change after it was
        // set, and the flag is then cleared.
        if (Game.needsReset) {
            Game.messageBox.bindCamera(0);
            Game.needsReset = false;
        }
    }

    public void loadMap(String mapName)
    {
        // A fresh bufferList is made before the map loads, and the cached image is dropped with
        // System.gc requested, so the old map's image can be reclaimed before the next draw.
        this.game.bufferList = new ObjectList();
        Game.background.loadMap(mapName);
        Game.currentLevel = mapName;
        MapView.defaultImageName = Game.findMapIconPath();
        Game.cachedImage = null;
        System.gc();
    }

    /**
     * The title stored here is the key setNpcDialogs uses, so a text file has to be loaded before
     * dialogs are attached.
     */
    public void loadTextFile(String mapName)
    {
        for (int i = 0; i < Game.messageBox.slotCount; ++i) {
            LyricView.clearCache();
        }
        Game.dialogTitle = mapName;
        LyricView.clearCache();
        LyricView.preload(mapName);
    }

    public void addNpc(int x, int y)
    {
        this.game.placeItem(x, y);
    }

    /**
     * Looks in actorList first, then in the party list, where the last matching pid wins; an id
     * found in neither leaves everything unchanged.
     */
    public void setNpcBounds(int npcId, int offsetX, int offsetY, int mass, int radius)
    {
        ObjectList objectList = this.game.actorList;
        int npcIndex;
        if ((npcIndex = this.game.indexOfGutId(npcId)) < 0) {
            for (int i = 0; i < Game.teamList.size(); ++i) {
                if (((GameObject)Game.teamList.get(i)).pid == npcId) {
                    npcIndex = i;
                    objectList = Game.teamList;
                }
            }
            if (npcIndex < 0) {
                return;
            }
        }
        GameObject object = (GameObject)objectList.get(npcIndex);
        // Each axis takes the smaller value as its minimum and the larger as its maximum, so
        // offsetX 200 and mass 120 give x 120..200, with the object placed at x 200.
        int minX = (offsetX > mass) ? mass : offsetX;
        object.roamMinX = minX;
        int minY = (offsetY > radius) ? radius : offsetY;
        object.roamMinY = minY;
        int maxX = (offsetX >= mass) ? offsetX : mass;
        object.roamMaxX = maxX;
        int maxY = (offsetY >= radius) ? offsetY : radius;
        object.roamMaxY = maxY;
        object.posX = offsetX;
        object.posY = offsetY;
        // A zero-size box sets faction 0, which the monster movers treat as "never wander"; any other
        // box uses 3.
        if (offsetX == mass && offsetY == radius) {
            object.faction = 0;
        }
        else {
            object.faction = 3;
        }
    }

    public void setNpcDialogs(int npcId, int[][][] npcDialogs)
    {
        // The dialogs are stored under the title from the last loadTextFile call.
        this.game.setRecipeInfo(npcId, Game.dialogTitle, npcDialogs);
    }

    public void startGut(String text)
    {
        // Queued commands are cleared first, so the new text starts from an empty queue.
        Game.eventQueue.clearCommands();
        this.game.submitText(text);
    }

    public boolean isGutDone()
    {
        // Returns true once the cut-scene has played out and clears the current event. Until then,
        // each call runs one pass of the cut-scene player.
        if (Game.eventQueue.isFinished()) {
            Game.currentEvent = null;
            return true;
        }
        Game.eventQueue.execute();
        return false;
    }

    public void playNpcAction(int id, int action, int frame, int direction)
    {
        Game.messageBox.playNpcAction(id, action, frame, direction);
    }

    public void beginSaveWindow()
    {
        // openSaveWindow: the save box; isSaveWindowDone is true again once it has closed.
        this.game.enterScene();
    }

    public boolean isSaveWindowDone()
    {
        return Game.messageBox.isSaveWindowDone();
    }

    public void startShop(int[] params, int type)
    {
        // Type 0 loads the lists named "shop" and any other type "shopwc"; the type is kept in
        // cursorCol.
        this.game.cursorCol = type;
        if (this.game.cursorCol == 0) {
            this.shopSprites = Game.loadScriptLists(params, "shop");
        }
        else {
            this.shopSprites = Game.loadScriptLists(params, "shopwc");
        }
        // inputLocked holds the field while the shop is open: the map is not drawn and the field
        // calls drawShopWindow every frame instead.
        this.game.inputLocked = true;
        // Records the state that was current before the shop opened.
        this.game.pushState(Game.currentState);
        // Only the first loaded sprite list is passed to the view.
        Game.renderer.openShop(this.shopSprites[0], 3, params);
    }

    public boolean isShopClosed()
    {
        // The shop counts as closed once inputLocked, set by startShop, has been cleared.
        if (!this.game.inputLocked) {
            return true;
        }
        return false;
    }

    public void drawShopWindow()
    {
        Game.renderer.drawShop(Game.screenGraphics);
    }

    public void startSelectWindow(int[] args)
    {
        this.selectArgs = args;
        this.step = 0;
        this.tick = 0;
        this.finished = false;
        // Every new script run restarts the step machine at step 0, presets answer 1 and
        // highlights the first option.
        this.game.result = 1;
        this.game.selectedIndex = 0;
    }

    /**
     * One step per call: lay out the two-choice dialog, draw its 176x208 panel centred at (72,16),
     * run the dialog inset by one tile on each side until the player confirms, then one idle step,
     * then finish.
     */
    public boolean runSelectWindow()
    {
        switch (this.step) {
            case 0: {
                ++this.step;
                this.game.layoutDialog(this.selectArgs);
                break;
            }
            case 1: {
                ++this.step;
                this.tick = 0;
                // A panel 176 wide and 208 tall gives x (320-176)/2 = 72 and y (240-208)/2 = 16.
                Game.drawHudPanel((320 - Game.dialogBoxWidth) / 2, (240 - Game.panelHeight) / 2, Game.dialogBoxWidth, Game.panelHeight);
                break;
            }
            case 2: {
                // A pending refresh redraws the panel once before the dialog, then the flag is
                // cleared.
                if (this.game.refreshPending) {
                    Game.drawHudPanel((320 - Game.dialogBoxWidth) / 2, (240 - Game.panelHeight) / 2, Game.dialogBoxWidth, Game.panelHeight);
                    this.game.refreshPending = false;
                }
                // The dialog sits one sprite tile inside the panel: with a tile width of 8, x is
                // (320-176+16)/2 = 80 and the width is 176-16 = 160. The step advances only when
                // drawDialog returns true.
                if (this.game.drawDialog((320 - Game.dialogBoxWidth + 2 * Game.spriteRects[0][Game.COL_WIDTH]) / 2, (240 - Game.panelHeight + 2 * Game.spriteRects[0][Game.COL_HEIGHT]) / 2, Game.dialogBoxWidth - 2 * Game.spriteRects[0][Game.COL_WIDTH], Game.panelHeight - 2 * Game.spriteRects[0][Game.COL_HEIGHT])) {
                    ++this.step;
                }
                ++this.tick;
                break;
            }
            case 3: {
                ++this.step;
                break;
            }
            // Step 4 sets finished and returns to step 0, so a call after completion lays out the
            // dialog again while finished stays true.
            case 4: {
                this.finished = true;
                this.step = 0;
                break;
            }
        }
        return this.finished;
    }

    public void playFieldMusic(int musicIndex)
    {
        // The track name is recorded on the background as well as being played.
        Game.background.musicName = GameConfig.musicPaths[musicIndex];
        this.game.playMusic(GameConfig.musicPaths[musicIndex]);
        this.game.updateMusic();
    }

    public boolean isSkippable(int eventId)
    {
        return true;
    }

    public void skipIfAllowed(int eventId)
    {
        if (this.isSkippable(eventId)) {
            return;
        }
        this.game.enterMenu(eventId);
    }

    public boolean checkFlag()
    {
        // The last key code is handed to updateDialog, and its result is returned.
        return this.game.updateDialog(Game.lastKeyCode);
    }

    public void setBoolFlag(String value)
    {
        // Only the exact string "true" enables saving; any other text, including different case,
        // disables it, and null throws.
        if (value.equals("true")) {
            Game.allowSaves = true;
        }
        else {
            Game.allowSaves = false;
        }
    }

    public void setMessageText(String text)
    {
        Game.messageText = text;
    }

    /**
     * Any nonzero value stores true; an index below 1 falls outside the array.
     */
    public void setAppearFlag(int index, int value)
    {
        // Index is one-based, so index 1 writes keyStates[0].
        this.game.keyStates[index - 1] = (value != 0);
    }

    public void addStone(int effectType, int targetId)
    {
        Game.addToInventory(effectType, targetId);
    }

    public void markRedraw(int flag)
    {
        // setLoadingTip: the next map change runs without the loading screen and music pause.
        this.game.loadingFinished = true;
    }

    public void setChest(int[] itemData)
    {
        // itemData[0] is the object id and itemData[1] the mode; an id with no slot does nothing.
        GameObject foundUnit;
        if ((foundUnit = this.game.findSlotById(itemData[0])) == null) {
            return;
        }
        // The status depends on the id range: 401..440 get 21, 441..480 get 22 and 481..500 get
        // 23.
        if (foundUnit.pid >= 401 && foundUnit.pid <= 440) {
            foundUnit.status = 21;
        }
        else if (foundUnit.pid >= 441 && foundUnit.pid <= 480) {
            foundUnit.status = 22;
        }
        else if (foundUnit.pid >= 481 && foundUnit.pid <= 500) {
            foundUnit.status = 23;
        }
        // Mode 0 records the chest only while the object's timer is 0; mode 1 always records it,
        // resets timer to 0 and replays sequence 0. Either mode first removes any entry
        // indexOfChest finds for the id, and any other mode only changes the status.
        if (itemData[1] == 0) {
            if (foundUnit.timer == 0) {
                final int itemIndex = Game.background.indexOfChest(itemData[0]);
                if (itemIndex >= 0) {
                    Game.background.chests.removeAt(itemIndex);
                }
                Game.background.chests.add(itemData);
            }
        }
        else if (itemData[1] == 1) {
            final int itemIndex = Game.background.indexOfChest(itemData[0]);
            if (itemIndex >= 0) {
                Game.background.chests.removeAt(itemIndex);
            }
            Game.background.chests.add(itemData);
            foundUnit.timer = 0;
            if (foundUnit.spriteData != null) {
                foundUnit.spriteData.play(0, 1, (byte) 0);
            }
        }
    }
}

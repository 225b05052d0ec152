package unnamed;

import dream.Game;
import dream.GameConfig;

public class ScriptAction
{
    Game game;
    int stepSize;
    public ObjectList[] shopSprites;
    public int step;
    public boolean finished;
    int[] scriptArgs;
    public int tick;

    public ScriptAction(Game game)
    {
        // Each scripted move step is three tiles of the current tile height, fixed when the action
        // is built.
        this.stepSize = 3 * Game.sizes[0][Game.heightIndex];
        this.game = game;
    }

    public void setNames(String name, String id)
    {
        this.game.sceneId = id;
        this.game.sceneName = name;
    }

    public boolean nameEquals(String expected)
    {
        return this.game.previousName.equals(expected);
    }

    public boolean hasFlag(int npcId, int expectedFlag)
    {
        return Game.flags.check(npcId, expectedFlag);
    }

    public boolean hasFlagAt(String mapName, int x, int y)
    {
        return Game.flags.check(mapName, x, y);
    }

    /**
     * Searches the scene objects first and the party units only when the id is not there; the box
     * is inclusive on all four edges.
     */
    public boolean isNpcHit(int index, int dx, int dy, int dw, int dh)
    {
        // State 32 never reports a hit, whatever the positions are.
        if (Game.state == 32) {
            return false;
        }
        int objectIndex;
        GameObject object;
        if ((objectIndex = Game.findIndex(this.game.objects, index)) >= 0) {
            object = (GameObject)this.game.objects.get(objectIndex);
            if (object.posX >= dx && object.posX <= dx + dw && object.posY >= dy && object.posY <= dy + dh) {
                // An object at angle 17 counts as hit only while the player is idle.
                if (object.angle == 17 && !this.game.isPlayerIdle()) {
                    return false;
                }
                return true;
            }
        }
        else if ((objectIndex = Game.findIndex(Game.units, index)) >= 0) {
            object = (GameObject)Game.units.get(objectIndex);
            if (object.posX >= dx && object.posX <= dx + dw && object.posY >= dy && object.posY <= dy + dh) {
                if (object.angle == 17 && !this.game.isPlayerIdle()) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    public boolean hasNpcCount(int minCount)
    {
        if (Game.units.size() >= minCount) {
            return true;
        }
        return false;
    }

    public boolean hasNpcWithId(int npcId)
    {
        for (int i = 0; i < Game.units.size(); ++i) {
            if (((GameObject)Game.units.get(i)).type == npcId) {
                return true;
            }
        }
        return false;
    }

    public boolean hasItem(int itemId, int quantity)
    {
        int j = 0;
        // Ids that isSpecialId accepts, except -1 and -2, are matched by their slot in itemIds and
        // read their count from itemCounts at that same index, so both lists must stay aligned.
        if (ScriptEntry.isSpecialId(itemId) && itemId != -1 && itemId != -2) {
            if (ScriptEntry.isSpecialId(itemId)) {
                for (int i = 0; i < Game.itemIds.size(); ++i) {
                    if (((int[])Game.itemIds.get(i))[0] == itemId) {
                        if (((int[])Game.itemCounts.get(i))[1] >= quantity) {
                            return true;
                        }
                        return false;
                    }
                }
            }
            else {
                // This branch cannot run, because the outer test already requires isSpecialId to
                // be true.
                System.out.println("Wrong in dreamScriptAct::ifHasItem()! your itemID exceed");
            }
            return false;
        }
        // Ordinary ids check the stock count first; if it falls short, that count becomes the base
        // that matching party skills add to. With quantity 3, a stock of 2 plus one matching skill
        // passes.
        for (int i = 0; i < Game.itemCounts.size(); ++i) {
            if (((int[])Game.itemCounts.get(i))[0] == itemId) {
                if (((int[])Game.itemCounts.get(i))[1] >= quantity) {
                    return true;
                }
                j = ((int[])Game.itemCounts.get(i))[1];
            }
        }
        // skills held by the party members also count toward the quantity
        for (int i = 0; i < Game.units.size(); ++i) {
            for (int m = 0; m < ((HeroUnit)Game.units.get(i)).skills.length; ++m) {
                if (((HeroUnit)Game.units.get(i)).getSkill(m).scriptId == itemId) {
                    ++j;
                }
            }
        }
        if (j >= quantity) {
            return true;
        }
        return false;
    }

    public boolean isInteractable(int objectId)
    {
        // Object 401 reports visibility only while the game is unlocked; every other id reports it
        // always. The id has to exist in objects, or the list lookup fails.
        if (objectId == 401 && !this.game.locked) {
            return ((GameObject)this.game.objects.get(this.game.indexOfId(objectId))).visible;
        }
        if (objectId != 401) {
            return ((GameObject)this.game.objects.get(this.game.indexOfId(objectId))).visible;
        }
        return false;
    }

    public void resetState()
    {
        this.game.setPhase(-1);
    }

    public boolean isCurrent(int sceneId)
    {
        // Holds only after runScript has reached its final step for the given scene.
        if (this.game.currentScene == sceneId && this.finished) {
            return true;
        }
        return false;
    }

    public void stop()
    {
        // Clears the finished mark before the restart, so a later isCurrent check stays false
        // until runScript completes again.
        this.finished = false;
        this.game.restart();
    }

    public boolean isNpcFacing(int objectId, int direction, int frame)
    {
        GameObject object = null;
        int objectIndex = this.game.indexOfId(objectId);
        if (objectIndex < 0) {
            for (int i = 0; i < Game.units.size(); ++i) {
                if (((GameObject)Game.units.get(i)).id == objectId) {
                    object = (GameObject)Game.units.get(i);
                }
            }
        }
        else {
            object = (GameObject)this.game.objects.get(objectIndex);
        }
        // The frame argument is one-based, while the sprite frame is zero-based. Nothing guards
        // object, so an id found in neither list ends in a null dereference.
        if (object.sprite.sequence == direction && object.sprite.frame == frame - 1) {
            return true;
        }
        return false;
    }

    public void enterScene(String mapId)
    {
        this.game.sceneChanged = true;
        // The previous name has to be saved before currentName is overwritten, because nameEquals
        // compares against it.
        this.game.previousName = this.game.currentName;
        this.game.currentName = mapId;
        this.game.setScene(0, 0, 0, false);
        this.game.sceneStep = 0;
        Game.state = 10;
        // The one-shot reset request is handled once, then cleared.
        if (Game.needsReset) {
            this.game.eventListener.setState(0);
            Game.needsReset = false;
        }
    }

    public void loadMap(String mapName)
    {
        this.game.mapItems = new ObjectList();
        Game.world.loadMap(mapName);
        Game.mapName = mapName;
        MapView.defaultImageName = Game.getDefaultImage();
        // Dropping the cached map before gc lets the old map's memory be reclaimed before the next
        // scene draws.
        Game.mapCache = null;
        System.gc();
    }

    public void switchMap(String mapName)
    {
        for (int i = 0; i < Game.dialog.pageCount; ++i) {
            MessageBox.reset();
        }
        Game.sceneMap = mapName;
        MessageBox.reset();
        MessageBox.load(mapName);
    }

    public void teleport(int x, int y)
    {
        this.game.teleportTo(x, y);
    }

    public void setNpcBounds(int npcId, int offsetX, int offsetY, int mass, int radius)
    {
        ObjectList objectList = this.game.objects;
        int npcIndex;
        // Falls back to the party units, and the last match wins. If the id is in neither list,
        // nothing changes.
        if ((npcIndex = this.game.indexOfId(npcId)) < 0) {
            for (int i = 0; i < Game.units.size(); ++i) {
                if (((GameObject)Game.units.get(i)).id == npcId) {
                    npcIndex = i;
                    objectList = Game.units;
                }
            }
            if (npcIndex < 0) {
                return;
            }
        }
        GameObject object = (GameObject)objectList.get(npcIndex);
        // Bounds are stored as min and max of the two corners, so swapped corners still make a
        // valid box. The object is placed at the first corner.
        int minX = (offsetX > mass) ? mass : offsetX;
        object.offsetX = minX;
        int minY = (offsetY > radius) ? radius : offsetY;
        object.offsetY = minY;
        int maxX = (offsetX >= mass) ? offsetX : mass;
        object.mass = maxX;
        int maxY = (offsetY >= radius) ? offsetY : radius;
        object.radius = maxY;
        object.posX = offsetX;
        object.posY = offsetY;
        // A zero-size box sets team 0, which the monster movers treat as "never wander"; any other
        // box uses 3.
        if (offsetX == mass && offsetY == radius) {
            object.team = 0;
        }
        else {
            object.team = 3;
        }
    }

    public void setMapData(int layer, int[][][] mapData)
    {
        this.game.loadLayers(layer, Game.sceneMap, mapData);
    }

    public void showMessage(String text)
    {
        Game.textBox.clear();
        this.game.addMessage(text);
    }

    public boolean isWaitDone()
    {
        // Returns true once the timer has expired and clears the pending map. Until then, each
        // call advances the timer by one tick.
        if (Game.waitTimer.isExpired()) {
            this.game.pendingMap = null;
            return true;
        }
        Game.waitTimer.tick();
        return false;
    }

    public void startAnimation(int x, int y, int width, int height)
    {
        Game.dialog.open(x, y, width, height);
    }

    public void finishAnimation()
    {
        Game.dialog.dialogView.clear();
    }

    public boolean isAnimating()
    {
        return Game.dialog.isDone();
    }

    public void setShop(int[] params, int type)
    {
        this.game.shopKind = type;
        if (this.game.shopKind == 0) {
            this.shopSprites = Game.loadShopSprites(params, "shop");
        }
        else {
            this.shopSprites = Game.loadShopSprites(params, "shopwc");
        }
        this.game.shopOpen = true;
        this.game.applySceneState(Game.state);
        // The applySceneState call comes after shopOpen is set, so it sees the shop as open. Only
        // the first loaded sprite list is passed to the view.
        Game.shopView.open(this.shopSprites[0], 3, params);
    }

    public boolean updateShop()
    {
        // True means the shop has closed and the script can continue.
        if (!this.game.shopOpen) {
            return true;
        }
        Game.shopView.update(Game.selection);
        return false;
    }

    public void setScriptArgs(int[] args)
    {
        this.scriptArgs = args;
        this.step = 0;
        this.tick = 0;
        // Every new script run restarts the step machine at step 0 and marks scene 1.
        this.game.currentScene = 1;
        this.game.subState = 0;
    }

    /**
     * One step per call: start the script, clip to a centred 320x240 viewport, run the fade inset
     * by one tile on each side, then one idle step, then finish. On a 240x200 screen, the clip
     * starts at (40,20).
     */
    public boolean runScript()
    {
        switch (this.step) {
            case 0: {
                ++this.step;
                this.game.startScript(this.scriptArgs);
                break;
            }
            case 1: {
                ++this.step;
                this.tick = 0;
                Game.setClip((320 - Game.screenWidth) / 2, (240 - Game.screenHeight) / 2, Game.screenWidth, Game.screenHeight);
                break;
            }
            case 2: {
                if (this.game.redrawPending) {
                    Game.setClip((320 - Game.screenWidth) / 2, (240 - Game.screenHeight) / 2, Game.screenWidth, Game.screenHeight);
                    this.game.redrawPending = false;
                }
                if (this.game.updateFade((320 - Game.screenWidth + 2 * Game.sizes[0][Game.widthIndex]) / 2, (240 - Game.screenHeight + 2 * Game.sizes[0][Game.heightIndex]) / 2, Game.screenWidth - 2 * Game.sizes[0][Game.widthIndex], Game.screenHeight - 2 * Game.sizes[0][Game.heightIndex])) {
                    ++this.step;
                }
                ++this.tick;
                break;
            }
            case 3: {
                ++this.step;
                break;
            }
            case 4: {
                this.finished = true;
                this.step = 0;
                break;
            }
        }
        return this.finished;
    }

    public void setBackground(int musicIndex)
    {
        this.game.playMusic(GameConfig.musicPaths[musicIndex]);
        this.game.applyMusic();
    }

    public boolean isSkippable(int eventId)
    {
        // This always returns true, so skipIfAllowed always returns before skipEvent runs.
        return true;
    }

    public void skipIfAllowed(int eventId)
    {
        if (this.isSkippable(eventId)) {
            return;
        }
        this.game.skipEvent(eventId);
    }

    public boolean checkFlag()
    {
        return this.game.checkFlag(Game.eventFlag);
    }

    public void setBoolFlag(String value)
    {
        if (value.equals("true")) {
            Game.boolFlag = true;
        }
        else {
            Game.boolFlag = false;
        }
    }

    public void setMessageText(String text)
    {
        Game.messageText = text;
    }

    public void setAutoFlag(int index, int value)
    {
        // Index is one-based, so index 1 writes autoFlags[0].
        this.game.autoFlags[index - 1] = (value != 0);
    }

    public void applyEffect(int effectType, int targetId)
    {
        Game.applyEffect(effectType, targetId);
    }

    public void markRedraw(int flag)
    {
        this.game.needsRedraw = true;
    }

    public void useItem(int[] itemData)
    {
        GameObject foundUnit;
        if ((foundUnit = this.game.findUnit(itemData[0])) == null) {
            return;
        }
        // The id band picks a status: 401-440, 441-480 and 481-500.
        if (foundUnit.id >= 401 && foundUnit.id <= 440) {
            foundUnit.status = 21;
        }
        else if (foundUnit.id >= 441 && foundUnit.id <= 480) {
            foundUnit.status = 22;
        }
        else if (foundUnit.id >= 481 && foundUnit.id <= 500) {
            foundUnit.status = 23;
        }
        // Mode 0 replaces the inventory entry only while the unit's timer is 0. Mode 1 replaces it
        // always, then resets the timer and replays sequence 0.
        if (itemData[1] == 0) {
            if (foundUnit.timer == 0) {
                final int itemIndex = Game.world.findItem(itemData[0]);
                if (itemIndex >= 0) {
                    Game.world.inventory.removeAt(itemIndex);
                }
                Game.world.inventory.add(itemData);
            }
        }
        else if (itemData[1] == 1) {
            final int itemIndex = Game.world.findItem(itemData[0]);
            if (itemIndex >= 0) {
                Game.world.inventory.removeAt(itemIndex);
            }
            Game.world.inventory.add(itemData);
            foundUnit.timer = 0;
            if (foundUnit.sprite != null) {
                foundUnit.sprite.play(0, 1, (byte) 0);
            }
        }
    }
}

/*
 * Drives cutscene script actions: each start or begin call sets up a camera pan, sprite action,
 * pop-up face, timed wait, popup window, dialog, floating text or screen transition, and the
 * matching is...Done call is polled once per frame to advance and draw it and to report when it
 * has finished. Units are found by pid, first in the actor list (npcList) and then in
 * Game.teamList. Progress lives in fields or in ObjectLists of int arrays, so a done check only
 * works after its start call has filled that state. Battle tutorial calls pass straight through to
 * gameCanvas.autoBattle.
 */
package unnamed;

import dream.Game;
import javax.microedition.lcdui.Image;

/**
 * Screen maths here assumes a 320 by 240 view: the camera helpers subtract 160 and 120 to centre a
 * point, and popups and dialogs are placed against 320 and 240.
 */
public final class NpcManager implements UnitEventListener {

    /**
     * Set to gameCanvas.actorList in the constructor, so it is the same list object and a removal
     * through removeUnit is seen there too.
     */
    public ObjectList npcList;
    /**
     * Holds the Game.background reference from construction time; isPopFaceDone reads
     * Game.background directly instead.
     */
    private MapView camera;
    /**
     * Sizes bubbles only at construction; changing slotCount later does not resize the array, and
     * floating texts choose slots 0 to slotCount - 1 from it.
     */
    public int slotCount = 2;
    public LyricView[] bubbles = new LyricView[slotCount];

    /**
     * visibleChars is passed to drawTextLines as the count to show, starts at 1 for each dialog
     * row and grows by one per confirm press until it reaches totalChars, which layoutTextWith
     * returned.
     */
    private int visibleChars;
    private int totalChars;

    Game gameCanvas;

    /**
     * State for one camera pan at a time: startCameraMove fills it and isCameraMoveDone steps it
     * until it clears isMoving.
     */
    private boolean isMoving;
    private int targetX;
    private int targetY;
    private int startX;
    private int startY;
    private int moveDistance;
    private int moveStep;
    private int moveSpeed;

    /**
     * Each popFaces entry is an int[6] described in startPopFace; all entries are drawn with the
     * one shared popFaceAnimation.
     */
    public ObjectList popFaces;
    public FrameAnimator popFaceAnimation;
    /**
     * Stored by beginRealWar and beginTeachInitWar. Nothing in this class sets scriptReady,
     * scriptFinished or sceneEnded to true, so isRealWarDone, isTeachInitWarDone and
     * isTeachEndWarDone only finish once other code does.
     */
    public int scriptId;
    public int[] scriptValues;
    public int[] scriptFlags;
    public boolean scriptReady;
    public boolean scriptFinished;
    public boolean sceneEnded;
    private boolean sceneStarted;


    /**
     * Entries are {id, remaining count}; created on the first startWait call.
     */
    private ObjectList timedEffects;


    /**
     * popupStep is the popup phase: 0 grows the frame, 1 shows the text, 2 resets and reports
     * closed. popupStepCount counts growth frames, and popupTicks counts display frames for the
     * key delay.
     */
    private int popupStep;
    private int popupFrames;
    private int popupAutoClose;
    private int popupHeight;
    /**
     * Computed from Game statics when the object is built; openPopup recomputes it and
     * showPopupText replaces it with a width fitted to its text.
     */
    private int popupWidth = Game.panelWidth + 2 * Game.spriteRects[0][Game.COL_WIDTH];
    /**
     * Growth in phase 0 is split into this many steps; popupStepCount runs from 0 to popupSteps
     * inclusive, so growing takes four calls.
     */
    private int popupSteps = 3;
    private int popupStepCount;
    private int popupTextHeight;
    private boolean popupUseImage;
    private boolean popupActive;
    private int popupTicks;
    private ObjectList popupLines;

    /**
     * Dialog state machine: dialogState 0 lays out text, 1 slides the panel in, 2 shows text and
     * waits for the key, 4 makes the next call finish. openDialog sets -1 for row types 2 and 3.
     */
    private boolean dialogWaiting;
    private int dialogCurrent;
    private int dialogNext;
    private int[][] dialogOptions;
    private int dialogTextX;
    /**
     * Three small-font lines plus 6 pixels; with a font height of 16 this is 54, and
     * dialogPanelHeight becomes 20 + 54 = 74.
     */
    private int dialogLineBlock = 3 * Game.smallFont.getHeight() + 6;
    private int dialogTextWidth = 302;
    private int dialogMargin = 20;
    private int dialogPanelHeight = dialogMargin + dialogLineBlock;
    private Image dialogImage;
    private FrameAnimator dialogButton;
    private String dialogText;
    private int dialogState;
    private int dialogTickLimit = 2;
    private int dialogTick;
    private boolean dialogTyped;
    /**
     * Decremented on every isDialogDone call and set to 5 after an accepted press, so presses
     * count at most once per six calls; the button icon is drawn only while it is negative.
     */
    private int dialogWaitFrames;

    /**
     * Used as the fade colour for floating texts and reapplied as the map tint by
     * isScreenFlushDone; setFrontTint also overwrites it, and restoreFrontTint leaves it
     * unchanged.
     */
    private int textColor = 0xffffff;
    private ObjectList floatingTexts;
    private int sceneStartId;


    /**
     * Takes the shared actor list and background from the game and builds one text bubble per
     * slot, sized by the small font height.
     */
    public NpcManager(Game gameCanvas) {
        this.gameCanvas = gameCanvas;
        npcList = this.gameCanvas.actorList;
        camera = Game.background;
        for (int i = 0; i < slotCount; i++) {
            bubbles[i] = new LyricView(Game.smallFont.getHeight());
        }
    }

    /**
     * Looks the id up with gameCanvas.indexOfGutId, whose result indexes npcList; if it is
     * negative, the team list is searched. The first match gets the camera updated onto it and
     * becomes focusSprite. An id found nowhere changes nothing.
     */
    public final void bindCamera(int id) {
        int index;
        if ((index = this.gameCanvas.indexOfGutId(id)) < 0) {

            for (int i = 0; i < Game.teamList.size(); i++) {

                if (((GameObject) Game.teamList.get(i)).pid == id) {
                    this.camera.updateCamera((GameObject) Game.teamList.get(i));
                    this.gameCanvas.focusSprite = (GameObject) Game.teamList.get(i);
                    return;
                }
            }

            return;
        } else {
            this.camera.updateCamera((GameObject) this.npcList.get(index));
            this.gameCanvas.focusSprite = (GameObject) this.npcList.get(index);
        }
    }

    /**
     * Turns a point into a top-left camera position that centres it, then clamps it into the map.
     * With pixelWidth 640 and x 600, x becomes 440 and is then clamped to 320.
     */
    public final void setPosition(int x, int y) {
        x -= 160;
        y -= 120;
        // The upper clamp runs before the lower one, so on a map narrower than 320 the lower clamp
        // wins: width 200 gives a bound of -120, and x then ends at 0.
        if (x >= this.camera.pixelWidth - 320) {
            x = this.camera.pixelWidth - 320;
        }

        if (x < 0) {
            x = 0;
        }

        if (y >= this.camera.pixelHeight - 240) {
            y = this.camera.pixelHeight - 240;
        }

        if (y < 0) {
            y = 0;
        }

        MapView.setCameraX(x);
        MapView.setCameraY(y);
        // Clearing focusSprite stops any followed sprite from pulling the camera away from the
        // fixed position.
        this.gameCanvas.focusSprite = null;
    }

    /**
     * Ignored while a pan is already running, though focusSprite is cleared either way. The target
     * is the top-left camera position that centres (x, y), clamped to the map: with pixelWidth 800
     * and x 700, x is at least 640, so targetX is 480.
     */
    public final void startCameraMove(int x, int y, int speed) {
        this.gameCanvas.focusSprite = null;
        if (!this.isMoving) {
            this.moveStep = 0;
            // Clamping only applies when the map is at least one screen in both directions;
            // otherwise the raw centred target, possibly negative, is used.
            if (this.camera.pixelWidth >= 320 && this.camera.pixelHeight >= 240) {
                if (x >= this.camera.pixelWidth - 160) {
                    this.targetX = this.camera.pixelWidth - 320;
                } else if (x <= 160) {
                    this.targetX = 0;
                } else {
                    this.targetX = x - 160;
                }

                if (y >= this.camera.pixelHeight - 120) {
                    this.targetY = this.camera.pixelHeight - 240;
                } else if (y <= 120) {
                    this.targetY = 0;
                } else {
                    this.targetY = y - 120;
                }
            } else {
                // Unclamped branch for maps smaller than the screen.
                this.targetX = x - 160;
                this.targetY = y - 120;
            }

            // moveDistance holds the pixel distance, not a step count; isCameraMoveDone divides it by
            // moveSpeed.
            this.moveDistance = Tools.distance(this.targetX, this.targetY, MapView.cameraX, MapView.cameraY);
            // The start point is recorded so each step interpolates from it rather than from the
            // moving camera.
            this.startX = MapView.cameraX;
            this.startY = MapView.cameraY;
            this.isMoving = true;
            this.moveSpeed = speed;
        }
    }

    /**
     * Advances the camera pan started by startCameraMove by one step per call and returns true once it
     * has arrived. Each step covers moveSpeed pixels along the straight line, so position = start
     * + delta * step * speed / distance; from 0 to 100 at speed 10 that gives 10, 20, 30 and so
     * on. The camera snaps to the target once it is within moveSpeed pixels or the step budget
     * distance / speed is spent. moveSpeed must be above zero while the target is not yet reached,
     * or the division throws.
     */
    public final boolean isCameraMoveDone() {
        if (Math.abs(MapView.cameraX - this.targetX) > this.moveSpeed || Math.abs(MapView.cameraY - this.targetY) > this.moveSpeed) {
            if (this.moveStep <= this.moveDistance / this.moveSpeed) {
                MapView.cameraX = this.startX + (this.targetX - this.startX) * this.moveStep * this.moveSpeed / this.moveDistance;
                MapView.cameraY = this.startY + (this.targetY - this.startY) * this.moveStep * this.moveSpeed / this.moveDistance;
                ++this.moveStep;
                return false;
            }
        }

        // Snapping also resets moveStep and isMoving, which lets the next startCameraMove be
        // accepted.
        MapView.cameraX = this.targetX;
        MapView.cameraY = this.targetY;
        this.moveStep = 0;
        this.isMoving = false;
        return true;
    }

    /**
     * The three values go straight to MapView.shake; isCameraQuakeDone then polls camera.shaking.
     */
    public final void startCameraQuake(int first, int second, int third) {
        this.camera.shake(first, second, third);
    }

    public final boolean isCameraQuakeDone() {
        return !this.camera.shaking;
    }

    /**
     * Hides the map layer and sets Game.fadeColor; restoreTileLayerColor only clears the hide flag
     * and leaves fadeColor as set.
     */
    public final void setTileLayerColor(int value) {
        Game.hideMapLayer = true;
        Game.fadeColor = value;
    }

    public final void restoreTileLayerColor() {
        Game.hideMapLayer = false;
    }

    /**
     * Item, team, skill and placement calls like this one forward to gameCanvas or Game and keep
     * no state here.
     */
    public final void addNpc(int dx, int dy) {
        this.gameCanvas.placeItem(dx, dy);
    }

    /**
     * Searches only npcList and acts on the first unit with the id; team members are never removed
     * here. If the id is missing, it only logs a message.
     */
    public final void removeUnit(int id) {
        for (int i = 0; i < this.npcList.size(); ++i) {
            if (((GameObject) this.npcList.get(i)).pid == id) {
                GameObject unit;
                (unit = (GameObject) this.npcList.get(i)).posX = 0;
                unit.posY = 0;
                // A pid of -1 makes the detached object fail every later pid lookup that still
                // holds it.
                unit.pid = -1;
                this.camera.removeSprite(unit);
                unit.spriteData = null;
                this.npcList.remove(unit);
                // Asks the VM to collect now that this object's spriteData reference has been
                // dropped.
                System.gc();
                return;
            }
        }

        System.out.println(new StringBuffer().append("Wrong in delNpc()! Do not Find a npc with gutid :").append(id).toString());
    }

    /**
     * Searches the actor list first, then the team list, and acts on the first match. The frame is
     * taken as 1-based: frame - 1 is played unless that is negative, so 0 and 1 both play frame 0.
     * After playing, timer holds the action, which isPopFaceDone later passes to getFrameHeight.
     */
    public final void playNpcAction(int id, int action, int frame, int direction) {
        System.out.println(new StringBuffer().append("setNpcAction(").append(id).append(",").append(action).append(",").append(frame).append(",").append(direction).append(")").toString());

        int i;
        for (i = 0; i < this.gameCanvas.actorList.size(); ++i) {
            if (((GameObject) this.gameCanvas.actorList.get(i)).pid == id) {
                // Directions 2 and 3 both play with facing 3; direction 3 also sets level to 2 for
                // actors.
                byte facing = (byte) direction;
                if (direction == 2) {
                    facing = 3;
                }

                if (direction == 3) {
                    facing = 3;
                    ((GameObject) this.gameCanvas.actorList.get(i)).level = 2;
                }

                // Units whose type is from 300 to 400 inclusive always play action 0.
                if (((GameObject) this.gameCanvas.actorList.get(i)).type >= 300 && ((GameObject) this.gameCanvas.actorList.get(i)).type <= 400) {
                    action = 0;
                }

                // A unit without spriteData is left entirely unchanged.
                if (((GameObject) this.gameCanvas.actorList.get(i)).spriteData == null) {
                    return;
                }

                ((GameObject) this.gameCanvas.actorList.get(i)).spriteData.play(action, frame - 1 >= 0 ? frame - 1 : frame, facing);
                ((GameObject) this.gameCanvas.actorList.get(i)).timer = action;
                ((GameObject) this.gameCanvas.actorList.get(i)).direction = facing;
                ((GameObject) this.gameCanvas.actorList.get(i)).angle = 14;
                return;
            }
        }

        // The team branch also maps direction 2 to facing 3, but it does not handle direction 3 or
        // the type range, and it does not store direction.
        for (i = 0; i < Game.teamList.size(); ++i) {
            if (((GameObject) Game.teamList.get(i)).pid == id) {
                byte facing = (byte) direction;
                if (direction == 2) {
                    facing = 3;
                }

                if (((GameObject) Game.teamList.get(i)).spriteData == null) {
                    return;
                }

                ((GameObject) Game.teamList.get(i)).spriteData.play(action, frame - 1 >= 0 ? frame - 1 : frame, facing);
                ((GameObject) Game.teamList.get(i)).timer = action;
                ((GameObject) Game.teamList.get(i)).angle = 14;
                return;
            }
        }

        System.out.println(new StringBuffer().append("Wrong in setNpcAction()! do not find sb with gutid:").append(id).append(" in teamList").toString());
    }

    /**
     * Moves the first unit with the id, searching actors before team members; if none matches, it
     * only logs.
     */
    public final void placeNpc(int id, int x, int y) {
        int i;
        for (i = 0; i < this.npcList.size(); ++i) {
            if (((GameObject) this.npcList.get(i)).pid == id) {
                ((GameObject) this.npcList.get(i)).setPosition(x, y);
                return;
            }
        }

        for (i = 0; i < Game.teamList.size(); ++i) {
            if (((GameObject) Game.teamList.get(i)).pid == id) {
                ((GameObject) Game.teamList.get(i)).setPosition(x, y);
                return;
            }
        }

        System.out.println(new StringBuffer().append("Wrong in setNpcLocation! do not have the npc with gutid : ").append(id).toString());
    }

    /**
     * Same lookup order as placeNpc; the change itself is done by applyAttributeChange.
     */
    public final void changeNpcProperty(int id, int code, int mode, int value) {
        int i;
        for (i = 0; i < this.npcList.size(); ++i) {
            if (((GameObject) this.npcList.get(i)).pid == id) {
                applyAttributeChange((GameObject) this.npcList.get(i), code, mode, value);
                return;
            }
        }

        for (i = 0; i < Game.teamList.size(); ++i) {
            if (((GameObject) Game.teamList.get(i)).pid == id) {
                applyAttributeChange((GameObject) Game.teamList.get(i), code, mode, value);
                return;
            }
        }

        System.out.println(new StringBuffer().append("Wrong in setNpcLocation! do not have the npc with gutid : ").append(id).toString());
    }

    // mode 0 changes by a percentage, any other mode by an absolute amount
    private static void applyAttributeChange(GameObject obj, int code, int mode, int value) {
        // Codes 1 and 3 take their percentage from, and are capped at, exp and coins: with exp
        // 200, mode 0 and value 10, gold rises by 20 and never past 200. The other codes scale
        // their own field. Unknown codes change nothing.
        switch (code) {
            case 1:
                obj.gold += mode == 0 ? obj.exp * value / 100 : value;
                obj.gold = obj.gold > obj.exp ? obj.exp : obj.gold;
                break;
            // Code 2 has no cap: exp 200 with mode 0 and value 10 becomes 220, which also raises
            // the cap that code 1 uses.
            case 2:
                obj.exp += mode == 0 ? obj.exp * value / 100 : value;
                break;
            case 3:
                obj.startX += mode == 0 ? obj.coins * value / 100 : value;
                obj.startX = obj.startX > obj.coins ? obj.coins : obj.startX;
                break;
            case 4:
                obj.coins += mode == 0 ? obj.coins * value / 100 : value;
                break;
            // Percentages use integer division, which truncates toward zero: startY 15 with value
            // 10 adds 150 / 100 = 1.
            case 5:
                obj.startY += mode == 0 ? obj.startY * value / 100 : value;
                break;
            case 6:
                obj.minX += mode == 0 ? obj.minX * value / 100 : value;
                break;
            case 7:
                obj.maxX += mode == 0 ? obj.maxX * value / 100 : value;
                break;
            default:
        }
    }

    /**
     * Forwards the four values to Game.startMove with a fixed 1 in its fifth position;
     * isNpcMoveDone then advances the move.
     */
    public final void startNpcMove(int id, int first, int second, int third, int fourth) {
        int i;
        for (i = 0; i < this.npcList.size(); ++i) {
            if (((GameObject) this.npcList.get(i)).pid == id) {
                Game.startMove((GameObject) this.npcList.get(i), first, second, third, 1, fourth);
                return;
            }
        }

        for (i = 0; i < Game.teamList.size(); ++i) {
            if (((GameObject) Game.teamList.get(i)).pid == id) {
                Game.startMove((GameObject) Game.teamList.get(i), first, second, third, 1, fourth);
                return;
            }
        }

        System.out.println(new StringBuffer().append("Wrong in DreamGutAct::moveNpc() ! don't find the gutid:").append(id).toString());
    }

    /**
     * Each call advances the unit's move by one step through Game.advanceMove and returns that
     * result.
     */
    public final boolean isNpcMoveDone(int id) {
        int i;
        for (i = 0; i < this.npcList.size(); ++i) {
            if (((GameObject) this.npcList.get(i)).pid == id) {
                return Game.advanceMove((GameObject) this.npcList.get(i));
            }
        }

        for (i = 0; i < Game.teamList.size(); ++i) {
            if (((GameObject) Game.teamList.get(i)).pid == id) {
                return Game.advanceMove((GameObject) Game.teamList.get(i));
            }
        }

        // An id found in neither list reports the move as finished, so a wait on a missing unit
        // ends at once.
        System.out.println("Wrong in isMoveNpcEnd()! i can't find the Unit");
        return true;
    }

    /**
     * Entries are queued, and several can share an id; isPopFaceDone draws every matching entry on
     * each call.
     */
    public final void startPopFace(int id, int face, int frames) {
        // If either the list or the animator is missing, the list is replaced, dropping any queued
        // entries. The animator is loaded only once and reused after that.
        if (this.popFaces == null || this.popFaceAnimation == null) {
            this.popFaces = new ObjectList();
            if (this.popFaceAnimation == null) {
                this.popFaceAnimation = new FrameAnimator(new Sprite("/npc/phiz.j10"));
            }

            this.popFaceAnimation.setMode((byte) 0);
        }

        // entry: {id, face, frames, tick, list index, 1 if in the team list}
        int[] entry;
        // The list index in slot 4 is looked up once here, and slot 5 tells isPopFaceDone which list
        // it belongs to. If several team members share the id, the last one is used.
        if ((entry = new int[]{id, face, frames, 0, this.gameCanvas.indexOfGutId(id), 0})[4] == -1) {
            for (int i = 0; i < Game.teamList.size(); ++i) {
                if (((GameObject) Game.teamList.get(i)).pid == id) {
                    entry[4] = i;
                    entry[5] = 1;
                }
            }

            if (entry[4] == -1) {
                System.out.println(new StringBuffer().append("Wrong in setNpcPopFace! I can't find a npc with npcid = ").append(id).toString());
                return;
            }
        }

        // Nothing is added when the id is in neither list.
        this.popFaces.add(entry);
    }

    /**
     * popFaces must already exist, because it is created only by startPopFace. An empty list
     * reports done.
     */
    public final boolean isPopFaceDone(int id) {
        // Each matching entry is drawn and its tick advanced; with frames 30 the 30th call removes
        // it and returns true, and frames 0 finishes after the first draw.
        if (this.popFaces.size() == 0) {
            return true;
        } else {
            for (int i = 0; i < this.popFaces.size(); ++i) {
                if (((int[]) this.popFaces.get(i))[0] == id) {
                    int[] entry;
                    int x;
                    int y;
                    if ((entry = (int[]) this.popFaces.get(i))[5] == 0) {
                        // The face is placed to the right of the unit by the face frame width
                        // minus 2, and above it by the height of the unit's current sprite frame,
                        // which is indexed by its timer.
                        x = ((GameObject) this.npcList.get(entry[4])).posX + this.popFaceAnimation.getFrameWidth(entry[1]) - 2;
                        y = ((GameObject) this.npcList.get(entry[4])).posY - ((GameObject) this.npcList.get(entry[4])).spriteData.getFrameHeight(((GameObject) this.npcList.get(entry[4])).timer);
                    } else {
                        x = ((GameObject) Game.teamList.get(entry[4])).posX + this.popFaceAnimation.getFrameWidth(entry[1]) - 2;
                        y = ((GameObject) Game.teamList.get(entry[4])).posY - ((GameObject) Game.teamList.get(entry[4])).spriteData.getFrameHeight(((GameObject) Game.teamList.get(entry[4])).timer);
                    }

                    // On maps narrower than 320 the drawing is shifted to centre the map: width
                    // 200 shifts by 60, and the shift is undone after drawing.
                    if (Game.background.pixelWidth < 320) {
                        Game.screenGraphics.translate((320 - Game.background.pixelWidth) / 2, 0);
                    }

                    // The tick modulo (last frame index + 1) loops the face animation for as long
                    // as the entry lives.
                    this.popFaceAnimation.drawFrame(Game.screenGraphics, x - MapView.cameraX, y - MapView.cameraY, entry[1], entry[3] % (this.popFaceAnimation.getLastFrameIndex(entry[1]) + 1));
                    if (Game.background.pixelWidth < 320) {
                        Game.screenGraphics.translate(-(320 - Game.background.pixelWidth) / 2, 0);
                    }

                    // After entry[3] reaches entry[2] the entry is removed and the tick reset;
                    // later entries in the list are not visited on that call.
                    ++entry[3];
                    if (entry[3] >= entry[2]) {
                        entry[3] = 0;
                        this.popFaces.removeAt(i);
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public final void addBagItem(int x, int y) {
        Game.addToInventory(x, y);
    }

    public final void removeBagItem(int x, int y) {
        Game.consumeItemById(x, y);
    }

    public final void equipNpcItem(int first, int second, int third, int height) {
        this.gameCanvas.equipFromBag(first, second, third);
    }

    public final void unequipNpcItem(int first, int second) {
        this.gameCanvas.unequipItem(first, second);
    }

    public final void giveNpcSkill(int first, int second, int third) {
        this.gameCanvas.applyHeroEffect(first, second, third);
    }

    public final void joinTeam(int value) {
        this.gameCanvas.addToTeam(value);
    }

    public final void leaveTeam(int id) {
        this.gameCanvas.releaseHero(id);
    }

    /**
     * Starts a zero-length transition tagged with reason 3 and stores the script data in public
     * fields. autoBattle is created on first use and kept. isRealWarDone needs both the static
     * RenderUtil.warEnded and scriptReady.
     */
    public final void beginRealWar(int scriptId, int[] scriptValues, int[] scriptFlags) {
        this.gameCanvas.startTransition(0, 0, 0, false);
        this.gameCanvas.transitionReason = 3;
        this.scriptId = scriptId;
        this.scriptValues = scriptValues;
        this.scriptFlags = scriptFlags;
        if (this.gameCanvas.autoBattle == null) {
            this.gameCanvas.autoBattle = new RenderUtil(this.gameCanvas);
        }

        // Among the teach calls, only this method creates autoBattle, so the teach calls that use
        // it need a prior beginRealWar.
        this.gameCanvas.autoBattle.started = true;
    }

    /**
     * Both conditions are read on every poll and are not reset here.
     */
    public final boolean isRealWarDone() {
        return RenderUtil.warEnded && this.scriptReady;
    }

    /**
     * Like beginRealWar but tagged with reason 4; it does not create autoBattle.
     */
    public final void beginTeachInitWar(int scriptId, int[] scriptValues, int[] scriptFlags) {
        this.gameCanvas.startTransition(0, 0, 0, false);
        this.gameCanvas.transitionReason = 4;
        this.scriptId = scriptId;
        this.scriptValues = scriptValues;
        this.scriptFlags = scriptFlags;
        // Clearing scriptFinished makes isTeachInitWarDone wait until it is set true again.
        this.scriptFinished = false;
    }

    public final boolean isTeachInitWarDone() {
        return this.scriptFinished;
    }

    /**
     * Expects gameCanvas.autoBattle to exist; in this class only beginRealWar creates it.
     */
    public final void beginTeachEndWar() {
        this.gameCanvas.autoBattle.teachEndWar(Game.teamList);
        this.sceneEnded = false;
        this.sceneStarted = true;
        RenderUtil.tutorialEnded = true;
        this.gameCanvas.autoBattle.paused = false;
    }

    /**
     * Returns true only once per beginTeachEndWar, after sceneEnded has been set.
     */
    public final boolean isTeachEndWarDone() {
        if (this.sceneEnded && this.sceneStarted) {
            this.sceneStarted = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * This and the teach calls below hand their values to autoBattle, and each done check asks
     * autoBattle whether that lesson is complete.
     */
    public final void beginTeachAttack(int first, int second, int third, int fourth, int fifth, int sixth, int seventh) {
        this.gameCanvas.autoBattle.teachAttack(first, second, third, fourth, fifth, sixth);
    }

    public final boolean isTeachAttackDone() {
        return this.gameCanvas.autoBattle.attackTaught();
    }

    public final boolean isTeachBeAttackedDone() {
        return this.gameCanvas.autoBattle.hurtTaught();
    }

    /**
     * The second argument is passed in both the first and third positions of teachUseItem, with
     * the first argument between them.
     */
    public final void beginTeachUseItem(int first, int second) {
        this.gameCanvas.autoBattle.teachUseItem(second, first, second);
    }

    public final boolean isTeachUseItemDone() {
        return this.gameCanvas.autoBattle.itemUseTaught();
    }

    public final void beginTeachDefend(int value) {
        this.gameCanvas.autoBattle.teachDefend(value);
    }

    public final boolean isTeachDefendDone(int value) {
        return this.gameCanvas.autoBattle.defendChosen(value);
    }

    public final void beginTeachDie(int value) {
        this.gameCanvas.autoBattle.teachDie(value);
    }

    public final boolean isTeachDieDone(int value) {
        return this.gameCanvas.autoBattle.enemyGone(value);
    }

    public final void beginTeachBaseAction(int first, int second, int third) {
        this.gameCanvas.autoBattle.teachWarSelectBaseAction(first, second, third);
    }

    public final boolean isTeachBaseActionDone() {
        return this.gameCanvas.autoBattle.baseActionTaught();
    }

    public final void beginTeachSkillAction(int first, int second, int third) {
        this.gameCanvas.autoBattle.teachWarSelectSkillAction(first, second, third);
    }

    public final boolean isTeachSkillActionDone() {
        return this.gameCanvas.autoBattle.skillActionTaught();
    }

    public final void beginTeachBeAttacked(int first, int second, int third, int fourth) {
        this.gameCanvas.autoBattle.teachBeAttacked(first, second);
    }

    public final void beginTeachItemAction(int first, int second, int third) {
        this.gameCanvas.autoBattle.teachWarSelectItemAction(first, second, third);
    }

    public final boolean isTeachItemActionDone() {
        return this.gameCanvas.autoBattle.itemActionTaught();
    }

    public final void beginTeachSetObject(int first, int second) {
        this.gameCanvas.autoBattle.teachWarSetObject(first, second);
    }

    public final boolean isTeachSetObjectDone() {
        return this.gameCanvas.autoBattle.targetTaught();
    }

    /**
     * Duplicate ids are kept as separate entries; isWaitOver counts down only the first one, so
     * later ones wait behind it.
     */
    public final void startWait(int id, int count) {
        if (this.timedEffects == null) {
            this.timedEffects = new ObjectList();
        }

        this.timedEffects.add(new int[]{id, count});
    }

    /**
     * Counts down the entry startWait added for this id and returns true on the count-th call,
     * removing it: with count 3 the calls give false, false, true. A count of 0 or less gives true
     * on the first call, and an id with no entry gives false. timedEffects is only created by
     * startWait.
     */
    public final boolean isWaitOver(int id) {
        for (int i = 0; i < this.timedEffects.size(); ++i) {
            int[] entry;
            if ((entry = (int[]) this.timedEffects.get(i))[0] == id) {
                // The test reads the count before the decrement: 3 gives false and leaves 2, 2
                // gives false and leaves 1, and 1 gives true.
                if (entry[1]-- <= 1) {
                    this.timedEffects.removeAt(i);
                    return true;
                }

                return false;
            }
        }

        return false;
    }

    /**
     * The text with id i is laid out through Game.layoutText, whose returned height plus one
     * corner height becomes the frame height, with a minimum of two corner heights. Text is then
     * drawn from Game.hpBar rather than popupLines. An autoClose of 0 lets the confirm key close
     * the popup.
     */
    public final void openPopup(int i, int frames, int autoClose) {
        this.popupHeight = Game.layoutText(Game.dialogTitle, i) + Game.spriteRects[0][Game.COL_HEIGHT];
        // The raw text height is kept separately so isPopupClosed can centre the text inside the
        // taller frame.
        this.popupTextHeight = Game.layoutText(Game.dialogTitle, i);
        if (this.popupHeight < 2 * Game.spriteRects[0][Game.COL_HEIGHT]) {
            this.popupHeight = 2 * Game.spriteRects[0][Game.COL_HEIGHT];
        }
        popupWidth = Game.panelWidth + 2 * Game.spriteRects[0][Game.COL_WIDTH];
        this.popupFrames = frames;
        this.popupAutoClose = autoClose;
        // Turns off auto colouring on Game.hpBar, which image-mode popups draw from.
        Game.hpBar.setAutoColor(false);
        this.popupUseImage = true;
        this.popupActive = true;
    }

    /**
     * Shows one line of text. The frame height is the line count plus two, times the font height,
     * so one line at font height 16 gives 48, with a minimum of two corner heights. The width fits
     * the string plus two corner widths.
     */
    public final void showPopupText(String text, int frames, boolean autoClose) {
        ObjectList lines;
        (lines = new ObjectList()).add(text);
        int closeValue;
        // autoClose true is stored as 0, which allows the confirm key to close the popup early;
        // false is stored as 1, so only the frame count closes it.
        if (autoClose) {
            closeValue = 0;
        } else {
            closeValue = 1;
        }

        int closeCopy = closeValue;
        int frameCount = frames;
        ObjectList list = lines;

        NpcManager self = this;
        self.popupLines = list;
        self.popupHeight = Game.smallFont.getHeight() * list.size() + 2 * Game.smallFont.getHeight();

        self.popupWidth = Game.smallFont.stringWidth((String)list.get(0)) + 2 * Game.spriteRects[0][Game.COL_WIDTH];

        if (self.popupHeight < 2 * Game.spriteRects[0][Game.COL_HEIGHT]) {
            self.popupHeight = 2 * Game.spriteRects[0][Game.COL_HEIGHT];
        }

        self.popupFrames = frameCount;
        self.popupAutoClose = closeCopy;
        self.popupUseImage = false;
        self.popupActive = true;
    }

    /**
     * Polled once per frame after openPopup or showPopupText. It returns true at once if no popup
     * is active, or if a text popup has no lines.
     */
    public final boolean isPopupClosed() {
        boolean useImage = this.popupUseImage;
        NpcManager self = this;
        if (!self.popupActive) {
            return true;
        }
        if (self.popupLines == null && !useImage) {
            return true;
        }

        // Prints the phase on every call.
        System.out.println("step == " + self.popupStep);
        switch (self.popupStep) {
            case 0:
                // the window grows over popupSteps frames
                int width = 3 * Game.spriteRects[0][Game.COL_WIDTH] + self.popupStepCount * (self.popupWidth - 3 * Game.spriteRects[0][Game.COL_WIDTH]) / self.popupSteps;
                // Width and height grow linearly from the minimum frame to the full size. With a
                // corner width of 8, popupWidth 200 and 3 steps, the widths are 24, 82, 141 and
                // 200. Height adds the remainder term: a 34-pixel difference at step 1 gives 11 +
                // 1, so 16 + 12 = 28.
                int height = 2 * Game.spriteRects[0][Game.COL_HEIGHT] + self.popupStepCount * (self.popupHeight - 2 * Game.spriteRects[0][Game.COL_HEIGHT]) / self.popupSteps + self.popupStepCount * (self.popupHeight - 2 * Game.spriteRects[0][Game.COL_HEIGHT]) % self.popupSteps;
                Game.drawHudPanel((320 - width) / 2, (240 - height) / 2, width, height);
                // The phase advances only after the full-size frame has been drawn; popupStepCount
                // is reset in phase 2.
                if (self.popupStepCount == self.popupSteps) {
                    self.popupStep++;
                }

                self.popupStepCount++;
                self.popupTicks = 0;
                break;
            // Phase 1 draws the finished frame and its text on each call until the frame count
            // runs out.
            case 1:
                Game.drawHudPanel((320 - self.popupWidth) / 2, (240 - self.popupHeight) / 2, self.popupWidth, self.popupHeight);
                int line;
                if (useImage) {
                    Game.drawTextLines(Game.hpBar, 1, (320 - self.popupWidth) / 2 + Game.spriteRects[0][Game.COL_WIDTH], 0 + (240 - self.popupTextHeight) / 2, 4, 16777215);
                } else {
                    for (line = 0; line < self.popupLines.size(); line++) {
                        Game.screenGraphics.setColor(16777215);
                        Tools.drawText(Game.screenGraphics, (String)self.popupLines.get(line), (320 - self.popupWidth) / 2 + Game.spriteRects[0][Game.COL_WIDTH], 6 + (240 - self.popupHeight) / 2 + Game.spriteRects[0][Game.COL_HEIGHT] / 2 + line * (Game.smallFont.getHeight() + 1), 20);
                    }
                }

                // The count is decremented before the test, so frames of 0 or less never reach 0
                // here, and only the confirm key can end the popup, which needs popupAutoClose 0.
                self.popupFrames--;
                if (self.popupFrames == 0) {
                    self.popupStep++;
                }

                self.popupTicks++;
                break;
            // Phase 2 clears the popup state, so the next open starts growing from scratch.
            case 2:
                self.popupStepCount = 0;
                self.popupFrames = 0;
                self.popupStep = 0;
                self.popupLines = null;
                self.popupActive = false;
                // In scene 17, closing a popup also decrements gameCanvas.pendingCount.
                if (Game.currentScene == 17) {
                    self.gameCanvas.pendingCount--;
                }
                return true;
        }

        // The key is accepted only in phase 1 and after more than 4 display frames; a press then
        // skips straight to phase 2 on the next call.
        if (self.popupAutoClose == 0 && self.popupStep == 1 && self.popupTicks > 4 && KeyHandler.isPressed(12320)) {
            self.popupStep = 2;
        }

        return false;
    }

    /**
     * Each row is {face id for getFaceName, row type, text id for layoutTextWith}. The first row's
     * type 0 or 1 starts at state 0 from row 0, and type 2 or 3 sets state -1. Any other type
     * leaves dialogState as it was.
     */
    public final void openDialog(int[][] dialogOptions) {
        this.dialogOptions = dialogOptions;
        if (dialogOptions[0][1] != 3 && dialogOptions[0][1] != 2) {
            if (dialogOptions[0][1] == 1 || dialogOptions[0][1] == 0) {
                this.dialogState = 0;
                this.dialogNext = this.dialogCurrent = 0;
            }
        } else {
            this.dialogState = -1;
            this.dialogNext = 0;
        }

        // Holds the speaker name for the panel title; a new button sprite is also loaded on every
        // open.
        this.dialogText = Game.getFaceName(dialogOptions[0][0], 1);
        this.dialogTextX = 10;
        this.bubbles[1].setAutoColor(false);
        this.dialogButton = new FrameAnimator(new Sprite("/UI/buttom.j10"));
    }

    /**
     * One call per frame advances the dialog state machine; the call after state 4 is reached
     * resets every dialog field and returns true.
     */
    public final boolean isDialogDone() {
        if (this.dialogState == 4) {
            this.dialogState = -1;
            this.dialogNext = 0;
            this.dialogCurrent = 0;
            this.dialogWaiting = false;
            this.dialogImage = null;
            this.dialogButton = null;
            return true;
        } else {
            switch (this.dialogState) {
                // State 0 lays out the current row's text into bubble 1, 302 wide and
                // dialogLineBlock high, and restarts at the first text step. It goes to state 2
                // directly if dialogWaiting is already set; otherwise it resets dialogTick and
                // goes to state 1.
                case 0:
                    if (this.dialogWaiting) {
                        this.dialogState = 2;
                    } else {
                        this.dialogTick = 0;
                        this.dialogState = 1;
                    }

                    // totalChars is whatever layoutTextWith returns, and the press handling
                    // compares visibleChars against it.
                    this.totalChars = Game.layoutTextWith(Game.dialogTitle, this.bubbles[1], this.dialogOptions[this.dialogCurrent][2], 0 + this.dialogTextWidth, this.dialogLineBlock);
                    this.visibleChars = 1;
                    this.dialogText = Game.getFaceName(this.dialogOptions[this.dialogNext][0], 1);
                    break;
                // State 1 lasts dialogTickLimit calls, 2 by default; on the last one it enters
                // state 2 and sets dialogWaiting and dialogTyped.
                case 1:
                    this.dialogTick++;
                    if (this.dialogTick == this.dialogTickLimit) {
                        this.dialogState++;
                        this.dialogWaiting = true;
                        this.dialogTyped = true;
                    }

                    // The tick and limit are passed to drawTiledImage as the slide-in progress
                    // before the panel is drawn at the bottom of the screen.
                    Tools.drawTiledImage(Game.screenGraphics, null, 0, 0, this.dialogTick, this.dialogTickLimit, 2, 20);
                    Game.drawTitledPanel(0, 240 - this.dialogPanelHeight, 320, this.dialogPanelHeight, this.dialogText);
                    Game.drawTextLines(this.bubbles[1], this.visibleChars, this.dialogTextX, 240 - this.dialogPanelHeight + Game.smallFont.getHeight() + 9, 1, 26184);
                    break;
                // State 2 redraws the panel and text every call and clears dialogTyped, so
                // dialogTyped only blocks the text step in the call where state 1 hands over to
                // state 2.
                case 2:
                    if (this.dialogTyped) {
                        this.dialogTyped = false;
                    }

                    Game.drawTitledPanel(0, 240 - this.dialogPanelHeight, 320, this.dialogPanelHeight, this.dialogText);
                    Game.drawTextLines(this.bubbles[1], this.visibleChars, this.dialogTextX, 240 - this.dialogPanelHeight + 9 + Game.smallFont.getHeight(), 1, 26184);
                    // The button icon appears bottom right only once the press delay has run out.
                    if (this.dialogWaitFrames < 0) {
                        this.dialogButton.draw(Game.screenGraphics, 320 - Game.spriteRects[0][Game.COL_WIDTH] / 2 - 1, 233);
                        this.dialogButton.advance();
                    }
                    break;
                case 4:
                    this.dialogTick = 0;
                    Game.input.update();
            }

            --this.dialogWaitFrames;
            // A press is accepted only in state 2 with the delay run out. It first steps
            // visibleChars toward totalChars; once every step is shown, a press moves to the next
            // row, and after the last row it sets state 4.
            if (this.dialogState == 2 && this.dialogWaitFrames < 0 && KeyHandler.isPressed(12320)) {
                this.dialogWaitFrames = 5;
                if (this.visibleChars < this.totalChars) {
                    if (!this.dialogTyped) {
                        this.visibleChars++;
                    }
                } else if (++this.dialogNext >= this.dialogOptions.length) {
                    // Past the last row: the next call takes the reset branch and returns true.
                    this.dialogNext = 0;
                    this.dialogState = 4;
                } else {
                    this.dialogText = Game.getFaceName(this.dialogOptions[this.dialogNext][0], 1);
                    // Only row types 0 and 1 lay out new text through state 0; other types just
                    // change the speaker name and keep the current text in state 2.
                    if (this.dialogOptions[this.dialogNext][1] == 1 || this.dialogOptions[this.dialogNext][1] == 0) {
                        this.dialogState = 0;
                        this.dialogWaiting = false;
                        this.dialogNext = this.dialogCurrent = this.dialogNext;
                    }

                    this.dialogTextX = 10;
                }

                Game.input.update();
            }

            return false;
        }
    }

    /**
     * Only asks the canvas to repaint; isSaveWindowDone then waits for gameCanvas.isLoading to
     * become true.
     */
    public final void beginSaveWindow() {
        this.gameCanvas.repaint();
    }

    /**
     * On completion it also clears Game.pendingScript.
     */
    public final boolean isSaveWindowDone() {
        if (this.gameCanvas.isLoading()) {
            Game.pendingScript = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * color is ARGB. Only a top byte of 0xFF or 0x00 is accepted; any other alpha leaves
     * everything unchanged.
     */
    public final void setFrontTint(int color) {
        // -16777216 is 0xFF000000, the mask for the top byte.
        if ((color & -16777216) != -16777216 && (color & -16777216) != 0) {
            return;
        }

        this.camera.tinted = true;
        this.camera.tintColor = color & 16777215;
        // The mask after the shift removes sign extension: 0xFF336699 gives tintColor 0x336699 and
        // tintAlpha 255.
        this.camera.tintAlpha = color >> 24 & 255;
        this.textColor = color & 16777215;
    }

    /**
     * textColor is not restored, so a later isScreenFlushDone with startId 0 can reapply the old
     * colour.
     */
    public final void restoreFrontTint() {
        this.camera.tinted = false;
        this.camera.tintColor = 16777215;
        this.camera.tintAlpha = 0;
    }

    /**
     * duration must be positive, which also keeps the divisions in isFloatingTextDone valid. The
     * first call creates the list and preloads text through LyricView.preload.
     */
    public final void startFloatingText(int textId, int x, int y, int targetX, int targetY, int duration) {
        if (duration <= 0) {
            System.out.println("Wrong in DreamGutAct::paintString()! the frame is minus");
            return;
        }

        if (this.floatingTexts == null) {
            this.floatingTexts = new ObjectList();
            LyricView.preload(Game.dialogTitle);
        }

        int bubble = 0;

        // Picks the lowest slot that no live entry holds, starting from slot 0.
        if (floatingTexts.size() == 0) {
            bubble = 0;
        } else {
            for (int slot = 0; slot < this.slotCount; slot++) {
                boolean used = false;
                for (int j = 0; j < this.floatingTexts.size(); j++) {
                    if (slot == ((int[]) this.floatingTexts.get(j))[0]) {
                        used = true;
                    }
                }

                if (!used) {
                    bubble = slot;
                    break;
                }
            }
        }

        if (bubble == -1) {
            System.out.println("Wrong in DreamGutAct::paintString()! all the word has been emploied");
            return;
        }

        // entry: {slot, textId, fromX, fromY, toX, toY, duration, tick}
        int[] entry = new int[]{bubble, textId, x, y, targetX, targetY, duration, 0};
        this.floatingTexts.add(entry);

        // The text is laid out into the chosen bubble with full-screen bounds, replacing whatever
        // that bubble held before.
        Game.layoutTextWith(Game.dialogTitle, this.bubbles[bubble], entry[1], 320, 240);

        // The second fade value is a fifth of the duration: duration 50 gives 100 / 10 = 10.
        this.bubbles[bubble].startFade(textColor, duration, (duration << 1) / 10);

        this.bubbles[bubble].setAutoColor(true);
    }

    /**
     * Advances the first entry with the text id. The tick is raised before the test, so duration
     * 10 draws on ten calls and returns true on the eleventh. floatingTexts must already exist,
     * and an unknown id returns false.
     */
    public final boolean isFloatingTextDone(int textId) {
        int i;
        for (i = 0; i < this.floatingTexts.size(); ++i) {
            if (((int[]) this.floatingTexts.get(i))[1] == textId) {
                int[] entry;
                int[] current = entry = (int[]) this.floatingTexts.get(i);
                // Position is linear in tick / duration: from x 0 to 100 over duration 10, tick 1
                // draws at 10 and tick 10 at 100.
                ++entry[7];
                if (current[7] > current[6]) {
                    this.bubbles[current[0]].setAutoColor(false);
                    this.floatingTexts.removeAt(i);
                    return true;
                }

                // Finishing also turns off auto colouring on the bubble, so the slot is freed for
                // reuse.
                this.bubbles[current[0]].drawAt(Game.screenGraphics, 1, current[2] + (current[4] - current[2]) * current[7] / current[6], current[3] + (current[5] - current[3]) * current[7] / current[6]);
                return false;
            }
        }

        return false;
    }

    /**
     * Clears any map tint, then starts a timed transition tagged with reason 5. The colour is kept
     * in textColor and startId in sceneStartId for isScreenFlushDone.
     */
    public final void startScreenFlush(int startId, int color, int duration) {
        this.restoreFrontTint();
        this.gameCanvas.startTransition(duration, color, startId, true);
        this.gameCanvas.transitionReason = 5;
        this.textColor = color;
        this.sceneStartId = startId;
    }

    /**
     * Once the scene transition is over, a startId of 0 reapplies textColor as the map tint;
     * through setFrontTint this only takes effect for alpha 0xFF or 0x00.
     */
    public final boolean isScreenFlushDone() {
        if (!this.gameCanvas.transitionRunning && this.sceneStartId == 0) {
            this.setFrontTint(this.textColor);
        }

        if (!this.gameCanvas.transitionRunning) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks loading as finished whatever value is passed.
     */
    public final void skipNextLoading(int value) {
        // setLoadingTip, as ScriptAction.markRedraw.
        this.gameCanvas.loadingFinished = true;
    }

    /**
     * Builds a resource path from the track number, so track 3 plays /music/sg3.mid.
     */
    public final void playTrack(int track) {
        this.gameCanvas.playMusic(new StringBuffer().append("/music/sg").append(track).append(".mid").toString());
        this.gameCanvas.updateMusic();
    }

    /**
     * index is 1-based: index 1 sets keyStates[0], and any nonzero value stores true.
     */
    public final void setAppearFlag(int index, int value) {
        this.gameCanvas.keyStates[index - 1] = value != 0;
    }

    /**
     * Builds the item entry, then raises bonus one at a time until it reaches level. Each raise
     * replaces every levels value with RenderUtil.scale(getValue(i), 10), so the scaling runs
     * level minus the starting bonus times. If bonus already meets level, the entry is added
     * unscaled.
     */
    public final void addLeveledItem(int type, int flag, int level) {
        ScriptEntry entry;
        (entry = new ScriptEntry(type, Game.itemTable, Game.assets)).flag = flag;
        int targetLevel = level;

        // Each pass reads getValue(i) afresh, so repeated passes build on the previous pass's
        // values only as far as getValue reflects levels.
        for (; entry.bonus < targetLevel; ++entry.bonus) {
            for (int i = 0; i < entry.levels.length; ++i) {
                entry.levels[i] = RenderUtil.scale(entry.getValue(i), 10);
            }
        }

        Game.addToBag(entry);
    }

}

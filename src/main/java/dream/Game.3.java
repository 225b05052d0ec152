/*
 * Runs the game on a Canvas with its own frame loop, and holds the per-state screen routines the
 * loop draws through. Each pass of run() first handles a finished charge request from battleInfo,
 * then updates input, repaints and waits until frameDelay has passed. The screen routines cover
 * loading, the help and title screen, the result screen, the map frame and the battle screen. They
 * share state through static fields such as screenGraphics, input, hpBar, background and
 * eventQueue, and they hand over control by setting currentState. Charge counters live in
 * flagTable and are written back to a RecordStore after each change; drawing assumes a 320 by 240
 * screen and resets the clip before most drawing calls.
 */
package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import unnamed.Sprite;
import unnamed.GameObject;
import unnamed.HeroUnit;
import unnamed.FrameAnimator;
import unnamed.ObjectList;
import unnamed.Tools;
import unnamed.KeyHandler;
import unnamed.ScriptAction;
import unnamed.NpcManager;
import unnamed.RenderUtil;
import unnamed.Monster2;
import unnamed.MapView;
import unnamed.ScriptPlayer;
import unnamed.FlagTable;
import unnamed.LyricView;

public final class Game extends Canvas implements GameConfig, Runnable {
    public static boolean debugMode = false;
    public static boolean running2 = true;
    public static boolean cheatMode = false;
    public String hintText = null;
    public String lastText = null;
    /**
     * Minimum milliseconds per loop pass: run() yields until this much time has gone by since the
     * pass began, so 80 allows at most 12.5 passes per second.
     */
    public long frameDelay = 80L;
    private boolean running = true;
    /**
     * Counted down by one per frame while it is positive, so it never goes below zero here.
     */
    private long frameTime;
    public static Graphics screenGraphics;
    public static Font smallFont = Font.getFont(0, 0, 8);
    private static String saveRecordName = "ddup_charge_save";
    public int result;
    private Image loadingImage;
    private FrameAnimator loadingAnim;
    public static int spacingSmall = 2;
    public static int STAT_MP = 3;
    public static int rowHeight = 12;
    public static int LINE_SPACING = 14;
    public static int ROW_HERO = 4;
    public static int ROW_ENEMY = 16;
    public static int ITEM_SIZE = 18;
    public static int ROW_SKILL = 44;
    public static int panelHeight = 208;
    public static boolean autoMoveActive;
    public boolean active2;
    private static boolean[] enabledFlags;
    private static boolean[] flashVisible;
    public static String[][] dialogText;
    private static short[][] boxData;
    public ObjectList heroList;
    public ObjectList actorList;
    public ObjectList bufferList;
    public static Cursor renderer;
    public HeroUnit hero;
    public GameObject focusSprite;
    public static int boxCount;
    public String chapterName = ((Game) null).savedMapPath;
    public String currentMapPath = ((Game) null).savedMapPath;
    /**
     * -1 in both coordinates means no cursor position; initTitle puts both back to -1.
     */
    private int cursorX = -1;
    private int cursorY = -1;
    private static boolean collisionHit;
    public static MapView background;
    public static KeyHandler input;
    public static LyricView hpBar;
    private static String expectedTag;
    public static boolean canInput;
    public static ScriptAction dialogState2;
    public static ScriptPlayer eventQueue;
    public static NpcManager messageBox;
    public static int currentState;
    private static boolean needsRepaint;
    public static int menuIndex;
    private static int animTick;
    private byte phase;
    /**
     * initTitle copies these values, in this order, into menuItems as Integer objects.
     */
    private int[] menuOptions = {2, 3, 4, 5, 6, 7, 8};
    private boolean loaded;
    public static int fadeAlpha;
    public static int offsetY;
    public static int offsetX;
    public static int frameCount;
    public static int mode;
    public static int fadeAlpha2;
    public int idleTicks;
    public int cursorRow;
    public int cursorCol;
    public static boolean needsRedraw;
    private SmsSender battleInfo;
    private static int animFrame2;
    public boolean loadingFinished;
    private FrameAnimator backdropSprite;
    private Image titleImage;
    private Image menuImage;
    private ObjectList menuItems;
    private int introFrame;
    public int frameIndex;
    private int resultCode;
    String helpTitle;
    public boolean fadeOutDone;
    public boolean busy4;
    public boolean eventPending;
    public boolean inputLocked;
    private Image bannerImage;
    public RenderUtil autoBattle;
    private boolean hasEvent;
    /**
     * Left null when the args passed to setEvent start with 1001.
     */
    private int[] eventArgs;
    private int[] eventValues;
    private int fadeStep;
    private int fadeFrames;
    private int fadeCounter;
    /**
     * 0 moves the black bars in, 1 holds them, 2 moves them out and then sets fadeOutDone;
     * fadeCounter counts frames within a phase out of fadeFrames.
     */
    private int fadePhase;
    public boolean inBattle;
    private static boolean pendingTick;
    private boolean dialogConfirmed;
    private static String currentEvent;
    /**
     * helpScrollOffset, helpLinesPerPage and helpLineCount page through the segments of hpBar on
     * the help screen.
     */
    int helpScrollOffset;
    int helpLinesPerPage;
    int helpLineCount;
    /**
     * run() also uses this value as an index into flagTable and recordData, not only as a key
     * code.
     */
    public static int lastKeyCode;
    /**
     * Indexed by charge entry; element 1 is the value merged into byte 1 of that entry in
     * flagTable once its charges run out.
     */
    private byte[][] recordData;
    /**
     * Four bytes per entry; run() writes the whole array as record 1 of the save store.
     */
    private static byte[] flagTable;

    private static void drawText(int color, String text, int x, int y) {
        screenGraphics.setColor(color);
        // The clip covers only the string's bounding box, so any later drawing stays inside it
        // until the clip is reset; anchor 20 is Graphics.TOP|Graphics.LEFT.
        screenGraphics.setClip(x, y, smallFont.stringWidth(text), smallFont.getHeight());
        screenGraphics.drawString(text, x, y, 20);
    }

    /**
     * The loop ends when running turns false, and then the application is destroyed through
     * MainMidlet.mid.
     */
    public final void run() {
        Thread.yield();
        while (this.running) {
            long currentTimeMillis = System.currentTimeMillis();
            Game game = this;
            // needsRedraw together with battleInfo.finished marks a completed charge request; both
            // needsRedraw and pendingTick are cleared at the end of the block, so it runs once per
            // request.
            if (needsRedraw && game.battleInfo.finished) {
                input.reset();
                Game handle = game;
                // Without smsAvailable the else branch only shows segment 10 of the word script
                // and leaves flagTable untouched.
                if ((!game.battleInfo.smsAvailable ? 0 : 1) != 0) {
                    int index = lastKeyCode;
                    Game target = game;
                    // each entry of flagTable takes four bytes; byte 3 counts the remaining charges
                    if (--flagTable[(index << 2) + 3] <= 0) {
                        // When the count reaches zero, -1 in recordData overwrites byte 1 and any
                        // other value is added to it; for example byte 1 = 2 plus a record value
                        // of 3 gives 5.
                        if (target.recordData[index][1] == -1) {
                            flagTable[(index << 2) + 1] = target.recordData[index][1];
                        } else {
                            flagTable[(index << 2) + 1] += target.recordData[index][1];
                        }
                        target.dialogConfirmed = true;
                    } else {
                        // Charges are still left: the dialog shows segment 3 with the parameter
                        // "104", and paging starts again from the top.
                        hpBar.reset();
                        hpBar.loadFromResource("/script/word.txt", 3, "104");
                        hpBar.layout(smallFont, 4, 300, 1000);
                        target.helpScrollOffset = 0;
                        target.helpLineCount = hpBar.getSegmentCount();
                        target.helpLinesPerPage = (0 - (statTable[0][STAT_MP] << 1) - statTable[ROW_ENEMY][STAT_MP] - 10) / (smallFont.getHeight() + 3);
                        hpBar.setHighlightEnabled(false);
                        target.dialogConfirmed = false;
                    }
                    try {
                        RecordStore store;
                        (store = RecordStore.openRecordStore(saveRecordName, true)).setRecord(1, flagTable, 0, flagTable.length);
                    } catch (Exception exception5) {
                        exception5.printStackTrace();
                    }
                    // Checked again after saving; a used-up entry 0 also sets autoBattle.active2,
                    // entries 0 and 4 call addItem2 with their amounts, and every used-up entry
                    // shows segment 9 with its index.
                    if (flagTable[(lastKeyCode << 2) + 3] <= 0) {
                        switch (lastKeyCode) {
                            case 0:
                                game.autoBattle.active2 = true;
                                addItem2(-1, 3000);
                                break;
                            case 4:
                                addItem2(-1, 8000);
                            default:
                                break;
                        }
                        hpBar.reset();
                        hpBar.loadFromResource("/script/word.txt", 9, Integer.toString(lastKeyCode));
                        game.dialogConfirmed = true;
                    }
                } else {
                    hpBar.load("/script/word.txt", 10);
                    game.dialogConfirmed = false;
                }
                // Runs for every branch above, so the layout and paging values set inside the
                // remaining-charges branch are overwritten here with the same calculation.
                hpBar.layout(smallFont, 4, 300, 1000);
                game.helpScrollOffset = 0;
                game.helpLineCount = hpBar.getSegmentCount();
                game.helpLinesPerPage = (0 - (statTable[0][STAT_MP] << 1) - statTable[ROW_ENEMY][STAT_MP] - 10) / (smallFont.getHeight() + 3);
                hpBar.setHighlightEnabled(false);
                needsRedraw = false;
                pendingTick = false;
            }
            if (this.frameTime > 0L) {
                this.frameTime--;
            }
            input.update();
            Game self = this;
            this.repaint();
            self.serviceRepaints();
            // Busy-waits with Thread.yield instead of sleeping; a pass that took longer than
            // frameDelay starts the next one at once, and lost time is not made up.
            while (System.currentTimeMillis() - currentTimeMillis < this.frameDelay) {
                Thread.yield();
            }
            System.currentTimeMillis();
            // At 80 ms per pass, 100000 passes means a forced collection about every 8000 seconds,
            // roughly 2.2 hours.
            if (++animFrame2 % 100000 == 0) {
                System.gc();
            }
        }
        MainMidlet.mid.destroyApp(true);
    }

    /**
     * Resets the fade and offset counters on every call, then draws one loading frame while
     * loadingFinished is false, and releases the loading assets once phase reaches 100.
     */
    private void loadLoadingScreen() {
        fadeAlpha = 0;
        offsetY = 0;
        offsetX = 0;
        frameCount = 0;
        mode = 0;
        fadeAlpha2 = 0;
        if (!this.loadingFinished) {
            if (loadingImage == null) {
                loadingImage = Tools.loadImage("/loading00.png");
            }
            if (loadingAnim == null) {
                this.loadingAnim = new FrameAnimator(new Sprite("/loading00.j10"));
                loadingAnim.setMode((byte) 0);
                // The backdrop is only built inside the branch that creates loadingAnim, so both
                // animators are made together on the first drawn frame.
                if (backdropSprite == null) {
                    // Each of 0, 1 and 2 picks one hero map sprite; any other value would leave
                    // spriteFile null for the FrameAnimator.
                    int index = Tools.randomRange(0, 2);
                    Sprite spriteFile = null;
                    switch (index) {
                        case 0:
                            spriteFile = new Sprite("/hero/chr_map_furongmei.j10");
                            break;
                        case 1:
                            spriteFile = new Sprite("/hero/chr_map_oudi.j10");
                            break;
                        case 2:
                            spriteFile = new Sprite("/hero/chr_map_wangxiaohan.j10");
                    }
                    backdropSprite = new FrameAnimator(spriteFile);
                    backdropSprite.setSequence(4, (byte) 0);
                }
            }
            screenGraphics.setClip(0, 0, 320, 240);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 320, 240);
            screenGraphics.setColor(8391712);
            screenGraphics.setClip(0, 0, 320, 240);
            // Two rectangles one pixel apart give a border two pixels thick.
            screenGraphics.drawRect(5, 5, 310, 230);
            screenGraphics.setClip(0, 0, 320, 240);
            screenGraphics.drawRect(6, 6, 310, 230);
            // The four corner pieces are cut from regions of loadingImage and placed at the
            // corners of the border.
            Tools.drawImageRegion(screenGraphics, loadingImage, 5, 5, 0, 0, 13, 11);
            Tools.drawImageRegion(screenGraphics, loadingImage, 304, 5, 14, 0, 11, 13);
            Tools.drawImageRegion(screenGraphics, loadingImage, 5, 223, 0, 12, 11, 13);
            Tools.drawImageRegion(screenGraphics, loadingImage, 303, 222, 12, 14, 13, 11);
            screenGraphics.setColor(0);
            loadingAnim.draw(screenGraphics, 160, 120);
            loadingAnim.advance();
            backdropSprite.draw(screenGraphics, 290, 210);
            backdropSprite.advance();
        }
        // Cleanup also sets loadingFinished to false, so a later call with a lower phase would
        // load and draw everything again.
        if (this.phase >= 100) {
            loadingImage = null;
            backdropSprite = null;
            FrameAnimator anim;
            ((FrameAnimator) (anim = loadingAnim)).sprites.release();
            this.loadingAnim = null;
            this.loadingFinished = false;
        }
    }

    /**
     * With needsRepaint cleared, confirming on the help screen that follows goes to state 2 rather
     * than 39; the title music is musicPaths[2].
     */
    public final void initTitle() {
        needsRepaint = false;
        this.titleImage = Tools.loadImage("/screen_title.png");
        this.menuImage = Tools.loadImage("/title_menu.png");
        Game game = this;
        game.menuItems = new ObjectList();
        for (int index = 0; index < game.menuOptions.length; index++) {
            game.menuItems.add(new Integer(game.menuOptions[index]));
        }
        this.introFrame = 0;
        playMusic(musicPaths[2]);
        updateMusic();
        cursorX = -1;
        cursorY = -1;
    }

    private static void setupGraphics(Graphics graphics, int color) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(color);
    }

    /**
     * Always fills the whole screen black through setupGraphics, whatever color is passed in.
     */
    private static void clearScreen(Graphics graphics, int color) {
        Graphics copy = graphics;
        graphics.setClip(0, 0, 320, 240);
        setupGraphics(graphics, 0);
        graphics.fillRect(0, 0, 320, 240);
    }

    /**
     * Draws the result screen from frameIndex, which rises by one per call: call 1 only resets
     * loaded and music, four glyphs then appear one per 4 frames, and after frame 45 the game
     * leaves this screen.
     */
    private void updateResult() {
        this.frameIndex++;
        screenGraphics.setClip(0, 0, 320, 240);
        // The fill uses whatever color screenGraphics currently holds.
        screenGraphics.fillRect(0, 0, 320, 240);
        if (this.frameIndex == 1) {
            this.loaded = false;
            updateMusic();
            return;
        }
        if (this.frameIndex > 0) {
            // Glyph count is (frameIndex - 15) / 4 capped at 4: frame 19 shows 1, 23 shows 2, 27
            // shows 3, and 31 or later shows all 4; below frame 19 the count is 0 or negative and
            // nothing is drawn.
            for (int i = 0; i < ((this.frameIndex - 15) / 4 > 4 ? 4 : (this.frameIndex - 15) / 4); i++) {
                switch (i) {
                    case 0:
                        // Glyphs sit 30 pixels apart, at x = 120, 150, 180 and 210.
                        drawOutlinedText("\u6e38", 120 + (i * 30), 160, 65, 16711328, 7018782);
                        break;
                    case 1:
                        drawOutlinedText("\u620f", 120 + (i * 30), 160, 65, 16711328, 7018782);
                        break;
                    case 2:
                        // resultCode 1 picks one pair of glyphs for the last two positions, and
                        // any other value picks the other pair.
                        if (this.resultCode == 1) {
                            drawOutlinedText("\u7ed3", 120 + (i * 30), 160, 65, 16711328, 7018782);
                            break;
                        } else {
                            drawOutlinedText("\u5931", 120 + (i * 30), 160, 65, 16711328, 7018782);
                            break;
                        }
                    case 3:
                        if (this.resultCode == 1) {
                            drawOutlinedText("\u675f", 120 + (i * 30), 160, 65, 16711328, 7018782);
                            break;
                        } else {
                            drawOutlinedText("\u8d25", 120 + (i * 30), 160, 65, 16711328, 7018782);
                            break;
                        }
                }
            }
        }

        messageBox.isInterrupted();

        // resultCode 1 clears both map paths, releases resources and goes back to state 0; any
        // other value clears the sprite cache, drops the hero and actor lists and goes to state 2;
        // initTitle is called in both cases.
        if (this.frameIndex > 45) {
            if (this.resultCode == 1) {
                Game game = this;
                currentMapPath = null;
                game.chapterName = null;
                game.releaseResources();
                this.initTitle();
                currentState = 0;
                needsRepaint = false;
                currentEvent = "";
                loaded = false;
                updateMusic();
                resultCode = 0;
            } else {
                currentState = 2;
                Sprite.clearCache();
                resultCode = 0;
                this.heroList = null;
                this.actorList = null;
                this.bannerImage = null;
                this.initTitle();
            }
        }
    }

    /**
     * Draws the text eight times in outlineColor, offset by one pixel in every direction including
     * the diagonals, then once in fillColor on top; drawing the fill last is what leaves a
     * one-pixel outline around it.
     */
    public static void drawOutlinedText(String text, int x, int y, int mode, int outlineColor, int fillColor) {
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(outlineColor);
        Tools.drawText(screenGraphics, text, x - 1, y, mode);
        Tools.drawText(screenGraphics, text, x + 1, y, mode);
        Tools.drawText(screenGraphics, text, x, y - 1, mode);
        Tools.drawText(screenGraphics, text, x, y + 1, mode);
        Tools.drawText(screenGraphics, text, x - 1, y + 1, mode);
        Tools.drawText(screenGraphics, text, x - 1, y - 1, mode);
        Tools.drawText(screenGraphics, text, x + 1, y - 1, mode);
        Tools.drawText(screenGraphics, text, x + 1, y + 1, mode);
        screenGraphics.setColor(fillColor);
        Tools.drawText(screenGraphics, text, x, y, mode);
    }

    /**
     * Draws the scrollable help text over the title image inside two nested boxes, with a scroll
     * bar, and reads keys to scroll or leave.
     */
    public final void updateTitle() {
        screenGraphics.setClip(0, 0, 320, 240);
        if (this.titleImage == null) {
            this.titleImage = Tools.loadImage("/screen_title.png");
        }
        Tools.drawImage(screenGraphics, this.titleImage, 0 + RenderUtil.offsetX, 0 + RenderUtil.offsetY);
        drawBorderedBox(35, 9, 250, 200, 7748661, false);
        drawBorderedBox(37, 11, 246, 196, 12163690, true);
        renderCursor();
        drawCenteredText(160, 14 + (smallFont.getHeight() / 2), this.helpTitle, 0);
        drawTextScrolled(hpBar, this.helpScrollOffset, 45, 14 + smallFont.getHeight(), 240, 192 - smallFont.getHeight() - (192 % smallFont.getHeight()) - 15, 7084319);
        drawSegmentedBar(this.helpScrollOffset, this.helpLinesPerPage, this.helpLineCount, 275, 14 + smallFont.getHeight(), 3, 177 - smallFont.getHeight(), 7748661, 12163690);
        // A confirm key goes to state 39, resetting renderer.slot, when needsRepaint is set, and
        // to state 2 otherwise.
        if (KeyHandler.isPressed(0x1020 | 0x40000 | 0x2000)) {
            input.reset();

            if (needsRepaint) {
                this.titleImage = null;
                this.active2 = true;
                currentState = 39;
                renderer.slot = 0;
            } else {
                currentState = 2;
            }
        } else if (KeyHandler.isPressed(0x100 | 0x20000)) {
            // Scrolling only happens when there are more lines than fit on a page, and it wraps
            // around: with 10 lines and 4 per page the offset runs 0 to 6, a further step down
            // goes back to 0, and a step up from 0 jumps to 6.
            if (this.helpLinesPerPage < this.helpLineCount) {
                this.helpScrollOffset++;
                if ((this.helpScrollOffset + this.helpLinesPerPage) > this.helpLineCount) {
                    this.helpScrollOffset = 0;
                }
            }
        } else if (KeyHandler.isPressed(16388)) {
            if (this.helpLinesPerPage < this.helpLineCount) {
                this.helpScrollOffset--;
                if (this.helpScrollOffset < 0) {
                    this.helpScrollOffset = this.helpLineCount - this.helpLinesPerPage;
                }
            }
        }
    }

    /**
     * Walks obj along a path of tile waypoints. obj.inventory holds the path as int[] tile pairs,
     * used from its end; cooldown and stamina hold the current waypoint in pixels; the speed field
     * holds the facing, where 0 is down, 1 left, 2 right and 3 up. Setting mode to 1 marks
     * arrival, and a speed of 0 marks arrival at once.
     */
    public static void moveTowards(GameObject obj, int tileX, int tileY, int speed) {
        if (speed == 0) {
            obj.mode = 1;
            return;
        }
        // With no path yet, an object already on the target tile has arrived; otherwise
        // assignBlock builds a path, and if it gives nothing the object stays where it is.
        if (obj.inventory == null) {
            if (obj.posX == MapView.tileToPixelX(tileX)
                    && obj.posY == MapView.tileToPixelY(tileY)) {
                obj.mode = 1;
                return;
            }
            MapView.assignBlock(obj, tileX, tileY, 16);
            if (obj.inventory == null) {
                return;
            }
            if (obj.inventory.size() == 0) {
                return;
            }
            obj.params = (int[]) obj.inventory.get(obj.inventory.size() - 1);
            obj.cooldown = MapView.tileToPixelX(obj.params[0]);
            obj.stamina = MapView.tileToPixelY(obj.params[1]);
            return;
        }
        // The current waypoint has been reached: it is popped and the next one is loaded, or, when
        // the path is empty, the object has arrived and its path is cleared.
        if (obj.posX == obj.cooldown && obj.posY == obj.stamina) {
            if (obj.inventory != null && obj.inventory.size() > 0) {
                obj.inventory.removeAt(obj.inventory.size() - 1);
            }
            if (obj.inventory != null && obj.inventory.size() > 0) {
                obj.params = (int[]) obj.inventory.get(obj.inventory.size() - 1);
                obj.cooldown = MapView.tileToPixelX(obj.params[0]);
                obj.stamina = MapView.tileToPixelY(obj.params[1]);
                return;
            }
            obj.mode = 1;
            obj.inventory = null;
            return;
        }
        if (obj.posX == obj.cooldown && obj.posY != obj.stamina) {
            obj.update(1);
            if (obj.posY < obj.stamina) {
                obj.posY += speed;
                obj.speed = 0;
                return;
            } else {
                obj.posY -= speed;
                obj.speed = 3;
                return;
            }
        }
        if (obj.posX != obj.cooldown && obj.posY == obj.stamina) {
            obj.update(1);
            if (obj.posX < obj.cooldown) {
                obj.posX += speed;
                obj.speed = 2;
                return;
            } else {
                obj.posX -= speed;
                obj.speed = 1;
                return;
            }
        }
        // On a diagonal step both axes move by speed, and the vertical facing wins because it is
        // set last.
        if (obj.posX != obj.cooldown && obj.posY != obj.stamina) {
            obj.update(1);
            if (obj.posX < obj.cooldown) {
                obj.posX += speed;
                obj.speed = 2;
            } else {
                obj.posX -= speed;
                obj.speed = 1;
            }
            if (obj.posY < obj.stamina) {
                obj.posY += speed;
                obj.speed = 0;
            } else {
                obj.posY -= speed;
                obj.speed = 3;
            }
        }
    }

    /**
     * Expects startMove to have put the start position in targetX and targetY and the destination
     * in hp and maxHp. The larger horizontal distance picks facing 2 or 1, otherwise facing 0 or
     * 3, and a tie counts as vertical; for example a start of (0,0) and a destination of (10,3)
     * gives facing 2.
     */
    public static void faceTarget(GameObject obj) {
        if (Math.abs(obj.maxHp - obj.targetY) < Math.abs(obj.hp - obj.targetX)) {
            if (obj.hp > obj.targetX) {
                obj.speed = 2;
            } else {
                obj.speed = 1;
            }
        } else if (obj.maxHp > obj.targetY) {
            obj.speed = 0;
        } else {
            obj.speed = 3;
        }
        obj.update(1);
    }

    /**
     * Sets up a straight-line move: defense counts frames taken and damage is the distance from
     * Tools.distance divided by steps. For example a distance of 60 with steps 6 gives 10 frames;
     * a steps value of 0 would throw ArithmeticException.
     */
    public static void startMove(GameObject obj, int destX, int destY, int steps, int extra, int level) {
        obj.targetX = obj.posX;
        obj.targetY = obj.posY;
        obj.hp = destX;
        obj.maxHp = destY;
        obj.defense = 0;
        obj.damage = Tools.distance(obj.targetX, obj.targetY, obj.hp, obj.maxHp) / steps;
        obj.level = level;
        if (level == 0) {
            faceTarget(obj);
        }
    }

    /**
     * Returns true once the move is done, and damage -1 marks a move already finished. Each call
     * advances by one frame and interpolates; for example start x 0, destination 60, damage 10 and
     * defense 4 give x 24. A damage of 0 jumps straight to the destination on the first call.
     */
    public static boolean advanceMove(GameObject obj) {
        if (obj.damage == -1) {
            return true;
        } else {
            obj.defense++;
            if (obj.defense >= obj.damage) {
                obj.posX = obj.hp;
                obj.posY = obj.maxHp;
                obj.damage = -1;
                // On arrival, level 1 plays sequence 3 on the sprite and any other level calls
                // update(0).
                if (obj.level == 1) {
                    obj.sprite.play(obj.timer, 0, (byte) 3);
                } else {
                    obj.update(0);
                }
                return true;
            } else {
                obj.posX = obj.targetX + (obj.hp - obj.targetX) * obj.defense / obj.damage;
                obj.posY = obj.targetY + (obj.maxHp - obj.targetY) * obj.defense / obj.damage;
                return false;
            }
        }
    }

    /**
     * Draws one frame of the map screen. The map is painted, following focusSprite, only when
     * busy4, inputLocked, eventPending and inBattle are all false and dialogState2.step is 0.
     */
    private void drawFrame() {
        if (!this.busy4 && !this.inputLocked && !this.eventPending && !this.inBattle && dialogState2.step == 0) {
            if (this.focusSprite != null) {
                background.updateCamera(this.focusSprite);
            }
            background.paint(screenGraphics);
        }
        Game game = this;
        // black bars at the top and bottom slide in, stay, then slide out
        switch (this.fadePhase) {
            case 0:
                game.fadeCounter++;
                // The top bar is fadeStep * fadeCounter / fadeFrames pixels tall; for example
                // fadeStep 40, fadeCounter 5 and fadeFrames 10 give 20.
                fillRectColor(0, 0, 320, game.fadeStep * game.fadeCounter / game.fadeFrames, 0);
                fillRectColor(0, 240 - game.fadeStep * (game.fadeCounter / game.fadeFrames), 320, 240, 0);
                if (game.fadeCounter >= game.fadeFrames) {
                    game.fadePhase++;
                }
                break;
            case 1:
                fillRectColor(0, 0, 320, game.fadeStep, 0);
                fillRectColor(0, 240 - game.fadeStep, 320, game.fadeStep, 0);
                break;
            case 2:
                game.fadeCounter--;
                fillRectColor(0, 0, 320, game.fadeStep * game.fadeCounter / game.fadeFrames, 0);
                fillRectColor(0, 240 - game.fadeStep * (game.fadeCounter / game.fadeFrames), 320, 240, 0);
                if (game.fadeCounter < 0) {
                    game.fadePhase = 0;
                    game.fadeOutDone = true;
                }
        }
        // A map narrower than 320 is centered, so the title plate is shifted by the same amount,
        // and the shift is undone after the plate is drawn so later drawing is not offset.
        if (background.pixelWidth < 320) {
            screenGraphics.translate((320 - background.pixelWidth) / 2, 0);
        }
        // The plate width is the title width plus twice statTable[ROW_HERO][spacingSmall] plus two
        // pixels per character; it is drawn as an upper and a lower half in two colors, then
        // framed.
        fillRectColor(2, 2, smallFont.stringWidth(MapView.mapTitle) + (statTable[ROW_HERO][spacingSmall] << 1) + (MapView.mapTitle.length() << 1), (smallFont.getHeight() + 4) / 2, 11878656);
        fillRectColor(2, ((smallFont.getHeight() + 4) / 2) + 2, smallFont.stringWidth(MapView.mapTitle) + (statTable[ROW_HERO][spacingSmall] << 1) + (MapView.mapTitle.length() << 1), (smallFont.getHeight() + 4) / 2, 9507840);
        drawTextDefault((smallFont.stringWidth(MapView.mapTitle) / 2) + statTable[ROW_HERO][spacingSmall] + MapView.mapTitle.length() + 1, ((smallFont.getHeight() / 2) + 4), MapView.mapTitle, 1);
        drawBox(2, 2, smallFont.stringWidth(MapView.mapTitle) + (statTable[ROW_HERO][spacingSmall] << 1) + (MapView.mapTitle.length() << 1), smallFont.getHeight() + 4);
        if (background.pixelWidth < 320) {
            screenGraphics.translate(-(320 - background.pixelWidth) / 2, 0);
        }
        hasRequirements(background.tinted);
        // During a battle dialog the frame ends here, so the event-finished handling below is
        // skipped.
        if (this.inBattle) {
            this.updateDialog(lastKeyCode);
            return;
        }
        this.updateTransition2();
        // Once the event queue is done, input is blocked and held bars start moving out; a
        // currentEvent equal to expectedTag sends the game to state 36 with resultCode 1.
        if (eventQueue.isFinished()) {
            canInput = false;
            Game self = this;
            if (this.fadePhase == 1) {
                self.fadePhase = 2;
            }
            if (currentEvent != null && currentEvent.equals(expectedTag)) {
                this.resultCode = 1;
                currentState = 36;
            }
            // After the bars have gone, each Monster2 is put at half of offsetX + mass and half of
            // offsetY + radius, and control returns to state 10.
            if (this.fadeOutDone) {
                for (int i = 0; i < this.bufferList.size(); i++) {
                    ((Monster2) this.bufferList.get(i)).posX = (((Monster2) this.bufferList.get(i)).offsetX + ((Monster2) this.bufferList.get(i)).mass) / 2;
                    ((Monster2) this.bufferList.get(i)).posY = (((Monster2) this.bufferList.get(i)).offsetY + ((Monster2) this.bufferList.get(i)).radius) / 2;
                }
                currentState = 10;
                canInput = true;
                currentEvent = null;
            }
        }
    }

    /**
     * args must have at least one element; a first value of 1001 stores no args, and the call
     * always switches to state 12.
     */
    private void setEvent(boolean flag, int[] args, int[] values) {
        this.hasEvent = flag;
        if (args[0] == 1001) {
            this.eventArgs = null;
        } else {
            this.eventArgs = args;
        }
        this.eventValues = values;
        currentState = 12;
    }

    /**
     * Returns "/" plus the last column plus ".png" for the first dialogText row whose second
     * column equals the map title. It returns null when no row matches or when any exception is
     * thrown, such as a null table or a row shorter than two.
     */
    public static String findMapIconPath() {
        try {
            for (int i = 0; i < dialogText.length; i++) {
                if (MapView.mapTitle.equals(dialogText[i][1])) {
                    return new StringBuffer().append("/").append(dialogText[i][dialogText[i].length - 1]).append(".png").toString();
                }
            }
            return null;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Gives the first monster that is not hidden, not fleeing and within distance 14 of the hero;
     * that monster is hidden and marked active, and collisionHit records whether its id is -2. At
     * most one monster is taken per call, and the method returns false while autoMoveActive is set
     * or there is no bufferList.
     */
    private boolean tryInteract() {
        if (this.bufferList == null || autoMoveActive) {
            return false;
        }
        for (int i = 0; i < this.bufferList.size(); i++) {
            if (!((Monster2) this.bufferList.get(i)).hidden && !((Monster2) this.bufferList.get(i)).fleeing && Tools.distance(this.hero.posX, this.hero.posY, ((GameObject) this.bufferList.get(i)).posX, ((GameObject) this.bufferList.get(i)).posY) <= 14) {
                ((Monster2) this.bufferList.get(i)).hide();
                ((Monster2) this.bufferList.get(i)).active = true;
                if (((Monster2) this.bufferList.get(i)).id == -2) {
                    collisionHit = true;
                } else {
                    collisionHit = false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Paints and updates autoBattle each frame; once it raises pendingAction, a confirmed result
     * goes to state 14 and anything else to state 36.
     */
    private void updateBattle() {
        this.autoBattle.paint(screenGraphics);
        this.autoBattle.update(input);
        stepTransition();
        if (RenderUtil.pendingAction) {
            Game game = this;
            // Called on every frame while pendingAction stays set.
            this.hero.createUnitSprite(2);
            if (RenderUtil.confirmed) {
                currentState = 14;
                for (int i = 0; i < this.bufferList.size(); i++) {
                    Monster2 monster;
                    // Each active monster is deactivated, and the slot of the current map's record
                    // at its tile is marked used.
                    if ((monster = (Monster2) this.bufferList.get(i)).active) {
                        monster.active = false;
                        monster.escapeBlocked = false;
                        for (int j = 0; j < background.mapRecords.size(); j++) {
                            FlagTable record;
                            if ((record = (FlagTable) background.mapRecords.get(j)).name.equals(MapView.currentMap)) {
                                // slotPairs holds x and y tile coordinates one after the other
                                for (int k = 0; k < record.slotPairs.length / 2; k++) {
                                    // Tiles are 32 pixels: for example offsetX 40 plus mass 30
                                    // gives 70 / 32 = tile column 2; slots already flagged are
                                    // skipped.
                                    if (!record.slotFlags[k] && (monster.mass + monster.offsetX) / 32 == record.slotPairs[k << 1] && (monster.radius + monster.offsetY) / 32 == record.slotPairs[(k << 1) + 1]) {
                                        record.slotFlags[k] = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                currentState = 36;
            }
        }
    }

    /**
     * Graphics.drawRect covers width + 1 by height + 1 pixels; the flag argument does not change
     * the drawing.
     */
    private static void drawRectOutline(int x, int y, int width, int height, int color, boolean flag) {
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(color);
        screenGraphics.drawRect(x, y, width, height);
    }

    /**
     * dir uses the same facing codes as moveTowards: 0 is down, 1 left, 2 right and 3 up.
     */
    private void moveHero(int dir) {
        if (this.hero == null) {
            return;
        }
        this.hero.speed = dir;
        int moved = 0;
        int step = 6;
        // try a full step first, then a short one
        if (background.canMove(this.hero, 6, this.hero.speed, 12, 6)) {
            moved = 1;
        } else if (background.canMove(this.hero, 2, this.hero.speed, 12, 6)) {
            moved = 1;
            step = 2;
        }
        // When neither step fits, the hero does not move but still turns to dir and its animation
        // still advances.
        if (moved != 0) {
            switch (dir) {
                case 0:
                    this.hero.posY += step;
                    break;
                case 1:
                    this.hero.posX -= step;
                    break;
                case 2:
                    this.hero.posX += step;
                    break;
                case 3:
                    this.hero.posY -= step;
            }
        }
        this.hero.update(1);
        if (this.hero.sprite != null) {
            // The walking sequence is set for the hero's current timer after each attempted step.
            this.hero.sprite.setSequence(this.hero.timer, (byte) 0);
        }
    }
}

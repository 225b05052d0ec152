/*
 * A MIDP Canvas that runs the whole game from paint(). Each repaint first counts down the timed
 * entries, then draws and advances the screen that currentState selects, then lets the script
 * engine run its tasks, and last reads keys for the title, field, exit and in-game menu screens.
 * Most state is static and shared with the renderer, map view, message box and script objects,
 * which paint() calls into rather than owning. Loading screens spread their work across frames
 * with the phase counter, so each heavy step gets its own repaint with idle frames between steps.
 * Keys come from KeyHandler bit masks, and input.reset() follows most handled presses.
 */
package dream;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unnamed.FlagTable;
import unnamed.FrameAnimator;
import unnamed.GameObject;
import unnamed.HeroUnit;
import unnamed.KeyHandler;
import unnamed.LyricView;
import unnamed.MapView;
import unnamed.Monster2;
import unnamed.NpcManager;
import unnamed.ObjectList;
import unnamed.RenderUtil;
import unnamed.ScriptAction;
import unnamed.ScriptData;
import unnamed.ScriptEngine;
import unnamed.ScriptEntry;
import unnamed.ScriptPlayer;
import unnamed.ScriptTable2;
import unnamed.SkillTable;
import unnamed.Sprite;
import unnamed.Tools;

/**
 * Extends Canvas so the platform calls paint(); all per-frame logic for every screen sits in that
 * single method.
 */
public final class Game extends Canvas implements GameConfig, Runnable 
{
    public static boolean debugMode = false;
    /**
     * Set by the map-switch sequence: true when getLevelIndex() returns 2 for the newly loaded
     * map, false for any other level.
     */
    public static boolean running2 = true;
    public static boolean cheatMode = false;
    public String hintText = null;
    public String lastText = null;
    public long frameDelay = 80L;
    /**
     * Cleared by the exit screens (states 40 and 41) after the player confirms leaving.
     */
    private boolean running = true;
    /**
     * Re-entrancy guard for paint(); while it is set, a nested paint call returns without drawing
     * anything.
     */
    private boolean painting = false;
    private long frameTime;
    public static Graphics screenGraphics;
    /**
     * System face, plain style, small size; it is reset on the Graphics at the start of each paint
     * and after the coin count is drawn in bold.
     */
    public static Font smallFont = Font.getFont(0, 0, 0x08);
    /**
     * System face, bold style, medium size; used only for the coin count in the field HUD and for
     * measuring its width.
     */
    private Font boldFont = Font.getFont(0, 1, 0);
    private static String saveKey = "ddup_charge_save";
    /**
     * Cursor into GameConfig.menuItemsB for the in-game menu; it wraps at both ends, so moving up
     * from 0 lands on the last label.
     */
    public int selectedIndex;
    public int selectedIndex2;//存档的索引
    public int result;
    public int scrollIndex;
    private FrameAnimator cursorSprite;
    public static Image spriteSheet;
    /**
     * Used as a column index into each panelSizes row; the title menu centres horizontally on that
     * column, so it acts as the panel's horizontal extent.
     */
    public static int spacingSmall = 2;
    /**
     * Column index into each panelSizes row that the title menu uses for vertical placement, for
     * example 212 - (height * 2) / 3.
     */
    public static int STAT_MP = 3;
    public static int rowHeight = 12;
    public static int LINE_SPACING = 14;
    private static Image cachedImage;
    public static int ITEM_SIZE = 18;
    public static int ROW_SKILL = 44;
    public static int panelHeight = 208;
    public static FrameAnimator arrowSprite;
    public static Image mapShadowImage;
    /**
     * While true, the script tasks at the end of paint are skipped; the loading hand-off to state
     * 10 and the in-game menu's back key clear it.
     */
    public static boolean dirty2;
    /**
     * Free-movement mode in the field: when set, arrow keys move the hero 8 pixels per frame,
     * clamped only to the map edges, instead of going through moveHero.
     */
    public static boolean autoMoveActive;
    /**
     * Set when a scene or dialog should take over the field; in state 10, with busy4 also set, it
     * causes exactly one map repaint and is then cleared.
     */
    public boolean active2;
    public boolean refreshPending;
    /**
     * Number of active slots in the three parallel timer arrays; paint counts down indices 0 to
     * timerSlots - 1 only.
     */
    private static int timerSlots;
    /**
     * Per-slot flag cleared, together with flashVisible, when that slot's countdown reaches zero.
     */
    private static boolean[] enabledFlags;
    private static boolean[] flashVisible;
    /** Countdown values of the timed entries. */
    private static int[] expTable;
    public static short[] heroData;
    public static String[][] dialogText;
    public static String[] heroDescriptions;
    private static String[] faceNameTable;
    private static short[][] boxData;
    public ObjectList heroList;
    public ObjectList actorList;
    public ObjectList bufferList;
    public static ObjectList teamList;
    /**
     * One entry per team slot, sized from teamSize when the canvas is constructed.
     */
    public boolean[] keyStates = new boolean[teamSize];
    public static ScriptData assets;
    public static ScriptTable2 itemTable;
    public static SkillTable skillTable;
    public static Cursor renderer;
    public static ObjectList consumables;
    public static ObjectList bagItems;
    public static ObjectList equippedList;
    public ObjectList dropList;
    public HeroUnit hero;
    /**
     * Gates the free-movement toggle in state 10; while false, pressing mask 512 does nothing.
     */
    public static boolean allowSaves;
    /**
     * Number of save records read when the title's Continue entry is chosen, one loadGameRecord
     * call per index.
     */
    public static int boxCount;
    /**
     * Raised while the title's Continue entry reads every record, cleared afterwards; New Game
     * sets it and the in-game load entry clears it.
     */
    public static boolean indexedRecords;
    /**
     * Start of the play-time clock; when a record loads it is set to now minus that slot's stored
     * time so the total keeps running, e.g. 60000 ms stored puts the start 60 seconds in the past.
     */
    private static long loadStartTime;
    public static long[] loadTimes;
    /**
     * Map script loaded when a loading sequence finishes; New Game resets it from savedMapPath in
     * loading step 60.
     */
    public String currentMapPath = savedMapPath;
    /**
     * True while the gifts of an opened chest are being shown one by one; map drawing keeps going,
     * but the NPC pages and scene updates are skipped until it clears.
     */
    public boolean dialogOpen;
    /**
     * Sentinel -1 means no stored position; when both coordinates are set, the end of the
     * game-loading sequence places the hero there and restores autoMoveActive from flagged.
     */
    private int cursorX = -1;
    private int cursorY = -1;
    private boolean flagged = false;
    private int panelTop = 25;
    public static MapView background;
    public static String currentLevel;
    public static KeyHandler input;
    public static LyricView hpBar;
    private static LyricView helpText;
    public static LyricView hintView;
    private static String savedMapPath;
    public static boolean canInput;
    public static ScriptEngine effects;
    public static ScriptAction dialogState2;
    public static ScriptPlayer eventQueue;
    public static NpcManager messageBox;
    /**
     * Screen selector read by both switches in paint; a change made during one frame is drawn from
     * the next paint on.
     */
    public static int currentState;
    private static boolean needsRepaint;
    public static int menuIndex;
    private static int animFrame;
    /** Step counter of the multi-frame loading states. */
    private byte phase;
    public boolean musicOn;
    private boolean busy2;
    private String currentMusicName;
    public static Player musicPlayer;
    public static boolean showingLoading;
    public static int fadeAlpha;
    public static int offsetY;
    public static int offsetX;
    public static int mode;
    public Image coinIcon;
    /**
     * 0 while the field runs normally, 1 while the hint overlay is up; in state 10 the map and
     * dialog update is skipped whenever it is not 0.
     */
    private static int animTick;
    public int cursorRow;
    public int cursorCol;
    public boolean confirmPending;
    /**
     * Drives state 0: it is painted every frame, and at its step 1 the keys choose music on or off
     * before the step advances.
     */
    private LogoScreen splashScreen;
    public boolean loaded2;
    private static int animFrame2;
    public boolean loadingFinished;
    private Image titleImage;
    private Image menuImage;
    /**
     * Rows of image regions inside menuImage, indexed by menu id; rows 0 and 1 are the side
     * arrows, and columns spacingSmall and STAT_MP give the placement sizes.
     */
    private short[][] panelSizes;
    /**
     * Holds Integer menu ids rather than labels; its cursor picks both the panelSizes row to draw
     * and the action run on confirm.
     */
    private ObjectList menuItems;
    /**
     * Title timeline: frames 1 to 19 blink the prompt and loop back to 0, confirm jumps it to 30,
     * and from 31 upward the menu is drawn.
     */
    private int introFrame;
    /**
     * Set by New Game on the title; loading step 60 then copies savedMapPath into currentMapPath
     * and clears it.
     */
    private boolean active;
    private Image exitImage;
    /**
     * Selects which of the two exit pages state 40 shows; the first key 8192 press sets it and the
     * second ends the game.
     */
    private boolean showExitInfo;
    String helpTitle;
    /**
     * Set while an NPC's multi-page text is being shown; it blocks field movement and interaction
     * until the last page has passed.
     */
    public boolean busy;
    /**
     * Set while updateScene must run each field frame; it stays set until updateScene returns
     * true.
     */
    public boolean busy4;
    /**
     * Marks a pending save/load scene; on the title and in the field it routes frames to
     * updateScene instead of normal input.
     */
    public boolean eventPending;
    /**
     * While set, dialogState2.showMessageBox runs each field frame and field input is blocked.
     */
    public boolean inputLocked;
    public int difficultyLevel;
    public RenderUtil autoBattle;
    /**
     * In-game menu mode: the menu block reacts only when it equals 1, and key 8192 sets it to 2.
     */
    int menuState;
    /**
     * Set by the exit entry of the in-game menu; while true the menu ignores navigation keys.
     */
    public boolean confirmOpen;
    /**
     * In battle the field frame only calls updateDialog with lastKeyCode, and map drawing, menu
     * and movement input are skipped.
     */
    public boolean inBattle;
    private static int boxOpenState;
    /**
     * First help line shown; reset to 0 whenever help or about text is loaded.
     */
    public int helpScrollOffset;
    /**
     * Lines per help page, computed as 160 / (font height + 3); a 13-pixel font gives 160 / 16 =
     * 10 lines.
     */
    public int helpLinesPerPage;
    public int helpLineCount;
    public static int lastKeyCode;
    public boolean inputBlocked;

    /**
     * One frame of the game; it is not re-entrant, and screenGraphics is set for helpers during
     * the call and set back to null on both normal exits.
     */
    protected final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        // Published statically so the draw helpers called below can reach the current Graphics
        // without a parameter.
        screenGraphics = graphics;
        graphics.setFont(smallFont);

        // 等待按键后开始播放音乐
        if (showingLoading) {
            // Key-wait screen: black fill and a centred prompt until mask 262176 is pressed, which
            // starts the remembered track and resets the hint overlay; the early return skips the
            // timers and all state logic, so nothing else advances while it waits.
            try {
                fillRectColor(0, 0, 320, 240, 0);
                screenGraphics.setColor(16777215);
                // Centres the prompt on the 320x240 screen, e.g. a text 60 pixels wide starts at x
                // = (320 - 60) / 2 = 130.
                Tools.drawText(screenGraphics, "按5键继续", (320 - smallFont.stringWidth("按5键继续")) / 2,
                        (240 - smallFont.getHeight()) / 2, 20);
                loaded2 = true;
                if (KeyHandler.isPressed(262176)) {
                    playMusic(currentMusicName);
                    showingLoading = false;
                    updateMusic();
                    active2 = true;
                    animTick = 0;
                    input.reset();
                }
                // Released before the early return as well, since the normal cleanup at the end of
                // paint is not reached on this path.
                screenGraphics = null;
                painting = false;
                return;
            } catch (Exception ignored) {
            }
        }
        // count down the timed entries and clear their flags when they expire
        for (int i = 0; i < timerSlots; i++) {
            // Entries at zero or below are left alone; a value of 3 reaches zero on the third
            // paint, which clears both flags of that slot.
            if (expTable[i] > 0) {
                expTable[i]--;
                if (expTable[i] == 0) {
                    flashVisible[i] = false;
                    enabledFlags[i] = false;
                }
            }
        }
        // First switch: per-state drawing and updating; key handling for several states follows in
        // the handleInput block below.
        switch (currentState) {
            case 0: {
                splashScreen.paint(screenGraphics);
                // Compared for equality, so the splash choice reacts only when that exact single
                // mask is pressed, not when other keys are held with it.
                int keys = KeyHandler.pressedKeys;
                switch (splashScreen.step) {
                    case 1:
                        if (keys == 4096) {
                            splashScreen.canvas.musicOn = true;
                            splashScreen.canvas.playMusic("/logo/sound1.mid");
                            // With the MMAPI Player a loop count of 1 plays the logo sound once
                            // instead of repeating it.
                            musicPlayer.setLoopCount(1);
                            splashScreen.canvas.updateMusic();
                            splashScreen.step++;
                        }
                        if (keys == 8192) {
                            splashScreen.canvas.musicOn = false;
                            splashScreen.step++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1: {
                // Draws the loading screen on every frame of this state; the phase switch below
                // only decides whether a work step also runs.
                loadLoadingScreen();
                // Phase walk: 0 becomes 1; step 1 sets 58 and the trailing increment makes 59; 59
                // becomes 60; step 60 sets 98, giving 99; 99 becomes 100; step 100 sets 0, giving
                // 1. Each heavy step therefore runs alone, with an idle frame before the next one.
                switch (phase) {
                    // First step: map title table, the first map, the arrow sprite and the map
                    // shadow image, with busy2 raised around updateMusic for the duration of
                    // loading.
                    case 1:
                        busy2 = true;
                        updateMusic();
                        bufferList = new ObjectList();
                        dialogText = Tools.readStringTable("/script/map_des.txt");
                        background = new MapView(this);
                        currentLevel = "/map/001.j11";
                        background.loadMap(currentLevel);
                        arrowSprite = new FrameAnimator(new Sprite("/UI/arrow.j10"));
                        mapShadowImage = Tools.loadImage("/UI/shadow_map.png");
                        Tools.loadImage("/UI/s_menu.png");
                        phase = 58;
                        break;
                    // Second step: static item, skill, hero, face and box tables, then fresh
                    // object lists; the lists must exist before a save record is read into them.
                    case 60:
                        System.gc();
                        assets = new ScriptData("medicien");
                        itemTable = new ScriptTable2("equipment");
                        skillTable = new SkillTable("skill");
                        heroData = Tools.readShortTable("/script/hero.txt");
                        heroDescriptions = Tools.readStringGrid("/script/hero_des.txt");
                        faceNameTable = Tools.readStringGrid("/script/head_des.txt");
                        boxData = Tools.readShortGrid("/script/box.txt");
                        System.gc();
                        teamList = new ObjectList();
                        heroList = new ObjectList();
                        consumables = new ObjectList();
                        equippedList = new ObjectList();
                        new ObjectList();
                        bagItems = new ObjectList();
                        dropList = new ObjectList();
                        if (eventPending) {
                            // 读取存档进入游戏
                            try {
                                // Record path: the hero is taken from the first entry of heroList,
                                // so the record must have filled it, and the script engine reads
                                // record selectedIndex2 + 1.
                                loadGameRecord(selectedIndex2);
                                System.out.println("selectedIndexD2 == " + selectedIndex2);
                                hero = (HeroUnit) heroList.get(0);
                                actorList = new ObjectList();
                                initHandlers();
                                effects.loadFromRecord(selectedIndex2 + 1);
                                eventPending = false;
                                // Continues the play clock from the slot's stored time instead of
                                // restarting it at zero.
                                loadStartTime = System.currentTimeMillis() - loadTimes[selectedIndex2];
                            } catch (IOException iie) {
                                iie.printStackTrace();
                            }
                        } else {
                            // New-game path builds the starting objects and handlers; active is
                            // set only when the title's New Game entry started this load.
                            initObjects();
                            initHandlers();
                            if (active) {
                                currentMapPath = savedMapPath;
                                active = false;
                            }
                        }
                        phase = 98;
                        break;
                    // Last step: hands over to the field (state 10) after loading the map script,
                    // and the trailing increment leaves phase at 1 for the next loading sequence.
                    case 100:
                        phase = 0;
                        autoMoveActive = false;
                        currentState = 10;
                        effects.loadScript(currentMapPath);
                        canInput = true;
                        dirty2 = false;
                        // For this one map script the engine's tasks run five times straight away,
                        // before the first field frame is drawn.
                        if (currentMapPath.equals("/spa/001.spa")) {
                            effects.runTasks();
                            effects.runTasks();
                            effects.runTasks();
                            effects.runTasks();
                            effects.runTasks();
                        }
                        // The map description table is needed only while loading and is dropped
                        // before the GC hint.
                        dialogText = null;
                        System.gc();
                        busy2 = false;
                        updateMusic();
                        // Puts the hero at the stored position when one was recorded and restores
                        // the free-movement mode that went with it.
                        if (cursorX != -1 && cursorY != -1) {
                            hero.posX = cursorX;
                            hero.posY = cursorY;
                            autoMoveActive = flagged;
                        }
                        break;
                    default:
                        break;
                }
                // Runs on every frame of this state, including idle phases, which is what moves
                // the counter between work steps.
                phase++;
                break;
            }
            case 2: {
                // Advances every title frame; the blink, fade and menu checks below all key off
                // this value.
                introFrame++;
                Tools.drawImage(screenGraphics, titleImage, 0, 0);
                // A pending save-slot scene from Continue replaces the title logic until
                // updateScene reports completion.
                if (eventPending) {
                    if (updateScene()) {
                        eventPending = false;
                    }
                    break;
                }
                smallFont.stringWidth("请按5键继续");
                // Frames below zero draw a fade over the title, with opacity derived from
                // introFrame over 20 frames.
                if (introFrame < 0) {
                    screenGraphics.setClip(0, 0, 320, 240);
                    Tools.fillScreen(screenGraphics, 0, 0, 320, 240, 0, 255 - introFrame * 255 / 20);
                    break;
                }
                // The prompt shows on frames whose remainder mod 4 is 2 or 3, so it blinks; frame
                // 19 wraps back to 0, so the blink repeats until confirm jumps introFrame to 30.
                if (introFrame < 20) {
                    if (introFrame % 4 >= 2) {
                        drawOutlinedText("请按5键继续", 160, 192 + smallFont.getHeight() / 2, 17, 7084319, 16777119);
                    }
                    if (introFrame >= 19) {
                        introFrame = 0;
                    }
                    break;
                }
                // Frames 20 to 30 show only the title image; from 31 the selected panel and its
                // two arrows are drawn every frame.
                if (introFrame > 30) {
                    int menu_idx = ((Integer) menuItems.get(menuItems.cursor)).intValue();
                    // Centres the panel horizontally and lifts it by two thirds of its height,
                    // e.g. a row 90 wide and 30 high draws at x 115, y 212 - 20 = 192.
                    Tools.drawImage(screenGraphics, menuImage, (320 - panelSizes[menu_idx][spacingSmall]) / 2,
                            212 - (panelSizes[menu_idx][STAT_MP] << 1) / 3, panelSizes[menu_idx]);
                    // 两侧的箭头
                    int leftX = 160 - (panelSizes[menu_idx][spacingSmall] << 1) / 3 - panelSizes[0][spacingSmall];
                    screenGraphics.setClip(0, 0, 320, 240);
                    // animFrame2 % 3 shifts each arrow outward by 0 to 2 pixels, so the arrows
                    // wobble as that counter advances.
                    Tools.drawImage(screenGraphics, menuImage, leftX - animFrame2 % 3,
                            209 - panelSizes[0][STAT_MP] / 2, panelSizes[0]);
                    int rightX = 160 + (panelSizes[menu_idx][spacingSmall] << 1) / 3;
                    screenGraphics.setClip(0, 0, 320, 240);
                    Tools.drawImage(screenGraphics, menuImage, rightX + animFrame2 % 3,
                            209 - panelSizes[1][STAT_MP] / 2, panelSizes[1]);
                }
                break;
            }
            // Help (4) and about (5) share one path; which text shows depends on what the title or
            // menu loaded into hpBar before switching.
            case 4:
            case 5:
                updateTitle();
                renderer.drawMain(screenGraphics);
                break;
            case 10: {
                paintGame: {
                    // The whole map-and-dialog update below runs only while the hint overlay is
                    // closed.
                    if (animTick == 0) {
                        if (inBattle) {
                            updateDialog(lastKeyCode);
                        } else {
                            // A pending scene gets one map repaint as a backdrop; active2 is then
                            // cleared so later frames leave the drawing to updateScene.
                            if (active2 && busy4) {
                                background.paint(screenGraphics);
                                active2 = false;
                            } else if (!busy4 && !inputLocked && !eventPending && !inBattle && dialogState2.step != 2) {
                                background.updateCamera(hero);
                                background.paint(screenGraphics);
                                // Loaded lazily on the first field frame and kept afterwards; the
                                // left half of the image is drawn at the bottom-left corner, the
                                // right half at the bottom-right.
                                if (spriteSheet == null) {
                                    spriteSheet = Tools.loadImage("/UI/ui-7.png");
                                }
                                Tools.drawImageRegion(screenGraphics, spriteSheet, 0, 240 - spriteSheet.getHeight(),
                                        0, 0, spriteSheet.getWidth() >> 1, spriteSheet.getHeight());
                                Tools.drawImageRegion(screenGraphics, spriteSheet,
                                        320 - (spriteSheet.getWidth() >> 1), 240 - spriteSheet.getHeight(),
                                        spriteSheet.getWidth() >> 1, 0, spriteSheet.getWidth() >> 1,
                                        spriteSheet.getHeight());
                                if (coinIcon == null) {
                                    coinIcon = Tools.loadImage("/UI/ui-16.png");
                                }
                                // Right-aligns icon plus count 5 pixels from the edge, e.g. icon
                                // 16 wide and text 24 wide gives x 275, with the digits starting
                                // at 292.
                                int xx = 320 - coinIcon.getWidth() - boldFont.stringWidth(String.valueOf(getCoins())) - 5;
                                screenGraphics.setClip(0, 0, 320, 240);
                                screenGraphics.drawImage(coinIcon, xx, 0, 20);
                                screenGraphics.setColor(14360807);
                                screenGraphics.setFont(boldFont);
                                screenGraphics.drawString(String.valueOf(getCoins()), xx + coinIcon.getWidth() + 1, 4, 20);
                                screenGraphics.setFont(smallFont);
                            }
                            playMusic(background.musicName);
                            // Chest gift sequence: the first gift was shown when the chest opened,
                            // and each time the message box reports isInterrupted the next one is
                            // shown and added to the bag.
                            if (dialogOpen) {
                                // 逐条显示宝箱获得的物品
                                if (dialogOpen && messageBox.isInterrupted()) {
                                    // With three candidates, indices 1 and 2 are shown on later
                                    // passes, and the pass after index 2 clears dialogOpen.
                                    if (background.extraCount < background.routeCandidates.size() - 1) {
                                        background.extraCount++;
                                        int[] gift = (int[]) background.routeCandidates.get(background.extraCount);
                                        String Separate = "";
                                        String nnName = getItemNameOf(new ScriptEntry(gift[0], itemTable, assets));
                                        messageBox.showPopupText("获得了" + Separate + nnName + Separate + "×" + gift[1], 15, true);
                                        addItem2(gift[0], gift[1]);
                                    } else {
                                        dialogOpen = false;
                                    }
                                }
                            } else {
                                // NPC page sequence: for each flagged actor, alpha is used as the
                                // current page index into its pattern.
                                if (busy) {
                                    if (!messageBox.isOpen()) {
                                        // Leaves the labelled block, so scene, lock and transition
                                        // updates wait until the message box is open again.
                                        break paintGame;
                                    }
                                    for (int i = 0; i < actorList.size(); i++) {
                                        if (((GameObject) actorList.get(i)).dead) {
                                            // With a pattern of three pages, alpha moves 0 to 1 to
                                            // 2; at 2 the check 2 + 1 >= 3 resets it to 0, calls
                                            // selectSlot and ends busy.
                                            if (((GameObject) actorList.get(i)).alpha + 1 >= ((GameObject) actorList.get(i)).pattern.length) {
                                                ((GameObject) actorList.get(i)).alpha = 0;
                                                selectSlot(i);
                                                busy = false;
                                            } else {
                                                ((GameObject) actorList.get(i)).alpha++;
                                                messageBox.showText(((Monster2) actorList.get(i)).pattern[((GameObject) actorList.get(i)).alpha]);
                                            }
                                        }
                                    }
                                }
                                // The scene update must finish before the lock and transition
                                // steps run; while it returns false, the rest of the block is
                                // skipped.
                                if (busy4) {
                                    if (!updateScene()) {
                                        break paintGame;
                                    }
                                    busy4 = false;
                                }
                                // Both branches call the same method, so while locked the message
                                // box is shown every frame whatever confirmPending holds.
                                if (inputLocked) {
                                    if (confirmPending) {
                                        dialogState2.showMessageBox();
                                    } else {
                                        dialogState2.showMessageBox();
                                    }
                                }
                                // Map transitions are checked only when no chest gifts are
                                // pending.
                                if (!dialogOpen) {
                                    updateTransition2();
                                }
                            }
                        }
                    }
                }
                // Mask 1 toggles the hint overlay unless the renderer is in state 3; opening it
                // lays out lastText and hintText in a LyricView 190 pixels wide.
                if (renderer.state != 3) {
                    switch (animTick) {
                        case 0:
                            if (KeyHandler.isPressed(1)) {
                                (hintView = new LyricView(smallFont.getHeight())).setText(lastText, 3, this.hintText);
                                hintView.layout(smallFont, 1, 190, 100);
                                animTick = 1;
                            }
                            break;
                        case 1:
                            if (KeyHandler.isPressed(1)) {
                                animTick = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // While open, the overlay panel is drawn at 55,65 sized 210x110 with the hint
                // inside, and input is reset each frame so no other key reaches the field.
                if (animTick == 1) {
                    renderer.select(renderer.cursorIndex);
                    graphics.setClip(55, 65, 210, 110);
                    renderer.drawRegion(graphics, 55, 65, 210, 110);
                    hintView.drawWithMode(graphics, 1, 60, 70, 4);
                    input.reset();
                }
                break;
            }
            case 11:
                drawMenuScreen();
                break;
            case 12:
                drawSubScreen();
                break;
            case 14:
                drawOverlayScreen();
                break;
            case 15:
                renderer.drawPanel(graphics, false);
                break;
            case 16:
                renderer.drawPage(graphics);
                break;
            case 17:
                renderer.drawList(graphics);
                break;
            case 18:
                renderer.drawCells(graphics);
                break;
            case 19:
                renderer.drawShop(graphics);
                break;
            // Music settings screen; the title images are reloaded if New Game dropped them
            // earlier.
            case 23: {
                // 设置音乐
                if (titleImage == null) {
                    titleImage = Tools.loadImage("/screen_title.png");
                    menuImage = Tools.loadImage("/title_menu.png");
                }
                screenGraphics.setClip(0, 0, 320, 240);
                Tools.drawImage(screenGraphics, titleImage, 0 + RenderUtil.shakeX, 0 + RenderUtil.shakeY);
                // Box sized from the font: ten CJK character widths by two lines, e.g. 12-pixel
                // characters give a box 120 wide.
                int boxWidth = 10 * smallFont.stringWidth("日");
                int boxHeight = 2 * smallFont.getHeight();
                // The outer box is centred and raised 15 pixels; the inner box takes the right
                // half, inset 4 pixels on each side, and frames the on/off value.
                drawBorderedBox((320 - boxWidth) / 2, (240 - boxHeight) / 2 - 15, boxWidth, boxHeight + 3, 7748661, true);
                drawBorderedBox((320 - boxWidth) / 2 + boxWidth / 2 + 4, (240 - boxHeight) / 2 - 15 + 4,
                        boxWidth / 2 - 8, boxHeight - 8, 12163690, false);
                // The label is centred in the left quarter of the box and the value in the right
                // three-quarter mark, both on the same baseline.
                drawOutlinedText("游戏音乐", boxWidth / 4 + (320 - boxWidth) / 2,
                        -2 + boxHeight / 2 - smallFont.getHeight() / 2 + (240 - boxHeight) / 2 - 15 + 2, 17, 7084319, 16777119);
                if (musicOn) {
                    drawOutlinedText("已打开", boxWidth * 3 / 4 + (320 - boxWidth) / 2,
                            -2 + boxHeight / 2 - smallFont.getHeight() / 2 + (240 - boxHeight) / 2 - 15 + 2, 17, 7084319, 16777119);
                } else {
                    drawOutlinedText("已关闭", boxWidth * 3 / 4 + (320 - boxWidth) / 2,
                            -2 + boxHeight / 2 - smallFont.getHeight() / 2 + (240 - boxHeight) / 2 - 15 + 2, 17, 7084319, 16777119);
                }
                renderCursor();
                // Confirm toggles the music and applies it at once; key 8192 returns to the title
                // without further change.
                if (KeyHandler.isPressed(0x1020 | 0x40000)) {
                    input.reset();
                    musicOn = !musicOn;
                    updateMusic();
                    break;
                }
                if (KeyHandler.isPressed(8192)) {
                    input.reset();
                    currentState = 2;
                }
                break;
            }
            case 32:
                drawFrame();
                break;
            // Map switch: resources are freed and rebuilt across several frames so that no single
            // frame does all the work.
            case 33: {
                // 切换地图，分步释放并重新加载资源
                loadLoadingScreen();
                // Phase walk: 1 to 18, then 19, 20 to 38, 39, 40 to 58, 59, 60 to 78, 79, 80 to
                // 98, 99, and 100 to 0 followed by the increment to 1; each odd gap is an idle
                // frame.
                switch (phase) {
                    // Music is paused only when loadingFinished is false; the map, hero sprite,
                    // lists and cached image are released before the GC hint.
                    case 1:
                        if (!loadingFinished) {
                            busy2 = true;
                            updateMusic();
                        }
                        phase = 18;
                        background.disposeMap();
                        hero.sprite = null;
                        actorList = null;
                        bufferList = null;
                        cachedImage = null;
                        System.gc();
                        break;
                    // The new actor list must also be handed to messageBox.npcList, otherwise the
                    // message box keeps pointing at the list released in step 1.
                    case 20:
                        Sprite.clearCache();
                        if (actorList == null) {
                            actorList = new ObjectList();
                        }
                        messageBox.npcList = actorList;
                        if (heroList != null) {
                            // Every hero gets id -1 and position 0,0 before the new map's script
                            // places them.
                            for (int i = 0; i < heroList.size(); i++) {
                                ((GameObject) heroList.get(i)).id = -1;
                                ((GameObject) heroList.get(i)).posX = 0;
                                ((GameObject) heroList.get(i)).posY = 0;
                            }
                        }
                        phase = 38;
                        System.gc();
                        break;
                    // Clears the LyricView cache, rebuilds one empty bubble per message box slot,
                    // drops autoBattle and empties the event queue.
                    case 40:
                        LyricView.clearCache();
                        if (helpText != null) {
                            LyricView.clearCache();
                        }
                        if (hintView != null) {
                            LyricView.clearCache();
                        }
                        for (int i = 0; i < messageBox.slotCount; i++) {
                            messageBox.bubbles[i] = null;
                            messageBox.bubbles[i] = new LyricView(smallFont.getHeight());
                        }
                        phase = 58;
                        if (autoBattle != null) {
                            autoBattle = null;
                        }
                        phase = 58;
                        eventQueue.clearCommands();
                        break;
                    case 60:
                        // The description table is reloaded only so the new map's title can be
                        // looked up, and it is dropped again in step 100.
                        dialogText = Tools.readStringTable("/script/map_des.txt");
                        MapView.mapTitle = background.findMapTitle(currentMapPath);
                        phase = 78;
                        System.gc();
                        break;
                    // Sets running2 from the new level's index, creates a new buffer list and
                    // loads the target map script.
                    case 80:
                        if (getLevelIndex() == 2) {
                            running2 = true;
                        } else {
                            running2 = false;
                        }
                        bufferList = new ObjectList();
                        effects.loadScript(currentMapPath);
                        phase = 98;
                        System.gc();
                        break;
                    // Finishes in the field: adds the team entry, sets difficulty 1, runs the
                    // script tasks three times and resets input before the first field frame.
                    case 100:
                        phase = 0;
                        addToTeam(0, 0, 1, false);
                        difficultyLevel = 1;
                        currentState = 10;
                        effects.runTasks();
                        effects.runTasks();
                        effects.runTasks();
                        dialogText = null;
                        input.reset();
                        if (!loadingFinished) {
                            busy2 = false;
                            updateMusic();
                        }
                        System.gc();
                        break;
                    default:
                        break;
                }
                phase++;
                break;
            }
            // Return-to-title loader: 1 jumps to 24, then 25 runs initTitle, 50 runs
            // finishAnimation, and 100 switches to the title, each with idle frames between.
            case 34: {
                loadLoadingScreen();
                switch (phase) {
                    case 1:
                        phase = 24;
                        break;
                    case 25:
                        initTitle();
                        phase = 49;
                        break;
                    case 50:
                        finishAnimation();
                        phase = 99;
                        break;
                    case 100:
                        phase = 0;
                        System.out.println("  555  5555  5555  ");
                        currentState = 2;
                        break;
                    default:
                        break;
                }
                phase++;
                break;
            }
            // Music prompt: key 4096 turns music on and 8192 turns it off; both go to the title
            // and call finishAnimation before updateMusic.
            case 35: {
                screenGraphics.setClip(0, 0, 320, 240);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
                drawOutlinedText("是否打开游戏音乐", 160, 120, 65, 7084319, 16777119);
                drawOutlinedText("开启", 10, 230, 36, 7084319, 16777119);
                drawOutlinedText("关闭", 310, 230, 40, 7084319, 16777119);
                if (KeyHandler.isPressed(4096)) {
                    musicOn = true;
                    currentState = 2;
                    finishAnimation();
                    updateMusic();
                    break;
                }
                if (KeyHandler.isPressed(8192)) {
                    musicOn = false;
                    currentState = 2;
                    finishAnimation();
                    updateMusic();
                }
                break;
            }
            case 36:
                updateResult();
                break;
            case 37:
                renderer.drawBack(graphics);
                break;
            case 38:
                renderer.drawStage(graphics);
                break;
            case 39:
                renderer.drawInfo(graphics);
                break;
            // Exit screen with two pages chosen by showExitInfo; anchor 17 is top centre, and 40
            // and 36 pin the soft-key labels to the bottom-right and bottom-left corners.
            case 40: {
                clearScreen(screenGraphics, 0);
                // Anchor 3 centres the image on the screen's middle point.
                screenGraphics.drawImage(exitImage, 160, 120, 3);
                setupGraphics(screenGraphics, 16777215);
                if (!showExitInfo) {
                    screenGraphics.drawString("确认退出？", 160, 110, 17);
                    screenGraphics.drawString("是", 318, 238, 40);
                    screenGraphics.drawString("否", 2, 238, 36);
                    break;
                }
                screenGraphics.drawString("更多精彩游戏", 160, 80, 17);
                screenGraphics.drawString("尽在游戏频道", 160, 110, 17);
                screenGraphics.drawString("wap.portal.example", 160, 140, 17);
                screenGraphics.drawString("退出", 318, 238, 40);
                screenGraphics.drawString("确认", 2, 238, 36);
                break;
            }
            case 41: {
                clearScreen(graphics, 0);
                graphics.drawImage(exitImage, 160, 120, 3);
                setupGraphics(graphics, 16777215);
                graphics.drawString("你确定要退出游戏", 160, 90, 17);
                graphics.drawString("并访问游戏频道？", 160, 110, 17);
                graphics.drawString("取消", 318, 238, 40);
                graphics.drawString("确定", 2, 238, 36);
                break;
            }
            default:
                break;
        }
        // The script engine advances once per frame after drawing, unless input is disabled or
        // dirty2 is set.
        if (effects != null && canInput && !dirty2) {
            effects.runTasks();
        }
        // Second switch: key handling. Most cases leave the block with break handleInput; only
        // states 39 and 41 end with a plain break and so reach the in-game menu code after the
        // switch.
        handleInput: {
            if (!showingLoading && screenGraphics != null) {
                switch (currentState) {
                    case 2: {
                        // 标题菜单
                        if (!eventPending) {
                            // Confirm during the blinking prompt jumps to frame 30, so the menu
                            // appears on the next frame.
                            if (introFrame > 0 && introFrame < 20) {
                                if (KeyHandler.isPressed(0x20 | 0x40000)) {
                                    input.reset();
                                    introFrame = 30;
                                }
                            } else if (introFrame > 30) {
                                if (KeyHandler.isPressed(0x10 | 0x8000)) {
                                    input.reset();
                                    // Wraps the cursor, e.g. with five entries, up from 0 moves to
                                    // 4 and down from 4 moves to 0.
                                    menuItems.cursor = (menuItems.cursor - 1 < 0 ? menuItems.size() - 1 : menuItems.cursor - 1);
                                } else if (KeyHandler.isPressed(0x40 | 0x10000)) {
                                    input.reset();
                                    menuItems.cursor = (menuItems.cursor + 1 > menuItems.size() - 1 ? 0 : menuItems.cursor + 1);
                                } else if (KeyHandler.isPressed(0x20 | 0x40000 | 0x1000)) {
                                    input.reset();
                                    switch (((Integer) menuItems.get(menuItems.cursor)).intValue()) {
                                        // New Game: drops the title resources, marks that the
                                        // saved map path should be used and starts loading state 1
                                        // with input disabled.
                                        case 2:
                                            active = true;
                                            titleImage = null;
                                            menuImage = null;
                                            menuItems = null;
                                            introFrame = 0;
                                            currentState = 1;
                                            indexedRecords = true;
                                            loadStartTime = System.currentTimeMillis();
                                            titleImage = null;
                                            menuImage = null;
                                            needsRepaint = true;
                                            canInput = false;
                                            break;
                                        // Continue: reads every slot's record, then opens the
                                        // save-slot scene through eventPending so the title frames
                                        // call updateScene.
                                        case 3:
                                            renderer.offsetRow = 0;
                                            for (int i = 0; i < boxCount; i++) {
                                                indexedRecords = true;
                                                try {
                                                    loadGameRecord(i);
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            indexedRecords = false;
                                            enterScene();
                                            scrollIndex = 0;
                                            boxOpenState = 1;
                                            selectedIndex = 0;
                                            eventPending = true;
                                            busy4 = false;
                                            canInput = false;
                                            break;
                                        case 4:
                                            currentState = 23;
                                            break;
                                        // Help and About load sections 0 and 1 of the same text
                                        // file, with different layout widths and styles.
                                        case 5:
                                            currentState = 4;
                                            hpBar.clear();
                                            hpBar.load("/script/word.txt", 0);
                                            hpBar.layout(smallFont, 1, 220, 10000);
                                            hpBar.setHighlightEnabled(false);
                                            helpScrollOffset = 0;
                                            // For example, a 13-pixel font gives 160 / 16 = 10
                                            // lines per page.
                                            helpLinesPerPage = 160 / (smallFont.getHeight() + 3);
                                            helpLineCount = hpBar.getSegmentCount();
                                            helpTitle = "帮助";
                                            break;
                                        case 6:
                                            currentState = 5;
                                            hpBar.clear();
                                            hpBar.load("/script/word.txt", 1);
                                            hpBar.layout(smallFont, 4, 210, 10000);
                                            hpBar.setHighlightEnabled(false);
                                            helpScrollOffset = 0;
                                            helpLinesPerPage = 160 / (smallFont.getHeight() + 3);
                                            helpLineCount = hpBar.getSegmentCount();
                                            helpTitle = "关于";
                                            break;
                                        // Both exit entries load the same image; 7 opens the
                                        // single-page confirm (state 41), 8 the two-page one
                                        // (state 40).
                                        case 7:
                                            exitImage = Tools.loadImage("/logo/last.png");
                                            currentState = 41;
                                            break;
                                        case 8:
                                            currentState = 40;
                                            exitImage = Tools.loadImage("/logo/last.png");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        break handleInput;
                    }
                    case 10: {
                        // Field input waits until no scene, page, lock or battle is active and the
                        // message box reports isInterrupted.
                        if (!inputBlocked && !busy4 && !busy && !inputLocked && !inBattle && messageBox.isInterrupted()) {
                            handleMove: {
                                // Mask 512 toggles free movement: entering it clears every actor's
                                // dead flag and turns angle 12 into 0; leaving it requires
                                // isPlayerOnTile().
                                if (KeyHandler.isPressed(512)) {
                                    if (!allowSaves) {
                                        break handleMove;
                                    }
                                    if (!autoMoveActive) {
                                        autoMoveActive = true;
                                        hero.update(17);
                                        for (int i = 0; i < actorList.size(); i++) {
                                            ((GameObject) actorList.get(i)).dead = false;
                                            if (((GameObject) actorList.get(i)).angle == 12) {
                                                ((GameObject) actorList.get(i)).angle = 0;
                                            }
                                        }
                                    } else if (isPlayerOnTile()) {
                                        autoMoveActive = false;
                                        hero.update(0);
                                    }
                                }
                                if (autoMoveActive) {
                                    // 自由移动，不受地图阻挡
                                    if (KeyHandler.isHeld(131328)) {
                                        hero.speed = 0;
                                        if (hero.posY + 8 >= background.pixelHeight) {
                                            hero.posY = background.pixelHeight;
                                        } else {
                                            hero.posY += 8;
                                        }
                                    } else if (KeyHandler.isHeld(16388)) {
                                        hero.speed = 3;
                                        // Moving up stops near the top using the sprite's part
                                        // height; with a height of 40 and posY 30 the test gives
                                        // -13, so posY becomes 22; at 22 it gives -21, so posY is
                                        // set to 24.
                                        if (hero.posY - hero.sprite.getPartHeight(3) - 8 + 5 <= -16) {
                                            hero.posY = hero.sprite.getPartHeight(3) - 16;
                                        } else {
                                            hero.posY -= 8;
                                        }
                                    } else if (KeyHandler.isHeld(32784)) {
                                        hero.speed = 1;
                                        // Left and right clamp so that half of the sprite's part
                                        // count stays inside the map width.
                                        if (hero.posX - hero.sprite.getPartCount(1) / 2 - 8 <= 0) {
                                            hero.posX = hero.sprite.getPartCount(1) / 2;
                                        } else {
                                            hero.posX -= 8;
                                        }
                                    } else if (KeyHandler.isHeld(65600)) {
                                        hero.speed = 2;
                                        if (hero.posX + hero.sprite.getPartCount(2) / 2 + 8 >= background.pixelWidth) {
                                            hero.posX = background.pixelWidth - hero.sprite.getPartCount(2) / 2;
                                        } else {
                                            hero.posX += 8;
                                        }
                                    }
                                    // Called every free-move frame, whether or not a key moved the
                                    // hero.
                                    hero.update(17);
                                } else if (KeyHandler.isHeld(131328) || KeyHandler.isHeld(131072)) {
                                    moveHero(0);
                                } else if (KeyHandler.isHeld(16388) || KeyHandler.isHeld(16384)) {
                                    moveHero(3);
                                } else if (KeyHandler.isHeld(32784)) {
                                    moveHero(1);
                                } else if (KeyHandler.isHeld(65600)) {
                                    moveHero(2);
                                } else if (hero.angle != 14) {
                                    hero.update(0);
                                }
                            }
                            // Confirm acts on the first actor whose dead flag is set; the inner
                            // break leaves the loop after that actor, so the others wait for a
                            // later press.
                            if (KeyHandler.isPressed(262176)) {
                                if (!busy) {
                                    // 只处理第一个可交互的对象
                                    for (int i = 0; i < actorList.size(); i++) {
                                        if (((GameObject) actorList.get(i)).dead) {
                                            switch (((GameObject) actorList.get(i)).status) {
                                                // Status 15 with text starts the page sequence at
                                                // page 0 and sets busy; without text it only selects
                                                // the slot.
                                                case 15:
                                                    if (((GameObject) actorList.get(i)).text != null) {
                                                        messageBox.showText(((Monster2) actorList.get(i)).pattern[0]);
                                                        busy = true;
                                                        break;
                                                    }
                                                    selectSlot(i);
                                                    break;
                                                // Chest statuses: the slot is selected first, and
                                                // gifts are shown only when the slot type is not 1
                                                // and the map has a route for this id.
                                                case 21:
                                                case 22:
                                                case 23: {
                                                    selectSlot(i);
                                                    int id = ((GameObject) actorList.get(i)).id;
                                                    if (findSlotById(id).slotType != 1) {
                                                        if (background.indexOfRoute(id) >= 0) {
                                                            dialogOpen = true;
                                                            background.buildRouteCandidates(id);
                                                            background.extraCount = 0;
                                                            int[] gift = (int[]) background.routeCandidates.get(background.extraCount);
                                                            String Separate = "";
                                                            String nnName = getItemNameOf(new ScriptEntry(gift[0], itemTable, assets));
                                                            messageBox.showPopupText("获得了" + Separate + nnName + Separate + "×" + gift[1], 15, true);
                                                            addItem2(gift[0], gift[1]);
                                                            // Marks the chest as opened in the message box and
                                                            // clears its flag in every map record named after
                                                            // the current map.
                                                            messageBox.setRect(id, 1, 1, 0);
                                                            for (int j = 0; j < background.mapRecords.size(); j++) {
                                                                FlagTable flagRec = (FlagTable) background.mapRecords.get(j);
                                                                if (flagRec.name.equals(MapView.currentMap)) {
                                                                    flagRec.setFlag(id, false);
                                                                }
                                                            }
                                                        } else {
                                                            System.out.println("MainCanvas::openBox()  没找到箱子");
                                                        }
                                                    }
                                                    break;
                                                }
                                                default:
                                                    selectSlot(i);
                                                    break;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Set after any confirm press, even when no actor reacted.
                                refreshPending = true;
                            } else if (KeyHandler.isPressed(4096)) {
                                confirmPending = true;
                                dialogState2.setScriptArgs(renderer.shopId, 0);
                                active2 = true;
                                input.reset();
                            } else if (KeyHandler.isPressed(8192)) {
                                currentState = 15;
                                renderer.open(renderer.lastMode, 7);
                            } else if (!KeyHandler.isPressed(1) && tryInteract()) {
                                difficultyLevel = 2;
                                addToTeam(0, 0, 0, false);
                            }
                        }
                        break handleInput;
                    }
                    case 37:
                        if (messageBox.isInterrupted() && KeyHandler.isPressed(16388)) {
                            RenderUtil.refreshList(bagItems, true);
                        }
                        break handleInput;
                    // Plain break: this state reaches the in-game menu block after the switch.
                    case 39:
                        break;
                    // On the first page, 4096 returns to the title and 8192 shows the second page;
                    // on the second page, 4096 hands a fixed address to the platform and 8192 just
                    // stops the game.
                    case 40: {
                        if (KeyHandler.isPressed(4096)) {
                            input.reset();
                            if (!showExitInfo) {
                                exitImage = null;
                                currentState = 2;
                                break handleInput;
                            }
                            String url = "http://wap.portal.example";
                            try {
                                // Exceptions from platformRequest are swallowed; running is
                                // cleared either way.
                                MainMidlet.mid.platformRequest(url);
                            } catch (Exception ex) {
                            }
                            running = false;
                            break handleInput;
                        }
                        if (KeyHandler.isPressed(8192)) {
                            input.reset();
                            if (!showExitInfo) {
                                showExitInfo = true;
                            } else {
                                running = false;
                            }
                        }
                        break handleInput;
                    }
                    // Key 4096 stops the game and hands the address to the platform; 8192 returns
                    // to the title. The plain breaks mean the in-game menu block runs after this
                    // case as well.
                    case 41: {
                        if (KeyHandler.isPressed(4096)) {
                            input.reset();
                            running = false;
                            String url = "http://wap.portal.example";
                            try {
                                MainMidlet.mid.platformRequest(url);
                            } catch (Exception ex) {
                            }
                            break;
                        }
                        if (KeyHandler.isPressed(8192)) {
                            input.reset();
                            exitImage = null;
                            currentState = 2;
                        }
                        break;
                    }
                    default:
                        break handleInput;
                }
                // 游戏内菜单
                String[] STR_MAIN_MENU = GameConfig.menuItemsB;
                // The menu reacts only outside battle, in menu mode 1 and with no exit
                // confirmation open; up and down wrap over the label array.
                if (!inBattle && menuState == 1 && !confirmOpen) {
                    if (KeyHandler.isPressed(16388)) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = STR_MAIN_MENU.length - 1;
                        }
                    } else if (KeyHandler.isPressed(131328)) {
                        selectedIndex++;
                        if (selectedIndex >= STR_MAIN_MENU.length) {
                            selectedIndex = 0;
                        }
                    } else if (KeyHandler.isPressed(0x1020 | 0x40000)) {
                        // Labels in this excluded group do nothing; every other label is matched
                        // by its exact text, so renaming an entry in GameConfig.menuItemsB
                        // disables its action without any error.
                        if (!STR_MAIN_MENU[selectedIndex].equals("正版激活")
                                && !STR_MAIN_MENU[selectedIndex].equals("增值套餐")
                                && !STR_MAIN_MENU[selectedIndex].equals("双倍经验")
                                && !STR_MAIN_MENU[selectedIndex].equals("四倍掉率")
                                && !STR_MAIN_MENU[selectedIndex].equals("腾云驾雾")) {
                            // Quick save opens the save-slot scene at slot 0 with busy4 set, so
                            // the field keeps calling updateScene until it finishes.
                            if (STR_MAIN_MENU[selectedIndex].equals("即时存档")) {
                                selectedIndex2 = 0;
                                enterScene();
                                active2 = true;
                                busy4 = true;
                            } else if (STR_MAIN_MENU[selectedIndex].equals("游戏音乐")) {
                                musicOn = !musicOn;
                                updateMusic();
                            } else if (STR_MAIN_MENU[selectedIndex].equals("普通商店")) {
                                cursorCol = 0;
                                currentState = 19;
                                dialogState2.shopSprites = loadShopItems(renderer.shopId, "shop");
                                renderer.openShop(dialogState2.shopSprites[0], 3, renderer.shopId);
                            } else if (STR_MAIN_MENU[selectedIndex].equals("五常商店")) {
                                cursorCol = 1;
                                currentState = 19;
                                dialogState2.shopSprites = loadShopItems(renderer.altShopSource, "shopwc");
                                renderer.openShop(dialogState2.shopSprites[0], 3, renderer.altShopSource);
                            } else if (STR_MAIN_MENU[selectedIndex].equals("读取进度")) {
                                selectedIndex2 = 0;
                                enterScene();
                                active2 = true;
                                busy4 = false;
                                eventPending = true;
                                indexedRecords = false;
                                canInput = false;
                            } else if (STR_MAIN_MENU[selectedIndex].equals("退出游戏")) {
                                canInput = false;
                                confirmOpen = true;
                                input.reset();
                            } else if (STR_MAIN_MENU[selectedIndex].equals("游戏商店")) {
                                dialogState2.setScriptArgs(renderer.shopId, 0);
                                active2 = true;
                                input.reset();
                            } else if (STR_MAIN_MENU[selectedIndex].equals("游戏帮助")) {
                                input.reset();
                                pushState(4);
                                hpBar.clear();
                                hpBar.load("/script/word.txt", 0);
                                hpBar.layout(smallFont, 1, 210, 10000);
                                hpBar.setHighlightEnabled(false);
                                helpScrollOffset = 0;
                                helpLinesPerPage = 160 / (smallFont.getHeight() + 3);
                                helpLineCount = hpBar.getSegmentCount();
                                helpTitle = "帮助";
                            }
                        }
                    } else if (KeyHandler.isPressed(8192)) {
                        menuState = 2;
                        if (currentState != 39) {
                            inputLocked = false;
                            confirmPending = false;
                            renderer.reset();
                            currentState = 10;
                            dirty2 = false;
                        }
                    }
                }
            }
        }
        // Normal exit: releases the shared Graphics and the re-entrancy guard so the next repaint
        // can run.
        screenGraphics = null;
        painting = false;
    }
}

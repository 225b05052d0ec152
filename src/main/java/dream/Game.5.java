/*
 * Game is the MIDP canvas that draws the game's menus and panels, filters and sorts inventory
 * lists, builds item lists from script files, runs the save and load slot menu, animates popup
 * panels and drives a multi-page dialog. Most of its state is static and shared. The drawing
 * helpers all paint through screenGraphics, and the list helpers read bagItems, consumables,
 * itemTable and assets, so these must be set up before any of those methods run. The save and load
 * paths meet in handleNavigation, which calls saveSlot to write a record and loadSave to tear the
 * world down. The open and close panel animation is split between tweenRect and updateTransition,
 * which call each other through the shared tween fields.
 */
package dream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.SkillTable;
import unnamed.Sprite;
import unnamed.HeroUnit;
import unnamed.FrameAnimator;
import unnamed.ObjectList;
import unnamed.ScriptEntry;
import unnamed.ScriptTable2;
import unnamed.Tools;
import unnamed.KeyHandler;
import unnamed.ScriptAction;
import unnamed.NpcManager;
import unnamed.RenderUtil;
import unnamed.MapView;
import unnamed.ScriptPlayer;
import unnamed.ScriptData;
import unnamed.ScriptEngine;
import unnamed.LyricView;

/**
 * The class paints through the static screenGraphics rather than the Graphics passed to paint, so
 * almost every helper below needs that field assigned first.
 */
public final class Game extends Canvas implements GameConfig, Runnable {
	public static boolean debugMode = false;
	public static boolean running2 = true;
	public static boolean cheatMode = false;
	public String hintText = null;
	public String lastText = null;
	public long frameDelay = 80L;
	private long frameTime;
	public static Graphics screenGraphics;
	public static Font smallFont = Font.getFont(0, 0, 8);
	/**
	 * Every save slot is one record in this store, and recordIds maps each slot to its record id.
	 */
	private static String saveStoreName = "ddup_char_save";
	public int selectedIndex;
	public int selectedIndex2;
	public int nowDepth;
	public static Image spriteSheet;
	public static int spacingSmall = 2;
	public static int STAT_MP = 3;
	public static int rowHeight = 12;
	public static int LINE_SPACING = 14;
	private static Image cachedImage;
	public static int ROW_ENEMY = 16;
	public static int ITEM_SIZE = 18;
	public static int panelWidth2 = 176;
	public static FrameAnimator arrowSprite;
	public static boolean dirty2;
	public static boolean autoMoveActive;
	public boolean active2;
	public boolean refreshPending;
	private static boolean[] enabledFlags;
	private static int[] expTable;
	public static short[] heroData;
	public static short[] enemyData;
	public static String[][] dialogText;
	public static String[] heroDescriptions;
	private static String[] faceNameTable;
	private static short[][] boxData;
	public ObjectList heroList;
	public ObjectList actorList;
	public ObjectList bufferList;
	public static ObjectList teamList;
	/**
	 * One boolean is written per entry in saveSlot, so the length taken from teamSize is part of
	 * the save layout.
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
	public static String leaderName;
	public static boolean allowSaves;
	public static int boxCount;
	public static boolean loadFlag;
	private static long loadStartTime;
	/**
	 * loadTimes, statValues, recordUsed and recordIds are all indexed by save slot number.
	 */
	public static long[] loadTimes;
	public static int[][] statValues;
	public static boolean[] recordUsed;
	private static int[] recordIds;
	public String chapterName = DEFAULT_SCRIPT_NAME;
	public String currentMapPath = DEFAULT_SCRIPT_NAME;
	public static MapView background;
	public static KeyHandler input;
	public static LyricView hpBar;
	private static LyricView helpText;
	public static LyricView dialogText2;
	public static boolean canInput;
	public static ScriptEngine effects;
	public static ScriptAction dialogState2;
	public static ScriptPlayer eventQueue;
	public static NpcManager messageBox;
	public static int currentState;
	private static boolean needsRepaint;
	public static int extraState;
	private static int extraCounter;
	public int idleTicks;
	public int cursorRow;
	private SmsSender battleInfo;
	private Image titleImage;
	public boolean busy4;
	public boolean eventPending;
	public int difficultyLevel;
	public RenderUtil autoBattle;
	/**
	 * The tween fields are static and shared, so only one tweenRect animation can be in progress
	 * at a time.
	 */
	private static int tweenStep;
	private static int tweenX;
	private static int tweenY;
	private static int tweenW;
	private static int tweenH;
	public boolean confirmOpen;
	int listCount;
	int nextState;
	public int iconSize;
	private int transitionSteps;
	private String transitionLabel;
	private int panelW;
	private int panelH;
	/**
	 * A value of 1 means the overwrite panel animation is running, and nextState holds its phase
	 * from 0 to 3.
	 */
	public int transitionActive;
	public boolean inBattle;
	private static boolean pendingTick;
	/**
	 * dialogState runs -1 for the prompt page, 0 to load text, 1 as a one-frame pause, 2 to show
	 * text and 3 to finish.
	 */
	private int dialogState;
	private int dialogOffset;
	private boolean dialogConfirmed;
	private static int boxOpenState;
	int helpScrollOffset;
	int helpLinesPerPage;
	int helpLineCount;
	public static int lastKeyCode;
	private static byte[] flagTable;

	/**
	 * Two overlapping fills, one inset by 1 px horizontally and one inset by 1 px vertically,
	 * leave the four corner pixels unpainted. The clip stays set to the box, so later full-screen
	 * drawing must reset it.
	 */
	private static void drawFrame(int x, int y, int w, int h, int color, int border) {
		screenGraphics.setClip(x, y, w, h);
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x + 1, y, w - 2, h);
		screenGraphics.fillRect(x, y + 1, w, h - 2);
	}

	/**
	 * The inner box is drawn over the outer one, 2 px in on every side, so with highlight on the
	 * first color shows only as a 2 px rim.
	 */
	private static void drawBorderedBox(int x, int y, int w, int h, int color, boolean highlight) {
		screenGraphics.setClip(x, y, w, h);
		screenGraphics.setColor(color);
		drawRoundedBox(x, y, w, h, color);
		if(highlight) {
			screenGraphics.setColor(16774566);
			drawRoundedBox(x + 2, y + 2, w - 4, h - 4, 16774566);
		}
	}

	/**
	 * Three fills with horizontal insets of 0, 1 and 2 px give a stepped 2 px corner. For example,
	 * with w=10 the top row covers x+2 to x+7 and the second row covers x+1 to x+8.
	 */
	private static void drawRoundedBox(int x, int y, int w, int h, int color) {
		screenGraphics.setClip(x, y, w, h);
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y + 2, w, h - 4);
		screenGraphics.fillRect(x + 1, y + 1, w - 2, h - 2);
		screenGraphics.fillRect(x + 2, y, w - 4, h);
	}

	public static void fillRectColor(int x, int y, int w, int h, int color) {
		screenGraphics.setClip(x, y, w, h);
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y, w, h);
	}

	/**
	 * When show is true this tints the whole 320x240 screen with the background's tint color and
	 * alpha, so background must be non-null then.
	 */
	private static void drawBackground(boolean show) {
		if(show) {
			Tools.fillScreen(screenGraphics, 0, 0, 320, 240, background.tintColor, background.tintAlpha);
		}
	}

	/**
	 * Sprite rectangles come in pairs. Entry index+1 is drawn 1 px down and right as the shadow,
	 * then entry index is drawn on top unless noShadow is set. LIMIT_K and LIMIT_L, or a missing
	 * sheet, draw nothing.
	 */
	private static void drawSprite(Graphics graphics, int x, int y, int index, boolean noShadow) {
		if(index == LIMIT_K || index == LIMIT_L) {
			return;
		}
		if(spriteSheet != null) {
			Tools.drawImageRect(graphics, spriteSheet, x + 1, y + 1, spriteRects[index + 1]);
			if(!noShadow) {
				Tools.drawImageRect(graphics, spriteSheet, x, y, spriteRects[index]);
			}
		}
	}

	/**
	 * Keeps bag entries of the given type. With a hero, an entry must also pass matchesCondition,
	 * and with null every entry of that type is kept. The result is then exchange-sorted by
	 * lookupNameColumn in ascending order. For keys 3,1,2: with i=0 it swaps to 1,3,2, and with
	 * i=1 it swaps to 1,2,3.
	 */
	public final ObjectList getFilteredItems(int type, HeroUnit hero) {
		ObjectList result = new ObjectList();
		for(int i = 0; i < bagItems.size(); i++) {
			ScriptEntry item;
			if((item = (ScriptEntry)bagItems.get(i)).type == type
					&& ((hero != null && ScriptTable2.matchesCondition((ScriptEntry)bagItems.get(i), hero))
					 || hero == null)) {
				result.add((ScriptEntry)bagItems.get(i));
			}
		}
		// The new list holds the same entry objects as bagItems, so changes to an entry show up in
		// both.
		ObjectList list = result;
		int count = result.size();
		for(int i = 0; i < count - 1; i++) {
			ScriptEntry first = (ScriptEntry)list.get(i);
			for(int later = i + 1; later < count; later++) {
				ScriptEntry second = (ScriptEntry)list.get(later);
				if(itemTable.lookupNameColumn(first.scriptId)
						> itemTable.lookupNameColumn(second.scriptId)) {
					list.swap(i, later);
				}
			}
		}
		return result;
	}

	/**
	 * Bag entries come first and then consumables, each kept in its own order. An entry matches
	 * when its type equals owner or the wildcard -9999, and no sorting is done.
	 */
	public final ObjectList getItemsByOwner(int owner) {
		int wildcard = -9999;
		int target = owner;
		ObjectList result = new ObjectList();
		for(int i = 0; i < bagItems.size(); i++) {
			ScriptEntry item;
			if((item = (ScriptEntry)bagItems.get(i)).type == target
					|| item.type == wildcard) {
				result.add(item);
			}
		}
		for(int i = 0; i < consumables.size(); i++) {
			ScriptEntry item;
			if((item = (ScriptEntry)consumables.get(i)).type == target
					|| item.type == wildcard) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Returns the flag of the first bag entry with scriptId -1, or -1 when there is none, so a
	 * flag of -1 looks the same as a missing entry.
	 */
	public static int findSpecialItemA() {
		for(int i = 0; i < bagItems.size(); i++) {
			if(((ScriptEntry)bagItems.get(i)).scriptId == -1) {
				return ((ScriptEntry)bagItems.get(i)).flag;
			}
		}
		return -1;
	}

	/**
	 * Same search as findSpecialItemA, but for scriptId -2.
	 */
	public static int findSpecialItemB() {
		for(int i = 0; i < bagItems.size(); i++) {
			if(((ScriptEntry)bagItems.get(i)).scriptId == -2) {
				return ((ScriptEntry)bagItems.get(i)).flag;
			}
		}
		return -1;
	}

	/**
	 * Reads /script/<name>.txt as a grid of shorts. For each requested id, every row whose first
	 * cell equals the id adds one ScriptEntry per remaining cell. For example, ids {5} with rows
	 * [5,10,11], [6,12], [5,13] gives entries 10, 11, 13. An id with no rows gives an empty list.
	 * itemTable and assets must already be loaded.
	 */
	public static ObjectList[] loadScriptLists(int[] ids, String name) {
		short[][] rows = Tools.readShortGrid((new StringBuffer()).append("/script/").append(name).append(".txt").toString());
		ObjectList[] lists = new ObjectList[ids.length];
		for(int n = 0; n < lists.length; n++) {
			lists[n] = new ObjectList();
			for(int r = 0; r < rows.length; r++) {
				if(rows[r][0] != ids[n]) {
					continue;
				}
				for(int c = 1; c < rows[r].length; c++) {
					ScriptEntry entry = new ScriptEntry(rows[r][c], itemTable, assets);
					lists[n].add(entry);
				}
			}
		}
		return lists;
	}

	/**
	 * Does nothing for an unused slot. The record is not read here: from state 16 the method drops
	 * caches and nearly all world data, then moves to state 1 with a repaint pending.
	 */
	public final void loadSave(int slot) {
		if(recordUsed[slot]) {
			titleImage = null;
			System.out.println((new StringBuffer()).append("gameState = ").append(currentState).toString());
			if(currentState == 16) {
				Sprite.clearCache();
				actorList = null;
				heroList = null;
				bufferList = null;
				System.gc();
				LyricView.clearCache();
				hpBar = null;
				helpText = null;
				dialogText2 = null;
				// The bubbles are replaced with fresh views before messageBox itself is set to
				// null further down.
				for(int i = 0; i < messageBox.slotCount; i++)
					messageBox.bubbles[i] = new LyricView(smallFont.getHeight());

				// The map is disposed of before its reference is dropped, because disposeMap
				// cannot be reached once background is null.
				background.disposeMap();
				background = null;
				dialogText = null;
				heroDescriptions = null;
				heroData = null;
				enemyData = null;
				faceNameTable = null;
				assets = null;
				itemTable = null;
				skillTable = null;
				eventQueue = null;
				messageBox = null;
				effects = null;
				dialogState2 = null;
				teamList = null;
				heroList = null;
				consumables = null;
				bagItems = null;
				dropList = null;
				hero = null;
				System.gc();
			}
			currentState = 1;
			needsRepaint = true;
			cursorRow = 0;
			idleTicks = 0;
		}
	}

	/**
	 * Linear interpolation with truncating integer division, which needs duration > 0. For
	 * example, with duration 4 and x going from 100 to 20, calls draw at 100, 80, 60 and 40, and
	 * the fourth call resets tweenStep and returns true. The end values themselves are drawn only
	 * by the caller's next phase.
	 */
	private boolean tweenRect(int reserved, int duration, int startX, int startY, int startW, int startH, int endX, int endY, int endW, int endH) {
		tweenX = startX + (endX - startX) * tweenStep / duration;
		tweenY = startY + (endY - startY) * tweenStep / duration;
		tweenW = startW + (endW - startW) * tweenStep / duration;
		tweenH = startH + (endH - startH) * tweenStep / duration;
		drawHudPanel(tweenX, tweenY, tweenW, tweenH);
		if(++tweenStep >= duration) {
			tweenStep = 0;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The back layer is drawn before the front layer so the front stays on top.
	 */
	private static void renderCursor() {
		renderer.drawBack(screenGraphics);
		renderer.drawFront(screenGraphics);
        renderer.getClass();
	}

	/**
	 * The panel is fixed at 54,60 with size 213x120 whatever the arguments are. A confirm key sets
	 * difficultyLevel 6 and state 10, starts a transition and clears the input and cursor state,
	 * while key 8192 only closes the dialog.
	 */
	public final void showExitConfirm(int x, int y, int w, int h)
	{
		drawHudPanel(54, 60, 213, 120);
		screenGraphics.setClip(54, 60, 213, 120);
		// 54 + 106 is the panel's middle, about half of 213, so subtracting half the text width
		// centers the label there.
		drawText(16777215, "是否退出", 54 + (106 - smallFont.stringWidth("是否退出") / 2), 120 - smallFont.getHeight());
		renderer.drawBack(screenGraphics);
		renderer.drawFront(screenGraphics);
		if(KeyHandler.isHeld(4096) || KeyHandler.isPressed(32) || KeyHandler.isPressed(262144))
		{
			difficultyLevel = 6;
			currentState = 10;
			startTransition(0, 0, 0, false);
			needsRepaint = false;
			renderer.reset();
			dirty2 = false;
			canInput = false;
			confirmOpen = false;
			input.reset();
			difficultyLevel = 6;
		}
		if(KeyHandler.isHeld(8192))
		{
			confirmOpen = false;
			renderer.anchor = 0;
			input.reset();
		}
	}

	/**
	 * Up and down move selectedIndex2 only when no panel is animating and the depth is 0 or 1. The
	 * index wraps to listCount-1 or 0, and renderer.offset is moved to boxCount-1 or 0 with it.
	 * Confirm saves when busy4 is set or loads when eventPending is set, and back closes the panel
	 * or leaves the menu.
	 */
	private void handleNavigation() {
		if(KeyHandler.isPressed(4) || KeyHandler.isPressed(16384)) {
			input.reset();
			System.out.println((new StringBuffer()).append("nowDepth == ").append(nowDepth).toString());
			if(transitionActive == 0 && (nowDepth == 0 || nowDepth == 1)) {
				selectedIndex2--;
				renderer.offset--;
				if(selectedIndex2 < 0) {
					selectedIndex2 = listCount - 1;
					renderer.offset = boxCount - 1;
					return;
				}
			}
			return;
		}
		if(KeyHandler.isPressed(256) || KeyHandler.isPressed(131072)) {
			input.reset();
			if(transitionActive == 0 && (nowDepth == 0 || nowDepth == 1)) {
				selectedIndex2++;
				renderer.offset++;
				if(selectedIndex2 >= listCount) {
					selectedIndex2 = 0;
					renderer.offset = 0;
					return;
				}
			}
			return;
		}
		// nowDepth is reset to 0 just below, so in the save branch the overwrite prompt depends on
		// transitionActive. Confirming a used slot with no panel open opens it, and confirming
		// again while it is up saves over the slot.
		if(KeyHandler.isPressed(0x1020 | 0x40000)) {
			nowDepth = 0;
			if(busy4) {
				System.out.println("存档。。。。");
				System.out.println((new StringBuffer()).append("nowDepth == ").append(nowDepth).append("          ").append(recordUsed[selectedIndex2]).toString());
				if(messageBox.isInterrupted()) {
					if(nowDepth == 0 && transitionActive == 0 && recordUsed[selectedIndex2]) {
						nowDepth++;
						transitionActive = 1;
						return;
					}
					// After saving, the depth and transitionActive are cleared right away, so the
					// panel vanishes without playing its closing tween.
					try {
						saveSlot(selectedIndex2);
						effects.saveToRecord(selectedIndex2 + 1);
						if(nowDepth == 1) {
							nowDepth--;
						}
						if(transitionActive == 1) {
							transitionActive = 0;
						}
						return;
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					return;
				}
			} else if(eventPending) {
				System.out.println("读档。。。");
				// In state 2 any slot is passed straight to loadSave. Elsewhere only used slots
				// are loaded, after the flags are set for the load.
				if(currentState == 2) {
					loadSave(selectedIndex2);
					return;
				}
				input.reset();
				System.out.println((new StringBuffer()).append("selectedIndexD2 == ").append(selectedIndex2).toString());
				nowDepth = 0;
				if(recordUsed[selectedIndex2]) {
					dirty2 = true;
					active2 = true;
					busy4 = false;
					eventPending = true;
					loadFlag = false;
					canInput = false;
					loadSave(selectedIndex2);
					renderer.offset = 0;
					return;
				}
			}
		} else
		if(KeyHandler.isPressed(8192)) {
			System.out.println("11223333");
			input.reset();
			renderer.offset = 0;
			if(currentState == 2) {
				eventPending = false;
				boxOpenState = 0;
				selectedIndex2 = 0;
				return;
			}
			// With the overwrite panel open, back only starts the closing tween (phase 2).
			// Otherwise it leaves one depth level and resets the cursor.
			if(messageBox.isInterrupted()) {
				if(transitionActive == 1) {
					nextState = 2;
					return;
				}
				nowDepth--;
				idleTicks = 0;
				cursorRow = 0;
				return;
			}
		}
	}

	/**
	 * Phase 0 grows an iconSize square at the screen center into the centered panelW x panelH
	 * panel, and phase 1 holds the panel with its label until nextState is set to 2. Phase 2
	 * shrinks it back and phase 3 ends the animation. For example, panelW 200 puts the panel at x
	 * (320-200)/2 = 60.
	 */
	public final void updateTransition() {
		if(transitionActive == 1) {
			switch(nextState) {
			case 0:
				if(tweenRect(0, transitionSteps, (320 - iconSize) / 2, (240 - iconSize) / 2, iconSize, iconSize, (320 - panelW) / 2, (240 - panelH) / 2, panelW, panelH))
					nextState++;
				break;

			case 1:
				drawHudPanel((320 - panelW) / 2, (240 - panelH) / 2, panelW, panelH);
				screenGraphics.setClip(0, 0, 320, 240);
				screenGraphics.setColor(16777215);
				screenGraphics.drawString(transitionLabel, (320 - panelW) / 2 + (panelW - smallFont.stringWidth(transitionLabel)) / 2, (240 - panelH) / 2 + statRows[0][STAT_MP], 20);
				break;

			case 2:
				if(tweenRect(0, transitionSteps, (320 - panelW) / 2, (240 - panelH) / 2, panelW, panelH, (320 - iconSize) / 2, (240 - iconSize) / 2, iconSize, iconSize))
					nextState++;
				break;

			case 3:
				transitionActive = 0;
				nextState = 0;
				break;
			}
		}
	}

	/**
	 * The current state is pushed so that dialog state 3 can restore it. Key 0 starts on the
	 * prompt page (-1) instead of loading text.
	 */
	public final void enterMenu(int key) {
		inBattle = true;
		lastKeyCode = key;
		pushState(currentState);
		dialogConfirmed = false;
		dialogState = 0;
		if(key == 0) dialogState = -1;
	}

	/**
	 * Returns true when no dialog is open or when it has just finished in state 3, and false
	 * otherwise, including when any exception is thrown. Keys are only handled once
	 * battleInfo.finished is set.
	 */
	public final boolean updateDialog(int key){try{
		if(!inBattle) {
			return true;
		}
		switch(dialogState) {
		case -1:
			fillRectColor(0, 0, 320, 240, 0);
			screenGraphics.setColor(0xffffff);
			screenGraphics.drawString("是否要复活？如不", 160, 100, 17);
			screenGraphics.drawString("购买，将返回主菜单。", 160, 130, 17);
			break;
		case 0:
			if(hpBar == null) {
				hpBar = new LyricView(smallFont.getHeight());
			}
			// flagTable holds four bytes per key and the fourth is tested here. For key 8 that is
			// index (8<<2)+3 = 35.
			if(key == 8 &&flagTable[(key << 2) + 3] == 1)
				hpBar.loadFromResource("/script/word.txt", 3, "104");
			else
				hpBar.loadFromResource("/script/word.txt", 8, Integer.toString(key));
			hpBar.layout(smallFont, 4, 300, 1000);
			hpBar.setHighlightEnabled(false);
			helpScrollOffset = 0;
			// Lines per page are the height left after the offsets, divided by the line pitch. For
			// example, if statRows[0][STAT_MP] is 20, the enemy row offset is 30 and the font
			// height is 12, then (200-40-30-10)/15 = 8 lines.
			helpLinesPerPage = (200 - (statRows[0][STAT_MP] << 1) - statRows[ROW_ENEMY][STAT_MP] - 10) / (smallFont.getHeight() + 3);
			helpLineCount = hpBar.getSegmentCount();
			dirty2 = true;
			dialogState++;
			break;

		case 1:
			dialogState++;
			break;

		case 2:
			fillRectColor(0, 0, 320, 240, 0);
			if(hpBar != null)
				if(pendingTick)
					drawText(15897655, "发送中...", 160 - smallFont.stringWidth("发送中...") / 2, 115);
				else
					drawTextScrolled(hpBar, helpScrollOffset, 10, 20 + statRows[0][STAT_MP] + dialogOffset, 300, 200, 0xffffff);
			break;

		// Restores the pushed state and clears the cursor index. For key 0 with auto battle idle,
		// it starts the auto battle player at state 4. State 16 or key 4 reloads entry 7, keyed by
		// selectedIndex, into hpBar.
		case 3:
			dialogState = 0;
			restoreState();
			active2 = true;
			if(currentState == 11)
				refreshPending = true;
			refreshPending = true;
			inBattle = false;
			renderer.index = 0;
			if(key == 0 && !autoBattle.active) {
				autoBattle.state = 4;
				autoBattle.timer = 0L;
				autoBattle.player.start();
			}dirty2 = false;
			if(currentState == 16) {
				dirty2 = true;
				hpBar.reset();
				hpBar.loadFromResource("/script/word.txt", 7, (new StringBuffer()).append("").append(selectedIndex).toString());
				hpBar.layout(smallFont, 16, 169, 35);
			}
			if(key == 4) {
				hpBar.reset();
				hpBar.loadFromResource("/script/word.txt", 7, (new StringBuffer()).append("").append(selectedIndex).toString());
				hpBar.layout(smallFont, 16, 169, 35);
			}
			if(key == 6) {
				lastKeyCode = key;
			}
			return true;
		}
		if(!pendingTick) {
			renderCursor();
		}
		int keyCopy = key;
		Game self = this;
		// On the prompt page, key 4096 goes on to the text and key 8192 finishes. On the text
		// page, either key finishes, and the follow-up depends on lastKeyCode.
		if(battleInfo.finished) {
			if(self.dialogState == -1) {
				if(KeyHandler.isPressed(4096)) {
					input.reset();
					self.dialogState = 0;
				} else
				if(KeyHandler.isPressed(8192)) {
					input.reset();
					self.dialogState = 3;
				}
			}
			if(self.dialogState == 2) {
				if(KeyHandler.isPressed(4096)) {
					input.reset();
					self.dialogState = 3;
					self.dialogConfirmed = false;
					if(lastKeyCode == 0) {
						self.autoBattle.active = true;
					}
					if(lastKeyCode == 5) {
						messageBox.showPopupText("请按9启动腾云驾雾", 15, true);
					}
					if(lastKeyCode == 4) {
						renderer.index = 0;
					}
				} else
				if(KeyHandler.isPressed(8192)) {
					input.reset();
					self.dialogState = 3;
					if(lastKeyCode == 5 && self.dialogConfirmed) {
						messageBox.showPopupText("请按9启动腾云驾雾", 15, true);
					}
					if(lastKeyCode == 1) {
						renderer.anchor = 0;
					}
					if(lastKeyCode == 4) {
						Game other = self;
						long m = System.currentTimeMillis();
						
						renderer.index = 0;
						if(currentState == 20 && helpText != null) {
							helpText.reset();
							helpText.loadFromResource("/script/word.txt", 3, (new StringBuffer()).append("").append(201).toString());
							helpText.layout(smallFont, 1, panelWidth2 - 40, 1000);
							helpText.setHighlightEnabled(false);
							int i = smallFont.getHeight();
						}
					}
					// Cancelling a dialog opened with key 8 returns to the title screen (state 2)
					// through initTitle.
					if(keyCopy == 8) {
						if(!self.dialogConfirmed) {
							self.dialogConfirmed = false;
							canInput = false;
							currentState = 2;
							self.initTitle();
						}
					} else {
						renderer.index = 0;
						self.dialogConfirmed = false;
					}
				}
			}
		}
		return false;
		}catch(Exception e){e.toString();}
		return false;
	}

	/**
	 * Record layout, in order: slot byte, team count byte, an int heroId per member, a long play
	 * time, then chapterName and currentMapPath each as a length byte plus chars. After those come
	 * the hero records, consumables, bag, quests, leaderName chars with no length, allowSaves,
	 * keyStates, hero lastX and lastY, autoMoveActive, two UTF strings, and a count followed by
	 * scriptId and flag pairs. Any reader must follow the same order.
	 */
	public final void saveSlot(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The slot's row is zeroed first, so team positions past the current size read as 0.
			// The team size must not exceed the row length.
			for(int i = 0; i < statValues[slot].length; i++)
				statValues[slot][i] = 0;

			out.writeByte(slot);
			out.writeByte(teamList.size());
			System.out.println((new StringBuffer()).append("teamList.size() = ").append(teamList.size()).toString());
			for(int i = 0; i < teamList.size(); i++) {
				out.writeInt(((HeroUnit)teamList.get(i)).heroId);
				System.out.println((new StringBuffer()).append("((Heros)teamList.elementAt(i)).ID =  ").append(((HeroUnit)teamList.get(i)).heroId).toString());
				statValues[slot][i] = ((HeroUnit)teamList.get(i)).heroId;
			}

			// The stored play time is the milliseconds since loadStartTime.
			loadTimes[slot] = System.currentTimeMillis() - loadStartTime;
			out.writeLong(loadTimes[slot]);
			System.out.println((new StringBuffer()).append("scriptLatestName= ").append(chapterName).append(",").append(chapterName.length()).toString());
			// Only the low 8 bits of the length are written, so names longer than 255 chars would
			// not read back correctly.
			out.writeByte(chapterName.length());
			out.writeChars(chapterName);
			System.out.println((new StringBuffer()).append("scriptName= ").append(currentMapPath).append(",").append(currentMapPath.length()).toString());
			out.writeByte(currentMapPath.length());
			out.writeChars(currentMapPath);
			for(int i = 0; i < heroList.size(); i++) {
				writeHero((HeroUnit)heroList.get(i), out);
			}

			writeConsumables(out);
			writeBagItems(out);
			writeQuests(out);
			out.writeChars(leaderName);
			out.writeBoolean(allowSaves);
			for(int i = 0; i < keyStates.length; i++) {
				out.writeBoolean(keyStates[i]);
			}

			out.writeInt(hero.lastX);
			out.writeInt(hero.lastY);
			out.writeBoolean(autoMoveActive);
			out.writeUTF(lastText);
			out.writeUTF(hintText);
			out.writeInt(equippedList.size());
			for(int i = 0; i < equippedList.size(); i++) {
				ScriptEntry entry = (ScriptEntry)equippedList.get(i);
				out.writeInt(entry.scriptId);
				out.writeInt(entry.flag);
			}

			out.close();
			byte data[] = bytes.toByteArray();
			// A slot's first save adds a record and takes the store's record count as its id.
			// Later saves overwrite that id in place.
			try {
				RecordStore store = RecordStore.openRecordStore(saveStoreName, true);
				if(!recordUsed[slot]) {
					store.addRecord(data, 0, data.length);
					recordIds[slot] = store.getNumRecords();
					recordUsed[slot] = true;
				} else {
					store.setRecord(recordIds[slot], data, 0, data.length);
				}
				store.closeRecordStore();
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			messageBox.showPopupText("存档成功", 15, true);
		}
		catch(Throwable thrown) {
			// Any Throwable from the save is passed to rethrow, and whatever that returns is
			// thrown.
			throw rethrow(thrown);
		}
	}


}

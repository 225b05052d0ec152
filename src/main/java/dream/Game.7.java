/*
 * Main game canvas: it keeps the shared game state in static fields and runs the inventory,
 * actors, the save/load/exit menu, screen transitions and saved records. The item helpers stack
 * ScriptEntry counts in the consumables and bagItems lists. placeItem fills actorList2 and
 * registers each new actor with the background map. updateScene repaints through screenGraphics on
 * every call and drives the menu as a small state machine over boxOpenState, idleTicks and
 * cursorRow. Transitions are set up by initTransition and advanced by updateTransition2, which
 * picks a follow-up action from difficultyLevel once the block animation ends.
 */
package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import unnamed.GameObject;
import unnamed.HeroUnit;
import unnamed.FrameAnimator;
import unnamed.ObjectList;
import unnamed.ScriptEntry;
import unnamed.ScriptTable2;
import unnamed.Tools;
import unnamed.KeyHandler;
import unnamed.NpcManager;
import unnamed.RenderUtil;
import unnamed.Monster2;
import unnamed.MapView;
import unnamed.ScriptPlayer;
import unnamed.ScriptData;
import unnamed.LyricView;

/** 游戏主画布, 持有游戏资源与界面逻辑 */
public final class Game extends Canvas implements GameConfig, Runnable {

	public static boolean debugMode = false;

	public static boolean running2 = true;
	public static boolean cheatMode = false;
	
	public String hintText = null;
	public String lastText = null;
	public long frameDelay = 80;
	
	private long frameTime;
	public static Graphics screenGraphics;
	
	public static Font smallFont = Font.getFont(0, 0, 8);
	/**
	 * Store that loadRecords opens, and creates if absent; all saved data lives in its numbered
	 * records.
	 */
	private static String saveRecordName = "ddup_charge_save"; // 存档记录名
	public int selectedIndex2;
	public int result;
	public int nowDepth;
	private FrameAnimator cursorSprite;

	public static Image spriteSheet;

	public static int spacingSmall = 2;
	public static int STAT_MP = 3;
	public static int rowHeight = 12;
	public static int lineSpacing = 14;
	private static int iconSize2 = 8;
	public static int ITEM_SIZE = 18;
	public static int panelHeight = 208;

	public static boolean dirty2;
	public static boolean autoMoveActive;
	public boolean active2;
	private static boolean[] enabledFlags;
	/**
	 * Each row starts with a loot id; rollDrop reads the rest either as threshold/item pairs or as
	 * a min/max pair, and inDropRange reads it as inclusive ranges.
	 */
	private static short[][] boxData; // 战利品箱数据

	public ObjectList heroList;
	public ObjectList actorList2;
	public ObjectList bufferList;

	/**
	 * One flag per team member; teamSize comes from GameConfig.
	 */
	public boolean[] keyStates = new boolean[teamSize];

	public static ScriptData assets;

	public static ScriptTable2 itemTable;
	public static Cursor renderer;
	public static ObjectList consumables;
	public static ObjectList bagItems;
	public HeroUnit hero;

	//地图背景
	public static MapView background;
	//输入管理
	public static KeyHandler input;
	public static LyricView hpBar;
	public static boolean canInput;
	public static ScriptPlayer eventQueue;
	public static NpcManager messageBox;

	/**
	 * The menu code sets this to -1 while it draws its own panels and to 10 when it is left; in
	 * state 2 the item panel and cursor are drawn.
	 */
	public static int currentState;
	private static int animTick;
	public static int mode;
	private static int animFrame;
	
	public int idleTicks;
	public int cursorRow;
	public boolean busy4;
	public boolean eventPending;
	
	public int difficultyLevel;
	int listCount;
	int nextState;

	private static String currentEvent;
	/**
	 * Phase of updateScene: 0 opening, 1 menu running, 2 closing; enterScene jumps straight to 1.
	 */
	private static int boxOpenState;
	private boolean busy3;
	public static int panelWidth;

	private byte[][] recordData;
	/**
	 * Four bytes per item, written to or read from record 1 of the save store.
	 */
	private static byte[] flagTable;
	private String timestampText;
	private String[][] recordPairs;

	private int transitionProgress;// 步进
	private int transitionSize;// 转场块大小
	private int rowCount;// 行数
	private int colCount;// 列数
	private int cellWidth;// 单元宽度
	private int cellHeight;// 单元高度
	private int transitionType;// 转场效果
	public boolean busy;
	private int transitionColor;// 颜色
	private int transitionDirection;// 方向

	/**
	 * 添加消耗品, 已有则累加数量
	 * 
	 * @param id        物品id, 50~53
	 * @param quantity2 增加的数量
	 */
	public static void addEquipment(int id, int quantity2) {
		// Only ids 50 to 53 are accepted; any other id is printed and ignored.
		if (id < 50 || id > 53) {
			System.out.println("erro ID");
			return;
		}

		// The flag field holds the stack count, so a repeated id adds to it; e.g. adding 3 of id
		// 51 to an entry holding 2 leaves 5.
		for (int i = 0; i < consumables.size(); i++) {
			if (((ScriptEntry) consumables.get(i)).scriptId == id) {
				((ScriptEntry) consumables.get(i)).flag += quantity2;
				return;
			}
		}
		ScriptEntry script2 = new ScriptEntry(id, itemTable, assets);
		script2.flag = quantity2;
		consumables.add(script2);
	}

	/**
	 * 存入物品
	 * @param id
	 * @param quantity1
	 */
	public static void addItem2(int id, int quantity1) {
		ScriptEntry scriptEntry;
		// Entries of type -1 or -2 are stacked onto an existing bag entry with the same id before
		// any argument check runs.
		if ((scriptEntry = new ScriptEntry(id, itemTable, assets)).type == -1 || scriptEntry.type == -2) {
			for (int i = 0; i < bagItems.size(); i++) {
				if (((ScriptEntry) bagItems.get(i)).scriptId == id) {
					((ScriptEntry) bagItems.get(i)).flag += quantity1;
					return;
				}
			}
		}
		// The two zero-quantity tests exclude different ids, so a quantity of zero is always
		// rejected, as is a negative quantity or an id outside -2 to 699.
		if ((quantity1 == 0 && id != -2) || quantity1 < 0 || (quantity1 == 0 && id != -1) || id < -2 || id > 699) {
			System.out.println("Wrong in paramter of addItem()");
			return;
		}
		// Special types stack onto a matching consumable entry when one exists.
		if (scriptEntry.isSpecialType()) {
			for (int i = 0; i < consumables.size(); i++) {
				if (((ScriptEntry) consumables.get(i)).scriptId == id) {
					((ScriptEntry) consumables.get(i)).flag += quantity1;
					return;
				}
			}
		}
		// Anything not merged becomes a new entry; non-special items are appended to bagItems even
		// when the same id is already there.
		scriptEntry.flag = quantity1;
		(scriptEntry.isSpecialType() ? consumables : bagItems).add(scriptEntry);
	}

	/**
	 * Stores the text as the current event, hands it to eventQueue and pushes state 32; a hero in
	 * state 17 is updated once and automatic movement is switched off.
	 */
	public final void submitText(String text) {
		currentEvent = text;
		eventQueue.load(text);
		pushState(32);
		if (hero.state == 17) {
			hero.update(0);
			autoMoveActive = false;
		}
	}

	public final void placeItem(int id, int slot) {
		// Slots 0 to 999 hold Monster2 actors and 1001 to 1999 hold heroes; any other slot,
		// including 1000, is ignored.
		if (slot >= 0 && slot <= 999) {
			for (int i = 0; i < actorList2.size(); i++) {
				// Returns at once if the id is already placed, or reuses an actor of this slot
				// whose id is -1; both tests run on each element in list order.
				if (((GameObject) actorList2.get(i)).id == id) {
					return;
				}

				if (((GameObject) actorList2.get(i)).type == slot && ((GameObject) actorList2.get(i)).id == -1) {
					((GameObject) actorList2.get(i)).id = id;
					return;
				}
			}

			// Otherwise a new Monster2 is created, and the last list element, the one just added,
			// is handed to the background.
			actorList2.add(new Monster2(id, slot));
			background.addObject((Monster2) actorList2.get(actorList2.size() - 1));
		} else if (slot >= 1001 && slot <= 1999) {
			// Heroes come from heroList; a hero with this id is put on the map unless it is the
			// active hero already in this slot.
			for (int i = 0; i < heroList.size(); i++) {
				if (((HeroUnit) heroList.get(i)).id == id) {
					if (hero.type == slot && hero.id == id) {
						return;
					}

					// If actorList2 already holds the id, the hero is added again only when its
					// sprite is still null.
					for (int j = 0; j < actorList2.size(); j++) {
						if (((GameObject) actorList2.get(j)).id == id) {

							if (((HeroUnit) heroList.get(i)).sprite == null) {
								((HeroUnit) heroList.get(i)).createUnitSprite(2);

								actorList2.add((HeroUnit) heroList.get(i));
								background.addActor((HeroUnit) heroList.get(i));

							}
							return;
						}
					}
					((HeroUnit) heroList.get(i)).createUnitSprite(2);

					actorList2.add((HeroUnit) heroList.get(i));
					background.addActor((HeroUnit) heroList.get(i));

					return;
				} else {
					// A hero entry of this slot with id -1 is claimed for the id and given a
					// sprite.
					if (((HeroUnit) heroList.get(i)).type == slot && ((HeroUnit) heroList.get(i)).id == -1) {
						((HeroUnit) heroList.get(i)).id = id;
						((HeroUnit) heroList.get(i)).createUnitSprite(2);

						actorList2.add((HeroUnit) heroList.get(i));
						background.addActor((HeroUnit) heroList.get(i));
						return;
					}
				}
			}
			// When heroList has no match, a new HeroUnit for the slot gets stats and a sprite
			// before joining the actors; it is not added to heroList.
			HeroUnit hero1 = new HeroUnit(slot, 0, 0, 0);
			hero1.applyStats();
			hero1.createUnitSprite(2);
			hero1.id = id;
			actorList2.add(hero1);
			background.addActor(hero1);
		}
	}

	public final void setRecipeInfo(int id, String text, int[][][] pattern) {
		// The index comes from indexOfGutId, and the element there is cast to Monster2.
		int index = this.indexOfGutId(id);
		((Monster2) this.actorList2.get(index)).text = text;
		((Monster2) this.actorList2.get(index)).pattern = pattern;
	}

	public final void selectSlot(int id) {
		// Matches on list position, not actor id: only the actor at index id stays visible, and an
		// out-of-range index hides all of them.
		for (int i = 0; i < this.actorList2.size(); i++) {
			if (i == id) {
				((GameObject) this.actorList2.get(i)).visible = true;
			} else {
				((GameObject) this.actorList2.get(i)).visible = false;
			}
		}
	}

	/**
	 * Opens the menu at phase 1, bypassing phase 0, and points the renderer at heroList.
	 */
	public final void enterScene() {
		this.active2 = true;
		this.busy4 = true;
		this.selectedIndex2 = 0;
		boxOpenState = 1;
		renderer.setList(heroList);
		// dirty2 and busy3 are claimed together only when both are clear; phase 2 of updateScene
		// releases them together.
		if (!dirty2 && !busy3) {
			busy3 = true;
			dirty2 = true;
		}
	}

	public final boolean updateScene() {
		switch (boxOpenState) {
			// Phase 0 claims the flags the same way as enterScene, then moves to phase 1 for the
			// next call.
			case 0:
				if (!dirty2 && !busy3) {
					busy3 = true;
					dirty2 = true;
					this.selectedIndex2 = 0;
				}
				boxOpenState++;
				break;
			case 1:
				if (currentState != 2) {
					dirty2 = false;
					// idleTicks picks the sub-screen: 0 is the three-row main menu, and 1 and 2
					// are the panels opened from its first and second rows.
					switch (idleTicks) {
						case 1:
							dirty2 = false;
							renderer.panelType = 7;
							background.paint(screenGraphics);
							renderer.drawPanel(screenGraphics, 53, 40);
							// Panel 1 uses renderer panel type 7 and clears eventPending; panel 2
							// uses type 10 and sets it. Both then run handleNavigation directly.
							currentState = -1;
							eventPending = false;
							busy4 = true;
							nowDepth = 0;
							handleNavigation();
							break;
						case 2:
							dirty2 = false;
							renderer.panelType = 10;
							background.paint(screenGraphics);
							renderer.drawPanel(screenGraphics, 53, 40);
							currentState = -1;
							eventPending = true;
							busy4 = false;
							nowDepth = 0;
							handleNavigation();
							break;
						case 0:
							currentState = -1;
							String text1 = "保存";
							String text2 = "读取";
							String text3 = "退出";
							// The box is twice one label wide and four font heights plus 6 tall,
							// centred on a 320 by 240 screen; e.g. a 12-pixel font gives height 54
							// and y1 = 93.
							int w1 = (smallFont.stringWidth(text1) << 1),
									h1 = (smallFont.getHeight() << 2) + 6;
							int x1 = (320 - w1) / 2, y1 = (240 - h1) / 2;
							background.paint(screenGraphics);
							drawHudPanel(x1, y1, w1, h1);
							screenGraphics.setClip(x1, y1, w1, h1);
							screenGraphics.setColor(0x009FAF87);
							// The highlight moves down fontHeight + 6 pixels per row: 2*cursorRow
							// plus cursorRow*(fontHeight+4).
							screenGraphics.fillRect(x1 + 4, y1 + 2 + (cursorRow << 1) +
									cursorRow * (smallFont.getHeight() + 4), w1 - 8, smallFont.getHeight() + 4);
							screenGraphics.setColor(0);
							// All three labels are centred by the width of the second label; the
							// first row sits about one and a third font heights above the middle
							// and the third the same distance below.
							screenGraphics.drawString(text2, (320 - smallFont.stringWidth(text2)) >> 1,
									((240 - smallFont.getHeight()) >> 1) + 4, 0);
							screenGraphics.drawString(text1, (320 - smallFont.stringWidth(text2)) >> 1,
									((240 - smallFont.getHeight()) >> 1) - smallFont.getHeight() - smallFont.getHeight() / 3
											+ 4,
									0);
							screenGraphics.drawString(text3, (320 - smallFont.stringWidth(text2)) >> 1,
									((240 - smallFont.getHeight()) >> 1) + smallFont.getHeight() + smallFont.getHeight() / 3
											+ 4,
									0);
							if (KeyHandler.isPressed(4) || KeyHandler.isPressed(16384)) {
								input.reset();
								// The cursor wraps within listCount rows; e.g. with listCount 3,
								// moving up from row 0 lands on row 2.
								cursorRow--;
								if (cursorRow < 0) {
									cursorRow = listCount - 1;
								}
							} else if (KeyHandler.isPressed(256) || KeyHandler.isPressed(131072)) {
								input.reset();
								cursorRow++;
								if (cursorRow >= listCount) {
									cursorRow = 0;
								}
							} else if (KeyHandler.isPressed(0x1020 | 0x40000)) {
								input.reset();
								if (this.cursorRow == 0 || cursorRow == 1) {
									// 保存或读取
									this.idleTicks = this.cursorRow + 1;
									this.nowDepth++;
									renderer.selectedIndex = this.selectedIndex2 = 0;
								} else {
									// 退出
									this.busy4 = false;
									this.eventPending = false;
									this.cursorRow = 0;
									this.idleTicks = 0;
									currentState = 10;
									this.busy4 = false;
									this.eventPending = false;
									renderer.selectedIndex = this.selectedIndex2 = 0;
									// On exit at depth 1 only nextState is set; at any other depth
									// the phase becomes 2, which closes the menu on the following
									// call.
									if (this.nowDepth == 1) {
										this.nextState = 2;
									} else {
										boxOpenState = 2;
									}
								}
							}
							break;
					}
				}
				// In state 2 the item panel, its items and the cursor are drawn over whatever the
				// sub-screen left.
				if (currentState == 2) {
					renderer.drawPanel(screenGraphics, 53, 40);
					renderer.drawItems(screenGraphics);
					renderer.drawCursor(screenGraphics);
				}
				break;
			case 2:
				// Phase 2 releases the claimed flags and is the only path that returns true.
				this.selectedIndex2 = 0;

				if (this.busy3 && dirty2) {
					dirty2 = false;
					this.busy3 = false;
				}
				this.busy4 = false;
				return true;
		}
		// The cursor sprite is drawn on every call that has not closed; navigation runs only when
		// there is no message box or it reports being interrupted.
		renderCursor();

		if ((messageBox == null || messageBox.isInterrupted()) && currentState == 2) {
			handleNavigation();
		}
		return false;
	}

	/**
	 * Lazily creates the shared hpBar view sized to the small font, reloads it with the text, lays
	 * it out panelWidth wide within a height of 240, and returns the laid-out height.
	 */
	public static int layoutText(String text, int width) {
		if (hpBar == null) {
			hpBar = new LyricView(smallFont.getHeight());
		}
		hpBar.reset();
		hpBar.loadFromResource(text, 3, Integer.toString(width));
		hpBar.layout(smallFont, 0, panelWidth, 240);
		System.gc();
		return hpBar.getHeight();
	}

	/**
	 * When lyricView is null a new view is built here, and only its line count reaches the caller.
	 */
	public static int layoutTextWith(String text, LyricView lyricView, int param, int width, int height) {
		if (lyricView == null) {
			lyricView = new LyricView(smallFont.getHeight());
		}

		lyricView.loadFromResource(text, 3, Integer.toString(param));
		lyricView.layout(smallFont, 1, width, height);
		return lyricView.getLineCount();
	}

	/**
	 * The clip is panelWidth wide and as tall as the laid-out text.
	 */
	public static void drawTextLines(LyricView lyrics, int lineHeight, int x, int y, int lineCount, int color) {
		screenGraphics.setColor(color);
		screenGraphics.setClip(x, y, panelWidth, lyrics.getHeight());
		lyrics.drawWithMode(screenGraphics, lineHeight, x, y, lineCount);

	}

	public static void drawTextScrolled(LyricView lyrics, int scrollOffset, int x, int y,
			int visibleWidth, int visibleHeight, int color) {
		screenGraphics.setClip(x, y, visibleWidth, visibleHeight);
		screenGraphics.setColor(color);
		if (screenGraphics != null) {
			// Each scroll step lifts the text by one font height plus 3 pixels while drawing stays
			// inside the given rectangle; e.g. offset 2 with a 12-pixel font starts at y - 30.
			lyrics.drawInRect(screenGraphics, 1, x, y - scrollOffset * (smallFont.getHeight() + 3), x, y, visibleWidth,
					visibleHeight);
		}
	}

	/**
	 * The layout is written only when the store is empty; the order of the addRecord calls fixes
	 * the record ids read back later, because a new store numbers records from 1.
	 */
	private void loadRecords(String recordName2, byte[][] itemIds, String[][] pairs, int timeNow, int itemId) {
		this.recordData = itemIds;
		this.recordPairs = pairs;
		long ltime;
		// currentday is the count of whole days since the epoch.
		int currentday = (int) ((ltime = System.currentTimeMillis()) / 1000 / 60 / 60 / 24);
		byte[] bTemp = new byte[5];

		try {
			RecordStore recordStore2;
			int count = (recordStore2 = RecordStore.openRecordStore(saveRecordName, true)).getNumRecords();
			if (count <= 0) {// 记录为空时新建全部记录
				int temp;
				byte[] chars;
				byte[] bytes;
				byte[] days = new byte[4];

				// Record 1 holds four bytes per item, taken from columns 0, 2 and 3 of its itemIds
				// row, with byte 1 set to zero.
				temp = currentday - 3000 - 1;
				flagTable = new byte[itemIds.length << 2];

				for (int index = 0; index < itemIds.length; index++) {
					flagTable[index << 2] = (byte) itemIds[index][0];

					flagTable[(index << 2) + 1] = (byte) 0;

					flagTable[(index << 2) + 2] = (byte) itemIds[index][2];
					flagTable[(index << 2) + 3] = (byte) itemIds[index][3];
				}
				recordStore2.addRecord(flagTable, 0, flagTable.length);

				// Record 2 holds temp as a big-endian int in bytes 0 to 3 and a counter starting
				// at 0 in byte 4; e.g. day 20000 stores 16999.
				bTemp[4] = (byte) 0;
				bTemp[3] = (byte) temp;
				bTemp[2] = (byte) (temp >> 8);
				bTemp[1] = (byte) (temp >> 16);
				bTemp[0] = (byte) (temp >>> 24);
				recordStore2.addRecord(bTemp, 0, bTemp.length);

				// Records 3 and 4 hold millisecond timestamps as decimal text; only record 3 is
				// read back.
				this.timestampText = ltime + "";
				chars = this.timestampText.getBytes();
				recordStore2.addRecord(chars, 0, chars.length);

				ltime = System.currentTimeMillis();
				chars = ((ltime + "")).getBytes();
				recordStore2.addRecord(chars, 0, chars.length);

				// Record 5 holds the day number from the second timestamp, big-endian.
				currentday = (int) (ltime / 1000 / 60 / 60 / 24);

				days[3] = (byte) currentday;
				days[2] = (byte) (currentday >> 8);
				days[1] = (byte) (currentday >> 16);
				days[0] = (byte) (currentday >>> 24);
				recordStore2.addRecord(days, 0, days.length);

				bytes = new byte[2];

				// Record 6 holds the pair count in byte 0, followed by a zero.
				bytes[0] = (byte) this.recordPairs.length;
				bytes[1] = (byte) 0;
				recordStore2.addRecord(bytes, 0, bytes.length);

				// Records from 7 onward alternate between the first and second string of each
				// pair.
				for (int i = 0; i < this.recordPairs.length; i++) {
					bytes = this.recordPairs[i][0].getBytes();
					recordStore2.addRecord(bytes, 0, bytes.length);
					bytes = this.recordPairs[i][1].getBytes();
					recordStore2.addRecord(bytes, 0, bytes.length);
				}
			} else {
				flagTable = recordStore2.getRecord(1);

				// On later opens, byte 4 of record 2 is incremented and written back.
				if ((bTemp = recordStore2.getRecord(2))[4] <= 3000) {
					bTemp[4]++;
					recordStore2.setRecord(2, bTemp, 0, bTemp.length);
				}

				byte[] chars = recordStore2.getRecord(3);
				this.timestampText = new String(chars);
				this.timestampText = this.timestampText.substring(0, chars.length);

				// Pair i is read from records 7 + 2i and 8 + 2i; e.g. pair 1 comes from records 9
				// and 10.
				this.recordPairs = new String[recordStore2.getRecord(6)[0]][2];
				for (int index = 0; index < this.recordPairs.length; index++) {
					byte[] bytes = recordStore2.getRecord(7 + (index << 1));
					String string2 = new String(bytes);
					this.recordPairs[index][0] = string2.substring(0, bytes.length);

					bytes = recordStore2.getRecord(7 + (index << 1) + 1);
					string2 = new String(bytes);
					this.recordPairs[index][1] = string2.substring(0, bytes.length);
				}
			}

			recordStore2.closeRecordStore();
		} catch (Exception exception1) {
			exception1.printStackTrace();
		}
	}

	/**
	 * Uses a fixed 24-pixel block, passes type on as the fill colour and pushEvent as the
	 * direction, and sets canInput from returnScene.
	 */
	public final void startTransition(int nextMode, int type, int pushEvent, boolean returnScene) {// 转场初始化
		this.initTransition(24, nextMode, type, pushEvent);
		canInput = returnScene;
	}

	public final void initTransition(int blockSize, int nextMode, int direction, int returnScene) {
		// A block size of zero falls back to 24.
		if (blockSize == 0) {
			blockSize = 24;
		}
		this.transitionProgress = 0;
		this.transitionSize = blockSize;
		this.busy = true;
		this.transitionColor = direction;
		this.transitionDirection = returnScene;
		// The transition kind is nextMode - 1; a nextMode below 1 picks a random kind through
		// Tools.randomRange(0, 2).
		this.transitionType = nextMode - 1;
		if (this.transitionType < 0) {
			this.transitionType = Tools.randomRange(0, 2);
		}

		// Kind 0 uses full-height vertical strips, kind 1 full-width horizontal strips and kind 2
		// a square grid; with a block of 24 that is 13 columns, 10 rows, or 10 by 13 cells.
		switch (this.transitionType) {
			case 0:
				this.rowCount = 1;
				this.colCount = 320 / blockSize;
				this.cellWidth = blockSize;
				this.cellHeight = 240;
				return;

			case 1:
				this.rowCount = 240 / blockSize;
				this.colCount = 1;
				this.cellWidth = 320;
				this.cellHeight = blockSize;
				return;

			case 2:
				this.rowCount = 240 / blockSize;
				this.colCount = 320 / blockSize;
				this.cellWidth = blockSize;
				this.cellHeight = blockSize;
				return;

			default:
				break;
		}
	}

	/** 步进转场过渡效果一次 */
	private void stepTransition() {
		if (!busy) {// 没有进行中的转场
			return;
		}
		// Progress grows by 4 on each step, so a 24-pixel block finishes after 6 steps.
		this.transitionProgress += 4;// 步长4
		switch (this.transitionType) {
			case 0:
				// The loops run to colCount and rowCount inclusive, which adds one cell past the
				// counted ones; with 24-wide columns, 13 cells end at 312 and the extra one covers
				// 312 to 320.
				for (int i = 0; i <= this.colCount; i++) {
					for (int j = 0; j <= this.rowCount; j++) {
						// Direction 0 grows each cell from its leading edge; any other value fills
						// only the part beyond progress, which shrinks to nothing.
						if (this.transitionDirection == 0) {
							fillRectColor(i * this.cellWidth, j * this.cellHeight,
									this.transitionProgress, this.cellHeight, this.transitionColor);
						} else {
							fillRectColor((i * this.cellWidth) + this.transitionProgress,
									j * this.cellHeight,
									(this.transitionSize - this.transitionProgress),
									this.cellHeight, this.transitionColor);
						}
					}
				}
				break;
			case 1:
				for (int i = 0; i <= this.colCount; i++) {
					for (int j = 0; j <= this.rowCount; j++) {
						if (this.transitionDirection == 0) {
							fillRectColor(i * this.cellWidth, j * this.cellHeight,
									this.cellWidth, this.transitionProgress,
									this.transitionColor);
						} else {
							fillRectColor(i * this.cellWidth,
									(j * this.cellHeight) + this.transitionProgress,
									this.cellWidth,
									(this.transitionSize - this.transitionProgress),
									this.transitionColor);
						}
					}
				}
				break;
			case 2:
				for (int i = 0; i <= this.colCount; i++) {
					for (int j = 0; j <= this.rowCount; j++) {
						if (this.transitionDirection == 0) {
							fillRectColor(i * this.cellWidth, j * this.cellHeight,
									this.transitionProgress, this.transitionProgress,
									this.transitionColor);
						} else {
							fillRectColor((i * this.cellWidth) + this.transitionProgress,
									(j * this.cellHeight) + this.transitionProgress,
									(this.transitionSize - this.transitionProgress),
									(this.transitionSize - this.transitionProgress),
									this.transitionColor);
						}
					}
				}
				break;
		}

		// busy clears once progress reaches the block size; input is reset on every step, so keys
		// pressed during the transition are dropped.
		if (this.transitionProgress >= transitionSize) {
			busy = false;
		}
		input.reset();
	}

	private void updateTransition2() {
		if (!busy) {
			return;
		}
		stepTransition();

		// The follow-up runs once, on the step that ended the transition, and is chosen by
		// difficultyLevel; values not listed do nothing.
		if (!busy) {
			switch (this.difficultyLevel) {
				case 6:
					currentState = 34;
					break;
				case 2:
					setEvent(false, (new int[] { 1001 }), null);
					break;
				case 4:
					setEvent(true, messageBox.scriptValues, messageBox.scriptFlags);
					break;
				case 3:
					setEvent(false, messageBox.scriptValues, messageBox.scriptFlags);
					break;
				case 1:
					canInput = true;
					messageBox.sceneEnded = true;
					messageBox.scriptReady = true;
					break;
				case 0:
					currentState = 33;
					break;
			}
		}
		input.reset();
	}

	public final void craftItem(ScriptEntry parent, ScriptEntry inParent) {
		String text = null;
		int value = 0;

		// Equipment at bonus 9 or higher cannot be forged further.
		if (parent.bonus >= 9) {
			messageBox.showPopupText("装备已无法锻造", 15, true);
			return;
		}

		// Material 450 needs type 0, 451 needs type 1 and 452 needs type 2; any other material
		// passes this check.
		if (inParent.scriptId == 450) {
			if (parent.type != 0) {
				text = "错误材料";
			}
		} else if (inParent.scriptId == 451) {
			if (parent.type != 1) {
				text = "错误材料";
			}
		} else if (inParent.scriptId == 452) {
			if (parent.type != 2) {
				text = "错误材料";
			}
		}

		if (text != null) {
			messageBox.showPopupText(text, 15, true);
			return;
		}

		// 成功率按当前锻造等级递减
		value = 100;
		// The chance is 100 up to bonus 4; e.g. bonus 5 gives 50, 6 gives 40 and 7 gives 30.
		if (parent.bonus > 4) {
			if (parent.bonus > 8) {
				value = 10;
			} else {
				switch (parent.bonus + 1) {
					case 8:
						value = 30;
						break;
					case 7:
						value = 40;
						break;
					case 6:
						value = 50;
						break;
					case 5:
						value = 60;
						break;
					case 4:
						value = 80;
						break;
				}
			}
		}

		boolean success = false;
		// Success also needs a positive material stack; each level then gains RenderUtil.scale of
		// its base value and 10, and bonus rises by one.
		if (Tools.randomRange(0, 100) <= value && inParent.flag > 0) {
			for (int i = 0; i < parent.levels.length; i++) {
				parent.levels[i] += RenderUtil.scale(parent.getValue(i), 10);
			}
			if (inParent.flag > 0) {
				parent.bonus++;
			}

			success = true;
		}

		// A missing material takes priority in the message over a failed roll.
		if (!success || inParent.flag <= 0) {
			text = (inParent.flag <= 0) ? "缺少强化石" : (parent.getLabel() + "锻造失败");
		} else {
			text = "锻造成功";
		}

		messageBox.showPopupText(text, 15, true);
		// removeItem2 is called with one unit of the material on every attempt that passed the
		// checks above, whether it succeeded or not.
		removeItem2(inParent, 1);
	}

	public final GameObject findSlotById(int tag) {
		// Returns the first actor whose id matches, or null.
		for (int i = 0; i < this.actorList2.size(); i++) {
			GameObject monster = (GameObject) this.actorList2.get(i);
			if (tag == monster.id) {
				return monster;
			}
		}
		return null;
	}

	public static boolean inDropRange(int lootId, int targetId, int siteId) {
		// A site matches when it lies in the inclusive range at columns 2*targetId - 1 and
		// 2*targetId of a row whose first column is lootId; e.g. targetId 2 reads columns 3 and 4.
		for (int i = 0; i < (boxData.length - 1) / 2; i++) {
			if (boxData[i][0] == lootId && siteId >= boxData[i][(targetId << 1) - 1] &&
					siteId <= boxData[i][targetId << 1]) {
				return true;
			}
		}
		return false;
	}

	/** 随机掉落, 根据掉落物ID, 以权重随机真实物品种类 */
	public static int rollDrop(int lootId) {
		for (int count = 0; count < boxData.length; count++) {
			if (boxData[count][0] == lootId) {
				// Ids 101 to 199 use weighted thresholds; ids above 200 return a random value
				// between columns 1 and 2 of the row.
				if (lootId > 100 && lootId < 200) {
					// 随机掉落权重
					int rand = Tools.randomRange(0, 100);
					// Columns 1, 3, 5 and so on are rising limits, and the column after each limit
					// is its item; e.g. row {120, 30, 5, 70, 6} with rand 45 skips 30 and returns
					// 6.
					for (int index = 0; index < (boxData[count].length - 1) / 2; index++) {
						if (rand < boxData[count][(index << 1) + 1]) {
							return boxData[count][(index + 1) << 1];// 权重值后为物品ID
						}
					}
				} else if (lootId > 200) {
					// 在两项之间随机
					return Tools.randomRange(boxData[count][1], boxData[count][2]);
				}
			}
		}
		// Returns -1 when no row matches or no threshold exceeds the roll; ids 200 and below 101
		// never yield a value.
		return -1;
	}
}

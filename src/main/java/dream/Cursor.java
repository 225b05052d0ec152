package dream;

import javax.microedition.lcdui.Graphics;

import unnamed.HeroUnit;
import unnamed.KeyHandler;
import unnamed.ObjectList;
import unnamed.ScriptEntry;
import unnamed.Tools;

/**
 * Game's renderer. It draws and drives the in-game menu that the right soft key opens on the map
 * (state 15) and its pages: 17 items, 18 equipment, 38 status and team, 16 paid features (charge
 * dialog through Game.enterMenu), 39 system (its keys are Game's menu-B block); the shop (state 19,
 * or the field while Game.inputLocked); the save/load slot panel of Game.updateScene; the soft-key
 * labels and the panel of Game's dialogs. Keys are read as Game reads them and cleared once used.
 */
public final class Cursor {
	private static final int UP = 16388, DOWN = 131328, LEFT = 32784, RIGHT = 65600, OK = 4096 | 32 | 262144, BACK = 8192;
	private static final String[] MENU = {"物品", "装备", "状态", "增值", "系统"};
	private static final int[] PAGES = {17, 18, 38, 16, 39};
	/** Game's charge key of each paid row (menuItemsA); key 0 is the battle's revive. */
	private static final int[] CHARGE_KEYS = {1, 2, 5, 3, 4};
	private static final String[] CELLS = {"武器", "防具", "饰品"};
	private static final int ROWS = 7, ROW_H = 16, DARK = 6890006, WHITE = 16777215, MARK = 10465159;

	/** 0 closed, 7 the menu is open, 3 a shop is open (the field's hint key waits then). */
	public int state;
	/** Main menu row; lastMenuRow keeps it from one opening to the next. */
	public int cursorIndex, lastMenuRow;
	/** Row in the current list and its first visible row; handleNavigation moves listRow with the save slot. */
	public int listRow, topRow;
	/** Depth of a page: 0 its rows, 1 choosing a hero or a piece for the chosen row. */
	public int pageDepth;
	/** Equipment cell on page 18; buy (0) or sell (1) in the shop. */
	public int index;
	/** Hero on pages 17, 18 and 38. */
	public int heroIndex;
	/** 1 + the row whose T text hpBar holds on pages 16 and 39; 0 loads it again. */
	public int describedRow;
	/** 7 titles the slot panel for saving, any other value for loading. */
	public int panelType;
	/** Shop lists of shop.txt and shopwc.txt; shopId is the last shop opened. */
	public int[] shopId = {0}, altShopSource = {0};

	private Game game;
	private ObjectList list, goods;
	private int panelX, panelY;

	public Cursor(Game game) {
		this.game = game;
	}

	public void open(int row, int state) {
		cursorIndex = row;
		this.state = state;
		pageDepth = 0;
	}

	public void reset() {
		lastMenuRow = cursorIndex;
		state = 0;
		pageDepth = 0;
		index = 0;
		game.menuState = 0;
	}

	public void select(int row) {
		cursorIndex = row;
	}

	/** A new list from its first row; Game.enterScene passes one each time the slot box opens. */
	public void setList(ObjectList rows) {
		list = rows;
		listRow = 0;
		topRow = 0;
		panelType = 0;
	}

	public void openShop(ObjectList stock, int state, int[] ids) {
		goods = stock;
		setList(stock);
		this.state = state;
		shopId = ids;
		index = 0;
	}

	// ---- menu and pages ----

	/** The menu column; with still set it is only the backdrop of a page and reads no key. */
	public void drawMenu(Graphics g, boolean still) {
		Game.drawTitledPanel(0, 0, 320, 240, still ? MENU[cursorIndex] : "菜单");
		for (int i = 0; i < MENU.length; i++) {
			Game.fillRectColor(8, 28 + i * 28, 64, 24, i == cursorIndex ? 12863079 : 16688242);
			Game.drawBox(8, 28 + i * 28, 64, 24);
			game.drawTextDefault(40, 40 + i * 28, MENU[i], 2);
		}
		text(g, "金钱", 8, 184, DARK);
		text(g, String.valueOf(Game.findSpecialItemA()), 8, 202, DARK);
		if (still) {
			return;
		}
		select(step(cursorIndex, MENU.length, UP, DOWN));
		if (hit(OK)) {
			Game.currentState = PAGES[cursorIndex];
			pageDepth = 0;
			index = 0;
			heroIndex = 0;
			describedRow = 0;
			game.selectedIndex = 0;
			if (Game.currentState == 17) {
				setList(game.getItemsByOwner(3));
			} else if (Game.currentState == 38) {
				setList(game.heroList);
			} else if (Game.currentState == 39) {
				game.menuState = 1;
			}
		} else if (hit(BACK)) {
			reset();
			Game.currentState = 10;
		}
	}

	/** Items: pick a consumable, then the hero it is used on. */
	public void drawList(Graphics g) {
		drawMenu(g, true);
		drawRows(g, 84, 28, 228);
		if (listRow < list.size()) {
			text(g, ((ScriptEntry) list.get(listRow)).getDescription(), 84, 200, DARK);
		}
		if (pageDepth == 0) {
			scroll();
			if (hit(OK) && list.size() > 0) {
				pageDepth = 1;
				heroIndex = 0;
			} else if (hit(BACK)) {
				Game.currentState = 15;
			}
			return;
		}
		drawTeam(g);
		heroIndex = step(heroIndex, Game.teamList.size(), UP, DOWN);
		if (hit(OK)) {
			ScriptEntry item = (ScriptEntry) list.get(listRow);
			Game.assets.applyTo(item, (HeroUnit) Game.teamList.get(heroIndex));
			Game.consumeItemById(item.scriptId, 1);
			keep(game.getItemsByOwner(3));
			if (item.flag <= 0) {
				pageDepth = 0;
			}
		} else if (hit(BACK)) {
			pageDepth = 0;
		}
	}

	/** Equipment: a team member's three cells; a cell lists the bag's pieces for it and "卸下". */
	public void drawCells(Graphics g) {
		drawMenu(g, true);
		HeroUnit hero = (HeroUnit) Game.teamList.get(heroIndex);
		text(g, "< " + hero.name + " >", 84, 28, DARK);
		for (int k = 0; k < CELLS.length; k++) {
			if (k == index) {
				Game.fillRectColor(84, 48 + k * ROW_H, 228, ROW_H - 2, MARK);
			}
			text(g, CELLS[k] + "：" + (hero.skills[k] == null ? "无" : hero.skills[k].getLabel()), 88, 48 + k * ROW_H, DARK);
		}
		if (pageDepth == 0) {
			heroIndex = step(heroIndex, Game.teamList.size(), LEFT, RIGHT);
			index = step(index, CELLS.length, UP, DOWN);
			if (hit(OK)) {
				setList(game.getFilteredItems(index, hero));
				list.insertFirst(0, new ScriptEntry(-100, Game.itemTable, Game.assets));
				pageDepth = 1;
			} else if (hit(BACK)) {
				Game.currentState = 15;
			}
			return;
		}
		drawRows(g, 84, 104, 228);
		scroll();
		if (hit(OK)) {
			ScriptEntry piece = (ScriptEntry) list.get(listRow);
			ScriptEntry[] worn = {hero.skills[0], hero.skills[1], hero.skills[2]};
			if (piece.scriptId != -100) {
				game.equipFromBag(hero.pid, piece.scriptId, piece.bonus);
			} else if (worn[index] != null) {
				game.unequipItem(hero.pid, worn[index].scriptId);
			}
			// a piece taken off or replaced goes back to the bag
			for (int k = 0; k < worn.length; k++) {
				if (worn[k] != null && hero.skills[k] != worn[k]) {
					Game.addToBag(worn[k]);
				}
			}
			pageDepth = 0;
		} else if (hit(BACK)) {
			pageDepth = 0;
		}
	}

	/** Status and team: every hero's figures and skills; confirm takes him into or out of the team. */
	public void drawStatusPage(Graphics g) {
		drawMenu(g, true);
		HeroUnit hero = (HeroUnit) list.get(heroIndex);
		text(g, "< " + hero.name + " >  " + (hero.selected ? "在队" : "休息"), 84, 28, DARK);
		text(g, "等级 " + hero.height + "  经验 " + hero.levelExp, 88, 48, DARK);
		text(g, "生命 " + hero.gold + "/" + hero.exp + "  法力 " + hero.startX + "/" + hero.coins, 88, 64, DARK);
		text(g, "攻击 " + hero.startY + "  防御 " + hero.minX + "  速度 " + hero.maxX, 88, 80, DARK);
		text(g, "技能", 88, 100, DARK);
		for (int i = 0; i < hero.indices.size(); i++) {
			int[] skill = (int[]) hero.indices.get(i);
			text(g, Game.skillTable.getName(skill[0]) + " " + skill[1] + "级", 96 + i % 2 * 108, 116 + i / 2 * ROW_H, DARK);
		}
		heroIndex = step(heroIndex, list.size(), UP | LEFT, DOWN | RIGHT);
		if (hit(OK) && hero != game.hero) {
			// released as Game.releaseHero does, but by the hero itself: that matches by pid, which is
			// -1 for every hero the current map did not place
			if (hero.selected) {
				hero.status = 11;
				hero.gold = hero.exp;
				hero.startX = hero.coins;
			}
			hero.selected = !hero.selected;
			game.buildAvailableList();
		} else if (hit(BACK)) {
			Game.currentState = 15;
		}
	}

	/** Paid features (menuItemsA): confirm opens Game's charge dialog, drawn here while it is open. */
	public void drawPage(Graphics g) {
		if (game.inBattle) {
			game.updateDialog(Game.lastKeyCode);
			return;
		}
		drawMenu(g, true);
		describe();
		game.drawOptionList(GameConfig.menuItemsA, 84, 46, 228, 176);
		game.selectedIndex = step(game.selectedIndex, GameConfig.menuItemsA.length, UP, DOWN);
		if (hit(OK)) {
			game.enterMenu(CHARGE_KEYS[game.selectedIndex]);
		} else if (hit(BACK)) {
			Game.currentState = 15;
		}
	}

	/**
	 * System rows (menuItemsB), keyed by Game's menu-B block while menuState is 1; back there sets
	 * it to 2. Its save and load rows open the slot box, which updateScene runs from here on.
	 */
	public void drawSystemPage(Graphics g) {
		if (game.saveMode || game.loadMode) {
			game.menuState = 0;
			game.updateScene();
			return;
		}
		if (game.menuState != 1) {
			game.menuState = 0;
			Game.currentState = 15;
			return;
		}
		drawMenu(g, true);
		describe();
		game.drawOptionList(GameConfig.menuItemsB, 84, 46, 228, 176);
	}

	/** Buy with the money (bag entry -1) or sell for half the price; left and right switch. */
	public void drawShop(Graphics g) {
		Game.drawTitledPanel(0, 0, 320, 240, "商店");
		Game.fillRectColor(8 + index * 52, 24, 48, ROW_H, MARK);
		text(g, "买入", 16, 24, DARK);
		text(g, "卖出", 68, 24, DARK);
		g.setColor(DARK);
		Tools.drawText(g, "金钱 " + Game.findSpecialItemA(), 312, 24, 24);
		drawRows(g, 8, 44, 304);
		if (listRow < list.size()) {
			text(g, ((ScriptEntry) list.get(listRow)).getDescription(), 8, 200, DARK);
		}
		scroll();
		if (hit(LEFT | RIGHT)) {
			index ^= 1;
			setList(index == 0 ? goods : stock());
		} else if (hit(OK) && listRow < list.size()) {
			ScriptEntry item = (ScriptEntry) list.get(listRow);
			if (index == 1) {
				Game.removeFromInventory(item, 1);
				Game.addToInventory(-1, item.getCost() / 2);
				keep(stock());
			} else if (Game.findSpecialItemA() >= item.getCost()) {
				Game.consumeItemById(-1, item.getCost());
				Game.addToInventory(item.scriptId, 1);
			}
		} else if (hit(BACK)) {
			if (game.inputLocked) {
				game.inputLocked = false;
				game.confirmPending = false;
				Game.restoreState();
				state = 0;
			} else {
				Game.currentState = 39;
				state = 7;
			}
		}
	}

	// ---- save and load slots (Game.updateScene) ----

	public void drawPanel(Graphics g, int x, int y) {
		panelX = x;
		panelY = y;
		drawFramedBox(g, x, y, 320 - 2 * x, 160);
		text(g, panelType == 7 ? "保存进度" : "读取进度", x + 8, y + 4, WHITE);
		drawSlots(g);
		drawSlotCursor(g);
	}

	public void drawSlots(Graphics g) {
		for (int i = 0; i < Game.boxCount; i++) {
			long minutes = Game.loadTimes[i] / 60000;
			text(g, "进度" + (i + 1) + "   " + (Game.recordUsed[i] ? minutes / 60 + "时" + minutes % 60 + "分" : "空"), panelX + 14, panelY + 34 + i * 42, WHITE);
		}
	}

	public void drawSlotCursor(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(14532421);
		g.drawRect(panelX + 6, panelY + 26 + listRow * 42, 307 - 2 * panelX, 34);
	}

	// ---- frames and soft keys of Game's dialogs ----

	public void drawFramedBox(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.setColor(14532421);
		g.fillRect(x, y, w, h);
		g.setColor(7748661);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(WHITE);
	}

	public void drawRegion(Graphics g, int x, int y, int w, int h) {
		drawFramedBox(g, x, y, w, h);
	}

	/** Right soft key: back. */
	public void drawBackKey(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(WHITE);
		g.drawString("返回", 318, 238, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/** Left soft key: confirm. */
	public void drawConfirmKey(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(WHITE);
		g.drawString("确定", 2, 238, Graphics.BOTTOM | Graphics.LEFT);
	}

	/** Help and about: updateTitle draws the whole page and its soft keys, nothing is left here. */
	public void drawHelpPage(Graphics g) {
	}

	// ---- helpers ----

	private static boolean hit(int mask) {
		if (!KeyHandler.isPressed(mask)) {
			return false;
		}
		Game.input.reset();
		return true;
	}

	/** Moves a cursor over n rows with the two keys, wrapping. */
	private static int step(int row, int n, int less, int more) {
		if (n > 0 && hit(less)) {
			return (row + n - 1) % n;
		}
		if (n > 0 && hit(more)) {
			return (row + 1) % n;
		}
		return row;
	}

	private static void text(Graphics g, String s, int x, int y, int color) {
		g.setColor(color);
		Tools.drawText(g, s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void scroll() {
		listRow = step(listRow, list.size(), UP, DOWN);
		if (listRow < topRow) {
			topRow = listRow;
		} else if (listRow >= topRow + ROWS) {
			topRow = listRow - ROWS + 1;
		}
	}

	/** Takes the list again after a change, keeping the cursor where it still fits. */
	private void keep(ObjectList rows) {
		list = rows;
		if (listRow >= rows.size()) {
			setList(rows);
		}
	}

	private void drawRows(Graphics g, int x, int y, int w) {
		for (int i = topRow; i < list.size() && i < topRow + ROWS; i++) {
			ScriptEntry item = (ScriptEntry) list.get(i);
			if (i == listRow) {
				Game.fillRectColor(x, y + (i - topRow) * ROW_H, w, ROW_H - 2, MARK);
			}
			String label = item.getLabel();
			if (state == 3) {
				label += "   " + (index == 0 ? item.getCost() : item.getCost() / 2);
			} else if (item.flag > 1) {
				label += " ×" + item.flag;
			}
			text(g, label, x + 4, y + (i - topRow) * ROW_H, DARK);
		}
	}

	private void drawTeam(Graphics g) {
		drawFramedBox(g, 150, 40, 162, 8 + 36 * Game.teamList.size());
		for (int i = 0; i < Game.teamList.size(); i++) {
			HeroUnit hero = (HeroUnit) Game.teamList.get(i);
			if (i == heroIndex) {
				Game.fillRectColor(154, 44 + i * 36, 154, 34, MARK);
			}
			text(g, hero.name, 158, 44 + i * 36, WHITE);
			text(g, "生命 " + hero.gold + "/" + hero.exp + " 法力 " + hero.startX + "/" + hero.coins, 158, 60 + i * 36, WHITE);
		}
	}

	/** The sell list: the bag but the money rows, then the consumables. */
	private ObjectList stock() {
		ObjectList rows = new ObjectList();
		for (int i = 0; i < Game.bagItems.size(); i++) {
			if (((ScriptEntry) Game.bagItems.get(i)).scriptId > 0) {
				rows.add(Game.bagItems.get(i));
			}
		}
		for (int i = 0; i < Game.consumables.size(); i++) {
			rows.add(Game.consumables.get(i));
		}
		return rows;
	}

	/** The marquee over drawOptionList: word.txt section T of the row, as updateDialog reloads it. */
	private void describe() {
		if (describedRow == game.selectedIndex + 1) {
			return;
		}
		describedRow = game.selectedIndex + 1;
		Game.hpBar.reset();
		Game.hpBar.loadFromResource("/script/word.txt", 7, String.valueOf(game.selectedIndex));
		Game.hpBar.layout(Game.smallFont, 16, 169, 35);
	}
}

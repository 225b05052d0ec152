/*
 * Loads saved games from the device record store, keeps the party roster and the item inventory,
 * and runs a two-choice dialog drawn on this Canvas. A save record starts with a slot header (slot
 * byte, level ints, a timestamp). In indexed mode only that header is read; otherwise the full
 * state follows: chapter name, map path, heroes, consumables, bag items, map flag tables and
 * assorted UI fields. Each write helper has a read helper whose field order must match exactly, or
 * every later value is misread. Team and inventory methods find units by id in actorList, heroList
 * or teamList and change the static consumables and bagItems lists. The dialog runs in two steps:
 * layoutDialog builds its line arrays, then drawDialog is called each frame until it returns true.
 */
package dream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import unnamed.GameObject;
import unnamed.HeroUnit;
import unnamed.FrameAnimator;
import unnamed.ObjectList;
import unnamed.ScriptEntry;
import unnamed.ScriptTable2;
import unnamed.KeyHandler;
import unnamed.ScriptAction;
import unnamed.MapView;
import unnamed.FlagTable;
import unnamed.ScriptData;
import unnamed.LyricView;

/**
 * Most shared state is held in static fields, so the static load and item helpers below work on
 * the same lists any instance sees.
 */
public final class Game extends Canvas implements GameConfig,
java.lang.Runnable
{
    public static boolean debugMode = false;
    public static boolean running = true;
    public static boolean cheatMode = false;
    public String hintText = null;
    public String lastText = null;
    public long frameDelay = 80L;
    private boolean running2 = true;
    private boolean isDirty;
    private boolean painting = false;
    public static Graphics screenGraphics;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font boldFont = Font.getFont(Font.FACE_SYSTEM,
                                         Font.STYLE_BOLD,
                                         Font.SIZE_MEDIUM);
    /**
     * Name of the record store opened by loadGameRecord; the true flag passed there creates the
     * store if it does not exist yet.
     */
    private static String saveStoreName = "ddup_char_save";
    /**
     * Which dialog option is highlighted, always 0 or 1 while drawDialog runs.
     */
    public int selectedIndex;
    public int secondaryIndex;
    /**
     * Dialog answer: 0 while none is given (see clearResult), then selectedIndex + 1, so 1 or 2.
     */
    public int result;
    public static int ROW_LEFT = 2;
    public static int ROW_RIGHT = 3;
    public static int ROW_PANEL = 12;
    public static int ROW_LIST = 14;
    public static int ROW_HERO = 4;
    public static int ROW_ENEMY = 16;
    public static int ROW_FOOTER = 18;
    public static int DIALOG_WIDTH = 176;
    public static int DIALOG_HEIGHT = 208;
    public static FrameAnimator arrowSprite;
    private static boolean[] flashVisible;
    private static int[] expTable;
    public static short[] heroData;
    public static String[][] dialogText;
    public static String[] heroDescriptions;
    public ObjectList heroList;
    public ObjectList actorList;
    public static ObjectList teamList;
    /**
     * Starts at 3 and sizes keyStates; readHero later overwrites it with the hero count stored in
     * the save.
     */
    private int szTeam = 3;
    /**
     * Sized once from the initial szTeam, so loadGameRecord always reads exactly this many
     * booleans, whatever szTeam holds by then.
     */
    public boolean keyStates[] = new boolean[szTeam];
    public static ScriptData assets;
    public static ScriptTable2 itemTable;
    public static ObjectList consumables;
    public static ObjectList bagItems;
    public static ObjectList equippedList;
    public static String leaderName;
    public static boolean allowSaves;
    public static boolean indexedRecords;
    public static long loadTimes[];
    public static int recordLevels[][];
    public static boolean recordUsed[];
    /**
     * Maps a slot index to its record id; filled in indexed mode and used for lookup in full-load
     * mode.
     */
    private static int recordIds[];
    public String chapterName = defaultText;
    public String currentMapPath = defaultText;
    private int cursorX = -1;
    private int cursorY = -1;
    private boolean flagged = false;
    private static boolean loadPending;
    public static MapView background;
    public static KeyHandler input;
    public static LyricView hpBar;
    private static LyricView helpText;
    public static LyricView dialogText2;
    public static String dialogTitle;
    public static ScriptAction dialogState2;
    public static int currentState;
    private static boolean needsRepaint;
    public static int menuIndex;
    /**
     * Together with previousState this forms a two-deep stack behind currentState: animTick holds
     * the state to return to, previousState the one before it.
     */
    private static int animTick;
    private static int previousState;
    private boolean busy2;
    private boolean loaded;
    public static int frameCount;
    private static int animFrame;
    private boolean active;
    public boolean fadeOutDone;
    private static boolean pendingTick;
    /**
     * Up to three wrapped title lines built by layoutDialog; bottomLines uses only slots 1 and 2,
     * one per option.
     */
    private String topLines[];
    private String bottomLines[];

    /**
     * 写 Hero unit 到流。
     *
     * 顺序：type(int), posX(int), posY(int), height(int), exp3(int), exp(int),
     *       gold(int), score(int), spawnX(int), spawnY(int), minX(int), maxX(int),
     *       minY(int), maxY(int), 3 个 skill（scriptId/flag/bonus + 7 level），
     *       statEntries.size(int), selected(bool), 每个 entry 3 个 int，
     *       最后 heroList.size(int)
     */
    private void writeHero(HeroUnit u, DataOutputStream out) throws IOException {
        out.writeInt(u.type);
        out.writeInt(u.posX);
        out.writeInt(u.posY);
        out.writeInt(u.height);
        out.writeInt(u.exp3);
        out.writeInt(u.exp);
        out.writeInt(u.gold);
        out.writeInt(u.score);
        out.writeInt(u.spawnX);
        out.writeInt(u.spawnY);
        out.writeInt(u.minX);
        out.writeInt(u.maxX);
        out.writeInt(u.minY);
        out.writeInt(u.maxY);
        // Each skill slot always takes 3 + levels.length ints; readHero assumes 10 per slot, so
        // levels must hold 7 entries for the stream to stay aligned.
        for (int i = 0; i < 3; i++) {
            unnamed.ScriptEntry skill;
            if ((skill = u.skills[i]) != null) {
                out.writeInt(skill.scriptId);
                out.writeInt(skill.flag);
                out.writeInt(skill.bonus);
                for (int j = 0; j < skill.levels.length; j++) {
                    out.writeInt(skill.levels[j]);
                }
            } else {
                // A negative id marks an empty slot; readHero builds a skill only when the stored
                // id is above 0, so slot 1 empty writes -2 and is skipped on load.
                out.writeInt(-i - 1); // scriptId = -slot-1
                out.writeInt(0);      // flag
                out.writeInt(0);      // bonus
                for (int j = 0; j < 7; j++) {
                    out.writeInt(0);  // 7 zero levels
                }
            }
        }
        // This count is the 45th int (index 44) that readHero reads, after 14 fields and 3 × 10
        // skill ints.
        out.writeInt(u.statEntries.size());
        out.writeBoolean(u.selected);
        for (int i = 0; i < u.statEntries.size(); i++) {
            for (int j = 0; j < 3; j++) {
                out.writeInt(((int[]) u.statEntries.get(i))[j]);
            }
        }
        // Stored after every hero; readHero copies it into szTeam.
        out.writeInt(heroList.size());
    }

    /**
     * Returns false only in indexed mode when the store holds fewer than recordInd + 1 records;
     * otherwise it parses the record and returns true.
     */
    private boolean loadGameRecord(int recordInd) throws IOException
    {
        byte[] lbb = null;
        DataInputStream n;
        int szRecord;
        int recordId;
        int szMission;
        int szPath;
        int i;

        try {
            // 1. 读取 RecordStore
            RecordStore savedState = RecordStore.openRecordStore(saveStoreName, true);
            // Indexed mode addresses records by position: slot 0 is record id 1, slot 2 is record
            // id 3.
            if (indexedRecords) { // 记录 ID = index + 1
                if (savedState.getNumRecords() < recordInd + 1) {
                    savedState.closeRecordStore();
                    return false;
                }
                lbb = savedState.getRecord(recordInd + 1);
            } else { // 查表映射
                lbb = savedState.getRecord(recordIds[recordInd]);
            }
            savedState.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        ByteArrayInputStream b1 = new ByteArrayInputStream(lbb);
        n = new DataInputStream(b1);
        // The first byte names the slot the record belongs to, which may differ from recordInd.
        int ind = n.readByte();

        // 2. 恢复记录索引
        if (indexedRecords) {
            // Rebuilds the slot-to-record map while scanning records, so full loads can later find
            // each slot's record id.
            recordUsed[ind] = true;
            recordIds[ind] = recordInd + 1;
        }
        // The level count and each string length are read with signed readByte, so they must stay
        // within 0..127.
        szRecord = n.readByte();
        for (recordId = 0; recordId < szRecord; ++recordId) {
            recordLevels[ind][recordId] = n.readInt();
        }
        // Indexed mode stops after this header; the rest of the record is read only in full-load
        // mode.
        loadTimes[ind] = n.readLong();
        if (!indexedRecords) {
            // Strings are stored as a byte length followed by that many chars and rebuilt one char
            // at a time.
            szMission = n.readByte(); // 章节名长度
            String mission = "";
            for (i = 0; i < szMission; ++i) {
                mission = new StringBuffer().append(mission).append(n.readChar()).toString();
            }
            chapterName = mission;
            szPath = n.readByte(); // 地图路径长度
            String path = "";
            for (i = 0; i < szPath; ++i) {
                path = new StringBuffer().append(path).append(n.readChar()).toString();
            }
            currentMapPath = path;
            // The map title is derived from the loaded path, so the path must be set first.
            MapView.mapTitle = background.findMapTitle(currentMapPath);
            if (getLevelIndex() == 2) {
                running = true;
            } else {
                running = false;
            }
            running = false;
            // 读取人物数据
            for (i = 0; i < szTeam; ++i) {
                // The loop bound is re-read on each pass and readHero overwrites szTeam with the
                // count stored after each hero, so that stored count decides how many heroes are
                // read.
                this.readHero(n);
            }
            // 读取消耗品背包
            readConsumables(n);
            readBagItems(n);        // 读取背包道具
            readQuests(n);          // 读取地图记录
            // Only a single char is stored for the leader name.
            leaderName = new StringBuffer().append("").append(n.readChar()).toString();
            allowSaves = n.readBoolean();
            // Reads one boolean per keyStates slot, three unless the array was sized otherwise.
            for (i = 0; i < this.keyStates.length; ++i) {
                keyStates[i] = n.readBoolean();
            }
            cursorX = n.readInt();
            cursorY = n.readInt();
            flagged = n.readBoolean();
            // readUTF expects the two-byte length prefix written by DataOutputStream.writeUTF.
            lastText = n.readUTF();
            hintText = n.readUTF();
            // The equipped list is appended to, not cleared, so loading twice without resetting it
            // duplicates entries.
            int heroEquipCount = n.readInt();
            for (i = 0; i < heroEquipCount; ++i) {
                unnamed.ScriptEntry item; equippedList.add(item = new unnamed.ScriptEntry(n.readInt(), itemTable, assets));
                item.flag = n.readInt();
            }
        }
        n.close();
        return true;
    }

    /**
     * 从流中读 Hero（读顺序必须与 writeHero 的写顺序完全一致）。
     */
    private HeroUnit readHero(DataInputStream in) throws IOException {
        // 45 ints: 14 unit fields, 3 skill blocks of 10, then the stat-entry count, in the order
        // writeHero emits them.
        int[] values = new int[45];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
            System.out.println(new StringBuffer().append("temp[").append(i).append("] == ").append(values[i]).toString());
        }

        // The selected flag comes after the count, matching writeHero, which writes the size
        // before the boolean.
        boolean selected = in.readBoolean();
        // Three ints per stat entry; with a stored count of 2 this reads 6 ints.
        int[] temprrr = new int[values[values.length-1] * 3];
        // 每个 statEntry 3 个 int
        for (int i = 0; i < temprrr.length; i++) {
            temprrr[i] = in.readInt();
        }

        // heroCount
        szTeam = in.readInt();

        // The stream never carries the fourth constructor argument, so it is always 0 here.
        HeroUnit hero = new HeroUnit(values[0], values[1], values[2], 0);
        hero.height = values[3];
        hero.exp3 = values[4];
        hero.exp = values[5];
        hero.gold = values[6];
        hero.score = values[7];
        hero.spawnX = values[8];
        hero.spawnY = values[9];
        hero.minX = values[10];
        hero.maxX = values[11];
        hero.minY = values[12];
        hero.maxY = values[13];
        // 3 skills
        for (int si = 0; si < 3; si++) {
            // The array holds scriptId, flag and bonus in slots 0..2 and the 7 levels in 3..9, the
            // same layout readBagItems passes to ScriptEntry.
            int[] levels = new int[10];
            levels[0] = values[13 + si * 10 + 1];
            levels[1] = values[13 + si * 10 + 2];
            levels[2] = values[13 + si * 10 + 3];
            for (int sj = 0; sj < 7; sj++) {
                levels[sj + 3] = values[13 + si * 10 + 4 + sj];
            }
            // Block si starts at values[14 + si*10]; for si = 1 that is values[24], holding -2 for
            // an empty slot, so no entry is created.
            if(values[13+si*10+1]>0){
                hero.skills[si] = new unnamed.ScriptEntry(levels, itemTable, assets);
            }
        }
        hero.selected = selected;

        // Integer division makes (3n + 1) / 3 equal n, so one entry is built per stored triple;
        // for 6 ints (6 + 1) / 3 = 2.
        for (int i = 0; i < (temprrr.length + 1) / 3; i++) {
                int[] temp = new int[3];
                for (int j = 0; j < 3; j++) {
                    temp[j] = temprrr[i*3+j];
            }
            hero.statEntries.add(temp);
        }
        heroList.add(hero);
        // Only selected heroes join teamList and get a sprite; every loaded hero goes into
        // heroList.
        if (selected) {
            teamList.add(hero);
            hero.createUnitSprite(2);
        }
        return hero;
    }

    /**
     * Consumables are saved as id and count only; readConsumables rebuilds the rest from itemTable
     * and assets.
     */
    private static void writeConsumables(DataOutputStream out) throws IOException {
        out.writeInt(consumables.size());
        for (int i = 0; i < consumables.size(); ++i) {
            unnamed.ScriptEntry cons = (unnamed.ScriptEntry) consumables.get(i);
            out.writeInt(cons.scriptId);
            out.writeInt(cons.flag);
        }
    }

    /**
     * Appends to the existing list, so the caller must start from an empty list to avoid
     * duplicates.
     */
    private static void readConsumables(DataInputStream in) throws IOException {
        int countCons = in.readInt();
        for (int i = 0; i < countCons; ++i) {
            unnamed.ScriptEntry cons2;
            consumables.add(cons2 = new unnamed.ScriptEntry(in.readInt(), itemTable, assets));
            cons2.flag = in.readInt();
        }
    }

    /**
     * Unlike consumables, bag items keep id, flag, bonus and every level value.
     */
    private static void writeBagItems(DataOutputStream out) throws IOException {
        out.writeInt(bagItems.size());
        for (int i = 0; i < bagItems.size(); ++i) {
            unnamed.ScriptEntry item = (unnamed.ScriptEntry) bagItems.get(i);
            out.writeInt(item.scriptId);
            out.writeInt(item.flag);
            out.writeInt(item.bonus);
            for (int i2 = 0; i2 < item.levels.length; ++i2) {
                out.writeInt(item.levels[i2]);
            }
        }
    }

    /**
     * Reads back a fixed 10 ints per item, so the stream matches writeBagItems only when each item
     * has 7 levels.
     */
    private static void readBagItems(DataInputStream in) throws IOException {
        int countBag = in.readInt();
        for (int i = 0; i < countBag; ++i) {
            int[] levels = new int[10];
            for (int i2 = 0; i2 < levels.length; ++i2) {
                levels[i2] = in.readInt();
            }
            unnamed.ScriptEntry bi = new unnamed.ScriptEntry(levels, itemTable, assets);
            bagItems.add(bi);
        }
    }

    /**
     * The count is written as a byte, so more than 127 records reads back as a negative count and
     * restores none.
     */
    private static void writeQuests(DataOutputStream out) throws IOException {
        out.writeByte(background.mapRecords.size());
        for (int i = 0; i < background.mapRecords.size(); ++i) {
            FlagTable tile;
            (tile = (FlagTable) background.mapRecords.get(i)).write(out);
        }
    }

    /**
     * Replaces mapRecords with a fresh list instead of appending, unlike the consumable and bag
     * loaders.
     */
    private static void readQuests(DataInputStream in) throws IOException {
        background.mapRecords = new ObjectList();
        byte countTiles = in.readByte();
        for (int i = 0; i < countTiles; ++i) {
            String tileId = "";
            // Each record must begin with a byte length and that many id chars before the data
            // FlagTable.read consumes.
            byte idLength = in.readByte();
            for (int i2 = 0; i2 < idLength; ++i2) {
                tileId = new StringBuffer().append(tileId).append(in.readChar()).toString();
            }
            FlagTable nt;
            (nt = new FlagTable(tileId)).read(in);
            background.mapRecords.add(nt);
        }
    }

    /**
     * Linear search of actorList by id; returns the first match or -1 after logging.
     */
    public final int indexOfGutId(int gutId) {
        for (int i = 0; i < this.actorList.size(); i++) {
            if (((unnamed.GameObject) this.actorList.get(i)).id == gutId) {
                return i;
            }
        }
        System.out.println(new StringBuffer().append("wrong! i can't find sb fix the gutID :").append(gutId).toString());
        return -1;
    }

    /**
     * L holds three text ids: the title and the two options, each laid out into its own LyricView
     * before being copied to line arrays.
     */
    public final void layoutDialog(int[] L) {
        // The title box gets about half of the height left after the footer row and 8 pixels of
        // margin; each option gets a quarter.
        layoutTextWith(dialogTitle, hpBar, L[0], DIALOG_WIDTH - 3 * metrics[ROW_HERO][ROW_LEFT], (DIALOG_HEIGHT - metrics[ROW_ENEMY][ROW_RIGHT] - 2 - 6) / 2 - 2 * metrics[ROW_HERO][ROW_RIGHT]);
        hpBar.setHighlightEnabled(false);
        char[] centerCtid = hpBar.getText();
        this.topLines = new String[3];
        this.topLines[0] = "";
        int ctid2 = 0;
        for (int j = 0; j < centerCtid.length; ++j) {
            StringBuffer append = new StringBuffer().append(this.topLines[ctid2]);
            String[] topLines = this.topLines;
            topLines[ctid2] = append.append(centerCtid[j]).toString();
            // Measured width adds 3 pixels per char plus 3 per gap; 10 chars of width 60 measure
            // 60 + 30 + 27 = 117. The char that crosses the limit stays on the current line.
            if (smallFont.stringWidth(this.topLines[ctid2]) + this.topLines[ctid2].length() * 3 + (this.topLines[ctid2].length() - 1) * 3 > DIALOG_WIDTH - 3 * metrics[ROW_HERO][ROW_LEFT] - 10) {
                this.topLines[++ctid2] = "";
            }
        }
        // New views are made for each layout; drawDialog nulls them again on confirm.
        helpText = new LyricView(smallFont.getHeight());
        dialogText2 = new LyricView(smallFont.getHeight());
        layoutTextWith(dialogTitle, helpText, L[1], DIALOG_WIDTH - 3 * metrics[ROW_HERO][ROW_LEFT], (DIALOG_HEIGHT - metrics[ROW_ENEMY][ROW_RIGHT] - 2 - 6) / 4);
        helpText.setHighlightEnabled(false);
        centerCtid = helpText.getText();
        this.bottomLines = new String[3];
        this.bottomLines[1] = "";
        // Option text is joined into a single line with no wrapping, however long it is.
        for (int j = 0; j < centerCtid.length; ++j) {
            StringBuffer append = new StringBuffer().append(this.bottomLines[1]);
            String[] bottomLines = this.bottomLines;
            bottomLines[1] = append.append(centerCtid[j]).toString();
        }
        layoutTextWith(dialogTitle, dialogText2, L[2], DIALOG_WIDTH - 3 * metrics[ROW_HERO][ROW_LEFT], (DIALOG_HEIGHT - metrics[ROW_ENEMY][ROW_RIGHT] - 2 - 6) / 4);
        dialogText2.setHighlightEnabled(false);
        centerCtid = dialogText2.getText();
        this.bottomLines[2] = "";
        for (int j = 0; j < centerCtid.length; ++j) {
            StringBuffer append = new StringBuffer().append(this.bottomLines[2]);
            String[] bottomLines = this.bottomLines;
            bottomLines[2] = append.append(centerCtid[j]).toString();
        }
    }

    /**
     * Called every frame; returns true once the player confirms, after which layoutDialog must run
     * again because the line arrays are nulled.
     */
    public final boolean drawDialog(int x1, int y1, int w, int h) {
        // Same quarter-height used by layoutDialog, so the boxes line up with the text split
        // there.
        int hd4 = (h - metrics[ROW_ENEMY][ROW_RIGHT] - 2 - 6) / 4;
        drawFrame(x1 + 2 + 2, y1 + 2 + 2, w - 4 - 2, hd4 * 2 - 1 - 2, 16773558, 1);
        for (int i = 0; i < this.topLines.length; ++i) {
            // Slots that wrapping never reached stay null and are skipped.
            if (this.topLines[i] != null) {
                drawText(10052423, this.topLines[i], x1 + 2 + metrics[ROW_HERO][ROW_LEFT] + this.topLines[i].length() / 2, y1 + 2 + metrics[ROW_HERO][ROW_RIGHT] + i * (smallFont.getHeight() + 2) + smallFont.getHeight() / 2);
            }
        }
        // The two border colours swap so the box at selectedIndex is drawn differently from the
        // other.
        if (this.selectedIndex == 0) {
            drawRectOutline(x1 + 2 + 2, y1 + 2 + hd4 * 2 + 2 + 2, w - 4 - 4, hd4 - 4, 15204038, false);
            drawRectOutline(x1 + 2 + 2, y1 + 2 + hd4 * 3 + 4 + 2, w - 4 - 4, hd4 - 4, 11590548, false);
        } else {
            drawRectOutline(x1 + 2 + 2, y1 + 2 + hd4 * 2 + 2 + 2, w - 4 - 4, hd4 - 4, 11590548, false);
            drawRectOutline(x1 + 2 + 2, y1 + 2 + hd4 * 3 + 4 + 2, w - 4 - 4, hd4 - 4, 15204038, false);
        }
        // Option text is centred against a fixed width of 320 rather than against w.
        drawText(16777215, this.bottomLines[1], (320 - smallFont.stringWidth(this.bottomLines[1])) / 2 + 2, y1 + 2 + hd4 * 2 + 2 + (hd4 - smallFont.getHeight()) / 2);
        drawText(16777215, this.bottomLines[2], (320 - smallFont.stringWidth(this.bottomLines[2])) / 2 + 2, y1 + 2 + hd4 * 3 + 4 + (hd4 - smallFont.getHeight()) / 2);
        drawSprite(screenGraphics, x1 + 2, y1 + h - metrics[ROW_ENEMY][ROW_RIGHT], GameConfig.LIMIT_K, flashVisible[0]);
        // Confirm is accepted only after dialogState2.tick passes 3, so a press in the first few
        // ticks is ignored.
        if (KeyHandler.isPressed(4128|262144) && dialogState2.tick > 3) {
            result = this.selectedIndex + 1;
            helpText = null;
            dialogText2 = null;
            this.topLines = null;
            this.bottomLines = null;
            return true;
        }
        if (KeyHandler.isPressed(16644|131072)) {
            // Toggles between the two options: 0 becomes 1 and 1 becomes 0, for either navigation
            // key.
            this.selectedIndex = ((this.selectedIndex - 1 < 0) ? 1 : 0);
        }
        // Input is reset only when the dialog stays open; the confirm path returns before this.
        input.reset();
        return false;
    }

    /**
     * Sets result back to 0 so a previous dialog answer is not read as a new one.
     */
    public final void clearResult() {
        result = 0;
    }

    /**
     * Shifts the two-deep stack: with current 5, saved 3, older -1, pushState(7) leaves current 7,
     * saved 5, older 3, and the oldest value is dropped.
     */
    public final void pushState(int state) {
        previousState = animTick;
        animTick = currentState;
        currentState = state;
        // Entering state 32 clears fadeOutDone so its fade runs again.
        if (state == 32) {
            fadeOutDone = false;
        }
    }

    /**
     * Pops one level: from current 7, saved 5, older 3 it returns to current 5, saved 3, older -1.
     */
    public static void restoreState() {
        // With nothing saved it falls back to state 10 and leaves the stack unchanged.
        if (animTick == -1) {
            System.out.println("Error! you havn't save any gameState_second");
            currentState = 10;
            return;
        }
        currentState = animTick;
        animTick = previousState;
        previousState = -1;
    }

    /**
     * Same search as indexOfGutId but over any list; returns -1 and logs when no object has the
     * id.
     */
    public static int findIndexByGutId(ObjectList llist, int gutId) {
        for (int i = 0; i < llist.size(); i++) {
            if (((unnamed.GameObject) llist.get(i)).id == gutId) {
                return i;
            }
        }
        System.out.println(new StringBuffer().append("Wrong in findByGutID! can't find object with gutid :").append(gutId).append(" in list").toString());
        return -1;
    }

    /**
     * Works only on team members; the unit stays in teamList with selected cleared, phase 11, gold
     * copied from exp and spawnX from score.
     */
    public final void releaseHero(int gutId) {
        int localLabel;
        if ((localLabel = findIndexByGutId(teamList, gutId)) == -1) {
            System.out.println("Wrong ! i can't find it");
            return;
        }
        ((HeroUnit) teamList.get(localLabel)).selected = false;
        ((HeroUnit) teamList.get(localLabel)).phase = 11;
        ((HeroUnit) teamList.get(localLabel)).gold = ((HeroUnit) teamList.get(localLabel)).exp;
        ((HeroUnit) teamList.get(localLabel)).spawnX = ((HeroUnit) teamList.get(localLabel)).score;
        // The available list is rebuilt after the flags change so it reflects the release.
        buildAvailableList();
    }

    /**
     * Creates a fresh HeroUnit of the actor's type instead of moving the actor, so the actor stays
     * in actorList.
     */
    public final void addToTeam(int gutId) {
        for (int i = 0; i < this.actorList.size(); i++) {
            if (((unnamed.GameObject) this.actorList.get(i)).id == gutId) {
                HeroUnit hero;
                (hero = new HeroUnit(((HeroUnit) this.actorList.get(i)).type, 0, 0, 0)).applyStats();
                hero.createUnitSprite(2);
                // The copy keeps the actor's id so later lookups by id in teamList and heroList
                // find it.
                hero.id = gutId;
                hero.selected = true;
                teamList.add(hero);
                heroList.add(hero);
                buildAvailableList();
                return;
            }
        }
        System.out.println(new StringBuffer().append("Wrong in addInTeam ! don't find a npc with gutid = ").append(gutId).toString());
    }

    /**
     * Looks in actorList first and falls back to heroList when the id is not an actor.
     */
    public final void applyHeroEffect(int gutId, int scriptId, int slot) {
        int localLabel;
        if ((localLabel = findIndexByGutId(actorList, gutId)) < 0) {
            int temp;
            ((HeroUnit) this.heroList.get(temp = findIndexByGutId(this.heroList, gutId))).addSkill(scriptId, slot, 0);
            return;
        }
        ((HeroUnit) this.actorList.get(localLabel)).addSkill(scriptId, slot, 0);
    }

    public final void unequipItem(int gutId, int itemId) {
        int localLabel2 = findIndexByGutId(this.actorList, gutId);
        int EquipPos = -1;
        unnamed.ScriptEntry localAsset;
        unnamed.ScriptEntry eq;
        // Item types 0, 1 and 2 map to skill slots 0, 1 and 2 via -EquipPos - 1; any other type
        // keeps -1 and uses slot 0.
        switch ((localAsset = new unnamed.ScriptEntry(itemId, itemTable, assets)).type) {
            case 0:
            EquipPos = -1;
            break;

		    case 1:
		    EquipPos = -2;
		    break;
            
		    case 2:
		    EquipPos = -3;
		    break;

            default:
            break;
        }
        // Does nothing unless that slot holds an entry with the same item id.
        if ((eq = ((HeroUnit) this.actorList.get(localLabel2)).skills[-EquipPos-1]) == null || eq.scriptId != itemId) {
            System.out.println(new StringBuffer().append("Wrong! ").append(((HeroUnit) this.actorList.get(localLabel2)).label).append("没有装备物品").append(itemTable.getName(itemId)).toString());
            return;
        }
        // The null first argument tells applyEffect which case to run; equipItem2 passes the bag
        // entry instead.
        itemTable.applyEffect(null, (HeroUnit) this.actorList.get(localLabel2), eq.type);
    }

    /**
     * Needs an owned bag item with the same id and bonus, a met condition and enough height (used
     * as the level) before equipping and removing one from the bag.
     */
    public final void equipItem2(int gutId, int itemId, int pwr) {
        int localLabel2 = 0;
        unnamed.ScriptEntry localAsset = new unnamed.ScriptEntry(itemId, itemTable, assets);
        unnamed.ScriptEntry eq;
        int temp;

        if ((temp = findIndexByGutId(this.actorList, gutId)) < 0) {
            temp = findIndexByGutId(teamList, gutId);
        }
        int i = 0;
        // The do-while reads index 0 before testing the size, so bagItems must not be empty.
        do {
            // The loop stops at the first match, so eq is left pointing at the matching bag entry.
            if ((eq = (unnamed.ScriptEntry) bagItems.get(i)).scriptId == itemId && eq.bonus == pwr) {
                localLabel2 = 1;
            }
            i++;
        } while (i < bagItems.size() && localLabel2 == 0);
        if (localLabel2 == 0) {
            System.out.println(new StringBuffer().append("Wrong in equipItem()! you do not have this item : ").append(itemTable.getName(itemId)).toString());
            return;
        }
        System.out.println(new StringBuffer().append("equipment.getRequestLevel(itemID) = ").append(itemTable.lookupNameColumn(itemId)).toString());
        System.out.println(new StringBuffer().append("((Heros)npcList.elementAt(temp)).level = ").append(((HeroUnit) this.actorList.get(temp)).height).toString());
        if (ScriptTable2.matchesCondition(localAsset, (HeroUnit) this.actorList.get(temp)) && ((HeroUnit) this.actorList.get(temp)).height >= itemTable.lookupNameColumn(itemId)) {
            itemTable.applyEffect(eq, (HeroUnit) this.actorList.get(temp), eq.type);
            // Passes the exact bag instance, since removeItem2 matches by reference.
            removeItem2(eq, 1);
            return;
        }
        System.out.println("No! i can't equip this");
    }

    /**
     * Entries are matched by reference, so only that exact instance is changed, never another
     * entry with the same id.
     */
    public static void removeItem2(unnamed.ScriptEntry eq, int heals) {
        if (eq == null) {
            System.out.println("eq = null");
            return;
        }
        // Type 100 entries live in consumables: flag is a count reduced by heals and removed at 0
        // or less, so flag 3 with heals 1 leaves 2 and flag 1 is removed.
        if (eq.type == 100) {
            for (int i = 0; i < consumables.size(); ++i) {
                if ((unnamed.ScriptEntry) consumables.get(i) == eq) {
                    ((unnamed.ScriptEntry) consumables.get(i)).flag -= heals;
                    if (((unnamed.ScriptEntry) consumables.get(i)).flag <= 0) {
                        consumables.removeAt(i);
                    }
                    return;
                }
            }
        }
        // Ids outside -2..599 or a negative heals amount only log an error.
        if (heals >= 0 && eq.scriptId >= -2 && eq.scriptId <= 599) {
            if (eq.isSpecialType()) {
                for (int i = 0; i < consumables.size(); ++i) {
                    if ((unnamed.ScriptEntry) consumables.get(i) == eq) {
                        ((unnamed.ScriptEntry) consumables.get(i)).flag -= heals;
                        if (((unnamed.ScriptEntry) consumables.get(i)).flag <= 0) {
                            consumables.removeAt(i);
                        }
                        return;
                    }
                }
            } else {
                for (int i = 0; i < bagItems.size(); ++i) {
                    // Bag entries are removed whole whatever heals is, except ids -1 and -2, which
                    // are never removed.
                    if ((unnamed.ScriptEntry) bagItems.get(i) == eq && eq.scriptId != -1 && eq.scriptId != -2) {
                        bagItems.removeAt(i);
                    }
                }
            }
            return;
        }
        System.out.println("Wrong in paramter of removeItem()");
    }

    /**
     * Matches by id rather than by instance and accepts ids up to 699.
     */
    public static void consumeItemById(int scriptId, int heals) {
        if (heals >= 0 && scriptId >= -2 && scriptId <= 699) {
            unnamed.ScriptEntry eq;
            if ((eq = new unnamed.ScriptEntry(scriptId, itemTable, assets)).isSpecialType()) {
                for (int i = 0; i < consumables.size(); ++i) {
                    if (((unnamed.ScriptEntry) consumables.get(i)).scriptId == scriptId) {
                        ((unnamed.ScriptEntry) consumables.get(i)).flag -= heals;
                        if (((unnamed.ScriptEntry) consumables.get(i)).flag <= 0) {
                            consumables.removeAt(i);
                        }
                        return;
                    }
                }
                System.out.println(new StringBuffer().append("do not have the item with id :").append(scriptId).toString());
            } else {
                // need tracks how much is still owed: heals 2 against one entry with flag 3 gives
                // 2 - 3 = -1, so it returns with flag left at 1.
                int need = heals;
                for (int i = 0; i < bagItems.size(); ++i) {
                    if (((unnamed.ScriptEntry) bagItems.get(i)).scriptId == scriptId) {
                        // Each matching entry loses the full heals amount while need drops by that
                        // entry's own count; flag 2 with heals 5 leaves need 3, so it logs a
                        // shortage and the entry, now at -3, is removed.
                        need -= ((unnamed.ScriptEntry) bagItems.get(i)).flag;
                        ((unnamed.ScriptEntry) bagItems.get(i)).flag -= heals;
                        if (((unnamed.ScriptEntry) bagItems.get(i)).flag <= 0 && scriptId != -1 && scriptId != -2) {
                            bagItems.removeAt(i);
                        }
                    }
                }
                if (need <= 0) {
                    return;
                }
                System.out.println("not enough equipment in baggage and hero.equipemnt");
            }
            return;
        }
        System.out.println("Wrong in paramter of removeItem()");
    }

    /**
     * Appends without merging, so equal items stay as separate entries.
     */
    public static void addToBag(unnamed.ScriptEntry eq) {
        bagItems.add(eq);
    }

}

package dream;

import static dream.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** Title menu, save and continue, music setting, help/about, pause and exit; one game for the class, exit last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SystemTest {
    static int x, y, money;
    static String map;

    /** The title with its menu showing (through the logo's sound question on the first call). */
    static Game title() throws Exception {
        Game g = game();
        waitFor(() -> Game.currentState == 2 || g.splashScreen != null && g.splashScreen.state == 1, 20000);
        if (Game.currentState == 0) press(LSK);
        waitFor(() -> Game.currentState == 2, 20000);
        while (g.introFrame <= 30) press(FIRE);
        return g;
    }

    static int entry(Game g) {
        return ((Integer) g.menuItems.get(g.menuItems.cursor)).intValue();
    }

    /** Moves the title cursor to the entry with this id and confirms it. */
    static void choose(Game g, int id) throws Exception {
        for (int i = 0; i < 8 && entry(g) != id; i++) press(RIGHT);
        press(FIRE);
    }

    /** In play: RSK menu, 系统 page, the row with this label confirmed. */
    static void systemRow(Game g, String label) throws Exception {
        press(RSK);
        waitFor(() -> Game.currentState == 15, 3000);
        while (Game.renderer.cursorIndex != 4) press(DOWN);
        press(FIRE);
        waitFor(() -> Game.currentState == 39);
        for (int i = 0; i < 5 && !GameConfig.menuItemsB[g.selectedIndex].equals(label); i++) press(DOWN);
        press(FIRE);
    }

    @Test
    @Order(1)
    void titleCursorMovesBothWaysAndWraps() throws Exception {
        Game g = title();
        int n = g.menuItems.size(), c = g.menuItems.cursor;
        press(RIGHT);
        assertEquals((c + 1) % n, g.menuItems.cursor);
        press(LEFT);
        press(LEFT);
        assertEquals((c + n - 1) % n, g.menuItems.cursor);
    }

    @Test
    @Order(2)
    void settingScreenSwitchesMusic() throws Exception {
        Game g = title();
        choose(g, 4);
        waitFor(() -> Game.currentState == 23);
        boolean on = g.musicOn;
        press(FIRE);
        assertEquals(!on, g.musicOn);
        press(LSK);
        assertEquals(on, g.musicOn);
        press(RSK);
        waitFor(() -> Game.currentState == 2);
    }

    @Test
    @Order(3)
    void helpAndAboutShowTheirTextAndReturn() throws Exception {
        Game g = title();
        for (int id = 5; id <= 6; id++) {
            choose(g, id);
            int state = id - 1;
            waitFor(() -> Game.currentState == state);
            assertEquals(id == 5 ? "帮助" : "关于", g.helpTitle);
            assertTrue(g.helpLineCount > 0);
            press(RSK);
            waitFor(() -> Game.currentState == 2);
        }
    }

    @Test
    @Order(4)
    void hideShowsTheKeyWaitAndFireResumes() throws Exception {
        Game g = title();
        MainMidlet.mid.pauseApp();
        g.hideNotify();
        MainMidlet.mid.startApp();
        g.showNotify();
        int frame = g.introFrame;
        Thread.sleep(300);
        assertTrue(Game.showingLoading);
        assertEquals(frame, g.introFrame, "the game waits");
        press(FIRE);
        waitFor(() -> !Game.showingLoading);
        waitFor(() -> g.introFrame > frame);
        assertEquals(2, Game.currentState);
    }

    @Test
    @Order(5)
    void quickSaveFromTheSystemPageAndCloseTheBox() throws Exception {
        Game g = title();
        choose(g, 2);
        waitFor(() -> Game.currentState == 10, 30000);
        press('9'); // fly: no monster starts a battle while the tests stand on the map
        hold(RIGHT, 800);
        Game.addToInventory(-1, 777);
        x = g.hero.posX;
        y = g.hero.posY;
        money = Game.findSpecialItemA();
        map = g.currentMapPath;
        systemRow(g, "即时存档"); // the box: 保存 / 读取 / 退出
        press(FIRE); // 保存: the slots
        press(FIRE); // slot 1
        waitFor(() -> Game.recordUsed[0]);
        Thread.sleep(2500); // the popup "存档成功" closes
        press(RSK); // back to the box
        closeBox(g);
    }

    /** 退出 on the box's rows: back on the map with its scripts running. */
    static void closeBox(Game g) throws Exception {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(() -> Game.currentState == 10 && !g.saveMode && !g.loadMode);
        Thread.sleep(300);
        assertTrue(Game.canInput && !Game.scriptsPaused, "map scripts run again");
    }

    @Test
    @Order(6)
    void loadBoxInPlayLeavesOrLoads() throws Exception {
        Game g = game();
        systemRow(g, "读取进度");
        closeBox(g);
        hold(LEFT, 400);
        systemRow(g, "读取进度");
        press(DOWN);
        press(FIRE); // 读取
        press(FIRE); // slot 1
        waitFor(() -> Game.currentState == 1, 3000);
        waitFor(() -> Game.currentState == 10, 30000);
        Thread.sleep(300);
        assertEquals(x, g.hero.posX);
    }

    @Test
    @Order(7)
    void savingOverAUsedSlotAsksFirst() throws Exception {
        Game g = game();
        systemRow(g, "即时存档");
        press(FIRE); // 保存
        long time = Game.loadTimes[0];
        press(FIRE); // slot 1, used: 是否覆盖？
        assertEquals(1, g.overwritePromptState);
        assertEquals(time, Game.loadTimes[0]);
        press(FIRE);
        assertEquals(0, g.overwritePromptState);
        assertNotEquals(time, Game.loadTimes[0]);
        Thread.sleep(2500);
        // a record the store refuses: no 存档成功
        int[] ids = (int[]) field(Game.class, null, "recordIds");
        int id = ids[0];
        ids[0] = 99;
        press(FIRE);
        press(FIRE);
        ids[0] = id;
        assertEquals(Boolean.FALSE, field(unnamed.NpcManager.class, Game.messageBox, "popupActive"));
        press(RSK);
        closeBox(g);
    }

    @Test
    @Order(8)
    void continueLoadsTheSavedSlot() throws Exception {
        Game g = game();
        hold(LEFT, 800); // moved after the save
        systemRow(g, "退出游戏");
        press(FIRE); // 是否退出: yes
        title();
        // a slot whose record cannot be read: back to the title, not into a field with no hero
        choose(g, 3);
        waitFor(() -> g.loadMode);
        ((int[]) field(Game.class, null, "recordIds"))[0] = 99;
        press(FIRE);
        waitFor(() -> Game.currentState == 2 && !g.loadMode, 30000);
        title();
        choose(g, 3);
        waitFor(() -> g.loadMode);
        press(FIRE); // slot 1
        waitFor(() -> Game.currentState == 10, 30000);
        Thread.sleep(300); // the loader's last frame ends
        assertEquals(x, g.hero.posX);
        assertEquals(y, g.hero.posY);
        assertEquals(map, g.currentMapPath);
        assertEquals(money, Game.findSpecialItemA());
        assertTrue(Game.autoMoveActive);
    }

    @Test
    @Order(9)
    void exitFromTheTitleEndsTheGameLoop() throws Exception {
        Game g = game();
        systemRow(g, "退出游戏");
        press(FIRE);
        title();
        choose(g, 7);
        waitFor(() -> Game.currentState == 41);
        press(RSK); // 取消
        waitFor(() -> Game.currentState == 2);
        choose(g, 8);
        waitFor(() -> Game.currentState == 40);
        press(RSK); // 否: the portal page
        press(RSK); // 退出
        waitFor(() -> MIDletBridge.getMIDletContext(MainMidlet.mid) == null);
    }
}

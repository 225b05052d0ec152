/*
 * Drives the paid-feature page of the running game through its SMS charge: it opens the page from
 * the map menu, picks an entry, confirms the price page and watches the send fail on the host. It
 * then checks that neither the charge counter in flagTable nor the money moved. The three tests
 * share one game and run in their declared order: the second starts from the failed send the first
 * leaves behind and fakes a delivered message, and the third checks that a script action alone
 * grants nothing.
 */
package dream;

import static dream.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The SMS charge of the 增值 page: the host has no carrier, so the send fails; the paid end is played here only. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChargeTest {
    /**
     * Both the menu entry of 普通商店 and the key code its price page raises; it also picks that
     * entry's counter byte in flagTable.
     */
    private static final int SHOP = 4;
    private static Game g;
    /**
     * Set by the watcher thread once it sees pendingTick true; volatile so the test thread reads
     * the latest value after join.
     */
    private static volatile boolean sending;

    @BeforeAll
    static void start() throws Exception {
        g = onMap();
    }

    private static Object field(String name) throws Exception {
        return GameHarness.field(Game.class, g, name);
    }

    /**
     * Four bytes for each entry, the last being its counter: for SHOP 4 that is index 4*4+3 = 19.
     */
    private static int counter() throws Exception {
        return ((byte[]) field("flagTable"))[SHOP * 4 + 3];
    }

    /**
     * The popup text, with surrounding whitespace trimmed so the startsWith checks match.
     */
    private static String shown() {
        return new String(Game.hpBar.getText()).trim();
    }

    /** Field → menu → 增值. */
    private static void openPaidPage() throws Exception {
        // The menu only needs opening from the map; when already in state 16 the page is open.
        if (Game.currentState == 10) {
            press(RSK);
            while (Game.renderer.cursorIndex != 3) press(DOWN);
            press(LSK);
        }
        assertEquals(16, Game.currentState);
    }

    /** 增值 → 普通商店 (key 4) → price page → LSK; the host's send must fail. */
    private static void buyAndFail() throws Exception {
        openPaidPage();
        // At most five steps up, so a wrong selectedIndex ends in the timed wait below instead of
        // looping.
        for (int i = 0; i < 5 && g.selectedIndex != SHOP; i++) press(UP);
        press(LSK);
        waitFor(() -> g.inBattle && Game.lastKeyCode == SHOP && shown().startsWith("本功能需要付费开启"));
        int count = counter(), money = Game.findSpecialItemA();
        // A short send may raise and clear pendingTick between two polls of the test thread, so a
        // separate thread spins on it from before the LSK press.
        Thread watch = new Thread(() -> {
            while (!sending) sending = pendingTick();
        });
        // Reset first, because an earlier call leaves it true.
        sending = false;
        watch.start();
        press(LSK);
        // Waits up to 5 s; if pendingTick never rose, sending stays false and the next assertion
        // fails.
        watch.join(5000);
        assertTrue(sending, "no 发送中... while the send runs");
        // The failure text only counts once pendingTick has dropped again.
        waitFor(() -> !pendingTick() && shown().startsWith("购买失败"));
        assertTrue(g.helpLinesPerPage > 0, "lines a page: " + g.helpLinesPerPage);
        assertTrue(g.inBattle);
        assertEquals(count, counter());
        assertEquals(money, Game.findSpecialItemA());
    }

    /**
     * Rethrown as unchecked because the lambdas above cannot throw the checked exceptions of
     * reflection.
     */
    private static boolean pendingTick() {
        try {
            return (Boolean) field("pendingTick");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    @Order(1)
    void theSendFailsOnThisHostAndTheShopStaysLocked() throws Exception {
        int count = counter(), money = Game.findSpecialItemA();
        openPaidPage();
        // Entry 0, 双倍经验.
        for (int i = 0; i < 5 && g.selectedIndex != 0; i++) press(UP);
        press(LSK);
        // 双倍经验 raises its own key (1): the price page, never the revive question of key 0
        waitFor(() -> g.inBattle && shown().startsWith("本功能需要付费开启"));
        assertEquals(1, Game.lastKeyCode);
        // RSK leaves the price page without buying and returns to state 16.
        press(RSK);
        waitFor(() -> !g.inBattle && Game.currentState == 16);
        buyAndFail();
        // LSK closes the failure notice.
        press(LSK);
        waitFor(() -> !g.inBattle && Game.currentState == 16);
        // Nothing is left pending, and the counter and money still equal their values from before
        // both pages.
        assertFalse(Game.needsRedraw);
        assertEquals(count, counter());
        assertEquals(money, Game.findSpecialItemA());
    }

    /** Test-only carrier: the finished sender is told it got through, as a delivered SMS would leave it. */
    @Test
    @Order(2)
    void onlyACompletedChargeCountsDownAndGrants() throws Exception {
        buyAndFail();
        int count = counter(), money = Game.findSpecialItemA();
        // battleInfo holds the sender of the last send; after the failure it is finished, and
        // smsAvailable plus needsRedraw make the game's next check read it as delivered.
        SmsSender sender = (SmsSender) field("battleInfo");
        assertTrue(sender.finished);
        sender.smsAvailable = true;
        Game.needsRedraw = true;
        // The game clears needsRedraw once it has handled the completion.
        waitFor(() -> !Game.needsRedraw);
        assertEquals(count - 1, counter());
        // The lowered count is also written to record 1 of the charge store, at the same index 19.
        assertEquals(count - 1, javax.microedition.rms.RecordStore.openRecordStore("ddup_charge_save", false).getRecord(1)[SHOP * 4 + 3]);
        assertEquals(money + 8000, Game.findSpecialItemA());
        assertTrue(shown().startsWith("购买成功"));
        press(LSK);
        waitFor(() -> !g.inBattle);
    }

    /** setLoadingTip (script action 13) once shared the completion flag: a script line is no purchase. */
    @Test
    @Order(3)
    void aScriptLineIsNoPurchase() throws Exception {
        // Cloned so that changes to the live table cannot alter the copy.
        byte[] before = ((byte[]) field("flagTable")).clone();
        int money = Game.findSpecialItemA();
        // Script action 13's path; the 500 ms sleep gives the game loop frames to act on any flag.
        Game.scriptActions.markRedraw(1);
        Thread.sleep(500);
        assertFalse(Game.needsRedraw);
        assertArrayEquals(before, (byte[]) field("flagTable"));
        assertEquals(money, Game.findSpecialItemA());
    }
}

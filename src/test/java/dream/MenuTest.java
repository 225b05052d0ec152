package dream;

import static dream.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import unnamed.HeroUnit;
import unnamed.Monster2;
import unnamed.ObjectList;
import unnamed.ScriptEntry;

/** J16/J19: the in-game menu (RSK on the map) and the shop (LSK on the map). */
class MenuTest {
    /** The map of a new game, started once for the class, at rest, its roaming monsters hidden (no fight). */
    private static Game map() throws Exception {
        Game g = Game.currentState == 10 ? game() : onMap();
        waitFor(() -> Game.currentState == 10 && g.bufferList != null && !g.transitionRunning);
        for (int i = 0; i < g.bufferList.size(); i++) ((Monster2) g.bufferList.get(i)).hide();
        return g;
    }

    /** RSK on the map, then the menu row (0 items, 1 equipment, 2 status and team) confirmed. */
    static Game page(int row, int state) throws Exception {
        Game g = map();
        press(RSK);
        waitFor(() -> Game.currentState == 15);
        while (g.renderer.cursorIndex != row) press(DOWN);
        press(FIRE);
        waitFor(() -> Game.currentState == state);
        return g;
    }

    @AfterEach
    void leave() throws Exception {
        backToMap();
        assertEquals(10, Game.currentState);
    }


    @Test
    void potionHealsTheChosenHero() throws Exception {
        map();
        HeroUnit hero = (HeroUnit) Game.teamList.get(0);
        Game.addToInventory(1, 2 - held(1));
        hero.gold = 10;
        page(0, 17);
        press(FIRE);
        press(FIRE);
        assertTrue(hero.gold > 10 && hero.gold <= hero.exp, "hp " + hero.gold);
        assertEquals(1, held(1));
    }

    /** Page 18: the k-th team member puts on the first weapon the page offers, then takes it off; returns the attack it gave. */
    static int wearAndTakeOff(int k) throws Exception {
        HeroUnit hero = (HeroUnit) Game.teamList.get(k);
        int attack = hero.startY;
        Game g = page(1, 18);
        for (int i = 0; i < k; i++) press(RIGHT);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertNotNull(hero.skills[0], hero.name);
        int id = hero.skills[0].scriptId, held = held(id);
        assertTrue(drawnText(g).contains(hero.skills[0].getLabel()));
        int bonus = hero.startY - attack;
        press(FIRE);
        press(FIRE);
        assertNull(hero.skills[0]);
        assertEquals(held + 1, held(id));
        assertEquals(attack, hero.startY);
        return bonus;
    }

    @Test
    void weaponIsEquippedThenTakenOff() throws Exception {
        map();
        Game.addToInventory(100, 1);
        assertEquals(5, wearAndTakeOff(0), "木剑: 攻击+5");
    }

    @Test
    void statusPageShowsTheHerosFigures() throws Exception {
        Game g = page(2, 38);
        HeroUnit hero = (HeroUnit) Game.teamList.get(0);
        String text = drawnText(g);
        assertTrue(text.contains(hero.name), text);
        assertTrue(text.contains("生命 " + hero.gold + "/" + hero.exp), text);
        assertTrue(text.contains("攻击 " + hero.startY), text);
    }

    @Test
    void shopBuysWithMoneyAndSells() throws Exception {
        Game g = map();
        Game.addToInventory(-1, 15 - Game.findSpecialItemA());
        press(LSK);
        waitFor(() -> g.inputLocked && Game.renderer.state == 3);
        ScriptEntry first = (ScriptEntry) g.scriptActions.shopSprites[0].get(0);
        int cost = first.getCost(), had = held(first.scriptId);
        press(FIRE);
        assertEquals(15 - cost, Game.findSpecialItemA());
        assertEquals(had + 1, held(first.scriptId));
        press(FIRE); // not enough money left: nothing changes
        assertEquals(15 - cost, Game.findSpecialItemA());
        press(RIGHT);
        press(UP); // the last sell row: the consumable just bought
        press(FIRE);
        assertEquals(15 - cost + cost / 2, Game.findSpecialItemA());
        assertEquals(had, held(first.scriptId));
    }

    /** The bag's rules: one slot's equipment listed lowest level first, an id taken across its entries, forging to +9 not sure. */
    @Test
    void bagSortsTakesAndForges() throws Exception {
        Game g = map();
        short[] t = Game.itemTable.table;
        int[] ids = {100, 101, 102}, levels = {3, 1, 2};
        ObjectList bag = Game.bagItems;
        Game.bagItems = new ObjectList();
        for (int i = 0; i < 3; i++) {
            for (int r = 0; r < t.length; r += 13) if (t[r] == ids[i]) t[r + 2] = (short) levels[i];
            ScriptEntry e = new ScriptEntry(ids[i], Game.itemTable, Game.assets);
            e.type = 0;
            Game.bagItems.add(e);
        }
        ObjectList sorted = g.getFilteredItems(0, null);
        for (int r = 0; r < t.length; r += 13) if (t[r] >= 100 && t[r] <= 102) t[r + 2] = 1;
        Game.bagItems = bag;
        assertEquals(101, ((ScriptEntry) sorted.get(0)).scriptId);
        assertEquals(102, ((ScriptEntry) sorted.get(1)).scriptId);
        assertEquals(100, ((ScriptEntry) sorted.get(2)).scriptId);

        for (int i = 0; i < 3; i++) Game.addToInventory(100, 1);
        int had = held(100);
        Game.consumeItemById(100, 1);
        assertEquals(had - 1, held(100));

        ScriptEntry sword = new ScriptEntry(100, Game.itemTable, Game.assets), stone = new ScriptEntry(450, Game.itemTable, Game.assets);
        stone.flag = 100;
        int forged = 0;
        for (int i = 0; i < 30; i++) {
            sword.bonus = 8;
            g.craftItem(sword, stone);
            if (sword.bonus == 9) forged++;
        }
        assertTrue(forged < 30, "+8 to +9 succeeds " + forged + " of 30 times");
    }
}

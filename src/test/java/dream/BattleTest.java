package dream;

import static dream.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import unnamed.HeroUnit;
import unnamed.Monster2;
import unnamed.RenderUtil;
import unnamed.ScriptEntry;

class BattleTest {
    // RenderUtil.state values
    static final int MENU = 0, LOST = 4, WON = 5, REVIVE = 7;

    /** From the map (a new game if not there), puts the hero on a roaming monster: the fight loads (12) and starts (11). */
    static Game fight() throws Exception {
        Game g = Game.currentState == 10 ? game() : onMap();
        Monster2 m = null; // beaten monsters come back after a while
        for (int t = 0; t < 300 && m == null; t++, Thread.sleep(100)) {
            for (int i = 0; i < g.bufferList.size(); i++) {
                Monster2 o = (Monster2) g.bufferList.get(i);
                if (!o.hidden && !o.respawning) m = o;
            }
        }
        // the new game's first script still places the hero: put it on the monster until the fight loads
        for (int i = 0; i < 100 && Game.currentState == 10; i++) {
            g.hero.posX = m.posX;
            g.hero.posY = m.posY;
            Thread.sleep(100);
        }
        assertEquals(12, Game.currentState);
        waitFor(() -> Game.currentState == 11 && g.autoBattle.state == MENU, 20000);
        return g;
    }

    /** Moves the battle menu cursor (it toggles) between attack and command c: 1 skill, 2 item, 3 escape. */
    static void select(int c) throws Exception {
        if ((c & 1) != 0) press(RIGHT);
        if ((c & 2) != 0) press(DOWN);
    }

    /** Strong attacks until the enemies fall, then the results page back to the map. */
    static void win(Game g) throws Exception {
        lead().startY = 9999;
        for (int i = 0; i < 40 && g.autoBattle.state != WON; i++) press(FIRE);
        waitFor(() -> g.autoBattle.timer > 10);
        press(FIRE);
        waitFor(() -> Game.currentState == 10, 20000);
    }

    /** Waits for the hero's next turn (or the win). */
    static void nextTurn(Game g) throws Exception {
        waitFor(() -> g.autoBattle.state == MENU || g.autoBattle.state == WON);
    }

    static HeroUnit lead() {
        return (HeroUnit) Game.teamList.get(0);
    }

    static int money() {
        for (int i = 0; i < Game.bagItems.size(); i++) {
            if (((ScriptEntry) Game.bagItems.get(i)).scriptId == -1) return ((ScriptEntry) Game.bagItems.get(i)).flag;
        }
        return 0;
    }

    @Test
    void attacksWinTheFightPayExperienceAndMoneyAndReturnToTheMap() throws Exception {
        Game g = fight();
        int level = lead().height, exp = lead().levelExp, gold = money();
        win(g);
        assertTrue(lead().height > level || lead().levelExp > exp, "experience");
        assertTrue(money() > gold, "money");
    }

    @Test
    void aLostFightOffersTheReviveWhichStaysUnpaidThenGameOverAndTitle() throws Exception {
        Game g = fight();
        g.musicOn = false; // as the music setting does
        g.updateMusic();
        for (int i = 0; i < Game.teamList.size(); i++) {
            ((HeroUnit) Game.teamList.get(i)).gold = 1;
            ((HeroUnit) Game.teamList.get(i)).startY = 0;
        }
        for (int i = 0; i < 40 && g.autoBattle.state != REVIVE; i++) press(FIRE);
        assertTrue(g.inBattle, "the revive offer is open");
        // buy: the prompt, the offer, the send (fails on this host), the result
        for (int i = 0; i < 8 && g.autoBattle.state == REVIVE; i++) press(LSK);
        assertEquals(LOST, g.autoBattle.state, "unpaid: no revive");
        assertTrue(lead().gold <= 0);
        assertNotEquals(400, Game.musicPlayer.getState(), "music off stays off"); // 400: STARTED
        waitFor(() -> Game.currentState == 36, 20000);
        waitFor(() -> Game.currentState == 2, 20000);
    }

    @Test
    void aDamageSkillSpendsItsMpOnTheEnemyNotOnTheTeam() throws Exception {
        Game g = fight();
        lead().gold = lead().exp / 2;
        int mp = lead().startX, hp = lead().gold;
        select(1);
        for (int i = 0; i < 3; i++) press(FIRE); // skill, the first one (斩击), its target
        nextTurn(g);
        assertEquals(mp - 5, lead().startX, "MP spent");
        assertTrue(lead().gold <= hp, "the team is not healed");
        select(1);
        win(g);
    }

    @Test
    void aPotionHealsTheHero() throws Exception {
        Game g = fight();
        Game.addToInventory(1, 1); // 药草: +50 HP
        int row = 0; // its row in the battle's list of medicines (drops may come before it)
        for (int i = 0; ((ScriptEntry) Game.consumables.get(i)).scriptId != 1; i++) {
            if (((ScriptEntry) Game.consumables.get(i)).type == 3) row++;
        }
        lead().gold = lead().exp / 2;
        int hp = lead().gold;
        select(2);
        press(FIRE);
        for (int i = 0; i < row; i++) press(DOWN);
        press(FIRE); // the potion
        press(FIRE); // on the hero
        nextTurn(g);
        assertTrue(lead().gold > hp, "healed");
        select(2);
        win(g);
    }

    @Test
    void escapeLeavesForTheMapWithoutPay() throws Exception {
        Game g = fight();
        int exp = lead().levelExp, gold = money();
        lead().maxX = 200; // faster than any enemy: the escape cannot fail
        select(3);
        press(FIRE);
        waitFor(() -> Game.currentState == 10, 20000);
        assertEquals(exp, lead().levelExp);
        assertEquals(gold, money());
    }
}

package dream;

import static dream.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import unnamed.GameObject;
import unnamed.HeroUnit;
import unnamed.Monster2;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryTest {
    static Game g;

    @BeforeAll
    static void start() throws Exception {
        g = onMap();
    }

    /** Walks toward the NPC with this gut id until the field marks it, then talks through its pages. */
    static void talkTo(int gutId) throws Exception {
        waitFor(() -> g.indexOfGutId(gutId) >= 0);
        GameObject npc = (GameObject) g.actorList.get(g.indexOfGutId(gutId));
        for (int i = 0; i < 60 && !npc.dead; i++) {
            int dx = npc.posX - g.hero.posX, dy = npc.posY + 16 - g.hero.posY;
            hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 100);
        }
        assertTrue(npc.dead, "NPC " + gutId + " not marked");
        press(FIRE);
        assertTrue(g.boxOpening, "no talk");
        for (int i = 0; i < 40 && g.boxOpening; i++) press(FIRE);
        assertFalse(g.boxOpening);
    }

    /** A facing check (ifNpcAction) on an id neither on the map nor in the team is false. */
    @Test
    @Order(0)
    void aFacingCheckOnAnAbsentIdIsFalse() {
        assertFalse(Game.scriptActions.isNpcAction(999, 0, 1));
    }

    @Test
    @Order(1)
    void villageHeadStartsTheCutsceneWhichReturnsToTheMap() throws Exception {
        talkTo(2);
        waitFor(() -> Game.currentState == 32, 3000);
        for (int i = 0; i < 60 && Game.currentState == 32; i++) press(FIRE);
        assertEquals(10, Game.currentState);
        assertTrue(Game.eventQueue.isFinished());
        for (int i = 0; i < 20 && g.boxOpening; i++) press(FIRE); // a last press may have talked to him again
    }

    /** In that cut-scene 小雨 joins (createNpc, addGroup, delNpc): off the map she wears a weapon, rests on the team page and comes back. */
    @Test
    @Order(2)
    void theCompanionJoinsWearsAWeaponRestsAndComesBack() throws Exception {
        assertEquals(2, Game.teamList.size());
        HeroUnit companion = (HeroUnit) Game.teamList.get(1);
        assertEquals("小雨", companion.name);
        Game.addToInventory(101, 1); // 木杖, her class's weapon
        assertEquals(4, MenuTest.wearAndTakeOff(1), "木杖: 攻击+4");
        backToMap();
        MenuTest.page(2, 38);
        press(DOWN);
        press(FIRE);
        assertFalse(companion.selected);
        assertEquals(1, Game.teamList.size());
        press(FIRE);
        assertTrue(companion.selected);
        assertEquals(2, Game.teamList.size());
        backToMap();
    }

    /** Answers the merchant's question with the second option ("no"): no branch runs, the shop stays shut. */
    static void refuse() throws Exception {
        talkTo(3);
        waitFor(() -> Game.scriptActions.step == 2, 3000);
        assertFalse(g.inputLocked, "shop opened before the answer");
        press(DOWN);
        press(FIRE);
        waitFor(() -> Game.scriptActions.step == 0, 3000);
        Thread.sleep(300);
        assertFalse(g.inputLocked);
    }

    @Test
    @Order(3)
    void afterANoTheQuestionIsAskedAgain() throws Exception {
        refuse();
        refuse();
    }

    @Test
    @Order(4)
    void merchantAsksAndTheFirstAnswerOpensTheShop() throws Exception {
        talkTo(3);
        waitFor(() -> Game.scriptActions.step == 2, 3000);
        press(DOWN);
        assertEquals(1, g.selectedIndex);
        press(UP);
        assertEquals(0, g.selectedIndex);
        press(FIRE);
        waitFor(() -> g.inputLocked, 3000);
        assertEquals(3, Game.renderer.state);
    }

    /** The east end of the hill path: the tutorial fight, the story fight, the ending (/gut/50.gut), back to the start. */
    @Test
    @Order(5)
    void theHillPathLeadsThroughTheTutorialAndTheStoryFightToTheEnding() throws Exception {
        backToMap();
        for (int i = 0; i < 5 && !"/map/002.j11".equals(Game.currentLevel); i++) {
            g.hero.posX = 296; // before the village's east door
            g.hero.posY = 120;
            hold(RIGHT, 600);
        }
        waitFor(() -> "/map/002.j11".equals(Game.currentLevel) && Game.currentState == 10 && !g.transitionRunning);
        for (int i = 0; i < g.bufferList.size(); i++) ((Monster2) g.bufferList.get(i)).hide();
        g.hero.posX = 280;
        waitFor(() -> Game.currentState == 32);
        boolean tutorial = false, fight = false;
        for (int i = 0; i < 300 && Game.currentState != 36; i++) {
            if (Game.currentState == 11 && g.autoBattle != null) {
                if (g.autoBattle.autoMode) {
                    tutorial = true;
                } else {
                    fight = true;
                    ((HeroUnit) Game.teamList.get(0)).startY = 9999;
                }
            }
            press(FIRE);
        }
        assertTrue(tutorial, "the tutorial fight");
        assertTrue(fight, "the story fight");
        assertEquals(36, Game.currentState);
        assertEquals(1, field(Game.class, g, "resultCode"), "the ending, not a lost fight");
        waitFor(() -> Game.currentState == 2, 20000);
    }
}

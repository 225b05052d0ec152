package dream;

import static dream.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import unnamed.GameObject;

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

    @Test
    @Order(1)
    void villageHeadStartsTheCutsceneWhichReturnsToTheMap() throws Exception {
        talkTo(2);
        waitFor(() -> Game.currentState == 32, 3000);
        for (int i = 0; i < 60 && Game.currentState == 32; i++) press(FIRE);
        assertEquals(10, Game.currentState);
        assertTrue(Game.eventQueue.isFinished());
    }

    /** Answers the merchant's question with the second option ("no"): no branch runs, the shop stays shut. */
    static void refuse() throws Exception {
        talkTo(3);
        waitFor(() -> Game.dialogState2.step == 2, 3000);
        assertFalse(g.inputLocked, "shop opened before the answer");
        press(DOWN);
        press(FIRE);
        waitFor(() -> Game.dialogState2.step == 0, 3000);
        Thread.sleep(300);
        assertFalse(g.inputLocked);
    }

    @Test
    @Order(2)
    void afterANoTheQuestionIsAskedAgain() throws Exception {
        refuse();
        refuse();
    }

    @Test
    @Order(3)
    void merchantAsksAndTheFirstAnswerOpensTheShop() throws Exception {
        talkTo(3);
        waitFor(() -> Game.dialogState2.step == 2, 3000);
        press(DOWN);
        assertEquals(1, g.selectedIndex);
        press(UP);
        assertEquals(0, g.selectedIndex);
        press(FIRE);
        waitFor(() -> g.inputLocked, 3000);
        assertEquals(3, Game.renderer.state);
    }
}

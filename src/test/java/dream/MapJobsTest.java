/*
 * Plays field actions on the village map and its neighbour through the real game: walking, the
 * wall, fly mode on key 9, the hint on key 0, a chest, an NPC's text and both doors. It also
 * checks the drop table, map loading, walkability and paint order directly. Tests run in declared
 * order and share the hero, the current map and the chest's opened state: test 7 leaves the game
 * on /map/002.j11 and test 9 brings it back. Before each test, calm waits for the field and hides
 * the roaming monsters, and place moves the hero in pixels at 16 px a tile.
 */
package dream;

import static dream.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import unnamed.FlagTable;
import unnamed.GameObject;
import unnamed.MapView;
import unnamed.Monster2;
import unnamed.ObjectList;

/** Field jobs on /map/001.j11 (tiles 16 px; hero start (3,7), inner wall column 10 rows 2..9, door (19,7)). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapJobsTest {
    static Game g;

    @BeforeAll
    static void start() throws Exception {
        g = onMap();
        // Four actors mark the end of the village's load task; the tests look some of them up by
        // id.
        waitFor(() -> g.actorList.size() == 4); // the village's load task: hero, two NPCs, chest
    }

    /** Waits out a fade (keys are dropped during it); roaming monsters hide (for 250 frames) so that no fight starts while a test walks. */
    @BeforeEach
    void calm() throws Exception {
        // A fade drops keys, so each test waits until the fade has ended on the field.
        waitFor(() -> Game.currentState == 10 && g.bufferList != null && !g.transitionRunning);
        // Hidden monsters cannot start a fight while the test walks.
        for (int i = 0; i < g.bufferList.size(); i++) ((Monster2) g.bufferList.get(i)).hide();
    }

    static void place(int x, int y) throws Exception {
        g.hero.posX = x;
        g.hero.posY = y;
        // 300 ms lets the game loop run on the new position before the test acts.
        Thread.sleep(300);
    }

    @Test
    @Order(1)
    void walkingMovesTheHeroAndTheInnerWallStopsIt() throws Exception {
        // Start tile (3,7) at 16 px a tile plus 8 to its centre: 3*16+8 = 56 and 7*16+8 = 120.
        assertEquals(56, g.hero.posX);
        assertEquals(120, g.hero.posY);
        hold(RIGHT, 3000);
        assertEquals(120, g.hero.posY);
        // Wall column 10 begins at x 160, so the hero moves past 120 and then halts left of it.
        assertTrue(g.hero.posX > 120 && g.hero.posX < 160, "x " + g.hero.posX);
    }

    @Test
    @Order(2)
    void nineTogglesFlyWhichCrossesTheWall() throws Exception {
        // Tile (8,7), left of the wall.
        place(140, 120);
        press('9');
        assertTrue(Game.autoMoveActive);
        hold(RIGHT, 800);
        // Past 176, the right edge of column 10, so fly crossed the wall.
        assertTrue(g.hero.posX > 176, "x " + g.hero.posX);
        press('9');
        assertFalse(Game.autoMoveActive);
    }

    /** Fly ends only over a free tile (the inner wall at (10,5) keeps it on), and needs the licence. */
    @Test
    @Order(3)
    void flyEndsOnlyOffWallsAndNeedsTheLicence() throws Exception {
        press('9');
        // (168,88) is tile (10,5), on the wall, so the press there leaves fly on.
        place(168, 88);
        press('9');
        assertTrue(Game.autoMoveActive);
        // (200,120) is tile (12,7), which is free, so the next press ends fly.
        place(200, 120);
        press('9');
        assertFalse(Game.autoMoveActive);
        // With allowSaves false the key does not start fly; the flag is set back at once so later
        // tests keep it.
        Game.allowSaves = false;
        press('9');
        Game.allowSaves = true;
        assertFalse(Game.autoMoveActive);
    }

    @Test
    @Order(4)
    void zeroShowsTheTaskHintAndBlocksWalkingUntilPressedAgain() throws Exception {
        place(56, 120);
        press('0');
        assertNotNull(Game.hintView);
        assertTrue(Game.hintView.getSegmentCount() > 0);
        hold(RIGHT, 500);
        // While the hint is open, holding right leaves x at 56.
        assertEquals(56, g.hero.posX);
        press('0');
        hold(RIGHT, 500);
        assertTrue(g.hero.posX > 56);
    }


    @Test
    @Order(5)
    void openingTheChestPutsItsItemIntoTheBag() throws Exception {
        // Gut id 401 is the chest; the hero is put one tile below it.
        GameObject chest = (GameObject) g.actorList.get(g.indexOfGutId(401));
        place(chest.posX, chest.posY + 16);
        // FIRE is pressed only after the game has set the chest's dead flag for this position.
        waitFor(() -> chest.dead, 3000);
        int before = held(1);
        press(FIRE);
        assertTrue(g.dialogOpen);
        // The first chestItems entry holds the item id and its count: item 1 grows by that count.
        int[] gift = (int[]) Game.background.chestItems.get(0);
        assertEquals(1, gift[0]);
        assertEquals(before + gift[1], held(1));
        // Up to ten presses page through the text and close the dialog.
        for (int i = 0; i < 10 && g.dialogOpen; i++) press(FIRE);
        assertFalse(g.dialogOpen);
        // A second FIRE, on the now opened chest.
        press(FIRE);
        assertEquals(before + gift[1], held(1), "an opened chest gives nothing more");
    }

    /** box.txt rows 201, 202, 203: a chest's roll is looked up in any row, not only the first. */
    @Test
    @Order(6)
    void aChestRollIsFoundInAnyRowOfTheBoxTable() {
        assertTrue(Game.inDropRange(201, 1, 50));
        // Row 203 accepts 2 but not 4, so each row's own range is used.
        assertTrue(Game.inDropRange(203, 1, 2));
        assertFalse(Game.inDropRange(203, 1, 4));
    }

    @Test
    @Order(7)
    void walkingThroughTheDoorLoadsTheSecondMapWithTheHeroAtItsDoor() throws Exception {
        // (296,120) is tile (18,7), next to the door at (19,7).
        place(296, 120);
        hold(RIGHT, 600);
        // The hero arrives at x 40, which is tile 2: 2*16+8.
        waitFor(() -> "/map/002.j11".equals(Game.currentLevel) && Game.currentState == 10 && g.hero.posX == 40, 10000);
        assertEquals(120, g.hero.posY);
    }

    @Test
    @Order(8)
    void talkingNextToAnNpcOpensItsTextAndClosingItMarksItTalked() throws Exception {
        GameObject npc = (GameObject) g.actorList.get(g.indexOfGutId(4));
        // 24 px below the NPC.
        place(npc.posX, npc.posY + 24);
        waitFor(() -> npc.dead, 3000);
        press(FIRE);
        assertTrue(g.boxOpening);
        // While its text is open the NPC is not interactable; closing the text sets the flag back.
        assertFalse(npc.interactable);
        for (int i = 0; i < 10 && g.boxOpening; i++) press(FIRE);
        assertFalse(g.boxOpening);
        assertTrue(npc.interactable);
    }

    @Test
    @Order(9)
    void theWestDoorLeadsBackToTheVillageWhereTheOpenedChestStaysEmpty() throws Exception {
        place(24, 120);
        hold(LEFT, 600);
        // Back in the village the hero stands at x 280, tile 17, next to the east door.
        waitFor(() -> "/map/001.j11".equals(Game.currentLevel) && Game.currentState == 10 && g.hero.posX == 280, 10000);
        // BeforeEach ran before the map change, so the village's newly loaded monsters are hidden
        // here.
        calm();
        GameObject chest = (GameObject) g.actorList.get(g.indexOfGutId(401));
        place(chest.posX, chest.posY + 16);
        waitFor(() -> chest.dead, 3000);
        int before = held(1);
        press(FIRE);
        // No dialog and no item: the opened state outlived the trip.
        assertFalse(g.dialogOpen);
        assertEquals(before, held(1));
    }

    /** The village loaded into a fresh view: unlisted in map_des.txt it loads untitled; a record made before the scan takes spawn tile (15,5) in one slot. */
    @Test
    @Order(10)
    void anUnlistedMapLoadsAndItsSpawnTakesOneFreeSlot() throws Exception {
        place(56, 200); // far from the spawn, whose monster is briefly in the buffer list
        // The statics and the monster list are saved so the fresh view's load cannot leave them
        // changed for later tests.
        String[][] table = Game.dialogText;
        String title = MapView.mapTitle;
        ObjectList monsters = g.bufferList;
        MapView view = new MapView(g);
        // Added before loadMap, so the load's scan of spawn tiles fills this record.
        FlagTable record = new FlagTable("/map/001.j11");
        view.mapRecords.add(record);
        // The table lists only map 002, so 001 gets the default title.
        Game.dialogText = new String[][] {{"002", "后山小径", "0", "b1"}};
        g.bufferList = new ObjectList();
        try {
            view.loadMap("/map/001.j11");
            assertEquals("无名之地", MapView.mapTitle);
        } finally {
            g.bufferList = monsters;
            Game.dialogText = table;
            MapView.mapTitle = title;
        }
        // One pair (15,5) and the other four pairs still -1: exactly one slot taken.
        assertEquals("[15, 5, -1, -1, -1, -1, -1, -1, -1, -1]", Arrays.toString(record.slotPairs));
    }

    /** A status-20 blocker (type 909) on tile (5,8) closes that tile, not (8,5). */
    @Test
    @Order(11)
    void aBlockerClosesItsOwnTile() {
        // A bare view on the village's tile map, with the stone as its only sprite.
        MapView view = new MapView(g);
        view.tileMap = Game.background.tileMap;
        view.sprites = new ObjectList();
        Monster2 stone = new Monster2(50, 909);
        stone.posX = MapView.tileToPixelX(5);
        stone.posY = MapView.tileToPixelY(8);
        view.sprites.add(stone);
        // Column 5, row 8 is closed, while the swapped (8,5) stays open.
        assertFalse(view.isWalkable(5, 8));
        assertTrue(view.isWalkable(8, 5));
    }

    /**
     * A GameObject that paints only its name and never moves, so drawnText records when it is
     * painted.
     */
    static class Dot extends GameObject {
        Dot(String name, int status, int type, int y) {
            this.name = name;
            this.status = (byte) status;
            this.type = type;
            posX = 160;
            posY = y;
        }

        public void paint(Graphics gr) {
            gr.drawString(name, 0, 0, 0);
        }

        public void update(int dt) {
        }

        public void stepFrame() {
        }
    }

    /** A floor object (status 13) that sorts first is painted in the floor pass, before the other object's shadow. */
    @Test
    @Order(12)
    void aFloorObjectSortedFirstIsPaintedUnderTheShadows() throws Exception {
        ObjectList sprites = Game.background.sprites, mine = new ObjectList();
        // <O> has status 0 at y 100; <F> has status 13 at y 20.
        mine.add(new Dot("<O>", 0, 5, 100));
        mine.add(new Dot("<F>", 13, 0, 20));
        String drawn;
        Game.background.sprites = mine;
        try {
            drawn = drawnText(g);
        } finally {
            // Restored in finally so that later frames paint the real sprites.
            Game.background.sprites = sprites;
        }
        // The regex drops each line not starting with '<' and every line break, leaving the tags
        // in paint order: floor object, shadow, other object.
        assertEquals("<F><s><O>", drawn.replaceAll("(?m)^(?!<).*\n|\n", ""));
    }
}

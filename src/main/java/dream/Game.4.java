/*
 * Runs the main game canvas. It holds the shared static state that the map, menu and battle code
 * read. It draws menu panels, list scroll bars and centred text onto the static screenGraphics,
 * and passes key events to the static KeyHandler. Moving between map and battle is split into
 * stages: advanceState and resetState are each called repeatedly, the phase field picks one stage
 * per call, and each call starts with loadLoadingScreen. A small store in consumables backs the
 * requirement checks and upgrades.
 */
package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Monster;
import unnamed.Sprite;
import unnamed.GameObject;
import unnamed.HeroUnit;
import unnamed.FrameAnimator;
import unnamed.ObjectList;
import unnamed.ScriptEntry;
import unnamed.Tools;
import unnamed.KeyHandler;
import unnamed.NpcManager;
import unnamed.RenderUtil;
import unnamed.Monster2;
import unnamed.MapView;
import unnamed.ScriptData;
import unnamed.ScriptEngine;
import unnamed.LyricView;

// 游戏主画布类：负责绘制界面、处理按键，以及地图与战斗之间的分步加载。
public final class Game extends Canvas implements GameConfig, Runnable {
    public static boolean debugMode = false;
    public static boolean running2 = true;
    public static boolean cheatMode = false;
    public String hintText = null;
    public long frameDelay = 80;
    public static Graphics screenGraphics;
    public static Font smallFont = Font.getFont(0, 0, 8);
    private Font boldFont = Font.getFont(0, 1, 0);
    private static String saveRecordName = "ddup_charge_save";
    public int selectedIndex;
    public int selectedIndex2;
    public static Image spriteSheet;
    public static int spacingSmall = 2;
    public static int STAT_MP = 3;
    public static int rowHeight = 12;
    public static int LINE_SPACING = 14;
    private static Image cachedImage;
    public static int panelHeight = 208;
    public static FrameAnimator arrowSprite;
    public static Image mapShadowImage;
    private static boolean[] enabledFlags;
    private static boolean[] flashVisible;
    public static short[] enemyData;
    public static String[][] dialogText;
    public static String[] enemyDescriptions;
    public ObjectList heroList;
    private ObjectList selectedList;
    public ObjectList actorList;
    public ObjectList bufferList;
    public static ObjectList teamList;
    public static ScriptData assets;
    public static Cursor renderer;
    public static ObjectList consumables;
    public static ObjectList equippedList;
    public HeroUnit hero;
    /**
     * tierOneMax and panelTop are the roll limits for a one-hero team: rolls up to 75 give one
     * enemy, and rolls up to 75 + 25 give two.
     */
    private int tierOneMax = 75;
    private int panelTop = 25;
    /**
     * Roll limits for a two-hero team: up to 60 gives two enemies, and up to 60 + 40 gives three.
     */
    private int tierTwoMax = 60;
    private int tierTwoRange = 40;
    /**
     * Roll limits for any other team size: up to 0 + 50 gives three enemies, and up to 50 + 50
     * gives four.
     */
    private int tierThreeMax = 50;
    private int tierThreeRange = 50;
    /**
     * When set, a random battle starts with a type-3 enemy and fields one more enemy than there
     * are team members.
     */
    private static boolean collisionHit;
    public static MapView background;
    public static String currentLevel;
    public static KeyHandler input;
    public static LyricView hpBar;
    public static LyricView dialogText2;
    public static ScriptEngine effects;
    public static NpcManager messageBox;
    public static int currentState;
    private static int animTick;
    /**
     * Current stage of advanceState or resetState. Either sequence starts at 1 and leaves phase at
     * 1 when it finishes.
     */
    private byte phase;
    public boolean musicOn;
    private boolean busy2;
    private String pendingText;
    public static int fadeAlpha;
    public static int offsetY;
    public static int offsetX;
    public static int frameCount;
    private static int animFrame;
    public boolean fadeOutDone;
    public int difficultyLevel;
    private Image bannerImage;
    public RenderUtil autoBattle;
    /**
     * hasEvent, eventArgs and eventValues describe a scripted battle: eventValues holds enemy ids
     * and eventArgs holds hero ids. When they are null, the random rules and teamList are used
     * instead.
     */
    private boolean hasEvent;
    private int[] eventArgs;
    private int[] eventValues;
    private ObjectList chosenList;
    private boolean playerPlaced;
    public ObjectList turnOrder;
    public boolean inBattle;
    private boolean busy3;

    // 按主角坐标换算出所在瓦片，交给地图判断该瓦片
    public final boolean isPlayerOnTile() {
        // Pixel coordinates are divided by 16 with integer division, so posX 40 and posY 70 ask
        // about tile (2, 4).
        return background.isWalkable(hero.posX / 16, hero.posY / 16);
    }

    // 分步进入战斗：按当前加载阶段（phase）释放地图资源，并加载敌人数据、参战角色与战斗界面
    private void advanceState() {
        // Each call runs at most one stage. A stage sets phase to one below the next stage, and
        // the shared phase++ at the end lands on it, giving the order 1, 20, 40, 50, 60, 80, 100.
        // A phase that matches no case just goes up by one per call. resetState uses the same
        // field, so the two sequences must not overlap.
        loadLoadingScreen();
        switch (phase) {
        case 1:
            // busy2 stays true from here until the last stage, where it is cleared before
            // updateMusic runs again.
            busy2 = true;
            updateMusic();
            running2 = false;
            phase = 19;
            // Map images and every actor sprite are dropped before the battle tables are read in
            // later stages.
            releaseResources();
            break;
        case 20:
            messageBox.popFaceAnimation = null;
            messageBox.popFaces = null;
            phase = 39;
            break;
        case 40:
            // The index is read as pairs: level key, then enemy table id. The key compared is
            // currentLevel without its first five and last four characters, so a 13-character
            // level name is matched on its characters 5 to 8.
            String[] enemyIndex = Tools.readStringGrid("/script/enemy_index.txt");
            int i = 0;
            String enemyId;
            while (true) {
                if (i >= enemyIndex.length / 2) {
                    enemyId = null;
                    break;
                }
                if (currentLevel.substring(5, currentLevel.length() - 4).equals(enemyIndex[i * 2])) {
                    enemyId = enemyIndex[i * 2 + 1];
                    break;
                }
                i++;
            }
            String id = enemyId;
            // enemyData is a flat table of Monster.RECORD_LEN shorts per enemy, with the enemy id
            // first. populateEnemies and isEntryType3 both read it in this layout.
            enemyData = Tools.readShortTable("/script/enemy_" + id + "" + ".txt");
            enemyDescriptions = Tools.readStringGrid("/script/enemy_des.txt");
            phase = 49;
            break;
        case 50:
            // A scripted battle lists exact enemy ids in eventValues; only a random battle rolls a
            // count.
            if (eventValues != null) {
                selectedList = new ObjectList();
                for (i = 0; i < eventValues.length; i++) {
                    Monster monster = new Monster(eventValues[i]);
                    selectedList.add(monster);
                }
            } else {
                // With collisionHit, the count is team size plus one, capped at 4, and stays 1 for
                // an empty team. Otherwise the tier fields decide. For example, a roll of 80 with
                // one hero is above tierOneMax (75) and within 75 + panelTop (100), giving 2. For
                // three or more heroes, only a roll of 0 gives 2.
                int count = 1;
                int roll = Tools.randomRange(0, 100);
                if (collisionHit) {
                    if (teamList.size() == 1) {
                        count = 2;
                    } else if (teamList.size() == 2) {
                        count = 3;
                    } else if (teamList.size() >= 3) {
                        count = 4;
                    }
                } else if (teamList.size() == 1) {
                    if (roll <= tierOneMax) {
                        count = 1;
                    } else if (roll <= tierOneMax + panelTop) {
                        count = 2;
                    }
                } else if (teamList.size() == 2) {
                    if (roll <= tierTwoMax) {
                        count = 2;
                    } else if (roll <= tierTwoMax + tierTwoRange) {
                        count = 3;
                    } else if (roll <= tierTwoMax + tierTwoRange) {
                        count = 4;
                    }
                } else if (roll <= 0) {
                    count = 2;
                } else if (roll <= 0 + tierThreeMax) {
                    count = 3;
                } else if (roll <= 0 + tierThreeMax + tierThreeRange) {
                    count = 4;
                }
                currentLevel.substring(5, currentLevel.length() - 4);
                populateEnemies(collisionHit, count);
            }
            System.gc();
            phase = 59;
            break;
        case 60:
            // Heroes come from the scripted ids in eventArgs, matched against every hero in
            // heroList, or else from all of teamList. Each gets its sprite built with mode 3,
            // while the map rebuild in resetState uses mode 2.
            chosenList = new ObjectList();
            if (eventArgs != null) {
                for (i = 0; i < eventArgs.length; i++) {
                    for (int j = 0; j < heroList.size(); j++) {
                        if (((HeroUnit) heroList.get(j)).id == eventArgs[i]) {
                            HeroUnit unit;
                            (unit = (HeroUnit) heroList.get(j)).createUnitSprite(3);
                            chosenList.add(unit);
                        }
                    }
                }
            } else {
                for (i = 0; i < teamList.size(); i++) {
                    HeroUnit unit;
                    (unit = (HeroUnit) teamList.get(i)).createUnitSprite(3);
                    chosenList.add(unit);
                }
            }
            // With exactly three heroes, the first hero of type 1001 is swapped into the middle
            // slot, index 1, unless that slot already holds one.
            if (chosenList.size() == 3 && ((HeroUnit) chosenList.get(1)).type != 1001) {
                for (i = 0; i < chosenList.size(); i++) {
                    HeroUnit unit;
                    if ((unit = (HeroUnit) chosenList.get(i)).type == 1001) {
                        chosenList.set(i, (HeroUnit) chosenList.get(1));
                        chosenList.set(1, unit);
                        break;
                    }
                }
            }
            phase = 79;
            break;
        case 80:
            bannerImage = Tools.loadImage(MapView.defaultImageName);
            dialogText2 = new LyricView(smallFont.getHeight(), 0);
            phase = 99;
            break;
        case 100:
            // The new RenderUtil receives the banner image, the heroes and the enemies. The local
            // list references are then cleared. When hasEvent is set, both autoMode and
            // autoFinished start true.
            autoBattle = new RenderUtil(this);
            autoBattle.autoMode = hasEvent;
            phase = 0;
            autoBattle.autoFinished = hasEvent;
            autoBattle.setup(bannerImage, chosenList, selectedList);
            selectedList = null;
            chosenList = null;
            System.gc();
            currentState = 11;
            heroList.cursor = 1;
            // Difficulty levels 2 to 4 switch to musicPaths[1], and level 4 also marks the message
            // box script as finished. resetState sets difficultyLevel back to 1.
            switch (difficultyLevel) {
            case 2:
            case 3:
                playMusic(GameConfig.musicPaths[1]);
                break;
            case 4:
                playMusic(GameConfig.musicPaths[1]);
                messageBox.scriptFinished = true;
                break;
            }
            busy2 = false;
            updateMusic();
            break;
        }
        phase++;
        System.gc();
        // The key handler is reset after every stage, including stages that matched no case.
        input.reset();
    }

    // 分步退出战斗：按当前加载阶段（phase）释放战斗资源，重新加载地图、场景对象与 UI 资源
    private void resetState() {
        // Uses the same stepping as advanceState, with stages 1, 25, 50, 75 and 100, and leaves
        // phase at 1 afterwards.
        loadLoadingScreen();
        switch (phase) {
        case 1:
            busy2 = true;
            updateMusic();
            dialogText2 = null;
            phase = 24;
            // Runs only when a battle object exists and its autoFinished flag is false. addItem2
            // is then called with id -1 and the battle's autoItemCount.
            if (autoBattle != null && !autoBattle.autoFinished) {
                addItem2(-1, autoBattle.autoItemCount);
            }
            break;
        case 25:
            enemyDescriptions = null;
            bannerImage = null;
            // The sprite cache is cleared before the map is loaded again in the next stage.
            Sprite.clearCache();
            phase = 49;
            phase = 49;
            break;
        case 50:
            // Reloads the map and the arrow and shadow images that releaseResources dropped.
            background.loadMap(currentLevel);
            arrowSprite = new FrameAnimator(new Sprite("/UI/arrow.j10"));
            mapShadowImage = Tools.loadImage("/UI/shadow_map.png");
            Tools.loadImage("/UI/s_menu.png");
            phase = 74;
            break;
        case 75:
            int i = 0;
            // Sprites go into a fresh list. Actors with type 1001 to 1999 are treated as HeroUnit
            // and added with addActor; all others are treated as Monster2 and added with
            // addObject. Each is updated for its angle and its animation restarted from its timer
            // and direction.
            background.sprites = new ObjectList();
            for (i = 0; i < actorList.size(); i++) {
                if (((GameObject) actorList.get(i)).type >= 1001 && ((GameObject) actorList.get(i)).type <= 1999) {
                    ((HeroUnit) actorList.get(i)).createUnitSprite(2);
                    background.addActor((HeroUnit) actorList.get(i));
                    if (((HeroUnit) actorList.get(i)).id == hero.id) {
                        playerPlaced = true;
                    }
                    ((HeroUnit) actorList.get(i)).update(((HeroUnit) actorList.get(i)).angle);
                    ((HeroUnit) actorList.get(i)).sprite.play(((HeroUnit) actorList.get(i)).timer, 0, ((HeroUnit) actorList
                            .get(i)).direction);
                } else {
                    ((Monster2) actorList.get(i)).refreshSprite();
                    background.addObject((Monster2) actorList.get(i));
                    // A Monster2 can have no sprite after refreshSprite, so only those that have
                    // one are animated.
                    if (((Monster2) actorList.get(i)).sprite != null) {
                        ((Monster2) actorList.get(i)).update(((Monster2) actorList.get(i)).angle);
                        ((Monster2) actorList.get(i)).sprite.play(((Monster2) actorList.get(i)).timer, 0, ((Monster2) actorList
                                .get(i)).direction);
                    }
                }
            }
            // playerPlaced records whether the hero was among the actors. If not, the hero is
            // added on its own, and the flag is then cleared for the next exit.
            if (!playerPlaced) {
                hero.createUnitSprite(2);
                background.addActor(hero);
            }
            playerPlaced = false;
            // bufferList must not be null here, although releaseResources allows it to be.
            for (i = 0; i < bufferList.size(); i++) {
                ((Monster2) bufferList.get(i)).refreshSprite();
                background.addObject((Monster2) bufferList.get(i));
            }
            phase = 99;
            break;
        case 100:
            autoBattle = null;
            // fadeOutDone picks the next state: 10 directly, or 32 through pushState.
            if (fadeOutDone) {
                currentState = 10;
            } else {
                pushState(32);
            }
            effects.runTasks();
            phase = 0;
            startTransition(0, 0, 1, false);
            // While inBattle is set, the saved map music is not restarted and busy2 stays true.
            if (!inBattle) {
                busy2 = false;
                playMusic(pendingText);
                updateMusic();
            }
            difficultyLevel = 1;
            input.reset();
            break;
        }
        phase++;
    }

    // 释放地图与场景对象占用的图像和动画资源，降低内存占用
    private void releaseResources() {
        // Only references are dropped, and each image or sprite can be collected once nothing else
        // holds it. resetState stages 50 and 75 must run before the map is drawn again.
        spriteSheet = null;
        cachedImage = null;
        arrowSprite = null;
        mapShadowImage = null;
        background.disposeMap();
        for (int i = 0; i < actorList.size(); i++) {
            ((GameObject) actorList.get(i)).sprite = null;
        }
        if (bufferList != null) {
            for (int i = 0; i < bufferList.size(); i++) {
                ((GameObject) bufferList.get(i)).sprite = null;
            }
        }
        hero.sprite = null;
        Sprite.clearCache();
        System.gc();
    }

    // 在表中查找当前地图标题对应的编号，找不到时返回 0
    public static int getLevelIndex() {
        // Column 1 of each row is compared with MapView.mapTitle. Column 2 of the first matching
        // row is parsed as an int, so it must hold digits.
        for (int i = 0; i < dialogText.length; i++) {
            if (dialogText[i][1].equals(MapView.mapTitle)) {
                return Integer.parseInt(dialogText[i][2]);
            }
        }
        return 0;
    }

    // 判断敌人 ID 是否位于 3001–3013 的特殊范围内（随机抽取敌人时排除）
    public static boolean isBossEnemy(int id) {
        if (id >= 3001 && id <= 3013) {
            return true;
        }
        return false;
    }

    // 随机抽取指定数量的敌人；标志为真时先抽一个类型为 3 的敌人，之后按站位表调整顺序
    private void populateEnemies(boolean collision, int count) {
        // enemyData must hold at least one non-boss record of each kind that is drawn, since each
        // do-while ends only on a matching draw.
        int k;
        int pick;
        int remaining = count;
        selectedList = new ObjectList();
        if (collision) {
            do {
                // Record indices run from 0 to enemyData.length / RECORD_LEN - 1, and the id is
                // the first short of each record.
                pick = Tools.randomRange(0, enemyData.length / Monster.RECORD_LEN - 1);
            } while (!isEntryType3(enemyData[pick * Monster.RECORD_LEN]) || isBossEnemy(enemyData[pick * Monster.RECORD_LEN]));
            Monster monster = new Monster(enemyData[pick * Monster.RECORD_LEN]);
            selectedList.add(monster);
            remaining--;
        }
        for (k = 0; k < remaining; k++) {
            do {
                pick = Tools.randomRange(0, enemyData.length / Monster.RECORD_LEN - 1);
            } while (isEntryType3(enemyData[pick * Monster.RECORD_LEN]) || isBossEnemy(enemyData[pick * Monster.RECORD_LEN]));
            Monster monster = new Monster(enemyData[pick * Monster.RECORD_LEN]);
            selectedList.add(monster);
        }
        // Immobile enemies found before the last slot are swapped to the end, and last shrinks
        // each time, so mobile enemies stay at the front.
        int last = selectedList.size() - 1;
        int[][] slots = { new int[0], new int[0], { 2 }, { 3, 0 } };
        for (k = 0; k < last; k++) {
            if (((Monster) selectedList.get(k)).immobile) {
                selectedList.swap(k, last);
                last--;
            }
        }
        // slots gives the extra swaps for each enemy count: none for 1 or 2, last with 2 for 3,
        // and last with 3 then 0 for 4. With four mobile enemies, last is 3, so swap(3, 3) does
        // nothing and swap(3, 0) exchanges the first and last enemies.
        for (k = 0; k < slots[selectedList.size() - 1].length; k++) {
            selectedList.swap(last, slots[selectedList.size() - 1][k]);
        }
    }

    // 判断敌人数据表中指定 ID 的类型字段是否为 3
    public static boolean isEntryType3(int id) {
        // Only the first record with the id is checked, and an id with no record counts as not
        // type 3.
        for (int i = 0; i < enemyData.length / Monster.RECORD_LEN; i++) {
            if (enemyData[i * Monster.RECORD_LEN] == id) {
                if (enemyData[i * Monster.RECORD_LEN + Monster.TYPE_IDX] == 3) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    // 绘制设置选项列表：左侧为选项按钮并高亮当前项，右侧显示各项的开关状态，底部绘制两个按钮图标
    public final void drawOptionList(String[] options, int x, int y, int w, int h) {
        // The width left after 12 pixels of margin is split 4:3, and the shift binds after the
        // subtraction. For w = 152, itemWidth is 140 * 4 / 7 = 80 and sideWidth is 60.
        int itemWidth = (w - 8 - 4 << 2) / 7;
        int sideWidth = (w - 8 - 4) * 3 / 7;
        // Rows share the height left after two footer heights of
        // layoutMetrics[LINE_SPACING][STAT_MP]. Rows sit rowH + 1 apart, leaving a one-pixel gap.
        int rowH = (h - 2 * layoutMetrics[LINE_SPACING][STAT_MP]) / options.length;
        for (int r = 0; r < options.length; r++) {
            if (r == selectedIndex) {
                fillRectColor(x + 4 + 2, y + 4 + r * (rowH + 1) + 2, itemWidth - 4, rowH - 4, 12863079);
            } else {
                fillRectColor(x + 4 + 2, y + 4 + r * (rowH + 1) + 2, itemWidth - 4, rowH - 4, 16688242);
            }
            drawBox(x + 4, y + 4 + r * (rowH + 1), itemWidth, rowH);
            int textColor = 16777215;
            if (options[r].equals("机关术")) {
                textColor = 16777215;
            }
            drawText(x + 4 + itemWidth / 2, y + 4 + r * (rowH + 1) + rowH / 2, options[r], 2, 6890006, textColor);
        }
        // The array is compared by reference, so only the GameConfig.menuItemsB array itself shows
        // the single music status row. Any other array gets status boxes for rows 0 to 4, whatever
        // its length.
        if (options == GameConfig.menuItemsB) {
            String toggleText;
            if (musicOn) {
                toggleText = "已打开";
            } else {
                toggleText = "已关闭";
            }
            drawFrame(x + w - 4 - sideWidth, y + 4 + 0 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
            drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 0 * (rowH + 1) + rowH / 2, toggleText, 2);
            return;
        }
        String row0Text = "已开启";
        drawFrame(x + w - 4 - sideWidth, y + 4 + 0 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
        drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 0 * (rowH + 1) + rowH / 2, row0Text, 2);
        String row1Text = "已开启";
        drawFrame(x + w - 4 - sideWidth, y + 4 + 1 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
        drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 1 * (rowH + 1) + rowH / 2, row1Text, 2);
        String row2Text = "已开启";
        drawFrame(x + w - 4 - sideWidth, y + 4 + 2 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
        drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 2 * (rowH + 1) + rowH / 2, row2Text, 2);
        String row3Text = "已开启";
        drawFrame(x + w - 4 - sideWidth, y + 4 + 3 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
        drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 3 * (rowH + 1) + rowH / 2, row3Text, 2);
        String row4Text = "已开启";
        drawFrame(x + w - 4 - sideWidth, y + 4 + 4 * (rowH + 1) + 2, sideWidth, rowH - 4, 16688242, 1);
        drawTextDefault(x + w - 4 - sideWidth / 2, y + 4 + 4 * (rowH + 1) + rowH / 2, row4Text, 2);
        // The footer icons read element 0 of flashVisible and enabledFlags, so both arrays must
        // exist before this runs. The hpBar lines are drawn 18 pixels above the panel.
        drawSprite(screenGraphics, x, y + h - layoutMetrics[LINE_SPACING][STAT_MP] + 2, GameConfig.arrowIcon, flashVisible[0]);
        drawSprite(screenGraphics, x + w - layoutMetrics[LINE_SPACING][spacingSmall], y + h - layoutMetrics[LINE_SPACING][STAT_MP] + 2, GameConfig.LIMIT_G, enabledFlags[0]);
        drawTextLines(hpBar, 1, 75, y - 18, 16, 16711680);
    }

    // 以 (x, y) 为中心绘制文本
    private static void drawCenteredText(int x, int y, String text, int color) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the computed point is the text's top-left
        // corner, and the text lands one pixel right of centre.
        int startX = x - smallFont.stringWidth(text) / 2;
        int startY = y - smallFont.getHeight() / 2;
        screenGraphics.setColor(color);
        Tools.drawText(screenGraphics, text, startX + 1, startY, 20);
    }

    // 以 (x, y) 为中心绘制文本：方式 1 再向下偏移一像素，方式 2 为普通位置；两者都使用最后一个颜色参数
    private void drawText(int x, int y, String text, int align, int color, int shadow) {
        // Align 1 draws one pixel down and right of the centred spot, and align 2 draws one pixel
        // right of it. Any other align draws nothing.
        switch (align) {
        case 1:
            int shadowColor = shadow;
            String label = text;
            int baseY = y;
            int baseX = x;
            int startX = x - smallFont.stringWidth(label) / 2;
            int startY = baseY - smallFont.getHeight() / 2;
            screenGraphics.setColor(shadowColor);
            Tools.drawText(screenGraphics, label, startX + 1, startY + 1, 20);
            break;
        case 2:
            drawCenteredText(x, y, text, shadow);
            break;
        }
    }

    // 使用默认颜色调用 drawText
    public final void drawTextDefault(int x, int y, String text, int align) {
        drawText(x, y, text, align, 6890006, 16777215);
    }

    // 取出列表并重置两个列表的可见窗口与光标（分别显示 5 行和 3 行）
    public final void resetCursors() {
        // Each list's window is flag (first visible index), state (visible count) and offset (last
        // visible index). turnOrder shows rows 0 to 4 and equippedList rows 0 to 2, both with the
        // cursor on the top row.
        turnOrder = assets.getAllSynonyms();
        turnOrder.flag = 0;
        turnOrder.state = 5;
        turnOrder.offset = turnOrder.flag + turnOrder.state - 1;
        turnOrder.cursor = 0;
        equippedList.flag = 0;
        equippedList.state = 3;
        equippedList.offset = equippedList.flag + equippedList.state - 1;
        equippedList.cursor = 0;
    }

    // 在 consumables 列表中按 ID 查找条目并返回其值，找不到时返回 0
    public static int getSkillValue(int id) {
        // Only the first entry with the id counts, and its flag field is the value returned. An
        // absent id reads as 0, so hasRequirements treats it as none held.
        for (int i = 0; i < consumables.size(); i++) {
            ScriptEntry entry;
            if ((entry = (ScriptEntry) consumables.get(i)).scriptId == id) {
                return entry.flag;
            }
        }
        return 0;
    }

    // 检查从下标 2 起的每对（ID, 所需数量）是否都已满足
    public final boolean hasRequirements(short[] reqs) {
        // reqs holds the result id and count at 0 and 1, then id and count pairs, so its length
        // must be even. For example, {50, 1, 7, 3} only needs getSkillValue(7) to be at least 3.
        for (int i = 2; i < reqs.length; i += 2) {
            short id = reqs[i];
            short need = reqs[i + 1];
            if (getSkillValue(id) < need) {
                return false;
            }
        }
        return true;
    }

    // 条件满足时扣除所需条目，并加入下标 0、1 指定的结果
    public final boolean applyUpgrade(short[] data) {
        // All pairs are checked before anything is consumed, so a failed upgrade changes nothing.
        if (!hasRequirements(data)) {
            return false;
        }
        for (int i = 2; i < data.length; i += 2) {
            consumeItemById(data[i], data[i + 1]);
        }
        addItem2(data[0], data[1]);
        return true;
    }

    // 从角色列表中收集已选中的角色组成队伍列表
    private void buildAvailableList() {
        // teamList is static and rebuilt from scratch in heroList order. advanceState reads it for
        // the enemy count and the battle heroes.
        teamList = new ObjectList();
        for (int i = 0; i < heroList.size(); i++) {
            if (((HeroUnit) heroList.get(i)).selected) {
                teamList.add((HeroUnit) heroList.get(i));
            }
        }
    }

    // 绘制列表旁的竖直滚动条，滑块位置与长度由列表的可见窗口决定
    public static void drawProgressBar(ObjectList list, Graphics graphics, int x, int y, int w, int h) {
        // The clip is set to the 9-pixel-wide track, which is filled in three layers.
        graphics.setClip(x, y, 9, h);
        graphics.setColor(3624762);
        graphics.fillRect(x, y, 9, h);
        graphics.setColor(11590548);
        graphics.fillRect(x + 1, y + 1, 8, h - 1);
        graphics.setColor(15000125);
        graphics.fillRect(x + 1, y + 1, 7, h - 2);
        graphics.setColor(6393189);
        graphics.drawLine(x + 9 - 1, y, x + 9 - 1, y);
        graphics.drawLine(x, y + h - 1, x, y + h - 1);
        // A slider is drawn only when the list holds more items than are visible.
        if (list.size() > list.state) {
            int fillX = x + 1;
            int innerH = h - 2;
            int flagPct;
            // Slider top and length are whole percentages of the list. Size 10, state 5, flag 3
            // and h 52 give flagPct 30 and fillH 30 * 50 / 100 = 15, then offsetPct 50 and offsetH
            // 26, so the slider starts at y + 16.
            int fillH = (flagPct = list.flag * 100 / list.size()) * innerH / 100;
            int offsetPct;
            int offsetH = (offsetPct = list.state * 100 / list.size()) * h / 100;
            int barTop = y + 1 + fillH;
            graphics.setColor(11590548);
            graphics.fillRect(fillX, barTop, 6, offsetH);
            graphics.setColor(15204038);
            graphics.drawLine(fillX, barTop, fillX, barTop + offsetH);
            graphics.setColor(3624762);
            graphics.drawLine(fillX + 6, barTop, fillX + 6, barTop + offsetH);
            graphics.setColor(15204038);
            graphics.drawLine(fillX, barTop, fillX + 6, barTop);
            // When the last item is visible, the bottom edge is drawn at y + innerH instead of
            // under the slider.
            if (list.offset >= list.size() - 1) {
                graphics.setColor(3624762);
                graphics.drawLine(fillX, y + innerH, fillX + 6, y + innerH);
                graphics.setColor(11590548);
                graphics.drawLine(fillX + 6, barTop, fillX + 6, barTop);
                graphics.drawLine(fillX, y + innerH, fillX, y + innerH);
            } else {
                graphics.setColor(3624762);
                graphics.drawLine(fillX, barTop + offsetH, fillX + 6, barTop + offsetH);
                graphics.setColor(11590548);
                graphics.drawLine(fillX + 6, barTop, fillX + 6, barTop);
                graphics.drawLine(fillX, barTop + offsetH, fillX, barTop + offsetH);
            }
        }
    }

    // 绘制宽 3 像素的竖直滚动条：先画底色，内容超出可见数量时再按偏移画出滑块
    public static void drawSegmentedBar(int offset, int amount, int total, int x, int y, int spare, int width, int height, int color) {
        // The track is 3 pixels wide and width pixels long, with height passed in the position
        // where drawOptionList passes a colour.
        drawFrame(x, y, 3, width, height, 1);
        // No thumb is drawn when everything fits. The total > 0 check keeps the divisions below
        // from dividing by zero.
        if (amount >= total) {
            return;
        }
        if (total > 0) {
            // The thumb starts offset * width / total down the track. When it reaches the end, it
            // runs to the bottom of the track; otherwise its length is amount * width / total.
            // With total 20, amount 5, offset 10 and width 60, it starts 30 pixels down and is 15
            // pixels long.
            if (offset + amount >= total) {
                drawFrame(x, y + offset * width / total, 3, width - offset * width / total, color, 1);
            } else {
                drawFrame(x, y + offset * width / total, 3, amount * width / total, color, 1);
            }
        }
    }

    // 把 ID 映射为分类编号，未知 ID 返回 -1
    public static short getItemCategory(int id) {
        // The order matters: -1, 41 and 40 are checked first because 40 and 41 also fall in the 1
        // to 400 range. Ids 901 to 905 and 909 have their own categories, and other ids from 501
        // to 999 give 15. So 902 gives 17, 950 gives 15 and 450 gives -1.
        if (id == -1) {
            return 15;
        }
        if (id == 41) {
            return 21;
        }
        if (id == 40) {
            return 22;
        }
        if ((id >= 1 && id <= 400) || (id >= 1001 && id <= 1999)) {
            return 15;
        }
        switch (id) {
        case 901:
            return 18;
        case 902:
            return 17;
        case 903:
            return 13;
        case 904:
            return 16;
        case 905:
            return 19;
        case 909:
            return 20;
        default:
            if (id <= 999 && id >= 501) {
                return 15;
            }
            return -1;
        }
    }

    // 按键按下时，把键码转换后交给 KeyHandler
    public final void keyPressed(int keyCode) {
        // MIDP calls this when a key goes down, and the raw key code is mapped before it reaches
        // the handler.
        input.pressKey(input.mapKeyCode(keyCode));
    }

    // 按键释放时，把键码转换后交给 KeyHandler
    public final void keyReleased(int keyCode) {
        input.releaseKey(input.mapKeyCode(keyCode));
    }

    // 通过 renderer 在指定区域绘制面板
    public static void drawHudPanel(int x, int y, int w, int h) {
        // Drawing goes to the static screenGraphics, which must be set before any of the static
        // drawing helpers run.
        renderer.draw(screenGraphics, x, y, w, h);
    }

    // 绘制全宽的多层边框面板；给出标题时再绘制标题栏与内容底色
    public static void drawTitledPanel(int x, int y, int w, int h, String title) {
        // The frame always starts at x 0 with an outer width of 319, and each inner layer is one
        // pixel further in and two pixels narrower, whatever x and w are.
        drawRectOutline(0, y, 319, h - 1, 2833719, false);
        drawRectOutline(1, y + 1, 317, h - 3, 14532421, false);
        drawRectOutline(2, y + 2, 315, h - 5, 11375690, false);
        drawRectOutline(3, y + 3, 313, h - 7, 1852709, false);
        if (title != null) {
            // The title bar is the font height plus 2 tall. With a 12-pixel font and h of 100, the
            // content fill starts at y + 18 and is 100 - 12 + 2 - 12 = 78 pixels tall.
            fillRectColor(4, y + 4, 312, smallFont.getHeight() + 2, 7748661);
            fillRectColor(4, y + 4 + smallFont.getHeight() + 2, 312, h - smallFont.getHeight() + 2 - 12, 16774566);
            screenGraphics.setColor(16777215);
            Tools.drawText(screenGraphics, "[ " + title + " ]", 9, y + 5, 20);
        }
    }

    // 绘制三层边框的方框，并在底边画一条高光线
    public static void drawBox(int x, int y, int w, int h) {
        // The clip is left on the box, so drawing that follows is limited to the box until the
        // clip changes.
        screenGraphics.setClip(x, y, w, h);
        drawRectOutline(x, y, w, h, 855310, false);
        drawRectOutline(x + 1, y + 1, w - 2, h - 2, 16776836, false);
        drawRectOutline(x + 2, y + 2, w - 4, h - 4, 855310, false);
        screenGraphics.setColor(14532421);
        screenGraphics.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        screenGraphics.setClip(x, y, w, h);
    }
}

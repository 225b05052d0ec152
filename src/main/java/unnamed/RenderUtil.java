package unnamed;

import dream.Game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The battle scene. The team (HeroUnit records, drawn as EnemyUnit) fights the enemies (Monster
 * records, drawn as PlayerUnit); every round each living unit acts once, faster units (maxX)
 * first. Game builds it with setup, calls paint and update every frame of state 11 and leaves
 * once battleOver is set: confirmed means a win or an escape (back to the map), otherwise the
 * game is over. Record fields: HP gold of exp, MP startX of coins, attack startY, defence minX,
 * speed maxX. NpcManager drives the scripted tutorial fight (autoMode) through the teach calls.
 */
public final class RenderUtil {

    // Added to every unit's draw position; shaken for a few frames after a hit.
    public static int originX, originY;
    // How much higher the HP bar of an immobile enemy is drawn.
    public static int hpBarLift = 10;
    // battleOver: the battle is over; confirmed: won or escaped.
    public static boolean battleOver, confirmed;
    // warEnded: a battle has ended (startRealWar waits for it); tutorialEnded: teachEndWar was run.
    public static boolean warEnded, tutorialEnded;
    private static RenderUtil battle;
    private static Image[] sparks;

    private static final int MENU = 0, LIST = 1, TARGET = 2, ACT = 3, LOST = 4, WON = 5, ESCAPED = 6, REVIVE = 7, WAIT = 8;
    // Tutorial steps, bits of taught.
    private static final int ATTACKED = 1, HURT = 2, ITEM_USED = 4, BASE = 8, SKILL = 16, ITEMS = 32, AIMED = 64;
    private static final String[] COMMANDS = {"攻击", "技能", "物品", "逃跑"};

    // active: the revive was bought in Game's charge dialog; active2: its charge went through.
    public boolean active, active2, autoMode, autoFinished, started, paused;
    public int moneyWon;
    public int state;
    public long timer;
    public Player player;

    private Game game;
    private Image banner;
    private ObjectList team, foes, effects, order, list, results;
    private int turn, cursor, picked, taught, awaited, command, skillIndex;
    private GameObject2 actor, target, marked;
    private int[] skill;
    private ScriptEntry item;
    private boolean onAllies;
    private String message;

    public RenderUtil(Game game) {
        this.game = game;
        battle = this;
        battleOver = false;
        confirmed = false;
        warEnded = false;
        tutorialEnded = false;
    }

    public void setup(Image banner, ObjectList heroes, ObjectList enemies) {
        this.banner = banner;
        team = new ObjectList();
        foes = new ObjectList();
        effects = new ObjectList();
        order = new ObjectList();
        for (int i = 0; i < heroes.size(); i++) {
            HeroUnit hero = (HeroUnit) heroes.get(i);
            team.add(place(new EnemyUnit(hero.spriteData.sprites, hero), 250 - (i & 1) * 20, 80 + i * 36));
        }
        for (int i = 0; i < enemies.size(); i++) {
            Monster monster = (Monster) enemies.get(i);
            foes.add(place(new PlayerUnit(monster.spriteData.sprites, monster, this), 70 + (i & 1) * 50, 80 + i * 26));
        }
        // The tutorial waits for the script's first teach call.
        paused = autoMode;
        nextTurn();
    }

    private static GameObject2 place(GameObject2 unit, int x, int y) {
        unit.x = unit.homeX = x;
        unit.y = unit.homeY = y;
        unit.enabled = unit.owner.gold > 0;
        unit.setActionState(0);
        return unit;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        // The backdrop is optional.
        if (banner != null) {
            g.drawImage(banner, originX, originY, 20);
        }
        for (int i = 0; i < foes.size(); i++) {
            ((GameObject2) foes.get(i)).paint(g);
        }
        for (int i = 0; i < team.size(); i++) {
            ((GameObject2) team.get(i)).paint(g);
        }
        for (int i = effects.size() - 1; i >= 0; i--) {
            Actor effect = (Actor) effects.get(i);
            effect.paint(g);
            // finished effects are in state 11
            if (effect.actionState == 11) {
                effects.removeAt(i);
            }
        }
        g.setClip(0, 0, 320, 240);
        g.setFont(Game.smallFont);
        // damage (offsetX) and healing (offsetY) shown over the units while an action plays
        for (int i = 0; i < team.size() + foes.size(); i++) {
            GameObject2 unit = unit(i);
            if (unit.offsetX != 0) {
                g.setColor(0xFF4040);
                g.drawString(new StringBuffer().append("-").append(unit.offsetX).toString(), unit.x + originX, unit.y + originY - 50, 17);
            }
            if (unit.offsetY != 0) {
                g.setColor(0x40FF40);
                g.drawString(new StringBuffer().append("+").append(unit.offsetY).toString(), unit.x + originX, unit.y + originY - 50, 17);
            }
        }
        panel(g, 0, 184, 320, 56);
        for (int i = 0; i < team.size(); i++) {
            GameObject2 unit = (GameObject2) team.get(i);
            g.setColor(unit == actor && state <= TARGET ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(unit.owner.name, 6, 188 + i * 16, 20);
            g.drawString(new StringBuffer().append("HP ").append(unit.owner.gold).append("/").append(unit.owner.exp).toString(), 66, 188 + i * 16, 20);
            g.drawString(new StringBuffer().append("MP ").append(unit.owner.startX).append("/").append(unit.owner.coins).toString(), 146, 188 + i * 16, 20);
        }
        for (int i = 0; i < COMMANDS.length; i++) {
            g.setColor(state == MENU && cursor == i ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(COMMANDS[i], 232 + (i & 1) * 44, 190 + (i >> 1) * 22, 20);
        }
        if (state == LIST) {
            panel(g, 150, 70, 166, 88);
            for (int i = list.flag; i <= list.offset && i < list.size(); i++) {
                g.setColor(i == list.cursor ? 0xFFFF00 : 0xFFFFFF);
                String text;
                if (command == 1) {
                    int id = ((int[]) list.get(i))[0];
                    text = new StringBuffer().append(Game.skillTable.getName(id)).append(" MP").append(cost(id)).toString();
                } else {
                    text = new StringBuffer().append(((ScriptEntry) list.get(i)).getLabel()).append("×").append(((ScriptEntry) list.get(i)).flag).toString();
                }
                g.drawString(text, 156, 74 + (i - list.flag) * 16, 20);
            }
        }
        if (state == WON) {
            panel(g, 40, 20, 240, 160);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < results.size() && i < 9; i++) {
                g.drawString((String) results.get(i), 160, 26 + i * 16, 17);
            }
        } else if (state == LOST || message != null) {
            panel(g, 80, 4, 160, 20);
            g.setColor(0xFFFFFF);
            g.drawString(state == LOST ? "战斗失败" : message, 160, 6, 17);
        }
    }

    private static void panel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x102040);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public void update(KeyHandler input) {
        if (battleOver) {
            return;
        }
        if (autoMode && tutorialEnded) {
            end(true);
            return;
        }
        if (paused) {
            return;
        }
        timer++;
        switch (state) {
        case MENU:
            if (KeyHandler.isPressed(32784 | 65600)) {
                cursor ^= 1;
            }
            if (KeyHandler.isPressed(16388 | 131328)) {
                cursor ^= 2;
            }
            if (KeyHandler.isPressed(32 | 4096)) {
                choose();
            }
            break;
        case LIST:
            if (KeyHandler.isPressed(16388)) {
                refreshList(list, true);
            }
            if (KeyHandler.isPressed(131328)) {
                refreshList(list, false);
            }
            if (KeyHandler.isPressed(8192)) {
                state = MENU;
            } else if (KeyHandler.isPressed(32 | 4096)) {
                pick();
            }
            break;
        case TARGET:
            if (KeyHandler.isPressed(32784 | 16388)) {
                step(-1);
            }
            if (KeyHandler.isPressed(65600 | 131328)) {
                step(1);
            }
            if (KeyHandler.isPressed(8192)) {
                state = MENU;
                marked = actor;
            } else if (KeyHandler.isPressed(32 | 4096)) {
                taught(AIMED);
                startAction();
            }
            break;
        case ACT:
            if (timer == 8) {
                hit();
            }
            // the screen shakes for a few frames after damage lands
            originX = timer > 8 && timer < 14 && !onAllies ? ((timer & 1) == 0 ? 3 : -3) : 0;
            if (timer >= 20) {
                settle();
                nextTurn();
            }
            break;
        case REVIVE:
            // Game's dialog sets state 4 itself when the revive is declined.
            if (game.updateDialog(0)) {
                if (active2) {
                    revive();
                } else {
                    state = LOST;
                }
                active = false;
                active2 = false;
                timer = 0;
            }
            break;
        case LOST:
            if (timer > 30) {
                end(false);
            }
            break;
        case WON:
            if (timer > 10 && KeyHandler.isPressed(32 | 4096)) {
                end(true);
            }
            break;
        case ESCAPED:
            if (timer > 20) {
                end(true);
            }
            break;
        }
    }

    private GameObject2 unit(int i) {
        return (GameObject2) (i < team.size() ? team.get(i) : foes.get(i - team.size()));
    }

    private static int alive(ObjectList side) {
        int count = 0;
        for (int i = 0; i < side.size(); i++) {
            if (((GameObject2) side.get(i)).owner.gold > 0) {
                count++;
            }
        }
        return count;
    }

    private void nextTurn() {
        if (alive(foes) == 0 || alive(team) == 0) {
            // the tutorial only ends through teachEndWar
            if (autoMode) {
                state = WAIT;
            } else if (alive(foes) == 0) {
                win();
            } else {
                lose();
            }
            return;
        }
        do {
            if (++turn >= order.size()) {
                newRound();
            }
            actor = (GameObject2) order.get(turn);
        } while (actor.owner.gold <= 0);
        timer = 0;
        if (actor instanceof EnemyUnit) {
            state = MENU;
            marked = actor;
        } else {
            enemyAct();
        }
    }

    private void newRound() {
        order = new ObjectList();
        turn = 0;
        for (int i = 0; i < team.size() + foes.size(); i++) {
            GameObject2 unit = unit(i);
            int j = order.size();
            order.add(unit);
            // faster units first; on equal speed the team acts first
            for (; j > 0 && ((GameObject2) order.get(j - 1)).owner.maxX < unit.owner.maxX; j--) {
                order.swap(j, j - 1);
            }
        }
    }

    /**
     * A monster uses its normal attack or one of its skills (indices), picked at random, on a
     * random target.
     */
    private void enemyAct() {
        ObjectList skills = actor.owner.indices;
        int pick = Tools.randomRange(0, skills.size());
        command = pick < skills.size() ? 1 : 0;
        skill = command == 1 ? (int[]) skills.get(pick) : null;
        onAllies = command == 1 && aimsAllies(skill[0]);
        target = command == 1 && Game.skillTable.getRange(skill[0]) != 0 ? null : randomTarget(onAllies ? foes : team);
        startAction();
    }

    private static GameObject2 randomTarget(ObjectList side) {
        GameObject2 unit;
        do {
            unit = (GameObject2) side.get(Tools.randomRange(0, side.size() - 1));
        } while (unit.owner.gold <= 0);
        return unit;
    }

    private static int skillRow(int id) {
        return Game.skillTable.findRow(id) * Game.skillTable.columnCount;
    }

    // a skill aims at the user's own side unless its target column is 0
    private static boolean aimsAllies(int id) {
        return Game.skillTable.data[skillRow(id) + Game.skillTable.colTarget] != 0;
    }

    private static int cost(int id) {
        return Game.skillTable.data[skillRow(id) + Game.skillTable.colCost];
    }

    private void choose() {
        picked = cursor;
        taught(BASE);
        command = cursor;
        message = null;
        switch (cursor) {
        case 0:
            aim(false);
            return;
        case 1:
            list = actor.owner.indices;
            break;
        case 2:
            // only medicines (type 3) are used in battle
            list = new ObjectList();
            for (int i = 0; i < Game.consumables.size(); i++) {
                if (((ScriptEntry) Game.consumables.get(i)).type == 3) {
                    list.add(Game.consumables.get(i));
                }
            }
            break;
        case 3:
            escape();
            return;
        }
        if (list.size() > 0) {
            list.flag = 0;
            list.cursor = 0;
            list.state = 5;
            list.offset = 4;
            state = LIST;
        }
    }

    private void pick() {
        if (command == 2) {
            item = (ScriptEntry) list.get(list.cursor);
            taught(ITEMS);
            aim(true);
            return;
        }
        skillIndex = list.cursor;
        skill = (int[]) list.get(skillIndex);
        if (cost(skill[0]) > actor.owner.startX) {
            message = "法力不足";
            return;
        }
        taught(SKILL);
        if (Game.skillTable.getRange(skill[0]) != 0) {
            onAllies = aimsAllies(skill[0]);
            target = null;
            startAction();
        } else {
            aim(aimsAllies(skill[0]));
        }
    }

    private void aim(boolean allies) {
        onAllies = allies;
        target = null;
        step(1);
        state = TARGET;
    }

    // moves the target cursor to the next living unit of the aimed side
    private void step(int dir) {
        ObjectList side = onAllies ? team : foes;
        int i = side.indexOf(target);
        do {
            i = (i + dir + side.size()) % side.size();
        } while (((GameObject2) side.get(i)).owner.gold <= 0);
        target = (GameObject2) side.get(i);
        marked = target;
    }

    // the chance grows with the actor's speed over the fastest enemy's
    private void escape() {
        int fastest = 0;
        for (int i = 0; i < foes.size(); i++) {
            GameObject owner = ((GameObject2) foes.get(i)).owner;
            if (owner.gold > 0 && owner.maxX > fastest) {
                fastest = owner.maxX;
            }
        }
        if (Tools.randomRange(1, 100) <= 50 + actor.owner.maxX - fastest) {
            state = ESCAPED;
            timer = 0;
            message = "逃跑成功";
        } else {
            message = "逃跑失败";
            nextTurn();
        }
    }

    private void startAction() {
        state = ACT;
        timer = 0;
        marked = null;
        actor.setActionState(command == 0 ? 3 : 4);
        message = command == 1 ? Game.skillTable.getName(skill[0]) : command == 2 ? item.getLabel() : null;
        if (command == 1 && actor instanceof EnemyUnit) {
            // the MP is drained on the unit's next paint
            actor.queuedMpDrain = cost(skill[0]);
            ((HeroUnit) actor.owner).addSkillExp(skillIndex, actor.queuedMpDrain);
        }
    }

    private void hit() {
        ObjectList side = onAllies == (actor instanceof EnemyUnit) ? team : foes;
        for (int i = 0; i < side.size(); i++) {
            GameObject2 unit = (GameObject2) side.get(i);
            if (target != null && unit != target || unit.owner.gold <= 0) {
                continue;
            }
            if (command == 2) {
                int before = unit.owner.gold;
                Game.assets.applyTo(item, (HeroUnit) unit.owner);
                Game.removeFromInventory(item, 1);
                unit.offsetY = unit.owner.gold - before;
                taught(ITEM_USED);
            } else if (onAllies) {
                // a healing skill: the unit adds queuedHeal to its HP on its next paint
                unit.offsetY = Game.skillTable.calcDamage(skill[0], skill[1]);
                unit.queuedHeal = unit.offsetY;
            } else {
                int damage = hitDamage(actor.owner.startY, unit.owner.minX, command == 1 ? Game.skillTable.calcDamage(skill[0], skill[1]) : 0);
                unit.offsetX = damage;
                if (unit instanceof EnemyUnit) {
                    ((EnemyUnit) unit).pendingDamage = damage;
                    taught(HURT);
                } else {
                    ((PlayerUnit) unit).pendingDamage = damage;
                }
                effects.add(new FrameAnimation(sparks(), unit.x, unit.y - 20, 32, 0, command == 0 ? Tools.randomRange(0, 1) : 2));
            }
        }
        if (command == 0 && actor instanceof EnemyUnit) {
            taught(ATTACKED);
        }
    }

    /**
     * The attacker's attack plus the skill's power minus the target's defence; at least 1.
     */
    static int hitDamage(int attack, int defence, int power) {
        int damage = attack + power - defence;
        return damage < 1 ? 1 : damage;
    }

    // ends an action: numbers cleared, attacking and hurt units back to standing
    private void settle() {
        for (int i = 0; i < team.size() + foes.size(); i++) {
            GameObject2 unit = unit(i);
            unit.offsetX = 0;
            unit.offsetY = 0;
            if (unit.actionState == 3 || unit.actionState == 4 || unit.actionState == 6) {
                unit.setActionState(0);
            }
        }
    }

    /**
     * Experience and money of every enemy (Monster.rollExp, getPrice) and their drops, rolled
     * on the first hero's level over the enemy's; loot ids go through Game.rollDrop. Every living
     * hero gets the whole experience. Game pays moneyWon when it leaves the battle.
     */
    private void win() {
        state = WON;
        timer = 0;
        int exp = 0;
        results = new ObjectList();
        results.add("战斗胜利");
        HeroUnit leader = (HeroUnit) ((GameObject2) team.get(0)).owner;
        ObjectList drops = new ObjectList();
        for (int i = 0; i < foes.size(); i++) {
            Monster monster = (Monster) ((GameObject2) foes.get(i)).owner;
            exp += monster.rollExp();
            moneyWon += monster.getPrice();
            ObjectList rolled = monster.rollDrops(leader.height - monster.height);
            for (int j = 0; j < rolled.size(); j++) {
                drops.add(rolled.get(j));
            }
        }
        results.add(new StringBuffer().append("经验 +").append(exp).toString());
        results.add(new StringBuffer().append("金钱 +").append(moneyWon).toString());
        for (int i = 0; i < drops.size(); i++) {
            int[] drop = (int[]) drops.get(i);
            int id = Game.rollDrop(drop[0]);
            if (id == -1) {
                id = drop[0];
            }
            Game.addToInventory(id, drop[1]);
            results.add(new StringBuffer().append("获得").append(new ScriptEntry(id, Game.itemTable, Game.assets).getLabel()).append("×").append(drop[1]).toString());
        }
        for (int i = 0; i < team.size(); i++) {
            HeroUnit hero = (HeroUnit) ((GameObject2) team.get(i)).owner;
            ObjectList lines = hero.gold > 0 ? hero.gainExp(exp) : null;
            if (lines != null) {
                for (int j = 0; j < lines.size(); j++) {
                    results.add(lines.get(j));
                }
                lines.clear();
            }
        }
    }

    // offers the revive through Game's charge dialog (key 0)
    private void lose() {
        state = REVIVE;
        timer = 0;
        player = Game.musicPlayer;
        game.enterMenu(0);
    }

    private void revive() {
        for (int i = 0; i < team.size(); i++) {
            GameObject2 unit = (GameObject2) team.get(i);
            unit.owner.gold = unit.owner.exp;
            unit.enabled = true;
            unit.visible = true;
            unit.setActionState(0);
        }
        turn = order.size();
        nextTurn();
    }

    private void end(boolean won) {
        battleOver = true;
        confirmed = won;
        warEnded = true;
        originX = 0;
        originY = 0;
    }

    private static Image[] sparks() {
        if (sparks == null) {
            sparks = new Image[4];
            int[] rgb = new int[256];
            for (int i = 0; i < 4; i++) {
                // a yellow-white dot shrinking over the four frames
                for (int p = 0; p < 256; p++) {
                    int dx = p % 16 - 8;
                    int dy = p / 16 - 8;
                    rgb[p] = dx * dx + dy * dy <= (8 - 2 * i) * (8 - 2 * i) ? 0xFFFFF44E : 0;
                }
                sparks[i] = Image.createRGBImage(rgb, 16, 16, true);
            }
        }
        return sparks;
    }

    // ---- called by the units ----

    public static int scale(int value, int percent) {
        return value * percent / 100;
    }

    // the shadow under a unit
    public static void drawShadow(Graphics g, int x, int y) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0x303030);
        g.fillArc(x - 14, y - 4, 28, 8, 0, 360);
    }

    // the cursor over the unit being chosen
    public static void drawMarker(Graphics g, GameObject2 unit) {
        if (unit == battle.marked) {
            int top = unit.y + originY - unit.getFrameHeight(0) - 4;
            g.setClip(0, 0, 320, 240);
            g.setColor(0xFFFF00);
            g.fillTriangle(unit.x + originX - 5, top - 8, unit.x + originX + 5, top - 8, unit.x + originX, top);
        }
    }

    public static void drawBar(Graphics g, int x, int y, int w, int fill, int h, int frameColor, int fillColor, int emptyColor) {
        g.setClip(0, 0, 320, 240);
        g.setColor(frameColor);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(emptyColor);
        g.fillRect(x, y, w, h);
        g.setColor(fillColor);
        g.fillRect(x, y, fill, h);
    }

    // sparks over a unit; a disabled (dead) unit gets none
    public static void playEffect(GameObject2 unit, int rank, int size, int mode) {
        if (unit.enabled) {
            battle.effects.add(new FrameAnimation(sparks(), unit.x, unit.y - 20, size * 32, rank, mode));
        }
    }

    // the burst a dying enemy vanishes in
    public void addDeathBurst(PlayerUnit unit, int phase) {
        effects.add(new RingEffect(unit.x, unit.y - 20, 0, 0, phase > 2));
    }

    /**
     * Moves a list's cursor one row up or down, scrolling the visible rows flag..offset.
     */
    public static void refreshList(ObjectList list, boolean up) {
        if (up && list.cursor > 0) {
            list.cursor--;
            if (list.cursor < list.flag) {
                list.flag--;
                list.offset--;
            }
        } else if (!up && list.cursor < list.size() - 1) {
            list.cursor++;
            if (list.cursor > list.offset) {
                list.flag++;
                list.offset++;
            }
        }
    }

    // ---- the scripted tutorial (NpcManager): each teach call lets the battle run until the
    // player has done the step it asks for ----

    private void teach(int step) {
        taught &= ~step;
        awaited = step;
        paused = false;
    }

    // the battle stops once the step the script waits for is done; the others (a companion's
    // turn, say) go on
    private void taught(int step) {
        taught |= step;
        if (autoMode && step == awaited) {
            paused = true;
        }
    }

    // the team leaves the tutorial unhurt
    public void teachEndWar(ObjectList heroes) {
        for (int i = 0; i < heroes.size(); i++) {
            GameObject hero = (GameObject) heroes.get(i);
            hero.gold = hero.exp;
            hero.startX = hero.coins;
        }
    }

    public void teachAttack(int a, int b, int c, int d, int e, int f) {
        teach(ATTACKED);
    }

    public boolean attackTaught() {
        return (taught & ATTACKED) != 0;
    }

    public void teachBeAttacked(int a, int b) {
        teach(HURT);
    }

    public boolean hurtTaught() {
        return (taught & HURT) != 0;
    }

    public void teachUseItem(int a, int b, int c) {
        teach(ITEM_USED);
    }

    public boolean itemUseTaught() {
        return (taught & ITEM_USED) != 0;
    }

    // the menu cursor is put on the command the player is to choose
    public void teachDefend(int command) {
        cursor = command;
        picked = -1;
        paused = false;
    }

    public boolean defendChosen(int command) {
        return picked == command;
    }

    // the enemy dies
    public void teachDie(int enemy) {
        ((GameObject2) foes.get(enemy)).owner.gold = 0;
        paused = false;
    }

    public boolean enemyGone(int enemy) {
        return ((GameObject2) foes.get(enemy)).actionState == 11;
    }

    public void teachWarSelectBaseAction(int a, int b, int c) {
        teach(BASE);
    }

    public boolean baseActionTaught() {
        return (taught & BASE) != 0;
    }

    public void teachWarSelectSkillAction(int a, int b, int c) {
        teach(SKILL);
    }

    public boolean skillActionTaught() {
        return (taught & SKILL) != 0;
    }

    public void teachWarSelectItemAction(int a, int b, int c) {
        teach(ITEMS);
    }

    public boolean itemActionTaught() {
        return (taught & ITEMS) != 0;
    }

    public void teachWarSetObject(int a, int b) {
        teach(AIMED);
    }

    public boolean targetTaught() {
        return (taught & AIMED) != 0;
    }
}

/*
 * Models a playable hero built from one row of Game.heroData. The constructor copies the row and
 * picks the name. applyStats then puts the level in height and derives the combat values from base
 * plus growth, and onCreate seeds indices with the skills the starting level already unlocks. Each
 * indices entry is an int[3] of skill id, skill level and skill exp, used by getSkillLevel,
 * addSkill, addSkillExp and gainExp. gainExp raises the level, recomputes the same values and
 * appends newly unlocked skills and message lines. paint draws through spriteData each frame and
 * calls update, which turns the action state held in angle into a sequence index in timer.
 */
package unnamed;

import dream.Game;
import dream.GameConfig;
import javax.microedition.lcdui.Graphics;

/**
 * Hero unit whose stats are copied from one row of Game.heroData, statCount ints per hero; fields
 * inherited from GameObject hold derived combat values under their own names.
 */
public final class HeroUnit extends GameObject implements GameConfig {

    private int[] stats;
    private static int flagIndex = 1;
    private static int levelCapIndex = flagIndex + 1;
    private static int levelIndex = levelCapIndex + 1;
    private static int hpBaseIndex = levelIndex + 1;
    private static int maxMpBaseIndex = hpBaseIndex + 1;
    private static int attackBaseIndex = maxMpBaseIndex + 1;
    private static int defenceBaseIndex = attackBaseIndex + 1;
    private static int speedBaseIndex = defenceBaseIndex + 1;
    private static int rangeMinIndex = speedBaseIndex + 1;
    private static int rangeMaxIndex = rangeMinIndex + 1;
    private static int attackGrowthIndex = rangeMaxIndex + 1;
    private static int defenceGrowthIndex = attackGrowthIndex + 1;
    private static int hpGrowthIndex = defenceGrowthIndex + 1;
    private static int maxMpGrowthIndex = hpGrowthIndex + 1;
    private static int speedGrowthIndex = maxMpGrowthIndex + 1;
    /**
     * The chained offsets give flagIndex 1 through speedGrowthIndex 15, so skillTableStart is 16.
     * The skill table holds skillSlots (5) pairs of unlock level and skill id in indices 16 to 25,
     * which is why statCount is 26.
     */
    private static int skillTableStart = speedGrowthIndex + 1;
    private static int statCount = 26;
    public int levelExp;
    /**
     * getSkill and getSkillSlot read these three slots; the constructor and gainExp each replace
     * the array with a fresh one.
     */
    public ScriptEntry[] skills = new ScriptEntry[3];
    public int pendingExp;
    private byte skillSlots = 5;
    private byte maxSkillLevel = 5;
    public boolean selected = false;
    /**
     * gainExp appends to this list and returns it. Nothing in this class clears it, so lines from
     * earlier level-ups stay in it across calls.
     */
    public ObjectList messages = new ObjectList();

    public HeroUnit(int type, int posX, int posY, int initSpeed) {
        stats = new int[statCount];
        // Types from 1001 up read row type - 1001, so 1001 reads the 26 ints starting at index 0
        // and 1003 the ones starting at 52. Smaller types index their row directly, so type 0 and
        // type 1001 share a row.
        if (type >= 1001) {
            for (int i = 0; i < statCount; i++)
                stats[i] = Game.heroData[(type - 1001) * statCount + i];
        } else {
            for (int i = 0; i < statCount; i++)
                stats[i] = Game.heroData[type * statCount + i];
        }
        this.posX = posX;
        this.posY = posY;
        this.speed = initSpeed;
        this.type = type;
        skills = new ScriptEntry[3];
        // indices starts empty and is filled by onCreate or addSkill. applyStats must run before
        // onCreate, because the unlock check there compares against height.
        indices = new ObjectList();
        pid = -1;
        // The shift binds after the subtraction, so this is (type - 1001) * 4; a lower type names
        // the row its stats came from.
        name = Game.heroDescriptions[(type >= 1001 ? type - 1001 : type) << 2];
    }

    /**
     * Only sprite types 2 and 3 load a sprite, from "/hero/" plus Game.getNpcText(type,
     * spriteType) plus ".j10". Any other value prints a message and leaves spriteData as it was.
     */
    public final void createUnitSprite(int spriteType) {
        switch (spriteType) {
            case 2:
                spriteData = new FrameAnimator(new Sprite((new StringBuffer()).append("/hero/").append(Game.getNpcText(type, 2)).append(".j10").toString()));
                return;

            case 3:
                spriteData = new FrameAnimator(new Sprite((new StringBuffer()).append("/hero/").append(Game.getNpcText(type, 3)).append(".j10").toString()));
                return;
        }
        System.out.println((new StringBuffer()).append("Wrong in createUnitSprite! This SpriteType : ").append(spriteType).append(" do not exist").toString());
    }

    /**
     * height holds the level. Each derived stat is base + (level - 1) * growth; for example base
     * 100, growth 12 at level 3 gives 124. gold and startX start at their maximums exp and coins.
     */
    public final void applyStats() {
        height = stats[levelIndex];
        // super.init runs after height is set. The assignments below overwrite whatever init
        // leaves in these fields.
        super.init(stats);
        exp = stats[hpBaseIndex] + (height - 1) * stats[hpGrowthIndex];
        gold = exp;
        startY = stats[attackBaseIndex] + (height - 1) * stats[attackGrowthIndex];
        minX = stats[defenceBaseIndex] + (height - 1) * stats[defenceGrowthIndex];
        coins = stats[maxMpBaseIndex] + (height - 1) * stats[maxMpGrowthIndex];
        startX = coins;
        maxX = stats[speedBaseIndex] + (height - 1) * stats[speedGrowthIndex];
        // The range bounds take no level growth; they are the raw row values.
        minY = stats[rangeMinIndex];
        maxY = stats[rangeMaxIndex];
    }

    public final boolean isUnlocked() {
        // Any nonzero value in stats[1] counts as unlocked.
        if (stats[flagIndex] == 0)
            return false;
        else
            return true;
    }

    public final int getMaxLevel() {
        return stats[levelCapIndex];
    }

    public final ScriptEntry getSkill(int i) {
        return skills[i];
    }

    /**
     * Matches getSkill for 0 to 2, but returns null for any other index where getSkill would throw
     * ArrayIndexOutOfBoundsException.
     */
    public final ScriptEntry getSkillSlot(int i) {
        if (i == 0)
            return skills[0];
        if (i == 1)
            return skills[1];
        if (i == 2)
            return skills[2];
        else
            return null;
    }

    /**
     * The bonus array is indexed out of order: slot 6 goes to exp, 5 to coins, 4 to maxX. The
     * current values gold and startX are then clamped to the new maximums, so a negative bonus
     * cannot leave them above the cap.
     */
    public final void applyBonus(int bonus[]) {
        startY += bonus[0];
        minX += bonus[1];
        minY += bonus[2];
        maxY += bonus[3];
        // bonus needs at least seven entries. A shorter array throws here, after the first four
        // stats have already been changed.
        exp += bonus[6];
        coins += bonus[5];
        maxX += bonus[4];
        if (gold > exp)
            gold = exp;
        if (startX > coins)
            startX = coins;
    }

    /**
     * Takes a skill id and searches indices linearly. A skill the hero lacks reports level 1, the
     * same as a freshly learned one.
     */
    public final int getSkillLevel(int i) {
        for (int j = 0; j < indices.size(); j++) {
            int[] entry;
            if ((entry = (int[]) indices.get(j))[0] == i)
                return entry[1];
        }

        return 1;
    }

    /**
     * A duplicate skillId is ignored. The exp argument is not stored; new indices always start at
     * 0 skill exp.
     */
    public final void addSkill(int skillId, int level, int exp) {
        for (int i = 0; i < indices.size(); i++) {
            if (((int[]) indices.get(i))[0] == skillId)
                return;
        }

        int[] entry = new int[3];
        entry[0] = skillId;
        entry[1] = level;
        entry[2] = 0;
        indices.add(entry);
    }

    public final void onCreate() {
        // Scans the pairs in order and returns at the first whose unlock level is above height, so
        // a later pair with a lower unlock level is not reached. Id 177 is skipped. Unlike
        // addSkill and gainExp there is no duplicate check, so a second call adds each skill
        // again.
        for (int i = 0; i < skillSlots; i++) {
            if (height < stats[skillTableStart + (i << 1)])
                return;
            if (stats[skillTableStart + (i << 1) + 1] != 177) {
                int[] entry = new int[3];
                entry[0] = stats[skillTableStart + (i << 1) + 1];
                entry[1] = 1;
                entry[2] = 0;
                indices.add(entry);
            }
        }

    }

    /**
     * Skill level-up threshold is level * 100 * (level + 1); for example 200 at level 1 and 600 at
     * level 2. Above level 5 it is a flat 3000. At the cap, calls do nothing.
     */
    public final void addSkillExp(int idx, int amount) {
        // idx is a position in indices, not a skill id as in getSkillLevel.
        int[] skill = (int[]) indices.get(idx);

        if (skill[1] >= maxSkillLevel)
            return;

        skill[2] += amount;
        // On reaching the threshold the exp counter resets to 0 instead of carrying the excess, so
        // one call gains at most one skill level.
        if (skill[2] >= (skill[1] <= 5 ? skill[1] * 100 * (skill[1] + 1) : 3000)) {
            skill[2] = 0;
            skill[1]++;
            new StringBuffer().append(Game.skillTable.getName(skill[0])).append("\u5347\u7EA7\u5230").append(skill[1]).append("\u7EA7\uff01").toString();
            if (skill[1] >= maxSkillLevel)
                skill[2] = 0;
        }
    }

    /**
     * Returns the shared messages list, headed by the level-up line, if at least one level was
     * gained, otherwise null.
     */
    public final ObjectList gainExp(int amount) {
        levelExp += amount;
        boolean leveledUp = false;
        // The loop handles several thresholds crossed by one amount, and it rereads
        // expForNextLevel each pass because height changes. At level 1 with levelExp 0, gaining 80
        // spends 35 to reach level 2, leaving 45. That is below the 50 needed next, so it stops at
        // level 2. leveledUp is set only in the update clause, so it is true exactly when the body
        // ran.
        for (; levelExp >= expForNextLevel(); leveledUp = true) {
            levelExp -= expForNextLevel();
            height++;

            // These recomputed values overwrite any earlier changes to these fields and refill
            // gold and startX; minY and maxY are left as they were.
            exp = stats[hpBaseIndex] + (height - 1) * stats[hpGrowthIndex];
            gold = exp;
            coins = stats[maxMpBaseIndex] + (height - 1) * stats[maxMpGrowthIndex];
            startX = coins;
            startY = stats[attackBaseIndex] + (height - 1) * stats[attackGrowthIndex];
            minX = stats[defenceBaseIndex] + (height - 1) * stats[defenceGrowthIndex];
            maxX = stats[speedBaseIndex] + (height - 1) * stats[speedGrowthIndex];

            // re-apply the previous indices to the recomputed stats
            ScriptEntry[] oldSkills = new ScriptEntry[skills.length];
            for (int j = 0; j < skills.length; j++) {
                oldSkills[j] = skills[j];
            }
            // skills is emptied before each old entry is passed to Game.itemTable.applyEffect with
            // this hero and the entry's type. oldSkills keeps the entries while the array is
            // empty.
            skills = new ScriptEntry[3];
            for (int j = 0; j < skills.length; j++) {
                if (oldSkills[j] == null) {
                    continue;
                }
                Game.itemTable.applyEffect(oldSkills[j], this, oldSkills[j].type);
            }

            // Refilled again so gold and startX match exp and coins after any change the
            // applyEffect calls made.
            gold = exp;
            startX = coins;
            ObjectList learned = new ObjectList();
            // The label lets the inner search skip a skill id already in indices, so a level-up
            // never duplicates a skill. Unlike onCreate, a pair above the level is skipped with
            // continue instead of ending the scan.
            label:
            for (int j = 0; j < skillSlots; j++) {
                if (height < this.stats[skillTableStart + (j << 1)]) {
                    continue;
                }
                int skillId = this.stats[skillTableStart + (j << 1) + 1];
                for (int stat = 0; stat < indices.size(); stat++) {
                    if (((int[]) indices.get(stat))[0] == skillId) {
                        continue label;
                    }
                }

                // 0xb1 is 177, the same id onCreate skips.
                if (skillId != 0xb1) {
                    int[] entry = new int[3];
                    entry[0] = this.stats[skillTableStart + (j << 1) + 1];
                    entry[1] = 1;
                    entry[2] = 0;
                    learned.add(Game.skillTable.getName(entry[0]));
                    indices.add(entry);
                }
            }

            if (learned != null) {
                for (int j = 0; j < learned.size(); j++) {
                    if (learned.get(j) == null) {
                        continue;
                    }
                    this.messages.add((new StringBuffer()).append(name).append("\u5B66\u4F1A").append((String) learned.get(j)).toString());
                }

            }
        }

        if (leveledUp) {
            // insertFirst puts the level line ahead of the learned-skill lines. It uses the final
            // height, so gaining two levels gives one level line but learned lines from both
            // passes.
            messages.insertFirst(0, (new StringBuffer()).append(name).append("\u5347\u7EA7\u5230 ").append(height).append(" \u7EA7\uff01").toString());
            return messages;
        } else
            return null;
    }

    private int expForNextLevel() {
        // Grows with the square of the level: 35 at level 1, 50 at level 2, 75 at level 3.
        return 5 * height * height + 30;
    }

    /**
     * array[0] picks the stat (1 to 7), array[1] == 1 adds array[2] as a flat amount, and any
     * other array[1] adds array[2] percent. Codes 1 and 3 take the percent of the maximum (exp,
     * coins), while 5 to 7 take it of the current value. Any other code changes nothing.
     */
    public final int applyEffect(int[] array) {
        int i = 0;

        switch (array[0]) {
            case 1:
                if (array[1] == 1) {
                    gold += array[2];
                    i = array[2];
                } else {
                    gold = exp * array[2] / 100 + gold;
                    i = (exp * array[2]) / 100;
                }
                // With exp 200, gold 150 and {1, 2, 50}, 100 is added, giving 250 and i = 100. The
                // 50 over the cap is removed from both, so gold is 200 and the method returns 5.
                if (gold >= exp) {
                    // When healing overflows the cap, only the part up to exp counts.
                    i -= gold - exp;
                    gold = exp;
                }
                break;

            case 2:
                if (array[1] == 1)
                    exp += array[2];
                else
                    exp = (exp * array[2]) / 100 + exp;
                break;

            case 3:
                if (array[1] == 1)
                    startX += array[2];
                else
                    startX = (coins * array[2]) / 100 + startX;
                // Only codes 1 and 3 cap a current value; the other codes raise their stat with no
                // upper bound.
                if (startX >= coins)
                    startX = coins;
                break;

            case 4:
                if (array[1] == 1)
                    coins += array[2];
                else
                    coins = (coins * array[2]) / 100 + coins;
                break;

            case 5:
                if (array[1] == 1)
                    startY += array[2];
                else
                    startY = (startY * array[2]) / 100 + startY;
                break;

            case 6:
                if (array[1] == 1)
                    minX += array[2];
                else
                    minX = (minX * array[2]) / 100 + minX;
                break;

            case 7:
                if (array[1] == 1)
                    maxX += array[2];
                else
                    maxX = (maxX * array[2]) / 100 + maxX;
                break;
        }
        // Only code 1 sets i, so every other code returns 0. Integer division drops the remainder,
        // so a heal of 9 returns 0.
        return i / 10;
    }

    public final void paint(Graphics g) {
        // Hero type 1001 is drawn 5 pixels higher while Game.autoMoveActive is set. Both positions
        // are shifted by the MapView camera.
        if (Game.autoMoveActive && type == 1001) {
            spriteData.draw(g, posX - MapView.cameraX, posY - MapView.cameraY - 5);
        } else {
            spriteData.draw(g, posX - MapView.cameraX, posY - MapView.cameraY);
        }

        // State 14 keeps whatever sequence is playing. For any other state the sequence in timer
        // is requested each frame, and once it ends angle falls back to 0 before update recomputes
        // timer.
        if (angle != 0xe) {
            spriteData.setSequence(timer, (byte) 0);
        }
        spriteData.advance();
        if (angle != 0xe && spriteData.isAtSequenceEnd()) {
            angle = 0;
        }
        update(angle);
    }

    /**
     * angle always takes the new state. States 0 and 12 give sequence speed, 1 gives 4 + speed, 16
     * gives 8 + speed and 17 gives 13 + speed; with speed 20, state 16 yields 28. State 14 and
     * unlisted states leave timer unchanged.
     */
    public final void update(int state) {
        angle = state;
        switch (state) {
            case 0:
                timer = 0 + speed;
                System.out.println(new StringBuffer().append("ActionId == ").append(timer).toString());
                return;
            case 1:
                timer = 4 + speed;
                return;
            case 12:
                timer = 0 + speed;
                return;

            case 14:
                return;

            case 16:
                timer = 8 + speed;
                return;

            case 17:
                timer = 13 + speed;
                break;
        }
    }

    public final void stepFrame() {
    }
}

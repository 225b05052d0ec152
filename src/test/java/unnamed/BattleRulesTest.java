/*
 * Checks battle arithmetic and hero growth without running the game: RenderUtil's damage and
 * percent helpers, and a HeroUnit built from a hand-written hero table whose level-ups, skill
 * experience and healing are traced by number.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import dream.Game;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class BattleRulesTest {

    @Nested
    class Damage {
        @Test
        void attackPlusSkillPowerMinusDefence() {
            // The arguments are attack, defence and skill power: 30 - 10 + 0 = 20 here, and 30 -
            // 10 + 15 = 35 on the next line.
            assertEquals(20, RenderUtil.hitDamage(30, 10, 0));
            assertEquals(35, RenderUtil.hitDamage(30, 10, 15));
        }

        @Test
        void aHitNeverDoesLessThanOne() {
            // 5 - 50 would be -45; the result is held at 1 instead.
            assertEquals(1, RenderUtil.hitDamage(5, 50, 0));
        }

        @Test
        void percentsRoundDown() {
            // 150 * 20 / 100 is exactly 30, while 19 * 10 / 100 = 1.9 is cut down to 1.
            assertEquals(30, RenderUtil.scale(150, 20));
            assertEquals(1, RenderUtil.scale(19, 10));
        }
    }

    @Nested
    class Experience {
        HeroUnit hero;

        @BeforeEach
        void hero() {
            // id, unlocked, cap, level 1, hp 100, mp 20, atk 12, def 8, speed 5, range, growth atk 3,
            // def 2, hp 10, mp 4, speed 1, five empty skill slots
            Game.heroData = new short[] {1001, 1, 99, 1, 100, 20, 12, 8, 5, 1, 1, 3, 2, 10, 4, 1,
                99, 177, 99, 177, 99, 177, 99, 177, 99, 177};
            Game.heroDescriptions = new String[] {"甲", "1001", "a", "b"};
            hero = new HeroUnit(1001, 0, 0, 0);
            // The assertions start from the table's base figures, so the stats are applied here
            // before each test.
            hero.applyStats();
        }

        @Test
        void levelTwoNeedsThirtyFiveAndRaisesEveryStatByItsGrowth() {
            // 34 exp is one short of the 35 that level 2 needs, so no lines come back and the
            // level stays 1; the next single point tips it.
            assertNull(hero.gainExp(34));
            assertEquals(1, hero.height);
            ObjectList lines = hero.gainExp(1);
            assertEquals(2, hero.height);
            assertTrue(((String) lines.get(0)).indexOf("升级到 2") > 0);
            // Each figure is its base plus its growth from the table: 100 + 10, 20 + 4, 12 + 3, 8
            // + 2 and 5 + 1.
            assertEquals(110, hero.exp);
            assertEquals(24, hero.coins);
            assertEquals(15, hero.startY);
            assertEquals(10, hero.minX);
            assertEquals(6, hero.maxX);
        }

        @Test
        void oneGainCanRaiseSeveralLevelsAndKeepsTheRest() {
            // 92 exp pays 35 for level 2 and 50 for level 3, leaving 7 toward level 4, yet the
            // whole gain yields a single line.
            ObjectList lines = hero.gainExp(35 + 50 + 7);
            assertEquals(3, hero.height);
            assertEquals(7, hero.levelExp);
            assertEquals(1, lines.size());
        }

        @Test
        void aGainWithoutALevelAddsNoLine() {
            // 10 and 25 reach the 35 only together, so the second gain is the one that brings the
            // line.
            hero.gainExp(10);
            assertEquals(1, hero.gainExp(25).size());
        }

        @Test
        void aLevelUpRestoresHpAndMp() {
            hero.gold = 1;
            hero.startX = 0;
            // Hp and mp are set low first, so equality afterwards shows the level-up refilled them
            // to exp and coins.
            hero.gainExp(35);
            assertEquals(hero.exp, hero.gold);
            assertEquals(hero.coins, hero.startX);
        }

        @Test
        void aHeroBelowTypeThousandOneTakesTheRowItIndexes() {
            // Type 0 is below 1001, so the name is the entry at index 0 of heroDescriptions.
            assertEquals("甲", new HeroUnit(0, 0, 0, 0).name);
        }

        @Test
        void aSkillLevelsUpAtTwoHundredExpOnLevelOne() {
            // A fresh skill table for skill experience; two gains of 100 reach the 200 needed at
            // level 1.
            Game.skillTable = new SkillTable("skill");
            hero.addSkill(1, 1, 0);
            hero.addSkillExp(0, 100);
            assertEquals(1, hero.getSkillLevel(1));
            hero.addSkillExp(0, 100);
            assertEquals(2, hero.getSkillLevel(1));
        }

        @Test
        void healingStopsAtMaxHp() {
            hero.gold = 80;
            // 80 + 50 would pass the maximum of 100; the result stops there.
            hero.applyEffect(new int[] {1, 1, 50});
            assertEquals(100, hero.gold);
        }
    }
}

/*
 * Supplies constants to implementing classes: three integers from initColors, four limits copied
 * from Game's static fields when the interface initializes, five MIDI resource paths and two
 * five-label menu arrays.
 */
package dream;

public interface GameConfig {
    int[] colors = initColors();
    /**
     * As final interface fields these keep whatever Game held at initialization; later writes to
     * Game's fields do not reach them.
     */
    int LIMIT_FIRST = Game.limitFirst;
    int LIMIT_SECOND = Game.limitSecond;
    int LIMIT_THIRD = Game.limitThird;
    int LIMIT_FOURTH = Game.limitFourth;
    String[] musicPaths = initMusicPaths();
    String[] menuItemsA = {"双倍经验", "四倍掉落", "腾云驾雾", "机关术", "普通商店"};
    String[] menuItemsB = {"游戏音乐", "读取进度", "即时存档", "游戏帮助", "退出游戏"};

    static int[] initColors() {
        String[][] codePairs = new String[][]{{"001_001", "012"}, {"001_002", "013"}, {"001_003", "014"}};
        int[][] colorCycles = {{9160258, 16632577, 16749601}, {16632577, 16749601, 9160258}};
        return new int[] {14731170, 15918271, 16381910};
    }

    static String[] initMusicPaths() {
        int[] firstColors = {16711099, 13476208};
        int[] secondColors = {16711680, 12423520};
        return new String[] {"/music/forest.mid", "/music/battle.mid", "/music/city.mid", "/music/001.mid", "/music/cave.mid"};
    }
}

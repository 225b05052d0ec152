/*
 * Starts a new game through the harness and checks that it arrives on the first map with music on
 * and a hero present.
 */
package dream;

import static dream.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void logoSoundPromptTitleAndNewGameReachTheFirstMap() throws Exception {
        Game g = onMap();
        assertTrue(g.musicOn);
        assertEquals("/map/001.j11", Game.currentLevel);
        assertNotNull(g.hero);
    }
}

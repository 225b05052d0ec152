/*
 * MIDlet entry point: the constructor stores itself, the GameCenterUrl property and a new Game in
 * static fields; lifecycle calls forward to the game, and destroyApp stops music before notifying
 * destruction.
 */
package dream;

import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static MainMidlet mid;
    public static Game theGame;
    public static String QQ_URL;

    public MainMidlet() {
        mid = this;
        QQ_URL = getAppProperty("GameCenterUrl");
        theGame = new Game();
    }

    @Override
    public void startApp() {
        theGame.resumeDisplay();
    }

    @Override
    public void pauseApp() {
        theGame.markDisplayPending();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        Game.stopMusic();
        notifyDestroyed();
    }
}

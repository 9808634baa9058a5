/*
 * Keeps the running MIDlet and its game screen in static fields and shows that screen on the
 * display during construction. The pause, start and destroy lifecycle calls are passed on to that
 * screen, so they rely on the constructor having already set it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {

    private static BaseMidlet instance;
    private static GameScreen screen;

    public void pauseApp() {
        screen.pauseMenu();
    }

    public void startApp() {
        screen.resumeMenu();
    }

    public void destroyApp(boolean wait) {
        screen.onDestroy();
    }

    public BaseMidlet(GameScreen screen) {
        instance = this;
        BaseMidlet.screen = screen;
        Display.getDisplay(this).setCurrent(screen);
    }

    public static BaseMidlet getInstance() {
        return instance;
    }

    public static GameScreen getScreen() {
        return screen;
    }

}

/*
 * Builds the game screen on the first startApp, sets full-screen mode and starts its frame loop on
 * a new thread. Every startApp shows the screen, and pauseApp sends it to hideNotify for the pause
 * screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口：MIDP 运行环境启动的 MIDlet
public final class GameMIDlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        // The null check stops a resume from starting a second frame-loop thread.
        if (screen == null) {
            screen = new GameScreen(this);
            screen.setFullScreenMode(true);
            new Thread(screen).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
        screen.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }
}

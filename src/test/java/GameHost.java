import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GameMIDlet as MicroEmulator's headless host does, then sends keys through the host's event
// queue, where they take turns with the frame loop's paint.
final class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameScreen screen;
    private static DisplayAccess access;

    private GameHost() {
    }

    static GameScreen start() {
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        waitFor("the game's screen", () -> MIDletBridge.getMIDletAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameScreen);
        access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        screen = (GameScreen) access.getCurrent();
        return screen;
    }

    // waits until the frame loop has drawn n more frames
    static void frames(int n) {
        int end = GameData.frameCounter + n;
        long deadline = System.currentTimeMillis() + 10000;
        while (GameData.frameCounter < end) {
            Assert.assertTrue("the frame loop stopped", System.currentTimeMillis() < deadline);
            sleep();
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            access.keyPressed(key);
            access.keyReleased(key);
            frames(2);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            sleep();
        }
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> screen.state == state);
    }

    // runs a set-up step between two frames, on the thread that paints
    static void between(Runnable step) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(step);
        frames(2);
    }

    // from anywhere to a new game's story, at level 0
    static void newGame() {
        between(() -> screen.changeState((byte) 3));
        press(FIRE);
        waitState(13);
    }

    // a new game's first battle, with the player's board in view
    static void startBattle() {
        newGame();
        toBattle();
    }

    // through the story's pages to its battle
    static void toBattle() {
        while (screen.state == 13) press(FIRE);
        waitState(4);
        waitFor("the player's board", () -> GameData.phase == 2 && GameScreen.scrollX == -176);
    }

    // the basic spell of the selected unit, cast on the enemy board at col, row
    static void castAt(int col, int row) {
        press(FIRE, FIRE);
        waitFor("the enemy board", () -> GameScreen.scrollX == 0);
        for (int i = GameScreen.cursorCol; i < col; i++) press(RIGHT);
        for (int i = GameScreen.cursorRow; i < row; i++) press(DOWN);
        press(FIRE);
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

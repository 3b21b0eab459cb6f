/*
 * Drives the menus through GameHost with real key events and checks the screen's state number: 3
 * main menu, 13 story, 11 in-game menu, 7 settings, 6 about, 16 pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class BaseScreenTest {

    private static GameScreen screen;

    @BeforeClass
    public static void startGame() {
        screen = GameHost.start();
    }

    @Test
    public void newGameReachesTheStoryAtLevel0() {
        // level is set to 1 first so the test shows that New game resets it.
        GameHost.between(() -> GameData.level = 1);
        GameHost.newGame();
        assertEquals(0, GameData.level);
    }

    @Test
    public void leftSoftInTheStoryThenContinueReturnsToTheSamePage() {
        GameHost.newGame();
        GameHost.press(GameHost.FIRE);
        String[] page = screen.lines;
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals(3, screen.state);
        // DOWN reaches Continue because a game is now in progress.
        GameHost.press(GameHost.DOWN, GameHost.FIRE);
        assertEquals(13, screen.state);
        // assertSame requires the very same lines array, so the page was not rebuilt.
        assertSame(page, screen.lines);
    }

    @Test
    public void theInGameMenusSettingsToggleTheMusicAndBackReturnsToTheMenu() {
        GameHost.newGame();
        boolean music = GameData.musicOn;
        GameHost.press(GameHost.RIGHT_SOFT);
        assertEquals(11, screen.state);
        GameHost.press(GameHost.DOWN, GameHost.FIRE);
        assertEquals(7, screen.state);
        GameHost.press(GameHost.FIRE);
        assertEquals(!music, GameData.musicOn);
        GameHost.press(GameHost.DOWN, GameHost.FIRE);
        assertEquals(11, screen.state);
    }

    @Test
    public void aboutShowsAPageAndAKeyReturns() {
        GameHost.between(() -> screen.changeState((byte) 3));
        // Two UPs from New game wrap to Exit, then About.
        GameHost.press(GameHost.UP, GameHost.UP, GameHost.FIRE);
        assertEquals(6, screen.state);
        GameHost.press(GameHost.FIRE);
        assertEquals(3, screen.state);
    }

    @Test
    public void aPauseShowsThePauseScreenAndAKeyResumes() {
        GameHost.newGame();
        // pauseApp reaches hideNotify through GameMIDlet.
        GameHost.between(() -> MIDletBridge.getMIDletAccess().pauseApp());
        assertEquals(16, screen.state);
        GameHost.press(GameHost.FIRE);
        assertEquals(13, screen.state);
    }
}

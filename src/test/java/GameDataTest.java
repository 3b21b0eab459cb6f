/*
 * Checks story paging and level progress: state 13 story, 4 battle, 15 win picture, 14 credits, 3
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameDataTest {

    private static GameScreen screen;

    @BeforeClass
    public static void startGame() {
        screen = GameHost.start();
    }

    private static String page() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < screen.lines.length; i++) text.append(screen.lines[i]);
        return text.toString();
    }

    @Test
    public void theStoryTurnsItsPagesAndTheLastLoadsTheBattle() {
        GameHost.newGame();
        // Pages run until the script's 9. Each page's joined lines must equal getDialog, and
        // lineIndex is one past the page.
        for (int page = 0; GameData.normalScript[0][page] != 9; page++) {
            assertEquals(GameData.getDialog(0, page), page());
            assertEquals(page, screen.lineIndex - 1);
            GameHost.press(GameHost.FIRE);
        }
        GameHost.waitState(4);
    }

    @Test
    public void aWonBattlePlaysTheEndingThenTheWinPictureThenTheNextLevel() {
        GameHost.startBattle();
        // Setting enemyCount to 0 forces a win without fighting.
        GameHost.between(() -> GameData.enemyCount = 0);
        GameHost.waitState(13);
        assertTrue(GameData.gameWon);
        assertEquals(GameData.getDialog(0, 0), page());
        while (screen.state == 13) GameHost.press(GameHost.FIRE);
        assertEquals(15, screen.state);
        // The left soft key on the win picture moves to the next level's story with gameWon
        // cleared.
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitState(13);
        assertEquals(1, GameData.level);
        assertFalse(GameData.gameWon);
        assertEquals(GameData.getDialog(1, 0), page());
    }

    @Test
    public void afterTheThirdLevelTheCreditsEndInTheMainMenuAtLevel0() {
        GameHost.between(() -> {
            GameData.level = 2;
            // Level 2 is the last, so its win picture leads to the credits, which show dialog row
            // 3.
            screen.changeState((byte) 15);
        });
        GameHost.press(GameHost.LEFT_SOFT);
        assertEquals(14, screen.state);
        GameHost.frames(6);
        assertEquals(GameData.getDialog(3, 0), page());
        GameHost.press(GameHost.FIRE);
        assertTrue(screen.endCredits);
        GameHost.frames(6);
        GameHost.press(GameHost.FIRE);
        assertEquals(3, screen.state);
        // After the credits the level is back at 0.
        assertEquals(0, GameData.level);
    }
}

/*
 * Plays battles through GameHost, forcing cases by editing units and tiles between frames: a cast
 * and its answer, a win, a loss, leaving mid-spell, a dead unit in the turn order and an enemy
 * aiming at a marked unit. Phase 2 is read as the player's turn, 7 as the enemy's turn and 10 as
 * the result. scrollX -176 shows the player's board and 0 the enemy's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {

    private static GameScreen screen;

    @BeforeClass
    public static void startGame() {
        screen = GameHost.start();
    }

    private static int deadTrees(Tile[][] board) {
        int count = 0;
        for (int col = 0; col < 8; col++)
            for (int row = 0; row < 8; row++)
                if (!board[col][row].reachable) count++;
        return count;
    }

    // leaves one living tree on the player's board, where the enemy's random aim has to land
    private static void onlyTreeAt(int col, int row) {
        GameHost.between(() -> {
            for (int c = 0; c < 8; c++)
                for (int r = 0; r < 8; r++)
                    screen.rightTiles[c][r].reachable = c == col && r == row;
        });
    }

    // units from..to-1 lose all their hp, and die as the next frame draws them
    private static void kill(int from, int to) {
        GameHost.between(() -> {
            for (int i = from; i < to; i++) {
                GameScreen.units[i].hp = 0;
                GameScreen.units[i].active = true;
            }
        });
    }

    @Test
    public void aCastRevealsAndDamagesTheEnemyThereThenTheEnemyAnswersAndTheTurnComesBack() {
        GameHost.startBattle();
        Unit enemy = GameScreen.units[5];
        GameHost.castAt(enemy.col, enemy.row);
        GameHost.waitFor("the enemy's turn", () -> GameData.phase == 7);
        assertFalse(screen.leftTiles[enemy.col][enemy.row].reachable);
        assertTrue(enemy.active);
        // The expected hp is 20 minus the damage of unit 0's basic spell: magicTable[0][0] is 0
        // and magicData[0][1] is 10, so 10.
        assertEquals(20 - GameData.magicData[GameData.magicTable[0][0]][1], enemy.hp);
        GameHost.waitFor("the player's turn", () -> GameData.phase == 2);
        // The enemy's answer kills exactly one tree on the player's board.
        assertEquals(1, deadTrees(screen.rightTiles));
    }

    @Test
    public void noEnemyLeftShowsTheWinThenTheEndingStoryAndTheNextBattleStartsAfresh() {
        GameHost.startBattle();
        // Enemies 6 to 9 die, leaving unit 5 as the only enemy.
        kill(6, 10);
        assertEquals(1, GameData.enemyCount);
        Unit last = GameScreen.units[5];
        // hp 1 makes any damaging hit fatal.
        GameHost.between(() -> last.hp = 1);
        GameHost.castAt(last.col, last.row);
        GameHost.waitFor("the result", () -> GameData.phase == 10);
        assertEquals(0, GameData.enemyCount);
        GameHost.waitState(13);
        assertTrue(GameData.gameWon);
        while (screen.state == 13) GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.waitState(13);
        GameHost.toBattle();
        // Finds a column in row 7 with no enemy. On a match the column advances, and i = 4
        // restarts the scan at unit 5 after the loop's i++.
        int col = 0;
        for (int i = 5; i < 10; i++) {
            if (GameScreen.units[i].col == col && GameScreen.units[i].row == 7) {
                col++;
                i = 4;
            }
        }
        GameHost.castAt(col, 7);
        GameHost.waitFor("the cast", () -> screen.magicCasting);
        // The frame at which the cast is seen bounds the delay before a miss is answered.
        int landed = GameData.frameCounter;
        GameHost.waitFor("the enemy's turn", () -> GameData.phase == 7);
        assertTrue("a miss is answered after 12 frames", GameData.frameCounter - landed <= 12);
    }

    @Test
    public void noPlayerUnitLeftReturnsToTheMainMenuAtLevel0WithNothingToContinue() {
        GameHost.startBattle();
        // Player units 1 to 4 die, leaving unit 0.
        kill(1, 5);
        Unit last = GameScreen.units[0];
        GameHost.between(() -> last.hp = 1);
        // With one tree left, the enemy's random aim must land on unit 0.
        onlyTreeAt(last.col, last.row);
        GameHost.castAt(0, 0);
        GameHost.waitFor("the result", () -> GameData.phase == 10);
        assertEquals(0, GameData.playerCount);
        GameHost.waitState(3);
        assertEquals(0, GameData.level);
        // DOWN goes from New game straight to Settings, state 7, which shows that Continue is
        // hidden.
        GameHost.press(GameHost.DOWN, GameHost.FIRE);
        assertEquals(7, screen.state);
    }

    @Test
    public void aBattleLeftDuringASpellLeavesNothingToCastInTheNextOne() {
        GameHost.startBattle();
        GameHost.castAt(0, 0);
        GameHost.waitFor("the enemy's spell", () -> GameData.phase == 7);
        // The battle is left while the enemy's spell is still running, then a new game starts.
        GameHost.press(GameHost.LEFT_SOFT);
        GameHost.newGame();
        GameHost.toBattle();
        GameHost.press(GameHost.FIRE, GameHost.FIRE);
        GameHost.waitFor("the enemy board", () -> GameScreen.scrollX == 0);
        GameHost.frames(10);
        // No tree on the new enemy board may be dead after the first cast opens it.
        assertEquals(0, deadTrees(screen.leftTiles));
    }

    @Test
    public void aDeadPlayerUnitDropsOutOfTheTurnOrderAndTheOthersCanStillBePicked() {
        GameHost.startBattle();
        kill(1, 2);
        assertFalse(GameScreen.units[1].alive);
        assertEquals(4, GameData.playerCount);
        // With unit 1 dead, selection passes over it moving right and moving left.
        GameHost.press(GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT);
        assertTrue(GameScreen.units[4].selected);
        GameHost.press(GameHost.LEFT, GameHost.LEFT);
        assertTrue(GameScreen.units[2].selected);
        assertFalse(GameScreen.units[1].selected);
    }

    @Test
    public void aUnitThatAnEnemyHitsIsMarkedAndTheEnemyAimsAtItNextTimeEvenWithNoTreeLeft() {
        GameHost.startBattle();
        Unit unit = GameScreen.units[2];
        onlyTreeAt(unit.col, unit.row);
        GameHost.castAt(0, 0);
        GameHost.waitFor("the player's turn", () -> GameData.phase == 2 && GameScreen.scrollX == -176);
        assertTrue(unit.marked);
        // All 64 trees are dead: the last one fell with the hit on the unit.
        assertEquals(64, deadTrees(screen.rightTiles));
        GameHost.castAt(0, 0);
        GameHost.waitFor("the enemy's turn", () -> GameData.phase == 7);
        // The next enemy spell targets the marked unit's cell although no tree stands.
        assertEquals(unit.col, GameData.effectCol);
        assertEquals(unit.row, GameData.effectRow);
    }
}

/*
 * Starts the MIDlet headless and checks that the title, state 2, gives way to the main menu, state
 * 3, on a key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameMIDletTest {

    @Test
    public void startShowsTheTitleAndAKeyOpensTheMainMenu() {
        GameScreen screen = GameHost.start();
        GameHost.frames(2);
        assertEquals(2, screen.state);
        GameHost.press(GameHost.FIRE);
        assertEquals(3, screen.state);
    }
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The start chain: loading, sound prompt, logos, title, main menu. */
public class StartTest {
    @Test
    public void bootsThroughSoundPromptToMainMenu() {
        GameHarness.start();
        assertTrue("fonts made by the loading", Ui.fonts[0] != null && Ui.fonts[2] != null);
        GameHarness.toMainMenu();
        assertFalse("sound refused at the prompt", Config.isSet(4));
        assertEquals(4, GameFlow.state);
    }
}

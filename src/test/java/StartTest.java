/*
 * Starts the MIDlet through Host and checks its start-up and its resources. The first test expects
 * state 2 after all twelve loading stages, with title music playing and still playing after its
 * track ends; a key opens the menu in state 3, and Back returns to state 2. The second test loads
 * every string, the listed images and map pak 0, and opens the text and MIDI resources.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void loadsShowsTitleAndAKeyOpensTheMainMenu() throws Exception {
        Host.start();
        assertEquals(2, GameScreen.state);
        assertEquals("every loading stage ran", 12, GameScreen.loadStage);
        assertEquals("title music", 0, SoundManager.currentSound);
        Thread.sleep(1500); // past the end of its one-second track
        assertEquals("the title music loops", Player.STARTED, SoundManager.player.getState());
        Host.key(Canvas.KEY_NUM5);
        Host.waitState(3);
        Host.key(Canvas.KEY_NUM2);
        // The menu wraps both ways: up from row 0 reaches row 5, and down from row 5 returns to 0.
        assertEquals("up from the first row wraps to the last", 5, GameScreen.menuIndex);
        Host.key(Canvas.KEY_NUM8);
        assertEquals(0, GameScreen.menuIndex);
        Host.command(GameScreen.cmdBack);
        Host.waitState(2);
    }

    @Test
    public void everyResourceTheGameLoadsIsThere() throws Exception {
        Host.start();
        // strings are read in order, so the last one being there means all 77 were read
        assertEquals("Tiles: 3", GameScreen2.strings[76]);
        // images of the loading stages, the three skins and the results screen
        int[] ids = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
                31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 50, 51, 52, 53, 54, 56, 57, 58,
                59, 60 };
        synchronized (HostGame.game) {
            for (int id : ids)
                assertNotNull("image " + id, HostGame.game.loadImage(id));
            HostGame.game.loadPak(0);
            // After loadPak(0), the first two imageBuffer entries hold the map's width and height.
            assertTrue("50x50 map", GameScreen2.imageBuffer[0] == 50 && GameScreen2.imageBuffer[1] == 50);
            GameScreen2.loadedPak = -1;
        }
        // available() > 0 requires that the guide text is present and not empty.
        assertTrue(GameScreen.class.getResourceAsStream("/PlayGuide.utf").available() > 0);
        assertTrue(GameScreen.class.getResourceAsStream("/AboutGame.utf").available() > 0);
        for (String mid : new String[] { "TitleMusic", "ExplosionC4", "ScanC3", "Sad", "Digging" })
            assertNotNull(mid, GameScreen.class.getResourceAsStream("/" + mid + ".mid"));
    }
}

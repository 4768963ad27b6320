/*
 * Covers menus, settings, score tables, saving and loading the record, text screens, pause and
 * resume, and sound, through the same shared MIDlet as the gameplay tests. Each test starts on the
 * main menu (state 3) with sound on. Tests that change shared statics such as skinChoice or
 * animationsEnabled put them back, because later tests read them. restart runs the MIDlet's
 * initialize again to imitate a fresh start that reads the record store.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Menus, settings, high scores, texts, pausing and sound, driven through the MIDlet as its host starts it. */
public class MenusTest {
    @Before
    public void onTheMainMenu() throws Exception {
        Host.mainMenu();
        // Some tests turn sound off, so it is turned back on before each one.
        SoundManager.setEnabled(true);
    }

    /**
     * Presses 8 index times, moving the highlight from the top of a list down that many rows. For
     * example, row(4) reaches the high-score entry of the main menu.
     */
    private static void row(int index) throws Exception {
        for (int i = 0; i < index; i++)
            Host.key(KEY_NUM8);
    }

    /**
     * The tables are private statics indexed [difficulty][rank], so they are read by reflection.
     */
    private static String[][] names() throws Exception {
        return (String[][]) Host.field("scoreNames");
    }

    private static int[][] times() throws Exception {
        return (int[][]) Host.field("scoreValues");
    }

    /** What the MIDlet does on a new start: wipes the tables and settings it holds and reads the record store. */
    private static void restart() {
        // Resetting the statics and running initialize both happen under the game object's
        // monitor, which the record test also holds.
        synchronized (HostGame.game) {
            GameScreen.animationsEnabled = true;
            // Default values are set here, so any other value seen after initialize must have come
            // from the store.
            GameScreen.skinChoice = -1;
            SoundManager.setEnabled(true);
            HostGame.game.initialize();
        }
    }

    @Test
    public void highScoresShowThreeTablesAndOutliveARestart() throws Exception {
        // BOB's 40-second time is written to the Medium table (index 1). After restart it can only
        // come back from the store.
        HostGame.game.deleteStore();
        HostGame.game.addScore(1, 40, "BOB");
        restart();
        assertEquals("BOB", names()[1][0]);
        assertEquals(40, times()[1][0]);
        // Row 4 of the main menu opens the score screen (state 16).
        row(4);
        Host.key(KEY_NUM5);
        Host.waitState(16);
        GameScreen.difficulty = 0;
        int[] tiers = new int[4];
        // From tier 0, right moves to 1 and 2, stays at 2 for Hard, and left goes back to 1.
        int[] keys = { KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM4 };
        for (int i = 0; i < 4; i++) {
            Host.key(keys[i]);
            tiers[i] = (Integer) Host.field("scoreTier");
        }
        assertArrayEquals("switched with left and right, no further than Hard", new int[] { 1, 2, 2, 1 }, tiers);
        Host.key(KEY_NUM5);
        Host.waitState(3);
    }

    @Test
    public void scoreTableKeepsTheFiveBestTimesInOrder() throws Exception {
        HostGame.game.deleteStore();
        // Only qualifying times are added. The first five fill the table as 10, 20, 30, 40, 50.
        // Then 5 qualifies and pushes out 50.
        for (int t : new int[] { 30, 10, 20, 40, 50, 5 })
            if (HostGame.game.qualifies(2, t))
                HostGame.game.addScore(2, t, "P" + t);
        assertArrayEquals(new int[] { 5, 10, 20, 30, 40 }, times()[2]);
        assertArrayEquals(new String[] { "P5", "P10", "P20", "P30", "P40" }, names()[2]);
        // 45 is slower than 40, the slowest time kept, so it fails, while 39 gets in.
        assertFalse("slower than all five", HostGame.game.qualifies(2, 45));
        assertTrue(HostGame.game.qualifies(2, 39));
        // A time equal to the empty-row value of 999 does not get in, even against a table full of
        // empty rows.
        assertFalse("999 marks an empty row", HostGame.game.qualifies(0, 999));
        assertEquals("other tables untouched", 999, times()[0][0]);
    }

    @Test
    public void savedRecordRestoresSettingsAndScoresAndRejectsAForeignOne() throws Exception {
        synchronized (HostGame.game) {
            HostGame.game.deleteStore();
            HostGame.game.addScore(0, 12, "ANN");
            GameScreen.animationsEnabled = false;
            GameScreen.skinChoice = 2;
            SoundManager.setEnabled(false);
            byte[] record = HostGame.game.saveState();
            // The record begins with a fixed five-byte header, and loadState checks it.
            assertArrayEquals(new byte[] { 'B', 'M', ' ', '0', '3' }, java.util.Arrays.copyOf(record, 5));
            // restart turns animations and sound back on and skin to -1, so the checks after
            // loadState show values taken from the record.
            restart();
            assertTrue(HostGame.game.loadState(record));
            assertFalse(GameScreen.animationsEnabled);
            assertFalse(SoundManager.isEnabled());
            assertEquals(2, GameScreen.skinChoice);
            assertEquals("ANN", names()[0][0]);
            // Changing the header's last byte makes the record foreign. A three-byte array is too
            // short to hold the header.
            record[4] = '2';
            GameScreen.skinChoice = 0;
            assertFalse("a foreign record", HostGame.game.loadState(record));
            assertFalse("a short record", HostGame.game.loadState(new byte[3]));
            assertEquals("nothing taken from them", 0, GameScreen.skinChoice);
            // Puts back the defaults that later tests expect.
            GameScreen.skinChoice = -1;
            GameScreen.animationsEnabled = true;
        }
    }

    @Test
    public void settingsToggleSoundAnimationsAndSkinAndAreSavedForTheNextStart() throws Exception {
        GameScreen.animationsEnabled = true;
        GameScreen.skinChoice = -1;
        // Row 3 of the main menu is settings (state 18). Key 6 on its first row toggles sound.
        row(3);
        Host.key(KEY_NUM5);
        Host.waitState(18);
        Host.key(KEY_NUM6);
        assertFalse("sound off", SoundManager.isEnabled());
        row(2);
        Host.key(KEY_NUM6);
        assertFalse("animations off", GameScreen.animationsEnabled);
        // Two presses of 6 on the skin row move skinChoice from -1 through 0 to 1, which is
        // labelled tile skin 2.
        Host.key(KEY_NUM8);
        Host.key(KEY_NUM6);
        Host.key(KEY_NUM6);
        assertEquals("tile skin 2", 1, GameScreen.skinChoice);
        assertEquals(GameScreen.strings[75], GameScreen.menuSettings[4]);
        // OK saves the settings and returns to the main menu. restart then reads them back from
        // the store.
        Host.command(GameScreen.cmdOk);
        Host.waitState(3);
        restart();
        assertFalse(SoundManager.isEnabled());
        assertFalse(GameScreen.animationsEnabled);
        assertEquals(1, GameScreen.skinChoice);
        Host.newGame(0);
        // With animations off, the game goes straight to play and skips the intro.
        assertEquals("no intro with animations off", 10, GameScreen.state);
        assertEquals("the chosen skin", 1, GameBoard.skinIndex);
        GameScreen.skinChoice = -1;
    }

    @Test
    public void resetAsksWithNoFirstThenEmptiesTheTablesAndTheStore() throws Exception {
        HostGame.game.addScore(0, 33, "ZED");
        row(3);
        Host.key(KEY_NUM5);
        Host.waitState(18);
        // The second settings row is reset. Its confirmation (state 6) opens with No highlighted.
        Host.key(KEY_NUM8);
        Host.key(KEY_NUM5);
        Host.waitState(6);
        assertEquals("No first", 1, GameScreen.menuIndex);
        Host.key(KEY_NUM5);
        Host.waitState(18);
        // Choosing No keeps the table as it was.
        assertEquals(33, times()[0][0]);
        Host.key(KEY_NUM8);
        Host.key(KEY_NUM5);
        Host.waitState(6);
        // Key 2 moves from No up to Yes. Confirming wipes the tables back to 999 and returns to
        // state 2, the title Host.start waits for.
        Host.key(KEY_NUM2);
        Host.key(KEY_NUM5);
        Host.waitState(2);
        assertEquals(999, times()[0][0]);
        // MIDP's listRecordStores returns null when no store exists, so null counts as BCScore
        // being gone.
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores() == null ? new String[0]
                : RecordStore.listRecordStores()).contains("BCScore"));
    }

    @Test
    public void howToPlayAndAboutShowTheirTextsScrollAndReturn() throws Exception {
        // Main menu row 1 opens how to play (state 8), and row 2 opens about (state 7).
        int[] rows = { 1, 2 };
        int[] states = { 8, 7 };
        for (int i = 0; i < 2; i++) {
            Host.mainMenu();
            row(rows[i]);
            Host.key(KEY_NUM5);
            Host.waitState(states[i]);
            Vector<?> lines = (Vector<?>) Host.field("textLines");
            // More than three lines leaves room to scroll.
            assertTrue(lines.size() > 3);
            Host.key(KEY_NUM8);
            assertTrue("scrolls down", GameScreen.textScroll > 0);
            Host.hold(KEY_NUM2, () -> GameScreen.textScroll == 0);
            assertEquals(0, GameScreen.textScroll);
            Host.key(KEY_NUM5);
            Host.waitState(3);
        }
    }

    @Test
    public void pauseAndResumeGoOnWithOneGameLoop() throws Exception {
        Host.newGame(0);
        int state = GameScreen.state;
        HostGame.instance.pauseApp();
        assertTrue(HostGame.paused);
        Thread.sleep(300);
        HostGame.instance.startApp();
        assertFalse(HostGame.paused);
        assertEquals(state, GameScreen.state);
        // Counts the threads whose stack passes through HostGame.run. Exactly one proves startApp
        // did not start a second game loop beside the first.
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                loops += e.getClassName().equals("HostGame") && e.getMethodName().equals("run") ? 1 : 0;
        assertEquals("one game loop", 1, loops);
        int x = GameScreen.cursorX;
        Host.key(KEY_NUM6);
        assertEquals("keys still work", x + 1, GameScreen.cursorX);
    }

    @Test
    public void everySoundPlaysThroughTheMediaApiAndNoneWithSoundOff() throws Exception {
        PrintStream out = System.out, err = System.err;
        // System output and errors are captured so the error text printed during playback can be
        // searched.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(System.out);
        try {
            for (int id : new int[] { 1, 2, 3, 4, 5, 6, 0 }) { // 0, the title music, was playing
                Player before = SoundManager.player;
                SoundManager.playSound(id);
                assertEquals(id, SoundManager.currentSound);
                if (SoundManager.effects[id].type == 1) {
                    // Sound effects of type 1 get a new Player. A short one may already have
                    // finished, so CLOSED is accepted as well as STARTED.
                    assertNotSame("a player for effect " + id, before, SoundManager.player);
                    int s = SoundManager.player.getState();
                    assertTrue("started " + s, s == Player.STARTED || s == Player.CLOSED);
                }
            }
            assertFalse(printed.toString(), printed.toString().matches("(?s).*(Can't play tone|Can not open line).*"));
            assertEquals(null, GameScreen2.lastSoundError);

            // the worker thread, handed a sound while the looping title music plays, ends the music
            SoundManager.stopPlayer();
            SoundManager.playSoundLooped(0, true);
            Player music = SoundManager.player;
            // Runs SoundManager's worker on its own daemon thread so that pendingSound can be
            // handed to it as the game does.
            Thread worker = new Thread(SoundManager.instance);
            worker.setDaemon(true);
            worker.start();
            // The notify is sent only once the worker waits, because an earlier notify would be
            // lost.
            Host.waitFor(() -> worker.getState() == Thread.State.WAITING);
            synchronized (SoundManager.instance) {
                // pendingSound is set and notify sent under the same monitor the worker waits on.
                SoundManager.pendingSound = 3;
                SoundManager.instance.notify();
            }
            Host.waitFor(() -> SoundManager.currentSound == 3);
            assertNotSame(music, SoundManager.player);
            assertEquals("the music is closed", Player.CLOSED, music.getState());

            Host.newGame(0);
            int[] cell = Host.find((x, y) -> !Host.board().isRevealed(x, y));
            Host.moveTo(cell);
            Host.key(KEY_NUM3);
            // Flagging plays tone 1, and unflagging plays tone 2.
            assertEquals("flag tone", 1, SoundManager.currentSound);
            Host.key(KEY_NUM3);
            assertEquals("unflag tone", 2, SoundManager.currentSound);
            SoundManager.setEnabled(false);
            // -1 is never a sound id, so it staying -1 shows that none of the seven ids played.
            SoundManager.currentSound = -1;
            Player before = SoundManager.player;
            for (int id = 0; id < 7; id++)
                SoundManager.playSound(id);
            Host.key(KEY_NUM3);
            assertEquals("nothing plays with sound off", -1, SoundManager.currentSound);
            assertSame(before, SoundManager.player);
        } finally {
            // The real streams are put back even if a check fails.
            System.setOut(out);
            System.setErr(err);
        }
    }
}

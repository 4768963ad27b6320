/*
 * Plays whole games through the running MIDlet: each test opens a game from the menus with Host,
 * sends keys or soft-key commands, and reads the statics of GameScreen, GameBoard and SoundManager
 * to check the result. All tests share one MIDlet and its statics, so each test first puts the
 * game in a known state with Host.newGame or Host.mainMenu, and sets flags such as
 * animationsEnabled before the call that reads them. The game loop takes keys on its own thread,
 * so steps wait on state numbers between keys to keep their order. Two helpers count cells that
 * match a predicate and work out, apart from the game, which cells a flood should open.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM7;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The gameplay jobs, each driven with keys through the MIDlet as its host starts it. */
public class GameplayTest {
    /**
     * Host.start launches the MIDlet only once per JVM. Animations go off before every test, so
     * Host.newGame waits for state 10 rather than 9. Tests that need animation turn it back on
     * themselves.
     */
    @Before
    public void animationsOff() throws Exception {
        Host.start();
        GameScreen.animationsEnabled = false;
    }

    /** A message box shows message id, and a confirm key returns to play. */
    private static void message(int id) throws Exception {
        // Callers come here straight after the key that should raise the box. The id is checked
        // only once state 21 is reached, and waiting for 10 afterwards makes the next key go to
        // the board and not to the box.
        Host.waitState(21);
        assertEquals("message", id, GameScreen.messageId);
        Host.key(KEY_NUM5);
        Host.waitState(10);
    }

    /**
     * Reads mapWidth and mapHeight at call time, so the count covers the board of the latest game,
     * such as at most 121 cells on Easy's 11 by 11.
     */
    private static int count(Host.Cell c) {
        int n = 0;
        for (int y = 0; y < GameBoard.mapHeight; y++)
            for (int x = 0; x < GameBoard.mapWidth; x++)
                if (c.is(x, y))
                    n++;
        return n;
    }

    @Test
    public void standardDifficultiesGiveTheirBoards() throws Exception {
        // Each row is width, height and mine count for difficulty 0 to 2. For example, d = 1
        // expects 16 by 16 with 45 mines.
        int[][] want = { { 11, 11, 15 }, { 16, 16, 45 }, { 30, 20, 70 } };
        for (int d = 0; d < 3; d++) {
            Host.newGame(d);
            assertArrayEquals(want[d], new int[] { GameBoard.mapWidth, GameBoard.mapHeight, GameBoard.mineTotal });
            // getMoves is the probe supply, which the probe test shows key 7 using up, so every
            // standard game starts with three.
            assertEquals(3, Host.board().getMoves());
            // Counting mines cell by cell must give mineTotal, so no mine is lost or placed twice
            // on one cell.
            assertEquals(GameBoard.mineTotal, count((x, y) -> Host.board().isMine(x, y)));
        }
        // With animations on, Host.newGame stops at state 9. The sound is checked during the
        // intro, and introTicks is read once play (state 10) has begun.
        GameScreen.animationsEnabled = true;
        Host.newGame(0);
        assertEquals("scan sound", 4, SoundManager.currentSound);
        Host.waitState(10);
        assertEquals("intro frames", 45, GameScreen.introTicks);
    }

    @Test
    public void customGameTakesTheChosenValues() throws Exception {
        // Custom stops on its value screen (state 5). Back returns to the difficulty list (state
        // 4), so the screen can be entered again from chosen starting values.
        Host.newGame(3);
        Host.command(GameScreen.cmdBack);
        Host.waitState(4);
        // Starting the width at 7 means three presses of 4 run 7, 6, 5 and then stay at 5, which
        // shows the lower limit.
        GameScreen.boardCols = 7;
        GameScreen.hintCount = 3;
        // Three presses of 8 move the highlight from Easy down to Custom, row 3.
        for (int i = 0; i < 3; i++)
            Host.key(KEY_NUM8);
        Host.key(KEY_NUM5);
        Host.waitState(5);
        for (int i = 0; i < 3; i++)
            Host.key(KEY_NUM4);
        assertEquals("width stops at 5", 5, GameScreen.boardCols);
        // One press of 6 lifts the width from 5 to 6, the width the last check expects. Key 8 then
        // moves to the height row.
        Host.key(KEY_NUM6);
        Host.key(KEY_NUM8);
        Host.hold(KEY_NUM6, () -> GameScreen.boardRows == 50);
        assertEquals("height stops at 50", 50, GameScreen.boardRows);
        Host.key(KEY_NUM8);
        // The mine limit follows the values set above: 6 by 50 is 300 cells, and half of that is
        // 150.
        Host.hold(KEY_NUM6, () -> GameScreen.bombCount == 150);
        assertEquals("mines stop at half the cells", 150, GameScreen.bombCount);
        Host.key(KEY_NUM8);
        // Probes start at 3 here, so eight presses would make 11. Stopping at 10 shows the upper
        // limit.
        for (int i = 0; i < 8; i++)
            Host.key(KEY_NUM6);
        assertEquals("probes stop at 10", 10, GameScreen.hintCount);
        // cmdOk starts the game with these values. With animations off it arrives in state 10.
        Host.command(GameScreen.cmdOk);
        Host.waitState(10);
        assertArrayEquals(new int[] { 6, 50, 150, 10 },
                new int[] { GameBoard.mapWidth, GameBoard.mapHeight, GameBoard.mineTotal, Host.board().getMoves() });
    }

    @Test
    public void cursorMovesStopsAtEdgesAndTheViewFollows() throws Exception {
        // Hard is 30 by 20, so holding 6 and 8 drives the cursor to the last cell, 29,19.
        Host.newGame(2);
        Host.hold(KEY_NUM6, () -> GameScreen.cursorX == 29);
        Host.hold(KEY_NUM8, () -> GameScreen.cursorY == 19);
        assertArrayEquals(new int[] { 29, 19 }, new int[] { GameScreen.cursorX, GameScreen.cursorY });
        assertArrayEquals("view at the far edge", new int[] { 20, 10 }, new int[] { GameScreen.viewX, GameScreen.viewY });
        // GameScreen and GameBoard each keep a view origin, and both must agree after the move.
        assertArrayEquals(new int[] { 20, 10 }, new int[] { GameBoard.viewOriginX, GameBoard.viewOriginY });
        // Gives the game loop time to draw a frame, which updates the slider fields.
        Thread.sleep(200);
        // Each slider scales the view origin to 0..120 over the last cursor index, with integer
        // division: 120*20/29 is 82 and 120*10/19 is 63.
        assertArrayEquals("sliders", new int[] { 120 * 20 / 29, 120 * 10 / 19 },
                new int[] { GameBoard.sliderX, GameBoard.sliderY });
        Host.hold(KEY_NUM4, () -> GameScreen.cursorX == 0);
        // Seven presses of 2 take the cursor from row 19 to row 12, while the column stays 0 after
        // holding 4.
        for (int i = 0; i < 7; i++)
            Host.key(KEY_NUM2);
        assertEquals(0, GameScreen.cursorX);
        assertEquals(0, GameScreen.viewX);
        assertEquals(12, GameScreen.cursorY);
        // Going up, the view puts the cursor row in its middle, while viewX stays 0 at the left
        // edge.
        assertEquals("cursor in the view's middle", 12 - GameBoard.viewRows / 2, GameScreen.viewY);
    }

    /** The cells the flood from a zero cell opens: its empty region and that region's border. */
    private static boolean[][] region(int[] from) {
        // Works out the flood from the untouched board, apart from the game's own code, so it can
        // serve to check what the game opens.
        GameBoard b = Host.board();
        boolean[][] open = new boolean[GameBoard.mapWidth][GameBoard.mapHeight];
        // An explicit stack walks the cells depth first. A cell may be pushed more than once, and
        // the open check below skips the repeats.
        java.util.Stack<int[]> todo = new java.util.Stack<>();
        todo.push(from);
        while (!todo.isEmpty()) {
            int[] c = todo.pop();
            if (open[c[0]][c[1]])
                continue;
            open[c[0]][c[1]] = true;
            // Only a cell of state 0 spreads, pushing all nine cells of its 3 by 3 block, itself
            // included. Numbered cells are opened but stop there, and they form the region's
            // border.
            if (b.getTileState(c[0], c[1]) == 0)
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++) {
                        int x = c[0] + dx, y = c[1] + dy;
                        // Neighbours off the map are dropped, so cells on the edge and in corners
                        // push fewer cells.
                        if (x >= 0 && y >= 0 && x < GameBoard.mapWidth && y < GameBoard.mapHeight)
                            todo.push(new int[] { x, y });
                    }
        }
        return open;
    }

    @Test
    public void revealMarksAnEarlyMineOpensOneNumberThenTheEmptyRegion() throws Exception {
        // With these two hints on, the first mine hit raises message 59 and the first flood raises
        // message 58.
        GameScreen.showMineHint = true;
        GameScreen.showFieldOpenHint = true;
        GameBoard b = Host.board();
        int[] zero;
        // New Easy boards are drawn until one has a safe cell of state 0, because a board might
        // have none.
        do {
            Host.newGame(0);
            zero = Host.find((x, y) -> !b.isMine(x, y) && b.getTileState(x, y) == 0);
        } while (zero == null);
        // The region is taken before any key is pressed, while the board is still fresh.
        boolean[][] region = region(zero);
        int[] mine = Host.find((x, y) -> b.isMine(x, y));
        Host.moveTo(mine);
        Host.key(KEY_NUM5);
        message(59);
        assertTrue(b.isRevealed(mine[0], mine[1]));
        // Opening a mine this early leaves it open in state 11 rather than ending the game.
        assertEquals("marked, not lost", 11, b.getTileState(mine[0], mine[1]));

        // A safe number outside the region, so opening it can't overlap the later flood count. If
        // there is none, that step is skipped.
        int[] number = Host.find((x, y) -> !b.isMine(x, y) && b.getTileState(x, y) > 0 && !region[x][y]);
        if (number != null) {
            Host.moveTo(number);
            Host.key(KEY_NUM5);
            Host.waitFor(() -> !GameBoard.animating);
            // Two cells are open: the marked mine and this number. No empty region was opened, so
            // hasFloodOpened stays false.
            assertEquals("a number opens alone", 2, count((x, y) -> b.isRevealed(x, y)));
            assertFalse(b.hasFloodOpened());
        }

        GameScreen.animationsEnabled = true;
        Host.moveTo(zero);
        Host.key(KEY_NUM5);
        // The check also accepts state 21, because the animation may already be over when it runs.
        assertTrue("reveal animation", GameBoard.animating || GameScreen.state == 21);
        assertEquals("digging sound", 6, SoundManager.currentSound);
        message(58);
        // Every predicted cell is open once message 58 is dismissed.
        for (int y = 0; y < GameBoard.mapHeight; y++)
            for (int x = 0; x < GameBoard.mapWidth; x++)
                if (region[x][y])
                    assertTrue("opened " + x + "," + y, b.isRevealed(x, y));
        // Expected open count is the mine plus the number cell if one was opened, and the region's
        // cells are added below. For example, a region of 20 cells with a number opened gives 22.
        int[] opened = { 1 + (number == null ? 0 : 1) };
        for (boolean[] col : region)
            for (boolean c : col)
                opened[0] += c ? 1 : 0;
        // Equal counts also prove that nothing outside the region was opened.
        assertEquals("only the region and its border", opened[0], count((x, y) -> b.isRevealed(x, y)));
        // a minimap block is green once nothing in it is left covered and unflagged, else red
        for (int by = 0; by < GameBoard.minimapRows; by++)
            for (int bx = 0; bx < GameBoard.minimapCols; bx++) {
                boolean open = true;
                // The bounds arrays give each block its half-open cell range, from bounds[i] up to
                // bounds[i+1].
                for (int y = GameBoard.minimapRowBounds[by]; y < GameBoard.minimapRowBounds[by + 1]; y++)
                    for (int x = GameBoard.minimapColBounds[bx]; x < GameBoard.minimapColBounds[bx + 1]; x++)
                        open &= b.isRevealed(x, y) || b.isMarked(x, y);
                int[] rgb = new int[1];
                // Blocks sit two pixels apart in the image, so the top-left pixel of block bx,by
                // is at bx*2, by*2. Masking drops the alpha byte.
                GameBoard.minimapImage.getRGB(rgb, 0, 1, bx * 2, by * 2, 1, 1);
                assertEquals("block " + bx + "," + by, open ? 0x1f8f1f : 0xff1f1f, rgb[0] & 0xffffff);
            }
    }

    @Test
    public void flagTogglesAndIsRefusedWhenFlagsEqualMines() throws Exception {
        Host.newGame(0);
        GameBoard b = Host.board();
        // A safe cell, so the flag can be toggled and key 5 tried on it without any risk of
        // losing.
        int[] cell = Host.find((x, y) -> !b.isMine(x, y));
        Host.moveTo(cell);
        Host.key(KEY_NUM3);
        assertTrue(b.isMarked(cell[0], cell[1]));
        assertEquals(1, GameBoard.markedCount);
        Host.key(KEY_NUM5);
        assertFalse("a flag keeps its cell shut", b.isRevealed(cell[0], cell[1]));
        Host.key(KEY_NUM3);
        assertFalse(b.isMarked(cell[0], cell[1]));
        assertEquals(0, GameBoard.markedCount);
        // Faking as many flags as mines makes the next flag be refused, with message 62, and the
        // cell stays unflagged.
        GameBoard.markedCount = GameBoard.mineTotal;
        Host.key(KEY_NUM3);
        message(62);
        assertFalse(b.isMarked(cell[0], cell[1]));
    }

    @Test
    public void probeOpensACellMarksAMineAndRunsOut() throws Exception {
        // With this hint on, the first probe that lands on a mine raises message 60.
        GameScreen.showProbeHint = true;
        Host.newGame(0);
        GameBoard b = Host.board();
        GameBoard.floodOpened = true; // a probe stays safe after the first empty region
        // A numbered safe cell, so the probe opens only that cell and the probe count drops from 3
        // to 2.
        int[] safe = Host.find((x, y) -> !b.isMine(x, y) && b.getTileState(x, y) > 0);
        Host.moveTo(safe);
        Host.key(KEY_NUM7);
        assertTrue(b.isRevealed(safe[0], safe[1]));
        assertEquals(2, b.getMoves());
        int[] mine = Host.find((x, y) -> b.isMine(x, y));
        Host.moveTo(mine);
        // A probe on a mine marks it (state 11) and still uses a probe, going from 2 to 1.
        Host.key(KEY_NUM7);
        message(60);
        assertEquals(11, b.getTileState(mine[0], mine[1]));
        assertEquals(1, b.getMoves());
        // A second covered mine: the probe is used (1 to 0), but no message comes, so the state
        // stays 10.
        int[] mine2 = Host.find((x, y) -> b.isMine(x, y) && !b.isRevealed(x, y));
        Host.moveTo(mine2);
        Host.key(KEY_NUM7);
        Host.waitFor(() -> !GameBoard.animating);
        assertEquals("message only the first time", 10, GameScreen.state);
        assertEquals(0, b.getMoves());
        // With no probes left, key 7 on a covered cell raises message 61 and leaves the cell shut.
        int[] covered = Host.find((x, y) -> !b.isRevealed(x, y));
        Host.moveTo(covered);
        Host.key(KEY_NUM7);
        message(61);
        assertFalse(b.isRevealed(covered[0], covered[1]));
    }

    @Test
    public void losingShowsTheMinesBlinksAndLeadsToResultsOrWhatNext() throws Exception {
        GameScreen.animationsEnabled = true;
        Host.newGame(0);
        // Animations are on, so Host.newGame stops at the intro (state 9), and this wait lets the
        // intro finish.
        Host.waitState(10);
        GameBoard b = Host.board();
        // With floodOpened set, opening a mine loses the game, unlike the early marking in the
        // reveal test.
        GameBoard.floodOpened = true;
        // A flag on a safe cell, so after the loss it can be seen shown as a wrong flag.
        int[] wrong = Host.find((x, y) -> !b.isMine(x, y));
        Host.moveTo(wrong);
        Host.key(KEY_NUM3);
        int[] mine = Host.find((x, y) -> b.isMine(x, y));
        Host.moveTo(mine);
        Host.key(KEY_NUM5);
        assertTrue("the explosion plays", GameScreen.exploding);
        assertEquals("explosion", 3, SoundManager.currentSound);
        // Once the explosion is over, state 11 shows every mine opened.
        Host.waitState(11);
        assertEquals(0, count((x, y) -> b.isMine(x, y) && !b.isRevealed(x, y)));
        assertEquals("wrong flag", 10, b.getTileState(wrong[0], wrong[1]));
        // Index 0 to 12 covers the tile states read here. Forty samples 25 ms apart span about a
        // second, long enough to catch both blink states, 11 and 12.
        boolean[] seen = new boolean[13];
        for (int i = 0; i < 40; i++, Thread.sleep(25))
            seen[b.getTileState(mine[0], mine[1])] = true;
        assertTrue("the hit mine blinks", seen[11] && seen[12]);
        // Skip goes to the results (state 20). A loss gives resultType 0, the text strings[67],
        // and the solved share as a percentage.
        Host.command(GameScreen.cmdSkip);
        Host.waitState(20);
        assertEquals(0, GameScreen.resultType);
        assertEquals(GameScreen.strings[67], GameScreen.resultLines[0]);
        assertEquals(GameBoard.solvedPercent + "%", GameScreen.resultLines[1]);
        assertEquals("sad music", 5, SoundManager.currentSound);
        // Key 5 on the results leads to what next (state 13).
        Host.key(KEY_NUM5);
        Host.waitState(13);

        // With animations off, the loss goes straight to state 11, and cmdHelp from there also
        // leads to state 13.
        GameScreen.animationsEnabled = false;
        Host.newGame(0);
        GameBoard.floodOpened = true;
        Host.moveTo(Host.find((x, y) -> b.isMine(x, y)));
        Host.key(KEY_NUM5);
        assertFalse("no explosion with animations off", GameScreen.exploding);
        Host.waitState(11);
        Host.command(GameScreen.cmdHelp);
        Host.waitState(13);
    }

    /** Opens every safe cell but one by hand, then the last one with the key. */
    private static void winByKey() throws Exception {
        GameBoard b = Host.board();
        // The last cell is a number, so opening it floods nothing more.
        int[] last = Host.find((x, y) -> !b.isMine(x, y) && b.getTileState(x, y) > 0);
        for (int y = 0; y < GameBoard.mapHeight; y++)
            for (int x = 0; x < GameBoard.mapWidth; x++)
                if (!b.isMine(x, y) && (x != last[0] || y != last[1]))
                    GameBoard.cells[x][y] |= 4;
        GameBoard.floodOpened = true;
        Host.moveTo(last);
        Host.key(KEY_NUM5);
        Host.waitState(12);
    }

    @Test
    public void winningWithABestTimeStoresTheName() throws Exception {
        // An emptied store leaves every table row empty, so this win earns a best time.
        HostGame.game.deleteStore();
        Host.newGame(0);
        winByKey();
        // Two dialog lines mean the best-time line is included.
        assertEquals("best time line", 2, GameScreen.dialogLines.length);
        Host.command(GameScreen.cmdSkip);
        Host.waitState(20);
        assertEquals(2, GameScreen.resultType);
        assertEquals(GameScreen.strings[63], GameScreen.resultLines[0]);
        Host.key(KEY_NUM5);
        Host.waitState(14);
        // A best time moves to state 14 with the name form shown. The form's OK is sent with the
        // form as its displayable, as the host would send it.
        assertTrue(GameScreen.display.getCurrent() == GameScreen.nameForm);
        GameScreen.nameField.setString("ANN");
        HostGame.game.commandAction(GameScreen.cmdOk, GameScreen.nameForm);
        Host.waitState(15);
        assertTrue(GameScreen.display.getCurrent() == HostGame.game);
        assertEquals("ANN", ((String[][]) Host.field("scoreNames"))[0][0]);
        // The new best time sits at rank 0 with the entered name and the game's elapsed seconds.
        assertEquals(GameScreen.elapsedSeconds, ((int[][]) Host.field("scoreValues"))[0][0]);
        Host.key(KEY_NUM5);
        Host.waitState(13);

        // Five times of -1 fill the Easy table with times no win can beat, so the next win shows
        // only one dialog line.
        for (int i = 0; i < 5; i++)
            HostGame.game.addScore(0, -1, "X");
        Host.newGame(0);
        winByKey();
        assertEquals("no best time line", 1, GameScreen.dialogLines.length);
        Host.key(KEY_NUM5);
        Host.waitState(13);

        // Custom from its value screen with whatever values are set, and cmdOk starts play.
        Host.newGame(3);
        Host.command(GameScreen.cmdOk);
        Host.waitState(10);
        winByKey();
        assertArrayEquals(new String[] { GameScreen.strings[55], GameScreen.strings[56] }, GameScreen.dialogLines);
        Host.command(GameScreen.cmdSkip);
        Host.waitState(20);
        // resultType 1 is the win shown without a table entry, unlike the 2 seen above.
        assertEquals("a custom game never makes the table", 1, GameScreen.resultType);
        Host.key(KEY_NUM5);
        Host.waitState(13);
    }

    @Test
    public void whatNextPlaysAgainOrGoesToTheMenu() throws Exception {
        Host.newGame(1);
        // Jumps straight to what next (state 13) without playing.
        HostGame.game.setState(13);
        Host.waitState(13);
        // Key 8 selects row 1, and key 5 on it goes to the main menu (state 3).
        Host.key(KEY_NUM8);
        assertEquals(1, GameScreen.menuChoice);
        Host.key(KEY_NUM5);
        Host.waitState(3);
        HostGame.game.setState(13);
        Host.waitState(13);
        // The board array is kept by reference, so a new game shows up as a different array.
        Object cells = GameBoard.cells;
        // Key 5 here reaches play (state 10) on a new board. Row 0 means play again, and it keeps
        // difficulty 1.
        Host.key(KEY_NUM5);
        Host.waitState(10);
        assertEquals(1, GameScreen.difficulty);
        assertTrue("a new board", cells != GameBoard.cells);
    }

    @Test
    public void inGameMenuContinuesRestartsStartsNewOrExits() throws Exception {
        Host.newGame(1);
        Host.command(GameScreen.cmdMenu);
        Host.waitState(17);
        // Row 0 continues the same game and keeps its board.
        Host.key(KEY_NUM5);
        Host.waitState(10);
        Object cells = GameBoard.cells;
        Host.command(GameScreen.cmdMenu);
        Host.waitState(17);
        // Row 1 restarts: a new board of the same difficulty, still 16 wide for Medium.
        Host.key(KEY_NUM8);
        Host.key(KEY_NUM5);
        Host.waitState(10);
        assertTrue("restart gives a new board", cells != GameBoard.cells);
        assertEquals(16, GameBoard.mapWidth);
        Host.command(GameScreen.cmdMenu);
        Host.waitState(17);
        // Back leaves the in-game menu for play without choosing a row.
        Host.command(GameScreen.cmdBack);
        Host.waitState(10);
        Host.command(GameScreen.cmdMenu);
        Host.waitState(17);
        // Row 2 starts a new game through the difficulty list (state 4).
        Host.key(KEY_NUM8);
        Host.key(KEY_NUM8);
        Host.key(KEY_NUM5);
        Host.waitState(4);
        HostGame.game.setState(17);
        Host.waitState(17);
        // Key 2 then key 5 lead to state 3, the main menu, which Host notes the menus' Exit leads
        // to.
        Host.key(KEY_NUM2);
        Host.key(KEY_NUM5);
        Host.waitState(3);
    }
}

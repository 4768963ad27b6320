/*
 * Tests the board and screen rules by calling game methods directly and reading their static
 * fields. Each test holds the game's lock for its whole body, so the MIDlet loop cannot change the
 * shared board, cursor, view or key state between steps. Static fields such as cells, openedCount
 * and markedCount outlast a single test, so tests overwrite them before use and reset some
 * afterwards.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, run on the started MIDlet while its loop waits on the screen's lock. */
public class RulesTest {
    private GameScreen game;
    private GameBoard board;

    /**
     * Runs before every test, so each one starts from the main menu and reads the current game and
     * board.
     */
    @Before
    public void onTheMainMenu() throws Exception {
        Host.mainMenu();
        game = HostGame.game;
        board = game.board;
    }

    /** A 6x6 board whose one mine is at (5,5): every other cell is empty but the mine's three neighbours. */
    private void oneMineBoard() {
        board.newGame(6, 6, 1, 0);
        // A fresh array drops whatever mines newGame placed, leaving (5,5) as the only cell set to
        // 2.
        GameBoard.cells = new int[6][6];
        GameBoard.cells[5][5] = 2;
        // The three neighbours of (5,5) get state 1, so a flood from elsewhere stops at them.
        board.setTileState(1, 4, 4);
        board.setTileState(1, 4, 5);
        board.setTileState(1, 5, 4);
    }

    @Test
    public void floodOpensTheEmptyRegionAndItsBorderAndDecidesTheWin() {
        synchronized (game) {
            oneMineBoard();
            board.toggleFlag(0, 0);
            // floodReveal returns -1 when it opens nothing.
            assertEquals("a flagged cell does not open", -1, board.floodReveal(0, 0, 0));
            board.toggleFlag(0, 0);
            // Opening a numbered cell by hand must not set the flood flag; it is closed again so
            // the flood below can open it itself.
            board.setRevealed(true, 4, 4);
            assertFalse("a number queues nothing", board.hasFloodOpened());
            assertEquals("an open cell does not open again", -1, board.floodReveal(4, 4, 0));
            board.setRevealed(false, 4, 4);
            assertFalse(board.isSolved());
            assertEquals(6, board.floodReveal(0, 0, 0));
            assertTrue(board.hasFloodOpened());
            // 35 is all 36 cells but the mine, so the flood also opens the three numbered border
            // cells.
            assertEquals(35, GameBoard.openedCount);
            assertFalse(board.isRevealed(5, 5));
            assertTrue("every safe cell open", board.isSolved());
            // Marking the mine with 11 keeps the board solved.
            board.markTile(11, 5, 5);
            assertTrue("a marked mine still counts as a mine", board.isSolved());
            board.setRevealed(false, 0, 0);
            assertFalse(board.isSolved());
            // Clears the static animating flag so later tests start with it off.
            GameBoard.animating = false;
        }
    }

    @Test
    public void statsCountWrongFlagsAndTheSolvedShare() {
        synchronized (game) {
            oneMineBoard();
            for (int x = 0; x < 6; x++)
                board.setRevealed(true, x, 3);  // 6 cells of row 3, plus the flood they start
            board.updateStats();
            int open = 0;
            for (int y = 0; y < 6; y++)
                for (int x = 0; x < 6; x++)
                    open += board.isRevealed(x, y) ? 1 : 0;
            // The share is integer percent of the 35 safe cells, counting every cell the flood
            // opened as well.
            assertEquals(100 * open / 35, GameBoard.solvedPercent);
            // A fresh cells array drops the opened cells, so the share falls to 0 below.
            GameBoard.cells = new int[6][6];
            GameBoard.cells[5][5] = 2;
            // A flag on the real mine is not a wrong mark.
            board.toggleFlag(5, 5);
            board.updateStats();
            assertEquals(0, GameBoard.wrongMarkCount);
            assertEquals(0, GameBoard.solvedPercent);
            GameBoard.markedCount = 0;
            // A flag on a safe cell counts as one wrong mark.
            board.toggleFlag(0, 0);
            board.setRevealed(true, 1, 0);
            board.setRevealed(true, 2, 0);
            board.setTileState(1, 3, 0); // no flood from here
            board.updateStats();
            assertEquals(1, GameBoard.wrongMarkCount);
            // Only the two opened cells count: 100 * 2 / 35 = 5 in integer division.
            assertEquals(100 * 2 / 35, GameBoard.solvedPercent);
        }
    }

    @Test
    public void viewFollowsTheCursorButNeverPassesTheMap() {
        synchronized (game) {
            // The cases fit a view that starts five cells before the cursor, clamped to 0 and to
            // map size minus 10. (15,9) gives (10,4); (29,19) gives (24,14) but stops at (20,10);
            // (4,17) gives (-1,12), clamped to (0,10); a 6x8 map keeps (0,0).
            int[][] cases = { // map w, h, cursor x, y, view x, y
                    { 30, 20, 0, 0, 0, 0 }, { 30, 20, 29, 19, 20, 10 }, { 30, 20, 15, 9, 10, 4 },
                    { 30, 20, 4, 17, 0, 10 }, { 6, 8, 5, 7, 0, 0 } };
            for (int[] c : cases) {
                board.newGame(c[0], c[1], 5, 0);
                GameScreen.cursorX = c[2];
                GameScreen.cursorY = c[3];
                game.centerView();
                // The screen's view and the board's origin must agree.
                assertArrayEquals(new int[] { c[4], c[5] }, new int[] { GameScreen.viewX, GameScreen.viewY });
                assertArrayEquals(new int[] { c[4], c[5] }, new int[] { GameBoard.viewOriginX, GameBoard.viewOriginY });
            }
        }
    }

    private static int[] viewPixels() {
        Image image = GameBoard.boardImages[GameBoard.activeBuffer];
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Reads the active buffer as ARGB ints, one row per image width.
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test
    public void aDiagonalScrollOfOneCellLooksAsAFullRedrawDoes() {
        synchronized (game) {
            board.newGame(30, 30, 5, 0);
            // A diagonal stripe pattern makes a one-cell shift change the picture.
            for (int y = 0; y < 30; y++)
                for (int x = 0; x < 30; x++)
                    board.setNumber((x + y) % 3 == 0 ? 9 : 0, x, y);
            for (int shift : new int[] { 1, -1 }) {
                board.setViewOrigin(5, 5);
                board.redrawAll(); // both buffers hold the old view
                board.swapBuffers();
                board.redrawAll();
                // Moving the origin one cell on both axes gives the scrolled picture; a full
                // redraw at the same origin must give the same pixels.
                board.setViewOrigin(5 + shift, 5 + shift);
                int[] scrolled = viewPixels();
                board.redrawAll();
                assertArrayEquals("shift " + shift, viewPixels(), scrolled);
            }
        }
    }

    @Test
    public void aHeldKeyFiresThenRepeatsAfterSixFramesThenEveryThird() {
        synchronized (game) {
            game.keyPressed(KEY_NUM6);
            StringBuilder fired = new StringBuilder();
            // NUM6 fills slot 1. The pattern fires on frame 0, then on frame 6, then every third
            // frame.
            for (int frame = 0; frame < 13; frame++) {
                game.endFrame();
                fired.append(GameScreen2.fireKey[1] ? 'x' : '.');
            }
            game.keyReleased(KEY_NUM6);
            // One frame after the release clears both the fire and pending flags of slot 1.
            game.endFrame();
            assertEquals("x.....x..x..x", fired.toString());
            assertFalse("a release stops the repeat", GameScreen2.fireKey[1] || GameScreen2.actionPending[1]);
            // keys reach their slots: the number keys, and the arrows through their game actions
            int[][] slots = { { Canvas.KEY_NUM1, 4 }, { Canvas.KEY_NUM3, 7 }, { Canvas.KEY_NUM7, 8 },
                    { game.getKeyCode(Canvas.LEFT), 3 }, { game.getKeyCode(Canvas.DOWN), 2 } };
            for (int[] s : slots) {
                game.keyPressed(s[0]);
                assertTrue("key " + s[0], GameScreen2.keyDown[s[1]]);
                game.keyReleased(s[0]);
            }
            game.endFrame();
        }
    }

    @Test
    public void holdingAValueKeySpeedsTheChangeAndMinesStayAtHalfTheCells() {
        synchronized (game) {
            GameScreen.menuIndex = 0;
            GameScreen.boardCols = 5;
            // Clearing holdCount makes the step start at 1.
            GameScreen.holdCount = 0;
            GameScreen2.fireKey[1] = true;
            for (int i = 0; i < 12; i++)
                game.handleCustomGame();
            // Twelve held frames: five steps of 1, five of 2, then two of 3, so 5 + 5 + 10 + 6 =
            // 26.
            assertEquals(5 + 5 * 1 + 5 * 2 + 2 * 3, GameScreen.boardCols);
            GameScreen2.fireKey[1] = false;
            GameScreen.boardCols = 10;
            GameScreen.boardRows = 9;
            GameScreen.bombCount = 60;
            // 10 x 9 = 90 cells, so 60 mines are cut to half, 45.
            game.handleCustomGame();
            assertEquals(45, GameScreen.bombCount);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void textWrapsToTheWidthKeepsBreaksAndHyphenatesLongWords() throws Exception {
        synchronized (game) {
            game.wrapText("one two three four five six seven eight nine ten\n\nabcdefghijklmnopqrstuvwxyzabcdefghijklmnop", 60);
            Vector<String> lines = (Vector<String>) Host.field("textLines");
            StringBuilder all = new StringBuilder();
            for (String line : lines) {
                // A line may pass 60 pixels only by its trailing hyphen.
                assertTrue(line, GameScreen.smallFont.stringWidth(line.trim()) < 60 + GameScreen.smallFont.charWidth('-'));
                // A hyphenated piece joins the next line directly; any other line is trimmed and
                // gets one space, so the blank line between "ten" and the long word yields the two
                // spaces expected below.
                all.append(line.endsWith("-") ? line.substring(0, line.length() - 1) : line.trim() + " ");
            }
            assertTrue("a blank line stays", lines.contains(" "));
            assertEquals("no word lost or doubled",
                    "one two three four five six seven eight nine ten  abcdefghijklmnopqrstuvwxyzabcdefghijklmnop ",
                    all.toString());
        }
    }
}

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/** Starts the MIDlet as the host does, once per JVM, and plays keys into it. */
class Host {
    /**
     * All tests share one host and MIDlet. This flag keeps later calls from launching another.
     */
    private static boolean started;

    /** Starts HostGame in MicroEmulator's Headless host and waits for the title screen. */
    static void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "HostGame" });
            waitState(2);
        }
    }

    static void waitState(int state) throws Exception {
        // waitFor gives up silently after its timeout, so the assert reports the state actually
        // reached.
        waitFor(() -> GameScreen.state == state);
        assertEquals("state", state, GameScreen.state);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // The 15 s cap makes a stuck test fail instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(10);
    }

    /** Puts the game on the main menu (state 3), as the menus' Exit does. */
    static void mainMenu() throws Exception {
        start();
        HostGame.game.setState(3);
        waitState(3);
    }

    /** Main menu, Play, then the difficulty's row: 0 Easy to 2 Hard, 3 Custom (its value screen). */
    static void newGame(int difficulty) throws Exception {
        mainMenu();
        key(Canvas.KEY_NUM5);
        waitState(4);
        for (int i = 0; i < difficulty; i++)
            key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM5);
        // Custom ends on its value screen (state 5). Otherwise a game ends in the intro (state 9)
        // with animations on, or in play (state 10).
        waitState(difficulty == 3 ? 5 : GameScreen.animationsEnabled ? 9 : 10);
    }

    /** A private static of GameScreen, such as the score tables. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // The field is static, so no instance is passed.
        return f.get(null);
    }

    static GameBoard board() {
        return HostGame.game.board;
    }

    interface Cell {
        boolean is(int x, int y);
    }

    /** The first cell of the map, row after row, that is what is asked, or null. */
    static int[] find(Cell c) {
        // The search is row-major, so the cell with the smallest y comes first.
        for (int y = 0; y < GameBoard.mapHeight; y++)
            for (int x = 0; x < GameBoard.mapWidth; x++)
                if (c.is(x, y))
                    return new int[] { x, y };
        return null;
    }

    /** Moves the cursor with the cursor keys, once the board takes keys again. */
    static void moveTo(int[] cell) throws Exception {
        waitFor(() -> !GameBoard.animating);
        // The cursor moves one cell per key and stops at the edges. A cell off the board would
        // make this loop run forever.
        while (GameScreen.cursorX != cell[0])
            key(GameScreen.cursorX < cell[0] ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        while (GameScreen.cursorY != cell[1])
            key(GameScreen.cursorY < cell[1] ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
    }

    /** A key press and release, each seen by the game loop, as a phone sends them. */
    static void key(int keyCode) throws Exception {
        HostGame.game.keyPressed(keyCode);
        // The release is held back until a frame has cleared keyDown, so the press and the release
        // land in separate frames.
        settle(GameScreen2.keyDown);
        HostGame.game.keyReleased(keyCode);
        settle(GameScreen2.keyJustPressed);
    }

    /** A key held until what it does is done, and a little longer: the game's key repeat moves on. */
    static void hold(int keyCode, BooleanSupplier done) throws Exception {
        HostGame.game.keyPressed(keyCode);
        waitFor(done);
        Thread.sleep(300);
        HostGame.game.keyReleased(keyCode);
        settle(GameScreen2.keyJustPressed);
    }

    /** The host's call when a soft key's command is chosen. */
    static void command(Command c) throws Exception {
        HostGame.game.commandAction(c, HostGame.game);
        settle(GameScreen2.keyDown);
        settle(GameScreen2.keyJustPressed);
    }

    /** Waits until a frame has taken in the flags, so its handlers have run. */
    private static void settle(boolean[] flags) throws Exception {
        // This waits at most 400 × 5 ms = 2 s, and returns even if a flag stays set.
        for (int i = 0; i < 400; i++) {
            boolean any = false;
            for (boolean f : flags) any |= f;
            if (!any) break;
            Thread.sleep(5);
        }
        // After the flags clear, another 60 ms lets the handlers the frame started finish.
        Thread.sleep(60);
    }
}

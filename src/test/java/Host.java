import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/** Starts the MIDlet as the host does, once per JVM, and plays keys into it. */
class Host {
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
        long end = System.currentTimeMillis() + 15000;
        while (GameScreen.state != state && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals("state", state, GameScreen.state);
    }

    /** A key press and release, each seen by the game loop, as a phone sends them. */
    static void key(int keyCode) throws Exception {
        HostGame.game.keyPressed(keyCode);
        settle(GameScreen2.keyDown);
        HostGame.game.keyReleased(keyCode);
        settle(GameScreen2.keyJustPressed);
    }

    /** A key held for the given time before it is released. */
    static void hold(int keyCode, long millis) throws Exception {
        HostGame.game.keyPressed(keyCode);
        Thread.sleep(millis);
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
        for (int i = 0; i < 400; i++) {
            boolean any = false;
            for (boolean f : flags) any |= f;
            if (!any) break;
            Thread.sleep(5);
        }
        Thread.sleep(60);
    }
}

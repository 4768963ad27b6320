/*
 * Starts the game as a MIDlet. The constructor builds the GameScreen, shows it and calls
 * startGame. The first startApp sets state 1 and starts one thread that runs the game loop; later
 * resumes and pauses only reset the game timer. The static fields let other classes reach the
 * MIDlet and the game.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HostGame extends MIDlet implements Runnable {
    private static Thread gameThread;
    public static GameScreen game;
    public static boolean paused = true;
    /**
     * Ensures only one game thread: startApp calls after a pause skip thread creation.
     */
    public static boolean started = false;
    public static HostGame instance;

    public HostGame() throws IOException {
        HostGame.collectGarbage();
        HostGame.game       = new GameScreen();
        GameScreen.display  = Display.getDisplay(this);

        GameScreen.display.setCurrent(HostGame.game);
        HostGame.instance      = this;        
        HostGame.game.startGame();

        HostGame.collectGarbage();
    }

    /**
     * Asks the runtime for a collection and returns the free memory afterwards; the calls here
     * ignore the result.
     */
    public static long collectGarbage() {
        Runtime.getRuntime().gc();
        return Runtime.getRuntime().freeMemory();
    }
    protected void startApp() {
        paused = false;
        HostGame.collectGarbage();

        try { 
            if(!started) {
                started = true;
                GameScreen.display  = Display.getDisplay(this);
                HostGame.game.setState(1);
                gameThread = new Thread(this);
                gameThread.start();
            } else
                game.resetTimer();
        } catch (Exception _e) {
            System.err.println(_e.toString());
        }        
    }

    protected void pauseApp() {
        game.resetTimer();
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
        game.stopMusic();
    }
    public void run() {
        game.runLoop();
    }
}

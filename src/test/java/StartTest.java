import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void loadsShowsTitleAndAKeyOpensTheMainMenu() throws Exception {
        Host.start();
        assertEquals(2, GameScreen.state);
        Host.key(Canvas.KEY_NUM5);
        Host.waitState(3);
    }
}

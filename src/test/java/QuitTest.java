/*
 * Checks that choosing Exit from the main menu ends the MIDlet and closes the music player
 * SoundManager holds. A MIDI player built from an in-memory sequence is started and put in
 * SoundManager.player. Key 2 then key 5 pick the menu's exit row. The test then waits until
 * MicroEmulator's MIDletBridge reports another MIDlet as current.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void exitEndsTheMidletAndStopsTheMusic() throws Exception {
        Host.mainMenu();
        // music long enough to be playing at the quit: one note of ten seconds
        byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 13,
                0, (byte) 0x90, 60, 64, (byte) 0x8f, 0, (byte) 0x80, 60, 64, 0, (byte) 0xff, 0x2f, 0 };
        Player music = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
        music.start();
        SoundManager.player = music;
        Host.key(KEY_NUM2);
        Host.key(KEY_NUM5);
        Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != HostGame.instance);
        assertNotSame("the host's launcher took over", HostGame.instance, MIDletBridge.getCurrentMIDlet());
        assertEquals("music stopped", Player.CLOSED, music.getState());
    }
}

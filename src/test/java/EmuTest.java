import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The harness itself: the game runs in MicroEmulator on 240x320, and the Nokia stand-in blends. */
public class EmuTest {
    @BeforeClass
    public static void start() {
        Emu.start();
    }

    @Test
    public void gameRunsInsideMicroEmulator() {
        assertNotSame(EmuTest.class.getClassLoader(), Emu.loader());
        assertSame(Emu.loader(), Emu.cls("GameMIDlet").getClassLoader());
        Emu.frames(1);
        Emu.pixel(239, 319); // the screen is 240x320
    }

    @Test
    public void fillPolygonBlends() {
        Image img = Image.createImage(4, 4); // white
        Graphics g = img.getGraphics();
        Object dg = Emu.call("com.nokia.mid.ui.DirectUtils", "getDirectGraphics", g);
        Emu.callOn(dg, "fillPolygon", new int[] {1, 3, 3, 1}, 0, new int[] {1, 1, 3, 3}, 0, 4, 0x99000000);
        int[] px = new int[16];
        img.getRGB(px, 0, 4, 0, 0, 4, 4);
        assertEquals(0xffffff, px[0] & 0xffffff);
        assertEquals(0x66, px[5] & 0xff);
        assertEquals(0x66, px[10] & 0xff);
        assertEquals(0xffffff, px[15] & 0xffffff);
    }
}

/*
 * On the first startApp only, stores itself in World.midlet, shows a new World canvas and starts
 * its loops; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    public void startApp() {
        if (World.midlet == null) {
            World.midlet = this;
            World world = new World();
            Display.getDisplay(this).setCurrent(world);
            world.start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}

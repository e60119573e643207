/*
 * Serves as the MIDlet entry point and keeps the app-wide singletons in static fields. startApp
 * builds the loader, codec, resources and canvas only on the first start; resuming after pauseApp
 * just clears the paused flag. quit runs destroyApp, then notifyDestroyed, and finally clears
 * instance.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet {
    public static MIDlet1 instance = null;
    public static GameState gameCanvas = null;
    public static Loader loader = null;
    public static UrlCodec codec = null;
    public static Resources resources = null;
    private boolean paused = false;

    public MIDlet1() {
        System.gc();
        instance = this;
    }

    public void startApp() {
        if (paused) {
            paused = false;
        } else {
            loader = new Loader(instance);
            codec = new UrlCodec();
            ByteUtil.freeMemory();
            Resources.load(true);
            resources = new Resources();
            ByteUtil.freeMemory();
            gameCanvas = new GameState();
        }
    }

    public void pauseApp() {
        paused = true;
        gameCanvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        gameCanvas.shutdown();
        Display.getDisplay(this).setCurrent(null);
        gameCanvas = null;
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}

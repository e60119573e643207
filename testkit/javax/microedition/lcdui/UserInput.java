package javax.microedition.lcdui;

import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

/** Test helper: starts a MIDlet in MicroEmulator's headless host and acts as its user. */
public class UserInput {
    /** The screen last acted on and the one shown then, which screen() waits to see replaced. */
    private static Displayable acted;
    private static Displayable shown;

    /** Waits until the display has run the screen changes asked for so far. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
            done.await();
        }
    }

    private static void act(Displayable d) throws InterruptedException {
        settle();
        acted = d;
        shown = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    public static void start(String midlet, String jad) {
        org.microemu.app.Headless.main(jad == null
                ? new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", midlet}
                : new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", midlet,
                        "--propertiesjad", jad});
    }

    /** Starts the MIDlet again in the same host, which keeps its record stores. */
    public static void restart() {
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** Waits up to ten seconds for the condition. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out on " + Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent());
            }
            Thread.sleep(10);
        }
    }

    /** Waits for a screen of the type, other than those of the last action, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T> T screen(MIDlet midlet, Class<T> type) throws InterruptedException {
        Object[] seen = new Object[1];
        until(() -> {
            try {
                settle();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return type.isInstance(seen[0] = Display.getDisplay(midlet).getCurrent()) && seen[0] != acted
                    && seen[0] != shown;
        });
        return (T) seen[0];
    }

    /** Chooses the command with the label on d, as its key would. */
    public static void press(Displayable d, String label) throws InterruptedException {
        act(d);
        for (Object o : d.getCommands()) {
            if (((Command) o).getLabel().equals(label)) {
                d.getCommandListener().commandAction((Command) o, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    public static boolean offers(Displayable d, String label) {
        for (Object o : d.getCommands()) {
            if (((Command) o).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Highlights the item and chooses it with the list's select command, or with label. */
    public static void choose(List list, String item, String label) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                if (label == null) {
                    act(list);
                    java.lang.reflect.Field select = List.class.getDeclaredField("selCommand");
                    select.setAccessible(true);
                    Command c = (Command) select.get(list);
                    list.getCommandListener().commandAction(c == null ? List.SELECT_COMMAND : c, list);
                } else {
                    press(list, label);
                }
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }
}

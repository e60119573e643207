package javax.microedition.lcdui;

import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

/** Test helper: starts a MIDlet in MicroEmulator's headless host and acts as its user. */
public class UserInput {
    /** The screen last acted on and the one shown then, which screen() waits to see replaced. */
    private static Displayable acted;
    private static Displayable shown;

    private static void act(Displayable d) {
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
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for a screen of the type, other than those of the last action, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T> T screen(MIDlet midlet, Class<T> type) throws InterruptedException {
        until(() -> type.isInstance(Display.getDisplay(midlet).getCurrent())
                && Display.getDisplay(midlet).getCurrent() != acted && Display.getDisplay(midlet).getCurrent() != shown);
        return (T) Display.getDisplay(midlet).getCurrent();
    }

    /** Chooses the command with the label on d, as its key would. */
    public static void press(Displayable d, String label) {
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

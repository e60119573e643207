package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

/** The reader's short screens: a status line over the text, and the entry list of an archive. */
public class Dialogs {
    /** The status line that the reader shows over the text; "" shows none. */
    public static String message = "";

    public static void showLoading() {
        message = Resources.strings[7];
        show();
    }

    public static void showSearching() {
        message = Resources.strings[8];
        show();
    }

    public static void returnToReader() {
        message = "";
        GameState.state = 3;
        show();
    }

    static void show() {
        Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.gameCanvas);
        MIDlet1.gameCanvas.repaint();
    }

    /** Lists the entries of the archive Resources.currentPath; choosing one opens it. */
    public static void showArchive() {
        String[] entries = FileChecks.listEntries(Resources.currentPath);
        if (entries == null) {
            message = Resources.strings[13] + Resources.currentPath;
            GameState.state = 3;
            show();
            return;
        }
        List list = new List(Resources.currentPath, List.IMPLICIT);
        for (int i = 0; i < entries.length; i++) {
            list.append(entries[i], null);
        }
        list.addCommand(new Command(Resources.strings[65], Command.BACK, 2));
        list.setCommandListener(MIDlet1.gameCanvas);
        Display.getDisplay(MIDlet1.instance).setCurrent(list);
    }
}

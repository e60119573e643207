package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The reader canvas: draws the open text from topOffset, scrolls it by keys, shows download
 * progress, and is the command listener of the reader, the archive list and every prompt.
 */
public class GameState extends Canvas implements CommandListener {
    public static int state = 3;
    public static Loader worker;
    public static String downloadUrl = "";
    public static String downloadFile = "";
    public static int downloadProgress;
    public static boolean notifyWhenSaved;
    public static boolean clearSearchFile;
    public static String searchText = "";
    public static int searchIndex;
    public static int jumpOffset;
    public static long lastInputTime;
    /** The open text and the first and the after-last byte shown. */
    static DataSource source;
    static int topOffset;
    static int bottomOffset;
    /** What the worker opens in state 1, and where. */
    static String openPath;
    static int openOffset;
    /** The prompt mode of each command but the last, Exit. */
    private static final byte[] MODES = {0, 1, 2, 4, 5, 7};
    private final Command[] commands = new Command[7];

    public GameState() {
        MIDlet1.gameCanvas = this;
        worker = MIDlet1.loader;
        for (int i = 0; i < commands.length; i++) {
            commands[i] = new Command(Resources.strings[i], i == 6 ? Command.EXIT : Command.SCREEN, i + 1);
            addCommand(commands[i]);
        }
        setCommandListener(this);
        Display.getDisplay(MIDlet1.instance).setCurrent(this);
        // The last file reopens at its position unless the crash marker survived the last run.
        if (!FileStream.canUseRecordStore() && Resources.lastFile != null) {
            open(Resources.lastFile, Resources.lastPosition);
        }
    }

    /** Saves the settings before a load, so a crash during it loses nothing. */
    public static void prepareLoad() {
        Resources.lastPosition = topOffset;
        Resources.save();
        ByteUtil.freeMemory();
    }

    public static void openFile(String path) {
        open(path, 0);
    }

    private static void open(String path, int offset) {
        openPath = path;
        openOffset = offset;
        state = 1;
        worker.wake();
    }

    static void closeSource() {
        synchronized (Resources.lock) {
            if (source != null) {
                source.close();
            }
            source = null;
            topOffset = 0;
        }
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int y = 0;
        String status = state == 7 ? Resources.strings[9] + downloadProgress : Dialogs.message;
        if (status.length() > 0) {
            g.drawString(status, 0, 0, Graphics.TOP | Graphics.LEFT);
            y = lineHeight;
        }
        synchronized (Resources.lock) {
            if (source == null) {
                return;
            }
            source.setPosition(topOffset);
            byte[] b = new byte[1];
            StringBuffer line = new StringBuffer();
            // A line ends at '\n', at the end of the text, or before the char that overflows it.
            while (y + lineHeight <= height) {
                int at = source.getPosition();
                boolean more = source.readByte(b, 0);
                char c = (char) (b[0] & 0xFF);
                if (!more || c == '\n' || line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                    g.drawString(line.toString(), 0, y, Graphics.TOP | Graphics.LEFT);
                    y += lineHeight;
                    line.setLength(0);
                    if (!more) {
                        break;
                    }
                    if (c != '\n') {
                        source.setPosition(at);
                    }
                } else if (c >= ' ') {
                    line.append(c);
                }
            }
            bottomOffset = source.getPosition();
        }
    }

    /** Down, right and fire turn a page forward; up and left turn one back. */
    protected void keyPressed(int key) {
        lastInputTime = System.currentTimeMillis();
        int action = getGameAction(key);
        synchronized (Resources.lock) {
            if (source == null) {
                return;
            }
            if ((action == DOWN || action == RIGHT || action == FIRE) && bottomOffset < source.length) {
                topOffset = bottomOffset;
            } else if (action == UP || action == LEFT) {
                topOffset = Math.max(0, 2 * topOffset - bottomOffset);
            }
        }
        Resources.changed = true;
        repaint();
    }

    public void pause() {
        Resources.lastPosition = topOffset;
        if (Resources.changed) {
            Resources.save();
        }
    }

    /** A clean exit saves the settings and clears the crash marker. */
    public void shutdown() {
        Resources.lastPosition = topOffset;
        Resources.save();
        closeSource();
        FileStream.clearRecordStore();
    }

    public void commandAction(Command c, Displayable d) {
        lastInputTime = System.currentTimeMillis();
        if (d == this) {
            int i = 0;
            while (commands[i] != c) {
                i++;
            }
            String value = i == 3 ? searchText : "";
            if (i == 1 && Resources.lastFile != null) {
                value = Resources.lastFile;
            } else if (i == 5) {
                if (Resources.lastFile == null) {
                    return;
                }
                value = Resources.strings[12] + Resources.lastFile;
            } else if (i == 6) {
                MIDlet1.quit();
                return;
            }
            InputScreen.showPrompt(Resources.strings[14 + i], TextField.ANY, value, MODES[i]);
        } else if (d instanceof List) {
            if (c == List.SELECT_COMMAND) {
                List list = (List) d;
                Dialogs.showLoading();
                openFile(Resources.currentPath + "," + list.getString(list.getSelectedIndex()));
            } else {
                Dialogs.returnToReader();
            }
        } else if (c.getCommandType() == Command.ITEM) {
            InputScreen.parseLocation(c.getLabel());
        } else {
            // The mode is read first: the worker may put up the next prompt before handleInput ends.
            byte mode = InputScreen.mode;
            InputScreen.handleInput(c.getCommandType() == Command.OK);
            if (mode == 6) {
                Dialogs.returnToReader();
            }
        }
    }
}

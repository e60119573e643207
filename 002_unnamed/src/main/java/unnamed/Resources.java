/*
 * Holds the program's shared labels and settings as static state. The label table is loaded once
 * from a jar resource when the class initialises. load and save move lastFile, lastPosition,
 * skipCrashCheck and the download history to and from record 1 of the "settings" record store, in
 * one fixed field order that both methods must keep. changed marks unsaved edits and is cleared
 * only by a save that succeeds. lock guards the reader's shared text and position.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The label table (res/strings.txt, one label a line), the known formats, and the settings kept in
 * the "settings" record store: last file and position, download history and skipCrashCheck.
 */
public class Resources {
    public static String[] strings;
    public static String[] extensions = {".txt", ".pdb", ".prc", ".zip"};
    public static boolean changed = false;
    public static final Object lock = new Object();
    public static String currentPath = "";
    public static boolean skipCrashCheck = false;
    public static String lastFile = null;
    public static int lastPosition = 0;
    private static Vector history = new Vector();

    static {
        try {
            String text = new String(readResource("/res/strings.txt"), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            // Each label ends at a '\n', so text after the last newline is not kept. If loading
            // fails, strings stays null.
            for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
                lines.addElement(text.substring(start, end));
            }
            strings = new String[lines.size()];
            lines.copyInto(strings);
        } catch (Exception e) {}
    }

    static byte[] readResource(String name) throws Exception {
        InputStream in = Resources.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        // Copies in 1024-byte chunks until read reports no more bytes.
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static boolean isKnownFormat(String name) {
        for (int i = 0; i < extensions.length; i++) {
            // The match ignores case, so "BOOK.TXT" counts as .txt.
            if (name.toLowerCase().endsWith(extensions[i])) {
                return true;
            }
        }
        return false;
    }

    /** Reads the settings; at start also picks the storage folder. */
    public static void load(boolean startup) {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                // Fields are read in the order save writes them, and an empty stored name stands
                // for no last file.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                lastFile = in.readUTF();
                lastPosition = in.readInt();
                skipCrashCheck = in.readBoolean();
                for (int n = in.readInt(); n > 0; n--) {
                    history.addElement(in.readUTF());
                }
                if (lastFile.equals("")) {
                    lastFile = null;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        if (startup) {
            try {
                // A storage error does not stop start-up; its message becomes the status line.
                FileStream.initStorage("books");
            } catch (Exception e) {
                Dialogs.message = e.getMessage();
            }
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(lastFile == null ? "" : lastFile);
            out.writeInt(lastPosition);
            out.writeBoolean(skipCrashCheck);
            out.writeInt(history.size());
            for (int i = 0; i < history.size(); i++) {
                out.writeUTF((String) history.elementAt(i));
            }
            byte[] b = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() == 0) {
                // The first record added to an empty store is record 1, which later saves
                // overwrite.
                store.addRecord(b, 0, b.length);
            } else {
                store.setRecord(1, b, 0, b.length);
            }
            store.closeRecordStore();
            // Any failure above skips this line, so changed stays set.
            changed = false;
        } catch (Exception e) {}
    }

    /** Puts a download address first in the history, which keeps ten. */
    static void addHistory(String location) {
        // Removing first keeps each address only once. Re-adding the third entry moves it to the
        // front, and an eleventh distinct address drops the oldest one at index 10.
        history.removeElement(location);
        history.insertElementAt(location, 0);
        if (history.size() > 10) {
            history.removeElementAt(10);
        }
        changed = true;
    }

    /** Fills dest with the latest history entries and returns how many it filled. */
    public static int loadHistory(String[] dest) {
        // Copies at most dest.length entries, newest first.
        int n = Math.min(dest.length, history.size());
        for (int i = 0; i < n; i++) {
            dest[i] = (String) history.elementAt(i);
        }
        return n;
    }
}

/*
 * Runs one background thread that sleeps until wake() is called. It then performs the task that
 * GameState.state names at that moment, so callers must set the state and its inputs (openPath,
 * downloadUrl, jumpOffset, searchText) before waking it. Results go back through GameState's
 * shared fields under Resources.lock, the same lock paint takes. A task ends by returning to the
 * reader or by putting up a prompt, and any exception ends as an error status line with state 3.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.TextField;

/**
 * The worker thread. wake() makes it run the task that GameState.state names: 1 open, 7 download,
 * 15 delete the open file, 16 jump, 17 find.
 */
public class Loader implements Runnable {
    /**
     * wake sets this flag and the thread clears it. A wake that arrives while a task is running is
     * therefore not lost: the next loop sees the flag and runs again.
     */
    private boolean woken;

    public Loader(MIDlet1 midlet) {
        new Thread(this).start();
    }

    public synchronized void wake() {
        woken = true;
        notify();
    }

    public void run() {
        while (true) {
            synchronized (this) {
                while (!woken) {
                    try {
                        wait();
                    } catch (InterruptedException e) {}
                }
                woken = false;
            }
            try {
                // The state is read after waking, and a state with no task only repaints.
                switch (GameState.state) {
                    case 1:
                        open();
                        break;
                    case 7:
                        download();
                        break;
                    case 15:
                        String path = Resources.lastFile;
                        GameState.closeSource();
                        FileStream.removeFileAndParts(path, true);
                        Resources.lastFile = null;
                        Resources.changed = true;
                        Dialogs.returnToReader();
                        break;
                    case 16:
                        synchronized (Resources.lock) {
                            // The jump target is clamped to the text length and set under the lock
                            // that paint holds while it draws.
                            GameState.topOffset = Math.min(GameState.jumpOffset, GameState.source.length);
                        }
                        Dialogs.returnToReader();
                        break;
                    case 17:
                        search();
                        break;
                    default:
                        MIDlet1.gameCanvas.repaint();
                }
            } catch (Exception e) {
                Dialogs.message = Resources.strings[13] + e.getMessage();
                GameState.state = 3;
                Dialogs.show();
            }
        }
    }

    private void open() throws Exception {
        // The new source is opened before the old one is closed. If opening throws, the text on
        // screen stays open and the error shows above it.
        DataSource opened = DataSource.openSource(GameState.openPath);
        GameState.closeSource();
        synchronized (Resources.lock) {
            GameState.source = opened;
            GameState.topOffset = Math.min(GameState.openOffset, opened.length);
        }
        Resources.lastFile = GameState.openPath;
        Resources.changed = true;
        Dialogs.returnToReader();
    }

    /** Fetches the bytes of "address!offset" from offset on and writes them there. */
    private void download() throws Exception {
        String url = GameState.downloadUrl;
        int bang = url.lastIndexOf('!');
        String address = url.substring(0, bang);
        // For example, "host/book.txt!1200" gives the address "host/book.txt" and offset 1200. The
        // offset is sent as the Range "bytes=1200-" and used as the write position, so a download
        // can resume. A trailing "!" gives offset 0.
        int offset = bang + 1 < url.length() ? Integer.parseInt(url.substring(bang + 1)) : 0;
        Resources.addHistory(url);
        if (GameState.clearSearchFile) {
            FileStream.removeFileAndParts("search.txt", true);
        }
        // Downloading into the file being read first closes the reader's source.
        if (FileStream.findOpenStream(GameState.downloadFile) != null) {
            GameState.closeSource();
        }
        HttpConnection http = (HttpConnection) Connector.open(
                address.indexOf("://") < 0 ? "http://" + address : address);
        if (offset > 0) {
            http.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        InputStream in = http.openInputStream();
        FileStream file = FileStream.open(GameState.downloadFile);
        file.setPosition(offset);
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0;) {
            file.write(b, 0, n);
            GameState.downloadProgress += n;
            MIDlet1.gameCanvas.repaint();
        }
        file.close();
        in.close();
        http.close();
        if (GameState.notifyWhenSaved) {
            InputScreen.showPrompt(Resources.strings[20], TextField.ANY,
                    Resources.strings[11] + GameState.downloadFile, (byte) 6);
        } else {
            GameState.openPath = GameState.downloadFile;
            GameState.openOffset = 0;
            open();
        }
    }

    /** Finds searchText, ignoring case, from searchIndex on. */
    private void search() {
        // Matches lowercased bytes one at a time. After a partial match fails, the cursor goes
        // back to one past where that match began. For example, "ab" in "aab" restarts at index 1
        // and is found at 1.
        String text = GameState.searchText.toLowerCase();
        int found = -1;
        synchronized (Resources.lock) {
            DataSource source = GameState.source;
            if (source != null) {
                source.setPosition(GameState.searchIndex);
                byte[] b = new byte[1];
                int matched = 0;
                while (source.readByte(b, 0)) {
                    if (Character.toLowerCase((char) (b[0] & 0xFF)) == text.charAt(matched)) {
                        if (++matched == text.length()) {
                            // The cursor sits just past the last matched byte, so subtracting the
                            // match length gives the match's first byte.
                            found = source.getPosition() - matched;
                            break;
                        }
                    } else if (matched > 0) {
                        source.setPosition(source.getPosition() - matched);
                        matched = 0;
                    }
                }
            }
            if (found >= 0) {
                GameState.searchIndex = found;
                GameState.topOffset = found;
            }
        }
        if (found >= 0) {
            Dialogs.returnToReader();
        } else {
            InputScreen.showPrompt(Resources.strings[20], TextField.ANY,
                    Resources.strings[10] + GameState.searchText, (byte) 6);
        }
    }
}

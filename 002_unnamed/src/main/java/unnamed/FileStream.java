/*
 * Gives random-access reads and writes over a file through a single in-memory window of bufferSize
 * bytes. read, write and the single-byte methods work on the window, and loadBuffer moves it
 * around the current position when that position falls outside it, writing back changed bytes
 * first and keeping any bytes still covered when it moves forward. One input or output stream is
 * kept open between window moves, and is reused only when it already sits at the needed offset.
 * The static helpers pick the storage folder once through initStorage, and resolvePath then puts
 * rootPath in front of every name without a '/', so initStorage must run before relative names are
 * used. Each open stream stays in openStreams from construction until close, which lets
 * findOpenStream find it by its resolved name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

public class FileStream extends DataSource {
    public static String rootPath = null;
    /**
     * Registry of live streams: the constructor adds each stream and close removes it.
     */
    private static Vector openStreams = new Vector();
    private FileConnection connection;
    private DataInputStream input;
    /**
     * File offset the open input stream will read next, so loadBuffer can keep reading
     * sequentially without reopening.
     */
    private int inputPos;
    private OutputStream output;
    /**
     * File offset the open output stream will write next, checked by flushBuffer before it reuses
     * that stream.
     */
    private int outputPos;
    private int position;
    /**
     * File offset of buffer[0]; the window covers bufferStart up to bufferStart + bufferSize - 1.
     */
    private int bufferStart;
    private static int bufferSize = 14000;
    private byte[] buffer = new byte[bufferSize];
    /**
     * Set by write and cleared only by a successful flushBuffer; a window move and close write the
     * window back only while it is set.
     */
    private boolean dirty;

    // Picks the largest writable root (after a fixed default) and creates the folder there.
    private static void findWritableRoot(String folder) throws Exception {
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            Vector rootList = new Vector();
            Vector rootSizes = new Vector();
            while (roots.hasMoreElements()) {
                String root = (String) roots.nextElement();
                try {
                    FileConnection conn = (FileConnection) Connector.open(
                            "file:///" + root, Connector.READ_WRITE);
                    // A root is a candidate only if it has more than 5000 bytes free and can be
                    // both read and written; its total size is capped to fit an int.
                    if (conn.availableSize() > 5000L && conn.canRead() && conn.canWrite()) {
                        int size = (int) Math.min(conn.totalSize(), Integer.MAX_VALUE);
                        rootList.addElement(root);
                        rootSizes.addElement(new Integer(size));
                    }
                    conn.close();
                } catch (Exception ignored) {}
            }
            if (rootList.size() == 0) {
                throw new Exception("Filesystem is read-only. Please increase security rights.");
            }
            // Candidates are tried largest first. The fixed entry is given size 100, so it comes
            // after every root larger than 100, and on a tie it wins because the strict comparison
            // keeps the earliest index.
            rootList.insertElementAt("c:/other/", 0);
            rootSizes.insertElementAt(new Integer(100), 0);
            while (rootList.size() > 0) {
                int best = 0;
                for (int k = 0; k < rootList.size(); k++) {
                    if (((Integer) rootSizes.elementAt(k)).intValue()
                            > ((Integer) rootSizes.elementAt(best)).intValue()) {
                        best = k;
                    }
                }
                rootPath = (String) rootList.elementAt(best) + folder + "/";
                rootList.removeElementAt(best);
                rootSizes.removeElementAt(best);
                // A candidate is accepted only if the folder exists or can be made and a test file
                // can be created and deleted in it; a failure moves on to the next largest.
                try {
                    FileConnection conn = (FileConnection) Connector.open(
                            "file:///" + rootPath, Connector.READ_WRITE);
                    if (!conn.exists()) {
                        conn.mkdir();
                    }
                    conn.close();
                    FileConnection testConn = (FileConnection) Connector.open(
                            "file:///" + rootPath + "rootTst", Connector.READ_WRITE);
                    if (!testConn.exists()) {
                        testConn.create();
                    }
                    testConn.delete();
                    testConn.close();
                    return;
                } catch (Exception ignored) {}
            }
        } catch (SecurityException ignored) {}
        throw new Exception("Filesystem is not accesible. Please increase security rights.");
    }

    public static final void initStorage(String folder) throws Exception {
        findWritableRoot(folder);
    }

    private FileStream(String path) throws Exception {
        super(resolvePath(path));
        String resolved = resolvePath(path);
        position = 0;
        connection = (FileConnection) Connector.open("file:///" + resolved, Connector.READ_WRITE);
        if (!connection.exists()) {
            connection.create();
        }
        length = (int) connection.fileSize();
        // Puts the window far below offset 0, so the first access always loads. It also keeps the
        // shift in loadBuffer larger than the buffer: with newStart 0 the shift is 140000, keep is
        // negative, and nothing is copied.
        bufferStart = -bufferSize * 10;
        dirty = false;
        input = null;
        output = null;
        openStreams.addElement(this);
    }

    public static boolean containsSeparator(String path) {
        return path.indexOf("/") >= 0;
    }

    /**
     * A name without '/' is taken as relative to rootPath; for example "book.txt" becomes rootPath
     * + "book.txt". A name with a '/' is returned unchanged.
     */
    public static String resolvePath(String path) {
        if (!containsSeparator(path)) {
            return rootPath + path;
        }
        return path;
    }

    public static final FileStream open(String path) throws Exception {
        return new FileStream(path);
    }

    static boolean exists(String path) {
        String resolved = resolvePath(path);
        try {
            // Any failure, including a malformed path, counts as absent.
            FileConnection conn = (FileConnection) Connector.open("file:///" + resolved, Connector.READ);
            boolean found = conn.exists();
            conn.close();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the window back at bufferStart, never past length. An open output stream is reused
     * only if it already sits at bufferStart, and the input stream is closed first. dirty is
     * cleared only when the write succeeds; a failure is thrown on, unchecked as the read methods
     * that move the window declare no exception.
     */
    private void flushBuffer() {
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null && outputPos != bufferStart) {
                output.close();
                output = null;
            }
            if (output == null) {
                output = connection.openOutputStream(bufferStart);
                outputPos = bufferStart;
            }
            // Writes only up to length, so a window that reaches past the end adds no padding.
            // Example: length 20000 and bufferStart 10500 write 9500 bytes.
            int count = Math.min(bufferSize, length - bufferStart);
            output.write(buffer, 0, count);
            outputPos += count;
            dirty = false;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Re-centres the window so that it starts a quarter buffer (3500 bytes) before position. This
     * keeps bytes just behind the position available for backward reads. Example: position 20000
     * gives newStart 16500, while position 2000 gives 0.
     */
    private void loadBuffer() {
        if (dirty) {
            flushBuffer();
        }
        int newStart = Math.max(0, position - bufferSize / 4);
        int offset = 0;
        int count = Math.min(bufferSize, length - newStart);
        // When moving forward, the overlapping tail is moved to the front and only the rest is
        // read. Example: bufferStart 16500 and newStart 26000 give shift 9500 and keep 4500.
        // buffer[9500..13999] moves to index 0, and reading resumes at file offset 30500.
        if (newStart >= bufferStart) {
            int shift = newStart - bufferStart;
            int keep = bufferSize - shift;
            if (keep > 0) {
                System.arraycopy(buffer, shift, buffer, 0, keep);
                offset = keep;
                count -= keep;
            }
        }
        bufferStart = newStart;
        try {
            // Any output stream is closed before reading from the same connection.
            if (output != null) {
                output.close();
                output = null;
            }
            // The input stream can only move forward, so it is reused only when it sits exactly at
            // the next offset; otherwise a new one is opened and skipped forward from 0.
            if (input != null && inputPos != bufferStart + offset) {
                input.close();
                input = null;
            }
            if (input == null) {
                input = connection.openDataInputStream();
                if (bufferStart + offset > 0) {
                    input.skipBytes(bufferStart + offset);
                }
                inputPos = bufferStart + offset;
            }
            input.readFully(buffer, offset, count);
            inputPos += count;
        } catch (Exception ignored) {}
    }

    /**
     * Writes back pending changes and then releases the streams and the connection. Nulling name
     * and buffer and leaving the registry means the object must not be used afterwards.
     */
    public void close() {
        if (dirty) {
            flushBuffer();
        }
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            input = null;
            output = null;
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ignored) {}
        name = null;
        buffer = null;
        openStreams.removeElement(this);
    }

    /**
     * Clamps len to the bytes left and returns 0 at the end. It copies what the window holds from
     * position, then calls itself for the rest, which loads the next window. Example: bufferStart
     * 0, position 13000 and len 3000 copy 1000 bytes, then read 2000 more from a window starting
     * at 10500.
     */
    public int read(byte[] dest, int off, int len) {
        int n;
        if (position < bufferStart || position >= bufferStart + bufferSize) {
            loadBuffer();
        }
        if (position + len > length) {
            len = length - position;
            if (len <= 0) {
                return 0;
            }
        }
        n = Math.min(len, bufferStart + bufferSize - position);
        System.arraycopy(buffer, position - bufferStart, dest, off, n);
        position += n;
        if (len > n) {
            n += read(dest, off + n, len - n);
        }
        return n;
    }

    /**
     * Returns false at or past the end without moving; otherwise copies one byte and advances.
     */
    public boolean readByte(byte[] dest, int off) {
        if (position > length - 1) {
            return false;
        }
        if (position < bufferStart || position >= bufferStart + bufferSize) {
            loadBuffer();
        }
        dest[off] = buffer[position - bufferStart];
        position++;
        return true;
    }

    /**
     * Copies the byte at the current position and then steps back one; at position 0 it returns
     * false without copying.
     */
    public boolean readBackward(byte[] dest, int off) {
        if (position == 0) {
            return false;
        }
        if (position < bufferStart || position >= bufferStart + bufferSize) {
            loadBuffer();
        }
        dest[off] = buffer[position - bufferStart];
        position--;
        return true;
    }

    /**
     * Past the end it returns 0 and does not move, so callers compare position with length to tell
     * the end from a zero byte.
     */
    public byte nextByte() throws IOException {
        if (position > length - 1) {
            return 0;
        }
        if (position < bufferStart || position >= bufferStart + bufferSize) {
            loadBuffer();
        }
        position++;
        return buffer[position - bufferStart - 1];
    }

    /**
     * Fills the window from position, grows length when writing past it, and marks the window
     * dirty. The remainder goes through a recursive call, whose window move writes back this
     * window first. The return value is always the full len.
     */
    public int write(byte[] src, int off, int len) throws IOException {
        int n;
        if (position < bufferStart || position >= bufferStart + bufferSize) {
            loadBuffer();
        }
        n = Math.min(len, bufferStart + bufferSize - position);
        System.arraycopy(src, off, buffer, position - bufferStart, n);
        position += n;
        if (position > length) {
            length = position;
        }
        dirty = true;
        if (n < len) {
            n += write(src, off + n, len - n);
        }
        return len;
    }

    /**
     * Free bytes under rootPath, capped at Integer.MAX_VALUE; any failure gives 0.
     */
    static int freeSpace() {
        try {
            FileConnection conn = (FileConnection) Connector.open("file:///" + rootPath, Connector.READ);
            long free = conn.availableSize();
            conn.close();
            return (int) Math.min(free, Integer.MAX_VALUE);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * Clamps to 0..length; a position equal to length means the end of the file.
     */
    public void setPosition(int pos) {
        if (pos > length) {
            pos = length;
        }
        if (pos < 0) {
            this.position = 0;
        } else {
            this.position = pos;
        }
    }

    /**
     * Deletes a file, resolving a relative name first; a failure, including a missing file, is
     * ignored.
     */
    private static final void deleteQuietly(String path) {
        String resolved = resolvePath(path);
        try {
            FileConnection conn = (FileConnection) Connector.open("file:///" + resolved);
            conn.delete();
            conn.close();
        } catch (Exception ignored) {}
    }

    /**
     * With recursive set, it also deletes the cache file of each archive entry (keyed as path +
     * "," + entry), the aux file and the file's own cache, all before the file itself. Without it,
     * only the file is deleted.
     */
    public static final void removeFileAndParts(String path, boolean recursive) {
        String resolved = resolvePath(path);
        if (recursive) {
            if (FileChecks.isArchive(resolved)) {
                String[] parts = FileChecks.listEntries(resolved);
                if (parts != null) {
                    for (int i = 0; i < parts.length; i++) {
                        deleteQuietly(DataSource.cacheFilePath(resolved + "," + parts[i]));
                    }
                }
            }
            if (FileUtil.hasAuxFile(resolved)) {
                deleteQuietly(FileUtil.auxFilePath(resolved));
            }
            deleteQuietly(DataSource.cacheFilePath(resolved));
        }
        deleteQuietly(resolved);
    }

    /**
     * An empty path lists the filesystem roots. Otherwise the path is used as given, without
     * resolvePath. Any failure gives an empty Vector.
     */
    public static Vector listDirectory(String path) {
        Vector result = new Vector();
        Enumeration entries;
        try {
            if (path.equals("")) {
                entries = FileSystemRegistry.listRoots();
            } else {
                FileConnection conn = (FileConnection) Connector.open("file:///" + path, Connector.READ);
                entries = conn.list();
                conn.close();
            }
        } catch (Exception e) {
            return result;
        }
        while (entries.hasMoreElements()) {
            result.addElement(entries.nextElement());
        }
        return result;
    }

    // Returns true if the "crash" marker store already existed; otherwise creates it.
    static boolean canUseRecordStore() {
        try {
            // With skipCrashCheck set, the check is forced into the catch branch, so it reports
            // false and makes sure the store exists.
            if (Resources.skipCrashCheck) {
                throw new Exception("");
            }
            RecordStore.openRecordStore("crash", false).closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                RecordStore.openRecordStore("crash", true).closeRecordStore();
            } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * Deletes the marker store; failures such as a missing store are ignored.
     */
    static void clearRecordStore() {
        try {
            RecordStore.deleteRecordStore("crash");
        } catch (Exception ignored) {}
    }

    /**
     * Returns the first registered stream whose name equals the resolved path, or null if none
     * matches.
     */
    public static FileStream findOpenStream(String path) {
        String resolved = resolvePath(path);
        for (int i = 0; i < openStreams.size(); i++) {
            FileStream stream = (FileStream) openStreams.elementAt(i);
            if (stream.name.equals(resolved)) {
                return stream;
            }
        }
        return null;
    }

    /**
     * Keeps everything up to and including the last '/'. For example "/a/b/c.txt" gives "/a/b/".
     */
    public static String parentDirectory(String path) {
        String resolved = resolvePath(path);
        return resolved.substring(0, resolved.lastIndexOf('/') + 1);
    }
}

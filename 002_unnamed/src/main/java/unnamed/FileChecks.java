/*
 * Reads zip archives by finding the end-of-central-directory record and walking the central
 * directory. listEntries only collects the entry names. openEntry also notes the wanted entry's
 * method, compressed size and local header offset. A stored entry (method 0) comes back as a
 * PartialStream over its bytes; any other method is inflated into the file named by
 * DataSource.cacheFilePath and that file is opened. A cache file that already exists is reused
 * without inflating again.
 */
package unnamed;

import java.io.InputStream;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.InflaterInputStream;

/**
 * Zip archives, read through their central directory. A stored entry is read in place; a deflated
 * one is inflated once into its cache file.
 */
public class FileChecks {
    public static boolean isArchive(String path) {
        return path.toLowerCase().endsWith(".zip");
    }

    /** The entry names in directory order, or null when path is no readable archive. */
    public static String[] listEntries(String path) {
        // A missing file gives null without opening anything, and any read or format error below
        // also ends as null.
        if (!FileStream.exists(path)) {
            return null;
        }
        try {
            DataSource zip = FileStream.open(path);
            try {
                return scan(zip, null, null);
            } finally {
                zip.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the directory; for the entry named wanted, info gets its method, compressed size and
     * local header offset.
     */
    private static String[] scan(DataSource zip, String wanted, int[] info) throws Exception {
        // The end record is 22 bytes long, so the search starts 22 bytes from the end and steps
        // back one byte at a time, past any archive comment, until the signature matches. A file
        // shorter than 22 bytes fails at once.
        int end = zip.length - 22;
        while (true) {
            if (end < 0) {
                throw new Exception("not a zip archive");
            }
            zip.setPosition(end);
            if (zip.readInt() == 0x06054b50) {
                break;
            }
            end--;
        }
        zip.setPosition(end + 10);
        // Offset 10 of the end record holds the total entry count. The next int, the directory
        // size, is skipped, and the int after it is where the directory starts.
        String[] names = new String[zip.readShort()];
        zip.readInt();
        int pos = zip.readInt();
        for (int i = 0; i < names.length; i++) {
            zip.setPosition(pos + 10);
            int method = zip.readShort();
            zip.setPosition(pos + 20);
            int compressedSize = zip.readInt();
            zip.readInt();
            int nameLength = zip.readShort();
            // The extra field and the file comment both follow the name, so their lengths are
            // summed to step to the next 46-byte header.
            int extraLength = zip.readShort() + zip.readShort();
            zip.setPosition(pos + 42);
            int local = zip.readInt();
            byte[] name = new byte[nameLength];
            zip.read(name, 0, nameLength);
            names[i] = new String(name, "UTF-8");
            if (names[i].equals(wanted)) {
                info[0] = method;
                info[1] = compressedSize;
                info[2] = local;
            }
            pos += 46 + nameLength + extraLength;
        }
        return names;
    }

    public static DataSource openEntry(String archive, String entry) throws Exception {
        archive = FileStream.resolvePath(archive);
        DataSource zip = FileStream.open(archive);
        int[] info = new int[] {0, 0, -1};
        try {
            scan(zip, entry, info);
            if (info[2] < 0) {
                throw new Exception("no entry " + entry);
            }
        } catch (Exception e) {
            zip.close();
            throw e;
        }
        zip.setPosition(info[2] + 26);
        // The data starts after the 30-byte local header plus that header's own name and extra
        // lengths, read at offsets 26 and 28.
        final DataSource data = PartialStream.create(zip,
                info[2] + 30 + zip.readShort() + zip.readShort(), info[1]);
        if (info[0] == 0) {
            return data;
        }
        String cache = DataSource.cacheFilePath(archive + "," + entry);
        if (!FileStream.exists(cache)) {
            // The inflater is built for raw deflate data with no zlib header, which is how zip
            // stores it.
            InputStream in = new InflaterInputStream(new InputStream() {
                public int read() {
                    byte[] b = new byte[1];
                    return data.readByte(b, 0) ? b[0] & 0xFF : -1;
                }
            }, new Inflater(true));
            FileStream out = FileStream.open(cache);
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b, 0, b.length)) > 0) {
                out.write(b, 0, n);
            }
            out.close();
        }
        data.close();
        return FileStream.open(cache);
    }
}

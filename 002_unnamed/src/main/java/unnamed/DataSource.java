package unnamed;

/**
 * A readable byte source with a cursor: a file, a part of one, or a decoder. Numbers are read
 * little-endian; ByteUtil.swapBytes turns them big-endian.
 */
public abstract class DataSource {
    public String name;
    public int length;

    public DataSource(String name) {
        this.name = name;
    }

    public abstract int read(byte[] dest, int off, int len);

    public abstract boolean readByte(byte[] dest, int off);

    public abstract boolean readBackward(byte[] dest, int off);

    public abstract byte nextByte() throws Exception;

    public abstract int getPosition();

    public abstract void setPosition(int pos);

    public abstract void close();

    public int readInt() {
        byte[] b = new byte[4];
        read(b, 0, 4);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    public int readShort() {
        byte[] b = new byte[2];
        read(b, 0, 2);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
    }

    /**
     * The file that holds the unpacked bytes of path, e.g. of an "archive,entry" path, in the
     * storage folder.
     */
    public static String cacheFilePath(String path) {
        return FileStream.rootPath + "c" + Integer.toHexString(path.hashCode()) + ".tmp";
    }

    /**
     * Opens "resource:name" from the jar, a .pdb/.prc as PalmDoc, "archive,entry" as that zip
     * entry and anything else as a file.
     */
    public static DataSource openSource(String path) throws Exception {
        if (path.startsWith("resource:")) {
            byte[] data = Resources.readResource("/" + path.substring(9));
            BaseDecoder text = new BaseDecoder(path, true);
            text.buffer = data;
            text.bufferLength = text.length = data.length;
            return text;
        }
        int comma = path.indexOf(',');
        if (comma > 0) {
            return FileChecks.openEntry(path.substring(0, comma), path.substring(comma + 1));
        }
        if (PalmDocStream.isPalmDbName(path)) {
            return PalmDocStream.openPalmDoc(path);
        }
        return FileStream.open(path);
    }
}

package unnamed;

public class ByteUtil {
    /** Reverses the byte order: 0x11223344 gives 0x44332211. */
    public static int swapBytes(int v) {
        return (v >>> 24) | (v >> 8 & 0xFF00) | (v << 8 & 0xFF0000) | (v << 24);
    }

    public static void freeMemory() {
        System.gc();
    }

    public static char[] toChars(String s) {
        return s.toCharArray();
    }
}

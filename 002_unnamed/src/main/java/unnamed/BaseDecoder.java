package unnamed;

/**
 * A source whose bytes are decoded into buffer, which holds bufferLength bytes from position
 * bufferStart. fillBuffer loads the window around readPosition and returns false when it cannot.
 */
public class BaseDecoder extends DataSource {
    protected byte[] buffer;
    protected int bufferStart;
    protected int bufferLength;
    protected int readPosition;
    /** The buffer holds all the bytes, so it is never refilled. */
    private boolean resident;

    public BaseDecoder(String name, boolean resident) {
        super(name);
        this.resident = resident;
    }

    protected boolean fillBuffer() {
        return false;
    }

    private boolean available(int pos) {
        if (pos < 0 || pos >= length) {
            return false;
        }
        if (pos >= bufferStart && pos < bufferStart + bufferLength) {
            return true;
        }
        return !resident && fillBuffer() && pos >= bufferStart && pos < bufferStart + bufferLength;
    }

    public int read(byte[] dest, int off, int len) {
        int n = 0;
        while (n < len && readByte(dest, off + n)) {
            n++;
        }
        return n;
    }

    public boolean readByte(byte[] dest, int off) {
        if (!available(readPosition)) {
            return false;
        }
        dest[off] = buffer[readPosition++ - bufferStart];
        return true;
    }

    public boolean readBackward(byte[] dest, int off) {
        if (readPosition == 0 || !available(readPosition)) {
            return false;
        }
        dest[off] = buffer[readPosition-- - bufferStart];
        return true;
    }

    public byte nextByte() {
        byte[] b = new byte[1];
        return readByte(b, 0) ? b[0] : 0;
    }

    public int getPosition() {
        return readPosition;
    }

    public void setPosition(int pos) {
        readPosition = Math.max(0, Math.min(pos, length));
    }

    public void close() {
        buffer = null;
    }
}

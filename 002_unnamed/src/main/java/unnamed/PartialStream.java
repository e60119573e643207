/*
 * Exposes the byte range from offset to offset + size of another DataSource as a stream of its
 * own. Positions are shifted by offset and reads are cut at the end of the range. The view and the
 * source share one position, since getPosition is derived from the source.
 */
package unnamed;

public class PartialStream extends DataSource {
    private DataSource source;
    private int offset;
    private int limit;

    private PartialStream(DataSource source, int offset, int size) throws Exception {
        super("partialfile:" + source.name);
        // A range that goes past the source's end closes the source before throwing.
        if (offset + size > source.length) {
            source.close();
            throw new Exception();
        }
        this.source = source;
        this.offset = offset;
        this.limit = size;
        this.length = size;
        source.setPosition(offset);
    }

    public static final PartialStream create(DataSource source, int offset, int size)
            throws Exception {
        return new PartialStream(source, offset, size);
    }

    public void close() {
        source.close();
        source = null;
    }

    public int getPosition() {
        // Moving the underlying source directly also moves this view.
        return source.getPosition() - offset;
    }

    private final int clampToRemaining(int n) {
        // Example: a size of 100 and position 90 limit a request for 50 bytes to 10.
        return Math.min(n, this.length - getPosition());
    }

    public int read(byte[] dest, int off, int len) {
        int count = clampToRemaining(len);
        return source.read(dest, off, count);
    }

    public boolean readByte(byte[] dest, int off) {
        if (this.length - getPosition() > 0) {
            return source.readByte(dest, off);
        }
        return false;
    }

    public boolean readBackward(byte[] dest, int off) {
        if (getPosition() > 0) {
            return source.readBackward(dest, off);
        }
        return false;
    }

    public byte nextByte() throws Exception {
        if (this.length - getPosition() > 0) {
            return source.nextByte();
        }
        return 0;
    }

    /**
     * Clamps to 0..length, then shifts by offset. For example, offset 1000 and size 100 turn pos
     * 150 into source position 1100.
     */
    public void setPosition(int pos) {
        if (pos > this.length) {
            pos = this.length;
        }
        if (pos < 0) {
            pos = 0;
        }
        source.setPosition(this.offset + pos);
    }
}

/*
 * Decodes a Palm database text document as a BaseDecoder stream. The constructor checks the
 * database header at offset 60, reads the record offset table, and then takes the encoding, text
 * length and chunk size from record 0. fillBuffer maps each read position to one text record and
 * either copies it or expands its PalmDoc compression into the buffer. openPalmDoc wraps the file
 * and falls back to a bundled resource stream when the header fails validation.
 */
package unnamed;

public class PalmDocStream extends BaseDecoder {
    private DataSource source;
    private int[] recordOffsets;
    private boolean compressed;
    private int chunkSize;

    private PalmDocStream(DataSource source) throws Exception {
        super(source.name, false);
        this.source = source;
        // The database type must equal one constant and the creator one of three. The record count
        // must be 1..1000.
        source.setPosition(60);
        // 16-bit fields are shifted into the upper half before ByteUtil.swapBytes, in the same way
        // as the 32-bit fields.
        int type = ByteUtil.swapBytes(source.readInt());
        int creator = ByteUtil.swapBytes(source.readInt());
        source.readInt();
        source.readInt();
        int recordCount = ByteUtil.swapBytes(source.readShort() << 16);
        if (type != 1413830772
                || (creator != 1752385858 && creator != 1416381539 && creator != 1380270436)
                || recordCount > 1000 || recordCount == 0) {
            throw new Exception();
        }
        recordOffsets = new int[recordCount];
        for (int r = 0; r < recordCount; r++) {
            // Each table entry is 8 bytes; only the leading record offset is kept.
            recordOffsets[r] = ByteUtil.swapBytes(source.readInt());
            source.readInt();
        }
        source.setPosition(recordOffsets[0]);
        int encoding = ByteUtil.swapBytes(source.readShort() << 16);
        source.readShort();
        // Record 0 holds the encoding, the total text length and the chunk size; a chunk size of 0
        // means 4096.
        length = ByteUtil.swapBytes(source.readInt());
        source.readShort();
        chunkSize = ByteUtil.swapBytes(source.readShort() << 16);
        if (chunkSize == 0) {
            chunkSize = 4096;
        }
        // Encoding 2 means compressed text, and 1 means plain text.
        if (encoding != 1 && encoding != 2 || chunkSize < 1 || chunkSize > 16000
                || length < 1 || length > 10000000) {
            throw new Exception();
        }
        compressed = (encoding == 2);
        ByteUtil.freeMemory();
        buffer = new byte[chunkSize];
    }

    public static final boolean isPalmDbName(String fileName) {
        String upper = fileName.toUpperCase();
        return upper.endsWith(".PDB") || upper.endsWith(".PRC");
    }

    /**
     * An invalid header closes the file and returns a resource stream instead of throwing. A
     * failure in FileStream.open still throws.
     */
    public static final DataSource openPalmDoc(String path) throws Exception {
        DataSource source = FileStream.open(path);
        try {
            return new PalmDocStream(source);
        } catch (Exception e) {
            source.close();
            return DataSource.openSource("resource:res/badformat.txt");
        }
    }

    public void close() {
        source.close();
    }

    protected final boolean fillBuffer() {
        // The text is split into chunks of chunkSize, and chunk k is stored in record k + 1
        // because record 0 is the header. Example: chunkSize 4096 and readPosition 10000 give
        // bufferStart 8192 and record 3. There is no record for a position at or past the last
        // chunk, so false is returned.
        int index = readPosition / chunkSize;
        bufferStart = index * chunkSize;
        index++;
        if (index < 1 || index >= recordOffsets.length) {
            return false;
        }
        bufferLength = length - bufferStart;
        if (bufferLength > chunkSize) {
            bufferLength = chunkSize;
        }
        int recordLength;
        if (index == recordOffsets.length - 1) {
            // The last record runs to the end of the source file.
            recordLength = source.length - recordOffsets[index];
        } else {
            recordLength = recordOffsets[index + 1] - recordOffsets[index];
        }
        if (recordLength > 16000 || recordLength < 1) {
            return false;
        }
        byte[] data;
        if (compressed) {
            ByteUtil.freeMemory();
            data = new byte[recordLength];
        } else {
            // Plain text is read straight into buffer, limited to the text left in this chunk.
            recordLength = bufferLength;
            data = buffer;
        }
        try {
            source.setPosition(recordOffsets[index]);
            source.read(data, 0, recordLength);
        } catch (Exception e) {
            return false;
        }
        if (!compressed) {
            return true;
        }
        // PalmDoc decompression into the buffer
        try {
            int srcPos = 0;
            int dstPos = 0;
            while (srcPos < recordLength) {
                int b = data[srcPos++] & 0xFF;
                // Bytes 1..8 copy that many literal bytes, 0 and 9..127 are themselves, and
                // 192..255 expand to a space followed by b ^ 128.
                if (b > 0 && b < 9) {
                    System.arraycopy(data, srcPos, buffer, dstPos, b);
                    srcPos += b;
                    dstPos += b;
                } else if (b < 128) {
                    buffer[dstPos++] = (byte) b;
                } else if (b >= 192) {
                    buffer[dstPos++] = ' ';
                    buffer[dstPos++] = (byte) (b ^ 128);
                } else {
                    // Bytes 128..191 start a two-byte back-reference: 11 bits of distance and 3
                    // bits of count minus 3. Example: 0x80 0x4A gives distance 9 and count 5.
                    int pair = (b << 8) + (data[srcPos++] & 0xFF);
                    int distance = (pair & 0x3FFF) >> 3;
                    int count = (pair & 7) + 3;
                    while (count-- > 0) {
                        buffer[dstPos] = buffer[dstPos - distance];
                        dstPos++;
                    }
                }
            }
            // The rest of the buffer is zeroed up to 4096. Any exception while decoding is
            // swallowed, and the chunk is still reported as loaded.
            while (dstPos < 4096) {
                buffer[dstPos++] = 0;
            }
        } catch (Exception e) {}
        return true;
    }
}

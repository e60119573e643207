/*
 * Builds strings for web addresses: encode percent-encodes the UTF-8 bytes of a string, and
 * convert makes a string from a slice of a char array.
 */
package unnamed;

public class UrlCodec {
    /** The display string of length chars of text from start. */
    public String convert(int skip, boolean upper, byte charset, char[] text, int start, int length,
            boolean trim) {
        return new String(text, start, length);
    }

    /** URL-encodes s as UTF-8: "a b&c" gives "a+b%26c". */
    public static String encode(String s) {
        StringBuffer out = new StringBuffer();
        try {
            byte[] bytes = s.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xFF;
                if (b == ' ') {
                    out.append('+');
                } else if (b < 128 && (Character.isLowerCase((char) b) || Character.isUpperCase((char) b)
                        || Character.isDigit((char) b) || "-_.*".indexOf(b) >= 0)) {
                    // Only bytes below 128 get here raw; without that test a UTF-8 byte such as
                    // 0xE9 would pass as a lowercase Latin-1 letter.
                    out.append((char) b);
                } else {
                    // OR-ing in 0x100 gives three hex digits, so dropping the first keeps a
                    // leading zero: 0x0A gives "10a", then "0A".
                    out.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
                }
            }
        } catch (Exception e) {}
        return out.toString();
    }
}

/**
 * All methods are static; encode and decodeWithAlphabet pick their alphabet from the shared
 * urlSafe flag, which decodeUrlSafe sets only for the duration of its own call.
 */
public class Base64Codec {
    private static boolean urlSafe = false;

    /**
     * Entries 0-63 are the digit values and entry 64 is the padding character; both alphabets keep
     * that layout.
     */
    private static char[] STANDARD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

    private static char[] URL_SAFE_ALPHABET = "56789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz[]01234@".toCharArray();

    private static byte[] STANDARD_DECODE_TABLE = new byte[256];

    private static byte[] URL_SAFE_DECODE_TABLE = new byte[256];

    /* Static initializer to set up the static arrays */
    static {
        int i;
        for (i = 0; i < 256; i++) {
            STANDARD_DECODE_TABLE[i] = -1;
        }

        // Stops one short so the padding character stays -1 in the table and is skipped while
        // decoding.
        for (i = 0; i < (STANDARD_ALPHABET.length - 1); i++) {
            STANDARD_DECODE_TABLE[STANDARD_ALPHABET[i]] = (byte) i;

        }

        for (i = 0; i < 256; i++) {
            URL_SAFE_DECODE_TABLE[i] = -1;
        }

        for (i = 0; i < (URL_SAFE_ALPHABET.length - 1); i++) {
            URL_SAFE_DECODE_TABLE[URL_SAFE_ALPHABET[i]] = (byte) i;
        }
    }

    /** 
     * Encode a byte array into a string based upon the current
     * setting of the url-safe boolean
     *
     * @param byteArray The bytes to be encoded
     * @return The encoded string
     */
    public static final String encode(byte[] byteArray) {
        char[] alphabet = (urlSafe ? URL_SAFE_ALPHABET : STANDARD_ALPHABET);
        // Every 3 input bytes become 4 chars, rounded up: 4 bytes -> ((4+2)/3)*4 = 8 chars. Empty
        // input gives an empty string.
        char[] out = new char[((byteArray.length + 2) / 3) * 4];
        int input, output = 0, bitSingle;
        boolean threeBytes, twoBytes;
        for (input = 0; input < byteArray.length;) {
            twoBytes = threeBytes = false;
            // Packs up to three bytes into a 24-bit value; bytes past the end stay zero.
            bitSingle = (0xff & byteArray[input++]) << 8;

            if (input < byteArray.length) {
                bitSingle |= 0xff & byteArray[input++];
                twoBytes = true;
            }

            bitSingle <<= 8;

            if (input < byteArray.length) {
                bitSingle |= 0xff & byteArray[input++];
                threeBytes = true;
            }

            // Missing trailing bytes become padding, so a 1-byte tail ends in two pad chars and a
            // 2-byte tail in one.
            out[output + 3] = alphabet[threeBytes ? (bitSingle & 0x3F) : 64];
            bitSingle >>= 6;
            out[output + 2] = alphabet[twoBytes ? (bitSingle & 0x3F) : 64];
            bitSingle >>= 6;

            out[output + 1] = alphabet[bitSingle & 0x3F];
            bitSingle >>= 6;

            out[output] = alphabet[bitSingle & 0x3F];
            output += 4;
        }

        return new String(out);
    }

    /** 
     * Decode a character array into a byte array based upon the
     * url-safe alphabet
     *
     * @param charArray The chars to be decoded
     * @return The decoded bytes
     */
    public static final byte[] decodeUrlSafe(char[] charArray) {
        urlSafe = true;
        try {
            return decodeWithAlphabet(charArray);
        } finally {
            urlSafe = false;
        }
    }

    /** 
     * Decode a character array into a byte array based upon the current
     * setting of the url-safe boolean
     *
     * @param charArray The chars to be decoded
     * @return The decoded bytes
     */
    public static final byte[] decodeWithAlphabet(char[] charArray) {
        char[] alphabet = (urlSafe ? URL_SAFE_ALPHABET : STANDARD_ALPHABET);
        byte[] decodeTable = (urlSafe ? URL_SAFE_DECODE_TABLE : STANDARD_DECODE_TABLE);
        // Three bytes per 4 chars, minus one per trailing pad: "QQ==" -> 3 - 2 = 1 byte.
        int length = ((charArray.length + 3) / 4) * 3;
        // Trailing padding characters carry no data
        if (charArray.length > 0 && charArray[charArray.length - 1] == alphabet[64]) {
            length--;
        }
        if (charArray.length > 1 && charArray[charArray.length - 2] == alphabet[64]) {
            length--;
        }
        byte[] out = new byte[length];
        byte singlechar;
        int input, output = 0, bitSingle = 0, bitsCollected = 0;
        for (input = 0; input < charArray.length; input++) {
            // Chars that map to -1, padding included, are ignored. Chars above 255 are looked up
            // by their low byte.
            singlechar = decodeTable[charArray[input] & 0xff];
            if (singlechar >= 0) {
                bitSingle <<= 6;
                bitsCollected += 6;
                bitSingle |= singlechar;
                // A byte is emitted each time 8 bits are buffered, and the leftover bits carry
                // into the next char.
                if (bitsCollected >= 8) {
                    bitsCollected -= 8;
                    out[output++] = (byte) ((bitSingle >> bitsCollected) & 0xFF);
                }
            }

        }

        // Input with no padding or with chars outside the alphabet yields a different byte count
        // and ends here.
        if (output != out.length) {
            throw new IllegalArgumentException("miscalculated data length!");
        } else {
            return out;
        }

    }

}

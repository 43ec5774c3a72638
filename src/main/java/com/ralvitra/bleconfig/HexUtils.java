/*
 * Stateless static conversions between bytes, hex text and ints.
 */
package com.ralvitra.bleconfig;

/**
 * Byte helpers: hex text and big-endian ints.
 */
class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, no separators: {0xAA, 0x0B} gives "AA0B". null gives "".
     */
    static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The shift sign-extends, so the mask keeps one nibble: 0xAA is -86, -86 >> 4 is -6,
            // and -6 & 0x0F is 0xA.
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Four bytes, high byte first.
     */
    static byte[] intToBytes(int value) {
        // Each cast keeps the low 8 bits of its shift: 0x01020304 gives {1, 2, 3, 4}, and -1 gives
        // four 0xFF bytes.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}

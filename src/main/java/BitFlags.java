/**
 * Bit fields laid out as Grid builds them: bytes 0-1 the bit count, bytes 2-3 the number of set
 * bits, the bits themselves from byte 4.
 */
public final class BitFlags {
	public static boolean isSet(byte[] bits, int i) {
		// For example, bit 10 is bit 2 of byte 5.
		return (bits[4 + (i >> 3)] & (1 << (i & 7))) != 0;
	}

	public static int count(byte[] bits) {
		// Big-endian: byte 2 is the high byte.
		return (bits[2] & 0xFF) << 8 | (bits[3] & 0xFF);
	}
}

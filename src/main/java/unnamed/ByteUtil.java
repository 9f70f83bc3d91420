package unnamed;

/**
 * Byte helpers for the data file readers.
 */
final class ByteUtil {
	/**
	 * Converts a signed byte value to the range 0..255; -1 becomes 255.
	 */
	static int toUnsigned(byte value) {
		return value & 0xFF;
	}
}

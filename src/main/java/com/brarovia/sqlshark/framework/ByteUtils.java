package com.brarovia.sqlshark.framework;

/**
 * Reads numbers from network replies.
 */
final class ByteUtils {

	/**
	 * The 4-byte big-endian integer at offset
	 */
	static int readInt(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8)
				| (bytes[offset + 3] & 0xff);
	}
}

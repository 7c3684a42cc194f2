package com.brarovia.sqlshark.framework;

import java.util.Base64;

/**
 * Turns key bytes into storable text and back.
 */
final class CodecUtil {

	static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Characters outside the Base64 alphabet are skipped.
	 */
	static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}

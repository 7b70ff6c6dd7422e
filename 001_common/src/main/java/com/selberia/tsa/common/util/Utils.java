package com.selberia.tsa.common.util;

import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.util.encoders.Hex;

public class Utils {

	public static String encodeBase64String(byte[] data) {
		return Base64.encodeBase64String(data);
	}

	/**
	 * Characters outside the Base64 alphabet are skipped, so any text decodes to some bytes.
	 */
	public static byte[] decodeBase64(String base64) {
		return Base64.decodeBase64(base64);
	}

	/**
	 * Left-pads ASCII digits with '0' to size bytes, e.g. "300" to "0000000300" for size 10.
	 */
	public static byte[] leftZeroPadding(byte[] digits, int size) {
		byte[] padded = new byte[size];
		Arrays.fill(padded, (byte) '0');
		// digits longer than size makes the destination index negative and throws. Digits of
		// exactly size are copied whole.
		System.arraycopy(digits, 0, padded, size - digits.length, digits.length);
		return padded;
	}

	/**
	 * Copies all of src into dst starting at index.
	 */
	public static void fillBytes(byte[] src, byte[] dst, int index) {
		// dst needs src.length bytes of room from index. Otherwise arraycopy throws.
		System.arraycopy(src, 0, dst, index, src.length);
	}

	/**
	 * Copies len bytes of src from index; throws when src holds fewer.
	 */
	public static byte[] extractBytes(byte[] src, int index, int len) {
		byte[] extracted = new byte[len];
		System.arraycopy(src, index, extracted, 0, len);
		return extracted;
	}

	public static String toHexString(byte[] data) {
		// Lower-case, two characters per byte, e.g. {0x0A, 0xFF} gives "0aff".
		return Hex.toHexString(data);
	}
}

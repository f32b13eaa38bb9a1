package com.welbera.util;

/**
 * Stand-in for the HSM maker's client library: the mark under which an HSM holds a key.
 */
public class SYMUtil {
	/**
	 * The mark is its three parts in order, e.g. "000000", "00A", "00000042" give "00000000A00000042".
	 */
	public static String genPrivateKeyMark(String pcGroup, String pcType, String pcIndex) {
		return pcGroup + pcType + pcIndex;
	}
}

package com.welbera.proto;

import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the HSM maker's client library: hex text of bytes, upper case, and back.
 */
public class Util {
	public static String bytes2HexString(byte[] data) {
		return Hex.toHexString(data).toUpperCase();
	}

	public static byte[] hexString2Bytes(String hex) {
		return Hex.decode(hex);
	}
}

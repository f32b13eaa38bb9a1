package com.welbera.sge.database;

/**
 * Decrypted data and whether its MAC matched; data is null when it did not.
 */
public class DataAndMacCheck {
	private byte[] data;
	private boolean check;

	public DataAndMacCheck(byte[] data, boolean check) {
		this.data = data;
		this.check = check;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isCheck() {
		return check;
	}
}

package com.welbera.sge.database;

/**
 * Data and the MAC that goes with it, as hex text.
 */
public class DataAndMac {
	private byte[] data;
	private String mac;

	public DataAndMac(byte[] data, String mac) {
		this.data = data;
		this.mac = mac;
	}

	public byte[] getData() {
		return data;
	}

	public String getMac() {
		return mac;
	}
}

/*
 * Incremental SM4 MAC interface: update takes data chunks, and disget returns the MAC string.
 */
package com.welbera.sge.database;

public interface ISM4Mac {
	void update(byte[] data);
	String disget();
}

/*
 * Incremental SM3 interface: update takes data chunks, and digest returns the hash as a string.
 */
package com.welbera.sge.database;

public interface ISM3 {
	void update(byte[] data);
	String digest();
}

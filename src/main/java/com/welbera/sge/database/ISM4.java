/*
 * Incremental SM4 interface: update returns output for each chunk, and finish returns the final
 * bytes.
 */
package com.welbera.sge.database;

public interface ISM4 {
	byte[] update(byte[] data);
	byte[] finish();
}

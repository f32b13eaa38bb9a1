/*
 * Holds size limits; BATCH_SIZE bounds the byte total grouped per batch call in SydApi4Database.
 */
package com.welbera.sge.database;

public class SydApiConfig {
	private final int MaxDataLenEachPack = 4064;
	private final int MaxDataLenEachBatchPackEn = 1024;
	private final int MaxDataLenEachBatchPackDe = 1040;
	public final static int BATCH_SIZE = 7680;
}

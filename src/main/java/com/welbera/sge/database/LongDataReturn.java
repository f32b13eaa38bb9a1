/*
 * Pair returned by the long-data calls: procData, of the same type those calls take as pcProcData,
 * and the result data, neither changed after construction.
 */
package com.welbera.sge.database;

/*
 * 长数据包返回类型，返回一个包含处理数据及哈希值两个字段的数据类型
 */

public class LongDataReturn<T1, T2>{
	private T1 procData;
	private T2 data;
	
	public LongDataReturn(T1 procData, T2 data){
		this.procData = procData; 
		this.data = data;
	}

	public T1 getProcData() {
		return procData;
	}

	public T2 getData() {
		return data;
	}
}

/*
 * Integer codes: ECB_DEC and ECB_ENC for iFlag, log levels 0 to 3 that bound SYD_SetLogConfig, and
 * PkgNum values for a packet's place in long data.
 */
package com.welbera.sge.database;

public class Consts
{
	public static final int ECB_DEC = 0;
	public static final int ECB_ENC = 1;

	public static final int LogLevelOFF  			= 0;
	public static final int LogLevelError			= 1;
	public static final int LogLevelInfo 			= 2;
	public static final int LogLevelDebug 			= 3;
	
	public static final int PkgNumAll = 0;       // 长数据包，只有一个包的情况
	public static final int PkgNumHead = 1;      // 长数据包，头包
	public static final int PkgNumMiddle = 2;    // 长数据包，中间包
	public static final int PkgNumTail = 3;      // 长数据包，尾包
}

/*
 * Declares the cryptographic calls a client makes against HSM endpoints: SM3 hashing, SM4
 * encryption and SM4 MAC, each in short, batch and long (packet-by-packet) forms, plus incremental
 * ISM3, ISM4 and ISM4Mac objects. Long-data methods take an iPkgNum from Consts and return a
 * LongDataReturn that carries procData. Logging is configured through the static SYD_SetLogConfig.
 */
package com.welbera.sge.database;

import com.welbera.sge.log.LogFactory;

import java.util.List;

import org.apache.logging.log4j.Logger;

import racal.welbera.main.SydApi4j;

public interface SydApi {
	/**
	 * Validates the path and level before building the logger, which is installed through the
	 * static SydApi4j.setLogger.
	 */
	static void SYD_SetLogConfig(String pcLogPath, int iLogLevel) {
		if (null == pcLogPath || iLogLevel < Consts.LogLevelOFF || iLogLevel > Consts.LogLevelDebug) {
			throw new IllegalArgumentException("地址不能为空且等级范围为0到3");
		}
		//直接实例一个logger对象
		Logger logger = LogFactory.createLogger(pcLogPath, iLogLevel);
		SydApi4j.setLogger(logger);
	}
	
	/**
	 * Opens connections to the listed endpoints; pair it with SYD_Disconnect_Ex, as
	 * SydApiBuilder.warmUp does in its finally block.
	 */
	SydApi SYD_Short_Connect_Ex(String[] pcIpList, int[] iPortList, int iConnectTimeOut, int iDealTimeOut);
	void SYD_Disconnect_Ex();
	//hash
	String SYD_SM3_Hash_ShortData(byte[] pcData);
	
	//for long data
	LongDataReturn<String, String> SYD_SM3_Hash_LongData(byte[] pcData, int iPkgNum, String pcProcData);
	
	//for short data
	byte[] SYD_SM4_ShortData(int iKeyIndex, byte[] pcData, int iFlag);
	
	//批量进行加解密
	List<byte[]> SYD_SM4_BatchData(int[] iKeyIndex, List<byte[]> pcData, int iFlag);
	
	//for long data
	byte[] SYD_SM4_LongData(int iKeyIndex, byte[] pcData, int iPkgNum, int iFlag);
	
	//mac
	List<DataAndMac> SYD_SM4_EncryptAndMac_BatchData(int[] iEncKeyIndex, int[] iMacKeyIndex, List<byte[]> pcData);
	List<DataAndMacCheck> SYD_SM4_CheckMacAndDecrypt_BatchData(int[] iEncKeyIndex, int[] iMacKeyIndex, List<DataAndMac> pcData);
	
	
	String[] SYD_SM4Mac_BatchData(int[] iKeyIndex, List<byte[]> pcData);
	/**
	 * Verify overload: when pcMac is given, it returns one boolean per item instead of computing
	 * MACs.
	 */
	boolean[] SYD_SM4Mac_BatchData(int[] iKeyIndex, List<byte[]> pcData, String[] pcMac);
	
	/*
	 * for long data
	 */
	LongDataReturn<String, Boolean> SYD_SM4Mac_LongData(int iKeyIndex, byte[]pcData, int iPkgNum, String pcProcData, String pcMac);
	/**
	 * Without pcMac the MAC is returned; the overload above returns a Boolean check result.
	 */
	LongDataReturn<String, String> SYD_SM4Mac_LongData(int iKeyIndex, byte[]pcData, int iPkgNum, String pcProcData);
	
	//for short data
	String SYD_SM4Mac_ShortData(int iKeyIndex, byte[] pcData);
	boolean SYD_SM4Mac_ShortData(int iKeyIndex, byte[] pcData, String pcMac);
	
	//加密，返回时，data对应的是密文
	DataAndMac SYD_SM4_EncryptAndMac_ShortData(int iEncKeyIndex, int iMacKeyIndex, byte[] pcData);
	//解密，返回时，data对应的是解密后数据
	DataAndMacCheck SYD_SM4_CheckMacAndDecrypt_ShortData(int iEncKeyIndex, int iMacKeyIndex, byte[] pcData, String pcMac);
	
	ISM4 initSM4(int iKeyIndex, int iFlag);
	ISM3 initSM3();
	ISM4Mac initSM4Mac(int iKeyIndex);
}

/*
 * Wraps an array of SydApi4j connections behind the SydApi interface and offers SM3 hashing, SM4
 * encryption and SM4 MACs for single buffers, batches and data split into packages. Every device
 * operation uses the same failover loop. It walks hsms in order, skips null slots and returns the
 * first success. A SydApiException with a negative return code moves it on to the next connection,
 * and any other code is rethrown at once. When every connection has failed, the last exception is
 * thrown, and in pooled mode the pool entry is marked with setError. The combined methods chain
 * these operations: encrypt then MAC, or verify the MAC then decrypt.
 */
package com.welbera.sge.database;

import com.welbera.SydApiException;
import com.welbera.proto.Util;
import com.welbera.sge.database.pool.HsmLinkInfo;
import com.welbera.sge.log.LogFactory;
import com.welbera.sge.pool.ObjectInPool;
import com.welbera.util.SYMUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

import racal.welbera.main.SydApi4j;

/**
 * Runs in one of two modes. Short-link mode comes from the no-argument constructor or
 * SYD_Short_Connect_Ex; its calls take no lock, and SYD_Disconnect_Ex closes its connections.
 * Pooled mode comes from the two-array constructor; each call locks the connection it uses and
 * reports activity through oip.
 */
public class SydApiBaseFunction implements SydApi {
	/**
	 * Connections tried in array order. Slots stay null when their connect failed in
	 * SYD_Short_Connect_Ex, and every operation skips them.
	 */
	private SydApi4j[] hsms = null;
	private HsmLinkInfo[] linkInfos = null;
	/**
	 * Pool entry for this instance; its last-use time is refreshed on each operation, and it is
	 * marked as failed once all connections fail in pooled mode.
	 */
	private ObjectInPool oip = null;
	Logger log = LogFactory.getLogger();
	/** 是否为短连接模式,事先不需要创建对象的模式 */
	private boolean isShortLinkMode = false;

	/**
	 * Starts with no connections, so every device operation throws SydApiException(-1) until
	 * SYD_Short_Connect_Ex fills hsms.
	 */
	public SydApiBaseFunction() {
		isShortLinkMode = true;
	}

	/**
	 * Pooled mode, since isShortLinkMode stays false. The all-failed path calls oip.setError
	 * directly, so setOip must be called before operations run.
	 */
	public SydApiBaseFunction(SydApi4j[] hsms, HsmLinkInfo[] linkInfos) {
		this.hsms = hsms;
		this.linkInfos = linkInfos;
	}

	public SydApi4j[] getHsms() {
		return hsms;
	}

	public HsmLinkInfo[] getLinkInfos() {
		return linkInfos;
	}

	public void setOip(ObjectInPool oip) {
		this.oip = oip;
	}

	/**
	 * 更新最后使用时间
	 */
	private void updateLastUseTime() {
		// Short-link instances usually have no pool entry, so a null oip just skips the update.
		if (null != oip) {
			oip.updateLastUseTime();
		}
	}

	/*
	 * 以下方法为SYDAPI的封装
	 * 
	 * @see com.welbera.sge.database.SydApi#SYD_Short_Connect_Ex(java.lang.String
	 * [], int[], int, int)
	 */
	@Override
	public SydApi SYD_Short_Connect_Ex(String[] pcIpList, int[] iPortList, int iConnectTimeOut, int allDealTimeOut) {
		// Opens one connection per address and keeps whichever succeed. Each returns this, so the
		// connect call can be chained with an operation.
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_Connect_Ex方法接收参数:pcIpList:{},iPortList:{},iConnectTimeOut:{},iDealTimeOut:{}",
					Arrays.toString(pcIpList), Arrays.toString(iPortList), iConnectTimeOut, allDealTimeOut);
		}
		// ipList[i] pairs with portList[i], so the two arrays must be the same length.
		if (pcIpList.length != iPortList.length) {
			throw new IllegalArgumentException("ip与端口数量不一致");
		}
		SydApi4j[] apis = new SydApi4j[pcIpList.length];
		// Splits the total processing timeout evenly by integer division; for example, 10000 over
		// 3 addresses gives each connection 3333.
		int iDealTimeOut = allDealTimeOut / pcIpList.length;
		boolean connected = false;
		// Each address is tried on its own. A failure is only logged and leaves apis[i] null, so
		// the other positions still line up with their addresses.
		for (int i = 0; i < pcIpList.length; i++) {
			try {
				apis[i] = new SydApi4j().connect(pcIpList[i], iPortList[i], null, iConnectTimeOut,
						iDealTimeOut);
				connected = true;
			} catch (Exception e) {
				log.error("网络连接错误 {} {} - 忽略", pcIpList[i], iPortList[i]);
			}
		}
		// One successful connection is enough. If none succeeds, code -1 is thrown and hsms is
		// left as it was.
		if (!connected) {
			throw new SydApiException("连接错误", -1);
		}
		this.hsms = apis;
		isShortLinkMode = true;
		return this;
	}

	/**
	 * Disconnects every non-null connection and swallows each error, so one failing disconnect
	 * does not stop the rest. It then clears hsms, and later operations throw SydApiException(-1).
	 */
	public void SYD_Disconnect() {
		if (null == this.hsms) {
			return;
		}
		try {
			for (int i = 0; i < hsms.length; i++) {
				SydApi4j api = hsms[i];
				if (null != api) {
					try {
						api.disconnect();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
		this.hsms = null;
	}

	@Override
	public void SYD_Disconnect_Ex() {
		// Pooled instances ignore this call, so their connections stay open for the pool to reuse.
		if (isShortLinkMode) {
			SYD_Disconnect();
		}
	}

	@Override
	public String SYD_SM3_Hash_ShortData(byte[] pcData) {
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_SM3_Hash_ShortData方法接收参数：pcData：{}", Arrays.toString(pcData));
		}

		// A null or empty connection array fails at once with code -1, before any device call.
		if (null == hsms || hsms.length < 1) {
			throw new SydApiException(-1);
		}
		// Preset to code -1, so an array holding only null slots still throws a meaningful
		// exception after the loop.
		SydApiException le = new SydApiException(-1);
		updateLastUseTime();
		// Failover loop shared by every device operation. A success returns, a negative return
		// code falls through to the next connection, and a non-negative code ends the call with
		// that exception.
		for (SydApi4j api : hsms) {
			if (null != api) {
				// Short-link calls run without locking. This block always returns, continues or
				// throws, so it never falls through to the synchronized copy below.
				if (isShortLinkMode) {
					try {
						// Hashes the whole buffer as one package with no carried state and returns
						// the digest as a hex string.
						byte[] hash = api.SYD_SM3_LongData(pcData, null, Consts.PkgNumAll);
						log.debug("api.SYD_SM3_LongData方法返回值：{}", Arrays.toString(hash));
						return Util.bytes2HexString(hash);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
				// Pooled connections can be shared by threads, so the lock keeps two requests from
				// interleaving on one connection.
				synchronized (api) {
					try {
						byte[] hash = api.SYD_SM3_LongData(pcData, null, Consts.PkgNumAll);
						log.debug("api.SYD_SM3_LongData方法返回值：{}", Arrays.toString(hash));
						return Util.bytes2HexString(hash);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
			}
		}
		// Reached only when every non-null connection has returned a negative code, or when all
		// slots are null.
		if (!isShortLinkMode) {
			oip.setError();
		}
		throw le;
	}

	@Override
	public LongDataReturn<String, String> SYD_SM3_Hash_LongData(byte[] pcData, int iPkgNum, String pcProcData) {
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_SM3_Hash_LongData方法接收参数：pcData：{},iPkgNum：{},pcProcData：{}", Arrays.toString(pcData),
					iPkgNum, pcProcData);
		}
		if (null == hsms || hsms.length < 1) {
			throw new SydApiException(-1);
		}
		byte[] procData = null;
		// Middle and tail packages carry on from an earlier package, so the hex state in
		// pcProcData is decoded and sent. Head and whole-data calls send null.
		if (Consts.PkgNumMiddle == iPkgNum || Consts.PkgNumTail == iPkgNum) {
			procData = Util.hexString2Bytes(pcProcData);
			log.debug("Util.hexString2Bytes方法返回值：{}", Arrays.toString(procData));
		}
		SydApiException le = new SydApiException(-1);

		updateLastUseTime();
		for (SydApi4j api : hsms) {
			if (null != api) {
				if (isShortLinkMode) {
					try {
						byte[] hash = api.SYD_SM3_LongData(pcData, procData, iPkgNum);
						log.debug("api.SYD_SM3_LongData方法返回值：{}", Arrays.toString(hash));
						// The final digest goes in the second slot and intermediate state in the
						// first. For example, a head call returns (state, null), the caller passes
						// state back as pcProcData, and the tail call returns (null, digest).
						if (Consts.PkgNumAll == iPkgNum || Consts.PkgNumTail == iPkgNum) {
							return new LongDataReturn<String, String>(null, Util.bytes2HexString(hash));
						}
						return new LongDataReturn<String, String>(Util.bytes2HexString(hash), null);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
				synchronized (api) {
					try {
						byte[] hash = api.SYD_SM3_LongData(pcData, procData, iPkgNum);
						log.debug("api.SYD_SM3_LongData方法返回值：{}", Arrays.toString(hash));
						if (Consts.PkgNumAll == iPkgNum || Consts.PkgNumTail == iPkgNum) {
							return new LongDataReturn<String, String>(null, Util.bytes2HexString(hash));
						}
						return new LongDataReturn<String, String>(Util.bytes2HexString(hash), null);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
			}
		}
		if (!isShortLinkMode) {
			oip.setError();
		}
		throw le;
	}

	// * SYD_SM4_ShortData 对短数据的加密/解密
	@Override
	public byte[] SYD_SM4_ShortData(int iKeyIndex, byte[] pcData, int iFlag) {
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_SM4_ShortData方法接收参数：iKeyIndex：{},pcData：{},iFlag：{}", iKeyIndex, Arrays.toString(pcData),
					iFlag);
		}
		// Decryption rejects null or empty input with code 19 before any connection is touched;
		// encryption passes such input through.
		if (iFlag == Consts.ECB_DEC && (null == pcData || pcData.length == 0)) {
			throw new SydApiException(19);// 19数据源数据为空
		}
		if (null == hsms || hsms.length < 1) {
			throw new SydApiException(-1);
		}
		updateLastUseTime();
		// Zero-pads the key index to eight digits, for example 5 becomes "00000005". It is then
		// passed with fixed arguments to genPrivateKeyMark, and "SK" is prefixed to the result.
		String keyIndex = String.format("%08d", iKeyIndex);// 密钥索引
		SydApiException le = new SydApiException(-1);
		for (SydApi4j api : hsms) {
			if (null != api) {
				if (isShortLinkMode) {
					try {
						// Only ECB_ENC encrypts; any other flag value takes the decrypt call.
						if (Consts.ECB_ENC == iFlag) {
							return api.SYMEncryptData(1, "SK" + SYMUtil.genPrivateKeyMark("000000", "00A", keyIndex), 1,
									pcData);
						}
						return api.SYMDecryptData(1, "SK" + SYMUtil.genPrivateKeyMark("000000", "00A", keyIndex), 1,
								pcData);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}

				synchronized (api) {
					try {
						if (Consts.ECB_ENC == iFlag) {
							return api.SYMEncryptData(1, "SK" + SYMUtil.genPrivateKeyMark("000000", "00A", keyIndex), 1,
									pcData);
						}
						return api.SYMDecryptData(1, "SK" + SYMUtil.genPrivateKeyMark("000000", "00A", keyIndex), 1,
								pcData);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}

			}
		}
		if (!isShortLinkMode) {
			oip.setError();
		}
		throw le;
	}

	// * SYD_SM4_BatchData 实现多个短数据的加密/解密
	@Override
	public List<byte[]> SYD_SM4_BatchData(int[] iKeyIndex, List<byte[]> pcData, int iFlag) {
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_SM4_BatchData方法接收参数：iKeyIndex：{},pcData元素个数为：{},iFlag：{}", iKeyIndex, pcData.size(),
					iFlag);
		}
		// One null or empty element rejects the whole decrypt batch with code 19.
		if (iFlag == Consts.ECB_DEC) {
			for (byte[] pcdata : pcData) {
				if (null == pcdata || pcdata.length == 0) {
					throw new SydApiException(19);// 19数据源数据为空
				}
			}
		}

		if (null == hsms || hsms.length < 1) {
			throw new SydApiException(-1);
		}
		// Builds one key name per index, in the same form as the single-buffer methods.
		String[] keys = new String[iKeyIndex.length];
		updateLastUseTime();
		for (int i = 0; i < iKeyIndex.length; i++) {
			keys[i] = "SK" + SYMUtil.genPrivateKeyMark("000000", "00A", String.format("%08d", iKeyIndex[i]));
		}
		SydApiException le = new SydApiException(-1);
		for (SydApi4j api : hsms) {
			if (null != api) {
				if (isShortLinkMode) {
					try {
						// The whole batch goes in one call, so a failover resends the entire batch
						// on the next connection.
						if (Consts.ECB_ENC == iFlag) {
							return api.SYMEncryptDecryptBatchData(8, 1, null, keys, 1, pcData);
						}
						return api.SYMEncryptDecryptBatchData(9, 1, null, keys, 1, pcData);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}

				synchronized (api) {
					try {
						if (Consts.ECB_ENC == iFlag) {
							return api.SYMEncryptDecryptBatchData(8, 1, null, keys, 1, pcData);
						}
						return api.SYMEncryptDecryptBatchData(9, 1, null, keys, 1, pcData);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}

			}
		}
		if (!isShortLinkMode) {
			oip.setError();
		}
		throw le;
	}

	// * SYD_SM4_LongData 实现长数据的加密/解密
	@Override
	public byte[] SYD_SM4_LongData(int iKeyIndex, byte[] pcData, int iPkgNum, int iFlag) {
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_SM4_LongData方法接收参数：iKeyIndex：{},pcData：{},iPkgNum：{},iFlag：{}", iKeyIndex,
					Arrays.toString(pcData), iPkgNum, iFlag);
		}
		// Same empty-input rule as the single-buffer method, applied to each package being
		// decrypted.
		if (iFlag == Consts.ECB_DEC && (null == pcData || pcData.length == 0)) {
			throw new SydApiException(19);// 19数据源数据为空
		}

		if (null == hsms || hsms.length < 1) {
			throw new SydApiException(-1);
		}
		updateLastUseTime();
		String keyIndex = String.format("%08d", iKeyIndex); // 密钥索引
		SydApiException le = new SydApiException(-1);
		for (SydApi4j api : hsms) {
			if (null != api) {
				if (isShortLinkMode) {
					try {
						// iPkgNum is forwarded unchanged. Only ECB_ENC selects the encrypt call;
						// any other flag decrypts.
						if (Consts.ECB_ENC == iFlag) {
							return api.SYD_SM4_LongData(8, 1, null,
									"SK" + SYMUtil.genPrivateKeyMark("000000", "00A", keyIndex), 1, pcData, iPkgNum);
						}
						return api.SYD_SM4_LongData(9, 1, null,
								"SK" + SYMUtil.genPrivateKeyMark("000000", "00A", keyIndex), 1, pcData, iPkgNum);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
				synchronized (api) {
					try {
						if (Consts.ECB_ENC == iFlag) {
							return api.SYD_SM4_LongData(8, 1, null,
									"SK" + SYMUtil.genPrivateKeyMark("000000", "00A", keyIndex), 1, pcData, iPkgNum);
						}
						return api.SYD_SM4_LongData(9, 1, null,
								"SK" + SYMUtil.genPrivateKeyMark("000000", "00A", keyIndex), 1, pcData, iPkgNum);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
			}
		}
		if (!isShortLinkMode) {
			oip.setError();
		}
		throw le;
	}

	// * SYD_SM4Mac_BatchData 实现多个数据的MAC计算
	@Override
	public String[] SYD_SM4Mac_BatchData(int[] iKeyIndex, List<byte[]> pcData) {
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_SM4Mac_BatchData：iKeyIndex：{},pcData元素个数为：{}", iKeyIndex, pcData.size());
		}
		if (null == hsms || hsms.length < 1) {
			throw new SydApiException(-1);
		}
		// Key names are built before the loop, so a failover reuses them.
		String[] keys = new String[iKeyIndex.length];
		updateLastUseTime();
		for (int i = 0; i < iKeyIndex.length; i++) {
			keys[i] = "SK" + SYMUtil.genPrivateKeyMark("000000", "00A", String.format("%08d", iKeyIndex[i]));
		}
		SydApiException le = new SydApiException(-1);
		for (SydApi4j api : hsms) {
			if (null != api) {
				if (isShortLinkMode) {
					try {
						// The MAC is the last 16 bytes of each returned buffer, hex-encoded; a
						// 48-byte buffer, for example, yields bytes 32 to 47.
						List<byte[]> list = api.SYMEncryptDecryptBatchData(8, 2, null, keys, 1, pcData);
						String[] ret = new String[list.size()];
						for (int i = 0; i < list.size(); i++) {
							byte[] mac = new byte[16];
							byte[] buff = list.get(i);
							System.arraycopy(buff, buff.length - 16, mac, 0, 16);
							ret[i] = Util.bytes2HexString(mac);
						}
						return ret;
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
				synchronized (api) {
					try {
						List<byte[]> list = api.SYMEncryptDecryptBatchData(8, 2, null, keys, 1, pcData);
						String[] ret = new String[list.size()];
						for (int i = 0; i < list.size(); i++) {
							byte[] mac = new byte[16];
							byte[] buff = list.get(i);
							System.arraycopy(buff, buff.length - 16, mac, 0, 16);
							ret[i] = Util.bytes2HexString(mac);
						}
						return ret;
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
			}
		}
		if (!isShortLinkMode) {
			oip.setError();
		}
		throw le;
	}

	// * SYD_SM4Mac_BatchData 实现多个数据的MAC验证
	@Override
	public boolean[] SYD_SM4Mac_BatchData(int[] iKeyIndex, List<byte[]> pcData, String[] pcMac) {
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_SM4Mac_BatchData方法接收参数：iKeyIndex：{},pcData元素个数为：{},pcMac：{}", iKeyIndex, pcData.size(),
					Arrays.toString(pcMac));
		}
		if (null == hsms || hsms.length < 1) {
			throw new SydApiException(-1);
		}
		String[] keys = new String[iKeyIndex.length];
		updateLastUseTime();
		for (int i = 0; i < iKeyIndex.length; i++) {
			keys[i] = "SK" + SYMUtil.genPrivateKeyMark("000000", "00A", String.format("%08d", iKeyIndex[i]));
		}
		SydApiException le = new SydApiException(-1);
		for (SydApi4j api : hsms) {
			if (null != api) {
				if (isShortLinkMode) {
					try {
						// Computes the MACs exactly as the batch MAC method does, then compares
						// each one with the caller's value at the same index.
						List<byte[]> list = api.SYMEncryptDecryptBatchData(8, 2, null, keys, 1, pcData);
						boolean[] ret = new boolean[list.size()];
						for (int i = 0; i < list.size(); i++) {
							byte[] mac = new byte[16];
							byte[] buff = list.get(i);
							System.arraycopy(buff, buff.length - 16, mac, 0, 16);
							// pcMac needs at least as many entries as the device returns. A null
							// entry compares as false.
							ret[i] = macEquals(pcMac[i], Util.bytes2HexString(mac));
						}
						return ret;
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}

				synchronized (api) {
					try {
						List<byte[]> list = api.SYMEncryptDecryptBatchData(8, 2, null, keys, 1, pcData);
						boolean[] ret = new boolean[list.size()];
						for (int i = 0; i < list.size(); i++) {
							byte[] mac = new byte[16];
							byte[] buff = list.get(i);
							System.arraycopy(buff, buff.length - 16, mac, 0, 16);
							ret[i] = macEquals(pcMac[i], Util.bytes2HexString(mac));
						}
						return ret;
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
			}
		}
		if (!isShortLinkMode) {
			oip.setError();
		}
		throw le;
	}

	// * SYD_SM4Mac_LongData 对数据的长数据MAC计算
	@Override
	public LongDataReturn<String, String> SYD_SM4Mac_LongData(int iKeyIndex, byte[] pcData, int iPkgNum,
			String pcProcData) {
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_SM4Mac_LongData方法接收参数：iKeyIndex：{},pcData：{},iPkgNum：{},pcProcData：{}", iKeyIndex,
					Arrays.toString(pcData), iPkgNum, pcProcData);
		}
		if (null == hsms || hsms.length < 1) {
			throw new SydApiException(-1);
		}
		String keyIndex = String.format("%08d", iKeyIndex); // 密钥索引
		byte[] iv = null;
		// Packages 0 and 1 send no IV. Other packages decode pcProcData from hex, as the SM3
		// long-data call does.
		if (Consts.PkgNumAll != iPkgNum && Consts.PkgNumHead != iPkgNum) {
			iv = Util.hexString2Bytes(pcProcData);
		}
		SydApiException le = new SydApiException(-1);

		updateLastUseTime();
		for (SydApi4j api : hsms) {
			if (null != api) {
				if (isShortLinkMode) {
					try {
						// Slices the last 16 bytes as the MAC and splits the result by package, as
						// the SM3 long-data method does. Non-final packages return their MAC as
						// the state for the next call.
						byte[] ret = api.SYD_SM4_LongData(8, 2, iv,
								"SK" + SYMUtil.genPrivateKeyMark("000000", "00A", keyIndex), 1, pcData, iPkgNum);
						byte[] mac = new byte[16];
						System.arraycopy(ret, ret.length - 16, mac, 0, 16);
						if (Consts.PkgNumAll == iPkgNum || Consts.PkgNumTail == iPkgNum) {
							return new LongDataReturn<String, String>(null, Util.bytes2HexString(mac));
						}
						return new LongDataReturn<String, String>(Util.bytes2HexString(mac), null);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
				synchronized (api) {
					try {
						byte[] ret = api.SYD_SM4_LongData(8, 2, iv,
								"SK" + SYMUtil.genPrivateKeyMark("000000", "00A", keyIndex), 1, pcData, iPkgNum);
						byte[] mac = new byte[16];
						System.arraycopy(ret, ret.length - 16, mac, 0, 16);
						if (Consts.PkgNumAll == iPkgNum || Consts.PkgNumTail == iPkgNum) {
							return new LongDataReturn<String, String>(null, Util.bytes2HexString(mac));
						}
						return new LongDataReturn<String, String>(Util.bytes2HexString(mac), null);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
			}
		}
		if (!isShortLinkMode) {
			oip.setError();
		}
		throw le;
	}

	// * SYD_SM4Mac_LongData 对数据的长数据MAC验证
	@Override
	public LongDataReturn<String, Boolean> SYD_SM4Mac_LongData(int iKeyIndex, byte[] pcData, int iPkgNum,
			String pcProcData, String pcMac) {
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_SM4Mac_LongData方法接收参数：iKeyIndex：{},pcData：{},iPkgNum：{},pcProcData：{}", iKeyIndex,
					Arrays.toString(pcData), iPkgNum, pcProcData, pcMac);
		}
		// Delegates to the MAC method and compares only on the whole-data or tail package. Earlier
		// packages have no final MAC yet, so they return the carried state with false.
		updateLastUseTime();
		LongDataReturn<String, String> ret = SYD_SM4Mac_LongData(iKeyIndex, pcData, iPkgNum, pcProcData);
		if (Consts.PkgNumAll == iPkgNum || Consts.PkgNumTail == iPkgNum) {
			return new LongDataReturn<String, Boolean>(null, macEquals(pcMac, ret.getData()));
		} else {
			return new LongDataReturn<String, Boolean>(ret.getProcData(), false);
		}
	}

	// * SYD_SM4Mac_ShortData 对数据的短数据MAC计算
	@Override
	public String SYD_SM4Mac_ShortData(int iKeyIndex, byte[] pcData) {
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_SM4Mac_ShortData方法接收参数：iKeyIndex：{},pcData：{},iFlag：{}", iKeyIndex, Arrays.toString(pcData));
		}
		if (null == hsms || hsms.length < 1) {
			throw new SydApiException(-1);
		}
		// The full key name is built once, outside the failover loop.
		String keyIndex = "SK" + SYMUtil.genPrivateKeyMark("000000", "00A", String.format("%08d", iKeyIndex));
		log.debug("\"SK\" + SYMUtil.genPrivateKeyMark方法返回值：{}", keyIndex);
		SydApiException le = new SydApiException(-1);
		updateLastUseTime();
		for (SydApi4j api : hsms) {
			if (null != api) {
				if (isShortLinkMode) {
					try {
						// Returns the API's result directly, unlike the batch and long-data
						// methods, which slice bytes from a raw buffer.
						return api.SYD_SM4Mac_ShortData(keyIndex, pcData);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
				synchronized (api) {
					try {
						return api.SYD_SM4Mac_ShortData(keyIndex, pcData);
					} catch (SydApiException e) {
						le = e;
						if (e.getRetCode() < 0) {
							log.error("HA 重试");
							continue;
						}
						throw e;
					}
				}
			}
		}
		if (!isShortLinkMode) {
			oip.setError();
		}
		throw le;
	}

	@Override
	public boolean SYD_SM4Mac_ShortData(int iKeyIndex, byte[] pcData, String pcMac) {
		if (LogFactory.iLogLevel == Consts.LogLevelDebug) {
			log.debug("SYD_SM4Mac_ShortData方法接收参数：{}", iKeyIndex, Arrays.toString(pcData), pcMac);
		}
		if (null == hsms || hsms.length < 1) {
			throw new SydApiException(-1);
		}
		// A null expected MAC is rejected before any device call is made.
		if (null == pcMac) {
			throw new IllegalArgumentException();
		}

		updateLastUseTime();
		// Recomputes the MAC through the failover path and compares the hex strings in constant
		// time.
		String mac = SYD_SM4Mac_ShortData(iKeyIndex, pcData);
		log.debug(this + ".SYD_SM4Mac_ShortData方法返回值：{}", mac);
		return macEquals(pcMac, mac);

	}

	@Override
	public DataAndMac SYD_SM4_EncryptAndMac_ShortData(int iEncKeyIndex, int iMacKeyIndex, byte[] pcData) {
		// The MAC is taken over the ciphertext, not the plaintext. Each step runs its own failover
		// loop, so the two steps may use different connections.
		byte[] enData = this.SYD_SM4_ShortData(iEncKeyIndex, pcData, Consts.ECB_ENC);
		String mac = this.SYD_SM4Mac_ShortData(iMacKeyIndex, enData);
		return new DataAndMac(enData, mac);
	}

	@Override
	public DataAndMacCheck SYD_SM4_CheckMacAndDecrypt_ShortData(int iEncKeyIndex, int iMacKeyIndex, byte[] pcData,
			String mac) {
		// The MAC is checked over the ciphertext first. A mismatch returns with no decryption
		// attempt.
		boolean ret = this.SYD_SM4Mac_ShortData(iMacKeyIndex, pcData, mac);
		if (!ret) {
			return new DataAndMacCheck(null, false);
		}
		byte[] data = null;
		try {
			// Any decryption failure is swallowed, which yields null data with a true MAC flag.
			data = this.SYD_SM4_ShortData(iEncKeyIndex, pcData, Consts.ECB_DEC);
		} catch (Exception e) {
			return new DataAndMacCheck(null, ret);
		}
		return new DataAndMacCheck(data, ret);
	}

	@Override
	public List<DataAndMac> SYD_SM4_EncryptAndMac_BatchData(int[] iEncKeyIndex, int[] iMacKeyIndex,
			List<byte[]> pcData) {
		// Key and data counts must match pairwise, otherwise code 15 is thrown before any device
		// call.
		if (null == hsms || null == iMacKeyIndex || null == pcData) {
			throw new SydApiException("输入内容为空", 15);
		}
		if (!(iEncKeyIndex.length == iMacKeyIndex.length && iEncKeyIndex.length == pcData.size())) {
			throw new SydApiException("密钥长度和数据长度不对应", 15);
		}

		// Encrypts the batch, then computes MACs over the ciphertexts. Result i pairs ciphertext i
		// with MAC i.
		List<byte[]> enDatas = this.SYD_SM4_BatchData(iEncKeyIndex, pcData, Consts.ECB_ENC);
		String[] macs = this.SYD_SM4Mac_BatchData(iMacKeyIndex, enDatas);
		List<DataAndMac> ret = new ArrayList<DataAndMac>();
		for (int i = 0; i < enDatas.size(); i++) {
			ret.add(new DataAndMac(enDatas.get(i), macs[i]));
		}
		return ret;
	}

	@Override
	public List<DataAndMacCheck> SYD_SM4_CheckMacAndDecrypt_BatchData(int[] iEncKeyIndex, int[] iMacKeyIndex,
			List<DataAndMac> pcData) {

		if (null == hsms || null == iMacKeyIndex || null == pcData) {
			throw new SydApiException("输入内容为空", 15);
		}
		if (!(iEncKeyIndex.length == iMacKeyIndex.length && iEncKeyIndex.length == pcData.size())) {
			throw new SydApiException("密钥长度和数据长度不对应", 15);
		}

		// Separates the ciphertexts and expected MACs into parallel arrays indexed like pcData.
		String[] macs = new String[pcData.size()];
		List<byte[]> datas = new ArrayList<byte[]>(pcData.size());
		for (int i = 0; i < macs.length; i++) {
			macs[i] = pcData.get(i).getMac();
			datas.add(pcData.get(i).getData());
		}

		// Verifies all MACs first, then decrypts the whole batch in one call.
		boolean[] macCheck = this.SYD_SM4Mac_BatchData(iMacKeyIndex, datas, macs);
		List<byte[]> enData = this.SYD_SM4_BatchData(iEncKeyIndex, datas, Consts.ECB_DEC);

		List<DataAndMacCheck> ret = new ArrayList<DataAndMacCheck>(enData.size());
		for (int i = 0; i < enData.size(); i++) {
			// Plaintext is kept only where the MAC matched; for example, checks {true, false} give
			// [plain0, null].
			ret.add(new DataAndMacCheck(macCheck[i] ? enData.get(i) : null, macCheck[i]));
		}
		return ret;
	}

	@Override
	public ISM4 initSM4(int iKeyIndex, int ende) {
		// Returns a SydSM4 built with this instance, so it shares these connections and their
		// failover.
		return new SydSM4(this, iKeyIndex, ende);
	}

	@Override
	public SydSM3 initSM3() {
		return new SydSM3(this);
	}

	@Override
	public SydSM4Mac initSM4Mac(int iKeyIndex) {
		return new SydSM4Mac(this, iKeyIndex);
	}

	/**
	 * Null or empty lists give an empty array. A null element throws NullPointerException during
	 * unboxing.
	 */
	protected static int[] toIntArray(List<Integer> list) {
		if (null == list || 0 == list.size()) {
			return new int[0];
		}
		int[] ia = new int[list.size()];
		for (int i = 0; i < ia.length; i++) {
			ia[i] = list.get(i);
		}
		return ia;
	}

	/**
	 * Same conversion rules as toIntArray, for Boolean elements.
	 */
	protected static boolean[] toBoolArray(List<Boolean> list) {
		if (null == list || 0 == list.size()) {
			return new boolean[0];
		}
		boolean[] ia = new boolean[list.size()];
		for (int i = 0; i < ia.length; i++) {
			ia[i] = list.get(i);
		}
		return ia;
	}

	/**
	 * Either side null compares false. MessageDigest.isEqual compares equal-length inputs without
	 * stopping at the first difference. The comparison is case-sensitive, so "ab" does not match
	 * "AB".
	 */
	private static boolean macEquals(String expected, String actual) {
		if (null == expected || null == actual) {
			return false;
		}
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				actual.getBytes(StandardCharsets.UTF_8));
	}
}

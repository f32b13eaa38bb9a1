/*
 * Sets up client access to HSM endpoints. The constructor turns the IP and port lists into
 * HsmLinkInfo entries, builds a SydApiPool and a CommWorker from the same PoolConfig, then runs a
 * warm-up. get hands out pooled SydApi instances, while build wraps this builder in a
 * SydApiLongLinkWrap.
 */
package com.welbera.sge.database;

import com.welbera.sge.database.pool.HsmLinkInfo;
import com.welbera.sge.database.pool.SydApiPool;
import com.welbera.sge.log.LogFactory;
import com.welbera.sge.pool.CommWorker;
import com.welbera.sge.pool.PoolConfig;

import java.util.Arrays;

import org.apache.logging.log4j.Logger;

public class SydApiBuilder {
	private SydApiPool pool;
	private CommWorker longLinkWorks;
	
	public SydApiBuilder(String[] pcIpList, int[] iPortList, int iConnectTimeOut, int iDealTimeOut) {
		this(pcIpList, iPortList, iConnectTimeOut, iDealTimeOut, new PoolConfig());
	}
	
	public SydApiBuilder(String[] pcIpList, int[] iPortList, int iConnectTimeOut, int iDealTimeOut, PoolConfig config) {
		Logger log = LogFactory.getLogger();
		if (log.isDebugEnabled()) {
			log.debug("创建链接");
			log.debug("SydApiBuilder构造方法接收参数:pcIpList:{},iPortList:{},iConnectTimeOut:{},iDealTimeOut:{}", Arrays.toString(pcIpList),
					  Arrays.toString(iPortList), iConnectTimeOut, iDealTimeOut);
			log.debug("pool config {}", config);
		}
		
		HsmLinkInfo[] linkInfo = HsmLinkInfo.multiHsmLinkInfo(pcIpList, iPortList, iConnectTimeOut, iDealTimeOut);
		this.pool = new SydApiPool(config, linkInfo);
		this.longLinkWorks = new CommWorker(config);
		// Runs last, after the pool and worker exist; a failed warm-up does not stop construction,
		// because warmUp swallows every exception.
		warmUp(pcIpList, iPortList, iConnectTimeOut, iDealTimeOut);
	}
	
	public CommWorker getLongLinkWorks() {
		return longLinkWorks;
	}

	public SydApi get() {
		return this.pool.get();
	}
	
	public SydApi build() {
		return new SydApiLongLinkWrap(this);
	}
	
	/**
	 * Opens a separate short connection and issues one SM3 hash of 8 zero bytes and one SM4
	 * encryption of 16 zero bytes with key index 0. It disconnects in finally whenever the
	 * instance was created, and each step's exceptions are ignored.
	 */
	private void warmUp(String[] pcIpList, int[] iPortList, int iConnectTimeOut, int iDealTimeOut) {
		SydApi api = null;
		try {
			api = new SydApi4Database();
			api.SYD_Short_Connect_Ex(pcIpList, iPortList, iConnectTimeOut, iDealTimeOut);
			
			try {
				api.SYD_SM3_Hash_ShortData(new byte[8]);
			} catch (Exception e) {}
			
			try {
				api.SYD_SM4_ShortData(0, new byte[16], Consts.ECB_ENC);
			} catch (Exception e) {}
		} catch (Exception e) {} 
		finally {
			if (null != api) {
				api.SYD_Disconnect_Ex();
			}
		}
	}
	
}

/*
 * Pools connections to one or more security modules; each pooled value is a SydApi4Database
 * wrapping one connection per HsmLinkInfo. initialValue opens every link and keeps failures as
 * null slots, check probes live slots and retries dead ones, free disconnects, and afterInit hands
 * the value its ObjectInPool.
 */
package com.welbera.sge.database.pool;

import com.welbera.SydApiException;
import com.welbera.sge.database.Consts;
import com.welbera.sge.database.SydApi;
import com.welbera.sge.database.SydApi4Database;
import com.welbera.sge.database.SydApiBaseFunction;
import com.welbera.sge.log.LogFactory;
import com.welbera.sge.pool.ObjectInPool;
import com.welbera.sge.pool.PoolConfig;
import com.welbera.sge.pool.ThreadBasedConnectPool;

import org.apache.logging.log4j.Logger;

import racal.welbera.main.SydApi4j;

public class SydApiPool extends ThreadBasedConnectPool<SydApi> {

	private HsmLinkInfo[] linkInfos;

	public SydApiPool(HsmLinkInfo[] linkInfos) {
		super();
		this.linkInfos = linkInfos;
	}

	public SydApiPool(PoolConfig config, HsmLinkInfo[] linkInfos) {
		super(config);
		this.linkInfos = linkInfos;
	}

	@Override
	protected SydApi initialValue() {
		Logger log = LogFactory.getLogger();
		SydApi4j[] apis = new SydApi4j[linkInfos.length];
        boolean connected = false;
		// Each failed link leaves a null entry; an exception is thrown only if all links fail.
		for (int i = 0; i < apis.length; i++) {
			HsmLinkInfo info = linkInfos[i];
			try {
                //用try catch 包围  如果有错误的则不加上
                apis[i] = new SydApi4j().connect(info.getPcIp(), info.getiPort(), null,
                        info.getiConnectTimeOut(), info.getiDealTimeOut());
                connected = true;
            } catch (Exception e) {
                log.error("网络连接错误 {} {} - 忽略", info.getPcIp(), info.getiPort());
            }
		}
        if (!connected) {
            throw new SydApiException("连接错误", -1);
        }
		return new SydApi4Database(apis, linkInfos);
	}

	// 检查可用性
	@Override
	public boolean check(SydApi s) {
		if(!(s instanceof SydApi4Database)) {
			return false;
		}
		SydApi4Database o = (SydApi4Database) s;
		try {
			SydApi4j[] hsms = o.getHsms();
			boolean canUse = false;
			// One working link is enough to make the whole value usable.
			for (int i = 0, length = hsms.length; i < length; i++) {
				if (null != hsms[i]) {
					try {
						// 必须加锁
						synchronized (hsms[i]) {
							// An SM3 hash of 8 zero bytes in a single package serves as a short
							// round trip to the device.
							hsms[i].SYD_SM3_LongData(new byte[8], null, Consts.PkgNumAll);
							canUse = true;
						}
					} catch (Exception e) {
						// A null entry marks the link dead in the array from getHsms, so the next
						// check tries to reconnect it.
						hsms[i] = null;
						// 断线,下次检查时尝试重连
					}
				} else {
					HsmLinkInfo[] infos = o.getLinkInfos();
					HsmLinkInfo info = infos[i];
					try {
						// Reconnects using the link info at the same index.
						hsms[i] = new SydApi4j().connect(info.getPcIp(), info.getiPort(), null,
								info.getiConnectTimeOut(), info.getiDealTimeOut());
						canUse = true;
					} catch (Exception e) {
						// 网络异常,忽略
					}
				}
			}
			return canUse;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void free(SydApi o) {
		if (null == o) {
			return;
		}
		// Only SydApiBaseFunction values have SYD_Disconnect; other values are left as they are.
		if (o instanceof SydApiBaseFunction) {
			((SydApiBaseFunction) o).SYD_Disconnect();
		}
	}

	@Override
	protected void afterInit(ObjectInPool oip, SydApi value) {
		if (!(value instanceof SydApiBaseFunction)) {
			return;
		}
		SydApiBaseFunction api = (SydApiBaseFunction) value;
		api.setOip(oip);
	}

}

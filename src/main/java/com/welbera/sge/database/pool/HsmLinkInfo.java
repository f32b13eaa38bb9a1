/*
 * Holds the address, port and two timeouts for one hardware security module. It also builds an
 * array of these for several modules that share one connect timeout and split a total processing
 * timeout between them.
 */
package com.welbera.sge.database.pool;

public class HsmLinkInfo {

	private String pcIp;
	private int iPort;
	private int iConnectTimeOut;
	private int iDealTimeOut;

	public HsmLinkInfo(String pcIp, int iPort, int iConnectTimeOut, int iDealTimeOut) {
		this.pcIp = pcIp;
		this.iPort = iPort;
		this.iConnectTimeOut = iConnectTimeOut;
		this.iDealTimeOut = iDealTimeOut;
	}

	public static HsmLinkInfo[] multiHsmLinkInfo(String[] pcIpList, int[] iPortList, int iConnectTimeOut,
			int iAllDealTimeOut) {
		// Null arrays, arrays of different lengths, or a total smaller than the host count are
		// rejected, so each share is at least 1.
		if (null == pcIpList || null == iPortList) {
			throw new IllegalArgumentException("入参错误");
		}
		if (pcIpList.length != iPortList.length) {
			throw new IllegalArgumentException("入参错误");
		}
		if (iAllDealTimeOut < pcIpList.length) {
			throw new IllegalArgumentException("入参错误");
		}
		// Integer division drops the remainder: a total of 10 over 3 hosts gives 3 each.
		int iDealTimeOut = iAllDealTimeOut / pcIpList.length;
		HsmLinkInfo[] hsms = new HsmLinkInfo[pcIpList.length];
		for (int i = 0; i < pcIpList.length; i++) {
			hsms[i] = new HsmLinkInfo(pcIpList[i], iPortList[i], iConnectTimeOut, iDealTimeOut);
		}
		return hsms;
	}

	public String getPcIp() {
		return pcIp;
	}

	public int getiPort() {
		return iPort;
	}

	public int getiConnectTimeOut() {
		return iConnectTimeOut;
	}

	public int getiDealTimeOut() {
		return iDealTimeOut;
	}

}

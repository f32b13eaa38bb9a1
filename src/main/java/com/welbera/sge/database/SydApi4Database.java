/*
 * Overrides the three batch calls so that large batches are split before they reach
 * SydApiBaseFunction. Items are grouped in input order, and a new group starts once 10 entries are
 * held or the next item would push the group's total length past SydApiConfig.BATCH_SIZE. Each
 * group goes to the superclass implementation, and the per-group results are concatenated back in
 * order. Null items are sent as empty arrays, and each item's key and MAC are appended to the same
 * group as its data, so the lists stay aligned.
 */
package com.welbera.sge.database;

import com.welbera.sge.database.pool.HsmLinkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import racal.welbera.main.SydApi4j;

public class SydApi4Database extends SydApiBaseFunction {

	public SydApi4Database() {
		super();
	}
	
	public SydApi4Database(SydApi4j[] hsms, HsmLinkInfo[] linkInfos) {
		super(hsms, linkInfos);
	}

	@Override
	public List<byte[]> SYD_SM4_BatchData(int[] iKeyIndex, List<byte[]> pcData, int iFlag) {
		// Nulls and length mismatches are rejected before grouping, since iKeyIndex[i] is read for
		// every item.
		if (null == iKeyIndex || null == pcData) {
			throw new IllegalArgumentException("批量输入数据为 null");
		}

		if (iKeyIndex.length != pcData.size()) {
			throw new IllegalArgumentException("批量输入数据密钥和数据数量不等");
		}

		if (0 == iKeyIndex.length) {
			return new ArrayList<byte[]>();
		}

		List<List<byte[]>> dataGroups = new ArrayList<List<byte[]>>();
		List<List<Integer>> keyGroups = new ArrayList<List<Integer>>();
		int totalLen = 0;
		List<byte[]> curDataGroup = new ArrayList<byte[]>();
		List<Integer> curKeyGroup = new ArrayList<Integer>();
		byte[] data;
		for (int i = 0; i < pcData.size(); i++) {
			data = pcData.get(i);
			if (null == data) {
				data = new byte[0];//防止为空
			}
			
			// 每组最多10条，且总长度不超过BATCH_SIZE
			if (curDataGroup.size() > 9 || (((totalLen + data.length) > SydApiConfig.BATCH_SIZE))) {
				dataGroups.add(curDataGroup);
				keyGroups.add(curKeyGroup);

				curDataGroup = new ArrayList<byte[]>();
				curKeyGroup = new ArrayList<Integer>();
				totalLen = 0;
			}

			curDataGroup.add(data);
			curKeyGroup.add(iKeyIndex[i]);

			totalLen += data.length;
		}

		// The last group is never flushed inside the loop, so it is added here; because of the
		// early return for zero items, it always holds at least one entry.
		dataGroups.add(curDataGroup);
		keyGroups.add(curKeyGroup);

		List<byte[]> ret = new ArrayList<byte[]>();
		for (int i = 0; i < dataGroups.size(); i++) {
			// Results come back group by group in input order, so ret lines up index for index
			// with pcData, provided each superclass call returns one result per item.
			ret.addAll(super.SYD_SM4_BatchData(toIntArray(keyGroups.get(i)), dataGroups.get(i), iFlag));
		}

		return ret;
	}

	@Override
	public String[] SYD_SM4Mac_BatchData(int[] iKeyIndex, List<byte[]> pcData) {
		if (null == iKeyIndex || null == pcData) {
			throw new IllegalArgumentException("批量输入数据为 null");
		}

		if (iKeyIndex.length != pcData.size()) {
			throw new IllegalArgumentException("批量输入数据密钥和数据数量不等");
		}

		if (0 == iKeyIndex.length) {
			return new String[0];
		}

		List<List<byte[]>> dataGroups = new ArrayList<List<byte[]>>();
		List<List<Integer>> keyGroups = new ArrayList<List<Integer>>();
		int totalLen = 0;
		List<byte[]> curDataGroup = new ArrayList<byte[]>();
		List<Integer> curKeyGroup = new ArrayList<Integer>();
		byte[] data;
		for (int i = 0; i < pcData.size(); i++) {
			data = pcData.get(i);
			if (null == data) {
				data = new byte[0];
			}
			
			// Same grouping as in SYD_SM4_BatchData, here feeding MAC generation.
			if (curDataGroup.size() > 9 || (((totalLen + data.length) > SydApiConfig.BATCH_SIZE))) {
				dataGroups.add(curDataGroup);
				keyGroups.add(curKeyGroup);

				curDataGroup = new ArrayList<byte[]>();
				curKeyGroup = new ArrayList<Integer>();
				totalLen = 0;
			}

			curDataGroup.add(data);
			curKeyGroup.add(iKeyIndex[i]);

			totalLen += data.length;
		}

		dataGroups.add(curDataGroup);
		keyGroups.add(curKeyGroup);

		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < dataGroups.size(); i++) {
			String[] macs = super.SYD_SM4Mac_BatchData(toIntArray(keyGroups.get(i)), dataGroups.get(i));
			ret.addAll(Arrays.asList(macs));
		}

		return ret.toArray(new String[0]);
	}

	@Override
	public boolean[] SYD_SM4Mac_BatchData(int[] iKeyIndex, List<byte[]> pcData, String[] pcMac) {
		// pcMac needs at least pcData.size() entries, because it is read by index alongside pcData
		// below.
		if (null == iKeyIndex || null == pcData) {
			throw new IllegalArgumentException("批量输入数据为 null");
		}

		if (iKeyIndex.length != pcData.size()) {
			throw new IllegalArgumentException("批量输入数据密钥和数据数量不等");
		}

		if (0 == iKeyIndex.length) {
			return new boolean[0];
		}

		List<List<byte[]>> dataGroups = new ArrayList<List<byte[]>>();
		List<List<Integer>> keyGroups = new ArrayList<List<Integer>>();
		List<List<String>> macGroups = new ArrayList<List<String>>();
		int totalLen = 0;
		List<byte[]> curDataGroup = new ArrayList<byte[]>();
		List<Integer> curKeyGroup = new ArrayList<Integer>();
		List<String> curMacGroup = new ArrayList<String>();
		byte[] data;
		for (int i = 0; i < pcData.size(); i++) {
			data = pcData.get(i);
			if (null == data) {
				data = new byte[0];
			}
			
			if (curDataGroup.size() > 9 || (((totalLen + data.length) > SydApiConfig.BATCH_SIZE))) {
				dataGroups.add(curDataGroup);
				keyGroups.add(curKeyGroup);
				macGroups.add(curMacGroup);

				curDataGroup = new ArrayList<byte[]>();
				curKeyGroup = new ArrayList<Integer>();
				curMacGroup = new ArrayList<String>();
				totalLen = 0;
			}

			curDataGroup.add(data);
			curKeyGroup.add(iKeyIndex[i]);
			curMacGroup.add(pcMac[i]);

			totalLen += data.length;
		}

		dataGroups.add(curDataGroup);
		keyGroups.add(curKeyGroup);
		macGroups.add(curMacGroup);

		List<Boolean> ret = new ArrayList<Boolean>();
		for (int i = 0; i < dataGroups.size(); i++) {
			// Each group's MACs are turned into an array so the superclass receives keys, data and
			// MACs aligned position by position.
			boolean[] rets = super.SYD_SM4Mac_BatchData(toIntArray(keyGroups.get(i)), dataGroups.get(i), macGroups.get(i).toArray(new String[0]));
			for (boolean r : rets) {
				ret.add(r);
			}
		}

		return toBoolArray(ret);
	}
}

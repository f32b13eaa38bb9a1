/*
 * Buffers pushed byte arrays in FIFO order and returns unread bytes as one contiguous block. index
 * (read offset in the head array) and length (total unread bytes) are updated together on every
 * pop.
 */
package com.welbera.sge.bytes;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BytesQueue {
	private List<byte[]> queue;
	private int index;
	private int length;

	public BytesQueue() {
		this.queue = new LinkedList<byte[]>();
		this.index = 0;
		this.length = 0;
	}

	public int getLength() {
		return length;
	}

	public void push(byte[] datas) {
		if (null == datas) {
			return;
		}

		if (datas.length == 0) {
			return;
		}

		// Keeps length from overflowing int; null and empty arrays were already ignored above.
		if (datas.length > (Integer.MAX_VALUE - length)) {
			throw new IllegalArgumentException("too big");
		}

		queue.add(datas);
		length += datas.length;
	}

	//取出除保留长度外、按multiple整倍数截取的数据，不足时返回空数组
	public byte[] pop(int multiple, int reserve) {
		if (length <= reserve) {
			return new byte[0];
		}

		int len = length - reserve;
		// Example: length 10, reserve 3, multiple 4 gives len 7 and remainder 3, so 4 bytes are
		// returned and 6 kept; a multiple of 0 throws ArithmeticException here.
		int remainder = len % multiple;
		len -= remainder;
		if (0 == len) {
			return new byte[0];
		}

		byte[] data = null;
		int dataIndex = 0;
		int needLen = len;
		boolean isFirst = true;
		for (Iterator<byte[]> it = queue.iterator(); it.hasNext();) {
			byte[] q = it.next();
			if (isFirst) {
				isFirst = false;
				// When the untouched head array is exactly the size needed, that same array is
				// returned without copying.
				if (0 == this.index && q.length == needLen) {//恰好有一段合适长的data
					queue.remove(0);
					this.index = 0;
					this.length -= needLen;
					return q;
				}
				data = new byte[needLen];
			}

			// Bytes still unread in this array; index is non-zero only for the first array
			// visited.
			int hasLen = q.length - this.index;
			if (hasLen == needLen) {
				System.arraycopy(q, this.index, data, dataIndex, needLen);
				it.remove();
				this.index = 0;
				this.length -= needLen;
				return data;
			}

			if (hasLen > needLen) {
				System.arraycopy(q, this.index, data, dataIndex, needLen);
				this.index += needLen;
				this.length -= needLen;
				return data;
			}

			System.arraycopy(q, this.index, data, dataIndex, hasLen);
			it.remove();
			this.index = 0;
			this.length -= hasLen;
			dataIndex += hasLen;
			needLen = len - dataIndex;

			if (0 == needLen) {
				return data;
			}
		}

		throw new RuntimeException("pop error");
	}

	public byte[] pop(int reserve) {
		return pop(1, reserve);
	}

	public byte[] pop() {
		return pop(1, 0);
	}
}

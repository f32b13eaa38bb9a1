/*
 * Streams data through the hardware SM4 long-data call, keeping unsent bytes between update calls
 * so that each send carries whole 16-byte blocks, and finish sends what is left. All state lives
 * in the instance: sourceWrap holds unsent bytes, iPkgNum moves from head to middle after the
 * first send and to all or tail in finish, and is_finished stops further use. With the ECB_ENC
 * flag, update sends every complete block at once; with any other flag it also holds back the last
 * full block, so the final block always reaches finish. Call update any number of times, then
 * finish once.
 */
package com.welbera.sge.database;

import com.welbera.SydApiException;

import java.nio.ByteBuffer;

public class SydSM4Backup implements ISM4 {
	
	private SydApi api;
	//密钥索引号
	private int iKeyIndex;
	//本次送入加密机的数据
	private byte[] pcdataResult = new byte[0];
	//分包标志：1-首包 2-后续包 0-仅一包 3-最后一包
	private int iPkgNum = Consts.PkgNumHead;
	//加解密标志
	private int iFlag;
	//是否结束做标识
	private boolean is_finished = false;
	private byte[] dataResult = new byte[0];
	//存储过程数据
	ByteBuffer sourceWrap = ByteBuffer.wrap(new byte[0]);
	

	public SydSM4Backup(SydApi api, int iKeyIndex, int endeFlag) {
		super();
		this.api = api;
		this.iFlag = endeFlag;
		this.iKeyIndex = iKeyIndex;
	}


	@Override
	public byte[] update(byte[] pcData) {
		pcdataResult = pcData;
		// Null or empty input returns an empty array before the finished check, so it never
		// throws, even after finish.
		if(null == pcData || pcData.length == 0) {
			return new byte[0];
		}
		
		int plength = pcData.length;
		if(is_finished) {
			throw new SydApiException(32775);
		}
		// Each call accepts at most 0xFE0 (4064) bytes; larger input throws before the cache or
		// package flag changes.
		if(plength >  0xFE0) {
			throw new SydApiException(32774);
		}
		if(iFlag == Consts.ECB_ENC) {
			//无缓存的过程数据
			if (0 == sourceWrap.array().length) {
				//整条数据不够16位
				if(plength < 16) {
					// With nothing cached and under 16 bytes of input, the whole input becomes the
					// cache and nothing is sent.
					ByteBuffer bufferResult = ByteBuffer.allocate(sourceWrap.array().length+ plength);
					bufferResult.put(sourceWrap);
					bufferResult.put(pcData);
					sourceWrap = bufferResult;
					return new byte[0];
				}
				
				//不够16整数倍情况下，原数据
				if(plength%16 !=0) {
					ByteBuffer buffer = ByteBuffer.wrap(pcData);
					int remainder = plength % 16;
					int intercept = plength - remainder;
					
					byte[] bytes = new byte[intercept];
					ByteBuffer byteBuffer = buffer.get(bytes,0,intercept);
					
					byte[] bytes1 = new byte[remainder];
					byteBuffer.get(bytes1);
					
					pcdataResult = bytes;
					
					ByteBuffer bufferResult = ByteBuffer.allocate(sourceWrap.array().length+ remainder);
					bufferResult.put(bytes1);
					
					sourceWrap = bufferResult;
				}
				byte[] bytes = api.SYD_SM4_LongData(iKeyIndex,pcdataResult,iPkgNum, iFlag);
				//调用接口，使用第一次传值，在上一次 result 数据基础上，本次加密数据 sym_buf
				iPkgNum=Consts.PkgNumMiddle;
				return bytes;
			}else {
				//本次数据及过程数据不足16字节
				if(16 > pcData.length + sourceWrap.array().length ) {
					ByteBuffer bufferResult = ByteBuffer.allocate(sourceWrap.array().length + plength );
					bufferResult.put(sourceWrap.array());
					bufferResult.put(pcData);
					sourceWrap = bufferResult;
					return new byte[0];
				}else if((pcData.length + sourceWrap.array().length)%16 ==0) {
					ByteBuffer bufferResult = ByteBuffer.allocate(sourceWrap.array().length + plength );
					bufferResult.put(sourceWrap.array());
					bufferResult.put(pcData);
					byte[] bytes = SydSM4Mac.bytebuffer2ByteArray(bufferResult);
					// 过程数据已全部送出，清空缓存
					sourceWrap = ByteBuffer.wrap(new byte[0]);
					byte[] bytes1 = api.SYD_SM4_LongData(iKeyIndex,bytes, iPkgNum, iFlag);
					//调用接口，使用第一次传值，在上一次 result 数据基础上，本次加密数据 sym_buf
					iPkgNum=Consts.PkgNumMiddle;
					return bytes1;
				}else {
					// Otherwise the combined bytes are split: 4 cached plus 30 new makes 34, so 32
					// are sent and 2 stay cached.
					ByteBuffer bufferResult = ByteBuffer.allocate(sourceWrap.array().length + plength );
					bufferResult.put(sourceWrap.array());
					bufferResult.put(pcData);
					
					byte[] bytes = SydSM4Mac.bytebuffer2ByteArray(bufferResult);
					ByteBuffer buffer2 = ByteBuffer.wrap(bytes);
					
					int remainder = bytes.length % 16;
					int intercept = bytes.length - remainder;
					
					byte[] pcdataByte = new byte[intercept];
					ByteBuffer byteBuffer = buffer2.get(pcdataByte,0,intercept);
					
					byte[] bytes1 = new byte[remainder];
					byteBuffer.get(bytes1);
					pcdataResult = pcdataByte;
					
					ByteBuffer bufferResults = ByteBuffer.allocate(remainder);
					bufferResults.put(bytes1);
					sourceWrap = bufferResults;
					
					byte[] bytes2 = api.SYD_SM4_LongData(iKeyIndex,pcdataResult, iPkgNum, iFlag);
					iPkgNum=Consts.PkgNumMiddle;
					return bytes2;
				}
				
			}
		}
		
		//sym_buf :最后一包本次需加密的数据及数据长度，当 SM4_LongData 接口的处理标识为后续数据时，该处数据必须为16的倍数
		//  步骤1，组成要加密的数据
		// 上一次加密的数据 + 本次加密的
		ByteBuffer nSourceWrap = ByteBuffer.allocate(sourceWrap.array().length + pcData.length);
		// For every flag other than ECB_ENC, the input is always appended to the cache first.
		byte[] waitData = this.sourceWrap.array();
		nSourceWrap.put(waitData);
		nSourceWrap.put(pcData);
		sourceWrap = nSourceWrap;
		
		
		// 步骤2，查看当事加密数据长度
		int totalLen = this.sourceWrap.array().length; //当前加密数据长度
		//未满32个字节，不进行运算，继续存buff
		if (totalLen / 16 < 2) {
			// With fewer than 32 buffered bytes, nothing is sent yet.
			return new byte[0];
		}
		
		//余数
		int com1 = totalLen % 16;
		// 步骤3 将可运算的数据提取出来 = 当前总数据长度 - 余数位 - 16
		int sendBuffLen = totalLen - com1 - 16;//保留最后一个分组及余数
		// For example, 40 bytes give com1 8 and sendBuffLen 40-8-16=16, so 16 bytes are sent and
		// 24 (one full block plus 8 leftover) stay cached.
		byte[] sendBuff = new byte[sendBuffLen];
		// The puts above left the position at the end, so it must be reset before reading.
		sourceWrap.position(0);
		sourceWrap.get(sendBuff, 0, sendBuff.length);
		
		// 步骤4 将余数保留在 sourceWrap 中,方便下一轮使用
		// currLen 为不在 sendBuff 中的字节个数
		int currLen = totalLen - sendBuffLen;
		byte[] waitBuff = new byte[currLen];
		sourceWrap.get(waitBuff, 0, waitBuff.length);
		sourceWrap = ByteBuffer.wrap(waitBuff);
		
		//步骤5，进行运算
		byte[] bytes2 = api.SYD_SM4_LongData(iKeyIndex, sendBuff, iPkgNum, iFlag);
		//指示 iPkgNum = 2; 表示不是第一条数据
		iPkgNum=Consts.PkgNumMiddle;
		return bytes2;
	}

	@Override
	public byte[] finish() {
		if(is_finished) {
			throw new SydApiException(32775);
		}
		// The flag is set before the device call, so a failing final send still leaves the object
		// finished.
		is_finished = true;

		// Head means nothing was sent yet, so this flush is the only package; middle means it
		// closes a sequence.
		if (Consts.PkgNumHead == iPkgNum){
			iPkgNum = Consts.PkgNumAll;
		}else if (Consts.PkgNumMiddle == iPkgNum){

			iPkgNum = Consts.PkgNumTail;
		}
		if (iFlag == Consts.ECB_DEC){
            // Both branches send the whole remaining cache, which may be shorter than 16 or not a
            // multiple of it, and then drop it.
            byte[] bytes = api.SYD_SM4_LongData(iKeyIndex, sourceWrap.array(), iPkgNum, iFlag);
            sourceWrap = null;
            return bytes;
        }else{
            //数据结束，将剩余的数据全部送出，此时可小于 16 或者 不是 16 的倍数
            byte[] bytes = api.SYD_SM4_LongData(iKeyIndex, sourceWrap.array(), iPkgNum, iFlag);
            sourceWrap = null;
            return bytes;
        }
	}
	
	
	/**
	 * Copies the cache bytes from its current position onward, then pcData, and leaves the
	 * position at the end, as bytebuffer2ByteArray expects before it flips.
	 */
	public  ByteBuffer bufferResult(int plength,byte[] pcData) {
		ByteBuffer bufferResult = ByteBuffer.allocate(sourceWrap.array().length+ plength);
		bufferResult.put(sourceWrap);
		bufferResult.put(pcData);
		return bufferResult;
	}
}

/*
 * Computes an SM4 MAC over data fed in pieces, chaining each device call through the process data
 * the previous call returned. update queues input in a BytesQueue and sends once at least 16 bytes
 * are available, keeping the pcProcData from each reply for the next call. disget sends whatever
 * remains as the final or only package and returns the MAC from that reply. iPkgNum goes from head
 * to middle, then to all or tail; is_finished allows disget only once and rejects later update
 * data.
 */
package com.welbera.sge.database;

import com.welbera.SydApiException;
import com.welbera.sge.bytes.BytesQueue;

import java.nio.ByteBuffer;

public class SydSM4Mac implements ISM4Mac {

    /**
     * 加密机操作模块
     * */
    private final SydApi api;

    /**
     * 密钥索引号，用HSM算法进行MAC运算时必须通过key/mk存储单元指定MAC的密钥
     * */
    private final int iKeyIndex;

    /**
     * 过程数据
     * */
    private String pcProcData;

    /**
     * MAC值
     * */
    private String pcMac;

    /**
     * 分包标志：
     *      1-首包
     *      2-后续包
     *      0-仅一包
     *      3-最后一包
     * */
    private int iPkgNum = Consts.PkgNumHead;

    private boolean is_finished;

    private BytesQueue queue = new BytesQueue();


    public SydSM4Mac(SydApi api, int iKeyIndex) {
        this.api = api;
        this.iKeyIndex = iKeyIndex;
        this.pcProcData = null;
    }

    /**
     * @param {byte[]} pcData
     */
    @Override
    public void update(byte[] pcData) {
        // Null or empty input returns before the finished check, so it is accepted even after
        // disget.
        if (null == pcData || 0 == pcData.length){
            return;
        }

        int length = pcData.length;
        byte[] pcdataResult = pcData;
        if (is_finished) {
            throw new SydApiException(32775);
        }
        // Each call is capped at 0xFE0 bytes, the same limit as the encryption stream.
        if (length >  0xFE0) {
            throw new SydApiException(32774);
        }

        //队列中无缓存数据
        if (0 == queue.getLength() ){

            //整条数据不够16位
            if(length < 16) {
                queue.push(pcData);
                return;
            }

            //不够16整数倍情况下，原数据
            if(length%16 !=0) {
                queue.push(pcData);
                byte[] pop = queue.pop(16, 0);
                pcdataResult = pop;
            }

            // When pcMac is non-empty it is passed as an extra argument; either way, the new
            // process data replaces the old and the flag becomes middle.
            if (null != pcMac && !"".equals(pcMac)){
                pcProcData = api.SYD_SM4Mac_LongData(iKeyIndex,pcdataResult, iPkgNum, pcProcData, pcMac).getProcData();
                iPkgNum = Consts.PkgNumMiddle;
            }else {
                pcProcData = api.SYD_SM4Mac_LongData(iKeyIndex,pcdataResult, iPkgNum, pcProcData).getProcData();
                iPkgNum = Consts.PkgNumMiddle;
            }

            //队列中有缓存数据
        }else {

            //本次数据及缓存数据不足16字节
            if(16 > pcData.length + queue.getLength() ) {
                queue.push(pcData);
                return;
            }

            queue.push(pcData);
            byte[] pop = queue.pop(16, 0);
            if (null != pcMac && !"".equals(pcMac)){
                pcProcData = api.SYD_SM4Mac_LongData(iKeyIndex,pop, iPkgNum, pcProcData, pcMac).getProcData();
                iPkgNum = Consts.PkgNumMiddle;
            }else {
                pcProcData = api.SYD_SM4Mac_LongData(iKeyIndex,pop, iPkgNum, pcProcData).getProcData();
                iPkgNum = Consts.PkgNumMiddle;
            }
        }


    }

    @Override
    public String disget() {
        if (is_finished) {
            throw new SydApiException(32775);
        }
        is_finished = true;

        if(Consts.PkgNumHead == iPkgNum){
            iPkgNum = Consts.PkgNumAll;
        }else if (Consts.PkgNumMiddle == iPkgNum) {
            iPkgNum = Consts.PkgNumTail;
        }

        // pop() with no arguments takes everything left for the last package, and getData rather
        // than getProcData carries the result.
        byte[] pop = queue.pop();
        return api.SYD_SM4Mac_LongData(iKeyIndex, pop, iPkgNum, pcProcData).getData();
    }


    /**
     * ByteBuffer转byte[]
     * @param buffer ByteBuffer
     * @return byte[]
     */
    public static byte[] bytebuffer2ByteArray(ByteBuffer buffer) {
        // After the puts, the position sits at the end; flip makes limit the written count and
        // position zero. For example, 20 bytes put into a 20-byte buffer yield a 20-byte array.
        buffer.flip(); // 锁定空间大小
        //获取数据
        int len = buffer.limit() - buffer.position();
        byte[] bytes = new byte[len];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buffer.get();
        }
        return bytes;
    }

}

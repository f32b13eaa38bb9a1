/*
 * Encrypts or decrypts a stream with SM4 through SYD_SM4_LongData, buffering input in a BytesQueue
 * and sending what the queue yields. The first call that sends data uses PkgNumHead, and every
 * later send uses PkgNumMiddle. finish sends the remainder as PkgNumTail, or as PkgNumAll if
 * nothing was sent yet, after which update and finish throw 32775.
 */
package com.welbera.sge.database;

import com.welbera.SydApiException;
import com.welbera.sge.bytes.BytesQueue;

public class SydSM4 implements ISM4 {
    private SydApi api;
    private int iPkgNum = Consts.PkgNumHead;
    private int iFlag;
    private int iKeyIndex;
    private boolean is_finished = false;
    private byte[] dataResult =new byte[0];
    private BytesQueue queue;
    /**
     * Holds the bytes to send on the next call; it starts as the caller's input and is replaced by
     * the queue's output whenever input is buffered.
     */
    private byte[] pcdataResult= new byte[0];

    public SydSM4(SydApi api, int iKeyIndex, int endeFlag){
        this.queue = new BytesQueue();
        this.api = api;
        this.iFlag = endeFlag;
        this.iKeyIndex= iKeyIndex;
    }

    @Override
    public byte[] update(byte[] pcData){
        pcdataResult=pcData;
        // Null or empty input returns nothing and is checked before the finished state, so it does
        // not throw even after finish.
        if (null == pcData || pcData.length==0) {
            return new byte[0];
        }
        int plength = pcData.length;
        if (is_finished) {
            throw new SydApiException(32775);
        }
        if (plength > 4064) {
            throw new SydApiException(32774);
        }

        if(iFlag==Consts.ECB_ENC){

            if(0 == queue.getLength()){

                if (plength < 16) {
                    queue.push(pcData);
                    pcdataResult = queue.pop(16, 0);
                    return new byte[0];
                }
                if (plength % 16 != 0) {
                    queue.push(pcData);
                    pcdataResult = queue.pop(16,0);
                }
                byte[] bytes = api.SYD_SM4_LongData(this.iKeyIndex, pcdataResult, this.iPkgNum, this.iFlag);
                iPkgNum=Consts.PkgNumMiddle;
               return bytes;
            }  else {

                if (16 > pcData.length+queue.getLength()) {
                    queue.push(pcData);
                    return new byte[0];
                } else {
                    queue.push(pcData);
                    byte[] pop = queue.pop(16,0);
                    byte[] blockBytes = api.SYD_SM4_LongData(this.iKeyIndex, pop, this.iPkgNum, this.iFlag);
                    iPkgNum=Consts.PkgNumMiddle;
                    return blockBytes;
                }
            }

        } else {
            queue.push(pcData);
            // Flags other than ECB_ENC wait until the queue holds at least 32 bytes: feeding 20
            // and then 20 bytes returns nothing the first time and sends on the second call (40 /
            // 16 = 2).
            if (queue.getLength() / 16 >= 2) {
                byte[] pop = queue.pop(16,16);
                byte[] blockBytes = api.SYD_SM4_LongData(this.iKeyIndex, pop, this.iPkgNum, this.iFlag);
                iPkgNum=Consts.PkgNumMiddle;
                return blockBytes;
            }

        }


        return new byte[0];
    }

    @Override
    public byte[] finish(){

        if(is_finished){
            throw new SydApiException(32775);
        }
        is_finished = true;
        if(Consts.PkgNumHead == this.iPkgNum){//全部数据一次传入
            this.iPkgNum = Consts.PkgNumAll;
        }else if(Consts.PkgNumMiddle == this.iPkgNum){//最后一包
            this.iPkgNum = Consts.PkgNumTail;
        }
        byte[] pop = queue.pop();

        byte[] bytes = api.SYD_SM4_LongData(this.iKeyIndex, pop, this.iPkgNum, this.iFlag);
        queue=null;
        return bytes;

    }
}

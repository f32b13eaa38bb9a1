/*
 * Computes an SM3 digest incrementally through SYD_SM3_Hash_LongData. The first update uses
 * PkgNumHead, and later updates pass the stored intermediate state back with PkgNumMiddle. digest
 * closes with PkgNumTail, or with PkgNumAll when update was never called. After digest, every
 * further call throws SydApiException 32775.
 */
package com.welbera.sge.database;

import com.welbera.SydApiException;

/**
 * SM3 运算
 */
public class SydSM3 implements ISM3 {
    private boolean is_finished = false;
    private SydApi api;
    private String pcProcData;

    public SydSM3(SydApi sydApi){
        api= sydApi;
    }

    @Override
    public void update(byte[] pcData){
        if(is_finished){
            throw new SydApiException(32775);
        }
        // Null or empty input still makes a call, sending an empty chunk.
        if(null == pcData || 0 == pcData.length){
            pcData = new byte[0];
        }
        if(pcData.length > 4064){
            throw new IllegalArgumentException();
        }
        if(null == pcProcData){
            pcProcData = api.SYD_SM3_Hash_LongData(pcData, Consts.PkgNumHead, null).getProcData();
        }else{
            pcProcData = api.SYD_SM3_Hash_LongData(pcData,Consts.PkgNumMiddle,pcProcData).getProcData();
        }
    }

    @Override
    public String digest(){
        if(is_finished){
            throw new SydApiException(32775);
        }
        is_finished = true;
        if(null == pcProcData){
            return api.SYD_SM3_Hash_LongData(new byte[0],Consts.PkgNumAll,null).getData();
        }else{
            return api.SYD_SM3_Hash_LongData(new byte[0],Consts.PkgNumTail,pcProcData).getData();
        }
    }
}

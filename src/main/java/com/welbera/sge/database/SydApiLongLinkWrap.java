/*
 * Implements SydApi for long-lived connections by wrapping each call in a Callable that runs the
 * same method on the SydApi returned by builder.get(). The wrapper hands that Callable to the
 * builder's getLongLinkWorks().fTask and blocks on the returned FutureTask. In these task-based
 * methods, any exception raised while waiting is rethrown as SydApiException 49409, with the
 * original exception as its cause. The three batch methods split their input into groups of up to
 * ten items, limited in bytes by SydApiConfig.BATCH_SIZE. They create one task per group before
 * waiting on any, then join the group results in input order. The init methods return streaming
 * SM3, SM4 and MAC objects bound to this wrapper, so each of their chunk calls takes the same task
 * path.
 */
package com.welbera.sge.database;

import com.welbera.SydApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class SydApiLongLinkWrap implements SydApi{
    /**
     * Supplies both the task factory (getLongLinkWorks) and, inside each task, the SydApi that
     * does the work; it is read on every call and only assigned in the constructor.
     */
    private SydApiBuilder builder;

    public SydApiLongLinkWrap(SydApiBuilder builder){
        this.builder=builder;
    }

    /**
     * This wrapper offers no short-connect path, so any caller gets UnsupportedOperationException
     * instead of a connection.
     */
    @Override
    public SydApi SYD_Short_Connect_Ex(String[] pcIpList, int[] iPortList, int iConnectTimeOut, int iDealTimeOut) {
        throw new UnsupportedOperationException("此对象为长连接专用");
    }

    /**
     * Does nothing here; this class keeps no connection of its own, only the builder, so there is
     * nothing to close at this level.
     */
    @Override
    public void SYD_Disconnect_Ex() {
    }

    /**
     * The calling thread blocks in get() until the task completes; ExecutionException,
     * interruption or any runtime failure all end up as SydApiException 49409.
     */
    @Override
    public String SYD_SM3_Hash_ShortData(final byte[] pcData){
        // pcData is captured by reference in the anonymous Callable, so changes made to the array
        // before the task runs change what is hashed.
        FutureTask<String> task =this.builder.getLongLinkWorks().fTask(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // builder.get() is evaluated inside the task, not in the caller, so the SydApi
                // that serves the request is obtained when the task executes.
                return builder.get().SYD_SM3_Hash_ShortData(pcData);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    /**
     * iPkgNum and pcProcData are forwarded unchanged; SydSM3 reads the returned pair's getProcData
     * as state for its next call and getData as the final digest.
     */
    @Override
    public LongDataReturn<String,String> SYD_SM3_Hash_LongData(final byte[] pcData, final int iPkgNum, final String pcProcData){
        FutureTask<LongDataReturn<String,String>> task =this.builder.getLongLinkWorks().fTask(new Callable<LongDataReturn<String,String>>() {
            @Override
            public LongDataReturn<String,String> call() throws Exception {
                return builder.get().SYD_SM3_Hash_LongData(pcData,iPkgNum,pcProcData);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    @Override
    public byte[] SYD_SM4_ShortData(final int iKeyIndex, final byte[] pcData, final int iFlag){
        FutureTask<byte[]> task =this.builder.getLongLinkWorks().fTask(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return builder.get().SYD_SM4_ShortData(iKeyIndex,pcData,iFlag);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    /**
     * SydSM4 calls this for each chunk it sends and for its final call, passing PkgNumHead,
     * PkgNumMiddle, PkgNumTail or PkgNumAll as iPkgNum.
     */
    @Override
    public byte[] SYD_SM4_LongData(final int iKeyIndex, final byte[] pcData, final int iPkgNum, final int iFlag){
        FutureTask<byte[]> task =this.builder.getLongLinkWorks().fTask(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return builder.get().SYD_SM4_LongData(iKeyIndex,pcData,iPkgNum,iFlag);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    @Override
    public LongDataReturn<String,String> SYD_SM4Mac_LongData(final int iKeyIndex, final byte[] pcData, final int iPkgNum, final String pcProcData){
        FutureTask<LongDataReturn<String,String>> task =this.builder.getLongLinkWorks().fTask(new Callable<LongDataReturn<String,String>>() {
            @Override
            public LongDataReturn<String,String> call() throws Exception {
                return builder.get().SYD_SM4Mac_LongData(iKeyIndex,pcData,iPkgNum,pcProcData);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    @Override
    public LongDataReturn<String,Boolean> SYD_SM4Mac_LongData(final int iKeyIndex, final byte[] pcData, final int iPkgNum, final String pcProcData, final String pcMac){
        FutureTask<LongDataReturn<String,Boolean>> task =this.builder.getLongLinkWorks().fTask(new Callable<LongDataReturn<String,Boolean>>() {
            @Override
            public LongDataReturn<String,Boolean> call() throws Exception {
                return builder.get().SYD_SM4Mac_LongData(iKeyIndex,pcData,iPkgNum,pcProcData,pcMac);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    @Override
    public String SYD_SM4Mac_ShortData(final int iKeyIndex, final byte[] pcData){
        FutureTask<String> task =this.builder.getLongLinkWorks().fTask(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return builder.get().SYD_SM4Mac_ShortData(iKeyIndex,pcData);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    /**
     * The task's Boolean is unboxed inside the try, so a null result from the delegate would also
     * surface as SydApiException 49409.
     */
    @Override
    public boolean SYD_SM4Mac_ShortData(final int iKeyIndex, final byte[] pcData, final String pcMac){
        FutureTask<Boolean> task =this.builder.getLongLinkWorks().fTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return builder.get().SYD_SM4Mac_ShortData(iKeyIndex,pcData,pcMac);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    @Override
    public DataAndMac SYD_SM4_EncryptAndMac_ShortData(final int iEncKeyIndex, final int iMacKeyIndex, final byte[] pcData){
        FutureTask<DataAndMac> task =this.builder.getLongLinkWorks().fTask(new Callable<DataAndMac>() {
            @Override
            public DataAndMac call() throws Exception {
                return builder.get().SYD_SM4_EncryptAndMac_ShortData(iEncKeyIndex,iMacKeyIndex,pcData);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    @Override
    public DataAndMacCheck SYD_SM4_CheckMacAndDecrypt_ShortData(final int iEncKeyIndex, final int iMacKeyIndex, final byte[] pcData, final String mac){
        FutureTask<DataAndMacCheck> task =this.builder.getLongLinkWorks().fTask(new Callable<DataAndMacCheck>() {
            @Override
            public DataAndMacCheck call() throws Exception {
                return builder.get().SYD_SM4_CheckMacAndDecrypt_ShortData(iEncKeyIndex,iMacKeyIndex,pcData,mac);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    /**
     * Unlike the SM4 and MAC batch methods further down, this batch is sent whole as one task,
     * with no grouping or input checks here.
     */
    @Override
    public List<DataAndMac> SYD_SM4_EncryptAndMac_BatchData(final int[] iEncKeyIndex, final int[] iMacKeyIndex, final List<byte[]> pcData){
        FutureTask<List<DataAndMac>> task =this.builder.getLongLinkWorks().fTask(new Callable<List<DataAndMac>>() {
            @Override
            public List<DataAndMac> call() throws Exception {
                return builder.get().SYD_SM4_EncryptAndMac_BatchData(iEncKeyIndex,iMacKeyIndex,pcData);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    @Override
    public List<DataAndMacCheck> SYD_SM4_CheckMacAndDecrypt_BatchData(final int[] iEncKeyIndex, final int[] iMacKeyIndex, final List<DataAndMac> pcData){
        FutureTask<List<DataAndMacCheck>> task =this.builder.getLongLinkWorks().fTask(new Callable<List<DataAndMacCheck>>() {
            @Override
            public List<DataAndMacCheck> call() throws Exception {
                return builder.get().SYD_SM4_CheckMacAndDecrypt_BatchData(iEncKeyIndex,iMacKeyIndex,pcData);
            }
        });
        try {
            return task.get();
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    /**
     * ende is passed through as SydSM4's flag; SydSM4 handles Consts.ECB_ENC on one path and every
     * other value on another.
     */
    @Override
    public ISM4 initSM4(int iKeyIndex, int ende){
        return new SydSM4(this,iKeyIndex,ende);
    }

    /**
     * Each call creates a fresh SydSM3 with its own state, so separate digests on one wrapper do
     * not share intermediate data.
     */
    @Override
    public ISM3 initSM3(){
        return new SydSM3(this);
    }
    @Override
    public ISM4Mac initSM4Mac(int iKeyIndex){
        return new SydSM4Mac(this,iKeyIndex);
    }

    /**
     * Each group becomes one SYD_SM4_BatchData call on a delegate, and the outputs are
     * concatenated so the i-th result still belongs to the i-th input.
     */
    @Override
    public List<byte[]> SYD_SM4_BatchData(final int[] iKeyIndex, final List<byte[]> pcData, final int iFlag){
        //过滤输入数据
        if(null == iKeyIndex || null == pcData){
            throw new IllegalArgumentException("批量输入数据为 null");
        }
        // Keys and data must pair one to one; a mismatch fails before any task is created.
        if(iKeyIndex.length != pcData.size()){
            throw new IllegalArgumentException("批量输入数据密钥和数据数量不等");
        }
        //空数据处理
        if(0 == iKeyIndex.length){
            return new ArrayList<>();
        }
        //过滤输入数据完成
        //按每组最多10条、最大7680字节切割
        List<List<byte[]>> dataGroups = new ArrayList<>();
        List<List<Integer>> keyGroups = new ArrayList<>();
        int totalLen = 0;
        List<byte[]> curDataGroup = new ArrayList<>();
        List<Integer> curKeyGroup = new ArrayList<>();
        // A null entry counts as zero bytes. With items too small to reach the byte limit, 25
        // inputs give groups of 10, 10 and 5, because a group is closed once it already holds 10.
        for (int i = 0; i<pcData.size(); i++) {
            byte[] data = pcData.get(i);
            if(null == data){
                data = new byte[0];
            }
            // The current group is closed before adding this item when it already has 10 entries
            // or this item would push its byte total past SydApiConfig.BATCH_SIZE; the item then
            // opens the next group with totalLen reset to 0.
            if(curDataGroup.size()>9 ||totalLen+data.length>SydApiConfig.BATCH_SIZE){
                dataGroups.add(curDataGroup);
                keyGroups.add(curKeyGroup);
                curDataGroup = new ArrayList<>();
                curKeyGroup = new ArrayList<>();
                totalLen = 0;
            }
            curDataGroup.add(data);
            curKeyGroup.add(iKeyIndex[i]);
            totalLen+=data.length;
        }
        // The last open group is added after the loop; since the input is non-empty here, it holds
        // at least the final item.
        dataGroups.add(curDataGroup);
        keyGroups.add(curKeyGroup);

        //开始并行运算
        List<FutureTask<List<byte[]>>> tasks = new ArrayList<>();
        // Every group's task is created before any get() call, so waiting on one group never
        // delays creating the others.
        for (int i = 0;i<dataGroups.size();i++) {
            // The anonymous Callable can only capture effectively final locals, so the loop index
            // is copied; keyGroups and dataGroups qualify because they are never reassigned.
            final int finalI = i;
            FutureTask<List<byte[]>> task =this.builder.getLongLinkWorks().fTask(new Callable<List<byte[]>>() {
                @Override
                public List<byte[]> call() throws Exception {
                    SydApi api = builder.get();
                    // toIntArray turns the group's boxed key list into the int[] the delegate
                    // expects.
                    return api.SYD_SM4_BatchData(SydApiBaseFunction.toIntArray(keyGroups.get(finalI)),dataGroups.get(finalI),iFlag);
                }
            });
            tasks.add(task);
        }
        //组装结果
        try {
            List<byte[]> ret = new ArrayList<>();
            // Waiting in task order keeps the output in input order even if later groups finish
            // first; the first failing group aborts the call and discards results already
            // collected.
            for (FutureTask<List<byte[]>> t:tasks) {
                ret.addAll(t.get());
            }
            return ret;
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    /**
     * Groups and runs exactly like the encryption batch above, returning one MAC string per input
     * item in input order.
     */
    @Override
    public String[] SYD_SM4Mac_BatchData(final int[] iKeyIndex, final List<byte[]> pcData){
        //过滤输入数据
        if(null == iKeyIndex || null == pcData){
            throw new IllegalArgumentException("批量输入数据为 null");
        }
        if(iKeyIndex.length != pcData.size()){
            throw new IllegalArgumentException("批量输入数据密钥和数据数量不等");
        }
        //空数据处理
        if(0 == iKeyIndex.length){
            return new String[0];
        }
        //过滤输入数据完成
        //按每组最多10条、最大7680字节切割
        List<List<byte[]>> dataGroups = new ArrayList<>();
        List<List<Integer>> keyGroups = new ArrayList<>();
        int totalLen = 0;
        List<byte[]> curDataGroup = new ArrayList<>();
        List<Integer> curKeyGroup = new ArrayList<>();
        for (int i = 0; i<pcData.size(); i++) {
            byte[] data = pcData.get(i);
            if(null == data){
                data = new byte[0];
            }
            if(curDataGroup.size()>9 ||totalLen+data.length>SydApiConfig.BATCH_SIZE){
                dataGroups.add(curDataGroup);
                keyGroups.add(curKeyGroup);
                curDataGroup = new ArrayList<>();
                curKeyGroup = new ArrayList<>();
                totalLen = 0;
            }
            curDataGroup.add(data);
            curKeyGroup.add(iKeyIndex[i]);
            totalLen+=data.length;
        }
        dataGroups.add(curDataGroup);
        keyGroups.add(curKeyGroup);

        //开始并行运算
        List<FutureTask<String[]>> tasks = new ArrayList<>();
        for (int i = 0;i<dataGroups.size();i++) {
            final int finalI = i;
            FutureTask<String[]> task =this.builder.getLongLinkWorks().fTask(new Callable<String[]>() {
                @Override
                public String[] call() throws Exception {
                    SydApi api = builder.get();
                    return api.SYD_SM4Mac_BatchData(SydApiBaseFunction.toIntArray(keyGroups.get(finalI)),dataGroups.get(finalI));
                }
            });
            tasks.add(task);
        }
        //组装结果
        try {
            List<String> ret = new ArrayList<>();
            for (FutureTask<String[]> t:tasks) {
                String[] macs= t.get();
               ret.addAll(Arrays.asList(macs));
            }
            return ret.toArray(new String[0]);
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }

    /**
     * MAC values travel in a third list built in step with data and keys, so each expected MAC
     * stays paired with its item inside every group.
     */
    @Override
    public boolean[] SYD_SM4Mac_BatchData(final int[] iKeyIndex, final List<byte[]> pcData, final String[] pcMac){
        //过滤输入数据
        if(null == iKeyIndex || null == pcData){
            throw new IllegalArgumentException("批量输入数据为 null");
        }
        if(iKeyIndex.length != pcData.size()){
            throw new IllegalArgumentException("批量输入数据密钥和数据数量不等");
        }
        //空数据处理
        if(0 == iKeyIndex.length){
            return new boolean[0];
        }
        //过滤输入数据完成
        //按每组最多10条、最大7680字节切割
        List<List<byte[]>> dataGroups = new ArrayList<>();
        List<List<Integer>> keyGroups = new ArrayList<>();
        List<List<String>> macGroups = new ArrayList<>();
        int totalLen = 0;
        List<byte[]> curDataGroup = new ArrayList<>();
        List<Integer> curKeyGroup = new ArrayList<>();
        List<String> curMacGroup = new ArrayList<>();
        for (int i = 0; i<pcData.size(); i++) {
            byte[] data = pcData.get(i);
            if(null == data){
                data = new byte[0];
            }
            if(curDataGroup.size()>9 ||totalLen+data.length>SydApiConfig.BATCH_SIZE){
                dataGroups.add(curDataGroup);
                keyGroups.add(curKeyGroup);
                macGroups.add(curMacGroup);
                curDataGroup = new ArrayList<>();
                curKeyGroup = new ArrayList<>();
                curMacGroup = new ArrayList<>();
                totalLen = 0;
            }
            curDataGroup.add(data);
            curKeyGroup.add(iKeyIndex[i]);
            // pcMac is read at the same index as the data, so it needs at least as many entries as
            // pcData.
            curMacGroup.add(pcMac[i]);
            totalLen+=data.length;
        }
        dataGroups.add(curDataGroup);
        keyGroups.add(curKeyGroup);
        macGroups.add(curMacGroup);

        //开始并行运算
        List<FutureTask<boolean[]>> tasks = new ArrayList<>();
        for (int i = 0;i<dataGroups.size();i++) {
            final int finalI = i;
            FutureTask<boolean[]> task =this.builder.getLongLinkWorks().fTask(new Callable<boolean[]>() {
                @Override
                public boolean[] call() throws Exception {
                    SydApi api = builder.get();
                    return api.SYD_SM4Mac_BatchData(SydApiBaseFunction.toIntArray(keyGroups.get(finalI)),dataGroups.get(finalI),macGroups.get(finalI).toArray(new String[0]));
                }
            });
            tasks.add(task);
        }
        //组装结果
        try {
            // Group results have varying lengths, so they are boxed into one list first and
            // converted back to a primitive array by toBoolArray.
            List<Boolean> ret = new ArrayList<>();
            for (FutureTask<boolean[]> t:tasks) {
                boolean[] rets= t.get();
                for (boolean r:rets) {
                    ret.add(r);
                }
            }
            return SydApiBaseFunction.toBoolArray(ret);
        }catch (Exception e){
            throw new SydApiException("并行任务执行失败",49409,e);
        }
    }
}

/*
 * Runs callables on a ThreadPoolExecutor sized from a PoolConfig that is read once, in the
 * constructor, using daemon threads from DAEMON_THREADS. ThreadBasedConnectPool also uses that
 * factory for its sweeper. Callers submit work through fTask and wait on the FutureTask it
 * returns.
 */
package com.welbera.sge.pool;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 通用线程池外观
 */
public class CommWorker {
    /**
     * Makes daemon threads, so that a worker or pool that is no longer used does not keep the JVM
     * from exiting.
     */
    static final ThreadFactory DAEMON_THREADS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setDaemon(true);
            return thread;
        }
    };
    private final PoolConfig poolConfig;
    private final ExecutorService threadPool;

    public CommWorker() {
        this(new PoolConfig());
    }

    /**
     * 按给定配置(见PoolConfig)实例化线程池
     */
    public CommWorker(PoolConfig poolConfig) {
        this.poolConfig = poolConfig;
        // Core size is keepAliveNumber, maximum size is maxAliveNumber, and maxIdle is the
        // keep-alive in milliseconds; with the defaults that is 5, 30 and 300000 ms.
        this.threadPool = new ThreadPoolExecutor(this.poolConfig.getKeepAliveNumber(), this.poolConfig.getMaxAliveNumber(), this.poolConfig.getMaxIdle(), TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), DAEMON_THREADS);
    }

    /**
     * 拉起一个任务
     *
     * @param callable 要执行的任务
     * @return 已提交的任务
     */
    public <T> FutureTask<T> fTask(Callable<T> callable) {
        // The caller's own FutureTask is returned, not the Future from submit, so its get() yields
        // the callable's result or wraps its exception in an ExecutionException.
        FutureTask<T> task = new FutureTask<T>(callable);
        threadPool.submit(task);
        return task;
    }
}

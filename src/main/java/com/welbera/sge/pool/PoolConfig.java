/*
 * Holds the tuning values, in milliseconds and thread counts, shared by CommWorker and
 * ThreadBasedConnectPool. CommWorker reads every value but maxUseless once, to build its executor.
 * The pool uses maxIdle both as its sweep period and as the idle time before an entry is checked,
 * and maxUseless as the idle time after which an entry is freed without a check.
 */
package com.welbera.sge.pool;

/**
 * 线程池配置的默认值<p/>
 * 线程存活时间：三十分钟<p/>
 * 闲置回收时间：五分钟<p/>
 * 正常线程数量：五个<p/>
 * 最大线程数量：三十个<p/>
 */
public class PoolConfig {
    /**
     * 闲置线程的回收的时间间隔
     */
    private long maxIdle = 5 * 60 * 1000L;
    /**
     * 线程最大存活时间
     */
    private long maxUseless = 30 * 60 * 1000L;
    /**
     * 正常线程存活数量
     */
    private int keepAliveNumber = 5;
    /**
     * 最大线程存活数量
     */
    private int maxAliveNumber = 30;

    public long getMaxIdle() {
        return maxIdle;
    }

    /**
     * If this changes after a pool is built, that pool's idle threshold moves on its next sweep,
     * but its sweep period stays as it was set at construction.
     */
    public void setMaxIdle(long maxIdle) {
        this.maxIdle = maxIdle;
    }

    public long getMaxUseless() {
        return maxUseless;
    }

    public void setMaxUseless(long maxUseless) {
        this.maxUseless = maxUseless;
    }

    public int getKeepAliveNumber() {
        return keepAliveNumber;
    }

    public void setKeepAliveNumber(int keepAliveNumber) {
        this.keepAliveNumber = keepAliveNumber;
    }

    public int getMaxAliveNumber() {
        return maxAliveNumber;
    }

    public void setMaxAliveNumber(int maxAliveNumber) {
        this.maxAliveNumber = maxAliveNumber;
    }

    @Override
    public String toString() {
        return "PoolConfig{" +
                "maxIdle=" + maxIdle +
                ", maxUseless=" + maxUseless +
                ", keepAliveNumber=" + keepAliveNumber +
                ", maxAliveNumber=" + maxAliveNumber +
                '}';
    }
}

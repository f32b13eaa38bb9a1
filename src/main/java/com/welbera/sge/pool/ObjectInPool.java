/*
 * Wraps one pooled object with the pool and key it is stored under and a last-use time, which
 * getObject and updateLastUseTime renew; the pool's sweep compares that time with the PoolConfig
 * limits.
 */
package com.welbera.sge.pool;

public class ObjectInPool<T> {
    private T object;
    private long lastUseAt = System.currentTimeMillis();
    private ThreadBasedConnectPool pool;
    private Object key;

    public ObjectInPool(ThreadBasedConnectPool pool, Object key, T object) {
        this.object = object;
        this.pool = pool;
        this.key = key;
    }

    /**
     * Does not touch lastUseAt, so checking does not count as use.
     */
    public T getObjectForCheck() {
        return object;
    }

    public void updateLastUseTime() {
        this.lastUseAt = System.currentTimeMillis();
    }

    public T getObject() {
        this.lastUseAt = System.currentTimeMillis();
        return object;
    }

    public long getLastUseAt() {
        return lastUseAt;
    }

    /**
     * Drops only this entry's mapping; free is not called here.
     */
    public void setError() {
        pool.remove(key);
    }
}

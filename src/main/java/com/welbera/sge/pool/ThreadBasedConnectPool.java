/*
 * Keeps one object per thread, like a ThreadLocal, but in a concurrent map keyed by Thread so that
 * a sweeper thread can reach every entry. get returns the calling thread's object or creates one
 * through the initialValue and afterInit hooks. A daemon task started in the constructor frees
 * entries whose thread has ended, that have aged out, or that fail check. Subclasses override the
 * hooks and check and free.
 */
package com.welbera.sge.pool;

import com.welbera.sge.log.LogFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class ThreadBasedConnectPool<T> {

    /***
     * 映射对象集合
     */
    private final Map<Thread, ObjectInPool<T>> map = new ConcurrentHashMap<Thread, ObjectInPool<T>>();

    /**
     * 清理无效连接的线程池
     */
    private final ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(1, CommWorker.DAEMON_THREADS);
    /**
     * 连接池配置
     */
    private PoolConfig config;

    protected T initialValue() {
        return null;
    }

    /**
     * 检查一个连接是否可用
     *
     * @param t 待检查的连接
     * @return 连接可用时返回true
     */
    protected boolean check(T t) {
        return null != t;
    }

    protected void free(T t) {
    }

    /**
     * 使用默认配置创建.
     */
    public ThreadBasedConnectPool() {
        this(new PoolConfig());
    }

    /**
     * 定时检测连接：关联线程已结束、超过最大存活时间或检查未通过的连接被移除并释放.
     */
    public ThreadBasedConnectPool(final PoolConfig config) {
        this.config = config;
        final Logger log = LogFactory.getLogger();
        // The first sweep runs maxIdle after construction and then every maxIdle; with the
        // defaults, every five minutes.
        threadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                log.debug("连接池检测进程开始执行");
                log.debug("共有链接 {} 个", map.size());
                Iterator<Map.Entry<Thread, ObjectInPool<T>>> it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Thread, ObjectInPool<T>> entry = it.next();
                    ObjectInPool<T> oip = entry.getValue();
                    if (Thread.State.TERMINATED == entry.getKey().getState()) {
                        log.debug("回收一个链接，关联线程已释放。");
                        it.remove();
                        // Exceptions from free are swallowed so one bad entry cannot abort the
                        // sweep; an exception escaping run would suppress every later run of the
                        // scheduled task.
                        try {
                            free(oip.getObject());
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    // With the defaults, an entry used 3 minutes ago is kept unchecked, one idle
                    // for 10 minutes is checked, and one idle for 40 minutes is past maxUseless
                    // and is freed without a check.
                    if ((System.currentTimeMillis() - oip.getLastUseAt()) < config.getMaxIdle()) {
                        continue;
                    }
                    if ((System.currentTimeMillis() - oip.getLastUseAt()) > config.getMaxUseless()) {
                        log.debug("回收一个链接，超时。");
                        it.remove();
                        try {
                            free(oip.getObject());
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    boolean checkPass = false;
                    try {
                        // getObjectForCheck leaves lastUseAt as it is, so an entry that keeps
                        // passing check is still freed at maxUseless if its thread stops calling
                        // get.
                        checkPass = check(entry.getValue().getObjectForCheck());
                    } catch (Exception e) {
                        checkPass = false;
                    }
                    if (!checkPass) {
                        log.debug("一个链接检查未通过");
                        it.remove();
                        try {
                            free(oip.getObject());
                        } catch (Exception e) {
                        }
                    }
                }
                log.debug("连接池检测进程执行结束");
            }
        }, config.getMaxIdle(), config.getMaxIdle(), TimeUnit.MILLISECONDS);
    }

    public T get() {
        ObjectInPool<T> o = map.get(Thread.currentThread());
        if (null != o) {
            return o.getObject();
        }
        // A null from initialValue is stored as well, so later calls return null without calling
        // initialValue again, and the default check fails that entry on a sweep once it is idle
        // for maxIdle.
        return setInitialValue();
    }

    public void set(T o) {
        // Replacing an existing entry does not pass the previous object to free.
        map.put(Thread.currentThread(), new ObjectInPool<T>(this, Thread.currentThread(), o));
    }

    public void remove() {
        map.remove(Thread.currentThread());
    }

    public void remove(Object key) {
        map.remove(key);
    }

    protected void afterInit(ObjectInPool oip, T value) {
    }

    private T setInitialValue() {
        T value = initialValue();
        ObjectInPool oip = new ObjectInPool<T>(this, Thread.currentThread(), value);
        map.put(Thread.currentThread(), oip);
        afterInit(oip, value);
        return value;
    }
}

// Stand-in of the HMS speed-test SDK's common helper, written for this project.
package com.huawei.hms.petalspeed.speedtest.common.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared small worker pool for background callbacks. Its threads are daemons and end after a
 * minute without work, so the pool never keeps the process alive.
 */
public final class ThreadPoolExecutorUtil {
    private static final int POOL_SIZE = 4;

    private static final long KEEP_ALIVE_SECONDS = 60L;

    private static final ThreadPoolExecutorUtil INSTANCE = new ThreadPoolExecutorUtil();

    private final ThreadPoolExecutor executor;

    private ThreadPoolExecutorUtil() {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "speedtest-common-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), factory);
        executor.allowCoreThreadTimeOut(true);
    }

    public static ThreadPoolExecutorUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task on a pool thread; tasks queue when all threads are busy. Null is ignored.
     */
    public void execute(Runnable task) {
        if (task == null) {
            return;
        }
        executor.execute(task);
    }
}

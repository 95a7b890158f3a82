/*
 * Holds the pool behind ThreadPools.getMiddleExecutor. With 4 processors it has 5 core and 9
 * maximum threads, a 256-slot queue, and named background-priority threads.
 */
package cn.briletia.common.thread;

import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 多数情况下使用中等级别线程池
 */
class MiddlePoolHolder {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;

    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(256);

    private static final ThreadFactory threadFactory = ThreadFactories.newThreadFactory("[Middle]: thread-%d");

    final static ExecutorService executor;


    static {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 30L, TimeUnit.SECONDS, workQueue, threadFactory);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Lets even core threads exit after 30 idle seconds, so an unused pool shrinks to no
            // threads; below Gingerbread, core threads stay.
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        executor = threadPoolExecutor;
    }

}

/*
 * Builds one fixed-size thread pool and shares it through the public executor field. The pool has
 * the processor count plus one threads, capped at four. Its threads come from ThreadFactories,
 * named with the "[RxDispatcher]: thread-%d" pattern.
 */
package cn.briletia.common.rx.inner;

import cn.briletia.common.thread.ThreadFactories;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.schedulers.Schedulers;

public class RxExecutors {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * For example, 2 processors give 3 threads and 8 processors give 4.
     */
    private static final int POOL_SIZE = Math.min(CPU_COUNT + 1, 4);
    /**
     * The queue is unbounded, so when every thread is busy new tasks wait here instead of growing
     * the pool.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private static final ThreadFactory threadFactory = ThreadFactories.newThreadFactory("[RxDispatcher]: thread-%d", 0);
    public static ExecutorService executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 1, TimeUnit.SECONDS, workQueue,  threadFactory);

    static {
        Schedulers.from(executor);
    }
}

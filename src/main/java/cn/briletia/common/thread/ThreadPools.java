/*
 * Gives static access to the two shared pools; each holder class, and so its pool, is created on
 * the first call that reaches it.
 */
package cn.briletia.common.thread;

import java.util.concurrent.ExecutorService;

public final class ThreadPools {
    /**
     * 轻量级任务的线程池，适合任务量大，但是单个任务耗时短的情况
     * 处理器线程数和数目较多，线程生存周期较短
     */
    public static ExecutorService getLightExecutor() {
        return LightPoolHolder.executor;
    }

    /**
     * 中间件任务的线程池，大多数情况都用该线程池
     * 处理器线程数为偏小，线程生存周期较长
     */
    public static ExecutorService getMiddleExecutor() {
        return MiddlePoolHolder.executor;
    }
}

/*
 * Lazily created pool for many short tasks, sized from the processor count. With 4 processors,
 * core is (int)7.0 = 7 and max is (int)11.0 = 11.
 */
package cn.briletia.common.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class LightPoolHolder {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = (int) (cpuCount * 1.5 + 1);
    private static final int maxPoolSize = (int) (cpuCount * 2.5 + 1);

    /**
     * Bounded at 256 tasks; threads above the core count start only once the queue is full, and
     * idle ones end after 10 seconds.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(256);

    private static final ThreadFactory threadFactory = ThreadFactories.newThreadFactory("[Light]: thread-%d");

    static ExecutorService executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 10L, TimeUnit.SECONDS,workQueue,threadFactory);
}

/*
 * Builds ThreadFactory instances that create PriorityThreads named by a format pattern and a
 * per-factory counter. Threads run at background priority unless a priority is given, and each new
 * thread is passed to a ThreadHook.
 */
package cn.briletia.common.thread;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工厂，默认生成的线程优先级为后台运行
 */
public class ThreadFactories {

    public static ThreadFactory newThreadFactory(String name) {
        return newThreadFactory(name, Process.THREAD_PRIORITY_BACKGROUND);
    }

    public static ThreadFactory newThreadFactory(String name, int priority) {
        return newThreadFactory(name, priority, null);
    }

    public static ThreadFactory newThreadFactory(final String name, final int priority,
                                                 ThreadHook hook) {
        final ThreadHook threadHook = hook == null ? ThreadHook.DEFAULT : hook;
        return new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                // The counter starts at 1, so "[Middle]: thread-%d" yields "[Middle]: thread-1",
                // then "[Middle]: thread-2", and so on.
                PriorityThread thread = new PriorityThread(runnable,
                        String.format(name, threadNumber.getAndIncrement()),
                        priority);
                // decorate's return value is ignored and the original thread is returned, so a
                // hook must change the thread in place.
                threadHook.decorate(thread);
                return thread;
            }
        };
    }

    public interface ThreadHook {
        ThreadHook DEFAULT = new ThreadHook() {
            @Override
            public Thread decorate(Thread thread) {
                return thread;
            }
        };

        Thread decorate(Thread thread);
    }
}

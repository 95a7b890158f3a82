/*
 * A Thread whose body first sets its own Android thread priority, using the task's getPriority
 * over the constructor value, then runs the task.
 */
package cn.briletia.common.thread;

import android.os.Process;

/**
 * 可定优先级的公用线程
 */
public class PriorityThread extends Thread {
    public PriorityThread(final Runnable target, String name, final int priority) {
        super(new Runnable() {
            @Override
            public void run() {
                // Set inside run because Process.setThreadPriority affects the calling thread.
                if (target instanceof PriorityRunnable) {
                    Process.setThreadPriority(((PriorityRunnable) target).getPriority());
                } else {
                    Process.setThreadPriority(priority);
                }
                target.run();
            }
        }, name);
    }
}

/*
 * A Runnable carrying the Android thread priority that PriorityThread applies before running it.
 */
package cn.briletia.common.thread;

/**
 * 设定优先级任务
 */
public interface PriorityRunnable extends Runnable {
    int getPriority();
}

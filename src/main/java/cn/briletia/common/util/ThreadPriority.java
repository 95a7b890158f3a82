/*
 * Reads the calling thread's scheduling priority and tells whether the caller runs on the main
 * looper's thread.
 */
package cn.briletia.common.util;

import android.os.Looper;
import android.os.Process;

/**
 * 当前线程的优先级
 */
public class ThreadPriority {

    public static int current() {
        return Process.getThreadPriority(Process.myTid());
    }

    /**
     * The main thread's priority is never changed by a job.
     */
    public static boolean isFixed() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}

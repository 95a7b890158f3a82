/*
 * Hands out three shared RxJava schedulers. The main-thread scheduler can be replaced by the
 * registered hooks, which are checked on every call. The computation and io schedulers wrap
 * executors from ThreadPools. Each default scheduler is built in its own holder class, so it is
 * created only when that class is first used.
 */
package cn.briletia.common.rx.inner.scheduler;

import android.os.Handler;
import android.os.Looper;

import cn.briletia.common.thread.ThreadPools;
import cn.briletia.common.rx.inner.plugin.PluginHolder;

import rx.Scheduler;

public final class Schedulers {

    public static Scheduler mainThread() {
        Scheduler scheduler = PluginHolder.getInstance().getHooks().getScheduler();
        // When the hooks return null, as the default PluginHooks does, this picks the Handler
        // scheduler on the main Looper.
        return (scheduler != null) ? scheduler : MainThreadHolder.INSTANCE;
    }

    public static Scheduler computation() {
        return ComputationHolder.INSTANCE;
    }

    public static Scheduler io() {
        return IoHolder.INSTANCE;
    }

    private static class MainThreadHolder {
        final static Scheduler INSTANCE = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }

    private static class ComputationHolder {
        private static final Scheduler INSTANCE = rx.schedulers.Schedulers.from(ThreadPools.getMiddleExecutor());
    }

    private static class IoHolder {
        private static final Scheduler INSTANCE = rx.schedulers.Schedulers.from(ThreadPools.getLightExecutor());
    }
}

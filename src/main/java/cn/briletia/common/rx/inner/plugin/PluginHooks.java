/*
 * Default hook set. getScheduler returns null, so Schedulers.mainThread falls back to its Handler
 * scheduler, and onScheduleAction returns each action unchanged.
 */
package cn.briletia.common.rx.inner.plugin;

import rx.Scheduler;
import rx.functions.Action0;

public class PluginHooks {
    private static final PluginHooks INSTANCE = new PluginHooks();

    public static PluginHooks getInstance() {
        return INSTANCE;
    }

    public Scheduler getScheduler() {
        return null;
    }

    public Action0 onScheduleAction(Action0 action) {
        return action;
    }
}

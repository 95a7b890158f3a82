/*
 * Process-wide holder of the active PluginHooks. getHooks installs the default PluginHooks
 * singleton lazily with compareAndSet, so concurrent first callers end up with the same object.
 * registerHooks can swap the hooks at any time.
 */
package cn.briletia.common.rx.inner.plugin;

import java.util.concurrent.atomic.AtomicReference;

public final class PluginHolder {
    private static final PluginHolder INSTANCE = new PluginHolder();
    private final AtomicReference<PluginHooks> hooks = new AtomicReference<>();

    PluginHolder() {}

    public static PluginHolder getInstance() {
        return INSTANCE;
    }

    public PluginHooks getHooks() {
        if (this.hooks.get() == null) {
            this.hooks.compareAndSet(null, PluginHooks.getInstance());
        }

        return this.hooks.get();
    }

    /**
     * Replaces the hooks in use; Schedulers.mainThread() consults them on every call.
     */
    public void registerHooks(PluginHooks hooks) {
        // Passing null makes the next getHooks call put the default hooks back.
        this.hooks.set(hooks);
    }
}

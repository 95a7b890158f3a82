/*
 * Tests the main-thread scheduler, which runs work through the main looper's handler, and the
 * plugin hooks that may replace that scheduler or wrap each action.
 */
package cn.briletia.common.rx.inner.scheduler;

import android.os.Looper;

import cn.briletia.common.rx.inner.plugin.PluginHolder;
import cn.briletia.common.rx.inner.plugin.PluginHooks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.functions.Action0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchedulersTest {
    private final List<String> ran = new ArrayList<>();

    @After
    public void restoreHooks() {
        // PluginHolder hands out one shared hooks object, so each test's replacement is undone
        // here.
        PluginHolder.getInstance().registerHooks(PluginHooks.getInstance());
    }

    @Test
    public void handlerSchedulerRunsThroughItsHandlerUntilUnsubscribed() {
        Scheduler.Worker worker = Schedulers.mainThread().createWorker();
        worker.schedule(() -> ran.add("now"));
        worker.schedule(() -> ran.add("later"), 100, TimeUnit.MILLISECONDS);
        // Scheduling only posts. Nothing runs until the looper is idled, and idle runs just the
        // due task, not the one 100 ms ahead.
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("now"), ran);

        worker.unsubscribe();
        // After unsubscribe, new work is refused at once, and the pending delayed task is dropped
        // even when the clock passes its time.
        assertTrue(worker.schedule(() -> ran.add("after")).isUnsubscribed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("now"), ran);
    }

    @Test
    public void mainThreadTakesTheHooksSchedulerAndActions() {
        final Scheduler[] given = {null};
        PluginHolder.getInstance().registerHooks(new PluginHooks() {
            @Override
            public Scheduler getScheduler() {
                // A null scheduler from the hooks leaves mainThread on its own handler scheduler,
                // so the action still runs on the looper.
                return given[0];
            }

            @Override
            public Action0 onScheduleAction(final Action0 action) {
                return () -> {
                    ran.add("hooked");
                    action.call();
                };
            }
        });
        Schedulers.mainThread().createWorker().schedule(() -> ran.add("action"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("hooked", "action"), ran);

        given[0] = rx.schedulers.Schedulers.immediate();
        // A non-null hook scheduler is returned as is.
        assertSame(given[0], Schedulers.mainThread());
    }
}

/*
 * Checks the thread factory and the pools. Each factory numbers its threads from 1 into its format
 * pattern. Running a made thread's body sets the running thread's priority: the factory's own
 * priority, the priority a PriorityRunnable returns, or background when none is given. The light
 * and middle pools run tasks on threads named by their prefixes. The made threads are never
 * started; their bodies run on probe threads instead.
 */
package cn.briletia.common.thread;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ThreadFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {

    /**
     * Runs the thread's body on a fresh probe thread and reads the probe's priority afterwards, so
     * the result is whatever that body set; join makes the value written into the one-element
     * array visible here.
     */
    private static int priorityIn(Thread thread) throws InterruptedException {
        final int[] seen = new int[1];
        Thread probe = new Thread(() -> {
            thread.run();
            seen[0] = Process.getThreadPriority(Process.myTid());
        });
        probe.start();
        probe.join();
        return seen[0];
    }

    @Test
    public void factoryNumbersItsThreadsAndSetsTheirPriority() throws InterruptedException {
        ThreadFactory factory = ThreadFactories.newThreadFactory("[Test]: thread-%d", Process.THREAD_PRIORITY_LOWEST);
        Thread first = factory.newThread(() -> { });
        Thread second = factory.newThread(new PriorityRunnable() {
            @Override
            public int getPriority() {
                return Process.THREAD_PRIORITY_URGENT_DISPLAY;
            }

            @Override
            public void run() {
            }
        });
        assertEquals("[Test]: thread-1", first.getName());
        assertEquals("[Test]: thread-2", second.getName());
        assertEquals(Process.THREAD_PRIORITY_LOWEST, priorityIn(first));
        assertEquals(Process.THREAD_PRIORITY_URGENT_DISPLAY, priorityIn(second));
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND,
                priorityIn(ThreadFactories.newThreadFactory("[Bg]: thread-%d").newThread(() -> { })));
    }

    @Test
    public void poolsRunTasks() throws Exception {
        assertTrue(ThreadPools.getLightExecutor().submit(() -> Thread.currentThread().getName()).get().startsWith("[Light]: thread-"));
        assertTrue(ThreadPools.getMiddleExecutor().submit(() -> Thread.currentThread().getName()).get().startsWith("[Middle]: thread-"));
    }
}
